/*
 * Keeps downloaded bitmaps as PNG files in web_image_cache under the app's cache folder, one per
 * URL: get decodes a file when it exists, put writes one, and clear deletes them all. An instance
 * holds nothing but that folder, so every instance shares the same files.
 */
package com.ox.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Downloaded images on disk under the app's cache folder, one file a URL.
 */
public class WebImageCache {
    private final File mDir;

    public WebImageCache(Context context) {
        mDir = new File(context.getCacheDir(), "web_image_cache");
        mDir.mkdirs();
    }

    private File file(String url) {
        return new File(mDir, url.replaceAll("[^\\w.-]", "_"));
    }

    public Bitmap get(String url) {
        File file = file(url);
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    public void put(String url, Bitmap bitmap) {
        try (OutputStream out = new FileOutputStream(file(url))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
        }
    }

    public void clear() {
        File[] files = mDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
