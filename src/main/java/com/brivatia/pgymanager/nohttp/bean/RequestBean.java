/*
 * Holds the description of one network request: response class, URL, parameters, headers, method
 * and a message code. Every setter returns this, so a request can be built in one chain. For
 * example, new RequestBean<Foo>().setUrl(u).setCls(Foo.class).setMessageWhat(1) yields a bean
 * whose getters return those three values, with the unset fields left null or 0.
 */
package com.brivatia.pgymanager.nohttp.bean;

import com.yolanda.nohttp.RequestMethod;

import java.util.Map;

public class RequestBean<T> {

    /**
     * Class object for T, kept so T is known at runtime despite generic erasure.
     */
    private Class<T> cls;
    private String url;
    private Map<String, String> params;
    private Map<String, String> headers;
    private int messageWhat;
    private RequestMethod requestMethod;

    public Class<T> getCls() {
        return cls;
    }

    public RequestBean<T> setCls(Class<T> cls) {
        this.cls = cls;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public RequestBean<T> setUrl(String url) {
        this.url = url;
        return this;
    }

    public Map<String, String> getParams() {
        return params;
    }

    /**
     * The map itself is stored, not copied, so later changes the caller makes to it are visible
     * through getParams().
     */
    public RequestBean<T> setParams(Map<String, String> params) {
        this.params = params;
        return this;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public RequestBean<T> setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public int getMessageWhat() {
        return messageWhat;
    }

    public RequestBean<T> setMessageWhat(int messageWhat) {
        this.messageWhat = messageWhat;
        return this;
    }

    public RequestMethod getRequestMethod() {
        return requestMethod;
    }

    public RequestBean<T> setRequestMethod(RequestMethod requestMethod) {
        this.requestMethod = requestMethod;
        return this;
    }
}
