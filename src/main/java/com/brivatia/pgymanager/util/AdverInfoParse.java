/*
 * Parses advertisement JSON into an AdverInfo and saves or loads it through SPUtils, with one
 * entry per upload user. parseAdverInfo fills url, expiredate and adver, using an empty string for
 * any missing key. On malformed JSON it returns the bean as filled so far instead of throwing.
 */
package com.brivatia.pgymanager.util;

import android.content.Context;

import com.brivatia.pgymanager.bean.AdverInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class AdverInfoParse {

    private static final String ADVER_INFO = "ADVER_INFO";
    private static final String EXPIRE_DATA = "expiredate";

    /**
     * 获取到广告信息
     *
     * @param context context
     * @return ADVER_INFO
     */
    public static AdverInfo getAdverInfo(Context context, String uploadUser) {
        // The key is the ADVER_INFO prefix joined with uploadUser, so user "u1" reads
        // "ADVER_INFOu1" and a null user reads "ADVER_INFOnull". The cast expects an AdverInfo
        // under that key.
        return (AdverInfo) SPUtils.getObject(ADVER_INFO + uploadUser, context);
    }


    /**
     * 保存广告信息
     * @param context context
     */
    public static void saveAdverInfo(Context context, AdverInfo adverInfo, String uploadUser) {
        SPUtils.putObject(ADVER_INFO + uploadUser, adverInfo, context);
    }

    /**
     * 解析数据
     *
     * @param str 解析数据
     * @return AdverInfo
     */
    public static AdverInfo parseAdverInfo(String str) {
        AdverInfo adverInfo = new AdverInfo();
        try {
            JSONObject jsonObject = new JSONObject(str);
            adverInfo.setUrl(jsonObject.has("url") ? jsonObject.getString("url") : "");
            // The JSON field "expiredate" is stored in the bean's expressData property.
            adverInfo.setExpressData(jsonObject.has(EXPIRE_DATA) ? jsonObject.getString(EXPIRE_DATA) : "");
            adverInfo.setImageUrl(jsonObject.has("adver") ? jsonObject.getString("adver") : "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return adverInfo;
    }
}
