/*
 * Runs the mining screen: a start/stop button that confirms through a dialog and then starts or
 * stops MinerService, a claim-reward button, a countdown until mining opens, and a coin image that
 * flips when tapped. The fragment only reads shared state: the static isMining and
 * wasMiningWhenDisconnected flags on MinerService, and the remainingRewards, alreadyClaimed,
 * isOptionsFetched and enableMiningTimestamp fields of the DatabaseManager singleton. Three
 * receivers are registered in onResume and unregistered in onPause. Options changes recompute
 * reward and mining visibility, connectivity changes recompute mining availability and the button
 * look, and earn broadcasts briefly show the earned amount. Every handler touches views, so they
 * must be bound in onCreateView before any receiver can fire.
 */
package com.jaldazo.fragment;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jaldazo.R;
import com.jaldazo.activity.RewardActivity;
import com.jaldazo.manager.DatabaseManager;
import com.jaldazo.service.MinerService;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import pl.droidsonroids.gif.GifImageView;

public class MinerFragment extends Fragment {


    private Button btnClaimReward;
    private Button btnMiner;
    private TextView tvCountdownTimer;
    private TextView txtEarn;

    /**
     * Holds the one live countdown. showMiningIfAvailable cancels it before replacing it, and
     * onPause cancels it so no ticks reach the views while paused.
     */
    private CountDownTimer mCountDownTimer;
    /**
     * Records which coin face is currently in front. The tap handler uses it to pick animator
     * targets and toggles it after each tap.
     */
    private boolean isFlipped;
    private Vibrator myVib;
    private ImageView imgCoin;
    private ImageView imgCoinBack;
    private GifImageView gifMining;

    public MinerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_miner, container, false);

        myVib = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

        imgCoin = view.findViewById(R.id.imgCoin);
        imgCoinBack = view.findViewById(R.id.imgCoinBack);
        gifMining = view.findViewById(R.id.easyGifView);
        btnClaimReward = view.findViewById(R.id.btnClaimReward);
        btnMiner = view.findViewById(R.id.btnMining);
        tvCountdownTimer = view.findViewById(R.id.tvCountdownTimer);
        txtEarn = view.findViewById(R.id.txtEarn);

        // Must come after imgCoin and imgCoinBack are bound, because it sets their camera distance
        // and attaches the tap listener to imgCoin.
        setUpCoinFlipAnimation();

        btnClaimReward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only allow claiming rewards if there are any remaining
                if (DatabaseManager.getInstance(getContext()).remainingRewards > 0) {
                    myVib.vibrate(20);

                    Intent intent = new Intent(getContext(), RewardActivity.class);
                    startActivity(intent);
                }
            }
        });
        btnMiner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static service flag decides which dialog appears. Idle shows the start
                // prompt, and running shows the stop prompt.
                if(!isMining()){
                    myVib.vibrate(20);

                    new MaterialDialog.Builder(getContext())
                            .title("Beta Testnet Miner!")
                            .content("This is a prototype beta test network. All tokens mined will be burned! Only for testing purposes.\n\n Do you want to start mining?")
                            .positiveText("Yes")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();

                                    myVib.vibrate(20);
                                    // startMining can still refuse, so the button switches to the
                                    // mining look only when it accepts.
                                    startMining();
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
                else{
                    myVib.vibrate(20);

                    new MaterialDialog.Builder(getContext())
                            .title("Stop Mining!")
                            .content("Do you want to stop mining?")
                            .positiveText("Yes")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();

                                    myVib.vibrate(20);
                                    stopMining();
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
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Options and earn updates arrive as in-process local broadcasts.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(optionsReceiver, new IntentFilter("optionsChanged"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(earnReceiver, new IntentFilter("earnCoins"));
        // Connectivity is a system broadcast, so it is registered on the activity rather than
        // through LocalBroadcastManager. Unregistering in onPause must therefore use the same
        // activity.
        getActivity().registerReceiver(networkStatusReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Reward state may have changed while paused, so it is recomputed on every resume.
        changeClaimRewardVisibility();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(optionsReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(earnReceiver);
        getActivity().unregisterReceiver(networkStatusReceiver);
        // The countdown is set up again by the connectivity broadcast on resume.
        if (mCountDownTimer != null)
            mCountDownTimer.cancel();
    }

    private BroadcastReceiver optionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            changeClaimRewardVisibility();
            showMiningIfAvailable();
        }
    };

    private BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Availability is evaluated first; the button text and coin/gif views are then set
            // from the service state.
            showMiningIfAvailable();
            if (isNetworkAvailable()) {
                // When online, the mining look is shown if the service is running or was mining
                // before the connection dropped. When offline, the idle look is forced whatever
                // the service flag says.
                updateMiningViews(isMining() || MinerService.wasMiningWhenDisconnected);
            } else {
                updateMiningViews(false);
            }
        }
    };

    private BroadcastReceiver earnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra is read as a String and prefixed with a '+' char, which Java concatenates
            // as text.
            txtEarn.setText('+' + intent.getStringExtra("earnedCoins"));
            txtEarn.setVisibility(View.VISIBLE);

            // Each broadcast schedules its own hide five seconds later.
            txtEarn.postDelayed(new Runnable() {
                @Override
                public void run() {
                    txtEarn.setVisibility(View.GONE);
                }
            }, 5000);
        }
    };

    /**
     * Switches between two looks. Mining shows the gif and STOP with button_background. Idle shows
     * both coin faces and START with buttonr_background.
     */
    private void updateMiningViews(boolean isMining) {
        if (isMining) {
            btnMiner.setText("STOP MINING");
            btnMiner.setBackgroundResource(R.drawable.button_background);
            imgCoin.setVisibility(View.GONE);
            imgCoinBack.setVisibility(View.GONE);
            gifMining.setVisibility(View.VISIBLE);
        } else {
            imgCoin.setVisibility(View.VISIBLE);
            imgCoinBack.setVisibility(View.VISIBLE);
            gifMining.setVisibility(View.GONE);
            btnMiner.setText("START MINING");
            btnMiner.setBackgroundResource(R.drawable.buttonr_background);
        }
    }

    private void startMining() {
        String packageName = getActivity().getApplicationContext().getApplicationInfo().packageName;
        // The installed package name is compared with a fixed name built by removing every '2'
        // from the literal. Any other package gets a toast, and the service is not started.
        if (packageName.equals("c2om.pho2neum".replaceAll("2", ""))) {
            updateMiningViews(true);
            // The views switch before the service starts, so the button reflects the request at
            // once.
            getActivity().startService(new Intent(getContext(), MinerService.class));
        } else {
            Toast.makeText(getContext(), "Mining is disabled on cloned apps", Toast.LENGTH_LONG).show();
        }
    }

    private void stopMining() {
        updateMiningViews(false);
        // The views are reset before stopService. Stopping a service that is not running has no
        // effect.
        getActivity().stopService(new Intent(getContext(), MinerService.class));
    }

    private void changeClaimRewardVisibility() {
        if (DatabaseManager.getInstance(getContext()).remainingRewards > 0) {
            // alreadyClaimed is read as three states. -1 triggers an asynchronous check, 0 shows
            // the button, and any other value hides it.
            if (DatabaseManager.getInstance(getContext()).alreadyClaimed == -1) {
                // The result arrives later, so the button keeps its previous visibility until
                // then. true hides it, and false shows it.
                DatabaseManager.getInstance(getContext()).checkAlreadyClaimed(new DatabaseManager.DatabaseResultListener() {
                    @Override
                    public void onResult(Boolean result) {
                        if (result) {
                            btnClaimReward.setVisibility(View.GONE);
                        } else {
                            btnClaimReward.setVisibility(View.VISIBLE);
                        }
                    }
                });
            } else {
                if (DatabaseManager.getInstance(getContext()).alreadyClaimed == 0)
                    btnClaimReward.setVisibility(View.VISIBLE);
                else
                    btnClaimReward.setVisibility(View.GONE);
            }
        } else {
            btnClaimReward.setVisibility(View.GONE);
        }
    }

    private void showMiningIfAvailable() {
        // Until options have been fetched there is no opening time, so the button stays hidden and
        // the countdown is left alone.
        if (!DatabaseManager.getInstance(getContext()).isOptionsFetched) {
            btnMiner.setVisibility(View.GONE);
            return;
        }
        long currentDate = new Date().getTime();
        // Before the opening timestamp, the countdown replaces the button and any running mining
        // session is stopped.
        if (currentDate < DatabaseManager.getInstance(getContext()).enableMiningTimestamp) {

            tvCountdownTimer.setVisibility(View.VISIBLE);
            btnMiner.setVisibility(View.GONE);
            if (isMining())
                stopMining();

            // A new opening time replaces the running countdown.
            if (mCountDownTimer != null)
                mCountDownTimer.cancel();
            // Counts from the remaining milliseconds down to zero, ticking every 1000 ms.
            mCountDownTimer = new CountDownTimer(DatabaseManager.getInstance(getContext()).enableMiningTimestamp - currentDate, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {

                    // Each field subtracts the larger unit already shown. For 90,061,000 ms: hours
                    // total 25, so days = 1 and hours = 25 - 24 = 1; minutes = 1501 - 1500 = 1;
                    // seconds = 90061 - 90060 = 1.
                    String days = "" + TimeUnit.HOURS.toDays(TimeUnit.MILLISECONDS.toHours(millisUntilFinished));
                    String hours = "" + (TimeUnit.MILLISECONDS.toHours(millisUntilFinished) - TimeUnit.DAYS.toHours((TimeUnit.MILLISECONDS.toDays(millisUntilFinished))));
                    String minutes = "" + (TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)));
                    String secs = "" + (TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));

                    String timeString = String.format("Mining will be available in %s Days, %s hours, %s minutes and %s seconds", days, hours, minutes, secs);

                    tvCountdownTimer.setText(timeString);
                }

                public void onFinish() {
                    tvCountdownTimer.setVisibility(View.GONE);
                    // At the opening time the button appears only if online; otherwise it stays
                    // hidden.
                    btnMiner.setVisibility(isNetworkAvailable() ? View.VISIBLE : View.GONE);
                }
            }.start();
        } else {
            // The countdown text is hidden only when a timer object exists.
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
                tvCountdownTimer.setVisibility(View.GONE);
            }
            // Past the opening time, only connectivity decides whether the button shows.
            btnMiner.setVisibility(isNetworkAvailable() ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network means no connection at all.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private boolean isMining() {
        // Reads the static flag kept by MinerService, so the answer holds across fragment
        // instances.
        return MinerService.isMining;
    }

    private void setUpCoinFlipAnimation() {
        // A larger camera distance keeps the rotating coin from being clipped during the flip
        final float scale = getResources().getDisplayMetrics().density;
        // The distance is scaled by screen density so the perspective of the flip looks the same
        // on every screen.
        imgCoin.setCameraDistance(2500 * scale);
        imgCoinBack.setCameraDistance(2500 * scale);

        imgCoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myVib.vibrate(10);
                // Animators are loaded fresh on each tap, so the targets set below never carry
                // over between taps.
                AnimatorSet coinFlipLeftIn = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.flip_in);
                AnimatorSet coinFlipRightOut = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.flip_out);

                AnimatorSet zoomIn = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.zoom_in);
                AnimatorSet zoomOut = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.zoom_out);

                // When flipped, the back face leaves and the front returns. Otherwise the front
                // leaves and the back enters.
                if (isFlipped) {
                    coinFlipLeftIn.setTarget(imgCoin);
                    coinFlipRightOut.setTarget(imgCoinBack);
                    zoomIn.setTarget(imgCoinBack);
                    zoomOut.setTarget(imgCoin);
                } else {
                    coinFlipLeftIn.setTarget(imgCoinBack);
                    coinFlipRightOut.setTarget(imgCoin);
                    zoomIn.setTarget(imgCoin);
                    zoomOut.setTarget(imgCoinBack);
                }
                // start the Animation
                zoomIn.play(coinFlipLeftIn).with(coinFlipRightOut).after(100);
                zoomIn.play(zoomOut).after(500);

                zoomIn.start();

                // Toggled as soon as the animation starts, so a second tap mid-flip reverses from
                // the new face.
                isFlipped = !isFlipped;
            }
        });
    }
}
