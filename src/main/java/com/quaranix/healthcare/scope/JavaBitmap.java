/*
 * Loads an image into memory, checks its first two bytes against a fixed set of accepted
 * signatures, reads a 16-bit bit depth from the header and decodes the image with ImageIO. Pixels
 * are fetched with PixelGrabber, either as plain ints or as a one-bit-per-pixel mask for the
 * stethoscope. The whole input is copied into one ByteArrayInputStream, so the header reads and
 * the decoder can each reset to the start of the same bytes.
 */
package com.quaranix.healthcare.scope;

import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

class JavaBitmap implements IBitmap {

	private ILogger logger = ConfigurationFactory.getLogger(JavaBitmap.class);
	
	private int bitDepth;
	
	private BufferedImage bitmap;

	private ByteArrayInputStream stream;

	/**
	 * The file is read into memory and closed before the other constructor runs.
	 */
	JavaBitmap(String filename) throws FileNotFoundException, IOException {
		this(readFile(filename));
	}

	private static InputStream readFile(String filename) throws IOException {
		try (FileInputStream file = new FileInputStream(new File(filename))) {
			return readStream(file);
		}
	}
		
	JavaBitmap(InputStream inputStream) throws IOException {
		try {
			// The copy supports reset(), which returns to offset 0 because no mark is ever set, so
			// every later step can reread from the start.
			this.stream = readStream(inputStream);
			this.stream.reset();
			byte[] headerBytes = new byte[2];
			this.stream.read(headerBytes, 0, 2);
			short[] header = BitMask.toShortArray(headerBytes);
			int expectedHeader = BitMask.readUInt16(header, 0);
			// Check that the stream starts with one of the accepted bitmap signatures
			if ( expectedHeader != 16973 &&
				 expectedHeader != 16961 &&
				 expectedHeader != 17217 &&
				 expectedHeader != 17225 &&
				 expectedHeader != 17232 &&
				 expectedHeader != 18755 &&
				 expectedHeader != 20564 ) {
				// IllegalArgumentException is unchecked, so it passes the IOException handler
				// below without being logged.
				throw new IllegalArgumentException("The image type must be a bitmap.");
			}
			this.bitDepth = readBitDepth();
			// readBitDepth leaves the position past the header, so the stream is rewound before
			// ImageIO decodes it.
			this.stream.reset();
			this.bitmap = ImageIO.read(stream);
		} catch (IOException exception) {
			logger.error("Error creating Java Bitmap.", exception);
			throw exception;
		}
	}
	
	public int getBitDepth() {
		return this.bitDepth;
	}

	public int getHeight() {
		return this.bitmap.getHeight();
	}

	public int getWidth() {
		return this.bitmap.getWidth();
	}
	
	public int[] getBitmapPixels() {
		int[] pixels = null;
		try {
			// Returns null when grabbing fails or when grabPixels has no case for the bit depth.
			pixels = grabPixels();
		} catch ( Exception exception ) {
			logger.error("Error retreiving pixels for bitmap", exception);
		} 
		return pixels;
	}
	
	private static ByteArrayInputStream readStream(InputStream readFrom) throws IOException {
		ArrayList<Byte> byteBuffer = new ArrayList<Byte>();
		byte[] mem = new byte[1];
		// Copies one byte per read until end of stream; the source stream is not closed here.
		while (readFrom.read(mem) != -1) {
			byteBuffer.add(Byte.valueOf(mem[0]));
		}
		byteBuffer.trimToSize();
		byte[] bytes = BitMask.objectsToByteArray(byteBuffer.toArray());
		ByteArrayInputStream bitmap = new ByteArrayInputStream(bytes);
		return bitmap;
	}
	
	private int readBitDepth() {
		stream.reset();
		final int HEADERSIZE = 27; 
		// Skips the first 27 bytes, then decodes the next two with BitMask.readUInt16 as the bit
		// depth.
		for (int i = 0; i < HEADERSIZE; i++) {
			stream.read();
		}
		byte[] bitDepthBytes = new byte[2];
		stream.read(bitDepthBytes, 0, 2);
		short[] bitCount = BitMask.toShortArray(bitDepthBytes);
		final int bitDepth = BitMask.readUInt16(bitCount, 0);
		return bitDepth;
	}
	
	public short[] getStethoscopeBitmapPixels() {
		int[] pixels = null;
		try {
			pixels = grabPixels();
		} catch (InterruptedException ex) {
			logger.warn("There was an error reading the pixels from the buffered image.", ex );
			ex.printStackTrace();
			// When grabbing is interrupted, a fixed 92-bit mask with every bit set is returned
			// instead.
			BitMask mask = new BitMask(92);
			// Enable all pixels in the event of an error.
			for ( int x=0; x < 92; x++) {
				mask.setBit(x, true);
			}
			return mask.toArray();
		}
		final int backgroundColor = this.getBackGroundColor( this.getBitDepth() );
		BitMask bitmapMask = new BitMask(( ( this.bitmap.getWidth() * this.bitmap.getHeight() ) / 8 ));
		int pixelOn = 0;
		// Map each pixel, column by column, to one bit of the mask.
		for ( int x=0; x < this.bitmap.getWidth(); x++ ) {
			for ( int y=0; y < this.bitmap.getHeight(); y++ ) {
				// Bits are numbered column by column: in a 10x5 image, pixel (x=2, y=1) reads
				// pixels[1*10+2] = pixels[12] and sets bit 2*5+1 = 11.
				int pixelLocation = (y * this.bitmap.getWidth()) + x;			
				// A pixel is on when it differs from the depth's background value and from -1; a
				// palette byte of 0xff becomes -1 after sign extension in toIntArray.
				if ( pixels[pixelLocation] != backgroundColor && pixels[pixelLocation] != -1) {
					//Enable a pixel
					bitmapMask.setBit(pixelOn, true);
				} else {
					//Disable a pixel
					bitmapMask.setBit(pixelOn, false);
				}
				pixelOn += 1;
			}
		}	
		short[] byteRepresentationOfBitmap = bitmapMask.toArray();
		int temp;
		// Swap each pair of adjacent entries.
		for ( int x=0; x < byteRepresentationOfBitmap.length; x=x+2 ) {
			// Requires an even-length array; for example, [a, b, c, d] becomes [b, a, d, c].
			temp = byteRepresentationOfBitmap[x];
			byteRepresentationOfBitmap[x] = byteRepresentationOfBitmap[x+1];
			byteRepresentationOfBitmap[x+1] = (short)temp;
		}
		return byteRepresentationOfBitmap;
	}

	private int[] grabPixels() throws InterruptedException {
		// forceRGB is false, so PixelGrabber keeps the image's own color model; grabPixels(0)
		// waits with no timeout.
		PixelGrabber grabber = new PixelGrabber(this.bitmap, 0, 0, this.bitmap.getWidth(), this.bitmap.getHeight(), false);
		grabber.grabPixels(0);
		int[] pixels = null;
		// The casts expect int pixels for 32, 24 and 16 bits and byte pixels for 8, 4 and 1 bits;
		// any other depth leaves the result null.
		switch ( this.getBitDepth() ) {
		case 32:
			pixels = (int[])grabber.getPixels();
			break;
		case 24: 
			pixels = (int[])grabber.getPixels();
			break;
		case 16:
			pixels = (int[])grabber.getPixels();
			break;
		case 8:
			pixels = toIntArray(grabber);
			break;
		case 4:
			pixels = toIntArray(grabber);
			break;
		case 1:
			pixels = toIntArray(grabber);
			break;
		default:
			break;
		}
		return pixels;
	}
	
	private static int[] toIntArray(PixelGrabber grabber) {
		byte[] pixels = (byte[])grabber.getPixels();
		int[] newPixels = new int[pixels.length];
		for ( int i=0; i < pixels.length; i++ ) {
			// Sign extension applies: byte 0x7f stays 127, but 0x80 becomes -128.
			newPixels[i] = pixels[i];
		}			
		return newPixels;
	}
	
	/**
	 * Maps a bit depth to the value that getStethoscopeBitmapPixels treats as background; 32 and
	 * 24 bits use 0xffffffff (-1), and unlisted depths return 0.
	 */
	private int getBackGroundColor(int bitCount) {
		int backgroundValueForABitMask = 0;
		switch ( bitCount ) {
		case 32:
			backgroundValueForABitMask = 0xffffffff;
			break;
		case 24: 
			backgroundValueForABitMask = 0xffffffff;
			break;
		case 16:
			backgroundValueForABitMask = 0xffff;
			break;
		case 8:
			backgroundValueForABitMask = 1;
			break;
		case 4:
			backgroundValueForABitMask = 0xf;
			break;
		case 1:
			backgroundValueForABitMask = 1;
			break;
		default:
			break;
		}
		return backgroundValueForABitMask;		
	}	
	
}
