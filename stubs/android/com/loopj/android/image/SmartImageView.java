package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Stand-in for loopj's SmartImageView: an ImageView that loads an http:// or file:// image off the
 * main thread and shows it.
 */
public class SmartImageView extends ImageView {
    private String mUrl;

    public SmartImageView(Context context) {
        super(context);
    }

    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageUrl(final String url) {
        mUrl = url;
        // Loads on a new thread per call with no cache, unlike loopj's, which uses a shared thread
        // pool and caches images in memory and on disk.
        new Thread() {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(url).openStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // A recycled row may have been given another url meanwhile.
                            if (url.equals(mUrl)) {
                                setImageBitmap(bitmap);
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.w("SmartImageView", "Cannot load " + url, e);
                }
            }
        }.start();
    }
}
