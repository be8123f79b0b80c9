/*
 * Application entry that, on each process start, builds a LocationHelper with default options,
 * fetches the system Vibrator and initializes the Baidu map SDK, exposing helper and vibrator as
 * public fields.
 */
package finance.yimi.com.finance.service;

import android.app.Application;
import android.app.Service;
import android.os.Vibrator;

import com.baidu.mapapi.SDKInitializer;

public class LocationApplication extends Application {

	public LocationHelper locationHelper;

	public Vibrator vibrator;

	@Override
	public void onCreate() {
			super.onCreate();
			locationHelper = new LocationHelper(getApplicationContext());
			vibrator = (Vibrator) getApplicationContext().getSystemService(Service.VIBRATOR_SERVICE);
			SDKInitializer.initialize(getApplicationContext());
	}

}
