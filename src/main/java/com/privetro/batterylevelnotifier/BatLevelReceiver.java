/*
 * Decides from battery, boot and in-app broadcasts whether a low or high limit alert is due, then
 * plays a sound, posts or forwards an alert notification and starts or stops batService to match
 * the enabled limits. All state sits in static fields that outlive a single receiver instance, so
 * each onReceive call builds on flags left by earlier broadcasts. The action branches set
 * updateNeeded, alertPending and the dismissal flags, and the shared block at the end of onReceive
 * reads them to recompute alertDue and act on it. Sound goes through one static MediaPlayer that
 * playSound replaces and stopPlayer releases. toggleCharging and readChargingState switch and read
 * a charging flag through su shell commands and report the result with a delayed broadcast.
 */
package com.privetro.batterylevelnotifier;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Vibrator;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class BatLevelReceiver extends BroadcastReceiver {
    /**
     * Reassigned from the "PRESETS" file at the start of every onReceive; playSound reads it
     * without loading it itself, so it depends on onReceive having set it.
     */
    static SharedPreferences prefs;
    /**
     * -1 means the level is not known yet; the update block reads a fresh percent only while it
     * still holds -1. lastBatteryLevel starts at -2 so that the first comparison with batteryLevel
     * counts as a change.
     */
    public static int batteryLevel = -1;
    public static int lastBatteryLevel = -2;
    /**
     * The dismissed flags silence one limit until they are cleared. alertDue is recomputed on each
     * update, and alertActive keeps the previous alertDue so that only a change between the two
     * forces alert processing.
     */
    static boolean lowDismissed, highDismissed, lowEnabled, highEnabled, alertDue, alertActive;
    static int lowLevel, highLevel;
    static boolean firstRun = true;
    static boolean singleIcon;
    /**
     * Incremented each time an alert notification is built and shown in its title, and reset to 0
     * once no limit is exceeded any more.
     */
    static int dismissCount;
    public static Notification notification;
    static NotificationManagerCompat notificationManager;
    /**
     * plugged is read fresh on every broadcast and lastPlugged holds the value last acted on, so a
     * plug change can be detected. suppressSound mutes one evaluation. updateNeeded requests the
     * update block, and alertPending forces alert handling even when alertDue did not change.
     */
    static boolean plugged, lastPlugged, suppressSound, updateNeeded, alertPending;
    /**
     * Time in milliseconds of the last alert that was sent out; it is set to 0 on a plug change so
     * that the next repeat interval test passes at once.
     */
    static long lastAlertTime;
    static boolean autoDisconnect, stopServiceWhenIdle;

    /**
     * Reads the sticky ACTION_BATTERY_CHANGED intent by registering a null receiver and scales it
     * to a percent with integer division, e.g. level 37 of scale 50 gives 74. Returns 0 when there
     * is no sticky intent or its level or scale extras are missing.
     */
    static int getBatteryPercent(Context context) {
        Intent batteryIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent != null) {
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level >= 0 && scale > 0) {
                return level * 100 / scale;
            }
            //if not, assume battery is empty...
            else return 0;
        }
        else {
            return 0;
        }
    }

    static Uri defaultSoundUri;

    /**
     * One player shared by every broadcast: stopPlayer and playSound release it and set it to
     * null, and playSound then creates a fresh one.
     */
    static MediaPlayer mediaPlayer = new MediaPlayer();
    AudioManager audioManager;

    /**
     * Stops the player if it is playing, releases it and clears the field so the next call skips
     * it. An IllegalStateException from a player in an invalid state is only logged.
     */
    private void stopPlayer() {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * When at least one limit is enabled, asks for an icon refresh via "updateBatLevelIcon" and
     * makes sure batService is running. Otherwise it removes the alert notification and stops the
     * service, but only when stopServiceWhenIdle is set. Either way it ends by stopping any
     * playing sound.
     */
    private void updateService(Context context) {
        boolean serviceCanBeStopped = true;

        //if limits are enabled, request update of userforeground notification icon, otherwise stop service altogether
        if (lowEnabled || highEnabled) {
            Intent i = new Intent();
            i.setAction("updateBatLevelIcon");
            context.sendBroadcast(i);

            serviceCanBeStopped = false;
        }

        if (serviceCanBeStopped) {
            // Id 5 is the single id this class uses for both the low and the high alert
            // notification.
            notificationManager.cancel(5);   //be sure to remove lo/hi notification as well

            if (stopServiceWhenIdle && isServiceRunning(batService.class, context)){
                context.stopService(new Intent(context, batService.class));
            }
        }
        else {
            if (!isServiceRunning(batService.class, context)) {
                // From API 26 a service started from the background has to be started through
                // startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(new Intent(context, batService.class));
                }
                else {
                    context.startService(new Intent(context, batService.class));
                }
            }
        }

        stopPlayer();
    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Both handles are refreshed on each broadcast, so the steps below and playSound work with
        // this call's context.
        notificationManager = NotificationManagerCompat.from(context);
        prefs = context.getSharedPreferences("PRESETS", Context.MODE_PRIVATE);
        String action = intent.getAction();

        // The notification sound URI is built only once per process, from the package name and a
        // raw resource.
        if (firstRun) {
            firstRun = false;
            defaultSoundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.bat_notif);
        }

        if (action != null) {
            // Taken from the sticky battery intent instead of this broadcast's extras, so every
            // action sees the current state. isPlugged returns true if reading it fails.
            plugged = isPlugged(context);   //read plugged state directly in this broadcast

            lowEnabled = prefs.getBoolean("b_enabledLo", true);
            highEnabled = prefs.getBoolean("b_enabledHi", true);
            singleIcon = prefs.getBoolean("b_singleIcon", true);

            autoDisconnect = prefs.getBoolean("b_autodisc", false);

            // Boot or a service restart request: start the service if a limit is on, and clear
            // dismissals. updateNeeded is not set here, so no alert is evaluated on this
            // broadcast.
            if (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals("INITIATE_SERVICE")) {
                //always run upon boot / reset of batService on stop/recall
                if ((lowEnabled || highEnabled) && !isServiceRunning(batService.class, context)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(new Intent(context, batService.class));
                    }
                    else {
                        context.startService(new Intent(context, batService.class));
                    }
                }

                //reset any dismissions
                lowDismissed = false;
                highDismissed = false;
            }
            else if (action.equals("ServiceAlive")) {

                // A live service asks for a full re-evaluation of the alert state.
                updateNeeded = true;

                updateService(context);

            }
            else if (action.equals("UPDATE_BOTH_ICONS") || action.equals("SUPPRESS_SOUND") || action.equals("UPDATE_AUTODISC")) {

                //reset any dismissions, if applies
                lowDismissed = false;
                highDismissed = false;
                updateService(context);

                updateNeeded = true;

                // SUPPRESS_SOUND and UPDATE_AUTODISC also force alert handling, so the
                // notification is rebuilt even when alertDue is unchanged. UPDATE_BOTH_ICONS only
                // re-evaluates.
                if (!action.equals("UPDATE_BOTH_ICONS")) {
                    alertPending = true;
                }

                // Cleared again at the end of the update block, so it mutes only the evaluation
                // that this broadcast triggers.
                suppressSound = action.equals("SUPPRESS_SOUND");
            }
            else if (action.equals("UPDATE_LIMIT_ICON"))  {

                //reset any dismissions, if applies
                lowDismissed = false;
                highDismissed = false;
                updateNeeded = true;
            }
            else if (action.equals("DIMSISSLOW")) {
                // Sent when the low alert notification is tapped. lowDismissed stays set until the
                // level rises above lowLevel, the plug state changes, or one of the reset actions
                // arrives.
                lowDismissed = true;
                alertDue = false;

                Toast.makeText(context, "Dismissed until next\nplug/unplug or manual set", Toast.LENGTH_LONG).show();

                updateService(context);
                stopPlayer();
            }
            else if (action.equals("DIMSISSHIGH")) {
                highDismissed = true;
                alertDue = false;

                Toast.makeText(context, "Dismissed until next\nplug/unplug or manual set", Toast.LENGTH_LONG).show();

                updateService(context);
                stopPlayer();
            }
            else if (action.equals("TEST_SND_DEF_LO") || action.equals("TEST_SND_CUSTOM_LO")) {
                // Test playback for the low limit: mode 1 plays the built-in tone and mode 2 plays
                // the custom tone from prefs.
                playSound(context, 1, action.equals("TEST_SND_DEF_LO") ? 1 : 2);
            }
            else if (action.equals("TEST_SND_DEF_HI") || action.equals("TEST_SND_CUSTOM_HI")) {
                playSound(context, 2, action.equals("TEST_SND_DEF_HI") ? 1 : 2);
            }
            else if (action.equals("STOP_SOUND_IF_PLAYING")) {
                try {
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                        }
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            else if (action.equals("BatChangedViaService")) {
                // Set on timer-driven checks, so a repeat alert can fire even when the level has
                // not changed.
                boolean alertRepeat = intent.getBooleanExtra("timercycle", false);
                //got battery percent request via BatLevelChanged, proceed...

                //Re-enable charging once unplugged and the level dropped 5% below the high limit
                if (autoDisconnect && !plugged && (batteryLevel <= highLevel - 5)) {
                    toggleCharging(context, true);
                }

                //If charging state has changed, then a new notification should be created!
                if (lastPlugged != plugged) {
                    lastPlugged = plugged;

                    updateNeeded = true;

                    lastAlertTime = 0;

                    //a plug change ends any dismissal
                    lowDismissed = false;
                    highDismissed = false;
                }
                else {
                    //check for repeat alarms
                    if (lowEnabled && !plugged) {
                        long repeatTimeDelayLimit = PreferenceManager.getDefaultSharedPreferences(context).getInt("AL_RepeatMinimumDelay_LO", 0) * 60 * 1000;
                        repeatTimeDelayLimit -= 1000;   //compensate early awakening effect of alarm intents (will have skewed values otherwise)

                        long alarmInterval = System.currentTimeMillis() - lastAlertTime;

                        //if not reached, or... small value of /awakened early/ exclude the option of a repeated alert on this battery level
                        if (!lowDismissed && ((alarmInterval > 15 * 60 * 1000) || (((batteryLevel != lastBatteryLevel) || (alertRepeat)) && alarmInterval > repeatTimeDelayLimit))) {
                            alertPending = true;    //this will signal to process alert further
                            updateNeeded = true;
                        }
                    }
                    else if (highEnabled && plugged) {
                        // Same rule for the high limit while plugged in, with a 5 minute ceiling
                        // instead of 15.
                        long repeatTimeDelayLimit = PreferenceManager.getDefaultSharedPreferences(context).getInt("AL_RepeatMinimumDelay_HI", 0) * 60 * 1000;
                        repeatTimeDelayLimit -= 1000;   //compensate early awakening effect of alarm intents (will have skewed values otherwise)

                        long alarmInterval = System.currentTimeMillis() - lastAlertTime;

                        //if not reached, or... small value of /awakened early/ exclude the option of a repeated alert on this battery level
                        if (!highDismissed && ((alarmInterval > 5 * 60 * 1000) || (((batteryLevel != lastBatteryLevel) || (alertRepeat)) && alarmInterval > repeatTimeDelayLimit))) {
                            alertPending = true;
                            updateNeeded = true;
                        }
                    }
                }
            }

            // Shared evaluation: read the level if it is unknown, work out silent hours and
            // limits, compute alertDue, then post, forward or clear the alert.
            if (updateNeeded) {
                updateNeeded = false;

                //Check for actual battery level
                lastBatteryLevel = batteryLevel;
                if (batteryLevel == -1) {
                    batteryLevel = getBatteryPercent(context);
                }

                boolean isSilentHours = false;

                if (prefs.getBoolean("b_silent", false)) {
                    Calendar calendar = Calendar.getInstance();
                    // Times are compared in minutes since midnight. With the defaults 23:00 to
                    // 8:00, timeFrom is 1380 and timeTo is 480, so the night branch applies: 02:30
                    // (150) is silent, and 23:00 itself (1380) is not, because both ends are
                    // excluded.
                    int timeNow = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
                    int timeFrom = prefs.getInt("silentFr_h", 23) * 60 + prefs.getInt("silentFr_m", 0);
                    int timeTo = prefs.getInt("silentTo_h", 8) *60 + prefs.getInt("silentTo_m", 0);

                    //day-time scenario; e.g. 7:15 - 23:45 (equal ends leave no silent minute)
                    if (timeFrom <= timeTo) {
                        // Example: 7:15 to 23:45 gives the range 435 to 1425, so 12:00 (720) falls
                        // inside it and is silent.
                        if (timeNow > timeFrom && timeNow < timeTo) {
                            isSilentHours = true;
                        }
                    }
                    //night-time scenario like 23:00 - 7:00
                    else
                    {
                        if (timeNow > timeFrom || timeNow < timeTo) {
                            isSilentHours = true;
                        }
                    }
                }

                lowLevel = prefs.getInt("levelLo", 25);
                highLevel = prefs.getInt("levelHi", 85);

                Intent targetIntent = new Intent(context, BatteryLevelNotifier.class);
                // Opens BatteryLevelNotifier; it is attached as the "Open app" action of both
                // alert notifications.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // A dismissal ends once the level leaves the limit zone, e.g. with lowLevel 25 a
                // level of 26 clears lowDismissed.
                if (batteryLevel > lowLevel) {
                    lowDismissed = false;
                }
                if (batteryLevel < highLevel) {
                    highDismissed = false;
                }

                alertDue = false;

                // The low limit is checked only while unplugged and the high limit only while
                // plugged, so at most one alert is due. Both tests include the limit itself, e.g.
                // level 85 with highLevel 85 while plugged is due.
                if (lowEnabled && !plugged) {
                    if ((!lowDismissed && batteryLevel <= lowLevel)) {
                        alertDue = true;
                    }
                }
                else if (highEnabled && plugged && !highDismissed) {
                    if ((highEnabled && batteryLevel >= highLevel)) {
                        alertDue = true;
                    }
                }

                // Only a change in alertDue sets alertPending here; an alert that stays due is
                // sent again only through the repeat rule or the action branches.
                if (alertActive != alertDue) {
                    alertActive = alertDue;
                    if (!alertDue) {
                        dismissCount = 0;   //reset when limit no longer exceeded
                    }
                    alertPending = true;    //signal this change to process alert further
                }

                if (alertPending) {
                    alertPending = false;

                    if (alertDue) {
                        if (!plugged) {
                            if (!isSilentHours && !suppressSound) {
                                //play the low limit alert sound
                                playSound(context, 1, 0);
                            }

                            //Create an action intent for dismissing flag
                            Intent inDismiss = new Intent(context, BatLevelReceiver.class);
                            inDismiss.setAction("DIMSISSLOW");
                            // Request codes 3 and 4 keep the low and high dismiss PendingIntents
                            // apart, so FLAG_UPDATE_CURRENT on one does not replace the other.
                            PendingIntent pIntentDismiss = PendingIntent.getBroadcast(context, 3, inDismiss, PendingIntent.FLAG_UPDATE_CURRENT);

                            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "ch_lo");
                            mBuilder.setSmallIcon(R.drawable.notif_lo);
                            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                    R.mipmap.ic_launcher));
                            // The pre-increment makes the first alert read (1), and each repeat
                            // while the limit stays exceeded counts up.
                            mBuilder.setContentTitle(String.format("[LOW] PRESS TO DISMISS (%d)", ++dismissCount));

                            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
                            bigStyle.bigText("Low level (" + lowLevel + "%) reached!");

                            mBuilder.setStyle(bigStyle);
                            mBuilder.setContentIntent(pIntentDismiss);
                            mBuilder.setAutoCancel(true);
                            // Ongoing keeps the alert from being swiped away, so it is removed
                            // only by tapping it, which sends DIMSISSLOW, or by a cancel of id 5.
                            mBuilder.setOngoing(true);
                            mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                            mBuilder.setSound(defaultSoundUri);
                            mBuilder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
                            mBuilder.setColor(Color.rgb(255, 0, 0));
                            mBuilder.setLights(0xFFFF2222, 100, 1000);
                            mBuilder.addAction(R.drawable.options, "Open app", contentIntent);

                            //Build the notification
                            notification = mBuilder.build();
                        }
                        else
                        {
                            if (!isSilentHours && !suppressSound)
                                playSound(context, 2, 0);

                            //Create an action intent for dismissing flag
                            Intent inDismiss = new Intent(context, BatLevelReceiver.class);
                            inDismiss.setAction("DIMSISSHIGH");
                            PendingIntent pIntentDismiss = PendingIntent.getBroadcast(context, 4, inDismiss, PendingIntent.FLAG_UPDATE_CURRENT);

                            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "ch_hi");
                            mBuilder.setSmallIcon(R.drawable.notif_hi);
                            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                    R.mipmap.ic_launcher));
                            mBuilder.setContentTitle(String.format("[HIGH] PRESS TO DISMISS (%d)", ++dismissCount));


                            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
                            bigStyle.bigText("High level (" + highLevel + "%) reached!");

                            mBuilder.setStyle(bigStyle);
                            mBuilder.setContentIntent(pIntentDismiss);
                            mBuilder.setAutoCancel(true);
                            mBuilder.setOngoing(true);
                            mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                            mBuilder.setSound(defaultSoundUri);
                            mBuilder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
                            mBuilder.setColor(Color.GREEN);
                            mBuilder.setLights(0xFF00FF00, 100, 1000);
                            mBuilder.addAction(R.drawable.options, "Open app", contentIntent);

                            //Build the notification
                            notification = mBuilder.build();

                            //Automatic disconnect from charging
                            if (autoDisconnect) {
                                // With auto disconnect on, reaching the high limit also switches
                                // charging off through su.
                                toggleCharging(context, false);
                            }
                        }

                        //And send to notificationmanager.
                        if (notification != null) {

                            //If foreground service notification is normal icon already, then "needsupdate" it...
                            if (singleIcon) {
                                //update normal status bar icon in service, with incoming notification properties
                                Intent i = new Intent();
                                i.setAction("onTopServNotif");
                                context.sendBroadcast(i);

                                notificationManager.cancel(5);   //be sure to remove any previous high/low notification
                            }
                            else {
                                //update high/low notification
                                notificationManager.notify(5, notification);
                            }

                            //update timestamp and alerttype
                            lastAlertTime = System.currentTimeMillis();
                            lastPlugged = plugged;
                        }

                    } else {
                        //Clear it from bar...

                        //be sure to leave userforeground notification via run/stop/this on limit alerts
                        if (singleIcon) {
                            // In single-icon mode the clearing goes through updateService, which
                            // removes id 5 only when both limits are disabled and otherwise asks
                            // for an icon refresh.
                            updateService(context);
                        }
                        else {
                            notificationManager.cancel(5);
                        }
                    }
                }

                //reset the flag
                if (suppressSound) {
                    suppressSound = false;
                }
            }
        }
    }

    /**
     * limit 1 is low and 2 is high; mode 0 follows the prefs, 1 forces the built-in tone and 2
     * forces the custom tone. It releases the previous player, prepares a new one on the
     * notification stream, starts it if preparation worked, and repeats it through the completion
     * listener. It then vibrates or shows a toast according to the ringer mode.
     */
    public void playSound(final Context context, int limit, int mode) {
        Uri soundUri = null;

        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
        boolean useDefaultsound = false;
        int noOfRepeats = 1;

        Resources resources = context.getResources();
        if (limit == 2) {
            //High limit
            switch(mode) {
                case 0:
                    //play by app settings (held in prefs)
                    soundUri = prefs.getBoolean("b_defSndHi", true) ? soundUri : Uri.parse(prefs.getString("toneHi", ""));
                    useDefaultsound = prefs.getBoolean("b_defSndHi", true);
                    break;
                case 1:
                    //play the built-in sound
                    useDefaultsound = true;
                    break;
                case 2:
                    //play custom tone/sound
                    soundUri = Uri.parse(prefs.getString("toneHi", ""));
                    break;
            }

            // The repeat count is read for every mode, test playback included.
            noOfRepeats = prefs.getInt("noRepeatsToneHi", 1);
        }
        else if (limit == 1) {
            //Low limit
            switch(mode) {
                case 0:
                    soundUri = prefs.getBoolean("b_defSndLo", true) ? soundUri : Uri.parse(prefs.getString("toneLo", ""));
                    useDefaultsound = prefs.getBoolean("b_defSndLo", true);
                    break;
                case 1:
                    useDefaultsound = true;
                    break;
                case 2:
                    soundUri = Uri.parse(prefs.getString("toneLo", ""));
                    break;
            }

            noOfRepeats = prefs.getInt("noRepeatsToneLo", 1);
        }

        boolean prepared = false;
        if (useDefaultsound) {
            // Picks the built-in tone by limit: 1 plays bat_lo, anything else plays bat_hi. The
            // descriptor may be closed once setDataSource returns, and prepare runs synchronously
            // on the calling thread.
            AssetFileDescriptor afd = resources.openRawResourceFd(limit == 1 ? R.raw.bat_lo : R.raw.bat_hi);
            try {
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                mediaPlayer.prepare();
                prepared = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else {
            try {
                mediaPlayer.setDataSource(context, soundUri);
                mediaPlayer.prepare();
                prepared = true;
            } catch (IOException e) {
                //user defined sound not found for some reason...
                BatteryLevelNotifier.needStoragePermission = true;
                e.printStackTrace();
            }
        }

        //Play sound instantly, if the tone could be prepared
        if (prepared) {
            mediaPlayer.start();
        }

        // The count is copied into a final local so the anonymous listener can hold it as its own
        // total.
        final int repeats = noOfRepeats;
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            int played = 0;
            int total = repeats;

            @Override
            public void onCompletion(MediaPlayer mp) {
                // Example with 3 repeats: the first completion makes played 1 and restarts, the
                // second makes it 2 and restarts, the third makes it 3 and releases the player.
                played++;
                if (played < total) {
                    mp.seekTo(0);
                    mp.start();
                } else {
                    mp.release();
                }
            }

        });

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        //If phone is in vibrate mode
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            //Vibrate
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(400);
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            //This sequence of events gives the effect of a notification vibration
            long[] pattern = {0, 40, 200, 40};
            // The pattern is 0 ms delay, 40 ms on, 200 ms off, 40 ms on, and -1 means it does not
            // repeat.
            v.vibrate(pattern, -1);
        } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            Toast.makeText(context, "Silent mode active on this device!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * AC and USB count as plugged, and wireless counts too from API 17. An unplugged device
     * reports 0, which gives false. Any exception, such as a missing sticky intent reaching
     * getIntExtra, makes it return true.
     */
    public static boolean isPlugged(Context context) {
        Intent batteryIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        //return true if device plugged to any battery charger... - API independent
        try {
            int chargePlug = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

            //define plug from API perspective (directly from source)
            boolean isPlugged = chargePlug == BatteryManager.BATTERY_PLUGGED_AC || chargePlug == BatteryManager.BATTERY_PLUGGED_USB;

            //from API 17 on, wireless charging counts as plugged as well
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                isPlugged = isPlugged || chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS;
            }

            return isPlugged;
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return true; //reverse logic for error handling
    }

    /**
     * Matches the service's class name against every entry that getRunningServices returns.
     */
    private static boolean isServiceRunning(Class<?> serviceClass, Context c) {
        ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing at all when the charging state cannot be read (-1). It writes the new flag
     * through su only when it differs from the current state, e.g. false with state 1 writes 0 and
     * plays a disconnect tone one second later. When the state was readable, a status broadcast
     * follows after 3 s even if nothing was written.
     */
    public static void toggleCharging(final Context context, boolean chargingFlag) {
        int chargingState = readChargingState();
        if (chargingState != -1) {
            if (chargingFlag != (chargingState == 1)) {
                try {
                    Runtime.getRuntime().exec(new String[]{"su", "-c", "echo " + (chargingFlag ? "1" : "0") + " > /sys/class/power_supply/battery/charging_enabled"});
                    if (!chargingFlag) {
                        final Timer soundTimer = new Timer();
                        soundTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Resources resources = context.getResources();
                                MediaPlayer mediaPlayer = new MediaPlayer();
                                mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);

                                AssetFileDescriptor afd = resources.openRawResourceFd(R.raw.bat_disc);
                                try {
                                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                                    afd.close();
                                    mediaPlayer.prepare();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                //Play sound instantly
                                mediaPlayer.start();
                                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        mp.release();
                                    }
                                });
                                // Each Timer is cancelled from inside its one-shot task, so its
                                // thread ends after running once.
                                soundTimer.cancel();
                            }
                        }, 1000);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


            //Check the current status after 3s.
            final Timer statusTimer = new Timer();
            statusTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The extra carries a fresh readChargingState result: 1, 0 or -1.
                    Intent i = new Intent("UPDATE_BATDISCSTATUS");
                    i.putExtra("newStatus", readChargingState());
                    context.sendBroadcast(i);
                    statusTimer.cancel();
                }
            }, 3000);
        }
    }

    /**
     * Returns 1 when the flag reads "1", 0 for any other line, and -1 when the copy or the read
     * fails or the copy holds no line.
     */
    public static int readChargingState() {
        int returnValue = -1;

        //Requires root: copies the charging flag to a readable location first

        BufferedReader br = null;
        try {
            // waitFor makes sure the copy has finished before the file is opened for reading.
            Runtime.getRuntime().exec(new String[]{"su", "-c", "cp /sys/class/power_supply/battery/charging_enabled /data/local/tmp/"}).waitFor();
            br = new BufferedReader(new FileReader("/data/local/tmp/charging_enabled"));

            String line = br.readLine();
            if (line != null) {
                // Example: a line "1" gives 1, and "0" or any other text gives 0.
                returnValue = line.equals("1") ? 1 : 0;
            }

        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return returnValue;
    }
}
