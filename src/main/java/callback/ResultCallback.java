/*
 * Receives an AuthResult together with an extra object, returning nothing.
 */
package callback;

public interface ResultCallback extends BaseCallback {
	public void onResult(AuthResult result, Object obj);
}
