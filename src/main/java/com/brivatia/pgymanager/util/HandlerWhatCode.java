package com.brivatia.pgymanager.util;

/**
 * Handler What Code统一管理
 *
 */

public interface HandlerWhatCode {
    /**
     * 分享成功
     */
    int SHARE_SUC = 201;
    /**
     * 取消分享
     */
    int SHARE_CANCEL = 202;
    /**
     * 分享失败
     */
    int SHARE_FAIL = 203;

    /**
     * 分享文本失败
     */
    int SHARE_TEXT_FAIL = 204;
}
