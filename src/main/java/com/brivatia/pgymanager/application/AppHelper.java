/*
 * Performs the app's startup setup: the HTTP client with a channel header, a token interceptor and
 * SSL settings, the Mob SDK with policy consent submitted, Umeng push registration, and the
 * WebView data directory suffix. initAll runs these in that order after setting the static
 * initialized flag. checkPolicyAndInit calls initAll only when the stored policy flag is true,
 * while startInit calls it without that check. A non-empty device token from Umeng registration is
 * uploaded to the app server through UserApi when the network is available. The nested trust
 * manager passes every check to the platform's default X509 trust manager, looking it up again on
 * each call.
 */
package com.brivatia.pgymanager.application;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.mob.MobSDK;
import com.brivatia.nohttp.config.RequestConfig;
import com.brivatia.nohttp.request.HttpRequestUtils;
import com.brivatia.pgymanager.nohttp.SSLContextUtil;
import com.brivatia.pgymanager.util.CommonNativeHelper;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.utils.UMUtils;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.entity.UMessage;

import com.brivatia.upush.UPushMessage;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import app.net.TokenInterceptor;

import com.brivatia.pgymanager.util.SPUtils;
import app.util.DeviceInfo;
import app.util.DeviceUtil;
import app.util.LogUtils;
import app.util.NetworkUtils;
import app.util.PushRouter;
import app.util.RxUtils;
import app.util.UserApi;
import app.util.WebViewUtils;

/**
 * Application 启动初始化 helper
 */
public class AppHelper {

    public static final String TAG = AppHelper.class.getSimpleName();

    // 是否已执行初始化
    public static boolean initialized = false;

    public static class X509TrustManagerImpl implements X509TrustManager {

        /**
         * A null KeyStore makes the factory use the system's default trust anchors, and the first
         * X509TrustManager found is returned. A lookup failure is rethrown as
         * CertificateException, so callers handle one exception type.
         */
        private static X509TrustManager defaultTrustManager() throws CertificateException {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                for (TrustManager tm : factory.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        return (X509TrustManager) tm;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
            throw new CertificateException("No X509TrustManager available");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String authType)
                throws CertificateException {
            LogUtils.logInfoTagged(AppHelper.getTag(), "check client trusted");
            defaultTrustManager().checkClientTrusted(x509Certificates, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String authType)
                throws CertificateException {
            LogUtils.logInfoTagged(AppHelper.getTag(), "check server trusted");
            defaultTrustManager().checkServerTrusted(x509Certificates, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            try {
                return defaultTrustManager().getAcceptedIssuers();
            } catch (CertificateException e) {
                // getAcceptedIssuers cannot declare CertificateException, so a failed lookup
                // yields an empty issuer array instead.
                return new X509Certificate[0];
            }
        }
    }

    public static void startInit(Application app) {
        // Calls initAll directly, skipping the stored policy check that checkPolicyAndInit
        // performs.
        initAll(app);
    }
    /**
     * 获取推送token成功，把token传给app服务器
     */
    public static void onPushTokenReceived(String deviceToken, Context context) {
        uploadPushToken(deviceToken, context);
    }

    /**
     * 初始化所有资源
     */
    public static void initAll(Application app) {
        initialized = true;
        // HTTP configuration comes first, before the SDK and push setup that follow.
        initHttpRequest(app);
        initMobSdk(app);
        initUmengPush(app);
        WebViewUtils.setDataDirectorySuffix(app);
    }

    public static String getTag() {
        return TAG;
    }

    public static void initMobSdk(Context app) {
        MobSDK.init(app);
        // 提交用户隐私协议授权结果
        MobSDK.submitPolicyGrantResult(true);
    }

    public static void initHttpRequest(Context app) {
        // The channel read by UMUtils is sent as the X-Channel header on every request built from
        // this config.
        String channel = UMUtils.getChannelByXML(app);
        //获取SSLContext对象
        SSLContext sslContext = SSLContextUtil.getSSlContext();
        //获取主机名校验对象
        HostnameVerifier hostnameVerifier = SSLContextUtil.getHostnameVerifier();
        RequestConfig.Builder builder = RequestConfig.newBuilder(app)
                .logTag("HTTP_Request")
                .printLog(false)
                .setUserAgent(DeviceUtil.getAppUserAgent())
                .builderInterceptor(TokenInterceptor.getInstance())
                .addHeader("X-Channel", channel);
        // The socket factory comes from the same SSLContext given to sslContext, so both settings
        // use one context.
        builder.sslContext(sslContext)
                .hostnameVerifier(hostnameVerifier)
                .setSSLSocketFactory(sslContext.getSocketFactory());
        RequestConfig config = builder.build();
        HttpRequestUtils.initialize(config);
    }

    /**
     * 检查隐私策略是否同意，若已同意则初始化
     *
     * @param app application
     */
    public static void checkPolicyAndInit(Application app) {
        // Defaults to false, so when no value has been stored nothing is initialised.
        boolean policyGranted = SPUtils.getBoolean("REQUEST_POLICY_PERMISSION", false, app);
        if (policyGranted) {
            initAll(app);
        }
    }

    /**
     * 检查隐私策略并初始化
     *
     * @param application application
     */
    public static void checkPolicyAndInitAll(Application application) {
        checkPolicyAndInit(application);
    }

    public static boolean isInitialized() {
        return initialized;
    }
    /**
     * umpush接入
     */
    public static void initUmengPush(Application application) {
        // Umeng is configured with the key and secret from CommonNativeHelper before the PushAgent
        // is obtained and registered.
        UPushMessage.initUmengConfig(application, true, CommonNativeHelper.getUmengAppKey(), CommonNativeHelper.getUmengSecret());
        final PushAgent pushAgent = PushAgent.getInstance(application);
        // 关闭日志输出
        UMConfigure.setLogEnabled(false);
        pushAgent.setResourcePackageName(application.getPackageName());
        //注册推送服务
        pushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                // Empty tokens are ignored, so only a real token reaches the upload.
                if (!TextUtils.isEmpty(deviceToken)) {
                    onPushTokenReceived(deviceToken, application);
                }
            }

            @Override
            public void onFailure(String errCode, String errDesc) {
                LogUtils.logError("umeng_push---onFailure---" + errCode);
            }
        });

        // 处理通知点击的自定义动作
        pushAgent.setNotificationClickHandler(new UmengNotificationClickHandler() {
            @Override
            public void dealWithCustomAction(Context context, UMessage uMessage) {
                // Custom notification actions are passed to PushRouter along with this handler and
                // the context.
                PushRouter.handleNotificationClick(uMessage, this, context);
            }
        });
    }

    /**
     * 上传推送token给服务器
     *
     * @param token deviceToken
     */
    public static void uploadPushToken(String token, Context context) {
        // When offline the token is not uploaded, and this method keeps nothing for later.
        if (NetworkUtils.isNetworkAvailable(context)) {
            // Sends the token with the device id, the device model and a fixed version string;
            // both outcomes are only logged.
            UserApi.registerPush(token, DeviceInfo.getDeviceId(), Build.MODEL, "3.4.1")
                    .compose(RxUtils.flowableTransformer())
                    .subscribe(AppHelper::onPushRegistered,AppHelper::onPushRegisterFailed);
        }
    }

    public static void onPushRegistered(String response) throws Exception {
        LogUtils.logInfoTagged(TAG, "registerPushResult---");
    }

    public static void onPushRegisterFailed(Throwable throwable) throws Exception {
        LogUtils.logInfoTagged(TAG, "registerPushFail---" + throwable.getMessage());
    }

}
