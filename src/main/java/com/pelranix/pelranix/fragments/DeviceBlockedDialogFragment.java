/*
 * Shows a frameless, non-cancelable dialog that the user leaves through its "got it" button, with
 * a link in the bottom note. The button dismisses the dialog and then notifies an optional
 * listener registered through setOKClickListener. The note's link opens a help page in whichever
 * app handles an ACTION_VIEW intent for the URI. The constructor fixes the style, onCreateView
 * inflates the layout, and onViewCreated removes the title, clears the window background and wires
 * both handlers.
 */
package com.pelranix.pelranix.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.pelranix.pelranix.R;
import com.pelranix.pelranix.utilities.UtilityFunctions;

public class DeviceBlockedDialogFragment extends DialogFragment {
    /**
     * Optional; while it is null the button only dismisses the dialog.
     */
    private OKButtonClickListener OKClickListener;
    public interface OKButtonClickListener {
        void onOKClicked(View view);
    }
    public DeviceBlockedDialogFragment() {
        super();
        // The style is read when the dialog is created, so it is set here, before that.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_device_blocked, container);
        // Back presses and taps outside cannot close the dialog, so the user closes it with the
        // button.
        setCancelable(false);
        return view;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getDialog().getWindow();
        if(window != null) {
            // Replaces the theme's window background with a transparent one, so only the inflated
            // layout is drawn.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        v.findViewById(R.id.buttonGotIt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses before calling the listener, so the listener runs while the dialog is
                // already closing.
                DeviceBlockedDialogFragment.this.dismiss();
                if(OKClickListener != null) {
                    OKClickListener.onOKClicked(view);
                }
            }
        });

        TextView bottomNoteTextView = v.findViewById(R.id.textViewBottomNote);
        // Adds an underline on top of the default span styling and routes taps on the link text to
        // handleLinkClicked.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
            }

            @Override
            public void onClick(@NonNull View widget) {
                handleLinkClicked();
            }
        };

        // Passes the span, the note view and the link string to the shared helper that attaches
        // the span to that text.
        UtilityFunctions.getInstance().setTextInTextViewAsLink(clickableSpan, bottomNoteTextView, getString(R.string.device_blocked_dialog_clickable_link));


    }

    private void handleLinkClicked() {
        // Fixed help page about devices that cannot run test mode.
        Uri uri = Uri.parse("https://support.example/hc/en-us/articles/360034619054-Android-Black-List-Devices-that-won-t-work-with-Test-Mode");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Replaces any earlier listener; passing null turns the callback off.
     */
    public void setOKClickListener(OKButtonClickListener OKClickListener) {
        this.OKClickListener = OKClickListener;
    }
}
