package com.valrivio.joe.jambo.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.valrivio.joe.jambo.R;

/**
 * In {@link InfoDialogFragment}, there is a page dedicated to the game's credits. This
 * is actually another fragment, CreditsFragment!
 *
 * This fragment is, like its name suggests, reserved for the game's credits.
 */
public class CreditsFragment extends Fragment {

    /**
     * An empty public constructor lets the system recreate the fragment.
     */
    public CreditsFragment() {
    }

    /*
     * Static factory method for this fragment
     * @return new fragment instance
     */
    public static CreditsFragment newInstance() {
        return new CreditsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.credits_layout, container, false);

        ((TextView) rootView.findViewById(R.id.privacy_policy)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the policy in whatever app handles ACTION_VIEW for the URL; startActivity
                // throws ActivityNotFoundException when no app can.
                String url = getResources().getString(R.string.privacy_policy_url);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        return rootView;
    }

}
