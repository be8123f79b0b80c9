package finance.yimi.com.finance.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import finance.yimi.com.finance.R;

/**
 *  DialogUtils
 *
 */
public class DialogUtils {

    /**
     * 回调接口
     */
    public interface DialogViewsCallback {
        void onViewsReady(TextView title,TextView content,Button ok,Button cancle);
    }

    /**
     * Build and display a dialog that has a title and a content section.
     *  创建自定义的Dialog
     *
     *  Dialog( Context context, int theme) 带有自定义主题的Dialog
     * @param context
     * @param title 标题
     * @param message 信息
     * @param okText 确定的文本
     * @param cancelText 取消的文本
     * @param okListener 确定的回调接口
     * @param cancelListener 取消的回调接口
     * @param callback 回调接口 展示dialog
     * @return
     */
    public static Dialog showCustomDialog(Context context, String title,
                                          String message, String okText, String cancelText,
                                          View.OnClickListener okListener,
                                          View.OnClickListener cancelListener,
                                          DialogViewsCallback callback) {
        return buildDialog(context, 0, false, title, message, okText, cancelText, okListener, cancelListener, null, callback);

    }

    /**
     *  Build and display a dialog that has a title and a content section.
     *                创建自定义的Dialog
     * @param context 上下文
     * @param iconResId  icon id
     * @param cancelable 点击外部是否可取消
     * @param title 标题
     * @param message 信息
     * @param okText 确定的文本
     * @param cancelText 取消的文本
     * @param okListener 确定的回调接口
     * @param cancelListener 取消的回调接口
     * @param dismissListener dialog消失的回调接口
     * @param callback  dialog views回调接口
     * @return 返回DIalog
     */
    public static Dialog buildDialog(final Context context,
                                     int iconResId,
                                     boolean cancelable,
                                     String title,
                                     String message,
                                     String okText,
                                     String cancelText,
                                     final View.OnClickListener okListener,
                                     final View.OnClickListener cancelListener,
                                     DialogInterface.OnDismissListener dismissListener,
                                     DialogViewsCallback callback) {

        /**Dialog(Context context, int theme) 带有自定义主题的Dialog*/
        final Dialog dialog = new Dialog(context, R.style.dialog_prompt);

        dialog.setCancelable(true); // 是否可以按返回键取消 true
        dialog.setCanceledOnTouchOutside(cancelable); // 触摸取消

        if(dismissListener!=null)
            dialog.setOnDismissListener(dismissListener); // 强制执行一段代码 当Dialog消散

        View view = LayoutInflater.from(context) /**系统控制的布局填充服务 LayoutInflater 使用*/
                .inflate(R.layout.prompt_dialog, null);

        ImageView icon = (ImageView) view.findViewById(R.id.dialog_prompt_icon);
        TextView titleBar = (TextView) view.findViewById(R.id.dialog_prompt_title);
        TextView content = (TextView) view.findViewById(R.id.dialog_content);
        Button comfirmButton = (Button) view.findViewById(R.id.dialog_id_ok);
        Button cancelButton = (Button) view.findViewById(R.id.dialog_id_cancel);
        LinearLayout cancel = (LinearLayout) view.findViewById(R.id.dialog_id_cancel_);

        if ( iconResId > 0 ) {
            icon.setImageResource(iconResId);
            icon.setVisibility(View.VISIBLE);
        }

        if ( CommonUtils.isNotBlank(title) ) {
            titleBar.setVisibility(View.VISIBLE);
            titleBar.setText(title);
        } else {
            titleBar.setVisibility(View.GONE);
        }

        content.setText(message);

        comfirmButton.setText(okText);
        comfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( dialog != null ) {
                    dialog.dismiss();
                }
                if ( okListener != null ) {
                    okListener.onClick(v);
                }
            }
        });

        if ( CommonUtils.isNotBlank(cancelText) ) {
            cancel.setVisibility(View.VISIBLE);
            cancelButton.setText(cancelText);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ( dialog != null ) {
                        dialog.dismiss();
                    }
                    if ( cancelListener != null ) {
                        cancelListener.onClick(v);
                    }
                }
            });
        } else {
            cancel.setVisibility(View.GONE);
        }

        if ( callback != null ) {
            callback.onViewsReady(titleBar,content,comfirmButton,cancelButton);
        }

        // 添加内容显示
        dialog.addContentView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        try{
            dialog.show();
        }catch(WindowManager.BadTokenException e){
            e.printStackTrace();
        }

        return dialog;
    }

    /**
     * Display a simple message dialog.
     * 显示 消息
     * @param context 上下文
     * @param message 信息内容
     */
    public static Dialog showMessage(Context context, String message) {
        return
                buildDialog(context,0,
                        true, // 点击DIalog 外面 可取消
                        "提示",
                        message,
                        "好",
                        null, // Button 取消
                        null, // default listener (Clicked event to dismiss dialog)
                        null,
                        null,
                        null);
    }

    /**
     * Display a simple message dialog.
     * 显示 信息
     * @param context Interface to global information about an application environment.
     * @param message The message in the dialog
     * @param listener The listener to fire as the OK button is clicked
     */
    public static Dialog showMessageWithListener(Context context, String message,
                                                 View.OnClickListener listener) {
        return
                buildDialog(context,0,
                        true,
                        "提示",
                        message,
                        "好",
                        null, // Button取消
                        listener,
                        null,
                        null,
                        null);
    }

    /** Display a message dialog with the given title.
     * 显示 带有标题的Dialog
     * @param context Interface to global information about an application environment.
     * @param title The dialog title
     * @param message The message in the dialog
     * @param listener 显示点击确定的后操作
     */
    public static Dialog showTitledMessage(Context context, String title, String message,
                                           View.OnClickListener listener) {
        return
                buildDialog(context,0,
                        true,
                        title,
                        message,
                        "好",
                        null,
                        listener,
                        null,
                        null,
                        null);
    }

    /**
     * Display a message dialog with the given title.
     * 显示 带有标题，自定义 Button
     * @param context Interface to global information about an application environment.
     * @param title The dialog title
     * @param message The message in the dialog
     * @param buttonText The label to show for the "OK" button
     * @param listener The listener to fire as the OK button is clicked
     */
    public static Dialog showTitledMessageWithButton(Context context, String title,
                                                     String message, String buttonText, View.OnClickListener listener) {
        return
                buildDialog(context,0,
                        true,
                        title,
                        message,
                        buttonText,
                        null,
                        listener,
                        null,
                        null,
                        null);
    }


    /**
     * System Default。
     * Get a dummy onclick listener that dismisses a dialog. This is typically used as the
     * default behavior when a client wants to specify a listener just to attach an
     * onDismiss handler, but not customize the dialog behavior for the OK button.
     *
     * @return View.OnClickListener that is pre-configured to dismiss a dialog when clicked
     */
    public static View.OnClickListener getNoOpListener() {
        return NO_OP_LISTENER;
    }

    /**
     * Dialog类的静态对象
     * Default, dummy onclick listener that simply dismisses the dialog
     */
    private static View.OnClickListener NO_OP_LISTENER = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // No-op. Dialog will be automatically dismissed.
        }
    };

    /**
     * 自定义toast
     * @param context
     * @param message
     */
    public static void showToast(Context context, String message) {
        //显示自定义布局的toast
        Toast toast = new Toast(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View msgView = inflater.inflate(R.layout.toast_view, null);
        TextView msgTextView = (TextView) msgView.findViewById(R.id.message);
        msgTextView.setGravity(Gravity.CENTER );
        msgTextView.setText(message);
        toast.setView(msgView);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Build and display a dialog that has a title and a content section.
     *
     * @param context            Interface to global information about an application environment.
     * @param title              The dialog title
     * @param message            The message in the dialog
     * @param okText             The label to show for the "OK" button
     * @param cancelText         The label to show for the "Cancel" button
     * @param okListener         The listener to fireDialog as the OK button is clicked
     * @param cancelListener     The listener to fireDialog as the cancel button is clicked
     */
    public static void showUpdateDialog(Context context, String title, String message, String okText,
                                        String cancelText, final View.OnClickListener okListener, final View.OnClickListener cancelListener) {
        final Dialog dialog = new Dialog(context, R.style.dialog_prompt);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        View view = LayoutInflater.from(context).inflate(R.layout.prompt_of_update_dialog, null);
        TextView titleBar = (TextView) view.findViewById(R.id.dialog_prompt_title);
        TextView content = (TextView) view.findViewById(R.id.dialog_content);
        Button comfirmButton = (Button) view.findViewById(R.id.dialog_id_ok);
        Button cancelButton = (Button) view.findViewById(R.id.dialog_id_cancel);
        LinearLayout cancel = (LinearLayout) view.findViewById(R.id.dialog_id_cancel_);

        if (CommonUtils.isBlank(title)) {
            titleBar.setVisibility(View.GONE);
        } else {
            titleBar.setText(title);
        }

        content.setText(message);

        comfirmButton.setText(okText);
        comfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (okListener != null) {
                    okListener.onClick(v);
                }
            }
        });

        if (!CommonUtils.isBlank(cancelText)) {
            cancel.setVisibility(View.VISIBLE);
            cancelButton.setText(cancelText);
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                }
            }
        });

        dialog.addContentView(view, new WindowManager.LayoutParams(
                WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));
        try{
            dialog.show();
        }catch(WindowManager.BadTokenException e){
            e.printStackTrace();
        }

    }

}
