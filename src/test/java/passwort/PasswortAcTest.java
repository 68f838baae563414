/*
 * Checks the passcode entry screen. Pressing the button with an empty field is refused with a
 * toast and keeps the screen open. A typed passcode is returned to the caller as an OK result
 * carrying it under PasswortFragment.EXTRA_PASSCODE.
 */
package passwort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.InputType;
import android.widget.EditText;

import com.sollavia.doorpilot1.R;
import com.sollavia.doorpilot1.views.passwort.PasswortAc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasswortAcTest {

    @Test
    public void returnsTheTypedPasscodeAndRefusesAnEmptyField() {
        PasswortAc activity = Robolectric.buildActivity(PasswortAc.class,
                PasswortAc.getStartIntent(RuntimeEnvironment.getApplication())).setup().get();

        activity.findViewById(R.id.passwort_button).performClick();
        // The empty press leaves the screen running.
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.passwort_empty), ShadowToast.getTextOfLatestToast());

        EditText input = activity.findViewById(R.id.passwort_input);
        // The field takes digits only and hides them.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, input.getInputType());
        input.setText("654321");
        activity.findViewById(R.id.passwort_button).performClick();
        // A non-empty passcode finishes the screen right away.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("654321", shadowOf(activity).getResultIntent().getStringExtra(PasswortFragment.EXTRA_PASSCODE));
    }
}
