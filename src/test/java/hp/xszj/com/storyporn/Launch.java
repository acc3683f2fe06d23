/*
 * Launches BAct once and prints its outcome instead of asserting: the last WebView URL, the next
 * started activity, the latest toast, whether it is finishing, and the stored USIGN, USET and
 * UTIME. StoreConfigTest shares start() and asserts on the activity it returns.
 */
package hp.xszj.com.storyporn;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.prefs.SharedPrefsHelper;
import hp.xszj.com.data.PubConfig;

/**
 * Starts the app as a phone does when the user taps its icon: the launcher activity BAct through
 * the real manifest, resources and classes. It waits (20 s at most) until the store-config answer
 * has been handled, then prints what the user has. Not in the test run: the README's start command
 * runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** Builds BAct and idles the main looper until the store-config answer is handled. */
    static BAct start() throws InterruptedException {
        BAct activity = Robolectric.buildActivity(BAct.class).setup().get();
        long deadline = System.currentTimeMillis() + 20000;
        // UTIME keeps its default -1 until a config answer is stored. A failed answer finishes the
        // activity instead, which also ends the wait, and the deadline bounds the loop when
        // neither happens. If UTIME is already set, the loop does not run at all.
        while (SharedPrefsHelper.getLong(activity, PubConfig.UTIME) < 0 && !activity.isFinishing()
                && System.currentTimeMillis() < deadline) {
            // The answer comes back on another thread. Idling with short sleeps lets the callback
            // it posts run on the main looper.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        return activity;
    }

    @Test
    public void launch() throws InterruptedException {
        BAct activity = start();
        WebView webView = activity.findViewById(R.id.wv_bact);
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Started: " + shadowOf(activity).getNextStartedActivity());
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("Finishing: " + activity.isFinishing());
        System.out.println("USIGN=" + SharedPrefsHelper.getInt(activity, PubConfig.USIGN)
                + " USET=" + SharedPrefsHelper.getString(activity, PubConfig.USET)
                + " UTIME=" + SharedPrefsHelper.getLong(activity, PubConfig.UTIME));
    }

}
