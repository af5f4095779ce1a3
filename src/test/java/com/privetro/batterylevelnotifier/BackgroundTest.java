/*
 * Drives the app's background path the way the system would: sticky ACTION_BATTERY_CHANGED
 * broadcasts reach batService, whose timer then asks BatLevelReceiver for a check. The tests read
 * the outcome from the receiver's static fields, from the foreground notification and from the
 * separate alert notification with id 5. Those statics and the JVM time zone outlive a single
 * test, so setUp resets them and restarts the service before each test, and tearDown restores the
 * zone. The helpers idle the main looper after every broadcast so that receivers have run before
 * any assertion.
 */
package com.privetro.batterylevelnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The background jobs, driven by broadcasts as the system sends them. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences presets;
    private ServiceController<batService> service;
    private batService svc;
    /**
     * The JVM default zone from before the test; clockAt replaces it, so tearDown puts this one
     * back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        presets = app.getSharedPreferences("PRESETS", Context.MODE_PRIVATE);
        // Gives every data source a 500 ms duration, because the Robolectric MediaPlayer shadow
        // needs media info for a source before it can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // the app's statics live on between tests
        BatLevelReceiver.batteryLevel = -1;
        BatLevelReceiver.lastBatteryLevel = -2;
        BatLevelReceiver.lowDismissed = BatLevelReceiver.highDismissed = false;
        BatLevelReceiver.alertDue = BatLevelReceiver.alertActive = BatLevelReceiver.lastPlugged = false;
        BatLevelReceiver.dismissCount = 0;
        BatLevelReceiver.lastAlertTime = 0;
        BatLevelReceiver.mediaPlayer = null;
        batService.lastBatLevel = -1;
        batService.lastChangeTime = 0;
        // The 50% unplugged state goes out before the service is created, so the service's first
        // reading is 50%, which serviceNotificationShowsLevelAndLimits expects.
        sticky(50, false);
        service = Robolectric.buildService(batService.class).create().startCommand(0, 1);
        svc = service.get();
        // Lets the timer's first check run, so each test starts after the start-up check has
        // finished.
        awaitTimer();
        // Drops the start recorded here, so tests that call getNextStartedService see only the
        // starts they cause.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        service.destroy();
        TimeZone.setDefault(zone);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void sticky(int level, boolean plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0));
        // A sticky broadcast stays queryable by receivers registered later; idle runs the
        // receivers that are already registered.
        idle();
    }

    private void receive(String action) {
        // The intent targets BatLevelReceiver by class, so the custom action reaches it without an
        // intent filter.
        app.sendBroadcast(new Intent(app, BatLevelReceiver.class).setAction(action));
        idle();
    }

    /** A battery change as batService sees it, then the check its timer asks BatLevelReceiver for. */
    private void battery(int level, boolean plugged) {
        sticky(level, plugged);
        awaitTimer();
    }

    /** Waits for the first run of the timer that batService starts on each battery change. */
    private void awaitTimer() {
        // Polls up to 500 times with 10 ms sleeps, about 5 s in all, and stops as soon as the
        // service's timerFired flag is set. If the flag never becomes true it returns without
        // failing. Each round idles the main looper so that work the timer posts there can run.
        for (int i = 0; i < 500 && !svc.timerFired; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    private Notification alert() {
        // Id 5 is the separate alert notification; with the single-icon option on, the alert goes
        // into the foreground notification instead and this returns null.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5);
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static boolean soundPlayed() {
        // A null player means nothing has played since it was last cleared; tests set it to null
        // themselves before checking for a new play.
        return BatLevelReceiver.mediaPlayer != null && BatLevelReceiver.mediaPlayer.isPlaying();
    }

    /** Moves the time zone so that the local time is now hour:00. */
    private static void clockAt(int hour) {
        long day = 24 * 3600 * 1000L;
        // Picks an offset so that now plus the offset falls on hour:00 modulo one day; the second
        // modulo turns a negative remainder positive. Example: hour 12 with the UTC clock at 10:00
        // gives 2 h, and hour 2 at 10:00 UTC gives 16 h.
        long offset = ((hour * 3600 * 1000L - System.currentTimeMillis()) % day + day) % day;
        // Offsets above half a day are moved down by a day, so 16 h becomes -8 h and the zone
        // stays within plus or minus 12 h. One day in milliseconds fits in an int, so the cast
        // loses nothing.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "test"));
    }

    @Test
    public void bootAndInitiateStartTheServiceOnlyWhenALimitIsOn() {
        // With the default presets, the boot broadcast starts batService.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(batService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        presets.edit().putBoolean("b_enabledLo", false).putBoolean("b_enabledHi", false).commit();
        // Both limits are off now, so neither this action nor the boot that follows may start the
        // service; a null from getNextStartedService covers both.
        receive("INITIATE_SERVICE");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void serviceNotificationShowsLevelAndLimits() {
        Notification status = shadowOf(svc).getLastForegroundNotification();
        assertEquals(50, shadowOf(svc).getLastForegroundNotificationId());
        assertEquals("Low: 25% / High: 85%", status.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.batdigits_hl, status.getSmallIcon().getResId());
        assertEquals(50, status.iconLevel);

        presets.edit().putBoolean("b_enabledHi", false).commit();
        // Cleared so that the index below counts only broadcasts from the next battery change.
        shadowOf(app).clearBroadcastIntents();
        battery(48, false);
        status = shadowOf(svc).getLastForegroundNotification();
        assertEquals("Low: 25% / High: --", status.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(48, status.iconLevel);
        // Index 0 is the test's own ACTION_BATTERY_CHANGED from sticky; the service's relay of
        // that change, BatChangedViaService, comes next.
        assertEquals("BatChangedViaService", shadowOf(app).getBroadcastIntents().get(1).getAction());
    }

    @Test
    public void lowAndHighAlertsPostPlayRepeatAndClear() {
        presets.edit().putBoolean("b_singleIcon", false).commit();
        // A 5-minute minimum between repeats of the low alert, read from the default preferences
        // rather than from PRESETS.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("AL_RepeatMinimumDelay_LO", 5).commit();

        battery(25, false);
        assertTrue(soundPlayed());
        assertEquals("[LOW] PRESS TO DISMISS (1)", title(alert()));
        assertEquals("Low level (25%) reached!", alert().extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // 24% arrives less than 5 minutes after the first alert, so the counter stays at 1.
        battery(24, false);
        assertEquals("[LOW] PRESS TO DISMISS (1)", title(alert()));
        BatLevelReceiver.lastAlertTime -= 5 * 60 * 1000;   // the last alert came 5 minutes ago
        // The 5-minute delay has now passed, so the alert repeats and its counter becomes 2.
        battery(23, false);
        assertEquals("[LOW] PRESS TO DISMISS (2)", title(alert()));

        // Plugging in above the low limit removes the alert notification.
        battery(30, true);
        assertNull(alert());

        // 85% while plugged meets the default high limit of 85 and posts on the high channel.
        battery(85, true);
        assertEquals("[HIGH] PRESS TO DISMISS (1)", title(alert()));
        assertEquals("ch_hi", alert().getChannelId());
    }

    @Test
    public void missingCustomToneAsksForStoragePermissionAndStillAlerts() {
        Uri tone = Uri.parse("file:///sdcard/gone.ogg");
        presets.edit().putBoolean("b_singleIcon", false).putBoolean("b_defSndLo", false).putString("toneLo", tone.toString()).commit();
        // Makes the player throw on that file, as it would if the chosen tone no longer existed.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, tone), new IOException("no such file"));
        BatteryLevelNotifier.needStoragePermission = false;

        // The failure sets the storage-permission flag and skips the sound, but the notification
        // is still posted.
        battery(25, false);
        assertTrue(BatteryLevelNotifier.needStoragePermission);
        assertFalse(soundPlayed());
        assertEquals("[LOW] PRESS TO DISMISS (1)", title(alert()));
    }

    @Test
    public void serviceStoppedBeforeAnyBatteryEventStopsCleanly() throws Exception {
        // The service from setUp is destroyed first; the new one is only created and never
        // started.
        service.destroy();
        service = Robolectric.buildService(batService.class).create();
        Field timer = batService.class.getDeclaredField("timer");
        timer.setAccessible(true);
        timer.set(null, null);   // its receiver has handled no battery event yet, as in a fresh process
        // Destroying with a null timer must still unregister the static receiver.
        service.destroy();
        assertFalse(shadowOf(app).getRegisteredReceivers().stream().anyMatch(r -> r.broadcastReceiver == batService.receiver));
        // Gives tearDown a live service to destroy.
        service = Robolectric.buildService(batService.class).create();
    }

    @Test
    public void singleIconAlertGoesOnTopOfTheServiceIcon() {
        // The single-icon option is on by default, so no notification with id 5 appears and the
        // alert title replaces the service notification's.
        battery(20, false);

        assertNull(alert());
        assertEquals("[LOW] PRESS TO DISMISS (1)", title(shadowOf(svc).getLastForegroundNotification()));
        // Once back above the low limit, the service notification shows the limits again.
        battery(40, false);
        assertEquals("Low: 25% / High: 85%",
                shadowOf(svc).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void suppressSoundSilencesOneAlert() {
        battery(20, false);
        // Cleared so that soundPlayed reports only what happens after the suppress action.
        BatLevelReceiver.mediaPlayer = null;
        // The alert stays due but makes no sound; the next change, to 10%, plays again.
        receive("SUPPRESS_SOUND");
        assertTrue(BatLevelReceiver.alertDue);
        assertFalse(soundPlayed());

        battery(10, false);
        assertTrue(soundPlayed());
    }

    @Test
    public void tappingTheAlertDismissesIt() throws PendingIntent.CanceledException {
        presets.edit().putBoolean("b_singleIcon", false).commit();
        battery(20, false);

        // Sending the content intent does what a tap on the notification would.
        alert().contentIntent.send();
        idle();
        assertTrue(BatLevelReceiver.lowDismissed);
        assertEquals("Dismissed until next\nplug/unplug or manual set", ShadowToast.getTextOfLatestToast());
        // While the alert is dismissed, a lower level neither makes it due nor plays a sound, and
        // the notification keeps count 1.
        battery(15, false);
        assertFalse(BatLevelReceiver.alertDue);
        assertNull(BatLevelReceiver.mediaPlayer);
        assertEquals("[LOW] PRESS TO DISMISS (1)", title(alert()));
    }

    @Test
    public void silentHoursByDayAndAcrossMidnight() {
        presets.edit().putBoolean("b_silent", true).commit();
        // Noon local time, outside the default 23:00 to 8:00 window named in the assertion.
        clockAt(12);
        battery(20, false);
        assertTrue("default 23:00 to 8:00 is not silent at noon", soundPlayed());

        // A daytime window from 7:15 to 23:45, which covers noon.
        presets.edit().putInt("silentFr_h", 7).putInt("silentFr_m", 15).putInt("silentTo_h", 23).putInt("silentTo_m", 45).commit();
        // Cleared so the next soundPlayed check sees only a new play; each step also uses a new
        // level.
        BatLevelReceiver.mediaPlayer = null;
        battery(19, false);
        assertFalse(soundPlayed());

        // A window from 23:00 to 7:00 that wraps past midnight: noon lies outside it and 2:00
        // inside.
        presets.edit().putInt("silentFr_h", 23).putInt("silentFr_m", 0).putInt("silentTo_h", 7).putInt("silentTo_m", 0).commit();
        battery(18, false);
        assertTrue(soundPlayed());
        BatLevelReceiver.mediaPlayer = null;
        clockAt(2);
        battery(17, false);
        assertFalse(soundPlayed());
    }

    @Test
    public void plugChangeEndsADismissal() {
        battery(20, false);
        // Dismisses the low alert at 20%; plugging in and out at the same level must end the
        // dismissal and make the alert due again.
        receive("DIMSISSLOW");
        battery(20, true);
        battery(20, false);
        assertFalse(BatLevelReceiver.lowDismissed);
        assertTrue(BatLevelReceiver.alertDue);
    }

    @Test
    public void dismissalEndsWhenTheLevelLeavesTheLimit() {
        battery(90, true);
        // Dismisses the high alert at 90%; 91% is still over the limit, so nothing becomes due.
        receive("DIMSISSHIGH");
        battery(91, true);
        assertFalse(BatLevelReceiver.alertDue);
        // 84% is under the high limit of 85, so the ServiceAlive check clears the dismissal and
        // 86% alerts again.
        battery(84, true);
        receive("ServiceAlive");
        assertFalse(BatLevelReceiver.highDismissed);
        battery(86, true);
        assertTrue(BatLevelReceiver.alertDue);

        battery(20, false);
        receive("DIMSISSLOW");
        // 30% is above the low limit of 25, which ends the low dismissal in the same way.
        battery(30, false);
        receive("ServiceAlive");
        assertFalse(BatLevelReceiver.lowDismissed);
    }
}
