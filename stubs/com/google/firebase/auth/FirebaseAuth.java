/*
 * Stand-in for Firebase Authentication (stubs/), a sign-in service that is not rebuilt here. A user
 * is signed in only by signIn, which a test or the start example calls in the sign-in screen's
 * place; nothing in the app calls it. Listeners are told on the main thread, once when added and
 * again on each sign-in change.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }

    private static FirebaseAuth instance;

    private FirebaseUser currentUser;
    private final List<AuthStateListener> listeners = new ArrayList<>();

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** The stand-in's own sign-in, in place of the sign-in screen. */
    public void signIn(String email, String displayName) {
        currentUser = new FirebaseUser(email, displayName);
        for (AuthStateListener listener : new ArrayList<>(listeners)) tell(listener);
    }

    public void signOut() {
        currentUser = null;
        for (AuthStateListener listener : new ArrayList<>(listeners)) tell(listener);
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        tell(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void tell(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }
}
