// Stand-in for io.fabric.sdk.android.Kit of the legacy Fabric SDK (com.crashlytics.sdk.android, no longer served).
// It is not the real library: only the type that Fabric.with(Context, Kit...) takes.
package io.fabric.sdk.android;

public abstract class Kit {
}
