/*
 * Empty generic presenter base, parameterised by view, model and contract types.
 */
package app.mvp;

import com.brivatia.basevpn.mvp.BaseUIView;

public abstract class BasePresenter<V extends BaseUIView, M,CONTRACT> {
}
