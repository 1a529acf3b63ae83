/*
 * Pairs a bitmap with a scaled flag. When the flag is set, the pixels are twice the display size,
 * so the reported display width and height are halved.
 */
package jp.ralrerel.zescapeky;

import android.graphics.Bitmap;

final class BitmapHolder {
	public Bitmap bitmap;
	public boolean scaled = false;

	public BitmapHolder() {
	}
	
	public static BitmapHolder createBitmap(int width, int height) {
		BitmapHolder holder = new BitmapHolder();
		holder.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		holder.scaled = false;
		return holder;
	}
	
	public final int getDisplayWidth() {
		// Integer division: a scaled bitmap 41 px wide reports 20.
		if (scaled) return bitmap.getWidth() / 2;
		else return bitmap.getWidth();
	}

	public final int getDisplayHeight() {
		if (scaled) return bitmap.getHeight() / 2;
		else return bitmap.getHeight();
	}

}
