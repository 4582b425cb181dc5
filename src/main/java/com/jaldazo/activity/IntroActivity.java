/*
 * Shows a five-page onboarding carousel and opens MainActivity when its finish button is pressed.
 * While the screen is started, a Firebase auth listener watches the sign-in state. If no user is
 * signed in, it clears the local DatabaseManager data and restarts the app at SplashScreenActivity
 * in a fresh task. The listener is built in onCreate and then added in onStart and removed in
 * onStop. That ordering relies on the Android lifecycle calling onCreate before onStart.
 */
package com.jaldazo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.cuneytayyildiz.onboarder.OnboarderActivity;
import com.cuneytayyildiz.onboarder.OnboarderPage;
import com.google.firebase.auth.FirebaseAuth;
import com.jaldazo.R;
import com.jaldazo.manager.DatabaseManager;

import java.util.Arrays;
import java.util.List;

public class IntroActivity extends OnboarderActivity {

    /**
     * Built once in onCreate; onStart and onStop pass this same instance, and that shared
     * reference is what lets removeAuthStateListener find and detach it.
     */
    private FirebaseAuth.AuthStateListener mAuthListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // Runs on every auth change, including the call Firebase makes when the listener
                // is first added, so a user who is already signed out is sent away right away.
                if (firebaseAuth.getCurrentUser() == null) {
                    // Local data for the departed user is dropped before any navigation, so
                    // nothing else reads it afterwards.
                    DatabaseManager.getInstance(IntroActivity.this).clear();
                    Intent intent = new Intent(IntroActivity.this, SplashScreenActivity.class);
                    // NEW_TASK with CLEAR_TASK makes the splash screen the root of a new task,
                    // discarding whatever activities the old task held.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // finishAffinity closes this activity and those beneath it with the same
                    // affinity, so Back cannot return to the onboarding pages.
                    finishAffinity();
                    startActivity(intent);
                }
            }
        };

        // All five pages share the same background, text colours and centred multiline
        // description; only title, text and image differ from page to page.
        OnboarderPage onboarderPage1 = new OnboarderPage.Builder()
                .title("Mobile Only Cryptocurrency")
                .description("Jaldazo is a decentralized cryptocurrency, that operates on mobile devices only, empowered by custom blockchain technology.\n\n***This is a beta release on a test network. All tokens mined will be burned once the main network is implemented. Use for testing purposes only.***\nVersion 1.5")
                .imageResourceId(R.drawable.whitelogo)
                .backgroundColor(R.color.colorPrimary)
                .titleColor(R.color.white)
                .descriptionColor(R.color.white)
                .multilineDescriptionCentered(true)
                .build();
        OnboarderPage onboarderPage2 = new OnboarderPage.Builder()
                .title("Jaldazo Mobile Miner")
                .description("The app comes with a built in miner, completely configured and ready to mine with a click of a button Jaldazo tokens.\n\nSimply press 'Start Mining'.")
                .imageResourceId(R.drawable.minerpic)
                .backgroundColor(R.color.colorPrimary)
                .titleColor(R.color.white)
                .descriptionColor(R.color.white)
                .multilineDescriptionCentered(true)
                .build();
        OnboarderPage onboarderPage3 = new OnboarderPage.Builder()
                .title("POW + POT")
                .description("Earning Jaldazo can be done though mining, by verifying transactions (Proof of work - POW) on the blockchain as well as time spent on the network (Proof of time - POT) with the miner activated.\n\nThe app works in the background, giving the freedom to continue using your mobile device.")
                .imageResourceId(R.drawable.powpot)
                .backgroundColor(R.color.colorPrimary)
                .titleColor(R.color.white)
                .descriptionColor(R.color.white)
                .multilineDescriptionCentered(true)
                .build();
        OnboarderPage onboarderPage4 = new OnboarderPage.Builder()
                .title("Internet Connection Required")
                .description("Jaldazo requires your device to be connected to the internet to be part of the network to mine, send and receive PHM tokens.\n\nThe app includes a connection monitoring icon, indicating when your device is connected to the network.")
                .imageResourceId(R.drawable.wifi)
                .backgroundColor(R.color.colorPrimary)
                .titleColor(R.color.white)
                .descriptionColor(R.color.white)
                .multilineDescriptionCentered(true)
                .build();
        OnboarderPage onboarderPage5 = new OnboarderPage.Builder()
                .title("Send + Receive Jaldazo")
                .description("Send and receive Jaldazo tokens in a fast and secure Peer-to-Peer network, between Android and iOS.\n\nScan a QR code or type the email address of the receiver, enter the amount you wish to send and hit 'Send'.\n\nTap on your email address to copy it, and you can share it with anyone who wishes to send you PHM.")
                .imageResourceId(R.drawable.sendreceive)
                .backgroundColor(R.color.colorPrimary)
                .titleColor(R.color.white)
                .descriptionColor(R.color.white)
                .multilineDescriptionCentered(true)
                .build();
        // The list order is the order in which the pages are swiped through.
        List<OnboarderPage> pages = Arrays.asList(onboarderPage1, onboarderPage2, onboarderPage3, onboarderPage4, onboarderPage5);
        // Label for the button that triggers onFinishButtonPressed.
        setFinishButtonTitle("Get Started");
        initOnboardingPages(pages);
    }

    /**
     * finish() removes the onboarding screen from the back stack, so Back from MainActivity does
     * not show it again.
     */
    @Override
    public void onFinishButtonPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        FirebaseAuth.getInstance().addAuthStateListener(mAuthListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with onStart so the listener only reacts while this screen is started and is not
        // left attached after it stops.
        FirebaseAuth.getInstance().removeAuthStateListener(mAuthListener);
    }
}
