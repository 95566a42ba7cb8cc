/*
 * Each request call starts its own thread, which opens the URL, decodes the stream into a Bitmap
 * and then posts to the main looper. There setChanged and notifyObservers run, so observers always
 * receive the result on the UI thread. Observers should be added before request is called, because
 * the result is delivered only once.
 */
package com.weldaza.fma.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.weldaza.fma.constants.LogConstants;

import java.io.InputStream;
import java.net.URL;
import java.util.Observable;

/**
 * Downloads one image in the background and hands the Bitmap to the observers on the UI thread
 * (null when the download failed).
 */
public class HttpImageAsync extends Observable {

    private static final String TAG = HttpImageAsync.class.getSimpleName();

    public void request(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    InputStream in = new URL(url).openStream();
                    try {
                        // decodeStream gives null for data it cannot decode, and that null is
                        // delivered just like a failed download.
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    if (LogConstants.DEBUG) Log.d(TAG, "Cannot load image " + url, e);
                }
                final Bitmap result = bitmap;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Without setChanged, notifyObservers does nothing.
                        setChanged();
                        notifyObservers(result);
                    }
                });
            }
        }).start();
    }
}
