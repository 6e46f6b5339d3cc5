package com.quaranix.healthcare.scope;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The stethoscope display and the desktop bitmap classes.
 */
public class DisplayTest extends ConnectedFixture {
	/**
	 * A white image with a black bar of 8 x 3 pixels at (2, 3).
	 */
	private static BufferedImage image(int width, int type) {
		BufferedImage image = new BufferedImage(width, 16, type);
		Graphics graphics = image.getGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, width, 16);
		graphics.setColor(Color.BLACK);
		graphics.fillRect(2, 3, 8, 3);
		return image;
	}

	private static byte[] bmp(BufferedImage image) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "bmp", out);
		return out.toByteArray();
	}

	private static void awaitDisplay(short[] pixels) throws InterruptedException {
		Licensed.await("the display", () -> Arrays.equals(device.display, pixels));
	}

	@Test
	public void setDisplaySendsTheImage() throws Exception {
		IBitmap bitmap = BitmapFactory.createBitmap(new ByteArrayInputStream(bmp(image(46, BufferedImage.TYPE_BYTE_BINARY))));
		stethoscope.setDisplay(bitmap);
		awaitDisplay(bitmap.getStethoscopeBitmapPixels());

		// A 48-wide image does not fit the 46-column display, and setDisplay must refuse it.
		IBitmap wrongSize = BitmapFactory.createBitmap(new ByteArrayInputStream(bmp(image(48, BufferedImage.TYPE_BYTE_BINARY))));
		try {
			stethoscope.setDisplay(wrongSize);
			fail("a 48 x 16 image");
		} catch (IllegalArgumentException expected) {
		}
		// The pause lets any packet sent for the refused image arrive, and the display must still
		// hold the first image.
		Thread.sleep(200);
		assertArrayEquals(bitmap.getStethoscopeBitmapPixels(), device.display);
	}

	@Test
	public void builtInDisplaysDiffer() throws Exception {
		short[][] shown = new short[BuiltInDisplay.values().length][];
		for (BuiltInDisplay display : BuiltInDisplay.values()) {
			stethoscope.setBuiltInDisplay(display);
			// The expected pixels come from loading the same built-in display on the desktop side.
			shown[display.ordinal()] = new DisplayBitmapLoader().loadBitmap(display).getStethoscopeBitmapPixels();
			awaitDisplay(shown[display.ordinal()]);
		}
		for (int i = 0; i < shown.length; i++) {
			// Each built-in display must differ from a blank one of 92 zeros and from every other
			// built-in display.
			assertFalse(Arrays.equals(new short[92], shown[i]));
			for (int j = i + 1; j < shown.length; j++) {
				assertFalse(Arrays.equals(shown[i], shown[j]));
			}
		}
	}

	@Test
	public void bitmapsOfDepthOneAndTwentyFour() throws Exception {
		// Each pair holds the bit depth that getBitDepth should report and the image type that
		// gives it.
		int[][] depths = { { 1, BufferedImage.TYPE_BYTE_BINARY }, { 24, BufferedImage.TYPE_3BYTE_BGR } };
		for (int[] depth : depths) {
			BufferedImage image = image(46, depth[1]);
			File file = File.createTempFile("display", ".bmp");
			file.deleteOnExit();
			Files.write(file.toPath(), bmp(image));

			IBitmap bitmap = BitmapFactory.createBitmap(file.getPath());
			assertEquals(46, bitmap.getWidth());
			assertEquals(16, bitmap.getHeight());
			assertEquals(depth[0], bitmap.getBitDepth());

			// pixel (x, y) is bit 16 x + y, its value swapped with its neighbour
			short[] mask = bitmap.getStethoscopeBitmapPixels();
			BitMask bits = new BitMask(mask);
			int set = 0;
			for (int bit = 0; bit < 736; bit++) {
				// Example: bit 0 lies in value 0, swapped with value 1, so value is 1, x is (8 +
				// 0) / 16 = 0 and y is 8, giving pixel (0, 8). Bit 8 gives value 0 and pixel (0,
				// 0).
				int value = bit / 8 ^ 1;
				int x = (value * 8 + bit % 8) / 16;
				int y = (value * 8 + bit % 8) % 16;
				boolean black = x >= 2 && x < 10 && y >= 3 && y < 6;
				assertEquals("pixel " + x + "," + y, black, bits.isBitSet(bit));
				set += black ? 1 : 0;
			}
			// The black bar is 8 by 3, which gives 24 set bits.
			assertEquals(24, set);

			// Converting the in-memory image directly must give the same values as loading it from
			// the file.
			assertArrayEquals(mask, BufferedImageHelper.convertToShorts(image, depth[0]));
			assertEquals(depth[0], BufferedImageHelper.getBitDepth(new ByteArrayInputStream(bmp(image))));
		}

		// The same image as a PNG must be refused by createBitmap.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image(46, BufferedImage.TYPE_3BYTE_BGR), "png", png);
		try {
			BitmapFactory.createBitmap(new ByteArrayInputStream(png.toByteArray()));
			fail("a PNG");
		} catch (IllegalArgumentException expected) {
		}
	}
}
