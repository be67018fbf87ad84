package app.bridge2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Listens for the com.brivatia.permission.bridge broadcast that notifyBridge sends. Each receipt calls
 * the listener once, and the owner must unregister it.
 */
public class BridgeReceiver extends BroadcastReceiver {

    public final Context context;
    public final BridgeListener listener;

    public BridgeReceiver(Context context, BridgeListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static void notifyBridge(Context context) {
        Intent intent = new Intent("com.brivatia.permission.bridge");
        context.sendBroadcast(intent);
    }

    public void register() {
        IntentFilter intentFilter = new IntentFilter("com.brivatia.permission.bridge");
        // From SDK 31 the overload with flags is used, so that only this app's broadcast reaches
        // it; below 31 the two-argument form is used.
        if (Build.VERSION.SDK_INT >= 31) {
            context.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, intentFilter);
        }
    }

    public void unregister() {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onBridgeEvent();
    }


    public interface BridgeListener {

        void onBridgeEvent();
    }
}
