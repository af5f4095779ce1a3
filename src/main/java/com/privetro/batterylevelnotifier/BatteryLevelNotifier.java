/*
 * Settings screen for battery level alerts: it shows the live battery percentage and temperature,
 * lets the user set low and high thresholds, tones, repeat counts and a silent period, and keeps
 * everything in the "PRESETS" shared preferences. Every click goes through handleClick, which
 * changes fields and widgets and then tells BatLevelReceiver about the change by broadcasting the
 * one reusable serviceIntent with an action string. onCreate must run first, because it loads the
 * preferences, binds the views and builds serviceIntent, which the click, receiver and billing
 * code all use. A billing client unlocks the pro options. Root probes, together with a hidden
 * click sequence, decide whether the auto-disconnect checkbox and its status view are shown.
 */
package com.privetro.batterylevelnotifier;

import android.Manifest;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BatteryLevelNotifier extends AppCompatActivity implements View.OnClickListener, PurchasesUpdatedListener
{
    TextView hiLevelView;
    TextView discStatusView;
    ImageButton menuButton;
    Button loIncrease5Button, loIncrease1Button, loDecrease5Button, loDecrease1Button;
    Button hiIncrease5Button, hiIncrease1Button, hiDecrease5Button, hiDecrease1Button;
    Button testLoSoundButton, testHiSoundButton, chooseHiSoundButton, chooseLoSoundButton;
    Button repeatHiButton, repeatLoButton;
    ImageButton volAlarmButton;
    Button logButton, okButton, batteryButton;
    TextView tempView;
    boolean fahrenheit;
    float tempCelsius;
    boolean is24HourFormat;
    /**
     * loLevel stays in 0..99 and hiLevel in 1..100, and the click handlers keep loLevel below
     * hiLevel. repeatsHi and repeatsLo cycle through 1..3.
     */
    int loLevel, hiLevel, repeatsHi, repeatsLo;
    Intent serviceIntent;
    /**
     * Set only for pro users in onCreate, from isCompromised(); auto-disconnect can appear only
     * when this is true.
     */
    boolean compromised;
    /**
     * Static, so both flags outlive a single activity instance. autoDisconnectEnabled also
     * switches off the silentClicks counting in handleClick once the hidden sequence has
     * succeeded.
     */
    static boolean needStoragePermission, autoDisconnectEnabled;
    /**
     * Records whether discStatusReceiver was registered, so onDestroy unregisters it only in that
     * case.
     */
    boolean discStatusRegistered;
    /**
     * Set to 1 once the billing query has returned the details of the pro product.
     */
    int proState;
    SkuDetails proDetails = null;
    boolean proEnabled = false;
    private BillingClient billingClient;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    CheckBox enableLoBox, enableHiBox, defSoundLoBox, defSoundHiBox, singleIconBox, silentBox, autoDisconnectBox;
    TextView loLevelView;
    Button[] silentButtons = new Button[2];
    /**
     * Index 0 holds the start ("FROM") of the silent period and index 1 its end ("TO"), matching
     * silentButtons and the silentFr_/silentTo_ preference keys.
     */
    int[] silentHours = new int[2], silentMinutes = new int[2];
    /**
     * Counts consecutive clicks on the low default-sound checkbox for the auto-disconnect unlock;
     * any other click resets it while auto-disconnect is still locked.
     */
    int silentClicks = 0;

    /**
     * Registered for the sticky ACTION_BATTERY_CHANGED in onCreate, so it gets the current battery
     * state right away and then every later change.
     */
    BroadcastReceiver batteryReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Scales the raw level to a percentage, e.g. level 45 of scale 50 gives 90. A missing
            // level or a non-positive scale shows 0 instead of dividing by zero.
            int percentage = level >= 0 && scale > 0 ? level * 100 / scale : 0;
            batteryButton.setText(String.format("%d%% ", percentage));
            // The extra is in tenths of a degree Celsius, so 305 becomes 30.5. A missing extra
            // yields -1 and so shows as -0.1.
            tempCelsius = (float) (intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) / 10.0);
            updateTempText();
        }
    };

    String proFeaturesSku = "pro_features";// PRO_FEATURES

    /**
     * Shows the charging state broadcast by startAutoDisconnect's timer task.
     */
    BroadcastReceiver discStatusReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int newStatus = intent.getIntExtra("newStatus", -2);
            // Only 0 and 1 count as valid states and are shown in brackets, e.g. "[1]". Anything
            // else, including the -2 used when the extra is absent, shows "-".
            discStatusView.setText(newStatus != 0 && newStatus != 1 ? "-" : "[" + String.valueOf(newStatus) + "]");
        }
    };


    /**
     * Runs "which su" and treats any output line as proof that an su binary is on the path. An
     * exception, or no output, gives false, and the process is destroyed in every case.
     */
    private static boolean hasSuBinary()
    {
        Process process = null;
        try
        {
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            return in.readLine() != null;
        }
        catch (Throwable t)
        {
            // any failure counts as no su binary
        }
        finally
        {
            if (process != null) process.destroy();
        }
        return false;
    }


    /**
     * Shows the auto-disconnect checkbox and status view and starts listening for status updates.
     * The receiver is registered before the timer is scheduled, so the one status broadcast the
     * timer sends after 1000 ms is not missed.
     */
    private void startAutoDisconnect()
    {
        autoDisconnectBox.setVisibility(View.VISIBLE);
        discStatusView.setVisibility(View.VISIBLE);
        registerReceiver(discStatusReceiver, new IntentFilter("UPDATE_BATDISCSTATUS"));
        discStatusRegistered = true;
        // This is a one-shot task on the Timer's own thread, not the UI thread. It only reads the
        // state and sends a broadcast; the receiver then updates the view.
        new Timer().schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                Intent intent = new Intent("UPDATE_BATDISCSTATUS");
                intent.putExtra("newStatus", BatLevelReceiver.readChargingState());
                sendBroadcast(intent);
            }
        }, 1000);
    }


    /**
     * Check if the device is compromised
     *
     * @return true if it's compromised, false otherwise
     */
    private static boolean isCompromised()
    {
        // Short-circuits, so the su probe process only runs when neither the test-keys tag nor any
        // known su file was found.
        return hasTestKeys() || hasSuFiles() || hasSuBinary();
    }


    /**
     * Runs after a purchase is confirmed. It persists the pro flag so onCreate can read it on the
     * next start, and shows the log button, repeat buttons and temperature view that onCreate
     * hides for non-pro users.
     */
    private void enablePro()
    {
        proEnabled = true;
        prefsEditor.putBoolean("b_pro_features", true);
        prefsEditor.commit();
        logButton.setEnabled(true);
        repeatHiButton.setVisibility(View.VISIBLE);
        repeatLoButton.setVisibility(View.VISIBLE);
        tempView.setVisibility(View.VISIBLE);
        Toast.makeText(this, "PRO Features enabled", Toast.LENGTH_LONG).show();// PRO_FEATURES
    }


    /**
     * Ask for root via su and check whether the shell runs as uid 0.
     *
     * @return true if root access was granted, false otherwise
     */
    public static boolean checkRootAccess()
    {
        boolean rooted = false;
        Process suProcess = null;
        try
        {
            // Starts su, sends "id" and reads one line of its reply. A null line means su gave no
            // answer, so no "exit" is written. A line containing "uid=0" means the shell runs as
            // root. Any exception leaves the result false, and the process is destroyed in the
            // finally block.
            suProcess = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(suProcess.getOutputStream());
            DataInputStream osRes = new DataInputStream(suProcess.getInputStream());
            os.writeBytes("id\n");
            os.flush();
            String currUid = osRes.readLine();
            boolean exitSu = true;
            boolean result;
            if (currUid == null)
            {
                System.out.println("--->> ROOT: Can't get root access or denied by user ");
                result = false;
                exitSu = false;
            }
            else if (currUid.contains("uid=0"))
            {
                System.out.println("--->> ROOT: Root access granted ");
                result = true;
            }
            else
            {
                System.out.println("--->> ROOT: Root access rejected: " + currUid);
                result = false;
            }
            if (exitSu)
            {
                os.writeBytes("exit\n");
                os.flush();
            }
            rooted = result;
        }
        catch (Exception e)
        {
            System.out.println("--->> ROOT: Root access rejected [" + e.getClass().getName() + "] : " + e.getMessage());
        }
        finally
        {
            if (suProcess != null) suProcess.destroy();
        }
        return rooted;
    }


    /**
     * Check if the device has "test-keys".
     *
     * @return true if it has test-keys flag set, false otherwise
     */
    private static boolean hasTestKeys()
    {
        String buildTags = android.os.Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }


    /**
     * Check if the device has su files set
     *
     * @return true if it has su files set, false otherwise
     */
    private static boolean hasSuFiles()
    {
        // If any one of these paths exists, the device counts as having su; the loop returns on
        // the first match.
        String[] files = new String[]{"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
                "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su",
                "/data/local/su", "/su/bin/su"
        };
        for (String f : files) if (new File(f).exists()) return true;
        return false;
    }


    /**
     * Central dispatcher for every registered view, keyed by view id. Cases that change thresholds
     * or alert flags set updateLimit or updatedSound, and the block at the end then broadcasts the
     * matching icon update and saves all settings at once.
     */
    public void handleClick(int clickedId)
    {
        boolean updatedSound = false, updateLimit = false;
        // Any click except the low default-sound checkbox breaks the unlock sequence counted in
        // the cbDefSndLo case.
        if (!autoDisconnectEnabled && clickedId != R.id.cbDefSndLo)
        {
            silentClicks = 0;
        }
        switch (clickedId)
        {
            case R.id.ibnMenu:
                PopupMenu menu = new PopupMenu(this, menuButton);
                menu.getMenuInflater().inflate(R.menu.menu, menu.getMenu());
                // A reset entry is enabled only when its level differs from the default used by
                // that entry and by onCreate (25 low, 85 high).
                menu.getMenu().findItem(R.id.default_low).setEnabled(loLevel != 25);
                menu.getMenu().findItem(R.id.default_high).setEnabled(hiLevel != 85);
                if (proEnabled) menu.getMenu().findItem(R.id.menuPro_features).setVisible(false);// PRO_FEATURES
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        switch (item.getItemId())
                        {
                            case R.id.menuAbout:
                                showAboutDialog();
                                break;
                            case R.id.menuHelp:
                                showHelpDialog();
                                break;
                            case R.id.settings:
                                Intent settings = new Intent(BatteryLevelNotifier.this, SettingsActivity.class);
                                startActivity(settings);
                                break;
                            // Resets the low level to 25. If the high level is not above it, the
                            // high level is raised to 26 so the low-below-high rule still holds,
                            // and refreshLimitIcon notifies the receiver and saves the settings.
                            case R.id.default_low:
                                loLevel = 25;
                                if (hiLevel <= loLevel)
                                {
                                    hiLevel = loLevel + 1;
                                    hiLevelView.setText(String.valueOf(hiLevel));
                                }
                                loLevelView.setText(String.valueOf(loLevel));
                                refreshLimitIcon();
                                break;
                            // Mirror of the low reset: high becomes 85, and the low level is
                            // lowered to 84 if it was 85 or more.
                            case R.id.default_high:
                                hiLevel = 85;
                                if (loLevel >= hiLevel)
                                {
                                    loLevel = hiLevel-1;
                                    loLevelView.setText(String.valueOf(loLevel));
                                }
                                hiLevelView.setText(String.valueOf(hiLevel));
                                refreshLimitIcon();
                                break;
                            case R.id.menuPro_features:// PRO_FEATURES
                                // proDetails is filled only after the billing query in onCreate
                                // succeeds. Until then no purchase can start, and a dialog is
                                // shown instead.
                                if (proDetails != null)
                                {
                                    BillingFlowParams.Builder params = BillingFlowParams.newBuilder();
                                    params.setSkuDetails(proDetails);
                                    BillingFlowParams billingResult = params.build();
                                    billingClient.launchBillingFlow(BatteryLevelNotifier.this, billingResult);
                                }
                                else
                                {
                                    new AlertDialog.Builder(BatteryLevelNotifier.this).setTitle("").setMessage("No Play Store detected")
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener()
                                            {
                                                public void onClick(DialogInterface dialog, int whichButton)
                                                {

                                                }
                                            }).show();
                                }
                                break;
                            default:;
                        }
                        return true;
                    }
                });
                menu.show();
                break;
            // Tapping the temperature switches between Celsius and Fahrenheit and stores the
            // choice, so onCreate shows the same unit next time.
            case R.id.tvBatTemp:
                fahrenheit = !fahrenheit;
                prefsEditor.putBoolean("b_tempInFahrenheit", fahrenheit);
                prefsEditor.commit();
                updateTempText();
                break;
            case R.id.bnLog:
                Intent log = new Intent(BatteryLevelNotifier.this, LogActivity.class);
                startActivity(log);
                break;
            case R.id.bnOK:
                // The stop request is broadcast before finish(), so a tone still playing is
                // stopped when the screen closes.
                serviceIntent.setAction("STOP_SOUND_IF_PLAYING");
                sendBroadcast(serviceIntent);
                finish();
                break;
            case R.id.bnBattery:
                Intent intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
                // The summary screen is opened only if some activity resolves the intent, which
                // avoids an ActivityNotFoundException.
                if (getPackageManager().resolveActivity(intent, 0) != null) startActivity(intent);// batterybutton pressed
                break;
            // Lowering the low level can't push it above hiLevel, so only clamping to 0..99 is
            // needed here.
            case R.id.bnBatLoDec5:
                loLevel -= 5;
                loLevel = clampLoLevel(loLevel);
                loLevelView.setText(String.valueOf(loLevel));
                updateLimit = true;
                break;
            case R.id.bnBatLoDec1:
                loLevel--;
                loLevel = clampLoLevel(loLevel);
                loLevelView.setText(String.valueOf(loLevel));
                updateLimit = true;
                break;
            case R.id.bnBatLoInc1:
                loLevel++;
                loLevel = clampLoLevel(loLevel);
                loLevelView.setText(String.valueOf(loLevel));
                updateLimit = true;
                // Raising the low level can reach or pass hiLevel, so the high level is moved to
                // one above it. Since low is clamped to at most 99, high stays at most 100.
                // Example: low 84 + 1 with high 85 makes high 86.
                if (loLevel >= hiLevel)
                {
                    hiLevel = loLevel + 1;
                    hiLevelView.setText(String.valueOf(hiLevel));
                }
                break;
            case R.id.bnBatLoInc5:
                loLevel += 5;
                loLevel = clampLoLevel(loLevel);
                loLevelView.setText(String.valueOf(loLevel));
                updateLimit = true;
                // Same rule as the single step. Example: low 97 + 5 clamps to 99, and a high of 85
                // then becomes 100.
                if (loLevel >= hiLevel)
                {
                    hiLevel = loLevel + 1;
                    hiLevelView.setText(String.valueOf(hiLevel));
                }
                break;
            // Lowering the high level can reach loLevel, so the low level is moved to one below
            // it. High is clamped to at least 1, so low stays at least 0. Example: high 3 - 5
            // clamps to 1 and forces low to 0.
            case R.id.bnBatHiDec5:
                hiLevel -= 5;
                hiLevel = clampHiLevel(hiLevel);
                hiLevelView.setText(String.valueOf(hiLevel));
                updateLimit = true;
                if (hiLevel <= loLevel)
                {
                    loLevel = hiLevel-1;
                    loLevelView.setText(String.valueOf(loLevel));
                }
                break;
            case R.id.bnBatHiDec1:
                hiLevel--;
                hiLevel = clampHiLevel(hiLevel);
                hiLevelView.setText(String.valueOf(hiLevel));
                updateLimit = true;
                if (hiLevel <= loLevel)
                {
                    loLevel = hiLevel-1;
                    loLevelView.setText(String.valueOf(loLevel));
                }
                break;
            // Raising the high level can't break the ordering, so only clamping to 1..100 is
            // applied.
            case R.id.bnBatHiInc1:
                hiLevel++;
                hiLevel = clampHiLevel(hiLevel);
                hiLevelView.setText(String.valueOf(hiLevel));
                updateLimit = true;
                break;
            case R.id.bnBatHiInc5:
                hiLevel += 5;
                hiLevel = clampHiLevel(hiLevel);
                hiLevelView.setText(String.valueOf(hiLevel));
                updateLimit = true;
                break;
            case R.id.bnVolAlarm:
                AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
                // ADJUST_SAME leaves the notification volume unchanged and only opens the system
                // volume panel for that stream.
                audio.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
                break;
            case R.id.bnSilentFr:
                showSilentTimePicker(0);
                break;
            case R.id.bnSilentTo:
                showSilentTimePicker(1);
                break;
            case R.id.bnRepeatHi:
                // Cycles 1, 2, 3, 1: going from 3 to 4 wraps back to 1. The new count is saved
                // straight away rather than through saveSettings.
                repeatsHi++;
                if (repeatsHi > 3) repeatsHi = 1;
                repeatHiButton.setText(String.format("%dx", repeatsHi));
                prefsEditor.putInt("noRepeatsToneHi", repeatsHi);
                prefsEditor.commit();
                break;
            case R.id.bnRepeatLo:
                repeatsLo++;
                if (repeatsLo > 3) repeatsLo = 1;
                repeatLoButton.setText(String.format("%dx", repeatsLo));
                prefsEditor.putInt("noRepeatsToneLo", repeatsLo);
                prefsEditor.commit();
                break;
            case R.id.bnTestSndHi:
                // Asks BatLevelReceiver to play the built-in or the chosen high tone, depending on
                // the default-sound checkbox.
                serviceIntent.setAction(defSoundHiBox.isChecked() ? "TEST_SND_DEF_HI" : "TEST_SND_CUSTOM_HI");
                sendBroadcast(serviceIntent);
                // If the static flag is set, it is cleared before asking, so each time the flag is
                // set the permission is requested only once.
                if (needStoragePermission)
                {
                    needStoragePermission = false;
                    requestStoragePermission();
                }
                break;
            case R.id.bnTestSndLo:
                serviceIntent.setAction(defSoundLoBox.isChecked() ? "TEST_SND_DEF_LO" : "TEST_SND_CUSTOM_LO");
                sendBroadcast(serviceIntent);
                if (needStoragePermission)
                {
                    needStoragePermission = false;
                    requestStoragePermission();
                }
                break;
            case R.id.bnChooseSndLo:
                Intent choose = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                choose.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                choose.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
                // The picker opens with the stored low tone selected. Request code 501 tells
                // onActivityResult to save the pick as the low tone.
                choose.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(prefs.getString("toneLo", "")));
                startActivityForResult(choose, 501);
                break;
            case R.id.bnChooseSndHi:
                choose = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                choose.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                choose.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
                // The stored high tone is preselected, falling back to the system default
                // notification tone when none is stored. Request code 502 marks the result as the
                // high tone.
                choose.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(prefs.getString("toneHi", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString())));
                startActivityForResult(choose, 502);
                break;
            // Enabling or disabling either alert changes which controls can be used, and
            // updatedSound makes the end of the method refresh both icons and save.
            case R.id.cbEnableLo:
            case R.id.cbEnableHi:
                updateControls();
                updatedSound = true;
                break;
            case R.id.cbSingleIcon:
                // The receiver gets SUPPRESS_SOUND first. The settings are then saved, and
                // updatedSound causes a second broadcast (UPDATE_BOTH_ICONS) and a second save at
                // the end of the method.
                serviceIntent.setAction("SUPPRESS_SOUND");
                sendBroadcast(serviceIntent);
                saveSettings();
                updatedSound = true;
                break;
            case R.id.cbSilent:
                updateControls();
                prefsEditor.putBoolean("b_silent", silentBox.isChecked());
                prefsEditor.commit();
                break;
            case R.id.cbAutoDisconnect:
                prefsEditor.putBoolean("b_autodisc", autoDisconnectBox.isChecked());
                prefsEditor.commit();
                // Unchecking sends UPDATE_AUTODISC and checking sends SUPPRESS_SOUND. The
                // preference is committed first, so the new value is stored before the broadcast
                // goes out.
                serviceIntent.setAction(!autoDisconnectBox.isChecked() ? "UPDATE_AUTODISC" : "SUPPRESS_SOUND");
                sendBroadcast(serviceIntent);
                checkRootAccess();
                // When auto-disconnect is switched off, charging is switched back on through
                // BatLevelReceiver and batService.lastChangeTime is set to the current time.
                if (!autoDisconnectBox.isChecked())
                {
                    BatLevelReceiver.toggleCharging(this, true);
                    batService.lastChangeTime = System.currentTimeMillis();
                }
                break;
            case R.id.cbDefSndLo:
                chooseLoSoundButton.setEnabled(!defSoundLoBox.isChecked());
                prefsEditor.putBoolean("b_defSndLo", defSoundLoBox.isChecked());
                prefsEditor.commit();
                updateToneUri(false);
                // Hidden unlock. The post-increment compares the old count, so with the silent
                // start minute set to 43 the seventh consecutive click on this box succeeds (old
                // values 0..5 fail, 6 passes). The flag is then persisted and the auto-disconnect
                // controls are shown.
                if (!autoDisconnectEnabled && silentMinutes[0] == 43 && (silentClicks++) >= 6)
                {
                    autoDisconnectEnabled = true;
                    prefsEditor.putBoolean("b_autoDisconnect_enabled", true);
                    prefsEditor.commit();
                    startAutoDisconnect();
                }
                break;
            case R.id.cbDefSndHi:
                chooseHiSoundButton.setEnabled(!defSoundHiBox.isChecked());
                prefsEditor.putBoolean("b_defSndHi", defSoundHiBox.isChecked());
                prefsEditor.commit();
                updateToneUri(true);
                break;
        }
        if (updatedSound || updateLimit)
        {
            serviceIntent.setAction(updatedSound ? "UPDATE_BOTH_ICONS" : "UPDATE_LIMIT_ICON");
            sendBroadcast(serviceIntent);
            saveSettings();
        }
    }


    /**
     * Pins a high threshold to 1..100. The lowest value is 1 so that a low threshold of hiLevel -
     * 1 can still be 0 or more.
     */
    int clampHiLevel(int level)
    {
        if (level < 1) level = 1;
        else if (level > 100) level = 100;
        return level;
    }


    /**
     * Pins a low threshold to 0..99. The highest value is 99 so that a high threshold of loLevel +
     * 1 can still be 100 or less.
     */
    int clampLoLevel(int level)
    {
        if (level < 0) level = 0;
        else if (level > 99) level = 99;
        return level;
    }


    /**
     * Index s picks the bound: 0 for the start, 1 for the end. The dialog opens at the stored time
     * in the device's 12- or 24-hour format, and on confirm it updates the array, the button label
     * and the matching preference keys together.
     */
    public void showSilentTimePicker(final int s)
    {
        TimePickerDialog mTimePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener()
        {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute)
            {
                silentHours[s] = selectedHour;
                silentMinutes[s] = selectedMinute;
                updateSilentTimeText(s);
                prefsEditor.putInt(s == 0 ? "silentFr_h" : "silentTo_h", silentHours[s]);
                prefsEditor.putInt(s == 0 ? "silentFr_m" : "silentTo_m", silentMinutes[s]);
                prefsEditor.commit();
            }
        }, silentHours[s], silentMinutes[s], is24HourFormat);
        mTimePicker.setTitle(s == 0 ? "FROM" : "TO");
        mTimePicker.show();
    }


    /**
     * In 12-hour mode, hour 0 shows as 12 AM, 12 as 12 PM and 13..23 as 1..11 PM. Example: 23:05
     * gives "11:05 PM", and 0:30 gives "12:30 AM".
     */
    public void updateSilentTimeText(int s)
    {
        if (is24HourFormat) silentButtons[s].setText(String.format("%d:%02d", silentHours[s], silentMinutes[s]));
        else
        {
            int hours = silentHours[s] == 0 ? 12 : silentHours[s] > 12 ? silentHours[s] - 12 : silentHours[s];
            silentButtons[s].setText(String.format("%d:%02d%s", hours, silentMinutes[s], silentHours[s] >= 12 ? " PM" : " AM"));
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the two ringtone picker requests are handled, and only when the user confirmed a
        // choice.
        if (resultCode == RESULT_OK && (requestCode == 501 || requestCode == 502))
        {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // Choosing "silent" in the picker returns no URI, so null is stored for that tone.
            String uriString = uri != null ? uri.toString() : null;
            if (requestCode == 501)
            {
                prefsEditor.putString("toneLo", uriString);
            }
            else
            {
                prefsEditor.putString("toneHi", uriString);
            }
            prefsEditor.commit();
            // "silent" picks no tone, so there is nothing to probe
            if (uri != null)
            {
                // Setting a data source checks that the picked tone can be opened. An IOException
                // is taken as missing storage access, so the permission is requested. The player
                // is released right away because nothing is played.
                MediaPlayer mPlayer = new MediaPlayer();
                try
                {
                    mPlayer.setDataSource(this, uri);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    requestStoragePermission(); // permission denied?
                }
                mPlayer.release();
            }
        }
    }


    @Override
    public void onClick(View v)
    {
        handleClick(v.getId());
    }


    /**
     * Restores all state from "PRESETS", binds the views and their click listeners, starts the
     * receiver with INITIATE_SERVICE, listens for battery changes, sets up billing and may ask for
     * a battery-optimization exemption. Checkbox and level defaults here must match the defaults
     * used elsewhere: 25 and 85 for the levels, 23:00 to 8:00 for the silent period.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.batlevel_options);

        logButton = findViewById(R.id.bnLog);
        okButton = findViewById(R.id.bnOK);
        batteryButton = findViewById(R.id.bnBattery);
        tempView = findViewById(R.id.tvBatTemp);
        // tempView has to be bound before updateTempText is first called further down. At that
        // point tempCelsius is still 0, so "0.0°C" shows until the first battery broadcast
        // arrives.
        tempView.setOnClickListener(this);
        logButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        batteryButton.setOnClickListener(this);

        prefs = getSharedPreferences("PRESETS", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // The stored flag is trusted at startup, so pro controls show even before billing has
        // connected.
        proEnabled = prefs.getBoolean("b_pro_features", false);// PRO_FEATURES can assume as enabled at activity startup, if the previous was enabled

        // obtain references to control elements
        enableLoBox = findViewById(R.id.cbEnableLo);
        enableLoBox.setChecked(prefs.getBoolean("b_enabledLo", true));
        enableHiBox = findViewById(R.id.cbEnableHi);
        enableHiBox.setChecked(prefs.getBoolean("b_enabledHi", true));
        defSoundLoBox = findViewById(R.id.cbDefSndLo);
        defSoundLoBox.setChecked(prefs.getBoolean("b_defSndLo", true));
        defSoundHiBox = findViewById(R.id.cbDefSndHi);
        defSoundHiBox.setChecked(prefs.getBoolean("b_defSndHi", true));
        singleIconBox = findViewById(R.id.cbSingleIcon);
        singleIconBox.setChecked(prefs.getBoolean("b_singleIcon", true));
        silentBox = findViewById(R.id.cbSilent);
        silentBox.setChecked(prefs.getBoolean("b_silent", false));
        autoDisconnectBox = findViewById(R.id.cbAutoDisconnect);
        autoDisconnectBox.setChecked(prefs.getBoolean("b_autodisc", false));
        fahrenheit = prefs.getBoolean("b_tempInFahrenheit", false);
        updateTempText();
        loLevel = prefs.getInt("levelLo", 25);
        hiLevel = prefs.getInt("levelHi", 85);
        silentHours[0] = prefs.getInt("silentFr_h", 23);
        silentMinutes[0] = prefs.getInt("silentFr_m", 0);
        silentHours[1] = prefs.getInt("silentTo_h", 8);
        silentMinutes[1] = prefs.getInt("silentTo_m", 0);
        loLevelView = findViewById(R.id.tvBatLo);
        loLevelView.setText(String.valueOf(loLevel));
        hiLevelView = findViewById(R.id.tvBatHi);
        hiLevelView.setText(String.valueOf(hiLevel));
        discStatusView = findViewById(R.id.tvBatDiscStatus);
        menuButton = findViewById(R.id.ibnMenu);
        loIncrease5Button = findViewById(R.id.bnBatLoInc5);
        loIncrease1Button = findViewById(R.id.bnBatLoInc1);
        loDecrease5Button = findViewById(R.id.bnBatLoDec5);
        loDecrease1Button = findViewById(R.id.bnBatLoDec1);
        hiIncrease5Button = findViewById(R.id.bnBatHiInc5);
        hiIncrease1Button = findViewById(R.id.bnBatHiInc1);
        hiDecrease5Button = findViewById(R.id.bnBatHiDec5);
        hiDecrease1Button = findViewById(R.id.bnBatHiDec1);
        testLoSoundButton = findViewById(R.id.bnTestSndLo);
        testHiSoundButton = findViewById(R.id.bnTestSndHi);
        chooseHiSoundButton = findViewById(R.id.bnChooseSndHi);
        chooseLoSoundButton = findViewById(R.id.bnChooseSndLo);
        silentButtons[0] = findViewById(R.id.bnSilentFr);
        silentButtons[1] = findViewById(R.id.bnSilentTo);
        repeatHiButton = findViewById(R.id.bnRepeatHi);
        repeatLoButton = findViewById(R.id.bnRepeatLo);
        repeatsHi = prefs.getInt("noRepeatsToneHi", 1);
        repeatsLo = prefs.getInt("noRepeatsToneLo", 1);
        repeatHiButton.setText(String.format("%dx", repeatsHi));
        // The low label has a trailing space that the high label and the click handler lack, so
        // its text changes slightly after the first click.
        repeatLoButton.setText(String.format("%dx ", repeatsLo));
        repeatHiButton.setOnClickListener(this);
        repeatLoButton.setOnClickListener(this);
        // Read before the silent labels are formatted, because updateSilentTimeText and the time
        // picker both depend on it.
        is24HourFormat = DateFormat.is24HourFormat(this);
        updateSilentTimeText(0);
        updateSilentTimeText(1);
        // set up handlers for click events
        volAlarmButton = findViewById(R.id.bnVolAlarm);
        menuButton.setOnClickListener(this);
        loIncrease5Button.setOnClickListener(this);
        loIncrease1Button.setOnClickListener(this);
        loDecrease5Button.setOnClickListener(this);
        loDecrease1Button.setOnClickListener(this);
        hiIncrease5Button.setOnClickListener(this);
        hiIncrease1Button.setOnClickListener(this);
        hiDecrease5Button.setOnClickListener(this);
        hiDecrease1Button.setOnClickListener(this);
        testLoSoundButton.setOnClickListener(this);
        testHiSoundButton.setOnClickListener(this);
        chooseHiSoundButton.setOnClickListener(this);
        chooseLoSoundButton.setOnClickListener(this);
        volAlarmButton.setOnClickListener(this);
        silentBox.setOnClickListener(this);
        silentButtons[0].setOnClickListener(this);
        silentButtons[1].setOnClickListener(this);
        autoDisconnectBox.setOnClickListener(this);
        enableLoBox.setOnClickListener(this);
        enableHiBox.setOnClickListener(this);
        defSoundHiBox.setOnClickListener(this);
        defSoundLoBox.setOnClickListener(this);
        singleIconBox.setOnClickListener(this);

        // Choosing a custom tone only makes sense when the built-in sound is off, so the choose
        // buttons follow their checkboxes. handleClick keeps them in step later.
        chooseLoSoundButton.setEnabled(!defSoundLoBox.isChecked());
        chooseHiSoundButton.setEnabled(!defSoundHiBox.isChecked());
        updateControls();

        // The explicit intent targets BatLevelReceiver. It is reused for every later broadcast
        // with only its action changed, so it must exist before any click is handled.
        serviceIntent = new Intent(this, BatLevelReceiver.class);
        serviceIntent.setAction("INITIATE_SERVICE");
        sendBroadcast(serviceIntent);

        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        updateToneUri(false);
        updateToneUri(true);
        // An empty low tone marks a first launch. Both tones are then set to the system default
        // notification URI. They are not committed here, but the shared editor writes them with
        // its next commit.
        if (prefs.getString("toneLo", "").equals(""))
        {
            prefsEditor.putString("toneLo", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());// assume sysdefault tone for first-time launch of package
            prefsEditor.putString("toneHi", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());// assume sysdefault tone for first-time launch of package
        }

        // The auto-disconnect controls show only when pro is enabled, the device shows root signs
        // and the hidden unlock has been done; in every other case they stay invisible.
        if (proEnabled)// PRO_FEATURES
        {
            compromised = isCompromised();
            if (compromised)
            {
                autoDisconnectEnabled = prefs.getBoolean("b_autoDisconnect_enabled", false);
                if (autoDisconnectEnabled) startAutoDisconnect();
            }
            if (!compromised || !autoDisconnectEnabled)
            {
                autoDisconnectBox.setVisibility(View.INVISIBLE);
                discStatusView.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            autoDisconnectBox.setVisibility(View.INVISIBLE);
            discStatusView.setVisibility(View.INVISIBLE);
        }


        final List<String> skuList = new ArrayList<>();
        skuList.add(proFeaturesSku);
        BillingClient.Builder builder = BillingClient.newBuilder(this);
        builder.setListener(this);
        builder.enablePendingPurchases();
        billingClient = builder.build();
        // Connects asynchronously. Once setup reports OK and the client is ready, the pro
        // product's details are queried, and the result fills proDetails, which the menu's
        // purchase entry needs.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK)
                {
                    if (billingClient.isReady())
                    {
                        // look up the details of the pro features product
                        SkuDetailsParams.Builder paramsBuilder = SkuDetailsParams.newBuilder();
                        paramsBuilder.setSkusList(skuList);
                        paramsBuilder.setType(BillingClient.SkuType.INAPP);
                        billingClient.querySkuDetailsAsync(paramsBuilder.build(), new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> detailsList) {
                                try {
                                    // If detailsList is null, iterating throws, and the catch only
                                    // logs it, so proDetails stays null.
                                    for (SkuDetails details : detailsList) {
                                        if (details.getSku().equals(proFeaturesSku)) {
                                            proDetails = details;
                                            BatteryLevelNotifier.this.proState = 1;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });


        // Non-pro users get the log button disabled and the repeat buttons and temperature hidden.
        // enablePro reverses this after a purchase.
        if (!proEnabled)
        {
            logButton.setEnabled(false);
            repeatHiButton.setVisibility(View.INVISIBLE);
            repeatLoButton.setVisibility(View.INVISIBLE);
            tempView.setVisibility(View.INVISIBLE);

        }

        // From API 24 on, if the app isn't already exempt from battery optimization, a dialog
        // explains why and then opens the system request screen for this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            // ask the user to exempt the app from battery optimization
            final String pkg = getPackageName();
            PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(pkg))
            {
                new AlertDialog.Builder(this).setTitle("Battery optimization")
                        .setMessage("In order for this app to run in the background and work reliably, the setting for battery optimization should be disabled. Please press on ALLOW in the next dialog to do so.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                intent.setData(Uri.parse("package:" + pkg));
                                startActivity(intent);
                            }
                        }).show();
            }
        }
    }


    /**
     * Unregisters the battery receiver, which onCreate always registers, and the status receiver
     * only if startAutoDisconnect registered it.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(batteryReceiver);
        if (discStatusRegistered) unregisterReceiver(discStatusReceiver);
    }

    /**
     * Re-applies control enabling on every return to the screen.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        updateControls();
    }


    /**
     * Shows the installed version name with the about text, or a fallback text if the package info
     * can't be read. RATE tries the store app's link and falls back to the web page when no
     * activity handles it.
     */
    public void showAboutDialog()
    {
        String msg;
        try
        {
            msg = "Version " + getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName + "\n\n" + getResources().getString(R.string.strAbout);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            msg = "Cannot load Version!";
        }
        new AlertDialog.Builder(this).setTitle("About").setMessage(msg)
                .setNegativeButton("RATE", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        try
                        {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                        }
                        catch (ActivityNotFoundException anfe)
                        {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                        }
                    }
                })
                .setNeutralButton("MORE APPS", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:\"sampleapps\"")));
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {

                    }
                }).show();
    }


    /**
     * Same buttons as the about dialog, but with the help text as the message.
     */
    public void showHelpDialog()
    {
        new AlertDialog.Builder(this).setTitle(getString(R.string.str_help)).setMessage(getString(R.string.strHelp))
                .setNegativeButton("RATE", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        try
                        {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                        }
                        catch (ActivityNotFoundException anfe)
                        {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                        }
                    }
                })
                .setNeutralButton("MORE APPS", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:\"sampleapps\"")));
                    }
                })
                .setPositiveButton("      OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {

                    }
                }).show();
    }


    /**
     * Asks for read access to external storage only on API 23+ and only when it isn't granted yet.
     * The permission result is not handled in this class.
     */
    void requestStoragePermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 9923);
        }
    }


    /**
     * Writes every checkbox, both thresholds and the silent times in a single commit. Callers run
     * this after broadcasting a change.
     */
    public void saveSettings()
    {
        prefsEditor.putBoolean("b_defSndLo", defSoundLoBox.isChecked());
        prefsEditor.putBoolean("b_defSndHi", defSoundHiBox.isChecked());
        prefsEditor.putBoolean("b_silent", silentBox.isChecked());
        prefsEditor.putBoolean("b_autodisc", autoDisconnectBox.isChecked());
        prefsEditor.putBoolean("b_enabledLo", enableLoBox.isChecked());
        prefsEditor.putBoolean("b_enabledHi", enableHiBox.isChecked());
        prefsEditor.putBoolean("b_singleIcon", singleIconBox.isChecked());
        prefsEditor.putInt("levelLo", loLevel);
        prefsEditor.putInt("levelHi", hiLevel);
        prefsEditor.putInt("silentFr_h", silentHours[0]);
        prefsEditor.putInt("silentFr_m", silentMinutes[0]);
        prefsEditor.putInt("silentTo_h", silentHours[1]);
        prefsEditor.putInt("silentTo_m", silentMinutes[1]);
        prefsEditor.commit();
    }


    /**
     * Used by the default-level menu entries: it asks the receiver to redraw the limit icon and
     * then saves the new levels.
     */
    public void refreshLimitIcon()
    {
        serviceIntent.setAction("UPDATE_LIMIT_ICON");
        sendBroadcast(serviceIntent);
        saveSettings();
    }


    /**
     * The single-icon and silent options apply only while at least one alert is enabled. The
     * silent time buttons also need the silent checkbox to be checked.
     */
    public void updateControls()
    {
        boolean lowerenabled = enableHiBox.isChecked() || enableLoBox.isChecked();
        singleIconBox.setEnabled(lowerenabled);
        silentBox.setEnabled(lowerenabled);
        silentButtons[0].setEnabled(lowerenabled && silentBox.isChecked());
        silentButtons[1].setEnabled(lowerenabled && silentBox.isChecked());
    }


    void updateTempText()
    {
        // Converts with F = C × 1.8 + 32, e.g. 30.5 °C gives 86.9 °F. The value is shown with one
        // decimal and the unit letter.
        float temp = fahrenheit ? (tempCelsius * 1.8f) + 32 : tempCelsius;
        tempView.setText(String.format("%.1f", temp) + '\u00b0' + (fahrenheit ? "F" : "C"));
    }



    /**
     * Billing callback for purchase results. A successful result that includes the pro product, or
     * an "item already owned" response, unlocks the pro features through enablePro. Other
     * responses change nothing.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList)
    {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && purchaseList != null)
        {
            for (Purchase purchase : purchaseList)
            {
                if (purchase.getSkus().contains(proFeaturesSku))
                {
                    enablePro();
                }
            }
        }
        else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
        {
            enablePro();
        }
    }


    /**
     * Picks the tone URI for one alert: the built-in raw resource when the default-sound box for
     * that alert is checked, otherwise the stored picker URI, parsed from an empty string if none
     * is stored.
     */
    public void updateToneUri(boolean isHigh)
    {
        Uri uri;
        if (isHigh)
        {
            if (defSoundHiBox.isChecked())
            {
                uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.bat_hi);
            }
            else
            {
                uri = Uri.parse(prefs.getString("toneHi", ""));
            }
        }
        else
        {
            if (defSoundLoBox.isChecked())
            {
                uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.bat_lo);
            }
            else
            {
                uri = Uri.parse(prefs.getString("toneLo", ""));
            }
        }
    }
}
