package com.brivatia.common.utils;

import android.text.TextUtils;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：解析JSON数据工具类
 */

public class JSONUtils {

    private static final String DATA = "data";
    private static final String DATAS = "datas";

    /*
    * 生成JSon字符串
    * */
    public static String generationJSon(Map<String, Object> map) {
        // A JSONObject put with a null value removes the key, so null entries are missing from the
        // output. An entry that put rejects is logged and skipped, and the rest are still written.
        // A null map throws.
        JSONObject object = new JSONObject();
        Set<Map.Entry<String, Object>> entries = map.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            String key = entry.getKey();
            Object value = entry.getValue();
            try {
                object.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return object.toString();
    }

    /**
     * 获取有效的data或datas节点
     */
    public static JSONObject getDataInfo(JSONObject rootObject) throws JSONException {
        // Prefers "datas" when both keys exist. Throws if the chosen key is absent or is not an
        // object.
        return rootObject.getJSONObject(rootObject.has(DATAS) ? DATAS : DATA);
    }

    /**
     * 获取double的数据
     *
     * @param json 文本
     * @param key  搜索的key名
     * @return value的值 没有返回0
     */
    public static double parseDouble(String json, String key) {
        return parseDouble(json, key, 0d);
    }

    /**
     * 获取json里面json里面的String，2层数据结构
     *
     * @param result
     * @param extra
     * @return
     */
    public static String parseJSONSecondInfo(String result, String extra, String key) {
        return parseJSONSecondInfo(result, extra, key, "");
    }

    /**
     * 解析json 获取boolean值
     *
     * @param response
     * @param parseKey
     * @return
     */
    public static boolean parseJsonBoolean(String response, String parseKey) {
        // Invalid JSON, a missing key or an unreadable value all give false.
        boolean bResult = false;
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has(parseKey) && jsonObject
                    .getBoolean(parseKey)) {
                bResult = true;
            }
        } catch (JSONException e) {
        }
        return bResult;
    }

    /**
     * 解析json文件 取其中int
     *
     * @param response
     * @param parserKey
     * @return
     */
    public static int parseJsonInt(String response, String parserKey) {
        // The -1 default cannot be told apart from a stored -1.
        return parseJsonInt(response, parserKey, -1);
    }

    public static long parseJsonLong(String response, String parserKey) {
        // The same -1 default as parseJsonInt, widened to long.
        return parseJsonLong(response, parserKey, -1);
    }

    /**
     * 解析json文件，找到相应的Key 取其中的值
     *
     * @param response
     * @param parserKey
     * @return
     */
    public static String parseJsonString(String response, String parserKey) {
        return parseJsonString(response, parserKey, "");
    }

    public static double safeDoubleData(JSONObject dataInfo, String key) throws JSONException {
        // The safe variants default to -1, whereas parseDouble defaults to 0.
        return safeDoubleData(dataInfo, key, -1);
    }

    public static int safeIntData(JSONObject dataInfo, String key) throws JSONException {
        return safeIntData(dataInfo, key, -1);
    }

    public static long safeLongData(JSONObject dataInfo, String key) throws JSONException {
        return safeLongData(dataInfo, key, -1);
    }

    public static String safeStringData(JSONObject dataInfo, String key) throws JSONException {
        return safeStringData(dataInfo, key, "");
    }

    /**
     * 获取double的数据
     *
     * @param json         文本
     * @param key          搜索的key名
     * @param defaultValue 默认值 没有解析成功返回此参数
     * @return value的值 没有返回默认值
     */
    public static double parseDouble(String json, String key, double defaultValue) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // A key whose value is not numeric makes getDouble throw. That is caught here, so the
            // default is returned.
            if (jsonObject.has(key)) {
                return jsonObject.getDouble(key);
            }
        } catch (JSONException e) {
        }
        return defaultValue;
    }

    /**
     * 获取json里面json里面的String，2层数据结构
     *
     * @param json         文本
     * @param extra        搜索的key名
     * @param key          json 搜索的key名 再一次查子数据
     * @param defaultValue 默认值 没有解析成功返回此参数
     * @return
     */
    public static String parseJSONSecondInfo(String json, String extra, String key, String defaultValue) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // If extra holds something other than an object, getJSONObject throws and the default
            // is returned.
            if (jsonObject.has(extra)) {
                JSONObject extraObject = jsonObject.getJSONObject(extra);
                return getJSONResult(extraObject, key, defaultValue);
            }
        } catch (JSONException e) {
        }
        return defaultValue;
    }

    /**
     * 获取json文件中的int类型的数据，没有则返回默认值
     *
     * @param jsonStr      文本
     * @param key          key
     * @param defaultValue 默认值
     * @return
     */
    public static int parseJsonInt(String jsonStr, String key, int defaultValue) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            if (jsonObject.has(key)) {
                return jsonObject.getInt(key);
            }
        } catch (JSONException e) {
        }
        return defaultValue;
    }

    /**
     * The int default is widened to long, so defaults beyond the int range cannot be given.
     */
    public static long parseJsonLong(String jsonStr, String key, int defaultValue) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            if (jsonObject.has(key)) {
                return jsonObject.getLong(key);
            }
        } catch (JSONException e) {
        }
        return defaultValue;
    }

    /**
     * 获取json文件中的string类型的数据，没有则返回默认值
     *
     * @param jsonStr      文件源数据
     * @param key          key
     * @param defaultValue 默认值
     * @return
     */
    private static String parseJsonString(String jsonStr, String key, String defaultValue) {
        // Null or empty input returns the default without trying to parse.
        if (TextUtils.isEmpty(jsonStr)) {
            return defaultValue;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            return getJSONResult(jsonObject, key, defaultValue);
        } catch (JSONException e) {
        }
        return defaultValue;
    }

    /**
     * 获取double的数据
     *
     * @param dataInfo     data节点
     * @param key          搜索的key名
     * @param defaultValue 默认值 没有此key时返回此参数
     * @return value的值 没有返回默认值
     */
    public static double safeDoubleData(JSONObject dataInfo, String key, double defaultValue) throws JSONException {
        // Only a missing key gives the default. A present key of the wrong type throws
        // JSONException to the caller.
        return dataInfo.has(key) ? dataInfo.getDouble(key) : defaultValue;
    }

    /**
     * 获取int的数据
     *
     * @param dataInfo     data节点
     * @param key          搜索的key名
     * @param defaultValue 默认值 没有此key时返回此参数
     * @return value的值 没有返回默认值
     */
    public static int safeIntData(JSONObject dataInfo, String key, int defaultValue) throws JSONException {
        return dataInfo.has(key) ? dataInfo.getInt(key) : defaultValue;
    }

    /**
     * 获取long的数据
     *
     * @param dataInfo     data节点
     * @param key          搜索的key名
     * @param defaultValue 默认值 没有此key时返回此参数
     * @return value的值 没有返回默认值
     */
    public static long safeLongData(JSONObject dataInfo, String key, int defaultValue) throws JSONException {
        return dataInfo.has(key) ? dataInfo.getLong(key) : defaultValue;
    }

    /**
     * 获取String的数据
     *
     * @param dataInfo     data节点
     * @param key          搜索的key名
     * @param defaultValue 默认值 没有此key时返回此参数
     * @return value的值 没有返回默认值
     */
    public static String safeStringData(JSONObject dataInfo, String key, String defaultValue) throws JSONException {
        return dataInfo.has(key) ? dataInfo.getString(key) : defaultValue;
    }


    private static String getJSONResult(JSONObject jsonObject, String key, String defaultValue) throws JSONException {
        String result = defaultValue;
        String value;
        // getString turns any value into text, so JSON null becomes "null" and is treated as
        // absent, as is the literal string "null". Short-circuiting means value is assigned only
        // when the key exists.
        if (jsonObject.has(key) && !"null".equals(value = jsonObject.getString(key))) {
            result = value;
        }
        return result;
    }
}
