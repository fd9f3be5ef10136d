/*
 * Turns a push notification click into a launch of KillerActivity. onMessage parses the intent's
 * JSON body into a UMessage and posts it to a Handler. The Handler's handleMessage copies each
 * extra with a non-null key into the new intent, starts that intent and closes this activity. When
 * no extra was copied, a "custom" extra of "-" is added so the launched intent still carries one.
 */
package cn.ss911.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.umeng.message.UmengNotifyClickActivity;
import com.umeng.message.entity.UMessage;

import java.util.Map;

import org.json.JSONObject;

public class UMPushReceiveActivity extends UmengNotifyClickActivity {
    private static String TAG = UMPushReceiveActivity.class.getName();


    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.i(TAG, "onCreate");
    }

    @Override
    public void onMessage(Intent intent) {
        super.onMessage(intent);
        String body = intent.getStringExtra("body");
        Log.i(TAG, String.valueOf(body));
        Log.i(TAG, "onMessage");
        try {
            // A malformed body throws here. The exception is only printed and no message is
            // posted, so handleMessage and its finish call are not reached from this path.
            UMessage msg = new UMessage(new JSONObject(body));
            Message m = Message.obtain();
            m.obj = msg;
            mHandler.sendMessage(m);
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Created with the no-argument Handler constructor during construction, so it is bound to the
     * looper of the thread that builds the activity and handles messages there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                UMessage uMessage = (UMessage)msg.obj;
                Intent intent = new Intent(UMPushReceiveActivity.this, KillerActivity.class);
                Boolean ok = false;
                if (uMessage != null && uMessage.extra != null) {
                    for (Map.Entry<String, String> entry : uMessage.extra.entrySet()) {
                        String k = entry.getKey(), v = entry.getValue();
                        if (k != null) {
                            intent.putExtra(k, v);
                            ok = true;
                        }
                    }
                }

                if (!ok)
                    intent.putExtra("custom", "-");
                startActivity(intent);
            } catch (Exception e) {e.printStackTrace();}
            // finish runs even when building or starting the intent threw, so a handled message
            // always closes this activity.
            finish();
        }
    };
}
