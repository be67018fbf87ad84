/*
 * A themed two-message dialog that shows two string resources, a confirm button and a cancel
 * button. The constructor only stores resource ids. onCreate inflates the layout and applies them,
 * so the texts reach the views only once the dialog is created. Cancel dismisses the dialog.
 * Confirm only forwards to the listener given through setOnConfirmButtonClickListener, which must
 * be set before the button can be clicked.
 */
package com.brivatia.pgymanager.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivatia.pgymanager.R;

/**
 * Description 自定义Dialog，显示两段消息
 **/
public class BigCustomDialog extends Dialog {

    private static int mTheme = R.style.CustomDialog;
    private Context context;
    private TextView tv_dialog_message1;
    private TextView tv_dialog_message2;
    private Button btn_confirm;
    private Button btn_cancel;

    /**
     * These four ints go to TextView.setText(int) and Button.setText(int), so each must be a
     * string resource id, not a literal number.
     */
    private int message1;
    private int message2;
    private int confirmtext;
    private int canceltext;

    public BigCustomDialog(Context context, int message1, int message2, int confirmtext, int canceltext) {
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
        tv_dialog_message1.setText(message1);

        tv_dialog_message2 = findViewById(R.id.tv_dialog_message2);
        tv_dialog_message2.setText(message2);
        // Forces the second message visible, whatever visibility the layout gives it.
        tv_dialog_message2.setVisibility(View.VISIBLE);

        btn_confirm = findViewById(R.id.btn_custom_confirm);
        btn_confirm.setText(confirmtext);

        btn_cancel = findViewById(R.id.btn_custom_cancel);
        btn_cancel.setText(canceltext);

        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm does not dismiss here; the listener decides whether to close the dialog.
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

    public interface OnConfirmButtonClickListener {
        void OnConfirmButtonClick();
    }

    private BigCustomDialog.OnConfirmButtonClickListener onConfirmButtonClickListener;

    public void setOnConfirmButtonClickListener(BigCustomDialog.OnConfirmButtonClickListener onConfirmButtonClickListener) {
        this.onConfirmButtonClickListener = onConfirmButtonClickListener;
    }

}
