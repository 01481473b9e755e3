/*
 * Shows a dialog with two buttons. The update button tries the store app's market: link for the
 * WebView package, falls back to the store's https page when no app can open that link, and then
 * closes the dialog. The close button only dismisses.
 */
package com.pelranix.pelranix.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.pelranix.pelranix.R;

/**
 * Tells the user that the installed system WebView is too old to run the calculator and offers
 * its store page.
 */
public class UpdateWebViewFragment extends DialogFragment {

    /**
     * Appended to both store links, so the market link and the web fallback point at the same
     * listing.
     */
    private static final String WEBVIEW_PACKAGE = "com.google.android.webview";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_update_webview, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.buttonUpdateWebView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The market: scheme needs an installed app that handles it. When there is
                    // none, startActivity throws ActivityNotFoundException and the web link is
                    // tried.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + WEBVIEW_PACKAGE)));
                } catch (ActivityNotFoundException e) {
                    // No store app: the store's web page instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + WEBVIEW_PACKAGE)));
                }
                // Reached after either link has started. If the https link also finds no handler,
                // its exception leaves onClick and the dialog stays open.
                dismiss();
            }
        });

        view.findViewById(R.id.buttonCloseUpdateWebView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
