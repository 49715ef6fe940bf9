/*
 * Each request takes two hops: send does the blocking POST on a TaskRunner thread and a 2xx body
 * is mapped from JSON there, then a task posted through BackgroundTask checks the handle, tells
 * the error listeners and calls the callback on the main thread. The token and the listener list
 * are static, so every request in the process shares them. Anything that fails inside send comes
 * back as code -1 with a null body and a null result, never as an exception.
 */
package com.talrizo.core.network.http;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.talrizo.core.app.AppManager;
import com.talrizo.core.bean.response.ResultUtils;
import com.talrizo.core.net.NoAuthRequest;
import com.talrizo.core.net.SessionFreeRequest;
import com.talrizo.core.network.RequestHandle;
import com.talrizo.core.concurrent.TaskRunner;
import com.talrizo.core.thread.BackgroundTask;
import com.talrizo.core.util.JsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends requests to the app's server off the main thread and hands the JSON answer, mapped to the
 * response class, to the callback on the main thread. The base URL is the system property
 * "api.base.url" when set, else the manifest's API_BASE_URL. The session's token goes with each
 * request but NoAuthRequest and SessionFreeRequest ones. Error listeners hear of answers whose
 * token was refused.
 */
public class HttpClient {

    public interface ResponseCallback<T> {
        void onResponse(HttpRequest request, HttpResponse response, T result);
    }

    public interface ErrorListener {
        /** True when the error was handled. */
        boolean onError(HttpRequest request, HttpResponse response);
    }

    public static final String TOKEN_HEADER = "X-Token";

    /**
     * Copy-on-write, so listeners may be added or removed while the main thread walks the list in
     * execute.
     */
    private static final List<ErrorListener> errorListeners = new CopyOnWriteArrayList<ErrorListener>();
    /**
     * Volatile: it may be set from any thread and is read on the worker thread when a request goes
     * out.
     */
    private static volatile String token;

    /** Sets up the client for the app: the base URL comes from the app's manifest. */
    public static void init(Context context) {
        AppManager.getInstance().init((android.app.Application) context.getApplicationContext());
    }

    public static void setToken(String sessionToken) {
        token = sessionToken;
    }

    public static String getToken() {
        return token;
    }

    public static void addErrorListener(ErrorListener listener) {
        // A listener already present is not added twice, so it is asked at most once per answer.
        if (!errorListeners.contains(listener)) {
            errorListeners.add(listener);
        }
    }

    public static void removeErrorListener(ErrorListener listener) {
        errorListeners.remove(listener);
    }

    public static String getBaseUrl() {
        // A set property is used as it is; the manifest is read only when the property is null.
        String url = System.getProperty("api.base.url");
        if (url == null) {
            try {
                ApplicationInfo info = AppManager.getInstance().getAppContext().getPackageManager()
                        .getApplicationInfo(AppManager.getInstance().getAppContext().getPackageName(), PackageManager.GET_META_DATA);
                url = info.metaData.getString("API_BASE_URL");
            } catch (Exception e) {
                // Any failure reading the manifest, a missing metaData bundle included, leaves an
                // empty base URL; new URL then gets a bare path, throws, and send answers -1.
                url = "";
            }
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** Sends the request; the answer is read as a plain ResultUtils. */
    @SuppressWarnings("unchecked")
    public static RequestHandle execute(HttpRequest request, ResponseCallback<?> callback) {
        // The unchecked cast lets any callback be passed; its result argument will be a
        // ResultUtils or null.
        return execute(request, ResultUtils.class, (ResponseCallback<ResultUtils>) callback);
    }

    public static <T> RequestHandle execute(final HttpRequest request, final Class<T> responseClass, final ResponseCallback<T> callback) {
        final RequestHandle handle = new RequestHandle();
        // Decided by runtime type, so subclasses of either request type also go without the token.
        final boolean withToken = !(request instanceof NoAuthRequest || request instanceof SessionFreeRequest);
        TaskRunner.runAsync(new Runnable() {
            @Override
            public void run() {
                // The token is read here on the worker thread, so a setToken after execute but
                // before this task runs still applies.
                final HttpResponse response = send(request, withToken ? token : null);
                // Only a 2xx answer is parsed; for any other code, -1 included, the callback gets
                // a null result alongside the response.
                final T result = response.isSuccess() ? JsonUtils.fromJson(response.getBody(), responseClass) : null;
                BackgroundTask.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cancelling does not stop the request already sent; it only keeps the
                        // listeners and callback from running, and only when cancel comes before
                        // this main-thread task runs.
                        if (handle.isCancelled()) {
                            return;
                        }
                        // Only answers parsed as ResultUtils can count as a refused token; other
                        // response classes never reach the listeners.
                        if (result instanceof ResultUtils && ResultUtils.isTokenInvalid((ResultUtils) result)) {
                            for (ErrorListener l : errorListeners) {
                                // The first listener that returns true ends the loop; the callback
                                // below runs either way.
                                if (l.onError(request, response)) {
                                    break;
                                }
                            }
                        }
                        if (callback != null) {
                            callback.onResponse(request, response, result);
                        }
                    }
                });
            }
        });
        return handle;
    }

    private static HttpResponse send(HttpRequest request, String sessionToken) {
        try {
            StringBuilder form = new StringBuilder();
            // Params go out in insertion order, each key and value URL-encoded as UTF-8: {q: "a
            // b", t: "x&y"} becomes "q=a+b&t=x%26y".
            for (Map.Entry<String, String> e : request.getParams().entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(getBaseUrl() + request.getPath()).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            if (sessionToken != null) {
                conn.setRequestProperty(TOKEN_HEADER, sessionToken);
            }
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            int code = conn.getResponseCode();
            // Codes of 400 and above carry their body on the error stream, which may be null; the
            // body is then left empty.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    body.write(buf, 0, n);
                }
                in.close();
            }
            return new HttpResponse(code, body.toString("UTF-8"));
        } catch (Exception e) {
            // A bad URL, a timeout (10 s to connect, 20 s to read) or any other failure gives -1,
            // which isSuccess rejects.
            return new HttpResponse(-1, null);
        }
    }
}
