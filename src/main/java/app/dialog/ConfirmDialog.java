/*
 * A cancelable single-button notice dialog whose title, message and button text are read from
 * public fields when it is created. If the dialog has already been created, setMessage also
 * updates the view directly, so the message can change while the dialog is showing.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.brivatia.pgymanager.R;

public class ConfirmDialog extends Dialog{

    public String title;
    public String message;
    public String buttonText;
    public TextView messageView;
    public TextView titleView;
    public TextView buttonView;

    public ConfirmDialog(Context context){
        super(context, R.style.CustomWindow);
    }


    /**
     * Returns this for chaining; before onCreate it only stores the text.
     */
    public ConfirmDialog setMessage(String message) {
        this.message = message;
        if (messageView != null) {
            messageView.setText(message);
        }
        return this;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        titleView = findViewById(R.id.title);
        messageView = findViewById(R.id.message);
        buttonView = findViewById(R.id.confirm);
        // An empty or null string keeps whatever text the layout defines.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
        }
        if (!TextUtils.isEmpty(buttonText)) {
            buttonView.setText(buttonText);
        }
        // The button only closes the dialog and reports no result.
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }


    public interface ConfirmCallback {
    }

}
