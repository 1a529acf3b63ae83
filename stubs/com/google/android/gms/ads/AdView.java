// Stand-in for the Google Play Services ads SDK (its banner view), which no registry here serves.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Banner ad view. It only records what the app asks of it; once a banner is requested it draws a
 * plain grey box with the word "AD". It reaches no server.
 */
public class AdView extends View {
    public String adUnitId;
    public AdSize adSize;
    public int loads;
    public boolean destroyed;
    public boolean paused;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AdView(Context context) {
        super(context);
    }

    /** Sets the ad unit id. */
    public void setAdUnitId(String unitId) {
        adUnitId = unitId;
    }

    /** Sets the ad size. */
    public void setAdSize(AdSize size) {
        adSize = size;
        requestLayout();
    }

    /** Loads a banner: counts the request and shows the placeholder. */
    public void loadAd(AdRequest request) {
        // The SDK throws if the size or unit id is unset; this only counts the request.
        loads++;
        invalidate();
    }

    /** Destroys the view. */
    public void destroy() {
        destroyed = true;
    }

    /** Pauses. */
    public void pause() {
        paused = true;
    }

    /** Resumes. */
    public void resume() {
        paused = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        setMeasuredDimension(resolveSize(adSize.getWidthInPixels(getContext()), widthMeasureSpec),
                resolveSize(adSize.getHeightInPixels(getContext()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (loads == 0 || destroyed) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(0, 0, w, h, paint);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(h * 0.6f);
        canvas.drawText("AD", w / 2f, h / 2f - (paint.ascent() + paint.descent()) / 2f, paint);
    }
}
