package com.valrivio.joe.jambo.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrivio.joe.jambo.R;
import com.valrivio.joe.jambo.db.entity.OnlineGameItem;
import com.valrivio.joe.jambo.viewmodel.OnlineGameViewModel;

import java.util.List;

/**
 * A tab of the home screen's pagers: a list fed with the stored online games each time they
 * change. By default the list shows challenges.
 */
public abstract class RecyclerViewFragment extends Fragment {

    protected String mTitle;
    protected RecyclerView mRecyclerView;

    public String getTitle() {
        return mTitle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.challenges_recyclerview, container, false);

        mRecyclerView = rootView.findViewById(R.id.simple_layout_with_recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(new RunningChallengesAdapter(getContext()));

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        new ViewModelProvider(this).get(OnlineGameViewModel.class).getOnlineGameItems()
                .observe(getViewLifecycleOwner(), this::updateChallengesList);
    }

    /**
     * Called with all the stored online games of the player each time they change.
     */
    public abstract void updateChallengesList(List<OnlineGameItem> onlineGames);
}
