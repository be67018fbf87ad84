/*
 * A full-screen Popup built from a layout, whose OK button dismisses it.
 */
package policy;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.brivatia.commonui.R;
import com.brivatia.commonui.popup.Popup;

/**
 * Shown once the policy is accepted: tells which permissions the app will ask for and why.
 */
public class PolicyDialog extends Popup {

    public PolicyDialog(Context context) {
        super(context, R.layout.policy_permission_tip_popup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onInitView(View contentView) {
        // The layout must contain policy_tip_ok, or findViewById returns null and this line
        // throws.
        contentView.findViewById(R.id.policy_tip_ok).setOnClickListener(v -> dismiss());
    }
}
