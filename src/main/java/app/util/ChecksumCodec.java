/*
 * Checks a token's trailing two-hex-digit checksum. It returns the token without the checksum when
 * the check passes, and null when the token is shorter than three chars or the checksum does not
 * match.
 */
package app.util;

import java.util.Locale;

public final class ChecksumCodec {

    /* 校验末两位十六进制校验码，通过则返回去掉校验码的部分，否则返回 null */
    public static String checkAndStripChecksum(String token) {
        if (token == null || token.length() < 3) {
            return null;
        }
        String kept = token.substring(0, token.length() - 2);
        String given = token.substring(token.length() - 2);
        int running = 0x5A;
        for (int i = 0; i < kept.length(); i++) {
            // Each char's low byte is XORed into the running byte, and the byte is then rotated
            // left by 3 bits within 8 bits.
            running = (((running ^ (kept.charAt(i) & 0xFF)) & 0xFF) << 3 | (((running ^ (kept.charAt(i) & 0xFF)) & 0xFF) >>> 5)) & 0xFF;
        }
        String computed = String.format(Locale.US, "%02x", running & 0xFF);
        // The match is case-sensitive: "Ad8" gives "A" (0x5A^0x41=0x1B, rotated to 0xD8), but
        // "AD8" gives null.
        return computed.equals(given) ? kept : null;
    }
}
