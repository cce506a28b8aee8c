package com.valrivio.joe.jambo.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.valrivio.joe.jambo.R;

/**
 * {@link InfoDialogFragment} lets players get more information about the game and its rules
 * through different {@link HowToPlayFragment}.
 *
 * This fragment needs to know which image and text to show in its {@link ImageView} and
 * {@link TextView}, and pretty much only has the most basic functions to do so.
 */
public class HowToPlayFragment extends Fragment {

    /**
     * Both ids stay 0 when the fragment has no arguments, so instances are meant to come from
     * newInstance.
     */
    private int mImageResId;
    private int mTextId;

    public HowToPlayFragment() {
    }

    /*
     * Static factory method for this fragment
     * @param instructionsImageId
     * @param instructionsTextId
     * @return new fragment instance
     */
    public static HowToPlayFragment newInstance(int instructionsImageId, int instructionsTextId) {
        // The ids travel in the arguments bundle so they survive recreation; these keys must match
        // those read in onCreate.
        Bundle extras = new Bundle();
        extras.putInt("imgId", instructionsImageId);
        extras.putInt("txtId", instructionsTextId);

        HowToPlayFragment newInstance = new HowToPlayFragment();
        newInstance.setArguments(extras);

        return newInstance;
    }

    // Read the image and text ids from the arguments

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            mImageResId = args.getInt("imgId");
            mTextId = args.getInt("txtId");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.info_fragment_layout, container, false);

        ImageView imageView = rootView.findViewById(R.id.info_fragment_imageview);
        imageView.setImageResource(mImageResId);

        TextView textView = rootView.findViewById(R.id.info_fragment_textview);
        textView.setText(mTextId);

        return rootView;
    }

}
