/*
 * Holds one remote member of a network as read from the server: identity fields, online and
 * current-device flags, and separate send and receive speeds with units for each connection kind,
 * p2p and trans, as the connect_type comment lists.
 */
package com.brivatia.pgymanager.bean;

//远程设备信息
public class Member {
    public int clientid;//成员id
    public String connect_type;//p2p or  trans
    public int devicetype;//设备类型 int
    public String ip;//ip地址
    public boolean iscurrent;//是否是当前设备
    public boolean isonline;//是否在线
    public String mac;//mac地址
    public String memo;
    public String name;//设备名称
    public int networkid;
    public int type;
    public int p2p_recv_speed;//p2p下载网速
    public String p2p_recv_speed_unit;//p2p下载单位
    public int p2p_send_speed;//p2p上传网速
    public String p2p_send_speed_unit;
    public String sn;
    public int trans_recv_speed;
    public String trans_recv_speed_unit;
    public int trans_send_speed;
    public String trans_send_speed_unit;
    public int userid;
    public int routerid;//路由器id
}
