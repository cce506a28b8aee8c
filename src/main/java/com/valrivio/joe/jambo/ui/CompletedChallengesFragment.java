package com.valrivio.joe.jambo.ui;

import com.valrivio.joe.jambo.db.entity.OnlineGameItem;
import com.valrivio.joe.jambo.model.Invite;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * A fragment containing the list of completed challenges data.
 */
public class CompletedChallengesFragment extends RecyclerViewFragment {

    public CompletedChallengesFragment() {
        mTitle = "Parties terminées";
    }

    /**
     * Replaces the adapter data with completed challenges that have a winner, newest first.
     */
    @Override
    public void updateChallengesList(List<OnlineGameItem> challenges) {

        /*
         * Build the completed challenges list from the online games list
         */
        List<Invite> completedChallenges = new ArrayList<>();

        for (OnlineGameItem onlineGameItem : challenges) {

            // A completed challenge with a null winner id is left out of the list.
            if (onlineGameItem.isChallengeCompleted() && new Invite(onlineGameItem.getChallengeObject()).getWinnerId() != null) {
                completedChallenges.add(new Invite(onlineGameItem.getChallengeObject()));
            }
        }

        // Sort the list by date descending so that recent-to-old data are loaded in the UI
        Comparator<Invite> comparator = new Comparator<Invite>() {
            @Override
            public int compare(Invite challenge1, Invite challenge2) {
                return challenge1.getStartDate().compareTo(challenge2.getStartDate()) * -1;
            }
        };

        // Set new data in the recycler view
        ((RunningChallengesAdapter) Objects.requireNonNull(mRecyclerView.getAdapter()))
                .setAdapterData(completedChallenges, comparator);
    }
}
