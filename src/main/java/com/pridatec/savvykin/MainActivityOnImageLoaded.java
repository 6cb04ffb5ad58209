/*
 * Image callback that remembers the activity, a bitmap array and the target ImageView when it is
 * built, then passes them with the loaded bitmap to MainActivity.onImageLoaded on completion.
 */
package com.pridatec.savvykin;

import android.graphics.Bitmap;
import android.widget.ImageView;

final class MainActivityOnImageLoaded implements CatalogClient.ImageCallback {
    private final MainActivity activity;

    private final Bitmap[] bitmaps;

    private final ImageView imageView;

    MainActivityOnImageLoaded(MainActivity activity, Bitmap[] bitmaps, ImageView imageView) {
        this.activity = activity;
        this.bitmaps = bitmaps;
        this.imageView = imageView;
    }

    @Override
    public void onComplete(Bitmap bitmap) {
        MainActivity.onImageLoaded(activity, bitmaps, imageView, bitmap);
    }
}
