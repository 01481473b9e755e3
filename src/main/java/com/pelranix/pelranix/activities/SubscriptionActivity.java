package com.pelranix.pelranix.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelranix.pelranix.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shows the licence expiry of the signed-in account, as stored at sign-in (pref
 * "userLicenseExpiry"), or that the account has none. Nothing here buys or changes a licence.
 */
public class SubscriptionActivity extends PelraNixBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);

        initializeConnectionSnackbar();

        TextView textViewSubscriptionStatus = findViewById(R.id.textViewSubscriptionStatus);
        String licenseExpiry = getSharedPreferences("PelraNix", Context.MODE_PRIVATE).getString("userLicenseExpiry", null);

        if (licenseExpiry == null || licenseExpiry.isEmpty() || licenseExpiry.equals("null")) {
            textViewSubscriptionStatus.setText(R.string.subscription_none);
            return;
        }

        // The server sends dates in the same UTC form UtilityFunctions.dateFromString reads.
        SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        serverFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date expiry = serverFormat.parse(licenseExpiry);
            String shownDate = DateFormat.getDateInstance(DateFormat.LONG).format(expiry);
            if (expiry.after(new Date())) {
                textViewSubscriptionStatus.setText(getString(R.string.subscription_valid_until, shownDate));
            } else {
                textViewSubscriptionStatus.setText(getString(R.string.subscription_expired_on, shownDate));
            }
        } catch (ParseException e) {
            // An expiry in another form is shown as the server sent it.
            textViewSubscriptionStatus.setText(getString(R.string.subscription_expiry, licenseExpiry));
        }
    }

    @SuppressWarnings("unused")
    public void onClickBack(View view) {
        finish();
    }
}
