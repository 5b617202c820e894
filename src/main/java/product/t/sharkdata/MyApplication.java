package product.t.sharkdata;

import android.app.Application;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;

public class MyApplication extends Application {
    public static String viaInfo; //站点地址, 由 WvAty 加载

    @Override
    public void onCreate() {
        super.onCreate();
        viaInfo = getString(R.string.via_info);
        Adjust.onCreate(new AdjustConfig(this, getString(R.string.adjust_app_token), AdjustConfig.ENVIRONMENT_SANDBOX));
    }
}
