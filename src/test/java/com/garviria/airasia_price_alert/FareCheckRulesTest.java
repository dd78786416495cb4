package com.garviria.airasia_price_alert;

import static com.garviria.airasia_price_alert.JobsTest.RETURNS;
import static com.garviria.airasia_price_alert.JobsTest.configure;
import static com.garviria.airasia_price_alert.JobsTest.open;
import static com.garviria.airasia_price_alert.JobsTest.prefs;
import static com.garviria.airasia_price_alert.JobsTest.result;
import static com.garviria.airasia_price_alert.JobsTest.widget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.StandInSites;

/** The rules of UpdateWidgetService's fare check and of the status line it reads. */
@RunWith(RobolectricTestRunner.class)
public class FareCheckRulesTest {

    final Application app = RuntimeEnvironment.getApplication();
    StandInSites sites;

    @Before
    public void startSites() throws Exception {
        sites = StandInSites.start();
    }

    @After
    public void stopSites() throws Exception {
        sites.close();
    }

    /** The alarm goes off, and the check it starts runs. */
    void check() {
        // peekNextScheduledAlarm leaves the alarm scheduled, so check can be called again in the
        // same test.
        JobsTest.alarms().fireAlarm(JobsTest.alarms().peekNextScheduledAlarm());
        WidgetStart.runStartedChecks(app);
    }

    int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void returnTripShowsTheSumOfBothLowestFaresAndAlertsOnTheSum() throws Exception {
        configure(0, "KUL", "SIN", RETURNS, "187");
        check();
        assertTrue(widget().endsWith(" | KUL<>SIN 15Jan/20Jan | 188 MYR | "));
        assertEquals(0, notifications());
        assertNull(prefs("settings").getString("ButText0", null));

        // Raising the target to 188 straight in settings makes the sum meet it. The next check
        // then sets the alert text and posts one notification.
        prefs("settings").edit().putInt("PriceTr_0", 188).commit();
        check();
        assertEquals("LOW PRICE ALERT!", prefs("settings").getString("ButText0", null));
        assertEquals(1, notifications());
    }

    @Test
    public void routeWithoutFlightsShowsNoFlightForEachWay() throws Exception {
        configure(3, "PEN", "MNL", RETURNS, "0");
        check();
        assertTrue(widget().endsWith(" | PEN<>MNL 15Jan/20Jan | No Flight/Sold Out | "));
        assertTrue(result(0).endsWith("\nnoflight\nRET noflight\n"));
    }

    @Test
    public void unreachableSiteShowsConnectionError() throws Exception {
        configure(0, "KUL", "SIN", null, "0");
        // The sites close after the save but before any start runs, so the save's queued check
        // also fails to connect.
        sites.close();
        check();
        assertTrue(widget().endsWith(" | KUL >> SIN 15-Jan'27 | Connection Error | "));
        assertTrue(result(0).endsWith("error"));
    }

    @Test
    public void heldServiceLockSkipsTheCheck() throws Exception {
        configure(0, "KUL", "SIN", null, "0");
        // Opening the configuration screen takes the service lock and keeps it. The check is
        // skipped: the placeholder stays and no result file is written.
        open(new Intent());
        check();
        assertTrue(prefs("control").getBoolean("serviceLock", false));
        assertEquals("Tap to set up | ", widget());
        assertFalse(new File(app.getFilesDir(), "result0").exists());
    }

    @Test
    public void checkWithoutASavedWidgetTypeDrawsNothing() {
        WidgetStart.place(app, 0, JobsTest.ID);
        // place records widget_create but no widget_exist. The lock is cleared here so that the
        // missing type, not the lock, is why nothing is drawn.
        prefs("control").edit().putBoolean("serviceLock", false).commit();
        MyWidgetProvider0.startUpdateService(app, JobsTest.ID);
        WidgetStart.runStartedChecks(app);
        assertEquals("Tap to set up | ", widget());
    }

    @Test
    public void statusLineFlagsAnUpdateAFixAMessageAndTheTester() throws Exception {
        configure(0, "KUL", "SIN", null, "0");
        Path status = Files.createTempFile("status", ".txt");
        sites.status = status;
        // Each row holds a status line, the expected widget ending and the expected tester flag.
        // The status line's last field is what gets stored as the tester flag in the services
        // preferences.
        String[][] cases = {
                {"2 false none;none false", "App update available | KUL >> SIN 15-Jan'27 | 99 MYR | ", "false"},
                {"-1 false none;none true", "Err found. Fixing soon | KUL >> SIN 15-Jan'27 | 99 MYR | ", "true"},
                {"1 true Fares are up;Check again soon false", " | Fares are up | Check again soon | ", "false"},
        };
        for (String[] line : cases) {
            Files.write(status, (line[0] + "\n").getBytes());
            check();
            check();
            assertTrue(line[0] + " gave " + widget(), widget().endsWith(line[1]));
            assertEquals(line[2], prefs("services").getString("tester", null));
        }
    }
}
