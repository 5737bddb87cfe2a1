/*
 * Stand-in for the banner library's image loader type (com.youth.banner), which no registry
 * serves with this API. Only the member that the app calls is here.
 */
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

/**
 * Puts the image at path into imageView. The banner calls it once for each page.
 */
public abstract class ImageLoader {
    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
