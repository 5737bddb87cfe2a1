/*
 * Stand-in for the banner view of the com.youth.banner library, which no registry serves with
 * this API. It has only the members that GuestsMainActivity calls, and does their work: one page
 * an image, loaded through the ImageLoader, the current page's title over it, and, with autoplay
 * on, the next page after every delay.
 */
package com.youth.banner;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class Banner extends FrameLayout {
    private final TextView titleView;
    private final List<ImageView> pages = new ArrayList<>();
    private ImageLoader imageLoader;
    private List<?> images = new ArrayList<>();
    private List<String> titles = new ArrayList<>();
    private Transformer transformer;
    private boolean autoPlay;
    private int delayTime = 2000;
    private int current;

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            showPage((current + 1) % pages.size());
            postDelayed(this, delayTime);
        }
    };

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        titleView = new TextView(context);
        titleView.setBackgroundColor(0x88000000);
        titleView.setTextColor(Color.WHITE);
        titleView.setPadding(16, 8, 16, 8);
        addView(titleView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /** The stand-in draws no indicator, so the style is taken and not used. */
    public Banner setBannerStyle(int bannerStyle) {
        return this;
    }

    /** The stand-in draws no indicator, so its gravity is taken and not used. */
    public Banner setIndicatorGravity(int type) {
        return this;
    }

    public Banner setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        return this;
    }

    public Banner setImages(List<?> images) {
        this.images = images;
        return this;
    }

    public Banner setBannerTitles(List<String> titles) {
        this.titles = titles;
        return this;
    }

    public Banner setBannerAnimation(Transformer transformer) {
        this.transformer = transformer;
        return this;
    }

    public Banner isAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        return this;
    }

    public Banner setDelayTime(int delayTime) {
        this.delayTime = delayTime;
        return this;
    }

    /** Makes one page an image, each through the loader, and shows the first. */
    public Banner start() {
        removeCallbacks(next);
        for (ImageView page : pages) {
            removeView(page);
        }
        pages.clear();
        for (Object path : images) {
            ImageView page = new ImageView(getContext());
            page.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(page, pages.size(), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imageLoader.displayImage(getContext(), path, page);
            pages.add(page);
        }
        if (!pages.isEmpty()) {
            showPage(0);
        }
        if (autoPlay && pages.size() > 1) {
            postDelayed(next, delayTime);
        }
        return this;
    }

    private void showPage(int index) {
        current = index;
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).setVisibility(i == index ? VISIBLE : INVISIBLE);
        }
        if (transformer != null) {
            transformer.enter(pages.get(index));
        }
        titleView.setText(index < titles.size() ? titles.get(index) : "");
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(next);
        super.onDetachedFromWindow();
    }
}
