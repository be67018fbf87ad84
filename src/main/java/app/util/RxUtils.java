/*
 * Helps with RxJava 2 subscriptions. It disposes a batch of Disposables, skipping nulls and ones
 * already disposed. It also moves a Single, Flowable or Observable onto the io scheduler for
 * subscribing and unsubscribing, while delivering results on the Android main thread. The
 * transformer factories wrap that scheduler chain so callers can apply it with compose, as
 * WxPayUtils does.
 */
package app.util;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.disposables.Disposable;

public class RxUtils {

    /**
     * 取消全部Rx注册接。
     *
     * @param disposables {@link Disposable}
     */
    public static void disposeAll(Disposable... disposables) {
        // A null or empty varargs array does nothing.
        if (disposables != null && disposables.length > 0) {
            for (Disposable disposable : disposables) {
                if (disposable != null && !disposable.isDisposed()) {
                    disposable.dispose();
                }
            }
        }
    }

    public static void disposeAllQuietly(Disposable... disposables) {
        if (disposables != null && disposables.length > 0) {
            for (Disposable disposable : disposables) {
                if (disposable != null && !disposable.isDisposed()) {
                    disposable.dispose();
                }
            }
        }
    }

    /**
     * Raw types are used here, so the element type is only restored by the generic signature of
     * singleTransformer.
     */
    public static io.reactivex.SingleSource applySingleSchedulers(io.reactivex.Single single){
        return single.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static org.reactivestreams.Publisher applyFlowableSchedulers(io.reactivex.Flowable flowable){
        return flowable.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static <T> io.reactivex.SingleTransformer<T,T> singleTransformer(){
        // The upstream passes through the raw helper, so T is not checked inside the transformer.
        return upstream -> applySingleSchedulers(upstream);
    }

    public static <T> io.reactivex.FlowableTransformer<T,T> flowableTransformer(){
        return upstream -> applyFlowableSchedulers(upstream);
    }

    public static <T> io.reactivex.ObservableTransformer<T,T> observableTransformer(){
        // Observable has no separate apply helper, so the same scheduler chain is written inline.
        return upstream -> upstream.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
