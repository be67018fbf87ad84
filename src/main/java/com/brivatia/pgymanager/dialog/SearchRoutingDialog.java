/*
 * Shows a radar search panel while StickManager discovers devices for "pgy", then either passes
 * the found Stick array to the search listener or switches to a not-found panel. Discovery starts
 * in initView, which onCreate calls, so the first show starts the search. Each discovery result
 * and each button press removes any what-0 message pending on the Handler the caller passed in.
 */
package com.brivatia.pgymanager.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.jni.StickManager;
import com.brivatia.pgymanager.stick.Stick;
import com.brivatia.pgymanager.view.RadarView;

public class SearchRoutingDialog extends Dialog implements View.OnClickListener {

    private LinearLayout mLlSearch;
    private LinearLayout mLlNoFind;
    private RadarView mRadarView;
    private OnCancelListener mCancelListener;
    private OnSearchRoutingListener mSearchListener;
    /**
     * Belongs to the caller; this dialog only removes its what-0 messages and never posts to it.
     */
    private Handler mHandler;

    public interface OnCancelListener {
        void cancel();
    }

    public interface OnSearchRoutingListener {

        void search(Stick[] stickInfo);
    }

    public SearchRoutingDialog(Context context, Handler mHandler) {
        super(context, R.style.CustomDialog);
        this.mHandler = mHandler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_search_routing);
        setCanceledOnTouchOutside(false);
        setCancelable(true);
        initView();
    }

    private void initView() {
        mRadarView = findViewById(R.id.radarView);
        mLlSearch = findViewById(R.id.ll_search);
        mLlNoFind = findViewById(R.id.ll_no_found_routing);
        setLayout(false);
        initListener();

        StickManager.getInstance().discoverKvm("pgy");
        // isShowing filters out results arriving after the user closed the dialog, which are only
        // logged; with devices found the dialog cancels itself before passing the array on, and a
        // null or empty array shows the not-found panel.
        StickManager.getInstance().setOnStickDiscoverListener((stickInfo, error) -> {
            removeMsg();
            if (isShowing()) {
                if (stickInfo != null && stickInfo.length > 0) {
                    cancel();
                    if (mSearchListener != null) {
                        mSearchListener.search(stickInfo);
                    }
                } else {
                    Log.e("jdoe", "搜索不到局域网内路由");
                    setLayout(true);
                }
            } else {
                Log.e("jdoe", "取消搜索");
            }

        });
    }

    private void initListener() {
        findViewById(R.id.btn_close).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    //切换搜索中页面与未搜索到数据的页面
    public void setLayout(boolean isHideSearch) {
        // false shows the search panel and starts the radar; true stops it and shows the not-found
        // panel, so only one panel is visible at a time.
        if (isHideSearch) {
            mRadarView.stopScan();
            mLlSearch.setVisibility(View.GONE);
            mLlNoFind.setVisibility(View.VISIBLE);
        } else {
            mRadarView.startScan();
            mLlSearch.setVisibility(View.VISIBLE);
            mLlNoFind.setVisibility(View.GONE);
        }

    }

    private void removeMsg() {
        if (mHandler != null) {
            mHandler.removeMessages(0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                if(mCancelListener!=null){
                    mCancelListener.cancel();
                }
                // Only the close button stops the radar here; the cancel button relies on
                // closeDialog alone.
                mRadarView.stopScan();
                closeDialog();
                break;
            case R.id.btn_cancel:
                if(mCancelListener!=null){
                    mCancelListener.cancel();
                }
                closeDialog();
                break;
        }
    }

    private void closeDialog() {
        // Clearing the message before cancel keeps the caller's pending message from firing after
        // a user close.
        removeMsg();
        cancel();
    }

    /**
     * Both setters return this so they chain after the constructor, before show.
     */
    public SearchRoutingDialog setCancelButton(OnCancelListener cancelListener) {
        mCancelListener = cancelListener;
        return this;
    }

    public SearchRoutingDialog setSearchRoutingListener(OnSearchRoutingListener searchListener) {
        mSearchListener = searchListener;
        return this;
    }

}
