package com.garviria.airasia_price_alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Calendar;

import standin.StandInSites;

/** One test for each job the app offers, run as its host and its user run it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * The widget id all helpers use. Tests that need another widget use ID + 1 and up.
     */
    static final int ID = 7;
    static final LocalDate DEPARTS = LocalDate.of(2027, 1, 15);
    /**
     * Five days after DEPARTS; passed as the return date for return-trip routes.
     */
    static final LocalDate RETURNS = LocalDate.of(2027, 1, 20);

    Application app;
    StandInSites sites;

    @Before
    public void startSites() throws Exception {
        app = RuntimeEnvironment.getApplication();
        sites = StandInSites.start();
    }

    @After
    public void stopSites() throws Exception {
        sites.close();
    }

    /** Places a widget, sets route 0 on its configuration screen and taps save. */
    static Activity configure(int type, String from, String to, LocalDate returns, String target) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WidgetStart.place(app, type, ID);
        Activity cfg = open(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID));
        WidgetStart.setRoute(cfg, from, to, DEPARTS, returns, target);
        cfg.findViewById(R.id.save).performClick();
        ShadowLooper.idleMainLooper();
        return cfg;
    }

    static Activity open(Intent intent) {
        // setup runs create, start and resume. Idling the main looper then lets anything the
        // screen posted during startup, such as a dialog, appear before the caller looks.
        Activity cfg = Robolectric.buildActivity(WidgetCfgActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return cfg;
    }

    static SharedPreferences prefs(String name) {
        // Mode 0 is Context.MODE_PRIVATE. The tests use the files "settings", "control" and
        // "services".
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    static String widget() {
        return WidgetStart.widgetTexts(ID);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /** The showing dialog's title and message, which it then closes; "" for none. */
    static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog is still returned after it closes. The isShowing check keeps an old
        // dialog from being read again, and dismissing it here makes sure the next call finds only
        // a new one.
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        dialog.dismiss();
        return shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage();
    }

    static String result(int route) throws Exception {
        // Reads files/result<route> as the fare check wrote it. It throws if that route has never
        // been checked.
        return new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "result" + route).toPath()));
    }

    @Test
    public void placedWidgetShowsItsPlaceholderAndRerunsOnceSaved() throws Exception {
        // Each type 0 to 3 is placed under its own id. Its placeholder holds alertview_<type> but
        // not alertview_<type + 1>, and tapping its root view starts the configuration screen.
        for (int type = 0; type < 4; type++) {
            WidgetStart.place(app, type, ID + type);
            assertEquals(type, prefs("control").getInt("widget_create", -1));
            // Each placement overwrites widgetId with the newest id, ID + type.
            assertEquals(ID + type, prefs("control").getInt("widgetId", 0));
            View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(ID + type);
            assertNotNull(widget.findViewById(app.getResources().getIdentifier("alertview_" + type, "id", app.getPackageName())));
            assertNull(widget.findViewById(app.getResources().getIdentifier("alertview_" + (type + 1), "id", app.getPackageName())));
            widget.findViewById(app.getResources().getIdentifier("widget_layout" + type + "_id", "id", app.getPackageName())).performClick();
            assertEquals(WidgetCfgActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        configure(1, "KUL", "SIN", null, "0");
        // The empty loop drains the queued service starts, and the next line removes the save's
        // alarm. What follows therefore counts only what the second placement causes.
        while (shadowOf(app).getNextStartedService() != null) { }
        alarms().getNextScheduledAlarm();
        // Placing again once a widget is saved makes the update broadcast start the check for ID
        // and schedule one alarm anew.
        WidgetStart.place(app, 1, ID);
        assertEquals(ID, shadowOf(app).getNextStartedService().getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void configurationScreenShowsSavedRoutesAndPickersUpdateButtons() throws Exception {
        // Route 1's saved values are written directly. widget_create 2 selects the 3-route screen,
        // which has the third route's rd_ views but no th_ views.
        prefs("settings").edit().putString("from1_name", "Singapore - SIN").putInt("PriceTr_1", 150)
                .putInt("day1", 5).putInt("month1", 3).putInt("year1", 2027).commit();
        prefs("control").edit().putInt("widget_create", 2).commit();
        Activity cfg = open(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID));
        assertNotNull(cfg.findViewById(R.id.rd_from));
        assertNull(cfg.findViewById(R.id.th_from));
        assertEquals("Singapore - SIN", ((Spinner) cfg.findViewById(R.id.nd_from)).getSelectedItem());
        assertEquals("Singapore Dollar - SGD", text(cfg, R.id.nd_currency));
        assertEquals("150", text(cfg, R.id.nd_price_target));
        // The saved day 5, month 3 and year become the date button's text, with the month shown by
        // its short label.
        assertEquals("5 Mar 2027", text(cfg, R.id.nd_date));

        ((Spinner) cfg.findViewById(R.id.st_from)).setSelection(5);
        ShadowLooper.idleMainLooper();
        assertEquals("Thai Baht - THB", text(cfg, R.id.st_currency));
        WidgetStart.pickDate(cfg, R.id.st_dateRet, RETURNS);
        assertEquals("20 Jan 2027", text(cfg, R.id.st_dateRet));
        pickTime(cfg, R.id.pr_check_time, 13, 5);
        // The check-time button shows 12-hour time, so 13:05 reads "1:05 PM". The repeat button
        // spells out the hours and minutes.
        assertEquals("1:05 PM", text(cfg, R.id.pr_check_time));
        pickTime(cfg, R.id.repeat_time, 6, 30);
        assertEquals("6 hours 30 minutes", text(cfg, R.id.repeat_time));
    }

    /**
     * Opens the time dialog from a button, sets the picker and confirms. The button then shows the
     * chosen time in its own format.
     */
    static void pickTime(Activity cfg, int button, int hour, int minute) {
        cfg.findViewById(button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TimePicker picker = (TimePicker) shadowOf(dialog).getView();
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void goodSaveCommitsStartsTheCheckAndReturnsTheWidget() throws Exception {
        Activity cfg = configure(2, "KUL", "SIN", RETURNS, "100");
        assertEquals("fare monitor activated...", ShadowToast.getTextOfLatestToast());
        assertEquals("Singapore - SIN", prefs("settings").getString("to0_name", null));
        assertTrue(prefs("settings").getBoolean("Return_0", false));
        // The target text "100" is stored as the integer PriceTr_0.
        assertEquals(100, prefs("settings").getInt("PriceTr_0", 0));
        assertEquals(UpdateWidgetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The second poll finds nothing, so the save queued exactly one UpdateWidgetService start.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, alarms().getScheduledAlarms().size());
        // The screen returns RESULT_OK with the widget id, which a widget configuration screen
        // must do for the host to keep the widget. It also records the type as widget_exist and
        // the id as currWidgetID, and releases the service lock.
        assertEquals(Activity.RESULT_OK, shadowOf(cfg).getResultCode());
        assertEquals(ID, shadowOf(cfg).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals(2, prefs("control").getInt("widget_exist", -1));
        assertEquals(ID, prefs("control").getInt("currWidgetID", 0));
        assertFalse(prefs("control").getBoolean("serviceLock", true));
        assertTrue(cfg.isFinishing());
    }

    @Test
    public void backingOutDisablesANewWidgetAndKeepsAnExistingOne() throws Exception {
        WidgetStart.place(app, 0, ID);
        ActivityController<WidgetCfgActivity> screen = Robolectric.buildActivity(WidgetCfgActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID)).setup();
        WidgetCfgActivity cfg = screen.get();
        // Opening the screen for a new widget takes the service lock.
        assertTrue(prefs("control").getBoolean("serviceLock", false));
        cfg.onBackPressed();
        screen.pause().stop().destroy();
        // After back and the full teardown, the lock is released and the unsaved widget is drawn
        // as disabled, with RESULT_CANCELED returned.
        assertFalse(prefs("control").getBoolean("serviceLock", true));
        assertTrue(widget().startsWith("DISABLED | Remove this now | to avoid error!"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cfg).getResultCode());

        configure(0, "KUL", "SIN", null, "0");
        // Opened with no widget id, the screen edits the saved widget. Backing out keeps the saved
        // type and shows the activation toast instead of disabling the widget.
        Activity edit = open(new Intent());
        edit.onBackPressed();
        assertEquals("fare monitor activated...", ShadowToast.getTextOfLatestToast());
        assertEquals(0, prefs("control").getInt("widget_exist", -1));
        assertFalse(widget().contains("DISABLED"));
    }

    @Test
    public void secondWidgetIsRefused() throws Exception {
        configure(0, "KUL", "SIN", null, "0");
        // With a widget already saved under ID, opening the screen for ID + 1 raises the
        // one-widget dialog.
        open(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID + 1));
        assertTrue(dialogText().startsWith("Only One Widget Allowed!"));
    }

    /**
     * Routes 1 to 3 as saved earlier, all on 15 Jan 2027: KUL to PEN (lowest 59 MYR), DMK to KUL
     * (lowest 1,378 THB) and CGK to KUL (lowest 812,950 IDR), with targets at their lowest or 0.
     */
    static void saveRoutes1To3(boolean targetsAtLowest) {
        String[][] routes = {{"Kuala Lumpur - KUL", "Penang - PEN", "59"},
                {"Bangkok Don Mueang - DMK", "Kuala Lumpur - KUL", "1378"}, {"Jakarta - CGK", "Kuala Lumpur - KUL", "812950"}};
        SharedPreferences.Editor settings = prefs("settings").edit();
        // Routes 1 to 3 go straight into settings before configure. configure's save then adds
        // route 0 beside them.
        for (int route = 1; route < 4; route++) {
            settings.putString("from" + route + "_name", routes[route - 1][0]).putString("to" + route + "_name", routes[route - 1][1])
                    .putBoolean("Enable_" + route, true).putInt("PriceTr_" + route, targetsAtLowest ? Integer.parseInt(routes[route - 1][2]) : 0)
                    .putInt("day" + route, 15).putInt("month" + route, 1).putInt("year" + route, 2027);
        }
        settings.commit();
    }

    @Test
    public void checkShowsEachRoutesLowestFareOnTheWidget() throws Exception {
        saveRoutes1To3(false);
        configure(3, "KUL", "SIN", null, "0");
        WidgetStart.runStartedChecks(app);
        // The widget starts with the check's date and time, then shows one entry per route with
        // its lowest fare grouped by thousands, as in 1,378 THB. With every target at 0, no
        // notification is posted.
        assertTrue(widget(), widget().matches("\\d\\d-\\w{3}-\\d{4} \\d\\d:\\d\\d[AP]M \\| KUL >> SIN 15-Jan'27 \\| 99 MYR \\| "
                + "KUL >> PEN 15-Jan'27 \\| 59 MYR \\| DMK >> KUL 15-Jan'27 \\| 1,378 THB \\| CGK >> KUL 15-Jan'27 \\| 812,950 IDR \\| "));
        assertTrue(result(0).startsWith("KUL SIN 15 Jan 2027\n0715 0820 129.00\n1240 1345 99.00\n"));
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void fareAtTargetRaisesTheAlert() throws Exception {
        saveRoutes1To3(true);
        configure(3, "KUL", "SIN", null, "99");
        WidgetStart.runStartedChecks(app);
        // Every target equals that route's lowest fare, so every route's details button text
        // becomes the alert.
        for (int route = 0; route < 4; route++) {
            assertEquals("LOW PRICE ALERT!", prefs("settings").getString("ButText" + route, null));
        }
        Notification alert = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("AKPA - Low Price Alert!", alert.extras.getCharSequence(Notification.EXTRA_TITLE));
        // Tapping the notification opens the configuration screen. There route 3's details button
        // carries the alert text in its own text colour, unlike the black of a reset button.
        assertEquals(WidgetCfgActivity.class.getName(), shadowOf(alert.contentIntent).getSavedIntent().getComponent().getClassName());
        Button details = open(new Intent()).findViewById(R.id.th_result);
        assertEquals("LOW PRICE ALERT!", details.getText().toString());
        assertEquals(0xFFF51010, details.getCurrentTextColor());
    }

    @Test
    public void statusAndLocationAnswersAreKept() throws Exception {
        Path status = Files.createTempFile("status", ".txt");
        Files.write(status, "2 false a;b false\n".getBytes());
        sites.status = status;
        configure(0, "KUL", "SIN", null, "0");
        WidgetStart.runStartedChecks(app);
        WidgetStart.place(app, 0, ID);
        WidgetStart.runStartedChecks(app);
        assertTrue(widget().startsWith("App update available | "));
        assertEquals("false", prefs("services").getString("tester", null));
        assertEquals("3.1390", prefs("services").getString("LAT", null));
        WidgetCfgActivity edit = (WidgetCfgActivity) open(new Intent());
        assertEquals(101.6869, edit.interstitialAd.lastRequest.location.getLongitude(), 1e-9);
    }

    @Test
    public void detailsShowTheCheckedFlights() throws Exception {
        configure(0, "KUL", "SIN", RETURNS, "500");
        WidgetStart.runStartedChecks(app);
        Activity edit = open(new Intent());
        // Tapping route 0's details button commits the reset text, turns the button black and
        // starts ResultActivity. Its intent is taken up below.
        edit.findViewById(R.id.st_result).performClick();
        assertEquals("View Price Check Details", prefs("settings").getString("ButText0", null));
        assertEquals(Color.BLACK, ((Button) edit.findViewById(R.id.st_result)).getCurrentTextColor());
        Activity details = Robolectric.buildActivity(ResultActivity.class, shadowOf(edit).getNextStartedActivity()).setup().get();
        // The outbound page lists three flights and the return page two, each numbered from 01.
        // The lowest of each, 99 and 89, add up to the 188 that FareCheckRulesTest expects on the
        // widget.
        assertEquals("KUL | SIN | 15 Jan 2027 | Outbounds: | 01 | 0715 | 0820 | 129.00 | 02 | 1240 | 1345 | 99.00 | "
                + "03 | 2130 | 2235 | 159.00 | SIN | KUL | 20 Jan 2027 | Returns: | 01 | 0905 | 1010 | 119.00 | "
                + "02 | 2320 | 0025 | 89.00 | ", WidgetStart.texts(details.findViewById(R.id.pager)));
    }

    @Test
    public void alarmStartsTheCheckAtTheChosenTimeAndEditsRearmIt() throws Exception {
        WidgetStart.place(app, 0, ID);
        Activity cfg = open(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID));
        pickTime(cfg, R.id.pr_check_time, 7, 30);
        WidgetStart.setRoute(cfg, "KUL", "SIN", DEPARTS, null, "0");
        ((EditText) cfg.findViewById(R.id.repeat_day)).setText("1");
        cfg.findViewById(R.id.save).performClick();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // The repeat time was not picked, and with a day part of 1 the interval is 24 + 4 = 28
        // hours, or 100,800,000 ms.
        assertEquals((24 + 4) * 3600 * 1000L, alarm.getIntervalMs());
        // The alarm's pending intent carries the widget id in EXTRA_APPWIDGET_IDS, like the update
        // broadcast.
        assertEquals(ID, shadowOf(alarm.operation).getSavedIntent().getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);

        Activity edit = open(new Intent());
        pickTime(edit, R.id.pr_check_time, 9, 0);
        edit.findViewById(R.id.save).performClick();
        // Saving the edit still leaves one alarm, now at 9 o'clock, so the earlier alarm is
        // replaced rather than joined.
        assertEquals(1, alarms().getScheduledAlarms().size());
        at.setTimeInMillis(alarms().peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void removingTheWidgetTearsEverythingDown() throws Exception {
        configure(0, "KUL", "SIN", null, "500");
        WidgetStart.runStartedChecks(app);
        // Deleting the saved id cancels the alarm, empties both preference files, deletes result0,
        // clears notifications and stops UpdateWidgetService.
        WidgetStart.send(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(app, MyWidgetProvider0.class)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue(prefs("settings").getAll().isEmpty());
        assertTrue(prefs("control").getAll().isEmpty());
        assertFalse(new File(app.getFilesDir(), "result0").exists());
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        assertEquals(UpdateWidgetService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
