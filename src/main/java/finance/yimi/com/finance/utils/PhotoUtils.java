/*
 * Helpers for picking, capturing, cropping, scaling, compressing and saving images. They are
 * reached through one shared instance, and camera and crop launches work in a fixed order. The
 * create*Uri helpers store the output path, file and Uri in instance fields, and then the Intent
 * is sent with startActivityForResult. Callers read those fields back through the getters once the
 * matching request code comes back in onActivityResult. Path lookup for a Uri first tries
 * getPathFromUri for file Uris, then falls back to a MediaStore query in getRealPathFromUri. The
 * decode helpers read bounds first and then decode with an inSampleSize, so large photos are never
 * fully loaded.
 */
package finance.yimi.com.finance.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import finance.yimi.com.finance.R;
import finance.yimi.com.finance.activity.service.AlbumActivity;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoUtils {
    /**
     * Request codes 0 to 3 are distinct, so one onActivityResult can tell a crop, camera, pick or
     * album result apart.
     */
    public static final int CROP_REQUEST = 0;
    public static final int CAMERA_REQUEST = 1;
    public static final int PICK_REQUEST = 2;
    public static final int ALBUM_REQUEST = 3;

    /**
     * Built once at class load from the external storage root. All camera and crop outputs made by
     * this class go under this directory.
     */
    private static final String PHOTO_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/YIMI_FINA/photo/";

    /**
     * The single shared instance. Its fields hold the state of the last camera or crop launch, so
     * a later launch overwrites the output path an earlier one recorded.
     */
    private static PhotoUtils INSTANCE = new PhotoUtils();
    /**
     * Uri of the last output file chosen for a crop or camera capture. Set by the create*Uri
     * helpers and by saveBitmapAsUri.
     */
    private Uri cropUri;
    private File protraitFile;
    /**
     * Absolute path matching protraitFile and cropUri. These three are always assigned together.
     */
    private String protraitPath;
    /**
     * Default target size for loadScreenSizedBitmap. The display is only queried when one of these
     * is zero or negative.
     */
    private int screenWidth = 720;
    private int screenHeight = 1280;

    /**
     * Must match the authority of the FileProvider declared in the manifest, or
     * FileProvider.getUriForFile throws IllegalArgumentException.
     */
    public static String FILE_PROVIDER_AUTHORITY = "finance.yimi.com.finance.fileprovider";

    private PhotoUtils() {
    }

    public Uri getCropUri() {
        return cropUri;
    }

    public void setCropUri(Uri cropUri) {
        this.cropUri = cropUri;
    }


    public File getProtraitFile() {
        return protraitFile;
    }

    public void setProtraitFile(File protraitFile) {
        this.protraitFile = protraitFile;
    }

    public String getProtraitPath() {
        return protraitPath;
    }

    public void setProtraitPath(String protraitPath) {
        this.protraitPath = protraitPath;
    }

    public static PhotoUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Always writes at JPEG quality 100 into app-private storage.
     */
    public void saveBitmap(Context context, String path, Bitmap bitmap)
            throws IOException {
        writeBitmapToPrivateStorage(context, path, bitmap, 100);
    }

    public static final String MNT_SDCARD_PATH = "/mnt/sdcard";
    public static final String SDCARD_PATH = "/sdcard";

    /**
     * The path is a bare file name inside the app's private files directory, because
     * openFileOutput rejects names containing a separator. The call silently does nothing when the
     * context, path or image is null. The whole JPEG is encoded in memory before it is written
     * out.
     */
    public void writeBitmapToPrivateStorage(Context context, String path, Bitmap image, int quality)
            throws IOException {
        if (image != null && path != null && context != null) {
            FileOutputStream file = context.openFileOutput(path, Context.MODE_PRIVATE);
            ByteArrayOutputStream byteArrayOutStream = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutStream);
            file.write(byteArrayOutStream.toByteArray());
            file.close();
        }
    }

    /**
     * With the default fields the target is 720 by 1280. The display metrics are only read when a
     * dimension is zero or negative.
     */
    public Bitmap loadScreenSizedBitmap(Context context, String path) {
        if ((screenWidth <= 0) || (screenHeight <= 0)) {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager winMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            winMgr.getDefaultDisplay().getMetrics(dm);
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
        }

        return decodeSampledBitmap(path, screenWidth, screenHeight);
    }

    /**
     * Returns null when the file does not exist. The bounds pass only fills outWidth and outHeight
     * and allocates no pixels.
     */
    public Bitmap decodeSampledBitmap(String filePath, int width, int height) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        int sampleSize = 1;
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opt);
        int w = opt.outWidth;
        int h = opt.outHeight;
        // Halves while both dimensions still exceed the target. For a 4000x3000 file and a
        // 720x1280 target this gives 2000x1500 (sample 2), then 1000x750 (sample 4), and stops
        // because 750 is not above 1280, so the result is about 1000x750.
        while (w > width && h > height) {
            w /= 2;
            h /= 2;
            sampleSize *= 2;
        }
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        opt.inSampleSize = sampleSize;
        opt.inJustDecodeBounds = false;
        Bitmap b;
        File file = new File(filePath);
        if (file.exists()) {
            b = BitmapFactory.decodeFile(filePath, opt);
        } else {
            b = null;
        }

        return b;
    }

    /**
     * The path must contain a separator, since the parent directory is cut at the last one;
     * without one, substring throws. Missing parent directories are created first.
     */
    public void saveBitmapToFile(Context context, String path, Bitmap bmp, int quality)
            throws IOException {
        if (bmp != null) {
            File file = new File(path.substring(0, path.lastIndexOf(File.separator)));
            if (!file.exists()) {
                file.mkdirs();
            }
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(path));
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, bos);
            bos.flush();
            bos.close();
            // Announcing the file to the media scanner lets galleries list it. With no context the
            // file is still written but not announced.
            if (context != null) {
                scanMediaFile(context, path);
            }
        }
    }

    /**
     * Null or empty paths are ignored. Otherwise a file Uri for the path is broadcast to the media
     * scanner.
     */
    public void scanMediaFile(Context context, String photoPath) {
        if ((photoPath != null) && (!photoPath.equals(""))) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File f = new File(photoPath);
            Uri contentUri = Uri.fromFile(f);
            mediaScanIntent.setData(contentUri);
            context.sendBroadcast(mediaScanIntent);
        }
    }

    /**
     * Returns a path only for file Uris; content Uris yield null, so callers fall back to
     * getRealPathFromUri. The Uri must not be null. The decoded full string, not just the scheme,
     * is what gets matched.
     */
    public static String getPathFromUri(Uri uri) {
        String imagePath = null;
        String scheme = Uri.decode(uri.toString());

        if (scheme.startsWith("file://")) {
            File file = new File(uri.getPath());

            if (file.exists())
                return file.getAbsolutePath();
        }

        String sdcardPath1 = SDCARD_PATH + File.separator;
        String sdcardPath2 = MNT_SDCARD_PATH + File.separator;
        if (scheme.startsWith("file://" + sdcardPath1)) {
            imagePath = Environment.getExternalStorageDirectory().getPath()
                    + File.separator + scheme.substring(("file://" + sdcardPath1).length());
        } else if (scheme.startsWith("file://" + sdcardPath2)) {
            imagePath = Environment.getExternalStorageDirectory().getPath()
                    + File.separator + scheme.substring(("file://" + sdcardPath2).length());
        }
        return imagePath;
    }

    /**
     * Below API 19 the Uri's own DATA column is queried; "" means no cursor or no row. From API 19
     * the document-aware lookup is used. getColumnIndexOrThrow throws if the provider has no DATA
     * column.
     */
    public static String getRealPathFromUri(Activity context, Uri contentUri) {
        String path;
        if (Build.VERSION.SDK_INT < 19) {
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (null != cursor) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    path = cursor.getString(column_index);
                } else {
                    path = "";
                }
                if (cursor != null) {
                    cursor.close();
                }
            } else {
                path = "";
            }
        } else {
            path = getRealPathApi19(context, contentUri);
        }

        return path;
    }

    /**
     * Reads the path of a document URI, or of a plain MediaStore URI, by its MediaStore image id.
     * Any exception, such as a URI with neither id, leaves the result as "".
     */
    @TargetApi(19)
    public static String getRealPathApi19(final Context context, final Uri uri) {
        String filePath = "";

        try {
            // A plain MediaStore URI (content://media/external/images/media/1234) is no document
            // URI; its id is its last segment.
            String wholeID = DocumentsContract.isDocumentUri(context, uri) ? DocumentsContract.getDocumentId(uri) : "image:" + ContentUris.parseId(uri);
            // A document id such as image:1234 is split at the colon, and the part after it
            // becomes the MediaStore _ID.
            if (!TextUtils.isEmpty(wholeID) && wholeID.contains(":")) {
                String id = wholeID.split(":")[1];
                String[] column = {MediaStore.Images.Media.DATA};
                String sel = MediaStore.Images.Media._ID + "=?";
                Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[]{id}, null);

                int columnIndex = cursor.getColumnIndex(column[0]);
                if (cursor.moveToFirst()) {
                    filePath = cursor.getString(columnIndex);
                }
                cursor.close();
            }
        } catch (Exception e) {
        }
        return filePath;
    }

    /**
     * Opens the Uri twice, because the first stream is consumed by the bounds-only decode. Any
     * exception, or bounds of -1 from an undecodable stream, gives null.
     */
    public static Bitmap loadCompressedBitmap(Activity act, Uri imgUri) {
        Bitmap compressedBitmap = null;
        InputStream is = null;
        InputStream is2 = null;
        try {
            is = act.getContentResolver().openInputStream(imgUri);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            opts.inDither = true;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            BitmapFactory.decodeStream(is, null, opts);
            final float hh = 800.0F;
            final float ww = 480.0F;
            int w = opts.outWidth;
            int h = opts.outHeight;
            if ((w == -1) || (h == -1)) {
                return null;
            }
            int scale = 1;
            // Scales by the longer side against 480 for landscape or 800 for portrait, truncating.
            // A 3000x2000 image gives 3000/480 = 6.25, so the sample is 6. A 1080x1920 image gives
            // 1920/800 = 2.4, so the sample is 2. A square image matches neither branch and keeps
            // sample 1.
            if (w > h && w > ww) {
                scale = (int) (w / ww);
            } else if (w < h && h > hh) {
                scale = (int) (h / hh);
            }
            if (scale <= 0) {
                scale = 1;
            }
            opts = new BitmapFactory.Options();
            opts.inSampleSize = scale;
            opts.inDither = true;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            is2 = act.getContentResolver().openInputStream(imgUri);
            Bitmap bitmap = BitmapFactory.decodeStream(is2, null, opts);
            is2.close();

            // The downsampled bitmap is then re-encoded until the JPEG is at most about 100 KB.
            compressedBitmap = compressBitmapToLimit(bitmap);
        } catch (Exception e) {
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
            if (is2 != null) {
                try {
                    is2.close();
                } catch (IOException ignored) {
                }
            }
        }
        return compressedBitmap;
    }

    /**
     * Loops while the encoded size, in whole KB, is above 100. Each pass re-encodes at the current
     * quality and then lowers it by 10, so the first pass repeats quality 100 and the next uses
     * 90. The final bytes are decoded back into a new Bitmap.
     */
    public static Bitmap compressBitmapToLimit(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        int options = 100;
        while (baos.toByteArray().length / 1024 > 100) {
            baos.reset();
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
            options -= 10;
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        return BitmapFactory.decodeStream(isBm, null, null);
    }

    /**
     * Below API 19 the Uri is returned unchanged. Otherwise it is resolved to a file path, and if
     * that file exists it is rewrapped as a FileProvider Uri on API 24+ or a file Uri before that.
     * A path that does not resolve to an existing file keeps the original Uri.
     */
    public static Uri toShareableUri(Activity act, Uri srcUri) {
        if (Build.VERSION.SDK_INT < 19) {
            return srcUri;
        }

        Uri resultUri = srcUri;
        String path = PhotoUtils.getPathFromUri(srcUri);
        if (!CommonUtils.isNotBlank(path)) {
            path = PhotoUtils.getRealPathFromUri(act, srcUri);
        }

        File file = new File(path);

        if (file.exists()) {
            if (Build.VERSION.SDK_INT >= 24) {
                resultUri = FileProvider.getUriForFile(act, FILE_PROVIDER_AUTHORITY, file);
            } else {
                resultUri = Uri.fromFile(file);
            }
        }

        return resultUri;
    }

    /**
     * Returns null when the file does not exist. On API 24+ the file must lie under a path the
     * FileProvider is configured to share.
     */
    public Uri getUriForFile(Activity act, String path) {

        File file = new File(path);
        Uri resultUri = null;

        if (file.exists()) {
            if (Build.VERSION.SDK_INT >= 24) {
                resultUri = FileProvider.getUriForFile(act, FILE_PROVIDER_AUTHORITY, file);
            } else {
                resultUri = Uri.fromFile(file);
            }
        }

        return resultUri;
    }

    /**
     * Resolves the path the same way as toShareableUri, but returns it only when FileTypeUtils
     * classifies its extension as "photo"; any other type gives null.
     */
    public String getPhotoPath(Activity activity, Uri uri) {
        String photoPath = PhotoUtils.getPathFromUri(uri);
        if (!CommonUtils.isNotBlank(photoPath)) {
            photoPath = PhotoUtils.getRealPathFromUri(activity, uri);
        }

        String type = FileTypeUtils.getFileType(FileUtils.getExtension(photoPath));
        boolean validPhoto = "photo".equals(type);

        return validPhoto ? photoPath : null;
    }

    /**
     * Constructs a new file Uri in external storage.
     */
    private Uri createCropOutputUri(Activity act, Uri uri) {
        // Records the new path, file and Uri in the shared fields, so the caller can find the crop
        // output after the result returns. If external storage is not mounted, a toast is shown
        // and null is returned.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(PHOTO_DIR);
            if (!file.exists()) {
                file.mkdirs();
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            String timestamp = dateFormat.format(new Date());
            String srcPath = PhotoUtils.getPathFromUri(uri);
            if (!CommonUtils.isNotBlank(srcPath)) {
                srcPath = PhotoUtils.getRealPathFromUri(act, uri);
            }
            // Keeps the source's extension so the crop output has the same image type. An
            // unresolvable source or a missing extension falls back to jpg.
            String ext = FileUtils.getExtension(srcPath);
            if (!CommonUtils.isNotBlank(ext)) {
                ext = "jpg";
            }
            String filename = "yimifina_crop_" + timestamp + "." + ext;
            protraitPath = PHOTO_DIR + filename;
            protraitFile = new File(protraitPath);
            // A file Uri is used here on every API level, unlike createCameraOutputUri.
            cropUri = Uri.fromFile(protraitFile);
            return cropUri;
        } else {
            Toast.makeText(act, "无法保存上传的头像，请检查SD卡是否挂载", Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    /**
     * Same as createCropOutputUri, but the extension comes straight from the given path and the
     * file name uses a different prefix.
     */
    private Uri createCropOutputUriForPath(Activity act, String path) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(PHOTO_DIR);
            if (!file.exists()) {
                file.mkdirs();
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            String timestamp = dateFormat.format(new Date());
            String srcPath = path;
            String ext = FileUtils.getExtension(srcPath);
            if (!CommonUtils.isNotBlank(ext)) {
                ext = "jpg";
            }
            String filename = "yimi_crop_" + timestamp + "." + ext;
            protraitPath = PHOTO_DIR + filename;
            protraitFile = new File(protraitPath);
            cropUri = Uri.fromFile(protraitFile);
            return cropUri;
        } else {
            Toast.makeText(act, "无法保存上传的头像，请检查SD卡是否挂载", Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    /**
     * Sets the shared fields before writing. If saveBitmapToFile throws IOException, the error is
     * only printed and the Uri is still returned. The written file is also announced to the media
     * scanner.
     */
    public Uri saveBitmapAsUri(Context context, Bitmap bm) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File sdcardDir = new File(PHOTO_DIR);
            if (!sdcardDir.exists()) {
                sdcardDir.mkdirs();
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            String date = dateFormat.format(new Date());
            String fileName = "yimifina_crop_" + date + ".jpg";
            try {
                protraitPath = PHOTO_DIR + fileName;
                protraitFile = new File(protraitPath);
                cropUri = Uri.fromFile(protraitFile);
                saveBitmapToFile(context, protraitPath, bm, 100);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return cropUri;
        } else {
            Toast.makeText(context, "无法保存上传的头像，请检查SD卡是否挂载", Toast.LENGTH_SHORT).show();
            return null;
        }
    }


    /**
     * The read grant on API 24+ lets the crop app open the FileProvider Uri made by
     * toShareableUri. The EXTRA_OUTPUT target comes from createCropOutputUri, which also updates
     * the shared fields. Equal aspect and output values make the output exactly width by height
     * pixels.
     */
    public void startCrop(final Activity act, Uri uri, int width, int height) {

        Intent intent = new Intent("com.android.camera.action.CROP");

        if (Build.VERSION.SDK_INT >= 24) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        intent.setDataAndType(PhotoUtils.toShareableUri(act, uri), "image/*");
        // Inline bitmap data is requested only on devices that DeviceUtils does not flag, so the
        // result Intent may or may not carry a bitmap; the file at getCropUri is the other source.
        if (!DeviceUtils.isReturnDataUnsupported()) {
            intent.putExtra("return-data", true);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, createCropOutputUri(act, uri));
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", width);
        intent.putExtra("aspectY", height);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);

        act.startActivityForResult(intent, CROP_REQUEST);
    }

    /**
     * Identical to startCrop except that the "crop" extra is not sent.
     */
    public void startCropWithoutData(final Activity act, Uri uri, int width,
                                     int height) {
        Intent intent = new Intent("com.android.camera.action.CROP");

        if (Build.VERSION.SDK_INT >= 24) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        intent.setDataAndType(PhotoUtils.toShareableUri(act, uri), "image/*");
        if (!DeviceUtils.isReturnDataUnsupported()) {
            intent.putExtra("return-data", true);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, createCropOutputUri(act, uri));
        intent.putExtra("aspectX", width);
        intent.putExtra("aspectY", height);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);

        act.startActivityForResult(intent, CROP_REQUEST);
    }

    /**
     * Like startCropWithoutData, but the result comes back under the caller's request code instead
     * of CROP_REQUEST.
     */
    public void startCropForResult(final Activity act, Uri uri, int width, int height, int requestCode) {

        Intent intent = new Intent("com.android.camera.action.CROP");

        if (Build.VERSION.SDK_INT >= 24) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        intent.setDataAndType(PhotoUtils.toShareableUri(act, uri), "image/*");
        if (!DeviceUtils.isReturnDataUnsupported()) {
            intent.putExtra("return-data", true);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, createCropOutputUri(act, uri));
        intent.putExtra("aspectX", width);
        intent.putExtra("aspectY", height);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);

        act.startActivityForResult(intent, requestCode);
    }

    /**
     * Starts from a file path instead of a Uri. The input Uri comes from getUriForFile, which is
     * null for a missing file, and the output from createCropOutputUriForPath.
     */
    public void startCropFromPath(final Activity act, String path, int width,
                                  int height) {
        Intent intent = new Intent("com.android.camera.action.CROP");

        if (Build.VERSION.SDK_INT >= 24) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        intent.setDataAndType(getUriForFile(act, path), "image/*");
        if (!DeviceUtils.isReturnDataUnsupported()) {
            intent.putExtra("return-data", true);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, createCropOutputUriForPath(act, path));
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", width);
        intent.putExtra("aspectY", height);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);

        act.startActivityForResult(intent, CROP_REQUEST);
    }

    /**
     * The order of items matters: index 0 opens the album picker and index 1 the camera; any other
     * index does nothing.
     */
    public void showPickDialog(final Activity act,
                               CharSequence[] items) {
        new AlertDialog.Builder(act)
                .setTitle("请选择图片")
                .setIcon(android.R.drawable.btn_star)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0) {
                            startImagePick(act);
                        } else if (item == 1) {
                            startActionCamera(act);
                        }
                    }

                }).create().show();
    }

    /**
     * Opens the in-app album for a single image, returned directly under PICK_REQUEST. Without the
     * permissions it only shows a message whose button does nothing and requests nothing.
     */
    public void startImagePick(Activity act) {
        if (hasPhotoPermissions(act)) {
            Intent intent = new Intent();
            intent.setClass(act, AlbumActivity.class);
            intent.putExtra("MAX_SELECT", 1);
            intent.putExtra("Direct_complete", true); //选择完成后，是否直接取出
            act.startActivityForResult(intent, PICK_REQUEST);
        } else {
            DialogUtils.showMessageWithListener(act, act.getResources().getString(R.string.permission_photo), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }

    /**
     * Before API 23 permissions are granted at install, so true is returned. From API 23 both
     * camera and external storage write must be granted.
     */
    @TargetApi(23)
    private boolean hasPhotoPermissions(Activity act) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (act.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }

            if( act.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Same as startImagePick, with a caller-chosen request code.
     */
    public void startAlbum(Activity act, int requestCode) {
        if ( hasPhotoPermissions(act) ) {
            Intent intent = new Intent();
            intent.setClass(act, AlbumActivity.class);
            intent.putExtra("MAX_SELECT", 1);
            intent.putExtra("Direct_complete", true); //选择完成后，是否直接取出
            act.startActivityForResult(intent, requestCode);
        } else {
            DialogUtils.showMessageWithListener(act, act.getResources().getString(R.string.permission_photo), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }

    /**
     * Availability is decided by CameraUtils alone. The output Uri comes from
     * createCameraOutputUri, so after CAMERA_REQUEST returns, the photo is at getProtraitPath.
     */
    public void startActionCamera(Activity act) {
        if (CameraUtils.isCameraAvailable()) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // If external storage is not mounted, createCameraOutputUri returns null without a
            // toast, and the capture Intent is still sent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, createCameraOutputUri(act));
            act.startActivityForResult(intent, CAMERA_REQUEST);
        } else {
            DialogUtils.showMessageWithListener(act, act.getResources().getString(R.string.permission_camera), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }

    /**
     * Same as startActionCamera, with a caller-chosen request code.
     */
    public void startCamera(Activity act, int requestCode) {
        if (CameraUtils.isCameraAvailable()) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, createCameraOutputUri(act));
            act.startActivityForResult(intent, requestCode);
        } else {
            DialogUtils.showMessageWithListener(act, act.getResources().getString(R.string.permission_camera), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }

    /**
     * Does not touch the shared fields. The path is the external root, then the app label, then
     * the current milliseconds with a .jpg extension. The File is returned before the capture
     * finishes, so it only has content once the result arrives.
     */
    public static File takePhotoToFile(Activity act, int requestCode) {
        String path = getExternalStorageDir() + "/" + getAppName(act.getApplicationContext()) + "/" +  System.currentTimeMillis() + ".jpg";
        File file = new File(path);
        file.getParentFile().mkdirs();

        Uri uri = null;
        if (Build.VERSION.SDK_INT > 23) {
            // MediaStore refuses a _data path from apps that target API 30+, so the file goes to
            // the camera through the app's FileProvider.
            uri = FileProvider.getUriForFile(act, FILE_PROVIDER_AUTHORITY, file);
        } else {
            uri = Uri.fromFile(file);
        }

        act.startActivityForResult(new Intent("android.media.action.IMAGE_CAPTURE").putExtra(MediaStore.EXTRA_OUTPUT, uri), requestCode);

        return file;
    }

    public static String getExternalStorageDir() {
        return Environment.getExternalStorageDirectory().toString();
    }

    /**
     * Gives the app's label, or "" when the package info cannot be found.
     */
    public static String getAppName(Context context) {
        PackageManager pkgMgr = null;
        ApplicationInfo appInfo = null;

        try {
            pkgMgr = context.getPackageManager();
            appInfo = pkgMgr.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        return appInfo != null ? (String) pkgMgr.getApplicationLabel(appInfo) : "";
    }

    /**
     * @param maxSelectCount 最多可选几张
     */
    public void startAlbumWithLimit(Activity act, int maxSelectCount) {
        Intent intent = new Intent();
        intent.setClass(act, AlbumActivity.class);
        intent.putExtra("MAX_SELECT", maxSelectCount);
        act.startActivityForResult(intent, ALBUM_REQUEST);
    }

    /**
     * @param maxSelectCount 最多可选几张
     */
    public void startAlbumWithLimitForResult(Activity act,
                                             int maxSelectCount, int requestCode) {
        Intent intent = new Intent();
        intent.setClass(act, AlbumActivity.class);
        intent.putExtra("MAX_SELECT", maxSelectCount);
        act.startActivityForResult(intent, requestCode);
    }

    /**
     * Passing a null context and path means the scaled bitmap is never written to a file.
     */
    public Bitmap scaleBitmapToWidth(Bitmap bitmap, final int w) {
        return scaleBitmapToWidthAndSave(null, bitmap, w, null);
    }

    /**
     * Shares the state fields with the crop helpers, so a camera launch replaces any recorded crop
     * output. Returns null, with no toast, when storage is not mounted.
     */
    private Uri createCameraOutputUri(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(PHOTO_DIR);
            if (!file.exists()) {
                file.mkdirs();
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            String timestamp = dateFormat.format(new Date());
            String filename = "yimi_camera_" + timestamp + ".jpg";
            protraitPath = PHOTO_DIR + filename;
            protraitFile = new File(protraitPath);

            if (Build.VERSION.SDK_INT >= 24) {
                // 7.0 的分享，需要调用 FileProvider.getUriForFile(...)
                cropUri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, protraitFile);
            } else {
                cropUri = Uri.fromFile(protraitFile);
            }

            return cropUri;
        }
        return null;
    }

    /**
     * Decodes at a sample size from calculateInSampleSize in RGB_565, which uses 2 bytes per pixel
     * instead of 4. The cache file at cachePath is written only when the image was actually
     * downsampled.
     */
    public Bitmap decodeSampledBitmapAndSave(String filePath, String cachePath, int width, int height) throws IOException {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opt);
        int sampleSize = calculateInSampleSize(opt, width, height);
        opt.inSampleSize = sampleSize;
        opt.inJustDecodeBounds = false;
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inDither = false;
        Bitmap decodeBitmap = null;

        if (sampleSize == 1) {
            decodeBitmap = BitmapFactory.decodeFile(filePath, opt);

        } else {
            decodeBitmap = BitmapFactory.decodeFile(filePath, opt);
            FileUtils.saveBitmapToPath(decodeBitmap, cachePath);
        }

        return decodeBitmap;
    }

    /**
     * When the width already equals w, the source bitmap is returned untouched and nothing is
     * saved. For example, 1080x1920 scaled to w=540 gives a height of 540*1920/1080 = 960, with
     * both scale factors 0.5.
     */
    public Bitmap scaleBitmapToWidthAndSave(Context appContext, Bitmap srcBitmap, final int w, String outputFilePath) {
        Bitmap bitmap = srcBitmap;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width != w) {
            int newHeight = w * height / width;
            Matrix matrix = new Matrix();
            float scaleWidth = ((float) w / width);
            float scaleHeight = ((float) newHeight / height);
            matrix.postScale(scaleWidth, scaleHeight);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix,
                    true);
            // The scaled copy is saved only when a context and a non-blank path are given and
            // FileCacheHelper reports caching enabled.
            if (null != appContext && CommonUtils.isNotBlank(outputFilePath) && FileCacheHelper.getInstance().isCacheEnabled()) {
                try {
                    saveBitmapToFile(appContext, outputFilePath, bitmap, 100);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * The drawable must be a BitmapDrawable, or the cast throws ClassCastException. A drawable
     * without a bitmap gives null.
     */
    public Bitmap scaleDrawableToWidth(Drawable drawable, final int w) {
        BitmapDrawable bd = (BitmapDrawable) drawable;
        Bitmap temp = bd.getBitmap();
        if (null == temp) {
            return null;
        }
        return scaleBitmapToWidth(temp, w);
    }

    /**
     * Same cast requirement as scaleDrawableToWidth, and the result goes through the optional save
     * step.
     */
    public Bitmap scaleDrawableToWidthAndSave(Context appContext, Drawable drawable, final int w, String outputFilePath) {
        BitmapDrawable bd = (BitmapDrawable) drawable;
        Bitmap temp = bd.getBitmap();
        if (null == temp) {
            return null;
        }
        return scaleBitmapToWidthAndSave(appContext, temp, w, outputFilePath);
    }

    /**
     * Returns a new bitmap, and the source is not recycled. For 90 or 270 degrees the width and
     * height swap.
     */
    public Bitmap rotateBitmap(int angle, Bitmap bitmap) {
        Bitmap outputBitmap = null;
        Matrix m = new Matrix();
        m.postRotate(angle);
        outputBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), m, true);
        return outputBitmap;
    }

    /**
     * Maps only the three pure rotation tags to degrees. Normal, flipped or transposed
     * orientations, and unreadable files, give 0. The result fits rotateBitmap as its angle.
     */
    public int getExifRotation(String imgPath) {
        int degree = 0;
        try {
            ExifInterface exif;
            exif = new ExifInterface(imgPath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * Always writes the target file, unlike decodeSampledBitmapAndSave, and caches the decoded
     * bitmap in BitmapCache under the target path.
     */
    public void compressImageToFile(String sourcePath, String targetPath, int reqWidth, int reqHeight) throws IOException {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sourcePath, opt);

        // Calculate inSampleSize
        opt.inSampleSize = calculateInSampleSize(opt, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        opt.inJustDecodeBounds = false;
        // RGB_565 halves memory, at the cost of alpha and some colour depth.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inDither = false;

        Bitmap decodeBitmap = BitmapFactory.decodeFile(sourcePath, opt);
        FileUtils.saveBitmapToPath(decodeBitmap, targetPath);
        //缓存到内存中
        BitmapCache.getInstance().put(targetPath, decodeBitmap);
    }

    /**
     * Takes the smaller of the rounded height and width ratios, so both sides end at or above the
     * requested size. For 4000x3000 against 800x600 both ratios are 5, so the sample is 5. An
     * image within the request on both sides gets 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options,
                                      int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int srcHeight = 0;
        int srcWidth = 0;
        // 原始图片宽、高
        srcHeight = options.outHeight;
        srcWidth = options.outWidth;

        if (srcHeight > reqHeight || srcWidth > reqWidth) {
            int heightRatio = Math.round((float) srcHeight / (float) reqHeight);
            int widthRatio = Math.round((float) srcWidth / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
            // When one side rounds to 1 but the total pixel ratio is at least 4, the sample is
            // raised to 2. For example, a 720-high, 3200-wide source against 600x800 gives height
            // ratio 1.2, rounded to 1, and width ratio 4. The product 4.8 is at least 4, so the
            // sample becomes 2.
            if (inSampleSize == 1 && ((float) srcHeight / (float) reqHeight) * ((float) srcWidth / (float) reqWidth) >= 4) {

                inSampleSize = 2;
            }
        }
        return inSampleSize;

    }
}
