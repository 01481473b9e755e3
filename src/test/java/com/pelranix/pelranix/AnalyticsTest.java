package com.pelranix.pelranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.pelranix.pelranix.activities.CalculatorActivity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;

/** Job 5: session and input analytics reach Stats/session and Stats/input. */
public class AnalyticsTest extends JobTest {

    @Test
    public void sessionsAndInputsReachStats() {
        // Android creates the manifest's content providers, lifecycle-process's among them; Robolectric leaves it to the test.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.pelranix.pelranix.lifecycle-process");
        Account student = account("student", "Noa", "Field");
        signIn(student);
        SharedPreferences analytics = app.getSharedPreferences("analyticsSharedPreferences", Context.MODE_PRIVATE);

        // A minute in the foreground, then the app goes to the background: one session is kept.
        ActivityController<CalculatorActivity> controller = Robolectric.buildActivity(CalculatorActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, analytics.getInt("nSessions", 0));
        long length = analytics.getLong("length", 0);
        assertTrue(length >= 60000);

        // Back in the foreground: Stats/session gets them, and what was sent is subtracted.
        controller.start().resume();
        waitFor("session sent", () -> analytics.getInt("nSessions", -1) == 0 && analytics.getLong("length", -1) == 0);
        JSONObject stats = api("POST", "Stats/session", student.token, "nSessions", "0", "length", "0").optJSONObject("data");
        assertEquals(1, stats.optInt("nSessions"));
        assertEquals(length, stats.optLong("length"));

        // Inputs go to Stats/input at the 15th.
        for (int i = 0; i < 14; i++) {
            bridge().inputCreated();
        }
        assertEquals(0, inputsOnServer(student));
        bridge().inputCreated();
        waitFor("inputs sent", () -> analytics.getInt("nInputs", -1) == 0);
        assertEquals(15, inputsOnServer(student));

        // Offline the inputs are kept, and sent with the next input once back online.
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        connectivity.setActiveNetworkInfo(null);
        for (int i = 0; i < 15; i++) {
            bridge().inputCreated();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(15, analytics.getInt("nInputs", -1));
        connectivity.setActiveNetworkInfo(network);
        bridge().inputCreated();
        waitFor("inputs sent after the connection came back", () -> analytics.getInt("nInputs", -1) == 0);
        assertEquals(31, inputsOnServer(student));

        // Inputs counted while a send is in flight go once in a second send.
        for (int i = 0; i < 30; i++) {
            bridge().inputCreated();
        }
        waitFor("both sends answered", () -> analytics.getInt("nInputs", -1) == 0);
        assertEquals(61, inputsOnServer(student));
    }

    private static long inputsOnServer(Account account) {
        return api("POST", "Stats/input", account.token, "nInputs", "0").optJSONObject("data").optLong("nInputs");
    }
}
