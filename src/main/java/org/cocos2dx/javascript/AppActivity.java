/*
 * Keeps the running activity in a static field and builds the WeChat API object for the app's
 * AppID when created, so static code such as evalString can reach both.
 */
package org.cocos2dx.javascript;

import android.os.Bundle;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class AppActivity extends Cocos2dxActivity {

    // The app's AppID on WeChat's open platform: set it to the one issued for this app.
    public static final String WX_Appid = "wx0000000000000000";

    public static AppActivity activity;

    public IWXAPI wxapi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null until onCreate runs; evalString called before then throws NullPointerException.
        activity = this;
        // With checkSignature false, the SDK does not verify WeChat's signing certificate for this
        // API object.
        wxapi = WXAPIFactory.createWXAPI(this, WX_Appid, false);
    }

    // Hands the script to the engine on its GL thread.
    public static void evalString(final String js) {
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(js);
            }
        });
    }
}
