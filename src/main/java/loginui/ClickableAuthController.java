/*
 * Adds a click-listener role to the page controller, leaving onClick, initView and startAuth to
 * subclasses.
 */
package loginui;

import android.app.Activity;
import android.view.View;

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;

public abstract class ClickableAuthController extends AuthPageController implements View.OnClickListener {
	public ClickableAuthController(Activity act, PhoneNumberAuthHelper helper) {
		super(act, helper);
	}
}
