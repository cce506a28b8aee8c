/*
 * Gives the game history screens one repository, built from the application. The constructor
 * fetches the observable list of history items once, and every getGameHistoryItems call returns
 * that same LiveData. Raw reads and single or list inserts go straight to the repository.
 */
package com.valrivio.joe.jambo.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.valrivio.joe.jambo.db.entity.GameHistoryItem;
import com.valrivio.joe.jambo.utils.MyRepository;

import java.util.List;

public class GameHistoryViewModel extends AndroidViewModel {
    private final MyRepository mRepository;
    private final LiveData<List<GameHistoryItem>> mGameHistoryItems;

    public GameHistoryViewModel(Application application) {
        super(application);
        mRepository = new MyRepository(application);
        mGameHistoryItems = mRepository.getGameHistoryItems();
    }

    public LiveData<List<GameHistoryItem>> getGameHistoryItems() {
        return mGameHistoryItems;
    }

    /**
     * Returns a plain list rather than LiveData, so callers see no later changes.
     */
    public List<GameHistoryItem> getRawGameHistoryItems() {
        return mRepository.getRawGameHistoryItems();
    }

    public void insert(GameHistoryItem gameHistoryItem) {
        mRepository.insertGameHistoryItem(gameHistoryItem);
    }

    public void insert(List<GameHistoryItem> gameHistoryItems) {
        mRepository.insertGameHistoryItems(gameHistoryItems);
    }
}
