/*
 * Keeps the local game history row of the signed-in player in a static field that repository
 * LiveData fills and every instance shares. The constructor observes the row of the current or
 * last known player until onCleared. restoreInfos observes by activity lifecycle and also copies
 * the name, avatar and id back into Me. resetLocalGameHistory and initDb zero the counters of that
 * cached row and write it back, so the row has to have been delivered first. The other methods
 * pass straight to the repository.
 */
package com.valrivio.joe.jambo.viewmodel;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.gamesparks.sdk.api.autogen.GSResponseBuilder;
import com.valrivio.joe.jambo.db.entity.LocalGameHistoryItem;
import com.valrivio.joe.jambo.model.Me;
import com.valrivio.joe.jambo.utils.JamboDefaultPrefManager;
import com.valrivio.joe.jambo.utils.MyRepository;

public class LocalGameHistoryViewModel extends AndroidViewModel {
    private final MyRepository mRepository;
    /**
     * Static, so a row delivered to one instance is the one a reset in another instance writes.
     * The latest delivery from either observer wins.
     */
    private static LocalGameHistoryItem mLocalGameHistoryItem;
    private final LiveData<LocalGameHistoryItem> mObservedItem;
    private final Observer<LocalGameHistoryItem> mItemObserver;

    public LocalGameHistoryViewModel(Application application) {
        super(application);
        mRepository = new MyRepository(application);
        // Fall back to the last known player when no one is signed in yet
        String playerId = Me.getID();
        if (playerId == null) {
            playerId = JamboDefaultPrefManager.getLatestPlayerID(application.getApplicationContext());
        }
        // observeForever is bound to no lifecycle, so onCleared removes the observer.
        // Null values are stored too, unlike in restoreInfos.
        mObservedItem = mRepository.getLocalGameHistoryItem(playerId);
        mItemObserver = new Observer<LocalGameHistoryItem>() {
            @Override
            public void onChanged(LocalGameHistoryItem localGameHistoryItem) {
                mLocalGameHistoryItem = localGameHistoryItem;
            }
        };
        mObservedItem.observeForever(mItemObserver);
        Log.d("LOCAL_HISTORY", "LocalGameHistoryViewModel: " + mLocalGameHistoryItem);
    }

    @Override
    protected void onCleared() {
        mObservedItem.removeObserver(mItemObserver);
    }

    public LocalGameHistoryItem getItem() {
        // Reads by Me.getID() alone, without the stored latest-id fallback that the constructor
        // uses.
        return mRepository.getRawLocalGameHistoryItem(Me.getID());
    }

    /**
     * Each call returns a new LiveData from the repository; observing it does not update the
     * shared cached row.
     */
    public LiveData<LocalGameHistoryItem> getItem(String myPlayerId) {
        return mRepository.getLocalGameHistoryItem(myPlayerId);
    }

    /**
     * Expects the shared row to have been set by an observer beforehand; unlike initDb, it never
     * creates one.
     */
    public void resetLocalGameHistory() {
        mLocalGameHistoryItem.mGamesAgainstMe = 0;
        mLocalGameHistoryItem.mLossesAgainstMe = 0;
        mLocalGameHistoryItem.mKoraGivenByMe = 0;
        mLocalGameHistoryItem.mDoubleKoraGivenByMe = 0;
        mLocalGameHistoryItem.mKoraGivenToMe = 0;
        mLocalGameHistoryItem.mDoubleKoraGivenToMe = 0;
        mLocalGameHistoryItem.mShallBeSynced = 0;
        mRepository.insertLocalGameHistoryItem(mLocalGameHistoryItem);
    }

    /**
     * Same zeroing as resetLocalGameHistory, but it first copies the name, id and avatar from Me.
     * Without a delivered item (no row yet) it starts from a new one.
     */
    public void initDb() {
        if (mLocalGameHistoryItem == null) {
            mLocalGameHistoryItem = new LocalGameHistoryItem();
        }
        mLocalGameHistoryItem.mDisplayName = Me.getDisplayName();
        mLocalGameHistoryItem.mMyPlayerId = Me.getID();
        mLocalGameHistoryItem.mAvatarResName = Me.getAvatarResName();
        mLocalGameHistoryItem.mGamesAgainstMe = 0;
        mLocalGameHistoryItem.mLossesAgainstMe = 0;
        mLocalGameHistoryItem.mKoraGivenByMe = 0;
        mLocalGameHistoryItem.mDoubleKoraGivenByMe = 0;
        mLocalGameHistoryItem.mKoraGivenToMe = 0;
        mLocalGameHistoryItem.mDoubleKoraGivenToMe = 0;
        mLocalGameHistoryItem.mShallBeSynced = 0;
        mRepository.insertLocalGameHistoryItem(mLocalGameHistoryItem);
    }

    public void restoreInfos(final AppCompatActivity activity) {
        String playerId = JamboDefaultPrefManager.getLatestPlayerID(activity);
        // Tied to the activity's lifecycle, so the observer goes away with the activity. Null
        // deliveries are skipped, which leaves Me unchanged when no row exists.
        mRepository.getLocalGameHistoryItem(playerId).observe(activity, new Observer<LocalGameHistoryItem>() {
            @Override
            public void onChanged(LocalGameHistoryItem localGameHistoryItem) {
                if (localGameHistoryItem != null) {
                    mLocalGameHistoryItem = localGameHistoryItem;
                    Me.setDisplayName(mLocalGameHistoryItem.mDisplayName);
                    // Me's avatar setter takes the activity as its context.
                    Me.setAvatarResName(mLocalGameHistoryItem.mAvatarResName, activity);
                    Me.setID(mLocalGameHistoryItem.mMyPlayerId);
                }
            }
        });
    }

    public void insert(LocalGameHistoryItem localGameHistoryItem) {
        mRepository.insertLocalGameHistoryItem(localGameHistoryItem);
    }

    public void update(LocalGameHistoryItem localGameHistoryItem) {
        mRepository.updateLocalGameHistoryItem(localGameHistoryItem);
    }

    /**
     * Hands the string straight to the repository and leaves the cached row untouched.
     */
    public void saveOngoingCpuGameData(String OngoingCpuGameData) {
        mRepository.storeOngoingCpuGameData(OngoingCpuGameData);
    }

    /**
     * Only mBalance is set here. Every other field keeps the default of a new LocalGameHistoryItem
     * when the item is passed to update.
     */
    public void updateBalance(int balance) {
        LocalGameHistoryItem balanceUpgrade = new LocalGameHistoryItem();
        balanceUpgrade.mBalance = balance;
        update(balanceUpgrade);
    }

    /**
     * Passes the server response and the caller's context straight to the repository.
     */
    public void updateFromServer(GSResponseBuilder.AccountDetailsResponse accountDetailsResponse, Context context) {
        mRepository.updateFromServer(accountDetailsResponse, context);
    }
}
