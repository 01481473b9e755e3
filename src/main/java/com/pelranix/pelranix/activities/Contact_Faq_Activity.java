/*
 * Sets the title and loads either the FAQ page or the contact page into the WebView, depending on
 * an int extra, with JavaScript enabled; the back button finishes the screen.
 */
package com.pelranix.pelranix.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pelranix.pelranix.R;

/**
 * Shows the support site's contact page (extra "navigationContactOrFaqUrl" = 1) or its FAQ
 * (= 2) in a WebView.
 */
public class Contact_Faq_Activity extends PelraNixBaseActivity {

    private static final String CONTACT_URL = "https://support.example/hc/en-us/requests/new";
    private static final String FAQ_URL = "https://support.example/hc/en-us";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_faq);

        initializeConnectionSnackbar();

        TextView textViewTitle = findViewById(R.id.textViewContactFaqTitle);
        WebView webView = findViewById(R.id.webViewContactFaq);
        // Links open inside this screen rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        // A WebView keeps JavaScript off unless it is enabled, so the pages' scripts need this
        // line.
        webView.getSettings().setJavaScriptEnabled(true);

        // A missing extra defaults to 1, and only 2 picks the FAQ, so any other value, such as 0
        // or 3, shows the contact page.
        if (getIntent().getIntExtra("navigationContactOrFaqUrl", 1) == 2) {
            textViewTitle.setText(R.string.contact_faq_title_faq);
            webView.loadUrl(FAQ_URL);
        } else {
            textViewTitle.setText(R.string.contact_faq_title_contact);
            webView.loadUrl(CONTACT_URL);
        }
    }

    @SuppressWarnings("unused")
    public void onClickBack(View view) {
        finish();
    }
}
