/*
 * Builds and shows a full-screen popup menu. show inflates the popup layout and adds one row per
 * MenuItem, with a 1px separator between rows. It wires the background, the cancel row and every
 * item row to dismiss the window. An item click dismisses first and then passes the row view and
 * its MenuItem to the ItemClickListener. Any dismissal reaches the DismissCallback through the
 * window's dismiss listener. Each show creates a new PopupWindow and closes a previous one still
 * showing. Listeners are read when events happen, so they may be set before or after show.
 */
package finance.yimi.com.finance.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import finance.yimi.com.finance.R;

import java.util.ArrayList;
import java.util.List;

public class PopupMenuHelper {

    private Context context = null;
    /**
     * Holds the window from the latest show call and stays null until the first call, so isShowing
     * and dismiss check for null.
     */
    private PopupWindow popupWindow = null;
    private ItemClickListener itemListener = null;
    private DismissCallback dismissCallback = null;

    public PopupMenuHelper(Context context) {
        this.context = context;
    }

    /**
     * The items list must be non-null; an empty list shows only the background and the cancel row.
     */
    public void show(View parent, final List<? extends MenuItem> items) {
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        final View menuView = LayoutInflater.from(context).inflate(R.layout.popup_menu, null);

        LinearLayout bg = (LinearLayout) menuView.findViewById(R.id.popup_menu_bg);
        bg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PopupMenuHelper.this.dismiss();
            }
        });

        LinearLayout itemContainer = (LinearLayout) menuView.findViewById(R.id.popup_menu_item);
        LinearLayout cancelRow = (LinearLayout) menuView.findViewById(R.id.popup_menu_cancel);
        cancelRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenuHelper.this.dismiss();
            }
        });

        int size = items.size();

        for (int i = 0; i < size; i++) {
            final MenuItem item = items.get(i);

            // A separator goes before every row except the first, so 3 items give 2 separators.
            if (i > 0) {
                View split = LayoutInflater.from(context).inflate(R.layout.layout_split_1px, null);
                itemContainer.addView(split, separatorParams);
            }
            View view = LayoutInflater.from(context).inflate(R.layout.popup_menu_item, null);

            TextView textView = (TextView) view.findViewById(R.id.txt);
            textView.setText(item.getText());
            textView.setTextColor(item.getColor());

            // The icon view is shown only for a resource id above 0; the default 0 leaves it as
            // the layout defines it.
            if (item.getIcon() > 0) {
                ImageView imageView = (ImageView) view.findViewById(R.id.icon);
                imageView.setImageResource(item.getIcon());
                view.findViewById(R.id.icon).setVisibility(View.VISIBLE);
            }
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Dismissing first fires the DismissCallback before onItemClick, and the
                    // listener sees isShowing as false.
                    PopupMenuHelper.this.dismiss();
                    if (itemListener != null) {
                        itemListener.onItemClick(v, item);
                    }

                }
            });

            itemContainer.addView(view, itemParams);
        }

        // Closes the old window before the field is overwritten; otherwise it would stay on screen
        // with no reference left to close it.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        popupWindow = new PopupWindow(menuView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setContentView(menuView);
        popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // A non-null background lets the window handle back presses and outside touches on older
        // platform versions.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setAnimationStyle(R.style.popup_menu_anim);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                if (dismissCallback != null) {
                    dismissCallback.onDismissed();
                }
            }
        });
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.update();
        // The parent supplies only the window token; the menu fills the screen from the top-left
        // corner.
        popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
    }

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    /**
     * Does nothing when show was never called or the window is already closed.
     */
    public void dismiss() {
        if (isShowing()) {
            popupWindow.dismiss();
        }

    }

    public void setItemClickListener(ItemClickListener listener) {
        itemListener = listener;
    }

    public void setDismissCallback(DismissCallback back) {
        dismissCallback = back;
    }

    public interface ItemClickListener {
        public void onItemClick(View view, MenuItem item);
    }

    public interface DismissCallback {
        public void onDismissed();
    }

    /**
     * Holds one row's data: the text set through setValue, an icon resource where 0 means none,
     * and a colour defaulting to rgb(70, 133, 237). The helper never reads id; it is only carried
     * to the click listener.
     */
    public static class MenuItem {
        private String text;
        private int iconRes;
        private int id;
        private int color = Color.rgb(70, 133, 237);

        public String getText() {
            return text;
        }

        public void setValue(String value) {
            this.text = value;
        }

        public int getIcon() {
            return iconRes;
        }

        public void setIcon(int iconRes) {
            this.iconRes = iconRes;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }


    }
}
