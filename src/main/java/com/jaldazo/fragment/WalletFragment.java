/*
 * Shows the signed-in Firebase user's email as the wallet address and renders a QR code of that
 * same string. Tapping the address copies it to the clipboard, and the send button opens
 * SendActivity. With no signed-in user, the text and QR image stay as the layout defines them.
 */
package com.jaldazo.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGEncoder;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.zxing.WriterException;
import com.jaldazo.R;
import com.jaldazo.activity.SendActivity;

public class WalletFragment extends Fragment {
    private Vibrator myVib;
    public WalletFragment() {
            // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_wallet, container, false);

        // Shared by both tap handlers for a 20 ms buzz.
        myVib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        final TextView txtWallet = view.findViewById(R.id.txtWallet);
        Button button = view.findViewById(R.id.btnSend);
        ImageView imgQR = view.findViewById(R.id.picQR);

        txtWallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myVib.vibrate(20);
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies whatever the text view shows at tap time. That is the email when a user
                // is signed in, otherwise the layout's default text.
                ClipData clip = ClipData.newPlainText("address", txtWallet.getText().toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getContext(),"Jaldazo address copied successfully",Toast.LENGTH_SHORT).show();
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myVib.vibrate(20);

                Intent intent = new Intent(getContext(), SendActivity.class);
                // Opened with request code 0, so a result comes back to this fragment.
                startActivityForResult(intent,0);
            }
        });


        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if(firebaseUser != null){
            txtWallet.setText(firebaseUser.getEmail());

            Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            // The QR side is three quarters of the smaller screen dimension. For example, on 1080
            // x 1920 the smaller side is 1080, giving 810 pixels.
            int smallerDimension = width < height ? width : height;
            smallerDimension = smallerDimension * 3 / 4;
            // Encodes the email as plain text with no extra bundle data, using the size computed
            // above.
            QRGEncoder qrGenerator = new QRGEncoder(firebaseUser.getEmail(), null, "TEXT_TYPE", smallerDimension);
            try {
                Bitmap bitmap = qrGenerator.encodeAsBitmap();
                imgQR.setImageBitmap(bitmap);
            }
            catch (WriterException e){
                // the QR image is left empty
            }
        }
        return view;
    }
}
