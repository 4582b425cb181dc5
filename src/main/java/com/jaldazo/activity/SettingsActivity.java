/*
 * Shows the current account's email when the screen is created and wires the sign-out button. What
 * happens after sign-out is left to the inherited auth-state listener, which is registered only
 * between onStart and onStop.
 */
package com.jaldazo.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.jaldazo.R;

/**
 * Shows the signed-in email and signs out; the sign-in watcher then returns to the splash screen.
 */
public class SettingsActivity extends AuthenticatedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // With no signed-in user, the email view keeps the text from its layout.
        if (user != null) {
            ((TextView) findViewById(R.id.txtEmail)).setText(user.getEmail());
        }
        findViewById(R.id.btnSignOut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseAuth.getInstance().signOut();
            }
        });
    }
}
