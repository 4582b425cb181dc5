/*
 * Publishes app-wide change notifications through LocalBroadcastManager, so they reach only
 * receivers registered in this process for the same action string. Each send method builds an
 * Intent whose action is one of the event constants and carries no data. The earn-coins event is
 * the exception: it adds the coin amount as a string extra under EARNED_COINS.
 */
package com.jaldazo.manager;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class BroadcastManager
{
    public final static String TRANSACTIONS_CHANGED_EVENT = "transactionsChanged";
    public final static String USER_DATA_CHANGED_EVENT = "userDataChanged";
    public final static String STATS_CHANGED_EVENT = "statsChanged";
    public final static String COINS_MINED_CHANGED_EVENT = "coinsMinedChanged";
    public final static String OPTIONS_CHANGED_EVENT = "optionsChanged";
    public final static String EARN_COINS_EVENT = "earnCoins";

    /**
     * Extra key read by receivers of EARN_COINS_EVENT; the value is put as a String, so receivers
     * must fetch it with getStringExtra.
     */
    public final static String EARNED_COINS = "earnedCoins";

    public static void sendTransactionChangedEvent(Context context)
    {
        Intent intent = new Intent(TRANSACTIONS_CHANGED_EVENT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendUserDataChangedEvent(Context context)
    {
        Intent intent = new Intent(USER_DATA_CHANGED_EVENT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendStatsChangedEvent(Context context)
    {
        Intent intent = new Intent(STATS_CHANGED_EVENT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendCoinsMinedChangedEvent(Context context)
    {
        Intent intent = new Intent(COINS_MINED_CHANGED_EVENT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendOptionsChangedEvent(Context context)
    {
        Intent intent = new Intent(OPTIONS_CHANGED_EVENT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendEarnCoinsEvent(Context context, String coins)
    {
        Intent intent = new Intent(EARN_COINS_EVENT);
        intent.putExtra(EARNED_COINS, coins);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
