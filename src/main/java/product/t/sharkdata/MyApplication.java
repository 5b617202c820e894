package product.t.sharkdata;

import android.app.Application;

public class MyApplication extends Application {
    public static String viaInfo; //站点地址, 由 WvAty 加载

    @Override
    public void onCreate() {
        super.onCreate();
        viaInfo = getString(R.string.via_info);
    }
}
