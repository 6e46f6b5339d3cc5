/*
 * Adapts ILogger to android.util.Log, sending every message under one tag fixed at construction;
 * each level maps to the matching Log call, and fatal maps to Log.wtf.
 */
package com.quaranix.healthcare.scope;

import android.util.Log;

public class AndroidLogger implements ILogger {
    private String tag;

    /**
     * ConfigurationFactory.getLogger prefers a single-String constructor, which this class has, so
     * reflection does not pick this empty-tag constructor.
     */
    public AndroidLogger() {
        tag = "";
    }

    /**
     * getLogger calls this reflectively, passing the requesting class's binary name as the tag.
     */
    public AndroidLogger(String name) {
        tag = name;
    }

    public <T> AndroidLogger(Class<T> type) {
        tag = type.getCanonicalName();
    }

    @Override
    public void debug(String message) {
        Log.d(tag, message);
    }

    @Override
    public void debug(String message, Exception e) {
        Log.d(tag, message, e);
    }

    @Override
    public void info(String message) {
        Log.i(tag, message);
    }

    @Override
    public void info(String message, Exception e) {
        Log.i(tag, message, e);
    }

    @Override
    public void warn(String message) {
        Log.w(tag, message);
    }

    @Override
    public void warn(String message, Exception e) {
        Log.w(tag, message, e);
    }

    @Override
    public void error(String message) {
        Log.e(tag, message);
    }

    @Override
    public void error(String message, Exception e) {
        Log.e(tag, message, e);
    }

    @Override
    public void fatal(String message) {
        Log.wtf(tag, message);
    }

    @Override
    public void fatal(String message, Exception e) {
        Log.wtf(tag, message, e);
    }
}
