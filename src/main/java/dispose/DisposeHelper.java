/*
 * Disposes an RxJava Disposable, skipping null and already disposed ones, so it can be called any
 * number of times.
 */
package dispose;

import io.reactivex.disposables.Disposable;

public class DisposeHelper {

    public static void dispose(Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }
}
