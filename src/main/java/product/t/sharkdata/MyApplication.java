/*
 * Starts the app process: stores the site URL resource in the static siteUrl, then initialises
 * Adjust with the resource app token in the sandbox environment.
 */
package product.t.sharkdata;

import android.app.Application;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;

public class MyApplication extends Application {
    public static String siteUrl; //站点地址, 由 WvAty 加载

    @Override
    public void onCreate() {
        super.onCreate();
        siteUrl = getString(R.string.site_url);
        Adjust.onCreate(new AdjustConfig(this, getString(R.string.adjust_app_token), AdjustConfig.ENVIRONMENT_SANDBOX));
    }
}
