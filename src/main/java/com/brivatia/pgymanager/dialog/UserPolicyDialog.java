/*
 * Shows a policy consent dialog with agree and reject buttons and two policy links. Views are
 * inflated in the constructor rather than in onCreate, so the chained setters can change the
 * title, button texts and link visibility before show; onCreate only attaches that view. Agree and
 * reject call the matching DialogInterface listener with BUTTON_POSITIVE or BUTTON_NEGATIVE and
 * then cancel the dialog; each link calls its custom listener if one is set, otherwise it opens a
 * fixed web page through UIUtils.redirect.
 */
package com.brivatia.pgymanager.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.util.UIUtils;

public class UserPolicyDialog extends Dialog implements View.OnClickListener {
	private DialogInterface.OnClickListener mOkListener;
	private DialogInterface.OnClickListener mCancelListener;
	private OnPolicyClickListener mOnPolicyClickListener;
	private OnPrivateClickListener mOnPrivateClickListener;
	private Context mContext;
	private View mView;
	private TextView policyTitle;
	private TextView oray_policy;
	private TextView oray_user_policy;
	private Button agree;
	private Button no_agree;

	public UserPolicyDialog(Context context) {
		super(context, R.style.CustomDialogTheme);
		mContext = context;
		initView();
	}

	private void initView() {
		mView = LayoutInflater.from(mContext).inflate(R.layout.user_policy_dialog, null);
		policyTitle = (TextView) mView.findViewById(R.id.policy_title);
		oray_policy = (TextView) mView.findViewById(R.id.oray_policy);
		oray_user_policy = (TextView) mView.findViewById(R.id.oray_user_policy);
		agree = (Button) mView.findViewById(R.id.agree);
		no_agree = (Button) mView.findViewById(R.id.reject);
		oray_policy.setOnClickListener(this);
		oray_user_policy.setOnClickListener(this);
		agree.setOnClickListener(this);
		no_agree.setOnClickListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(mView);
		// Neither the back key nor outside touches can close it, so the user has to press agree or
		// reject.
		setCancelable(false);
	}

	public UserPolicyDialog setPolicyTitle(String title){
		if (policyTitle != null){
			policyTitle.setText(title);
		}
		return this;
	}

	public UserPolicyDialog hideUserPolicy(){
		if (oray_user_policy != null) {
			oray_user_policy.setVisibility(View.GONE);
		}
		return this;
	}

	public UserPolicyDialog hideOrayPolicy(){
		if (oray_policy != null) {
			oray_policy.setVisibility(View.GONE);
		}
		return this;
	}

	public UserPolicyDialog setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
		// No null check is needed because initView runs in the constructor, so the button already
		// exists.
		agree.setText(text);
		this.mOkListener = listener;
		return this;
	}

	/**
	 * Keeps the layout's own button text and only swaps the callback.
	 */
	public UserPolicyDialog setPositiveButton(DialogInterface.OnClickListener listener) {
		this.mOkListener = listener;
		return this;
	}

	public UserPolicyDialog setNegativeButton(DialogInterface.OnClickListener listener) {
		this.mCancelListener = listener;
		return this;
	}

	public UserPolicyDialog setNegativeButton(String text, DialogInterface.OnClickListener listener) {
		no_agree.setText(text);
		this.mCancelListener = listener;
		return this;
	}

	public UserPolicyDialog setPolicyClickListener(OnPolicyClickListener listener) {
		this.mOnPolicyClickListener = listener;
		return this;
	}

	public UserPolicyDialog setPrivateClickListener(OnPrivateClickListener listener) {
		this.mOnPrivateClickListener = listener;
		return this;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.agree:
				if (mOkListener != null) {
					// The listener runs before cancel, so the dialog is still showing when it
					// runs; with no listener the button still closes the dialog.
					mOkListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
				}
				this.cancel();
				break;
			case R.id.reject:
				if (mCancelListener != null) {
					mCancelListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
				}
				this.cancel();
				break;

			case R.id.oray_policy:
				// The privacy view dispatches to OnPrivateClickListener and the user-policy view
				// to OnPolicyClickListener; neither link path closes the dialog.
				if (mOnPrivateClickListener != null)
					mOnPrivateClickListener.onPrivatePolicyClick();
				else
					UIUtils.redirect("http://policy.example/private", mContext);
				break;
			case R.id.oray_user_policy:
				if (mOnPolicyClickListener != null)
					mOnPolicyClickListener.onOrayPolicyClick();
				else
					UIUtils.redirect("http://policy.example/user", mContext);
				break;
			default:
				break;
		}
	}

	/**
	 * Single-method callbacks, so a lambda can be passed to the matching setter.
	 */
	public interface OnPolicyClickListener{
		void onOrayPolicyClick();
	}

	public interface OnPrivateClickListener{
		void onPrivatePolicyClick();
	}
}
