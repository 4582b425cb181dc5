/*
 * Runs a screen that sends a token amount to a receiver address. onStart fills the receiver with
 * the stored rewards address and the amount with 1000.00, and the send button drives the transfer.
 * A click checks connectivity, then asks DatabaseManager whether the receiver exists. Its callback
 * checks the input against the user's own email and the totalCoins balance, and a confirmation
 * dialog then calls createTransaction. DatabaseManager acts as a shared singleton holding the
 * user's email, balance, rewards address and alreadyClaimed value, which this activity both reads
 * and writes. Each branch that rejects the input resets the send button's clickable state and
 * label so the user can try again.
 */
package com.jaldazo.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.jaldazo.R;
import com.jaldazo.manager.DatabaseManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RewardActivity extends AuthenticatedActivity {
    private Vibrator myVib;
    private FirebaseAuth mAuth;
    private EditText txtReceiver;
    private EditText txtAmount;
    private Button btnSend;

    private Drawable wifion;
    private Drawable wifioff;

    /**
     * Set from the receiver field on each click with spaces removed; the asynchronous callbacks
     * read this field rather than the text box.
     */
    private String receiverAddress;
    /**
     * Parsed amount, or 0 when the text is not a number; it is passed to createTransaction and
     * shown in the success dialog as a plain double, so 1000.00 appears there as 1000.0.
     */
    private double sendCoins;
    /**
     * Boxed flag set when the user confirms a transfer and cleared when createTransaction reports
     * either result.
     */
    private Boolean sending = false;
    /**
     * Request code passed to requestPermissions in checkAndRequestPermissions, used to match the
     * permission result.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    private TextView txtCancel;

    /**
     * Binds the views, installs the two-decimal amount filter and wires the cancel and send
     * handlers; the text fields are filled later in onStart, which runs after this method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward);

        mAuth = FirebaseAuth.getInstance();

        txtReceiver = findViewById(R.id.txtReceiver);
        txtCancel = findViewById(R.id.txtCancel);

        txtReceiver = findViewById(R.id.txtReceiver);
        txtCancel = findViewById(R.id.txtCancel);

        // Each click handler below gives a 20 ms vibration as tap feedback.
        myVib = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        btnSend = findViewById(R.id.btnSend);
        txtAmount = findViewById(R.id.txtAmount);

        //Limit Digits to Two Decimals
        txtAmount.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(10,2) });

        wifion = getResources().getDrawable(R.drawable.online_circle);
        wifioff = getResources().getDrawable(R.drawable.offline_circle);

        // Closes the screen without sending anything.
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                myVib.vibrate(20);
            }
        });
        btnSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                myVib.vibrate(20);
                // Only the network check happens before the button is disabled; when offline the
                // button stays enabled and only a dialog is shown.
                if (isNetworkAvailable()) {
                    {
                        receiverAddress = txtReceiver.getText().toString();
                        // replace removes every space, not just leading or trailing ones, so "ab
                        // c" becomes "abc" before the existence check runs on it.
                        if (receiverAddress.contains(" ")) {
                            receiverAddress = receiverAddress.replace(" ", "");
                        }
                        // The button is disabled before the asynchronous existence check so
                        // repeated taps don't start overlapping lookups; each branch of the
                        // callback turns it back on.
                        btnSend.setClickable(false);
                        btnSend.setText("SENDING...");
                        // checkUserExist answers through the listener, and all checks of the
                        // amount happen inside onResult, so a bad amount is reported only after
                        // the lookup returns.
                        DatabaseManager.getInstance(RewardActivity.this).checkUserExist(receiverAddress, new DatabaseManager.DatabaseResultListener() {
                            @Override
                            public void onResult(Boolean exist) {
                                if (exist) {
                                    // Reached only for an existing receiver; an empty amount text
                                    // leads to the message in the else branch below.
                                    if (!TextUtils.isEmpty(receiverAddress) && !TextUtils.isEmpty(txtAmount.getText().toString())) {
                                        try {
                                            sendCoins = Double.parseDouble(txtAmount.getText().toString());
                                        } catch (NumberFormatException e) {
                                            // a lone "." is not a number; treat it as below the minimum
                                            sendCoins = 0;
                                        }
                                        // The receiver address is compared with the current user's
                                        // email. An address that exists but is the sender's own is
                                        // rejected here.
                                        if (DatabaseManager.getInstance(RewardActivity.this).userEmail.equals(receiverAddress)) {
                                            Toast.makeText(RewardActivity.this, "You cannot send yourself Jaldazo", Toast.LENGTH_LONG).show();
                                            btnSend.setClickable(true);
                                            btnSend.setText("SEND");
                                        }
                                        else if (sendCoins == 0) {
                                            Toast.makeText(RewardActivity.this, "Mininum amount 0.01", Toast.LENGTH_LONG).show();
                                            btnSend.setClickable(true);
                                            btnSend.setText("SEND");
                                        }
                                        else if (sendCoins > DatabaseManager.getInstance(RewardActivity.this).totalCoins) {
                                            String tcoins = new DecimalFormat("#0.00").format(DatabaseManager.getInstance(RewardActivity.this).totalCoins);
                                            Toast.makeText(RewardActivity.this, "Maximum amount exceeded.\nOnly " + tcoins + " tokens available.", Toast.LENGTH_LONG).show();
                                            btnSend.setClickable(true);
                                            btnSend.setText("SEND");
                                        } else {
                                            // The dialog shows the raw amount text rather than
                                            // sendCoins, so the amount appears exactly as typed.
                                            new MaterialDialog.Builder(RewardActivity.this)
                                                    .title("Warning!")
                                                    .content("Transactions are irreversible, are you sure you want to send " + txtAmount.getText().toString() + " PHM to " + receiverAddress + "?")
                                                    .positiveText("Yes")
                                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                        @Override
                                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                            dialog.dismiss();
                                                            myVib.vibrate(20);
                                                            // This marks a transfer as in progress and keeps
                                                            // the button disabled until createTransaction
                                                            // reports back.
                                                            sending = true;
                                                            btnSend.setClickable(false);
                                                            btnSend.setText("SENDING...");
                                                            // createTransaction receives the space-stripped
                                                            // address and the parsed amount; its listener
                                                            // reports success or failure as a Boolean.
                                                            DatabaseManager.getInstance(RewardActivity.this).createTransaction(receiverAddress, sendCoins, new DatabaseManager.DatabaseResultListener() {
                                                                @Override
                                                                public void onResult(Boolean status) {
                                                                    if (status) {
                                                                        // Resets the button only while the transfer is still
                                                                        // marked as in progress.
                                                                        if (sending) {
                                                                            sending = false;
                                                                            btnSend.setClickable(true);
                                                                            btnSend.setText("SEND");
                                                                        }
                                                                        // Sets the shared alreadyClaimed value on the
                                                                        // DatabaseManager singleton to 1 after a successful
                                                                        // transfer.
                                                                        DatabaseManager.getInstance(RewardActivity.this).alreadyClaimed = 1;

                                                                        new MaterialDialog.Builder(RewardActivity.this)
                                                                                .title("Congratulations!")
                                                                                .content("You have successfully sent " + sendCoins + " to " + receiverAddress + "\nWe will contact you on your email address you used to register in the app to redeem your price!")
                                                                                .positiveText("Done")
                                                                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                                                    @Override
                                                                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                                                        dialog.dismiss();
                                                                                        // Closing the success dialog also closes this
                                                                                        // activity.
                                                                                        finish();
                                                                                    }
                                                                                })
                                                                                .show();
                                                                    } else {
                                                                        // On failure the flag is cleared and the button
                                                                        // re-enabled, so the user can retry with the same
                                                                        // inputs.
                                                                        sending = false;
                                                                        btnSend.setClickable(true);
                                                                        btnSend.setText("SEND");
                                                                        Toast.makeText(RewardActivity.this, "Transaction failed, please try again", Toast.LENGTH_LONG).show();
                                                                    }
                                                                }
                                                            });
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
                                            // These run right after the dialog is shown, not after
                                            // the user answers, so the button is usable while the
                                            // dialog is open; the positive handler disables it
                                            // again.
                                            btnSend.setClickable(true);
                                            btnSend.setText("SEND");
                                        }
                                    } else {
                                        Toast.makeText(RewardActivity.this, "Enter Receiver's Wallet Address, and the amount of tokens you wish to send", Toast.LENGTH_LONG).show();
                                        btnSend.setClickable(true);
                                        btnSend.setText("SEND");
                                    }
                                } else {
                                    // Shown only when checkUserExist reports false; this branch is
                                    // decided before the empty-input check.
                                    Toast.makeText(RewardActivity.this, "Jaldazo address doesn't exist\nPlease check the address and try again!", Toast.LENGTH_SHORT).show();
                                    btnSend.setClickable(true);
                                    btnSend.setText("SEND");
                                }
                            }
                        });
                    }
                } else {
                    // The offline dialog only informs the user; its handlers just dismiss it and
                    // nothing is retried.
                    new MaterialDialog.Builder(RewardActivity.this)
                            .title("No Internet Connection!")
                            .content("Jaldazo requires internet to send PHM tokens.\nReconnect your device to the internet and try again.")
                            .positiveText("Yes")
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
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    /**
     * Looks only at the active network; null means there is no network, and a network that is
     * still connecting counts as unavailable.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs every time the activity becomes visible, so coming back to it overwrites whatever the
     * user typed with the stored rewardsAddress and 1000.00.
     */
    @Override
    protected void onStart() {
        super.onStart();
        txtReceiver.setText(DatabaseManager.getInstance(RewardActivity.this).rewardsAddress);
        txtAmount.setText("1000.00");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Restricts the amount field to decimal input. The pattern is tested against the text that
     * would result from the edit.
     */
    public class DecimalDigitsInputFilter implements InputFilter {
        /**
         * Compiled once in the constructor and reused for every edit the filter sees.
         */
        Pattern mPattern;

        public DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {
            // With (10, 2) the pattern becomes "[0-9]{0,10}+((\.[0-9]{0,2})?)||(\.)?", so
            // "1234567890" takes no eleventh digit and "12.34" no third decimal. A lone "." still
            // matches, which is why parsing catches NumberFormatException.
            mPattern = Pattern.compile("[0-9]{0," + digitsBeforeZero + "}+((\\.[0-9]{0," + digitsAfterZero + "})?)||(\\.)?");
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Builds the text as it would be after the edit: the kept prefix, the inserted
            // characters, then the kept suffix. Inserting "9" at the start of "12" tests "912",
            // and inserting "." after "1" in "12345" tests "1.2345", which is rejected for its
            // four decimals.
            Matcher matcher = mPattern.matcher(dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length()));
            // Returning "" drops the inserted characters, and returning null keeps them. A
            // backspace replaces its range with "" in either case, so deleting still works when
            // the resulting text does not match.
            if (!matcher.matches())
                return "";
            return null;
        }

    }

    /**
     * Checks only the camera permission. If it is missing, starts the system request and returns
     * false, so true means the camera can be used right now. The user's answer arrives later
     * through onRequestPermissionsResult with REQUEST_ID_MULTIPLE_PERMISSIONS.
     */
    private  boolean checkAndRequestPermissions() {

        int cameraPermissions = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        List<String> listPermissionsNeeded = new ArrayList<>();

        if (cameraPermissions != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
