/*
 * Checks ResultActivity, the static scheduleAlarm and the widget's removal from the outside. Each
 * test writes preferences or result files directly instead of going through the configuration
 * screen. It then reads the pager's texts, the shadow alarm manager, or the preferences and files
 * left behind.
 */
package com.garviria.airasia_price_alert;

import static com.garviria.airasia_price_alert.JobsTest.ID;
import static com.garviria.airasia_price_alert.JobsTest.alarms;
import static com.garviria.airasia_price_alert.JobsTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The rules of ResultActivity's pages, of scheduleAlarm and of the widget's removal. */
@RunWith(RobolectricTestRunner.class)
public class DetailsScheduleRemovalRulesTest {

    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes the given text as files/result<route> before opening, so the page shows exactly that
     * text. A null leaves the file absent.
     */
    String details(int route, String resultFile) throws Exception {
        if (resultFile != null) {
            Files.write(new File(app.getFilesDir(), "result" + route).toPath(), resultFile.getBytes());
        }
        Intent intent = new Intent(app, ResultActivity.class).putExtra("route", route);
        return WidgetStart.texts(Robolectric.buildActivity(ResultActivity.class, intent).setup().get().findViewById(R.id.pager));
    }

    @Test
    public void detailsShowOutboundAndReturnPagesAndEachMessage() throws Exception {
        // Return_2 gives route 2 a second, return page. RET lines feed that page, and a noflight
        // line turns into the not-available message on its own page.
        prefs("settings").edit().putBoolean("Return_2", true).commit();
        assertEquals("KUL | SIN | 15 Jan 2027 | Outbounds: | 01 | 0715 | 0820 | 99.00 | "
                        + "SIN | KUL | 20 Jan 2027 | Returns: | Flight not available or sold out. (Take note that multi-stop route is not supported) | ",
                details(2, "KUL SIN 15 Jan 2027\nRET SIN KUL 20 Jan 2027\n0715 0820 99.00\nRET noflight\n"));
        assertEquals("KUL | SIN | 15 Jan 2027 | Flight not available or sold out. (Take note that multi-stop route is not supported) | ",
                details(1, "KUL SIN 15 Jan 2027\nnoflight"));
        // A first line that is not a route header shows only the invalid-route message. An "error"
        // line after a header shows the connection message.
        assertEquals("Invalid route. (Take note that multi-stop route is not supported) | ", details(1, "invalid"));
        assertEquals("KUL | SIN | 15 Jan 2027 | Connection Error. | ", details(1, "KUL SIN 15 Jan 2027\nerror"));
        assertEquals("No price checking has been done so far. Please check back later... | ", details(3, null));
    }

    @Test
    public void scheduleAlarmSetsOnlyWhenAskedAndRepeatsAtTheStoredInterval() {
        // 30 days, 4 hours and 15 minutes: ((30 × 24 + 4) × 60 + 15) × 60 × 1000 = 2,607,300,000
        // ms, the repeat interval expected below.
        prefs("settings").edit().putInt("repeat_day", 30).putInt("repeat_hour", 4).putInt("repeat_min", 15).commit();
        // scheduleAlarm is static on MyWidgetProvider3, so each subclass name reaches the same
        // method. With both flags false, no alarm is set.
        MyWidgetProvider0.scheduleAlarm(app, ID, false, false);
        assertNull(alarms().peekNextScheduledAlarm());
        MyWidgetProvider2.scheduleAlarm(app, ID, true, false);
        assertEquals(((30 * 24 + 4) * 60 + 15) * 60 * 1000L, alarms().getNextScheduledAlarm().getIntervalMs());
        // This call still leaves a single alarm, so it does not add a second one beside the
        // repeating alarm.
        MyWidgetProvider3.scheduleAlarm(app, ID, false, true);
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    void delete(int widgetId) {
        WidgetStart.send(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(app, MyWidgetProvider1.class)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
    }

    @Test
    public void removalTearsDownOnlyForTheStoredIds() throws Exception {
        // currWidgetID and widgetId are made to differ, so the deletions below show which stored
        // id a removal must match.
        prefs("control").edit().putInt("currWidgetID", ID).putInt("widgetId", ID + 1).commit();
        prefs("settings").edit().putBoolean("Enable_0", true).commit();
        MyWidgetProvider1.scheduleAlarm(app, ID, true, false);
        File result = new File(app.getFilesDir(), "result3");
        Files.write(result.toPath(), "error".getBytes());

        // An id matching neither stored value leaves the route flag, the alarm and result3
        // untouched.
        delete(ID + 2);
        assertTrue(prefs("settings").getBoolean("Enable_0", false));
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertTrue(result.exists());

        // Deleting the id stored as widgetId empties both preference files and removes the result
        // file.
        delete(ID + 1);
        assertTrue(prefs("control").getAll().isEmpty());
        assertTrue(prefs("settings").getAll().isEmpty());
        assertFalse(result.exists());
    }
}
