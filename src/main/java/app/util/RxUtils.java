package app.util;

import x6.a_2;

import y6.b_2;

public class RxUtils {

    /**
     * 取消全部Rx注册接。
     *
     * @param disposables {@link b_2}
     */
    public static void disposeAll(b_2... disposables) {
        // A null array, null entries and already disposed entries are skipped.
        if (disposables != null && disposables.length > 0) {
            for (b_2 disposable : disposables) {
                if (disposable != null && !disposable.isDisposed()) {
                    disposable.dispose();
                }
            }
        }
    }

    /**
     * Behaves exactly like disposeAll.
     */
    public static void disposeAllQuietly(b_2... disposables) {
        if (disposables != null && disposables.length > 0) {
            for (b_2 disposable : disposables) {
                if (disposable != null && !disposable.isDisposed()) {
                    disposable.dispose();
                }
            }
        }
    }

    public static v6.m_2 applySingleSchedulers(v6.j_2 single){
        return single.R(q7.a_2.b())
                .b0(q7.a_2.b())
                .E(a_2.a());
    }

    public static p8.a_2 applyFlowableSchedulers(v6.d_2 flowable){
        return flowable.D(q7.a_2.b())
                .I(q7.a_2.b())
                .r(a_2.a());
    }

    /**
     * Each transformer forwards the upstream to the matching apply method, so every caller gets
     * the same scheduler chain.
     */
    public static <T> v6.n_2<T,T> singleTransformer(){
        return upstream -> applySingleSchedulers(upstream);
    }

    public static <T> v6.h<T,T> flowableTransformer(){
        return upstream -> applyFlowableSchedulers(upstream);
    }
}
