/*
 * Builds multipart upload requests, sends them through the NoHttp queue, and exposes them either
 * through a listener or as a one-item Flowable of the response body. The listener form assembles
 * the request from an UploadRequestBean and a RequestConfig and attaches one binary under the form
 * field "file". It tags the request with the bean's messageWhat, which serves as the queue id, the
 * cancel sign and the key for filtering callbacks. The Flowable form wraps that call and emits the
 * body then completes, or emits an ApiException on failure. When keepResponse is set, the last
 * successful Response for each messageWhat is kept in a static map until it is read once.
 */
package com.brivatia.nohttp.upload;

import android.util.Log;

import com.brivatia.nohttp.CallServer;
import com.brivatia.nohttp.bean.UploadRequestBean;
import com.brivatia.nohttp.config.RequestConfig;
import com.brivatia.nohttp.constant.UploadType;
import com.brivatia.nohttp.listener.HttpListener;
import com.brivatia.nohttp.listener.IUploadListener;
import com.brivatia.nohttp.request.BaseRequest;
import com.brivatia.nohttp.throwable.ApiException;
import com.brivatia.nohttp.utils.TransformUtils;
import com.yanzhenjie.nohttp.BasicBinary;
import com.yanzhenjie.nohttp.BasicRequest;
import com.yanzhenjie.nohttp.BitmapBinary;
import com.yanzhenjie.nohttp.ByteArrayBinary;
import com.yanzhenjie.nohttp.FileBinary;
import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.InputStreamBinary;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.OnUploadListener;
import com.yanzhenjie.nohttp.RedirectHandler;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;
import com.yanzhenjie.nohttp.rest.StringRequest;

import java.net.Proxy;
import java.util.HashMap;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

public class UploadRequestUtils extends BaseRequest {
    /**
     * Holds responses by messageWhat for uploads with keepResponse set. It is created lazily on
     * the first save and stays null until then, so readers must check for null.
     */
    private static HashMap<Integer, Response<String>> uploadResult;

    /**
     * Picks the binary from the bean's upload type: IMAGE uses the bitmap, BYTE_ARRAY the bytes
     * and INPUT_STREAM the stream. Any other value falls through to the File branch.
     */
    private static void buildUploadFile(Request<?> request, UploadRequestBean uploadInfo) {
        if (uploadInfo.getUploadType() == UploadType.IMAGE) {
            BitmapBinary binary = new BitmapBinary(uploadInfo.getBitmap(), uploadInfo.getFileName());
            handleUploadListener(binary,uploadInfo);
            request.add("file", binary);
        } else if (uploadInfo.getUploadType() == UploadType.BYTE_ARRAY){
            ByteArrayBinary binary = new ByteArrayBinary(uploadInfo.getBytes(), uploadInfo.getFileName());
            handleUploadListener(binary,uploadInfo);
            request.add("file", binary);
        } else if(uploadInfo.getUploadType() == UploadType.INPUT_STREAM){
            InputStreamBinary binary = new InputStreamBinary(uploadInfo.getInputStream(), uploadInfo.getFileName());
            handleUploadListener(binary,uploadInfo);
            request.add("file", binary);
        }else {
            FileBinary binary = new FileBinary(uploadInfo.getFile(), uploadInfo.getFileName());
            handleUploadListener(binary,uploadInfo);
            request.add("file", binary);
        }
    }
    /**
     * Bridges NoHttp's per-binary upload callbacks to the bean's IUploadListener, registered under
     * the bean's messageWhat. With no listener set, the binary gets no upload listener at all.
     */
    private static void handleUploadListener(BasicBinary binary, UploadRequestBean uploadInfo){
        IUploadListener uploadListener = uploadInfo.getUploadListener();
        if(uploadListener!=null){
            binary.setUploadListener(uploadInfo.getMessageWhat(), new OnUploadListener() {
                @Override
                public void onStart(int what) {
                    // Each callback forwards only when the reported what matches this bean's
                    // messageWhat and drops events for any other id.
                    if (uploadInfo.getMessageWhat() == what) {
                        uploadListener.onStart();
                    }
                }

                @Override
                public void onCancel(int what) {
                    if (uploadInfo.getMessageWhat() == what) {
                        uploadListener.onCancel();
                    }
                }

                @Override
                public void onProgress(int what, int progress) {
                    if (uploadInfo.getMessageWhat() == what) {
                        uploadListener.onProgress(progress);
                    }
                }

                @Override
                public void onFinish(int what) {
                    if (uploadInfo.getMessageWhat() == what) {
                        uploadListener.onFinish();
                    }
                }

                @Override
                public void onError(int what, Exception exception) {
                    if (uploadInfo.getMessageWhat() == what) {
                        uploadListener.onError(exception);
                    }
                }
            });
        }
    }

    /**
     * Creates the map on first use. A later save for the same messageWhat replaces the earlier
     * response.
     */
    private static void saveResponse(int messageWhat, Response<String> response) {
        if (uploadResult == null) {
            uploadResult = new HashMap<>();
        }
        uploadResult.put(messageWhat, response);
    }


    /**
     * Throws IllegalStateException before building the Flowable if no config is given. Nothing is
     * sent until subscription, and each subscription enqueues a new request under the same
     * messageWhat.
     */
    public static Flowable<String> uploadFile(UploadRequestBean uploadInfo, RequestConfig requestConfig) {
        if (requestConfig == null) {
            throw new IllegalStateException("config is not initialize");
        }
        // BUFFER holds the emitted item until downstream requests it. Each request yields at most
        // one item followed by a terminal event.
        return Flowable.create(emitter -> {
                int messageWhat = uploadInfo.getMessageWhat();
                if (requestConfig.isPrintLog()) {
                    Log.i(requestConfig.getLogTag(), " messageWhat   " + messageWhat +
                            "\n requestUrl     " + buildUrl(uploadInfo, requestConfig) +
                            "\n params:        " + (uploadInfo.getParams() != null ? uploadInfo.getParams().toString() : "null"));
                }
                // Clears any response kept from an earlier upload under this messageWhat, so
                // getResponseResult cannot return an old result while this upload runs.
                if (uploadInfo.isKeepResponse())
                    removeResponse(uploadInfo.getMessageWhat());
                uploadFile(uploadInfo, requestConfig, new HttpListener<String>() {
                    @Override
                    public void onSucceed(int what, Response<String> response) {
                        // Callbacks for any other what are ignored.
                        if (what == messageWhat) {
                            if (requestConfig.isPrintLog()) {
                                Log.i(requestConfig.getLogTag(), " messageWhat      " + messageWhat +
                                        "\n response       " + response.get() +
                                        "\n responseHeader " + (response.getHeaders() == null ? null : response.getHeaders().toJSONString()) +
                                        "\n responseCode   " + (response.getHeaders() == null ? 1000 : response.getHeaders().getResponseCode() +
                                        "\n requestHeader  " + response.request().getHeaders().toJSONString()));
                            }
                            // Emission is skipped once downstream has cancelled.
                            if (!emitter.isCancelled()) {
                                emitter.onNext(response.get());
                                emitter.onComplete();
                            }
                            // The response is kept whether or not the emitter was cancelled, so it
                            // can still be read later through getResponseResult.
                            if (uploadInfo.isKeepResponse()) {
                                saveResponse(messageWhat, response);
                            }
                        }
                    }

                    @Override
                    public void onFailed(int what, Response<String> response) {
                        if (requestConfig.isPrintLog()) {
                            Log.i(requestConfig.getLogTag(), "  messageWhat          " + messageWhat +
                                    " \n response Exception " + response.getException() +
                                    " \n responseCode       " + (response.getHeaders() == null ? 1000 : response.getHeaders().getResponseCode()));
                        }
                        // Unlike onSucceed, logging happens before the what check, so failures for
                        // any id are logged. Only a matching, uncancelled failure becomes an
                        // error.
                        if (what == messageWhat&&!emitter.isCancelled()) {
                            // Wraps the failure with the HTTP response code, or 1000 when the
                            // response has no headers, plus the exception's message, with the
                            // exception itself as the cause.
                            ApiException apiException = new ApiException((response.getHeaders() == null) ? 1000 : response.getHeaders().getResponseCode(), response.getException().getMessage(), response.getException());
                            emitter.onError(apiException);
                        }
                    }
                });
        }, BackpressureStrategy.BUFFER);
    }

    /**
     * Builds the request in this order: URL and method from the bean, then proxy and cache mode,
     * then BaseRequest's priority, header, param, timeout and SSL steps, then the file part,
     * cancel sign and redirect handler. It then enqueues the request.
     */
    public static void uploadFile(UploadRequestBean uploadInfo, RequestConfig requestConfig, HttpListener<String> stringHttpListener) {
        if (requestConfig == null) {
            throw new IllegalStateException("config is not initialize");
        }
        Request<String> requestData = NoHttp.createStringRequest(buildUrl(uploadInfo, requestConfig), TransformUtils.transFormRequestMethod(uploadInfo.getRequestMethod()));
        // When the config turns proxy support off, the request is forced onto a direct connection.
        if (!requestConfig.isSupportProxy()) {
            requestData.setProxy(Proxy.NO_PROXY);
        }
        requestData.setCacheMode(TransformUtils.transFormRequestCacheMode(uploadInfo.getCacheMode()));
        buildPriority(requestData, uploadInfo);
        buildHeader(requestData, uploadInfo, requestConfig);
        buildParams(requestData, uploadInfo);
        buildTimeOut(requestData, uploadInfo);
        buildSSLFactory(uploadInfo, requestData, requestConfig);
        buildUploadFile(requestData, uploadInfo);
        // Tagged with messageWhat so that cancelUploadBySign can cancel it.
        requestData.setCancelSign(uploadInfo.getMessageWhat());
        requestData.setRedirectHandler(new RedirectHandler() {
            @Override
            public BasicRequest<?> onRedirect(BasicRequest<?> request, Headers responseHeaders) {
                // A redirect becomes a new string request to the Location header with the same
                // method. It copies the proxy and reapplies headers, params, SSL factory and
                // cancel sign, so cancelling by messageWhat still reaches the redirected request.
                BasicRequest<Request> response = new StringRequest(responseHeaders.getLocation(), request.getRequestMethod());
                response.setProxy(request.getProxy());
                buildHeader(response, uploadInfo, requestConfig);
                buildParams(response, uploadInfo);
                buildSSLFactory(uploadInfo, response, requestConfig);
                response.setCancelSign(uploadInfo.getMessageWhat());
                return response;
            }

            @Override
            public boolean isDisallowedRedirect(Headers responseHeaders) {
                // Never refuses a redirect, so every redirect goes through onRedirect above.
                return false;
            }
        });
        // messageWhat is also the what passed back to the listener, which both callers compare
        // against.
        CallServer.getRequestInstance().add(uploadInfo.getMessageWhat(), requestData, stringHttpListener, true);
    }

    /**
     * Cancels requests tagged with this sign. Both the original request and any redirect request
     * carry messageWhat as their sign.
     */
    public static void cancelUploadBySign(int messageWhat) {
        CallServer.getRequestInstance().cancelBySign(messageWhat);
    }

    /**
     * Returns a kept response only once. Because it is removed, a second call for the same
     * messageWhat returns null, as does a call when nothing was ever saved.
     */
    public static Response<String> getResponseResult(int messageWhat) {
        if (uploadResult != null) {
            return uploadResult.remove(messageWhat);
        }
        return null;
    }

    /**
     * Does nothing when nothing was ever saved.
     */
    private static void removeResponse(int messageWhat) {
        if (uploadResult != null) {
            uploadResult.remove(messageWhat);
        }
    }
}
