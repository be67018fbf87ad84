/*
 * A confirm/cancel dialog with a text input under a title. The title text comes from a string
 * resource or a plain string. onCreate binds the views, putting strMsg in the title and wiring
 * cancel to dismiss and confirm to the registered listener. setText can fill the input before the
 * dialog is shown by forcing creation first. getInputText reads whatever the input then holds.
 */
package com.brivatia.pgymanager.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brivatia.pgymanager.R;

/**
 * Description 自定义Dialog，可以传递字符串
 **/
public class EditTextCustomDialog extends Dialog {

    private static int mTheme = R.style.CustomDialog;
    private Context context;
    private EditText et_input;
    private TextView tv_dialog_title;
    private Button btn_confirm;
    private Button btn_cancel;

    private int title;
    private int confirmtext;
    private int canceltext;
    private String strMsg;

    /**
     * The int here is the title's string resource, resolved into strMsg at once, so the id must be
     * valid at construction.
     */
    public EditTextCustomDialog(Context context, int message, int confirmtext, int canceltext) {
        super(context, mTheme);
        this.context = context;
        this.title = message;
        this.strMsg = context.getResources().getString(message);
        this.confirmtext = confirmtext;
        this.canceltext = canceltext;
    }

    /**
     * A string title is used as given.
     */
    public EditTextCustomDialog(Context context, String message, int confirmtext, int canceltext) {
        super(context, mTheme);
        this.context = context;
        this.strMsg = message;
        this.confirmtext = confirmtext;
        this.canceltext = canceltext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_custom_edittext);

        et_input = findViewById(R.id.et_dialog_input);

        tv_dialog_title = findViewById(R.id.tv_dialog_title);
        tv_dialog_title.setText(strMsg);

        btn_confirm = findViewById(R.id.btn_custom_confirm);
        btn_confirm.setText(confirmtext);

        btn_cancel = findViewById(R.id.btn_custom_cancel);
        btn_cancel.setText(canceltext);

        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm leaves the dialog open; the listener usually reads getInputText() and
                // then dismisses.
                onConfirmButtonClickListener.OnConfirmButtonClick();
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setText(String str) {
        // Before show() the views are not made yet: create() runs onCreate once.
        create();
        et_input.setText(str);
    }

    public interface OnConfirmButtonClickListener {
        void OnConfirmButtonClick();
    }

    private EditTextCustomDialog.OnConfirmButtonClickListener onConfirmButtonClickListener;

    public void setOnConfirmButtonClickListener(EditTextCustomDialog.OnConfirmButtonClickListener onConfirmButtonClickListener) {
        this.onConfirmButtonClickListener = onConfirmButtonClickListener;
    }

    /**
     * et_input is assigned only in onCreate, so call this after show() or setText(); the text is
     * read at the moment of the call.
     */
    public String getInputText() {
        return et_input.getText().toString();
    }

}
