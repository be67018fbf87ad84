/*
 * Shows a single-message confirmation dialog whose message may be a string resource id or a ready
 * string. Both constructors leave the text in strMsg, which onCreate puts into the inflated
 * layout. Cancel dismisses the dialog, while confirm only calls the listener set through
 * setOnConfirmButtonClickListener and leaves dismissal to the caller.
 */
package com.brivatia.pgymanager.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivatia.pgymanager.R;

public class CustomDialog extends Dialog {
	private Context context;
	private static int mTheme = R.style.CustomDialog;
	private TextView tv_dialog_message;
	private int message;
	private int confirmtext;
	private int canceltext;
	private Button btn_confirm;
	private Button btn_cancel;
	private String strMsg;
	private OnConfirmButtonClickListener onConfirmButtonClickListener;

	public CustomDialog(Context context, int message, int confirmtext,
			int canceltext) {
		super(context, mTheme);
		this.context = context;
		this.message = message;
		// The id is resolved to text right away, so onCreate needs only strMsg whichever
		// constructor was used.
		this.strMsg = context.getResources().getString(message);
		this.confirmtext = confirmtext;
		this.canceltext = canceltext;
	}
	
	public CustomDialog(Context context, String strMsg,int confirmtext,
			int canceltext){
		super(context, mTheme);
		this.context = context;
		this.strMsg = strMsg;
		this.confirmtext = confirmtext;
		this.canceltext = canceltext;
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_custom);
		tv_dialog_message = findViewById(R.id.tv_dialog_message);
		tv_dialog_message.setText(strMsg);
		btn_confirm = findViewById(R.id.btn_custom_confirm);
		// In both constructors the button labels stay resource ids, which setText(int) resolves.
		btn_confirm.setText(confirmtext);
		btn_cancel = findViewById(R.id.btn_custom_cancel);
		btn_cancel.setText(canceltext);

		btn_confirm.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is called without a null check, so it must be registered before
				// confirm is pressed.
				onConfirmButtonClickListener.OnConfirmButtonClick();
			}
		});

		btn_cancel.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CustomDialog.this.dismiss();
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
