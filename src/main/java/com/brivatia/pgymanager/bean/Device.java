/*
 * Holds one device on the router's local network, with its current upload and download speeds each
 * paired with a unit string.
 */
package com.brivatia.pgymanager.bean;

//户内设备信息
public class Device {
    public String alias;//设备别名
    public String brand;//设备厂商名
    public int down_speed;//设备下载网速
    public String down_speed_unit;//下载单位
    public String hostname;//设备的hostname
    public String ip;//本地ip地址
    public String mac;//mac地址
    public String type;
    public int up_speed;//上传网速
    public String up_speed_unit;// 上传单位
}
