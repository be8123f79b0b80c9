/*
 * Binds JSON message entries to rows that show a time, a type icon, a label, a state line and the
 * content. Each row is inflated once, and its views are cached in a holder kept as the row's tag.
 * Every bind resets the icon and the three texts before filling them, so reused rows carry nothing
 * over from earlier messages. The content view holds the message's JSON text as its tag and sends
 * taps to the hosting MessageListActivity.
 */
package finance.yimi.com.finance.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import finance.yimi.com.finance.R;
import finance.yimi.com.finance.activity.message.MessageListActivity;
import finance.yimi.com.finance.utils.CommonUtils;

import java.util.List;

import org.json.JSONObject;

public class MessageListAdapter extends ArrayAdapter<JSONObject> {

    public MessageListAdapter(Activity activity,
                              List<JSONObject> messages) {
        super(activity, 0, messages);
        init();
    }

    private void init() {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageViewHolder messageViewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.message_list_item, null);

            messageViewHolder = new MessageViewHolder();
            messageViewHolder.timeView = (TextView)convertView.findViewById(R.id.show_item_time);
            messageViewHolder.iconView = (ImageView)convertView.findViewById(R.id.message_icon);
            messageViewHolder.labelView = (TextView)convertView.findViewById(R.id.message_label);
            messageViewHolder.stateView = (TextView)convertView.findViewById(R.id.message_state);
            messageViewHolder.contentView = (TextView)convertView.findViewById(R.id.message_content);

            convertView.setTag(messageViewHolder);
        }

        messageViewHolder = (MessageViewHolder) convertView.getTag();
        JSONObject messageObject = getItem(position);

        messageViewHolder.timeView.setText(messageObject.optString("show_time"));
        // optInt reads a missing or non-numeric "type" as 0, so such messages fall through to the
        // last branch.
        int type = messageObject.optInt("type");
        // Types 2 and 3 share the same icon; any other type shows none, as a new row does.
        if (type == 1) {
            messageViewHolder.iconView.setImageResource(R.mipmap.jie);
        } else if (type == 2) {
            messageViewHolder.iconView.setImageResource(R.mipmap.zhuan);
        } else if (type == 3) {
            messageViewHolder.iconView.setImageResource(R.mipmap.zhuan);
        } else if (type == 4) {
            messageViewHolder.iconView.setImageResource(R.mipmap.cha);
        } else {
            messageViewHolder.iconView.setImageDrawable(null);
        }
        // A recycled row still holds the texts of the message it showed before: blank fields clear them.
        messageViewHolder.stateView.setText("");
        messageViewHolder.contentView.setText("");
        messageViewHolder.labelView.setText("");
        // A blank or missing subintro leaves the state view empty after the reset above. The same
        // holds for content and type_content below.
        if (CommonUtils.isNotBlank(messageObject.optString("subintro"))) {
            messageViewHolder.stateView.setText(messageObject.optString("subintro"));
        }

        if (CommonUtils.isNotBlank(messageObject.optString("content"))) {
            messageViewHolder.contentView.setText(messageObject.optString("content"));
        }

        if (CommonUtils.isNotBlank(messageObject.optString("type_content"))) {
            messageViewHolder.labelView.setText(messageObject.optString("type_content"));
        }

        // The tag and listener are set on every bind, not only at inflation, so a reused row
        // always points at the message it now shows. The context must be a MessageListActivity, or
        // the cast throws ClassCastException.
        messageViewHolder.contentView.setTag(messageObject.toString());
        messageViewHolder.contentView.setOnClickListener((MessageListActivity)getContext());
        return convertView;
    }

    /**
     * Caches the five child views found at inflation, so rebinding a reused row needs no new
     * lookups.
     */
    private class MessageViewHolder {
        TextView timeView;
        ImageView iconView;
        TextView labelView;
        TextView stateView;
        TextView contentView;
    }
}
