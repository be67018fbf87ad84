/*
 * Stands in for the WeChat app under Robolectric, so that the WeChat open SDK inside the app under
 * test treats WeChat as installed and accepts its replies. install adds a package with the
 * expected signature and SDK-level metadata to the shadow package manager, and registers Settings
 * under the authority the SDK reads. It must run before the app asks the SDK about WeChat. The
 * answer methods build SDK response or request objects and flatten them into a Bundle with
 * toBundle. The private send then stamps the token key and delivers the Bundle through
 * MMessageActV2 from a context that reports the WeChat package name.
 */
package com.brivatia.pgymanager;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.shadows.ShadowContentResolver;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the WeChat app, which can't run here: it is installed with the signature the WeChat SDK
 * checks for, and it answers the app through the SDK's own message channel and types.
 */
public class WeChatApp {
    /**
     * The package name looked up in the package manager is also the name the sending context
     * reports, so both checks see the same app.
     */
    private static final String PACKAGE = "com.tencent.mm";
    /** The WeChat app's signing certificate, as the SDK (6.8.34) expects it. */
    private static final String SIGNATURE = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";

    /**
     * WeChatTest calls this before every WeChat login, so a single test may call it more than
     * once.
     */
    public static void install(Application app) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        // The certificate goes in as a hex Signature; the SDK compares installed signatures with
        // the one it expects, so this string must match exactly.
        info.signatures = new Signature[]{new Signature(SIGNATURE)};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        // The open-SDK level this WeChat supports (high enough for payments).
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x28000000);
        // From here on, the shadow package manager lists the package, with its signature and
        // metadata, as installed.
        shadowOf(app.getPackageManager()).installPackage(info);
        // registerProviderInternal binds the provider directly in the shadow resolver, so no
        // manifest entry is needed for this authority.
        ShadowContentResolver.registerProviderInternal("com.tencent.mm.sdk.plugin.provider", new Settings());
    }

    /** WeChat's shared settings that the SDK reads: the screen that takes payment requests. */
    public static class Settings extends ContentProvider {
        /**
         * Answers a single-key lookup. A first selection arg equal to the pay-entry key yields one
         * row: id 1, the key echoed back, type 3 and the screen's class name. Any other key, or
         * null args, yields an empty cursor with the same four columns.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "key", "type", "value"});
            if (args != null && "_wxapp_pay_entry_classname_".equals(args[0])) {
                cursor.addRow(new Object[]{1, args[0], 3, "com.tencent.mm.plugin.wallet_index.ui.OrderHandlerUI"});
            }
            return cursor;
        }

        /**
         * Reports successful creation; the provider keeps no state to set up.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The provider only serves reads: insert returns null, and delete and update below report
         * zero rows changed.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** WeChat's answer to the app's login request: a code, or an error such as -2 (cancel). */
    public static void answerLogin(Application app, int errCode, String code) {
        // errCode and code are written by toBundle under the SDK's own keys, so the app's entry
        // screen can rebuild the response from the Bundle.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // No target class is given, so the message goes to the SDK's default entry screen, which
        // the login test sees as WXEntryActivity in the history.
        send(app, bundle);
    }

    /** WeChat's answer to a payment request, to the app's pay result screen: 0 paid, -2 cancelled. */
    public static void answerPay(Application app, int errCode, String prepayId) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.prepayId = prepayId;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // Payment answers go to WXPayEntryActivity instead; the class name is built from the app's
        // package name so it follows that name.
        send(app, bundle, app.getPackageName() + ".wxapi.WXPayEntryActivity");
    }

    /** WeChat opening the app with a request, e.g. ShowMessageFromWX.Req. */
    public static void send(Application app, BaseReq req) {
        Bundle bundle = new Bundle();
        // Requests are flattened the same way as responses, so one delivery path serves both.
        req.toBundle(bundle);
        send(app, bundle);
    }

    private static void send(Application app, Bundle bundle) {
        send(app, bundle, null);
    }

    private static void send(Application app, Bundle bundle, String targetClass) {
        // Wraps the app context but reports WeChat's package name, so the SDK sees WeChat as the
        // sender.
        Context wechat = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return PACKAGE;
            }
        };
        // WeChat marks its own messages with this key; the SDK checks it.
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = targetClass;
        // The same content string is used for every delivery, whether it carries a response or a
        // request.
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        // Callers run host.settle or host.await after this before checking what the app did with
        // the message.
        MMessageActV2.send(wechat, args);
    }
}
