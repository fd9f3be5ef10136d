package cn.ss911.android;

import org.cocos2dx.javascript.AppActivity;

/**
 * The launcher activity; a push click opens it too.
 */
public class KillerActivity extends AppActivity {
}
