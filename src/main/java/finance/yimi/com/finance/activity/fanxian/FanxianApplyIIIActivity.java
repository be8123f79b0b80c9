/*
 * Third step of the early cash-back application: a bank card form with card number, holder name
 * and region. onCreate wires the three fields to a FormValidator that backs the submit button, and
 * then loadCardInfo fills them from the server by loan id. The region's province and city ids are
 * kept in cardAddressView's tag as "provinceId·cityId". Tapping the field opens the region picker
 * with the current ids, and the picker's result rewrites both the tag and the text. Submitting
 * posts the fields, the split ids and the loan id, and after a successful submit the success page
 * opens.
 */
package finance.yimi.com.finance.activity.fanxian;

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
import finance.yimi.com.finance.activity.zhouxin.ZhouxinApplySuccessActivity;
import finance.yimi.com.finance.config.ApiUrls;
import finance.yimi.com.finance.response.BaseJsonResponseHandler;
import finance.yimi.com.finance.validation.FormValidator;
import finance.yimi.com.finance.validation.Validator;
import finance.yimi.com.finance.validation.ValidatorUtils;
import finance.yimi.com.finance.module.City;
import finance.yimi.com.finance.module.Province;
import finance.yimi.com.finance.utils.CommonUtils;
import finance.yimi.com.finance.utils.AppUtils;
import finance.yimi.com.finance.utils.VolleyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FanxianApplyIIIActivity extends BasicActivity implements  View.OnClickListener {
    private int baseCode = resolve(getClass().getSimpleName());
    /**
     * Two request codes follow the class-name base, one for the success page and one for the
     * region picker, so onActivityResult can tell their results apart.
     */
    private final int submitRequestCode = baseCode + 1;
    private final int cityRequestCode = submitRequestCode + 1;
    TextView cardNumberView;
    TextView cardNameView;
    TextView cardAddressView;
    FormValidator formWatcher;
    String loanId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mine_fanxian_apply3_activity);
        initPage();
        cardNumberView = (TextView) findViewById(R.id.card_number);
        cardNameView = (TextView) findViewById(R.id.card_name);
        cardAddressView = (TextView) findViewById(R.id.card_address);
        // The validator is built around submitButton, so the views are looked up before it.
        submitButton = findViewById(R.id.wallet_submit);

        ArrayList<Validator> validators = new ArrayList<>();
        ValidatorUtils.addTextValidator(validators, cardNumberView);
        ValidatorUtils.addTextValidator(validators, cardNameView);
    ValidatorUtils.addTextValidator(validators, cardAddressView);

        // Clicks on submit go to formWatcher, which was given this activity as its listener, and
        // each text change re-runs the checks.
        formWatcher = new FormValidator(submitButton, this, validators);
        cardNumberView.addTextChangedListener(formWatcher);
        cardNameView.addTextChangedListener(formWatcher);
        cardAddressView.addTextChangedListener(formWatcher);
        cardAddressView.setOnClickListener(this);
        submitButton.setOnClickListener(formWatcher);
        if(formWatcher!=null) {
            // Checks the fields once while they are still empty, before any text is typed or
            // loaded.
            formWatcher.revalidate();
        }
        // The loaded values are set with setText, so the text watchers re-check the form when the
        // data arrives.
        loadCardInfo();
    }

    View submitButton;


    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // This handler receives only touches that no view consumed; on a touch down it hides the
        // soft keyboard of the focused field.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            if (this.getCurrentFocus() != null) {
                if (this.getCurrentFocus().getWindowToken() != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
        return super.onTouchEvent(e);
    }

    @Override
    protected void handlerMessage(Message msg) {
        super.handlerMessage(msg);
    }

    @Override
    protected boolean needsLogin() {
        return true;
    }

    private void initPage() {
        setTitle("提前返现");
        setDefaultReturn();
        Bundle data =getIntent().getExtras();
        if(data!=null) {
            // The loan id is sent with both the card info request and the submit.
            loanId = data.getString("loan_id");
        }
    }
    private void loadCardInfo() {
        Response.Listener<JSONObject> listener = VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {
            @Override
            public Context getContext() {
                return FanxianApplyIIIActivity.this;
            }

            @Override
            public void onResult(JSONObject data, int code, int errorLevel) {
                super.onResult(data, code, errorLevel);
                if (200 == code) {
                    // Missing keys become empty text; with no province or city id, the tag is just
                    // "·".
                    cardNumberView.setText(data.optString("bc_number",""));
                    cardNameView.setText(data.optString("user_name",""));
                    // the tag keeps "provinceId·cityId"
                    cardAddressView.setTag(data.optString("bc_province_id","")+"·"+data.optString("bc_city_id",""));
                    cardAddressView.setText(data.optString("bc_address",""));

                }
            }
        });
        postRequest(ApiUrls.getBankcardInfoUrl(), listener, "loan_id", loanId);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.card_address: {
                Bundle b = new Bundle();
                b.putString("title", getString(R.string.mine_info_current_address_set));
                Object tag = cardAddressView.getTag();
                if (tag instanceof String) {
                    // A tag of "·" splits into an empty array because trailing empty strings are
                    // dropped, so the picker opens without current ids; "11·1101" gives two ids.
                    String[] ids = ((String) tag).split("·");
                    if (ids != null && ids.length == 2) {
                        b.putString("current_province_id", ids[0]);
                        b.putString("current_city_id", ids[1]);
                    }
                }

                startActivityForResultWithExtras(ProvinceActivity.class, b, cityRequestCode);
            }
                break;
            case R.id.wallet_submit:
                Map<String, String> formData = new HashMap<>();
                formData.put("user_name",""+cardNameView.getText()) ;
                formData.put("bc_number",""+cardNumberView.getText());

                // The same split is applied on submit: only a tag with two parts adds
                // bc_province_id and bc_city_id, so a form with no region is sent without them.
                String bankAddr = (String) cardAddressView.getTag();
                if (CommonUtils.isNotBlank(bankAddr)) {
                    String[] addrs = bankAddr.split("·");

                    if (addrs.length == 2) {
                        formData.put("bc_province_id", addrs[0]);
                        formData.put("bc_city_id", addrs[1]);

                    }
                }
                submitForm(formData);
                break;
            default:
                break;
        }
    }

    private void submitForm(Map<String, String> formData ) {

        // The loan id is added only when it is present.
        if(CommonUtils.isNotBlank(loanId)) {
            formData.put("loan_id",loanId);
        }
        Response.Listener<JSONObject> listener = VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {
            @Override
            public Context getContext() {
                return FanxianApplyIIIActivity.this;
            }

            @Override
            public void onResult(JSONObject data, int code, int errorLevel) {
                super.onResult(data, code, errorLevel);
                if (200 == code) {
                    // The success page is started for a result so that its RESULT_SUCCESS can be
                    // passed back from this screen.
                    startActivityForResultWithExtras(ZhouxinApplySuccessActivity.class, null, submitRequestCode);

                }
            }
        });

        postRequest(ApiUrls.getSubmitBankcardInfoUrl(), listener, formData);

    }



    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // A RESULT_SUCCESS result from the success page is passed on and this screen finishes. Step II
        // then closes too, because it checks for RESULT_SUCCESS on its own request code.
        if (resultCode == RESULT_SUCCESS) {
            if(requestCode==submitRequestCode ) {
                //返回到主页面刷新数据
                setResult(RESULT_SUCCESS);
                finish();

                return;
            } else if (requestCode == cityRequestCode && data !=null) {
                // The picker must return both a city and a province; if either is missing, the
                // method returns without calling super and the region stays unchanged.
                City city = (City) data.getSerializableExtra("city");
                Province province = (Province) data.getSerializableExtra("province");
                if(city ==null || province ==null) {
                    return;
                }

                // The tag is rewritten in the same "provinceId·cityId" form that onClick later
                // splits.
                cardAddressView.setTag(province.getProvinceID()+"·"+city.getCityID());
                cardAddressView.setText(AppUtils.mergeRegionNames(province.getProvince(), city.getCity()));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
