/*
 * An AppCompatEditText that reports AUTOFILL_TYPE_NONE, so on API 26 and later the autofill
 * framework treats it as not autofillable; all other behaviour comes from the base class.
 */
package com.brivatia.pgymanager.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

public class EditTextAutoFillType extends AppCompatEditText {
    public EditTextAutoFillType(Context context) {
        super(context);
    }

    public EditTextAutoFillType(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextAutoFillType(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    @TargetApi(26)
    public int getAutofillType() {
        return View.AUTOFILL_TYPE_NONE;
    }
}
