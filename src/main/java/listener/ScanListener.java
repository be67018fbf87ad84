package listener;

/** A listener of the camera scan; it declares no callbacks of its own. */
public interface ScanListener {
}
