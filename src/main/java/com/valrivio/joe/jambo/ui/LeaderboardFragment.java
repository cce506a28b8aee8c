/*
 * Fragment showing three horizontal player lists: one for the coin leaderboard, one for the kora
 * leaderboard and one for recently seen players. Each list gets its own OnlinePlayerAdapter, keyed
 * by a query name. All three adapters share the listener that is told when an opponent is picked.
 */
package com.valrivio.joe.jambo.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrivio.joe.jambo.R;

public class LeaderboardFragment extends Fragment {
    private OnOnlineOpponentSelectedListener mListener;

    /**
     * Must be called before onCreateView, because the adapters receive the listener value when
     * they are created; a later call does not reach lists already built.
     */
    void setOpponentSelectedListener(OnOnlineOpponentSelectedListener listener) {
        this.mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.leaderboard_fragment, container, false);

        RecyclerView bestPlayersRecyclerView = view.findViewById(R.id.best_online_players_recyclerview);
        RecyclerView bestKoratorsRecyclerView = view.findViewById(R.id.best_online_koraters_recyclerview);
        RecyclerView randomPlayersRecyclerView = view.findViewById(R.id.random_online_players_recyclerview);

        bestPlayersRecyclerView.setAdapter(new OnlinePlayerAdapter(getActivity(), "COINS_LEADERBOARD", mListener));
        // Tells RecyclerView that item changes do not resize the list itself, so it can skip
        // relayout of the view.
        bestPlayersRecyclerView.setHasFixedSize(true);
        bestPlayersRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        bestKoratorsRecyclerView.setAdapter(new OnlinePlayerAdapter(getActivity(), "KORAS_LEADERBOARD", mListener));
        bestKoratorsRecyclerView.setHasFixedSize(true);
        bestKoratorsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        randomPlayersRecyclerView.setAdapter(new OnlinePlayerAdapter(getActivity(), "MOST_RECENTLY_SEEN", mListener));
        randomPlayersRecyclerView.setHasFixedSize(true);
        randomPlayersRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        return view;
    }
}
