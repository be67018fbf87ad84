/*
 * Keeps the application instance in a static field. getContext returns null until initContext has
 * been called, usually at application start.
 */
package com.brivatia.pgymanager.util;

import com.brivatia.pgymanager.application.PgymanagerApplication;

public class ContextHolder {

    private static PgymanagerApplication mAppContext;

    /**
     * 初始化AppApplication
     * @param appContext Application
     */
    public static void initContext(PgymanagerApplication appContext){
        mAppContext = appContext;
    }

    /**
     * 获取Application
     */
    public static PgymanagerApplication getContext(){
        return mAppContext;
    }

}
