package com.valrivio.joe.jambo.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;

import com.valrivio.joe.jambo.db.entity.OnlineGameItem;
import com.valrivio.joe.jambo.model.ChatMessage;
import com.valrivio.joe.jambo.model.Invite;
import com.valrivio.joe.jambo.model.Me;
import com.valrivio.joe.jambo.utils.MyGSTypes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A fragment containing the list of the player's games that are not completed nor hidden.
 */
public class RunningChallengesFragment extends RecyclerViewFragment {

    public RunningChallengesFragment() {
        mTitle = "Parties en cours";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // This list leaves hidden challenges out, so it takes the swipe that hides one
        ItemTouchHelper touchHelper = new ItemTouchHelper(new ChallengeTouchHelperCallback(getContext(),
                (RunningChallengesAdapter) mRecyclerView.getAdapter()));
        touchHelper.attachToRecyclerView(mRecyclerView);

        return rootView;
    }

    /**
     * Keeps the RUNNING games, the COMPLETE ones this player has not seen to their end yet and the
     * ISSUED ones this player accepted, ordered by status (a winner first, then the player's turn).
     */
    @Override
    public void updateChallengesList(List<OnlineGameItem> onlineGames) {
        List<Invite> runningChallenges = new ArrayList<>();

        for (OnlineGameItem onlineGameItem : onlineGames) {
            MyGSTypes.Challenge challenge = onlineGameItem.getChallengeObject();
            if (challenge != null && !onlineGameItem.isChallengeCompleted() && !onlineGameItem.isChallengeHidden()
                    && (challenge.getState().equals("RUNNING") || challenge.getState().equals("COMPLETE")
                    || (challenge.getState().equals("ISSUED") && challenge.hasAcceptedChallenge(Me.getID())))) {
                // Messages beyond those already read make the chat mark show
                boolean hasUnreadMessages = ChatMessage.getChatMessagesFromChallenge(challenge).size()
                        > onlineGameItem.getChatMessagesReadNb();
                runningChallenges.add(new Invite(challenge, hasUnreadMessages));
            }
        }

        Comparator<Invite> comparator = new Comparator<Invite>() {
            @Override
            public int compare(Invite challenge1, Invite challenge2) {
                return challenge1.getStatusIndex() - challenge2.getStatusIndex();
            }
        };

        ((RunningChallengesAdapter) mRecyclerView.getAdapter()).setAdapterData(runningChallenges, comparator);
    }
}
