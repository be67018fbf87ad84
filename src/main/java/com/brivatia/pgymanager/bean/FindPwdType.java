/*
 * Two public strings, type and data, with no behaviour.
 */
package com.brivatia.pgymanager.bean;

/**
 * 找回密码返回数据
 */
public class FindPwdType {

    public String type;
    public String data;
}
