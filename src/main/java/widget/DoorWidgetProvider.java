package widget;

import android.appwidget.AppWidgetProvider;

/**
 * The home-screen widget. It shows its initial layout until WidgetUpdater fills it after a
 * device check.
 */
public class DoorWidgetProvider extends AppWidgetProvider {
}
