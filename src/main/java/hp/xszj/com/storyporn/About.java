/*
 * Shows one of three AboutFragment pages full-screen in android.R.id.content and switches among
 * them as the fragment's buttons are clicked. Each switch builds a new fragment set to the chosen
 * mode and replaces the current one.
 */
package hp.xszj.com.storyporn;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Hosts AboutFragment: the About page (mode 0), the user agreement (1) and the privacy policy (2).
 * The fragment hands its buttons' clicks to this activity.
 */
public class About extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored activity keeps the page that its restored fragment shows.
        if (savedInstanceState == null)
            showPage(0);
    }

    /**
     * The replacement is not added to the back stack, so the system back key finishes the activity
     * from any page; only iv_info_back returns to page 0.
     */
    private void showPage(int mode) {
        AboutFragment fragment = new AboutFragment();
        fragment.setMode(mode);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    public void onClick(View view) {
        // A click on any other id falls through and does nothing.
        switch (view.getId()) {
            case R.id.iv_about_back:
                finish();
                break;
            case R.id.iv_about_law:
                showPage(1);
                break;
            case R.id.iv_about_rule:
                showPage(2);
                break;
            case R.id.iv_info_back:
                showPage(0);
                break;
        }
    }

}
