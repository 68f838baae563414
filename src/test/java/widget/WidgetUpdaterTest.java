/*
 * Places one door widget through Robolectric's widget manager, pushes a readout and user data
 * through the app's WidgetUpdater, and reads the placed widget's views back.
 */
package widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import com.sollavia.doorpilot1.App;
import com.sollavia.doorpilot1.R;
import com.sollavia.doorpilot1.data.models.Userdata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.DateFormat;
import java.util.Date;

import readout.ReadoutData;

@RunWith(RobolectricTestRunner.class)
public class WidgetUpdaterTest {

    @Test
    public void placedWidgetShowsTheCheckAndTheCity() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = widgets.createWidget(DoorWidgetProvider.class, R.layout.widget_door);
        Userdata userdata = new Userdata("C0:FF:EE:00:00:01");
        userdata.setCity("Lyon");

        // The readout's time, 86_400_000 ms, is one day after the epoch.
        App.getSettingsStore().getWidgetUpdater().update(app, new ReadoutData(86_400_000L), userdata);

        View widget = widgets.getViewFor(widgetId);
        // The expected text is built with the default locale's short date and time format, so the
        // check does not depend on one locale or time zone.
        String time = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(86_400_000L));
        assertEquals("Last check: " + time, ((TextView) widget.findViewById(R.id.widget_last_check)).getText().toString());
        // The location line shows the city from the user data.
        assertEquals("Lyon", ((TextView) widget.findViewById(R.id.widget_location)).getText().toString());
    }
}
