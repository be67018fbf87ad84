/*
 * Lets the user add a router either by LAN discovery or by typing a code, and returns the outcome
 * to the caller. The LAN button queues a 6-second timeout message on timeoutHandler and shows
 * SearchRoutingDialog. Sticks found by the dialog come back through finishWithSticks as a
 * RESULT_OK intent. The code button launches AddRoutingByCodeActivity with request code 1, and a
 * RESULT_OK answer from that screen finishes this one as well.
 */
package com.brivatia.pgymanager.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.base.BaseActivity;
import com.brivatia.pgymanager.stick.Stick;

import com.brivatia.pgymanager.dialog.SearchRoutingDialog;

/**
 * Offers two ways to add a router: LAN discovery through SearchRoutingDialog, or typing a code in
 * AddRoutingByCodeActivity.
 */
public class AddNewRoutingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Kept so the timeout handler can reach the dialog; it stays null until the LAN button is
     * first pressed, which the handler checks before using it.
     */
    public SearchRoutingDialog discoverDialog;

    private void finishWithSticks(Stick[] sticks) {
        // The caller reads the discovered array under the extra key stick_data; after finish, the
        // same bottom-out animation as the cancel button plays.
        Intent intent = new Intent();
        intent.putExtra("stick_data", sticks);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(0, R.anim.activity_close_bottom_out);
    }

    public final void initViews() {
        findViewById(R.id.btn_lan_routing).setOnClickListener(this);
        findViewById(R.id.btn_code_routing).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the one used to launch AddRoutingByCodeActivity, which sets
        // RESULT_OK only after a code passes its checks; no data from that screen is forwarded.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_code_routing) {
            startActivityForResult(new Intent(this, AddRoutingByCodeActivity.class), 1);
            overridePendingTransition(R.anim.activity_open_bottom_in, 0);
            return;
        }
        if (id == R.id.btn_lan_routing) {
            // Queued before the dialog is built, so message 0 reaches timeoutHandler 6000 ms later
            // even if the dialog is still searching.
            this.timeoutHandler.sendEmptyMessageDelayed(0, 6000L);
            // A discovery result closes this activity with the sticks; the dialog's cancel button
            // closes it without a result.
            this.discoverDialog = new SearchRoutingDialog(view.getContext(), this.timeoutHandler).setSearchRoutingListener((sticks) -> AddNewRoutingActivity.this.finishWithSticks(sticks)).setCancelButton(this::finish);
            this.discoverDialog.show();
        } else if (id == R.id.btn_cancel) {
            finish();
            overridePendingTransition(0, R.anim.activity_close_bottom_out);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_routing);
        initViews();
    }

    // Marks the discover dialog as timed out when the LAN search takes too long
    @SuppressLint("HandlerLeak")
    public Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what 0 is acted on, the value the LAN button sends.
            if (msg.what == 0) {
                Log.e("tester", "搜索局域网内路由超时");
                if (AddNewRoutingActivity.this.discoverDialog != null) {
                    AddNewRoutingActivity.this.discoverDialog.setLayout(true);
                }
            }
        }
    };
}
