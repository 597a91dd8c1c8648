// Stand-in for the Weex SDK's page instance: its context, bundle URL and global events, which it
// hands to the JS listeners that the page registered for them.
package com.taobao.weex;

import android.content.Context;

import com.taobao.weex.bridge.JSCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WXSDKInstance {
    private final Context mContext;
    private final String mBundleUrl;
    private final List<Object[]> mListeners = new ArrayList<>();

    public WXSDKInstance(Context context, String bundleUrl) {
        mContext = context;
        mBundleUrl = bundleUrl;
    }

    public Context getContext() {
        return mContext;
    }

    public Context getUIContext() {
        return mContext;
    }

    public String getBundleUrl() {
        return mBundleUrl;
    }

    public void addEventListener(String eventName, JSCallback callback) {
        mListeners.add(new Object[]{eventName, callback});
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        for (Object[] listener : mListeners) {
            if (listener[0].equals(eventName)) {
                ((JSCallback) listener[1]).invoke(params);
            }
        }
    }
}
