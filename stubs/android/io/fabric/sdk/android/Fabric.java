// Stand-in for io.fabric.sdk.android.Fabric of the legacy Fabric SDK (com.crashlytics.sdk.android, no longer served).
// It is not the real library: crash reporting needs Fabric's service, so with() accepts the kits and does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
