/*
 * Covers mining from both ends: the main screen's mining button, countdown, earning label and coin
 * flip, and MinerService itself. While online, the service earns a small amount every 76 seconds
 * and adds it to the device counters, the user's record and the total supply. The tests also check
 * when the service stops itself, and how the claim button and the reward screen move 1000 coins
 * off the balance. Time is advanced with idleFor, so cycles and countdowns run without real
 * waiting.
 */
package com.jaldazo;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.google.firebase.auth.FirebaseAuth;
import com.jaldazo.activity.MainActivity;
import com.jaldazo.activity.RewardActivity;
import com.jaldazo.manager.BroadcastManager;
import com.jaldazo.manager.DatabaseManager;
import com.jaldazo.manager.SharedPrefsManager;
import com.jaldazo.service.MinerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mining controls, the mining service and the reward claim. */
public class MiningTest extends AppTest {

    /**
     * Creates the service and delivers one start command with start id 1, then lets the work
     * posted from it run.
     */
    private ServiceController<MinerService> startService() {
        ServiceController<MinerService> service = Robolectric.buildService(MinerService.class).create().startCommand(0, 1);
        idle();
        return service;
    }

    /**
     * The value at the path must be a list of numbers; a map or null makes the cast fail.
     */
    private static double sum(Object values) {
        double sum = 0;
        for (Object value : (List<?>) values) sum += ((Number) value).doubleValue();
        return sum;
    }

    @Test
    public void miningControlsFollowOptionsNetworkAndService() {
        MainActivity main = startMain(1).get();
        Button button = main.findViewById(R.id.btnMining);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("START MINING", button.getText().toString());
        setOnline(false);
        assertEquals(View.GONE, button.getVisibility());
        // With options not fetched, the button stays hidden even when online; it shows only when
        // both conditions hold. Each setOnline(true) sends the connectivity broadcast that makes
        // the screen refresh.
        DatabaseManager.getInstance(main).isOptionsFetched = false;
        setOnline(true);
        assertEquals(View.GONE, button.getVisibility());
        DatabaseManager.getInstance(main).isOptionsFetched = true;
        setOnline(true);
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        assertEquals("Beta Testnet Miner!", dialogTitle());
        // Here the start is refused with the cloned-apps toast, so no service is started.
        press(DialogAction.POSITIVE);
        assertEquals("Mining is disabled on cloned apps", toast());
        assertNull(shadowOf(app).getNextStartedService());

        // Setting the flag and sending another connectivity broadcast is what makes the screen
        // redraw as mining.
        MinerService.isMining = true;
        setOnline(true);
        assertEquals("STOP MINING", button.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.easyGifView).getVisibility());
        button.performClick();
        assertEquals("Stop Mining!", dialogTitle());
        press(DialogAction.POSITIVE);
        // Confirming the stop dialog stops the service and restores the start state with the coin
        // image visible.
        assertEquals(MinerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("START MINING", button.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.imgCoin).getVisibility());

        BroadcastManager.sendEarnCoinsEvent(main, "0.03");
        idle();
        TextView earn = main.findViewById(R.id.txtEarn);
        assertEquals("+0.03", earn.getText().toString());
        assertEquals(View.VISIBLE, earn.getVisibility());
        idleFor(5000);
        assertEquals(View.GONE, earn.getVisibility());

        main.findViewById(R.id.imgCoin).performClick();
        idleFor(1000);
        assertEquals(0f, main.findViewById(R.id.imgCoin).getAlpha(), 0.01);
        assertEquals(1f, main.findViewById(R.id.imgCoinBack).getAlpha(), 0.01);
    }

    @Test
    public void countdownReplacesTheButtonUntilMiningOpens() {
        // The start time is ten seconds ahead, with mining marked active. Moving it 90061500 ms
        // ahead while the screen is open gives 86400000 + 3600000 + 60000 + 1000 ms (one day,
        // hour, minute and second) plus 500 ms of margin.
        ref("options/enableMiningTime").setValue(System.currentTimeMillis() + 10000L);
        MinerService.isMining = true;
        ActivityController<MainActivity> open = startMain(1);
        MainActivity main = open.get();
        ref("options/enableMiningTime").setValue(System.currentTimeMillis() + 90061500L);
        idle();

        TextView countdown = main.findViewById(R.id.tvCountdownTimer);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertEquals("Mining will be available in 1 Days, 1 hours, 1 minutes and 1 seconds", countdown.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.btnMining).getVisibility());
        assertEquals(MinerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Passing the first start time does not bring the button back, because the later time
        // replaced it.
        idleFor(11000);
        assertEquals(View.GONE, main.findViewById(R.id.btnMining).getVisibility());
        open.pause().stop().destroy();
        // A countdown left running would end with the fragment detached.
        idleFor(90062000L);
    }

    @Test
    public void serviceEarnsEvery76SecondsWhileOnline() {
        signIn(1);
        final String[] earned = new String[1];
        // Registered before the service starts, so the first earning broadcast is captured.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                earned[0] = intent.getStringExtra(BroadcastManager.EARNED_COINS);
            }
        }, new IntentFilter(BroadcastManager.EARN_COINS_EVENT));
        ServiceController<MinerService> controller = startService();
        MinerService service = controller.get();
        assertTrue(MinerService.isMining);
        // A second start command, with id 2, arrives while the service runs. The notification with
        // id 13 then shows the balance of 1.
        controller.startCommand(0, 2);
        NotificationManager notifications = (NotificationManager) app.getSystemService(NotificationManager.class);
        assertEquals("1.00 PHM", shadowOf(shadowOf(notifications).getNotification(13)).getContentText().toString());
        double supply = sum(read("stats/totalMined"));

        idleFor(76000);
        // One cycle earns between 0.01 and 0.05, written with two decimals. The same amount lands
        // in the device counter, the user's balance and the supply list.
        assertTrue(earned[0].matches("0\\.0[1-5]"));
        double coins = Double.parseDouble(earned[0]);
        assertEquals(coins, SharedPrefsManager.getCoinsMinedOnDevice(service), 0.0001);
        assertEquals(76000L, SharedPrefsManager.getTimeMinedOnDevice(service));
        assertEquals(1 + coins, ((Number) read("users/" + Utils.MD5(EMAIL) + "/coins")).doubleValue(), 0.0001);
        assertEquals(supply + coins, sum(read("stats/totalMined")), 0.0001);

        // Going offline stops mining, and the 76 seconds spent offline earn nothing and add no
        // mining time.
        setOnline(false);
        assertFalse(MinerService.isMining);
        idleFor(76000);
        assertEquals(coins, SharedPrefsManager.getCoinsMinedOnDevice(service), 0.0001);
        setOnline(true);
        assertTrue(MinerService.isMining);

        // With the record deleted, the next cycle still counts time (76000 + 76000 = 152000, the
        // offline stretch excluded) but does not recreate the record.
        ref("users/" + Utils.MD5(EMAIL)).setValue(null);
        setOnline(true);
        idleFor(76000);
        assertEquals(152000L, SharedPrefsManager.getTimeMinedOnDevice(service));
        assertNull(read("users/" + Utils.MD5(EMAIL)));
        controller.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void serviceStopsOnMaintenanceFutureStartOrNoUser() throws Exception {
        signIn(1);
        // The service stops itself when maintenance turns on while it runs, and again when the
        // start time moves a minute ahead.
        MinerService maintenance = startService().get();
        ref("options/maintenanceAndroid").setValue(true);
        idle();
        assertTrue(shadowOf(maintenance).isStoppedBySelf());

        ref("options/maintenanceAndroid").setValue(false);
        idle();
        MinerService early = startService().get();
        assertFalse(shadowOf(early).isStoppedBySelf());
        ref("options/enableMiningTime").setValue(System.currentTimeMillis() + 60000L);
        idle();
        assertTrue(shadowOf(early).isStoppedBySelf());

        // With the manager reset and nobody signed in, a newly started service stops itself right
        // away.
        setStatic(DatabaseManager.class, "instance", null);
        FirebaseAuth.getInstance().signOut();
        assertTrue(shadowOf(startService().get()).isStoppedBySelf());
    }

    @Test
    public void claimButtonFollowsRemainingAndClaimedRewards() throws Exception {
        ActivityController<MainActivity> open = startMain(1);
        Button claim = open.get().findViewById(R.id.btnClaimReward);
        assertEquals(View.VISIBLE, claim.getVisibility());
        claim.performClick();
        assertEquals(RewardActivity.class, started(open.get()));
        open.pause().stop().destroy();

        // The manager is reset, so the next screen sees the rewarded entry and hides the button.
        setStatic(DatabaseManager.class, "instance", null);
        ref("rewarded/" + Utils.MD5(EMAIL)).setValue(Collections.singletonMap("amount", 1000));
        ActivityController<MainActivity> claimed = startMain(1);
        assertEquals(View.GONE, claimed.get().findViewById(R.id.btnClaimReward).getVisibility());
        claimed.pause().stop().destroy();

        // Clearing the claimed count leaves zero remaining rewards as the only reason left for
        // hiding the button.
        DatabaseManager.getInstance(app).alreadyClaimed = 0;
        ref("options/remainingRewards").setValue(0);
        assertEquals(View.GONE, startMain(1).get().findViewById(R.id.btnClaimReward).getVisibility());
    }

    @Test
    public void rewardClaimSendsToTheRewardsAddress() {
        MainActivity main = startMain(1500).get();
        main.findViewById(R.id.btnClaimReward).performClick();
        // The reward screen is built from the intent the main screen started, and it fills in the
        // receiver and the 1000.00 amount.
        RewardActivity reward = Robolectric.buildActivity(RewardActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("rewards@jaldazo.com", text(reward, R.id.txtReceiver));
        assertEquals("1000.00", text(reward, R.id.txtAmount));

        reward.findViewById(R.id.btnSend).performClick();
        idle();
        assertEquals("Warning!", dialogTitle());
        press(DialogAction.POSITIVE);
        assertEquals("Congratulations!", dialogTitle());
        // After the warning is accepted, the claim counter becomes 1 and the balance drops from
        // 1500 to 500.
        assertEquals(1, DatabaseManager.getInstance(app).alreadyClaimed);
        assertEquals(500.0, ((Number) read("users/" + Utils.MD5(EMAIL) + "/coins")).doubleValue(), 0.0001);
        press(DialogAction.POSITIVE);
        assertTrue(reward.isFinishing());
    }
}
