/*
 * A vertical LinearLayout used as a tab button. It shows selection by changing its first child's
 * image level and its second child's text color, and it forwards clicks to its parent
 * BottomNavigation with its own view id. The parent must be a BottomNavigation, and the first two
 * children must be an ImageView then a TextView, or the casts fail at runtime.
 */
package com.brivatia.pgymanager.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BottomNavigationButton extends LinearLayout {
    public boolean selected = false;

    public BottomNavigationButton(Context context) {
        super(context);
        initView();
    }

    public BottomNavigationButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BottomNavigationButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public void updateSelectedState(boolean selected) {
        ImageView iv = (ImageView) getChildAt(0);
        TextView tv = (TextView) getChildAt(1);
        if (selected != this.selected) {
            this.selected = selected;
        }
        // Image level 1 with blue text marks the selected state, and level 0 with grey text marks
        // the unselected state, so the drawable must vary by level.
        if (this.selected) {
            iv.setImageLevel(1);
            tv.setTextColor(Color.parseColor("#0078d7"));
        } else {
            iv.setImageLevel(0);
            tv.setTextColor(Color.parseColor("#999999"));
        }
    }

    public final void initView() {
        setOrientation(VERTICAL);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BottomNavigation par = (BottomNavigation) v.getParent();
                par.onButtonClick(v.getId());
            }
        });
    }

}
