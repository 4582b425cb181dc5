/*
 * Routes the app at launch based on the Firebase sign-in state. A signed-in user goes straight to
 * initAppWithUser, and otherwise the FirebaseUI sign-in flow with email and Google providers is
 * started and its outcome handled in onActivityResult. initAppWithUser hands the user to
 * DatabaseManager and, when data is still missing and a network is available, loads options and
 * then user data before choosing between the main screen and the intro screen for a new user.
 * Every path ends by finishing this activity.
 */
package com.jaldazo.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.jaldazo.R;
import com.jaldazo.Utils;
import com.jaldazo.manager.DatabaseManager;

import java.util.Arrays;
import java.util.List;

public class SplashScreenActivity extends AppCompatActivity {

    /**
     * Request code that ties the result in onActivityResult to the sign-in intent.
     */
    private static final int RC_SIGN_IN = 123;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // A non-null current user means a session already exists, so no sign-in screen is shown.
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        if (firebaseUser != null){   //SIGNED IN
            initAppWithUser(firebaseUser);
        }
        else {                        //SIGNED OUT
            // Only the email and Google providers are offered on the sign-in screen.
            List<AuthUI.IdpConfig> providers = Arrays.asList(
                    new AuthUI.IdpConfig.Builder(AuthUI.EMAIL_PROVIDER).build(),
                    new AuthUI.IdpConfig.Builder(AuthUI.GOOGLE_PROVIDER).build()
            );

            // Create and launch sign-in intent
            startActivityForResult(
                    AuthUI.getInstance()
                            .createSignInIntentBuilder()
                            .setAvailableProviders(providers)
                            .setLogo(R.drawable.logo)
                            .setTheme(R.style.AppTheme_LoginScreen)
                            .build(),
                    RC_SIGN_IN);
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

            // A success code with no current user falls through to the error dialog, not to the
            // cancel branch.
            if (resultCode == RESULT_OK && firebaseUser != null) {
                initAppWithUser(firebaseUser);
            }
            else if (resultCode == RESULT_CANCELED){
                finish();
            } else {
                // Every way out of this dialog finishes the activity: the store button, Cancel, or
                // cancelling with back, since outside touches are disabled.
                new MaterialDialog.Builder(this)
                        .title("Authentication error")
                        .content("There is an error with the authentication. Please check Play Store for update or come back later..")
                        .positiveText("Check for update")
                        .negativeText("Cancel")
                        .canceledOnTouchOutside(false)
                        .cancelable(true)
                        .cancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        })
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Opens the app's store listing with an ACTION_VIEW intent, then
                                // finishes.
                                Uri uriUrl = Uri.parse("https://play.google.com/store/apps/details?id=com.jaldazo");
                                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                                startActivity(launchBrowser);
                                finish();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                finish();
                            }
                        })
                        .show();
            }
        }
    }


    /**
     * Sets the user and marks them online before any data read, since the reads below rely on that
     * user.
     */
    private void initAppWithUser(FirebaseUser firebaseUser){
        DatabaseManager.getInstance(this).setUser(firebaseUser);
        DatabaseManager.getInstance(this).setUserOnline(true);
        // Data is fetched only when a network is available and the options or the user data are
        // not yet loaded; otherwise the main screen opens with whatever is cached.
        if ((Utils.isNetworkAvailable(this) && (!DatabaseManager.getInstance(this).isOptionsFetched || !DatabaseManager.getInstance(this).isUserFetched))){
            DatabaseManager.getInstance(this).readOptions(new DatabaseManager.DatabaseResultListener() {
                @Override
                public void onResult(Boolean result) {
                    // The user read runs whatever readOptions reports, because that result is not
                    // checked.
                    DatabaseManager.getInstance(SplashScreenActivity.this).readCurrentUserData(new DatabaseManager.DatabaseResultListener() {
                        @Override
                        public void onResult(Boolean result) {
                            if (result){
                                startActivity(new Intent(SplashScreenActivity.this, MainActivity.class));
                            }
                            else {
                                // No user data found: a user record is created and the intro
                                // screen is shown instead of the main one.
                                DatabaseManager.getInstance(SplashScreenActivity.this).addCurrentUser();
                                startActivity(new Intent(SplashScreenActivity.this, IntroActivity.class));
                            }
                            finish();
                        }
                    });
                }
            });
        }
        else {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }
}
