package com.jaldazo;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.BottomNavigationView;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jaldazo.activity.MainActivity;
import com.jaldazo.activity.RewardActivity;
import com.jaldazo.activity.SendActivity;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The wallet, the transactions list and sending, with the send checks. */
public class WalletTest extends AppTest {

    @Before
    public void addReceiver() {
        // The receiver must exist as a user for a send to pass the address check; the "doesn't
        // exist" case below uses an email that was never added.
        putUser(OTHER, 0);
    }

    /**
     * Selecting the tab and idling lets the fragment attach and its data arrive, so the returned
     * view is the one in contentContainer.
     */
    private View show(MainActivity main, int item) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(item);
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.contentContainer).getView();
    }

    private SendActivity startSend(MainActivity main) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        main.findViewById(R.id.txtSend).performClick();
        // Robolectric does not launch a started intent by itself, so the intent that main recorded
        // is built into the activity here.
        SendActivity send = Robolectric.buildActivity(SendActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        return send;
    }

    private String clipboard() {
        // Reads the text of the clip's first item; this throws if nothing has been copied.
        return ((ClipboardManager) app.getSystemService(ClipboardManager.class)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Builds a transaction entry in the stored shape; address is the MD5 of the receiver's email,
     * the same hash that keys users/ paths.
     */
    private static Map<String, Object> transaction(String type, double amount, String sender, String receiver, String date) {
        Map<String, Object> transaction = new HashMap<>();
        transaction.put("type", type);
        transaction.put("amount", amount);
        transaction.put("senderEmail", sender);
        transaction.put("receiverEmail", receiver);
        transaction.put("address", Utils.MD5(receiver));
        transaction.put("date", date);
        return transaction;
    }

    @Test
    public void walletShowsTheAddressAndItsQrCode() throws Exception {
        // The argument is the starting balance, as the 12.5 that shows as "12.50 PHM" further down
        // makes clear.
        MainActivity main = startMain(1).get();
        View wallet = show(main, R.id.action_wallet);
        TextView address = wallet.findViewById(R.id.txtWallet);
        assertEquals(EMAIL, address.getText().toString());

        // Reads the drawn QR bitmap back into pixels and decodes it with zxing, so the check
        // covers the encoded content and not just that an image exists.
        Bitmap qr = ((BitmapDrawable) ((ImageView) wallet.findViewById(R.id.picQR)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        assertEquals(EMAIL, new QRCodeReader().decode(image).getText());

        address.performClick();
        assertEquals(EMAIL, clipboard());
        assertEquals("Jaldazo address copied successfully", toast());
        wallet.findViewById(R.id.btnSend).performClick();
        assertEquals(SendActivity.class, started(main));
    }

    @Test
    public void transactionsAreListedNewestFirstAndRefreshed() {
        TimeZone zone = TimeZone.getDefault();
        // Tokyo has a fixed +9 offset, which makes the local times shown predictable; the previous
        // zone is restored in finally so that later tests are unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            MainActivity main = startMain(10).get();
            View screen = show(main, R.id.action_settings);
            ListView list = screen.findViewById(R.id.lvTransactions);
            assertEquals(View.VISIBLE, screen.findViewById(R.id.txtTransactionsEmptyView).getVisibility());

            // The first entry's date is not in the app's pattern, so the newest-first list puts
            // the Jan 3 send at 0, the Jan 2 receipt at 1, and this entry last, shown as its raw
            // text.
            List<Map<String, Object>> transactions = Arrays.asList(
                    transaction("received", 1.0, OTHER, EMAIL, "02/01/2024"),
                    transaction("received", 2.5, OTHER, EMAIL, "2024-01-02 03:04:05 +0000"),
                    transaction("sent", 5.0, EMAIL, OTHER, "2024-01-03 20:00:00 +0000"));
            // The list is stored under keys 0 to 2 and read back as a list; the idle delivers it
            // to the screen's value listener.
            ref("users/" + Utils.MD5(EMAIL) + "/transactions").setValue(transactions);
            idle();
            assertEquals(View.GONE, screen.findViewById(R.id.txtTransactionsEmptyView).getVisibility());
            assertEquals(3, list.getAdapter().getCount());
            assertEquals("02/01/2024", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.textView2)).getText().toString());

            View sent = list.getAdapter().getView(0, null, list);
            assertEquals("Amount sent: 5.0", ((TextView) sent.findViewById(R.id.item)).getText().toString());
            // getCreatedFromResId shows which drawable resource the icon was inflated from.
            assertEquals(R.drawable.arrowout, shadowOf(((ImageView) sent.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
            assertEquals(OTHER, ((TextView) sent.findViewById(R.id.textView1)).getText().toString());
            // 20:00 UTC plus Tokyo's nine hours rolls over to 05:00 on the next day.
            assertEquals("2024-01-04 05:00:00", ((TextView) sent.findViewById(R.id.textView2)).getText().toString());
            View received = list.getAdapter().getView(1, null, list);
            assertEquals("Amount received: 2.5", ((TextView) received.findViewById(R.id.item)).getText().toString());
            assertEquals(R.drawable.arrowin, shadowOf(((ImageView) received.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
            assertEquals(OTHER, ((TextView) received.findViewById(R.id.textView1)).getText().toString());

            sent.performClick();
            // Clicking a sent entry copies its counterpart's address, here the receiver.
            assertEquals(OTHER, clipboard());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void sendFillsTheReceiverAndWritesTheTransaction() {
        ActivityController<MainActivity> main = startMain(12.5);
        SendActivity send = startSend(main.get());
        // Main is paused and stopped, as it is on a device once Send covers it.
        main.pause().stop();
        assertEquals(EMAIL, text(send, R.id.txtAddress));
        assertEquals("12.50 PHM", text(send, R.id.txtCoins));
        assertTrue(((ExpandableLayout) send.findViewById(R.id.expandable_layout)).isExpanded());
        EditText receiver = send.findViewById(R.id.txtReceiver);
        EditText amount = send.findViewById(R.id.txtAmount);

        ((ClipboardManager) app.getSystemService(ClipboardManager.class)).setPrimaryClip(ClipData.newPlainText("address", "carol@example.com"));
        send.findViewById(R.id.txtPaste).performClick();
        assertEquals("carol@example.com", receiver.getText().toString());

        // The permission is granted before scanning, and onQRCodeRead is then called directly as
        // if the decoder had read OTHER.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        send.findViewById(R.id.btnScan).performClick();
        send.onQRCodeRead(OTHER, null);
        assertEquals(OTHER, receiver.getText().toString());
        assertEquals(View.GONE, send.findViewById(R.id.qrdecoderview).getVisibility());
        assertTrue(amount.isFocused());

        amount.setText("5");
        // The stored balance is raised to 20.5 after the screen showed 12.50, and the result below
        // is 20.5 minus 5 = 15.5, so the send works from the balance at send time.
        ref("users/" + Utils.MD5(EMAIL) + "/coins").setValue(20.5);
        send.findViewById(R.id.btnSend).performClick();
        idle();
        // A warning dialog comes first, and the transaction is written only after its positive
        // button is pressed.
        assertEquals("Warning!", dialogTitle());
        press(DialogAction.POSITIVE);
        assertEquals("Transaction Completed", dialogTitle());
        Map<?, ?> user = (Map<?, ?>) read("users/" + Utils.MD5(EMAIL));
        assertEquals(15.5, ((Number) user.get("coins")).doubleValue(), 0.0001);
        assertEquals(1L, user.get("transaction"));
        // Entry 0 is the only one, since this user had no transactions before.
        Map<?, ?> entry = (Map<?, ?>) ((List<?>) user.get("transactions")).get(0);
        assertEquals("sent", entry.get("type"));
        assertEquals(Utils.MD5(OTHER), entry.get("address"));
        assertEquals(OTHER, entry.get("receiverEmail"));
        assertEquals(EMAIL, entry.get("senderEmail"));
        assertEquals(5.0, ((Number) entry.get("amount")).doubleValue(), 0.0001);
        // The stored date must parse with the app's UTC format.
        assertTrue(Utils.fromISO8601UTC((String) entry.get("date")) != null);
        press(DialogAction.POSITIVE);
        assertTrue(send.isFinishing());
    }

    @Test
    public void cancelAndBackCloseAnOpenScannerFirst() {
        SendActivity send = startSend(startMain(1).get());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        View scanner = send.findViewById(R.id.qrdecoderview);
        send.findViewById(R.id.btnScan).performClick();
        assertEquals(View.VISIBLE, scanner.getVisibility());
        send.findViewById(R.id.txtCancel).performClick();
        // Cancel first closes the open scanner; the next steps show that back does the same
        // without finishing the screen.
        assertEquals(View.GONE, scanner.getVisibility());
        send.findViewById(R.id.btnScan).performClick();
        send.onBackPressed();
        assertEquals(View.GONE, scanner.getVisibility());
        assertFalse(send.isFinishing());

        send.findViewById(R.id.btnScan).performClick();
        send.onQRCodeRead(OTHER, null);
        // After a read the scanner is already closed, so this cancel finishes the screen.
        send.findViewById(R.id.txtCancel).performClick();
        assertTrue(send.isFinishing());
    }

    /** The checks in the code's order, for Send and for the reward, which checks like Send. */
    @Test
    public void sendAndRewardCheckTheirInputInOrder() {
        MainActivity main = startMain(12.5).get();
        SendActivity send = startSend(main);
        main.findViewById(R.id.btnClaimReward).performClick();
        RewardActivity reward = Robolectric.buildActivity(RewardActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        for (Activity screen : Arrays.asList(send, reward)) {
            // Connectivity is checked before any input, and a failure shows a dialog rather than a
            // toast.
            setOnline(false);
            attempt(screen, OTHER, "1");
            assertEquals("No Internet Connection!", dialogTitle());
            press(DialogAction.POSITIVE);
            setOnline(true);

            assertEquals("Jaldazo address doesn't exist\nPlease check the address and try again!", attempt(screen, "nobody@example.com", "1"));
            assertEquals("Enter Receiver's Wallet Address, and the amount of tokens you wish to send", attempt(screen, OTHER, ""));
            assertEquals("You cannot send yourself Jaldazo", attempt(screen, EMAIL, "1"));
            assertEquals("Mininum amount 0.01", attempt(screen, OTHER, "0"));
            assertEquals("Mininum amount 0.01", attempt(screen, OTHER, "."));
            // 12.51 is one hundredth above the 12.50 balance.
            assertEquals("Maximum amount exceeded.\nOnly 12.50 tokens available.", attempt(screen, OTHER, "12.51"));
            // After every rejected attempt the button still reads SEND.
            assertEquals("SEND", text(screen, R.id.btnSend));
        }
        assertEquals("You cannot send yourself Jaldazo", attempt(send, " Alice@Example.com", "1"));
    }

    /**
     * Fills both fields, taps send, idles so that posted callbacks run, and returns the newest
     * toast.
     */
    private String attempt(Activity screen, String receiver, String amount) {
        ((EditText) screen.findViewById(R.id.txtReceiver)).setText(receiver);
        ((EditText) screen.findViewById(R.id.txtAmount)).setText(amount);
        screen.findViewById(R.id.btnSend).performClick();
        idle();
        return toast();
    }

    @Test
    public void amountTakesTenIntegerDigitsAndTwoDecimals() {
        MainActivity main = startMain(1).get();
        Editable sendAmount = ((EditText) startSend(main).findViewById(R.id.txtAmount)).getText();
        main.findViewById(R.id.btnClaimReward).performClick();
        RewardActivity reward = Robolectric.buildActivity(RewardActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        for (Editable amount : Arrays.asList(sendAmount, ((EditText) reward.findViewById(R.id.txtAmount)).getText())) {
            amount.clear();
            // Typing key by key passes each key through the field's filters: of 12 digits only the
            // first 10 stay, and "1.2345" stops at two decimals.
            for (char key : "123456789012".toCharArray()) amount.append(key);
            assertEquals("1234567890", amount.toString());
            amount.clear();
            for (char key : "1.2345".toCharArray()) amount.append(key);
            assertEquals("1.23", amount.toString());
            amount.clear();
            // Appending "1.2345" in one piece leaves the field empty, so input that breaks the
            // rule is rejected whole rather than cut.
            amount.append("1.2345");
            assertEquals("", amount.toString());
        }
    }
}
