/*
 * Hosts a reading site in a WebView and adapts it from the native side: it patches pages by
 * injecting JavaScript, turns special in-page navigations into native actions, and hands payment
 * URLs to external apps. onCreate refreshes a remote config at most every ten minutes, starts the
 * guide screen for a result, picks the home URL from stored config, then wires the WebViewClient
 * and loads the page. WebView callbacks post messages to a main-looper handler, which does the
 * page patching, phone capture, logout dialog and server-error exit. onActivityResult closes the
 * payment and guide flows, and onKeyDown reshapes back navigation.
 */
package hp.xszj.com.storyporn;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import app.prefs.HttpClientHelper;
import app.prefs.ResponseCallback;
import app.prefs.SharedPrefsHelper;
import hp.xszj.com.data.BaseResult;
import hp.xszj.com.data.PubConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BAct extends AppCompatActivity {

    private WebView webView;
    /**
     * Time of the last handoff to an external pay app; with payPending it blocks reloading the pay
     * URL for 10 seconds.
     */
    private long lastPayTime = 0;
    private long lastLoadTime = 0;
    /**
     * Fallback home page; onCreate replaces it with the stored config value when one is saved.
     */
    private String homeUrl = "https://reader.example/referrals/index/15250931";
    /**
     * Set when a pay intent is started and cleared by onActivityResult for every request code.
     */
    private boolean payPending = false;
    /**
     * Plain instance field that is not restored from saved state, so each new activity instance
     * starts the guide again.
     */
    private boolean guideShown = false;

    /**
     * Text put on the clipboard by the WeChat dialog; tapping either span switches it between the
     * two shown values.
     */
    private String wxCopyText;

    /**
     * Message codes: 100 carries a captured login URL in obj, 10 opens the logout dialog, 1 shows
     * the server error and finishes, and any other code (the page callbacks send 0) patches the
     * current page.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    String loginPhoneUrl = msg.obj.toString();
                    // 判断长度
                    int loginUrlLength = "https://reader.example/m/login_phone".length() + 11;
                    // Matches only when exactly 11 characters follow the login_phone path, the
                    // length of a mainland phone number; any other length stores and reports
                    // nothing.
                    if (loginPhoneUrl.length() == loginUrlLength) {
                        // Adding 11 skips the 11 letters of login_phone, leaving just the digits
                        // the injected login script appended.
                        String phone = loginPhoneUrl.substring(loginPhoneUrl.indexOf("login_phone") + 11);
                        SharedPrefsHelper.putString(BAct.this, PubConfig.UPHONE, phone);
                        // 友盟自定义事件
                        MobclickAgent.onEvent(BAct.this, "u_login", phone);
                        // 友盟个人账号
                        MobclickAgent.onProfileSignIn(phone);
                    }
                    break;
                case 10:
                    showLogoutDialog();
                    break;
                case 1:
                    Toast.makeText(BAct.this, "服务器不可用，请稍后重试", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                default: // 包含 WebViewClient#onPageFinished(WebView view, String url) 和 WebViewClient#shouldInterceptRequest(WebView view, WebResourceRequest request) 的调用
                    // Original URL is compared exactly, so the profile patch applies only when
                    // that address was the one first requested.
                    String originUrl = webView.getOriginalUrl();
                    String curUrl = webView.getUrl();
                    if (TextUtils.equals(originUrl, "https://reader.example/m/my")) { // 修改我的页面
                        // Scripts pick list entries by position: entry 5 is relabeled, and entry 4
                        // is relabeled, given a new icon and made to navigate to the relative
                        // story_logout, which shouldOverrideUrlLoading turns into message 10.
                        webView.loadUrl("javascript:(function() {document.getElementsByClassName(\"am-list-content\")[5].innerHTML=\"关于我们\"})()");
                        webView.loadUrl("javascript:(function() {document.getElementsByClassName(\"am-list-content\")[4].innerHTML=\"账号注销\"})()");
                        webView.loadUrl("javascript:(function() {document.getElementsByClassName(\"am-list-thumb\")[4].innerHTML=\"<svg class=\\\"iconfont--1tyZr iconfont--2NRn7\\\" aria-hidden=\\\"true\\\"><use xlink:href=\\\"#inovel-icon-user-gray\\\"></use></svg>\"})()");
                        webView.loadUrl("javascript:(function() {document.getElementsByClassName(\"am-list-item\")[4].onclick = function(ev){ev.cancelBubble = true;window.location.href=\"story_logout\"}})()");
                    }
                    // On the login page the primary button is rewired to navigate to login_phone
                    // plus the first input's value, which returns through shouldOverrideUrlLoading
                    // as message 100.
                    if (!TextUtils.isEmpty(curUrl) && curUrl.contains("m/login?next")) {
                        webView.loadUrl("javascript:(function() {document.getElementsByClassName(\"am-button-primary\")[0].onclick = function(){window.location.href=\"login_phone\" + document.getElementsByTagName(\"input\")[0].value}})()");
                    }
            }
        }
    };

    /**
     * Logs out only when the typed number equals the one saved at login, so an empty saved number
     * can never match a non-empty entry.
     */
    private void showLogoutDialog() {
        View view = LayoutInflater.from(BAct.this).inflate(R.layout.dialog_logout, null);
        final EditText etLogout = view.findViewById(R.id.et_dialog_logout);

        final AlertDialog dialog = new AlertDialog.Builder(BAct.this)
                .setView(view)
                .setPositiveButton("注销账号",null)
                .setNegativeButton("继续使用",null)
                .create();

        dialog.show();

        // The listener is attached after show, replacing the builder's null one, so a wrong number
        // keeps the dialog open instead of auto-dismissing it.
        Button buttonPos = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        buttonPos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String localPhoneNum = SharedPrefsHelper.getString(BAct.this, PubConfig.UPHONE);
                Editable curPhoneNum = etLogout.getText();
                if (!TextUtils.isEmpty(curPhoneNum) && TextUtils.equals(localPhoneNum, curPhoneNum)) {
                    // Loads home, clears history and cookies, then empties the saved number, which
                    // also hides the logout button in the exit dialog.
                    webView.loadUrl(homeUrl); // 跳转我的首页
                    webView.clearHistory();
                    clearCookies();
                    SharedPrefsHelper.putString(BAct.this, PubConfig.UPHONE, "");
                    Toast.makeText(getBaseContext(), "您的账号已成功注销", Toast.LENGTH_LONG).show();
                    dialog.dismiss();
                } else {
                    Toast.makeText(BAct.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Posts channel and app version to the config endpoint. A 200 code with a non-zero status
     * stores the status, the home URL parameter and the fetch time; any other outcome sends
     * message 1, which closes the activity. The reply arrives after onCreate has already read
     * USET, so a new home URL takes effect on the next onCreate.
     */
    private void fetchStoreConfig() {
        String version = "1.0.0";
        try {
            // The 1.0.0 default is kept only if looking up this app's own package fails.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Map<String, String> param = new HashMap<>();
        param.put("ch", AnalyticsConfig.getChannel(BAct.this));
        param.put("vr", version); // e.g. [1.0.0]
        // Anonymous subclass so ResponseCallback can read BaseResult as its type argument.
        HttpClientHelper.get(PubConfig.UWEB, new ResponseCallback<BaseResult>() {
            @Override
            public void onSuccess(BaseResult result) {
                if (result.isRequestOk()) {
                    if (result.getInfoStatus() != 0) {
                        SharedPrefsHelper.putInt(BAct.this, PubConfig.USIGN, result.getInfoStatus());
                        SharedPrefsHelper.putString(BAct.this, PubConfig.USET, result.getParam());
                        SharedPrefsHelper.putLong(BAct.this, PubConfig.UTIME, System.currentTimeMillis());
                    } else {
                        // 报“服务器不可用”
                        handler.sendEmptyMessage(1);
                    }
                } else {
                    // 报“服务器不可用”
                    handler.sendEmptyMessage(1);
                }
            }

            @Override
            public void onError(Exception e) {
                // 报“服务器不可用”
                handler.sendEmptyMessage(1);
            }
        }, param);
    }

    /**
     * Scans every installed package for the exact WeChat package name and stops at the first
     * match.
     */
    public boolean isWeChatInstalled(Context context) {
        boolean result = false;
        List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);
        if (packageInfos != null) {
            for (int i = 0; i < packageInfos.size(); i++) {
                if (packageInfos.get(i).packageName.equals("com.tencent.mm")) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Removal runs asynchronously and its result is ignored, so cookies can outlive this call
     * briefly.
     */
    public void clearCookies() {
        CookieManager manager = CookieManager.getInstance();
        manager.removeAllCookies((valueCallback) -> {

        });
    }

    /**
     * The rest button finishes the activity; the logout button appears only while a phone number
     * is saved, and unlike the logout dialog it keeps that number stored.
     */
    public void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(BAct.this);
        builder.setTitle("退出应用");
        builder.setPositiveButton("休息一下", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        final String userPhone = SharedPrefsHelper.getString(BAct.this, PubConfig.UPHONE);
        if (!TextUtils.isEmpty(userPhone)) {
            builder.setNegativeButton("退出登录", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    webView.loadUrl(homeUrl); // 跳转我的首页
                    webView.clearHistory();
                    clearCookies(); // 重要，清除cookie
                    Toast.makeText(getBaseContext(), "账号已经退出", Toast.LENGTH_SHORT).show();
                }
            });
        }
        builder.show();
    }

    /**
     * Any dismissal finishes the activity, so closing this dialog ends the screen as well as the
     * copy path.
     */
    public void showWeChatDialog() {
        View dialogWx = LayoutInflater.from(this).inflate(R.layout.dialog_wx, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(BAct.this);
        builder.setTitle("加微信阅爽文").setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        }).setView(dialogWx).setPositiveButton("复制去微信搜索", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 复制
                MobclickAgent.onEvent(BAct.this, "wx_btn");
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("newPlainTextLabel", wxCopyText);
                clipboardManager.setPrimaryClip(clipData);
                // 启动微信
                PackageManager packageManager = getPackageManager();
                // Gives the launcher component of the WeChat app, which this dialog's only caller
                // has already checked is installed.
                Intent launchIntent = packageManager.getLaunchIntentForPackage("com.tencent.mm");
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setComponent(launchIntent.getComponent());
                startActivity(intent);
                finish();
            }
        });
        final AlertDialog wxDialog = builder.create();
        // 点击空白处不消失
        wxDialog.setCanceledOnTouchOutside(false);
        wxDialog.show();

        TextView tvDialogWx = dialogWx.findViewById(R.id.tv_dialog_wx);

        String dialogWxRaw = getString(R.string.guide_wx);

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(dialogWxRaw);
        // 事件
        ClickableSpan clickableSpanTitle = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                wxCopyText = "示例公众号";
                MobclickAgent.onEvent(BAct.this, "wx_title");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#FF4081"));
                ds.setUnderlineText(false);
                ds.clearShadowLayer();
            }
        };

        ClickableSpan clickableSpanContent = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                wxCopyText = "example_wx_id";
                MobclickAgent.onEvent(BAct.this, "wx_id");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#FF4081"));
                ds.setUnderlineText(false);
                ds.clearShadowLayer();
            }
        };

        // Offsets are fixed character ranges within guide_wx, so the spans drift if that string's
        // text changes.
        spannableStringBuilder.setSpan(clickableSpanTitle, 5, 13, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableStringBuilder.setSpan(clickableSpanContent, 16, 24, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        tvDialogWx.setText(spannableStringBuilder);
        tvDialogWx.setMovementMethod(LinkMovementMethod.getInstance());

        // Sets the default copy target, so copying without tapping a span still puts the id on the
        // clipboard.
        wxCopyText = "example_wx_id";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning activity ends the pending pay state, reopening reloads once the 10-second
        // window has passed.
        payPending = false;
        if (requestCode == PubConfig.CPAY) {
            String curDest = webView.getUrl();
            // If the view still shows a non-redirected page whose URL contains gateway=, it steps
            // back so the user does not return to the pay gateway.
            if (TextUtils.equals(curDest, webView.getOriginalUrl()) && curDest.contains("gateway=")) {
                webView.goBack();
            }
        } else if (requestCode == PubConfig.CGUIDE) {
            // Guide result 1 closes this screen; 200 shows the WeChat dialog only when the stored
            // status exceeds 1 and the app is installed.
            if (resultCode == 1) {
                finish();
            } else if(resultCode == 200) {
                if (SharedPrefsHelper.getInt(this, PubConfig.USIGN) > 1 && isWeChatInstalled(this)) {
                    showWeChatDialog();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 获取默认入口配置
        long lastTime = SharedPrefsHelper.getLong(this, PubConfig.UTIME);
        // -1 means never fetched; otherwise the fetch repeats once 600000 ms have passed, for
        // example no fetch at t+599999 and a fetch at t+600001 after a store at t.
        if (lastTime < 0 || System.currentTimeMillis() > lastTime + 10 * 60 * 1000) {
            // 拉取配置
            fetchStoreConfig();
        }

        // 引导页
        if (!guideShown) {
            startActivityForResult(new Intent(BAct.this,SpAct.class),PubConfig.CGUIDE);
            guideShown = true;
        }
        // 获取配置的url
        homeUrl = SharedPrefsHelper.getString(this, PubConfig.USET);
        if (TextUtils.isEmpty(homeUrl)) {
            homeUrl = "https://reader.example/referrals/index/15250931";
        }

        setContentView(R.layout.activity_web);

        webView = findViewById(R.id.wv_bact);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The 100 ms delay lets the finished page settle before message 0 patches it.
                handler.sendEmptyMessageDelayed(0, 100);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();

                // Called for every resource, on a WebView worker thread; the hasMessages check
                // sends one patch now and one after 300 ms rather than a pair per resource, and a
                // new pair only after both have run.
                if(!handler.hasMessages(0)) {
                    handler.sendEmptyMessage(0);
                    handler.sendEmptyMessageDelayed(0, 300);
                }

                // 拦截css
                if (!TextUtils.isEmpty(url) && url.endsWith(".css") && url.contains("/main.")) {
                    try {
                        AssetManager manager = getBaseContext().getAssets();
                        // Serves the bundled main.css for any stylesheet URL containing /main.; if
                        // the asset cannot be opened, the network copy loads instead.
                        return new WebResourceResponse("text/css","utf-8",manager.open("main.css"));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("https://reader.example/m/login_phone")) {
                    handler.obtainMessage(100, url).sendToTarget();
                } else if (TextUtils.equals(url, "https://reader.example/m/story_logout")) {
                    handler.sendEmptyMessage(10);
                } else if (TextUtils.equals(url, "https://reader.example/pages/weixin-essay-contest-two.html")) {
                    // Opens the native About screen instead, leaving the WebView on its current
                    // page.
                    startActivity(new Intent(BAct.this,About.class));
                } else if (url.contains("wx.tenpay.com")) {  // 微信支付
                    if (isWeChatInstalled(BAct.this)) {
                        // Strips "&redirect_url=..." from the pay URL. The +14 skips
                        // "&redirect_url=" (13 chars plus '='), and the decoded rest becomes the
                        // Referer. A URL without it loads whole with the default Referer.
                        int redirectStart = url.indexOf("&redirect_url");
                        Map<String, String> headers = new HashMap<>();
                        // Referer used when the pay URL has no redirect_url part.
                        String referDest = "https://reader.example/help/privacy2?oid=236088344&chid=28594";
                        try {
                            if (redirectStart >= 0)
                            referDest = URLDecoder.decode(url.substring(redirectStart + 14),"UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        headers.put("Referer",referDest);  // extraHeaders配置 Referer
                        // 跳转支付后10秒内不重复加载
                        if(!payPending && System.currentTimeMillis() > lastPayTime + 10000)
                        webView.loadUrl(redirectStart >= 0 ? url.substring(0,redirectStart) : url,headers);
                    } else {
                        Toast.makeText(BAct.this,"微信未安装",Toast.LENGTH_SHORT).show();
                        // Without the WeChat app the view leaves the pay page and returns to the
                        // previous one.
                        webView.goBack();
                    }
                } else if (url.contains("mclient.alipay.com") || url.startsWith("weixin://")) { // 支付宝app 或 微信app
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    // The result comes back with CPAY, where payPending is cleared and a leftover
                    // gateway page is popped.
                    startActivityForResult(intent,PubConfig.CPAY);

                    payPending = true;
                    lastPayTime = System.currentTimeMillis();
                } else {
                    view.loadUrl(url);
                }
                return true;
            }
        });

        webView.getSettings().setJavaScriptEnabled(true); // 修改我的页面调用了javascript:(function() {...})()

        webView.loadUrl(homeUrl);

        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handled only when there is history; otherwise the default Back behavior closes the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            WebBackForwardList backForwardList = webView.copyBackForwardList();
            // Index 1 or the site's mobile root counts as home, so Back there offers the exit
            // dialog, except on the login page, which just steps back.
            if (backForwardList.getCurrentIndex() == 1 || TextUtils.equals(backForwardList.getCurrentItem().getUrl(), "https://reader.example/m")) { // 滚回家页面
                if (backForwardList.getCurrentItem().getUrl().contains("/m/login?next=")) { // 在登录页触发顶部的滚回家页面
                    webView.goBack();
                } else {
                    this.showExitDialog();
                }
            } else {
                // Skips two entries when the previous one is a products page or repeats the
                // current URL; for example, at index 4 with index 3 equal to it, the view lands on
                // index 2. Requiring an index above 2 keeps the jump at index 1 or later.
                if (backForwardList.getCurrentIndex() > 2 && (backForwardList.getItemAtIndex(backForwardList.getCurrentIndex() - 1).getUrl().contains("/products/index")
                        || TextUtils.equals(backForwardList.getCurrentItem().getUrl(),backForwardList.getItemAtIndex(backForwardList.getCurrentIndex() - 1).getUrl()))) {
                    webView.goBackOrForward(-2);
                } else {
                    webView.goBack(); // goBack()表示返回webView的上一页面
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause and resume are reported in pairs so the analytics library can time sessions for
        // this screen.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

}
