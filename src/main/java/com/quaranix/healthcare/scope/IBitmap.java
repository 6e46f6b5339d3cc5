/*
 * Read access to a bitmap's size, bit depth and pixels in two forms.
 */
package com.quaranix.healthcare.scope;

public interface IBitmap {

	int getBitDepth();
	
	int getHeight();
	
	int getWidth();
	
	int[] getBitmapPixels();

	short[] getStethoscopeBitmapPixels();
	
}
