/*
 * Runs a screen on which the user supplies three photos for the loan id taken from the launching
 * intent: the front and back of an ID card, and a photo holding it. On create it asks for the
 * person's saved info. The reply fills each slot, either from a thumbnail kept in saved instance
 * state or by downloading the server's image, then builds the validators that require all three
 * slots and attaches the click listeners. Tapping a slot opens an album or camera choice whose
 * request code packs the slot in its upper bits and the source in its low four bits;
 * onActivityResult unpacks that code, makes a thumbnail and stores it in the slot. Submitting
 * uploads the three thumbnail files as one multipart request and, on success, opens the next
 * screen chosen by next_page; that screen's success result is passed back up and closes this one.
 */
package finance.yimi.com.finance.activity.fanxian;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.Spannable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;

import finance.yimi.com.finance.BasicActivity;
import finance.yimi.com.finance.R;
import finance.yimi.com.finance.config.ApiUrls;
import finance.yimi.com.finance.config.MultipartRequest;
import finance.yimi.com.finance.config.VolleyErrorListener;
import finance.yimi.com.finance.module.ImageItem;
import finance.yimi.com.finance.module.Photo;
import finance.yimi.com.finance.response.BaseBitmapResponseHandler;
import finance.yimi.com.finance.response.BaseJsonResponseHandler;
import finance.yimi.com.finance.utils.BitmapCache;
import finance.yimi.com.finance.utils.CommonUtils;
import finance.yimi.com.finance.utils.FileCacheHelper;
import finance.yimi.com.finance.utils.FileUtils;
import finance.yimi.com.finance.utils.HeaderUtils;
import finance.yimi.com.finance.utils.NoUnderlineSpan;
import finance.yimi.com.finance.utils.PhotoUtils;
import finance.yimi.com.finance.utils.VolleyHelper;
import finance.yimi.com.finance.validation.FormValidator;
import finance.yimi.com.finance.validation.Validator;
import finance.yimi.com.finance.validation.ValidatorUtils;
import finance.yimi.com.finance.view.PopupMenuHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FanxianApplyActivity extends BasicActivity implements View.OnClickListener {

    /**
     * Picks the screen that follows a successful submit: 4, 2 or 0 open the III, II or success
     * screen in doCommit. It is set from next_page, which defaults to 4 when the reply lacks it.
     */
    int nextPage;
    /**
     * Sent as loan_id with both the info request and the submit; it stays null when the intent
     * carries no extras.
     */
    String loanId;
    private final int baseRequestCode = resolve(getClass().getSimpleName());
    /**
     * Request code for the next screen, one above the base, so onActivityResult can tell that
     * screen's result apart from the photo codes built from the REQUEST_CODE_ constants.
     */
    private final int nextRequestCode = baseRequestCode + 1;
    /**
     * Turns false once the info reply has per_status 1; from then on, taps on the card front and
     * back no longer open the photo choice.
     */
    boolean canEdit = true;
    int count = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mine_fanxian_apply_activity);
        initialize();
        // Each Photo is rebuilt from its saved thumbnail path. makeThumbnailPhoto takes an
        // existing thumb_ file as it is instead of compressing again. Volley delivers the loan info
        // response on the main thread after onCreate returns, so showApplyInfo sees these restored
        // photos and shows them from disk instead of downloading.
        if (null != savedInstanceState) {
            String path = savedInstanceState.getString("card_front_photo");
            if (CommonUtils.isNotBlank(path)) {
                cardFrontPhoto = makeThumbnailPhoto(path);
            }
            path = savedInstanceState.getString("card_back_photo");
            if (CommonUtils.isNotBlank(path)) {
                cardBackPhoto = makeThumbnailPhoto(path);
            }
            path = savedInstanceState.getString("id_hold_photo");
            if (CommonUtils.isNotBlank(path)) {
                idHoldPhoto = makeThumbnailPhoto(path);
            }
            // The camera's file, for a camera result still to come when the process was gone.
            PhotoUtils.getInstance().setProtraitPath(savedInstanceState.getString("camera_path"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The thumbnail paths are saved, and the camera's file. A slot with no photo is left out
        // and stays null on restore.
        super.onSaveInstanceState(outState);
        if (null != cardFrontPhoto) {
            outState.putString("card_front_photo", cardFrontPhoto.getThumbnail_img());
        }
        if (null != cardBackPhoto) {
            outState.putString("card_back_photo", cardBackPhoto.getThumbnail_img());
        }
        if (null != idHoldPhoto) {
            outState.putString("id_hold_photo", idHoldPhoto.getThumbnail_img());
        }
        outState.putString("camera_path", PhotoUtils.getInstance().getProtraitPath());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected boolean needsLogin() {
        return true;
    }

    private void initialize() {
        setTitle("\u63d0\u524d\u8fd4\u73b0");
        setDefaultReturn();
        findViews();
        Bundle extras = getIntent().getExtras();
        if (null != extras) {
            loanId = extras.getString("loan_id");
        }
        loadLoanInfo();
    }

    private void findViews() {
        cardBackView = (ImageView) findViewById(R.id.card_back);
        applyButton = findViewById(R.id.zhouxin_apply);
        cardFrontView = (ImageView) findViewById(R.id.card_front);
        moneyDescView = (TextView) findViewById(R.id.money_desc);
        idHoldView = (ImageView) findViewById(R.id.card_id_hold);
    }

    private void loadLoanInfo(){
        postRequest(ApiUrls.getPersonInfoUrl(), VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {
            @Override
            public Context getContext() {
                return FanxianApplyActivity.this;
            }

            @Override
            public void onResult(JSONObject jsonObject, int code, int errorLevel) {
                super.onResult(jsonObject, code, errorLevel);
                // Only a 200 reply reaches showApplyInfo. On any other code the slots stay empty,
                // and neither the image views nor the apply button get listeners.
                if (200 == code) {
                    showApplyInfo(jsonObject);
                }
            }
        }), "loan_id", loanId);
    }

    @Override
    protected void handlerMessage(Message msg) {
        super.handlerMessage(msg);
    }

    /**
     * Called only at the end of showApplyInfo, so the image views respond to taps once the info
     * reply has arrived.
     */
    private void setClickListeners() {
        cardBackView.setOnClickListener(this);
        cardFrontView.setOnClickListener(this);
        idHoldView.setOnClickListener(this);
    }

    /**
     * Built in showApplyInfo and set as the apply button's click listener. It is null until then,
     * which is why every revalidate call checks it first.
     */
    FormValidator stepController;
    private TextView moneyDescView;
    /**
     * Last bitmap decoded in onActivityResult. The source switch there fills it, and the slot
     * branch after it shows it in the chosen view.
     */
    private Bitmap bitmap;

    void showApplyInfo(JSONObject result) {
        // per_status defaults to 0 when absent, which keeps the card slots editable and hides the
        // service contact block.
        int perStatus = result.optInt("per_status", 0);
        nextPage = result.optInt("next_page", 4);
        canEdit = (perStatus != 1);
        // Each rule checks only that its slot holds a Photo, so a downloaded server image counts
        // the same as a newly picked one.
        ArrayList<Validator> validators = new ArrayList<>();
        ValidatorUtils.addValidator(validators, cardFrontView, new Validator.Rule() {
            @Override
            public boolean check(View view) {
                return null != cardFrontPhoto;
            }
        });
        ValidatorUtils.addValidator(validators, cardBackView, new Validator.Rule() {
            @Override
            public boolean check(View view) {
                return null != cardBackPhoto;
            }
        });
        ValidatorUtils.addValidator(validators, idHoldView, new Validator.Rule() {
            @Override
            public boolean check(View view) {
                return null != idHoldPhoto;
            }
        });
        // Gets the button, this activity and the three rules. Every later change to a slot calls
        // revalidate so the rules are checked again.
        stepController = new FormValidator(applyButton, this, validators);
        applyButton.setOnClickListener(stepController);
        // Folder for downloaded images. Each slot joins it with the image URL's file name to get
        // the path that it turns into a thumbnail.
        final String cacheDir = FileCacheHelper.getInstance().getCacheDir(this, "/SAMPLE_APP/cache/img/");
        // The three slots repeat the same steps, each inside its own try. An exception in one slot
        // is caught there, so the other slots and the text below still run.
        try {
            final String imgUrl = result.optString("idcard_front");
            if (null != cardFrontPhoto) {             //加载本地缓存图片
                Bitmap bitmap = BitmapFactory.decodeFile(cardFrontPhoto.getThumbnail_img());
                cardFrontView.setImageBitmap(bitmap);
                if (null != stepController) {
                    stepController.revalidate();
                }
            } else {                    //加载远程图片
                // Worked out before the download starts, from the URL alone; the response handler
                // below turns the file at this path into the slot's thumbnail.
                final String path = cacheDir + FileCacheHelper.getInstance().getFileName(imgUrl);
                VolleyHelper.loadImage(this, imgUrl, VolleyHelper.wrapBitmapListener(new BaseBitmapResponseHandler() {
                    @Override
                    public Context getContext() {
                        return FanxianApplyActivity.this;
                    }

                    @Override
                    public String getName() {
                        return CommonUtils.getDir(getContext(), "/SAMPLE_APP/cache/img/") + CommonUtils.getCacheKey(imgUrl);
                    }

                    @Override
                    public void onResponse(Bitmap bitmap) {
                        // A photo the user picked while this download ran stays in the slot.
                        if (null != cardFrontPhoto) {
                            return;
                        }
                        cardFrontView.setImageBitmap(bitmap);
                        // The thumbnail is built from the file at path, not from the bitmap passed
                        // in, and that file is what doCommit uploads.
                        cardFrontPhoto = makeThumbnailPhoto(path);
                        if (null != stepController) {
                            stepController.revalidate();
                        }
                    }
                }));
            }
        } catch (Exception e) {
        }

        try {
            // Same steps as the front slot, here for the idcard_back image.
            final String imgUrl = result.optString("idcard_back");
            if (null != cardBackPhoto) {             //加载本地缓存图片
                Bitmap bitmap = BitmapFactory.decodeFile(cardBackPhoto.getThumbnail_img());
                cardBackView.setImageBitmap(bitmap);
                if (null != stepController) {
                    stepController.revalidate();
                }
            } else {                    //加载远程图片
                final String path = cacheDir + FileCacheHelper.getInstance().getFileName(imgUrl);
                VolleyHelper.loadImage(this, imgUrl, VolleyHelper.wrapBitmapListener(new BaseBitmapResponseHandler() {
                    @Override
                    public Context getContext() {
                        return FanxianApplyActivity.this;
                    }

                    @Override
                    public String getName() {
                        return CommonUtils.getDir(getContext(), "/SAMPLE_APP/cache/img/") + CommonUtils.getCacheKey(imgUrl);
                    }

                    @Override
                    public void onResponse(Bitmap bitmap) {
                        // A photo the user picked while this download ran stays in the slot.
                        if (null != cardBackPhoto) {
                            return;
                        }
                        cardBackView.setImageBitmap(bitmap);
                        cardBackPhoto = makeThumbnailPhoto(path);
                        if (null != stepController) {
                            stepController.revalidate();
                        }
                    }
                }));
            }
        } catch (Exception e) {
        }

        try {
            // Same steps again, for the holding photo sent as per_pic.
            final String imgUrl = result.optString("per_pic");
            if (null != idHoldPhoto) {             //加载本地缓存图片
                Bitmap bitmap = BitmapFactory.decodeFile(idHoldPhoto.getThumbnail_img());
                idHoldView.setImageBitmap(bitmap);
                if (null != stepController) {
                    stepController.revalidate();
                }
            } else {                    //加载远程图片
                final String path = cacheDir + FileCacheHelper.getInstance().getFileName(imgUrl);
                VolleyHelper.loadImage(this, imgUrl, VolleyHelper.wrapBitmapListener(new BaseBitmapResponseHandler() {
                    @Override
                    public Context getContext() {
                        return FanxianApplyActivity.this;
                    }

                    @Override
                    public String getName() {
                        return CommonUtils.getDir(getContext(), "/SAMPLE_APP/cache/img/") + CommonUtils.getCacheKey(imgUrl);
                    }

                    @Override
                    public void onResponse(Bitmap bitmap) {
                        // A photo the user picked while this download ran stays in the slot.
                        if (null != idHoldPhoto) {
                            return;
                        }
                        idHoldView.setImageBitmap(bitmap);
                        idHoldPhoto = makeThumbnailPhoto(path);
                        if (null != stepController) {
                            stepController.revalidate();
                        }
                    }
                }));
            }
        } catch (Exception e) {
        }

        // Shown as sent; a missing key gives empty text.
        moneyDescView.setText(result.optString("model"));

        // Shows the device's current date in the default locale, not a date taken from the reply.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        ((TextView) findViewById(R.id.money_desc_date)).setText(format.format(new Date()));

        // per_status 1 shows the service contact block; any other value hides it.
        if (perStatus == 1) {
            findViewById(R.id.kefu_con).setVisibility(View.VISIBLE);
            TextView keFuTel = ((TextView) findViewById(R.id.kefu_tel));
            // Plain, unstyled text is left as it is.
            if (keFuTel.getText() instanceof Spannable) {
                NoUnderlineSpan noUnderlineSpan = new NoUnderlineSpan();
                Spannable keFuTxtSpan = (Spannable) keFuTel.getText();
                keFuTel.setLinkTextColor(getResources().getColor(R.color.app_blue));
                // The span covers the last 13 characters, so text of 20 characters gets a span
                // from 7 to 20. Text shorter than 13 gives a negative start, which setSpan rejects
                // with an exception.
                keFuTxtSpan.setSpan(noUnderlineSpan, keFuTxtSpan.length() - 13, keFuTxtSpan.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }

        } else {
            findViewById(R.id.kefu_con).setVisibility(View.GONE);
        }
        setClickListeners();
    }

    /****************************************
     * 点击事件处理
     ****************************************/
    @Override
    public void onClick(final View source) {
        switch (source.getId()) {
            // Reached with the apply button's id; sends loan_id together with the three
            // thumbnails.
            case R.id.zhouxin_apply:
                Map<String, String> params = new HashMap<>();
                params.put("loan_id", loanId);
                doCommit(params);
                break;
            case R.id.card_front:
                // The choice opens only while canEdit holds, so after per_status 1 the tap does
                // nothing.
                if (canEdit) {
                    String values[] = new String[]{getString(R.string.myinfo_erweima_card_from_album),
                            getString(R.string.myinfo_erweima_card_from_camera)};
                    showPhotoChoice(source, values);
                }
                break;
            case R.id.card_back:
                if (canEdit) {
                    String values1[] = new String[]{getString(R.string.myinfo_erweima_card_from_album),
                            getString(R.string.myinfo_erweima_card_from_camera)};
                    showPhotoChoice(source, values1);
                }
                break;
            case R.id.card_id_hold:
                String values1[] = new String[]{getString(R.string.myinfo_erweima_card_from_album),
                        getString(R.string.myinfo_erweima_card_from_camera)};
                showPhotoChoice(source, values1);
                break;
        }

    }

    /**
     * Expects all three photos to be set, since each thumbnail path is read without a null check;
     * the three validators in showApplyInfo test exactly that condition.
     */
    public void doCommit(Map<String, String> requestParams) {
        Response.Listener<JSONObject> listener = VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {
            @Override
            public Context getContext() {
                return FanxianApplyActivity.this;
            }

            @Override
            public void onResult(JSONObject jsonObject, int code, int errorLevel) {
                super.onResult(jsonObject, code, errorLevel);
                if (200 == code) {
                   // Pages 4 and 2 pass loan_id on, page 0 opens the success screen with no
                   // extras, and any other value keeps the user here. Each route uses
                   // nextRequestCode, so a success comes back through onActivityResult.
                   if (nextPage == 4){
                       Bundle bundle = new Bundle();
                       bundle.putString("loan_id",loanId);
                       startActivityForResultWithExtras(FanxianApplyIIIActivity.class,bundle, nextRequestCode);
                   }else if ( nextPage == 2 ){
                        Bundle bundle = new Bundle();
                        bundle.putString("loan_id",loanId);
                        startActivityForResultWithExtras(FanxianApplyIIActivity.class,bundle, nextRequestCode);
                    }else if (nextPage == 0 ) {
                         startActivityForResultWithExtras(FanxianApplySuccessActivity.class,null, nextRequestCode);
                    }

                }
            }
        });

        Map<String, String[]> files = new HashMap<>();
        // Only the thumb_ copies made by makeThumbnailPhoto are uploaded, each under the field
        // name the info reply used for that image.
        files.put("idcard_front", new String[]{cardFrontPhoto.getThumbnail_img()});
        files.put("idcard_back", new String[]{cardBackPhoto.getThumbnail_img()});
        files.put("per_pic", new String[]{idHoldPhoto.getThumbnail_img()});
        MultipartRequest fileRequest = new MultipartRequest(ApiUrls.getSubmitPersonInfoUrl(), files, listener,
                VolleyErrorListener.getInstance());
        // Headers and form fields are set on the request before addRequest queues it.
        fileRequest.setHeaders(HeaderUtils.getHeaders(this));
        fileRequest.setParams(requestParams);
        VolleyHelper.addRequest(this, fileRequest);
    }

    private ImageView cardBackView = null;
    private Photo cardBackPhoto = null;
    private ImageView cardFrontView = null;
    private Photo cardFrontPhoto = null;
    private ImageView idHoldView = null;
    private Photo idHoldPhoto = null;
    private View applyButton;

    /**
     * The slot codes 10000, 20000 and 40000 are 0x2710, 0x4E20 and 0x9C40, so their low four bits
     * are all zero and ORing in 1 (camera) or 2 (album) keeps the two parts apart. For 20002 the
     * type mask gives 20000, the card front, and the action mask gives 2, the album.
     */
    private int requestTypeMask = 0x7FFFFFF0;
    private int requestActionMask = 0x0f;

    public static final int REQUEST_CODE_CARD_BACK = 10000;
    public static final int REQUEST_CODE_CARD_FRONT = 20000;
    public static final int REQUEST_CODE_ID_HOLD = 40000;
    /**
     * Only one popup is kept: showPhotoChoice closes a showing one before it opens the next.
     */
    private PopupMenuHelper choicePopup = null;

    /**
     * 显示选择从相册选择还是直接拍照
     */
    public void showPhotoChoice(final View anchor, String[] values) {
        List<PopupMenuHelper.MenuItem> menuItems = new ArrayList<PopupMenuHelper.MenuItem>();
        PopupMenuHelper.MenuItem item = null;
        // Ids follow the order of values, so 0 is the first entry (the album, as onClick builds
        // it) and 1 the second (the camera); onItemClick depends on that order.
        for (int i = 0, len = values.length; i < len; i++) {
            item = new PopupMenuHelper.MenuItem();
            item.setValue(values[i]);
            item.setId(i);
            menuItems.add(item);
        }
        if ((null != choicePopup) && choicePopup.isShowing()) {
            choicePopup.dismiss();
        }
        choicePopup = new PopupMenuHelper(FanxianApplyActivity.this);
        choicePopup.show(anchor, menuItems);
        choicePopup.setItemClickListener(new PopupMenuHelper.ItemClickListener() {
            @Override
            public void onItemClick(View view, PopupMenuHelper.MenuItem menuItem) {
                // 低四位: 1 拍照, 2 相册
                if (menuItem.getId() == 0) { // 从相册选择
                    // Slots are matched by view id; an anchor other than the three views starts
                    // nothing.
                    if (anchor.getId() == cardBackView.getId()) {
                        // 10000 | 2 gives 10002, which onActivityResult splits into slot 10000 and
                        // source 2.
                        PhotoUtils.getInstance().startAlbum(FanxianApplyActivity.this, REQUEST_CODE_CARD_BACK | 2);
                    } else if (anchor.getId() == cardFrontView.getId()) {
                        PhotoUtils.getInstance().startAlbum(FanxianApplyActivity.this, REQUEST_CODE_CARD_FRONT | 2);
                    } else if (anchor.getId() == idHoldView.getId()) {
                        PhotoUtils.getInstance().startAlbum(FanxianApplyActivity.this, REQUEST_CODE_ID_HOLD | 2);
                    }
                } else if (menuItem.getId() == 1) { // 拍照获取
                    if (anchor.getId() == cardBackView.getId()) {
                        PhotoUtils.getInstance().startCamera(FanxianApplyActivity.this, REQUEST_CODE_CARD_BACK | 1);
                    } else if (anchor.getId() == cardFrontView.getId()) {
                        PhotoUtils.getInstance().startCamera(FanxianApplyActivity.this, REQUEST_CODE_CARD_FRONT | 1);
                    } else if (anchor.getId() == idHoldView.getId()) {
                        PhotoUtils.getInstance().startCamera(FanxianApplyActivity.this, REQUEST_CODE_ID_HOLD | 1);
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the next step finishes with RESULT_SUCCESS, this screen passes the same code back to its
        // caller and closes. This check comes first so that result never reaches the photo
        // handling below.
        if ((resultCode == RESULT_SUCCESS) && (requestCode == nextRequestCode)) {
            setResult(RESULT_SUCCESS);
            finish();
            return;
        }
        // A cancelled pick or shot leaves the slot and its image unchanged.
        if (resultCode != RESULT_CANCELED) {
            Photo photo = null;
            // The low four bits choose the source; any value other than 1 or 2 leaves photo null.
            switch (requestActionMask & requestCode) {
                case 1: { // 拍照
                    // An EXIF rotation is written into the camera file before the thumbnail is
                    // made, so the thumbnail comes from rotated pixels. The rewrite overwrites the
                    // camera file at quality 100 with a bitmap loaded at screen size.
                    int rotation = PhotoUtils.getInstance().getExifRotation(PhotoUtils.getInstance().getProtraitPath());
                    if (0 != rotation) {
                        Bitmap bitmap = PhotoUtils.getInstance().loadScreenSizedBitmap(getApplicationContext(), PhotoUtils.getInstance().getProtraitPath());
                        if (null != bitmap) {
                            Bitmap rotatedBitmap = PhotoUtils.getInstance().rotateBitmap(rotation, bitmap);
                            try {
                                PhotoUtils.getInstance().saveBitmapToFile(getApplicationContext(), PhotoUtils.getInstance().getProtraitPath(), rotatedBitmap, 100);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    String path = PhotoUtils.getInstance().getProtraitPath();
                    photo = makeThumbnailPhoto(path);
                    // The cache is keyed by thumbnail path; a hit shows the cached bitmap without
                    // decoding the file again.
                    if (null == BitmapCache.getInstance().get(photo.getThumbnail_img())) {
                        Bitmap bitmap = BitmapFactory.decodeFile(photo.getThumbnail_img());
                        if (null != bitmap) {
                            this.bitmap = bitmap;
                            BitmapCache.getInstance().put(photo.getThumbnail_img(), bitmap);
                        }
                    } else {
                        this.bitmap = BitmapCache.getInstance().get(photo.getThumbnail_img());
                    }
                }
                break;
                case 2: { // 相册
                    // The album branch empties the whole shared BitmapCache before it decodes
                    // anything.
                    BitmapCache.getInstance().clear();
                    ArrayList<ImageItem> imageItems = data.getParcelableArrayListExtra("RESULT_DATA");
                    if (null != imageItems) {
                        // Only the first selected image is used, because the break ends the loop
                        // after it; a missing or empty list leaves photo null.
                        for (ImageItem imageItem : imageItems) {
                            String path = imageItem.getImagePath();
                            photo = makeThumbnailPhoto(path);
                            bitmap = BitmapFactory.decodeFile(photo.getThumbnail_img());
                            break;
                        }
                    }
                }
                break;
            }
            // The upper bits name the slot, and a code that matches none of the three changes no
            // slot.
            int slotCode = (requestTypeMask & requestCode);
            if (slotCode == REQUEST_CODE_CARD_BACK) {
                cardBackPhoto = photo;
                cardBackView.setImageBitmap(bitmap);
                if (null != stepController) {
                    stepController.revalidate();
                }
            } else if (slotCode == REQUEST_CODE_CARD_FRONT) {
                cardFrontPhoto = photo;
                cardFrontView.setImageBitmap(bitmap);
                if (null != stepController) {
                    stepController.revalidate();
                }
            } else if (slotCode == REQUEST_CODE_ID_HOLD) {
                idHoldPhoto = photo;
                idHoldView.setImageBitmap(bitmap);
                if (null != stepController) {
                    stepController.revalidate();
                }
            }
        }

        // super runs for every result except the next screen's success, which returns before this
        // point.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * This compresses path into a thumb_ copy bounded by 800 and 600 inside SAMPLE_APP/photo, and
     * returns a Photo pointing at it. For example, ".../a.jpg" gives
     * ".../SAMPLE_APP/photo/thumb_<hex hash of ".../a.jpg">_a.jpg". Passing that thumbnail path in
     * again returns the same file, not thumb_..._thumb_..._a.jpg.
     */
    private Photo makeThumbnailPhoto(String path) {
        // Thumbnails live under SAMPLE_APP/photo on external storage, and the folder is created
        // the first time it is needed.
        String thumDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SAMPLE_APP/photo/";
        File dirFile = new File(thumDir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        String fileName = FileUtils.getFileName(path);
        String destFile = thumDir + fileName;
        // A thumb_ file passed in is used as it is. Any other source is compressed every time, as
        // the picture at a path can change. The name carries the source path's hash, so a picture
        // of the same name from another folder, maybe in another slot, gets its own thumbnail.
        if (!(fileName.startsWith("thumb_") && (new File(destFile)).exists())) {
            // Integer.toHexString writes a negative hashCode in its unsigned form, so a hash of -1
            // becomes ffffffff and the name never holds a minus sign.
            String name = "thumb_" + Integer.toHexString(path.hashCode()) + "_" + fileName;
            destFile = thumDir + name;
            try {
                PhotoUtils.getInstance().compressImageToFile(path, destFile, 800, 600);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // img gets thumDir plus the source's own file name, while thumbnail gets the compressed
        // copy; this class reads only getThumbnail_img.
        return makePhoto(thumDir + fileName, destFile);
    }

    /**
     * Builds a new Photo and sets only its img and thumbnail_img paths.
     */
    private Photo makePhoto(String file, String thumbnail) {
        Photo photo = new Photo();
        photo.setImg(file);
        photo.setThumbnail_img(thumbnail);

        return photo;
    }

}
