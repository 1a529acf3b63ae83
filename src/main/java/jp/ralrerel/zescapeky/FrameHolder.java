/*
 * Wraps one BitmapHolder, created empty, whose bitmap setBitmap replaces in place.
 */
package jp.ralrerel.zescapeky;

import android.graphics.Bitmap;

final class FrameHolder {
    public BitmapHolder frame;
    public final void setBitmap(Bitmap bitmap) {
        this.frame.bitmap = bitmap;
    }

    public FrameHolder() {
        this.frame = new BitmapHolder();
    }

}
