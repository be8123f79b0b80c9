/*
 * String names of map coordinate systems for location options (LocationHelper's defaults use
 * BD09LL), plus SPAN_SCALES, five ascending fractions from 0.1 to 0.8.
 */
package finance.yimi.com.finance.service;

public class CoordinateTypes {

    /**
     * BD09坐标系，百度坐标
     */
    public static final String BD09 = "bd09";

    /**
     * BD09LL(百度加密经纬度坐标系)
     */
    public static final String BD09LL = "bd09ll";

    /**
     * GCJ02坐标系
     */
    public static final String GCJ02 = "gcj02";

    public static float[] SPAN_SCALES = new float[]{
            0.1f,
            0.2f,
            0.4f,
            0.6f,
            0.8f
    };

}
