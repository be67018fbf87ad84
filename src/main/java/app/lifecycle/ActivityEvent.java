/*
 * Lifecycle events of an activity, declared from creation to destruction.
 */
package app.lifecycle;

public enum ActivityEvent {
    CREATE,
    START,
    RESUME,
    PAUSE,
    STOP,
    DESTROY
}
