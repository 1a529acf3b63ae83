/*
 * Draws text, rectangles, lines and bitmaps into a backing bitmap in a 240x240 logical space, then
 * copies the changed part to a SurfaceHolder. Each draw maps its coordinates (adding shiftX,
 * doubling on doubleRes) and grows a dirty rectangle through expandDirty. endFrameA or endFrameB
 * then locks only that rectangle, or the whole surface while fullRedrawFrames lasts. Frames are
 * bracketed as beginFrameA/endFrameA or beginFrameB/endFrameB. The static busy flags are shared by
 * every instance, so one kind of frame begins only after the other has ended.
 */
package jp.ralrerel.zescapeky;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.view.SurfaceHolder;

final class ScreenCanvas {
    /**
     * Clip rectangle in logical units. The defaults leave the right and bottom edges effectively
     * unbounded until the first setClipRect.
     */
    private int clipX = 0, clipY = 0, clipWidth = 9999, clipHeight = 9999;
    private Paint paint;
	private Canvas canvas;
	/**
	 * scale maps logical units to surface pixels, and invScale is one surface pixel in logical
	 * units. strokeInset extends fill edges at non-integer scales.
	 */
	private float scale, invScale, strokeInset;
    private int originX, originY;
    /**
     * shiftX is copied from offsetBase in setScale and added to every x before drawing, clipping
     * and dirty tracking.
     */
    private int offsetBase, shiftX;
    private int charWidth;
    private int fontSizeCurrent;
    /**
     * Dirty bounds in surface pixels. The begin-frame methods reset them to 9999/0 so the first
     * expandDirty sets them through min and max.
     */
    private int dirtyLeft, dirtyTop, dirtyRight, dirtyBottom;
    /**
     * Added to the position of the next bitmap draw only, then reset to zero.
     */
    private float pendingDx, pendingDy;
    private int flipMode, screenWidth, screenHeight;
    /**
     * While clipSuspended is true, expandDirty does not clamp to the clip. isScaled is true only
     * for the surface constructor, and only then is dirty tracking on.
     */
    private boolean clipSuspended, isScaled;
    private BitmapHolder source;
    private SurfaceHolder surfaceHolder;
    private ZEscapeKy hostActivity;
    /**
     * Number of upcoming frame posts that lock the whole surface instead of the dirty rectangle.
     */
    private int fullRedrawFrames;
	/**
	 * Set when the target bitmap is scaled; coordinates, sizes and strokes are then doubled so one
	 * logical unit covers two of its pixels.
	 */
	private boolean doubleRes;
	private long lastFlushTime;
	private Matrix matrix;
    /**
     * Static, so every ScreenCanvas shares them, and volatile, so the sleeping wait loops see
     * changes made on other threads.
     */
    private static volatile boolean canvasBusyA = false, canvasBusyB = false;
    /**
     * fontSizeBase is the requested size, used for non-ASCII cells and text height;
     * fontSizeCurrent may be smaller and is used to draw ASCII.
     */
    private int fontSizeBase;
    /**
     * Font size saved by suspendClip and restored by resumeClip.
     */
    private int savedTextSize;
    // flip / rotation modes applied to drawn bitmaps
    public final int flipNone = 0, flipHorizontal = 1, flipVertical = 2, rotate180 = 3, rotateLeft = 4, rotateRight = 5;

    /**
     * Canvas over a plain bitmap, created only after any open B frame ends; it sleeps 30 ms per
     * check. It sets no surface, host, source or matrix, which endFrameA, endFrameB and setScale
     * use, and it keeps dirty tracking off.
     */
    public ScreenCanvas(BitmapHolder bmp) {
        while (canvasBusyB) {
            try { Thread.sleep(30); } catch (Exception e) {}
        }
        canvas = new Canvas(bmp.bitmap);
        paint = new Paint();
        screenWidth = bmp.getDisplayWidth();
        screenHeight = bmp.getDisplayHeight();
        isScaled = false;
        doubleRes = bmp.scaled;
        initPaint();
        flipMode = flipNone;
    }

    /**
     * Surface-backed canvas: draws go to bmp.bitmap, and the endFrame methods copy that bitmap to
     * the surface. Until setScale runs, scale and invScale are zero.
     */
    public ScreenCanvas(BitmapHolder bmp, SurfaceHolder holder, ZEscapeKy hostActivity) {
        this.hostActivity = hostActivity;
        this.surfaceHolder = holder;
        paint = new Paint();
        canvas = new Canvas(bmp.bitmap);
    	matrix = new Matrix();
        source = bmp;
        screenWidth = bmp.getDisplayWidth();
        screenHeight = bmp.getDisplayHeight();
        isScaled = true;
        doubleRes = false;
        initPaint();
        flipMode = flipNone;
    }

    /**
     * Antialiased monospace, starting at size 12.
     */
    private void initPaint() {
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.MONOSPACE);
        setFontSize(12);
    }

	// Grows the dirty rectangle (in surface pixels) that the next frame post redraws.
	private void expandDirty(float left, float top, float right, float bottom) {
		// Unless clipping is suspended or a B frame is open, the area is first clamped to the clip
		// rectangle shifted by shiftX. It is then mapped to surface pixels with a 1.5 px margin on
		// each side. For example, at scale 3 with originX 0, left 10 gives 30 - 1.5 = 28.5, which
		// truncates to 28.
		if (isScaled) {
	        if (!clipSuspended && !canvasBusyB) {
	            if (!(left > clipX+shiftX)) left = clipX+shiftX;
		        if (!(top > clipY)) top = clipY;
		        if (!(right < clipX+clipWidth+shiftX)) right = clipX+clipWidth+shiftX;
		        if (!(bottom < clipY+clipHeight)) bottom = clipY+clipHeight;
	        }
	        left = scale * left-1.5f+originX;
	        top = scale * top-1.5f+originY;
	        right = scale * right+1.5f+originX;
	        bottom = scale * bottom+1.5f+originY;
	    	// Union with the existing bounds, then clamp to the surface size.
	    	dirtyLeft = dirtyLeft < (int)left ? dirtyLeft : (int)left;
	    	dirtyTop = dirtyTop < (int)top ? dirtyTop : (int)top;
	    	dirtyRight = dirtyRight > (int)right ? dirtyRight : (int)right;
	    	dirtyBottom = dirtyBottom > (int)bottom ? dirtyBottom : (int)bottom;
			dirtyLeft = dirtyLeft > 0 ? dirtyLeft : 0;
			dirtyTop = dirtyTop > 0 ? dirtyTop : 0;
			dirtyRight = dirtyRight < screenWidth ? dirtyRight : screenWidth;
			dirtyBottom = dirtyBottom < screenHeight ? dirtyBottom : screenHeight;
	    }
	}

	public static boolean getCanvasBusyA() {
		return canvasBusyA;
	}

	/**
	 * Only the first character counts: U+FF61 to U+FF9F, the halfwidth forms, get half of
	 * fontSizeBase, and anything else gets a full cell, so 6 or 12 at base 12.
	 */
	private int glyphWidth(String string) {
		if ('\uff61' <= string.charAt(0) && string.charAt(0) <= '\uff9f') return fontSizeBase / 2;
		else return fontSizeBase;
	}

	public static boolean getCanvasBusyB() {
		return canvasBusyB;
	}

    /**
     * Width in logical units, matching drawText's advances when doubleRes is off. With charWidth 6
     * and base 12, "AB" plus one full-width character measures 6 + 6 + 12 = 24.
     */
    public final int measureText(String text) {
        int width = 0;

        for (int index = 0; index < text.length(); index++) {
            if (text.charAt(index) < 0x80) width += charWidth;
            else {
                width += glyphWidth(text.substring(index, index+1));
            }
        }
        return width;
    }

	/**
	 * Does nothing if an A frame is already open. Otherwise, holding LockHolder.lock, it sleeps
	 * until no B frame is open, then marks A busy, resets the clip to the full 240x240 area and
	 * empties the dirty bounds. Sleeping keeps the lock held while it waits.
	 */
	public final void beginFrameA() {
		if (!canvasBusyA) {
            synchronized (LockHolder.lock) {
        		while (canvasBusyB) {
        			try { Thread.sleep(30); } catch (Exception e) {}
        		}
            	canvasBusyA = true;
                setClipRect(0, 0, 240, 240);
                dirtyLeft = 9999;
                dirtyTop = 9999;
                dirtyRight = 0;
                dirtyBottom = 0;
            }
		}
	}

    /**
     * Picks fontSizeCurrent so ASCII fits the charWidth grid. For 12, if "A" measures 7 px or
     * more, ASCII drops to 10 while fontSizeBase stays 12. Other sizes shrink by 2, at most twice,
     * while charWidth is at least half the size: 16 with a 9 px "A" tries 14, then at most 12. The
     * 12 branch ends with paint at fontSizeBase, the other at fontSizeCurrent.
     */
    public final void setFontSize(int size) {
    	if (size == 12) {
	        paint.setTextSize(12);
	        fontSizeCurrent = 12;
	        fontSizeBase = 12;
	        charWidth = (int)paint.measureText("A");
	        if (charWidth >= 7) {
	            paint.setTextSize(10);
	            fontSizeCurrent = 10;
	            charWidth = (int)paint.measureText("A");
	        }
	        paint.setTextSize(fontSizeBase);
    	} else {
	    	paint.setTextSize(size);
	        fontSizeCurrent = size;
	        fontSizeBase = size;
	        charWidth = (int)paint.measureText("A");
	        for (int step = 0; step < 2 && charWidth >= size / 2; step++) {
	            fontSizeCurrent -= 2;
	            paint.setTextSize(fontSizeCurrent);
	            charWidth = (int)paint.measureText("A");
	        }
    	}
    }

    /**
     * A point p lands at p * scale + origin, because the translation of origin / scale happens
     * before scaling. matrix is created only by the surface constructor and never reset here, so
     * repeated calls compose with earlier ones. Integer scales 2 to 5, or scales up to 1, keep
     * strokeInset at 0; 2.5 gives 1 / 2.5 = 0.4.
     */
    public final void setScale(int lateralOffset, int verticalOffset, int baseOffset, float factor) {
        originX = lateralOffset;
        originY = verticalOffset;
        offsetBase = baseOffset;
        scale = factor;
        invScale = 1.0f / scale;
        if (scale <= 1.0f || scale == 2.0f || scale == 3.0f || scale == 4.0f || scale == 5.0f) strokeInset = 0.0f;
        else strokeInset = 1.0f / scale;
	    shiftX = offsetBase;
    	// The cast truncates: originX 10 at scale 3 translates by 3 units, which is 9 surface
    	// pixels.
    	matrix.postTranslate((int)(originX / scale), (int)(originY / scale));
    	matrix.postScale(scale, scale);
    	canvas.setMatrix(matrix);
    }

    /**
     * Clamps the origin into 0..240 and width and height to what remains, so x 200 with width 100
     * gives width 40. REPLACE discards the previous clip, so clips never nest. The stored values
     * are what expandDirty and resumeClip use.
     */
    public final void setClipRect(int x, int y, int width, int height) {
        clipX = x > 0 ? x : 0;
        clipX = clipX < 240 ? clipX : 240;
        clipY = y > 0 ? y : 0;
        clipY = clipY < 240 ? clipY : 240;
        clipWidth = width < 240 - clipX ? width : 240 - clipX;
        clipHeight = height < 240 - clipY ? height : 240 - clipY;
        canvas.clipRect(clipX+shiftX, clipY, clipX+shiftX+clipWidth, clipY+clipHeight, Region.Op.REPLACE);
    }

    /**
     * Draws one character at a time on a fixed grid rather than with the font's own advances.
     * ASCII is drawn at fontSizeCurrent and advances by charWidth; other characters are drawn at
     * fontSizeBase, centered in their glyphWidth cell. On doubleRes, position, sizes and advances
     * are doubled. The dirty area starts at the text top (baseline minus size plus descent) and is
     * fontSizeBase tall.
     */
    public final void drawText(String text, int posX, int posY) {
    	int writeX = posX + shiftX;

    	int stretchFactor = 1;
    	if (doubleRes) {
    		writeX *= 2;
    		posY *= 2;
    		stretchFactor = 2;
    	}
    	
        if (fontSizeBase == 24) posY++;

        paint.setStyle(Paint.Style.FILL);
        int pos = 0;
        for (int index = 0; index < text.length(); index++) {
            if (text.charAt(index) < 0x80) {
                paint.setTextSize(stretchFactor * fontSizeCurrent);
                canvas.drawText(text.substring(index, index+1), writeX + pos, posY, paint);
                pos += charWidth * stretchFactor;
            } else  {
                String oneChar = text.substring(index, index+1);
                int gWidth = glyphWidth(oneChar) * stretchFactor;
                paint.setTextSize(stretchFactor * fontSizeBase);
                // Centering: a 12 unit cell holding a glyph that measures 10 starts the glyph 1
                // unit in.
                canvas.drawText(oneChar, writeX + pos + (gWidth - paint.measureText(oneChar)) / 2, posY, paint);
                pos += gWidth;
            }
        }
        // getFontDescent, called next, switches the text size back to fontSizeCurrent.
        paint.setTextSize(fontSizeBase);
        int baseline = posY - stretchFactor*(fontSizeBase - getFontDescent());
        expandDirty(writeX, baseline, writeX + pos, baseline + fontSizeBase);
    }

    /**
     * Draws a whole bitmap, first copying it flipped or rotated when flipMode asks. On a normal
     * canvas, scaleFactor halves scaled bitmaps. On doubleRes, coordinates double, scaled bitmaps
     * draw 1:1 and unscaled ones are stretched twice, so a 20 px unscaled bitmap covers 40 px.
     */
    public final void drawBitmap(BitmapHolder bitmap, int posX, int posY) {
    	int writeX = posX + shiftX;
    	int scaleFactor = bitmap.scaled ? 2 : 1;
        Bitmap source = bitmap.bitmap;
        Matrix rotation = new Matrix();

    	int stretchFactor = 1;
    	if (doubleRes) {
    		writeX *= 2;
    		posY *= 2;
    		scaleFactor = 1;
    		if (!bitmap.scaled) {
    			stretchFactor = 2;
    		}
    	}

        switch (flipMode) {
        case flipNone:
            break;
        case flipHorizontal:
            rotation.postScale(-1, 1);
            break;
        case flipVertical:
            rotation.postScale(1, -1);
            break;
        case rotate180:
            rotation.postRotate(180f);
            break;
        case rotateLeft:
            rotation.postRotate(-90f);
            break;
        case rotateRight:
            rotation.postRotate(90f);
            break;
        }

        // Modes 1 to 5 build a filtered, transformed copy. A 90 degree rotation swaps width and
        // height, which is why the dirty area below uses the copy's size.
        if (flipMode >= flipHorizontal && flipMode <= rotateRight) {
            source = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), rotation, true);
        }
        if (bitmap.scaled || stretchFactor == 2) {
        	Rect sourceRect = new Rect(0, 0, source.getWidth(), source.getHeight());
        	// The target size is source size times stretchFactor over scaleFactor; a scaled 40 px
        	// bitmap on a normal canvas fills 20 units.
        	RectF targetRect = new RectF(writeX + pendingDx, posY + pendingDy, source.getWidth() * stretchFactor / scaleFactor + writeX + pendingDx, source.getHeight() * stretchFactor / scaleFactor + posY + pendingDy);
        	canvas.drawBitmap(source, sourceRect, targetRect, paint);
        } else {
        	// One source pixel per canvas unit, so no resizing is needed.
        	canvas.drawBitmap(source, writeX + pendingDx, posY + pendingDy, paint);
        }

        if (flipMode >= flipHorizontal && flipMode <= rotateRight) {
            expandDirty(writeX + pendingDx, posY + pendingDy, source.getWidth() / scaleFactor + writeX + pendingDx, source.getHeight() / scaleFactor + posY + pendingDy);
        } else {
            expandDirty(writeX + pendingDx, posY + pendingDy, bitmap.getDisplayWidth() + writeX + pendingDx, bitmap.getDisplayHeight() + posY + pendingDy);
        }
        // Pending offsets apply to a single draw.
        pendingDx = pendingDy = 0;
    }

    /**
     * The region is given in display units and, for scaled bitmaps, doubled into pixel units. It
     * is cut at the bitmap's right and bottom edges: x 30 with width 20 on a 40 px bitmap leaves
     * width 10. Nothing is drawn when no width or height remains.
     */
    public final void drawBitmapRegion(BitmapHolder block, int posX, int posY, int regionX, int regionY, int regionWidth, int regionHeight) {
    	int writeX = posX + shiftX;
    	int scaleFactor = block.scaled ? 2 : 1;
    	int srcX = regionX, srcY = regionY, srcW = regionWidth, srcH = regionHeight;
        Bitmap bitmap = block.bitmap;
        if (block.scaled) {
	        srcX *= 2;
	        srcY *= 2;
	        srcW *= 2;
	        srcH *= 2;
        }
        Matrix rotation = new Matrix();

    	int iniWidth = bitmap.getWidth();
    	int iniHeight = bitmap.getHeight();
        if (srcX + srcW > iniWidth) srcW -= srcX + srcW - iniWidth;
        if (srcY + srcH > iniHeight) srcH -= srcY + srcH - iniHeight;
    	if (srcW <= 0 || srcH <= 0) return;

    	int stretchFactor = 1;
    	if (doubleRes) {
    		writeX *= 2;
    		posY *= 2;
    		scaleFactor = 1;
    		if (!block.scaled) {
    			stretchFactor = 2;
    		}
    	}

		Rect sourceRect = new Rect(srcX, srcY, srcX + srcW, srcY + srcH);

        switch (flipMode) {
        case flipNone:
            break;
        case flipHorizontal:
            rotation.postScale(-1, 1);
            break;
        case flipVertical:
            rotation.postScale(1, -1);
            break;
        case rotate180:
            rotation.postRotate(180f);
            break;
        case rotateLeft:
            rotation.postRotate(-90f);
            break;
        case rotateRight:
            rotation.postRotate(90f);
            break;
        }

        // Flipped or rotated: the region is copied and transformed, then the whole copy is drawn.
        if (flipMode >= flipHorizontal && flipMode <= rotateRight) {
            bitmap = Bitmap.createBitmap(bitmap, srcX, srcY, srcW, srcH, rotation, true);
            if (block.scaled || stretchFactor == 2) {
            	sourceRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            	RectF targetRect = new RectF(writeX + pendingDx, posY + pendingDy, bitmap.getWidth() * stretchFactor / scaleFactor + writeX + pendingDx, bitmap.getHeight() * stretchFactor / scaleFactor + posY + pendingDy);
            	canvas.drawBitmap(bitmap, sourceRect, targetRect, paint);
            } else {
            	canvas.drawBitmap(bitmap, writeX + pendingDx, posY + pendingDy, paint);
            }
            expandDirty(writeX + pendingDx, posY + pendingDy, bitmap.getWidth() / scaleFactor + writeX + pendingDx, bitmap.getHeight() / scaleFactor + posY + pendingDy);
            pendingDx = pendingDy = 0;
        } else {
            // Untransformed: drawn straight from the region, with the same stretch and scale rules
            // as drawBitmap.
            RectF targetRect = new RectF(writeX + pendingDx, posY + pendingDy, srcW * stretchFactor / scaleFactor + writeX + pendingDx, stretchFactor * srcH / scaleFactor + posY + pendingDy);
            canvas.drawBitmap(bitmap, sourceRect, targetRect, paint);
            expandDirty(writeX + pendingDx, posY + pendingDy, srcW / scaleFactor + writeX + pendingDx, srcH / scaleFactor + posY + pendingDy);
            pendingDx = 0.0f;
            pendingDy = 0.0f;
        }
    }

    public final void beginFrameB() {
    	if (!canvasBusyB) {
            // Waits and sets under LockHolder.lock, where beginFrameA does the same, so the two
            // kinds of frame never begin at once; wait lets endFrameA take the lock meanwhile.
            synchronized (LockHolder.lock) {
                while (canvasBusyA) {
                    try { LockHolder.lock.wait(30); } catch (Exception e) {}
                }
                canvasBusyB = true;
            }

            // Opens the clip to the whole surface in logical units (720 px at scale 3 gives 240),
            // then resets the font and dirty bounds. While B is busy, expandDirty ignores the clip
            // rectangle.
            canvas.clipRect(0, 0, screenWidth / scale, screenHeight / scale, Region.Op.REPLACE);
            setFontSize(12);

            dirtyLeft = 9999;
            dirtyTop = 9999;
            dirtyRight = 0;
            dirtyBottom = 0;
    	}
    }

    public final void requestFullRedraw(int frames) {
    	// Keeps the larger count: with 3 pending, a request of 1 leaves 3.
    	fullRedrawFrames = fullRedrawFrames > frames ? fullRedrawFrames : frames;
    }

    public final void setClip(int x, int y, int width, int height) {
        setClipRect(x, y, width, height);
    }

    /**
     * Acts only while an A frame is open. After hostActivity.waitThenExit and under
     * LockHolder.lock, it locks the whole surface (using up one fullRedrawFrames) or just the
     * dirty rectangle. It then copies the whole backing bitmap at 0,0, and the surface lock limits
     * what changes. A null canvas skips drawing and posting, but the frame still ends.
     */
    public final void endFrameA() {
    	if (canvasBusyA) {
	    	hostActivity.waitThenExit();
            synchronized (LockHolder.lock) {
            	final Canvas surfaceCanvas;
        		if (fullRedrawFrames > 0) {
        			fullRedrawFrames--;
        			surfaceCanvas = surfaceHolder.lockCanvas();
        		} else {
    		        surfaceCanvas = surfaceHolder.lockCanvas(new Rect(dirtyLeft, dirtyTop, dirtyRight, dirtyBottom));
        		}

        		if (surfaceCanvas != null) {
        			surfaceCanvas.drawBitmap(source.bitmap, 0, 0, null);
        		}

	    	// The flag clears inside the lock, so a beginFrameB waiting on the lock sees it once
	    	// the lock is released.
	    	canvasBusyA = false;
            if (surfaceCanvas != null) surfaceHolder.unlockCanvasAndPost(surfaceCanvas);
	    	lastFlushTime = System.currentTimeMillis();
        }}
    }

    /**
     * Starts an A frame with the 240x240 area cleared to black.
     */
    public final void clearScreen() {
        beginFrameA();
        setColor(0xff000000);
        fillRect(0, 0, 240, 240);
    }

    public final void setColor(int argbColor) {
        paint.setColor(argbColor);
    }

    /**
     * Antialiasing is off during the fill so edges do not blend, then back on for other drawing.
     * The right and bottom edges grow by strokeInset, so at scale 2.5 a 10 unit fill spans 10.4
     * units.
     */
    public final void fillRect(int x, int y, int width, int height) {
    	if (doubleRes) {
    		x *= 2;
    		y *= 2;
    		width *= 2;
    		height *= 2;
    	}

        int left = x + shiftX;
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(false);
        canvas.drawRect(new RectF(left, y, left + width + strokeInset, y + height + strokeInset), paint);
        paint.setAntiAlias(true);
        expandDirty(left, y, left + width + strokeInset, y + height + strokeInset);
    }

    /**
     * Same surface copy as endFrameA but for a B frame, done outside LockHolder.lock and without
     * setting lastFlushTime.
     */
    public final void endFrameB() {
    	if (canvasBusyB) {
	    	hostActivity.waitThenExit();
        	final Canvas surface;
    		if (fullRedrawFrames > 0) {
    			fullRedrawFrames--;
    			surface = surfaceHolder.lockCanvas();
    		} else {
		        surface = surfaceHolder.lockCanvas(new Rect(dirtyLeft, dirtyTop, dirtyRight, dirtyBottom));
    		}
    		if (surface != null) {
    			surface.drawBitmap(source.bitmap, 0, 0, null);
    		}
        canvasBusyB = false;
    	if (surface != null) surfaceHolder.unlockCanvasAndPost(surface);
    	}
    }

    /**
     * Draws a 1 unit outline and restores the paint's previous stroke width afterwards. The +1,
     * then -0.5 - invScale, places the edges: left 10 at scale 2 puts the left line at 11 - 0.5 -
     * 0.5 = 10.0.
     */
    public final void strokeRect(int x, int y, int width, int height) {
    	if (doubleRes) {
    		x *= 2;
    		y *= 2;
    		width *= 2;
    		height *= 2;
    	}

        int left = x + shiftX;
        paint.setStyle(Paint.Style.STROKE);
        x = left + 1;
        y = y + 1;
        float saveStroke = paint.getStrokeWidth();
        paint.setStrokeWidth(1.0f);
        paint.setAntiAlias(false);
        canvas.drawRect(new RectF(x - invScale - 0.5f, y - invScale - 0.5f, x + width - 0.5f - invScale, y + height - 0.5f - invScale), paint);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(saveStroke);
        expandDirty(x - invScale, y - invScale, x + width - invScale, y + height - invScale);
    }

    /**
     * Horizontal and vertical lines become fillRect calls with inclusive ends, so (5,3) to (5,7)
     * fills 1 by 5. Diagonals use width 1, or 1.3 without dirty tracking, doubled on doubleRes and
     * nudged up and left by invScale. The dirty box covers both endpoints plus one unit.
     */
    public final void drawLine(int x1, int y1, int x2, int y2) {
        float stroke = 1.0f;
        if (!isScaled) stroke = 1.3f;

        if (x1 == x2) {
            fillRect(x1, y1, 1, y2 - y1 + 1);
        } else if (y1 == y2) {
            fillRect(x1, y1, x2 - x1 + 1, 1);
        }
        else {
            if (doubleRes) {
        		x1 *= 2;
        		y1 *= 2;
        		x2 *= 2;
        		y2 *= 2;
        		stroke *= 2;
        	}

        	x1 += shiftX;
            x2 += shiftX;
            paint.setStyle(Paint.Style.FILL);
            float saveStroke = paint.getStrokeWidth();
            paint.setStrokeWidth(stroke);
            paint.setAntiAlias(false);
            canvas.drawLine(x1 - invScale, y1 - invScale, x2 - invScale, y2 - invScale, paint);
            paint.setAntiAlias(true);
            paint.setStrokeWidth(saveStroke);
        }
        float left = ((x1 < x2) ? x1 : x2) - invScale;
        float top = ((y1 < y2) ? y1 : y2) - invScale;
        int right = ((x1 > x2) ? x1 : x2) + 1;
        int bottom = ((y1 > y2) ? y1 : y2) + 1;
        expandDirty(left, top, right - invScale, bottom - invScale);
    }

    /**
     * Opens the whole surface, stops expandDirty clamping to the stored clip and forces size 12;
     * resumeClip restores both. Calls must pair, because savedTextSize is written only here, and a
     * second suspend would overwrite it with 12.
     */
    public final void suspendClip() {
        clipSuspended = true;
        canvas.clipRect(0, 0, screenWidth / scale, screenHeight / scale, Region.Op.REPLACE);
        savedTextSize = fontSizeBase;
        setFontSize(12);
    }

    public final void resumeClip() {
        setClipRect(clipX, clipY, clipWidth, clipHeight);
        setFontSize(savedTextSize);
        clipSuspended = false;
    }

    public final int getFontSize() {
    	return fontSizeBase;
    }

	/**
	 * Truncated descent at the ASCII size; it leaves the paint's text size at fontSizeCurrent.
	 */
	public final int getFontDescent() {
	    paint.setTextSize(fontSizeCurrent);
	    return (int)(paint.getFontMetrics().descent);
	}

}
