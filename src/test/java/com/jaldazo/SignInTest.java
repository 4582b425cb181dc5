/*
 * Follows launch routing from the splash screen. A signed-in user with a record is marked online
 * and sent to the main screen; a new user gets a record and the intro. With no network the app
 * goes straight to main, and with no user the sign-in flow starts and its result decides the next
 * step. The tests also walk the intro pages and check that signing out, from the intro or the
 * settings, clears the local user and restarts the splash.
 */
package com.jaldazo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.jaldazo.activity.IntroActivity;
import com.jaldazo.activity.MainActivity;
import com.jaldazo.activity.SettingsActivity;
import com.jaldazo.activity.SplashScreenActivity;
import com.jaldazo.manager.DatabaseManager;
import com.jaldazo.service.MinerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch and sign-in routing, onboarding, signing out from the settings. */
public class SignInTest extends AppTest {

    /**
     * Builds and resumes a new splash and lets its posted work run, so each call is a fresh
     * launch.
     */
    private SplashScreenActivity splash() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        idle();
        return splash;
    }

    @Test
    public void signedInUserWithRecordGoesOnlineAndOpensMain() {
        signIn(3);
        SplashScreenActivity splash = splash();

        assertEquals(MainActivity.class, started(splash));
        assertTrue(splash.isFinishing());
        // The status entry uses the same key as the record and holds the state and a timestamp.
        Map<?, ?> status = (Map<?, ?>) read("status/" + Utils.MD5(EMAIL));
        assertEquals("online", status.get("state"));
        assertNotNull(status.get("time"));
    }

    @Test
    public void newUserGetsARecordAndTheIntro() {
        // Signed in without putUser, so the splash finds no record and writes one from the
        // signed-in account.
        FirebaseAuth.getInstance().signIn(EMAIL, "Alice");
        SplashScreenActivity splash = splash();

        assertEquals(IntroActivity.class, started(splash));
        Map<?, ?> user = (Map<?, ?>) read("users/" + Utils.MD5(EMAIL));
        assertEquals("Alice", user.get("name"));
        assertEquals(EMAIL, user.get("email"));
        // The database returns whole numbers as Long, so the initial zeros are compared as 0L.
        assertEquals(0L, user.get("coins"));
        assertEquals(Utils.MD5(EMAIL), user.get("address"));
        assertEquals(0L, user.get("transaction"));
    }

    @Test
    public void withoutNetworkGoesStraightToMain() {
        setOnline(false);
        FirebaseAuth.getInstance().signIn(EMAIL, "Alice");
        SplashScreenActivity splash = splash();

        assertEquals(MainActivity.class, started(splash));
        // Offline, nothing is written for the user.
        assertNull(read("users/" + Utils.MD5(EMAIL)));
    }

    @Test
    public void signedOutAsksForSignInAndFollowsTheResult() {
        SplashScreenActivity canceled = splash();
        ShadowActivity.IntentForResult request = shadowOf(canceled).getNextStartedActivityForResult();
        Intent signIn = request.intent;
        assertEquals(AuthUI.ACTION_SIGN_IN, signIn.getAction());
        // The sign-in request offers the email and Google providers, with the app logo and the
        // login theme.
        assertEquals(Arrays.asList(AuthUI.EMAIL_PROVIDER, AuthUI.GOOGLE_PROVIDER), signIn.getStringArrayListExtra("providers"));
        assertEquals(R.drawable.logo, signIn.getIntExtra("logo", 0));
        assertEquals(R.style.AppTheme_LoginScreen, signIn.getIntExtra("theme", 0));
        // Cancelling sign-in finishes the splash without starting anything else.
        shadowOf(canceled).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        assertTrue(canceled.isFinishing());

        SplashScreenActivity failed = splash();
        // A result that is neither OK nor canceled, here RESULT_FIRST_USER, shows the
        // authentication error dialog. Its button opens the store page and finishes the splash.
        shadowOf(failed).receiveResult(shadowOf(failed).getNextStartedActivityForResult().intent, Activity.RESULT_FIRST_USER, null);
        assertEquals("Authentication error", dialogTitle());
        press(DialogAction.POSITIVE);
        Intent store = shadowOf(failed).getNextStartedActivity();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.jaldazo"), store.getData());
        assertTrue(failed.isFinishing());

        SplashScreenActivity signedIn = splash();
        signIn = shadowOf(signedIn).getNextStartedActivityForResult().intent;
        // The user is signed in before the OK result arrives, so the splash finds an account and
        // routes to main.
        signIn(0);
        shadowOf(signedIn).receiveResult(signIn, Activity.RESULT_OK, null);
        idle();
        assertEquals(MainActivity.class, started(signedIn));
    }

    @Test
    public void introShowsItsPagesAndGetStartedOpensMain() {
        signIn(0);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        idle();
        // The page parts are found by child position, with index 1 the title and index 3 the
        // button, so a layout change there breaks this test.
        ViewGroup page = (ViewGroup) ((ViewGroup) intro.findViewById(android.R.id.content)).getChildAt(0);
        TextView title = (TextView) page.getChildAt(1);
        Button button = (Button) page.getChildAt(3);

        List<String> titles = new ArrayList<>();
        // Four clicks pass through all five pages. On the last page the label reads Get Started,
        // and one more click opens main.
        for (int i = 0; i < 5; i++) {
            titles.add(title.getText().toString());
            if (i < 4) button.performClick();
        }
        assertEquals(Arrays.asList("Mobile Only Cryptocurrency", "Jaldazo Mobile Miner", "POW + POT",
                "Internet Connection Required", "Send + Receive Jaldazo"), titles);
        assertEquals("Get Started", button.getText().toString());
        button.performClick();
        assertEquals(MainActivity.class, started(intro));
        assertTrue(intro.isFinishing());
    }

    @Test
    public void signingOutDuringTheIntroRestartsTheSplash() {
        signIn(0);
        // The manager is given the user directly, so its uid is set before signing out.
        DatabaseManager.getInstance(app).setUser(FirebaseAuth.getInstance().getCurrentUser());
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        idle();

        FirebaseAuth.getInstance().signOut();
        idle();

        assertNull(DatabaseManager.getInstance(app).userUID);
        Intent splash = shadowOf(intro).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
        // Only the new-task and clear-task bits are compared, so any other flags on the intent are
        // ignored.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                splash.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(intro.isFinishing());
    }

    @Test
    public void signingOutInTheSettingsReturnsToTheSignIn() {
        ActivityController<MainActivity> main = startMain(5);
        main.get().findViewById(R.id.btnSettings).performClick();
        Intent settingsIntent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
        // Mining is marked active and the main screen is stopped before the settings screen opens.
        MinerService.isMining = true;
        main.pause().stop();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        idle();
        assertEquals(EMAIL, text(settings, R.id.txtEmail));
        settings.findViewById(R.id.btnSignOut).performClick();
        idle();

        // Signing out in the settings clears the stored email, starts the splash and finishes the
        // settings screen. The new splash then asks for sign-in again.
        assertNull(DatabaseManager.getInstance(app).userEmail);
        assertEquals(SplashScreenActivity.class, started(settings));
        assertTrue(settings.isFinishing());
        SplashScreenActivity splash = splash();
        Intent signIn = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(AuthUI.ACTION_SIGN_IN, signIn.getAction());

        // Signed out while mining: the next sign-in must observe the record again.
        FirebaseAuth.getInstance().signIn(EMAIL, "Alice");
        shadowOf(splash).receiveResult(signIn, Activity.RESULT_OK, null);
        idle();
        assertEquals(MainActivity.class, started(splash));
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ref("users/" + Utils.MD5(EMAIL) + "/coins").setValue(33.5);
        idle();
        assertEquals("33.50 PHM", text(again, R.id.txtCoins));
    }
}
