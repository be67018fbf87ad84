package com.brivatia.nohttp.bean;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request: url, method, form or JSON body and headers. T is the type the response is delivered as.
 */
public class RequestBean<T> {
    private String requestUrl;
    private String requestMethod = "GET";
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String jsonBody;
    private boolean abortRequestInterceptor;

    public String getRequestUrl() {
        return requestUrl;
    }

    public RequestBean<T> setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
        return this;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public RequestBean<T> setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
        return this;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public RequestBean<T> param(String key, String value) {
        if (value != null) {
            params.put(key, value);
        }
        return this;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public RequestBean<T> header(String key, String value) {
        headers.put(key, value);
        return this;
    }

    public String getJsonBody() {
        return jsonBody;
    }

    public RequestBean<T> setJsonBody(String jsonBody) {
        this.jsonBody = jsonBody;
        return this;
    }

    public boolean isAbortRequestInterceptor() {
        return abortRequestInterceptor;
    }

    public RequestBean<T> setAbortRequestInterceptor(boolean abortRequestInterceptor) {
        this.abortRequestInterceptor = abortRequestInterceptor;
        return this;
    }
}
