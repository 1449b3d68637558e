/*
 * Receives WeChat's callbacks for login and sharing and passes each result to the JavaScript layer
 * through AppActivity.evalString. The SDK delivers the intent in onCreate or onNewIntent, and
 * handleIntent then calls onResp. onResp turns an auth code or a share status into a js_native_cb
 * call and closes the activity. On Android 8.0 and later the close waits 400 ms when the response
 * comes within 500 ms of the login time in WXApi.wxTime.
 */
package com.drabevel.hr.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.MyApplication;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static String TAG = "MicroMsg.WXEntryActivity";


    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the app id from AppActivity with signature checking off. handleIntent passes the
        // launching intent on to onReq or onResp.
        api = WXAPIFactory.createWXAPI(this, AppActivity.WX_Appid, false);

        try {

            Intent intent = getIntent();
            api.handleIntent(intent, this);
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent matched to the newest callback when the activity is reused.
        setIntent(intent);
        api.handleIntent(intent, this);

    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.i("xxxx", resp.errCode + "," + resp.getType());
        Log.i("微信onResp", "2");
        // 登陆
        if (resp instanceof SendAuth.Resp) {
            // A null code becomes an empty string, so JavaScript receives '' in single quotes
            // instead of null.
            SendAuth.Resp newResp = (SendAuth.Resp) resp;
            final String code = newResp.code != null ? newResp.code : "";
            MyApplication.getApplication().post(new Runnable() {
                @Override
                public void run() {
                    final String str = "'" + code + "'";
                    AppActivity.evalString("js_native_cb(\"wechatAuthorize\"," + str + ")");
                }
            });

        } else if (resp instanceof SendMessageToWX.Resp) { // 分享
            // Success maps to 1, cancel to 2, and a denial or any other error to 3.
            switch (resp.errCode) {

                case BaseResp.ErrCode.ERR_OK:  //分享成功

                    sendWXShareResult("1");

                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL://分享取消

                    sendWXShareResult("2");

                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED://分享被拒绝

                    sendWXShareResult("3");

                    break;
                default:
                    sendWXShareResult("3");
                    break;
            }
        }
        // Only login sets wxTime, so a share response is compared against the last login time, or
        // 0, and usually finishes at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && System.currentTimeMillis() - WXApi.wxTime < 500) {
            MyApplication.getApplication().postDelay(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 400);
        }
        else
            finish();


    }

    /**
     * The code is joined in without quotes, so JavaScript receives it as a number, unlike the
     * quoted auth code.
     */
    private void sendWXShareResult(final String code) {
        if (code.equals("1")) {
            Log.d("Weixin", "分享成功");
        } else if (code.equals("2")) {
            Log.d("Weixin", "取消分享");
        } else if (code.equals("3")) {
            Log.d("Weixin", "分享被拒绝");
        }
        MyApplication.getApplication().post(new Runnable() {
            @Override
            public void run() {
                AppActivity.evalString("js_native_cb(\"wechatShare\"," + code + ")");
            }
        });
    }
}
