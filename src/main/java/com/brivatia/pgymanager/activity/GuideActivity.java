/*
 * Shows a three-page image introduction in a swipeable pager with a dot indicator, then opens
 * LoginActivity. initPages stores first_login as false and inflates one page per drawable. It
 * attaches each page's skip view, plus the last page's start circle, to this activity's click
 * handler, and builds one dot per page. Any click routed to onClick opens login and finishes this
 * screen. PageChangeListener keeps the dots in step with the selected page and hides them on the
 * last page.
 */
package com.brivatia.pgymanager.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.brivatia.pgymanager.base.BaseActivity;
import com.brivatia.pgymanager.view.SlideViewPager;
import com.zhouyou.http.R;

import java.util.ArrayList;
import java.util.List;

import adapter.GuidePagerAdapter;
import app.util.DeviceUtil;
import com.brivatia.pgymanager.util.SPUtils;
import app.util.StatusBarUtils;

public class GuideActivity extends BaseActivity implements View.OnClickListener {
    public List<View> pageViews;
    public LinearLayout indicatorLayout;
    public final PageChangeListener pageChangeListener = new PageChangeListener();

    public final void initPages() {
        // Stored as false as soon as the guide is built, before the user finishes or skips it.
        SPUtils.putBoolean("first_login", false, this);
        pageViews = new ArrayList<>();
        LayoutInflater inflater = LayoutInflater.from(this);
        int[] pageIds = new int[]{R.drawable.guide_image1, R.drawable.guide_image2, R.drawable.guide_image3};
        int i = 0;
        while (i < pageIds.length) {
            View pageView = inflater.inflate(R.layout.pager_layout, null);
            ((ImageView) pageView.findViewById(R.id.pager_img)).setImageResource(pageIds[i]);
            View skipView = pageView.findViewById(R.id.pager_skip);
            // The null checks let a page layout without these views be inflated without a crash.
            if (skipView != null) {
                skipView.setOnClickListener(this);
            }
            // Only the last page shows the start button.
            if (i == pageIds.length - 1) {
                View startCircle = pageView.findViewById(R.id.pager_skip_circle);
                if (startCircle != null) {
                    startCircle.setVisibility(View.VISIBLE);
                    startCircle.setOnClickListener(this);
                }
            }
            pageViews.add(pageView);
            i++;
        }
        SlideViewPager vp = findViewById(R.id.guide_viewpager);
        indicatorLayout = findViewById(R.id.indicator_layout);
        GuidePagerAdapter adapter = new GuidePagerAdapter(pageViews);
        vp.setAdapter(adapter);
        vp.setOnPageChangeListener(pageChangeListener);
        // Reuses i; there is one dot per page, and onPageSelected relies on that when it indexes
        // the indicator's children.
        for (i = 0; i < pageViews.size(); i++) {
            ImageView dot = new ImageView(this);
            dot.setImageDrawable(getResources().getDrawable(R.drawable.dot_bg));
            // Only the middle dot, index 1, gets 12dp of horizontal padding, which spaces the
            // three dots apart.
            if (i == 1) {
                dot.setPadding(DeviceUtil.dpToPx(12, this), 0, DeviceUtil.dpToPx(12, this), 0);
            }
            // The enabled state marks the current page; the first dot starts enabled because the
            // pager opens on page 0.
            dot.setEnabled(i == 0);
            indicatorLayout.addView(dot);
        }
    }

    public final void goToLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.makeStatusBarTransparent(this);
        setContentView(R.layout.activity_guide);
        initPages();
    }

    @Override
    public void onClick(View v) {
        goToLogin();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Registered in initPages; only onPageSelected does any work.
     */
    public class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // The indicator is hidden on the last page.
            if (position == GuideActivity.this.pageViews.size() - 1) {
                GuideActivity.this.indicatorLayout.setVisibility(View.GONE);
            } else {
                GuideActivity.this.indicatorLayout.setVisibility(View.VISIBLE);
            }
            // Exactly one dot stays enabled: the one whose index equals position.
            for (int i = 0; i < GuideActivity.this.pageViews.size(); i++) {
                GuideActivity.this.indicatorLayout.getChildAt(i).setEnabled(position == i);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
