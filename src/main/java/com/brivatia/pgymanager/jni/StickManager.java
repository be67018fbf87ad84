/*
 * Wraps a native device-discovery and configuration library as a process-wide singleton. Requests
 * such as discoverKvm, scanWifi or setIP go straight to native methods and return at once. Results
 * come back through the jniCallback methods, which post a message to a handler on the main looper.
 * MsgHandler then calls the matching private on* method, which forwards the result to the one
 * listener registered for that event, if there is one. For discovery only a count arrives, and
 * onDiscovery fetches the stick array with getAllStick before notifying.
 */
package com.brivatia.pgymanager.jni;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brivatia.pgymanager.bean.NetWorkResult;
import com.brivatia.pgymanager.bean.WiFiInfo;
import com.brivatia.pgymanager.bean.WifiStateInfo;
import com.brivatia.pgymanager.stick.Stick;

public class StickManager {
    /**
     * Filters are pipe-separated type lists; the ALL value is the union of the KVM, PHSTICK and
     * SLSTICK values.
     */
    public static final String DISCOVER_FILTER_ALL = "ph|phb|kvm|ka2|sl";
    public static final String DISCOVER_FILTER_KVM = "kvm|ka2";
    public static final String DISCOVER_FILTER_PHSTICK = "ph|phb";
    public static final String DISCOVER_FILTER_SLSTICK = "sl";
    public static final String DISCOVER_PGY = "pgy";
    /**
     * Each jniCallback method posts with its own value and MsgHandler switches on the same
     * numbers, so a new operation needs a distinct number in both places.
     */
    private static final int MSG_WHAT_CHANGE_PWD = 7;
    private static final int MSG_WHAT_DISCOVERY = 4;
    private static final int MSG_WHAT_GET_STATUS = 8;
    private static final int MSG_WHAT_RESET = 6;
    private static final int MSG_WHAT_SCAN_WIFI = 2;
    private static final int MSG_WHAT_SET_IP = 5;
    private static final int MSG_WHAT_SET_WIFI = 1;
    private static final int MSG_WHAT_TEST_NET_WORK = 3;
    private static final int MSG_WHAT_VERIFY_PWD = 9;
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a reference to a
     * partly built instance.
     */
    private static volatile StickManager stickManager = null;
    protected long mJniObject;
    /**
     * Bound to the main looper, so listeners run on the UI thread whichever thread reports a
     * native result. It is assigned before the constructor body runs, so it already exists when
     * the native object is created.
     */
    private Handler mMainHandler = new MsgHandler(Looper.getMainLooper());

    static {
        // Loaded in the static initializer so the native methods are linked before any instance
        // exists; a thrown Exception is only printed.
        try {
            System.loadLibrary("kvmdiscover");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface OnGetStatusListener {
        void onGetStatus(String index, int result, int errorCode);
    }

    public interface OnSetIpListener {
        void onSetIp(String index, int result, int errorCode);
    }

    public interface OnStickDiscoverListener {
        void onStickDiscover(Stick[] sticks, int count);
    }

    public interface onScanWifiListener {
        void onScanWifi(String index, int result, int errorCode);
    }

    public interface onSetWifiListener {
        void onSetWifi(String index, int result, int errorCode);
    }

    // Delivers native callbacks on the main thread
    public class MsgHandler extends Handler {
        public MsgHandler(Looper looper) {
            super(looper);
        }

        /**
         * Overrides dispatchMessage rather than handleMessage, so every message goes straight into
         * this switch. For the int-result operations obj is the device index, arg1 the result and
         * arg2 the error code; discovery sends a boxed count and network testing sends a
         * NetWorkResult.
         */
        @Override
        public void dispatchMessage(Message message) {
            switch (message.what) {
                case 1:
                    StickManager.this.onSetWifi((String) message.obj, message.arg1, message.arg2);
                    return;
                case 2:
                    StickManager.this.onScanWifi((String) message.obj, message.arg1, message.arg2);
                    return;
                case 3:
                    NetWorkResult result = (NetWorkResult) message.obj;
                    StickManager.this.onTestNetwork(result.getIndex(), result.getLanstatus(), result.getNetstatus(), result.getErrorcode());
                    return;
                case 4:
                    // obj is the Integer boxed by jniCallbackKvmDiscover; the cast unboxes it for
                    // onDiscovery.
                    StickManager.this.onDiscovery((Integer) message.obj);
                    return;
                case 5:
                    StickManager.this.onSetIP((String) message.obj, message.arg1, message.arg2);
                    return;
                case 6:
                    StickManager.this.onReset((String) message.obj, message.arg1, message.arg2);
                    return;
                case 7:
                    StickManager.this.onChangePwd((String) message.obj, message.arg1, message.arg2);
                    return;
                case 8:
                    StickManager.this.onGetState((String) message.obj, message.arg1, message.arg2);
                    return;
                case MSG_WHAT_VERIFY_PWD:
                    StickManager.this.onVerifyPwd((String) message.obj, message.arg1, message.arg2);
                    return;
                default:
                    return;
            }
        }
    }

    private native boolean nativeCreateJNIObj();

    private native void nativeDestroyJNIObj();

    private native void nativeDiscoverKvm(String filter);

    private native Stick[] nativeGetAllStick();

    private native WiFiInfo[] nativeGetAllWifiInfo(String index);

    private native WifiStateInfo nativeGetCurrentWifiInfo(String index);

    private native void nativeKvmChangePwd(String index, String oldPassword, String newPassword);

    private native void nativeKvmGetState(String index);

    private native void nativeKvmReset(String index, String password);

    private native void nativeKvmScanWifi(String index);

    private native void nativeKvmSetIP(String index, int mode, String ip, String netmask, String gateway, String dns, String secondDns);

    private native void nativeKvmSetWifi(String index, String ssid, String password, int security, String options);

    private native void nativeKvmTestNetwork(String index);

    private native void nativeKvmVerifyPwd(String index, String password);

    /**
     * Private so getInstance is the only way to build one; building an instance also creates its
     * native object.
     */
    private StickManager() {
        CreateJNIObj();
    }

    /**
     * Checks once without locking for the common case, then again inside the lock, so two threads
     * racing on first use create only one instance.
     */
    public static StickManager getInstance() {
        if (stickManager == null) {
            synchronized (StickManager.class) {
                if (stickManager == null) {
                    stickManager = new StickManager();
                }
            }
        }
        return stickManager;
    }

    /**
     * Removing pending what-4 messages first means that if a newer count arrives before the main
     * thread has handled an older one, only the newer count is delivered; each callback below does
     * the same for its own code.
     */
    public void jniCallbackKvmDiscover(int count) {
        System.out.println("jniCallbackDiscover, count=" + count);
        this.mMainHandler.removeMessages(4);
        Message.obtain(this.mMainHandler, 4, count).sendToTarget();
    }

    private void jniCallbackKvmChangePwd(String index, int result, int errorCode) {
        System.out.println("jnionKvmChangePwd, result=" + result);
        this.mMainHandler.removeMessages(7);
        // This overload puts result in arg1, errorCode in arg2 and the index string in obj, the
        // layout MsgHandler unpacks.
        Message.obtain(this.mMainHandler, 7, result, errorCode, index).sendToTarget();
    }

    private void jniCallbackKvmGetState(String index, int result, int errorCode) {
        System.out.println("jnionKvmGetState, result=" + result);
        this.mMainHandler.removeMessages(8);
        Message.obtain(this.mMainHandler, 8, result, errorCode, index).sendToTarget();
    }

    private void jniCallbackKvmReset(String index, int result, int errorCode) {
        System.out.println("jnionKvmReset, result=" + result);
        this.mMainHandler.removeMessages(6);
        Message.obtain(this.mMainHandler, 6, result, errorCode, index).sendToTarget();
    }

    private void jniCallbackKvmScanWifi(String index, int result, int errorCode) {
        System.out.println("jnionKvmScanWifi, result=" + result);
        this.mMainHandler.removeMessages(2);
        Message.obtain(this.mMainHandler, 2, result, errorCode, index).sendToTarget();
    }

    private void jniCallbackKvmSetIP(String index, int result, int errorCode) {
        System.out.println("jnionKvmSetIP, result=" + result);
        this.mMainHandler.removeMessages(5);
        Message.obtain(this.mMainHandler, 5, result, errorCode, index).sendToTarget();
    }

    private void jniCallbackKvmSetWifi(String index, int result, int errorCode) {
        System.out.println("jnionKvmSetWifi, result=" + result + "errorCode >>>" + errorCode);
        this.mMainHandler.removeMessages(1);
        Message.obtain(this.mMainHandler, 1, result, errorCode, index).sendToTarget();
    }

    private void jniCallbackKvmTestNetwork(String index, int lanStatus, int netStatus, int errorCode) {
        System.out.println("jnionKvmTestNetwork, lanstatus=" + lanStatus + ", netstatus=" + netStatus);
        this.mMainHandler.removeMessages(3);
        // Four values do not fit in arg1 and arg2, so they are packed into a NetWorkResult that
        // travels as obj.
        NetWorkResult result = new NetWorkResult();
        result.setIndex(index);
        result.setLanstatus(lanStatus);
        result.setNetstatus(netStatus);
        result.setErrorcode(errorCode);
        Message.obtain(this.mMainHandler, 3, result).sendToTarget();
    }

    private void jniCallbackKvmVerifyPwd(String index, int result, int errorCode) {
        System.out.println("jnionKvmVerifyPwd, result=" + result);
        this.mMainHandler.removeMessages(MSG_WHAT_VERIFY_PWD);
        Message.obtain(this.mMainHandler, MSG_WHAT_VERIFY_PWD, result, errorCode, index).sendToTarget();
    }

    private void CreateJNIObj() {
        nativeCreateJNIObj();
    }

    private void DestroyJNIObj() {
        nativeDestroyJNIObj();
    }

    public void changePwd(String index, String oldPassword, String newPassword) {
        nativeKvmChangePwd(index, oldPassword, newPassword);
    }

    public void discoverKvm(String filter) {
        nativeDiscoverKvm(filter);
    }

    /**
     * Releases the native object when the collector finalizes this instance.
     */
    @Override
    public void finalize() {
        DestroyJNIObj();
    }

    /**
     * Reads the stick list held by the native side; onDiscovery calls it on each discovery
     * message, so listeners get whatever list exists when that message is handled.
     */
    public Stick[] getAllStick() {
        return nativeGetAllStick();
    }

    public WiFiInfo[] getAllWifiInfo(String index) {
        return nativeGetAllWifiInfo(index);
    }

    public WifiStateInfo getCurrentWifiInfo(String index) {
        return nativeGetCurrentWifiInfo(index);
    }

    /**
     * Only starts the request; the outcome arrives later on the main thread through
     * OnGetStatusListener.
     */
    public void getState(String index) {
        nativeKvmGetState(index);
    }

    public void reset(String index, String password) {
        nativeKvmReset(index, password);
    }

    public void scanWifi(String index) {
        nativeKvmScanWifi(index);
    }

    /**
     * mode and the address strings are passed through unchanged; the outcome arrives through
     * OnSetIpListener.
     */
    public void setIP(String index, int mode, String ip, String netmask, String gateway, String dns, String secondDns) {
        nativeKvmSetIP(index, mode, ip, netmask, gateway, dns, secondDns);
    }

    /**
     * Each setter keeps one listener per event type and replaces any earlier one; passing null
     * stops delivery, because the on* methods check for null.
     */
    public void setOnGetStatusListener(OnGetStatusListener listener) {
        this.getStatusListener = listener;
    }

    public void setOnScanWifiListener(onScanWifiListener listener) {
        this.scanWifiListener = listener;
    }

    public void setOnSetIpListener(OnSetIpListener listener) {
        this.setIpListener = listener;
    }

    public void setOnSetWifiListener(onSetWifiListener listener) {
        this.setWifiListener = listener;
    }

    public void setOnStickDiscoverListener(OnStickDiscoverListener listener) {
        this.stickDiscoverListener = listener;
    }

    /**
     * security and options are passed through unchanged; the outcome arrives through
     * onSetWifiListener.
     */
    public void setWifi(String index, String ssid, String password, int security, String options) {
        nativeKvmSetWifi(index, ssid, password, security, options);
    }

    public void testNetwork(String index) {
        nativeKvmTestNetwork(index);
    }

    public void verifyPwd(String index, String password) {
        nativeKvmVerifyPwd(index, password);
    }

    private OnStickDiscoverListener stickDiscoverListener;

    private OnGetStatusListener getStatusListener;

    private onSetWifiListener setWifiListener;

    private onScanWifiListener scanWifiListener;

    private OnSetIpListener setIpListener;

    private void onChangePwd(String index, int result, int errorCode) {
    }

    /**
     * Runs on the main thread; the array is fetched even when no listener is set, and the count
     * from the callback is passed on beside it.
     */
    private void onDiscovery(int count) {
        Stick[] sticks = getAllStick();
        if (this.stickDiscoverListener != null)
            this.stickDiscoverListener.onStickDiscover(sticks, count);
    }

    private void onGetState(String index, int result, int errorCode) {
        if (this.getStatusListener != null)
            this.getStatusListener.onGetStatus(index, result, errorCode);
    }

    private void onReset(String index, int result, int errorCode) {
    }

    private void onSetIP(String index, int result, int errorCode) {
        if (this.setIpListener != null)
            this.setIpListener.onSetIp(index, result, errorCode);
    }

    private void onSetWifi(String index, int result, int errorCode) {
        if (this.setWifiListener != null)
            this.setWifiListener.onSetWifi(index, result, errorCode);
    }

    private void onTestNetwork(String index, int lanStatus, int netStatus, int errorCode) {
    }

    private void onVerifyPwd(String index, int result, int errorCode) {
    }

    private void onScanWifi(String index, int result, int errorCode) {
        if (this.scanWifiListener != null)
            this.scanWifiListener.onScanWifi(index, result, errorCode);
    }
}
