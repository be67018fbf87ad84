/*
 * Pairs two resource ids, an image and a string, that describe one router function entry.
 */
package com.brivatia.pgymanager.bean;

//路由器可用功能封装
public class RouterFun {
    public int funcImgRes;
    public int funcStrRes;

    public RouterFun() {
    }

    public RouterFun(int funcImgRes, int funcStrRes) {
        this.funcImgRes = funcImgRes;
        this.funcStrRes = funcStrRes;
    }
}
