/*
 * Builds the JSON request bodies for internal and password login, and reads single fields back out
 * of JSON text with org.json. Every builder puts its keys into a fresh JSONObject inside one try
 * block. A JSONException therefore stops filling at that key, and the partly built object is still
 * serialized. The readers parse the text again on every call. They fall back to a default when the
 * text does not parse, the key is missing, or the value cannot be read as the requested type.
 */
package app.util;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginJson {
    /**
     * 内部登录json
     *
     * @return String jsonbody
     */
    public static String buildInternalLoginJson(String username, String password, String teamId, String smsCode, String openId) {
        JSONObject json = new JSONObject();
        try {
            json.put("verifytype", "internal");
            json.put("accounttype", "mobile");
            // time is the device clock in epoch milliseconds, taken when the body is built.
            json.put("time", System.currentTimeMillis());
            json.put("account", username);
            json.put("password", password);
            json.put("mobile", teamId);
            json.put("code", smsCode);

            // The openId is nested as the code of an authorize object whose type is wechat, and
            // privacy.agreement is always sent as true.
            JSONObject wechatAuth = new JSONObject();
            wechatAuth.put("type", "wechat");
            wechatAuth.put("code", openId);
            json.put("authorize", wechatAuth);

            JSONObject privacyObject = new JSONObject();
            privacyObject.put("agreement", true);
            json.put("privacy", privacyObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * A key whose put fails is skipped and the loop goes on with the rest. A null value leaves its
     * key out, because org.json put removes the mapping for null. mapToJsonString below runs the
     * same loop but returns the text.
     */
    public static JSONObject mapToJson(Map<String, Object> params) {
        JSONObject jsonObject = new JSONObject();
        for (String key : params.keySet()) {
            try {
                jsonObject.put(key, params.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /**
     * Returns a one-key object as text; for example, ("id", "7") gives {"id":"7"}.
     */
    public static String toJsonPair(String key, String value) {
        JSONObject json = new JSONObject();
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public static String mapToJsonString(Map<String, Object> paramMap) {
        JSONObject json = new JSONObject();
        for (String key : paramMap.keySet()) {
            try {
                json.put(key, paramMap.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return String.valueOf(json);
    }

    /**
     * 构建密码登录json
     */
    public static String buildPasswordLoginJson(String username, String password, String openid, boolean forceLogin) {
        JSONObject json = new JSONObject();
        try {
            json.put("verifytype", "password"); //校验方式 密码
            json.put("time", System.currentTimeMillis());
            json.put("accounttype", "external"); //外部用户
            json.put("account", username);
            // Unlike the internal body, the password goes through Md5Utils.stringMd5 before it is
            // sent, and authorize.exclusive carries forceLogin.
            json.put("password", Md5Utils.stringMd5(password));
            JSONObject wechatAuth = new JSONObject();
            wechatAuth.put("type", "wechat");
            wechatAuth.put("code", openid);
            wechatAuth.put("exclusive", forceLogin);
            json.put("authorize", wechatAuth);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * The parameter is overwritten only after getInt succeeds, and the exception is swallowed. For
     * example, ("{\"n\":3}", "n", 0) returns 3. Malformed text, a missing key, or a value getInt
     * cannot read all return defaultValue.
     */
    public static int getJsonInt(String json, String key, int defaultValue) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
            if (jsonObject.has(key)) {
                defaultValue = jsonObject.getInt(key);
            }
        } catch (JSONException e) {
        }
        return defaultValue;
    }

    /**
     * -1 is the not-found sentinel, so a caller cannot tell a stored -1 from a missing key.
     */
    public static int getJsonIntDefault(String json, String key) {
        return getJsonInt(json, key, -1);
    }

    public static String getJsonString(String json, String key) {
        return getJsonStringOrDefault(json, key, "");
    }

    /**
     * Same pattern as getJsonInt: the default is replaced only after getString succeeds.
     */
    public static String getJsonStringOrDefault(String json, String key, String defaultValue) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
            if (jsonObject.has(key)) {
                defaultValue = jsonObject.getString(key);
            }
        } catch (JSONException e) {
        }
        return defaultValue;
    }

    /**
     * Reads external.nick. If either level is missing, the exception is printed and an empty
     * string is returned.
     */
    public static String getExternalNick(String json) {
        JSONObject jsonObject;
        String nick = "";
        try {
            jsonObject = new JSONObject(json);
            JSONObject external = jsonObject.getJSONObject("external");
            nick = external.getString("nick");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return nick;
    }
}
