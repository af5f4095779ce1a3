/*
 * Service that watches battery and power broadcasts through a receiver registered in onCreate and
 * keeps an ongoing foreground notification with the low and high thresholds and an icon for the
 * current percentage. Each battery event recomputes the percentage into
 * BatLevelReceiver.batteryLevel. It also restarts a timer that broadcasts "BatChangedViaService"
 * to BatLevelReceiver. Plug and unplug events go to recordEvent, which keeps the open session in
 * the "PRESETS" preferences and writes LogEntry rows through LogViewModel. Much of the state is
 * static and shared with BatLevelReceiver.
 */
package com.privetro.batterylevelnotifier;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.ViewModelProvider;

import java.util.Timer;
import java.util.TimerTask;

public class batService extends Service {

    public batService() {
    }

    private Handler handler = new Handler();
    /**
     * -1 differs from any computed percentage, so the first event always counts as a level change.
     */
    static int lastBatLevel = -1;
    /**
     * Static and set in onCreate, so the receiver and recordEvent depend on onCreate having run.
     */
    static SharedPreferences prefs;
    static SharedPreferences.Editor prefsEditor;

    public static BatReceiver receiver;

    Context context;

    boolean timerFired;
    private static Timer timer;
    /**
     * While it is nonzero and under a second old, ACTION_BATTERY_CHANGED broadcasts are ignored;
     * the receiver clears it once it is older.
     */
    public static long lastChangeTime;

    LogViewModel viewModel;

    static NotificationChannel chNrm, chHi, chLo;


    @Override
    public void onCreate() {
        super.onCreate();

        prefs = getSharedPreferences("PRESETS", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // create notification channels (Android 8.0 aka API level 26+)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The normal channel has low importance and no vibration or sound, so refreshing the
            // ongoing icon stays quiet.
            chNrm = new NotificationChannel("ch_nrm", "Levels active", NotificationManager.IMPORTANCE_LOW);
            chLo = new NotificationChannel("ch_lo", "Low level reached", NotificationManager.IMPORTANCE_DEFAULT);
            chHi = new NotificationChannel("ch_hi", "High level reached", NotificationManager.IMPORTANCE_DEFAULT);
            chNrm.enableVibration(false);
            chNrm.setSound(null, null);
            chLo.enableLights(true);
            chLo.setLightColor(Color.RED);
            chLo.setSound(null, null);
            chLo.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chHi.enableLights(true);
            chHi.setLightColor(Color.GREEN);
            chHi.setSound(null, null);
            chHi.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(chNrm);
                manager.createNotificationChannel(chLo);
                manager.createNotificationChannel(chHi);
            }
        }

        receiver = new BatReceiver();

        // Besides the system battery and power actions, the filter takes "updateBatLevelIcon" for
        // an icon refresh and "onTopServNotif" for a foreground start.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction("updateBatLevelIcon");
        filter.addAction("onTopServNotif");

        // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current battery state right
        // after registering.
        registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (timer != null) {
            timer.cancel();
        }
        unregisterReceiver(receiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        BatLevelReceiver.stopServiceWhenIdle = true;

        super.onStartCommand(intent, START_NOT_STICKY, startId);
        Intent alarmIntent = new Intent(this, BatLevelReceiver.class);
        alarmIntent.setAction("ServiceAlive");
        this.sendBroadcast(alarmIntent);

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void scheduleTimer(int interval)
    {
        if(timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // The first run is immediate, so every battery event also sends a broadcast at once;
        // 300000 ms is 5 minutes and 900000 ms is 15 minutes.
        timer.scheduleAtFixedRate(new BatTimerTask(), 0, interval);
        // The first tick only posts to the main handler, so its Runnable runs after this
        // main-thread code returns and still reads false.
        timerFired = false;
    }

    class BatTimerTask extends TimerTask {
        @Override
        public void run() {
            // post a runnable to the handler
            handler.post(new Runnable() {
                public void run() {
                    Intent alarmIntent = new Intent(context, BatLevelReceiver.class);
                    alarmIntent.setAction("BatChangedViaService");
                    // "timercycle" is false for the first tick after each rescheduling and true
                    // for later ones.
                    alarmIntent.putExtra("timercycle", timerFired);
                    sendBroadcast(alarmIntent);
                    timerFired = true;
                }
            });
        }
    }

    public class BatReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            batService.this.context = context;

            String action = intent.getAction();

            if(action == null) return;

            // For example, if lastChangeTime was set 400 ms ago it stays and this battery change
            // is ignored; at 1500 ms it is cleared and the event passes.
            if(lastChangeTime != 0) {
                if (System.currentTimeMillis() - lastChangeTime>1000) {
                    lastChangeTime = 0;
                }
            }

            boolean batteryChanged = action.equals(Intent.ACTION_BATTERY_CHANGED)
                    && lastChangeTime == 0;

            boolean batteryEvent = batteryChanged
                    || action.equals(Intent.ACTION_POWER_CONNECTED)
                    || action.equals(Intent.ACTION_POWER_DISCONNECTED);

            // anything other than a battery event or an icon update only handles the on-top request
            if (!batteryEvent && !action.equals("updateBatLevelIcon")) {
                // The on-top request promotes the service with BatLevelReceiver.notification; any
                // failure is only printed, so the receiver still returns normally.
                if (action.equals("onTopServNotif")) {
                    try {
                        startForeground(50, BatLevelReceiver.notification);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            }

            if(batteryEvent)
            {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                // Intents without the level extras keep the previous percentage, and the scale
                // must be positive to avoid dividing by zero.
                if (level >= 0 && scale > 0) {
                    // Integer division truncates: level 7 on scale 9 gives 77.
                    BatLevelReceiver.batteryLevel = level * 100 / scale;
                }

                if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
                    scheduleTimer(300000);
                } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                    scheduleTimer(900000);
                } else {    // battery changed
                    boolean plugged = BatLevelReceiver.isPlugged(getApplicationContext());
                    scheduleTimer(plugged ? 300000 : 900000);
                }
            }

            boolean serviceNotification = false;

            // The notification is refreshed only when no alert is due or the single-icon setting
            // is off. Even then it needs an explicit icon request or a level change, for example
            // lastBatLevel 80 and a new level of 81.
            if(!BatLevelReceiver.alertDue || !prefs.getBoolean("b_singleIcon", true)) {
                if (action.equals("updateBatLevelIcon") || lastBatLevel != BatLevelReceiver.batteryLevel) {
                    serviceNotification = true;
                    if (lastBatLevel != BatLevelReceiver.batteryLevel) {
                        lastBatLevel = BatLevelReceiver.batteryLevel;
                    }
                }
            }


            if(serviceNotification)
            {
                boolean enabledLo = prefs.getBoolean("b_enabledLo", true);
                boolean enabledHi = prefs.getBoolean("b_enabledHi", true);
                int levelLo = prefs.getInt("levelLo", 25);
                int levelHi = prefs.getInt("levelHi", 85);

                String message;
                int smallIcon;

                // With only the low level on, at 25, the text is "Low: 25% / High: --"; when
                // neither is enabled, the last branch still shows the high level.
                if (enabledLo && enabledHi) {
                    message = "Low: " + levelLo + "% / High: " + levelHi + "%";
                    smallIcon = R.drawable.batdigits_hl;
                } else if (enabledLo) {
                    message = "Low: " + levelLo + "% / High: --";
                    smallIcon = R.drawable.batdigits_l;
                } else {
                    message = "Low: -- / High: " + levelHi + "%";
                    smallIcon = R.drawable.batdigits_h;
                }

                Intent launchIntent = new Intent(context, BatteryLevelNotifier.class);
                PendingIntent pLaunchIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // The second setSmallIcon argument is the drawable level, which picks the image
                // for the current percentage from the icon's level list.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ch_nrm")
                        .setSmallIcon(smallIcon, BatLevelReceiver.batteryLevel)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(message)
                        .setOngoing(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pLaunchIntent);

                // ID 50 is also used for the on-top request, so this replaces the one notification
                // rather than adding another.
                startForeground(50, builder.build());   // NOTIF ID nr. 50 for the service icon
            }

            if(action.equals(Intent.ACTION_POWER_CONNECTED)) {
                recordEvent(0, System.currentTimeMillis(), BatLevelReceiver.batteryLevel);
            } else if(action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                recordEvent(1, System.currentTimeMillis(), BatLevelReceiver.batteryLevel);
            }
        }
    }

    /**
     * eventType 0 is plug-in and 1 is unplug. The start time and level of the open session live in
     * preferences, and that start time is the row key. A plug-in within 5 minutes of the last
     * unplug reopens the previous session instead of starting a new one. An unplug less than 5
     * minutes after plug-in leaves no row at all.
     */
    void recordEvent(int eventType, long timestamp, int bat_level)
    {
        // The factory builds a new LogViewModel, and with it a new repository, on every call.
        viewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()).create(LogViewModel.class);
        LogEntry logEntry = new LogEntry();

        long t_plugged = prefs.getLong("timestamp_plugged", 0);
        long t_unplugged = prefs.getLong("timestamp_unplugged", 0);
        int b_plugged = prefs.getInt("batLevel_plugged", -1);

        if (eventType == 0) {     // plugged in

            // For example, with no stored unplug time t_unplugged is 0, so any real timestamp
            // starts a new entry.
            if (timestamp - t_unplugged > 5 * 60000) {   // new plugging interval or absolutely first
                logEntry.pTime = logEntry.uTime = timestamp;
                logEntry.pLevel = logEntry.uLevel = bat_level;

                viewModel.insert(logEntry);
                prefsEditor.putLong("timestamp_plugged", timestamp);
                prefsEditor.putInt("batLevel_plugged", bat_level);
                prefsEditor.commit();
            } else {
                // Updating by the stored start key sets both times back to the plug-in values, so
                // a completed row turns back into a charging one.
                logEntry.pTime = logEntry.uTime = t_plugged;
                logEntry.pLevel = logEntry.uLevel = b_plugged;

                viewModel.update(logEntry);
            }

        } else if (eventType == 1) {    // unplugged

            logEntry.pTime = logEntry.uTime = t_plugged;
            logEntry.pLevel = logEntry.uLevel = b_plugged;

            // Deletion matches only p_time, so the levels in this entry do not matter.
            viewModel.delete(logEntry);     // delete the plugged-in entry

            // For example, if plugged at 10:00 and unplugged at 10:03, the row is deleted, nothing
            // replaces it, and timestamp_unplugged keeps its old value.
            if(timestamp - t_plugged > 5*60000 && b_plugged != -1) {
                LogEntry unpluggedEntry = new LogEntry();

                unpluggedEntry.pTime = t_plugged;
                unpluggedEntry.pLevel = b_plugged;
                unpluggedEntry.uTime = timestamp;
                unpluggedEntry.uLevel = bat_level;
                // The completed entry reuses the plug-in time as its key, so it takes the place of
                // the deleted row.
                viewModel.insert(unpluggedEntry);

                prefsEditor.putLong("timestamp_unplugged", timestamp);
                prefsEditor.commit();
            }

        }
    }
}
