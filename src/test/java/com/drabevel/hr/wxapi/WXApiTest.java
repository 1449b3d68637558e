/*
 * Robolectric tests that launch AppActivity, install a WeChat package into Robolectric's package
 * manager and call WXApi's static entry points. They check three outputs: the intents and
 * broadcasts the SDK starts, the scripts the JS bridge logs, and toasts. Answers travel back
 * through the SDK's own channel into WXEntryActivity. Order matters: sentToWeChat pops the request
 * before answer runs, and idle runs before anything WXApi posts is checked.
 */
package com.drabevel.hr.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.MyApplication;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WXApiTest {

    /**
     * Single-quoted JSON for handlePay, with the payment app id stored under a key equal to
     * AppActivity.WX_Appid; the pay test strips 'sign' to get a payload that handlePay does not
     * act on.
     */
    private static final String PAYLOAD = "{'" + AppActivity.WX_Appid + "':'wxpay01','partnerId':'p','prepayId':'pp',"
            + "'nonceStr':'n','timeStamp':'1','package':'Sign=WXPay','sign':'s'}";

    private MyApplication app;
    private AppActivity launched;

    @Before
    public void launch() {
        // The cast holds only while the manifest names MyApplication, since Robolectric builds the
        // application from it.
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // Runs onCreate through onResume, which sets AppActivity.activity and wxapi before each
        // test.
        launched = Robolectric.setupActivity(AppActivity.class);
    }

    // Stands WeChat in: the package, a signature that is not WeChat's, and its API level.
    private void installWeChat(int api) {
        // The SDK reads WeChat's API level from this meta-data. Installing again under the same
        // package name replaces the entry, which is how the availability test raises the level.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        // The API built with checkSignature false accepts this signature, while one built with
        // true refuses to send.
        info.signatures = new Signature[] {new Signature("0102")};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", api);
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static void idle() {
        // Runs only tasks that are already due; delayed ones stay queued for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> js() {
        // Robolectric clears the log between tests, so the list holds only this test's scripts, in
        // call order.
        List<String> scripts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG)) {
            scripts.add(item.msg);
        }
        return scripts;
    }

    private Bundle sentToWeChat() {
        // Each call consumes one started intent; its extras are the bundle that the SDK's
        // Req(Bundle) constructors read back.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getExtras();
    }

    // WeChat's answer, sent through the SDK's own channel as WeChat sends it.
    private WXEntryActivity answer(BaseResp resp) {
        // Overriding the package name makes MMessageActV2 stamp the message and its checksum as
        // coming from WeChat.
        Context weChat = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        };
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        // Robolectric only records started activities, so the intent is picked up below and the
        // activity is built from it.
        MMessageActV2.send(weChat, args);
        // Adds the token the SDK checks before it accepts an intent as coming from WeChat.
        Intent intent = shadowOf(app).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        // create() runs onCreate, where the answer is handled, and idle then runs any tasks
        // already due.
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, intent).create().get();
        idle();
        return activity;
    }

    private static Bitmap noise(int width, int height) {
        // Seeded, opaque random pixels barely compress, so the output sizes cross these tests'
        // byte limits the same way on every run. nextInt gives RGB values from 0 to 0xfffffe, and
        // the OR sets the alpha.
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Random random = new Random(7);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bmp.setPixel(x, y, 0xff000000 | random.nextInt(0xffffff));
            }
        }
        return bmp;
    }

    @Test
    public void start() {
        assertSame(app, MyApplication.getApplication());
        assertSame(launched, AppActivity.activity);
        assertNotNull(launched.wxapi);
        // No idle is needed here: the test runs on the main thread, where runOnUiThread runs the
        // Runnable at once.
        AppActivity.evalString("js_native_cb(\"x\",1)");
        assertEquals(List.of("js_native_cb(\"x\",1)"), js());
    }

    @Test
    public void registerBroadcastsTheAppId() {
        installWeChat(570425345);
        WXApi.regToWx();
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER", sent.getAction());
        assertEquals("weixin://registerapp?appid=" + AppActivity.WX_Appid, sent.getStringExtra("_mmessage_content"));
    }

    @Test
    public void availabilityFollowsInstallAndApiLevel() {
        // Before the install all three checks fail. At 570425344 WeChat counts as installed but
        // fails both the version and pay checks; at 570425345 both pass.
        assertFalse(WXApi.isInstalled() || WXApi.isVersionAvaliable() || WXApi.isWxPaySupported());
        installWeChat(570425344);
        assertTrue(WXApi.isInstalled());
        assertFalse(WXApi.isVersionAvaliable() || WXApi.isWxPaySupported());
        installWeChat(570425345);
        assertTrue(WXApi.isVersionAvaliable() && WXApi.isWxPaySupported());
    }

    @Test
    public void loginWithoutWeChatAnswersMinusSeven() {
        WXApi.handleLoing();
        idle();
        assertEquals(List.of("js_native_cb(\"wechatAuthorize\",-7)"), js());
        assertNull(sentToWeChat());
    }

    @Test
    public void loginSendsAuthAndPassesTheCodeQuoted() {
        installWeChat(570425345);
        WXApi.wxTime = 0;
        WXApi.handleLoing();
        idle();
        SendAuth.Req req = new SendAuth.Req(sentToWeChat());
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals("none", req.state);
        assertTrue(WXApi.wxTime > 0);

        // An answer long after the request finishes at once, one within 500 ms 400 ms later.
        WXApi.wxTime = 0;
        SendAuth.Resp resp = new SendAuth.Resp();
        assertTrue(answer(resp).isFinishing());
        resp.code = "c0de";
        WXApi.wxTime = System.currentTimeMillis();
        WXEntryActivity entry = answer(resp);
        // The first answer has a null code, which reaches JS as ''; the second passes c0de inside
        // single quotes.
        assertEquals(List.of("js_native_cb(\"wechatAuthorize\",'')", "js_native_cb(\"wechatAuthorize\",'c0de')"), js());
        // wxTime was just set, so the entry closes 400 ms after the answer: still open at 399 ms
        // of looper time, and one more millisecond closes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(399));
        assertFalse(entry.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(entry.isFinishing());
    }

    @Test
    public void shareSendsTheWebPageAndMapsEachAnswer() {
        installWeChat(570425345);
        assertTrue(WXApi.share("title", "https://example.com/", "content", SendMessageToWX.Req.WXSceneTimeline));
        idle();
        SendMessageToWX.Req req = new SendMessageToWX.Req(sentToWeChat());
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertTrue(req.transaction.startsWith("wxpay.WXPay"));
        assertEquals("title", req.message.title);
        assertEquals("content", req.message.description);
        assertEquals("https://example.com/", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertTrue(req.message.thumbData.length <= 32768);

        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        // The JS codes follow each answer: ERR_OK gives 1, user cancel gives 2, and both auth
        // denied and a general error give 3. The same Resp is reused, with only errCode changed.
        for (int code : new int[] {BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL,
                BaseResp.ErrCode.ERR_AUTH_DENIED, BaseResp.ErrCode.ERR_COMM}) {
            resp.errCode = code;
            answer(resp);
        }
        assertEquals(List.of("js_native_cb(\"wechatShare\",1)", "js_native_cb(\"wechatShare\",2)",
                "js_native_cb(\"wechatShare\",3)", "js_native_cb(\"wechatShare\",3)"), js());
    }

    @Test
    public void shareImageWithoutWeChatToasts() {
        WXApi.shareWXImage("/nowhere.png", SendMessageToWX.Req.WXSceneSession);
        idle();
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        assertNull(sentToWeChat());
    }

    @Test
    public void shareImageSendsItWithATenthSizeThumbnail() throws Exception {
        installWeChat(570425345);
        // A file that does not decode sends nothing.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        WXApi.shareWXImage("/nowhere.png", SendMessageToWX.Req.WXSceneSession);
        idle();
        assertNull(sentToWeChat());
        File file = new File(app.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            noise(400, 300).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        WXApi.shareWXImage(file.getPath(), SendMessageToWX.Req.WXSceneSession);
        idle();
        SendMessageToWX.Req req = new SendMessageToWX.Req(sentToWeChat());
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertTrue(req.transaction.startsWith("img"));
        byte[] thumb = req.message.thumbData;
        assertTrue(thumb.length <= 32768);
        // The 400-pixel-wide shot gives a 40-pixel-wide thumbnail, a tenth of its width.
        assertEquals(40, BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getWidth());
    }

    @Test
    public void payBuildsTheRequestForThePayloadsAppId() {
        installWeChat(570425345);
        WXApi.handlePay(null);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());

        WXApi.handlePay(PAYLOAD.replace(",'sign':'s'", ""));
        idle();
        // Without sign, no pay API is created for the payload's app id, shown by no SDK
        // createWXAPI log naming wxpay01.
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.PaySdk.WXFactory").stream().noneMatch(l -> l.msg.contains("wxpay01")));

        WXApi.handlePay(PAYLOAD);
        idle();
        assertEquals("wxpay01", WXPayConstants.WXPAYAPPID);
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.PaySdk.WXFactory").stream()
                .anyMatch(l -> l.msg.equals("createWXAPI, appId = wxpay01, checkSignature = true")));
        // The stood-in WeChat's signature is not WeChat's, so the SDK refuses the request.
        assertNull(sentToWeChat());
    }

    @Test
    public void compressionFitsTheLimit() throws Exception {
        Bitmap bmp = noise(200, 150);
        byte[] data = WXApi.bmpToByteArray(bmp, 3000);
        assertTrue(data.length <= 3000);
        // Quality 10 still does not fit: the bitmap is shrunk to 70%.
        assertEquals(140, BitmapFactory.decodeByteArray(data, 0, data.length).getWidth());

        // The three-argument form recycles the bitmap it was given, so bmp is unusable afterwards.
        assertTrue(WXApi.bmpToByteArray(bmp, 8000, 100).length <= 8000);
        assertTrue(bmp.isRecycled());
        assertNull(WXApi.bmpToByteArray(null, 8000, 100));
        // No quality fits 100 bytes: the quality 0 output comes back.
        Bitmap big = noise(200, 150);
        // A fresh bitmap is used because bmp was recycled above. The call runs on another thread
        // with a 60-second limit, so a loop that never reaches 100 bytes fails the test instead of
        // hanging it.
        byte[] least = CompletableFuture.supplyAsync(() -> WXApi.bmpToByteArray(big, 100, 100)).get(60, TimeUnit.SECONDS);
        assertTrue(least.length > 100);
    }

    @Test
    public void transactionIsPrefixAndMillis() {
        long before = System.currentTimeMillis();
        // substring(3) drops "img", and the remaining millis must fall between the clock readings
        // taken around the call.
        long stamp = Long.parseLong(WXApi.generateTransaction("img").substring(3));
        assertTrue(stamp >= before && stamp <= System.currentTimeMillis());
        // A null prefix is left out rather than written as the text "null", so only digits remain.
        assertTrue(WXApi.generateTransaction(null).matches("\\d+"));
    }
}
