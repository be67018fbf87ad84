/*
 * Shows a two-line confirmation dialog whose texts all come from string resource ids given at
 * construction. They are applied only when onCreate inflates the layout. Cancel dismisses the
 * dialog itself, while confirm only forwards to the listener registered through
 * setOnConfirmButtonClickListener, so the caller decides whether to dismiss.
 */
package com.brivatia.pgymanager.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivatia.pgymanager.R;

public class BigCustomDialog extends Dialog {
	private Context context;
	private static int mTheme = R.style.CustomDialog;
	private TextView tv_dialog_message1;
	private TextView tv_dialog_message2;
	private int message1;
	private int message2;
	private int confirmtext;
	private int canceltext;
	private Button btn_confirm;
	private Button btn_cancel;
	private OnConfirmButtonClickListener onConfirmButtonClickListener;

	public BigCustomDialog(Context context, int message1, int message2,
			int confirmtext, int canceltext) {
		// Every instance gets the shared CustomDialog style as its theme.
		super(context, mTheme);
		this.context = context;
		this.message1 = message1;
		this.message2 = message2;
		this.confirmtext = confirmtext;
		this.canceltext = canceltext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_big_custom);
		tv_dialog_message1 = findViewById(R.id.tv_dialog_message1);
		// setText(int) resolves the id as a string resource, so each of the four text values must
		// be a valid resource id.
		tv_dialog_message1.setText(message1);
		tv_dialog_message2 = findViewById(R.id.tv_dialog_message2);
		tv_dialog_message2.setText(message2);
		// The second line is forced visible whatever the layout declares.
		tv_dialog_message2.setVisibility(View.VISIBLE);
		btn_confirm = findViewById(R.id.btn_custom_confirm);
		btn_confirm.setText(confirmtext);
		btn_cancel = findViewById(R.id.btn_custom_cancel);
		btn_cancel.setText(canceltext);

		btn_confirm.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// There is no null check, so the listener must be set before the user can press
				// confirm.
				onConfirmButtonClickListener.OnConfirmButtonClick();
			}
		});

		btn_cancel.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BigCustomDialog.this.dismiss();
			}
		});
	}

	public void setOnConfirmButtonClickListener(
			OnConfirmButtonClickListener onConfirmButtonClickListener) {
		this.onConfirmButtonClickListener = onConfirmButtonClickListener;
	}

	// 当confirm被点击的时候，调用此接口的OnConfirmButtonClick（）方法
	public interface OnConfirmButtonClickListener {
		public void OnConfirmButtonClick();
	}

}
