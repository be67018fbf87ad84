/*
 * Base view model that hands out one lazily created UiLiveData container, and through it several
 * lazily created LiveEvent channels. UiLiveData is an inner class, so its getters use the
 * enclosing view model's ensureLiveData to create each channel on first access and keep it
 * afterwards. The lifecycle callbacks and accept are empty hooks that subclasses may override.
 */
package com.brivatia.basevpn.mvvm.viewmodel;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.util.Map;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import livedata.LiveEvent;
import mvvm.IBaseViewModel;

public class BaseViewModel<M> extends AndroidViewModel implements IBaseViewModel, Consumer<Disposable> {
    public UiLiveData liveEvents;

    /**
     * Creates the container on the first call and returns that same instance on later calls, so
     * observers attached through it keep working.
     */
    public UiLiveData getLiveEvents() {
        if (liveEvents == null) liveEvents = new UiLiveData();
        return liveEvents;
    }

    protected BaseViewModel() {
        super(null);
    }

    @Override
    public void onCleared() {
        super.onCleared();
    }

    @Override
    public void accept(Disposable disposable) {

    }

    /**
     * Returns the argument unchanged when it is non-null, otherwise a new LiveEvent. Callers
     * assign the result back to their own field, so each channel is created only once.
     */
    public LiveEvent ensureLiveData(LiveEvent liveData) {
        return liveData == null ? new LiveEvent() : liveData;
    }

    // Lifecycle的生命周期方法
    @Override
    public void onAny(LifecycleOwner owner, Lifecycle.Event event) {

    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    /**
     * Shared key strings with the values CLASS and BUNDLE.
     */
    public static final class ExtraKeys {
        public static String keyClass = "CLASS";
        public static String keyBundle = "BUNDLE";
    }

    /**
     * Non-static inner class, so every instance is tied to an enclosing BaseViewModel. Each getter
     * follows the same pattern: for example, getMessage creates the message event on its first
     * call and returns that same object on every call after.
     */
    public final class UiLiveData extends LiveEvent {
        public LiveEvent<Boolean> visible;
        public LiveEvent<Boolean> enabled;
        public LiveEvent<Void> voidEvent;
        public LiveEvent<String> message;
        public LiveEvent<Map<String, Object>> params;
        public LiveEvent<Map<String, Object>> extras;

        public LiveEvent<Boolean> getVisible() {
            return visible = ensureLiveData(visible);
        }

        public LiveEvent<Void> getVoidEvent() {
            return voidEvent = ensureLiveData(voidEvent);
        }

        public LiveEvent<Boolean> getEnabled() {
            return enabled = ensureLiveData(enabled);
        }

        public LiveEvent<String> getMessage() {
            return message = ensureLiveData(message);
        }

        public LiveEvent<Map<String, Object>> getParams() {
            return params = ensureLiveData(params);
        }

        public LiveEvent<Map<String, Object>> getExtras() {
            return extras = ensureLiveData(extras);
        }
    }
}
