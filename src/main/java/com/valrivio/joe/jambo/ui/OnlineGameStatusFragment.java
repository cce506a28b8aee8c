/*
 * Shows a dialog for a replay challenge. It observes the stored item for one challenge ID and
 * redraws three things each time that item changes: the title, the local player's status and up to
 * three other players' acceptance statuses. Challenge messages from the game service, whose
 * listeners are registered in onCreate, write to or delete from the same store through the view
 * model, which feeds that observer. A started message also hands the challenge ID to the listener
 * and closes the dialog. The accept and decline buttons send requests for mChallengeID, and
 * dismissing the dialog finishes the host activity when one is attached.
 */
package com.valrivio.joe.jambo.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.crashlytics.android.Crashlytics;
import com.gamesparks.sdk.GSEventConsumer;
import com.gamesparks.sdk.android.GSAndroidPlatform;
import com.gamesparks.sdk.api.GSData;
import com.gamesparks.sdk.api.autogen.GSMessageHandler;
import com.gamesparks.sdk.api.autogen.GSRequestBuilder;
import com.gamesparks.sdk.api.autogen.GSRequestBuilder.AcceptChallengeRequest;
import com.gamesparks.sdk.api.autogen.GSRequestBuilder.DeclineChallengeRequest;
import com.gamesparks.sdk.api.autogen.GSResponseBuilder.AcceptChallengeResponse;
import com.gamesparks.sdk.api.autogen.GSResponseBuilder.DeclineChallengeResponse;
import com.valrivio.joe.jambo.R;
import com.valrivio.joe.jambo.db.entity.OnlineGameItem;
import com.valrivio.joe.jambo.model.Avatars;
import com.valrivio.joe.jambo.model.Me;
import com.valrivio.joe.jambo.utils.GSUtils;
import com.valrivio.joe.jambo.utils.MyGSTypes;
import com.valrivio.joe.jambo.utils.MyGSTypes.PlayerDetail;
import com.valrivio.joe.jambo.viewmodel.OnlineGameViewModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineGameStatusFragment extends DialogFragment {

    /**
     * Set through setListener and cleared in onDismiss; it receives the challenge ID when a
     * started message arrives.
     */
    private onChallengeReadyListener mListener;
    private Group mStatusesGroup;
    private Group mActionButtonsGroup;
    private TextView mInitMessageTextview;
    /**
     * Read from the arguments in onCreate and used by both buttons and by the decline cleanup; it
     * stays null when no arguments were given.
     */
    private String mChallengeID;
    /**
     * Three slots in layout order, built in onCreateView; the slot number chosen in
     * updateAcceptStatus is the index into this list.
     */
    private List<StatusViews> mStatusViews;
    private TextView mTitleTextView;
    private TextView mMyStatusMessageTextView;
    private OnlineGameViewModel mOnlineGameViewModel;

    /**
     * Stores the ID under the key "challengeId", which onCreate reads back; the caller sets the
     * listener separately with setListener.
     */
    static OnlineGameStatusFragment newInstance(String challengeID) {
        Bundle args = new Bundle();
        args.putString("challengeId", challengeID);

        OnlineGameStatusFragment fragment = new OnlineGameStatusFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.CoinsRequestTheme);

        // The started listener stores the challenge, hands its ID to the listener, then closes the
        // dialog. Any exception from dismiss is logged to Crashlytics rather than thrown back into
        // the event callback.
        GSUtils.setChallengeStartedMessageListener(new GSEventConsumer<GSMessageHandler.ChallengeStartedMessage>() {
            @Override
            public void onEvent(GSMessageHandler.ChallengeStartedMessage challengeStartedMessage) {
                mOnlineGameViewModel.insert(new OnlineGameItem(challengeStartedMessage.getChallenge()));
                if (mListener != null) {
                    mListener.startChallenge(challengeStartedMessage.getChallenge().getChallengeId());
                }
                try {
                    dismiss();
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                }
            }
        });

        // Accepted and declined messages only store the updated challenge; the observer registered
        // below redraws the dialog from it.
        GSUtils.setChallengeAcceptedMessageListener(new GSEventConsumer<GSMessageHandler.ChallengeAcceptedMessage>() {
            @Override
            public void onEvent(GSMessageHandler.ChallengeAcceptedMessage challengeAcceptedMessage) {
                mOnlineGameViewModel.insert(new OnlineGameItem(challengeAcceptedMessage.getChallenge()));
            }
        });

        GSUtils.setChallengeDeclinedMessageListener(new GSEventConsumer<GSMessageHandler.ChallengeDeclinedMessage>() {
            @Override
            public void onEvent(GSMessageHandler.ChallengeDeclinedMessage challengeDeclinedMessage) {
                mOnlineGameViewModel.insert(new OnlineGameItem(challengeDeclinedMessage.getChallenge()));
            }
        });

        // A drawn challenge is removed from the store and the dialog is closed, which through
        // onDismiss also finishes the activity.
        GSUtils.setChallengeDrawnMessageListener(new GSEventConsumer<GSMessageHandler.ChallengeDrawnMessage>() {
            @Override
            public void onEvent(GSMessageHandler.ChallengeDrawnMessage challengeDrawnMessage) {
                mOnlineGameViewModel.delete(challengeDrawnMessage.getChallenge().getChallengeId());
                try {
                    dismiss();
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                }
            }
        });

        Bundle args = getArguments();

        // Scoped to this fragment, so the model lives as long as the dialog does.
        mOnlineGameViewModel = new ViewModelProvider(this).get(OnlineGameViewModel.class);

        if (args != null) {
            mChallengeID = args.getString("challengeId");
            // Observed with the fragment as owner: LiveData calls onChanged only once the owner is
            // started, which comes after onCreateView, so the views that updateAcceptStatus uses
            // are set by then. A null item means the challenge is not stored yet.
            mOnlineGameViewModel.getOnlineGameItem(mChallengeID)
                    .observe(this, new Observer<OnlineGameItem>() {
                        @Override
                        public void onChanged(@Nullable OnlineGameItem onlineGameItem) {
                            updateAcceptStatus(onlineGameItem);
                        }
                    });
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.online_game_status_layout, container, false);

        // Three slots for the other players, filled in the order of the player list built in
        // updateAcceptStatus.
        mStatusViews = new ArrayList<>();
        mStatusViews.add(new StatusViews(root, R.id.first_avatar_layout, R.id.first_vertical_separator, R.id.first_status_textview, R.id.first_status_separator));
        mStatusViews.add(new StatusViews(root, R.id.second_avatar_layout, R.id.second_vertical_separator, R.id.second_status_textview, R.id.second_status_separator));
        // The third slot has no horizontal separator, so its StatusViews keeps that field null.
        mStatusViews.add(new StatusViews(root, R.id.third_avatar_layout, R.id.third_vertical_separator, R.id.third_status_textview));

        // The local player's avatar and name come from Me, not from the challenge, and are set
        // once here.
        View myAvatarLayout = root.findViewById(R.id.my_avatar_layout);
        ImageView avatarView = myAvatarLayout.findViewById(R.id.opponent_avatar);
        mTitleTextView = root.findViewById(R.id.online_game_replay_title);

        avatarView.setImageResource(Me.getAvatarId());
        TextView nameTextView = myAvatarLayout.findViewById(R.id.opponent_player_name);
        nameTextView.setText(Me.getDisplayName());

        mInitMessageTextview = root.findViewById(R.id.init_message_textview);
        mStatusesGroup = root.findViewById(R.id.status_group);
        mActionButtonsGroup = root.findViewById(R.id.actions_buttons_group);

        Button acceptReplayButton = root.findViewById(R.id.accept_replay_invite_button);
        acceptReplayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no service instance the tap does nothing.
                if (GSAndroidPlatform.gs() == null) return;
                GSRequestBuilder builder = GSAndroidPlatform.gs().getRequestBuilder();
                AcceptChallengeRequest request = builder.createAcceptChallengeRequest();
                request.setChallengeInstanceId(mChallengeID);
                request.send(new GSEventConsumer<AcceptChallengeResponse>() {
                    @Override
                    public void onEvent(AcceptChallengeResponse acceptChallengeResponse) {
                        // Only errors are handled here; on success the dialog changes through the
                        // message listeners and the observed item.
                        if (acceptChallengeResponse.hasErrors()) {
                            GSData error = acceptChallengeResponse.getObject("error");
                            Log.d("CHALLENGE", "onEvent: Failed to accept challenge " + GSUtils.parseError(error));
                            // Handle the specific error and inform the user about the following possible
                            // reason: not enough currencies to fulfill the wagers required
                            if (error.getString("currency1Wager") != null &&
                                    error.getString("currency1Wager").equals(
                                            "INSUFFICIENT_FUNDS")
                            ) {
                                Toast.makeText(
                                        getActivity(),
                                        R.string.coins_not_enough_online_message,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                    }
                });
            }
        });

        Button declineReplayButton = root.findViewById(R.id.decline_replay_invite_button);
        declineReplayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (GSAndroidPlatform.gs() == null) return;
                GSRequestBuilder builder = GSAndroidPlatform.gs().getRequestBuilder();
                DeclineChallengeRequest request = builder.createDeclineChallengeRequest();
                request.setChallengeInstanceId(mChallengeID);
                request.send(new GSEventConsumer<DeclineChallengeResponse>() {
                    @Override
                    public void onEvent(DeclineChallengeResponse declineChallengeResponse) {
                        // Errors are only logged. The dialog is dismissed, the local item deleted
                        // and the activity finished whether or not the decline succeeded.
                        if (declineChallengeResponse.hasErrors()) {
                            GSData error = declineChallengeResponse.getObject("error");
                            Log.d("CHALLENGE", "onEvent: Failed to decline challenge " + GSUtils.parseError(error));
                        }
                        dismiss();

                        mOnlineGameViewModel.delete(mChallengeID);
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                });
            }
        });

        mMyStatusMessageTextView = root.findViewById(R.id.my_status_textview);

        return root;
    }

    /**
     * Redraws the dialog from the stored challenge JSON. The title keeps its default creation
     * message when the item is null, when parsing fails, or when the local player is the
     * challenger; only a challenge from someone else turns it into an invitation that names the
     * challenger.
     */
    private void updateAcceptStatus(@Nullable OnlineGameItem onlineGameItem) {
        String message = "Cr\u00e9ation de la nouvelle partie en cours...";
        if (onlineGameItem == null) {
            showInitMessage();
        } else {
            // The challenge may have been shown as being created before: its statuses replace the
            // init message.
            mInitMessageTextview.setVisibility(View.GONE);
            mStatusesGroup.setVisibility(View.VISIBLE);
            try {
                JSONObject challengeJson = new JSONObject(onlineGameItem.getChallengeString());
                MyGSTypes.Challenge challenge = new MyGSTypes.Challenge(challengeJson);
                PlayerDetail challenger = challenge.getChallenger();
                if (!challenger.getId().equals(Me.getID())) {
                    message = challenger.getName() + " vous invite \u00e0 rejouer";
                }
                // The action buttons appear only while the local player has not answered yet.
                setMyStatusLayout(getAcceptanceStatus(challenge, Me.getID()));

                // Slots are given to the other players only, in turn, so the local player takes
                // none. For example, with three challenged players plus the challenger, the three
                // others fill slots 0 to 2.
                int i = 0;
                int slot = 0;
                // Copied into a new list so that adding the challenger does not change the
                // challenge's own challenged list.
                List<PlayerDetail> players = new ArrayList<>(challenge.getChallenged());
                players.add(challenge.getChallenger());
                while (i < players.size()) {
                    if (!players.get(i).getId().equals(Me.getID())) {
                        // With more than three other players, the fourth slot index fails in
                        // mStatusViews.get, and setOtherStatusLayout catches and logs that
                        // exception.
                        setOtherStatusLayout(
                                getAcceptanceStatus(challenge, players.get(i).getId()),
                                slot++,
                                players.get(i),
                                challenge
                        );
                    }
                    i++;
                }
            } catch (JSONException e) {
                // A parse failure is only printed: the statuses group is already visible, the
                // slots keep their last drawn state and the title falls back to the default
                // message.
                e.printStackTrace();
            }
        }
        mTitleTextView.setText(message);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        mListener = null;
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Used while the challenge is not stored yet: it hides the buttons and statuses and shows the
     * init message together with the local status text.
     */
    private void showInitMessage() {
        mActionButtonsGroup.setVisibility(View.GONE);
        mStatusesGroup.setVisibility(View.GONE);
        mInitMessageTextview.setVisibility(View.VISIBLE);
        mMyStatusMessageTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the given slot with the player's avatar, name and status; the avatar resource comes
     * from the challenge's avatar name for that player. Any exception is logged to Crashlytics and
     * stops filling that slot. Examples are an index past the three slots, or requireContext
     * throwing when the fragment is detached.
     */
    private void setOtherStatusLayout(
            ChallengeAcceptStatus status,
            int index,
            PlayerDetail player,
            MyGSTypes.Challenge challenge
    ) {
        try {
            StatusViews views = mStatusViews.get(index);

            ImageView avatarView = views.avatarLayout.findViewById(R.id.opponent_avatar);
            final String avatarId = challenge.getAvatar(player.getId());
            avatarView.setImageResource(Avatars.getAvatarID(requireContext(), avatarId));

            TextView nameTextView = views.avatarLayout.findViewById(R.id.opponent_player_name);
            nameTextView.setText(player.getName());

            switch (status) {
                case ACCEPTED:
                    views.statusTextView.setText(R.string.accept_status_message);
                    break;
                case DECLINED:
                    views.statusTextView.setText(R.string.decline_status_message);
                    break;
                case NOT_ANSWERED_YET:
                    views.statusTextView.setText(R.string.not_answered_status_message);
                    break;
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    /**
     * The buttons and the local status text are shown in turn, never together.
     */
    private void setMyStatusLayout(ChallengeAcceptStatus status) {
        switch (status) {
            case NOT_ANSWERED_YET:
                mActionButtonsGroup.setVisibility(View.VISIBLE);
                mMyStatusMessageTextView.setVisibility(View.GONE);
                break;
            case ACCEPTED:
            case DECLINED:
                mActionButtonsGroup.setVisibility(View.GONE);
                mMyStatusMessageTextView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * The accepted list is searched before the declined list, so a player found in both reads as
     * ACCEPTED. A player in neither list, including an ID absent from the challenge, reads as
     * NOT_ANSWERED_YET.
     */
    private ChallengeAcceptStatus getAcceptanceStatus(MyGSTypes.Challenge challenge, String playerID) {
        final List<PlayerDetail> acceptedPlayers = challenge.getAccepted();
        final List<PlayerDetail> declinedPlayers = challenge.getDeclined();

        for (PlayerDetail player : acceptedPlayers) {
            if (player.getId().equals(playerID)) return ChallengeAcceptStatus.ACCEPTED;
        }

        for (PlayerDetail player : declinedPlayers) {
            if (player.getId().equals(playerID)) return ChallengeAcceptStatus.DECLINED;
        }

        // not answered yet
        return ChallengeAcceptStatus.NOT_ANSWERED_YET;
    }

    /**
     * Called by the host to receive startChallenge; onDismiss drops the reference.
     */
    void setListener(onChallengeReadyListener listener) {
        mListener = listener;
    }

    /**
     * Receives the challenge ID once a started message for the challenge arrives.
     */
    public interface onChallengeReadyListener {
        void startChallenge(String instanceID);
    }

    private enum ChallengeAcceptStatus {
        NOT_ANSWERED_YET,
        ACCEPTED,
        DECLINED
    }

    /**
     * Holds one slot's views, looked up by ID from the dialog root.
     */
    private static class StatusViews {
        final TextView statusTextView;
        final View avatarLayout;
        final View verticalSeparator;
        View horizontalSeparator;
        String playerID;

        /**
         * The horizontal separator is checked for null because the third slot is built without
         * one.
         */
        void hide() {
            avatarLayout.setVisibility(View.GONE);
            statusTextView.setVisibility(View.GONE);
            verticalSeparator.setVisibility(View.GONE);
            if (horizontalSeparator != null) {
                horizontalSeparator.setVisibility(View.GONE);
            }
        }

        /**
         * Mirrors hide, with the same null check for the third slot's missing separator.
         */
        void show() {
            avatarLayout.setVisibility(View.VISIBLE);
            statusTextView.setVisibility(View.VISIBLE);
            verticalSeparator.setVisibility(View.VISIBLE);
            if (horizontalSeparator != null) {
                horizontalSeparator.setVisibility(View.VISIBLE);
            }
        }

        StatusViews(ViewGroup root, int avatarLayoutResID, int verticalSeparatorViewID, int textviewViewID) {
            statusTextView = root.findViewById(textviewViewID);
            verticalSeparator = root.findViewById(verticalSeparatorViewID);
            avatarLayout = root.findViewById(avatarLayoutResID);
        }

        /**
         * Used for the first two slots, which also have a horizontal separator.
         */
        StatusViews(ViewGroup root, int avatarLayoutResID, int verticalSeparatorViewID, int textviewViewID, int horizontalSeparatorViewID) {
            this(root, avatarLayoutResID, verticalSeparatorViewID, textviewViewID);
            horizontalSeparator = root.findViewById(horizontalSeparatorViewID);
        }
    }
}
