package com.pelranix.pelranix.utilities;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelranix.pelranix.R;

/**
 * A dialog with an optional top image, a title, a message and two buttons. The setters return
 * the dialog so calls can be chained. The buttons say Cancel and OK and both dismiss the dialog
 * unless texts or listeners are given; a given listener replaces the dismiss.
 */
public class TwoButtonDialog {
    private final Activity activity;
    private final Dialog dialog;
    private final Button leftButton;
    private final Button rightButton;

    public TwoButtonDialog(Activity activity) {
        this(activity, false);
    }

    /**
     * With stackButtons the buttons are put one above the other, for labels too long to share a
     * row.
     */
    public TwoButtonDialog(Activity activity, boolean stackButtons) {
        this.activity = activity;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_two_button);

        leftButton = dialog.findViewById(R.id.twoButtonDialogLeftButton);
        rightButton = dialog.findViewById(R.id.twoButtonDialogRightButton);
        View.OnClickListener dismissListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        };
        leftButton.setOnClickListener(dismissListener);
        rightButton.setOnClickListener(dismissListener);

        if (stackButtons) {
            LinearLayout buttons = dialog.findViewById(R.id.twoButtonDialogButtons);
            buttons.setOrientation(LinearLayout.VERTICAL);
            leftButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            rightButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public TwoButtonDialog setTitle(int stringId) {
        showText(R.id.twoButtonDialogTitle, activity.getString(stringId));
        return this;
    }

    public TwoButtonDialog setMessage(int stringId) {
        return setMessage(activity.getString(stringId));
    }

    public TwoButtonDialog setMessage(String message) {
        showText(R.id.twoButtonDialogMessage, message);
        return this;
    }

    public TwoButtonDialog setTopImage(int drawableId) {
        ImageView topImage = dialog.findViewById(R.id.twoButtonDialogTopImage);
        topImage.setImageResource(drawableId);
        topImage.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Width and height are in dp.
     */
    public TwoButtonDialog setTopImage(int drawableId, int width, int height) {
        float density = activity.getResources().getDisplayMetrics().density;
        dialog.findViewById(R.id.twoButtonDialogTopImage)
                .setLayoutParams(new LinearLayout.LayoutParams((int) (width * density), (int) (height * density)));
        return setTopImage(drawableId);
    }

    public TwoButtonDialog setLeftButtonText(int stringId) {
        leftButton.setText(stringId);
        return this;
    }

    public TwoButtonDialog setRightButtonText(int stringId) {
        rightButton.setText(stringId);
        return this;
    }

    public TwoButtonDialog setLeftButtonOnClickListener(View.OnClickListener listener) {
        leftButton.setOnClickListener(listener);
        return this;
    }

    public TwoButtonDialog setRightButtonOnClickListener(View.OnClickListener listener) {
        rightButton.setOnClickListener(listener);
        return this;
    }

    /**
     * Swaps the two buttons' colours, so the left (cancel) button is the highlighted one; used
     * when the right button's action is destructive.
     */
    public TwoButtonDialog invertButtonColors() {
        leftButton.setBackgroundColor(activity.getResources().getColor(R.color.core_dialog_button_blue));
        leftButton.setTextColor(activity.getResources().getColor(android.R.color.white));
        rightButton.setBackgroundColor(activity.getResources().getColor(R.color.core_dialog_button_grey));
        rightButton.setTextColor(activity.getResources().getColor(R.color.core_dialog_text));
        return this;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    private void showText(int viewId, String text) {
        TextView textView = dialog.findViewById(viewId);
        textView.setText(text);
        textView.setVisibility(View.VISIBLE);
    }
}
