/*
 * Converts an AWT image into a packed bit array. It grabs the pixels, picks a background value
 * from the caller's bit depth, sets one bit per non-background pixel in column order, and then
 * swaps adjacent shorts. getBitDepth separately reads a 16-bit depth field from raw image bytes.
 */
package com.quaranix.healthcare.scope;

import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class BufferedImageHelper {
    /**
     * Gets a stream of short to pass to the stethoscope.
     */
    public static short[] convertToShorts(BufferedImage image, int bitDepth) {
        PixelGrabber pg = new PixelGrabber(image, 0, 0, image.getWidth(), image.getHeight(), false);
        try {
            pg.grabPixels(0);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag and returns a fixed 92-bit mask with every bit set in
            // place of pixel data.
            Thread.currentThread().interrupt();

            BitMask blankBitMask = new BitMask(92);
            for (int i = 0; i < 92; i++) {
                blankBitMask.setBit(i, true);
            }

            return blankBitMask.toArray();
        }

        int[] pixels = null;
        int backgroundPixel = 0;
        // Depths 1, 4 and 8 read the grabber's pixels as a byte array, while 16, 24 and 32 read
        // them as an int array.
        switch (bitDepth) {
            case 1:
            case 8:
                backgroundPixel = 1;
                pixels = toIntArray((byte[]) pg.getPixels());
                break;
            case 4:
                backgroundPixel = 15;
                pixels = toIntArray((byte[]) pg.getPixels());
                break;
            case 16:
                backgroundPixel = 65535;
                pixels = (int[]) pg.getPixels();
                break;
            case 24:
            case 32:
                backgroundPixel = -1;
                pixels = (int[]) pg.getPixels();
                break;
            default:
                break;
        }

        // This is integer division by 8: a 10 by 5 image gives 50 / 8 = 6.
        int size = image.getWidth() * image.getHeight() / 8;
        BitMask bits = new BitMask(size);
        int x = 0;
        for (int i = 0; i < image.getWidth(); ++i) {
            for (int j = 0; j < image.getHeight(); ++j) {
                // A pixel equal to the depth's background value or to -1 counts as background. In
                // a 3 by 2 image, pixel (i=1, j=1) is pixels[4] and sets bit 1*2+1 = 3.
                if (pixels[i + j * image.getWidth()] != backgroundPixel && pixels[i + j * image.getWidth()] != -1)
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

    private static int[] toIntArray(byte[] byteArray) {
        int[] result = new int[byteArray.length];
        for (int i = 0; i < byteArray.length; i++) {
            // Sign extension turns a byte of 0xFF into -1, so it matches the -1 check in
            // convertToShorts.
            result[i] = byteArray[i];
        }
        return result;
    }

    public static int getBitDepth(InputStream stream) throws IOException {
        ArrayList l = new ArrayList();
        byte[] buffer = new byte[1];
        while (stream.read(buffer) != -1) {
            l.add(buffer[0]);
        }
        l.trimToSize();

        // The whole stream is read into memory, but only its first 30 bytes are used.
        byte[] array = BitMask.objectsToByteArray(l.toArray());

        ByteArrayInputStream nStream = new ByteArrayInputStream(array);
        byte[] bytes = new byte[30];
        nStream.read(bytes);

        byte[] depth = new byte[2];
        // Bytes 28 and 29 go into the array in reverse order before BitMask.readUInt16 combines
        // them.
        depth[1] = bytes[28];
        depth[0] = bytes[29];

        int bitDepth = BitMask.readUInt16(BitMask.toShortArray(depth), 0);
        return bitDepth;
    }
}
