package com.privetro.batterylevelnotifier;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

/**
 * The minimum repeat delays, in minutes, for the low and high alerts. They are stored as ints in
 * the default preferences, where BatLevelReceiver reads them.
 */
public class BatteryAlarmPreferenceFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.battery_alarm_preferences, rootKey);
    }
}
