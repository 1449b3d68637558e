/*
 * Runs the app once under Robolectric with no assertions: registration, a pay-support query and a
 * login request, then prints every log line so it can be inspected.
 */
package com.drabevel.hr.wxapi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android does (MyApplication from the manifest, then AppActivity), makes a few
 * of the calls that the game's JS makes, and prints the log, where the engine stand-in writes what
 * JS was handed. Not run by the test command: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Robolectric.setupActivity(AppActivity.class);
        WXApi.regToWx();
        System.out.println("isWxPaySupported: " + WXApi.isWxPaySupported());
        WXApi.handleLoing();
        // Work posted to the main looper runs only when the looper is idled; without this step,
        // any script queued there would be missing from the printed log.
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg);
        }
    }
}
