/*
 * Sends one GET or POST per call on an AsyncTask. get and post store the callback and start a new
 * ReqTask. ReqTask applies the stored headers, writes an optional body and reads the reply on a
 * background thread, producing a pair of status and text. onPostExecute then hands that pair to
 * the callback on the main thread. close cancels the last task and clears the headers.
 */
package video.pano.rtc.base.util;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest {
    private static final String TAG = "HttpRequest";

    /**
     * Applied to every request this object sends until close clears them.
     */
    private final Map<String, String> mHeaders = new HashMap<>();
    private ReqTask mReqTask;
    Callback mCallback;

    public HttpRequest addHeader(String key, String value) {
        mHeaders.put(key, value);
        return this;
    }

    /**
     * Always returns true; the outcome arrives only through the callback.
     */
    public boolean get(String address, Callback callback) {
        mCallback = callback;
        mReqTask = new ReqTask();
        mReqTask.execute("GET", address);
        return true;
    }

    /**
     * An empty postData sends no body, because doOutput is set only for a non-empty string.
     */
    public boolean post(String address, String postData, Callback callback) {
        mCallback = callback;
        mReqTask = new ReqTask();
        mReqTask.execute("POST", address, postData);
        return true;
    }

    public void close() {
        // cancel(true) interrupts the background thread, and a cancelled AsyncTask skips
        // onPostExecute, so the callback is not called.
        mReqTask.cancel(true);
        mHeaders.clear();
    }

    public interface Callback {
        void onResponse(int responseCode, String responseBody);
        void onError(int errorCode);
    }

    private class ReqTask extends AsyncTask<String, Integer, Pair<Integer, String>> {

        @Override
        protected Pair<Integer, String> doInBackground(String... params) {
            HttpURLConnection urlConn = null;
            // -1 means no response code was obtained; onPostExecute turns it into onError(-1).
            int statusCode=-1;
            try {
                URL url = new URL(params[1]);
                urlConn = (HttpURLConnection) url.openConnection();
                urlConn.setConnectTimeout(20000);
                urlConn.setReadTimeout(20000);
                String body = "";
                // params holds the method and the URL, plus the body as an optional third entry.
                if (params.length > 2) {
                    body = params[2];
                    if (!body.isEmpty())
                        urlConn.setDoOutput(true);
                }
                urlConn.setDoInput(true);
                urlConn.setUseCaches(false);
                urlConn.setRequestMethod(params[0]);
                urlConn.setInstanceFollowRedirects(true);
                for (Map.Entry<String, String> header: mHeaders.entrySet()) {
                    urlConn.setRequestProperty(header.getKey(), header.getValue());
                }
                urlConn.connect();

                if (!body.isEmpty()) {
                    DataOutputStream wr = new DataOutputStream(urlConn.getOutputStream());
                    // getBytes encodes with the platform default charset.
                    wr.write(body.getBytes());
                    wr.flush();
                    wr.close();
                }

                // The status is stored before the body is read. For a reply such as 404,
                // getInputStream throws, and the method returns (404, "") after the catch, so the
                // caller gets onResponse with an empty body.
                statusCode = urlConn.getResponseCode();
                String result = streamToString(urlConn.getInputStream());
                return new Pair<>(statusCode, result);
            } catch (Exception e) {
                // Only failures that happen before any status arrives are logged.
                if (statusCode == -1)
                    Log.e(TAG, "HttpRequest error: " + e.toString());
            } finally {
                if (urlConn != null)
                    urlConn.disconnect();
            }
            return new Pair<>(statusCode, "");
        }

        @Override
        protected void onPostExecute(Pair<Integer, String> value) {
            int statusCode = value.first;
            String body = value.second;
            if (statusCode == -1)
                mCallback.onError(-1);
            else
                mCallback.onResponse(statusCode, body);
        }

        /**
         * Copies the stream in 1024-byte chunks and decodes the bytes with the platform default
         * charset.
         */
        private String streamToString(InputStream is) {
            String str = null;
            try {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] b = new byte[1024];
                int len = 0;
                while ((len = is.read(b)) != -1)
                    bo.write(b, 0, len);
                bo.close();
                is.close();
                byte[] result = bo.toByteArray();
                str = new String(result);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            return str;
        }
    }
}
