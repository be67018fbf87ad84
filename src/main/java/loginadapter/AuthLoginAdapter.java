/*
 * Lets a caller implement only the AuthLoginListener callbacks it needs by subclassing, since
 * every method here is an empty default.
 */
package loginadapter;

import loginlistener.AuthLoginListener;

/**
 * Each result is ignored unless overridden.
 */
public abstract class AuthLoginAdapter implements AuthLoginListener {
    @Override
    public void onWarning(String code) {
    }

    @Override
    public void onRetry() {
    }

    @Override
    public void onCarrierInfo(String carrierInfo) {
    }

    @Override
    public void onTokenReceived(String token) {
    }

    /**
     * The default means the page is not closed by the listener itself.
     */
    @Override
    public boolean isHandled() {
        return false;
    }

    @Override
    public void onUserCancel() {
    }

    @Override
    public void onOtherLogin() {
    }

    @Override
    public void onError(String code) {
    }
}
