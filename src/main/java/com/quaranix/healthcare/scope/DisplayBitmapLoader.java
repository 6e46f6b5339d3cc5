/*
 * Maps a built-in display to a bundled .bmp resource and loads it through BitmapFactory, trying
 * several resource lookups until one returns a stream.
 */
package com.quaranix.healthcare.scope;

import java.io.IOException;
import java.io.InputStream;

class DisplayBitmapLoader {
    DisplayBitmapLoader() {
        // getLogger validates the license, so constructing a loader throws when the license check
        // fails.
        ConfigurationFactory.getLogger(DisplayBitmapLoader.class);
    }
    /**
     * Converts a built in display into a bitmap
     */
    final IBitmap loadBitmap(BuiltInDisplay display) throws IOException {
        String fileName;

        switch (display) {
            case Bluetooth:
                fileName = "Bluetooth.bmp";
                break;
            case Bell:
                fileName = "Bell.bmp";
                break;
            case Diaphragm:
                fileName = "Diaphragm.bmp";
                break;
            case ExtendedRange:
                fileName = "ExtendedRange.bmp";
                break;
            default:
                // Any display value not listed above falls back to the Bell image.
                fileName = "Bell.bmp";
                break;
        }

        // The class loader is tried first with bare, slash- and dot-slash-prefixed names, then
        // Class.getResourceAsStream with the same three, which resolves names without a leading
        // slash relative to this class's package.
        InputStream stream = getClass().getClassLoader().getResourceAsStream(fileName);

        if (stream == null)
            stream = getClass().getClassLoader().getResourceAsStream("/" + fileName);

        if (stream == null)
            stream = getClass().getClassLoader().getResourceAsStream("./" + fileName);

        if (stream == null)
            stream = getClass().getResourceAsStream(fileName);

        if (stream == null)
            stream = getClass().getResourceAsStream("/" + fileName);

        if (stream == null)
            stream = getClass().getResourceAsStream("./" + fileName);

        return BitmapFactory.createBitmap(stream);
    }
}
