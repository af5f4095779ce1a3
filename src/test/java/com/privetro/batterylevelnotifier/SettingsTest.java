/*
 * Robolectric test that sets the high-battery repeat delay on the settings fragment and checks
 * that it is saved. It then sends plugged-in battery readings to BatLevelReceiver.
 * BatLevelReceiver.dismissCount should rise on the first reading, stay the same on the next, and
 * rise again only after lastAlertTime is pushed ten minutes back.
 */
package com.privetro.batterylevelnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The Settings screen's repeat delays, as BatLevelReceiver reads them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Posts a sticky reading of level out of 100 on AC power and idles the main looper so it is
     * delivered. It clears batService.lastChangeTime, then sends BatLevelReceiver its explicit
     * "BatChangedViaService" action and idles again.
     */
    private void plugged(int level) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        shadowOf(Looper.getMainLooper()).idle();
        batService.lastChangeTime = 0;
        app.sendBroadcast(new Intent(app, BatLevelReceiver.class).setAction("BatChangedViaService"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void repeatDelaySetOnTheScreenHoldsBackTheHighRepeat() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        BatteryAlarmPreferenceFragment fragment = (BatteryAlarmPreferenceFragment)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(fragment.findPreference("AL_RepeatMinimumDelay_LO") instanceof SeekBarPreference);
        SeekBarPreference high = fragment.findPreference("AL_RepeatMinimumDelay_HI");
        high.setValue(10);
        assertEquals(10, PreferenceManager.getDefaultSharedPreferences(app).getInt("AL_RepeatMinimumDelay_HI", 0));

        // Gives every media source a 500 ms duration with no preparation delay, so the shadow
        // player can load alert sounds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Robolectric.buildService(batService.class).create();
        // These static fields carry over between calls, so they are reset before the first
        // reading.
        BatLevelReceiver.highDismissed = BatLevelReceiver.alertActive = false;
        BatLevelReceiver.dismissCount = 0;
        plugged(90);
        assertEquals(1, BatLevelReceiver.dismissCount);
        plugged(91);
        assertEquals(1, BatLevelReceiver.dismissCount);
        // Subtracting 600000 ms makes the stored time look older than the 10 set as the high
        // delay.
        BatLevelReceiver.lastAlertTime -= 10 * 60 * 1000;   // the last alert came 10 minutes ago
        plugged(92);
        assertEquals(2, BatLevelReceiver.dismissCount);
    }
}
