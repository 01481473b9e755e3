/*
 * A teacher account with no school or district opens the calculator, which shows a pop-up asking
 * for both. The test fills the two fields and taps Finish, then checks that both values reach the
 * preferences and the server's account.
 */
package com.pelranix.pelranix.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.pelranix.pelranix.JobTest;
import com.pelranix.pelranix.R;
import com.pelranix.pelranix.activities.CalculatorActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Job 15: a teacher without school and district is asked for them. */
public class SchoolTest extends JobTest {

    @Test
    public void teacherWithoutSchoolGivesItInThePopUpAndItIsStored() throws Exception {
        Account teacher = account("teacher", "Ada", "Byron");
        signIn(teacher);
        Robolectric.buildActivity(CalculatorActivity.class).setup();
        // Among all the dialogs shown, the pop-up is the one that has a Finish button.
        Dialog popUp = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.buttonFinish) != null).findFirst().get();
        assertFalse(popUp.findViewById(R.id.buttonFinish).isEnabled());
        ((EditText) popUp.findViewById(R.id.editDistrictName)).setText("North District");
        ((EditText) popUp.findViewById(R.id.editSchoolName)).setText("Hill School");
        // Finish stays disabled until both fields hold text.
        assertTrue(popUp.findViewById(R.id.buttonFinish).isEnabled());
        popUp.findViewById(R.id.buttonFinish).performClick();

        // The school is stored after the click returns, so the test waits for it.
        waitFor("the school stored", () -> "Hill School".equals(prefs().getString("schoolName", "")));
        assertEquals("North District", prefs().getString("districtName", null));
        JSONObject user = api("POST", "AppUsers/login", null, "email", teacher.email, "password", teacher.password)
                .getJSONObject("data").getJSONObject("user");
        // A fresh login reads the account back from the server, proving the values were saved
        // there as well as locally.
        assertEquals("Hill School", user.getString("schoolName"));
        assertEquals("North District", user.getString("districtName"));
    }
}
