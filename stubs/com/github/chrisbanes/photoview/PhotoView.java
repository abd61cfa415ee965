/*
 * Stand-in for the PhotoView library's zoomable image view (com.github.chrisbanes.photoview, not
 * served): an ImageView that keeps the scale limits it is given and hands double taps to its
 * listener.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * No zooming or panning: the scale limits are only kept, unlike PhotoView, which scales the image
 * within them.
 */
public class PhotoView extends ImageView {
    private final GestureDetector gestures;
    private float minimumScale = 1f;
    private float maximumScale = 3f;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener());
        gestures.setOnDoubleTapListener(null);
    }

    public void setMinimumScale(float scale) {
        minimumScale = scale;
    }

    public void setMaximumScale(float scale) {
        maximumScale = scale;
    }

    public float getMinimumScale() {
        return minimumScale;
    }

    public float getMaximumScale() {
        return maximumScale;
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        gestures.setOnDoubleTapListener(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
