/*
 * Describes an Apple sign-in error: icon, title, message, link text, link action and button label,
 * each read from Android resources through the stored Context when asked for, so a Context set by
 * setContext affects every later result.
 */
package com.pelranix.pelranix.utilities.errortypes;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

import com.pelranix.pelranix.R;

public class InvalidAppleStateError implements ErrorType{
    private Context context;

    public InvalidAppleStateError(Context context) {
        this.context = context;
    }

    @Override
    public Drawable getIcon() {
        return context.getDrawable(R.drawable.icon_exclamation);
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.error);
    }

    @Override
    public String getText() {
        return context.getString(R.string.error_apple_sign_in);
    }

    @Override
    public String getClickableText() {
        return context.getString(R.string.error_apple_sign_in_clickable_span);
    }

    @Override
    public ClickableSpan getClickableTextAction() {
        // Each call builds a new span; a click opens an ACTION_VIEW intent for the URI parsed from
        // this string resource.
        return new ClickableSpan() {
            @Override
            public void onClick(View widget) {

                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(context.getString(R.string.error_apple_sign_in_clickable_span)));
                context.startActivity(browserIntent);
            }
        };
    }

    @Override
    public String getButtonLabel() {
        return context.getString(R.string.button_ok);
    }

    @Override
    public View.OnClickListener getOnClickListener() {
        // No listener is supplied for the button.
        return null;
    }

    @Override
    public void setContext(Context context) {
        // Spans already handed out also use this, since they read the field at click time.
        this.context = context;
    }
}
