// Stand-in for com.google.firebase.dynamiclinks.FirebaseDynamicLinks of firebase-dynamic-links (kept off the class
// path: link lookup is Google's service). It is not the real library: it looks up nothing over the network. The link
// is the `link` query parameter of the Intent's data (a long dynamic link) or else the data Uri itself; short links
// are not resolved. An Intent without data gives a null result, as the real library does.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {

    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent.getData();
        if (data == null) {
            return Tasks.forResult(null);
        }
        String link = data.getQueryParameter("link");
        return Tasks.forResult(new PendingDynamicLinkData(link != null ? Uri.parse(link) : data));
    }
}
