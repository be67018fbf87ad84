package com.brivatia.nohttp.request;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.brivatia.nohttp.bean.DownloadRequestBean;
import com.brivatia.nohttp.bean.RequestBean;
import com.brivatia.nohttp.config.RequestConfig;
import com.brivatia.nohttp.listener.DefaultDownloadListener;
import com.brivatia.nohttp.throwable.ApiException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

import io.reactivex.Flowable;

/**
 * Sends requests over HttpURLConnection with the settings of {@link #initialize}. Any answer other
 * than 200 becomes an {@link ApiException} carrying the status and the body.
 */
public class HttpRequestUtils {
    private static final int TIMEOUT = 15000;
    private static RequestConfig config;
    private static final Map<Integer, Boolean> cancelledDownloads = new ConcurrentHashMap<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void initialize(RequestConfig requestConfig) {
        config = requestConfig;
    }

    public static RequestConfig getConfig() {
        return config;
    }

    /** The request, through the configured interceptor when there is one. */
    public static <T> Flowable<T> request(RequestBean<T> requestBean) {
        if (config != null && config.getInterceptor() != null) {
            return config.getInterceptor().intercept(requestBean);
        }
        return doRealRequest(requestBean);
    }

    /** The request as it is, sent when subscribed. */
    @SuppressWarnings("unchecked")
    public static <T> Flowable<T> doRealRequest(RequestBean<T> requestBean) {
        return Flowable.fromCallable(() -> (T) execute(requestBean));
    }

    private static String execute(RequestBean<?> bean) throws ApiException {
        String url = bean.getRequestUrl();
        String query = encode(bean.getParams());
        boolean hasBody = !"GET".equals(bean.getRequestMethod()) && !"DELETE".equals(bean.getRequestMethod());
        if (!hasBody && !query.isEmpty()) {
            url += (url.contains("?") ? "&" : "?") + query;
        }
        try {
            HttpURLConnection connection = open(url);
            connection.setRequestMethod(bean.getRequestMethod());
            for (Map.Entry<String, String> header : bean.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (hasBody) {
                byte[] body;
                if (bean.getJsonBody() != null) {
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    body = bean.getJsonBody().getBytes(StandardCharsets.UTF_8);
                } else {
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                    body = query.getBytes(StandardCharsets.UTF_8);
                }
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String response = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
            if (config != null && config.isPrintLog()) {
                Log.i(config.getLogTag(), bean.getRequestMethod() + " " + url + " -> " + code + " " + response);
            }
            if (code != 200) {
                throw new ApiException(code, response);
            }
            return response;
        } catch (IOException e) {
            throw new ApiException(1000, e.getMessage(), e);
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        if (config != null) {
            if (connection instanceof HttpsURLConnection) {
                HttpsURLConnection https = (HttpsURLConnection) connection;
                if (config.getSSLSocketFactory() != null) {
                    https.setSSLSocketFactory(config.getSSLSocketFactory());
                }
                if (config.getHostnameVerifier() != null) {
                    https.setHostnameVerifier(config.getHostnameVerifier());
                }
            }
            if (config.getUserAgent() != null) {
                connection.setRequestProperty("User-Agent", config.getUserAgent());
            }
            for (Map.Entry<String, String> header : config.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    private static String encode(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            try {
                builder.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return builder.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** Downloads on a thread of its own; the listener hears each step on the main thread. */
    public static void downloadRequest(DownloadRequestBean bean, DefaultDownloadListener listener) {
        final int what = bean.getMessageWhat();
        cancelledDownloads.remove(what);
        new Thread(() -> download(bean, listener, what), "download-" + what).start();
    }

    private static void download(DownloadRequestBean bean, DefaultDownloadListener listener, int what) {
        File file = new File(bean.getFileFolder(), bean.getFileName());
        try {
            HttpURLConnection connection = open(bean.getRequestUrl());
            int code = connection.getResponseCode();
            if (code != 200) {
                throw new ApiException(code, "download failed");
            }
            long total = connection.getContentLengthLong();
            mainHandler.post(() -> listener.onStart(what, 0, total));
            file.getParentFile().mkdirs();
            long count = 0;
            long started = System.currentTimeMillis();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (cancelledDownloads.containsKey(what)) {
                        mainHandler.post(() -> listener.onCancel(what));
                        return;
                    }
                    out.write(buffer, 0, n);
                    count += n;
                    long done = count;
                    int progress = total > 0 ? (int) (done * 100 / total) : 0;
                    long speed = done * 1000 / Math.max(1, System.currentTimeMillis() - started);
                    mainHandler.post(() -> listener.onProgress(what, progress, done, speed));
                }
            }
            mainHandler.post(() -> listener.onFinish(what, file.getAbsolutePath()));
        } catch (Exception e) {
            mainHandler.post(() -> listener.onDownloadError(what, e));
        }
    }

    public static void cancelDownloadRequest(int what) {
        cancelledDownloads.put(what, Boolean.TRUE);
    }
}
