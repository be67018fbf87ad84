/*
 * A cancelable two-button dialog that reports which button was tapped to an optional
 * ActionListener and then closes itself. The callback always runs before dismiss, so the listener
 * still sees the dialog showing.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.brivatia.pgymanager.R;

public class ActionDialog extends Dialog {

    /**
     * Optional; if it is left null, both buttons only dismiss the dialog.
     */
    public ActionListener listener;

    public ActionDialog(Context context) {
        super(context, R.style.CustomWindow);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_action);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // Tapping outside or pressing back also closes the dialog, but without calling onCancel;
        // only this button reports a cancel.
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel(ActionDialog.this);
                }
                ActionDialog.this.dismiss();
            }
        });
        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirm(ActionDialog.this);
                }
                ActionDialog.this.dismiss();
            }
        });
    }

    /**
     * Can be called before or after show, because each click reads the field at the moment it
     * happens.
     */
    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    public interface ActionListener {

        void onConfirm(ActionDialog actionDialog);

        void onCancel(ActionDialog actionDialog);
    }
}
