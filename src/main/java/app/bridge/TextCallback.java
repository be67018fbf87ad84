/*
 * Callback contract that delivers a single string result.
 */
package app.bridge;

public interface TextCallback {


    void onResult(String result);



}
