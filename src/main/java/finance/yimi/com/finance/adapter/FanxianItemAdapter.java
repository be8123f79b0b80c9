/*
 * Fills a list with one row per JSON entry, showing its time, company, dispatch name, job and
 * total, plus a stack of sub-rows built from the entry's "flow_list" array. getView inflates a row
 * only when no recycled view is offered, and keeps the row's child views in a holder stored as its
 * tag. It then rebinds every field on each call. The sub-rows are inflated afresh on every bind. A
 * tap on a sub-row's column goes to the hosting FanxianListActivity, which finds the flow entry's
 * JSON text in the tapped view's tag.
 */
package finance.yimi.com.finance.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import finance.yimi.com.finance.R;
import finance.yimi.com.finance.activity.fanxian.FanxianListActivity;
import finance.yimi.com.finance.utils.CommonUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FanxianItemAdapter extends ArrayAdapter<JSONObject> {

    public FanxianItemAdapter(Activity activity,
                              List<JSONObject> fanxianList) {
        super(activity, 0, fanxianList);
        init();
    }

    private void init() {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FanxianViewHolder fanxianViewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.money_fanxian_item, null);

            fanxianViewHolder = new FanxianViewHolder();

            fanxianViewHolder.time = (TextView) convertView.findViewById(R.id.fanxian_item_time);
            fanxianViewHolder.companyName = (TextView) convertView.findViewById(R.id.qiye_name);
            fanxianViewHolder.dispatchName = (TextView) convertView.findViewById(R.id.dispatch_nick);
            fanxianViewHolder.jobName = (TextView) convertView.findViewById(R.id.job_name);
            fanxianViewHolder.totalNumber = (TextView) convertView.findViewById(R.id.fanli_header_number);
            fanxianViewHolder.flowContainer = (LinearLayout) convertView.findViewById(R.id.item_container);

            convertView.setTag(fanxianViewHolder);
        }

        fanxianViewHolder = (FanxianViewHolder) convertView.getTag();
        JSONObject fanxianObject = getItem(position);
        // optString yields an empty string for a missing key, so an entry lacking these fields
        // shows blank text instead of failing.
        fanxianViewHolder.time.setText(fanxianObject.optString("show_time"));
        fanxianViewHolder.companyName.setText(fanxianObject.optString("company_name"));
        // Both branches set the text; otherwise a reused row would keep the previous entry's
        // dispatch name.
        if (CommonUtils.isNotBlank(fanxianObject.optString("dispatch_name"))) {
            fanxianViewHolder.dispatchName.setText(fanxianObject.optString("dispatch_name"));
        } else {
            fanxianViewHolder.dispatchName.setText("");
        }
        fanxianViewHolder.jobName.setText(fanxianObject.optString("job_name"));
        fanxianViewHolder.totalNumber.setText(fanxianObject.optString("total"));
        // optJSONArray gives null if "flow_list" is absent or not an array, and the container then
        // stays empty after the clear below.
        JSONArray flowArray = fanxianObject.optJSONArray("flow_list");
        // Recycled rows still hold the previous entry's flow rows, so these are cleared before
        // rebuilding, also for an entry without flows.
        fanxianViewHolder.flowContainer.removeAllViews();
        if (flowArray != null && flowArray.length() > 0) {
            for (int i = 0, size = flowArray.length(); i < size; i++) {
                final JSONObject flowObject = flowArray.optJSONObject(i);
                LinearLayout flowItem = (LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.money_fanxian_item_sub,null);
                ((TextView)flowItem.findViewById(R.id.item_money)).setText(flowObject.optString("amount"));
                ((TextView)flowItem.findViewById(R.id.item_desc)).setText(flowObject.optString("require"));
                TextView button = null;
                // An advance_status of 3 shows the status in item_button_normal_2. Any other
                // value, including a missing key read as 0, uses item_button_normal_1.
                if(flowObject.optInt("advance_status",0) == 3)
                {
                    button = (TextView)flowItem.findViewById(R.id.item_button_normal_2);
                    button.setText(flowObject.optString("status_content"));
                }
                else
                {
                    button = (TextView)flowItem.findViewById(R.id.item_button_normal_1);
                    button.setText(flowObject.optString("status_content"));
                }
                if(button != null)
                {
                    button.setVisibility(View.VISIBLE);
                    View column = flowItem.findViewById(R.id.item_column);
                    // Each column carries its own flow entry's JSON text as its tag, so the single
                    // listener can tell which flow was tapped. The context must be a
                    // FanxianListActivity, or this cast throws ClassCastException.
                    column.setOnClickListener((FanxianListActivity)getContext());
                    column.setTag(flowObject.toString());
                }
                // The container was emptied first, so index i always appends at the end and the
                // sub-rows follow array order.
                fanxianViewHolder.flowContainer.addView(flowItem, i);
            }
        }

        return convertView;
    }

    private class FanxianViewHolder {

        TextView time;//时间
        TextView companyName;//公司名称
        TextView dispatchName;//派单名称
        TextView jobName;//岗位
        TextView totalNumber;//总计
        LinearLayout flowContainer;//流水区域
    }
}
