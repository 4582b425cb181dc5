/*
 * Runs the screen for sending tokens from the signed-in account to another address, with the
 * address typed, pasted or scanned from a QR code. A send tap goes through a network check,
 * address cleanup and an async existence check, then amount checks and a confirmation dialog, and
 * finally an async createTransaction whose callback reports the result and closes the screen on
 * success. The qron flag, which records whether the QR reader is showing, is shared by the scan,
 * cancel, back and QR-read handlers. The lifecycle methods pair camera start and stop with resume
 * and pause, and receiver registration with start and stop.
 */
package com.jaldazo.activity;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.firebase.auth.FirebaseAuth;
import com.jaldazo.R;
import com.jaldazo.Utils;
import com.jaldazo.manager.DatabaseManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.cachapa.expandablelayout.ExpandableLayout;

/**
 * Implementing the reader listener lets the QR view deliver decoded text straight to onQRCodeRead.
 */
public class SendActivity extends AuthenticatedActivity implements QRCodeReaderView.OnQRCodeReadListener {


    /**
     * Receiver address input, filled by typing, by the paste handler or by a QR read.
     */
    private EditText txtReceiver;
    private ImageView imgOnlineStatus;
    /**
     * txtAddress shows the signed-in user's own address, and the send flow compares the receiver
     * against it to block self-sends.
     */
    private TextView txtAddress, txtPaste, txtCancel, txtCoins;
    private ExpandableLayout expandableLayout;
    private View accountBalanceLayout;
    private Vibrator myVib;
    private EditText txtAmount;
    private Button btnSend;
    private TextView btnScan;
    private QRCodeReaderView qrCodeReaderView;
    private TextView txtMinersOnline, txtTotalMined;
    private ImageView btnSettings;


    private FirebaseAuth mAuth;


    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;


    private NotificationManager mNotificationManager;

    Bitmap bitmap;

    long backpressedTime = 100;
    /**
     * Parsed amount set in the send flow, later read by the confirm handler, the transaction call
     * and the success message.
     */
    private double sendCoins;
    /**
     * Receiver text after lowercasing and space removal, kept in a field because the nested async
     * callbacks read it.
     */
    private String receiverAddress;
    private int minedCoins;
    private int tran;
    private String transactionNumber;
    private String txtReceiverCoins;
    /**
     * Set true just before createTransaction and cleared in its callback, so the success branch
     * resets the button only once.
     */
    private Boolean sending = false;

    /**
     * True while the QR reader is visible; cancel and back then close the reader rather than the
     * screen.
     */
    private Boolean qron = false;

    private static final int TIME_TO_WAIT = 10000;     //ten seconds
    public static Handler myHandler = new Handler();

    private Drawable wifion, wifioff;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send);


        qrCodeReaderView = findViewById(R.id.qrdecoderview);
        qrCodeReaderView.setOnQRCodeReadListener(this);

// Use this function to enable/disable decoding
        qrCodeReaderView.setQRDecodingEnabled(true);

// Use this function to change the autofocus interval
        qrCodeReaderView.setAutofocusInterval(2000L);

// Use this function to set back camera preview
        qrCodeReaderView.setBackCamera();

        // The reader starts hidden and is shown only from the scan handler once camera permission
        // is held.
        qrCodeReaderView.setVisibility(View.GONE);


        mAuth = FirebaseAuth.getInstance();

        txtReceiver = findViewById(R.id.txtReceiver);
        imgOnlineStatus = findViewById(R.id.imgOnlineStatus);
        txtAddress = findViewById(R.id.txtAddress);
        txtPaste = findViewById(R.id.txtPaste);
        txtCancel = findViewById(R.id.txtCancel);
        txtCoins = findViewById(R.id.txtCoins);
        expandableLayout = findViewById(R.id.expandable_layout);
        btnSettings = findViewById(R.id.btnSettings);

        btnSettings.setVisibility(View.GONE);

        txtReceiver = findViewById(R.id.txtReceiver);
        txtAddress = findViewById(R.id.txtAddress);
        txtPaste = findViewById(R.id.txtPaste);
        txtCancel = findViewById(R.id.txtCancel);
        txtCoins = findViewById(R.id.txtCoins);
        expandableLayout = findViewById(R.id.expandable_layout);
        expandableLayout.expand();
        accountBalanceLayout = findViewById(R.id.accountBalanceLayout);



        myVib = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        btnSend = findViewById(R.id.btnSend);
        txtAmount = findViewById(R.id.txtAmount);
        btnScan = findViewById(R.id.btnScan);

        // Limits the amount field to at most 10 integer digits and 2 decimals as the user types.
        txtAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(10, 2)});

        // Online and offline icons loaded once here and swapped by setNetworkStatus.
        wifion = getResources().getDrawable( R.drawable.online_circle);
        wifioff = getResources().getDrawable( R.drawable.offline_circle);

        findViewById(R.id.imgAccountArrow).setVisibility(View.GONE);

        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // When permission is missing, this tap only raises the system prompt and the
                // reader stays hidden, so the user has to tap again after granting.
                if(checkAndRequestPermissions()) {
                    qrCodeReaderView.setVisibility(View.VISIBLE);
                    qron = true;
                }
                myVib.vibrate(20);
                return;
            }

        });


        // Cancel first closes an open QR reader and only finishes the activity when no reader is
        // showing.
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (qron) {
                    qrCodeReaderView.setVisibility(View.GONE);
                    qron = false;
                } else {
                    finish();
                }
                myVib.vibrate(20);
                return;
            }

        });

        // Copies the first clip item into the receiver field when the clipboard holds plain text.
        txtPaste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                myVib.vibrate(20);

                // An empty clipboard and non-text clips both fall into empty branches, so the
                // field is left unchanged.
                if (!(clipboard.hasPrimaryClip())) {

                } else if (!(clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))) {

                } else {
                    ClipData paste = clipboard.getPrimaryClip();
                    ClipData.Item item = paste.getItemAt(0);
                    String txtPaste = item.getText().toString();
                    txtReceiver.setText(txtPaste);
                }
            }
        });




        // Send flow: network check, address cleanup, async user lookup, field and amount checks, a
        // confirmation dialog, then the async transaction.
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // vibrate
                myVib.vibrate(20);

                // check network

                if (!isNetworkAvailable()) {

                    // When offline, nothing is sent and the button is never disabled, so the user
                    // can retry once connected.
                    new MaterialDialog.Builder(SendActivity.this)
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
                } else {

                    // send money process..

                    // remove space in email address
                    receiverAddress = txtReceiver.getText().toString();
                    receiverAddress = receiverAddress.toLowerCase();
                    if (receiverAddress.contains(" ")){
                        receiverAddress = receiverAddress.replace(" ","");
                    }


                    // The button is disabled before the async lookup to stop repeat taps, and
                    // every branch of the callback below restores it.
                    btnSend.setClickable(false);
                    btnSend.setText("SENDING...");

                // check user exist

                    DatabaseManager.getInstance(SendActivity.this).checkUserExist(receiverAddress, new DatabaseManager.DatabaseResultListener() {
                        // The lookup reports true only when the receiver address exists; false
                        // skips all amount checks and shows the not-found toast.
                        @Override
                        public void onResult(Boolean result) {

                            if( result) {

                                // Both fields must be non-empty before parsing; otherwise the user
                                // is asked to fill them in.
                                if (
                                        !TextUtils.isEmpty(receiverAddress) &&
                                                !TextUtils.isEmpty(txtAmount.getText().toString())) {

                                    // The input filter has already limited the text to digits and
                                    // at most one dot, so the only parse failure left is a lone
                                    // ".".
                                    try {
                                        sendCoins = Double.parseDouble(txtAmount.getText().toString());
                                    } catch (NumberFormatException e) {
                                        // a lone "." is not a number; treat it as below the minimum
                                        sendCoins = 0;
                                    }

                                    // The receiver is compared with the user's own shown address
                                    // to block sending to oneself.
                                    if (txtAddress.getText().toString().equals(receiverAddress)) {
                                        Toast.makeText(SendActivity.this, "You cannot send yourself Jaldazo", Toast.LENGTH_LONG).show();
                                        btnSend.setClickable(true);
                                        btnSend.setText("SEND");
                                    } else if (sendCoins == 0) {

                                        // Any value that parses to zero lands here, such as "0",
                                        // "0.00" or a lone "."; the filter allows no negatives and
                                        // no more than 2 decimals, so every other amount is at
                                        // least 0.01.
                                        Toast.makeText(SendActivity.this, "Mininum amount 0.01", Toast.LENGTH_LONG).show();
                                        btnSend.setClickable(true);
                                        btnSend.setText("SEND");
                                        // alert mininum of 0.01 coins
                                    } else if (sendCoins > DatabaseManager.getInstance(SendActivity.this).totalCoins) {

                                        // Formats the balance with two decimals for the message,
                                        // e.g. 7.5 becomes "7.50" and 0 becomes "0.00".
                                        DecimalFormat df = new DecimalFormat("#0.00");

                                        String coins = df.format(DatabaseManager.getInstance(SendActivity.this).totalCoins);

                                        Toast.makeText(SendActivity.this, "Maximum amount exceeded.\nOnly " + coins + " tokens available.", Toast.LENGTH_LONG).show();
                                        btnSend.setClickable(true);
                                        btnSend.setText("SEND");
                                    } else {

                                        // Only amounts that pass every check reach this
                                        // confirmation, which names the amount as typed and the
                                        // cleaned receiver.
                                        new MaterialDialog.Builder(SendActivity.this)
                                                .title("Warning!")
                                                .content("Transactions are irreversible, are you sure you want to send " + txtAmount.getText().toString() + " PHM to " + receiverAddress + "?")
                                                .positiveText("Yes")
                                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                    @Override
                                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                        dialog.dismiss();
                                                        myVib.vibrate(20);
                                                        // Set before the async call, with the button disabled
                                                        // until the callback resets it.
                                                        sending = true;
                                                        btnSend.setClickable(false);
                                                        btnSend.setText("SENDING...");

                                                        // The transaction uses the fields set above, and its
                                                        // callback runs later, after this dialog is
                                                        // dismissed.
                                                        DatabaseManager.getInstance(SendActivity.this).createTransaction(receiverAddress, sendCoins, new DatabaseManager.DatabaseResultListener() {
                                                            @Override
                                                            public void onResult(Boolean result) {
                                                                // On a false result the screen stays open.
                                                                if (result) {
                                                                    // Resets the button only if it is still marked as
                                                                    // sending, then shows the completion dialog.
                                                                    if (sending) {
                                                                        sending = false;
                                                                        btnSend.setClickable(true);
                                                                        btnSend.setText("SEND");
                                                                    }

                                                                    // sendCoins is a double, so the message shows e.g.
                                                                    // "5.0" for an input of "5"; Done finishes the
                                                                    // activity.
                                                                    new MaterialDialog.Builder(SendActivity.this)
                                                                            .title("Transaction Completed")
                                                                            .content("You have successfully sent " + sendCoins + " to " + receiverAddress)
                                                                            .positiveText("Done")
                                                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                                                @Override
                                                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                                                    dialog.dismiss();
                                                                                    finish();
                                                                                }
                                                                            })
                                                                            .show();
                                                                } else {
                                                                    // On failure the flag and button are reset so the
                                                                    // user can try again from the same screen.
                                                                    sending = false;
                                                                    btnSend.setClickable(true);
                                                                    btnSend.setText("SEND");
                                                                    Toast.makeText(SendActivity.this, "Transaction failed, please try again", Toast.LENGTH_LONG).show();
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
                                        // show() does not block, so the button is enabled again at
                                        // once while the dialog is open, and the Yes handler
                                        // disables it again.
                                        btnSend.setClickable(true);
                                        btnSend.setText("SEND");
                                    }
                                } else {
                                    // Reached after a successful lookup when the receiver or the
                                    // amount field is empty.
                                    Toast.makeText(SendActivity.this, "Enter Receiver's Wallet Address, and the amount of tokens you wish to send", Toast.LENGTH_LONG).show();
                                    btnSend.setClickable(true);
                                    btnSend.setText("SEND");
                                }
                            } else {
                                // An unknown address, or a failed lookup, only shows a toast and
                                // re-enables the button.
                                Toast.makeText(SendActivity.this, "Jaldazo address doesn't exist\nPlease check the address and try again!", Toast.LENGTH_SHORT).show();
                                btnSend.setClickable(true);
                                btnSend.setText("SEND");


                            }
                        }
                    });
                }
            }
        });

        populateAccountView();

    }


    /**
     * Fills the own-address label once from DatabaseManager and then draws the balance.
     */
    private void populateAccountView() {
        txtAddress.setText(DatabaseManager.getInstance(this).userEmail);
        updateAccountView();
    }

    /**
     * Redrawn from DatabaseManager.totalCoins on resume and on each userDataChanged broadcast, so
     * the shown balance follows the stored one.
     */
    private void updateAccountView() {
        txtCoins.setText(Utils.getCoinsPHMString(DatabaseManager.getInstance(this).totalCoins));
    }



    @Override
    public void onBackPressed() {

        // Back closes an open QR reader first, the same as the cancel text.
        if (qron) {
            qrCodeReaderView.setVisibility(View.GONE);
            qron = false;
        } else {
            finish();
            super.onBackPressed();
        }


    }


    /**
     * Returns true only when an active network exists and reports itself connected; with no active
     * network the null check returns false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    // QR READ


    @Override
    public void onQRCodeRead(String text, PointF[] points) {

        // The decoded text goes straight into the receiver field; the reader is then closed and
        // focus moves to the amount.
        txtReceiver.setText(text);

        qrCodeReaderView.setVisibility(View.GONE);
        qron = false;
        txtAmount.requestFocus();

    }


    /**
     * Input filter that accepts an edit only if the resulting text still matches the amount
     * pattern.
     */
    public class DecimalDigitsInputFilter implements InputFilter {

        Pattern mPattern;

        public DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {
            // The match runs on the text the edit would leave, so with (10, 2) it may have 10
            // integer digits and 2 decimals. "(\.)?" lets a lone "." through, which is why parsing
            // catches NumberFormatException.
            mPattern = Pattern.compile("[0-9]{0," + digitsBeforeZero + "}+((\\.[0-9]{0," + digitsAfterZero + "})?)||(\\.)?");
        }

        /**
         * Returning null keeps the edit, and returning "" drops the typed text: with "12.3"
         * showing, typing "4" gives "12.34" and is kept, while a further "5" would give "12.345",
         * which fails and is dropped. Deleting all text gives "", which matches.
         */
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // Matches the current text with the edit applied, so the key being typed is checked.
            Matcher matcher = mPattern.matcher(dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length()));
            if (!matcher.matches()) {
                return "";
            } else {
                return null;
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The camera runs while the screen is in the foreground, even when the reader view is
        // hidden, and onPause stops it.
        qrCodeReaderView.startCamera();



        //refreshes the displayed balance
        updateAccountView();
    }



    /**
     * Refreshes the balance each time a local "userDataChanged" broadcast arrives while the screen
     * is started.
     */
    BroadcastReceiver curSupplyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {


            updateAccountView();
        }
    };

    //network status check

    @Override
    protected void onStart() {
        super.onStart();
        // Both receivers are registered here and unregistered in onStop, so they act only while
        // the screen is visible; the two sets must stay matched.
        LocalBroadcastManager.getInstance(this).registerReceiver(curSupplyReceiver,
                new IntentFilter("userDataChanged"));
        registerReceiver(networkStatusReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(curSupplyReceiver);
        unregisterReceiver(networkStatusReceiver);
    }


    /**
     * Returns true only if camera permission is already granted; otherwise it starts the request
     * and returns false.
     */
    private boolean checkAndRequestPermissions() {
        int permissionCAMERA = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (permissionCAMERA != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }
    @Override
    protected void onPause() {
        // Pairs with startCamera in onResume, so the camera is released whenever the screen leaves
        // the foreground.
        super.onPause();
        // Stop camera on pause
        qrCodeReaderView.stopCamera();
    }


    /**
     * Updates the online icon on each system connectivity change while the screen is started.
     */
    BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            setNetworkStatus();
        }
    };
    /**
     * Shows the online icon when isNetworkAvailable is true and the offline icon otherwise.
     */
    private void setNetworkStatus() {
        if (isNetworkAvailable())
            imgOnlineStatus.setImageDrawable(wifion);
        else
            imgOnlineStatus.setImageDrawable(wifioff);
    }

}
