/*
 * Shows the game's rules and credits as a dialog with swipeable pages: seven instruction pages,
 * each built from the same image and a different text, followed by a credits page. A tab indicator
 * tracks the current page. A swipe sound plays on each page change when the host activity can play
 * sounds. The window is given a fixed, centred size each time the dialog resumes.
 */
package com.valrivio.joe.jambo.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.valrivio.joe.jambo.R;
import com.valrivio.joe.jambo.utils.ISoundEffectManager;

public class InfoDialogFragment extends DialogFragment {

    private ISoundEffectManager mSoundEffectManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The InfoTheme style is set here, in onCreate, before the dialog is built.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.InfoTheme);
        // Stays null when the host activity does not implement ISoundEffectManager, so every use
        // below checks for null first.
        mSoundEffectManager = getActivity() instanceof ISoundEffectManager ? (ISoundEffectManager) getActivity() : null;
    }

    /*
     * This dialog is all about presentation, and is simply made up of a viewPager whose role it is
     * to switch back and forth between every page.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.info_dialog, container);

        final ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.info_viewpager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Fires once for each newly selected page, whether it was reached by a swipe or by
                // tapping a tab.
                if (mSoundEffectManager != null) {
                    mSoundEffectManager.playSound(ISoundEffectManager.SoundType.SWIPE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // need to associate the TabLayout with the ViewPager
        final TabLayout tab = (TabLayout) rootView.findViewById(R.id.info_viewpager_indicator);
        // Passing true lets the tabs refresh when the adapter is set or changed, so linking them
        // before the adapter exists still yields one tab per page.
        tab.setupWithViewPager(viewPager, true);

        // set the pages adapter
        final InfoDialogAdapter infoAdapter = new InfoDialogAdapter(getChildFragmentManager());
        viewPager.setAdapter(infoAdapter);
        // Keeps up to three pages on each side of the current one alive, so at most seven of the
        // eight fragments are held at once.
        viewPager.setOffscreenPageLimit(3);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the dimension-based width and height on every resume, replacing the size the
        // theme would give the window.
        Window window = getDialog().getWindow();
        window.setLayout(getResources().getDimensionPixelSize(R.dimen.info_dialog_width),
                getResources().getDimensionPixelSize(R.dimen.info_dialog_height));
        window.setGravity(Gravity.CENTER);
    }

    private class InfoDialogAdapter extends FragmentStatePagerAdapter {

        /**
         * Built once per adapter, and the array order is the page order; the credits page comes
         * last.
         */
        final Fragment[] mFgs = {

                HowToPlayFragment.newInstance(R.drawable.avatar_011, R.string.fragment_1_text),
                HowToPlayFragment.newInstance(R.drawable.avatar_011, R.string.fragment_2_text),
                HowToPlayFragment.newInstance(R.drawable.avatar_011, R.string.fragment_3_text),
                HowToPlayFragment.newInstance(R.drawable.avatar_011, R.string.fragment_4_text),
                HowToPlayFragment.newInstance(R.drawable.avatar_011, R.string.fragment_5_text),
                HowToPlayFragment.newInstance(R.drawable.avatar_011, R.string.fragment_6_text),
                HowToPlayFragment.newInstance(R.drawable.avatar_011, R.string.fragment_7_text),
                CreditsFragment.newInstance()
        };

        InfoDialogAdapter(FragmentManager fm) {
            // Only the visible page is resumed; the other pages stop at STARTED.
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int i) {
            return mFgs[i];
        }

        @Override
        public int getCount() {
            // The page count follows the array, so adding an entry to mFgs also adds its page and
            // its tab.
            return mFgs.length;
        }


    }

}
