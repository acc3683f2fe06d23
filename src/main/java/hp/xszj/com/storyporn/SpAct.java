/*
 * Shows the consent prompt, with the app name filled into the sp_prompt string, and finishes with
 * a result code chosen by which of its two buttons was clicked.
 */
package hp.xszj.com.storyporn;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

/**
 * The guide (引导页): asks for consent to the agreement and the policy. Agreeing returns 200 to
 * BAct, refusing returns 1, which quits the app.
 */
public class SpAct extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp);
        ((TextView) findViewById(R.id.tv_sp_prompt)).setText(getString(R.string.sp_prompt, getString(R.string.app_name)));
        findViewById(R.id.btn_sp_agree).setOnClickListener(this);
        findViewById(R.id.btn_sp_refuse).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Any clicked view other than the agree button gives 1. Leaving by the back key sends
        // neither code, because the result then stays RESULT_CANCELED (0).
        setResult(view.getId() == R.id.btn_sp_agree ? 200 : 1);
        finish();
    }

}
