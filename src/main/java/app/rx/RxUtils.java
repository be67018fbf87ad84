/*
 * Wraps a Flowable so that a token error logs the user out. The error is still passed downstream,
 * and the clearing and the login screen run on the activity's UI thread.
 */
package app.rx;

import android.content.Intent;

import com.brivatia.nohttp.throwable.ApiException;
import com.brivatia.pgymanager.activity.LoginActivity;
import com.brivatia.pgymanager.base.BaseActivity;

import io.reactivex.FlowableTransformer;

import app.util.TokenManager;
import com.brivatia.pgymanager.constants.HttpConstant;

/**
 * Token error handling for requests that went through the token interceptor.
 */
public class RxUtils {

    /** A 401 from the server, or the local check that the stored token has run out. */
    public static boolean isTokenError(Throwable throwable) {
        // Any other throwable, or an ApiException with another code, is not a token error.
        return throwable instanceof ApiException && ((ApiException) throwable).getErrorCode() == HttpConstant.UNAUTHORIZED;
    }

    /**
     * A token error that is still there after the retry ends the session: the tokens are cleared
     * and the login screen opens with intent_time_out. Every error is passed on.
     */
    public static <T> FlowableTransformer<T, T> transformer(BaseActivity activity) {
        return upstream -> upstream.doOnError(throwable -> {
            // With a null activity the error is passed on with no logout.
            if (isTokenError(throwable) && activity != null) {
                activity.runOnUiThread(() -> {
                    // Both stored tokens and the local auth token are cleared before the login
                    // screen starts.
                    TokenManager.getInstance().clearTokens();
                    TokenManager.getInstance().clearLocalAuthToken();
                    Intent intent = new Intent(activity, LoginActivity.class);
                    intent.putExtra("intent_time_out", true);
                    activity.startActivity(intent);
                });
            }
        });
    }
}
