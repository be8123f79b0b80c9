/*
 * Lets the user record a start-of-work or end-of-work punch for one loan. loadPunchInfo fetches
 * the current punch state from CASHBACK_CHECK_URL with the pid and loan_id from the intent extras,
 * and showPunchInfo keeps that reply in punchInfo and shows company, time and date. A tap on the
 * morning or evening button sets punchType, then checks punchInfo to decide whether to warn before
 * submitPunch posts to CASHBACK_CHECK_SUBMIT_URL. A successful submit reloads the punch state.
 */
package finance.yimi.com.finance.activity.fanxian;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;

import finance.yimi.com.finance.BasicActivity;
import finance.yimi.com.finance.R;
import finance.yimi.com.finance.config.ApiUrls;
import finance.yimi.com.finance.response.BaseJsonResponseHandler;
import finance.yimi.com.finance.service.LocationHelper;
import finance.yimi.com.finance.utils.CommonUtils;
import finance.yimi.com.finance.utils.DialogUtils;
import finance.yimi.com.finance.utils.VolleyHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FanxianPunchActivity extends BasicActivity implements  View.OnClickListener{

    /**
     * 1 for the morning button, 2 for the evening one. onClick sets it before submitPunch sends it
     * as type.
     */
    private int punchType;
    private String pid ;
    private String loanId;
    /**
     * Last accepted reply from the check request. It stays null until the first one succeeds, and
     * while it is null, taps do nothing.
     */
    private  JSONObject punchInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mine_fanxian_punch_activity);
        initViews();
    }

    @Override
    protected boolean needsLogin() {
        return true;
    }

    private void initViews() {
        setTitle("打卡");
        setDefaultReturn();
        setRight(new ButtonConfig("打卡明细", false, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The detail list opens with no extras.
                startActivityWithExtras(FanxianPunchListActivity.class, null, false);
            }
        }));

        findViewById(R.id.money_morning).setOnClickListener(this);
        findViewById(R.id.money_evening).setOnClickListener(this);

        loadPunchInfo();
    }

    public void loadPunchInfo() {
        // Extras are re-read on each call, including the reload after a successful punch, so every
        // check request names the same loan.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            pid = bundle.getString("pid");
            loanId = bundle.getString("loan_id");
        }
        Response.Listener<JSONObject> listener = VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {

            @Override
            public Context getContext() {
                return FanxianPunchActivity.this;
            }

            @Override
            public void onResult(JSONObject result, int status, int errorLevel) {
                super.onResult(result, status, errorLevel);
                // Only a 200 reply replaces punchInfo; a failed reload keeps the previous state
                // for the next tap.
                if (200 == status) {
                    showPunchInfo(result);
                }
            }
        });

        postRequest(ApiUrls.CASHBACK_CHECK_URL, listener, "pid", pid, "loan_id", loanId);
    }

    @Override
    public void handlerMessage(Message msg) {
        super.handlerMessage(msg);
    }

    private void showPunchInfo(JSONObject info){
        punchInfo = info;

        String company = info.optString("company");
        ((TextView)findViewById(R.id.punch_company_number)).setText(company);

        ((TextView)findViewById(R.id.punch_time)).setText(info.optString("current_time"));
        ((TextView)findViewById(R.id.punch_date)).setText(info.optString("current_date"));
    }

    @Override
    public void onClick(View v) {
        // The first switch only records the punch type, so the second switch can treat both
        // buttons alike. Other views leave punchType unchanged and do nothing.
        switch (v.getId()) {
            case R.id.money_morning:
                punchType = 1;
                break;
            case R.id.money_evening:
                punchType = 2;
                break;
            default:
                break;
        }

        switch (v.getId()) {
            case R.id.money_morning:
            case R.id.money_evening:
                // Nothing to check against until check.json has answered, so the tap is ignored.
                if (punchInfo == null) {
                    break;
                }
                // Missing flags count as 0, meaning no punch recorded yet.
                int upPunch = punchInfo.optInt("have_on_time", 0);
                int downPunch = punchInfo.optInt("have_off_time", 0);

                boolean needAsk = false;
                String timeLabel = "上班";
                if (upPunch == 1) {
                    needAsk = true;
                }
                // For an evening punch, needAsk is overwritten by the off-time flag, so the
                // on-time flag matters only for a morning tap. Example: have_on_time 1 and
                // have_off_time 0 give a dialog for a morning tap but a direct submit for an
                // evening tap.
                if (punchType == 2) {
                    timeLabel = "下班";
                    needAsk = downPunch == 1;
                }

                if (needAsk) {
                    String msg = String.format("今天已经打过%s卡，继续打卡会覆盖之前的%s卡记录哦！", timeLabel, timeLabel);
                    // In this branch, submitPunch runs only from the listener handed to the
                    // dialog.
                    DialogUtils.showCustomDialog(this, null,
                            msg,
                            "我知道了", "继续", null,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    submitPunch();
                                }
                            },
                            null);
                } else {
                    submitPunch();
                }
                break;
            default:
                break;
        }
    }

    void submitPunch() {
        // pid is sent only when non-blank, loan_id is not part of the submit, and the coordinate
        // is whatever string LocationHelper currently returns.
        Map<String, String> params = new HashMap<>();
        if (CommonUtils.isNotBlank(pid)){
            params.put("pid", pid);
        }
        params.put("type", "" +punchType );
        params.put("coordinate", LocationHelper.getInstance().getLocationString());
        Response.Listener<JSONObject> listener = VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {

            @Override
            public Context getContext() {
                return FanxianPunchActivity.this;
            }

            @Override
            public void onResult(JSONObject result, int status, int errorLevel) {
                super.onResult(result, status, errorLevel);
                if (200 == status) {
                    DialogUtils.showToast(FanxianPunchActivity.this, "打卡成功");
                    // Reloading after success replaces punchInfo, so the next tap is checked
                    // against the updated have_on_time and have_off_time flags.
                    loadPunchInfo();
                }
            }
        });
        postRequest(ApiUrls.CASHBACK_CHECK_SUBMIT_URL, listener, params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
