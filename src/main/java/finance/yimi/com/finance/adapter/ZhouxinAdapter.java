/*
 * Lists JSON entries as company header rows when "type" is 1, and otherwise as rows with an
 * amount, an apply time and a status description. Each bind shows one of the layout's two groups
 * and hides the other, so reused rows switch freely between the two kinds. A tapped detail row's
 * tag holds only the entry's "loan_id" string, not the whole JSON text, and the tap goes to the
 * hosting context as a View.OnClickListener.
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

public class ZhouxinAdapter extends ArrayAdapter<JSONObject> {

    public ZhouxinAdapter(Activity activity,
                         List<JSONObject> loanList) {
        super(activity, 0, loanList);
        init();
    }

    private void init() {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ZhouxinViewHolder zhouxinViewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.mine_zhouxin, null);

            zhouxinViewHolder = new ZhouxinViewHolder();
            zhouxinViewHolder.itemName = (TextView) convertView.findViewById(R.id.money_item_name);
            zhouxinViewHolder.amountView = (TextView) convertView.findViewById(R.id.moeney_item_amount);
            zhouxinViewHolder.dateView = (TextView) convertView.findViewById(R.id.moeney_item_date);
            zhouxinViewHolder.reasonView = (TextView) convertView.findViewById(R.id.moeney_item_reason);
            zhouxinViewHolder.group1 = (ViewGroup) convertView.findViewById(R.id.item_group1);
            zhouxinViewHolder.group2 = (ViewGroup) convertView.findViewById(R.id.item_group2);
            convertView.setTag(zhouxinViewHolder);
        }

        zhouxinViewHolder = (ZhouxinViewHolder) convertView.getTag();

        JSONObject loanObject = getItem(position);

        // optInt reads a missing "type" as 0, so such an entry shows as a detail row.
        if (loanObject.optInt("type") == 1) {
            zhouxinViewHolder.itemName.setText(loanObject.optString("company"));
            zhouxinViewHolder.group1.setVisibility(View.VISIBLE);
            zhouxinViewHolder.group2.setVisibility(View.GONE);
        } else {
            zhouxinViewHolder.group1.setVisibility(View.GONE);
            zhouxinViewHolder.group2.setVisibility(View.VISIBLE);
            zhouxinViewHolder.amountView.setText(loanObject.optString("amount"));
            zhouxinViewHolder.dateView.setText(loanObject.optString("apply_time"));
            zhouxinViewHolder.reasonView.setText(loanObject.optString("status_desc"));
            // optString yields an empty string when "loan_id" is missing, so the click handler
            // then receives an empty tag.
            zhouxinViewHolder.group2.setTag(loanObject.optString("loan_id"));
            // The cast throws ClassCastException unless the adapter's context implements
            // View.OnClickListener.
            zhouxinViewHolder.group2.setOnClickListener((View.OnClickListener)getContext());
        }

        return convertView;
    }

    private class ZhouxinViewHolder {
        TextView itemName;
        ViewGroup group1;
        ViewGroup group2;
        TextView amountView;
        TextView dateView;
        TextView reasonView;
    }
}
