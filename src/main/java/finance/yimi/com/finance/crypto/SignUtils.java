package finance.yimi.com.finance.crypto;

import java.util.Map;
import java.util.TreeMap;

/**
 * 签名工具. Both forms give the uppercase hex MD5 of a string; the server checks them with the same
 * algorithm.
 */
public class SignUtils {

    /**
     * Signs a plain string, e.g. key + time + mobile for the verification code request.
     */
    public static String sign(String s) {
        return Md5.md5Upper(s);
    }

    /**
     * Signs params sorted by key as "k1=v1&k2=v2...&key=" + key. For example {b=2, a=1} with key
     * "K" signs "a=1&b=2&key=K".
     */
    public static String sign(Map<String, String> params, String key) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            builder.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
        }
        builder.append("key=").append(key);
        return sign(builder.toString());
    }
}
