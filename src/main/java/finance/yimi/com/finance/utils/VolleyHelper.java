/*
 * Static Volley helpers for JSON requests and image loading. A JSON request is built as a
 * MultipartRequest carrying form parameters and the headers from HeaderUtils, then added to the
 * shared queue from RequestQueueHolder. wrapJsonListener sits between a response and the caller's
 * listener: error_code 2001 triggers a login-status check, and other codes are routed through
 * checkErrorCode. For images, the listener's name serves as both the memory-cache key and the file
 * path. loadImageInternal tries that cache or file first and otherwise fetches from the network,
 * and wrapBitmapListener saves fetched images to that path so later loads find them.
 */
package finance.yimi.com.finance.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import finance.yimi.com.finance.BasicActivity;
import finance.yimi.com.finance.account.LoginActivity;
import finance.yimi.com.finance.config.ApiUrls;
import finance.yimi.com.finance.config.MultipartRequest;
import finance.yimi.com.finance.config.RequestQueueHolder;
import finance.yimi.com.finance.config.VolleyErrorListener;
import finance.yimi.com.finance.response.BaseBitmapResponseHandler;
import finance.yimi.com.finance.response.BaseJsonResponseHandler;
import finance.yimi.com.finance.response.BitmapResponseListener;
import finance.yimi.com.finance.response.JsonResponseListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class VolleyHelper {

    /**
     * Listener that ignores every JSON response; getEmptyListener hands it out so that a request
     * can be queued while its result is discarded.
     */
    static Response.Listener emptyListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject obj) {
            // nothing
        }
    };

    //请求JSON
    public static void requestJson(Context context, String url, Response.Listener<JSONObject> responseListener, String... strings) {
        // Uses the shared error listener from VolleyErrorListener.
        requestJson(context, url, responseListener, VolleyErrorListener.getInstance(), strings);
    }

    // 参数按 key, value, key, value... 依次传入
    public static void requestJson(final Context context, String url, final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener, String... strings) {
        int nLen = strings.length;
        Map<String, String> params = new HashMap<String, String>();
        // Pairs are read only when the argument count is even. An odd count drops all of them and
        // sends an empty map, so ("id", "5", "page") sends nothing, while ("id", "5") sends id=5.
        // A repeated key keeps its last value.
        if (nLen % 2 == 0) {
            for (int i = 0; i < nLen; i += 2) {
                params.put(strings[i], strings[i + 1]);
            }
        }
        requestJson(context, url, responseListener, errorListener, params);
    }

    public static void requestJson(final Context context, String url, final Response.Listener<JSONObject> responseListener,
                                   final Response.ErrorListener errorListener, final Map<String, String> map) {
        RequestQueue requestQueue = RequestQueueHolder.getRequestQueue(context);
        // The request carries the map as its parameters plus the headers from HeaderUtils. Adding
        // it to the queue only schedules it, so the listeners run later, not before this method
        // returns.
        MultipartRequest request = new MultipartRequest(url, responseListener, errorListener);
        request.setParams(map);
        request.setHeaders(HeaderUtils.getHeaders(context));

        requestQueue.add(request);
    }

    public static void addRequest(Context context, Request request) {
        RequestQueueHolder.getRequestQueue(context).add(request);
    }

    public static Response.Listener getEmptyListener() {
        return emptyListener;
    }

    // 包装JSON回调: 处理登录失效(2001)及按错误码提示
    public static Response.Listener<JSONObject> wrapJsonListener(final JsonResponseListener jsonListener) {
        // Every callback except onResponse(JSONObject) is passed straight to the wrapped listener,
        // so the wrapper keeps that listener's context, host activity and error-code choice.
        Response.Listener<JSONObject> responseListener = new JsonResponseListener() {

            @Override
            public Context getContext() {
                return jsonListener.getContext();
            }

            @Override
            public int checkErrorCode(int errorCode) {
                return jsonListener.checkErrorCode(errorCode);
            }

            @Override
            public void onResult(JSONObject obj, int errorCode, int errorLevel) {
                jsonListener.onResult(obj, errorCode, errorLevel);
            }

            @Override
            public void onResponse(Bitmap response) {
                jsonListener.onResponse(response);
            }

            @Override
            public void onResponse(JSONObject response) {
                // A response without error_code is taken as 200, so it skips the 2001 branch and
                // goes through checkErrorCode.
                int errorCode = response.optInt("error_code", 200);
                String errorMsg = response.optString("error");
                // Code 2001 never reaches the wrapped listener. Instead the login status is
                // requested, and the dialogs below are raised from that answer, while errorMsg
                // still holds the message of this first response.
                if ( errorCode == 2001 ) {
                    // The status request is wrapped as well, so a 2001 in its own answer starts
                    // another status check the same way.
                    VolleyHelper.requestJson(jsonListener.getContext(), ApiUrls.LOGIN_STATUS_URL, wrapJsonListener(new BaseJsonResponseHandler() {
                        @Override
                        public Context getContext() {
                            return jsonListener.getContext();
                        }

                        @Override
                        public void onResult(JSONObject jsonObject, int errorCode, int errorLevel) {
                            super.onResult(jsonObject, errorCode, errorLevel);
                            // Only a status answer with code 200 leads to a dialog; with any other
                            // code this handler shows nothing.
                            if( 200 == errorCode ) {
                                String status = jsonObject.optString("result");
                                // Result ng2 shows the fixed notice that the account was signed in
                                // elsewhere; any other result shows the original errorMsg instead.
                                if ("ng2".equals(status)) {
                                    String message = "您的账号在其他地方登录，如需继续操作，请重新登录。";
                                    String buttText = "确定";
                                    DialogUtils.showTitledMessageWithButton(getContext(), "提示", message, buttText, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The logout happens inside the button's click
                                            // handler, before the login screen is started.
                                            UserManager.getInstance().logout(getContext());

                                            try {
                                                Intent intent = new Intent();
                                                intent.putExtra("flag_return", true);
                                                // 清除Task
                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                // REQUEST_REFRESH lets the calling activity's onActivityResult
                                                // recognise the return from login. A context that is
                                                // not an Activity throws on the cast and is only
                                                // logged.
                                                intent.setClass(getContext(), LoginActivity.class);
                                                ((Activity)getContext()).startActivityForResult(intent, BasicActivity.REQUEST_REFRESH);
                                            } catch(Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                } else {
                                    DialogUtils.showMessageWithListener(jsonListener.getContext(), errorMsg, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                Intent intent = new Intent();
                                                intent.setClass(jsonListener.getContext(), LoginActivity.class);
                                                // On this path a non-Activity context only skips
                                                // opening the login screen; there is no cast to
                                                // fail.
                                                if( jsonListener.getContext() instanceof Activity ) {
                                                    ((Activity) jsonListener.getContext()).startActivityForResult(intent, BasicActivity.REQUEST_REFRESH);
                                                }
                                            } catch (Exception e){
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }));
                }
                else {
                    // checkErrorCode picks the handling. A value of 1 shows errorMsg as a toast
                    // and 2 shows it as a dialog; both then call onResult with level 2. Any other
                    // value passes the raw response to the wrapped onResponse. A blank errorMsg
                    // shows nothing, but onResult is still called.
                    int handling = jsonListener.checkErrorCode(errorCode);
                    switch (handling) {
                        case 1:
                            if (CommonUtils.isNotBlank(errorMsg))
                                DialogUtils.showToast(jsonListener.getContext(), errorMsg);
                            jsonListener.onResult(response, errorCode, 2);
                            break;
                        case 2:
                            if (CommonUtils.isNotBlank(errorMsg))
                                DialogUtils.showMessageWithListener(jsonListener.getContext(), errorMsg, DialogUtils.getNoOpListener());
                            jsonListener.onResult(response, errorCode, 2);
                            break;
                        default:
                            jsonListener.onResponse(response);
                            break;
                    }
                }
            }

            @Override
            public <T> T getHostActivity()
            {
                return jsonListener.getHostActivity();
            }
        };
        return responseListener;
    }

    //加载图片
    public static void loadImage(Context context, String url, BitmapResponseListener listener) {
        // Sizes of 0 mean no limit: ImageRequest keeps the downloaded size, and a stored file is
        // decoded at full size.
        loadImageInternal(context, true, url, 0, 0, ImageView.ScaleType.CENTER_INSIDE, listener, VolleyErrorListener.getListener());
    }

    public static void loadImage(Context context, String url, int maxWidth, int maxHeight, BitmapResponseListener listener) {
        loadImageInternal(context, true, url, maxWidth, maxHeight, ImageView.ScaleType.CENTER_INSIDE, listener, VolleyErrorListener.getListener());
    }

    public static void loadImage(Context context, String url, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, BitmapResponseListener listener) {
        loadImageInternal(context, true, url, maxWidth, maxHeight, scaleType, listener, VolleyErrorListener.getListener());
    }

    // 结果码: 1 来自本地缓存, 2 来自网络
    public static void loadImageInternal(Context context, boolean useCache, String url, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, BitmapResponseListener listener, Response.ErrorListener errorListener) {
        // A blank url, or one not starting with http, returns without calling either listener.
        if (CommonUtils.isNotBlank(url)) {
            if (url.startsWith("http")) {
                // With useCache false the cache is skipped and the image is always fetched.
                if(useCache) {
                    // The listener's name is both the memory-cache key and the file path. A hit is
                    // delivered synchronously, before this method returns, and needs no network.
                    Bitmap bitmap = getBitmap(listener.getName(), Bitmap.Config.ARGB_8888, scaleType, maxWidth, maxHeight);
                    if (bitmap != null) {
                        listener.setResultCode(1);
                        listener.onResponse(bitmap);
                        return;
                    }
                }

                // Code 2 is set before queueing so that a listener from wrapBitmapListener knows
                // to save the fetched image to its file.
                listener.setResultCode(2);
                ImageRequest request = new ImageRequest(url, listener, maxWidth, maxHeight, scaleType, Bitmap.Config.ARGB_8888, errorListener);
                RequestQueueHolder.getRequestQueue(context).add(request);
            }
        }
    }

    private static Bitmap getCachedBitmap(String name) {
        return BitmapCache.getInstance().get(name);
    }

    public static Bitmap getBitmap(String fileName, Bitmap.Config decodeConfig, ImageView.ScaleType scaleType, int maxWidth, int maxHeight) {
        // The cache key is the file name alone, so a bitmap cached at one size is returned for
        // later calls that ask for another size.
        Bitmap bitmap = BitmapCache.getInstance().get(fileName);
        if( bitmap == null ) {
            try {
                // A decoded file is put into the memory cache. A missing file or a failed decode
                // leaves null, and exceptions are only printed.
                bitmap = decodeFileBitmap(fileName, decodeConfig, scaleType, maxWidth, maxHeight);
                if (bitmap != null) {
                    BitmapCache.getInstance().put(fileName, bitmap);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    private static Bitmap decodeFileBitmap(String fileName, Bitmap.Config decodeConfig, ImageView.ScaleType scaleType, int maxWidth, int maxHeight)
    {
        return decodeSampled(fileName, scaleType, decodeConfig, maxWidth, maxHeight);
    }

    private static Bitmap decodeSampled(String filePath, ImageView.ScaleType scaleType, Bitmap.Config decodeConfig, int reqWidth, int reqHeight) {
        // A missing file yields null, which loadImageInternal treats as a cache miss.
        File imageFile = new File(filePath);
        if(!imageFile.exists()) {
            return null;
        }

        // Decode bitmap with inSampleSize set
        BitmapFactory.Options options = new BitmapFactory.Options();

        // When either bound is set, the file is read twice: first only for its dimensions, then
        // decoded with a sample size. The height target comes from the same function with each
        // pair swapped.
        if( reqWidth != 0 || reqHeight != 0 ) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);

            int actualWidth = options.outWidth;
            int actualHeight = options.outHeight;

            int desiredWidth = calcTargetSize(reqWidth, reqHeight, actualWidth, actualHeight, scaleType);
            int desiredHeight = calcTargetSize(reqHeight, reqWidth, actualHeight, actualWidth, scaleType);

            options.inJustDecodeBounds = false;
            // For a 3000x2250 file with a 1000x750 target the ratio is 3, so the sample size is 2
            // and decoding gives 1500x1125, which the step below scales to exactly 1000x750.
            options.inSampleSize = calcSampleSize(actualWidth, actualHeight, desiredWidth, desiredHeight);

            Bitmap bitmapSampled = BitmapFactory.decodeFile(filePath, options);

            // A sampled bitmap that is still larger than the target on either side is scaled to
            // the exact target, and the sampled copy is recycled.
            if (bitmapSampled != null && (bitmapSampled.getWidth() > desiredWidth || bitmapSampled.getHeight() > desiredHeight)) {
                Bitmap bitmapScaled = Bitmap.createScaledBitmap(bitmapSampled, desiredWidth, desiredHeight, true);
                bitmapSampled.recycle();
                return bitmapScaled;
            }
            return bitmapSampled;
        } else {
            // The requested config is applied only on this full-size path; the sampled path
            // decodes with the default config.
            options.inPreferredConfig = decodeConfig;
            return BitmapFactory.decodeFile(filePath, options);
        }
    }

    // 取不超过缩放比例的最大2的幂作为采样率
    static int calcSampleSize(int actualWidth, int actualHeight, int desiredWidth, int desiredHeight) {
        // Taking the smaller ratio keeps both sides at or above their targets, and n doubles while
        // it still fits. A 4000x3000 file with a 1000x600 target gives ratios 4 and 5, so the
        // minimum is 4 and n goes 1, 2, 4, then stops because 8 exceeds 4.
        double wr = (double) actualWidth / desiredWidth;
        double hr = (double) actualHeight / desiredHeight;
        double ratio = Math.min(wr, hr);
        float n = 1.0f;
        while ((n * 2) <= ratio) {
            n *= 2;
        }

        return (int) n;
    }

    /**
     * Returns the target for the first dimension given; decodeSampled calls it once for width and
     * once, with every pair swapped, for height. For a 400x300 file and a 200x200 request,
     * CENTER_INSIDE gives 200 wide by 150 high, and CENTER_CROP gives 266 wide by 200 high.
     */
    private static int calcTargetSize(int reqWidth, int reqHeight, int actualWidth, int actualHeight, ImageView.ScaleType scaleType) {
        int desiredWidth;
        // No size requested: keep the actual size.
        if (reqWidth == 0 && reqHeight == 0) {
            desiredWidth = actualWidth;
        } else if (scaleType == ImageView.ScaleType.FIT_XY) {
            // FIT_XY takes each requested side as it is, or the actual side where the request is
            // 0, so the aspect ratio can change.
            if (reqWidth == 0) {
                desiredWidth = actualWidth;
            } else {
                desiredWidth = reqWidth;
            }
        } else {
            // If only the other dimension was specified, scale the image
            // maintaining the aspect ratio.
            if (reqWidth == 0) {
                // For example, a height of 150 on a 400x300 file gives 150 / 300 * 400 = 200.
                desiredWidth = (int) ((double) reqHeight / actualHeight * actualWidth);
            } else {
                if (reqHeight == 0) {
                    desiredWidth = reqWidth;
                } else {
                    // ratio is height over width, and actualResized is the height the image would
                    // have at the requested width.
                    double ratio = (double) actualHeight / actualWidth;
                    double actualResized = reqWidth * ratio;
                    // CENTER_CROP widens past the request when that height falls short, so the box
                    // is covered; other scale types narrow the width when that height is too tall,
                    // so the image fits inside.
                    if (scaleType == ImageView.ScaleType.CENTER_CROP) {
                        if( (actualResized) < reqHeight ){
                            desiredWidth = (int) (reqHeight / ratio);
                        } else {
                            desiredWidth = reqWidth;
                        }
                    } else {
                        if ( actualResized > reqHeight) {
                            desiredWidth = (int) (reqHeight / ratio);
                        } else {
                            desiredWidth = reqWidth;
                        }
                    }
                }
            }
        }

        return desiredWidth;
    }

    // 网络获取的图片写入文件, 并按需放入内存缓存
    public static BitmapResponseListener wrapBitmapListener(final BitmapResponseListener listener) {
        BitmapResponseListener lsnr = new BaseBitmapResponseHandler() {
            @Override
            public void onResponse(Bitmap bitmap) {
                // Only images fetched from the network (code 2) are written out; cache hits are
                // passed straight through.
                if(getResultCode() == 2) {
                    String filename = listener.getName();
                    File file = new File(filename);
                    FileOutputStream out;
                    try {
                        // Saved as JPEG at quality 100 to the path named by the wrapped listener,
                        // which getBitmap reads later. A write error is only printed, and the
                        // bitmap is still delivered.
                        out = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Only listeners of kind LEVEL_ONE also put the image into the memory cache;
                    // other kinds rely on the file.
                    if( BitmapResponseListener.LEVEL_ONE == listener.getKind() ) {
                        BitmapCache.getInstance().put(listener.getName(), bitmap);
                    }
                }
                listener.onResponse(bitmap);
            }

            @Override
            public String getName()
            {
                // Returns the wrapped name, so the cache lookup in loadImageInternal and the file
                // write here use the same path.
                return listener.getName();
            }

            @Override
            public Context getContext() {
                return listener.getContext();
            }
        };
        return lsnr;
    }
}
