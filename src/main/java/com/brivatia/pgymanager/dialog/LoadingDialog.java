/*
 * Shows a modal loading dialog with optional tip text and an optional auto-close timeout. The
 * timeout set beforehand becomes a delayed handler message when the dialog shows; if it arrives
 * while the dialog is still visible, the timeout listener runs and the dialog dismisses itself.
 * dismissLoadingDialog removes the pending message and the listener first, so a manual close does
 * not trigger the callback.
 */
package com.brivatia.pgymanager.dialog;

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

/**
 * 自定义加载页面
 * 可设置超时时间
 */
public class LoadingDialog extends Dialog implements DialogInterface.OnShowListener {

    private static final String TAG = LoadingDialog.class.getSimpleName();
    private static final int TIME_OUT_MSG = 1;

    private View mView;
    private TextView mMessage;
    private OnTimeoutListener mOnTimeoutListener;
    /**
     * 单位毫秒
     */
    private int timeOut;
    /**
     * The no-argument Handler binds to the looper of the constructing thread; the isShowing check
     * ignores a timeout message that arrives after the dialog has closed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == TIME_OUT_MSG && isShowing()) {
                if (mOnTimeoutListener != null) {
                    mOnTimeoutListener.onTimeOut();
                }

                dismiss();
            }
        }
    };

    private LoadingDialog(Context context, int theme) {
        super(context, theme);

        mView = LayoutInflater.from(context).inflate(R.layout.dialog_loading_view, null);
        mMessage = (TextView) mView.findViewById(R.id.tipTextView);
        // -1 means no timeout, so onShow schedules nothing; a value of 0 would schedule the close
        // for the next loop pass.
        timeOut = -1;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        if (timeOut != -1 && mHandler != null) {
            Log.i(TAG, "mHandler " + timeOut);
            // The timer starts at each show, so setTimeOut must come before show. For example,
            // setTimeOut(15000) then show() dismisses after 15 s unless the dialog is closed
            // first.
            // A timeout left from an earlier showing closed by plain dismiss() is dropped first.
            mHandler.removeMessages(TIME_OUT_MSG);
            mHandler.sendEmptyMessageDelayed(TIME_OUT_MSG, timeOut);
        }
    }

    public LoadingDialog(Context context) {
        this(context, R.style.CustomDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(mView);
        // Back key and outside touches cannot close it, so it stays until code closes it or the
        // timeout fires.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // Registering itself as the show listener is what starts the timeout timer.
        setOnShowListener(this);
    }

    public void setTips(CharSequence tips) {
        if (mMessage != null) {
            mMessage.setText(tips);
        }
    }

    public void setTips(int tips) {
        if (mMessage != null) {
            mMessage.setText(tips);
        }
    }

    /**
     * 设置超时时间，到达超时时间后执行OnTimeoutListener的回调
     *
     * @param timeOutMs 超时时间，单位毫秒
     */
    public void setTimeOut(int timeOutMs) {
        timeOut = timeOutMs;
    }

    public void setOnTimeoutListener(OnTimeoutListener mOnTimeoutListener) {
        this.mOnTimeoutListener = mOnTimeoutListener;
    }

    /**
     * 手动结束弹框
     */
    public void dismissLoadingDialog() {
        if (mHandler != null) {
            mHandler.removeMessages(TIME_OUT_MSG);
            // The listener stays null for later showings, so a reused dialog needs
            // setOnTimeoutListener called again.
            mOnTimeoutListener = null;
        }
        dismiss();
    }

    public interface OnTimeoutListener {
        void onTimeOut();
    }
}
