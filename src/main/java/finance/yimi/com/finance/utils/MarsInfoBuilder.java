/*
 * Builds request strings from the logged-in user. Each string carries a JSON object signed by
 * SignUtils.sign with SIGN_KEY and encoded in Base64. buildMarsInfo returns "marsInfo=<base64>",
 * and buildPayParams adds "&orderInfo=<base64>" for an order of type PAY. Both return "" when
 * UserManager has no user.
 */
package finance.yimi.com.finance.utils;

import android.content.Context;
import android.util.Base64;

import finance.yimi.com.finance.crypto.SignUtils;
import finance.yimi.com.finance.module.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MarsInfoBuilder {
	
	public static String CHANNEL  = "YOUR_CHANNEL";
	public static String SIGN_KEY = "YOUR_SIGN_KEY";
	
	@SuppressWarnings("unused")
	public static String buildPayParams(Context context, String orderId, String ammount) {
		JSONObject object = new JSONObject();
		User user = UserManager.getInstance().getUser(context);
		String payParams = "";
		if (user != null) {
			try {
				String phoneNumber = user.getUserName(),userId = user.getUserId();
				
				Map<String, String> marsMap = new HashMap<String, String>();
				marsMap.put("channel", CHANNEL);
				marsMap.put("phoneNumber",phoneNumber);
				marsMap.put("userId",userId);
				// The signed map holds the same three fields that are put into the JSON, and the
				// lowercased signature goes with them under "sign".
				String marsSign = SignUtils.sign(marsMap, SIGN_KEY).toLowerCase();
				
				object.put("channel", CHANNEL);
				object.put("phoneNumber", phoneNumber);
				object.put("userId", userId);
				object.put("sign", marsSign);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Base64.DEFAULT wraps its output every 76 characters and ends it with a newline;
			// getBytes uses the default charset.
			String marsInfo = Base64.encodeToString(object.toString().getBytes(), Base64.DEFAULT);
			
			JSONObject orderObject = new JSONObject();
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("amount", ammount);
				map.put("orderId", orderId);
				map.put("orderType", "PAY");
				// The amount string is passed on unchanged under "amount". This signature travels
				// under "orderSign", whereas marsInfo uses "sign".
				String orderSign = SignUtils.sign(map, SIGN_KEY).toLowerCase();
				
				orderObject.put("orderId", orderId);
				orderObject.put("orderType", "PAY");
				orderObject.put("amount", ammount);
				orderObject.put("orderSign", orderSign);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String orderInfo = Base64.encodeToString(orderObject.toString().getBytes(), Base64.DEFAULT);
			payParams = "marsInfo=" + marsInfo + "&orderInfo=" + orderInfo;
		}
		return payParams;
	}
	
	public static String buildMarsInfo(Context context) {
		JSONObject object = new JSONObject();
		User user = UserManager.getInstance().getUser(context);
		String marsInfo = "";
		if (user != null) {
			try {
				String phoneNumber = user.getUserName(),userId = user.getUserId();
				
				Map<String, String> marsMap = new HashMap<String, String>();
				marsMap.put("channel", CHANNEL);
				marsMap.put("phoneNumber",phoneNumber);
				marsMap.put("userId",userId);
				String marsSign = SignUtils.sign(marsMap, SIGN_KEY).toLowerCase();
				
				object.put("channel", CHANNEL);
				object.put("phoneNumber", phoneNumber);
				object.put("userId", userId);
				object.put("sign", marsSign);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			marsInfo = "marsInfo=" + Base64.encodeToString(object.toString().getBytes(), Base64.DEFAULT);
		}
		return marsInfo;
	}
	

}
