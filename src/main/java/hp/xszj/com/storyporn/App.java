/*
 * Pre-initializes Umeng once per process, before any activity runs.
 */
package hp.xszj.com.storyporn;

import android.app.Application;

import com.umeng.commonsdk.UMConfigure;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Umeng asks for preInit here; until it runs AnalyticsConfig.getChannel gives null. The
        // null key and channel are read from the manifest (UMENG_CHANNEL).
        UMConfigure.preInit(this, null, null);
    }

}
