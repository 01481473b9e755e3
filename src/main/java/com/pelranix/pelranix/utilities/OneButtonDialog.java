/*
 * Wraps a no-title Dialog built from dialog_one_button. The constructor gives the button a dismiss
 * listener. The setters fill in texts, the image and the button look, and each one that sets text
 * or the image also makes that view visible. Parts never set keep the visibility the layout gives
 * them. Nothing appears until show is called, and the setters work on the dialog's views whether
 * it is shown yet or not.
 */
package com.pelranix.pelranix.utilities;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelranix.pelranix.R;

/**
 * A dialog with an optional top image, a title, an optional bold header, a message and one
 * button. The setters return the dialog so calls can be chained. The button says OK and dismisses
 * the dialog unless a text or a listener is given; a given listener replaces the dismiss.
 */
public class OneButtonDialog {
    private final Activity activity;
    private final Dialog dialog;
    private final Button button;

    public OneButtonDialog(Activity activity) {
        this.activity = activity;
        dialog = new Dialog(activity);
        // The window feature has to be requested before setContentView. Android rejects a feature
        // request once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_one_button);

        button = dialog.findViewById(R.id.oneButtonDialogButton);
        // This is the default action. setButtonOnClickListener replaces it and does not add to it.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    public OneButtonDialog setTitle(int stringId) {
        showText(R.id.oneButtonDialogTitle, activity.getString(stringId));
        return this;
    }

    public OneButtonDialog setMessageHeader(int stringId) {
        showText(R.id.oneButtonDialogMessageHeader, activity.getString(stringId));
        return this;
    }

    /**
     * Resolves the string id through the activity and then takes the same path as the String
     * overload.
     */
    public OneButtonDialog setMessage(int stringId) {
        return setMessage(activity.getString(stringId));
    }

    public OneButtonDialog setMessage(String message) {
        showText(R.id.oneButtonDialogMessage, message);
        return this;
    }

    /**
     * Width and height are in dp.
     */
    public OneButtonDialog setTopImage(int drawableId, int width, int height) {
        ImageView topImage = dialog.findViewById(R.id.oneButtonDialogTopImage);
        float density = activity.getResources().getDisplayMetrics().density;
        // Converts dp to pixels and truncates. For example, 120 dp at density 3 gives 360 px.
        topImage.setLayoutParams(new LinearLayout.LayoutParams((int) (width * density), (int) (height * density)));
        topImage.setImageResource(drawableId);
        topImage.setVisibility(View.VISIBLE);
        return this;
    }

    public OneButtonDialog setButtonText(int stringId) {
        button.setText(stringId);
        return this;
    }

    public OneButtonDialog setButtonBlueBackground() {
        button.setBackgroundColor(activity.getResources().getColor(R.color.core_dialog_button_blue));
        button.setTextColor(activity.getResources().getColor(android.R.color.white));
        return this;
    }

    /**
     * The given listener replaces the dismiss, so it has to call dismiss itself if the dialog
     * should close.
     */
    public OneButtonDialog setButtonOnClickListener(View.OnClickListener listener) {
        button.setOnClickListener(listener);
        return this;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Looks the view up inside the dialog, sets its text and makes it visible. Used by the title,
     * header and message setters.
     */
    private void showText(int viewId, String text) {
        TextView textView = dialog.findViewById(viewId);
        textView.setText(text);
        textView.setVisibility(View.VISIBLE);
    }
}
