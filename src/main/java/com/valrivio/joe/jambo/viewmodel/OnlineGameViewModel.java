/*
 * Wraps the repository's online game rows for the UI. It builds its own repository and passes each
 * call through: single items by id as LiveData or a raw object, all items as LiveData, and inserts
 * of one item or a list. Deletes and the hide, reveal and complete actions on challenges go
 * through the same way, each one addressed by challenge id.
 */
package com.valrivio.joe.jambo.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.valrivio.joe.jambo.db.entity.OnlineGameItem;
import com.valrivio.joe.jambo.utils.MyRepository;

import java.util.List;

public class OnlineGameViewModel extends AndroidViewModel {
    private final MyRepository mRepository;
    private LiveData<OnlineGameItem> mOnlineGameItem;

    public OnlineGameViewModel(Application application) {
        super(application);
        mRepository = new MyRepository(application);
    }

    public LiveData<OnlineGameItem> getOnlineGameItem(String id) {
        // Each call returns the repository's LiveData for that id; callers observe it for updates.
        return mRepository.getOnlineGameItem(id);
    }

    public OnlineGameItem getRawOnlineGameItem(String challengeId) {
        return mRepository.getRawOnlineGameItem(challengeId);
    }

    public LiveData<List<OnlineGameItem>> getOnlineGameItems() {
        return mRepository.getOnlineGameItems();
    }

    public void insert(OnlineGameItem onlineGameItem) {
        mRepository.insertOnlineGameItem(onlineGameItem);
    }

    /**
     * Keyed by the challenge id, the same key as getRawOnlineGameItem.
     */
    public void delete(String challengeId) {
        mRepository.deleteOnlineGameItem(challengeId);
    }

    public void insert(List<OnlineGameItem> onlineGameItems) {
        mRepository.insertOnlineGameItems(onlineGameItems);
    }

    /**
     * Challenges are keyed by their id here and in completeOnlineChallenge.
     */
    public void hideChallenge(String challengeId) {
        mRepository.hideChallenge(challengeId);
    }

    /**
     * Takes no id, unlike hideChallenge; the repository decides which challenges become visible
     * again.
     */
    public void revealChallenges() {
        mRepository.revealChallenges();
    }

    public void completeOnlineChallenge(String challengeId) {
        mRepository.completeOnlineChallenge(challengeId);
    }
}
