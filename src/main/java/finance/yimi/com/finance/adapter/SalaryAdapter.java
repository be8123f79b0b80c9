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

/**
 * Mixed list of company headers (type 1) and per-month salary rows.
 */
public class SalaryAdapter extends ArrayAdapter<JSONObject> {

    public SalaryAdapter(Activity activity,
                              List<JSONObject> loanList) {
        super(activity, 0, loanList);
        init();
    }

    private void init() {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SalaryViewHolder moneyPunchViewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.mine_salary, null);

            moneyPunchViewHolder = new SalaryViewHolder();
            moneyPunchViewHolder.itemName = (TextView) convertView.findViewById(R.id.money_item_name);
            moneyPunchViewHolder.labelView = (TextView) convertView.findViewById(R.id.moeney_item_label);
            moneyPunchViewHolder.valueView = (TextView)convertView.findViewById(R.id.moeney_item_value);
            moneyPunchViewHolder.group1 = (ViewGroup) convertView.findViewById(R.id.item_group1);
            moneyPunchViewHolder.group2 = (ViewGroup) convertView.findViewById(R.id.item_group2);

            convertView.setTag(moneyPunchViewHolder);
        }

        moneyPunchViewHolder = (SalaryViewHolder) convertView.getTag();

        JSONObject loanObject = getItem(position);

        // A missing "type" reads as 0 and renders as a salary row.
        if (loanObject.optInt("type") == 1) {
            moneyPunchViewHolder.itemName.setText(loanObject.optString("company"));
            // Visibility is set on both groups every time because recycled views may come from the
            // other row kind.
            moneyPunchViewHolder.group1.setVisibility(View.VISIBLE);
            moneyPunchViewHolder.group2.setVisibility(View.GONE);
        } else {
            moneyPunchViewHolder.group1.setVisibility(View.GONE);
            moneyPunchViewHolder.group2.setVisibility(View.VISIBLE);
            moneyPunchViewHolder.labelView.setText(loanObject.optString("month"));
            moneyPunchViewHolder.valueView.setText(loanObject.optString("amount"));
            // The whole item's JSON text is the tag the click handler receives.
            moneyPunchViewHolder.group2.setTag(loanObject.toString());
            // Requires a context that implements View.OnClickListener, or the cast throws.
            moneyPunchViewHolder.group2.setOnClickListener((View.OnClickListener)getContext());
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
