/*
 * Drives the main screen and checks what it shows and how it reacts. The balance header follows
 * the user's record, and the info popup shows temperature colours and mining averages. Bottom
 * navigation switches fragments, and server options are read both at start and when they change.
 * Connectivity changes, the two-press exit and the storage folder check that closes the app are
 * covered too.
 */
package com.jaldazo;

import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.jaldazo.activity.MainActivity;
import com.jaldazo.fragment.MinerFragment;
import com.jaldazo.fragment.TransactionsFragment;
import com.jaldazo.fragment.WalletFragment;
import com.jaldazo.manager.SharedPrefsManager;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The header, the info popup, the navigation, server options, connectivity and leaving. */
public class MainScreenTest extends AppTest {

    /**
     * Each call clicks the info icon again, so it returns the content of the newest popup window.
     */
    private View popup(MainActivity main) {
        main.findViewById(R.id.imgInfo).performClick();
        idle();
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    /**
     * Resolves the colour resource to its ARGB value, so it can be compared with a TextView's
     * current text colour.
     */
    private int color(int id) {
        return ContextCompat.getColor(app, id);
    }

    @Test
    public void headerShowsTheAccountAndFollowsItsRecord() {
        MainActivity main = startMain(12.5).get();
        assertEquals(EMAIL, text(main, R.id.txtAddress));
        // The balance shows two decimals and a unit, so 12.5 reads as 12.50 PHM.
        assertEquals("12.50 PHM", text(main, R.id.txtCoins));

        // Changing only the coins child of the record is enough for the open header to update.
        ref("users/" + Utils.MD5(EMAIL) + "/coins").setValue(20.25);
        idle();
        assertEquals("20.25 PHM", text(main, R.id.txtCoins));

        main.findViewById(R.id.txtAddress).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(ClipboardManager.class);
        assertEquals(EMAIL, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Jaldazo wallet address copied successfully", toast());

        idleFor(1000);
        ExpandableLayout layout = main.findViewById(R.id.expandable_layout);
        View arrow = main.findViewById(R.id.imgAccountArrow);
        assertFalse(layout.isExpanded());
        // Each click toggles the layout and turns the arrow, and half a second lets the animation
        // finish. The first click expands it with the arrow at 180 degrees; the second collapses
        // it back to 0.
        main.findViewById(R.id.accountBalanceLayout).performClick();
        idleFor(500);
        assertTrue(layout.isExpanded());
        assertEquals(180f, arrow.getRotation(), 0.01);
        main.findViewById(R.id.accountBalanceLayout).performClick();
        idleFor(500);
        assertFalse(layout.isExpanded());
        assertEquals(0f, arrow.getRotation(), 0.01);
    }

    @Test
    public void infoPopupShowsTemperaturesSupplyAndAverages() {
        // Sent sticky before the screen starts, so the value is already there when the screen
        // registers for it. 452 tenths of a degree shows as 45.2 and is green.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", 452));
        MainActivity main = startMain(1).get();
        // These are set after the screen is up, so the popup must read them when it opens. 3 coins
        // in 1800000 ms (half an hour) give 6 per hour, 144 per day (6 × 24) and 1008 per week
        // (144 × 7).
        SharedPrefsManager.setCoinsMinedOnDevice(main, 3f);
        SharedPrefsManager.setTimeMinedOnDevice(main, 1800000L);

        View popup = popup(main);
        TextView battery = popup.findViewById(R.id.txtBatteryTemp);
        assertEquals("45.2\u2103", battery.getText().toString());
        assertEquals(color(R.color.green), battery.getCurrentTextColor());
        assertEquals("518.00 PHM", ((TextView) popup.findViewById(R.id.txtCirculatingSupply)).getText().toString());
        assertEquals("1", ((TextView) popup.findViewById(R.id.txtMinersOnline)).getText().toString());
        assertEquals("6.00 PHM", ((TextView) popup.findViewById(R.id.tvHourlyMined)).getText().toString());
        assertEquals("144.00 PHM", ((TextView) popup.findViewById(R.id.tvDailyMined)).getText().toString());
        assertEquals("1008.00 PHM", ((TextView) popup.findViewById(R.id.tvWeeklyMined)).getText().toString());

        // Plain broadcasts reach the open screen directly: 50.0 degrees turns the text orange and
        // 60.0 turns it red.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", 500));
        idle();
        assertEquals(color(R.color.orange), battery.getCurrentTextColor());
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", 600));
        idle();
        assertEquals(color(R.color.red), battery.getCurrentTextColor());
    }

    @Test
    public void bottomNavigationSwitchesTheScreens() {
        MainActivity main = startMain(1).get();
        BottomNavigationView navigation = main.findViewById(R.id.bottom_navigation);
        assertEquals(R.id.action_miner, navigation.getSelectedItemId());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.contentContainer) instanceof MinerFragment);

        navigation.setSelectedItemId(R.id.action_wallet);
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.contentContainer) instanceof WalletFragment);
        navigation.setSelectedItemId(R.id.action_settings);
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.contentContainer) instanceof TransactionsFragment);
        navigation.setSelectedItemId(R.id.action_miner);
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.contentContainer) instanceof MinerFragment);
    }

    @Test
    public void serverOptionsShowMaintenanceAndUpdateAlsoWhenTheyChange() {
        // Set before the screen starts, so the maintenance dialog comes from the first read of the
        // options. Accepting it finishes the screen.
        ref("options/maintenanceAndroid").setValue(true);
        MainActivity maintenance = startMain(1).get();
        assertEquals("Under Maintenance!", dialogTitle());
        press(DialogAction.POSITIVE);
        assertTrue(maintenance.isFinishing());

        ref("options/maintenanceAndroid").setValue(false);
        idle();
        // A second main screen with maintenance off shows no dialog until the version option
        // changes while it is open. Accepting the update dialog starts a view intent for the store
        // page and finishes the screen.
        MainActivity current = startMain(1).get();
        assertNull(dialogTitle());
        ref("options/versionAndroid").setValue("1.6");
        idle();
        assertEquals("New Update Available!", dialogTitle());
        press(DialogAction.POSITIVE);
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.jaldazo"),
                shadowOf(current).getNextStartedActivity().getData());
        assertTrue(current.isFinishing());
    }

    @Test
    public void connectivityIconDialogAndLeaving() {
        MainActivity main = startMain(1).get();
        ImageView status = main.findViewById(R.id.imgOnlineStatus);
        setOnline(false);
        // The drawables are compared by identity, so the screen must set exactly the ones it keeps
        // in wifioff and wifion.
        assertSame(main.wifioff, status.getDrawable());
        assertEquals("Internet Connection Lost!", dialogTitle());
        press(DialogAction.POSITIVE);
        assertEquals("Offline", ((TextView) popup(main).findViewById(R.id.txtCirculatingSupply)).getText().toString());
        setOnline(true);
        assertSame(main.wifion, status.getDrawable());

        // The first back press only shows a toast; the second one finishes the screen.
        main.onBackPressed();
        assertEquals(main.getString(R.string.exit), toast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void emulatorFolderClosesTheApp() {
        // mkdirs returns false when the folder already exists, so this assertion also needs a
        // clean external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "windows/BstSharedFolder").mkdirs());
        MainActivity main = startMain(1).get();
        assertEquals("Emulator Detected!", dialogTitle());
        press(DialogAction.POSITIVE);
        assertTrue(main.isFinishing());
    }
}
