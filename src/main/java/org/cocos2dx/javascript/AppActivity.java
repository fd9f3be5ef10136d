/*
 * Game activity that sets up the native bridges once the Cocos base class has created itself. It
 * then forwards every permission result, whatever its request code, to the audio recorder helper
 * and to OpenIdUtils after the base class has seen it.
 */
package org.cocos2dx.javascript;

import android.os.Bundle;

import cn.belrelin.lib.HYAndroidUtils;
import cn.belrelin.lib.HYAudioRecorderHelper;
import cn.belrelin.lib.OpenIdUtils;
import cn.ss911.android.UmengStat;
import cn.ss911.android.audio.AudioRecognition;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: it starts the app's bridges and hands permission results to the helpers
 * that asked for them.
 */
public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDKWrapper.getInstance().init(this);
        HYAndroidUtils.initCtx(this);
        UmengStat.appInit2(getApplication());
        AudioRecognition.newIns(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The recorder helper waits on these results before it records; the tests drive it with
        // request code 3000.
        HYAudioRecorderHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        OpenIdUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
