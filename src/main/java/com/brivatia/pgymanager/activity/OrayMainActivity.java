/*
 * Hosts three tabs (net group, router list and mine) in the fl_content container, driven by a
 * bottom navigation bar. Each tab uses the single instance returned by its fragment's getInstance.
 * switchContent adds a fragment the first time it is shown and afterwards only hides and shows, so
 * every visited tab stays attached, and currentFragment tracks the visible one. onNewIntent lets
 * other screens jump to a tab through an int extra. The activity also offers a dimming overlay
 * that callers add to and remove from the root view, and it needs two back presses within one
 * second to exit.
 */
package com.brivatia.pgymanager.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.base.BaseActivity;
import com.brivatia.pgymanager.fragment.MineFragment;
import com.brivatia.pgymanager.fragment.OrayNetGroupFragment;
import com.brivatia.pgymanager.fragment.RouterListFragment;
import com.brivatia.pgymanager.util.Constant;
import com.brivatia.pgymanager.view.BottomNavigation;

public class OrayMainActivity extends BaseActivity {
    public BottomNavigation bottomNavigatyion;
    private Fragment currentFragment;
    private ImageView iv_shop;
    private View mPopView;
    /**
     * Time of the last back press that showed the exit tip; it starts at 0, so the first press
     * always shows the tip.
     */
    private long pretime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContent(R.layout.activity_oray_main);
        initView();
        setListener();
        init();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A missing extra reads as 0 and leaves the current tab alone; INTENT_TO_ORAY_ROUTER_LIST
        // selects the router list, INTENT_TO_ORAY_NETWORK selects the net group and refreshes it;
        // other values are ignored.
        int position = intent.getIntExtra(Constant.INTENT_TO_FRAGMENT, 0);
        if (position != 0) {
            switch (position) {
                case Constant.INTENT_TO_ORAY_ROUTER_LIST:
                    bottomNavigatyion.check(R.id.bnb_routerlist);
                    break;
                case Constant.INTENT_TO_ORAY_NETWORK:
                    bottomNavigatyion.check(R.id.bnb_netgroup);
                    // switchContent reuses the existing fragment instead of recreating it, so
                    // without this call the net group would keep showing what it last loaded.
                    OrayNetGroupFragment.getInstance().onRefresh();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initView() {
        // Semi-transparent overlay added on top of the root view
        mPopView = new View(context);
        // ARGB colour: alpha 0x33 is 51 of 255, about 20% opaque black.
        mPopView.setBackgroundColor(Color.parseColor("#33000000"));
        iv_shop = findViewById(R.id.iv_shop);
        bottomNavigatyion = findViewById(R.id.bottomNavigatyion);
        Fragment fragment = OrayNetGroupFragment.getInstance();
        // The net group tab is attached here directly. When init later checks the same tab,
        // switchContent ignores a switch to the fragment already current, so no second add
        // happens.
        switchContent(fragment, "netgroup");
    }

    public void showcheckRouterListView() {
        // ViewGroup throws IllegalStateException when adding a view that already has a parent, so
        // each call must be paired with hideUnClickableLayout before the next one.
        rootView.addView(mPopView);
    }

    public void hideUnClickableLayout() {
        // Removing the overlay when it is not attached does nothing.
        rootView.removeView(mPopView);
    }

    private void init() {
        bottomNavigatyion.check(R.id.bnb_netgroup);
    }

    private void setListener() {
        iv_shop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OrayMainActivity.this, WebViewActivity.class);
                // The title goes in as an int string-resource id, not as text.
                intent.putExtra("intent_webview_title", R.string.weidian);
                intent.putExtra("intent_webview_url",
                        "https://weidian.com/item_classes.html?userid=000000000&c=63564889&des=shop");
                startActivity(intent);
            }
        });
        bottomNavigatyion.setOnCheckChangedListener(new BottomNavigation.OnCheckChangedListener() {
            @Override
            public void onCheckChangedListener(int checkedid) {
                Fragment fragment = null;
                switch (checkedid) {
                    case R.id.bnb_netgroup:
                        fragment = OrayNetGroupFragment.getInstance();
                        switchContent(fragment, "netgroup");
                        break;
                    case R.id.bnb_routerlist:
                        fragment = RouterListFragment.getInstance();
                        switchContent(fragment, "routerlist");
                        break;
                    case R.id.bnb_mine:
                        fragment = MineFragment.getInstance();
                        switchContent(fragment, "mine");
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        long curTime = System.currentTimeMillis();
        // Worked example: a press at t shows the tip; a second press at t+800 ms exits, while one
        // at t+1500 ms shows the tip again and restarts the window from there.
        if ((curTime - pretime) > 1000) {
            Toast.makeText(context, getResources().getString(R.string.exit_tip), Toast.LENGTH_SHORT)
                    .show();
            pretime = curTime;
        } else {
            exit();
        }
    }

    public void switchContent(Fragment to, String tag) {
        // Flushing earlier commits first makes isAdded below reflect them, so two quick switches
        // cannot add the same fragment twice.
        getSupportFragmentManager().executePendingTransactions();
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        // First call: there is nothing to hide, so the fragment is only added and recorded as
        // current.
        if (currentFragment == null) {
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .add(R.id.fl_content, to, tag)
                    .commitAllowingStateLoss();
            currentFragment = to;
            return;
        }
        // Choosing the tab that is already visible is a no-op.
        if (currentFragment != to) {
            // Fragments that were hidden stay added, so later visits only show them again and keep
            // their view state.
            if (!to.isAdded()) {
                transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                        .hide(currentFragment)
                        .add(R.id.fl_content, to ,tag)
                        .commitAllowingStateLoss();
            } else {
                transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                        .hide(currentFragment)
                        .show(to)
                        .commitAllowingStateLoss();
            }
            // Recording the target keeps the next switch hiding the fragment that is actually
            // visible.
            currentFragment = to;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
