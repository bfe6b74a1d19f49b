package com.caldelia.wisenewsapp.imageview;

import android.view.View;

/**
 * Listeners of PhotoView.
 */
public final class PhotoViewAttacher {

    private PhotoViewAttacher() {
    }

    /**
     * Flings on a PhotoView that is not zoomed.
     */
    public interface OnSwipeListener {
        void onSwipeLeft();
        void onSwipeRight();
        void onSwipeTop();
        void onSwipeBottom();
    }

    /**
     * A single tap; x and y are fractions of the shown image's width and height.
     */
    public interface OnPhotoTapListener {
        void onPhotoTap(View view, float x, float y);
    }
}
