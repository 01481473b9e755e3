// Stand-in for com.crashlytics.android.Crashlytics of the legacy Fabric SDK (com.crashlytics.sdk.android, no longer
// served). It is not the real library: a kit that reports nothing, so that Fabric.with(context, new Crashlytics()) runs.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
