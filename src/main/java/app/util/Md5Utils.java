/*
 * Computes MD5 digests of a file's bytes or a string's bytes and renders them as lowercase hex,
 * two characters per byte, so each 16-byte digest becomes a 32-character string.
 */
package app.util;

import com.brivatia.pgymanager.util.FileUtils;

import android.text.TextUtils;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
    public static final String[] HEX_DIGITS = { "0", "1", "2", "3", "4", "5",
            "6", "7", "8", "9", "a", "b", "c", "d", "e", "f" };

    /**
     * 获取文件的MD5码
     */
    public static String fileMd5(File file) {

        StringBuffer sb = new StringBuffer("");

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] filebuf = FileUtils.getBytes(file);
            md.update(filebuf);
            byte[] digest = md.digest();

            for (int i = 0; i < digest.length; i++) {
                // Java bytes are signed, so -1 becomes 255 after the adjustment below and prints
                // as ff.
                int b = digest[i];

                // if it is negative, make it positive
                if (b < 0)
                    b += 256;

                // Values below 16 get a leading zero, e.g. 10 gives 0a instead of a, keeping every
                // byte at two characters.
                if (b < 16)
                    sb.append("0");

                sb.append(Integer.toHexString(b));
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }

        // Exceptions are printed and the builder's current content is returned, which is empty if
        // the failure happened before the loop.
        return sb.toString();
    }

    /**
     * 获取字符串的MD5值
     */
    public static String stringMd5(String source){

        // Null or empty input returns an empty string without hashing.
        if(TextUtils.isEmpty(source)){
            return "";
        }

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            // getBytes() uses the platform default charset, so the digest of non-ASCII text
            // depends on that charset.
            md.update(source.getBytes());
            byte[] digest = md.digest();

            StringBuilder sb = new StringBuilder("");
            for (int b : digest) {
                if (b < 0)
                    b += 256;

                if (b < 16)
                    sb.append("0");

                sb.append(Integer.toHexString(b));
            }

            return sb.toString();

        } catch (NoSuchAlgorithmException e) {
            // Do Nothing
        }
        return "";
    }
}
