/*
 * Displays JSON entries as company header rows when "type" is 1, and as month-and-amount rows for
 * every other type. Both use two groups of one shared layout, and each bind shows exactly one of
 * them. Views are cached in a holder on the row's tag. Taps on an amount row reach the hosting
 * context, which must implement View.OnClickListener, and the entry's JSON text travels with them
 * as the tapped view's tag.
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

public class SalaryAdapter extends ArrayAdapter<JSONObject> {

    public SalaryAdapter(Activity activity,
                              List<JSONObject> salaries) {
        super(activity, 0, salaries);
        init();
    }

    private void init() {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SalaryViewHolder salaryViewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.mine_salary, null);

            salaryViewHolder = new SalaryViewHolder();
            salaryViewHolder.itemName = (TextView) convertView.findViewById(R.id.money_item_name);
            salaryViewHolder.labelView = (TextView) convertView.findViewById(R.id.moeney_item_label);
            salaryViewHolder.valueView = (TextView)convertView.findViewById(R.id.moeney_item_value);
            salaryViewHolder.group1 = (ViewGroup) convertView.findViewById(R.id.item_group1);
            salaryViewHolder.group2 = (ViewGroup) convertView.findViewById(R.id.item_group2);

            convertView.setTag(salaryViewHolder);
        }

        salaryViewHolder = (SalaryViewHolder) convertView.getTag();

        JSONObject salaryObject = getItem(position);

        // optInt reads a missing "type" as 0, which gives an amount row. A header sets only the
        // name, since the amount group is hidden.
        if (salaryObject.optInt("type") == 1) {
            salaryViewHolder.itemName.setText(salaryObject.optString("company"));
            salaryViewHolder.group1.setVisibility(View.VISIBLE);
            salaryViewHolder.group2.setVisibility(View.GONE);
        } else {
            salaryViewHolder.group1.setVisibility(View.GONE);
            salaryViewHolder.group2.setVisibility(View.VISIBLE);
            salaryViewHolder.labelView.setText(salaryObject.optString("month"));
            salaryViewHolder.valueView.setText(salaryObject.optString("amount"));
            // The tag and listener are set again on each bind, so a reused row always refers to
            // the entry it now shows.
            salaryViewHolder.group2.setTag(salaryObject.toString());
            salaryViewHolder.group2.setOnClickListener((View.OnClickListener)getContext());
        }

        return convertView;
    }

    private class SalaryViewHolder {
        TextView itemName;
        ViewGroup group1;
        ViewGroup group2;
        TextView labelView;
        TextView valueView;
    }
}
