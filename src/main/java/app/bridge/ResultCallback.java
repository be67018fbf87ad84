/*
 * Callback contract that returns a string result on success or an integer error number.
 */
package app.bridge;

public interface ResultCallback {

    void onSuccess(String result);

    void onError(int errorNum);
}
