package com.pelranix.pelranix.utilities.errortypes;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * The content of the error pop-up that UtilityFunctions.showErrorPopUp shows. A null value
 * leaves that part of the pop-up as the layout has it.
 */
public interface ErrorType {
    Drawable getIcon();

    String getTitle();

    String getText();

    String getClickableText();

    ClickableSpan getClickableTextAction();

    String getButtonLabel();

    View.OnClickListener getOnClickListener();

    void setContext(Context context);
}
