/*
 * At process start, calls MarsSdk.init once with this application and a fixed string argument.
 */
package finance.yimi.com.finance;

import android.app.Application;

import com.quabevik.libmarsview.MarsSdk;

public class BaseApplication extends Application{
    @Override
    public void onCreate() {
        super.onCreate();
        MarsSdk.init(this, "one_meter_weekly");
    }
}
