/*
 * Main screen for a signed-in user. Its header shows the wallet address, the coin balance and an
 * online indicator, with an expandable account panel beneath it. An info popup shows temperatures
 * and network and mining statistics, and a bottom navigation bar swaps the content fragment.
 * Values come from the DatabaseManager singleton. onStart starts its observers and registers local
 * receivers for "userDataChanged", "statsChanged" and "optionsChanged", which refresh views or
 * re-run the maintenance and version check. onStop unregisters these receivers, and it detaches
 * the observers and marks the user offline only when MinerService is not mining. The battery
 * receiver follows onResume and onPause, and the connectivity receiver follows onStart and onStop.
 */
package com.jaldazo.activity;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.jaldazo.R;
import com.jaldazo.Utils;
import com.jaldazo.fragment.MinerFragment;
import com.jaldazo.fragment.TransactionsFragment;
import com.jaldazo.fragment.WalletFragment;
import com.jaldazo.manager.DatabaseManager;
import com.jaldazo.manager.SharedPrefsManager;
import com.jaldazo.service.MinerService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.text.DecimalFormat;

import net.cachapa.expandablelayout.ExpandableLayout;

public class MainActivity extends AuthenticatedActivity {

    /**
     * Starts at 100 ms after the epoch, so the first Back press always counts as more than 1000 ms
     * after the previous one and only shows the exit toast.
     */
    private long backPressedTime = 100;
    private TextView txtCoins, txtAddress, txtSend;
    private ImageView imgAccountArrow, imgOnlineStatus, btnSettings;
    private ExpandableLayout expandableLayout;
    /**
     * These views belong to the popup layout, not the activity layout, so findViewById on the
     * activity cannot reach them; setUpInfoBubble assigns them.
     */
    private TextView mTxtBatteryTemp, mTxtCpuTemp, txtCirculatingSupply, txtMinersOnline, tvHourlyMined, tvDailyMined, tvWeeklyMined;
    private PopupWindow mInfoPopup;
    private View accountBalanceLayout;
    /**
     * Holds the most recent no-internet dialog so it can be dismissed when connectivity returns or
     * when a newer one replaces it.
     */
    private MaterialDialog mNoInternetDialog;
    public Drawable wifion, wifioff;
    private Vibrator myVib;

    /**
     * Returns true only if that folder path exists under the external storage directory; the
     * result depends purely on the file system.
     */
    Boolean onBlueStacks() {
        File f = new File(Environment.getExternalStorageDirectory().toString() + File.separatorChar + "windows"
                + File.separatorChar + "BstSharedFolder");  //BstSharedFolder exists in the Bluestacks emulator file system
        if (f.exists()) {
            return true;
        }
        return false;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        // The DatabaseManager user is set only when it has none yet and Firebase has a signed-in
        // user; an existing user is left unchanged.
        if (DatabaseManager.getInstance(this).userUID == null && user != null) {
            DatabaseManager.getInstance(this).setUser(user);
        }
        // Must run before the "Loading..." text below and the info click handler, because it
        // assigns txtCirculatingSupply and the other popup views they use.
        setUpInfoBubble();
        myVib = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
        txtAddress = findViewById(R.id.txtAddress);
        txtCoins = findViewById(R.id.txtCoins);
        txtSend = findViewById(R.id.txtSend);
        imgAccountArrow = findViewById(R.id.imgAccountArrow);
        imgOnlineStatus = findViewById(R.id.imgOnlineStatus);
        btnSettings = findViewById(R.id.btnSettings);
        expandableLayout = findViewById(R.id.expandable_layout);
        wifion = getResources().getDrawable(R.drawable.online_circle);
        wifioff = getResources().getDrawable(R.drawable.offline_circle);
        // After 800 ms the panel is collapsed if it is still expanded; going through
        // toggleExpandableView keeps the arrow animation in step with the panel.
        expandableLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (expandableLayout.isExpanded()) {
                    toggleExpandableView();
                }
            }
        }, 800);
        // setArrowRotation maps true to 0° and false to 180°, so the current state is negated
        // here: an expanded panel gets 180° and a collapsed one 0°, the same end angles
        // toggleExpandableView animates to.
        setArrowRotation(!expandableLayout.isExpanded(), false);
        // Fills the header from whatever DatabaseManager already holds, before any broadcast
        // arrives.
        populateAccountView();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.contentContainer, new MinerFragment()).commit();
        accountBalanceLayout=findViewById(R.id.accountBalanceLayout);
        // The balance is replaced by updateAccountView in onResume, which runs after onCreate, and
        // again on each "userDataChanged" broadcast.
        txtCoins.setText("Offline");
        txtCirculatingSupply.setText("Loading...");

//Info popup

        final ImageView infoIcon = findViewById(R.id.imgInfo);
        infoIcon.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The popup's values are recomputed on every tap rather than once, so each
                        // opening shows current readings.
                        myVib.vibrate(20);
                        // One decimal place, e.g. a CPU reading of 42.37 is shown as "42.4℃".
                        DecimalFormat df = new DecimalFormat("0.0");
                        float cpu = getCpuTemp();
                        mTxtCpuTemp.setText(df.format(cpu) + "\u2103");
                        // The circulating supply and miners-online fields are not written here;
                        // circulationSupplyReceiver writes them.
                        DatabaseManager.getInstance(MainActivity.this).loadStats();
                        setTextColorBasedOnTemperature(mTxtCpuTemp, cpu);
                        float mined = SharedPrefsManager.getCoinsMinedOnDevice(MainActivity.this);
                        long timeMined = SharedPrefsManager.getTimeMinedOnDevice(MainActivity.this);
                        // All three averages derive from the same two inputs: coins mined on this
                        // device and time spent mining, both stored in shared preferences.
                        tvHourlyMined.setText(Utils.getHourlyAverage(mined, timeMined));
                        tvDailyMined.setText(Utils.getDailyAverage(mined, timeMined));
                        tvWeeklyMined.setText(Utils.getWeeklyAverage(mined, timeMined));
                        Resources r = getResources();
                        // 10 dp converted to pixels; at a density of 3.0 this gives x = -30 and y
                        // = 30, so the popup opens 30 px left of and 30 px below the icon's
                        // lower-left corner.
                        int x = (int) -TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
                        int y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
                        mInfoPopup.showAsDropDown(infoIcon, x, y);
                    }
                }
        );

//MATERIAL Bluestacks Dialog

        if (onBlueStacks().equals(true)){
            myVib.vibrate(20);
            new MaterialDialog.Builder(this)
                    .title("Emulator Detected!")
                    .content("Jaldazo doesn't work on emulators.")
                    .positiveText("OK")
                    .onAny(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                            myVib.vibrate(20);
                            MainActivity.this.finish();
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                            myVib.vibrate(20);
                            MainActivity.this.finish();
                        }
                    })
                    .canceledOnTouchOutside(false)
                    .cancelable(false)
                    .show();
        }

        // The header and the panel itself both toggle the panel, so either area opens or closes
        // it.
        accountBalanceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleExpandableView();
                myVib.vibrate(20);
            }
        });

        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myVib.vibrate(20);
                Intent intent = new Intent(MainActivity.this,
                        SettingsActivity.class);
                startActivityForResult(intent, 0);
            }
        });
        txtSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myVib.vibrate(20);
                Intent intent = new Intent(MainActivity.this, SendActivity.class);
                startActivityForResult(intent, 0);

            }
        });
        expandableLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleExpandableView();
                myVib.vibrate(20);
            }
        });
        txtAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myVib.vibrate(20);
                // Copies the text shown in txtAddress, which populateAccountView set to the user's
                // email.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("address", txtAddress.getText().toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getApplicationContext(), "Jaldazo wallet address copied successfully", Toast.LENGTH_SHORT).show();
            }
        });

        BottomNavigationView navigation = findViewById(R.id.bottom_navigation);
        // The initial item is selected before the listener is attached, so this call does not
        // replace the MinerFragment added above.
        navigation.setSelectedItemId(R.id.action_miner);
        // Each tab replaces the container with a new fragment instance, so fragment state is not
        // kept between tab switches. Returning true marks the tapped item as selected; returning
        // false for an unknown id leaves the selection unchanged.
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_miner: {
                        myVib.vibrate(20);
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.contentContainer,
                                        new MinerFragment()).commit();
                        return true;
                    }
                    case R.id.action_wallet: {
                        myVib.vibrate(20);
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.contentContainer,
                                        new WalletFragment()).commit();
                        return true;
                    }
                    case R.id.action_settings: {
                        myVib.vibrate(20);
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.contentContainer,
                                        new TransactionsFragment()).commit();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Does nothing until DatabaseManager reports its options fetched. It is called from onStart
     * and from optionsReceiver, so it runs again once options arrive. Maintenance is checked
     * first, so an update prompt never shows during maintenance. The version test is an exact
     * string match: any acceptableVersion other than "1.5", higher or lower, shows the update
     * dialog. Neither dialog can be cancelled; its button is the only way out, and that button
     * finishes the activity.
     */
    private void checkForMaintenenceAndVersion() {
        if (!DatabaseManager.getInstance(this).isOptionsFetched) {
            return;
        }
        if (DatabaseManager.getInstance(this).isMaintenaceEnabled) {
            new MaterialDialog.Builder(this)
                    .title("Under Maintenance!")
                    .content("Jaldazo is under maintenance now, please check back later.\nWe will be back shortly.\nThank you for your patience!")
                    .positiveText("OK")
                    .cancelable(false)
                    .canceledOnTouchOutside(false)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            finish();
                        }
                    })
                    .show();
        } else if (!DatabaseManager.getInstance(this).acceptableVersion.equals("1.5")) {
            new MaterialDialog.Builder(this)
                    .title("New Update Available!")
                    .content("Update required.")
                    .positiveText("Update Now")
                    .canceledOnTouchOutside(false)
                    .cancelable(false)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Opens the app's store listing with ACTION_VIEW, then finishes so the
                            // outdated screen is not left running.
                            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.jaldazo");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                            finish();
                        }
                    })
                    .show();
        }
    }

    private void populateAccountView() {
        txtAddress.setText(DatabaseManager.getInstance(this).userEmail);
        updateAccountView();
    }

    private void updateAccountView() {
        // The balance text is always formatted by Utils.getCoinsPHMString from DatabaseManager's
        // cached totalCoins.
        txtCoins.setText(Utils.getCoinsPHMString(DatabaseManager.getInstance(this).totalCoins));
    }

    /**
     * Inflated with a null root, so the layout's root layout_ attributes are ignored, and the
     * popup is sized with WRAP_CONTENT instead. The background drawable together with
     * outside-touchable lets a tap outside dismiss the popup; setting it focusable lets Back
     * dismiss it too.
     */
    private void setUpInfoBubble() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popup = inflater.inflate(R.layout.info_bubble, null);
        mTxtBatteryTemp = popup.findViewById(R.id.txtBatteryTemp);
        mTxtCpuTemp = popup.findViewById(R.id.txtCPUTemp);
        txtCirculatingSupply = popup.findViewById(R.id.txtCirculatingSupply);
        txtMinersOnline = popup.findViewById(R.id.txtMinersOnline);
        tvHourlyMined = popup.findViewById(R.id.tvHourlyMined);
        tvDailyMined = popup.findViewById(R.id.tvDailyMined);
        tvWeeklyMined = popup.findViewById(R.id.tvWeeklyMined);
        this.mInfoPopup = new PopupWindow(popup, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        mInfoPopup.setBackgroundDrawable(new ColorDrawable());
        mInfoPopup.setOutsideTouchable(true);
        mInfoPopup.setFocusable(true);
    }

    // Battery
    private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The battery temperature extra is in tenths of a degree: 345 becomes 34.5. A missing
            // extra or a null intent gives 0.
            float temperature = intent != null ? (float)intent.getIntExtra("temperature", 0) / 10 : 0f;
            mTxtBatteryTemp.setText(String.valueOf(temperature) + "\u2103");
            setTextColorBasedOnTemperature(mTxtBatteryTemp, temperature);
        }
    };

    private void registerForBatteryTemperature() {
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registerReceiver returns the last value
        // at once, and the popup shows a reading without waiting for the next change.
        Intent batteryStatus = registerReceiver(mBatteryReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        float temperature = batteryStatus != null ? (float)batteryStatus.getIntExtra("temperature", 0) / 10 : 0f;
        mTxtBatteryTemp.setText(String.valueOf(temperature) + "\u2103");
        setTextColorBasedOnTemperature(mTxtBatteryTemp, temperature);
    }

    @Override
    public void onBackPressed() {
        // Two presses within one second exit. For example, a press at time t stores t and shows
        // the toast, and a press at t + 600 ms reaches super.onBackPressed. A press 1.5 s later
        // would show the toast again.
        if ( System.currentTimeMillis() - backPressedTime > 1000) {
            backPressedTime = System.currentTimeMillis();
            Toast.makeText(this, R.string.exit, Toast.LENGTH_SHORT).show();
        } else super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Registered in onResume, so each pause has a matching registration to undo.
        unregisterReceiver(mBatteryReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered through LocalBroadcastManager, so these three receivers only get broadcasts
        // sent within this app's process.
        LocalBroadcastManager.getInstance(this).registerReceiver(userSupplyReceiver,
                new IntentFilter("userDataChanged"));
        LocalBroadcastManager.getInstance(this).registerReceiver(circulationSupplyReceiver,
                new IntentFilter("statsChanged"));
        LocalBroadcastManager.getInstance(this).registerReceiver(optionsReceiver,
                new IntentFilter("optionsChanged"));
        DatabaseManager.getInstance(this).observeOptionsChanged();
        DatabaseManager.getInstance(this).observeUserChanged();
        registerReceiver(networkStatusReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Checks the options already cached; later changes re-run the check through
        // optionsReceiver.
        checkForMaintenenceAndVersion();
    }

    BroadcastReceiver userSupplyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateAccountView();
        }
    };

    BroadcastReceiver circulationSupplyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stats are written only while a network is available; when offline, the "Offline"
            // text that noInternet set stays in place.
            if (Utils.isNetworkAvailable(MainActivity.this)) {
                txtCirculatingSupply.setText(Utils.getCoinsPHMString(DatabaseManager.getInstance(MainActivity.this).totalMinedCoins));
                txtMinersOnline.setText("" + DatabaseManager.getInstance(MainActivity.this).totalMinersOnline);
            }
        }
    };

    BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each connectivity change either restores the online icon and closes the open
            // no-internet dialog, or hands over to noInternet.
            if (Utils.isNetworkAvailable(MainActivity.this)) {
                imgOnlineStatus.setImageDrawable(wifion);
                // noInternet dismisses its previous dialog, so only the latest one is open here.
                if (mNoInternetDialog != null) {
                    mNoInternetDialog.dismiss();
                }
            } else {
                noInternet();
            }
        }
    };

    BroadcastReceiver optionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkForMaintenenceAndVersion();
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(circulationSupplyReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(optionsReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userSupplyReceiver);
        unregisterReceiver(networkStatusReceiver);
        // While MinerService.isMining is true, the database observers stay attached and the user
        // stays online after this screen stops; otherwise all three are undone here.
        if (!MinerService.isMining) {
            DatabaseManager.getInstance(this).removeUserChangedObserver();
            DatabaseManager.getInstance(this).removeOptionsChangedObserver();
            DatabaseManager.getInstance(this).setUserOnline(false);
        }
    }

    /**
     * Sets the offline icon and supply text. It dismisses any earlier dialog before building a new
     * one, so repeated disconnect broadcasts leave a single dialog open.
     */
    public void noInternet(){
        imgOnlineStatus.setImageDrawable(wifioff);
        txtCirculatingSupply.setText("Offline");
        if (mNoInternetDialog != null) {
            mNoInternetDialog.dismiss();
        }
        mNoInternetDialog = new MaterialDialog.Builder(this)
                .title("Internet Connection Lost!")
                .content("Jaldazo requires your device to be connected to the internet to be part of the network and mine PHM tokens.\nReconnect your device to the internet and try again.")
                .positiveText("OK")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        myVib.vibrate(20);
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        myVib.vibrate(20);
                    }
                })
                .negativeText("Cancel")
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateAccountView();
        registerForBatteryTemperature();
    }

    /**
     * Runs cat on the thermal zone 0 path and parses its first output line, e.g. "42500" becomes
     * 42.5. Any exception, including a null line making parseFloat throw, is caught and yields 0,
     * which the colour rule shows as green.
     */
    public float getCpuTemp() {
        Process process;
        try {
            process = Runtime.getRuntime().exec("cat sys/class/thermal/thermal_zone0/temp");
            process.waitFor();

            BufferedReader bf=new BufferedReader(new InputStreamReader(process.getInputStream()));

            // Value is reported in millidegrees Celsius
            String temp=bf.readLine();
            bf.close();
            process.destroy();
            return Float.parseFloat(temp)/1000;

        } catch (Exception e) {

            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Below 50 the text is green, from 50 up to just under 60 it is orange, and from 60 up it is
     * red. For example, a battery at 34.5 is green and a CPU at 55.0 is orange.
     */
    private void setTextColorBasedOnTemperature(TextView txt, float temperature) {
        if (temperature < 50) {
            txt.setTextColor(getResources().getColor(R.color.green));
        } else if (temperature < 60) {
            txt.setTextColor(getResources().getColor(R.color.orange));
        } else {
            txt.setTextColor(getResources().getColor(R.color.red));
        }
    }

    private void toggleExpandableView() {
        // The state is read before toggle() flips it: an expanded panel animates the arrow from
        // 180° to 0° while collapsing, and a collapsed one from 0° to 180°.
        setArrowRotation(expandableLayout.isExpanded(), true);
        expandableLayout.toggle();
    }

    private void setArrowRotation(boolean isExpanded, boolean animate) {
        // The animated path runs for 400 ms from the opposite angle; the non-animated path only
        // sets the end angle, as used once in onCreate.
        if (animate) {
            float arrowFrom = isExpanded ? 180f : 0f;
            float arrowTo = isExpanded ? 0f : 180f;
            ObjectAnimator animator = ObjectAnimator.ofFloat(imgAccountArrow, "rotation", arrowFrom, arrowTo);
            animator.setDuration(400);
            animator.start();
        } else {
            imgAccountArrow.setRotation(isExpanded ? 0f : 180f);
        }
    }
}
