/*
 * Sends form-encoded POST requests through one shared OkHttp client and hands each outcome back on
 * the main thread. The static get reaches the lazily created singleton, and doGet builds the
 * request with buildRequest and passes it to enqueue. The OkHttp callback runs on a worker thread.
 * It reads the body as text, then passes either that raw string or a Gson-parsed object of the
 * callback's type to deliverResult, and sends any failure to deliverError. Both deliver methods
 * post to a main-looper Handler, so ResponseCallback methods run on the UI thread.
 */
package app.prefs;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HttpClientHelper {

    /**
     * Created on the first getInstance call; the synchronized static method keeps two threads from
     * each building one.
     */
    private static HttpClientHelper instance;

    private OkHttpClient client;
    /**
     * Bound to the main looper so callbacks leave OkHttp's worker thread before user code sees
     * them.
     */
    private Handler handler;
    private String authToken;

    private HttpClientHelper() {
        this.handler = new Handler(Looper.getMainLooper());
        // Only the connect timeout is set, to 10 seconds; read and write timeouts keep OkHttp's
        // defaults.
        this.client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).build();
    }

    /**
     * Always builds a POST whose body is the form-encoded params; a null map gives an empty form
     * body rather than no body. The auth header is added only when authToken is non-empty.
     */
    private Request buildRequest(String url, Map<String, String> params) {
        Request.Builder builder = new Request.Builder();
        if (!TextUtils.isEmpty(authToken)) {
            builder.addHeader("Authentication", authToken);
        }

        FormBody.Builder formBuilder = new FormBody.Builder();
        if (params != null) {
            for (String key : params.keySet()) {
                formBuilder.add(key, params.get(key));
            }
        }
        FormBody formBody = formBuilder.build();

        return builder.url(url).post(formBody).build();
    }

    public synchronized static HttpClientHelper getInstance() {
        if (instance == null) {
            instance = new HttpClientHelper();
        }
        return instance;
    }

    /**
     * Runs asynchronously; any exception while reading or parsing, including a JSON shape
     * mismatch, is routed to onError instead of escaping the OkHttp thread.
     */
    private void enqueue(final ResponseCallback callback, Request request) {
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(callback,e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String resultStr = response.body().string();
                    // A String type argument skips parsing, so ResponseCallback<String> gets the
                    // raw text while ResponseCallback<BaseResult> gets a Gson-built object.
                    if (callback.getType() == String.class) {
                        deliverResult(callback, resultStr);
                    } else {
                        Object result = JsonHelper.fromJson(resultStr, callback.getType());
                        deliverResult(callback, result);
                    }
                } catch (Exception e) {
                    deliverError(callback, e);
                }
            }
        });

    }

    private void deliverError(ResponseCallback callback, Exception e) {
        // 回到主线程
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }

    private void deliverResult(ResponseCallback callback, Object result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
        });
    }

    /**
     * Goes through buildRequest, so params travel in a POST form body, not in the query string.
     */
    public static void get(String url, ResponseCallback listener, Map<String, String> param) {
        getInstance().doGet(url,listener,param);
    }

    private void doGet(String url, ResponseCallback listener, Map<String, String> params) {
        enqueue(listener, buildRequest(url, params));
    }
}
