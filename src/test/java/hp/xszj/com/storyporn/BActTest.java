/*
 * Robolectric tests of BAct, the launcher activity that hosts a WebView. They drive it through its
 * WebViewClient, through activity results from the guide and payment apps, and through the back
 * key, and check loaded URLs, dialogs, toasts and stored preferences. launch() must run first in
 * each test: it seeds UTIME so that BAct makes no network fetch, and it keeps the guide intent
 * that later receiveResult calls answer. Installing WeChat and setting USIGN, USET or UPHONE
 * before or between steps chooses the branch BAct takes.
 */
package hp.xszj.com.storyporn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import app.prefs.SharedPrefsHelper;
import hp.xszj.com.data.PubConfig;

public class BActTest extends AppTestBase {

    private static final String HOME = "https://reader.example/m";
    private static final String PHONE = "13800138000";
    private static final String REFERRAL = "https://reader.example/referrals/index/15250931";
    private static final String ALIPAY = "https://mclient.alipay.com/cashier/mobilepay.htm";
    /**
     * TENPAY is this page plus a redirect_url parameter; the tests expect BAct to load the page
     * with that parameter removed.
     */
    private static final String TENPAY_PAGE = "https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=wx1&package=2";
    private static final String TENPAY = TENPAY_PAGE + "&redirect_url=https%3A%2F%2Freader.example%2Fm%2Forder";

    private BAct activity;
    private WebView webView;
    private WebViewClient client;
    private Intent guide;

    /** Launches BAct with a fresh store config, so that it fetches none. */
    private void launch() {
        // A UTIME of now is fresh, so no config request is made; the default of -1 would start a
        // fetch.
        SharedPrefsHelper.putLong(context, PubConfig.UTIME, System.currentTimeMillis());
        activity = Robolectric.buildActivity(BAct.class).setup().get();
        webView = activity.findViewById(R.id.wv_bact);
        client = shadowOf(webView).getWebViewClient();
        // BAct starts SpAct for a result during setup; the intent is kept so that receiveResult
        // can answer that same request.
        guide = shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private void open(String url) {
        // Every URL passed to open() must be one that BAct handles itself, returning true.
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        idle();
    }

    private void history(String... urls) {
        for (String url : urls) {
            // Each pushed entry becomes the current one, so the last URL given is current and the
            // one before it is what a step back reaches.
            shadowOf(webView).pushEntryToHistory(url);
        }
    }

    private void pressBack() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Registers com.tencent.mm with a MAIN/LAUNCHER activity, so both a package lookup and a
     * launch-intent lookup for WeChat succeed.
     */
    private void installWeChat() {
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        packages.installPackage(weChat);
        ComponentName launcher = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addActivityIfNotPresent(launcher);
        packages.addIntentFilterForActivity(launcher, filter);
    }

    /**
     * Runs SpAct from the kept intent, clicks one button and returns the code it set; the callers
     * feed that code back to BAct.
     */
    private int guideAnswer(int button) {
        SpAct spAct = Robolectric.buildActivity(SpAct.class, guide).setup().get();
        spAct.findViewById(button).performClick();
        assertTrue(spAct.isFinishing());
        return shadowOf(spAct).getResultCode();
    }

    @Test
    public void launchLoadsTheHomePageAndStartsTheGuide() {
        launch();
        // With no USET stored, the first page loaded is REFERRAL, not HOME.
        assertEquals(REFERRAL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getBuiltInZoomControls());
        assertFalse(webView.getSettings().getDisplayZoomControls());
        assertEquals(SpAct.class.getName(), guide.getComponent().getClassName());
    }

    @Test
    public void refusingTheGuideQuits() {
        launch();
        shadowOf(activity).receiveResult(guide, guideAnswer(R.id.btn_sp_refuse), null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void agreeingShowsTheWeChatDialogOnlyWithSignAboveOneAndWeChat() {
        SharedPrefsHelper.putInt(context, PubConfig.USIGN, 2);
        launch();
        // The same agree code is delivered three times: with sign 2 and no WeChat, then with
        // WeChat and sign 1, then with both. Only the last pass shows the dialog.
        int agreed = guideAnswer(R.id.btn_sp_agree);
        shadowOf(activity).receiveResult(guide, agreed, null);
        assertNull(ShadowDialog.getLatestDialog());

        installWeChat();
        SharedPrefsHelper.putInt(context, PubConfig.USIGN, 1);
        shadowOf(activity).receiveResult(guide, agreed, null);
        assertNull(ShadowDialog.getLatestDialog());

        SharedPrefsHelper.putInt(context, PubConfig.USIGN, 2);
        shadowOf(activity).receiveResult(guide, agreed, null);
        assertTrue(dialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    /**
     * Answers the guide with 200 and taps the clickable spans at the given character offsets, each
     * tap choosing the text to copy. It then confirms and reads the clipboard.
     */
    private String copyFromWeChatDialog(int... tappedChars) {
        shadowOf(activity).receiveResult(guide, 200, null);
        TextView text = dialog().findViewById(R.id.tv_dialog_wx);
        Spanned spanned = (Spanned) text.getText();
        for (int at : tappedChars) {
            // Takes the first span over [at, at+1); an offset with no span throws
            // ArrayIndexOutOfBoundsException.
            spanned.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(text);
        }
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void weChatDialogCopiesTheTappedTextAndOpensWeChat() {
        SharedPrefsHelper.putInt(context, PubConfig.USIGN, 2);
        installWeChat();
        launch();
        assertEquals("示例公众号", copyFromWeChatDialog(5));
        assertEquals("com.tencent.mm", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(activity.isFinishing());
        // A second tap, at offset 16, replaces the choice made at offset 5, so the last tap
        // decides what is copied.
        assertEquals("example_wx_id", copyFromWeChatDialog(5, 16));
    }

    @Test
    public void dismissingTheWeChatDialogFinishes() {
        SharedPrefsHelper.putInt(context, PubConfig.USIGN, 2);
        installWeChat();
        launch();
        shadowOf(activity).receiveResult(guide, 200, null);
        // The dialog is cancelled rather than confirmed, so the cancel path alone must finish the
        // activity.
        dialog().cancel();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginUrlStoresThePhoneOnlyWithElevenCharacters() {
        launch();
        // Ten and then twelve characters after login_phone: neither is stored, so UPHONE keeps its
        // default empty string.
        open("https://reader.example/m/login_phone1380013800");
        open("https://reader.example/m/login_phone138001380000");
        assertEquals("", SharedPrefsHelper.getString(context, PubConfig.UPHONE));
        open("https://reader.example/m/login_phone" + PHONE);
        assertEquals(PHONE, SharedPrefsHelper.getString(context, PubConfig.UPHONE));
    }

    @Test
    public void linksOpenTheirScreensAndPaymentApps() {
        launch();
        // This page URL opens About instead of loading in the WebView.
        open("https://reader.example/pages/weixin-essay-contest-two.html");
        assertEquals(About.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        open("weixin://wap/pay?prepayid=1");
        // The weixin scheme is handed to an external app with request code CPAY, so its return
        // arrives in BAct's onActivityResult.
        ShadowActivity.IntentForResult pay = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PubConfig.CPAY, pay.requestCode);
        assertEquals(Uri.parse("weixin://wap/pay?prepayid=1"), pay.intent.getData());
        // A plain same-site URL is loaded in the WebView itself, and the callback still returns
        // true.
        open(HOME + "/book/1");
        assertEquals(HOME + "/book/1", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void tenpayLoadsWithoutRedirectOnlyWithWeChat() {
        launch();
        history(HOME, HOME + "/order");
        // Without WeChat a toast is shown and the WebView steps back from /order to HOME.
        open(TENPAY);
        assertEquals("微信未安装", ShadowToast.getTextOfLatestToast());
        assertEquals(HOME, webView.getOriginalUrl());

        installWeChat();
        open(TENPAY);
        // With WeChat the page loads without redirect_url, and the Referer sent is that parameter
        // decoded, here HOME/order.
        assertEquals(TENPAY_PAGE, shadowOf(webView).getLastLoadedUrl());
        assertEquals(HOME + "/order", shadowOf(webView).getLastAdditionalHttpHeaders().get("Referer"));

        webView.loadUrl(HOME);
        open(TENPAY_PAGE);
        assertEquals(TENPAY_PAGE, shadowOf(webView).getLastLoadedUrl());
        // With no redirect_url, a fixed Referer is sent instead.
        assertEquals("https://reader.example/help/privacy2?oid=236088344&chid=28594",
                shadowOf(webView).getLastAdditionalHttpHeaders().get("Referer"));
    }

    private void tenSecondsPass() throws Exception {
        // Moves BAct's private lastPayTime back by 10001 ms, one more than ten seconds, instead of
        // sleeping.
        Field lastPayTime = BAct.class.getDeclaredField("lastPayTime");
        lastPayTime.setAccessible(true);
        lastPayTime.setLong(activity, lastPayTime.getLong(activity) - 10001);
    }

    @Test
    public void tenpayWaitsForThePendingPaymentAndTenSeconds() throws Exception {
        installWeChat();
        launch();
        // Starting the Alipay payment for a result marks a payment as pending and records its
        // start time.
        open(ALIPAY);
        Intent pay = shadowOf(activity).getNextStartedActivityForResult().intent;
        tenSecondsPass();
        // Ten seconds have passed but the payment has not returned, so TENPAY is refused and the
        // last URL is still REFERRAL.
        open(TENPAY);
        assertEquals(REFERRAL, shadowOf(webView).getLastLoadedUrl());
        shadowOf(activity).receiveResult(pay, 0, null);
        // The return has cleared the pending payment, and the start time is over ten seconds old,
        // so TENPAY now loads.
        open(TENPAY);
        assertEquals(TENPAY_PAGE, shadowOf(webView).getLastLoadedUrl());

        // This payment returns at once but less than ten seconds after it started, so TENPAY is
        // refused again and HOME stays last.
        open(ALIPAY);
        shadowOf(activity).receiveResult(pay, 0, null);
        webView.loadUrl(HOME);
        open(TENPAY);
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pageScriptsRewriteMyPageAndLoginButton() {
        launch();
        webView.loadUrl(HOME + "/my");
        // The /my rewrite runs after a delay. Idling 100 ms of looper time lets the script reach
        // loadUrl, where the shadow records it.
        client.onPageFinished(webView, HOME + "/my");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("window.location.href=\"story_logout\""));

        webView.loadUrl(HOME + "/login?next=%2Fm%2Fmy");
        // Requesting app.js while on the login page triggers the login-button rewrite; the
        // response itself is not checked.
        client.shouldInterceptRequest(webView, request(HOME + "/static/js/app.js"));
        idle();
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("\"login_phone\" + document"));
    }

    /**
     * Only getUrl carries data; the other methods return fixed values that BAct's interception
     * does not need.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Loops until read returns -1 at end of stream; the bytes are decoded as UTF-8 only once
        // all are in.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    @Test
    public void mainCssIsServedFromTheAssets() throws IOException {
        launch();
        // A hashed main CSS name is answered from assets/main.css. Any other CSS name gets null,
        // so the WebView loads it normally.
        WebResourceResponse css = client.shouldInterceptRequest(webView, request("https://reader.example/static/css/main.8a1b.css"));
        assertEquals("text/css", css.getMimeType());
        assertEquals(read(activity.getAssets().open("main.css")), read(css.getData()));
        assertNull(client.shouldInterceptRequest(webView, request("https://reader.example/static/css/app.8a1b.css")));
    }

    @Test
    public void logoutDialogDeletesOnlyWithTheStoredPhone() {
        SharedPrefsHelper.putString(context, PubConfig.USET, HOME);
        launch();
        open(HOME + "/story_logout");
        AlertDialog logout = dialog();
        EditText phone = logout.findViewById(R.id.et_dialog_logout);
        // First pass: an empty entry with no stored phone. Second pass: a wrong number after PHONE
        // has been stored at the end of the first pass. Both give the same toast and leave the
        // dialog open.
        for (String typed : new String[] {"", "13800138001"}) {
            phone.setText(typed);
            logout.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
            assertTrue(logout.isShowing());
            SharedPrefsHelper.putString(context, PubConfig.UPHONE, PHONE);
        }
        // The matching number closes the dialog, clears UPHONE, reloads USET and clears the
        // history.
        phone.setText(PHONE);
        logout.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("您的账号已成功注销", ShadowToast.getTextOfLatestToast());
        assertFalse(logout.isShowing());
        assertEquals("", SharedPrefsHelper.getString(context, PubConfig.UPHONE));
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
    }

    @Test
    public void backKeyStepsBackByTheHistoryRules() {
        launch();
        history(HOME, HOME + "/login?next=%2Fm%2Fmy");
        // Back from the login page lands on HOME.
        pressBack();
        assertEquals(HOME, webView.getOriginalUrl());
        history(HOME + "/book/1", HOME + "/products/index/7", HOME + "/book/2");
        // Back from book/2 skips the products page and lands on book/1.
        pressBack();
        assertEquals(HOME + "/book/1", webView.getOriginalUrl());
        history(HOME + "/book/2", HOME + "/book/3");
        // An ordinary step back; none of these three cases shows the exit dialog.
        pressBack();
        assertEquals(HOME + "/book/2", webView.getOriginalUrl());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void exitDialogOffersLogoutOnlyWithAStoredPhone() {
        SharedPrefsHelper.putString(context, PubConfig.USET, HOME);
        launch();
        history(HOME, HOME + "/book/1");
        // Here the back key shows the exit dialog. With no stored phone, its negative logout
        // button is hidden.
        pressBack();
        assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());

        SharedPrefsHelper.putString(context, PubConfig.UPHONE, PHONE);
        // With PHONE stored, the same dialog offers logout, which toasts, reloads USET and clears
        // the history.
        pressBack();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("账号已经退出", ShadowToast.getTextOfLatestToast());
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
    }

    @Test
    public void returningFromPaymentStepsBackFromAGatewayPage() {
        launch();
        open("weixin://wap/pay?prepayid=1");
        Intent pay = shadowOf(activity).getNextStartedActivityForResult().intent;
        history(HOME, HOME + "/pay?gateway=wx");
        webView.loadUrl(HOME + "/pay?gateway=wx");
        // The payment returns while a pay?gateway page is current, so BAct steps back to HOME.
        shadowOf(activity).receiveResult(pay, 0, null);
        assertEquals(HOME, webView.getOriginalUrl());
    }

}
