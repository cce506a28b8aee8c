/*
 * Keeps the app's game data in a Room database behind one object: per-opponent game history, the
 * player's own stats row and online challenges. Writes go through small static AsyncTask
 * subclasses, each holding only the DAO it needs. Reads either return Room LiveData or query the
 * DAO directly on the caller's thread. When an online challenge is stored and its game data first
 * shows a winner, insertOnlineGamesAsyncTask turns the result into a stats change and applies it
 * through updateLocalGameItem, which also sends it to GameSparks as a SYNC_STATS event. Account
 * details from the server replace the local stats row only while that row's mShallBeSynced is 0;
 * updateLocalGameItem calls resetShallBeSynced once its event is accepted.
 */
package com.valrivio.joe.jambo.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.lifecycle.LiveData;

import com.crashlytics.android.Crashlytics;
import com.gamesparks.sdk.GSEventConsumer;
import com.gamesparks.sdk.android.GSAndroidPlatform;
import com.gamesparks.sdk.api.autogen.GSResponseBuilder;
import com.google.common.primitives.Ints;
import com.valrivio.joe.jambo.db.MyRoomDatabase;
import com.valrivio.joe.jambo.db.dao.GameHistoryDAO;
import com.valrivio.joe.jambo.db.dao.LocalGameHistoryDAO;
import com.valrivio.joe.jambo.db.dao.OnlineGameDAO;
import com.valrivio.joe.jambo.db.entity.GameHistoryItem;
import com.valrivio.joe.jambo.db.entity.LocalGameHistoryItem;
import com.valrivio.joe.jambo.db.entity.OnlineGameItem;
import com.valrivio.joe.jambo.model.GameContext;
import com.valrivio.joe.jambo.model.GameWinner;
import com.valrivio.joe.jambo.model.Me;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class MyRepository {

    /**
     * Kept only for the JamboDefaultPrefManager calls in updateTips and getTip.
     */
    private final Context mContext;
    private final GameHistoryDAO mGameHistoryDAO;
    private final LocalGameHistoryDAO mLocalGameHistoryDAO;
    private final OnlineGameDAO mOnlineGameDAO;
    private final LiveData<List<GameHistoryItem>> mGameHistoryItems;

    public MyRepository(Context context) {
        MyRoomDatabase db = MyRoomDatabase.getDatabase(context);
        mContext = context;
        mGameHistoryDAO = db.gameHistoryDAO();
        mLocalGameHistoryDAO = db.localGameHistoryDAO();
        mOnlineGameDAO = db.onlineGameDAO();
        // The query is built once, with the player ID current at construction; getOnlineGameItems
        // instead reads Me.getID() on every call.
        mGameHistoryItems = mGameHistoryDAO.getAllOpponents(Me.getID());
    }

    // Room executes all queries on a separate thread.
    // Observed LiveData will notify the observer when the data has changed.
    public LiveData<List<GameHistoryItem>> getGameHistoryItems() {
        return mGameHistoryItems;
    }

    /**
     * Each call creates a new task because an AsyncTask can be executed only once; tasks started
     * with execute() run one at a time, in submission order, on the default serial executor.
     */
    public void insertGameHistoryItem(GameHistoryItem item) {
        new insertGameHistoryAsyncTask(mGameHistoryDAO).execute(item);
    }

    public void deleteOnlineGameItem(String challengeId) {
        new deleteAsyncTaskDeleteOnlineGame(mOnlineGameDAO).execute(challengeId);
    }

    public void insertLocalGameHistoryItem(LocalGameHistoryItem item) {
        new insertLocalGameHistoryAsyncTask(mLocalGameHistoryDAO).execute(item);
    }

    public LiveData<OnlineGameItem> getOnlineGameItem(String challengeId){
        return mOnlineGameDAO.getOnlineGame(challengeId);
    }

    public LiveData<LocalGameHistoryItem> getLocalGameHistoryItem(String playerId){
        return mLocalGameHistoryDAO.getLocalGameHistoryItem(playerId);
    }

    /**
     * Shared by the per-game stats path and updateLocalGameHistoryItem: it passes the item's
     * counters to the DAO's update, then reports the stored totals. The GameSparks callback runs
     * later, after this method has returned. Only a response without errors leads to
     * resetShallBeSynced; on error it is not called.
     */
    private static void updateLocalGameItem(final LocalGameHistoryDAO asyncTaskDao, final LocalGameHistoryItem item) {
        asyncTaskDao.update(item.mMyPlayerId, item.mBalance, item.mLossesAgainstMe,
                item.mKoraGivenByMe, item.mDoubleKoraGivenByMe, item.mKoraGivenToMe, item.mDoubleKoraGivenToMe,
                item.mGamesAgainstMe, 1);
        // Read the row back after the update so the event carries the stored values. The item from
        // insertOnlineGamesAsyncTask holds only one game's changes.
        final LocalGameHistoryItem updateItem = asyncTaskDao.getRawItem(item.mMyPlayerId);
        // DEBUG Purpose
        if(item.mBalance>Utils.SYNC_DEBUG_BET_THRESHOLD){
            Crashlytics.setString("userIds", Me.getID()+" - "+Me.getDisplayName());
            Crashlytics.log("Syncing Stats for updateAmount: " + item.mBalance);
        }
        // Without a stored row or a platform instance no event is sent and resetShallBeSynced is
        // not called.
        if(updateItem!=null && GSAndroidPlatform.gs()!=null) {
            // The attributes come from the re-read row: NB_GAMES_WON is filled from
            // mLossesAgainstMe, the field insertOnlineGamesAsyncTask sets to 1 when Me won.
            GSAndroidPlatform.gs().getRequestBuilder().createLogEventRequest().setEventKey("SYNC_STATS")
                    .setEventAttribute("BALANCE", updateItem.mBalance)
                    .setEventAttribute("NB_GAMES_PLAYED", updateItem.mGamesAgainstMe)
                    .setEventAttribute("NB_GAMES_WON", updateItem.mLossesAgainstMe)
                    .setEventAttribute("NB_KORAS", updateItem.mKoraGivenByMe)
                    .setEventAttribute("NB_DOUBLE_KORAS", updateItem.mDoubleKoraGivenByMe)
                    .setEventAttribute("NB_KORAS_RECEIVED", updateItem.mKoraGivenToMe)
                    .setEventAttribute("NB_DOUBLE_KORAS_RECEIVED", updateItem.mDoubleKoraGivenToMe).send(new GSEventConsumer<GSResponseBuilder.LogEventResponse>() {
                @Override
                public void onEvent(GSResponseBuilder.LogEventResponse response) {
                    if (!response.hasErrors()) {
                        asyncTaskDao.resetShallBeSynced(updateItem.mMyPlayerId);
                    }
                }
            });
        }
    }

    /**
     * Runs the query synchronously on the calling thread, unlike getOnlineGameItem, which returns
     * observable LiveData.
     */
    public OnlineGameItem getRawOnlineGameItem(String challengeId) {
        return mOnlineGameDAO.getRawItem(challengeId);
    }

    public LiveData<List<OnlineGameItem>> getOnlineGameItems() {
        return mOnlineGameDAO.getOnlineGames(Me.getID());
    }

    /**
     * The list is copied into an array so one background run inserts every item, in list order.
     */
    public void insertGameHistoryItems(List<GameHistoryItem> itemList) {
        new insertGameHistoryAsyncTask(mGameHistoryDAO).execute(itemList.toArray(new GameHistoryItem[0]));
    }

    public LocalGameHistoryItem getRawLocalGameHistoryItem(String playerId) {
        return mLocalGameHistoryDAO.getRawItem(playerId);
    }

    /**
     * Goes through the same merge as insertOnlineGameItems, so storing a single challenge can also
     * update the player's stats.
     */
    public void insertOnlineGameItem(OnlineGameItem onlineGameItem) {
        new insertOnlineGamesAsyncTask(mOnlineGameDAO, mLocalGameHistoryDAO).execute(onlineGameItem);
    }

    public void hideChallenge(String challId){
        new hideChallengeAsyncTask(mOnlineGameDAO).execute(challId);
    }

    /**
     * Queued behind any earlier hideChallenge tasks, so a hide followed by a reveal is applied in
     * that order.
     */
    public void revealChallenges(){
        new revealChallengesAsyncTask(mOnlineGameDAO).execute();
    }

    public void updateTips(List<String> tipList) {
        JamboDefaultPrefManager.updateTips(mContext, tipList);
    }

    public String getTip() {
        return JamboDefaultPrefManager.getTip(mContext);
    }

    public void updateLocalGameHistoryItem(LocalGameHistoryItem item) {
        new updateLocalAccountInfosTask(mLocalGameHistoryDAO).execute(item);
    }

    /**
     * Writes on the caller's thread and keys the data to the current Me ID.
     */
    public void storeOngoingCpuGameData(String gameData) {
        mLocalGameHistoryDAO.storeOngoingCpuGameData(Me.getID(), gameData);
    }

    /**
     * The Context is passed per call and held weakly by the task; only the one-time preference
     * migration uses it.
     */
    public void updateFromServer(GSResponseBuilder.AccountDetailsResponse response, Context context) {
        new updateLocalAccountInfosFromServerTask(mLocalGameHistoryDAO, context).execute(response);
    }

    /**
     * Blocks the calling thread until the task's query finishes. On interruption or a failure
     * inside the task, it prints the trace and returns null, so callers must handle null.
     */
    public List<GameHistoryItem> getPlayersInfos(List<String> opponentsIds) {
        try {
            List<GameHistoryItem> elements = new getPlayersInfosTask(mGameHistoryDAO).execute(opponentsIds.toArray(new String[0])).get();
            return elements;
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void insertOnlineGameItems(List<OnlineGameItem> onlineGameItems) {
        new insertOnlineGamesAsyncTask(mOnlineGameDAO, mLocalGameHistoryDAO).execute(onlineGameItems.toArray(new OnlineGameItem[0]));
    }

    public void completeOnlineChallenge(String challengeId) {
        mOnlineGameDAO.completeChallenge(challengeId);
    }

    /**
     * Synchronous like the other raw getters, and keyed to the Me ID at call time.
     */
    public List<GameHistoryItem> getRawGameHistoryItems() {
        return mGameHistoryDAO.getRawAllOpponents(Me.getID());
    }

    /**
     * Turns a server account-details response into the local stats row on a background thread.
     */
    private static class updateLocalAccountInfosFromServerTask extends AsyncTask<GSResponseBuilder.AccountDetailsResponse, Void, Void> {
        private final LocalGameHistoryDAO mAsyncTaskDAO;
        /**
         * Held weakly so a pending task does not keep the Context alive; the migration branch
         * checks get() before using it.
         */
        private WeakReference<Context> mContextRef;

        updateLocalAccountInfosFromServerTask(LocalGameHistoryDAO dao, Context context) {
            mAsyncTaskDAO = dao;
            mContextRef = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(final GSResponseBuilder.AccountDetailsResponse... params) {
            // Only params[0] is read, and the row is looked up by the responding user's id rather
            // than by Me.
            LocalGameHistoryItem existingItem = mAsyncTaskDAO.getRawItem(params[0].getUserId());
            LocalGameHistoryItem item = null;
            // No row yet: preference data is imported once, only when not yet migrated and the
            // Context is still alive. Otherwise the row is made from the server response.
            if (existingItem == null) {
                if(mContextRef.get()!= null && JamboDefaultPrefManager.hasNotMigrated(mContextRef.get())) {
                    item = JamboDefaultPrefManager.dumpForDb(mContextRef.get());
                    // Me is not set yet when the splash screen gets here: the row is the answering player's.
                    item.mMyPlayerId = params[0].getUserId();
                    JamboDefaultPrefManager.registerMigration(mContextRef.get());
                } else {
                    item = LocalGameHistoryItem.fromGSAccountDetailsResponse(params[0]);
                }
            } else if(existingItem.mShallBeSynced==0){
                Log.d("SHALL_BE_SYNCED", "Granted update local from server");
                item = LocalGameHistoryItem.fromGSAccountDetailsResponse(params[0]);
            } else {
                Log.d("SHALL_BE_SYNCED", "Denied update denied local from server");
            }
            // item stays null only in the denied branch, where nothing is written.
            if(item!=null) {
                mAsyncTaskDAO.insert(item);
            }
            return null;
        }
    }

    /**
     * Applies the item's counters through updateLocalGameItem, so it also sends the SYNC_STATS
     * event.
     */
    private static class updateLocalAccountInfosTask extends AsyncTask<LocalGameHistoryItem, Void, Void> {
        private final LocalGameHistoryDAO mAsyncTaskDAO;

        updateLocalAccountInfosTask(LocalGameHistoryDAO dao) {
            mAsyncTaskDAO = dao;
        }

        @Override
        protected Void doInBackground(final LocalGameHistoryItem... params) {
            updateLocalGameItem(mAsyncTaskDAO, params[0]);
            return null;
        }
    }

    /**
     * Stores online challenges, merging each one with the row already saved under its challenge
     * id.
     */
    private static class insertOnlineGamesAsyncTask extends AsyncTask<OnlineGameItem, Void, Void> {

        private final OnlineGameDAO mOnlineGameItemTaskDao;
        private final LocalGameHistoryDAO mLocalGameItemTaskDao;

        insertOnlineGamesAsyncTask(OnlineGameDAO oDao, LocalGameHistoryDAO lDao) {
            mOnlineGameItemTaskDao = oDao;
            mLocalGameItemTaskDao = lDao;
        }

        @Override
        protected Void doInBackground(final OnlineGameItem... params) {
            // Items are handled separately, in order; a challenge with no stored row is inserted
            // as it is and never changes the stats.
            for (OnlineGameItem item : params) {
                OnlineGameItem existingItem = mOnlineGameItemTaskDao.getRawItem(item.getChallengeId());
                if (existingItem != null) {
                    // Keeps the larger read-message count, so an incoming copy with fewer reads
                    // does not lower the stored one.
                    item.setChatMessagesReadNb(Ints.max(item.getChatMessagesReadNb(), existingItem.getChatMessagesReadNb()));
                    if(!existingItem.getChallengeString().equals(item.getChallengeString())){
                        // Challenge changed: show it again
                        item.setChallengeHidden(false);
                    } else {
                        // Unchanged challenge keeps its hidden state
                        item.setChallengeHidden(existingItem.isChallengeHidden());
                    }
                    byte[] gd1 = existingItem.getGameData();
                    byte[] gd2 = item.getGameData();
                    // A game counts as finished once its data decodes to a winner; missing data
                    // counts as unfinished.
                    boolean winnerNotComputed1 = gd1 == null || new GameContext(gd1, null, null).getGameWinner() == null;
                    boolean winnerNotComputed2 = gd2 == null || new GameContext(gd2, null, null).getGameWinner() == null;
                    // Stats change only on the step from unfinished to finished, so storing a
                    // finished game over an already finished one adds nothing.
                    if (winnerNotComputed1 && !winnerNotComputed2) {
                        GameContext context = new GameContext(gd2, null, null);
                        GameWinner winnerInfos = context.getGameWinner();
                        // A null Currency1 wager counts as 0: the balance is unchanged, but the
                        // game and its result are still counted.
                        int bet = (item.getChallengeObject().getCurrency1Wager() == null) ? 0 : item.getChallengeObject().getCurrency1Wager().intValue();
                        LocalGameHistoryItem updateItem = new LocalGameHistoryItem();
                        boolean isQuit = winnerInfos.getVictoryType() == GameContext.VictoryType.QUIT;
                        int nbOpponents = context.getPlayers().size();
                        updateItem.mGamesAgainstMe = 1;
                        // A quit costs 4 times the bet whoever won, and no win or kora is counted:
                        // a bet of 100 gives -400.
                        if(isQuit){
                            updateItem.mBalance -= 4 * bet;
                        } else {
                            // Winner with a bet of 100 and 4 players: +300, plus 600 for a KORA
                            // (total +900) or plus 900 for a DOUBLE_KORA (total +1200).
                            if (Me.getID().equals(winnerInfos.getID())) {
                                updateItem.mLossesAgainstMe = 1;
                                updateItem.mBalance += (nbOpponents - 1) * bet;
                                if (winnerInfos.getVictoryType() == GameContext.VictoryType.KORA) {
                                    updateItem.mKoraGivenByMe = 1;
                                    updateItem.mBalance += 2 * (nbOpponents - 1) * bet;
                                } else if (winnerInfos.getVictoryType() == GameContext.VictoryType.DOUBLE_KORA) {
                                    updateItem.mDoubleKoraGivenByMe = 1;
                                    updateItem.mBalance += 3 * (nbOpponents - 1) * bet;
                                }
                            } else {
                                // The loser pays the bet once, whatever the player count: a bet of
                                // 100 gives -100, -300 with a KORA, -400 with a DOUBLE_KORA.
                                updateItem.mBalance -= bet;
                                if (winnerInfos.getVictoryType() == GameContext.VictoryType.KORA) {
                                    updateItem.mKoraGivenToMe = 1;
                                    updateItem.mBalance -= 2 * bet;
                                } else if (winnerInfos.getVictoryType() == GameContext.VictoryType.DOUBLE_KORA) {
                                    updateItem.mDoubleKoraGivenToMe = 1;
                                    updateItem.mBalance -= 3 * bet;
                                }
                            }
                        }
                        // DEBUG Purpose
                        if(bet>0){
                            Crashlytics.setString("userIds", Me.getID()+" - "+Me.getDisplayName());
                            Crashlytics.log("Updating Stats for challID: " + item.getChallengeObject().getChallengeId()+" - ChallInDb: "+existingItem.toString()+" - updateItem: "+updateItem.toString()+" - GameContext: " + context.dumpData());
                        }
                        // Runs before the challenge row is written, so the stats are already
                        // changed if the insert below throws.
                        updateLocalGameItem(mLocalGameItemTaskDao, updateItem);
                    }
                }
                // Inserted whether or not it was merged with a stored row.
                mOnlineGameItemTaskDao.insert(item);
            }
            return null;
        }

    }

    private static class deleteAsyncTaskDeleteOnlineGame extends AsyncTask<String, Void, Void> {

        private final OnlineGameDAO mAsyncTaskDao;

        deleteAsyncTaskDeleteOnlineGame(OnlineGameDAO dao) {
            mAsyncTaskDao = dao;
        }

        @Override
        protected Void doInBackground(final String... params) {
            mAsyncTaskDao.delete(params[0]);
            return null;
        }
    }

    /**
     * Null input is skipped, and any exception from the insert is reported to Crashlytics with the
     * item's text instead of ending the task.
     */
    private static class insertLocalGameHistoryAsyncTask extends AsyncTask<LocalGameHistoryItem, Void, Void> {

        private final LocalGameHistoryDAO mAsyncTaskDao;

        insertLocalGameHistoryAsyncTask(LocalGameHistoryDAO dao) {
            mAsyncTaskDao = dao;
        }

        @Override
        protected Void doInBackground(final LocalGameHistoryItem... params) {
            try {
                if(params[0]!=null) {
                    mAsyncTaskDao.insert(params[0]);
                }
            } catch (Exception e){
                Crashlytics.setString("LocalItem", params[0]==null?"null":params[0].toString());
                Crashlytics.logException(e);
            }
            return null;
        }
    }

    /**
     * Inserts each item in turn; serves both single and batch inserts.
     */
    private static class insertGameHistoryAsyncTask extends AsyncTask<GameHistoryItem, Void, Void> {

        private final GameHistoryDAO mAsyncTaskDao;

        insertGameHistoryAsyncTask(GameHistoryDAO dao) {
            mAsyncTaskDao = dao;
        }

        @Override
        protected Void doInBackground(final GameHistoryItem... params) {
            for(GameHistoryItem item : params) {
                mAsyncTaskDao.insert(item);
            }
            return null;
        }
    }

    private static class revealChallengesAsyncTask extends AsyncTask<Void, Void, Void> {

        private final OnlineGameDAO mAsyncTaskDao;

        revealChallengesAsyncTask(OnlineGameDAO dao) {
            mAsyncTaskDao = dao;
        }

        @Override
        protected Void doInBackground(final Void... params) {
            mAsyncTaskDao.revealChallenges();
            return null;
        }
    }

    private static class hideChallengeAsyncTask extends AsyncTask<String, Void, Void> {

        private final OnlineGameDAO mAsyncTaskDao;

        hideChallengeAsyncTask(OnlineGameDAO onlineGameDAO) {
            mAsyncTaskDao = onlineGameDAO;
        }

        @Override
        protected Void doInBackground(final String... params) {
            // Accepts several ids, although hideChallenge passes one.
            for (String id : params) {
                mAsyncTaskDao.hideChallenge(id);
            }
            return null;
        }
    }

    /**
     * Returns the query result to getPlayersInfos through get(); Me.getID() is read on the
     * background thread when the task runs.
     */
    private static class getPlayersInfosTask extends AsyncTask<String, Void, List<GameHistoryItem>> {

        private final GameHistoryDAO mAsyncTaskDao;

        getPlayersInfosTask(GameHistoryDAO dao) {
            mAsyncTaskDao = dao;
        }

        @Override
        protected List<GameHistoryItem> doInBackground(final String... params) {
            return mAsyncTaskDao.getOpponents(params, Me.getID());
        }
    }
}
