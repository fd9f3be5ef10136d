/*
 * Plain stand-in for Umeng's push-click activity, an outside service that is not rebuilt: it hands
 * the launching intent to onMessage.
 */
package com.umeng.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UmengNotifyClickActivity extends Activity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        onMessage(getIntent());
    }

    public void onMessage(Intent intent) {
    }
}
