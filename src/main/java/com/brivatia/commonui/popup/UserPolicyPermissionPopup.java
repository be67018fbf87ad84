/*
 * Full-screen popup that shows consent text with two tappable policy links, plus agree and cancel
 * buttons. Each action is passed to a listener set through setOnUserPolicyListener. onInitView
 * builds the text by joining three string resources, then styles character ranges: the leading
 * tips text in gray and both link ranges in a resource color with no underline. Tapping the
 * private-policy range calls openPolicyUrl(false), and tapping the register-policy range calls
 * openPolicyUrl(true). Agree notifies the listener and then dismisses the popup. Cancel only
 * notifies the listener. show slides the popup in at the bottom end of the anchor's window.
 */
package com.brivatia.commonui.popup;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivatia.commonui.R;

import androidx.core.content.ContextCompat;

/**
 * @ClassName: UserPolicyPermissionPopup
 * @Description: 条款和权限申请popup
 */
public class UserPolicyPermissionPopup extends Popup implements View.OnClickListener {
    /**
     * Stays null until setOnUserPolicyListener is called. Every callback checks it first, so taps
     * made before a listener is set do nothing.
     */
    private UserPolicyListener userPolicyListener;

    public interface UserPolicyListener {
        void openPolicyUrl(boolean isUserPolicy);

        void onCancelPolicy();

        void onAgreePolicy();
    }

    public UserPolicyPermissionPopup(Context context) {
        // Passes the layout and MATCH_PARENT for both width and height to the Popup constructor,
        // so the popup covers its window.
        super(context, R.layout.user_policy_permission_popup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onInitView(View contentView) {
        super.onInitView(contentView);
        final Context context = getContext();
        // 点击按钮

        contentView.findViewById(R.id.agree).setOnClickListener(this);
        // Both buttons share onClick below, which decides what to do from the view id.
        contentView.findViewById(R.id.cancel).setOnClickListener(this);

        TextView mUserPolicyTextView = contentView.findViewById(R.id.user_policy);
        String tips = context.getString(R.string.agree_policy_tips);
        String privatePolicy = context.getString(R.string.private_policy);
        String registerPolicy = context.getString(R.string.register_policy);
        String userPolicy = tips + privatePolicy + registerPolicy;
        // indexOf takes the first match, so privatePolicy and registerPolicy must not already
        // appear inside tips. For example, if tips is 10 chars and privatePolicy is 6, the private
        // link covers 10 to 16.
        int index1 = userPolicy.indexOf(privatePolicy);
        int len1 = privatePolicy.length();
        int index2 = userPolicy.indexOf(registerPolicy);
        int len2 = registerPolicy.length();
        SpannableStringBuilder umsSpan = new SpannableStringBuilder(userPolicy);
        // Since the three strings are joined in order, the private link ends exactly where the
        // register link starts. With tips of 10, privatePolicy of 6 and registerPolicy of 8
        // characters, the gray range is 0 to 10, the private link is 10 to 16 and the register
        // link is 16 to 24.
        umsSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#9A9A9A")), 0, index1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        umsSpan.setSpan(new ClickableSpan() {
                            @Override
                            public void updateDrawState(TextPaint ds) {
                                super.updateDrawState(ds);
                                // Overrides the default link look: it applies the text_color_d7
                                // color and removes the underline.
                                ds.setColor(context.getResources().getColor(R.color.text_color_d7));
                                ds.setUnderlineText(false);
                            }

                            @Override
                            public void onClick(View view) {
                                if (userPolicyListener != null) {
                                    // The private-policy range reports false.
                                    userPolicyListener.openPolicyUrl(false);
                                }
                            }
                        },
                index1, index1 + len1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        umsSpan.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View view) {
                                if (userPolicyListener != null) {
                                    // The register-policy range reports true.
                                    userPolicyListener.openPolicyUrl(true);
                                }
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                super.updateDrawState(ds);
                                ds.setColor(context.getResources().getColor(R.color.text_color_d7));
                                ds.setUnderlineText(false);
                            }
                        },
                index2, index2 + len2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        mUserPolicyTextView.setText(umsSpan);
        // A transparent highlight keeps a tapped link from showing the default selection
        // background.
        mUserPolicyTextView.setHighlightColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        // 设置TextView可点击
        mUserPolicyTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Cancel only notifies the listener, so the popup stays visible unless the listener closes
        // it.
        if (id == R.id.cancel) {
            if (userPolicyListener != null) {
                userPolicyListener.onCancelPolicy();
            }
        } else if (id == R.id.agree) {
            if (userPolicyListener != null) {
                userPolicyListener.onAgreePolicy();
            }
            // Runs even when no listener is set, so agree always closes the popup.
            dismiss();
        }
    }

    @Override
    public void show(View anchor) {
        // The animation style is set before showAtLocation so that it applies to this showing.
        setAnimationStyle(R.style.anim_popup_dir);
        // The anchor supplies the window to attach to. The popup is placed at its bottom end with
        // zero offsets.
        showAtLocation(anchor, Gravity.BOTTOM | Gravity.END, 0, 0);
    }

    public void setOnUserPolicyListener(UserPolicyListener userPolicyListener) {
        this.userPolicyListener = userPolicyListener;
    }
}
