/*
 * Hosts a web app in a full-screen WebView and lets its pages start a WeChat mini-program share
 * through a JavaScript bridge. onCreate checks a stored privacy flag, and initMain runs only once
 * that flag is set, either earlier or by the dialog's agree button. initMain builds the WebView,
 * registers the bridge as KlNative and sets up the WeChat API. Page calls reach KlBridge, which
 * parses the JSON and hands the share to shareMini on the UI thread. shareMini then builds the
 * message with a thumbnail from thumbBytes, while WebView history is saved across recreation and
 * drives the back key.
 */
package com.zentalix.ktrainer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Android 外壳：全屏 WebView 承载网页，并通过微信 SDK 分享小程序。
 */
public class MainActivity extends Activity {

    private static final String APP_URL = "https://trainer.example/";
    private static final String PRIVACY_URL = "https://trainer.example/privacy.html";

    /**
     * Stays null until initMain runs, so it is null while the privacy dialog is showing;
     * onSaveInstanceState checks for that.
     */
    private WebView web;
    /**
     * Also created in initMain; both bridge methods and shareMini read it.
     */
    private IWXAPI wxApi;
    private SharedPreferences prefs;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 隐私授权：首次必须同意后才初始化
        prefs = getSharedPreferences("kl_privacy", MODE_PRIVATE);
        // The flag defaults to false, so a fresh install or cleared app data shows the dialog
        // first.
        if (prefs.getBoolean("privacy_agreed", false)) {
            initMain(savedInstanceState);
        } else {
            showPrivacyDialog(savedInstanceState);
        }
    }

    // 隐私政策授权弹窗
    private void showPrivacyDialog(final Bundle savedInstanceState) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("隐私政策");
        b.setMessage("欢迎使用「Z瓷训练器」。\n\n"
                + "在使用前，请阅读并同意《隐私政策》：\n" + PRIVACY_URL + "\n\n"
                + "要点：\n"
                + "1. 仅收集手机号、笔记内容与账号状态等必要信息；\n"
                + "2. 数据加密存储于境内服务器；\n"
                + "3. 蛋蛋币为训练用虚拟记分，不可购买、不可变现；\n"
                + "4. 你可随时在应用内删除笔记或注销账号（数据全部删除）。\n\n"
                + "点击「同意并继续」即表示你已阅读并同意《隐私政策》。");
        // Back presses and outside taps cannot dismiss the dialog, so one of its buttons must be
        // chosen.
        b.setCancelable(false);
        b.setNegativeButton("不同意并退出", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int w) { finish(); }
        });
        b.setNeutralButton("查看全文", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int w) {
                // If no app can open the link, the exception is swallowed and nothing else
                // happens.
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_URL))); } catch (Exception e) {}
            }
        });
        b.setPositiveButton("同意并继续", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int w) {
                // The flag is stored before initMain, so later launches skip the dialog; apply()
                // writes it in the background.
                prefs.edit().putBoolean("privacy_agreed", true).apply();
                initMain(savedInstanceState);
            }
        });
        b.show();
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void initMain(Bundle savedInstanceState) {
        web = new WebView(this);
        setContentView(web);

        WebSettings s = web.getSettings();
        // The page and the KlNative bridge both need JavaScript enabled.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Each load goes to the network instead of reusing the HTTP cache.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setTextZoom(100);

        // 注册 JS 桥：网页调用 KlNative.xxx 时由此响应（唤起微信分享等）
        web.addJavascriptInterface(new KlBridge(), "KlNative");

        // 微信SDK：用于拉起小程序分享
        wxApi = WXAPIFactory.createWXAPI(this, BuildConfig.WX_APP_ID, true);
        // Registers the same app id that createWXAPI received; shareMini's sendReq goes through
        // this instance.
        wxApi.registerApp(BuildConfig.WX_APP_ID);

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        web.setWebViewClient(new WebViewClient());

        // A fresh start loads the home page; on recreation restoreState returns null when the
        // bundle holds no saved WebView state, and the home page is loaded again.
        if (savedInstanceState == null) {
            web.loadUrl(APP_URL);
        } else if (web.restoreState(savedInstanceState) == null) {
            // 保存的状态里没有网页内容时重新加载首页
            web.loadUrl(APP_URL);
        }
    }

    // ===== JS 桥：网页 -> 原生 =====
    private class KlBridge {
        /**
         * 分享一条笔记到微信小程序。参数为 JSON 字符串，含 title、path、webpage；
         * path 由网页在运行时传入，为空时提示参数缺失。
         */
        @JavascriptInterface
        public void shareMiniNote(String jsonStr) {
            // Bridge methods run on a WebView background thread, which is why the share is posted
            // with runOnUiThread and toast posts too.
            try {
                org.json.JSONObject o = new org.json.JSONObject(jsonStr);
                // Missing keys fall back to defaults, e.g. {"path":"pages/note?id=1"} shares with
                // the default title and webpage.
                final String title = o.optString("title", "蛋蛋学习笔记");
                final String path = o.optString("path", "");
                final String webpage = o.optString("webpage", "https://trainer.example/");
                if (path.isEmpty()) { toast("分享参数缺失"); return; }
                runOnUiThread(new Runnable() {
                    @Override public void run() { shareMini(title, path, webpage); }
                });
            } catch (Exception e) { toast("分享调用失败"); }
        }

        /** 检查是否已安装微信 */
        @JavascriptInterface
        public boolean isWeChatInstalled() {
            // Any SDK failure is reported to the page as not installed.
            try { return wxApi.isWXAppInstalled(); } catch (Exception e) { return false; }
        }
    }

    // ===== 微信分享：拉起小程序 =====
    private void shareMini(String title, String path, String webpage) {
        if (!wxApi.isWXAppInstalled()) { Toast.makeText(this, "未安装微信，无法分享", Toast.LENGTH_SHORT).show(); return; }
        try {
            WXMiniProgramObject mini = new WXMiniProgramObject();
            mini.webpageUrl = webpage;                          // 兼容低版本微信的降级网页
            mini.userName = BuildConfig.MINI_USER_NAME;
            mini.path = path;                                   // 小程序内页面路径（运行时传入）
            mini.withShareTicket = true;
            mini.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE; // 正式版

            WXMediaMessage msg = new WXMediaMessage(mini);
            msg.title = title;
            msg.description = "来自蛋蛋学习笔记的分享";
            msg.thumbData = thumbBytes();                       // 缩略图

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The millisecond timestamp serves as the request's transaction string.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneSession;     // 发到会话（好友）
            // sendReq returns false when the request could not be handed to WeChat.
            if (!wxApi.sendReq(req)) Toast.makeText(this, "微信调用失败（AppID/签名配置异常），请稍后重试", Toast.LENGTH_LONG).show();
        } catch (Exception e) { Toast.makeText(this, "分享调用失败", Toast.LENGTH_SHORT).show(); }
    }

    // 取应用图标作为分享缩略图（正方形居中裁剪 → 缩放到 120px → JPEG 压缩）
    private byte[] thumbBytes() {
        try {
            android.graphics.Bitmap src = android.graphics.BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            // decodeResource returns null when the icon cannot be decoded as a bitmap, and then
            // the message carries no thumbnail.
            if (src == null) return null;
            int side = Math.min(src.getWidth(), src.getHeight());
            // Centers the square crop: a 192x144 icon gives side 144 and offsets (24, 0), so a
            // 144x144 middle region is kept before scaling to 120x120.
            android.graphics.Bitmap sq = android.graphics.Bitmap.createBitmap(src, (src.getWidth()-side)/2, (src.getHeight()-side)/2, side, side);
            android.graphics.Bitmap small = android.graphics.Bitmap.createScaledBitmap(sq, 120, 120, true);

            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            // JPEG at quality 85; any failure above returns null, leaving thumbData null.
            small.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, bos);
            return bos.toByteArray();
        } catch (Exception e) { return null; }
    }

    private void toast(final String s) {
        // Posts to the UI thread so it can be called from the bridge thread.
        runOnUiThread(new Runnable() { @Override public void run() { Toast.makeText(MainActivity.this, s, Toast.LENGTH_SHORT).show(); } });
    }

    /**
     * WebView history is saved only after initMain has created the WebView.
     */
    @Override protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); if (web != null) web.saveState(out); }

    // 返回键：网页能后退就网页后退，否则交给系统处理
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the page has history, the back key is consumed; otherwise default handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && web != null && web.canGoBack()) { web.goBack(); return true; }
        return super.onKeyDown(keyCode, event);
    }
}
