/*
 * Wraps the private "config" SharedPreferences file with typed getters and setters keyed by
 * string, plus Java-serialized objects stored as Base64 strings. Every call fetches the
 * preferences from the Context passed in. The primitive setters and remove write with commit,
 * which blocks until the write finishes, while putObject uses apply.
 */
package com.brivatia.pgymanager.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 存放一些基本数据的存取
 */
@SuppressLint("ApplySharedPref")
public class SPUtils {


    public static void putBoolean(String key, boolean value, Context context) {
        context.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean(key,
                value).commit();
    }

    public static boolean getBoolean(String key, boolean defValue, Context context) {
        return context.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean(key,
                defValue);
    }

    public static void putString(String key, String value, Context context) {
        context.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static String getString(String key, String defValue, Context context) {
        return context.getSharedPreferences("config", Context.MODE_PRIVATE).getString(key,
                defValue);
    }

    public static void putInt(String key, int value, Context context) {
        context.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    public static int getInt(String key, int defValue, Context context) {
        return context.getSharedPreferences("config", Context.MODE_PRIVATE).getInt(key, defValue);
    }

    public static void putLong(String key, long value, Context context) {
        context.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putLong(key, value).commit();
    }

    public static long getLong(String key, long defValue, Context context) {
        return context.getSharedPreferences("config", Context.MODE_PRIVATE).getLong(key, defValue);
    }

    public static void remove(String key, Context context) {
        context.getSharedPreferences("config", Context.MODE_PRIVATE).edit().remove(key).commit();
    }

    /**
     * The object must be serializable; any exception during writing is only printed, and nothing
     * is stored.
     */
    public static void putObject(String key, Object object, Context context) {
        SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        // 创建字节输出流
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // 创建字节对象输出流
            ObjectOutputStream out = new ObjectOutputStream(baos);
            // 然后通过writeObject方法将对象写出
            out.writeObject(object);
            // 将字节流编码成base64的字符串
            String objectStr = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
            SharedPreferences.Editor editor = sp.edit();
            // apply writes asynchronously, unlike the commit used by the other setters.
            editor.putString(key, objectStr).apply();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the key is absent or the stored bytes cannot be deserialized, because
     * every exception while reading is swallowed; callers must cast the result.
     */
    public static Object getObject(String key, Context context) {
        SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        String objectVal = sp.getString(key, "");
        byte[] buffer = Base64.decode(objectVal.getBytes(), Base64.DEFAULT);
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
        ObjectInputStream ois = null;
        Object obj = null;
        try {
            ois = new ObjectInputStream(bais);
            obj = ois.readObject();
            ois.close();
        } catch (Exception e) {
        }
        return obj;
    }
}
