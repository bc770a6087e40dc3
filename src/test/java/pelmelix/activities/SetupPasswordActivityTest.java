/*
 * Drives the PIN setup screen under Robolectric by filling both PIN fields and clicking OK. A
 * mismatched pair and a two-digit pair each leave a toast and keep the screen open. A matching
 * pair finishes it with RESULT_OK, hands the PIN back in the "save_pin_code" extra, and leaves
 * PinCodeManager reporting a PIN set.
 */
package pelmelix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pincode.PinCodeManager;

import org.dalvero.zipperplus7.R;

@RunWith(RobolectricTestRunner.class)
public class SetupPasswordActivityTest {

    /**
     * Both fields are overwritten before every click, so each attempt is judged only on the pair
     * given here and not on earlier input.
     */
    private void enter(SetupPasswordActivity activity, String pin, String again) {
        ((EditText) activity.findViewById(R.id.pinEt)).setText(pin);
        ((EditText) activity.findViewById(R.id.pinConfirmEt)).setText(again);
        activity.findViewById(R.id.okBtn).performClick();
    }

    @Test
    public void pinTypedTwiceIsSavedAndHandedBack() {
        SetupPasswordActivity activity = Robolectric.buildActivity(SetupPasswordActivity.class).setup().get();
        // The PinCodeManager singleton must start without a PIN, or the last assertion would prove
        // nothing.
        assertFalse(PinCodeManager.getInstance().isPinCodeSet());

        enter(activity, "1234", "1243");
        assertEquals(activity.getString(R.string.pincode_mismatch), ShadowToast.getTextOfLatestToast());
        // The two entries match, so this is rejected by the PIN rule rather than by the mismatch
        // check.
        enter(activity, "12", "12");
        assertEquals(activity.getString(R.string.pincode_rule), ShadowToast.getTextOfLatestToast());
        // Neither rejection finishes the screen.
        assertFalse(activity.isFinishing());

        enter(activity, "1234", "1234");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("1234", shadowOf(activity).getResultIntent().getStringExtra("save_pin_code"));
        assertTrue(PinCodeManager.getInstance().isPinCodeSet());
    }
}
