/*
 * Replacement for the Firebase Realtime Database (stubs/): a path into the in-memory tree that
 * FirebaseDatabase holds.
 */
package com.google.firebase.database;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public void setValue(Object value) {
        database.write(path, value);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.deliver(path, listener, null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addValueEventListener(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeEventListener(path, listener);
    }

    /**
     * doTransaction runs once here and onComplete always reports committed, whereas Firebase may
     * rerun doTransaction and reports uncommitted when it aborts.
     */
    public void runTransaction(final Transaction.Handler handler) {
        Transaction.Result result = handler.doTransaction(new MutableData(database.read(path)));
        database.write(path, result.data.getValue());
        final DataSnapshot snapshot = new DataSnapshot(database.read(path));
        database.post(new Runnable() {
            @Override
            public void run() {
                handler.onComplete(null, true, snapshot);
            }
        });
    }
}
