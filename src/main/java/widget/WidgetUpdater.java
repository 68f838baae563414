/*
 * Builds one RemoteViews from the widget layout, fills in the last-check time from the readout
 * timestamp and the city from the user data, and pushes it to every placed instance of
 * DoorWidgetProvider at once.
 */
package widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import com.sollavia.doorpilot1.R;
import com.sollavia.doorpilot1.data.models.Userdata;

import java.text.DateFormat;
import java.util.Date;

import readout.ReadoutData;

/**
 * Shows the time of the last device check and the user's city on every placed widget.
 */
public class WidgetUpdater {

    public void update(Context context, ReadoutData readout, Userdata userdata) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_door);
        // Short date and short time in the default locale. The timestamp is in milliseconds since
        // the epoch, as Date expects.
        String time = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                .format(new Date(readout.getTimestamp()));
        views.setTextViewText(R.id.widget_last_check, context.getString(R.string.widget_last_check, time));
        // Without user data the city text is set to null, which clears it.
        views.setTextViewText(R.id.widget_location, userdata != null ? userdata.getCity() : null);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // With no widget placed, the id array is empty and nothing is updated.
        manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, DoorWidgetProvider.class)), views);
    }
}
