/*
 * Second step of the flow: collects the bank card number, holder name and region, fills them from
 * the server by loan_id, and submits them. The address view keeps the province and city ids in its
 * tag as "province·city". That tag is set from the server response or from the ProvinceActivity
 * result, and split again on click and on submit. Three text validators and formController decide
 * whether submit is active. A code 200 answer opens the success page, and its RESULT_SUCCESS is
 * passed back up.
 */
package finance.yimi.com.finance.activity.zhouxin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.android.volley.Response;

import finance.yimi.com.finance.BasicActivity;
import finance.yimi.com.finance.R;
import finance.yimi.com.finance.activity.ProvinceActivity;
import finance.yimi.com.finance.config.ApiUrls;
import finance.yimi.com.finance.validation.FormValidator;
import finance.yimi.com.finance.validation.ValidatorUtils;
import finance.yimi.com.finance.validation.Validator;
import finance.yimi.com.finance.module.City;
import finance.yimi.com.finance.module.Province;
import finance.yimi.com.finance.utils.CommonUtils;
import finance.yimi.com.finance.utils.AppUtils;
import finance.yimi.com.finance.utils.VolleyHelper;
import finance.yimi.com.finance.response.BaseJsonResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ZhouxinApplyIIActivity extends BasicActivity implements View.OnClickListener {

    /**
     * The success page uses the code one above the base from resolve, and the address picker the
     * one above that; onActivityResult tells the two apart by these values.
     */
    private int baseRequestCode = resolve(getClass().getSimpleName());
    private final int successRequestCode = baseRequestCode + 1;
    private final int addressRequestCode = successRequestCode + 1;
    String loanId;

    View submitButton;
    FormValidator formController;
    TextView cardNumberView;
    TextView cardNameView;
    TextView cardAddressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mine_zhouxin_apply2_activity);
        initialize();
        cardNumberView = (TextView) findViewById(R.id.card_number);
        cardNameView = (TextView) findViewById(R.id.card_name);
        cardAddressView = (TextView) findViewById(R.id.card_address);
        submitButton = findViewById(R.id.wallet_submit);
        // Each view must hold text. formController watches all three views' text changes, and
        // revalidate runs once here, before any data loads.
        ArrayList<Validator> validators = new ArrayList<>();
        ValidatorUtils.addTextValidator(validators, cardNumberView);
        ValidatorUtils.addTextValidator(validators, cardNameView);
        ValidatorUtils.addTextValidator(validators, cardAddressView);
        formController = new FormValidator(submitButton, this, validators);
        cardNumberView.addTextChangedListener(formController);
        cardNameView.addTextChangedListener(formController);
        cardAddressView.addTextChangedListener(formController);
        // Taps on the address open the province picker through onClick.
        cardAddressView.setOnClickListener(this);
        submitButton.setOnClickListener(formController);
        if (formController != null) {
            formController.revalidate();
        }
        loadCardInfo();
    }

    /**
     * A touch down that reaches the activity itself closes the soft keyboard for whichever view
     * has focus.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // 隐藏键盘
            if (getCurrentFocus() != null
                    && getCurrentFocus().getWindowToken() != null) {
                InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(
                        getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void handlerMessage(Message msg) {
        super.handlerMessage(msg);
    }

    @Override
    protected boolean needsLogin() {
        return true;
    }

    private void initialize() {
        setTitle("周薪");
        setDefaultReturn();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            loanId = extras.getString("loan_id");
        }
    }

    /**
     * Fills the three views on code 200, with missing fields becoming empty strings. The tag keeps
     * the ids, while the text shows the server's address string.
     */
    private void loadCardInfo() {
        postRequest(ApiUrls.getBankcardInfoUrl(), VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {
            @Override
            public Context getContext() {
                return ZhouxinApplyIIActivity.this;
            }

            @Override
            public void onResult(JSONObject response, int code, int errorLevel) {
                super.onResult(response, code, errorLevel);
                switch (code) {
                    case 200:
                        cardNumberView.setText(response.optString("bc_number", ""));
                        cardNameView.setText(response.optString("user_name", ""));
                        String province = response.optString("bc_province_id", "");
                        String city = response.optString("bc_city_id", "");
                        // If both ids are missing the tag is just "·", which Java's split turns
                        // into no parts, so neither click nor submit passes ids.
                        cardAddressView.setTag(province + "·" + city);
                        cardAddressView.setText(response.optString("bc_address", ""));
                        break;
                }
            }
        }), "loan_id", loanId);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.card_address:
                Bundle bundle = new Bundle();
                bundle.putString("title", getString(R.string.mine_info_current_address_set));
                // The tag is split back into ids to preselect them in the picker; for example
                // "11·1101" gives ["11", "1101"]. A tag that yields anything but two parts, such
                // as "11·", which splits to ["11"], passes no ids.
                Object object = cardAddressView.getTag();
                if (object instanceof String) {
                    String tag = (String) object;
                    String[] ids = tag.split("·");
                    if (ids != null && ids.length == 2) {
                        bundle.putString("current_province_id", ids[0]);
                        bundle.putString("current_city_id", ids[1]);
                    }
                }
                startActivityForResultWithExtras(ProvinceActivity.class, bundle, addressRequestCode);
                break;
            case R.id.wallet_submit:
                Map<String, String> params = new HashMap<>();
                params.put("user_name", "" + cardNameView.getText());
                params.put("bc_number", "" + cardNumberView.getText());
                // Fields are sent as the views' current text; region ids go only when the tag
                // splits into exactly two parts.
                String tag = (String) cardAddressView.getTag();
                if (CommonUtils.isNotBlank(tag)) {
                    String[] ids = tag.split("·");
                    if (ids.length == 2) {
                        params.put("bc_province_id", ids[0]);
                        params.put("bc_city_id", ids[1]);
                    }
                }
                submitCardInfo(params);
                break;
        }
    }

    /**
     * loan_id is added only when it is not blank. On code 200 the success page is started with
     * successRequestCode.
     */
    private void submitCardInfo(Map<String, String> params) {
        if (CommonUtils.isNotBlank(loanId)) {
            params.put("loan_id", loanId);
        }
        Response.Listener<JSONObject> listener = VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {
            @Override
            public Context getContext() {
                return ZhouxinApplyIIActivity.this;
            }

            @Override
            public void onResult(JSONObject response, int code, int errorLevel) {
                super.onResult(response, code, errorLevel);
                if (200 == code) {
                    startActivityForResultWithExtras(ZhouxinApplySuccessActivity.class, null, successRequestCode);
                }
            }
        });
        postRequest(ApiUrls.getSubmitBankcardInfoUrl(), listener, params);
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        // RESULT_SUCCESS marks the flow as finished. From the success page it is passed up, and from the
        // address picker it carries the chosen region.
        if (resultCode == RESULT_SUCCESS) {
            if (reqCode == successRequestCode) {
                setResult(RESULT_SUCCESS);
                finish();
                return;
            } else if (reqCode == addressRequestCode && data != null) {
                City city = (City) data.getSerializableExtra("city");
                Province province = (Province) data.getSerializableExtra("province");
                if (city == null || province == null) {
                    return;
                }
                cardAddressView.setTag(province.getProvinceID() + "·" + city.getCityID());
                cardAddressView.setText(AppUtils.mergeRegionNames(province.getProvince(), city.getCity()));
            }
        }
        super.onActivityResult(reqCode, resultCode, data);
    }

}
