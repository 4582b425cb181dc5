/*
 * Renders wallet transactions as list rows. Each row shows the amount with a direction icon, the
 * other party's email and a reformatted timestamp. Rows appear in reverse list order, and tapping
 * a row copies that row's email to the clipboard and confirms with a toast.
 */
package com.jaldazo;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldazo.manager.DatabaseManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CustomListAdapter extends ArrayAdapter<DatabaseManager.Transaction> {

    /**
     * Kept for getView, which reads this list by a reversed index.
     */
    private final List<DatabaseManager.Transaction> items;

    public CustomListAdapter(List<DatabaseManager.Transaction> items, Context context) {

        super(context, R.layout.listlayout, items);

        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View row = inflater.inflate(R.layout.listlayout, null, true);
        TextView item = row.findViewById(R.id.item);
        ImageView icon = row.findViewById(R.id.icon);
        TextView email = row.findViewById(R.id.textView1);
        TextView date = row.findViewById(R.id.textView2);

        // newest transaction first
        final DatabaseManager.Transaction tx = items.get(items.size() - position - 1);

        String address;

        // Any type other than RECEIVED counts as sent. The email shown is the other party: the
        // sender for received rows and the receiver for sent rows.
        if (tx.type.equals(DatabaseManager.TransactionType.RECEIVED)) {
            item.setText("Amount received: " + tx.amount);
            icon.setImageResource(R.drawable.arrowin);
            address = tx.senderEmail;
        } else {
            item.setText("Amount sent: " + tx.amount);
            icon.setImageResource(R.drawable.arrowout);
            address = tx.receiverEmail;
        }

        email.setText(address);

        // No zone or locale is set, so the parsed UTC instant is shown in the device's default
        // zone and locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // A date in another form is shown as stored.
        Date parsed = Utils.fromISO8601UTC(tx.date);
        date.setText(parsed != null ? sdf.format(parsed) : tx.date);

        // The listener captures this row's address, so each row copies its own counterpart's
        // email.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

                ClipData clip = ClipData.newPlainText("address", address);

                clipboard.setPrimaryClip(clip);

                Toast.makeText(getContext(), "Jaldazo wallet address copied successfully",
                        Toast.LENGTH_SHORT).show();

            }
        });

        return row;
    }


}
