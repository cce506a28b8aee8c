package com.valrivio.joe.jambo.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.valrivio.joe.jambo.db.entity.OnlineGameItem;
import com.valrivio.joe.jambo.utils.MyRepository;

import java.util.List;

/**
 * Passes online game storage straight through to its own MyRepository.
 */
public class OnlineGameViewModel extends AndroidViewModel {
    private final MyRepository mRepository;
    private LiveData<OnlineGameItem> mOnlineGameItem;

    public OnlineGameViewModel(Application application) {
        super(application);
        mRepository = new MyRepository(application);
    }

    /**
     * Observable stream; getRawOnlineGameItem instead returns the item as it stands at call time.
     */
    public LiveData<OnlineGameItem> getOnlineGameItem(String id) {
        return mRepository.getOnlineGameItem(id);
    }

    public OnlineGameItem getRawOnlineGameItem(String otherPlayerId) {
        return mRepository.getRawOnlineGameItem(otherPlayerId);
    }

    public LiveData<List<OnlineGameItem>> getOnlineGameItems() {
        return mRepository.getOnlineGameItems();
    }

    public void insert(OnlineGameItem onlineGameItem) {
        mRepository.insertOnlineGameItem(onlineGameItem);
    }

    /**
     * Keyed by the other player's id, the same key as getRawOnlineGameItem.
     */
    public void delete(String otherPlayerId) {
        mRepository.deleteOnlineGameItem(otherPlayerId);
    }

    public void insert(List<OnlineGameItem> onlineGameItems) {
        mRepository.insertOnlineGameItems(onlineGameItems);
    }

    /**
     * Challenges are keyed by their creator's id here and in completeOnlineChallenge.
     */
    public void hideChallenge(String creatorId) {
        mRepository.hideChallenge(creatorId);
    }

    public void revealChallenges() {
        mRepository.revealChallenges();
    }

    public void completeOnlineChallenge(String creatorId) {
        mRepository.completeOnlineChallenge(creatorId);
    }
}
