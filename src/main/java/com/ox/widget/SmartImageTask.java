/*
 * Loads a WebImage off the main thread and reports the result back on it. executeOn queues the
 * task on the given executor, and run reads the bitmap there through WebImage.getBitmap. It then
 * posts the result, null included, to the main looper, where the handler set by
 * setOnCompleteHandler gets it. The handler is read only when that post runs, so setting it any
 * time before then still works.
 */
package com.ox.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;

/**
 * Loads a WebImage on an executor, then hands the bitmap (null when it failed) to the handler on
 * the main thread.
 */
public class SmartImageTask implements Runnable {
    private final Context mContext;
    private final WebImage mImage;
    private OnCompleteHandler mOnCompleteHandler;

    public interface OnCompleteHandler {
        void onComplete(Bitmap bitmap);
    }

    public SmartImageTask(Context context, WebImage image) {
        mContext = context;
        mImage = image;
    }

    public void setOnCompleteHandler(OnCompleteHandler handler) {
        mOnCompleteHandler = handler;
    }

    public void executeOn(ExecutorService executor) {
        executor.execute(this);
    }

    @Override
    public void run() {
        final Bitmap bitmap = mImage.getBitmap(mContext);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mOnCompleteHandler != null) {
                    mOnCompleteHandler.onComplete(bitmap);
                }
            }
        });
    }
}
