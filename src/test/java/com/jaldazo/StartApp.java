/*
 * Walks the app screen by screen from its launcher intent. Each pass builds the named activity and
 * runs the main looper's posted work. It answers a sign-in request if the screen made one, pages
 * through the intro, then takes the next intent that the screen started. The loop stops at the
 * first screen that starts nothing, and that screen's header fields are printed.
 */
package com.jaldazo;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here (README: mvn test -Dtest=StartApp). It plays the
 * host and the user: launches the app, signs in through the sign-in stand-in, follows each screen
 * the app opens, taps "Get Started" on the intro, and prints where it ends. Not run by mvn test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The email comes from -Demail on the command line and falls back to a placeholder
        // address.
        String email = System.getProperty("email", "you@example.com");
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.jaldazo");
        Activity screen = null;
        while (intent != null) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(getMainLooper()).idle();
            System.out.println("Screen: " + type.getSimpleName());

            ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
            if (signIn != null && AuthUI.ACTION_SIGN_IN.equals(signIn.intent.getAction())) {
                System.out.println("Signing in as " + email);
                // Robolectric also records the request as a plain start; dropping it here stops
                // the loop's last step from taking the sign-in action, which names no component,
                // as the next screen.
                shadowOf(screen).getNextStartedActivity();
                FirebaseAuth.getInstance().signIn(email, "You");
                shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_OK, null);
                shadowOf(getMainLooper()).idle();
            }
            if (type.getSimpleName().equals("IntroActivity")) {
                ViewGroup page = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
                Button button = (Button) page.getChildAt(page.getChildCount() - 1);
                while (!button.getText().toString().equals("Get Started")) button.performClick();
                button.performClick();
            }
            intent = shadowOf(screen).getNextStartedActivity();
        }
        System.out.println("Reached: " + screen.getClass().getSimpleName());
        System.out.println("Header: " + ((TextView) screen.findViewById(R.id.txtAddress)).getText()
                + ", " + ((TextView) screen.findViewById(R.id.txtCoins)).getText());
    }
}
