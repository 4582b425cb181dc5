/*
 * Before each test, the singleton fields and the mining flags are cleared, so every subclass
 * starts from the same state. The helpers seed and read the database, sign in, launch the main
 * screen, switch connectivity, and inspect dialogs, toasts and started activities. Each helper
 * that triggers asynchronous work ends with idle(), so callbacks posted to the main looper have
 * run before the test asserts.
 */
package com.jaldazo;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.jaldazo.activity.MainActivity;
import com.jaldazo.manager.DatabaseManager;
import com.jaldazo.service.MinerService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Shared set-up: a fresh database, no signed-in user and no mining, as when the app starts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String EMAIL = "alice@example.com";
    protected static final String OTHER = "bob@example.com";

    protected Application app;

    /**
     * Runs before every test in each subclass, so state left in the static fields by one test
     * cannot leak into the next.
     */
    @Before
    public void resetStatics() throws Exception {
        app = RuntimeEnvironment.getApplication();
        setStatic(DatabaseManager.class, "instance", null);
        setStatic(FirebaseDatabase.class, "instance", null);
        setStatic(FirebaseAuth.class, "instance", null);
        MinerService.isMining = false;
        MinerService.wasMiningWhenDisconnected = false;
    }

    /**
     * Field.set with a null receiver works only for static fields. A wrong name throws
     * NoSuchFieldException and fails the test.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static DatabaseReference ref(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    /**
     * The listener can only write through a captured final array. If the callback has not run when
     * idle() returns, or onCancelled fires instead, the result is null, the same as for a missing
     * path.
     */
    protected static Object read(String path) {
        final Object[] value = new Object[1];
        ref(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }

    /**
     * The record is keyed by Utils.MD5 of the email, and the same value fills its address field,
     * so a test can rebuild the path from the email alone.
     */
    protected static void putUser(String email, double coins) {
        Map<String, Object> user = new HashMap<>();
        user.put("name", "Name");
        user.put("email", email);
        user.put("coins", coins);
        user.put("address", Utils.MD5(email));
        user.put("transaction", 0);
        ref("users/" + Utils.MD5(email)).setValue(user);
    }

    /** A signed-in user with a record in the database. */
    protected void signIn(double coins) {
        // The record is written before signing in, so it already exists when anything reacts to
        // the new user.
        putUser(EMAIL, coins);
        FirebaseAuth.getInstance().signIn(EMAIL, "Alice");
    }

    protected ActivityController<MainActivity> startMain(double coins) {
        signIn(coins);
        // setup() drives the activity through create, start and resume, and idle() then lets
        // posted work run.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main;
    }

    protected void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        // Null active network info makes the device read as offline. The broadcast then tells
        // registered receivers to check again.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    protected static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    protected static String dialogTitle() {
        MaterialDialog dialog = dialog();
        // A dismissed dialog counts as no dialog, so a test can check that nothing is on screen
        // after pressing a button.
        return dialog == null || !dialog.isShowing() ? null : dialog.getTitleView().getText().toString();
    }

    protected static void press(DialogAction action) {
        dialog().getActionButton(action).performClick();
        idle();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so a second call reports the activity
     * started after it, or null.
     */
    protected static Class<?> started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : classOf(intent);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // An unknown class name fails the test here instead of surfacing as a checked
            // exception.
            throw new AssertionError(e);
        }
    }
}
