/*
 * Keeps the signed-in user's wallet, transaction list, shared mining statistics and app options in
 * one process-wide object mirrored from a Firebase Realtime Database. setUser must run first,
 * because every per-user path is built from userUID, the Utils.MD5 value of the email. Reads and
 * observers copy database snapshots into the public fields and then announce the change through
 * BroadcastManager, so screens re-read the fields when the matching event arrives. Writes go
 * through setValue or runTransaction on the users, status and stats nodes, and clear drops the
 * user state on sign-out.
 */
package com.jaldazo.manager;

import android.content.Context;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ValueEventListener;
import com.jaldazo.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class DatabaseManager
{
    /**
     * Keys under the options node, read by populateOptionsFields; the REWARDS_EMAIL_KEY entry
     * fills rewardsAddress.
     */
    private static final String VERSION_KEY = "versionAndroid";
    private static final String REWARDS_EMAIL_KEY = "rewardsEmail";
    private static final String ENABLE_MINING_TIME_KEY = "enableMiningTime";
    private static final String MAINTENANCE_FLAG_KEY = "maintenanceAndroid";
    private static final String REMAINING_REWARDS_KEY = "remainingRewards";
    /**
     * Type strings as stored in the database; TransactionType carries the same strings.
     */
    private static final String RECEIVED_VALUE = "received";
    private static final String SENT_VALUE = "sent";

    /**
     * Children of the stats node; totalMined is a list of partial sums that loadStatsAndAddMined
     * adds together.
     */
    private static final String USERS_ONLINE_KEY = "usersOnline";
    private static final String TOTAL_MINED_KEY = "totalMined";

    /**
     * Fields of a user record and of each entry in its transactions list; TRANSACTION_COUNT_KEY
     * holds the running count that createTransaction increments.
     */
    private static final String TRANSACTION_COUNT_KEY = "transaction";
    private static final String AMOUNT_KEY = "amount";
    private static final String TYPE_KEY = "type";
    private static final String DATE_KEY = "date";
    private static final String ADDRESS_KEY = "address";
    private static final String RECEIVER_EMAIL_KEY = "receiverEmail";
    private static final String SENDER_EMAIL_KEY = "senderEmail";

    /**
     * Fields of a status entry written by setUserOnline.
     */
    private static final String STATE_KEY = "state";
    private static final String TIME_KEY = "time";

    private static final String NAME_KEY = "name";
    private static final String EMAIL_KEY = "email";
    private static final String COINS_KEY = "coins";

    private static final String ONLINE_VALUE = "online";
    private static final String OFFLINE_VALUE = "offline";


    private static final String STATUS_KEY = "status";
    private static final String USERS_KEY = "users";
    private static final String REWARDED_KEY = "rewarded";
    private static final String MINING_STATS_KEY = "miningStats";
    private static final String STATS_KEY = "stats";
    private static final String OPTIONS_KEY = "options";
    private static final String TRANSACTIONS_KEY = "transactions";




    /**
     * Single shared instance; context is replaced on every getInstance call and is the Context
     * later used for every broadcast.
     */
    private static DatabaseManager instance;
    private Context context;
    /**
     * Live listeners kept so each can be attached once and detached later; a null field means none
     * is attached.
     */
    private ValueEventListener userChangeListener;
    private ValueEventListener optionsEventListener;
    private ValueEventListener totalMinersListener;


    /**
     * One entry of the user's transactions list, built from the raw map Firebase returns for it;
     * the amount goes through Utils.getTwoDecimalsDouble like the other stored amounts.
     */
    public class Transaction
    {


        public String address;
        public String receiverEmail;
        public String senderEmail;
        public double amount;
        public String date;
        public TransactionType type = TransactionType.RECEIVED;

        Transaction(Map<String, Object> values)
        {
            this.address = (String) values.get(ADDRESS_KEY);
            this.receiverEmail = (String) values.get(RECEIVER_EMAIL_KEY);
            this.senderEmail = (String) values.get(SENDER_EMAIL_KEY);
            this.amount = Utils.getTwoDecimalsDouble(values.get(AMOUNT_KEY));
            this.date = (String) values.get(DATE_KEY);
            // The stored type is upper-cased for valueOf, so "received" maps to RECEIVED; any
            // other word throws IllegalArgumentException, and a missing type throws
            // NullPointerException.
            this.type = TransactionType.valueOf(((String) values.get(TYPE_KEY)).toUpperCase());
        }
    }

    /**
     * Direction of a transaction; getValue returns the lower-case string kept in the database, the
     * same one createTransaction writes.
     */
    public enum TransactionType
    {
        SENT(SENT_VALUE),
        RECEIVED(RECEIVED_VALUE);

        private String value = "";

        TransactionType(String typeName) {
            this.value = typeName;
        }

        public String getValue()
        {
            return this.value;
        }
    }

    /**
     * Mirrors of database values, filled by the read and observer callbacks below and read by
     * screens after the matching broadcast.
     */
    public String rewardsAddress;
    public double totalCoins;
    public double totalMinedCoins;
    public long transactionCount;

    public String username;
    public String userEmail;
    public String userUID;
    public ArrayList<Transaction> transactions = new ArrayList<>();

    /**
     * Options values set by populateOptionsFields; enableMiningTimestamp and remainingRewards stay
     * 0 until options are first read.
     */
    public String acceptableVersion;
    public long totalMinersOnline;
    public long enableMiningTimestamp = 0;
    public boolean isMaintenaceEnabled = false;


    public long remainingRewards = 0;

    /**
     * Tri-state: -1 before checkAlreadyClaimed answers, 1 when a rewarded entry exists for this
     * user, 0 when none exists or the read was cancelled.
     */
    public int alreadyClaimed = -1;
    /**
     * Set once the options or user read has answered, even with an empty node; clear resets both.
     */
    public boolean isOptionsFetched = false;
    public boolean isUserFetched = false;

    private DatabaseReference mDatabase;

    /**
     * Callback for the async operations; success is false on a missing record or a cancelled read.
     */
    public interface DatabaseResultListener
    {
        void onResult(Boolean success);
    }

    private DatabaseManager()
    {
    }

    /**
     * Creates the instance and its root database reference on the first call. Every call replaces
     * the stored context, so broadcasts from later callbacks use the context passed most recently.
     */
    public static DatabaseManager getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new DatabaseManager();
            instance.mDatabase = FirebaseDatabase.getInstance().getReference();
        }

        instance.context = context;
        return instance;
    }

    /**
     * Must run before any per-user call: userUID becomes the Utils.MD5 value of the email and
     * names the user's node under users, status and rewarded.
     */
    public void setUser(FirebaseUser currentUser)
    {
        this.username = currentUser.getDisplayName();
        this.userEmail = currentUser.getEmail();
        this.userUID = Utils.MD5(currentUser.getEmail());
    }

    /**
     * Looks up a record by the Utils.MD5 value of the given email. A node counts as an existing
     * user only when it has an email field, so a partial node reports false, as does a cancelled
     * read.
     */
    public void checkUserExist(String email, final DatabaseResultListener listener)
    {
        mDatabase.child(USERS_KEY).child(Utils.MD5(email)).addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                Map<String, Object> value = (Map<String, Object>) dataSnapshot.getValue();
                if (value == null || value.get(EMAIL_KEY) == null)
                {
                    listener.onResult(false);
                }
                else
                {
                    listener.onResult(true);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {
                listener.onResult(false);
            }
        });
    }

    /**
     * Reads the user's entry under rewarded once; any non-null value means the reward was claimed.
     * The answer is both cached in alreadyClaimed and passed to the listener.
     */
    public void checkAlreadyClaimed(final DatabaseResultListener listener)
    {
        mDatabase.child(REWARDED_KEY).child(this.userUID).addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                Map<String, Object> value = (Map<String, Object>) dataSnapshot.getValue();
                if (value != null)
                {
                    alreadyClaimed = 1;
                    listener.onResult(true);
                }
                else
                {
                    alreadyClaimed = 0;
                    listener.onResult(false);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {
                alreadyClaimed = 0;
                listener.onResult(false);
            }
        });
    }

    /**
     * One-off read of the user record into totalCoins, transactionCount and transactions.
     * isUserFetched becomes true as soon as the read answers, even when the record is missing and
     * the result is false.
     */
    public void readCurrentUserData(final DatabaseResultListener listener)
    {
        mDatabase.child(USERS_KEY).child(this.userUID).addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                isUserFetched = true;
                Map<String, Object> value = (Map<String, Object>) dataSnapshot.getValue();

                if (value == null || value.get(EMAIL_KEY) == null)
                {
                    listener.onResult(false);
                }
                else
                {
                    totalCoins = Utils.getTwoDecimalsDouble(value.get(COINS_KEY));
                    // The count must be stored as a whole number; Firebase returns those as Long,
                    // which this cast expects.
                    transactionCount = (long) value.get(TRANSACTION_COUNT_KEY);
                    // The list is rebuilt from scratch so entries never duplicate across reads;
                    // the transactions event is sent only when the stored list has entries.
                    transactions.clear();

                    ArrayList<Map<String, Object>> transactionsValues = (ArrayList<Map<String, Object>>) value.get(TRANSACTIONS_KEY);
                    if (transactionsValues != null && transactionsValues.size() > 0)
                    {
                        for (Map<String, Object> values : transactionsValues)
                        {
                            Transaction transaction = new Transaction(values);
                            transactions.add(transaction);
                        }

                        BroadcastManager.sendTransactionChangedEvent(context);
                    }

                    // Sent on every successful read, after the transactions event when there is
                    // one.
                    BroadcastManager.sendUserDataChangedEvent(context);
                    listener.onResult(true);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {
                listener.onResult(false);
            }
        });
    }

    /**
     * Attaches a live listener to the user record, at most once and only after setUser. Each
     * change updates totalCoins and the transaction list when they differ from the cache, then
     * always sends the user data event.
     */
    public void observeUserChanged()
    {
        if (this.userChangeListener == null && this.userUID != null)
        {
            this.userChangeListener = new ValueEventListener()
            {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot)
                {
                    Map<String, Object> value = (Map<String, Object>) dataSnapshot.getValue();
                    if (value != null)
                    {
                        // Going through String.valueOf accepts the balance whether Firebase
                        // returns it as Long or Double; for example, a stored 5 becomes 5.0.
                        double coins = Double.parseDouble(String.valueOf(value.get(COINS_KEY)));
                        ArrayList<Map<String, Object>> transactionsValues = (ArrayList<Map<String, Object>>) value.get(TRANSACTIONS_KEY);
                        
                        if (coins != totalCoins)
                        {
                            totalCoins = coins;

                            BroadcastManager.sendCoinsMinedChangedEvent(context);
                        }

                        // The list is rebuilt only when its size changes. With 3 cached entries
                        // and 4 stored, all 4 are reloaded; an edit that keeps the size leaves the
                        // cache as it was.
                        if (transactionsValues != null && transactionsValues.size() > 0 && transactionsValues.size() != transactions.size())
                        {
                            transactions.clear();
                            for (Map<String, Object> values : transactionsValues)
                            {
                                Transaction transaction = new Transaction(values);
                                transactions.add(transaction);
                            }

                            BroadcastManager.sendTransactionChangedEvent(context);
                        }

                        BroadcastManager.sendUserDataChangedEvent(context);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError)
                {
                    // Dropping the reference lets a later observeUserChanged call attach a new
                    // listener.
                    userChangeListener = null;
                }
            };

            mDatabase.child(USERS_KEY).child(this.userUID).removeEventListener(this.userChangeListener);
            mDatabase.child(USERS_KEY).child(this.userUID).addValueEventListener(this.userChangeListener);
        }
    }

    /**
     * Must run while userUID is still set, since the listener is detached from that user's node.
     */
    public void removeUserChangedObserver()
    {
        if (this.userChangeListener != null)
        {
            mDatabase.child(USERS_KEY).child(this.userUID).removeEventListener(this.userChangeListener);
            this.userChangeListener = null;
        }
    }

    /**
     * Keeps the options fields current for the whole session; each change refills them and sends
     * the options event. A cancelled listener is forgotten so the method can attach again.
     */
    public void observeOptionsChanged()
    {
        if (this.optionsEventListener == null)
        {
            this.optionsEventListener = new ValueEventListener()
            {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot)
                {
                    populateOptionsFields(dataSnapshot);
                    BroadcastManager.sendOptionsChangedEvent(context);
                }

                @Override
                public void onCancelled(DatabaseError databaseError)
                {
                    optionsEventListener = null;
                }
            };

            mDatabase.child(OPTIONS_KEY).addValueEventListener(this.optionsEventListener);
        }
    }

    /**
     * Single read of the options node. The result is true whenever the read answers, even if the
     * node is empty, in which case maintenance is switched on.
     */
    public void readOptions(final DatabaseResultListener listener)
    {
        mDatabase.child(OPTIONS_KEY).addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                populateOptionsFields(dataSnapshot);
                listener.onResult(true);
            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {
                listener.onResult(false);
            }
        });
    }

    public void removeOptionsChangedObserver()
    {
        if (this.optionsEventListener != null)
        {
            mDatabase.child(OPTIONS_KEY).removeEventListener(this.optionsEventListener);
            this.optionsEventListener = null;
        }
    }

    /**
     * Copies the options node into fields. An absent node turns maintenance on, and a maintenance
     * value that is not a Boolean leaves the previous flag in place. remainingRewards and
     * enableMiningTime are cast to long, so they must be stored as whole numbers.
     */
    private void populateOptionsFields(DataSnapshot dataSnapshot)
    {
        Map<String, Object> value = (Map<String, Object>) dataSnapshot.getValue();
        isOptionsFetched = true;

        if (value != null)
        {
            acceptableVersion = (String) value.get(VERSION_KEY);
            rewardsAddress = (String) value.get(REWARDS_EMAIL_KEY);
            remainingRewards = (long) value.get(REMAINING_REWARDS_KEY);
            enableMiningTimestamp = (long) value.get(ENABLE_MINING_TIME_KEY);

            if (value.get(MAINTENANCE_FLAG_KEY) instanceof Boolean)
            {
                isMaintenaceEnabled = (boolean) value.get(MAINTENANCE_FLAG_KEY);
            }
        }
        else
        {
            isMaintenaceEnabled = true;
        }
    }



    /**
     * Writes a fresh record for the current user with zero coins and a zero count; setValue
     * replaces the whole node, so any transactions already under it are overwritten.
     */
    public void addCurrentUser()
    {
        Map<String, Object> userValue = new HashMap<>();
        userValue.put(NAME_KEY, this.username);
        userValue.put(EMAIL_KEY, this.userEmail);
        userValue.put(COINS_KEY, 0);
        userValue.put(ADDRESS_KEY, this.userUID);
        userValue.put(TRANSACTION_COUNT_KEY, 0);
        mDatabase.child(USERS_KEY).child(this.userUID).setValue(userValue);
    }

    /**
     * Writes the user's presence under status. Because setValue replaces the entry, going offline
     * stores only the state and removes the previous time.
     */
    public void setUserOnline(Boolean isOnline)
    {
        DatabaseReference userStatus = mDatabase.child(STATUS_KEY).child(this.userUID);

        Map<String, String> status = new HashMap<>();
        status.put(STATE_KEY, isOnline ? ONLINE_VALUE : OFFLINE_VALUE);

        if (isOnline)
        {
            // Formats as year-month-day hour:minute:second followed by the zone offset, using the
            // device's default locale.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
            status.put(TIME_KEY, sdf.format(new Date()));
        }

        userStatus.setValue(status);
    }

    /**
     * Adds mined coins to the balance and to the shared stats. The user record is read first so
     * totalCoins is current; for example, a read balance of 1.25 plus 0.5 mined writes 1.75 to the
     * coins field.
     */
    public void addCoinsToWallet(final double minedCoins)
    {
        readCurrentUserData(new DatabaseResultListener()
        {
            @Override
            public void onResult(Boolean success)
            {
                // Without a freshly read record there is no balance to add to.
                if (success)
                {
                    mDatabase.child(USERS_KEY).child(userUID).child(COINS_KEY).setValue(Utils.getTwoDecimalsDouble(totalCoins + minedCoins));
                    // The stats increment goes to one random slot of totalMined, after the balance
                    // write has been issued.
                    loadStatsAndAddMined(minedCoins);
                }
            }
        });
    }

    /**
     * Refreshes the shared stats without adding anything, since loadStatsAndAddMined skips the
     * write for 0.
     */
    public void loadStats()
    {
        loadStatsAndAddMined(0.0);
    }

    /**
     * Reads the stats node, sums the totalMined slots into totalMinedCoins and, when minedCoins is
     * positive, adds it to one slot. The stats event is sent right after the increment is started,
     * so the broadcast sum is the one read before this device's addition.
     */
    private void loadStatsAndAddMined(final double minedCoins)
    {
        // Spreading increments over five children means miners writing at the same time often hit
        // different slots, and the total is still their sum.
        final int randomNum = new Random().nextInt(5); // [0,4]

        mDatabase.child(STATS_KEY).addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                Map<String, Object> value = (Map<String, Object>) dataSnapshot.getValue();

                if (value != null)
                {
                    // Both values are cast directly: usersOnline must be stored as a whole number
                    // and totalMined as a list.
                    totalMinersOnline = (long) value.get(USERS_ONLINE_KEY);
                    ArrayList<Object> totalMinedValue = (ArrayList<Object>) value.get(TOTAL_MINED_KEY);

                    // Each slot and each running sum passes through Utils.getTwoDecimalsDouble;
                    // for example, slots [1.5, 2.25, 0, 3, 0.1] sum to 6.85.
                    totalMinedCoins = 0.0;
                    for (Object minedAmount : totalMinedValue)
                    {
                        double currentMined = Utils.getTwoDecimalsDouble(minedAmount);
                        totalMinedCoins = Utils.getTwoDecimalsDouble(totalMinedCoins + currentMined);
                    }

                    if (minedCoins > 0.0)
                    {
                        // The slot is read and written in one transaction, so another miner's
                        // increment to it is not lost.
                        mDatabase.child(STATS_KEY).child(TOTAL_MINED_KEY).child(String.valueOf(randomNum)).runTransaction(new com.google.firebase.database.Transaction.Handler()
                        {
                            @Override
                            public com.google.firebase.database.Transaction.Result doTransaction(MutableData mutableData)
                            {
                                Object savedMined = mutableData.getValue();
                                // An empty slot counts as 0, so a first increment of 0.5 to an
                                // empty slot stores 0.5.
                                mutableData.setValue(Utils.getTwoDecimalsDouble(minedCoins + (savedMined == null ? 0.0 : Utils.getTwoDecimalsDouble(savedMined))));
                                return com.google.firebase.database.Transaction.success(mutableData);
                            }

                            @Override
                            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) { }
                        });
                    }

                    BroadcastManager.sendStatsChangedEvent(context);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) { }
        });
    }

    /**
     * Debits amount from the current user and appends a sent entry, all inside one Firebase
     * transaction on the user node.
     */
    public void createTransaction(final String receiverEmail, final double amount, final DatabaseResultListener listener)
    {
        mDatabase.child(USERS_KEY).child(this.userUID).runTransaction(new com.google.firebase.database.Transaction.Handler()
        {
            @Override
            public com.google.firebase.database.Transaction.Result doTransaction(MutableData mutableData)
            {
                HashMap<String, Object> values = (HashMap<String, Object>) mutableData.getValue();

                // Firebase may first call this with no cached data; returning the empty data
                // unchanged lets the library retry with the server's value.
                if (values == null)
                {
                    return com.google.firebase.database.Transaction.success(mutableData);
                }

                // Locale.ENGLISH keeps the stored date text the same whatever the device locale.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH);
                String dateTime = sdf.format(new Date());

                // Count and balance come from the record this transaction read, not the cached
                // fields, so a stale cache or a retry does not debit twice.
                transactionCount = (long) values.get(TRANSACTION_COUNT_KEY) + 1;
                // For example, a stored balance of 10.0 and an amount of 2.5 give 7.5, and a count
                // of 4 becomes 5. The cached fields are set here too, so they hold the values from
                // the last run of this handler.
                totalCoins = Utils.getTwoDecimalsDouble(Utils.getTwoDecimalsDouble(values.get(COINS_KEY)) - amount);

                values.put(COINS_KEY, totalCoins);
                values.put(TRANSACTION_COUNT_KEY, transactionCount);

                Map<String, Object> transactionValue = new HashMap<>();
                transactionValue.put(DATE_KEY, dateTime);
                // The receiver is addressed by the Utils.MD5 value of its email, the same key that
                // names user nodes.
                transactionValue.put(ADDRESS_KEY, Utils.MD5(receiverEmail));
                transactionValue.put(RECEIVER_EMAIL_KEY, receiverEmail);
                transactionValue.put(SENDER_EMAIL_KEY, userEmail);
                transactionValue.put(AMOUNT_KEY, amount);
                transactionValue.put(TYPE_KEY, SENT_VALUE);

                // A record with no transactions yet gets a new list, so the first transfer becomes
                // element 0.
                ArrayList<Map<String, Object>> transactionsValue = (ArrayList<Map<String, Object>>) values.get(TRANSACTIONS_KEY);
                if (transactionsValue == null)
                {
                    transactionsValue = new ArrayList<>();
                }

                transactionsValue.add(transactionValue);

                values.put(TRANSACTIONS_KEY, transactionsValue);

                mutableData.setValue(values);
                return com.google.firebase.database.Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot)
            {
                // Success depends only on whether the library reports an error.
                if (databaseError != null)
                {
                    listener.onResult(false);
                }
                else
                {
                    listener.onResult(true);
                }
            }
        });
    }

    public void clear()
    {
        // A listener is only stored while a user id exists, so removing it here needs no id check.
        removeUserChangedObserver();

        // Fields are reset only after the observer is removed, because removal needs the old
        // userUID.
        transactionCount = 0;
        transactions.clear();
        userEmail = null;
        userUID = null;
        username = null;
        totalCoins = 0.0;
        isUserFetched = false;
        isOptionsFetched = false;
    }
}
