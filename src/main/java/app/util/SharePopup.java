/*
 * Shows a share sheet and sends either a subject and link or an image URL to QQ, WeChat, WeChat
 * Moments or Weibo through the share platform layer. showShare stores the content in fields and
 * then either shares to WeChat at once or shows the sheet. A tap in the sheet is handled by
 * onClick, which reads those fields and calls sharePlatform. Results come back through the
 * platform listener methods, or for WeChat through onPayResult, and each becomes an empty message
 * on the caller's Handler. The sheet dims the activity window while it is open, and onDismiss
 * restores it.
 */
package app.util;

import com.brivatia.pgymanager.util.FileUtils;

import com.brivatia.pgymanager.util.SPUtils;
import com.brivatia.pgymanager.util.HandlerWhatCode;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.brivatia.pgymanager.wxapi.WXEntryActivity;
import com.zhouyou.http.R;

import share.PlatformListener;
import share.Platforms;
import share.SharePlatform;
import constants.AuthConstants;
import weibo.WeiboPlatformId;
import qq.QqPlatformId;
import moments.MomentsPlatformId;

import java.io.File;
import java.util.HashMap;

public class SharePopup implements View.OnClickListener,PlatformListener,
        PopupWindow.OnDismissListener, WXEntryActivity.PayCallback {
    public static final String TAG = "SharePopup";
    /**
     * Computed once when the class loads. The constructor copies the bundled share image into this
     * folder so that link shares can attach it as a local file.
     */
    public static String imageDir = StoragePathUtils.getDefaultStorageDir() + File.separator + "image";
    public Activity activity;
    public PopupWindow popupWindow;
    public View contentView;
    public String shareSubject;// 分享正文
    public String shareUrl;// 分享路由地址
    /**
     * Set by showShare: true only for shareType img. An image share sends the URL as an image URL
     * instead of a link.
     */
    public boolean isImageShare;

    /**
     * The platform listener callbacks and showShare send to it without a null check, so it must be
     * non-null by the time they run.
     */
    public Handler handler;

    public SharePopup(Activity activity, Handler handler) {
        // The asset copy runs on its own thread, so building the sheet does not wait for file I/O.
        // Without storage permission the copy is skipped, and sharePlatform leaves out the image
        // path as well.
        if (StoragePathUtils.hasStoragePermission(activity)){
            new Thread(() -> saveShareImage(activity)).start();
        }
        this.activity = activity;
        this.handler = handler;
        contentView = LayoutInflater.from(activity).inflate(R.layout.popup_share, null);
        // A full-size window with a transparent background. It is focusable so it receives key
        // input. This object is its dismiss listener, so the dimming is undone however the sheet
        // closes.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.transparent));
        popupWindow.setOnDismissListener(this);
        ImageView imageViewQQ = contentView.findViewById(R.id.share_qq_icon);
        imageViewQQ.setImageResource(R.drawable.share_qq);
        ImageView imageViewWb = contentView.findViewById(R.id.share_wb_icon);
        imageViewWb.setImageResource(R.drawable.share_sina);
        ImageView imageViewPyq = contentView.findViewById(R.id.share_pyq_icon);
        imageViewPyq.setImageResource(R.drawable.share_moment);
        ImageView imageViewWx = contentView.findViewById(R.id.share_wechat_icon);
        imageViewWx.setImageResource(R.drawable.share_wechat);
        // All five sheet items route their taps to onClick on this object.
        contentView.findViewById(R.id.share_qq).setOnClickListener(this);
        contentView.findViewById(R.id.share_wechat).setOnClickListener(this);
        contentView.findViewById(R.id.share_moment).setOnClickListener(this);
        contentView.findViewById(R.id.share_sina_weibo).setOnClickListener(this);
        contentView.findViewById(R.id.share_cancel).setOnClickListener(this);
    }

    /**
     * Static so it can run on the constructor's thread without the instance. It copies the asset
     * into imageDir and then calls createNewMediaFile on that folder.
     */
    public static void saveShareImage(Activity activity) {
        FileUtils.copyAssertToSD(activity, imageDir, "pgyshareImage.png");
        FileUtils.createNewMediaFile(imageDir);
    }

    @Override
    public void onPayResult(int errCode) {
        LogUtils.logInfoTagged(TAG, "code:" + errCode);
        switch (errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:// 错误
                if (handler != null){
                    handler.sendEmptyMessage(HandlerWhatCode.SHARE_FAIL);
                }
                break;
            case BaseResp.ErrCode.ERR_OK:// 成功
                if (handler != null){
                    handler.sendEmptyMessage(HandlerWhatCode.SHARE_SUC);
                }
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:// 用户取消
                if (handler != null){
                    handler.sendEmptyMessage(HandlerWhatCode.SHARE_CANCEL);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPlatformComplete(SharePlatform platform, int action, HashMap<String, Object> hashMap) {
            LogUtils.logInfoTagged(TAG, "onComplete");
            handler.sendEmptyMessage(HandlerWhatCode.SHARE_SUC);
    }

    @Override
    public void onPlatformError(SharePlatform platform, int action, Throwable throwable) {
        LogUtils.logInfoTagged("OnError", "throwable: platform:" + platform.getName() + "Error:" + throwable.getLocalizedMessage());
        handler.sendEmptyMessage(HandlerWhatCode.SHARE_FAIL);
    }

    @Override
    public void onPlatformCancel(SharePlatform platform, int action) {
        handler.sendEmptyMessage(HandlerWhatCode.SHARE_CANCEL);
    }

    /**
     * Returns false when no window exists.
     */
    public boolean isPopupShowing() {
        if (popupWindow != null) {
            return popupWindow.isShowing();
        }
        return false;
    }

    public void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Sets the activity window alpha to 0.3; onDismiss sets it back to 1.
     */
    public final void dimBackground() {
        if (activity != null) {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.alpha = 0.3f;
            activity.getWindow().setAttributes(lp);
        }
    }

    /**
     * Each branch looks up its platform. If that app is not installed, it shows a toast and
     * returns early. Otherwise it fills ShareParams, registers this object as listener and starts
     * the share. Image shares send only the image URL. Link shares add the app name, the text and,
     * with storage permission, the local image path. An unknown platform name does nothing.
     */
    public void sharePlatform(String shareSubject, String shareUrl, String platform, boolean isImageShare) {
        switch (platform) {
            case "qq_platform":
                SharePlatform qq = Platforms.getPlatform(QqPlatformId.NAME);
                if (!qq.isInstalled()) {
                    Toast.makeText(activity, R.string.qq_not_install, Toast.LENGTH_SHORT).show();
                    return;
                }
                SharePlatform.ShareParams qqShareParams = new SharePlatform.ShareParams();// QQ分享
                if (isImageShare) {
                    qqShareParams.setImageUrl(shareUrl);
                } else {
                    qqShareParams.setTitleUrl(shareUrl);
                    // For QQ the app name serves as both title and site, and the link goes in
                    // titleUrl.
                    qqShareParams.setTitle(activity.getResources().getText(com.mobile.auth.R.string.app_name).toString());
                    qqShareParams.setText(shareSubject);
                    if (StoragePathUtils.hasStoragePermission(activity)){
                        qqShareParams.setImagePath(imageDir + File.separator + "pgyshareImage.png");
                    }
                }
                qqShareParams.setSite(activity.getResources().getText(com.mobile.auth.R.string.app_name).toString());
                qq.setListener(this);
                qq.share(qqShareParams);
                break;
            case "wechat_moment_platform":
                SharePlatform moment = Platforms.getPlatform(MomentsPlatformId.NAME);
                if (!moment.isInstalled()) {
                    Toast.makeText(activity, R.string.wechat_not_install, Toast.LENGTH_SHORT).show();
                    return;
                }
                SharePlatform.ShareParams momentShareParams = new SharePlatform.ShareParams();// 朋友圈分享
                momentShareParams.setTitle(activity.getResources().getText(com.mobile.auth.R.string.app_name).toString());
                // 2 图片，4 网页
                momentShareParams.setShareType(isImageShare ? 2 : 4);
                if (isImageShare) {
                    momentShareParams.setImageUrl(shareUrl);
                } else {
                    if (StoragePathUtils.hasStoragePermission(activity)){
                        momentShareParams.setImagePath(imageDir + File.separator + "pgyshareImage.png");
                    }
                    momentShareParams.setText(shareSubject);
                    momentShareParams.setUrl(shareUrl);
                }
                moment.setListener(this);
                moment.share(momentShareParams);
                break;
            case "sina_weibo_platform":
                SharePlatform sina = Platforms.getPlatform(WeiboPlatformId.NAME);
                if (!sina.isInstalled()) {
                    Toast.makeText(activity, R.string.sina_not_install, Toast.LENGTH_SHORT).show();
                    return;
                }
                SharePlatform.ShareParams sinaShareParams = new SharePlatform.ShareParams();// 微博分享
                sinaShareParams.setTitle(activity.getResources().getText(com.mobile.auth.R.string.app_name).toString());
                sinaShareParams.setShareType(this.isImageShare ? 2 : 4);
                if (this.isImageShare) {
                    sinaShareParams.setImageUrl(shareUrl);
                } else {
                    if (StoragePathUtils.hasStoragePermission(activity)){
                        sinaShareParams.setImagePath(imageDir + File.separator + "pgyshareImage.png");
                    }
                    // Weibo gets no separate URL field, so the link is appended directly to the
                    // text; for example, subject "Hi " and url "u" give "Hi u".
                    sinaShareParams.setText(shareSubject + shareUrl);
                }
                sina.setListener(this);
                sina.share(sinaShareParams);
                break;
            case "wechat_platform":
                // WeChat friends is looked up by AuthConstants.KEY_NAME rather than by a
                // platform-id class.
                SharePlatform wechat = Platforms.getPlatform(AuthConstants.KEY_NAME);
                if (!wechat.isInstalled()) {
                    Toast.makeText(activity, R.string.wechat_not_install, Toast.LENGTH_SHORT).show();
                    return;
                }
                SharePlatform.ShareParams wechatShareParams = new SharePlatform.ShareParams();// 微信分享
                wechatShareParams.setTitle(activity.getResources().getText(com.mobile.auth.R.string.app_name).toString());
                wechatShareParams.setShareType(isImageShare ? 2 : 4);
                if (isImageShare) {
                    wechatShareParams.setImageUrl(shareUrl);
                } else {
                    if (StoragePathUtils.hasStoragePermission(activity)){
                        wechatShareParams.setImagePath(imageDir + File.separator + "pgyshareImage.png");
                    }
                    wechatShareParams.setText(shareSubject);
                    wechatShareParams.setUrl(shareUrl);
                }
                wechat.setListener(this);
                wechat.share(wechatShareParams);
                break;
            default:
                break;
        }
    }

    /**
     * Must run before any tap in the sheet, because onClick reads the fields set here. Null or
     * empty params send SHARE_TEXT_FAIL and leave the fields unchanged.
     */
    public void showShare(HashMap<String, String> params) {
        if (params == null || params.size() == 0) {
            handler.sendEmptyMessage(HandlerWhatCode.SHARE_TEXT_FAIL);
                return;
        }
        shareSubject = params.get("subject");
        shareUrl = params.get("url");
        String shareType = params.get("shareType");
        // Only the exact value img selects an image share; a missing or different value shares a
        // link.
        if (!TextUtils.isEmpty(shareType) && shareType.equals("img")) {
            isImageShare = true;
        } else {
            isImageShare = false;
        }
        String share_type = params.get("share_type");
        // share_type wechat skips the sheet, clears the WXEntryActivity callback and shares to
        // WeChat friends at once.
        if ("wechat".equals(share_type)){
            WXEntryActivity.setPayCallback(null);
            sharePlatform(shareSubject, shareUrl, "wechat_platform", isImageShare);
        }else{
            // Any other share_type registers this object as the WeChat callback and shows the
            // sheet. If the sheet is already showing, the call only updates the fields.
            WXEntryActivity.setPayCallback(this);
            if (popupWindow != null && !popupWindow.isShowing()) {
                popupWindow.setAnimationStyle(R.style.AnimBottom);
                popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
                dimBackground();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_qq:
                // The number stored under share_channel is 1 for QQ, 2 for WeChat, 3 for Moments
                // and 4 for Weibo, and it is written before the share starts.
                SPUtils.putInt("share_channel", 1, activity);
                sharePlatform(shareSubject, shareUrl, "qq_platform", isImageShare);
                // The sheet also closes when sharePlatform returned early because the app was
                // missing.
                popupWindow.dismiss();
                break;
            case R.id.share_wechat:
                SPUtils.putInt("share_channel", 2, activity);
                sharePlatform(shareSubject, shareUrl, "wechat_platform", isImageShare);
                popupWindow.dismiss();
                break;
            case R.id.share_moment:
                SPUtils.putInt("share_channel", 3, activity);
                sharePlatform(shareSubject, shareUrl, "wechat_moment_platform", isImageShare);
                popupWindow.dismiss();
                break;
            case R.id.share_sina_weibo:
                SPUtils.putInt("share_channel", 4, activity);
                sharePlatform(shareSubject, shareUrl, "sina_weibo_platform", isImageShare);
                popupWindow.dismiss();
                break;
            case R.id.share_cancel:
                popupWindow.dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDismiss() {
        if (activity != null) {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.alpha = 1f;
            activity.getWindow().setAttributes(lp);
        }
    }
}
