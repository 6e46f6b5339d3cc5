/*
 * Chooses the bitmap implementation by runtime: AndroidBitmap when DalvikDetector reports Dalvik,
 * JavaBitmap otherwise. The stream variant logs any IOException and then rethrows it unchanged.
 */
package com.quaranix.healthcare.scope;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapFactory {
    /**
     * Created at class initialization, so the first use of this class also runs the license check
     * inside getLogger.
     */
    private static ILogger logger = ConfigurationFactory.getLogger(BitmapFactory.class);
    public static IBitmap createBitmap(String fileName) throws FileNotFoundException, IOException {
        if (DalvikDetector.isDalvik()) {
            return new AndroidBitmap(fileName);
        } else {
            return new JavaBitmap(fileName);
        }
    }

    public static IBitmap createBitmap(InputStream stream) throws IOException {
        IBitmap bitmap = null;
        try {
            if (DalvikDetector.isDalvik()) {
                bitmap = new AndroidBitmap(stream);
            } else {
                bitmap = new JavaBitmap(stream);
            }
            return bitmap;
        } catch (IOException e) {
            logger.error("Error creating bitmap", e);
            throw e;
        }
    }

}
