/*
 * Collects the front and back ID card photos for a loan application and uploads them as a
 * multipart request. On start it posts loan_id to fetch the applicant's info. handleApplyInfo then
 * builds the two photo validators, shows photos kept from a saved state or downloads the server's
 * copies, and decides whether the photos may be changed. Album and camera picks come back through
 * onActivityResult, where the request code gives both the side and the source; each path sets
 * cardFrontPhoto or cardBackPhoto and revalidates. A successful submit opens the second step or
 * the success page, and their RESULT_SUCCESS closes this page too.
 */
package finance.yimi.com.finance.activity.zhouxin;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spannable;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;

import finance.yimi.com.finance.BasicActivity;
import finance.yimi.com.finance.R;
import finance.yimi.com.finance.config.ApiUrls;
import finance.yimi.com.finance.config.MultipartRequest;
import finance.yimi.com.finance.config.VolleyErrorListener;
import finance.yimi.com.finance.validation.FormValidator;
import finance.yimi.com.finance.validation.ValidatorUtils;
import finance.yimi.com.finance.validation.Validator;
import finance.yimi.com.finance.module.ImageItem;
import finance.yimi.com.finance.module.Photo;
import finance.yimi.com.finance.utils.NoUnderlineSpan;
import finance.yimi.com.finance.utils.CommonUtils;
import finance.yimi.com.finance.utils.FileCacheHelper;
import finance.yimi.com.finance.utils.FileUtils;
import finance.yimi.com.finance.utils.HeaderUtils;
import finance.yimi.com.finance.utils.BitmapCache;
import finance.yimi.com.finance.utils.PhotoUtils;
import finance.yimi.com.finance.utils.VolleyHelper;
import finance.yimi.com.finance.response.BaseJsonResponseHandler;
import finance.yimi.com.finance.response.BaseBitmapResponseHandler;
import finance.yimi.com.finance.view.PopupMenuHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ZhouxinApplyActivity extends BasicActivity implements View.OnClickListener {

    /**
     * Slot bases for the two card sides. Both have zero in their lowest four bits (10000 is
     * 0x2710, 20000 is 0x4E20), so a source type of 1 (camera) or 2 (album) can be added, then
     * split off again with requestMask and typeMask.
     */
    public static final int CARD_BACK_REQUEST = 10000;
    public static final int CARD_FRONT_REQUEST = 20000;
    /**
     * The base code comes from resolve applied to the class's simple name. The next page is
     * started with the code one above it, and onActivityResult matches that exact value.
     */
    private int baseRequestCode = resolve(getClass().getSimpleName());
    private final int nextActivityRequestCode = baseRequestCode + 1;
    /**
     * handleApplyInfo clears this when per_status is 1; while it is false, taps on the card images
     * open no picker.
     */
    boolean photoSelectable = true;
    int maxImageCount = 10;
    /**
     * Set from next_page in handleApplyInfo, defaulting to 4. doCommit goes to the second step for
     * 4 and to the success page for 0, and starts nothing for any other value.
     */
    int nextPage;
    /**
     * File the camera writes to, held until its result arrives; it is also kept across recreation
     * through the instance state.
     */
    protected File cameraImageFile;
    /**
     * Read from the loan_id extra and sent with the info request and the submit.
     */
    String loanId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mine_zhouxin_apply_activity);
        initialize();
        // The thumbnail paths survive recreation. They go back through createPhotoFromPath,
        // which reuses an existing thumb_ file instead of compressing again.
        if (savedInstanceState != null) {
            String cardFrontPath = savedInstanceState.getString("card_front_photo");
            if (CommonUtils.isNotBlank(cardFrontPath)) {
                cardFrontPhoto = createPhotoFromPath(cardFrontPath);
            }
            String cardBackPath = savedInstanceState.getString("card_back_photo");
            if (CommonUtils.isNotBlank(cardBackPath)) {
                cardBackPhoto = createPhotoFromPath(cardBackPath);
            }
            // The camera's file survives too, for a camera result still to come.
            String cameraPath = savedInstanceState.getString("camera_image_file");
            if (cameraPath != null) {
                cameraImageFile = new File(cameraPath);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A side with no photo is left out, so onCreate finds no path for it and that side stays
        // null.
        if (cardFrontPhoto != null) {
            outState.putString("card_front_photo", cardFrontPhoto.getThumbnail_img());
        }
        if (cardBackPhoto != null) {
            outState.putString("card_back_photo", cardBackPhoto.getThumbnail_img());
        }
        if (cameraImageFile != null) {
            outState.putString("camera_image_file", cameraImageFile.getAbsolutePath());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected boolean needsLogin() {
        return true;
    }

    /**
     * Views must be found before loadApplyData, whose response handler uses them, and loanId must
     * be read first because it is the request's loan_id parameter.
     */
    private void initialize() {
        setTitle("周薪");
        setDefaultReturn();
        findViews();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            loanId = extras.getString("loan_id");
        }
        loadApplyData();
    }

    private void findViews() {
        cardBackView = (ImageView) findViewById(R.id.card_back);
        submitButton = findViewById(R.id.zhouxin_apply);
        cardFrontView = (ImageView) findViewById(R.id.card_front);
    }

    /**
     * Only code 200 reaches handleApplyInfo; any other code gets just the base handler's handling.
     */
    private void loadApplyData() {
        postRequest(ApiUrls.getPersonInfoUrl(),
                VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {

                    @Override
                    public Context getContext() {
                        return ZhouxinApplyActivity.this;
                    }

                    @Override
                    public void onResult(JSONObject response, int code, int errorLevel) {
                        super.onResult(response, code, errorLevel);
                        switch (code) {
                            case 200:
                                handleApplyInfo(response);
                                break;
                        }
                    }
                }),
                "loan_id", loanId);
    }

    /**
     * Called at the end of handleApplyInfo, so the card images take taps only after the server
     * info has arrived.
     */
    private void bindClickListeners() {
        cardBackView.setOnClickListener(ZhouxinApplyActivity.this);
        cardFrontView.setOnClickListener(ZhouxinApplyActivity.this);
    }

    // 根据返回结果设置身份证照片和表单校验
    void handleApplyInfo(JSONObject response) {
        // per_status 1 locks the photos and shows the kefu_con section; a missing value counts as
        // 0, which leaves them selectable.
        int personalStatus = response.optInt("per_status", 0);
        nextPage = response.optInt("next_page", 4);
        photoSelectable = personalStatus != 1;
        String imgPathDir = FileCacheHelper.getInstance().getCacheDir(this, "/YIMI_FINA/cache/img/");
        ArrayList<Validator> validators = new ArrayList<>();
        // Each rule passes only once its side has a Photo. Every place that sets a photo calls
        // revalidate afterwards so the submit button's state follows.
        Validator.Rule frontRule = new Validator.Rule() {

            @Override
            public boolean check(View v) {
                return cardFrontPhoto != null;
            }
        };
        ValidatorUtils.addValidator(validators, cardFrontView, frontRule);
        Validator.Rule backRule = new Validator.Rule() {

            @Override
            public boolean check(View v) {
                return cardBackPhoto != null;
            }
        };
        ValidatorUtils.addValidator(validators, cardBackView, backRule);

        // The controller becomes the submit button's click listener. It is made before the image
        // loading below, so the download callbacks can revalidate.
        formController = new FormValidator(submitButton, this, validators);
        submitButton.setOnClickListener(formController);
        try {
            // A side restored from saved state keeps the user's picture; only a side with no photo
            // is filled from the server's idcard_front URL.
            final String imgFrontPath = response.optString("idcard_front");
            if (cardFrontPhoto != null) {
                Bitmap bitmap = BitmapFactory.decodeFile(cardFrontPhoto.getThumbnail_img());
                cardFrontView.setImageBitmap(bitmap);
                if (formController != null) {
                    formController.revalidate();
                }
            } else {
                // The thumbnail path is fixed here from imgPathDir and FileCacheHelper's cache
                // path for the URL, then handed to createPhotoFromPath once the bitmap arrives.
                final String imgFrontThumbnail = imgPathDir + FileCacheHelper.getInstance().getCachePath(imgFrontPath);
                VolleyHelper.loadImage(this, imgFrontPath,
                        VolleyHelper.wrapBitmapListener(new BaseBitmapResponseHandler() {
                            @Override
                            public Context getContext() {
                                return ZhouxinApplyActivity.this;
                            }

                            @Override
                            public String getName() {
                                // Name the handler uses for the download, built from CommonUtils'
                                // cache dir and the URL's cache key.
                                return CommonUtils.getDir(getContext(), "/YIMI_FINA/cache/img/") + CommonUtils.getCacheKey(imgFrontPath);
                            }

                            @Override
                            public void onResponse(Bitmap bitmap) {
                                // A photo the user picked while this download ran stays.
                                if (cardFrontPhoto != null) {
                                    return;
                                }
                                cardFrontView.setImageBitmap(bitmap);
                                // createPhotoFromPath compresses this cached file into a thumb_
                                // file under the photo dir, unless its name already marks it as
                                // one there.
                                cardFrontPhoto = createPhotoFromPath(imgFrontThumbnail);
                                if (formController != null) {
                                    formController.revalidate();
                                }
                            }
                        }));
            }
        } catch (Exception e) {

        }
        try {
            // Same steps as the front side, for idcard_back and cardBackPhoto.
            final String imgBackPath = response.optString("idcard_back");
            if (cardBackPhoto != null) {
                Bitmap bitmap = BitmapFactory.decodeFile(cardBackPhoto.getThumbnail_img());
                cardBackView.setImageBitmap(bitmap);
                if (formController != null) {
                    formController.revalidate();
                }
            } else {
                final String imgBackThumbnail = imgPathDir + FileCacheHelper.getInstance().getCachePath(imgBackPath);
                VolleyHelper.loadImage(this, imgBackPath, VolleyHelper.wrapBitmapListener(new BaseBitmapResponseHandler() {
                    @Override
                    public Context getContext() {
                        return ZhouxinApplyActivity.this;
                    }

                    @Override
                    public String getName() {
                        return CommonUtils.getDir(getContext(), "/YIMI_FINA/cache/img/") + CommonUtils.getCacheKey(imgBackPath);
                    }

                    @Override
                    public void onResponse(Bitmap bitmap) {
                        if (cardBackPhoto != null) {
                            return;
                        }
                        cardBackView.setImageBitmap(bitmap);
                        cardBackPhoto = createPhotoFromPath(imgBackThumbnail);
                        if (formController != null) {
                            formController.revalidate();
                        }
                    }
                }));
            }
        } catch (Exception e) {

        }
        // When the photos are locked, links in kefu_tel use app_blue and its final 13 characters
        // get a NoUnderlineSpan; the span is applied only if the text is already a Spannable.
        if (personalStatus == 1) {
            findViewById(R.id.kefu_con).setVisibility(View.VISIBLE);
            TextView tv = (TextView) findViewById(R.id.kefu_tel);
            if (tv.getText() instanceof Spannable) {
                NoUnderlineSpan noUnderlineSpan = new NoUnderlineSpan();
                Spannable spannable = (Spannable) tv.getText();
                tv.setLinkTextColor(getResources().getColor(R.color.app_blue));
                spannable.setSpan(noUnderlineSpan, spannable.length() - 13,
                        spannable.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        } else {
            findViewById(R.id.kefu_con).setVisibility(View.GONE);
        }

        bindClickListeners();
    }

    /**
     * The card cases open the source menu only while photoSelectable holds. The zhouxin_apply case
     * sends only loan_id as a form field; the images are added in doCommit.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.zhouxin_apply:
                Map<String, String> params = new HashMap<>();
                params.put("loan_id", loanId);
                doCommit(params);
                break;
            case R.id.card_front:
                if (photoSelectable) {
                    showPhotoSourceDialog(view, new String[]{
                            getString(R.string.myinfo_erweima_card_from_album),
                            getString(R.string.myinfo_erweima_card_from_camera)});
                }
                break;
            case R.id.card_back:
                if (photoSelectable) {
                    showPhotoSourceDialog(view, new String[]{
                            getString(R.string.myinfo_erweima_card_from_album),
                            getString(R.string.myinfo_erweima_card_from_camera)});
                }
                break;
        }
    }

    /**
     * Uploads both thumbnails as the files idcard_front and idcard_back, along with the given
     * fields and the app headers. It reads both photos, so it expects both to be set, which the
     * two validator rules check. On code 200 it moves on according to nextPage, using
     * nextActivityRequestCode so the RESULT_SUCCESS of the pages that follow comes back here.
     */
    public void doCommit(Map<String, String> params) {
        Response.Listener<JSONObject> successListener = VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {
            @Override
            public Context getContext() {
                return ZhouxinApplyActivity.this;
            }

            @Override
            public void onResult(JSONObject response, int code, int errorLevel) {
                super.onResult(response, code, errorLevel);
                if (200 == code) {
                    if (nextPage == 4) {
                        Bundle bundle = new Bundle();
                        bundle.putString("loan_id", loanId);
                        startActivityForResultWithExtras(ZhouxinApplyIIActivity.class, bundle, nextActivityRequestCode);
                    } else if (nextPage == 0) {
                        startActivityForResultWithExtras(ZhouxinApplySuccessActivity.class, null, nextActivityRequestCode);
                    }
                }
            }
        });
        Map<String, String[]> fileParams = new HashMap<>();
        fileParams.put("idcard_front", new String[]{cardFrontPhoto.getThumbnail_img()});
        fileParams.put("idcard_back", new String[]{cardBackPhoto.getThumbnail_img()});
        MultipartRequest request = new MultipartRequest(ApiUrls.getSubmitPersonInfoUrl(), fileParams, successListener, VolleyErrorListener.getInstance());
        request.setHeaders(HeaderUtils.getHeaders(this));
        request.setParams(params);
        VolleyHelper.addRequest(this, request);

    }

    /**
     * Only one menu is kept: an open one is dismissed before a new one is shown.
     */
    private PopupMenuHelper optionsPopup = null;

    /**
     * Menu item ids follow the order of options, so 0 is the album and 1 is the camera. The
     * anchor's id chooses the side, giving request codes 10002 and 20002 for the album and 10001
     * and 20001 for the camera.
     */
    public void showPhotoSourceDialog(final View anchor, String[] options) {
        ArrayList<PopupMenuHelper.MenuItem> items = new ArrayList<>();
        for (int i = 0, len = options.length; i < len; i++) {
            PopupMenuHelper.MenuItem menuItem = new PopupMenuHelper.MenuItem();
            menuItem.setValue(options[i]);
            menuItem.setId(i);
            items.add(menuItem);
        }
        if (optionsPopup != null && optionsPopup.isShowing()) {
            optionsPopup.dismiss();
        }
        optionsPopup = new PopupMenuHelper(this);
        optionsPopup.show(anchor, items);
        optionsPopup.setItemClickListener(new PopupMenuHelper.ItemClickListener() {
            @Override
            public void onItemClick(View v, PopupMenuHelper.MenuItem item) {
                if (item.getId() == 0) {
                    if (anchor.getId() == cardBackView.getId()) {
                        PhotoUtils.getInstance().startAlbum(ZhouxinApplyActivity.this, CARD_BACK_REQUEST + 2);
                    } else if (anchor.getId() == cardFrontView.getId()) {
                        PhotoUtils.getInstance().startAlbum(ZhouxinApplyActivity.this, CARD_FRONT_REQUEST + 2);
                    }
                    // 从相册中获取
                } else if (item.getId() == 1) {
                    // 照一张
                    if (anchor.getId() == cardBackView.getId()) {
                        // The returned file is kept so the camera case of onActivityResult can
                        // read it.
                        cameraImageFile = PhotoUtils.takePhotoToFile(ZhouxinApplyActivity.this, CARD_BACK_REQUEST + 1);
                    } else if (anchor.getId() == cardFrontView.getId()) {
                        cameraImageFile = PhotoUtils.takePhotoToFile(ZhouxinApplyActivity.this, CARD_FRONT_REQUEST + 1);
                    }
                }
            }
        });
    }

    private View submitButton;
    FormValidator formController;
    private ImageView cardBackView = null;
    private Photo cardBackPhoto = null;
    private ImageView cardFrontView = null;
    private Photo cardFrontPhoto = null;
    /**
     * requestMask keeps the side (every bit above the lowest four) and typeMask keeps the source
     * (the lowest four bits) of a request code.
     */
    private int requestMask = 0x7FFFFFF0;
    private int typeMask = 0x0000000F;
    /**
     * Bitmap of the latest pick, shown on the matching side at the end of onActivityResult.
     */
    private Bitmap selectedBitmap;

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        // A RESULT_SUCCESS result from the next page means the flow is finished, so it is passed up and
        // this page closes. This is checked before any mask decoding.
        if (resultCode == RESULT_SUCCESS && reqCode == nextActivityRequestCode) {
            setResult(RESULT_SUCCESS);
            finish();
            return;
        }
        // Any result other than a cancel is decoded. For example, reqCode 20001 gives 20001 & 0xF
        // = 1, the camera, and 20001 & 0x7FFFFFF0 = 20000, the front side.
        if (resultCode != RESULT_CANCELED) {
            Photo photo = null;
            switch (reqCode & typeMask) {
                case 1:
                    // Without the camera file there is nothing to show, so the method returns
                    // without touching either side or calling super.
                    if (cameraImageFile != null && cameraImageFile.exists()) {
                        photo = createPhotoFromPath(cameraImageFile.getAbsolutePath());
                        // The cache is keyed by thumbnail path; compressing has just put the new
                        // thumbnail there.
                        Bitmap bitmap = BitmapCache.getInstance().get(photo.getThumbnail_img());
                        if (bitmap == null) {
                            bitmap = BitmapFactory.decodeFile(photo.getThumbnail_img());
                            if (bitmap != null) {
                                selectedBitmap = bitmap;
                                BitmapCache.getInstance().put(photo.getThumbnail_img(), bitmap);
                            }
                        } else {
                            selectedBitmap = BitmapCache.getInstance().get(photo.getThumbnail_img());
                        }
                    } else {
                        return;
                    }
                    break;
                case 2:
                    if (data != null) {
                        // 从相册中获取
                        BitmapCache.getInstance().clear();
                        ArrayList<ImageItem> list = data.getParcelableArrayListExtra("RESULT_DATA");
                        if (list != null) {
                            for (ImageItem item : list) {
                                photo = createPhotoFromPath(item.getImagePath());
                                selectedBitmap = BitmapFactory.decodeFile(photo.getThumbnail_img());
                                break;
                            }
                        }
                    } else {
                        return;
                    }
                    break;
            }
            // The side decides which Photo and image are replaced with the results of the case
            // above; revalidate then updates the submit button.
            int slotCode = requestMask & reqCode;
            if (slotCode == CARD_BACK_REQUEST) {
                cardBackPhoto = photo;
                cardBackView.setImageBitmap(selectedBitmap);
                if (formController != null) {
                    formController.revalidate();
                }
            } else if (slotCode == CARD_FRONT_REQUEST) {
                cardFrontPhoto = photo;
                cardFrontView.setImageBitmap(selectedBitmap);
                if (formController != null) {
                    formController.revalidate();
                }
            }
        }
        super.onActivityResult(reqCode, resultCode, data);
    }

    /**
     * Builds a Photo whose img is the file's name under the app's photo dir on external storage
     * and whose thumbnail is a compressed copy in that dir. The dir is created first so
     * compression has somewhere to write. A path already named thumb_ and present in that dir is
     * reused as its own thumbnail; anything else is compressed with the limits 800 and 600. If
     * compression throws, the trace is printed and the Photo still carries thumbPath.
     */
    private Photo createPhotoFromPath(String path) {
        String photoDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/YIMI_FINA/photo/";
        File target = new File(photoDir);
        if (!target.exists()) {
            target.mkdirs();
        }
        String imageName = FileUtils.getFileName(path);
        String imagePath = photoDir + imageName;
        String thumbPath;
        // 已经是压缩过的文件，直接用原图
        if (imageName.startsWith("thumb_") && new File(imagePath).exists()) {
            thumbPath = imagePath;
        } else {
            // 需要生成压缩文件
            // The name carries the source path's hash, so a picture of the same name from another
            // folder, maybe for the other side, gets its own thumbnail. It is compressed every
            // time, as the picture at a path can change.
            String thumbName = "thumb_" + Integer.toHexString(path.hashCode()) + "_" + imageName;
            thumbPath = photoDir + thumbName;
            try {
                PhotoUtils.getInstance().compressImageToFile(path, thumbPath, 800, 600);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // img is the name joined to photoDir whether or not such a file exists there; doCommit
        // uploads only the thumbnail.
        return createPhoto(imagePath, thumbPath);
    }

    private Photo createPhoto(String img, String thumbnailImg) {
        Photo photo = new Photo();
        photo.setImg(img);
        photo.setThumbnail_img(thumbnailImg);
        return photo;
    }

}
