/*
 * Inflates two app layouts under the app theme and checks how CcButtonView and
 * HcResultIndicatorView turn their XML attributes and states into visibility, background colour
 * and text colour of their child views. Colours are read back from ColorDrawable backgrounds and
 * compared with the app's colour resources. The button goes through the idle state 0, the active
 * state 1 and the selected state, and the indicator through its warning, error, success and
 * unknown looks.
 */
package com.sollavia.doorpilot1.views.devicecontrol;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.sollavia.doorpilot1.R;
import com.sollavia.doorpilot1.views.devicecontrol.controlcenter.CcButtonView;
import com.sollavia.doorpilot1.views.devicecontrol.healthcheck.HcResultIndicatorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J13: the custom views as the app's layouts inflate them. */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    /**
     * Wraps the application in AppTheme so the layouts' theme attributes resolve while inflating.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    private View inflate(int layout) {
        // With a null parent, no layout params from a parent are applied, and none of the checks
        // needs them.
        return LayoutInflater.from(context).inflate(layout, null);
    }

    private int color(int id) {
        return context.getColor(id);
    }

    private static int background(View view) {
        // The background must be a ColorDrawable; any other drawable fails the test with
        // ClassCastException.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void ccButtonTakesItsAttributesAndStates() {
        View page = inflate(R.layout.f_device_control);
        CcButtonView button = page.findViewById(R.id.button_1);
        View container = button.findViewById(R.id.container);
        TextView label = button.findViewById(R.id.labelView);
        assertEquals("Automatic", label.getText().toString());
        // button_1 shows its top line and hides its bottom line, while button_5 shows its bottom
        // line, so each button sets its line visibility from its own attributes.
        assertEquals(View.VISIBLE, button.findViewById(R.id.topLine).getVisibility());
        assertEquals(View.GONE, button.findViewById(R.id.bottomLine).getVisibility());
        assertEquals(color(R.color.cc_line), background(button.findViewById(R.id.leftLine)));
        assertEquals(View.VISIBLE, page.findViewById(R.id.button_5).findViewById(R.id.bottomLine).getVisibility());
        assertEquals(0, button.getCurrentButtonState());
        assertEquals(color(R.color.cc_idle_background), background(container));
        assertEquals(color(R.color.cc_idle_text), label.getCurrentTextColor());

        button.showActiveState();
        assertEquals(1, button.getCurrentButtonState());
        assertEquals(color(R.color.cc_active_background), background(container));
        assertEquals(color(R.color.cc_active_text), label.getCurrentTextColor());

        // A one-slot array lets the lambda count clicks, because a captured local must be
        // effectively final.
        int[] clicks = {0};
        button.setOnClickListener(v -> clicks[0]++);
        // Before the button is selected, a click on the inner container reaches the button's
        // listener.
        container.performClick();
        button.showSelectedState();
        assertEquals(color(R.color.cc_selected_background), background(container));
        container.performClick();
        assertEquals("a selected button swallows clicks", 1, clicks[0]);
    }

    @Test
    public void resultIndicatorTakesItsAttributeAndShowsEachResult() {
        HcResultIndicatorView indicator = inflate(R.layout.f_device_check).findViewById(R.id.hc_result);
        View container = indicator.findViewById(R.id.hc_result_container);
        TextView label = indicator.findViewById(R.id.state_label);
        // the layout's attribute: not checked yet
        assertEquals("Not checked", label.getText().toString());
        assertEquals(color(R.color.hc_result_warning), background(container));
        assertEquals(color(R.color.hc_item_warning_text), label.getCurrentTextColor());

        indicator.setViewState(HcResultIndicatorView.STATE_ERROR);
        assertEquals("Check failed", label.getText().toString());
        assertEquals(color(R.color.hc_result_error), background(container));
        indicator.setViewState(HcResultIndicatorView.STATE_SUCCESS);
        assertEquals("OK", label.getText().toString());
        assertEquals(color(R.color.hc_result_success), background(container));
        // A state that is neither error nor success, such as 7, falls back to the unknown colours
        // with the plain item text colour, unlike the warning colours the layout starts with.
        indicator.setViewState(7);
        assertEquals("Not checked", label.getText().toString());
        assertEquals(color(R.color.hc_result_unknown), background(container));
        assertEquals(color(R.color.hc_item_text), label.getCurrentTextColor());
    }
}
