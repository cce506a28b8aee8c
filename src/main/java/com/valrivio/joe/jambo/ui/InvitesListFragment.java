package com.valrivio.joe.jambo.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;

import com.valrivio.joe.jambo.db.entity.OnlineGameItem;
import com.valrivio.joe.jambo.model.Invite;
import com.valrivio.joe.jambo.model.Me;
import com.valrivio.joe.jambo.utils.MyGSTypes;

import java.util.ArrayList;
import java.util.List;

/*
 * This fragment is responsible for displaying the different invites that the user has for online
 * games.
 */
public class InvitesListFragment extends RecyclerViewFragment {

    /**
     * The title is fixed when the fragment is constructed.
     */
    public InvitesListFragment() {
        super();
        mTitle = "Invitations";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // attach adapter
        PendingInvitesAdapter adapter =
                new PendingInvitesAdapter(getContext());
        mRecyclerView.setAdapter(adapter);

        // links the rv to item touch helper
        ItemTouchHelper.Callback inviteTouchHelperCallback =
                new InviteTouchHelperCallback(getContext(), adapter);

        ItemTouchHelper touchHelper = new ItemTouchHelper(inviteTouchHelperCallback);
        // Attaching routes swipes on invite cards to the adapter through
        // InviteTouchHelperCallback.
        touchHelper.attachToRecyclerView(mRecyclerView);

        return rootView;
    }

    /*
     * Only challenges that have state ISSUED and that the current player has not accepted yet
     * are listed as invites.
     */
    @Override
    public void updateChallengesList(List<OnlineGameItem> onlineGames) {
        // Left out are items with no challenge object, challenges not in state ISSUED, and ISSUED
        // ones this player already accepted.
        final List<Invite> filteredList = new ArrayList<>();

        for (OnlineGameItem onlineGameItem : onlineGames) {
            MyGSTypes.Challenge challenge = onlineGameItem.getChallengeObject();
            if (challenge != null && challenge.getState().equals("ISSUED")
                    &&  !challenge.hasAcceptedChallenge(Me.getID())) {
                filteredList.add(new Invite(challenge));
            }
        }

        // The cast relies on onCreateView having installed a PendingInvitesAdapter, so this must
        // run after the view is created.
        PendingInvitesAdapter adapter = (PendingInvitesAdapter) mRecyclerView.getAdapter();
        adapter.setAdapterData(filteredList);
    }
}
