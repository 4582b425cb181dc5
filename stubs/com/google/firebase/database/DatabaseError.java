/*
 * Replacement for the Firebase Realtime Database (stubs/): the in-memory tree never fails, so no
 * error is ever made.
 */
package com.google.firebase.database;

public class DatabaseError {
}
