/*
 * Starts the app, feeds game events through QuickAdUtils and UmengStat, and compares the lines
 * that the analytics SDK logs under its UMConfigure and MobclickAgent tags. One test turns the
 * tuiguang switch off to show that only the profile sign-in survives. The push tests build
 * UMPushReceiveActivity with a "body" extra and check which activity, if any, it starts.
 */
package cn.ss911.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.belrelin.lib.HYAndroidUtils;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Analytics events through UmengStat, seen in the Umeng stand-in's log, and push clicks.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * ROLE fills every role field; the role call that has only userID is expected to log nothing.
     */
    private static final String ROLE = "{\"userID\":\"u1\",\"userName\":\"n\",\"roleID\":\"r\",\"roleName\":\"hero\","
            + "\"roleServer\":\"s1\",\"roleLevel\":\"3\",\"roleVip\":\"0\",\"roleBanlance\":\"9\"}";
    private static final String PAY = "{\"userID\":\"u1\",\"userName\":\"n\",\"roleID\":\"r\",\"orderID\":\"o7\","
            + "\"goodsID\":\"g\",\"goodsName\":\"gem\",\"amount\":\"6\",\"currency\":\"CNY\"}";

    /**
     * Each call uses well-formed input except the second role and the second pay, which test that
     * bad or partial input drops only that one event.
     */
    private static void sendAllEvents() {
        QuickAdUtils.active("{\"userID\":\"u1\",\"userName\":\"n\",\"roleID\":\"r\"}");
        QuickAdUtils.account("{\"userID\":\"u2\",\"userName\":\"n\"}");
        QuickAdUtils.role(ROLE);
        QuickAdUtils.role("{\"userID\":\"u1\"}");
        QuickAdUtils.pay(PAY);
        QuickAdUtils.pay("not json");
    }

    @Test
    public void gameEventsReachTheSdk() {
        AppHarness.start();
        // init is logged once at start with the channel "mi" and device type 1.
        assertEquals(Collections.singletonList("init umeng-appkey-placeholder mi 1"), AppHarness.logs("UMConfigure"));
        sendAllEvents();
        UmengStat.onProfileSignOff();
        UmengStat.onKillProcess();
        // active gives three lines (the plain sign-in, __login, the sign-in with the channel),
        // account gives two, role and pay give one each, and the two failing calls give none.
        assertEquals(Arrays.asList(
                "onProfileSignIn u1",
                "onEvent __login {userid=u1}",
                "onProfileSignIn mi u1",
                "onEvent __register {userid=u2}",
                "onProfileSignIn mi u2",
                "onEvent __create_role {role=hero}",
                "onEvent __finish_payment {item=gem, amount=6, orderid=o7, userid=u1}",
                "onProfileSignOff",
                "onKillProcess"), AppHarness.logs("MobclickAgent"));
    }

    @Test
    public void noTuiguangIdSendsOnlyTheProfile() {
        AppHarness.start();
        // Clears the first start's init line so that the check below sees only the restart with
        // tuiguang off.
        ShadowLog.clear();
        // Saves the static id so that the finally block can restore it for later tests in the same
        // JVM.
        String tuiguangId = ReflectionHelpers.getStaticField(HYAndroidUtils.class, "tuiguangId");
        ReflectionHelpers.setStaticField(HYAndroidUtils.class, "tuiguangId", "0");
        ReflectionHelpers.setStaticField(UmengStat.class, "isTuiguang", false);
        try {
            AppHarness.start();
            sendAllEvents();
            assertTrue(AppHarness.logs("UMConfigure").isEmpty());
            // With tuiguang off, init is skipped and only active's plain sign-in is logged.
            assertEquals(Collections.singletonList("onProfileSignIn u1"), AppHarness.logs("MobclickAgent"));
        } finally {
            ReflectionHelpers.setStaticField(HYAndroidUtils.class, "tuiguangId", tuiguangId);
        }
    }

    private static Intent pushClick(String body) {
        Intent click = new Intent().putExtra("body", body);
        UMPushReceiveActivity activity = Robolectric.buildActivity(UMPushReceiveActivity.class, click).setup().get();
        // Null when the activity started nothing.
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The activity must finish exactly when it started another activity.
        assertEquals(started != null, activity.isFinishing());
        return started;
    }

    @Test
    public void pushClickOpensTheGameWithTheExtras() {
        Intent started = pushClick("{\"extra\":{\"room\":\"42\"}}");
        assertEquals(KillerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("42", started.getStringExtra("room"));
        // A body with no extra object still opens the game, with "custom" set to "-".
        assertEquals("-", pushClick("{\"body\":{}}").getStringExtra("custom"));
        // Unparsable text starts nothing, and by the check above the activity stays open.
        assertNull(pushClick("not json"));
    }
}
