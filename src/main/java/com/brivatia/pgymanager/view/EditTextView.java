/*
 * An AppCompatEditText with a clear icon on its right. The icon appears when the field holds text,
 * and after a focus change only while focused; tapping the icon's strip empties the field. A
 * TextWatcher re-runs updateClearIcon after each edit, and focus changes show or hide the icon.
 * onTouchEvent treats a release as a clear tap only while the right compound drawable is present.
 */
package com.brivatia.pgymanager.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import app.util.DeviceUtil;
import com.brivatia.pgymanager.R;

public class EditTextView extends AppCompatEditText{
    public Drawable clearDrawable;
    public Context context;
    /**
     * Reused on every release so no rect is allocated per touch.
     */
    public Rect clearBounds = new Rect();

    public EditTextView(Context context) {
        super(context);
        this.context=context;
        init();
    }

    public EditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        init();
    }

    public EditTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context=context;
        init();
    }

    public final void init()
    {
        clearDrawable = context.getResources().getDrawable(R.drawable.edit_clear_icon);
        // Starts with no compound drawables; the call at the end of init then adds the icon if the
        // view already holds text.
        setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void afterTextChanged(Editable e) {
                updateClearIcon();
            }

        });

        this.updateClearIcon();

    }

    public final void updateClearIcon(){
        if (length() >= 1 && !"".equals(getText())){
            setCompoundDrawablesWithIntrinsicBounds(null, null, clearDrawable, null);
            setCompoundDrawablePadding(DeviceUtil.dpToPx(5, context));
        }
        else{
            setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    @Override
    public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Gaining focus shows the icon only when text exists; losing focus always removes it,
        // whatever the content.
        if(focused){
            if (length() > 0){
                this.setCompoundDrawablesWithIntrinsicBounds(null, null, clearDrawable, null);
            }
        }
        else{
            setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    /**
     * Only while the clear icon shows, its hit area is the full height of the right-most strip,
     * one intrinsic icon width wide. For example, width 600 and icon 48 give x 552..599. The event
     * still goes to super, so normal cursor and focus handling continue.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Index 2 of getCompoundDrawables is the right drawable, so taps are ignored while the
        // icon is hidden.
        if (clearDrawable != null && getCompoundDrawables()[2] != null && event.getAction() == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            clearBounds.set(0, 0, getWidth(), getHeight());
            clearBounds.left = (clearBounds.right - clearDrawable
                    .getIntrinsicWidth());
            if (clearBounds.contains(x, y)) {
                // setText fires the TextWatcher, which then hides the icon because the length
                // drops to 0.
                setText("");
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    @TargetApi(26)
    public int getAutofillType() {
        return View.AUTOFILL_TYPE_NONE;
    }
}
