/*
 * Dialog that shows the current player's profile: avatar, display name with country flag,
 * registration date, coin balance, three paired counters and a level. Data comes from the
 * LocalGameHistoryViewModel item keyed by Me.getID(), observed for the view's lifetime so that
 * each change redraws the views. The registration date is derived from the ID itself. The dialog
 * theme is set in onCreate and the window size is fixed in onResume, once the dialog window
 * exists.
 */
package com.valrivio.joe.jambo.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.valrivio.joe.jambo.R;
import com.valrivio.joe.jambo.db.entity.LocalGameHistoryItem;
import com.valrivio.joe.jambo.model.JamboLevel;
import com.valrivio.joe.jambo.model.Me;
import com.valrivio.joe.jambo.utils.Utils;
import com.valrivio.joe.jambo.viewmodel.LocalGameHistoryViewModel;

import java.util.Objects;

public class StatsFragment extends DialogFragment {

    /**
     * Inclusive upper bounds of the game-count bands used by computeJamboLevel, all compared
     * against mGamesAgainstMe.
     */
    private static final int MIN_GAMES_NB = 500;
    private static final int MIN_PLUS_GAMES_NB = 700;
    private static final int MEDIUM_GAMES_NB = 1000;
    private static final int MEDIUM_PLUS_GAMES_NB = 1500;
    /**
     * Compared with the loss ratio using a strict >, so exactly 0.6 falls to the second level of
     * its band. For example, 600 losses in 1000 games gives EQUILIBRE.
     */
    private static final float WIN_RATIO_THRESHOLD =  0.6f; // 60%


    /**
     * The ID prefix is parsed as base 16, so an ID starting "00000010" gives 16 seconds, which
     * becomes 16000 ms below. An ID shorter than 8 characters throws
     * StringIndexOutOfBoundsException, and a non-hex prefix throws NumberFormatException.
     */
    private String computeRegistrationDate(String userId) {

        /**
         *  User registered since: Loading the 8 first hex digits of the ID allow getting
         *  that date in seconds since 1970 via a simple hex-decimal conversion.
         */
        long registrationTime = Long.valueOf(userId.substring(0, 8), 16);
        registrationTime *= 1000; // converted in milliseconds
        return Utils.formatDate(registrationTime);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set before the dialog is created, and onCreate runs before that
        // happens.
        setStyle(STYLE_NORMAL, R.style.StatsDialogTheme);
    }

    @Override
    public void onResume() {
        super.onResume();

        int width = getResources().getDimensionPixelSize(R.dimen.stats_fragment_width);
        int height = getResources().getDimensionPixelSize(R.dimen.stats_fragment_height);
        // The size is applied in onResume because the dialog's window exists by then.
        // requireNonNull throws if the fragment runs without a dialog.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setLayout(width, height);
    }

    /**
     * Up to 500 games gives MBOUTMAN, and anything above 1500 the highest level, DONMAN. The bands
     * 501–700, 701–1000 and 1001–1500 each split on loss ratio above 0.6. For example, 800 games
     * with 500 losses gives 0.625, which is PETIT_NERVEUX.
     */
    private static JamboLevel computeJamboLevel(LocalGameHistoryItem item) {

        // This early return also covers zero games, so the division below never divides by zero.
        if(item.mGamesAgainstMe <= MIN_GAMES_NB)
            return JamboLevel.MBOUTMAN;

        // The float cast avoids integer division, under which 500/800 would give 0.
        float lossRatio = (float)item.mLossesAgainstMe / item.mGamesAgainstMe;

        // Bands are tested in ascending order, so each test only sees counts above the previous
        // bound.
        if(item.mGamesAgainstMe <= MIN_PLUS_GAMES_NB) {
            if(lossRatio > WIN_RATIO_THRESHOLD)
                return JamboLevel.DEMI_MBOUTMAN;
            else
                return JamboLevel.VENEZ_ME_TROMPER;
        } else
        if(item.mGamesAgainstMe <= MEDIUM_GAMES_NB) {
            if(lossRatio > WIN_RATIO_THRESHOLD)
                return JamboLevel.PETIT_NERVEUX;
            else
                return JamboLevel.EQUILIBRE;
        } else
        if(item.mGamesAgainstMe <= MEDIUM_PLUS_GAMES_NB) {
            if(lossRatio > WIN_RATIO_THRESHOLD)
                return JamboLevel.WISEMAN;
            else
                return JamboLevel.ANCIEN_DU_TATAMI;
        } else
            return JamboLevel.DONMAN;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.stats_layout, container, false);

        final ImageView avatarImageView = rootView.findViewById(R.id.stats_avatar_imageview);
        final TextView nameTextView = rootView.findViewById(R.id.stats_display_name_textview);
        final TextView registrationTextView = rootView.findViewById(R.id.stats_registration_time_textview);
        // Me.getID() must already be set, because the ID is parsed here before any stored data
        // arrives.
        registrationTextView.setText(getString(R.string.registered_since, computeRegistrationDate(Me.getID())));

        final StatsItemView playedGamesStatsView = rootView.findViewById(R.id.played_games);
        final StatsItemView korasStatsView = rootView.findViewById(R.id.koras);
        final StatsItemView doubleKorasStatsView = rootView.findViewById(R.id.double_koras);
        final TextView coinsAmountTextView = rootView.findViewById(R.id.stats_coins_amount_textview);
        final JamboLevelView levelView = rootView.findViewById(R.id.stats_levelview);

        // The provider is scoped to this fragment rather than the activity, so the view model is
        // cleared when this dialog fragment is destroyed.
        LocalGameHistoryViewModel viewModel = new ViewModelProvider(this).get(LocalGameHistoryViewModel.class);
        viewModel.getItem(Me.getID()).observe(getViewLifecycleOwner(), new Observer<LocalGameHistoryItem>() {
            @Override
            public void onChanged(LocalGameHistoryItem item) {
                // A null item, meaning no local row for this ID, leaves every view as inflated
                // except the registration date set above.
                if(item != null) {
                    avatarImageView.setImageResource(Me.getAvatarResId(item.mAvatarResName, getContext()));
                    nameTextView.setText(item.mDisplayName);

                    String countryCode = LocalGameHistoryItem.getCountry(item.mLocation);
                    Drawable drawable = Utils.getCountryDrawable(getContext(), countryCode);

                    if(drawable !=null) {
                        // setCompoundDrawables draws with the drawable's own bounds, so a 70 by 70
                        // pixel box is set first. A missing flag leaves the name without an icon.
                        drawable.setBounds(0, 0, 70, 70);
                        nameTextView.setCompoundDrawables(drawable, null, null, null);
                    }

                    Log.d("country_drawable", "countryCode: " + countryCode + " - location: " + item.mLocation + " - countryDrawable: " + drawable);

                    // The int cast drops any fractional part of the balance before it is
                    // displayed.
                    int coinsAmount = (int)item.mBalance;
                    coinsAmountTextView.setText(String.valueOf(coinsAmount));

                    // The left value comes from mLossesAgainstMe and the right value is the rest
                    // of mGamesAgainstMe, so 800 games with 500 gives 500 and 300.
                    int wonGames = item.mLossesAgainstMe;
                    int lostGames = item.mGamesAgainstMe - wonGames;

                    playedGamesStatsView.setLabelText("Parties jouées");
                    playedGamesStatsView.setLeftValue(wonGames);
                    playedGamesStatsView.setRightValue(lostGames);

                    int koraGivenByMe = item.mKoraGivenByMe;
                    int koraGivenToMe = item.mKoraGivenToMe;

                    korasStatsView.setLabelText("Koras");
                    korasStatsView.setLeftValue(koraGivenByMe);
                    korasStatsView.setRightValue(koraGivenToMe);

                    int doubleKoraGivenByMe = item.mDoubleKoraGivenByMe;
                    int doubleKoraGivenToMe = item.mDoubleKoraGivenToMe;

                    doubleKorasStatsView.setLabelText("Double Koras");
                    doubleKorasStatsView.setLeftValue(doubleKoraGivenByMe);
                    doubleKorasStatsView.setRightValue(doubleKoraGivenToMe);

                    JamboLevel jamboLevel = computeJamboLevel(item);
                    // The view receives the enum's ordinal, so what it shows depends on the
                    // declaration order of the JamboLevel constants.
                    levelView.setJamboLevel(jamboLevel.ordinal());
                }
            }
        });

        return rootView;
    }
}
