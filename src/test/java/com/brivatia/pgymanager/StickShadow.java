/*
 * Replaces the native discovery calls of StickManager during tests. A search snapshots the static
 * devices array, reports its length on a new thread through the manager's own callback, and
 * nativeGetAllStick returns whatever array is current. The array is static, so it is shared across
 * tests until a test assigns it again; by default it is empty and a search finds nothing.
 */
package com.brivatia.pgymanager;

import com.brivatia.pgymanager.jni.StickManager;
import com.brivatia.pgymanager.stick.Stick;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native LAN discovery library "kvmdiscover" behind jni/StickManager (not here and
 * can't be had), registered for every run in robolectric.properties. A search finds the devices a
 * run put on the network (none unless it hands some in) and reports them at the callback the
 * library calls, from its own thread as the library does.
 */
@Implements(StickManager.class)
public class StickShadow {
    /** The routers on this network. */
    public static Stick[] devices = new Stick[0];

    /**
     * The real StickManager this shadow stands behind; the discovery callback is invoked on it.
     */
    @RealObject
    private StickManager manager;

    /**
     * Replaces the class's static initializer, so nothing in it runs under test.
     */
    @Implementation
    protected static void __staticInitializer__() {
        // no native library to load
    }

    /**
     * Reports success, so callers go on as if the native object exists.
     */
    @Implementation
    protected boolean nativeCreateJNIObj() {
        return true;
    }

    @Implementation
    protected void nativeDiscoverKvm(String filter) {
        // Taken before the thread starts, so the count reported is that of the array at search
        // time even if a test assigns a new one meanwhile.
        Stick[] found = devices;
        // The callback comes from a separate thread named kvmdiscover, so code that handles it
        // must cope with arriving off the main thread.
        new Thread(() -> manager.jniCallbackKvmDiscover(found.length), "kvmdiscover").start();
    }

    @Implementation
    protected Stick[] nativeGetAllStick() {
        // Returns the current array, not the snapshot taken at search time.
        return devices;
    }
}
