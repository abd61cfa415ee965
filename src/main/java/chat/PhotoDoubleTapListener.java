/*
 * Toggles the photo screen's controls on each double tap by flipping the activity's
 * controlsVisible flag and applying the matching visibility to its buttons. The close button
 * always follows the flag; the save button follows only while Helpchatter allows saving, otherwise
 * it keeps whatever visibility it had.
 */
package chat;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.alvolor.helpchatter.Helpchatter;
import com.alvolor.helpchatter.PhotoViewActivity;
import com.github.chrisbanes.photoview.PhotoView;

/**
 * A double tap on the photo shows or hides the close and save controls.
 */
public class PhotoDoubleTapListener implements GestureDetector.OnDoubleTapListener {
    private final PhotoViewActivity activity;

    public PhotoDoubleTapListener(PhotoViewActivity activity, PhotoView photoView) {
        this.activity = activity;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        activity.controlsVisible = !activity.controlsVisible;
        int visibility = activity.controlsVisible ? View.VISIBLE : View.GONE;
        activity.closeButton.setVisibility(visibility);
        if (Helpchatter.getInstance().canSavePhoto()) {
            activity.saveButton.setVisibility(visibility);
        }
        // True marks the double tap as handled; the other two callbacks return false, leaving
        // those events unhandled here.
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        return false;
    }
}
