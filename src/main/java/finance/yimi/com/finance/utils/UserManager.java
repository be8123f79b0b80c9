package finance.yimi.com.finance.utils;

import android.app.Activity;
import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import finance.yimi.com.finance.config.ApiUrls;
import finance.yimi.com.finance.config.AppConstants;
import finance.yimi.com.finance.module.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 当前用户: kept as JSON under AppConstants.KEY_USER in the app settings, so it survives restarts.
 * getUser is null while logged out.
 */
public class UserManager {

    private static UserManager instance = null;

    private UserManager() {
    }

    public static synchronized UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    public User getUser(Context context) {
        String json = SettingsStore.getInstance(context).getString(AppConstants.KEY_USER, null);
        if (CommonUtils.isBlank(json)) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            User user = new User();
            user.setAccount(object.optString("account", null));
            user.setUserName(object.optString("userName", null));
            user.setUserId(object.optString("userId", null));
            user.setPassword(object.optString("password", null));
            user.setUserToken(object.optString("userToken", null));
            user.setAvatar(object.optString("avatar", null));
            return user;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void saveUser(Context context, User user) {
        JSONObject object = new JSONObject();
        try {
            object.put("account", user.getAccount());
            object.put("userName", user.getUserName());
            object.put("userId", user.getUserId());
            object.put("password", user.getPassword());
            object.put("userToken", user.getUserToken());
            object.put("avatar", user.getAvatar());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SettingsStore.getInstance(context).putString(AppConstants.KEY_USER, object.toString());
    }

    public void removeUser(Context context) {
        SettingsStore.getInstance(context).remove(AppConstants.KEY_USER);
    }

    /**
     * Ends the session on this device: the stored user is forgotten.
     */
    public void logout(Context context) {
        removeUser(context);
    }

    /**
     * The user_token of the stored user, or null when nobody is logged in.
     */
    public String getSession(Context context) {
        User user = getUser(context);
        if (user == null || CommonUtils.isBlank(user.getUserToken())) {
            return null;
        }
        return user.getUserToken();
    }

    /**
     * Gets a new session for the stored user after the server gave up the old one: logs in again
     * with the stored mobile and password and stores what login.json returns. Refused credentials
     * forget the user. The callback gets the refreshed user, or null when no session was obtained.
     */
    public void refreshUser(final Context context, final UserCallback callback) {
        final User user = getUser(context);
        if (user == null || CommonUtils.isBlank(user.getPassword())) {
            callback.process(null);
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("account", user.getUserName());
        params.put("password", user.getPassword());
        params.put("device_token", HeaderUtils.getDeviceToken(context));
        VolleyHelper.requestJson(context, ApiUrls.LOGIN_URL, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.optInt("error_code", 200) == 200) {
                    user.setAccount(response.optString("account"));
                    user.setUserName(response.optString("mobile"));
                    user.setUserId(response.optString("user_id"));
                    user.setUserToken(response.optString("user_token"));
                    user.setAvatar(response.optString("avatar"));
                    saveUser(context, user);
                    callback.process(user);
                } else {
                    removeUser(context);
                    callback.process(null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                callback.process(null);
            }
        }, params);
    }

    /**
     * Starts refreshing the session (see refreshUser) and returns true when the stored user can log
     * in again; false when there is nobody to log in.
     */
    public boolean refreshLoginState(Activity activity) {
        User user = getUser(activity);
        if (user == null || CommonUtils.isBlank(user.getPassword())) {
            return false;
        }
        refreshUser(activity, new UserCallback() {
            @Override
            public void process(User user) {
            }
        });
        return true;
    }

    /**
     * Asks the server (login_status.json) whether the stored session is still valid. The callback
     * gets the stored user when it is, and null when nobody is logged in, the server answers
     * another code, or the status is "ng1"/"ng2". When the server cannot be reached the stored
     * session is kept.
     */
    public static void checkServerSession(Context context, final UserCallback callback) {
        final User user = getInstance().getUser(context);
        if (getInstance().getSession(context) == null) {
            callback.process(null);
            return;
        }
        VolleyHelper.requestJson(context, ApiUrls.LOGIN_STATUS_URL, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String status = response.optString("result");
                boolean valid = response.optInt("error_code", 200) == 200
                        && !"ng1".equals(status) && !"ng2".equals(status);
                callback.process(valid ? user : null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                callback.process(user);
            }
        });
    }
}
