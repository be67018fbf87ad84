/*
 * Holds one router's name, addresses, sn, online state and the group it has joined.
 */
package com.brivatia.pgymanager.bean;

//路由器信息
public class Router {
    public String name;//昵称
    public String ip;//ip地址
    public String mac;//mac地址
    public String sn;//sn唯一标志
    public boolean isonline;//是否在线
    public boolean isnetworked;//是否组网
    public String networkname;//组网名称
}
