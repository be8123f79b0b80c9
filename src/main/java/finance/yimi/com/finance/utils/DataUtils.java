/*
 * Static helpers that turn a JSON array into a list, parse and format floats, and map full-width
 * characters to half-width ones; they share no state.
 */
package finance.yimi.com.finance.utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  数据转换工具
 */
 public abstract class DataUtils {

    /**
     * 将jsonarray转为jsonobject集合
     * @param jsonArray
     * @return
     */
    public static List<JSONObject> toJsonObjectList(JSONArray jsonArray){
        if(jsonArray==null||jsonArray.length()==0){
            return new ArrayList<JSONObject>(0);//长度为0的返回
        }
        List<JSONObject> jsonObjectList=new ArrayList<JSONObject>();
        for(int i=0;i<jsonArray.length();i++){
            // optJSONObject yields null for entries that are not objects, so the list keeps the
            // array's length but may contain nulls.
            JSONObject jsonObject =jsonArray.optJSONObject(i) ;
            jsonObjectList.add(jsonObject);
        }
        return jsonObjectList;
    }

    /**
     * 将string转为float
     * @param input
     * @return
     */
    public static Float parseFloatSafe(String input){
        float f=0.0f;
        try{
            f = Float.parseFloat(input);
        }catch(Exception e){}
        return f;
    }

    // 保留2位小数点
    public static String formatTwoDecimals(float f) {
        // Uses the default locale, so grouping and separators vary: 1234.5 becomes "1,234.50"
        // under an English locale.
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(2);
        return nf.format(f);
    }

    // 全角转半角
    public static String toHalfWidth(String QJstr) {
        if (QJstr == null)
            return null;
        char[] chr = QJstr.toCharArray();
        for (int i = 0; i < chr.length; i++) {
            if (chr[i] == 12288) {
                chr[i] = (char) 32;
            } else if (chr[i] > 65280 && chr[i] < 65375) {
                // Example: 65281 - 65248 = 33, so the range 65281..65374 lands on 33..126, while
                // 12288 above becomes 32.
                chr[i] -= 65248;
            }
        }
        return new String(chr);
    }
}
