/*
 * Shows the logged-in user's profile, with the stored user name as the phone and the avatar, and
 * starts the account actions from it. Avatar changes go from a popup menu to the album picker or
 * camera, then to a 150x150 crop. The crop result is decoded and uploaded as multipart, and on
 * success the returned avatar value is saved to the stored user. The phone and password pages are
 * started with request codes 9901 and 9900, and onActivityResult refreshes the page when they
 * return. Logging out calls the server and clears local user state only on a 200 reply. Camera and
 * storage permissions are requested at creation on Android M and later.
 */
package finance.yimi.com.finance.activity.service.account;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.quabevik.libmarsview.MarsSdk;

import finance.yimi.com.finance.BasicActivity;
import finance.yimi.com.finance.R;
import finance.yimi.com.finance.config.ApiUrls;
import finance.yimi.com.finance.config.MultipartRequest;
import finance.yimi.com.finance.config.VolleyErrorListener;
import finance.yimi.com.finance.module.ImageItem;
import finance.yimi.com.finance.module.User;
import finance.yimi.com.finance.response.BaseBitmapResponseHandler;
import finance.yimi.com.finance.response.BaseJsonResponseHandler;
import finance.yimi.com.finance.utils.BitmapCache;
import finance.yimi.com.finance.utils.CommonUtils;
import finance.yimi.com.finance.utils.FileUtils;
import finance.yimi.com.finance.utils.HeaderUtils;
import finance.yimi.com.finance.utils.PhotoUtils;
import finance.yimi.com.finance.utils.DialogUtils;
import finance.yimi.com.finance.utils.UserManager;
import finance.yimi.com.finance.utils.VolleyHelper;
import finance.yimi.com.finance.view.PopupMenuHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserActivity extends BasicActivity implements View.OnClickListener {

    ImageView avatarView;
    TextView mobileView;

    private PopupMenuHelper imageChooser = null;
    /**
     * Ties the permission request made in requestStoragePermissions to its answer in
     * onRequestPermissionsResult.
     */
    private final int permissionRequestCode = 127;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine);

        initTitle();
        initViews();
        // Permissions are requested at creation, before any avatar action, and the camera and
        // storage menu choices do not check them again.
        requestStoragePermissions();
    }

    private void initTitle() {
        setDefaultReturn();
        setTitle("我的信息");
    }

    private void initViews() {
        avatarView = (ImageView) findViewById(R.id.mine_avatar);
        mobileView = (TextView) findViewById(R.id.mine_tele);

        findViewById(R.id.mine_avatar_con).setOnClickListener(this);
        findViewById(R.id.mine_tele_con).setOnClickListener(this);
        findViewById(R.id.mine_tele).setOnClickListener(this);
        findViewById(R.id.mine_pwd).setOnClickListener(this);
        findViewById(R.id.logout).setOnClickListener(this);

        // Fills the phone text and avatar from the locally stored user as soon as the views are
        // found.
        onRefresh();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            default:
                break;
            case R.id.mine_avatar_con:
                imageChooseItem(view);
                break;
            case R.id.mine_tele_con:
            case R.id.mine_tele:
                // startForResult opens the phone page only after its key request answers 200;
                // request code 9901 brings control back to the refresh case in onActivityResult.
                ModifyTeleActivity.startForResult(this, 9901);
                break;
            case R.id.mine_pwd:
                // Request code 9900 also refreshes this page in onActivityResult, unless the
                // password page returns RESULT_CANCELED.
                startActivityForResultWithExtras(ModifyPwdActivity.class, null, 9900);
                break;
            case R.id.logout:
                Response.Listener<JSONObject> listener = VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {
                    @Override
                    public Context getContext() {
                        return UserActivity.this;
                    }

                    @Override
                    public void onResult(JSONObject jsonObject, int errorNo, int errorLevel) {
                        // Local logout steps run only on a 200 reply: the stored user is removed,
                        // the SDK imported above is reset, and RESULT_SUCCESS is returned to the
                        // caller. Any other reply leaves the user logged in here.
                        if (errorNo == 200) {
                            UserManager.getInstance().removeUser(getContext());
                            MarsSdk.reset();
                            UserActivity.this.setResult(BasicActivity.RESULT_SUCCESS);
                            UserActivity.this.finish();
                        }
                    }
                });
                postRequest(ApiUrls.LOGOUT_URL, listener);
                break;
        }
    }

    public void imageChooseItem(View v) {

        // The menu item ids are the array indexes, so id 0 is the album and id 1 is the camera;
        // the order of these two strings must match the checks in the click listener below.
        String[] chooseItem = new String[]{getString(R.string.myinfo_erweima_card_from_album),
                getString(R.string.myinfo_erweima_card_from_camera)};

        ArrayList<PopupMenuHelper.MenuItem> menuItemList = new ArrayList<PopupMenuHelper.MenuItem>();
        for (int index = 0, size = chooseItem.length; index < size; index++) {
            PopupMenuHelper.MenuItem menuItem = new PopupMenuHelper.MenuItem();
            menuItem.setValue(chooseItem[index]);
            menuItem.setId(index);
            menuItemList.add(menuItem);
        }

        // Any menu still showing is dismissed before a new helper replaces the field, so repeated
        // taps leave only one popup open.
        if (imageChooser != null && imageChooser.isShowing()) {
            imageChooser.dismiss();
        }

        imageChooser = new PopupMenuHelper(this);
        imageChooser.show(v, menuItemList);
        imageChooser.setItemClickListener(new PopupMenuHelper.ItemClickListener() {
            @Override
            public void onItemClick(View v, PopupMenuHelper.MenuItem menuItem) {
                if (menuItem.getId() == 0) {
                    PhotoUtils.getInstance().startImagePick(UserActivity.this);
                } else if (menuItem.getId() == 1) {
                    PhotoUtils.getInstance().startActionCamera(UserActivity.this);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled result returns at once for every request code, including 9900 and 9901, so
        // the page is refreshed only when a child page did not cancel.
        if (resultCode == RESULT_CANCELED) return;

        switch (requestCode) {
            case PhotoUtils.CROP_REQUEST:
                if (data == null) {
                    return;
                }

                // Without mounted external storage, the cropped bitmap from the "data" extra is
                // saved through PhotoUtils before the portrait file is read below.
                if (!FileUtils.isExternalStorageMounted()) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Bitmap photo = extras.getParcelable("data");
                        PhotoUtils.getInstance().saveBitmapAsUri(this, photo);
                    }
                }

                // The portrait path is where the crop wrote. The avatar is uploaded only if it
                // decodes to a bitmap. A failed decode does nothing.
                Bitmap avatar = BitmapFactory.decodeFile(PhotoUtils.getInstance().getProtraitPath());
                if (avatar != null) {
                    uploadAvatar(avatar, PhotoUtils.getInstance().getProtraitFile());
                }

                break;
            case PhotoUtils.CAMERA_REQUEST:
                // The camera result goes to a 150x150 crop of the crop URI, and that crop's result
                // comes back under CROP_REQUEST.
                PhotoUtils.getInstance().startCrop(this, PhotoUtils.getInstance().getCropUri(), 150, 150);

                break;
            case PhotoUtils.PICK_REQUEST:
                if (data == null) return;
                // The bitmap cache is cleared before the picked images are handled.
                BitmapCache.getInstance().clear();
                ArrayList<ImageItem> imageItemList = data.getParcelableArrayListExtra("RESULT_DATA");
                if (imageItemList != null) {
                    // The loop breaks after its first pass, so only the first picked image is
                    // cropped, at 150x150. An empty list crops nothing.
                    for (ImageItem imageItem : imageItemList) {
                        PhotoUtils.getInstance().startCropFromPath(this, imageItem.getImagePath(), 150, 150);
                        break;
                    }
                }
                break;
            // Both child pages share this refresh, which reloads the phone and avatar from the
            // stored user.
            case 9900:
            case 9901:
                onRefresh();
                break;
        }
    }

    private void uploadAvatar(final Bitmap avatar, File avatarFile) {
        Response.Listener<JSONObject> listener = VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {
            @Override
            public Context getContext() {
                return UserActivity.this;
            }

            @Override
            public void onResult(JSONObject jsonObject, int errorNo, int errorLevel) {
                super.onResult(jsonObject, errorNo, errorLevel);
                if (200 == errorNo) {
                    User user = UserManager.getInstance().getUser(getContext());
                    // The server's "txt_msg" value is saved as the user's avatar, and onRefresh
                    // later loads the image from it.
                    user.setAvatar(jsonObject.optString("txt_msg"));
                    UserManager.getInstance().saveUser(getContext(), user);

                    // The screen shows the locally decoded bitmap at once rather than downloading
                    // the saved avatar again.
                    avatarView.setImageBitmap(avatar);
                }
            }
        });

        // The multipart field "avatar" maps to the file's absolute path and its name.
        Map<String, String[]> fileParams = new HashMap();
        fileParams.put("avatar", new String[]{avatarFile.getAbsolutePath(), avatarFile.getName()});

        MultipartRequest multipartRequest = new MultipartRequest(ApiUrls.UPLOAD_AVATAR_URL, fileParams, listener, VolleyErrorListener.getInstance());
        // Headers come from HeaderUtils for this context, and the shared VolleyErrorListener
        // instance handles transport errors.
        multipartRequest.setHeaders(HeaderUtils.getHeaders(this));
        VolleyHelper.addRequest(this, multipartRequest);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            // Only the first result is checked, so with camera and storage both requested, the
            // toast appears only when camera is denied.
            if (grantResults != null && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                DialogUtils.showToast(UserActivity.this, "没有访问图片目录或者摄像头的权限，请设置允许！");
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean addPermissionIfNeeded(ArrayList<String> permissionsToRequest, String permission) {
        // Adds a permission that is not granted; returns false only when it was added and no
        // rationale should be shown, and true in every other case.
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(permission);
            if (!shouldShowRequestPermissionRationale(permission)) {
                return false;
            }
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestStoragePermissions() {

        // Runtime requests exist only from Android M, so earlier versions skip this whole block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            ArrayList<String> permissionsToRequest = new ArrayList<String>();

            // Camera is checked inline and storage through addPermissionIfNeeded, so camera comes
            // first in the request array when both are missing.
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.CAMERA);
            }

            addPermissionIfNeeded(permissionsToRequest, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // Need Request permissions
            if (permissionsToRequest.size() > 0) {
                requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), permissionRequestCode);
            }
        }
    }

    @Override
    protected void onRefresh() {
        User user = UserManager.getInstance().getUser(this);
        // With no stored user the views keep whatever they showed before.
        if (user != null) {
            mobileView.setText(user.getUserName());
            final String avatar = user.getAvatar();
            if (CommonUtils.isNotBlank(avatar)) {
                VolleyHelper.loadImage(UserActivity.this, avatar, VolleyHelper.wrapBitmapListener(new BaseBitmapResponseHandler() {
                    @Override
                    public Context getContext() {
                        return UserActivity.this;
                    }

                    @Override
                    public String getName() {
                        // The cached image's file name is built from a cache directory under the
                        // app and the cache key of the avatar value, so each avatar value gets its
                        // own cache entry.
                        return CommonUtils.getDir(getContext(), "/ACME_FINA/cache/img/") + CommonUtils.getCacheKey(avatar);
                    }

                    @Override
                    public void onResponse(Bitmap bitmap) {
                        avatarView.setImageBitmap(bitmap);
                    }
                }));
            }
        }
    }
}
