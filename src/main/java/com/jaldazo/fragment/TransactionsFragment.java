/*
 * Lists the transactions held by the DatabaseManager singleton and swaps in an empty-state text
 * when there are none. The adapter is built once in onCreateView over that list. On resume, and on
 * each local "transactionsChanged" broadcast, refreshTransactionsView notifies the adapter and
 * then picks the list or the empty text from its count. The receiver exists only while resumed;
 * broadcasts sent while paused are not received, and the refresh in onResume brings the view up to
 * date.
 */
package com.jaldazo.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldazo.CustomListAdapter;
import com.jaldazo.R;
import com.jaldazo.manager.DatabaseManager;

public class TransactionsFragment extends Fragment {
    private CustomListAdapter adapter;

    private ListView lvTransactions;
    private TextView tvEmptyView;

    public TransactionsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_transactions, container, false);

        lvTransactions = view.findViewById(R.id.lvTransactions);
        tvEmptyView = view.findViewById(R.id.txtTransactionsEmptyView);
        // The adapter gets the singleton's transactions field once. Later refreshes only notify it
        // and never pass a new list.
        adapter = new CustomListAdapter(DatabaseManager.getInstance(getContext()).transactions, getContext());
        lvTransactions.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(transactionsChangeReceiver, new IntentFilter("transactionsChanged"));
        // Covers any changes that arrived while the receiver was unregistered.
        refreshTransactionsView();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(transactionsChangeReceiver);
    }

    private void refreshTransactionsView() {
        // Notifying first means getCount below reflects the current data.
        adapter.notifyDataSetChanged();
        if (adapter.getCount() == 0) {
            tvEmptyView.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the list's layout space while the empty text shows.
            lvTransactions.setVisibility(View.INVISIBLE);
        } else {
            tvEmptyView.setVisibility(View.GONE);
            lvTransactions.setVisibility(View.VISIBLE);
        }
    }

    private BroadcastReceiver transactionsChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshTransactionsView();
        }
    };
}
