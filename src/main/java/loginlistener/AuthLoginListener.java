/*
 * The contract for a one-tap login flow: token and carrier info delivery, warnings, retry, user
 * cancellation, switching to another login method, and errors.
 */
package loginlistener;

/**
 * Results of the one-tap login SDK.
 */
public interface AuthLoginListener {
    void onWarning(String code);

    void onRetry();

    void onCarrierInfo(String carrierInfo);

    void onTokenReceived(String token);

    /** True when the listener closes the page itself. */
    boolean isHandled();

    void onUserCancel();

    void onOtherLogin();

    void onError(String code);
}
