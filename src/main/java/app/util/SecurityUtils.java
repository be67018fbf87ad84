/*
 * Static helpers for file hashing, input validation and RSA encryption. md5File and rsaEncrypt
 * both produce lowercase hex and return an empty string on any failure instead of throwing.
 * rsaEncrypt chains Base64 decoding, stripPemHeaders, createPublicKey and toHex. The EditText
 * variants only read the widget text and delegate to the string checks.
 */
package app.util;

import android.text.TextUtils;
import android.util.Base64;
import android.widget.EditText;

import com.brivatia.pgymanager.view.StatusEditTextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public class SecurityUtils {
    public static final Random RANDOM = new Random();

    /* 获取文件md5编码 */
    public static String md5File(File file) {
        // Reads the file in 8 KB chunks, so the whole file is never held in memory at once.
        byte[] buf = new byte[8192];
        FileInputStream input = null;
        int readBytes;
        BigInteger bigInt = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            input = new FileInputStream(file);
            while ((readBytes = input.read(buf)) != -1) {
                md5.update(buf, 0, readBytes);
            }
            byte[] bytes = md5.digest();
            // Signum 1 treats the digest as unsigned; toString(16) then drops leading zero
            // nibbles, which padMd5 restores.
            bigInt = new BigInteger(1, bytes);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Returns an empty string when the algorithm lookup or the file read failed, because
        // bigInt is then still null.
        return (null != bigInt) ? padMd5(bigInt.toString(16)) : "";
    }

    public static String padMd5(String md5) {
        StringBuilder builder = new StringBuilder(md5);
        // Left-pads with '0' up to 32 chars: a digest starting with 0x0a prints as 31 chars and
        // gets one zero back; input of 32 chars or more is unchanged.
        while (builder.length() < 32) {
            builder.insert(0, '0');
        }
        return builder.toString();
    }

    /* 获取是否是有效的手机号 */
    public static boolean isPhoneNumber(String phone) {
        // Accepts exactly 11 ASCII digits whose first digit is 1; no spaces, separators or country
        // prefix are allowed.
        Pattern p = Pattern
                .compile("^1\\d{10}$");
        Matcher m = p.matcher(phone);
        return m.matches();
    }

    public static boolean isPhoneNumberInput(EditText editText) {
        return isPhoneNumber(editText.getText().toString());
    }

    /* 判断是否是强密码 */
    public static boolean isStrongPassword(String password) {
        // Counts the character classes present (digit, ASCII letter, anything else including
        // non-ASCII letters) and needs at least two, so "abc12345" passes and "abcdefgh" fails.
        int count = 0;
        if (password.matches(".*\\d.*")) {
            count++;
        }
        if (password.matches(".*[a-zA-Z].*")) {
            count++;
        }
        if (password.matches(".*[^a-zA-Z0-9].*")) {
            count++;
        }
        return count >= 2;
    }


    /* 判断是否是空文本 */
    public static boolean isEmptyText(EditText editText) {
        return TextUtils.isEmpty(editText.getText().toString());
    }

    public static boolean isValidNewPassword(String password, String oldPassword) {
        // Requires a length of 8 to 16, strength per isStrongPassword, and a value different from
        // oldPassword.
        return !TextUtils.isEmpty(password)
                && password.length() >= 8
                && password.length() <= 16
                && isStrongPassword(password)
                && !TextUtils.equals(password, oldPassword);
    }

    public static boolean isValidNewPasswordInput(EditText editText, String oldPassword) {
        return isValidNewPassword(editText.getText().toString(), oldPassword);
    }

    public static String getTrimmedText(StatusEditTextView editText) {
        if (editText == null) {
            return "";
        }
        // Yields an empty string for a null view or null text, and trims surrounding whitespace
        // otherwise.
        return editText.getText() != null ? editText.getText().toString().trim() : "";
    }

    /* RSA公钥加密，结果转为16进制 */
    public static String rsaEncrypt(String data, String pubKey) { // 原文 公钥
        if (TextUtils.isEmpty(data)) {
            return "";
        }
        try {
            String algorithm = "RSA";
            String transform = "RSA/ECB/PKCS1Padding";
            // pubKey is Base64 of PEM text; once the header lines are stripped, createPublicKey
            // Base64-decodes the body again as an X.509 SubjectPublicKeyInfo.
            byte[] decode = Base64.decode(pubKey, Base64.DEFAULT);
            String k = stripPemHeaders(new String(decode));
            PublicKey publicKey = createPublicKey(algorithm, k);
            Cipher cipher = Cipher.getInstance(transform); // 填充算法
            cipher.init(Cipher.ENCRYPT_MODE, publicKey); // 初始化模式为加密模式
            // data.getBytes() uses the platform default charset. PKCS#1 v1.5 padding limits the
            // input to the key size in bytes minus 11, and longer input throws, which the catch
            // turns into "".
            byte[] bs = cipher.doFinal(data.getBytes());

            return toHex(bs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /* 生成公钥 */
    public static PublicKey createPublicKey(String keyAlgorithm, String public_key) throws NoSuchAlgorithmException, Exception {
        byte[] decode = Base64.decode(public_key, Base64.DEFAULT);
        KeySpec keySpec = new X509EncodedKeySpec(decode);
        KeyFactory keyFactory = KeyFactory.getInstance(keyAlgorithm);
        return keyFactory.generatePublic(keySpec);
    }

    /* 去除头尾 */
    public static String stripPemHeaders(String keyPem) {
        if (TextUtils.isEmpty(keyPem)) {
            return keyPem;
        }
        String[] keyArray = keyPem.split("\n");
        StringBuilder key = new StringBuilder();
        for (String k : keyArray) {
            // Drops every line starting with -----BEGIN or -----END and rejoins the rest with \n,
            // so the result ends with a newline.
            if (!k.startsWith("-----BEGIN") && !k.startsWith("-----END")) {
                key.append(k);
                key.append("\n");
            }
        }
        return key.toString();
    }

    /* 字节数组转16进制 */
    public static String toHex(byte[] bytes) {
        StringBuffer md5str = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking gives 0..255, so negative bytes still print as two digits, and values under
            // 16 get a leading 0: 0x0F becomes "0f" and -1 becomes "ff".
            int digital = bytes[i] & 0xFF;
            String hexString = Integer.toHexString(digital);
            if (hexString.length() < 2) {
                md5str.append(0);
            }
            md5str.append(hexString);
        }
        return md5str.toString();
    }

}
