package com.garviria.airasia_price_alert;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import standin.StandInSites;

/**
 * Starts the app the way its host does, under Robolectric: the stand-in sites play the phone's
 * network, a launcher places a widget of -Dwidget=N routes (0 to 3) and opens its configuration
 * screen. Given -Droute="KUL SIN 2027-01-15 [2027-01-20]" (and -Dtarget=fare), it fills in
 * route 0 and saves, lets the alarm run the fare check, and opens route 0's details.
 * -Dsites=stopped stops the stand-in first, as if the phone were offline.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetStart {

    /** The id a launcher gives the new widget. */
    static final int WIDGET_ID = 1;

    @Test
    public void start() throws Exception {
        StandInSites sites = StandInSites.start();
        if ("stopped".equals(System.getProperty("sites"))) {
            sites.close();
        }
        Application app = RuntimeEnvironment.getApplication();
        place(app, Integer.getInteger("widget", 0), WIDGET_ID);
        System.out.println("Widget: " + widgetTexts(WIDGET_ID));

        Activity cfg = Robolectric.buildActivity(WidgetCfgActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET_ID)).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("Configuration screen: " + texts(cfg.findViewById(android.R.id.content)));
        String route = System.getProperty("route", "");
        if (route.isEmpty()) {
            return;
        }
        String[] taps = route.trim().split("\\s+");
        setRoute(cfg, taps[0], taps[1], LocalDate.parse(taps[2]), taps.length > 3 ? LocalDate.parse(taps[3]) : null,
                System.getProperty("target", "0"));
        cfg.findViewById(R.id.save).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        if (error != null && error.isShowing()) {
            System.out.println("Dialog: " + shadowOf(error).getTitle() + " " + shadowOf(error).getMessage());
            return;
        }
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

        runStartedChecks(app);
        System.out.println("Widget: " + widgetTexts(WIDGET_ID));
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }

        // A tap on the widget reopens the configuration screen; then route 0's details button.
        Activity edit = Robolectric.buildActivity(WidgetCfgActivity.class).setup().get();
        edit.findViewById(R.id.st_result).performClick();
        Activity details = Robolectric.buildActivity(ResultActivity.class, shadowOf(edit).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("Details: " + texts(details.findViewById(R.id.pager)));
        sites.close();
    }

    /** The launcher's part: binds the id to the provider of this type and sends its broadcasts. */
    static void place(Application app, int type, int widgetId) {
        ComponentName provider = new ComponentName(app, "com.garviria.airasia_price_alert.MyWidgetProvider" + type);
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(widgetId, provider);
        send(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider));
        send(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
    }

    /**
     * Sends a widget broadcast to the manifest's receiver that the intent names, and to no other,
     * as the system does.
     */
    static void send(Application app, Intent intent) {
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            BroadcastReceiver receiver = registered.getBroadcastReceiver();
            if (receiver.getClass().getName().equals(intent.getComponent().getClassName())) {
                receiver.onReceive(app, intent);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The user's taps on route 0: airports, dates (a return date ticks the return box), target. */
    static void setRoute(Activity cfg, String from, String to, LocalDate departs, LocalDate returns, String target) {
        List<String> airports = Arrays.asList(cfg.getResources().getStringArray(R.array.country_arrays));
        for (String airport : airports) {
            if (airport.endsWith(" - " + from)) {
                ((Spinner) cfg.findViewById(R.id.st_from)).setSelection(airports.indexOf(airport));
            }
            if (airport.endsWith(" - " + to)) {
                ((Spinner) cfg.findViewById(R.id.st_to)).setSelection(airports.indexOf(airport));
            }
        }
        ((CheckBox) cfg.findViewById(R.id.st_checkbox)).setChecked(true);
        pickDate(cfg, R.id.st_date, departs);
        if (returns != null) {
            ((CheckBox) cfg.findViewById(R.id.st_returnBox)).setChecked(true);
            pickDate(cfg, R.id.st_dateRet, returns);
        }
        ((EditText) cfg.findViewById(R.id.st_price_target)).setText(target);
        ShadowLooper.idleMainLooper();
    }

    /** Taps a date button, sets its picker and taps OK. */
    static void pickDate(Activity cfg, int button, LocalDate date) {
        cfg.findViewById(button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) shadowOf(dialog).getView()).updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The alarm's part: runs each UpdateWidgetService start that is waiting. */
    static void runStartedChecks(Application app) {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildIntentService(UpdateWidgetService.class, started).create().handleIntent();
        }
    }

    static String widgetTexts(int widgetId) {
        return texts(shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widgetId));
    }

    /** The texts a view tree shows, in order, with a check box's state. */
    static String texts(View view) {
        if (view instanceof CompoundButton) {
            return (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + ((TextView) view).getText() + " | ";
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text.length() == 0 ? "" : text + " | ";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
