/*
 * Lists every province from the local FinalDb, hands the tapped one to CityActivity, then passes
 * CityActivity's result back to its own caller. The title and the ids of the current province and
 * city come from optional extras. The province id marks a row in the adapter, and the city id is
 * passed on to CityActivity. onActivityResult closes this page both when a city was chosen and
 * when CityActivity returns RESULT_CANCELED.
 */
package finance.yimi.com.finance.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import finance.yimi.com.finance.BasicActivity;
import finance.yimi.com.finance.R;
import finance.yimi.com.finance.module.Province;
import finance.yimi.com.finance.utils.CommonUtils;
import finance.yimi.com.finance.utils.DBUtils;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

/**
 * 获取地址省份Activity
 */
public class ProvinceActivity extends BasicActivity{

    public static final String EXTRA_TITLE = "title";
    /**
     * 当前省份
     */
    public static final String EXTRA_CURRENT_PROVINCE_ID = "current_province_id";
    /**
     * 当前城市
     */
    public static final String EXTRA_CURRENT_CITY_ID = "current_city_id";

    /**
     * Request code for CityActivity, matched in onActivityResult.
     */
    public static final int REQUEST_CITY = 20000;

    private ListView listView = null;

    private ArrayList<Province> provinces = null;

    private ProvinceAdapter adapter = null;

    private String currentProvinceId = null;
    private String currentCityId = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_activity);
        initList();
    }

    /**
     * 初始化省份list
     */
    private void initList() {
        // With no extras, all three values become an empty string, and a blank title falls back to
        // the select_address string.
        String title = getIntent().getExtras() != null ? getIntent().getExtras()
                .getString(EXTRA_TITLE) : "";
        currentProvinceId = getIntent().getExtras() != null ? getIntent().getExtras().
                getString(EXTRA_CURRENT_PROVINCE_ID) : "";
        currentCityId = getIntent().getExtras() != null ? getIntent().getExtras().
                getString(EXTRA_CURRENT_CITY_ID) : "";
        setTitle(CommonUtils.isNotBlank(title) ? title : getString(R.string.select_address));
        setDefaultReturn();
        listView = (ListView)findViewById(R.id.list);
        FinalDb db = DBUtils.getInstance().getFinalDb(getApplicationContext());
        // 获取省份数据
        provinces = new ArrayList<Province>();
        // Every province row is loaded, in the order findAll returns them.
        provinces.addAll(db.findAll(Province.class));
        adapter = new ProvinceAdapter(this, provinces, currentProvinceId);

        View footer = LayoutInflater.from(this).inflate(R.layout.data_area_view, null);
        View header= LayoutInflater.from(this).inflate(R.layout.data_area_view, null);

        listView = (ListView)findViewById(R.id.list);
        // The header and footer are non-selectable, so only province rows raise item clicks, and
        // their positions are offset by the header count.
        listView.addHeaderView(header, null, false);
        listView.addFooterView(footer, null, false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The header count is subtracted to turn the list position into an adapter index;
                // for example, position 1 becomes index 0.
                Province province = adapter.getItem(position
                        - listView.getHeaderViewsCount());
                Bundle extras = new Bundle();
                // These keys match CityActivity's EXTRA_PROVINCE and EXTRA_CURRENT_CITY_ID. The
                // city id is stored with putSerializable and read there with getString.
                extras.putSerializable("province", province);
                extras.putSerializable(EXTRA_CURRENT_CITY_ID, currentCityId);
                startActivityForResultWithExtras(CityActivity.class, extras, REQUEST_CITY);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is checked before the request code, so a cancelled result from any
        // request closes this page too. CityActivity returns RESULT_CANCELED when the user backs
        // out or when it finishes for lack of a province.
        if( resultCode == RESULT_CANCELED ){
            finish();
        } else if (requestCode == REQUEST_CITY){
            // Forwards CityActivity's intent with "city" and "province" under result code
            // RESULT_SUCCESS.
            setResult(RESULT_SUCCESS, data);
            finish();
        }
    }

    public class ProvinceAdapter extends ArrayAdapter<Province>{

        private String currentProvinceId = null;
        public ProvinceAdapter(Context context, List<Province> objects) {
            super(context, 0, objects);
        }

        /**
         * The given id marks the matching province row; the two-argument constructor leaves it
         * null, so no row is marked.
         */
        public ProvinceAdapter(Context context, List<Province> objects, String selectedProvinceId) {
            super(context, 0, objects);
            this.currentProvinceId = selectedProvinceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_simple_item, null);
                viewHolder.nameText = (TextView)convertView.findViewById(R.id.text);
                viewHolder.selectIcon = (ImageView)convertView.findViewById(R.id.select);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Province province = getItem(position);
            viewHolder.nameText.setText(province.getProvince());

            // A blank id marks no row. Both branches set the visibility because recycled rows keep
            // the state of the province they showed before.
            if(CommonUtils.isNotBlank(currentProvinceId) && currentProvinceId.equals(province.getProvinceID())){
                viewHolder.selectIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.selectIcon.setVisibility(View.GONE);
            }
            return convertView;
        }

        class ViewHolder{
            private TextView nameText;
            private ImageView selectIcon;
        }
    }
}
