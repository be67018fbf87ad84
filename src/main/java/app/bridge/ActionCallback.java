/*
 * Callback contract reporting success, an integer error number, and completion.
 */
package app.bridge;

public interface ActionCallback {

    void onSuccess();

    void onError(int errorNum);

    void onFinish();
}
