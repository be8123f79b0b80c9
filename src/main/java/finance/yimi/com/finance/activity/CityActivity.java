/*
 * Lists the cities of one province, read from the local FinalDb table, and returns the city the
 * user taps. The province arrives as a serializable extra, together with an optional id of the
 * current city, which the adapter marks with a select icon. With no extras or no province the page
 * finishes without setting a result. A tap sets the chosen city and its province as the result and
 * closes the page.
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
import finance.yimi.com.finance.module.City;
import finance.yimi.com.finance.module.Province;
import finance.yimi.com.finance.utils.CommonUtils;
import finance.yimi.com.finance.utils.DBUtils;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

/**
 * 数据地区Activity
 */
public class CityActivity extends BasicActivity{
    /**
     * Must match the "province" key that ProvinceActivity puts in its extras.
     */
    public static final String EXTRA_PROVINCE = "province";
    public static final String EXTRA_CURRENT_CITY_ID = "current_city_id";
    private ListView listView = null;
    /**
     * 国家省份
     */
    private Province province = null;
    /**
     * 国家省份城市集合
     */
    private ArrayList<City> cities = null;
    /**
     * 获取城市数据adapter适配器
     */
    private CityAdapter adapter = null;
    private String currentCityId = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_activity);
        initList();
    }

    /**
     * 初始化城市数据list
     */
    private void initList() {
       // Finishing here sets no result, so the caller receives RESULT_CANCELED.
       if(getIntent().getExtras() == null){
           finish();
       }else{
           province = (Province)getIntent().getExtras().getSerializable(EXTRA_PROVINCE);
           currentCityId = getIntent().getExtras().getString(EXTRA_CURRENT_CITY_ID);
           if(province == null){
               finish();
           }else{
               setTitle(province.getProvince());
               setDefaultReturn();
               listView = (ListView)findViewById(R.id.list);
               FinalDb db = DBUtils.getInstance().getFinalDb(getApplicationContext());
               // 获取城市数据
               cities = new ArrayList<City>();
               // Selects rows whose father column equals the province id as text; for example, id
               // 11 gives "father = '11'". Single quotes in the id are doubled so the value stays
               // inside the quoted literal.
               cities.addAll(db.findAllByWhere(City.class, "father = '"
                       + String.valueOf(province.getProvinceID()).replace("'", "''") + "'"));
               adapter = new CityAdapter(this, cities, currentCityId);

               View footer = LayoutInflater.from(this).inflate(R.layout.data_area_view, null);
               View header= LayoutInflater.from(this).inflate(R.layout.data_area_view, null);
               listView = (ListView)findViewById(R.id.list);
               // The header and footer are added as non-selectable, so item clicks come only from
               // city rows, but their positions are shifted by the header count.
               listView.addHeaderView(header, null, false);
               listView.addFooterView(footer, null, false);
               listView.setAdapter(adapter);
               listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                   @Override
                   public void onItemClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                       // The position includes the header. For example, the first city is position
                       // 1, and 1 minus one header gives adapter index 0.
                       City city = adapter.getItem(position
                               - listView.getHeaderViewsCount());
                       // The result holds "city" and "province" with result code RESULT_SUCCESS.
                       // ProvinceActivity passes this intent on unchanged.
                       Intent intent = new Intent();
                       intent.putExtra("city", city);
                       intent.putExtra("province", province);
                       setResult(RESULT_SUCCESS, intent);
                       finish();
                   }
               });
           }
       }
    }

    public class CityAdapter extends ArrayAdapter<City>{
        private String currentCityId = null;

        /**
         * Resource 0 is passed because getView inflates its own row layout. This constructor
         * leaves currentCityId null, so no row is marked.
         */
        public CityAdapter(Context context, List<City> objects) {
            super(context, 0, objects);
        }

        public CityAdapter(Context context, List<City> objects, String selectionCurrentCityId) {
            super(context, 0, objects);
            currentCityId = selectionCurrentCityId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;

            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_simple_item, null);
                viewHolder.nameText = (TextView)convertView.findViewById(R.id.text);
                viewHolder.selectIcon = (ImageView)convertView.findViewById(R.id.select);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            City city = getItem(position);
            // Rows are reused through the ViewHolder, so the name and the icon visibility are set
            // again on every call.
            viewHolder.nameText.setText(city.getCity());

            // A blank current id marks no row. Both branches set the visibility because a recycled
            // row keeps the state of the city it showed before.
            if(CommonUtils.isNotBlank(currentCityId) && currentCityId.equals(city.getCityID())){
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
