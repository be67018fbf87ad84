/*
 * Startup splash screen that first records an allowed deep link, then follows the stored
 * policy-consent and first-login flags to one of three paths: the guide, a startup ad, or a short
 * delay. Every path ends in proceedToLogin, which can be triggered by handler message 2 (a
 * fallback delay), by the countdown finishing, by the skip button, by an image load failure, or by
 * a request or parse failure. When the ad image is ready, loadAdImage removes the pending fallback
 * message, so the 3-second countdown takes over. The static landingPageOpened flag blocks login
 * navigation while an external landing page is open, and onResume clears it and moves on.
 */
package com.brivatia.pgymanager.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivatia.pgymanager.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.brivatia.common.utils.StatusBarUtil;
import com.brivatia.pgymanager.application.PgymanagerApplication;
import com.brivatia.pgymanager.base.BaseActivity;
import com.brivatia.pgymanager.bean.StartupAdInfo;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import quicklogin.QuickLoginManager;

import app.util.DeviceUtil;
import app.util.WebPackageManager;
import app.util.UserApi;
import com.brivatia.pgymanager.util.SPUtils;
import app.util.LogUtils;
import app.util.StatusBarUtils;
import app.util.RxUtils;
import io.reactivex.disposables.Disposable;

/**
 * 启动广告页：请求并展示启动广告，倒计时结束或跳过后进入登录页
 */
public class AdActivity extends BaseActivity {

    private static final String TAG = "AdActivity";
    /**
     * Hosts that handleDeepLink accepts for the pgyvpnclient scheme; the set holds one entry and
     * cannot be modified.
     */
    public static final Set<String> ALLOWED_DEEP_LINK_HOSTS =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("bindRouter")));

    // 静态标记：用户点击广告跳转到外部落地页
    public static boolean landingPageOpened = false;

    // UI 组件
    public TextView skipButton;
    public FrameLayout adContainer;
    public ImageView adImage;
    public TextView detailButton;

    // 数据与网络
    public Disposable startupAdDisposable;
    /**
     * Set only when a parsed response carries an image URL; openLanding reads its landing URL.
     */
    public StartupAdInfo currentAdInfo;
    /**
     * Main-looper handler whose only message type, 2, means go to login; it is posted as a
     * fallback delay and removed once the image starts loading or navigation happens.
     */
    public Handler mHandler;
    /**
     * Created at the end of initViews and started only from the image-ready callback.
     */
    public CountDownTimer countDownTimer;

    // ====================================================================
    // 生命周期方法
    // ====================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The deep link is read before anything else, so pendingJumpPage is set even if this
        // instance is then finished as a duplicate launch.
        handleDeepLink(getIntent());
        StatusBarUtils.setStatusBarColor(this, 0);
        StatusBarUtil.setDarkMode(this);
        finishIfDuplicateLaunch();
        setContentView(R.layout.activity_ad);
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the countdown, the queued fallback message and the ad request, so none of them can
        // navigate after destruction.
        cancelTimer();
        if (mHandler != null) {
            mHandler.removeMessages(2);
        }
        RxUtils.disposeAll(startupAdDisposable);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused instance records the deep link of each new intent as well.
        handleDeepLink(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before calling proceedToLogin, because proceedToLogin returns early
        // while it is true.
        if (landingPageOpened) {
            landingPageOpened = false;
            proceedToLogin();
        }
    }

    // ====================================================================
    // 初始化相关
    // ====================================================================

    /**
     * 创建跳过按钮的倒计时
     */
    public final void createCountDownTimer() {
        // Runs 3000 ms in total with a tick every 1000 ms.
        countDownTimer = new CountDownTimer(3000, 1000) {
            @Override
            @SuppressLint("SetTextI18n")
            public void onTick(long millisUntilFinished) {
                // Integer division plus one rounds up, so 2995 ms shows 3, 1995 ms shows 2 and 995
                // ms shows 1; the label never reads 0 while time remains.
                int seconds = (int) (millisUntilFinished / 1000) + 1;
                skipButton.setText(MessageFormat.format("{0}{1}",
                        getString(R.string.skip),
                        String.valueOf(seconds)
                ));
            }

            @Override
            public void onFinish() {
                // Navigates first, then hides the button on the screen that is finishing.
                proceedToLogin();
                skipButton.setVisibility(View.INVISIBLE);
            }
        };
    }

    /**
     * 初始化UI组件并根据政策授权状态决定后续流程
     */
    @SuppressLint("HandlerLeak")
    public final void initViews() {
        skipButton = findViewById(R.id.tv_ad_skip);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) skipButton.getLayoutParams();
        // Moves the skip button below the status bar, whose color was set to 0 in onCreate.
        layoutParams.topMargin = StatusBarUtil.getStatusBarHeight(this);
        skipButton.setLayoutParams(layoutParams);
        skipButton.requestLayout();
        adContainer = findViewById(com.mobile.auth.R.id.container);
        adImage = findViewById(R.id.iv_ad_image);
        detailButton = findViewById(R.id.tv_ad_detail);

        skipButton.setOnClickListener(this::onSkipClick);
        adImage.setOnClickListener(this::onImageClick);
        detailButton.setOnClickListener(this::onDetailClick);

        // Bound to the main looper, so the delayed navigation runs on the UI thread.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 2) {
                    proceedToLogin();
                }
            }
        };

        // Only with stored consent does the screen refresh the web package, request an ad and
        // speed up quick login; without consent it never requests an ad.
        if (SPUtils.getBoolean("REQUEST_POLICY_PERMISSION", false, this)) {
            WebPackageManager.refreshWebPackage(getApplicationContext(), false);
            navigateToGuideOrAd();
            QuickLoginManager.getInstance().accelerateLogin(this);
        } else {
            navigateToGuideOrDelay();
        }
        // Created after the branch above, which is safe because startTimer is only reached later,
        // from the asynchronous Glide callback.
        createCountDownTimer();
    }

    // ====================================================================
    // 事件方法
    // ====================================================================

    /**
     * 打开广告落地页
     */
    public final void openLanding() {
        // Does nothing when no ad was parsed or its landing URL is empty. The flag takes the
        // result of tryOpenUrl, so after a successful open every proceedToLogin call returns early
        // until onResume clears it.
        if (currentAdInfo != null && !TextUtils.isEmpty(currentAdInfo.getLandingUrl())) {
            boolean opened = DeviceUtil.tryOpenUrl(currentAdInfo.getLandingUrl(), this);
            landingPageOpened = opened;
        }
    }

    private void handleStartupAdResponse(String json) throws Exception {
        // A response without an image URL, including one that fails to parse, goes straight to
        // login.
        StartupAdInfo adInfo = parseStartupAdInfo(json);
        if (adInfo != null && !TextUtils.isEmpty(adInfo.getImageUrl())) {
            currentAdInfo = adInfo;
            loadAdImage(adInfo.getImageUrl());
        } else {
            proceedToLogin();
        }
    }

    private void handleStartupAdError(Throwable throwable) throws Exception {
        // Any request failure is logged, and the user still reaches login.
        LogUtils.logInfoTagged(TAG, "doRequestStartupAd error: " + throwable.getMessage());
        proceedToLogin();
    }

    private void onSkipClick(View v) {
        proceedToLogin();
    }

    private void onImageClick(View v) {
        openLanding();
    }

    private void onDetailClick(View v) {
        openLanding();
    }

    // ====================================================================
    // 业务数据调用方法
    // ====================================================================

    /**
     * 请求启动页广告
     */
    public final void doRequestStartupAd(String placement) {
        // The disposable is kept so onDestroy can cancel a request that is still running.
        startupAdDisposable = UserApi
                .getCampaignMaterialsV2(placement)
                .compose(RxUtils.flowableTransformer())
                .subscribe(json -> handleStartupAdResponse(json), throwable -> handleStartupAdError(throwable));
    }

    public final void navigateToGuideOrAd() {
        // first_login defaults to true, so an unset flag shows the guide. With network, the 2000
        // ms fallback message is posted alongside the ad request and reaches login unless
        // loadAdImage removes it first; without network, login follows after 500 ms.
        if (SPUtils.getBoolean("first_login", true, this)) {
            // 第一次登录，跳转到引导页
            startActivity(new Intent(this, GuideActivity.class));
            finish();
        } else {
            // 非第一次登录，执行广告请求
            if (DeviceUtil.isNetworkAvailable(this)) {
                doRequestStartupAd(getAdPlacement());
                mHandler.sendEmptyMessageDelayed(2, 2000L);
            } else {
                // 无网络时延迟跳转
                mHandler.sendEmptyMessageDelayed(2, 500L);
            }
        }
    }

    public final void navigateToGuideOrDelay() {
        // Same first-login check as navigateToGuideOrAd, but the non-guide branch never requests
        // an ad.
        if (SPUtils.getBoolean("first_login", true, this)) {
            // 第一次登录，跳转到引导页
            startActivity(new Intent(this, GuideActivity.class));
            finish();
        } else {
            // 未同意政策，非第一次登录，延迟跳转
            mHandler.sendEmptyMessageDelayed(2, 500L);
        }
    }

    /**
     * 解析广告数据
     */
    public final StartupAdInfo parseStartupAdInfo(String json) {
        // Expects the shape campaigns[0].advertisements[0].medias[0].media_url and reads only the
        // first element at each level. Missing or empty campaigns or advertisements return null.
        // Missing medias returns info with no image URL, which the caller treats as no ad. Any
        // parse exception is logged and returns null.
        try {
            org.json.JSONObject jsonObject = new org.json.JSONObject(json);
            org.json.JSONArray campaigns = jsonObject.optJSONArray("campaigns");
            if (campaigns == null || campaigns.length() == 0) {
                return null;
            }
            org.json.JSONObject firstCampaign = campaigns.getJSONObject(0);
            org.json.JSONArray advertisements = firstCampaign.optJSONArray("advertisements");
            if (advertisements == null || advertisements.length() == 0) {
                return null;
            }
            org.json.JSONObject firstAd = advertisements.getJSONObject(0);
            StartupAdInfo adInfo = new StartupAdInfo();
            adInfo.setTitle(firstAd.optString("title", ""));
            adInfo.setLandingUrl(firstAd.optString("landing_url", ""));
            org.json.JSONArray medias = firstAd.optJSONArray("medias");
            if (medias != null && medias.length() > 0) {
                org.json.JSONObject firstMedia = medias.getJSONObject(0);
                String imageUrl = firstMedia.optString("media_url", "");
                adInfo.setImageUrl(imageUrl);
            }
            return adInfo;
        } catch (Exception e) {
            LogUtils.logErrorTagged(TAG, "parseStartupAdInfo error: " + e.getMessage());
            return null;
        }
    }

    /**
     * 非任务栈根页面时，由桌面图标重复启动则直接关闭
     */
    public final void finishIfDuplicateLaunch() {
        // A launcher MAIN intent arriving when this activity is not the task root closes this
        // extra instance; any other intent continues normally.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                    finish();
                }
            }
        }
    }

    /**
     * 获取广告位 placement：付费用户与普通用户使用不同的广告位
     */
    public final String getAdPlacement() {
        // is_paid_user defaults to false, which selects the ordinary placement.
        boolean isPaid = SPUtils.getBoolean("is_paid_user", false, this);
        return isPaid ? "PGYMGR_ANDROID_STARTUP_ADV" : "PGYMGR_ANDROID_STARTUP";
    }

    /**
     * 加载广告图片
     */
    public final void loadAdImage(String imageUrl) {
        // Removes the fallback message so login does not fire while the image downloads; from here
        // the only exits are a load failure, skip, or the countdown.
        mHandler.removeMessages(2);
        Glide.with(this)
                .load(imageUrl)
                .centerCrop()
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        // Returning false lets Glide continue its default failure handling on the
                        // target.
                        proceedToLogin();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // Only once the image is ready are the buttons shown and the 3-second
                        // countdown started.
                        adContainer.setBackgroundColor(android.graphics.Color.WHITE);
                        adImage.setImageDrawable(resource);
                        skipButton.setVisibility(View.VISIBLE);
                        detailButton.setVisibility(View.VISIBLE);
                        startTimer();
                        return false;
                    }
                })
                .into(adImage);
    }

    /**
     * 跳转登录
     */
    public final void proceedToLogin() {
        // 如果已经打开了广告落地页，不再跳转到LoginActivity
        if (landingPageOpened) {
            return;
        }
        // Cancels both the countdown and the fallback message so a second trigger cannot start
        // LoginActivity twice.
        cancelTimer();
        if (mHandler != null) {
            mHandler.removeMessages(2);
        }
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    public final void startTimer() {
        // Needs createCountDownTimer to have run, otherwise countDownTimer is null.
        countDownTimer.start();
    }

    public final void cancelTimer() {
        countDownTimer.cancel();
    }

    /**
     * 处理 Deep Link Intent
     *
     * 白名单机制：仅允许特定的 host 通过深度链接启动
     */
    public final void handleDeepLink(Intent intent) {
        if (intent == null) {
            return;
        }
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }
        String scheme = uri.getScheme();
        if (TextUtils.isEmpty(scheme)) {
            return;
        }
        if ("pgyvpnclient".equals(scheme)) {
            String host = uri.getHost();
            if (TextUtils.isEmpty(host)) {
                return;
            }
            if (!ALLOWED_DEEP_LINK_HOSTS.contains(host)) {
                return;
            }
            // Only stored here; nothing in this class reads it back.
            PgymanagerApplication.pendingJumpPage = uri.toString();
        }
    }
}
