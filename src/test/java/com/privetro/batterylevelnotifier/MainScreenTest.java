package com.privetro.batterylevelnotifier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void opensWithStoredLimitsAndBatteryLevel() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("PRESETS", Context.MODE_PRIVATE).edit()
                .putInt("levelLo", 30).putInt("levelHi", 80).commit();
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100);
        context.sendStickyBroadcast(battery);

        BatteryLevelNotifier activity = Robolectric.setupActivity(BatteryLevelNotifier.class);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("30", ((TextView) activity.findViewById(R.id.tvBatLo)).getText().toString());
        assertEquals("80", ((TextView) activity.findViewById(R.id.tvBatHi)).getText().toString());
        assertEquals("42% ", ((TextView) activity.findViewById(R.id.bnBattery)).getText().toString());
    }
}
