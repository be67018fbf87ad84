/*
 * A non-cancelable loading indicator that can close itself after a timeout. setTimeout stores a
 * delay in milliseconds. When the dialog is shown, onShow posts message 1 to the handler with that
 * delay. If the dialog is still showing when the message arrives, the listener's onTimeout runs
 * and the dialog dismisses. dismissLoading and detaching from the window both remove the pending
 * message, so an early close cancels the timeout.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brivatia.pgymanager.R;

import app.util.LogUtils;

public class LoadingDialog extends Dialog implements DialogInterface.OnShowListener{

    //tag
    public static final String TAG = "LoadingDialog";

    //视图
    public TextView messageView;

    //布局内容view
    public View contentView;

    //超时监听listener
    public LoadingListener listener;

    //消失倒计时，默认-1，设置方法setTimeout
    public int timeout;

    //控制倒计时的handler
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        // The Handler is built without a Looper, so messages run on the Looper of the thread that
        // created the dialog; the isShowing check ignores a timeout that arrives after the dialog
        // has closed.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (isShowing()) {
                    if (listener != null) {
                        listener.onTimeout();
                    }
                    // A failed dismiss is only logged, so the timeout path does not throw.
                    try {
                        dismiss();
                    } catch (Exception e) {
                        LogUtils.logErrorTagged(TAG, "dissmiss loading error");
                    }
                }
            }
        }
    };

    public LoadingDialog(Context context) {
        this(context, R.style.LoadingDialogTransparent);
    }

    public LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
        // 获取Dialog布局
        contentView = LayoutInflater.from(context).inflate(
                R.layout.loading_dialog, null);

        //文字
        messageView = contentView.findViewById(R.id.loading_message);
        //初始默认-1，自行设置倒计时
        timeout = -1;
    }

    public void dismissLoading() {
        if (handler != null) {
            handler.removeMessages(1);
            listener = null;
        }
        try {
            dismiss();
        } catch (Exception e) {
            LogUtils.logErrorTagged(TAG, "dismissloadingdialog error");
        }

    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setListener(LoadingListener listener) {
        this.listener = listener;
    }

    /**
     * Takes a string resource id, not literal text.
     */
    public void setMessage(int string) {
        if (messageView != null) {
            messageView.setText(string);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(contentView);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setOnShowListener(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (handler != null) {
            handler.removeMessages(1);
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // The constructor sets -1 as the default, and it means no automatic close; for example,
        // after setTimeout(10000) the dialog closes ten seconds after it is shown.
        if (timeout == -1) {
            return;
        }
        if (handler != null) {
            Log.i(TAG, "mHandler " + timeout);
            handler.sendEmptyMessageDelayed(1, timeout);
        }
    }

    public interface LoadingListener {
        //超时功能
        void onTimeout();
    }
}
