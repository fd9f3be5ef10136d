package org.cocos2dx.javascript;

import android.content.Context;

/**
 * Keeps the context that the app's SDKs were set up with; HYUtils reads it back.
 */
public class SDKWrapper {
    private static SDKWrapper mInstance = null;
    private Context mContext = null;

    public static SDKWrapper getInstance() {
        if (mInstance == null) {
            mInstance = new SDKWrapper();
        }
        return mInstance;
    }

    public void init(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
