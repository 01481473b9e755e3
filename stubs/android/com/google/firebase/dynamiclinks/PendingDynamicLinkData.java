// Stand-in for com.google.firebase.dynamiclinks.PendingDynamicLinkData of firebase-dynamic-links (kept off the class
// path: link lookup is Google's service). It is not the real library: it holds the link the stand-in
// FirebaseDynamicLinks read from the Intent.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData {

    private final Uri link;

    PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
