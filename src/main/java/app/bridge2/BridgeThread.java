/*
 * Worker loop that takes BridgeRequests from the shared queue, registers a BridgeReceiver on the
 * host's context, starts the BridgeActivity action picked by the request type and then waits on
 * its own monitor. The broadcast calls onBridgeEvent, which unregisters the receiver, runs the
 * callback and notifies the loop. The next request therefore starts only after the previous one's
 * broadcast.
 */
package app.bridge2;

import com.brivatia.permission.bridge.BridgeActivity;

import java.util.concurrent.BlockingQueue;

public final class BridgeThread extends Thread implements BridgeReceiver.BridgeListener {

    public final BlockingQueue<BridgeRequest> requests;
    public BridgeRequest request;
    public BridgeReceiver receiver;

    public BridgeThread(BlockingQueue<BridgeRequest> requests) {
        this.requests = requests;
    }

    // Starts the BridgeActivity action that matches the request type
    public final void dispatch() {
        // Types 1 to 8 each start one action, and only type 2 passes the data array; any other
        // type starts nothing, and run still waits for a broadcast.
        switch (request.getType()) {
            case 1:
                BridgeActivity.openAccessSettings(request.getHost());
                break;
            case 2:
                BridgeActivity.openOverlayWindow(request.getHost(), request.getData());
                break;
            case 3:
                BridgeActivity.openAudioRecord(request.getHost());
                break;
            case 4:
                BridgeActivity.openScreenRecord(request.getHost());
                break;
            case 5:
                BridgeActivity.showSmartAuthDialog(request.getHost());
                break;
            case 6:
                BridgeActivity.openCamera(request.getHost());
                break;
            case 7:
                BridgeActivity.openBluetooth(request.getHost());
                break;
            case 8:
                BridgeActivity.usingProjection(request.getHost());
                break;
            default:
                break;
        }
    }

    @Override
    public void onBridgeEvent() {
        // Runs while run is inside wait, which has released this monitor; the callback must be
        // non-null, because it is called without a check.
        synchronized (this) {
            receiver.unregister();
            request.getCallback().onFinish();
            notify();
        }
    }

    @Override 
    public void run() {
        while (true) {
            synchronized (this) {
                try {
                    request = requests.take();
                } catch (InterruptedException e) {
                    continue;
                } 
                // Registered before dispatch so that a broadcast triggered by the launched action
                // is not missed.
                receiver = new BridgeReceiver(request.getHost().getContext(), this);
                receiver.register();
                dispatch();
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
