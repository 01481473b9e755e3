package com.pelranix.pelranix.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelranix.pelranix.R;
import com.pelranix.pelranix.models.CalcControl;
import com.pelranix.pelranix.utilities.UtilityFunctions;

/**
 * This activity will used for showing a preview of the calculator on screen with the disabled buttons applied on it.
 */
public class PreviewCalcControlActivity extends PelraNixBaseActivity
{
    //The web view which previews the calculator.

    private WebView calculatorPreviewWebView;


    //The calculator settings whose disabled functions are shown in the preview.
    private CalcControl calcControlPreview;


    // method of preview activity creation
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_calc_control);

        initializeConnectionSnackbar();

        // sets the status bar color
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorStatusBarGreen));

        // get calculator item from intent
        calcControlPreview = (CalcControl) getIntent().getSerializableExtra("customCalc");

        // get web view from layout which will show the calculator
        calculatorPreviewWebView = findViewById(R.id.calculatorPreviewWebView);

        // The client is set before loadUrl so that onPageFinished fires for this load.
        calculatorPreviewWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                // The call runs after the page has loaded so that it reaches the loaded
                // calculator. For example, disabled functions ["sin","cos"] give
                // nativeCalls.disableButtons(['sin','cos']). An empty list gives
                // disableButtons([]).
                StringBuilder sb = new StringBuilder();
                // This requires the "customCalc" extra to be present in the intent.
                for (String disabledFunction : calcControlPreview.getDisabledFunctions())
                    sb.append(String.format("'%s',", disabledFunction));
                // This drops the comma after the last element.
                if (sb.toString().endsWith(",")) sb.deleteCharAt(sb.length() - 1);
                String script = String.format("nativeCalls.disableButtons([%s])", sb.toString());
                calculatorPreviewWebView.evaluateJavascript(script, null);
            }
        });
        calculatorPreviewWebView.loadUrl("file:///android_asset/"+"index.html");

        WebSettings webSettings = calculatorPreviewWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    /**
     * Method called up when resuming the activity.
     */
    @Override
    protected void onResume() {
        super.onResume();

        //Make brightness of screen goes normal again if it has been changed previously by starting and/or cancelling
        // a test.
        UtilityFunctions.getInstance().changeScreenBrightness(this, false);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }
    public void onClickBack(View view) {
        finish();
    }


    // when the activity is destroyed, clear button status
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // An empty array re-enables every button that the preview disabled.
        String script = String.format("nativeCalls.disableButtons([%s])", "");
        calculatorPreviewWebView.evaluateJavascript(script, null);
    }
}
