/*
 * Home tab with three entries. onClick dispatches on the view id. Two entries go through
 * openIfOffered, which sends a JSON request through VolleyHelper and waits for the reply before
 * choosing between two activities. The salary entry opens its list at once, with no check.
 */
package finance.yimi.com.finance.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import finance.yimi.com.finance.BasicActivity;
import finance.yimi.com.finance.R;
import finance.yimi.com.finance.activity.fanxian.FanxianListActivity;
import finance.yimi.com.finance.activity.fanxian.NoFanxianActivity;
import finance.yimi.com.finance.activity.salary.SalaryListActivity;
import finance.yimi.com.finance.activity.zhouxin.NoZhouxinActivity;
import finance.yimi.com.finance.activity.zhouxin.ZhouxinActivity;
import finance.yimi.com.finance.config.ApiUrls;
import finance.yimi.com.finance.response.BaseJsonResponseHandler;
import finance.yimi.com.finance.utils.VolleyHelper;

import org.json.JSONObject;

/**
 * 首页 tab: 周薪, 提前返现 and 我的工资. 周薪 and 提前返现 first ask the server whether the user's
 * employer offers them (is_open 1), and open the function or the screen saying it is not offered.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        view.findViewById(R.id.home_zhouxin).setOnClickListener(this);
        view.findViewById(R.id.home_fanxian).setOnClickListener(this);
        view.findViewById(R.id.home_salary).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home_zhouxin:
                openIfOffered(ApiUrls.SALARY_FUNCTION_CHECK_URL, ZhouxinActivity.class, NoZhouxinActivity.class);
                break;
            case R.id.home_fanxian:
                openIfOffered(ApiUrls.CASHBACK_FUNCTION_CHECK_URL, FanxianListActivity.class, NoFanxianActivity.class);
                break;
            case R.id.home_salary:
                startOtherActivity(SalaryListActivity.class);
                break;
        }
    }

    /**
     * Nothing opens until the response arrives. Nothing opens at all when errorCode is not 200.
     */
    private void openIfOffered(String checkUrl, final Class<?> offered, final Class<?> notOffered) {
        // Held in a final local so the anonymous handler can return it as its context; the cast
        // requires the fragment to be attached to a BasicActivity.
        final BasicActivity host = (BasicActivity) getActivity();
        VolleyHelper.requestJson(host, checkUrl, VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {
            @Override
            public Context getContext() {
                return host;
            }

            @Override
            public void onResult(JSONObject jsonObject, int errorCode, int errorLevel) {
                // The base handler's onResult runs before the branch below.
                super.onResult(jsonObject, errorCode, errorLevel);
                if (200 == errorCode) {
                    // optInt returns 0 when is_open is missing or not a number. So {} opens
                    // notOffered, and only a value of 1 opens offered.
                    startOtherActivity(jsonObject.optInt("is_open") == 1 ? offered : notOffered);
                }
            }
        }));
    }
}
