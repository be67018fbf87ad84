/*
 * The two outcomes of a permission request, granted or denied.
 */
package permission;

public interface PermissionCallback {
    void onSuccess();

    void onDenied();
}
