/*
 * Robolectric tests for MainActivity's privacy-consent gate, its WebView setup and history, and
 * the page bridge that shares notes to WeChat. Each test starts the activity either fresh, where
 * the consent dialog shows, or through opened(), which first stores consent in the same preference
 * the activity reads. The WeChat tests call installWeChat() before the activity starts, so the SDK
 * sees a signed package. They then drive the bridge reflectively through page() and read back the
 * request the SDK launched with sentToWeChat().
 */
package com.zentalix.ktrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String APP_URL = "https://trainer.example/";
    private static final String PRIVACY_URL = "https://trainer.example/privacy.html";

    /**
     * setup() runs the full create, start, resume sequence, so the first-start dialog or the
     * WebView exists when this returns.
     */
    private static ActivityController<MainActivity> start() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Restores from the given bundle. An empty bundle behaves like a plain start, and the caller
     * must already have stored consent for a WebView to exist.
     */
    private static MainActivity recreate(Bundle saved) {
        return Robolectric.buildActivity(MainActivity.class).setup(saved).get();
    }

    private static void agreeEarlier() {
        // commit() writes synchronously, so the next activity start already sees the consent flag.
        RuntimeEnvironment.getApplication().getSharedPreferences("kl_privacy", 0).edit().putBoolean("privacy_agreed", true).commit();
    }

    /** A start after consent was given earlier. */
    private static MainActivity opened() {
        agreeEarlier();
        return start().get();
    }

    private static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

    /**
     * Idling the main looper runs whatever the button's click handler posted, such as finishing or
     * starting an activity, before the test asserts.
     */
    private static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebView web(Activity a) {
        // Relies on the WebView being the first and only child of the content frame. Before
        // consent, the content frame holds no WebView.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void back(Activity a) {
        // Both a down and an up event are sent so the activity sees a complete back key press.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Plays WeChat: a package com.tencent.mm signed with the certificate the SDK checks for, that
     * tells the SDK it speaks this SDK's version.
     */
    private static void installWeChat() throws Exception {
        // Reads the SDK's private expected-signature constant by reflection, so the fake package
        // passes the SDK's signature check without embedding the certificate here.
        Field cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        cert.setAccessible(true);
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        wx.signatures = new Signature[] {new Signature((String) cert.get(null))};
        wx.applicationInfo = new ApplicationInfo();
        wx.applicationInfo.packageName = wx.packageName;
        wx.applicationInfo.metaData = new Bundle();
        // Declaring the SDK's own version makes the SDK's version check pass.
        wx.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wx);
    }

    /** Calls the page's bridge: the object the activity registered on its WebView as KlNative. */
    private static Object page(Activity a, String method, Object... args) throws Exception {
        Object bridge = shadowOf(web(a)).getJavascriptInterface("KlNative");
        // Invokes the first public method with that name, so overloads are not told apart and args
        // must match its parameters exactly.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) { m.setAccessible(true); return m.invoke(bridge, args); }
        }
        throw new NoSuchMethodException(method);
    }

    /** The request that the SDK handed to WeChat. */
    private static SendMessageToWX.Req sentToWeChat(Activity a) {
        // Runs posted main-thread work first, because the bridge call may hand the share to the
        // main thread before the SDK starts WeChat.
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        assertEquals("weixin://sendreq?appid=" + BuildConfig.WX_APP_ID, sent.getStringExtra("_mmessage_content"));
        // Rebuilds the request from the intent extras the SDK wrote, so the assertions see what
        // WeChat would receive.
        return new SendMessageToWX.Req(sent.getExtras());
    }

    @Test public void firstStartShowsPrivacyDialog() {
        start();
        AlertDialog d = dialog();
        assertEquals("隐私政策", shadowOf(d).getTitle());
        assertTrue(shadowOf(d).getMessage().toString().contains(PRIVACY_URL));
        assertEquals("不同意并退出", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        assertEquals("查看全文", d.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        assertEquals("同意并继续", d.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        // A non-cancelable dialog means the back key or an outside tap cannot bypass the consent
        // choice.
        assertFalse(shadowOf(d).isCancelable());
    }

    @Test public void declineFinishes() {
        MainActivity a = start().get();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
    }

    @Test public void viewPolicyOpensIt() {
        MainActivity a = start().get();
        press(DialogInterface.BUTTON_NEUTRAL);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(PRIVACY_URL, view.getDataString());
    }

    @Test public void agreeStoresConsentAndOpensApp() {
        MainActivity a = start().get();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.getSharedPreferences("kl_privacy", 0).getBoolean("privacy_agreed", false));
        WebSettings s = web(a).getSettings();
        assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled() && s.getDatabaseEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, s.getCacheMode());
        // A fixed 100 percent zoom keeps page layout independent of the system font-size setting.
        assertEquals(100, s.getTextZoom());
        assertTrue(shadowOf(web(a)).getJavascriptInterface("KlNative") != null);
        assertEquals(APP_URL, shadowOf(web(a)).getLastLoadedUrl());
    }

    @Test public void laterStartSkipsDialog() {
        MainActivity a = opened();
        assertNull(dialog());
        assertEquals(APP_URL, shadowOf(web(a)).getLastLoadedUrl());
    }

    @Test public void recreationRestoresHistory() {
        start().saveInstanceState(new Bundle()); // the dialog shows: there is no WebView to save
        agreeEarlier();
        ActivityController<MainActivity> c = start();
        // The first pushed entry is the start page, so one back step from the second entry lands
        // on APP_URL.
        shadowOf(web(c.get())).pushEntryToHistory(APP_URL);
        shadowOf(web(c.get())).pushEntryToHistory(APP_URL + "note");
        Bundle saved = new Bundle();
        c.saveInstanceState(saved);
        // The restored WebView shows the last history entry, not a fresh load of APP_URL.
        assertEquals(APP_URL + "note", web(recreate(saved)).getUrl());
        assertEquals(APP_URL, shadowOf(web(recreate(new Bundle()))).getLastLoadedUrl());
    }

    @Test public void backKeyWalksHistoryThenLeaves() {
        MainActivity a = opened();
        shadowOf(web(a)).pushEntryToHistory(APP_URL);
        shadowOf(web(a)).pushEntryToHistory(APP_URL + "note");
        back(a);
        assertEquals(APP_URL, web(a).getUrl());
        assertFalse(a.isFinishing());
        back(a);
        assertTrue(a.isFinishing());
    }

    @Test public void backKeyAfterViewingPolicyLeaves() {
        // With checking on, starting an activity that nothing resolves fails. The test then checks
        // that the activity survives the failed link launch and still leaves on back.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app takes the link
        MainActivity a = start().get();
        press(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(a.isFinishing());
        back(a);
        assertTrue(a.isFinishing());
    }

    @Test public void pageSharesWithDefaults() throws Exception {
        installWeChat();
        MainActivity a = opened();
        // Only a path is given, so the title and webpage URL below must come from the activity's
        // defaults.
        page(a, "shareMiniNote", "{\"path\":\"pages/note?id=1\"}");
        SendMessageToWX.Req req = sentToWeChat(a);
        assertEquals("蛋蛋学习笔记", req.message.title);
        assertEquals(APP_URL, ((WXMiniProgramObject) req.message.mediaObject).webpageUrl);
    }

    @Test public void pageAsksWhetherWeChatIsInstalled() throws Exception {
        MainActivity a = opened();
        // The bridge result is boxed, so it is compared as a Boolean object. Before
        // installWeChat() runs, the SDK finds no package.
        assertEquals(false, page(a, "isWeChatInstalled"));
        installWeChat();
        assertEquals(true, page(a, "isWeChatInstalled"));
        Field api = MainActivity.class.getDeclaredField("wxApi");
        api.setAccessible(true);
        ((IWXAPI) api.get(a)).detach(); // the SDK now throws
        assertEquals(false, page(a, "isWeChatInstalled"));
    }

    @Test public void shareHandsMiniProgramToWeChat() throws Exception {
        installWeChat();
        MainActivity a = opened();
        page(a, "shareMiniNote", "{\"title\":\"T\",\"path\":\"pages/note\",\"webpage\":\"https://w.example/\"}");
        SendMessageToWX.Req req = sentToWeChat(a);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("T", req.message.title);
        assertEquals("来自蛋蛋学习笔记的分享", req.message.description);
        WXMiniProgramObject mini = (WXMiniProgramObject) req.message.mediaObject;
        assertEquals("https://w.example/", mini.webpageUrl);
        // startsWith leaves room for the activity to append to the configured user name or path.
        assertTrue(mini.userName.startsWith(BuildConfig.MINI_USER_NAME));
        assertTrue(mini.path.startsWith("pages/note"));
        assertTrue(mini.withShareTicket);
        assertEquals(WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE, mini.miniprogramType);
        // The thumbnail: the launcher icon, a green disc 144 across in a 192x144 image, cropped to
        // its centred square (which the disc touches left and right) and scaled to a 120x120 JPEG.
        byte[] jpeg = req.message.thumbData;
        // A JPEG stream begins with the SOI marker bytes FF D8.
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
        Bitmap thumb = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(120, thumb.getWidth());
        assertEquals(120, thumb.getHeight());
        // Bits 8 to 15 of an ARGB pixel are green. The columns 1 and 118 on the middle row lie at
        // the left and right edges of the 120-pixel square, where the disc touches, so they must
        // be green rather than background. Cropping 192x144 to its centred square keeps x from 24
        // to 167, that is 144 wide, which then scales by 120/144.
        assertTrue((thumb.getPixel(1, 60) >> 8 & 0xFF) > 0x60 && (thumb.getPixel(118, 60) >> 8 & 0xFF) > 0x60);
    }

    @Test public void pageInputProblemsAreToasted() throws Exception {
        MainActivity a = opened();
        page(a, "shareMiniNote", "{\"path\":\"\"}");
        assertEquals("分享参数缺失", ShadowToast.getTextOfLatestToast());
        // Resetting makes the next assertion prove that a second toast was shown, since its
        // expected text equals the previous one.
        ShadowToast.reset();
        page(a, "shareMiniNote", "{}");
        assertEquals("分享参数缺失", ShadowToast.getTextOfLatestToast());
        // Malformed JSON gives a different message from a missing or empty path, which shows parse
        // failures are handled separately.
        page(a, "shareMiniNote", "not json");
        assertEquals("分享调用失败", ShadowToast.getTextOfLatestToast());
    }

    @Test public void weChatProblemsAreToasted() throws Exception {
        MainActivity a = opened();
        page(a, "shareMiniNote", "{\"path\":\"pages/note\"}");
        // WeChat-side failures are toasted only after the main looper runs, unlike the input
        // checks above, which toast synchronously.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("未安装微信，无法分享", ShadowToast.getTextOfLatestToast());
        installWeChat();
        page(a, "shareMiniNote", "{\"title\":\"" + "长".repeat(600) + "\",\"path\":\"pages/note\"}"); // the SDK refuses it
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("微信调用失败"));
        // The failure toast is shown long, presumably because its text carries extra detail after
        // the prefix.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
