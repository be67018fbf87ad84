/*
 * A one-button dialog showing a title, a message and a confirm button, all taken from string
 * resource ids. The constructor stores the ids and onCreate inflates the layout, then calls
 * initView to apply them and wire the button. A click is passed to the listener set through
 * setOnConfirmDialogClickListener. Nothing here dismisses the dialog, so the listener or the
 * caller has to close it.
 */
package com.brivatia.pgymanager.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivatia.pgymanager.R;

/**
 * Description 标题，消息，确认按钮
 **/
public class ConfirmDialog extends Dialog {

    private static int mTheme = R.style.CustomDialog;
    private TextView tv_confirm_title;
    private TextView tv_confirm_message;
    private Button btn_confirm_ok;
    private int title;
    private int message;
    private int btnText;

    public ConfirmDialog(@NonNull Context context, int title, int message, int btnText) {
        super(context, mTheme);
        this.title = title;
        this.message = message;
        this.btnText = btnText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm);
        initView();
    }

    private void initView() {
        tv_confirm_title = findViewById(R.id.tv_confirm_title);
        tv_confirm_title.setText(title);

        tv_confirm_message = findViewById(R.id.tv_confirm_message);
        tv_confirm_message.setText(message);

        btn_confirm_ok = findViewById(R.id.btn_confirm_ok);
        btn_confirm_ok.setText(btnText);
        btn_confirm_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a click does nothing and the dialog stays open.
                if (mListener != null)
                    mListener.OnConfirmButtonClick();
            }
        });
    }

    public interface OnConfirmDialogClickListener {
        void OnConfirmButtonClick();
    }

    private OnConfirmDialogClickListener mListener;

    public void setOnConfirmDialogClickListener(OnConfirmDialogClickListener mListener) {
        this.mListener = mListener;
    }

}
