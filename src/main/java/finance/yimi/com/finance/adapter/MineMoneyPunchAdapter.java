/*
 * Shows a list that mixes two kinds of JSON entries. Entries with "type" 1 are group headers
 * showing a company name, and all others are records showing a date, a time and an address. Both
 * kinds share one row layout, and each bind shows one of its two groups and hides the other, so
 * any reused row can serve either kind. Taps on a record go to the hosting context, which must
 * implement View.OnClickListener and gets the record's JSON text from the tapped view's tag.
 */
package finance.yimi.com.finance.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import finance.yimi.com.finance.R;

import java.util.List;

import org.json.JSONObject;

public class MineMoneyPunchAdapter extends ArrayAdapter<JSONObject> {

    public MineMoneyPunchAdapter(Activity activity,
                                 List<JSONObject> records) {
        super(activity, 0, records);
        init();
    }

    private void init() {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MineMoneyPunchViewHolder moneyPunchViewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.mine_money_punch2, null);

            moneyPunchViewHolder = new MineMoneyPunchViewHolder();
            moneyPunchViewHolder.itemName = (TextView) convertView.findViewById(R.id.money_item_name);
            moneyPunchViewHolder.dateView = (TextView) convertView.findViewById(R.id.moeney_item_amount);
            moneyPunchViewHolder.timeView = (TextView) convertView.findViewById(R.id.moeney_item_reason);
            moneyPunchViewHolder.address = (TextView) convertView.findViewById(R.id.moeney_item_address);
            moneyPunchViewHolder.group1 = (ViewGroup) convertView.findViewById(R.id.item_group1);
            moneyPunchViewHolder.group2 = (ViewGroup) convertView.findViewById(R.id.item_group2);
            convertView.setTag(moneyPunchViewHolder);
        }

        moneyPunchViewHolder = (MineMoneyPunchViewHolder) convertView.getTag();
        JSONObject recordObject = getItem(position);
        // optInt gives 0 for a missing "type", so an entry without it is drawn as a record.
        if (recordObject.optInt("type") == 1) {        //分组名称
            moneyPunchViewHolder.itemName.setText(recordObject.optString("company"));
            moneyPunchViewHolder.group1.setVisibility(View.VISIBLE);
            moneyPunchViewHolder.group2.setVisibility(View.GONE);
        } else {
            moneyPunchViewHolder.group1.setVisibility(View.GONE);
            moneyPunchViewHolder.group2.setVisibility(View.VISIBLE);
            moneyPunchViewHolder.dateView.setText(recordObject.optString("check_date"));    //考勤日期
            moneyPunchViewHolder.timeView.setText(recordObject.optString("check_time"));    //考勤时间
            moneyPunchViewHolder.address.setText(recordObject.optString("check_address"));  //考勤地址
            // The record's JSON text replaces whatever tag a reused row held. A header row hides
            // group2, so its stale tag cannot be tapped.
            moneyPunchViewHolder.group2.setTag(recordObject.toString());
            moneyPunchViewHolder.group2.setOnClickListener((View.OnClickListener) getContext());
        }
        return convertView;
    }

    private class MineMoneyPunchViewHolder {
        TextView itemName;
        ViewGroup group1;
        ViewGroup group2;
        TextView dateView;
        TextView timeView;
        TextView address;   //对应打卡记录的3个属性
    }
}
