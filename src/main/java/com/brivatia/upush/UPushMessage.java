/*
 * Wraps the Umeng SDK setup for analytics and push on Android. initUmengConfig either fully
 * initializes UMConfigure or only pre-initializes it, depending on network state. initUmengService
 * registers the device with PushAgent and routes the registration result and some notification
 * clicks to an optional UPushCallBack. The register methods add the MiPushRegistar, OppoRegister,
 * HuaWeiRegister and VivoRegister channels, each only when UMUtils reports the main process.
 * handleMessageTrack reports a clicked message to UTrack.
 */
package com.brivatia.upush;

import app.util.AppContext;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.utils.UMUtils;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import org.android.agoo.huawei.HuaWeiRegister;
import org.android.agoo.oppo.OppoRegister;
import org.android.agoo.vivo.VivoRegister;
import org.android.agoo.xiaomi.MiPushRegistar;

public class UPushMessage {
    private static final String TAG = UPushMessage.class.getSimpleName();

    /**
     * With the network up, it runs full init with the channel from UMUtils.getChannelByXML and the
     * phone device type, then turns on automatic page collection. Otherwise only preInit runs with
     * an empty channel, and the full init call is not made here.
     */
    public static void initUmengConfig(Context applicationContext, boolean isNetworkAvailable, String umAppKey, String mUmengSercet){
        if(isNetworkAvailable){
            //网络数据可以用的情况下初始化
            UMConfigure.init(applicationContext, umAppKey, UMUtils.getChannelByXML(applicationContext), UMConfigure.DEVICE_TYPE_PHONE, mUmengSercet);
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        }else {
            //当前数据没有用时进行预先初始化
            UMConfigure.preInit(applicationContext, umAppKey, "");
        }
    }

    /**
     * 初始化推送服务
     * @param context
     */
    public static void initUmengService(final Context context, final UPushCallBack uPushCallBack){
        // Logging is turned off and the resource package is set to the app's own package name
        // before register is called. The register callback later receives either the device token
        // or an error code with its description.
        PushAgent mPushAgent = PushAgent.getInstance(context);
        UMConfigure.setLogEnabled(false);
        //注册到应用自己手机APP包名下
        mPushAgent.setResourcePackageName(context.getPackageName());
        mPushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String s) {
                Log.i(TAG,"initUmengService deviceToken>>>"+s);
                // uPushCallBack may be null, and each forward checks it, so registration and click
                // handling go ahead without a listener.
                if(uPushCallBack != null){
                    uPushCallBack.onSuccess(s);
                }
            }

            @Override
            public void onFailure(String errCode, String errDesc) {
                Log.i(TAG,"onFailure>>>"+errCode+"errDesc>>>"+errDesc);
                if(uPushCallBack != null){
                    uPushCallBack.onFailure(errCode, errDesc);
                }

            }
        });
        // launchApp and openActivity keep the handler's default behavior. openUrl and
        // dealWithCustomAction go only to the callback, and do nothing when it is null.
        mPushAgent.setNotificationClickHandler(new UmengNotificationClickHandler(){
            @Override
            public void launchApp(Context context, UMessage uMessage) {
                super.launchApp(context, uMessage);
            }

            @Override
            public void openUrl(Context context, UMessage uMessage) {
                if(uPushCallBack != null){
                    uPushCallBack.dealOpenUrl(context,uMessage);
                }
            }

            @Override
            public void openActivity(Context context, UMessage uMessage) {
                super.openActivity(context, uMessage);
            }

            @Override
            public void dealWithCustomAction(Context context, UMessage uMessage) {
                if(uPushCallBack != null){
                    // Passes this handler along too, so the callback can reach it.
                    uPushCallBack.dealWithCustomAction(context,uMessage,this);
                }
            }
        });
    }

    public static void registerDeviceChannel(Application application, String xMKey, String xMSercet, String oppoKey, String oppoSercet){
        // All four channel registrations run only in the main process. Other processes of the app
        // skip them.
        if(UMUtils.isMainProgress(application)){
            //注册小米通道
            MiPushRegistar.register(application, xMKey, xMSercet);
            //注册oppo通道
            OppoRegister.register(application,oppoKey,oppoSercet);
            //华为推送注册通道
            HuaWeiRegister.register(application);
            //注册vivo推送
            VivoRegister.register(application);
        }
    }

    /**
     * 注册小米通道
     * @param xMKey
     * @param xMSercet
     */
    public static void registerMiPushChannel(Context context, String xMKey, String xMSercet){
        // Same main-process check as registerDeviceChannel, but for the MiPushRegistar channel
        // alone.
        if(UMUtils.isMainProgress(context)){
            //注册小米通道
            MiPushRegistar.register(context, xMKey, xMSercet);
        }
    }

    /**
     * 注册华为推送通道
     * @param application
     */
    public static void registerHuaWeiDeviceChannel(Application application){
        if(UMUtils.isMainProgress(application)){
            //华为推送注册通道
            HuaWeiRegister.register(application);
        }
    }
    /**
     * 注册vivo推送通道
     * @param context
     */
    public static void registerVivoRegisterChannle(Context context){
        if(UMUtils.isMainProgress(context)){
            //注册vivo推送
            VivoRegister.register(context);
        }

    }

    /**
     *注册OPPO推送通道
     * @param context
     * @param appId
     * @param appSercet
     */
    public static void registerOPPODeviceChannel(Context context, String appId, String appSercet){
        // Like registerDeviceChannel, but registers only OPPO with the given app id and secret.
        if(UMUtils.isMainProgress(context)){
            OppoRegister.register(context, appId, appSercet);
        }
    }

    /**
     * 记录推送消息打开打开的状态
     * */
    public static void handleMessageTrack(UMessage uMessage){
        // A null message is ignored. Any Throwable from tracking is logged and swallowed, so it
        // never reaches the caller.
        if(uMessage != null){
            try{
                UTrack.getInstance(AppContext.getApp()).trackMiPushMsgClick(uMessage);
            }catch(Throwable e){
                Log.e(TAG,"handleMessage>>>"+e.getMessage());
            }
        }
    }

}
