package com.pelranix.pelranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.pelranix.pelranix.activities.CalculatorActivity;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Job 4: shared calculators made and updated from the page, and opened from share links. */
@Config(shadows = JobTest.PageScripts.class)
public class SharedCalculatorTest extends JobTest {

    @Test
    public void pageSharesAndLinksOpenShares() {
        ActivityController<CalculatorActivity> controller = Robolectric.buildActivity(CalculatorActivity.class).setup();
        loadPage();

        // The page shares its state: Calculator/share, then the page is told the link and the key.
        bridge().createSharedCalc("{\"graph\":\"y=x^2\"}", "3");
        waitFor("share link told to the page", () -> !scripts("nativeCalls.updateSharedCalcPopup(").isEmpty());
        assertTrue(PageScripts.scripts.contains("nativeCalls.showSharedCalcPopup()"));
        Matcher told = Pattern.compile("nativeCalls\\.updateSharedCalcPopup\\('https://maker\\.example/calculator/share/([^']+)', '([^']+)', 0\\)")
                .matcher(scripts("nativeCalls.updateSharedCalcPopup(").get(0));
        assertTrue(told.matches());
        String keyA = told.group(2);
        assertEquals(keyA, told.group(1));

        // The page updates it: Calculator/share/update.
        bridge().updateSharedCalc("ignored", keyA, "Parabola", null, "parabola", "{\"zoom\":2}", "3");
        waitFor("share updated", () -> "Parabola".equals(
                api("GET", "Calculator/share/deepLink/" + keyA, null).optJSONObject("data").optString("title")));
        controller.pause().stop().destroy();

        String keyB = api("POST", "Calculator/share", null, "calculatorData", "{\"calculatorData\":\"{\\\"graph\\\":\\\"y=2x\\\"}\"}",
                "shareVersion", "3").optJSONObject("data").optString("key");
        String stateA = "nativeCalls.applyCalculator('{\"graph\":\"y=x^2\"}', '{\"zoom\":2}')";
        String stateB = "nativeCalls.applyCalculator('{\"graph\":\"y=2x\"}', '')";

        // Opened by link A: A's stored state is applied.
        controller = Robolectric.buildActivity(CalculatorActivity.class, link(keyA)).setup();
        waitFor("A applied", () -> scripts("nativeCalls.applyCalculator(").size() == 1);
        assertEquals(stateA, scripts("nativeCalls.applyCalculator(").get(0));

        // Link B arrives while open: B replaces A, also after the activity is recreated. Android relaunches a
        // recreated activity with its current intent; Robolectric's controller keeps its first, so the host's part
        // hands it over.
        controller.newIntent(link(keyB));
        ReflectionHelpers.setField(controller, "intent", controller.get().getIntent());
        waitFor("B applied, and read again after recreate", () -> scripts("nativeCalls.applyCalculator(").size() == 3);
        assertEquals(List.of(stateA, stateB, stateB), scripts("nativeCalls.applyCalculator("));

        // A link to no share: the retrieve error.
        controller.newIntent(link("no-such-share"));
        waitFor("error dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.dialog_failed_to_retrieve_shared_calc_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.oneButtonDialogTitle)).getText().toString());

        // A link too short to name a share is passed over.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://maker.example/calculator")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, scripts("nativeCalls.applyCalculator(").size());
    }

    private static Intent link(String key) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://maker.example/calculator/share/" + key));
    }

    private static List<String> scripts(String prefix) {
        return PageScripts.scripts.stream().filter(s -> s.startsWith(prefix)).collect(Collectors.toList());
    }
}
