/*
 * Shows a titled dialog with one text input. The title can be a string resource id, resolved at
 * construction, or a plain string; either way onCreate shows it from strMsg. Confirm hands control
 * to the registered listener, which can read the typed value through getInputText. Cancel simply
 * dismisses the dialog.
 */
package com.brivatia.pgymanager.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brivatia.pgymanager.R;

public class EditTextCustomDialog extends Dialog {
	private Context context;
	private static int mTheme = R.style.CustomDialog;
	private TextView tv_dialog_title;
	private EditText et_input;
	private int title;
	private int confirmtext;
	private int canceltext;
	private Button btn_confirm;
	private Button btn_cancel;
	private OnConfirmButtonClickListener onConfirmButtonClickListener;
	private String strMsg;

	public EditTextCustomDialog(Context context, int title, int confirmtext,
			int canceltext) {
		super(context, mTheme);
		this.context = context;
		this.title = title;
		strMsg = context.getResources().getString(title);
		this.confirmtext = confirmtext;
		this.canceltext = canceltext;
	}

	public EditTextCustomDialog(Context context, String title, int confirmtext,
			int canceltext) {
		super(context, mTheme);
		this.context = context;
		this.strMsg = title;
		this.confirmtext = confirmtext;
		this.canceltext = canceltext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_custom_edittext);
		// et_input is assigned only here, so setText and getInputText work only after the dialog
		// has been created, for example after show().
		et_input = findViewById(R.id.et_dialog_input);
		tv_dialog_title = findViewById(R.id.tv_dialog_title);
		tv_dialog_title.setText(strMsg);
		btn_confirm = findViewById(R.id.btn_custom_confirm);
		btn_confirm.setText(confirmtext);
		btn_cancel = findViewById(R.id.btn_custom_cancel);
		btn_cancel.setText(canceltext);
		btn_confirm.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is dismissed here; the listener decides what happens, and it must be set
				// before confirm is pressed.
				onConfirmButtonClickListener.OnConfirmButtonClick();
			}
		});

		btn_cancel.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditTextCustomDialog.this.dismiss();
			}
		});
	}

	public void setText(String text) {
		// Replaces the whole input content; call this after creation, for example to pre-fill a
		// value the user then edits.
		et_input.setText(text);
	}

	public void setOnConfirmButtonClickListener(
			OnConfirmButtonClickListener onConfirmButtonClickListener) {
		this.onConfirmButtonClickListener = onConfirmButtonClickListener;
	}

	/**
	 * 返回输入的字符
	 * 
	 * @return
	 */
	public String getInputText() {
		// Returns the text exactly as typed, without trimming, or an empty string when nothing was
		// entered.
		return et_input.getText().toString();
	}

	// 当confirm被点击的时候，调用此接口的OnConfirmButtonClick（）方法
	public interface OnConfirmButtonClickListener {
		public void OnConfirmButtonClick();
	}

}
