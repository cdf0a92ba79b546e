/*
 * Lays a ViewPager over the whole frame and draws a row of page dots near its bottom, which is
 * redrawn whenever the page changes.
 */
package com.synnapps.carouselview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Small replacement for the carousel library (com.synnapps:carouselview, not served), with only
 * the members the app calls: a ViewPager whose pages come from an ImageListener (an ImageView
 * per page) or a ViewListener (a whole view per page), a page count, and page dots of a given
 * radius (0 draws none).
 */
public class CarouselView extends FrameLayout {

    private final ViewPager pager;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ImageListener imageListener;
    private ViewListener viewListener;
    private int pageCount;
    private float radius = 6 * getResources().getDisplayMetrics().density;

    /**
     * The attrs are only passed to FrameLayout. The library's view reads its own XML attributes,
     * such as the radius, colors and slide interval, and turns pages on a timer; this one reads
     * none of them and never changes page by itself.
     */
    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        pager = new ViewPager(context);
        pager.setId(View.generateViewId());
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
    }

    public void setImageListener(ImageListener listener) {
        imageListener = listener;
    }

    public void setViewListener(ViewListener listener) {
        viewListener = listener;
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    /** Builds the pages; the listener must be set before. */
    public void setPageCount(int count) {
        pageCount = count;
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pageCount;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = null;
                if (viewListener != null) {
                    page = viewListener.setViewForPosition(position);
                } else if (imageListener != null) {
                    ImageView imageView = new ImageView(getContext());
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageListener.setImageForPosition(position, imageView);
                    page = imageView;
                }
                if (page == null) {
                    page = new View(getContext());
                }
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (radius <= 0 || pageCount == 0) {
            return;
        }
        float gap = radius * 3;
        float x = (getWidth() - gap * (pageCount - 1)) / 2f;
        float y = getHeight() - radius * 3;
        for (int i = 0; i < pageCount; i++) {
            paint.setColor(i == pager.getCurrentItem() ? Color.WHITE : Color.GRAY);
            canvas.drawCircle(x + i * gap, y, radius, paint);
        }
    }
}
