/*
 * Loads an image resource into a new FrameHolder, preferring a high-resolution variant whose
 * scaled flag halves its display size. For GIF names on KitKat and later, it reads the raw bytes
 * itself, decodes them and turns the GIF's transparent color into real transparency. If anything
 * in that path throws, it falls back to decoding the resource normally.
 */
package jp.ralrerel.zescapeky;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.InputStream;

final class ImageLoader {
    /**
     * Set only on the GIF path; it records whether the last GIF came from the high-res name.
     */
    public static boolean isHiRes;

	public static FrameHolder loadImage(String filePath) {
        final FrameHolder holder = new FrameHolder();

        // The suffix is inserted before every dot, so "title.gif" becomes "title-i2x.gif". A
        // lookup result of -1 is treated as missing, and then the plain name is looked up instead.
        String hiResName = filePath.replaceAll("\\.", "-i2x\\.");
        int resId = DrawableResolver.findResourceId(hiResName);

        boolean hiRes = false;
        if (resId != -1) hiRes = true;
        else resId = DrawableResolver.findResourceId(filePath);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && filePath.indexOf(".gif") >= 0) {
            try {
                final InputStream stream = SaveStore.openResource(filePath);
                // One read call fills a zero-initialized buffer, and the whole buffer, including
                // any unused tail, is handed to the decoder.
                final byte[] bytes = new byte[524288];
                stream.read(bytes);
                stream.close();
                isHiRes = hiRes;

                final FrameHolder gifHolder = new FrameHolder();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	                // Unsigned copy of the bytes, 0 to 255, used to read the header fields.
	                final int[] head = new int[bytes.length];
	                for (int i = 0; i < bytes.length; i++) {
	                    head[i] = bytes[i] < 0 ? bytes[i] + 256 : bytes[i];
	                }
	                Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

	                // graphic control extension right after the global color table, with the transparency flag set
	                final int extensionIntroducer = head[13 + 2*(1 << (head[10] & 0x07)) * 3];
	                // GIF layout: a 6 byte header plus the 7 byte screen descriptor puts the
	                // global color table at 13, and its size is 3 * 2^(n+1) bytes, with n the low
	                // three bits of byte 10. For example, n = 7 gives 768 bytes, so the extension
	                // is checked at 781. Bytes 0x21 0xF9 open a graphic control extension, and the
	                // low bit of its fourth byte is the transparency flag.
	                if (extensionIntroducer == 0x21 && head[13 + 2*(1 << (head[10] & 0x07)) * 3 + 1] == 0xf9 && (head[13 + 2*(1 << (head[10] & 0x07)) * 3 + 3] & 0x01) != 0) {
	                	// The seventh byte of the extension is the transparent color index, and
	                	// each table entry is 3 bytes counted from offset 13.
	                	int colorIndex = (head[13 + 2*(1 << (head[10] & 0x07)) * 3 + 6] * 3) + 13;
	                	
	                	// Packed as 0xRRGGBB from the table entry.
	                	int targetColor = (head[colorIndex + 0] << 16) | (head[colorIndex + 1] << 8) | (head[colorIndex + 2] << 0);
	                	// move a white or black transparent color to an unlikely value so opaque pixels keep theirs
	                	if (targetColor == 0xffffff || targetColor == 0x000000) {
		                	// The color is written into the table as the signed bytes 1, -2, 2,
		                	// and the buffer is decoded again so that index now yields 0x01FE02.
		                	targetColor = 0x01fe02;
		                	bytes[colorIndex + 0] = 1;
		                	bytes[colorIndex + 1] = -2;
		                	bytes[colorIndex + 2] = 2;
		                	bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	                	}
	                	// Decoded pixels are opaque ARGB, so the match must include alpha 0xFF.
	                	targetColor = 0xff000000 | targetColor;

	                	int bmpWidth = bmp.getWidth();
	                	int bmpHeight = bmp.getHeight();

	                	// Mutable ARGB copy in which every pixel matching the transparent color is
	                	// set to 0, fully transparent.
	                	Bitmap alphaBitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);
	                    alphaBitmap.setHasAlpha(true);
	                    final int[] pixels = new int[bmpWidth * bmpHeight];
	                    bmp.getPixels(pixels, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight);
	                    for (int i = 0; i < bmpWidth * bmpHeight; i++) {
	                        if (pixels[i] == targetColor){
	                            pixels[i] = 0x00000000;
	                        }
	                    }
	                    alphaBitmap.setPixels(pixels, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight);
	                    bmp = alphaBitmap;
	                }
	    	        gifHolder.setBitmap(bmp);
                } else {
                    gifHolder.setBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                }
	            gifHolder.frame.scaled = isHiRes;
	            return gifHolder;
            } catch (Exception exception) {
            }
        }
        // Reached for non-GIF names, below KitKat, and whenever the GIF path throws.
        holder.setBitmap(BitmapFactory.decodeResource(GameView.appContext.getResources(), resId));
        holder.frame.scaled = hiRes;
        return holder;
    }
    
}
