/*
 * Wraps another executor so that, after shutdown, new tasks are dropped and tasks already queued
 * on the delegate return without running, since the flag is checked at submission and again when
 * the delegate runs them.
 */
package app.camera.preview;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class ShutdownAwareExecutor implements Executor {
    public final Executor delegate;
    public final AtomicBoolean shutDown = new AtomicBoolean();

    public ShutdownAwareExecutor(Executor delegate) {
        this.delegate = delegate;
    }

    private void runIfActive(Runnable runnable) {
        if (shutDown.get()) {
            return;
        }
        runnable.run();
    }

    @Override
    public void execute(Runnable runnable) {
        if (shutDown.get()) {
            return;
        }
        delegate.execute(() -> runIfActive(runnable));
    }

    public void shutdown() {
        shutDown.set(true);
    }
}
