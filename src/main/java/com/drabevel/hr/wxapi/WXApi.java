/*
 * Bridges the game's JavaScript layer to the WeChat SDK for payment, login and sharing. Login,
 * payment and both share methods post their work through MyApplication.post. Login and sharing use
 * the shared IWXAPI on AppActivity.activity, while handlePay builds its own instance from the
 * order's appId. The share methods shrink thumbnails to JPEG under 32768 bytes with the
 * two-argument bmpToByteArray before sending. Results arrive later in WXEntryActivity, which reads
 * wxTime, set here at login, to decide how soon to close.
 */
package com.drabevel.hr.wxapi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.drabevel.hr.R;

import java.io.ByteArrayOutputStream;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.MyApplication;
import org.json.JSONException;
import org.json.JSONObject;

public class WXApi {

    private static final String TAG = "wxpay.WXPay";

    /**
     * Epoch milliseconds of the last login request, set only by handleLoing and 0 until then.
     * WXEntryActivity compares the time of any response against it to choose a delayed or an
     * immediate finish.
     */
    public static long wxTime;

    /**
     * Compresses to JPEG until the bytes fit maxLength, lowering quality before shrinking the
     * size. Passes run at quality 100 twice, because the first loop pass repeats it, then from 90
     * down to 10 in steps of 10. At 10 both decrements apply and quality reaches -1, so the next
     * pass scales the bitmap and restarts at 100. The method returns only once the output fits,
     * and it never recycles bmp or the scaled copies.
     */
    public static byte[] bmpToByteArray(Bitmap bmp, int maxLength) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        Bitmap scaled = bmp;
        while (true) {
            byte[] result = baos.toByteArray();
            if (result.length <= maxLength) {
                return result;
            }
            long before = result.length;
            // Reset empties the stream so the next compress replaces the previous output instead
            // of appending to it.
            baos.reset();
            // Quality exhausted: shrink the bitmap and start over at full quality
            if (quality <= 0) {
                if (before > maxLength) {
                    // Scaling starts from the previous scaled copy, so sizes compound: 1000x800
                    // becomes 700x560, then 490x392.
                    scaled = Bitmap.createScaledBitmap(scaled, (int) (scaled.getWidth() * 0.7), (int) (scaled.getHeight() * 0.7), false);
                    quality = 100;
                } else {
                    quality = 1;
                }
            }
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            if (quality >= 10) {
                quality -= 10;
            }
            if (quality < 10) {
                quality -= 1;
            }
        }
    }

    /**
     * Gives type followed by the current epoch milliseconds, or the milliseconds alone for a null
     * type. Two calls with the same type in the same millisecond give equal tags.
     */
    public static final String generateTransaction(String type) {
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }


    /**
     * Returns null for a null bitmap. Quality drops in proportion to the excess over maxLength
     * bytes on each pass; if even quality 0 does not fit, that output is returned. bmp is recycled
     * on every return or rethrow, so the caller must not use it afterwards.
     */
    public static byte[] bmpToByteArray(Bitmap bmp, int maxLength, int quality) {
        if (bmp == null) return null;
        byte[] data = null;
        while (true) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                data = baos.toByteArray();
                baos.close();
                if (data == null) {
                    bmp.recycle();
                    return null;
                }
                //如果大于了最大存储 继续减少
                if (data.length > maxLength && quality > 0) {
                    //计算新的压缩比
                    quality = (int) (((float) maxLength / data.length) * quality);
                    // Worked case: with maxLength 32768 and 65536 bytes at quality 80, the next
                    // pass runs at (32768/65536)*80 = 40. A tiny ratio truncates to 0, and the
                    // output of that pass is then returned as is.
                    continue;
                }
            } catch (Exception e) {

            } catch (Throwable e) {
                // Errors that are not Exceptions recycle bmp and propagate. An Exception instead
                // falls through to the recycle below and returns whatever data holds, which may be
                // null.
                bmp.recycle();
                throw e;
            }
            //全部回收
            bmp.recycle();
            return data;
        }
    }

    //支付
    public static void handlePay(final String str) {
        // Expects a JSON order with the appId under the key named by AppActivity.WX_Appid, plus
        // the keys listed in WXPayConstants. Parsing and sending happen later, inside the posted
        // Runnable.
        if (str == null) return;
        MyApplication.getApplication().post(new Runnable() {
            @Override
            public void run() {
                PayReq req = new PayReq();
                try {
                    // A missing key makes getString throw JSONException, which is printed and
                    // skips registerApp and sendReq, so no payment request is sent.
                    JSONObject object = new JSONObject(str);
                    req.appId = object.getString(AppActivity.WX_Appid);
                    // The appId goes into shared static state before the other keys are read, so
                    // it is updated even when a later key is missing.
                    WXPayConstants.WXPAYAPPID = req.appId;
                    req.partnerId = object.getString(WXPayConstants.PARTNER_ID_SERVER);
                    req.prepayId = object.getString(WXPayConstants.PREPAY_ID_SERVER);
                    req.nonceStr = object.getString(WXPayConstants.NONCESTR_SERVER);
                    req.timeStamp = object.getString(WXPayConstants.TIMESTAMP_SERVER);
                    req.packageValue = object.getString(WXPayConstants.PACKAGE_SERVER);
                    req.sign = object.getString(WXPayConstants.SIGN_SERVER);

                    // Creates an API instance for this order's appId instead of using the shared
                    // one, and registers it before sending.
                    IWXAPI msgApi = WXAPIFactory.createWXAPI(MyApplication.getApplication(), req.appId);
                    msgApi.registerApp(req.appId);
                    msgApi.sendReq(req);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void regToWx() {
        AppActivity.activity.wxapi.registerApp(AppActivity.WX_Appid);
    }

    //判断微信支付是否可用
    public static boolean isWxPaySupported() {
        // True only when WeChat is installed and reports a support level at or above
        // Build.PAY_SUPPORTED_SDK_INT, the same two checks as isInstalled and isVersionAvaliable.
        return AppActivity.activity.wxapi.isWXAppInstalled() && AppActivity.activity.wxapi.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;
    }

    //是否安装微信
    public static boolean isInstalled() {
        return AppActivity.activity.wxapi.isWXAppInstalled();
    }

    //版本是否支持
    public static boolean isVersionAvaliable() {
        return AppActivity.activity.wxapi.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;
    }

    //微信登录
    public static void handleLoing() {
        MyApplication.getApplication().post(new Runnable() {

            @Override
            public void run() {
                if (!AppActivity.activity.wxapi.isWXAppInstalled()) //判断是否安装微信客户端
                {
                    // -7 tells the JavaScript wechatAuthorize callback that WeChat is missing.
                    // Nothing is sent and wxTime keeps its old value.
                    AppActivity.evalString("js_native_cb(\"wechatAuthorize\",-7)");

                    return;
                }
                final SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "none";
                AppActivity.activity.wxapi.sendReq(req);
                // Set after sendReq. WXEntryActivity delays its finish by 400 ms when a response
                // lands within 500 ms of this time on Android 8.0 and later.
                wxTime = System.currentTimeMillis();
            }
        });
    }


    //url 分享地址
    //title 分享标题
    //scene 分享至：会话--》SendMessageToWX.Req.WXSceneSession; 朋友圈--》SendMessageToWX.Req.WXSceneTimeline
    public static boolean share(final String title, final String url, final String content, final int scene) {
        // Returns true at once, before the posted Runnable builds and sends the message, so the
        // result says nothing about delivery.
        MyApplication.getApplication().post(new Runnable() {
            @Override
            public void run() {


                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = url;
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = title;
                msg.description = content;

                // The thumbnail is always the launcher icon, compressed to fit 32768 bytes.
                Bitmap thumb = BitmapFactory.decodeResource(MyApplication.getApplication().getResources(), R.mipmap.ic_launcher);

                msg.thumbData = bmpToByteArray(thumb, 32768); // 微信分享大小限制
                Log.i("sxd sdk", "" + msg.thumbData.length);
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = generateTransaction("wxpay.WXPay");
                req.message = msg;
                req.scene = scene;
                AppActivity.activity.wxapi.sendReq(req);
            }
        });

        return true;
    }

    //分享图片至微信
    public static void shareWXImage(final String imgPath, final int scene) {
        MyApplication.getApplication().post(new Runnable() {
            @Override
            public void run() {
                // Shows a toast and sends nothing when WeChat is missing. An imgPath that cannot
                // be decoded also returns without any message.
                if (!AppActivity.activity.wxapi.isWXAppInstalled())  //判断是否安装微信客户端

                {
                    Toast.makeText(MyApplication.getApplication(), "请先安装微信", Toast.LENGTH_SHORT).show();
                    return;
                }

                Bitmap bmp = BitmapFactory.decodeFile(imgPath);
                if (bmp == null) return;

                // 初始化 WXImageObject 和 WXMediaMessage 对象
                WXImageObject imgObj = new WXImageObject(bmp);
                // The full-size image object is built from bmp before bmp is recycled below.
                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = imgObj;

                // 设置缩略图
                Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth() / 10, bmp.getHeight() / 10, true);
                // The thumbnail is one tenth of each side, so 1080x1920 becomes 108x192, and is
                // then compressed to at most 32768 bytes.
                bmp.recycle();
                msg.thumbData = bmpToByteArray(thumbBmp, 32768); // 微信分享大小限制


                // 构造一个Req
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = generateTransaction("img");
                req.message = msg;
                req.scene = scene;
                // 调用api接口，发送数据到微信
                AppActivity.activity.wxapi.sendReq(req);
            }
        });

    }
}
