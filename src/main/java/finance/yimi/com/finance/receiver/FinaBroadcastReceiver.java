/*
 * Handles app-wide broadcasts by switching on the intent action. A connectivity change calls
 * DeviceInfo. The two login broadcasts show a one-button dialog on the activity at the top of
 * ActivityStack, and on confirm they log out and route to the login or main screen. An opened
 * JPush notification is parsed from its JSON extra and mapped by its action code to a screen.
 * Screen launches from notifications go through the startActivity overloads, which add task flags
 * when the context is not an Activity.
 */
package finance.yimi.com.finance.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import finance.yimi.com.finance.BasicActivity;
import finance.yimi.com.finance.MainActivity;
import finance.yimi.com.finance.account.LoginActivity;
import finance.yimi.com.finance.activity.WebViewActivity;
import finance.yimi.com.finance.activity.fanxian.FanxianListActivity;
import finance.yimi.com.finance.activity.fanxian.FanxianProcessActivity;
import finance.yimi.com.finance.activity.salary.SalaryProcessActivity;
import finance.yimi.com.finance.activity.zhouxin.ZhouxinActivity;
import finance.yimi.com.finance.activity.zhouxin.ZhouxinProcessActivity;
import finance.yimi.com.finance.utils.ActivityStack;
import finance.yimi.com.finance.utils.DeviceInfo;
import finance.yimi.com.finance.utils.DialogUtils;
import finance.yimi.com.finance.utils.UserManager;

import org.json.JSONException;
import org.json.JSONObject;

public class FinaBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle bundle = intent.getExtras();
        if(action.equals("android.net.conn.CONNECTIVITY_CHANGE")){
            // Its return value is not used here.
            DeviceInfo.getNetworkType(context);
        }else if(action.equals("finance.yimi.com.finance.BROADCAST.LOGIN_OTHER")){

            // A dialog needs an Activity window rather than the receiver's context, so the topmost
            // tracked activity hosts it; with none, nothing is shown.
            final Activity currentActivity = ActivityStack.getInstance().getTopActivity();

            if(currentActivity!=null){
                // The context parameter is reassigned later in onReceive, so it is not effectively
                // final and the anonymous listener needs this final copy.
                final Context receiverContext = context;
                DialogUtils.showTitledMessageWithButton(currentActivity, "提示", "您的账号在其他地方登录，如需继续操作，请重新登录。", "确定", new View.OnClickListener(){

                    @Override
                    public void onClick(View arg0) {
                        // Logout runs before the login screen opens, so login starts from a
                        // signed-out state.
                        UserManager.getInstance().logout(receiverContext);
                        try{
                            Intent intent = new Intent();
                            intent.putExtra("flag_return", true);
                            // If LoginActivity is already in the task, CLEAR_TOP removes the
                            // activities above it instead of stacking another copy on top.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.setClass(currentActivity, LoginActivity.class);
                            // REQUEST_REFRESH is the request code the top activity receives in
                            // onActivityResult.
                            currentActivity.startActivityForResult(intent, BasicActivity.REQUEST_REFRESH);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                });

            }
        }else if(action.equals("finance.yimi.com.finance.BROADCAST.LOGIN_DISABLE")){

            final Activity currentActivity = ActivityStack.getInstance().getTopActivity();
            // As for LOGIN_OTHER, the dialog needs an Activity: without one the broadcast is dropped.
            if (currentActivity == null) return;
            final Context receiverContext = context;
            // The dialog text comes from the sender's error_msg extra.
            String intro = intent.getStringExtra("error_msg");
            DialogUtils.showTitledMessageWithButton(currentActivity, "提示", intro, "确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only when refreshLoginState returns false does the click reset the app:
                    // MainActivity is started with the activities above it cleared, then the user
                    // is logged out; when it returns true this listener does nothing more.
                    if(!UserManager.getInstance().refreshLoginState(currentActivity)){
                        Intent intent = new Intent();
                        intent.setClass(currentActivity, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        currentActivity.startActivity(intent);
                        UserManager.getInstance().logout(receiverContext);
                    }
                }
            });
        }
        else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(action)) {//点击
            String extra = bundle.getString("cn.jpush.android.EXTRA");
            JSONObject extrasJson;
            // A missing or unparsable extra becomes an empty object. pushAction is then -1, and the
            // default branch opens nothing.
            if(extra==null){
                extrasJson = new JSONObject();
            }else{
                try {
                    extrasJson = new JSONObject(extra);
                } catch (JSONException e) {
                    e.printStackTrace();
                    extrasJson = new JSONObject();
                }
            }
            // action defaults to -1 and pid to 0, so pid is 0 when missing or not numeric; for
            // example {action: 102, pid: "15"} gives pushAction 102 and pid 15.
            int pushAction = extrasJson.optInt("action", -1);
            int pid = extrasJson.optInt("pid");

            // Using the top activity as the launch context keeps startActivity from adding
            // NEW_TASK and CLEAR_TOP; only with no tracked activity does the receiver context get
            // those flags.
            Activity activity = ActivityStack.getInstance().getTopActivity();
            if (activity != null) {
                context = activity;
            }
            Bundle screenExtras = new Bundle();
            // The raw pid string, empty when absent, is passed as loan_id to every screen that
            // takes screenExtras, even when pid parsed to 0.
            screenExtras.putString("loan_id", extrasJson.optString("pid"));
            switch (pushAction) {
                case 101:
                    Bundle pageExtras = new Bundle();
                    pageExtras.putString(WebViewActivity.EXTRA_TITLE_KEY, "有薪贷");
                    pageExtras.putString(WebViewActivity.EXTRA_URL_KEY, "http://m.sharehost.example/pages/finance/checkLoan.html");
                    startActivity(context, WebViewActivity.class, pageExtras, false);
                    break;
                case 102:
                    //周薪
                    if (pid == 0) {
                        // pid 0 opens the list screen; any other pid opens the process screen,
                        // e.g. pid 15 opens ZhouxinProcessActivity with loan_id "15".
                        startActivity(context, ZhouxinActivity.class, screenExtras);
                    } else {
                        startActivity(context, ZhouxinProcessActivity.class, screenExtras);
                    }
                    break;
                case 103:
                    //返现
                    if (pid == 0) {
                        startActivity(context, FanxianListActivity.class);
                    } else {
                        startActivity(context, FanxianProcessActivity.class, screenExtras);
                    }
                    break;
                case 104:
                    // Action 104 sends the same pid string under both loan_id and pid.
                    screenExtras.putString("pid", extrasJson.optString("pid"));
                    startActivity(context, SalaryProcessActivity.class, screenExtras);
                    break;
                default:
                    break;
            }
        }
    }

    public void startActivity(Context context, Class<?> target, Bundle extras) {
        startActivity(context, target, extras, false);
    }

    public void startActivity(Context context, Class<?> target) {
        startActivity(context, target, null);
    }

    /**
     * The shorter overloads delegate here with finish false; finish only takes effect when it is
     * true and the context is an Activity, and it runs after the new screen is started.
     */
    public void startActivity(Context context, Class<?> target, Bundle bundle, boolean finish) {
        Intent intent = new Intent();
        // Android requires NEW_TASK to start an activity from a non-Activity context such as the
        // receiver's own; CLEAR_TOP is added with it.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        intent.setClass(context, target);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        context.startActivity(intent);
        if (finish && context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

}
