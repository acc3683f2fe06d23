/*
 * Robolectric test that walks About through its three pages by clicking the fragment's buttons. It
 * checks the version line, the launcher icon and the opening text of the agreement and policy
 * pages, and then checks that the back button finishes the activity.
 */
package hp.xszj.com.storyporn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AboutTest extends AppTestBase {

    private About about;

    private String text(int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }

    /**
     * Idles after the click because the fragment replacement commits asynchronously; without it
     * the old page's views would still be found.
     */
    private void click(int id) {
        about.findViewById(id).performClick();
        idle();
    }

    @Test
    public void aboutShowsVersionIconAgreementAndPolicy() {
        about = Robolectric.buildActivity(About.class).setup().get();
        String appName = about.getString(R.string.app_name);
        assertEquals("版本：1.0.0", text(R.id.tv_about_version));
        ImageView icon = about.findViewById(R.id.iv_launcher);
        // Compares the resource id the drawable was made from, since the drawables themselves are
        // not compared by content.
        assertEquals(R.drawable.ic_launcher, shadowOf(icon.getDrawable()).getCreatedFromResId());

        click(R.id.iv_about_law);
        assertTrue(text(R.id.tv_info_text).startsWith(appName + "软件使用协议"));
        click(R.id.iv_info_back);
        assertEquals("版本：1.0.0", text(R.id.tv_about_version));

        click(R.id.iv_about_rule);
        assertTrue(text(R.id.tv_info_text).startsWith(appName + "\n1、本协议是您与本公司"));
        // The literal word appName must not appear, so the name in the opening line is the
        // substituted one.
        assertFalse(text(R.id.tv_info_text).contains("appName"));
        click(R.id.iv_info_back);

        assertFalse(about.isFinishing());
        click(R.id.iv_about_back);
        assertTrue(about.isFinishing());
    }

}
