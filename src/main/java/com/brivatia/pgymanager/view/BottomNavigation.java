package com.brivatia.pgymanager.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Bottom tab bar: holds BottomNavigationButton children, keeps one of them selected and tells
 * the listener which one was checked, by a tap or by check().
 */
public class BottomNavigation extends LinearLayout {
    private OnCheckChangedListener listener;

    public BottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckChangedListener(OnCheckChangedListener listener) {
        this.listener = listener;
    }

    public void check(int viewId) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof BottomNavigationButton) {
                ((BottomNavigationButton) child).updateSelectedState(child.getId() == viewId);
            }
        }
        if (listener != null) {
            listener.onCheckChangedListener(viewId);
        }
    }

    void onButtonClick(int id) {
        check(id);
    }

    public interface OnCheckChangedListener {
        void onCheckChangedListener(int checkedid);
    }
}
