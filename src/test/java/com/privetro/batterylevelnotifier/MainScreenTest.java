/*
 * Opens the launcher activity BatteryLevelNotifier under Robolectric and uses its views and menu
 * the way a user would. The tests check the text shown, the PRESETS values saved, the broadcasts
 * sent, the services started or stopped, and BatLevelReceiver's statics. Each test stores its
 * preferences before opening a screen, because the screen reads them when it opens. PRO is
 * unlocked by calling onPurchasesUpdated directly with a built purchase, since no billing service
 * runs. A sticky battery broadcast gives every screen a level of 42% and a temperature of 253
 * tenths of a degree.
 */
package com.privetro.batterylevelnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The main screen's jobs, run from the launcher activity as a user does. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences presets;

    @Before
    public void setUp() {
        presets = app.getSharedPreferences("PRESETS", Context.MODE_PRIVATE);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 253));
        // Gives every sound source a duration so that the test buttons can play under the
        // MediaPlayer shadow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Reset because statics outlive a test, and the auto-disconnect tests expect this flag to
        // start off.
        BatteryLevelNotifier.autoDisconnectEnabled = false;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BatteryLevelNotifier open() {
        // setupActivity runs create, start and resume; idle then runs what those steps posted.
        BatteryLevelNotifier activity = Robolectric.setupActivity(BatteryLevelNotifier.class);
        idle();
        return activity;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Opens the menu button's PopupMenu and clicks the item with that id. */
    private void menu(Activity activity, int itemId) {
        click(activity, R.id.ibnMenu);
        // The popup's content is a ListView of MenuItemImpl entries, so items are matched by id
        // rather than by position.
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItemImpl) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, 0);
            }
        }
        idle();
    }

    private List<String> sentActions() {
        List<String> actions = new ArrayList<>();
        // Every broadcast sent through the application so far, in order.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) actions.add(intent.getAction());
        return actions;
    }

    private static String message(android.app.Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void purchase(BatteryLevelNotifier activity, int code, String product) throws JSONException {
        BillingResult result = BillingResult.newBuilder().setResponseCode(code).build();
        // Builds the JSON that Purchase parses, with the product id that decides whether PRO
        // unlocks.
        Purchase bought = new Purchase("{\"productId\":\"" + product + "\",\"purchaseToken\":\"t\"}", "sig");
        activity.onPurchasesUpdated(result, Collections.singletonList(bought));
        idle();
    }

    @Test
    public void opensWithStoredLimitsAndBatteryLevel() {
        presets.edit().putInt("levelLo", 30).putInt("levelHi", 80).commit();

        BatteryLevelNotifier activity = open();

        assertEquals("30", text(activity, R.id.tvBatLo));
        assertEquals("80", text(activity, R.id.tvBatHi));
        // The battery button shows the sticky 42%, followed by a space.
        assertEquals("42% ", text(activity, R.id.bnBattery));
        // Opening the screen both broadcasts INITIATE_SERVICE and starts batService.
        assertTrue(sentActions().contains("INITIATE_SERVICE"));
        assertEquals(batService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void limitButtonsClampKeepLowBelowHighAndSave() {
        // Limits only two apart near the top, so that moving one pushes the other.
        presets.edit().putInt("levelLo", 80).putInt("levelHi", 82).commit();
        BatteryLevelNotifier activity = open();

        // Low 80 + 5 = 85 pushes high to 86, one above it.
        click(activity, R.id.bnBatLoInc5);
        assertEquals("85", text(activity, R.id.tvBatLo));
        assertEquals("86", text(activity, R.id.tvBatHi));
        // High goes from 86 to 91, then 96, then is clamped at 100 on both remaining clicks.
        for (int i = 0; i < 4; i++) click(activity, R.id.bnBatHiInc5);
        assertEquals("100", text(activity, R.id.tvBatHi));
        assertEquals(100, presets.getInt("levelHi", 0));
        assertEquals(85, presets.getInt("levelLo", 0));
        // Saving sends UPDATE_LIMIT_ICON and also sets BatLevelReceiver's static limit.
        assertTrue(sentActions().contains("UPDATE_LIMIT_ICON"));
        assertEquals(100, BatLevelReceiver.highLevel);

        // The default high of 85 is not above low 85, so low drops to 84.
        menu(activity, R.id.default_high);
        assertEquals("85", text(activity, R.id.tvBatHi));
        assertEquals("84", text(activity, R.id.tvBatLo));
        // The default low of 25 leaves high at 85.
        menu(activity, R.id.default_low);
        assertEquals(25, presets.getInt("levelLo", 0));
        assertEquals(85, presets.getInt("levelHi", 0));
        assertEquals(25, BatLevelReceiver.lowLevel);
    }

    @Test
    public void limitPushedPastItsClampStops() {
        presets.edit().putInt("levelLo", 3).putInt("levelHi", 4).commit();
        BatteryLevelNotifier activity = open();

        // 3 - 5 = -2, clamped to 0.
        click(activity, R.id.bnBatLoDec5);
        assertEquals("0", text(activity, R.id.tvBatLo));
        // 4 - 5 clamps high to 1, one above low 0; the second click leaves it at 1, and low is
        // untouched.
        for (int i = 0; i < 2; i++) click(activity, R.id.bnBatHiDec5);
        assertEquals("1", text(activity, R.id.tvBatHi));
        assertEquals("0", text(activity, R.id.tvBatLo));
        assertEquals(1, presets.getInt("levelHi", 0));
    }

    @Test
    public void switchesStartAndStopTheService() {
        BatteryLevelNotifier activity = open();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, batService.class);
        // Reports batService as running, so the screen takes its stop path; stopServiceWhenIdle
        // allows the stop.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        BatLevelReceiver.stopServiceWhenIdle = true;
        shadowOf(app).clearStartedServices();

        // Turning off only the low limit keeps the service, because the high limit is still on.
        click(activity, R.id.cbEnableLo);
        assertNull(shadowOf(app).getNextStoppedService());
        // With both limits off, the service stops, both icons update and the single-icon box is
        // disabled.
        click(activity, R.id.cbEnableHi);
        assertFalse(presets.getBoolean("b_enabledHi", true));
        assertTrue(sentActions().contains("UPDATE_BOTH_ICONS"));
        assertEquals(batService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(activity.findViewById(R.id.cbSingleIcon).isEnabled());

        // With no service running now, turning the low limit back on starts one.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(new ArrayList<>());
        click(activity, R.id.cbEnableLo);
        assertEquals(batService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        click(activity, R.id.cbSingleIcon);
        assertFalse(presets.getBoolean("b_singleIcon", true));
    }

    @Test
    public void soundsTestPickAndRepeat() {
        BatteryLevelNotifier activity = open();

        click(activity, R.id.bnTestSndLo);
        assertTrue(BatLevelReceiver.mediaPlayer.isPlaying());

        // Unchecking the default sound enables the tone chooser.
        click(activity, R.id.cbDefSndLo);
        assertTrue(activity.findViewById(R.id.bnChooseSndLo).isEnabled());
        click(activity, R.id.bnChooseSndLo);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // The picked URI is stored as toneLo, and the next test play uses it as its data source.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), presets.getString("toneLo", ""));
        click(activity, R.id.bnTestSndLo);
        assertEquals(DataSource.toDataSource(app, tone), shadowOf(BatLevelReceiver.mediaPlayer).getDataSource());
        assertTrue(BatLevelReceiver.mediaPlayer.isPlaying());

        // Two clicks reach 3x and a third wraps to 1x, which is stored as 1.
        click(activity, R.id.bnRepeatLo);
        click(activity, R.id.bnRepeatLo);
        assertEquals("3x", text(activity, R.id.bnRepeatLo));
        click(activity, R.id.bnRepeatLo);
        assertEquals("1x", text(activity, R.id.bnRepeatLo));
        assertEquals(1, presets.getInt("noRepeatsToneLo", 0));
    }

    @Test
    public void cancelledPickerStoresNoTone() {
        BatteryLevelNotifier activity = open();
        click(activity, R.id.cbDefSndHi);
        String before = presets.getString("toneHi", "");
        click(activity, R.id.bnChooseSndHi);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled picker with no result data leaves toneHi as it was.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);

        assertEquals(before, presets.getString("toneHi", ""));
    }

    @Test
    public void silentHoursPickedStoredAndShownIn12And24Hours() {
        BatteryLevelNotifier activity = open();
        // Silent hours default to 23:00, shown in 12-hour form, and the buttons stay disabled
        // until the box is checked.
        assertEquals("11:00 PM", text(activity, R.id.bnSilentFr));
        assertFalse(activity.findViewById(R.id.bnSilentFr).isEnabled());

        click(activity, R.id.cbSilent);
        assertTrue(presets.getBoolean("b_silent", false));
        assertTrue(activity.findViewById(R.id.bnSilentTo).isEnabled());
        click(activity, R.id.bnSilentTo);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets 6:45 on the picker and confirms it, as a user would.
        picker.updateTime(6, 45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("6:45 AM", text(activity, R.id.bnSilentTo));
        assertEquals(6, presets.getInt("silentTo_h", 0));
        assertEquals(45, presets.getInt("silentTo_m", 0));

        // With a 24-hour system setting, a new screen shows 23:00 and 6:45 without AM or PM.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        BatteryLevelNotifier again = open();
        assertEquals("23:00", text(again, R.id.bnSilentFr));
        assertEquals("6:45", text(again, R.id.bnSilentTo));
    }

    @Test
    public void temperatureShownAndToggledBetweenCelsiusAndFahrenheit() {
        BatteryLevelNotifier activity = open();
        // 253 tenths of a degree shows as 25.3°C; the click converts it to 25.3 × 1.8 + 32 =
        // 77.54, shown as 77.5°F, and saves that choice.
        assertEquals("25.3\u00b0C", text(activity, R.id.tvBatTemp));

        click(activity, R.id.tvBatTemp);
        assertEquals("77.5\u00b0F", text(activity, R.id.tvBatTemp));
        assertTrue(presets.getBoolean("b_tempInFahrenheit", false));
    }

    @Test
    public void menuDialogsSettingsAndProWithoutStore() {
        BatteryLevelNotifier activity = open();

        menu(activity, R.id.menuAbout);
        // The about text starts with the version line, followed by strAbout.
        assertTrue(message(ShadowDialog.getLatestDialog()).startsWith("Version 1.0\n\n" + activity.getString(R.string.strAbout)));
        menu(activity, R.id.menuHelp);
        assertEquals(activity.getString(R.string.strHelp), message(ShadowDialog.getLatestDialog()));
        menu(activity, R.id.settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // With no Play Store under Robolectric, asking for PRO only shows a dialog, so the log
        // button stays disabled and the temperature stays hidden.
        menu(activity, R.id.menuPro_features);
        assertEquals("No Play Store detected", message(ShadowDialog.getLatestDialog()));
        assertFalse(activity.findViewById(R.id.bnLog).isEnabled());
        assertFalse(visible(activity, R.id.tvBatTemp));
    }

    @Test
    public void purchaseAnswerEnablesPro() throws JSONException {
        BatteryLevelNotifier activity = open();

        // A purchase of any other product unlocks nothing.
        purchase(activity, BillingClient.BillingResponseCode.OK, "other_product");
        assertFalse(activity.findViewById(R.id.bnLog).isEnabled());
        // pro_features unlocks the log, the repeat buttons and the temperature, and stores
        // b_pro_features.
        purchase(activity, BillingClient.BillingResponseCode.OK, "pro_features");
        assertTrue(activity.findViewById(R.id.bnLog).isEnabled());
        assertTrue(visible(activity, R.id.bnRepeatHi));
        assertTrue(visible(activity, R.id.tvBatTemp));
        assertTrue(presets.getBoolean("b_pro_features", false));

        BatteryLevelNotifier owned = open();
        // On a new screen, ITEM_ALREADY_OWNED with a null purchase list still leaves the PRO
        // controls shown.
        owned.onPurchasesUpdated(BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED).build(), null);
        assertTrue(visible(owned, R.id.bnRepeatLo));
    }

    @Test
    public void okStopsSoundAndClosesBatteryAndVolumeButtons() {
        BatteryLevelNotifier activity = open();
        Intent usage = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "PowerUsageSummary";
        // Gives ACTION_POWER_USAGE_SUMMARY a target so the battery button's intent resolves and
        // gets started.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(usage, info);

        click(activity, R.id.bnBattery);
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, shadowOf(activity).getNextStartedActivity().getAction());
        // This click only has to run without error; nothing checks its result.
        click(activity, R.id.bnVolAlarm);

        click(activity, R.id.bnTestSndHi);
        assertTrue(BatLevelReceiver.mediaPlayer.isPlaying());
        // OK broadcasts STOP_SOUND_IF_PLAYING, drops the player and finishes the screen.
        click(activity, R.id.bnOK);
        assertTrue(sentActions().contains("STOP_SOUND_IF_PLAYING"));
        assertNull(BatLevelReceiver.mediaPlayer);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hiddenSequenceShowsAutoDisconnectAndToggleReachesReceiver() throws InterruptedException {
        // Stored before the screen opens, because the screen reads it at start.
        presets.edit().putInt("silentFr_m", 43).commit();
        BatteryLevelNotifier activity = open();
        assertFalse(visible(activity, R.id.cbAutoDisconnect));

        // Seven clicks on the default-sound box reveal the auto-disconnect box and store that it
        // is enabled.
        for (int i = 0; i < 7; i++) click(activity, R.id.cbDefSndLo);
        assertTrue(visible(activity, R.id.cbAutoDisconnect));
        assertTrue(presets.getBoolean("b_autoDisconnect_enabled", false));
        // Waits 1.5 s of real time and idles before reading the status text, which then reads "-".
        Thread.sleep(1500);
        idle();
        assertEquals("-", text(activity, R.id.tvBatDiscStatus));

        click(activity, R.id.cbAutoDisconnect);
        assertTrue(presets.getBoolean("b_autodisc", false));
        assertTrue(BatLevelReceiver.autoDisconnect);
        // Set to zero so the check after the second toggle shows that the toggle set it.
        batService.lastChangeTime = 0;
        click(activity, R.id.cbAutoDisconnect);
        assertFalse(BatLevelReceiver.autoDisconnect);
        // The toggles send UPDATE_AUTODISC and flip BatLevelReceiver.autoDisconnect.
        assertTrue(sentActions().contains("UPDATE_AUTODISC"));
        assertTrue(batService.lastChangeTime != 0);

        // a screen opened later without PRO has no status receiver to give back
        Robolectric.buildActivity(BatteryLevelNotifier.class).setup().destroy();
    }

    @Test
    public void autoDisconnectShowsOnlyWithProOnARootedDevice() {
        presets.edit().putBoolean("b_pro_features", true).putBoolean("b_autoDisconnect_enabled", true).commit();
        // PRO and the enabled flag alone do not show the box on a build without test-keys.
        assertFalse(visible(open(), R.id.cbAutoDisconnect));

        // test-keys in the build tags makes the device count as rooted, so both the box and its
        // status appear.
        ShadowBuild.setTags("release-keys,test-keys");
        BatteryLevelNotifier rooted = open();
        assertTrue(visible(rooted, R.id.cbAutoDisconnect));
        assertTrue(visible(rooted, R.id.tvBatDiscStatus));
    }
}
