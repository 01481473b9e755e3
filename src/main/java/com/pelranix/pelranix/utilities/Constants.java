package com.pelranix.pelranix.utilities;

import com.google.android.gms.common.api.GoogleApiClient;

public class Constants {
    /**
     * The Google sign-in client, shared by sign-in and sign-out.
     */
    public static GoogleApiClient mGoogleApiClient;
}
