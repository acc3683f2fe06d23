/*
 * Checks two helpers on their own. BaseResult, parsed by JsonHelper, splits its info string
 * "status:param" into getInfoStatus and getParam, and judges success by code. SharedPrefsHelper is
 * checked for its defaults and for the file it writes.
 */
package hp.xszj.com.storyporn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;

import app.prefs.JsonHelper;
import app.prefs.SharedPrefsHelper;
import hp.xszj.com.data.BaseResult;

public class DataTest extends AppTestBase {

    @Test
    public void baseResultReadsStatusAndParamFromInfo() {
        // Only the first colon splits info: the status is 2, and the param keeps the URL's own
        // colon.
        BaseResult ok = JsonHelper.fromJson("{\"code\":200,\"info\":\"2:https://reader.example/m\"}", BaseResult.class);
        assertTrue(ok.isRequestOk());
        assertEquals(2, ok.getInfoStatus());
        assertEquals("https://reader.example/m", ok.getParam());

        // Empty info gives status 0 and an empty param rather than an exception.
        BaseResult empty = JsonHelper.fromJson("{\"code\":200,\"info\":\"\"}", BaseResult.class);
        assertEquals(0, empty.getInfoStatus());
        assertEquals("", empty.getParam());

        // Code 500 fails even though info is well formed, so isRequestOk depends on code alone.
        BaseResult other = JsonHelper.fromJson("{\"code\":500,\"info\":\"2:x\"}", BaseResult.class);
        assertFalse(other.isRequestOk());
    }

    @Test
    public void prefsUseTheAppShareFileWithTheirDefaults() {
        // Missing keys give -1, -1L and an empty string; for a boolean, the default passed in.
        assertEquals(-1, SharedPrefsHelper.getInt(context, "missing"));
        assertEquals(-1L, SharedPrefsHelper.getLong(context, "missing"));
        assertEquals("", SharedPrefsHelper.getString(context, "missing"));
        assertTrue(SharedPrefsHelper.getBoolean(context, "missing", true));

        SharedPrefsHelper.putInt(context, "i", 3);
        SharedPrefsHelper.putLong(context, "l", 4L);
        SharedPrefsHelper.putString(context, "s", "x");
        SharedPrefsHelper.putBoolean(context, "b", true);
        // Reads the app_share file directly, which shows that the helper writes there.
        assertEquals(3, context.getSharedPreferences("app_share", Context.MODE_PRIVATE).getInt("i", 0));
        assertEquals(4L, SharedPrefsHelper.getLong(context, "l"));
        assertEquals("x", SharedPrefsHelper.getString(context, "s"));
        assertTrue(SharedPrefsHelper.getBoolean(context, "b", false));
    }

}
