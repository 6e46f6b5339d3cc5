/*
 * Decodes image bytes into an Android Bitmap after reading the whole input into memory. It then
 * checks a two-byte header signature and reads a bit-depth field from the raw bytes. One copy of
 * the bytes goes to the platform decoder, and another backs a stream kept for header reads and
 * reset to offset 0 afterwards. Pixels come out either as row-major ARGB ints or as a 92-bit
 * black-pixel mask built column by column.
 */
package com.quaranix.healthcare.scope;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class AndroidBitmap implements IBitmap {
    private int bitDepth;
    private Bitmap bitmap;
    private ByteArrayInputStream stream;
    /**
     * This is an instance field, so every construction calls ConfigurationFactory.getLogger, which
     * validates the license first and can throw before the constructor body runs.
     */
    private ILogger logger = ConfigurationFactory.getLogger(AndroidBitmap.class);
    public AndroidBitmap(String fileName) throws FileNotFoundException, IOException {
        // The asset path needs ConfigurationFactory.setContext to have been called, because
        // openAsset opens the file through that context's assets.
        this(openAsset(fileName));
    }

    /**
     * Reads the asset into memory and closes it.
     */
    private static InputStream openAsset(String fileName) throws IOException {
        try (InputStream asset = ConfigurationFactory.getContext().getAssets().open(fileName)) {
            return new ByteArrayInputStream(readAll(asset));
        }
    }
    public AndroidBitmap(InputStream stream) throws IOException {
        try {
            byte[] array = readAll(stream);
            // Separate copies keep the decoder's reads from moving the position of the stream kept
            // for header parsing.
            this.stream = new ByteArrayInputStream(Arrays.copyOf(array, array.length));
            this.bitmap = android.graphics.BitmapFactory.decodeStream(new ByteArrayInputStream(Arrays.copyOf(array, array.length)));
            this.stream.reset();
            byte[] bytes = new byte[2];
            this.stream.read(bytes, 0, 2);
            int i = BitMask.readUInt16(BitMask.toShortArray(bytes), 0);
            // The first two bytes must equal one of seven accepted signature values; any other
            // value throws IllegalArgumentException, which the IOException handler below neither
            // catches nor logs.
            if (i != 16973 && i != 16961 && i != 17217 && i != 17225 && i != 17732 && i != 18755 && i != 20564)
                throw new IllegalArgumentException("The image type must be a bitmap.");
            this.bitDepth = readBitDepth();
            this.stream.reset();
        } catch (IOException e) {
            logger.error("Error creating Android Bitmap", e);
            throw e;
        }
    }

    @Override
    public int[] getBitmapPixels() {
        int[] pixels = new int[getWidth() * getHeight()];
        this.bitmap.getPixels(pixels, 0, getWidth(), 0, 0, getWidth(), getHeight());
        return pixels;
    }

    @Override
    public int getWidth() {
        // decodeStream yields null when the data cannot be decoded, so width and height fall back
        // to 0.
        if (bitmap != null) {
            return this.bitmap.getWidth();
        } else {
            return 0;
        }
    }

    @Override
    public int getHeight() {
        if (bitmap != null) {
            return this.bitmap.getHeight();
        } else {
            return 0;
        }
    }

    @Override
    public int getBitDepth() {
        return this.bitDepth;
    }

    private static byte[] readAll(InputStream stream) throws IOException {
        ArrayList l = new ArrayList();
        byte[] buffer = new byte[1];
        while (stream.read(buffer) != -1) {
            l.add(buffer[0]);

        }
        l.trimToSize();

        return BitMask.objectsToByteArray(l.toArray());
    }

    private int readBitDepth() {
        stream.reset();
        // Skips bytes 0 to 26, so the two bytes read next are at offsets 27 and 28.
        for (int i = 0; i < 27; ++i) {
            stream.read();
        }
        byte[] data = new byte[2];
        this.stream.read(data, 0, 2);

        return BitMask.readUInt16(BitMask.toShortArray(data), 0);
    }

    @Override
    public short[] getStethoscopeBitmapPixels() {
        int pixels[] = new int[this.bitmap.getWidth() * this.bitmap.getHeight()];
        this.bitmap.getPixels(pixels, 0, this.bitmap.getWidth(), 0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());

        BitMask bits = new BitMask(92);
        int x = 0;
        for (int i = 0; i < this.bitmap.getWidth(); ++i) {
            for (int j = 0; j < this.bitmap.getHeight(); ++j) {
                // Only exact opaque black sets a bit, so semi-transparent black clears it.
                // Traversal is column-major: in a 4-wide, 3-high image, pixel (i=1, j=2) is
                // pixels[9] and gets bit x = 1*3+2 = 5.
                if (pixels[i + j * this.bitmap.getWidth()] == Color.BLACK)
                    bits.setBit(x, true); // black pixel (non-transparent)
                else
                    bits.setBit(x, false);

                x++;
            }
        }

        short[] array = bits.toArray();
        //Swap the two shorts of each pair
        for (int i = 0; i < array.length; i += 2) {
            short temp = array[i];
            array[i] = array[i + 1];
            array[i + 1] = temp;
        }

        return array;
    }
}
