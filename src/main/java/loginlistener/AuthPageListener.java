/*
 * Reports page clicks by view id, plus switch-account and cancel actions.
 */
package loginlistener;

/**
 * Clicks on the one-tap login page.
 */
public interface AuthPageListener {
    void onViewClicked(int id);

    void onSwitchAccount();

    void onCancel();
}
