/*
 * Lets the player find online opponents in two ways: a horizontal strip of recent opponents filled
 * from the activity-scoped GameHistoryViewModel, and a three-column grid filled by a name search
 * sent to the GameSparks backend as a SEARCH_PLAYER log event. Both lists use an
 * OnlinePlayerAdapter built with the listener held at view creation, so
 * setOpponentSelectedListener has to run before onCreateView. A tap on the search button plays a
 * tap sound when the host activity provides one, normalises the typed name and hands it to
 * searchOpponent. The response callback of searchOpponent clears the grid, then shows the found
 * player, a hint, or a toast.
 */
package com.valrivio.joe.jambo.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gamesparks.sdk.GSEventConsumer;
import com.gamesparks.sdk.android.GSAndroidPlatform;
import com.gamesparks.sdk.api.GSData;
import com.gamesparks.sdk.api.autogen.GSResponseBuilder;
import com.valrivio.joe.jambo.R;
import com.valrivio.joe.jambo.db.entity.GameHistoryItem;
import com.valrivio.joe.jambo.utils.ISoundEffectManager;
import com.valrivio.joe.jambo.viewmodel.GameHistoryViewModel;

import java.util.List;
import java.util.Objects;

public class SearchOnlinePlayerFragment extends Fragment {

    private View mRootView;
    private EditText mSearchedOpponentEdittext;
    private RecyclerView mSearchResultsRecyclerview;
    private OnOnlineOpponentSelectedListener mListener;
    private TextView mRecentOpponentsHintTextView, mSearchOpponentHintTextView;

    // Sound effects management
    private ISoundEffectManager mSoundEffectManager = null;

     /**
      * Package-private setter whose value is read only when onCreateView builds the two adapters,
      * so a listener set afterwards does not reach adapters already created.
      */
     void setOpponentSelectedListener(OnOnlineOpponentSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sound stays off (null) when the host activity does not implement ISoundEffectManager,
        // and the tap handler checks for null before playing.
        mSoundEffectManager = (getActivity() instanceof ISoundEffectManager) ? (ISoundEffectManager) getActivity() : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.online_player_search_fragment, container, false);

        mSearchedOpponentEdittext = mRootView.findViewById(R.id.searched_opponent_edittext);
        ImageButton startOpponentSearchButton = mRootView.findViewById(R.id.start_opponent_search_imagebutton);
        RecyclerView recentOpponentsRecyclerView = mRootView.findViewById(R.id.recents_opponents_recyclerview);

        // Set the adapter for the search results recyclerview
        mSearchResultsRecyclerview = mRootView.findViewById(R.id.opponents_search_recyclerview);
        mSearchResultsRecyclerview.addItemDecoration(new CpuPersonaRecyclerViewSpacing(requireActivity(), R.dimen.cpu_persona_spacing));
        mSearchResultsRecyclerview.setAdapter(new OnlinePlayerAdapter(getActivity(), mListener));
        mSearchResultsRecyclerview.setHasFixedSize(true);
        // Search results are laid out three per row, below the spacing decoration added above.
        mSearchResultsRecyclerview.setLayoutManager(new GridLayoutManager(getActivity(), 3));

        mRecentOpponentsHintTextView = mRootView.findViewById(R.id.recent_players_hint_textview);
        mSearchOpponentHintTextView = mRootView.findViewById(R.id.search_online_player_hint_textview);

        recentOpponentsRecyclerView.setHasFixedSize(true);
        recentOpponentsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        final OnlinePlayerAdapter recentOpponentsAdapter = new OnlinePlayerAdapter(getActivity(), mListener);
        recentOpponentsRecyclerView.setAdapter(recentOpponentsAdapter);

        // The view model comes from the activity's provider, so it is the same
        // GameHistoryViewModel instance any other caller of that provider gets. Observing with
        // getViewLifecycleOwner drops the observer when this fragment's view is destroyed.
        ViewModelProvider provider = new ViewModelProvider(requireActivity());
        GameHistoryViewModel historyViewModel = provider.get(GameHistoryViewModel.class);
        historyViewModel.getGameHistoryItems().observe(getViewLifecycleOwner(), new Observer<List<GameHistoryItem>>() {
            @Override
            public void onChanged(List<GameHistoryItem> gameHistoryItems) {
                if(gameHistoryItems==null || gameHistoryItems.size()== 0) {
                    mRecentOpponentsHintTextView.setVisibility(View.VISIBLE);
                } else {
                    // Rows are replaced only when the new list is longer than the adapter's
                    // current item count. With 3 rows shown, an update of 3 items is ignored and
                    // one of 4 replaces them, and a shorter non-empty list also leaves the old
                    // rows in place.
                    if (gameHistoryItems.size() > recentOpponentsAdapter.getItemCount()) {
                        mRecentOpponentsHintTextView.setVisibility(View.GONE);
                        recentOpponentsAdapter.setRecentPlayers(gameHistoryItems);
                    }
                }
            }
        });

        startOpponentSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mSoundEffectManager != null) {
                    mSoundEffectManager.playSound(ISoundEffectManager.SoundType.BUTTON_TAP);
                }
                // The name is lower-cased and trimmed before sending, so "  Joe " is searched as
                // "joe", and a blank field sends nothing.
                String playerName = mSearchedOpponentEdittext.getText().toString().toLowerCase().trim();
                if(!playerName.isEmpty()) {
                    searchOpponent(playerName);
                }
            }
        });

        return mRootView;
    }

    /**
     * When the GameSparks instance is not available, no request is sent and the user gets no
     * feedback.
     */
    private void searchOpponent(String playerName) {

        // Call a Cloud Code to get the requested player's info
        final OnlinePlayerAdapter adapter = (OnlinePlayerAdapter) mSearchResultsRecyclerview.getAdapter();

        if (GSAndroidPlatform.gs() != null) {
            // The name travels as the USERNAME attribute of the SEARCH_PLAYER event, and the
            // answer arrives later through onEvent.
            GSAndroidPlatform.gs().getRequestBuilder().createLogEventRequest().setEventKey("SEARCH_PLAYER")
                    .setEventAttribute("USERNAME", playerName)
                    .send(new GSEventConsumer<GSResponseBuilder.LogEventResponse>() {
                        @Override
                        public void onEvent(GSResponseBuilder.LogEventResponse response) {

                            // The grid is emptied before the response is inspected, so an error or
                            // a miss also removes the previous search's result. onCreateView
                            // always sets an adapter, so requireNonNull passes once the view
                            // exists.
                            Objects.requireNonNull(adapter).clear();

                            GSData scriptData = response.getScriptData();
                            Log.d("SEARCH_PLAYER", "onEvent: Raw response: " + response.hasErrors() + " -- keys: " + response.getBaseData().keySet().toString());
                            // Three outcomes follow. A backend error shows the error object in a
                            // toast. Script data holding a "player" object fills the grid.
                            // Otherwise the hint is shown, with a toast added only when the script
                            // data itself is missing.
                            if (response.hasErrors()) {
                                Log.d("SEARCH_PLAYER", "onEvent: " + response.getObject("error").toString());
                                // The toast is shown only while the page is still on screen.
                                if (isAdded()) {
                                    Toast.makeText(getActivity(), "ERROR: " + response.getObject("error").toString(), Toast.LENGTH_SHORT).show();
                                }
                            }
                            else
                            if (scriptData != null) {
                                GSData searchResponseData = scriptData.getObject("player");
                                // Script data without a "player" entry counts as an unknown name,
                                // which brings back the hint and a log line but no toast.
                                if (searchResponseData != null) {
                                    mSearchOpponentHintTextView.setVisibility(View.GONE);
                                    adapter.setSearchResult(searchResponseData);
                                } else {
                                    mSearchOpponentHintTextView.setVisibility(View.VISIBLE);
                                    Log.d("SEARCH_PLAYER", "onEvent: No player found for " + playerName);
                                }
                            } else {
                                mSearchOpponentHintTextView.setVisibility(View.VISIBLE);
                                // The toast is shown only while the page is still on screen.
                                if(isAdded()) {
                                    Toast.makeText(getActivity(), playerName + " n'est pas connu sur le tatami:-(\nVérifie l'orthographe ou essaye un autre pseudo:-)", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
        }
    }
}
