/*
 * An EditText with one trailing icon whose drawable level records the field's state. At level 0
 * the icon is a clear button that shows while the field has focus and text. At levels 1 and 2 it
 * is a status icon that callers set through setDrawable, and it stays through focus loss. The text
 * watcher, onFocusChanged and onTouchEvent each read the current level and the focused field
 * before acting, and apart from focus gain only setDrawable changes the level.
 */
package com.brivatia.pgymanager.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import com.brivatia.pgymanager.R;

public class StatusEditTextView extends AppCompatEditText{
    /**
     * The single icon for every state. Its level holds the state, so it is changed in place and
     * never swapped for another drawable.
     */
    public Drawable clearDrawable;
    public Context context;
    /**
     * Reused on every ACTION_UP instead of allocating a new Rect for each touch.
     */
    public Rect clearBounds = new Rect();
    /**
     * Mirrors the last onFocusChanged call. Text-change handling and tap-to-clear depend on it.
     */
    public boolean focused = false;

    public StatusEditTextView(Context context) {
        super(context);
        // Must be set before init(), which loads the icon through this field.
        this.context = context;
        init();
    }

    public StatusEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public StatusEditTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    public final void init() {
        // Levels 1 and 2 are set only through setDrawable. Only level 0 allows tap-to-clear and is
        // hidden on focus loss.
        clearDrawable = context.getResources().getDrawable(R.drawable.edit_clear);
        // The field starts with no icon. One appears only after focus gain with text present, a
        // text edit while focused, or a setDrawable call.
        setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        // Also fires for the setText("") of tap-to-clear, so a clear while focused calls
        // setDrawable(0) on empty text, which hides the icon.
        addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text edits reset the icon to level 0 only while focused. When unfocused, a level
                // set through setDrawable is kept.
                if (focused) {
                    setDrawable(0);
                }
            }

        });
    }


    @Override
    public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Stored before the branches and before super, so the watcher and onTouchEvent see the new
        // state from this point on.
        this.focused = focused;
        if (focused) {
            // Gaining focus always ends at level 0, and the icon shows only if there is text.
            if (clearDrawable.getLevel() == 0) {
                if (length() > 0) {
                    setCompoundDrawablesWithIntrinsicBounds(null, null, clearDrawable, null);
                }
            } else {
                clearDrawable.setLevel(0);
                if (length() > 0) {
                    setCompoundDrawablesWithIntrinsicBounds(null, null, clearDrawable, null);
                }
            }
        } else {
            // On focus loss only a level-0 icon is removed. Level 1 or 2 icons stay visible.
            if (clearDrawable.getLevel() == 0) {
                setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        }
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Tap-to-clear works only at level 0 and only while focused.
        if (clearDrawable.getLevel() == 0) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                // The hit area extends past the view: x from width-2*iconW to width+iconW, y from
                // -iconH to 2*height. For example, 600x100 with a 48 px icon gives x 504..647 and
                // y -48..199.
                clearBounds.set(0, 0, getWidth(), getHeight() * 2);
                // Left is taken from right while right still equals getWidth(). Computing it after
                // the next line widens right would give width-iconW instead of width-2*iconW.
                clearBounds.left = (clearBounds.right - clearDrawable.getIntrinsicWidth()*2);
                clearBounds.top = -clearDrawable.getIntrinsicHeight();
                clearBounds.right = getWidth() + clearDrawable.getIntrinsicWidth();
                Log.d("EditTextView", "ev.X : " + x + "ev.Y: " + y + " " + clearBounds.toString());
                // A tap inside the area while the field is unfocused clears nothing.
                if (clearBounds.contains(x, y) && focused) {
                    Log.d("EditTextView", "setText");
                    setText("");
                }
            }
        }
        // The event always reaches super, so a clearing tap still moves focus and the cursor as
        // usual.
        return super.onTouchEvent(event);
    }

    /**
     * Level 0 shows the icon only for non-empty text, and levels 1 and 2 always show it. Level 3
     * hides it without changing the drawable level. Other values do nothing.
     */
    public void setDrawable(int level) {
        switch (level) {
            case 0:
                // The level is reset before the text check, so even with empty text a later touch
                // treats the field as level 0.
                clearDrawable.setLevel(0);
                if (length() >= 1 && !"".equals(getText().toString())) {
                    setCompoundDrawablesWithIntrinsicBounds(null, null, clearDrawable, null);
                } else {
                    setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
                break;
            case 1:
                clearDrawable.setLevel(1);
                setCompoundDrawablesWithIntrinsicBounds(null, null, clearDrawable, null);
                break;
            case 2:
                clearDrawable.setLevel(2);
                setCompoundDrawablesWithIntrinsicBounds(null, null, clearDrawable, null);
                break;
            case 3:
                // The level is left unchanged, so if it was 0, onTouchEvent still clears on a tap
                // in the area while no icon is drawn.
                setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                break;
        }
    }
}
