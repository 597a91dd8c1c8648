package com.ox.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An image at a URL, read from WebImageCache or else downloaded into it.
 */
public class WebImage {
    private final String mUrl;

    public WebImage(String url) {
        mUrl = url;
    }

    /**
     * The bitmap, or null for an empty URL or a failed download. One load runs at a time, so an
     * image that two callers ask for is downloaded once.
     */
    public Bitmap getBitmap(Context context) {
        synchronized (WebImage.class) {
            WebImageCache cache = new WebImageCache(context);
            Bitmap bitmap = cache.get(mUrl);
            if (bitmap == null && mUrl.length() > 0) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(10000);
                    try (InputStream in = connection.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                    cache.put(mUrl, bitmap);
                } catch (Exception e) {
                    return null;
                }
            }
            return bitmap;
        }
    }
}
