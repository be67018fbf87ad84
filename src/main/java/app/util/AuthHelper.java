/*
 * TokenManager's parseAndSaveTokens does the work, and an empty or null result reads as false.
 */
package app.util;

import android.text.TextUtils;

/**
 * Stores the tokens of a login answer.
 */
public class AuthHelper {

    /** True when the answer held an access and a refresh token, which are now stored. */
    public static Boolean saveTokens(String json) {
        return !TextUtils.isEmpty(TokenManager.getInstance().parseAndSaveTokens(json));
    }
}
