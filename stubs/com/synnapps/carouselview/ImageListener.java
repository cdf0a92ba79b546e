package com.synnapps.carouselview;

import android.widget.ImageView;

/**
 * Part of the small replacement for the carousel library (com.synnapps:carouselview, not served):
 * fills the ImageView of one page.
 */
public interface ImageListener {
    void setImageForPosition(int position, ImageView imageView);
}
