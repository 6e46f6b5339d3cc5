/*
 * Holds process-wide static configuration: the logger class, the license source and the Android
 * context. The static initializer registers a platform logger when its library class can be found
 * and otherwise keeps NullLogger. getLogger and getBluetoothManager both run validateLicense
 * first, which opens license.xml when no license stream was set. So setContext (on Dalvik) or
 * setLicenseFile must come before anything asks for a logger.
 */
package com.quaranix.healthcare.scope;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Constructor;

public class ConfigurationFactory {
    private static Class<?> loggerClass = NullLogger.class;
    private static LicenseValidator licenseValidator = new LicenseValidator();
    private static Context context;
    private static InputStream licenseStream;

    static {
        try {
            if (DalvikDetector.isDalvik()) {
                // Class.forName with initialize set to false only checks that the class is
                // loadable; a ClassNotFoundException skips registration.
                Class.forName("android.util.Log", false, ConfigurationFactory.class.getClassLoader());
                registerLogger(AndroidLogger.class);
            } else {
                Class.forName("org.apache.log4j.Logger", false, ConfigurationFactory.class.getClassLoader());
                registerLogger(Log4jLogger.class);
            }
        } catch (ClassNotFoundException e) {
            // no logging library available; keep the NullLogger
        }
    }

    /**
     * Only records the class; constructors are looked up again on each getLogger call.
     */
    public static <T extends ILogger> void registerLogger(Class<T> type) {
        loggerClass = type;
    }

    public static ILogger getLogger(Class<?> type) {
        return getLogger(type.getName());
    }

    public static ILogger getLogger(String name) {
        // This runs outside the try, so a license failure propagates as StethoscopeException
        // instead of yielding a NullLogger.
        validateLicense();
        try {
            LoggerKind kind = LoggerKind.Invalid;

            // see if the logger has a default constructor
            Constructor<?>[] ctors = loggerClass.getDeclaredConstructors();
            Constructor<?> defaultCtor = findConstructor(ctors, LoggerKind.Default);
            Constructor<?> typeCtor = findTypeConstructor(ctors);

            if (defaultCtor != null) {
                kind = LoggerKind.Default;
            }

            // Checked after the default constructor, so a class that has both uses the String
            // constructor; AndroidLogger, for instance, gets its tag from name.
            if (typeCtor != null) {
                kind = LoggerKind.Type;
            }

            switch (kind) {
                case Default:
                    Object o = loggerClass.newInstance();
                    return (ILogger) o;
                case Type:
                    Object o2 = findTypeConstructor(loggerClass.getDeclaredConstructors()).newInstance(name);
                    return (ILogger) o2;
                case Invalid:
                default:
                    // The handler below catches this, so an unsupported logger class ends in a
                    // NullLogger rather than an exception.
                    throw new ClassNotFoundException("You must implement the ILogger Interface and have a default constructor or a constructor that accepts only a Class parameter Ex. Constructor(), Constructor(Class classType)" + "Logger Type: " + loggerClass.getName());
            }
        } catch (Exception e) {

            e.printStackTrace();
            return new NullLogger();
        }
    }

    public static void setLicenseFile(String filePath) throws FileNotFoundException {
        // Opens the file immediately, so a missing path fails here rather than during validation.
        licenseStream = new FileInputStream(filePath);
    }

    public static void setLicenseFile(InputStream stream) {
        licenseStream = stream;
    }

    public static void setContext(Context context) {
        ConfigurationFactory.context = context;
    }

    static Context getContext() {
        return context;
    }

    public static IBluetoothManager getBluetoothManager() {
        // License failures propagate, but a failure inside createManager is printed and null is
        // returned.
        validateLicense();
        IBluetoothManager manager = null;
        try {
            manager = BluetoothManagerFactory.createManager();
        } catch (
                Exception e) {
            e.printStackTrace();
        }
        return manager;
    }

    private static Constructor<?> findTypeConstructor(Constructor<?>[] ctors) {
        return findConstructor(ctors, LoggerKind.Type);
    }

    private static Constructor<?> findConstructor(Constructor<?>[] ctors, LoggerKind kind) {
        for (Constructor<?> ctor : ctors) {
            Class<?>[] parameters = ctor.getParameterTypes();
            if (kind == LoggerKind.Default && parameters.length == 0)
                return ctor;


            // A Type match means exactly one parameter of type String; the first matching
            // constructor in the array wins.
            if (kind == LoggerKind.Type && parameters.length == 1)
                for (Class<?> p : parameters) {
                    if ("java.lang.String".equals(p.getCanonicalName()))
                        return ctor;
                }

        }
        return null;
    }

    private static void validateLicense() {
        if (DalvikDetector.isDalvik()) {
            try {
                if (null == licenseStream) {
                    // Needs setContext to have been called; the opened stream is stored, so later
                    // calls skip opening it.
                    licenseStream = context.getAssets().open("license.xml");
                }
                boolean result = licenseValidator.validate(licenseStream);
                if (!result)
                    throw new StethoscopeException("The license file did not have a valid key.");
            } catch (StethoscopeException ex) {
                throw ex;
            } catch (Exception ex) {
                // Any other failure here, such as a missing asset, is wrapped in a
                // StethoscopeException, while a validation failure is rethrown as is.
                throw new StethoscopeException("Could not parse license.xml file from context.", ex);
            }
        } else {
            try {
                if (null == licenseStream) {
                    // The relative path resolves against the process working directory.
                    licenseStream = new FileInputStream("license.xml");
                }
                boolean result = licenseValidator.validate(licenseStream);
                if (!result)
                    throw new StethoscopeException("The license file did not have a valid key.");
            } catch (FileNotFoundException ex) {
                throw new StethoscopeException("Could not find license.xml file", ex);
            } catch (StethoscopeException ex) {
                throw ex;
            }
        }
    }

    enum LoggerKind {
        Invalid,
        Default,
        Type
    }
}
