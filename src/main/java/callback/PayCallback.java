/*
 * Lets a payment callback implement ActionCallback without writing its own onFinish.
 */
package callback;

import app.bridge.ActionCallback;

/**
 * A payment's callback; onFinish does nothing unless overridden.
 */
public abstract class PayCallback implements ActionCallback {
    @Override
    public void onFinish() {
    }
}
