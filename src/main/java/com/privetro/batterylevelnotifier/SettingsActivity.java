/*
 * Shows BatteryAlarmPreferenceFragment as the whole content of the activity by replacing
 * android.R.id.content, and does so on every onCreate, including recreation.
 */
package com.privetro.batterylevelnotifier;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(android.R.id.content, new BatteryAlarmPreferenceFragment());
        fragmentTransaction.commit();

    }
}
