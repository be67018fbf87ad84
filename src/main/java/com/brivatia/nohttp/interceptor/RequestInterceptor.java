package com.brivatia.nohttp.interceptor;

import com.brivatia.nohttp.bean.RequestBean;

import io.reactivex.Flowable;

public interface RequestInterceptor {
    <T> Flowable<T> intercept(RequestBean<T> requestBean);
}
