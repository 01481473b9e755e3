/*
 * A Material text input field that prints every key event to standard output before the input
 * method sees it, then hands the event to the parent unchanged.
 */
package com.pelranix.pelranix.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.google.android.material.textfield.TextInputEditText;

public class CustomTextInputEditText extends TextInputEditText {

    public CustomTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        System.out.println("onKeyPreIme " + event);
        // Returning the parent's result keeps key handling the same as a plain TextInputEditText.
        return super.onKeyPreIme(keyCode, event);
    }
}
