/*
 * Holds one network group's record: id, name, device and visitor counts, memo, and create and
 * update times.
 */
package com.brivatia.pgymanager.bean;

//组网信息
public class NetGroup {
    public int networkid;//组网id
    public String name;//组网名
    public int amount;//组内设备数量
    public String createtime;//组网创建的时间
    public String memo;//备注信息
    public int type;
    public String updatetime;//更新时间
    public String userid;//用户id
    public int visitoramount;
}
