/*
 * Checks the configuration screen's refusals. It drives the screen through WidgetStart's launcher
 * and tap helpers and JobsTest's shared helpers. One test walks each save check in turn on a
 * single open screen and shows that nothing reaches the settings or control preferences until a
 * valid save. The other installs a package and edits the hosts file to show which ad-blocker check
 * applies for each value of the tester flag.
 */
package com.garviria.airasia_price_alert;

import static com.garviria.airasia_price_alert.JobsTest.DEPARTS;
import static com.garviria.airasia_price_alert.JobsTest.ID;
import static com.garviria.airasia_price_alert.JobsTest.dialogText;
import static com.garviria.airasia_price_alert.JobsTest.open;
import static com.garviria.airasia_price_alert.JobsTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** The rules of the configuration screen: save_done's checks and the guards on opening. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationRulesTest {

    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Taps save and returns the resulting dialog's title and message, or "" when no dialog shows.
     * dialogText dismisses the dialog, so each call reads only what this save raised.
     */
    String save(Activity cfg) {
        cfg.findViewById(R.id.save).performClick();
        ShadowLooper.idleMainLooper();
        return dialogText();
    }

    @Test
    public void eachBadEntryShowsItsErrorAndSavesNothing() {
        // Type 1 places the 2-route widget, and no route is ticked yet, which gives the first
        // error.
        WidgetStart.place(app, 1, ID);
        Activity cfg = open(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID));
        assertEquals("Error! Please enable at least one route.", save(cfg));

        WidgetStart.setRoute(cfg, "KUL", "KUL", DEPARTS, null, "0");
        assertEquals("Error! Origin and Destination airport cannot be the same!", save(cfg));

        // A return one day before departure is refused. The next call sets return equal to
        // departure, which passes this check.
        WidgetStart.setRoute(cfg, "KUL", "SIN", DEPARTS, DEPARTS.minusDays(1), "0");
        assertEquals("Error! Return date cannot be earlier than depature date!", save(cfg));

        WidgetStart.setRoute(cfg, "KUL", "SIN", DEPARTS, DEPARTS, "0");
        // A repeat of 3 hours 59 minutes with no day part is under the four-hour floor.
        JobsTest.pickTime(cfg, R.id.repeat_time, 3, 59);
        assertTrue(save(cfg).contains("limited to every 4 hours"));
        // After four refused saves, settings is still empty and widget_exist is still absent, so a
        // refused save commits nothing.
        assertTrue(prefs("settings").getAll().isEmpty());
        assertEquals(-1, prefs("control").getInt("widget_exist", -1));
        // Opening route 0's details then commits only its button's reset look.
        cfg.findViewById(R.id.st_result).performClick();
        assertNull(prefs("settings").getString("from0_name", null));

        // With whole days to wait, a short hour part is allowed; route 1 (off) may keep KUL to KUL.
        ((EditText) cfg.findViewById(R.id.repeat_day)).setText("1");
        // The same 3:59 repeat now saves because the day field adds 24 hours. The hour part is
        // stored as 3, and widget_exist becomes the widget type, 1.
        save(cfg);
        assertEquals(1, prefs("control").getInt("widget_exist", -1));
        assertEquals(3, prefs("settings").getInt("repeat_hour", 0));
    }

    @Test
    public void adBlockersAreFoundInPackagesForTestersAndInHostsOtherwise() throws Exception {
        WidgetStart.place(app, 0, ID);
        PackageInfo blocker = new PackageInfo();
        blocker.packageName = "org.adaway";
        blocker.versionName = "4.0";
        shadowOf(app.getPackageManager()).installPackage(blocker);
        // With the tester flag true, the installed ad-blocking package alone raises the dialog,
        // and the screen leaves the service lock released.
        prefs("services").edit().putString("tester", "true").commit();
        open(new Intent());
        assertEquals("Ads blocking suspected! Please uninstall Ad blocking Apps to continue using this App.", dialogText());
        assertFalse(prefs("control").getBoolean("serviceLock", false));

        prefs("services").edit().putString("tester", "false").commit();
        // With the flag false, the same package raises nothing, so installed packages are checked
        // only for testers.
        open(new Intent());
        assertEquals("", dialogText());

        Path hosts = Paths.get("/etc/hosts");
        byte[] original = Files.readAllBytes(hosts);
        try {
            // Maps an ad host to loopback. Without the tester flag this alone raises the dialog.
            // Once the flag is back on, the entry is ignored.
            Files.write(hosts, "127.0.0.1 ad.doubleclick.net\n".getBytes(), java.nio.file.StandardOpenOption.APPEND);
            open(new Intent());
            assertTrue(dialogText().startsWith("Ads blocking suspected! Please remove admob"));
            shadowOf(app.getPackageManager()).deletePackage("org.adaway");
            prefs("services").edit().putString("tester", "true").commit();
            open(new Intent());
            assertEquals("", dialogText());
        } finally {
            // Restores the bytes read before the edit even when an assertion fails, so later runs
            // see the hosts file unchanged.
            Files.write(hosts, original);
        }
    }
}
