/*
 * File helpers for recursive delete, folder copy, .nomedia markers, HTTP download, copying an
 * asset to storage, and reading a whole file into memory. Failures mostly show up as return values
 * (false or null) or printed stack traces rather than exceptions. copyFolder recurses into
 * subfolders and adds a .nomedia file to any target folder that receives a .jpg or .png file.
 */
package com.brivatia.pgymanager.util;

import app.util.LogUtils;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import com.brivatia.pgymanager.constants.HttpConstant;

public class FileUtils {

    /**
     * Deletes depth-first, clearing children before their directory, because File.delete does not
     * remove a non-empty directory. The results of delete are ignored, so a partial deletion goes
     * unreported.
     */
    public static void deleteAllFile(File file) {
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (File subFile : files) {
                    deleteAllFile(subFile);
                }
            }
            file.delete();
        }
    }



    /**
     * 复制文件夹
     */
    public static boolean copyFolder(String oldPath, String newPath) {
        try {
            boolean result;
            File newFile = new File(newPath);
            // Creates the target folder if needed, and returns false only when mkdirs fails.
            if (!newFile.exists()) {
                result = newFile.mkdirs();
            } else {
                result = true;
            }
            if (!result) {
                return false;
            }
            File sourceFile = new File(oldPath);
            String[] fileList = sourceFile.list();
            File tempFile;
            // Adds File.separator only when oldPath lacks one, so both "/a" and "/a/" with "x"
            // give "/a/x".
            for (String fileName : fileList) {
                if (oldPath.endsWith(File.separator)) {
                    tempFile = new File(oldPath + fileName);
                } else {
                    tempFile = new File(oldPath + File.separator + fileName);
                }

                if (tempFile.isDirectory()) { //如果是子文件夹
                    // Subfolder paths are joined with "/". The nested call's boolean result is not
                    // checked, so it does not change this call's return value.
                    copyFolder(oldPath + "/" + fileName, newPath + "/" + fileName);
                } else if (!tempFile.exists()) {
                    // An entry that has vanished, is not a regular file, or cannot be read stops
                    // the whole copy with false. Files already copied stay in place.
                    return false;
                } else if (!tempFile.isFile()) {
                    return false;
                } else if (!tempFile.canRead()) {
                    return false;
                } else {
                    FileInputStream fileInputStream = new FileInputStream(tempFile);
                    FileOutputStream fileOutputStream = new FileOutputStream(newPath + "/" + tempFile.getName());
                    // The name test uses contains, so "a.jpg.bak" also matches. The marker goes
                    // into newPath, not oldPath.
                    if (!TextUtils.isEmpty(tempFile.getName()) && (tempFile.getName().contains(".jpg") || tempFile.getName().contains(".png"))) {
                        createNewMediaFile(newPath);
                    }
                    // Copies in 1 KB chunks. The streams are closed only on the normal path; an
                    // exception goes to the catch and the method returns false.
                    byte[] buffer = new byte[1024];
                    int byteRead;
                    while ((byteRead = fileInputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, byteRead);
                    }
                    fileInputStream.close();
                    fileOutputStream.flush();
                    fileOutputStream.close();

                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 创建.nomedia文件
     *
     * @param filePath 文件路径
     */
    public static void createNewMediaFile(String filePath) {
        // Does nothing if the marker already exists. Both the creation result and any failure are
        // only logged.
        File fileMedia = new File(filePath + File.separator + ".nomedia");
        if (!fileMedia.exists()) {
            try {
                boolean result = fileMedia.createNewFile();
                LogUtils.logInfoTagged("FileUtils", "createResult>>>" + result);
            } catch (IOException e) {
                LogUtils.logInfoTagged("FileUtils", "createFail>>>");
            }
        }
    }

    /**
     * 下载文件
     *
     * @param url 下载地址
     * @return 流
     */
    public static InputStream download(String url) {
        // Returns the open response stream only when the status equals HttpConstant.OK. Any other
        // status, or an IOException, gives null. The caller must close the stream. Connect and
        // read timeouts are 10,000 ms each.
        InputStream inputStream = null;
        try {
            HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setDoInput(true);
            httpURLConnection.setConnectTimeout(10 * 1000);
            httpURLConnection.setReadTimeout(10 * 1000);
            httpURLConnection.connect();
            if (httpURLConnection.getResponseCode() == HttpConstant.OK) {
                inputStream = httpURLConnection.getInputStream();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return inputStream;
    }

    /**
     * 将assert文件copy到SD卡
     * @param context 上下文
     * @param dirPath sd卡保存地址
     * @param fileName 文件名
     */
    public static void copyAssertToSD(Context context, String dirPath, String fileName) {
        AssetManager assetManager = context.getAssets();
        // try-with-resources closes both streams even when a copy fails. An existing target file
        // is left as it is, so a changed asset is not copied again.
        try (InputStream inputStream = assetManager.open(fileName)) {
            File file = new File(dirPath, fileName);
            if (file.exists()) {
                return;
            }
            // Creates dirPath and any missing parents before the output stream opens.
            file.getParentFile().mkdirs();
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                byte[] buff = new byte[1024];
                int len;
                while ((len = inputStream.read(buff)) != -1) {
                    outputStream.write(buff, 0, len);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static byte[] getBytes(File file) {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            // Reads in 1000-byte chunks into a growing buffer. Returns null when the file is
            // missing or a read fails.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1000);
            byte[] b = new byte[1000];
            int len;
            while ((len = fileInputStream.read(b)) != -1) {
                outputStream.write(b, 0, len);
            }

            fileInputStream.close();
            outputStream.close();
            // toByteArray still works after close, because closing a ByteArrayOutputStream has no
            // effect.
            return outputStream.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;

    }

}
