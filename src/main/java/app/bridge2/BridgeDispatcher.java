/*
 * Creates one shared dispatcher on the first getInstance call. Its constructor starts a
 * BridgeThread reading the same unbounded queue, so enqueue returns without blocking, and that
 * thread handles requests in the order they arrive.
 */
package app.bridge2;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class BridgeDispatcher {

    public final BlockingQueue<BridgeRequest> requests = new LinkedBlockingQueue<>();
    public static BridgeDispatcher instance;

    public BridgeDispatcher() {
        BridgeThread bridgeThread = new BridgeThread(requests);
        bridgeThread.start();
    }

    public static BridgeDispatcher getInstance() {
        if (instance == null) {
            synchronized (BridgeDispatcher.class) {
                if (instance == null) {
                    instance = new BridgeDispatcher();
                }
            }
        }
        return instance;
    }

    public void enqueue(BridgeRequest request) {
        requests.add(request);
    }
}
