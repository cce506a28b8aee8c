package com.valrivio.joe.jambo.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.valrivio.joe.jambo.R;
import com.valrivio.joe.jambo.db.entity.GameHistoryItem;
import com.valrivio.joe.jambo.db.entity.LocalGameHistoryItem;
import com.valrivio.joe.jambo.model.Avatars;
import com.valrivio.joe.jambo.model.Me;
import com.valrivio.joe.jambo.utils.ISoundEffectManager;
import com.valrivio.joe.jambo.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects up to three opponents from the two child pages plus a wager, then hands them to the
 * hosting activity, which must implement CreateOnlineGameListener or the GO! button throws
 * ClassCastException.
 */
public class CreateOnlineGameDialogFragment extends DialogFragment implements OnOnlineOpponentSelectedListener {
    // Opponents currently invited to the game, in display order
    private List<GameHistoryItem> mSelectedOpponents;
    /**
     * Three fixed slots built in onCreateDialog; slot i shows mSelectedOpponents.get(i), and every
     * slot at or past the list size is shown empty.
     */
    private View[] mSelectedOpponentsView;
    private EditText mWagerEdittext;

    // This dialog will only act as an intermediate for game creation, so we need to create
    // a specific context listener
    public interface CreateOnlineGameListener {
        /**
         * Opponents holds 1 to 3 players with distinct ids, none equal to Me.getID(); wager is at
         * least 20.
         */
        void createOnlineGame(List<GameHistoryItem> opponents, int wager);
    }

    private ISoundEffectManager mSoundEffectManager;

    private DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mSoundEffectManager != null) {
                mSoundEffectManager.playSound(ISoundEffectManager.SoundType.BUTTON_TAP);
            }
            // If yes was pressed, we should have the mSelectedOpponents selected. Send these back to the caller

            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // an empty wager defaults to 20, an invalid one is rejected
                    if (getWager() == -1) {
                        Toast.makeText(getActivity(), "La mise doit être un nombre supérieur à 20", Toast.LENGTH_SHORT).show();
                    } else if (mSelectedOpponents.size() < 1) {
                        Toast.makeText(getActivity(), "Vous devez inviter au moins 1 joueur", Toast.LENGTH_SHORT).show();
                    }else if (getWager() > 0 && mSelectedOpponents.size() > 0){
                        ((CreateOnlineGameListener) requireActivity())
                                .createOnlineGame(mSelectedOpponents, getWager());
                        dismiss();
                    } else {
                        dismiss();
                    }

                    break;
            }
        }
    };

    private View.OnClickListener discardSelectedOpponent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mSoundEffectManager != null) {
                mSoundEffectManager.playSound(ISoundEffectManager.SoundType.BUTTON_TAP);
            }

            // setSelectedView stores the player id here; empty slots carry "" which matches no id,
            // so tapping an empty slot changes nothing.
            final String playerId = (String) v.getContentDescription();

            int index = -1;
            for (GameHistoryItem gameHistoryItem : mSelectedOpponents) {
                if (gameHistoryItem.mPlayerId.equals(playerId)) {
                    index = mSelectedOpponents.indexOf(gameHistoryItem);
                }
            }

            if (index > -1) {
                pushSelectedViewsLeft(index);
            }
        }
    };

    /**
     * Views are shifted before the list entry is removed, because the loop reads get(i + 1) from
     * the full list. Example: three opponents, index 0: slot 0 takes item 1, slot 1 takes item 2,
     * slot 2 is cleared, then item 0 is removed.
     */
    private void pushSelectedViewsLeft(int index) {
        // Clears the item at index, and takes all players from the right and pushes them one space to the left
        // cover the trivial case of index at the end of list (no pushing needed!)
        if (index == mSelectedOpponents.size() - 1) {
            unsetSelectedView(index);
        } else {
            for (int i = index; i < mSelectedOpponents.size() - 1; i++) {
                // slot i now displays the opponent from slot i + 1
                setSelectedView(i, mSelectedOpponents.get(i + 1));
                unsetSelectedView(i + 1);
            }
        }
        mSelectedOpponents.remove(index);
    }

    /*
     * Update the view at index, given a GameHistoryItem object
     */
    private void setSelectedView(int i, GameHistoryItem opponent) {

        // i must be 0 to 2; process passes the list size before adding, which is at most 2 there.
        View selectedOpponentView = mSelectedOpponentsView[i];

        // display the player's balance
        ImageView coinsImageView = selectedOpponentView.findViewById(R.id.player_coins);
        coinsImageView.setVisibility(View.VISIBLE);

        TextView balanceTextView = selectedOpponentView.findViewById(R.id.player_balance_textview);
        // Balance and name are held to 3 ems on one line with a trailing ellipsis so long values
        // fit the small slot.
        balanceTextView.setMaxEms(3);
        balanceTextView.setSingleLine(true);
        balanceTextView.setEllipsize(TextUtils.TruncateAt.END);
        balanceTextView.setText(String.valueOf(opponent.mBalance));
        balanceTextView.setVisibility(View.VISIBLE);

        // set image according to the player's avatarId value
        ImageView imageView = selectedOpponentView.findViewById(R.id.player_avatar_imageview);
        imageView.setImageResource(Avatars.getAvatarID(requireActivity(), opponent.mAvatarId));

        // Set the opponents name
        final TextView nameTextView = selectedOpponentView.findViewById(R.id.player_name_textview);
        nameTextView.setMaxEms(3);
        nameTextView.setSingleLine(true);
        nameTextView.setEllipsize(TextUtils.TruncateAt.END);
        nameTextView.setText(opponent.mDisplayName);

        // display the country flag next to the name; without a known country, no flag (a flag
        // left by a player shown in this slot before is cleared)
        final String playerCountry = LocalGameHistoryItem.getCountry(opponent.mLocation);
        final Drawable countryDrawable = Utils.getCountryDrawable(getActivity(), playerCountry);
        nameTextView.setCompoundDrawablesWithIntrinsicBounds(countryDrawable, null, null, null);
        nameTextView.setVisibility(View.VISIBLE);

        // Tag the views description, which will allow it be be identified later on
        selectedOpponentView.setContentDescription(opponent.mPlayerId);
    }

    /*
     * Update the view at index, replacing contents by default values parameters
     */
    private void unsetSelectedView(int i) {

        // Restores the avatar size and the "unknown" avatar, hides name and balance, and clears
        // the id so the discard listener ignores this slot.
        View selectedOpponentView = mSelectedOpponentsView[i];

        // default behavior, clear the selected player from the view
        final TextView nameTextView = selectedOpponentView.findViewById(R.id.player_name_textview);
        final ImageView imageView = selectedOpponentView.findViewById(R.id.player_avatar_imageview);
        imageView.getLayoutParams().width = requireContext().getResources().getDimensionPixelSize(R.dimen.avatar_selection_size);
        imageView.getLayoutParams().height = requireContext().getResources().getDimensionPixelSize(R.dimen.avatar_selection_size);
        final ImageView coinsImageView = selectedOpponentView.findViewById(R.id.player_coins);
        coinsImageView.setVisibility(View.GONE);

        final TextView balanceTextView = selectedOpponentView.findViewById(R.id.player_balance_textview);
        balanceTextView.setVisibility(View.GONE);

        nameTextView.setVisibility(View.GONE);
        imageView.setImageResource(Avatars.getAvatarID(requireActivity(), "unknown"));

        // Clear the tag as well
        selectedOpponentView.setContentDescription("");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(requireActivity(), R.style.OnlineDialogTheme);
        final LayoutInflater inflater = requireActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.online_game_creation_dialog_2, null);
        builder.setView(view);

        // manage viewpager. users may choose the opponents in 2 ways: Leaderboard or searching our database
        ViewPager2 pager = (ViewPager2) view.findViewById(R.id.create_online_game_viewpager);
        // Swiping is off, so pages change only through the tabs.
        pager.setUserInputEnabled(false);
        pager.setAdapter(new CreateOnlineGameDialogFragmentAdapter(this));

        TabLayout tab = (TabLayout) view.findViewById(R.id.create_online_game_tablayout);

        // Position 0 is the leaderboard and 1 the search page, matching the order in
        // createFragment.
        new TabLayoutMediator(tab, pager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                if (position == 0) {
                    tab.setIcon(R.drawable.leaderboard_players_icon);
                } else {
                    tab.setIcon(R.drawable.online_player_search_icon);
                }
            }
        }).attach();


        // This will list the mSelectedOpponents players
        mSelectedOpponents = new ArrayList<>();

        // These buttons are used to indicate intent to create or cancel a new online game
        builder.setPositiveButton("GO!", clickListener);
        // Cancel has no listener, so it closes the dialog without the tap sound.
        builder.setNegativeButton("Annuler", null);

        // set listeners to clear the selected opponents if they are selected
        mSelectedOpponentsView = new View[3];
        mSelectedOpponentsView[0] = view.findViewById(R.id.opponent_1_layout);
        mSelectedOpponentsView[0].setOnClickListener(discardSelectedOpponent);
        mSelectedOpponentsView[1] = view.findViewById(R.id.opponent_2_layout);
        mSelectedOpponentsView[1].setOnClickListener(discardSelectedOpponent);
        mSelectedOpponentsView[2] = view.findViewById(R.id.opponent_3_layout);
        mSelectedOpponentsView[2].setOnClickListener(discardSelectedOpponent);

        // start with default values [empty view]
        for (int i = 0; i < mSelectedOpponentsView.length; i++) {
            unsetSelectedView(i);
        }

        mWagerEdittext = view.findViewById(R.id.wager_edittext);

        // GO! closes the dialog only through the dismiss() calls of clickListener, so after an
        // invalid wager or with no opponent it stays open with its opponents for a correction.
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * Returns 20 for empty input, -1 for non-digit text, values under 20 or numbers too large for
     * int, otherwise the parsed value. Examples: "" gives 20, "15" gives -1, "12a" gives -1, "50"
     * gives 50. isDigitsOnly rejects a minus sign, so negatives never reach parseInt.
     */
    private int getWager() {
        final String wagerString = mWagerEdittext.getText().toString();
        if (TextUtils.isEmpty(mWagerEdittext.getText())) {
            return 20;
        } else if (!TextUtils.isDigitsOnly(wagerString)) {
            return -1;
        }
        try {
            final int wager = Integer.parseInt(wagerString);
            return wager < 20 ? -1 : wager;
        } catch (NumberFormatException e) {
            // too many digits to be a valid wager
            return -1;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The sound manager is optional; when the host activity does not implement it, taps are
        // silent.
        mSoundEffectManager = getActivity() instanceof ISoundEffectManager ? (ISoundEffectManager) getActivity() : null;
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        // child pages report the opponents they pick to this dialog
        if (childFragment instanceof SearchOnlinePlayerFragment) {
            ((SearchOnlinePlayerFragment) childFragment).setOpponentSelectedListener(this);
        } else if (childFragment instanceof LeaderboardFragment) {
            ((LeaderboardFragment) childFragment).setOpponentSelectedListener(this);
        }
    }

    /*
     * The child pages send the selected opponent to process
     */
    @Override
    public void process(GameHistoryItem opponent) {

        // Checks run in order: self-invite, then duplicate player id, then the limit of three.
        if (opponent.mPlayerId.equals(Me.getID())) {
            Toast.makeText(getActivity(), R.string.self_invite_denied_message, Toast.LENGTH_SHORT).show();
        } else if (!isAlreadySelected(opponent)) {
            // This limit must equal the length of mSelectedOpponentsView.
            if (mSelectedOpponents.size() < 3) {
                // update the view and add player to list
                setSelectedView(mSelectedOpponents.size(), opponent);
                mSelectedOpponents.add(opponent);
            } else {
                // max number of opponents reached, drop item
                Toast.makeText(getActivity(), "Nombre d'invités maximum atteint!", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), opponent.mDisplayName + " est déja dans la partie !", Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isAlreadySelected(@NonNull GameHistoryItem opponent) {
        for (GameHistoryItem item : mSelectedOpponents) {
            if (item.mPlayerId.equals(opponent.mPlayerId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Built with this fragment, so the pages are child fragments and pass through onAttachFragment
     * to get their listener.
     */
    private static class CreateOnlineGameDialogFragmentAdapter extends FragmentStateAdapter {

        CreateOnlineGameDialogFragmentAdapter(Fragment fragment) {
            super(fragment);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            if (position == 0) { return new LeaderboardFragment(); }
            else { return new SearchOnlinePlayerFragment(); }
        }

        @Override
        public int getItemCount() { return 2; }
    }
}
