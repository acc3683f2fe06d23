/*
 * Base of the Robolectric tests. Before each test it clears SharedPrefsHelper's static prefs field
 * by reflection and takes that test's application as the context. idle() runs the main looper's
 * pending tasks.
 */
package hp.xszj.com.storyporn;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import app.prefs.SharedPrefsHelper;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Context context;

    @Before
    public void forgetCachedPrefs() throws Exception {
        // SharedPrefsHelper keeps the first context's preferences for the process, and each test
        // has an application of its own.
        Field prefs = SharedPrefsHelper.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        // The null receiver works because the field is static; the next SharedPrefsHelper call
        // then has no cached preferences from an earlier test.
        prefs.set(null, null);
        context = RuntimeEnvironment.getApplication();
    }

    protected static void idle() {
        shadowOf(getMainLooper()).idle();
    }

}
