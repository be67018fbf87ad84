/*
 * Holds one bridge call: the host is fixed at construction, while the type, data and callback are
 * set before the request is enqueued. BridgeThread picks the action by type, passes data only for
 * type 2, and calls the callback when the broadcast arrives.
 */
package app.bridge2;

import host.BridgeHost;

public final class BridgeRequest {

    public final BridgeHost host;
    public int type;
    public String[] data;
    public ResultCallback callback;

    public BridgeRequest(BridgeHost host) {
        this.host = host;
    }

    public ResultCallback getCallback() {
        return callback;
    }

    public String[] getData() {
        return data;
    }

    public BridgeHost getHost() {
        return host;
    }

    public int getType() {
        return type;
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    public void setData(String[] data) {
        this.data = data;
    }

    public void setType(int type) {
        this.type = type;
    }


    public interface ResultCallback {
        void onFinish();
    }
}
