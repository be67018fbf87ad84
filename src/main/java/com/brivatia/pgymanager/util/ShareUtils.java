/*
 * Shows a full-screen share popup and sends content to QQ, WeChat friends, WeChat Moments or Sina
 * Weibo through ShareSDK. showShareSDK stores the subject, link and image flag from a map in
 * instance fields. For any share_type other than "wechat" it shows the popup and dims the
 * activity, and a tap on a platform row later hands those stored fields to share(). For "wechat"
 * it skips the popup and calls share() at once. share() builds Platform.ShareParams for the chosen
 * platform and registers this object as the ShareSDK listener, so onComplete, onError and onCancel
 * turn outcomes into Handler messages, as onShareResult does for codes that WXEntryActivity
 * delivers.
 */
package com.brivatia.pgymanager.util;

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

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.io.File;
import java.util.HashMap;

/**
 * Each instance owns one share popup. Results from ShareSDK callbacks and from WXEntryActivity are
 * reported to the given Handler as empty HandlerWhatCode messages: SHARE_SUC, SHARE_CANCEL and
 * SHARE_FAIL.
 */
public class ShareUtils implements View.OnClickListener, PlatformActionListener,
        PopupWindow.OnDismissListener, WXEntryActivity.OnShareResultListener {
    private static final String TAG = ShareUtils.class.getSimpleName();
    /**
     * Keys that share() maps to its platform branches; any other non-null key matches no branch,
     * so nothing is shared and no message is sent.
     */
    private static final String QQ_PLATFORM = "qq_platform";
    private static final String WECHAT_PLATFORM = "wechat_platform";
    private static final String WECHAT_MOMENT_PLATFORM = "wechat_moment_platform";
    private static final String SINA_WEIBO_PLATFORM = "sina_weibo_platform";
    private static final String IMAGE_NAME = "pgyshareImage.png";
    /**
     * Resolved once when the class loads. The local share image lives at IMAGE_PATH, a separator,
     * then IMAGE_NAME.
     */
    private static String IMAGE_PATH = StorageUtils.getStoragePath() + File.separator + "image";
    /**
     * A shareType equal to this switches to image mode, where url is sent as the image URL instead
     * of as a link.
     */
    private static final String SHARE_IMG = "img";
    private Activity mActivity;
    private View mView;
    private PopupWindow window;
    private Handler mHandler;
    /**
     * shareText, url and isShareImg are written by showShareSDK and read later by onClick, so a
     * popup tap shares whatever the last non-empty call stored.
     */
    private String shareText;
    private String url;
    private boolean isShareImg;
    public ShareUtils(Activity activity, Handler handler) {
        // With storage access, a background thread copies the bundled image from assets into
        // IMAGE_PATH so share() can attach it with setImagePath. The constructor does not wait for
        // this thread.
        if (StorageUtils.hasStoragePermission(activity)) {
            new Thread(() -> {
                FileUtils.copyAssertToSD(activity, IMAGE_PATH, IMAGE_NAME);
                FileUtils.createNewMediaFile(IMAGE_PATH);
            }).start();
        }
        this.mActivity = activity;
        this.mHandler = handler;
        mView = LayoutInflater.from(activity).inflate(R.layout.share_pop_view, null);
        // MATCH_PARENT in both directions makes the popup cover the whole screen; the same
        // PopupWindow is reused by every showShareSDK call on this instance.
        window = new PopupWindow(mView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setFocusable(true);
        window.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.transparent));
        // onDismiss restores full window alpha, undoing the dim applied when the popup opens,
        // whichever way the popup is closed.
        window.setOnDismissListener(this);
        ((ImageView) mView.findViewById(R.id.share_qq_img)).setImageResource(R.drawable.share_qq);
        ((ImageView) mView.findViewById(R.id.share_wechat_img)).setImageResource(R.drawable.share_wechat);
        ((ImageView) mView.findViewById(R.id.share_wechat_moments_img)).setImageResource(R.drawable.share_wechat_moments);
        ((ImageView) mView.findViewById(R.id.share_sina_img)).setImageResource(R.drawable.share_sina);
        // All five click targets, the four platform rows and the close view, are routed to onClick
        // by view id.
        mView.findViewById(R.id.share_qq_view).setOnClickListener(this);
        mView.findViewById(R.id.share_wechat).setOnClickListener(this);
        mView.findViewById(R.id.share_wechat_moments).setOnClickListener(this);
        mView.findViewById(R.id.share_sina_view).setOnClickListener(this);
        mView.findViewById(R.id.close_view).setOnClickListener(this);
    }

    /**
     * 微信分享的时候 直接分享，显示对应的文案和链接
     * QQ分享和新浪微博分享的时候,显示分享界面
     *
     * @param dataMap
     */
    public void showShareSDK(HashMap<String, String> dataMap) {
        // Null or empty input sends SHARE_TEXT_FAIL and returns. The popup and the stored share
        // fields stay as they were.
        if (dataMap == null || dataMap.size() == 0) {
            mHandler.sendEmptyMessage(HandlerWhatCode.SHARE_TEXT_FAIL);
            return;
        }
        // A missing key leaves the field null, and that null is passed on to the ShareParams
        // setters.
        shareText = dataMap.get("subject");
        url = dataMap.get("url");
        String shareType = dataMap.get("shareType");
        // Image mode needs an exact match with "img": "img" gives true, while "IMG", "" or a
        // missing key give false.
        isShareImg = !TextUtils.isEmpty(shareType) && shareType.equals(SHARE_IMG);
        // The key here is share_type, not the shareType read above. It only chooses between the
        // popup and a direct WeChat friends share; a missing share_type opens the popup.
        if (!"wechat".equals(dataMap.get("share_type"))) {
            // With this object registered, WXEntryActivity reports results through onShareResult.
            // The direct WeChat path below clears the listener instead, leaving reporting to the
            // ShareSDK callbacks.
            WXEntryActivity.setOnShareResultListener(this);
            // A call while the popup is already showing still updates the stored fields, but the
            // popup is neither shown again nor dimmed again.
            if (null != window && !window.isShowing()) {
                window.setAnimationStyle(R.style.anim_popup_dir);
                window.showAtLocation(mView, Gravity.CENTER, 0, 0);
                // The dim is applied after showAtLocation; onDismiss resets the alpha to 1.0.
                setShowLayoutParams();
            }
        }else {
            WXEntryActivity.setOnShareResultListener(null);
            share(shareText, url, WECHAT_PLATFORM, isShareImg);
        }
    }

    /**
     * 分享界面是否显示
     *
     * @return true:显示 false:不显示
     */
    public boolean isShow() {
        return null != window && window.isShowing();
    }

    /**
     * 隐藏分享界面
     */
    public void hideWindow() {
        // Dismissing triggers onDismiss, which restores the window alpha.
        if(null != window && window.isShowing()){
            window.dismiss();
        }
    }

    /**
     * 分享
     *
     * @param text        分享的标题或描述信息
     * @param url         分享链接地址
     * @param type        分享平台类型
     * @param isShareImag 是否分享图片
     */
    public void share(String text, final String url, final String type, boolean isShareImag) {
        // Dispatch has two steps: the platform key is mapped to an index from 0 to 3, then the
        // index selects a branch. An unknown key leaves -1, so no branch runs.
        int typeIndex = -1;
        switch (type) {
            case QQ_PLATFORM:
                typeIndex = 0;
                break;
            case WECHAT_MOMENT_PLATFORM:
                typeIndex = 1;
                break;
            case WECHAT_PLATFORM:
                typeIndex = 2;
                break;
            case SINA_WEIBO_PLATFORM:
                typeIndex = 3;
                break;
        }
        switch (typeIndex) {
            case 0: {
                Platform qq = ShareSDK.getPlatform(QQ.NAME);
                // A missing client app only shows a toast and returns. No Handler message is sent,
                // so callers receive no SHARE_FAIL for this case.
                if (!qq.isClientValid()) {
                    Toast.makeText(mActivity, R.string.share_qq_not_exist, Toast.LENGTH_SHORT).show();
                    return;
                }
                Platform.ShareParams sp = new Platform.ShareParams();
                // In image mode QQ gets only the image URL and the site name; the title, text and
                // link are left unset.
                if(isShareImag) {
                    sp.setImageUrl(url);
                }else {
                    /**设置QQ分享链接地址 **/
                    sp.setTitleUrl(url);
                    /** 设置QQ分享的标题 */
                    sp.setTitle(mActivity.getResources().getText(R.string.app_name).toString());
                    /**设置Text的分享内容 **/
                    sp.setText(text);
                    // The local image is attached only when storage access is available; otherwise
                    // the share goes out without it.
                    if (StorageUtils.hasStoragePermission(mActivity)) {
                        sp.setImagePath(IMAGE_PATH + File.separator + IMAGE_NAME);
                    }
                }
                sp.setSite(mActivity.getResources().getText(R.string.app_name).toString());
                /**分享平台回调接口 **/
                qq.setPlatformActionListener(this);
                // The listener is set before share() so that this instance's onComplete, onError
                // and onCancel receive the outcome.
                qq.share(sp);
            }
            break;
            case 1: {
                Platform wcm = ShareSDK.getPlatform(WechatMoments.NAME);
                if (!wcm.isClientValid()) {
                    Toast.makeText(mActivity, R.string.share_wechat_not_exist, Toast.LENGTH_SHORT).show();
                    return;
                }
                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setTitle(mActivity.getResources().getText(R.string.app_name).toString());
                // The share type follows isShareImag. The webpage form carries the text, the url
                // and, with storage access, the local image.
                sp.setShareType(isShareImag? Platform.SHARE_IMAGE : Platform.SHARE_WEBPAGE);
                if(isShareImag) {
                    sp.setImageUrl(url);
                }else {
                    if (StorageUtils.hasStoragePermission(mActivity)) {
                        sp.setImagePath(IMAGE_PATH + File.separator + IMAGE_NAME);
                    }
                    sp.setText(text);
                    sp.setUrl(url);
                }
                wcm.setPlatformActionListener(this);
                wcm.share(sp);
            }
            break;
            case 2: {
                // Same parameters as the Moments branch, sent to WeChat friends.
                Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
                if (!wechat.isClientValid()) {
                    Toast.makeText(mActivity, R.string.share_wechat_not_exist, Toast.LENGTH_SHORT).show();
                    return;
                }
                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setTitle(mActivity.getResources().getText(R.string.app_name).toString());
                sp.setShareType(isShareImag? Platform.SHARE_IMAGE : Platform.SHARE_WEBPAGE);
                if(isShareImag) {
                    sp.setImageUrl(url);
                }else {
                    if (StorageUtils.hasStoragePermission(mActivity)) {
                        sp.setImagePath(IMAGE_PATH + File.separator + IMAGE_NAME);
                    }
                    sp.setText(text);
                    sp.setUrl(url);
                }
                wechat.setPlatformActionListener(this);
                wechat.share(sp);
            }
            break;
            case 3: {
                Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
                if (!weibo.isClientValid()) {
                    Toast.makeText(mActivity, R.string.share_weibo_not_exist, Toast.LENGTH_SHORT).show();
                    return;
                }
                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setTitle(mActivity.getResources().getText(R.string.app_name).toString());
                sp.setShareType(isShareImag ? Platform.SHARE_IMAGE : Platform.SHARE_WEBPAGE);
                if(isShareImag) {
                    sp.setImageUrl(url);
                }else {
                    if (StorageUtils.hasStoragePermission(mActivity)) {
                        sp.setImagePath(IMAGE_PATH + File.separator + IMAGE_NAME);
                    }
                    // Weibo gets no separate link field, so the link is appended to the text with
                    // no separator: text "Hi" and url "abc" become "Hiabc". A null text turns into
                    // the literal "null" in front of the url.
                    sp.setText(text + url);
                }
                weibo.setPlatformActionListener(this);
                weibo.share(sp);
            }
            break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_qq_view:
                // Each platform row saves a channel number from 1 to 4 under share_channel before
                // sharing. The popup is dismissed even when share() returned early because the
                // client app is missing.
                SPUtils.putInt("share_channel", 1, mActivity);
                share(shareText, url, QQ_PLATFORM, isShareImg);
                window.dismiss();
                break;
            case R.id.share_wechat:
                SPUtils.putInt("share_channel", 2, mActivity);
                share(shareText, url, WECHAT_PLATFORM, isShareImg);
                window.dismiss();
                break;
            case R.id.share_wechat_moments:
                SPUtils.putInt("share_channel", 3, mActivity);
                share(shareText, url, WECHAT_MOMENT_PLATFORM, isShareImg);
                window.dismiss();
                break;
            case R.id.share_sina_view:
                SPUtils.putInt("share_channel", 4, mActivity);
                share(shareText, url, SINA_WEIBO_PLATFORM, isShareImg);
                window.dismiss();
                break;
            case R.id.close_view:
                window.dismiss();
                break;
        }
    }

    /**
     * Called by ShareSDK for the Platform whose listener share() set to this instance.
     */
    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
        // 分享成功
        LogUtils.i(TAG, "onComplete");
        mHandler.sendEmptyMessage(HandlerWhatCode.SHARE_SUC);
    }

    @Override
    public void onError(Platform platform, int action, Throwable throwable) {
        LogUtils.i("OnError", "throwable: platform:" + platform.getName() + "Error:" + throwable.getLocalizedMessage());
        // 分享失败
        mHandler.sendEmptyMessage(HandlerWhatCode.SHARE_FAIL);
    }

    @Override
    public void onCancel(Platform platform, int action) {
        // 分享取消
        mHandler.sendEmptyMessage(HandlerWhatCode.SHARE_CANCEL);
    }

    @Override
    public void onDismiss() {
        // 设置窗口背景的透明度
        if (null != mActivity) {
            // Alpha 1.0 makes the activity window fully opaque again after the 0.3 dim.
            WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
            lp.alpha = 1.0f;
            mActivity.getWindow().setAttributes(lp);
        }
    }

    /**
     * 渐变效果
     */
    private void setShowLayoutParams() {
        if (null != mActivity) {
            WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
            // Alpha 0.3 leaves the activity window 30 percent opaque behind the popup until
            // onDismiss resets it.
            lp.alpha = 0.3f;
            mActivity.getWindow().setAttributes(lp);
        }
    }

    /**
     * 微信分享回调
     *
     * @param code
     */
    @Override
    public void onShareResult(int code) {
        LogUtils.i(TAG, "code:" + code);
        // Only the OK, user-cancel and auth-denied codes send a message; any other code is logged
        // and produces no Handler message.
        switch (code) {
            case BaseResp.ErrCode.ERR_OK:
                if (null != mHandler) {
                    mHandler.sendEmptyMessage(HandlerWhatCode.SHARE_SUC);
                }
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                if (null != mHandler) {
                    mHandler.sendEmptyMessage(HandlerWhatCode.SHARE_CANCEL);
                }
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                if (null != mHandler) {
                    mHandler.sendEmptyMessage(HandlerWhatCode.SHARE_FAIL);
                }
                break;
            default:
                break;
        }
    }
}
