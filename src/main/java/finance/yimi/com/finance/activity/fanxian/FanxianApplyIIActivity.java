/*
 * Second step of an early cash-back application: the user attaches up to four work photos, which
 * are posted as a multipart request together with the loan id. setupPage builds a grid over the
 * shared photos list. While fewer than maxPhotos pictures are held, the last entry of that list is
 * an empty Photo acting as the add slot, and refreshAddSlot restores that rule after each change.
 * loadApplyInfo fetches the server's photos and the next step; handleApplyInfo merges those photos
 * in before the slot and wires the photo-required validator to the submit button. Camera and album
 * results arrive in onActivityResult, importPhoto turns them into compressed thumbnails and
 * addPhoto appends them, and nextStep picks the screen that follows a successful submit.
 */
package finance.yimi.com.finance.activity.fanxian;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.android.volley.Response;

import finance.yimi.com.finance.BasicActivity;
import finance.yimi.com.finance.R;
import finance.yimi.com.finance.adapter.PhotoAdapter;
import finance.yimi.com.finance.config.ApiUrls;
import finance.yimi.com.finance.config.MultipartRequest;
import finance.yimi.com.finance.config.VolleyErrorListener;
import finance.yimi.com.finance.response.BaseJsonResponseHandler;
import finance.yimi.com.finance.validation.FormValidator;
import finance.yimi.com.finance.validation.Validator;
import finance.yimi.com.finance.validation.ValidatorUtils;
import finance.yimi.com.finance.module.ImageItem;
import finance.yimi.com.finance.module.Photo;
import finance.yimi.com.finance.utils.CommonUtils;
import finance.yimi.com.finance.utils.FileCacheHelper;
import finance.yimi.com.finance.utils.FileUtils;
import finance.yimi.com.finance.utils.HeaderUtils;
import finance.yimi.com.finance.utils.BitmapCache;
import finance.yimi.com.finance.utils.PhotoUtils;
import finance.yimi.com.finance.utils.VolleyHelper;
import finance.yimi.com.finance.view.MyGridview;
import finance.yimi.com.finance.view.PicActivity;
import finance.yimi.com.finance.view.PopupMenuHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FanxianApplyIIActivity extends BasicActivity implements  View.OnClickListener {
    /**
     * The request code is derived from the class name through resolve; onActivityResult compares
     * against it to tell the next screen's result from the photo pickers' results.
     */
    private final int baseCode = resolve(getClass().getSimpleName());
    private final int requestCode = baseCode + 1;
    boolean isDirty = true;
    /** Set when the photos come back from saved state: the server's photos are among them already. */
    private boolean photosRestored = false;
    FormValidator formWatcher;
    private final String imageListKey = "image_list";
    /**
     * Upper bound on attached pictures; it also drives the add-slot rule in refreshAddSlot and
     * isAddSlot and the album pick limit.
     */
    private static int maxPhotos = 4;
    /**
     * Backing list shared with photoAdapter, so each change is followed by notifyDataSetChanged.
     * An entry with a blank thumbnail is the add slot, and entry order is the upload order of
     * work_pic1 to work_pic4.
     */
    private ArrayList<Photo> photos = new ArrayList<>();
    private ArrayAdapter<Photo> photoAdapter;
    private MyGridview photoGrid;
    private View submitButton;
    int pageSize = 10;
    String loanId;
    int nextStep;
    /**
     * Kept so that a menu already on screen can be dismissed before a new one opens.
     */
    private PopupMenuHelper actionPopup = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mine_fanxian_apply2_activity);
        setupPage();
    }
    /**
     * Leaves the list holding only the add slot, so the grid shows one tappable cell and the photo
     * rule fails until a picture is added.
     */
    private void resetPhotos() {
        if(photos==null) {
            photos = new ArrayList<>();
        }
        photos.clear();

        // empty placeholder item that acts as the "add photo" slot
        Photo newPhoto = new Photo();
        photos.add(newPhoto);
    }

    /**
     * 保存未上传的图片,防止页面意外销毁,重建
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // The camera's crop uri and output path live only in the PhotoUtils singleton; saving them
        // with the photos lets a camera result still be handled if the activity is recreated while
        // the camera is open.
        savedInstanceState.putParcelableArrayList(imageListKey, photos);
        if (PhotoUtils.getInstance().getCropUri() != null) {
            savedInstanceState.putString("uri", PhotoUtils.getInstance().getCropUri().toString());
            savedInstanceState.putString("path",PhotoUtils.getInstance().getProtraitPath());
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * 恢复数据
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            if (savedInstanceState.containsKey("uri")) {
                // The crop uri and output path are put back first so that a pending CAMERA_REQUEST
                // result can find the file the camera wrote.
                PhotoUtils.getInstance().setCropUri(Uri.parse(savedInstanceState.getString("uri")));
            }
            if(savedInstanceState.containsKey("path")){
                PhotoUtils.getInstance().setProtraitPath(savedInstanceState.getString("path"));
                if(savedInstanceState.getString("path") !=null) {
                    PhotoUtils.getInstance().setProtraitFile(new File(savedInstanceState.getString("path")));
                }
            }
            ArrayList<Photo> list = savedInstanceState.getParcelableArrayList(imageListKey);
            // The restored entries replace the list built in onCreate, including its add slot,
            // because the saved list already holds the slot as it was at save time.
            photos.clear();
            photos.addAll(0, list);
            photosRestored = true;
            // The adapter normally exists already from onCreate; this branch builds it, with the
            // same delete and click handling as setupPhotoGrid, only when it does not.
            if (photoAdapter == null) {
                photoAdapter = new PhotoAdapter(this, photos, maxPhotos, new PhotoAdapter.OnPhotoDeleteListener() {
                    @Override
                    public void onDelete(Photo photo) {
                        photos.remove(photo);
                        refreshAddSlot();
                        photoAdapter.notifyDataSetChanged();
                    }
                });
                photoGrid.setAdapter(photoAdapter);
                photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        if (isAddSlot(position)) {
                            String[] photoChoices = {getString(R.string.myinfo_erweima_card_from_album), getString(R.string.myinfo_erweima_card_from_camera)};
                            showChoiceMenu(view, photoChoices);
                        } else {
                            try {
                                ArrayList<String> urls = new ArrayList<>();
                                for (Photo p : photos) {
                                    String path = p.getImg();
                                    if(TextUtils.isEmpty(path)) {
                                        if(!TextUtils.isEmpty(p.getThumbnail_img())) {
                                            urls .add(p.getThumbnail_img());
                                        }
                                        continue;

                                    }
                                    urls.add(path);
                                }
                                Intent it = new Intent(FanxianApplyIIActivity.this, PicActivity.class);
                                it.putStringArrayListExtra("pics", urls);
                                it.putExtra("index", position);
                                it.putExtra("save", false);
                                startActivity(it);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });
            }
            photoAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    protected boolean needsLogin() {
        return true;
    }
    private void setupPage() {
        setTitle("提前返现");
        setDefaultReturn();
        resetPhotos();
        setupPhotoGrid();
        // The loan id has to be read before loadApplyInfo, which sends it as the request's loan_id
        // parameter.
        Bundle data =getIntent().getExtras();
        if(data!=null) {
            loanId = data.getString("loan_id");
        }
        loadApplyInfo();
    }
    private void setupPhotoGrid() {
        photoGrid = (MyGridview) findViewById(R.id.service_zhouxin_photos);
        photoAdapter = new PhotoAdapter(this, photos, maxPhotos, new PhotoAdapter.OnPhotoDeleteListener() {
            @Override
            public void onDelete(Photo photo) {
                photos.remove(photo);
                refreshAddSlot();
                photoAdapter.notifyDataSetChanged();
            }
        });
        photoGrid.setAdapter(photoAdapter);
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (isAddSlot(position)) {
                    String[] photoChoices = {getString(R.string.myinfo_erweima_card_from_album), getString(R.string.myinfo_erweima_card_from_camera)};
                    showChoiceMenu(view, photoChoices);
                } else {
                    try {
                        // The viewer gets one url per entry: the full image, or failing that the
                        // thumbnail. The add slot has neither and is left out, so the position
                        // still lines up with the pictures before it.
                        ArrayList<String> urls = new ArrayList<>();
                        for (Photo p : photos) {
                            String path = p.getImg();
                            if(TextUtils.isEmpty(path)) {
                                if(!TextUtils.isEmpty(p.getThumbnail_img())) {
                                    urls .add(p.getThumbnail_img());
                                }
                                continue;

                            }
                            urls.add(path);
                        }
                        Intent it = new Intent(FanxianApplyIIActivity.this, PicActivity.class);
                        it.putStringArrayListExtra("pics", urls);
                        it.putExtra("index", position);
                        it.putExtra("save", false);
                        startActivity(it);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        submitButton = findViewById(R.id.zhouxin_apply);
    }

    /**
     * Only a response code of 200 reaches handleApplyInfo, so the submit button has no click
     * handler until that response arrives.
     */
    private void loadApplyInfo() {
        Response.Listener<JSONObject> listener = VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {
            @Override
            public Context getContext() {
                return FanxianApplyIIActivity.this;
            }

            @Override
            public void onResult(JSONObject data, int code, int errorLevel) {
                super.onResult(data, code, errorLevel);
                if (200 == code) {

                    handleApplyInfo(data);

                }
            }
        });
        postRequest(ApiUrls.getWorkInfoUrl(), listener, "loan_id", loanId);
    }

    @Override
    protected void handlerMessage(Message msg) {
        super.handlerMessage(msg);
    }


    void handleApplyInfo(JSONObject data) {

        // next_page decides where a successful submit goes: 4, which is also the default when the
        // key is absent, opens step III; 0 opens the success page; any other value leaves the user
        // on this screen.
        nextStep = data.optInt("next_page", 4);

        ArrayList<Validator> validators = new ArrayList<>();
        // the form is valid once at least one photo has been added
        Validator.Rule hasPhotoRule = new Validator.Rule() {
            @Override
            public boolean check(View v) {
                // isAddSlot(0) is true only while the add slot is the sole entry: [slot] fails the
                // rule and [photo, slot] passes.
                return !isAddSlot(0);
            }
        };

        ValidatorUtils.addValidator(validators, photoGrid,hasPhotoRule);
        formWatcher = new FormValidator(submitButton, this, validators);

        submitButton.setOnClickListener(formWatcher);
        JSONArray works = data.optJSONArray("work_pic");
        // Server photos are skipped after a restore. Otherwise each is inserted before the
        // trailing slot, so [slot] with two urls becomes [p1, p2, slot], and refreshAddSlot then
        // drops the slot if the limit is passed.
        if(works!=null&&works.length()>0&&!photosRestored) {
            for (int i=0;i<works.length();i++) {
                Photo p = new Photo();
                // Server pictures carry only a remote url as their thumbnail; doCommit later maps
                // such urls to their cache file.
                p.setThumbnail_img(works.optJSONObject(i).optString("url"));
                if (photos.size() > 0) {
                    photos.add(photos.size()-1, p);
                } else {

                    photos.add(p);
                }
            }
            refreshAddSlot();
            photoAdapter.notifyDataSetChanged();

        }

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.zhouxin_apply:
                Map<String, String> formData = new HashMap<>();
                // Only the loan id goes in the form fields; the pictures travel as file parts.
                formData.put("loan_id", loanId);
                doCommit(formData);
                break;
            default:
                break;
        }
    }
    public void doCommit(Map<String, String> formData) {


        // remote images are uploaded from their local cache copy
        Map<String, String[]> files = new HashMap<String, String[]>();
        if (photos != null) {

            // Each of the first four entries becomes work_pic1 to work_pic4 only when its
            // thumbnail is not blank, so the add slot is never uploaded. A thumbnail starting with
            // http is replaced by the internal cache directory plus the cache key of that url, so
            // the upload reads the local copy.
            if (photos.size() > 0 && CommonUtils.isNotBlank(photos.get(0).getThumbnail_img())) {
                String filename = photos.get(0).getThumbnail_img();
                if(filename.startsWith("http")) {
                    String dir = FileCacheHelper.getInstance().getInternalDir(this, "/YIMI_FINA/cache/img/");
                    String key = FileCacheHelper.getInstance().getCacheKey(filename);
                    filename = dir + key;

                }
                files.put("work_pic1", new String[]{filename});
            }


            if (photos.size() > 1&&CommonUtils.isNotBlank(photos.get(1).getThumbnail_img())) {
                String filename = photos.get(1).getThumbnail_img();
                if(filename.startsWith("http")) {
                    String dir = FileCacheHelper.getInstance().getInternalDir(this, "/YIMI_FINA/cache/img/");
                    String key = FileCacheHelper.getInstance().getCacheKey(filename);
                    filename = dir + key;

                }
                files.put("work_pic2", new String[]{filename});
            }

            if (photos.size() > 2 && CommonUtils.isNotBlank(photos.get(2).getThumbnail_img())) {
                String filename = photos.get(2).getThumbnail_img();
                if(filename.startsWith("http")) {
                    String dir = FileCacheHelper.getInstance().getInternalDir(this, "/YIMI_FINA/cache/img/");
                    String key = FileCacheHelper.getInstance().getCacheKey(filename);
                    filename = dir + key;

                }
                files.put("work_pic3", new String[]{filename});
            }

            if (photos.size() > 3&& CommonUtils.isNotBlank(photos.get(3).getThumbnail_img())) {
                String filename = photos.get(3).getThumbnail_img();
                if(filename.startsWith("http")) {
                    String dir = FileCacheHelper.getInstance().getInternalDir(this, "/YIMI_FINA/cache/img/");
                    String key = FileCacheHelper.getInstance().getCacheKey(filename);
                    filename = dir + key;

                }
                files.put("work_pic4", new String[]{filename});
            }

        }

        Response.Listener<JSONObject> listener = VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {
            @Override
            public Context getContext() {
                return FanxianApplyIIActivity.this;
            }

            @Override
            public void onResult(JSONObject data, int code, int errorLevel) {
                super.onResult(data, code, errorLevel);
                if (200 == code) {

                    if(nextStep==4) {
                        Bundle b  = new Bundle();
                        b.putString("loan_id",loanId);
                        // Started for a result with requestCode, so a RESULT_SUCCESS coming back
                        // closes this screen as well.
                        startActivityForResultWithExtras(FanxianApplyIIIActivity.class, b,requestCode);
                    } else if(nextStep==0) {
                        startActivityForResultWithExtras(FanxianApplySuccessActivity.class, null, requestCode);

                    }

                }
            }
        });

        // Failures go to the shared VolleyErrorListener instead of the listener above, so no
        // navigation happens on an error.
        MultipartRequest request = new MultipartRequest(ApiUrls.getSubmitWorkInfoUrl(), files, listener, VolleyErrorListener.getInstance());
        request.setHeaders(HeaderUtils.getHeaders(this));
        request.setParams(formData);
        VolleyHelper.addRequest(this, request);
    }
    public void showChoiceMenu(View v, String[] menus) {
        List<PopupMenuHelper.MenuItem> menuItems = new ArrayList<>();
        // Menu item ids are the array indexes, so id 0 is the first choice (album) and id 1 the
        // second (camera), matching the order the grid's click handler builds.
        for (int i = 0, len = menus.length; i < len; i++) {
            PopupMenuHelper.MenuItem menuItem = new PopupMenuHelper.MenuItem();
            menuItem.setValue(menus[i]);
            menuItem.setId(i);
            menuItems.add(menuItem);
        }

        if (actionPopup != null && actionPopup.isShowing())
            actionPopup.dismiss();
        actionPopup = new PopupMenuHelper(this);
        actionPopup.show(v, menuItems);
        actionPopup.setItemClickListener(new PopupMenuHelper.ItemClickListener() {
            @Override
            public void onItemClick(View parent, PopupMenuHelper.MenuItem item) {

                // The album limit counts the add slot in photos: with one picture, photos is [p,
                // slot], size 2, and 4 - 2 + 1 leaves room for 3 more.
                if (item.getId() == 0) {
                    //相册选取
                    PhotoUtils.getInstance().startAlbumWithLimit(FanxianApplyIIActivity.this, maxPhotos - photos.size() + 1);
                } else if (item.getId() == 1) {

                   PhotoUtils.getInstance().startActionCamera(FanxianApplyIIActivity.this);

                }

            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // A RESULT_SUCCESS result from the next step is passed up and this screen finishes, skipping the
        // photo handling and super.
        if (resultCode == RESULT_SUCCESS&&requestCode==this.requestCode) {

            setResult(RESULT_SUCCESS);
            finish();
            return;
        }

        // A cancelled picker adds nothing, and super is still called on every path except the
        // success path above.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case PhotoUtils.CAMERA_REQUEST:
                {
                    //相机拍摄
                    int degree = PhotoUtils.getInstance().getExifRotation(PhotoUtils.getInstance().getProtraitPath());

                    // A camera picture with a non-zero EXIF rotation is loaded at screen size,
                    // rotated by that angle and written back over the same file at quality 100, so
                    // the thumbnail made next is upright. If loading fails or saving throws, the
                    // file is imported unrotated.
                    if (degree !=0) {
                        Bitmap bitmap = PhotoUtils.getInstance().loadScreenSizedBitmap(getApplicationContext(), PhotoUtils.getInstance().getProtraitPath());
                        if(bitmap !=null) {
                            bitmap = PhotoUtils.getInstance().rotateBitmap(degree, bitmap);
                            try {
                                PhotoUtils.getInstance().saveBitmapToFile(getApplicationContext(), PhotoUtils.getInstance().getProtraitPath(), bitmap, 100);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    importPhoto(PhotoUtils.getInstance().getProtraitPath());
                }
                    break;
                case PhotoUtils.ALBUM_REQUEST:
                    // images picked from the album
                    BitmapCache.getInstance().clear();
                    // Each chosen image is imported in the order returned; a null result list adds
                    // nothing.
                    List<ImageItem> result = data.getParcelableArrayListExtra("RESULT_DATA");
                    if (result != null) {
                        for (ImageItem img : result) {
                            importPhoto(img.getImagePath());
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void importPhoto(String img) {
        // Thumbnails live in a photo folder on external storage, which is created on first use.
        String photoDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/YIMI_FINA/photo/";

        File photoDirFile = new File(photoDir);
        if(!photoDirFile.exists()) {
            photoDirFile.mkdirs();
        }

        String fileName = FileUtils.getFileName(img);
        String path = photoDir+fileName;
        File photoFile = new File(path);
        String thumbfile="";

        // reuse an existing thumbnail, otherwise create a compressed one
        if(fileName.startsWith("thumb_") && photoFile.exists()) {
            // A file already in the photo folder with the thumb_ prefix is a thumbnail made
            // earlier, so it is reused without compressing it again.
            thumbfile = path;
        }
        else {
            // The thumbnail name comes from the source path: picking the same file again maps to
            // the same path, and a picture of the same name from another folder gets its own.
            // Example: /a/IMG_1.jpg becomes thumb_<hex hash of "/a/IMG_1.jpg">_IMG_1.jpg. It is
            // compressed to 800x600 every time, as the picture at a path can change.
            String thumbFileName = "thumb_" + Integer.toHexString(img.hashCode()) + "_" + fileName;
            thumbfile = photoDir + thumbFileName;

            try {
                PhotoUtils.getInstance().compressImageToFile(img, thumbfile, 800, 600);
            } catch (IOException e) {
                e.printStackTrace();
                // no thumbnail to show or upload, so the photo is not added
                return;
            }
        }
        // Only the thumbnail path is stored on the new Photo, and that path is what doCommit
        // uploads.
        addPhoto(path,thumbfile);
    }


    private void addPhoto(String path, String thumbfile) {

        if(photos ==null) {
            photos = new ArrayList<>();
        }
        // The bound is compared against the whole list, add slot included: with 3 pictures and the
        // slot the size is 4, so a fourth picture is still accepted.
        if(photos.size()>maxPhotos) {
            Toast.makeText(this, String.format("最大上传%s张", ""+maxPhotos), Toast.LENGTH_LONG).show();
        } else {
            boolean contains = false;
            // The loop stops before the last entry, which is the add slot while there is room.
            // Thumbnail paths are derived from the source path, so picking the same file again is
            // ignored.
            for (int i = 0, len = photos.size(); i < len - 1; i++) {
                if (photos.get(i).getThumbnail_img().equals(thumbfile)) {
                    contains = true;
                }
            }

            if (!contains) {
                Photo p = new Photo();
                p.setThumbnail_img(thumbfile);
                if (photos.size() > 0) {
                    // Inserting at size - 1 keeps the add slot last.
                    photos.add(photos.size()-1, p);
                } else {

                    photos.add(p);
                }
                refreshAddSlot();
                photoAdapter.notifyDataSetChanged();
            }
        }
    }

    // removes the empty "add" slot when the limit is exceeded, or appends one when the last item is a photo
    private boolean refreshAddSlot() {
        // Adding a fourth picture to [p1, p2, p3, slot] gives five entries, so the blank last
        // entry is dropped. Deleting from [p1, p2, p3, p4] leaves three entries with a picture
        // last, so a fresh slot is appended. Revalidation then re-runs the photo rule, which
        // depends on the slot.
        if (photos.size() > maxPhotos) {
            if (!CommonUtils.isNotBlank(photos.get(photos.size() - 1).getThumbnail_img())) {
                photos.remove(photos.size() - 1);
            }
        } else if (CommonUtils.isNotBlank(photos.get(photos.size() - 1).getThumbnail_img())) {
            photos.add(new Photo());
        }
        if(formWatcher!=null) {
            formWatcher.revalidate();
        }

        return false;
    }
    /**
     * A position counts as the add slot only when it is the last cell, the adapter holds at most
     * maxPhotos cells, and that cell's Photo has a blank thumbnail. With four pictures and no
     * slot, no position qualifies, so every tap opens the viewer.
     */
    private boolean isAddSlot(int position) {
        return position == (photoAdapter.getCount() - 1) && photoAdapter.getCount() <= maxPhotos &&
                (photoAdapter.getItem(position) !=null && !CommonUtils.isNotBlank(photoAdapter.getItem(position).getThumbnail_img()));
    }



}
