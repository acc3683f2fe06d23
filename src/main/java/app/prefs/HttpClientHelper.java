package app.prefs;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import b.aa;
import b.e;
import b.f;
import b.p;
import b.v;
import b.y;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide singleton. Every callback is delivered on the main thread through a Handler bound
 * to the main looper.
 */
public class HttpClientHelper {

    private static HttpClientHelper instance;

    private v client;
    private Handler handler;
    private String authToken;

    private HttpClientHelper() {
        this.handler = new Handler(Looper.getMainLooper());
        this.client = new v.a_2().a(10, TimeUnit.SECONDS).a();
    }

    private y buildRequest(String url, Map<String, String> params) {
        y.a_2 builder = new y.a_2();
        if (!TextUtils.isEmpty(authToken)) {
            builder.b("Authentication", authToken);
        }

        p.a_2 formBuilder = new p.a_2();
        // A null params map yields an empty form body.
        if (params != null) {
            for (String key : params.keySet()) {
                formBuilder.a(key, params.get(key));
            }
        }
        p formBody = formBuilder.a();

        y request = builder.a(url).a(formBody).a();
        return request;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. The Handler uses the
     * main looper, so any thread may call this.
     */
    public synchronized static HttpClientHelper getInstance() {
        if (instance == null) {
            instance = new HttpClientHelper();
        }
        return instance;
    }

    private void enqueue(final ResponseCallback callback, y request) {
        client.a(request).a(new f() {

            @Override
            public void a(e call, IOException e) {
                deliverError(callback,e);
            }

            @Override
            public void a(e call, aa response) throws IOException {
                // Anything thrown here is reported through deliverError instead of escaping. That
                // includes a null callback failing at getType.
                try {
                    String resultStr = response.e().e();
                    // String callbacks get the raw text. Any other type is parsed by JsonHelper,
                    // and a parse failure goes to onError.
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
        final Exception error = e;
        final ResponseCallback listener = callback;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Null listeners are skipped, so results and errors for them are dropped without
                // notice.
                if (listener != null) {
                    listener.onError(error);
                }
            }
        });
    }

    private void deliverResult(ResponseCallback callback, Object ret) {
        final ResponseCallback listener = callback;
        final Object result = ret;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSuccess(result);
                }
            }
        });
    }

    public static void get(String url, ResponseCallback listener, Map<String, String> param) {
        getInstance().doGet(url,listener,param);
    }

    private void doGet(String url, ResponseCallback listener, Map<String, String> params) {
        final y request = buildRequest(url, params);
        final ResponseCallback callback = listener;
        enqueue(callback, request);
    }
}
