/*
 * Tests the charging log from both ends. Power broadcasts and direct recordEvent calls on
 * batService write plug and unplug sessions to LoggerDB through its dbExecutor. LogActivity,
 * opened from the main screen after PRO is unlocked, lists the sessions, deletes one on a swipe
 * and clears them all. Every read goes through rows(), which queues on the same executor and
 * blocks, so it also serves as a barrier after writes. As the tests use it, recordEvent takes 0
 * for a plug or 1 for an unplug, then a time in milliseconds and a level.
 */
package com.privetro.batterylevelnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The charging log: sessions written by batService, shown and edited in LogActivity. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {

    private static final long MINUTE = 60000;
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences presets;
    private ServiceController<batService> service;
    private batService svc;

    @Before
    public void setUp() throws Exception {
        presets = app.getSharedPreferences("PRESETS", Context.MODE_PRIVATE);
        // A sticky 40% with no plugged extra; every session opened by a power broadcast records
        // this level.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Created but not started; the power test shows its receiver still handles the power
        // broadcasts, and the other tests call recordEvent directly.
        service = Robolectric.buildService(batService.class).create();
        svc = service.get();
        idle();
        // LoggerDB.instance lives on between tests
        LoggerDB.dbExecutor.submit(() -> LoggerDB.getInstance(app).loggerDao().clear()).get();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows as "pTime pLevel uTime uLevel", read after the writes queued before. */
    private List<String> rows() throws Exception {
        // Runs on dbExecutor and blocks on get(), so callers also use it just to wait for earlier
        // recordEvent writes.
        return LoggerDB.dbExecutor.submit(() -> {
            List<String> rows = new ArrayList<>();
            try (Cursor c = LoggerDB.getInstance(app).query("SELECT * FROM logs ORDER BY p_time", null)) {
                while (c.moveToNext()) {
                    rows.add(c.getLong(0) + " " + c.getInt(1) + " " + c.getLong(2) + " " + c.getInt(3));
                }
            }
            return rows;
        }).get();
    }

    private void power(String action) {
        app.sendBroadcast(new Intent(action));
        idle();
    }

    private LogActivity openLog() throws Exception {
        BatteryLevelNotifier main = Robolectric.setupActivity(BatteryLevelNotifier.class);
        idle();
        // A purchase of pro_features unlocks PRO; without it the log button is disabled.
        main.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(new Purchase("{\"productId\":\"pro_features\"}", "sig")));
        main.findViewById(R.id.bnLog).performClick();
        // Under Robolectric the log button only records the intent, so the test builds LogActivity
        // from that intent itself.
        Intent started = shadowOf(main).getNextStartedActivity();
        LogActivity log = Robolectric.buildActivity(LogActivity.class, started).setup().get();
        int expected = rows().size();
        // The list fills after the activity starts, so this polls up to 100 times, 20 ms apart,
        // until the adapter holds as many items as the table.
        for (int i = 0; i < 100 && log.adapter.getItemCount() != expected; i++) {
            Thread.sleep(20);
            idle();
        }
        idle();
        return log;
    }

    private static RecyclerView list(LogActivity log) {
        return log.findViewById(R.id.my_recycler_view);
    }

    private static String rowText(LogActivity log, int position) {
        RecyclerView list = list(log);
        // Scrolls first because findViewHolderForAdapterPosition returns null for a row that has
        // no bound view.
        list.scrollToPosition(position);
        idle();
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tvLogEntry))
                .getText().toString();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void answer(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private static void swipe(LogActivity log, int position) throws Exception {
        // The touch helper is taken as the list's second item decoration, and onSwiped is called
        // on its callback through reflection because no drag gesture is simulated.
        ItemTouchHelper helper = (ItemTouchHelper) list(log).getItemDecorationAt(1);
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(helper))
                .onSwiped(list(log).findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
        idle();
    }

    @Test
    public void powerBroadcastsOpenASessionAndAShortOneLeavesNoRow() throws Exception {
        // Plugging in opens a row whose unplug time and level equal the plug values, 40% from the
        // sticky broadcast.
        power(Intent.ACTION_POWER_CONNECTED);
        List<String> open = rows();
        assertEquals(1, open.size());
        long plugged = presets.getLong("timestamp_plugged", 0);
        assertEquals(plugged + " 40 " + plugged + " 40", open.get(0));

        // Unplugging at once leaves a session too short to keep, so its row is removed.
        power(Intent.ACTION_POWER_DISCONNECTED);
        assertEquals(0, rows().size());
    }

    @Test
    public void longSessionIsClosedAndAQuickReplugReusesIt() throws Exception {
        long t0 = 1_700_000_000_000L;
        // A 90-minute session from 40% to 90% is closed with its unplug time and level.
        svc.recordEvent(0, t0, 40);
        svc.recordEvent(1, t0 + 90 * MINUTE, 90);
        assertEquals(Collections.singletonList(t0 + " 40 " + (t0 + 90 * MINUTE) + " 90"), rows());

        // A replug 3 minutes after the unplug reopens the same row and sets its unplug fields back
        // to the plug values.
        svc.recordEvent(0, t0 + 93 * MINUTE, 89);
        assertEquals(Collections.singletonList(t0 + " 40 " + t0 + " 40"), rows());
        svc.recordEvent(1, t0 + 120 * MINUTE, 100);
        assertEquals(Collections.singletonList(t0 + " 40 " + (t0 + 120 * MINUTE) + " 100"), rows());

        // A plug 80 minutes after the last unplug starts a second row.
        svc.recordEvent(0, t0 + 200 * MINUTE, 70);
        assertEquals(2, rows().size());
    }

    @Test
    public void logListsSessionsNewestInView() throws Exception {
        long t0 = 1_700_000_000_000L;
        // Twenty sessions, one every 300 minutes, each charging for 90; calling rows() after each
        // one waits for its writes.
        for (int i = 0; i < 20; i++) {
            svc.recordEvent(0, t0 + i * 300 * MINUTE, 30);
            svc.recordEvent(1, t0 + i * 300 * MINUTE + 90 * MINUTE, 80);
            rows();
        }
        // The open session starts 150 minutes after the last unplug, which was at 19 × 300 + 90 =
        // 5790.
        svc.recordEvent(0, t0 + 5940 * MINUTE, 55);

        LogActivity log = openLog();

        // 20 closed rows plus the open one; the newest, row 20, is the row in view.
        assertEquals(21, log.adapter.getItemCount());
        assertEquals(20, ((LinearLayoutManager) list(log).getLayoutManager()).findLastVisibleItemPosition());
        // Row 20's battery time is 5940 - 5790 = 150 minutes, shown as 2h30m, and an open row
        // reads CHARGING.
        assertTrue(rowText(log, 20).matches("P: .* \\[55%\\.\\.\\.] battery:  2h30m\nCHARGING"));
        // Row 1's battery time runs from row 0's unplug at 90 to its own plug at 300, which is 210
        // minutes or 3h30m.
        assertTrue(rowText(log, 1).matches("P: .* \\[30%\\.\\.\\.] battery:  3h30m\nU: .* \\[\\.\\.\\.80%] charged:  1h30m"));
        // Row 0 has no earlier unplug, so no battery time follows its level.
        assertTrue(rowText(log, 0).matches("P: .* \\[30%\\.\\.\\.] \nU: .*"));

        log.findViewById(R.id.bnLogOK).performClick();
        assertTrue(log.isFinishing());
    }

    @Test
    public void swipeDeletesAfterConfirmationAndClearEmptiesTheLog() throws Exception {
        long t0 = 1_700_000_000_000L;
        svc.recordEvent(0, t0, 30);
        svc.recordEvent(1, t0 + 90 * MINUTE, 80);
        rows();
        svc.recordEvent(0, t0 + 300 * MINUTE, 30);
        LogActivity log = openLog();

        // Row 0 is the closed session; cancelling the dialog keeps both rows.
        swipe(log, 0);
        assertEquals("Are you sure you want to delete this entry?",
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, rows().size());

        swipe(log, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Confirming deletes that row and leaves only the open session.
        assertEquals(Collections.singletonList((t0 + 300 * MINUTE) + " 30 " + (t0 + 300 * MINUTE) + " 30"), rows());

        log.findViewById(R.id.bnLogClear).performClick();
        idle();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rows().size());
        // Clearing the log also resets the stored plug level to -1.
        assertEquals(-1, presets.getInt("batLevel_plugged", 0));
    }

    @Test
    public void deletingTheLastRowResetsTheLogPreferences() throws Exception {
        svc.recordEvent(0, 1_700_000_000_000L, 30);
        LogActivity log = openLog();

        swipe(log, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rows().size());
        // The reset shows up after the delete, so this waits up to about 2 s for it.
        for (int i = 0; i < 100 && presets.getLong("timestamp_plugged", 0) != 0; i++) Thread.sleep(20);
        // With -5 as the default, a missing key would fail here, so the check proves the stored
        // value is 0.
        assertEquals(0, presets.getLong("timestamp_plugged", -5));
        assertEquals(-1, presets.getInt("batLevel_plugged", 0));
    }
}
