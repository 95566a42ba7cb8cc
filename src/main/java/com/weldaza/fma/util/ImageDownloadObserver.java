/*
 * An observer bound to one ImageView and the URL that view asked for, which receives an
 * HttpImageAsync result.
 */
package com.weldaza.fma.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.Observable;
import java.util.Observer;

/**
 * Puts a downloaded image into its view, unless the view was reused for another URL meanwhile
 * (the view's tag holds the URL it waits for). The placeholder tint is cleared.
 */
public class ImageDownloadObserver implements Observer {

    private final String url;
    private final ImageView imageView;

    public ImageDownloadObserver(String url, ImageView imageView) {
        this.url = url;
        this.imageView = imageView;
    }

    @Override
    public void update(Observable observable, Object data) {
        // A null result from a failed download, or a view whose tag now holds another URL, leaves
        // the view as it was, placeholder included.
        if (data instanceof Bitmap && url != null && url.equals(imageView.getTag())) {
            imageView.clearColorFilter();
            imageView.setImageBitmap((Bitmap) data);
        }
    }
}
