package com.synnapps.carouselview;

import android.view.View;

/**
 * Part of the small replacement for the carousel library (com.synnapps:carouselview, not served):
 * builds the whole view of one page.
 */
public interface ViewListener {
    View setViewForPosition(int position);
}
