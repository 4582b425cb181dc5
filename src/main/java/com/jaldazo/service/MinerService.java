/*
 * Runs a started Android service that, once started with network available, credits a small random
 * coin amount every 76 seconds while holding a partial wake lock and showing an ongoing foreground
 * notification. Each tick broadcasts the amount, adds it to the device totals in shared
 * preferences and adds it to the wallet through DatabaseManager. Receivers tie the service to
 * outside events: connectivity loss stops mining and reconnection resumes it, a coins-changed
 * broadcast refreshes the notification, and an options broadcast stops the service while mining is
 * disabled or maintenance is on. The static flags isMining and wasMiningWhenDisconnected carry
 * this state between the callbacks.
 */
package com.jaldazo.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.jaldazo.R;
import com.jaldazo.Utils;
import com.jaldazo.activity.SplashScreenActivity;
import com.jaldazo.manager.BroadcastManager;
import com.jaldazo.manager.DatabaseManager;
import com.jaldazo.manager.SharedPrefsManager;

import java.util.Date;
import java.util.Random;

public class MinerService extends Service {

    /**
     * Delay in milliseconds before each tick (76 s); each tick also adds this full amount to the
     * device's mined-time counter, whatever time really passed.
     */
    private static final long TIME_TO_WAIT = 76000L;
    /**
     * Static, so it is shared by every instance in the process; it is set in startMining and
     * cleared in stopMining.
     */
    public static boolean isMining;
    /**
     * Static like isMining, which is why onDestroy resets it so a later service instance does not
     * resume from an old value.
     */
    public static boolean wasMiningWhenDisconnected;

    private Handler mHandler;
    private Runnable mMineCoinsRunnable;

    private PowerManager.WakeLock mWakeLock;

    private static final int MINER_NOTIFICATION_ID = 13;
    private static final String NOTIFICATION_CHANEL_ID = "channel-01";
    private static final String NOTIFICATION_CHANEL_NAME = "Jaldazo";

    private BroadcastReceiver mOptionsChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stops while the current time is before enableMiningTimestamp or maintenance is on;
            // stopSelf leads to onDestroy, which stops mining and unregisters the receivers.
            if (new Date().getTime() < DatabaseManager.getInstance(MinerService.this).enableMiningTimestamp
                    || DatabaseManager.getInstance(MinerService.this).isMaintenaceEnabled) {
                MinerService.this.stopSelf();
            }
        }
    };

    private BroadcastReceiver mTotalCoinsChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skipped when not mining, so no notification is posted again after stopForeground
            // removed it.
            if(isMining) {
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Reusing the foreground notification ID replaces the shown notification in place
                // with the new total.
                mNotificationManager.notify(MINER_NOTIFICATION_ID, getNotification());
            }
        }
    };

    private BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Utils.isNetworkAvailable(MinerService.this)) {
                // Resume only when a lost connection stopped mining, not when mining was never
                // started, and only once per lost connection.
                if(wasMiningWhenDisconnected) {
                    wasMiningWhenDisconnected = false;
                    startMining();
                }
            }else {
                wasMiningWhenDisconnected = true;
                MinerService.this.stopMining();
            }
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Connectivity comes as a system broadcast, while the two app events arrive through
        // LocalBroadcastManager and must be unregistered the same way.
        registerReceiver(networkStatusReceiver , new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        LocalBroadcastManager.getInstance(this).registerReceiver(mTotalCoinsChangeReceiver, new IntentFilter("coinsMinedChanged"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mOptionsChangeReceiver, new IntentFilter("optionsChanged"));

        // With no user loaded, the Firebase signed-in user is restored and its observers started;
        // without one the service stops, though the rest of onCreate still runs first.
        if(DatabaseManager.getInstance(this).userUID == null) {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if(user != null){
                DatabaseManager.getInstance(this).setUser(user);
                DatabaseManager.getInstance(this).observeUserChanged();
                DatabaseManager.getInstance(this).observeOptionsChanged();
            }else{
                stopSelf();
            }
        }

        // Notification channels exist only from API 26, and the notification builder refers to
        // this channel ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANEL_ID, NOTIFICATION_CHANEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

        }

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off so the delayed ticks still
        // fire.
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MinerService");

        // The Handler uses the looper of the thread running onCreate, so each tick runs on that
        // thread.
        mHandler = new Handler();
        mMineCoinsRunnable = new Runnable() {
            @Override
            public void run() {
                if (Utils.isNetworkAvailable(MinerService.this)) {
                    // Each tick earns a random amount between 0.01 and 0.05
                    String coinsString = "0.0" + String.valueOf(new Random().nextInt(5) + 1);
                    BroadcastManager.sendEarnCoinsEvent(MinerService.this, coinsString);
                    // The value is parsed from the same string that was broadcast, so the event
                    // and the credited amount match.
                    double coins = Double.parseDouble(coinsString);


                    float lastCoinsMined = SharedPrefsManager.getCoinsMinedOnDevice(MinerService.this);
                    long lastTimeMined = SharedPrefsManager.getTimeMinedOnDevice(MinerService.this);

                    SharedPrefsManager.setCoinsMinedOnDevice(MinerService.this, (float) (lastCoinsMined + coins));
                    SharedPrefsManager.setTimeMinedOnDevice(MinerService.this, lastTimeMined + TIME_TO_WAIT);

                    DatabaseManager.getInstance(MinerService.this).addCoinsToWallet(coins);
                    // The tick reposts itself only when the network is available; otherwise the
                    // chain ends until startMining posts it again.
                    mHandler.postDelayed(this, TIME_TO_WAIT);
                }
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A start command while already mining keeps the one running chain.
        if (Utils.isNetworkAvailable(this) && !isMining) {
            startMining();
        }
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not read here.
        return START_STICKY;
    }

    private void startMining() {
        mWakeLock.acquire();
        // The first credit comes only after a full interval, not at once.
        mHandler.postDelayed(mMineCoinsRunnable, TIME_TO_WAIT);

        startForeground(MINER_NOTIFICATION_ID, getNotification());
        isMining = true;
    }

    private void stopMining() {
        mHandler.removeCallbacks(mMineCoinsRunnable);
        // Passing true also removes the notification.
        stopForeground(true);
        isMining = false;
        // The check allows stopMining to run twice, as on a disconnect followed by onDestroy,
        // without releasing a lock that is not held.
        if (mWakeLock != null && mWakeLock.isHeld()) mWakeLock.release();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopMining();
        wasMiningWhenDisconnected = false;

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mTotalCoinsChangeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mOptionsChangeReceiver);
        unregisterReceiver(networkStatusReceiver);
    }

    public Notification getNotification() {
        Intent intent = new Intent(this, SplashScreenActivity.class);
        // Tapping the notification opens the splash screen.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        return new NotificationCompat.Builder(this, NOTIFICATION_CHANEL_ID)
                .setSmallIcon(R.drawable.coin)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.coin))
                .setContentTitle("Jaldazo Beta Miner" + " On")
                .setContentText(Utils.getCoinsPHMString(DatabaseManager.getInstance(this).totalCoins))
                .setPriority(Notification.PRIORITY_MAX)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .build();
    }
}
