/*
 * A dialog with a title, two text links and positive and negative buttons, with every click routed
 * through one onClick switch. The views are inflated in the constructor, so callers can set text
 * on the public view fields and attach listeners through the chained setters before calling show.
 * When no listener is set, the two text links fall back to opening a fixed web address through
 * DeviceUtil. The two buttons call their listener, if any, and then cancel the dialog.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivatia.pgymanager.R;

import app.util.DeviceUtil;

public class ButtonDialog extends Dialog implements View.OnClickListener {
    public TextView titleView;
    public TextView primaryView;
    public TextView secondaryView;
    public Button positiveButton;
    public Button negativeButton;
    public View contentView;
    public Context context;

    public OnClickListener positiveListener;
    public OnClickListener negativeListener;
    public PrimaryListener primaryListener;
    public SecondaryListener secondaryListener;

    public ButtonDialog(Context context) {
        super(context, R.style.CustomWindow);
        this.context = context;
        initViews();
    }

    /**
     * Runs from the constructor rather than onCreate, so the view fields are set as soon as the
     * dialog is constructed; onCreate only attaches the contentView that is already built.
     */
    public final void initViews() {
        contentView = LayoutInflater.from(context).inflate(
                R.layout.dialog_button_function, null);

        titleView = contentView.findViewById(R.id.dialog_title);
        primaryView = contentView.findViewById(R.id.primary);
        secondaryView = contentView.findViewById(R.id.secondary);

        positiveButton = contentView.findViewById(R.id.positive);
        negativeButton = contentView.findViewById(R.id.negative);

        primaryView.setOnClickListener(this);
        secondaryView.setOnClickListener(this);
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
    }

    /**
     * Returns this so the setters can be chained, e.g. new
     * ButtonDialog(ctx).setPositiveListener(a).setNegativeListener(b).show().
     */
    public ButtonDialog setPositiveListener(OnClickListener listener) {
        this.positiveListener = listener;
        return this;
    }

    public ButtonDialog setNegativeListener(OnClickListener listener) {
        this.negativeListener = listener;
        return this;
    }

    public ButtonDialog setPrimaryListener(PrimaryListener listener) {
        this.primaryListener = listener;
        return this;
    }

    public ButtonDialog setSecondaryListener(SecondaryListener listener) {
        this.secondaryListener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.primary:
                if (primaryListener != null) {
                    primaryListener.onPrimaryClick();
                } else {
                    String url = "https://link.vendor.example/dIXJJr";
                    DeviceUtil.tryOpenUrl(url, context);
                }
                break;
            case R.id.secondary:
                if (secondaryListener != null) {
                    secondaryListener.onSecondaryClick();
                } else {
                    String url = "https://link.vendor.example/WZZHbq";
                    DeviceUtil.tryOpenUrl(url, context);
                }
                break;
            case R.id.positive:
                if (positiveListener != null) {
                    // The listener receives this dialog and the standard BUTTON_POSITIVE constant,
                    // the same arguments a platform AlertDialog button passes.
                    positiveListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
                }
                // Uses cancel rather than dismiss, so a cancel listener registered on the dialog
                // also fires after either button.
                cancel();
                break;
            case R.id.negative:
                if (negativeListener != null) {
                    negativeListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
                }
                cancel();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(contentView);
        // Back presses cannot close the dialog; only the positive and negative buttons do.
        setCancelable(false);
    }

    public interface PrimaryListener {
        void onPrimaryClick();
    }

    public interface SecondaryListener {
        void onSecondaryClick();
    }
}
