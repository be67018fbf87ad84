/*
 * Builds a JSON string holding the carrier name and the app's package name.
 */
package loginutil;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes the carrier that issued a one-tap login token.
 */
public class AuthTokenHelper {

    public static String buildCarrierInfo(String carrierName, Context context) {
        JSONObject info = new JSONObject();
        try {
            info.put("carrier", carrierName);
            info.put("package", context.getPackageName());
        } catch (JSONException e) {
            // With constant keys the checked JSONException is not expected. It is rethrown
            // unchecked so callers need no try block.
            throw new IllegalStateException(e);
        }
        return info.toString();
    }
}
