package com.ox.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * Reads the page's own images by a path relative to its base: the app's assets when the base is
 * an asset path, the file system when it is a file:// URL.
 */
public class AssetUtil {
    private static final AssetUtil sInstance = new AssetUtil();
    private Context mContext;
    private String mBaseUrl;

    public static AssetUtil getInstance() {
        return sInstance;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void setBaseUrl(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    /**
     * The image at path below the base, or null when it cannot be read.
     */
    public Bitmap getImage(String path) {
        String full = mBaseUrl + "/" + path;
        try (InputStream in = full.startsWith("file:")
                ? URI.create(full).toURL().openStream() : mContext.getAssets().open(full)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
