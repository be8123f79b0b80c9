package com.quabevik.libmarsview.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.tencent.smtt.sdk.ValueCallback;

/**
 * Answers a page's file input with a file the user picks. The host activity passes its results to
 * onActivityResult.
 */
public class FileChooser {

    public static final int REQUEST_CODE = 0x4d46;

    private final Activity activity;
    private ValueCallback<Uri[]> callback;

    public FileChooser(Activity activity) {
        this.activity = activity;
    }

    /**
     * Opens the system picker for the first accept type ("*&#47;*" when there is none).
     *
     * @return false when no app can pick a file; the input is then cancelled
     */
    public boolean open(ValueCallback<Uri[]> filePathCallback, String[] acceptTypes) {
        if (callback != null) {
            callback.onReceiveValue(null);
        }
        String type = acceptTypes != null && acceptTypes.length > 0 && acceptTypes[0] != null
                && acceptTypes[0].trim().length() > 0 ? acceptTypes[0].trim() : "*/*";
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(type);
        try {
            activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE);
            callback = filePathCallback;
            return true;
        } catch (ActivityNotFoundException e) {
            callback = null;
            return false;
        }
    }

    /**
     * @return true when the result was the picker's
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        if (callback != null) {
            callback.onReceiveValue(uri == null ? null : new Uri[]{uri});
            callback = null;
        }
        return true;
    }
}
