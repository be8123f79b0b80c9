/*
 * Sends a POST request as multipart/form-data through Volley and parses the reply as a JSONObject.
 * getBody writes each text parameter from getParams, then each file from fileParams, then the
 * closing boundary, all into one byte array. getBodyContentType supplies the header that names the
 * same boundary. addMarker hooks Volley's request markers to show a loading state when a
 * dispatcher takes the request, and to hide it after the success listener has run. Each request
 * makes a single network attempt: caching is off and retries are zero.
 */
package finance.yimi.com.finance.config;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import finance.yimi.com.finance.BasicActivity;
import finance.yimi.com.finance.response.JsonResponseListener;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MultipartRequest extends Request<JSONObject> {

    private static final String CONTENT_TYPE;
    private static String BOUNDARY;
    private static final String BOUNDARY_PREFIX = "--";
    private static final String CRLF = "\r\n";

    static {
        // The boundary is fixed once per class load and shared by every instance. For example, a
        // clock value of 1700000000000 gives "------------1700000000000". Each part starts with
        // "--" plus the boundary, and the body ends with "--", the boundary, then "--".
        BOUNDARY = "------------" + System.currentTimeMillis();
        CONTENT_TYPE = "multipart/form-data;boundary=" + BOUNDARY;
    }

    private Map<String, String> params;
    private Map<String, String> headers;
    private Response.Listener<JSONObject> responseListener;
    private Map<String, String[]> fileParams;
    boolean written = false;

    /**
     * fileParams maps each form field name to a String array. Index 0 is the local file path, and
     * an optional index 1 is the filename sent to the server.
     */
    public MultipartRequest(String url, Map<String, String[]> fileParams, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.responseListener = responseListener;
        this.fileParams = fileParams;
        setShouldCache(false);
        // A 5000 ms timeout with 0 retries and backoff multiplier 1.0 means one attempt that fails
        // after 5 seconds.
        setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0F));
    }

    /**
     * Must be called before Volley builds the body, because getBody reads the params through
     * getParams.
     */
    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    @Override
    public void addMarker(String tag) {
        super.addMarker(tag);

        // Volley adds "network-queue-take" when a network dispatcher takes the request, so setLoadingState(MSG_SHOW_LOADING)
        // marks the start. setLoadingState(MSG_HIDE_LOADING) is tied to "fina_done". getHostActivity() must return a BasicActivity,
        // or the cast throws.
        if ("network-queue-take".equals(tag)) {
            if (responseListener instanceof JsonResponseListener) {
                ((BasicActivity) ((JsonResponseListener) responseListener).getHostActivity()).setLoadingState(BasicActivity.MSG_SHOW_LOADING);
            }
        } else if ("fina_done".equals(tag)) {
            if (responseListener instanceof JsonResponseListener) {
                ((BasicActivity) ((JsonResponseListener) responseListener).getHostActivity()).setLoadingState(BasicActivity.MSG_HIDE_LOADING);
            }
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A non-null map from setHeaders replaces Volley's default headers entirely instead of
        // merging with them.
        return headers != null ? headers : super.getHeaders();
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * With no files, the body holds only the text parts and the closing boundary.
     */
    public MultipartRequest(String url, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        this(url, null, responseListener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(final NetworkResponse response) {
        Response<JSONObject> parsed;
        try {
            // Decodes the bytes with the charset named in the response's Content-Type header, or
            // Volley's default charset when the header names none.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            parsed = Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Both failure kinds become a ParseError, which Volley passes to the error listener
            // instead of onResponse.
            parsed = Response.error(new ParseError(e));
        } catch (JSONException e) {
            parsed = Response.error(new ParseError(e));
        }
        return parsed;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        notifyResponse(response);
    }

    /**
     * The listener runs before "fina_done" is marked, so setLoadingState(MSG_HIDE_LOADING) follows onResponse. It is skipped
     * if onResponse throws.
     */
    protected void notifyResponse(JSONObject response) {
        this.responseListener.onResponse(response);
        addMarker("fina_done");
    }

    @Override
    public String getBodyContentType() {
        return CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // Nothing is cached between calls: the whole body is rebuilt in memory each time Volley
        // asks for it.
        byte[] bNew = null;
        try {
            ByteArrayOutputStream boutput = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(boutput);
            written = false;
            writeParams(dos);
            writeFiles(dos);
            // The closing delimiter: the boundary with "--" added on both sides, then CRLF.
            dos.write((BOUNDARY_PREFIX + BOUNDARY + BOUNDARY_PREFIX + CRLF).getBytes("UTF-8"));
            dos.flush();

            bNew = boutput.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bNew;
    }

    private void writeFiles(DataOutputStream dos) {
        if (fileParams == null || fileParams.size() == 0) {
            return;
        }


        // Keys are copied to an array first, and each key produces at most one file part.
        Object keyArray[] = fileParams.keySet().toArray();
        int keyLen = keyArray.length;
        for (int i = 0; i < keyLen; i++) {
            StringBuilder stringBuilder = new StringBuilder();
            Object key = keyArray[i];
            String[] filedValue = fileParams.get(key.toString());
            String filename = filedValue[0];
            // Picks the name sent to the server. For example, ["/sdcard/a/photo.jpg"] gives
            // "photo.jpg", while ["/sdcard/a/photo.jpg", "avatar.jpg"] gives "avatar.jpg". A path
            // with no "/" makes lastIndexOf return -1, so the whole path is used.
            filename = filedValue.length > 1 ? filedValue[1] : filename.substring(filename.lastIndexOf("/") + 1);

            try {
                // Opened before the part header is written, so a file that is missing or cannot
                // be read leaves no part at all instead of a header without content.
                FileInputStream fis = new FileInputStream(filedValue[0]);
                dos.write(stringBuilder.append(BOUNDARY_PREFIX + BOUNDARY + CRLF)
                        .append("Content-Disposition: form-data;name=\"")
                        .append(key.toString())
                        .append("\";filename=\"")
                        .append(filename).append("\"" + CRLF)
                        .append("Content-Type: application/octet-stream;charset=UTF-8" + CRLF)
                        .append("Content-Transfer-Encoding: binary" + CRLF)
                        .append(CRLF)
                        .toString()
                        .getBytes("UTF-8"));
                // Copies the file into the body in chunks of up to 1024 bytes.
                byte[] buffer = new byte[1024];
                int size;
                while ((size = fis.read(buffer)) != -1) {
                    dos.write(buffer, 0, size);
                }
                fis.close();
                // The CRLF ends this part's content before the next boundary line.
                dos.write((CRLF).getBytes("UTF-8"));

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads params through getParams, so a subclass override of getParams is honored. Each entry
     * becomes one part: boundary line, Content-Disposition with the field name, a text/plain
     * Content-Type, a blank line, then the value followed by CRLF.
     */
    private void writeParams(DataOutputStream dos) {

        try {
            Map<String, String> params = getParams();
            if (params != null && params.size() != 0) {
                Object paramsArray[] = params.keySet().toArray();
                for (Object key : paramsArray) {
                    String val = params.get(key.toString());

                    dos.write((BOUNDARY_PREFIX + BOUNDARY + CRLF).getBytes("UTF-8"));
                    dos.write(("Content-Disposition: form-data;name=\"" + key.toString() + "\"" + CRLF).getBytes("UTF-8"));
                    dos.write(("Content-Type: text/plain;charset=UTF-8" + CRLF).getBytes("UTF-8"));
                    dos.write((CRLF).getBytes("UTF-8"));
                    dos.write((val + CRLF).getBytes("UTF-8"));
                }
            }
        } catch (IOException | AuthFailureError e) {
            e.printStackTrace();
        }
    }

}
