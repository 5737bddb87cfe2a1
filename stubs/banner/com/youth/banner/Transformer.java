/*
 * Stand-in for the banner library's page animations (com.youth.banner), which no registry serves
 * with this API. Only the animation that the app uses is here.
 */
package com.youth.banner;

import android.view.View;

/**
 * How a page comes into view.
 */
public class Transformer {
    /** The new page grows from a smaller size to its full size. */
    public static final Transformer ZoomOut = new Transformer(0.85f);

    private final float startScale;

    private Transformer(float startScale) {
        this.startScale = startScale;
    }

    void enter(View page) {
        page.setScaleX(startScale);
        page.setScaleY(startScale);
        page.animate().scaleX(1f).scaleY(1f).setDuration(300);
    }
}
