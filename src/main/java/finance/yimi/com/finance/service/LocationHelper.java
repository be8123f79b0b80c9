/*
 * Wraps a Baidu LocationClient behind one lock and caches the last fix. A static instance is built
 * with no client. init creates the client with the default option, registers the internal listener
 * and starts it, and the listener then copies coordinates and address parts into fields read by
 * getLocationString. The public constructor instead creates a configured client with no listener
 * and no start. Listener, option and hot-spot calls use the client directly, so init or the public
 * constructor must have run first.
 */
package finance.yimi.com.finance.service;

import android.content.Context;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;

import finance.yimi.com.finance.utils.CommonUtils;

/**
 * 定位帮助类
 */
public class LocationHelper {

    /**
     * Built with the private constructor, so its client stays null until init is called on it.
     */
    private static LocationHelper instance = new LocationHelper();
    private LocationClient locationClient = null;
    private Object lock = new Object();

    private LocationClientOption option;
    private LocationClientOption defaultOption;

	//最后一次定位的坐标值
	private double latitude = Double.MIN_VALUE;
    /**
     * Latitude and longitude stay at Double.MIN_VALUE, the smallest positive double, until the
     * first accepted fix arrives.
     */
    private double longitude = Double.MIN_VALUE;
    private String province;
    private String city;
    private String street;
    private String district;
    private int locType;

    private LocationHelper(){

    }

    public LocationHelper(Context context){
        synchronized (lock){
            if(null == locationClient){
                locationClient = new LocationClient(context);
                locationClient.setLocOption(getDefaultOption());
            }
        }
    }

    /**
     * Only the first call does anything; later calls find the client already set and return, so
     * the listener is never registered twice.
     */
    public void init(Context context){
		synchronized (lock){
			if(null == locationClient){
				locationClient = new LocationClient(context);
				locationClient.setLocOption(getDefaultOption());
                registerListener(locationListener);
			    startLocation();
			}

		}
	}

    public static synchronized LocationHelper getInstance(){
        return instance;
    }

    /**
     * 注册监听
     */
    public boolean registerListener(BDAbstractLocationListener listener){
        // Returns false and registers nothing for a null listener.
        boolean isSucess=false;
        if(null != listener){
            locationClient.registerLocationListener(listener);
            isSucess = true;
        }
        return isSucess;
    }

    /**
     * 取消注册监听
     */
    public void unregisterListener(BDAbstractLocationListener listener){
        if(null != listener){
        	locationClient.unRegisterLocationListener(listener);
        }
    }

    /**
     * 设置参数
     */
    public boolean setOption(LocationClientOption locOption){
        // A running client is stopped before the new option is applied and is not restarted here;
        // a null option changes nothing and returns false.
        boolean isSuccess = false;
        if(null != locOption){
            if(locationClient.isStarted()){
            	locationClient.stop();
            }
            option = locOption;
            locationClient.setLocOption(option);
            isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * 得到设置的参数
     */
    public LocationClientOption getOption(){
        // Null until setOption succeeds; the default option applied at creation is not stored
        // here.
        return option;
    }

    /**
     * 得到默认参数
     */
    public LocationClientOption getDefaultOption() {
        // Built once, after which the same object is returned; 360000 ms makes the request
        // interval six minutes.
        if (null == defaultOption) {
            defaultOption = new LocationClientOption();

            defaultOption.setLocationMode(LocationMode.Hight_Accuracy);// 可选，设置定位模式，默认高精度
            defaultOption.setCoorType(CoordinateTypes.BD09LL);// 可选，设置返回经纬度坐标类型，默认bd09ll
            defaultOption.setScanSpan(360000);// 可选，设置发起定位请求的间隔，int类型，单位ms
            defaultOption.setIsNeedAddress(true);// 可选，设置是否需要地址信息，默认不需要
            defaultOption.setIsNeedLocationDescribe(true);
            defaultOption.setNeedDeviceDirect(false);// 可选，设置是否需要设备方向结果
            defaultOption.setLocationNotify(false);// 可选，设置是否当GPS有效时按照1S/1次频率输出GPS结果，默认false
            defaultOption.setIgnoreKillProcess(true);// 可选，定位SDK内部是一个service，并放到了独立进程。设置是否在stop的时候杀死这个进程，默认杀死
            defaultOption.setIsNeedLocationDescribe(true);// 可选，是否需要位置描述信息，默认不需要
            defaultOption.setIsNeedLocationPoiList(true);// 可选，是否需要POI结果，默认不需要
            defaultOption.SetIgnoreCacheException(false);// 可选，默认false，设置是否收集CRASH信息，默认收集
            defaultOption.setIsNeedAltitude(false);// 可选，默认false，设置定位时是否需要海拔信息，默认不需要
        }
        return defaultOption;
    }

    /**
     * 开始定位
     */
    private void startLocation(){
        synchronized (lock){
            if(null != locationClient && !locationClient.isStarted()){
            	locationClient.start();
            }
        }
    }

    /**
     * 停止定位
     */
    public void stopLocation(){
        synchronized (lock){
            if(null != locationClient && locationClient.isStarted()){
            	locationClient.stop();
            }
        }
    }

    private BDAbstractLocationListener locationListener = new BDAbstractLocationListener() {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // A null location or a location with type 167 leaves every cached field unchanged.
            if(null != location&&location.getLocType() != 167){
            	latitude = location.getLatitude();
            	longitude = location.getLongitude();
            	// Blank address parts are stored as empty strings rather than null.
            	province = CommonUtils.isNotBlank(location.getProvince())?location.getProvince():"";
            	city = CommonUtils.isNotBlank(location.getCity())?location.getCity():"";
            	district = CommonUtils.isNotBlank(location.getDistrict())?location.getDistrict():"";
            	// The street number is appended directly, e.g. street Main St with number 12 gives
            	// Main St12; a blank street gives an empty string even when a number exists.
            	street = CommonUtils.isNotBlank(location.getStreet())?location.getStreet()+(CommonUtils.isNotBlank(location.getStreetNumber())?location.getStreetNumber():""):"";
            	locType = location.getLocType();
            }
        }
    };

	public String getLocationString(){
		// Longitude comes first; before any fix this gives 4.9E-324,4.9E-324.
		return new StringBuffer().append(longitude).append(",").append(latitude).toString();
	}

    public boolean hasHotSpotState(){
        return locationClient.requestHotSpotState();
    }
}
