package com.valrivio.joe.jambo.db.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.valrivio.joe.jambo.db.entity.LocalGameHistoryItem;

/**
 * Contains DB operations with local_game_history_table.
 */
@Dao
public interface LocalGameHistoryDAO {

    /**
     * Performs an insert or replaces into the DB with a local game history item.
     *
     * @param item local game history
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(LocalGameHistoryItem item);

    /**
     * Updates the stats of the given player and marks the entry to be synced.
     */
    @Query("UPDATE local_game_history_table SET balance = :balance, shall_be_synced = 1, losses_against_me = :lossesAgainstMe, wins_against_me = :winsAgainstMe, " +
            "kora_given_to_me = :koraGivenToMe, double_kora_given_to_me = :doubleKoraGivenToMe, kora_given_by_me = :koraGivenByMe, " +
            "double_kora_given_by_me = :doubleKoraGivenByMe, games_against_me = :gamesAgainstMe WHERE player_id =:playerId")
    void update(String playerId, long balance, int lossesAgainstMe, int winsAgainstMe, int koraGivenToMe, int doubleKoraGivenToMe, int koraGivenByMe, int doubleKoraGivenByMe, int gamesAgainstMe);

    /**
     * Performs a DB cleanup
     */
    @Query("DELETE FROM local_game_history_table")
    void deleteAll();

    /**
     * This deletes only the rows for the given player. A null playerId matches nothing. It has the
     * same name as the no-argument deleteAll, which clears the whole table, so calling the wrong
     * overload wipes every player's history.
     */
    @Query("DELETE FROM local_game_history_table WHERE player_id =:playerId")
    void deleteAll(String playerId);

    /**
     * Gets item from DB list by {@link LocalGameHistoryItem#mPlayerId}.
     *
     * @param playerId the id to query
     * @return the item corresponding to given playerId
     */
    @Query("SELECT * from local_game_history_table WHERE player_id =:playerId")
    LiveData<LocalGameHistoryItem> getLocalGameHistoryItem(String playerId);

    /**
     * Gets item from DB list by {@link LocalGameHistoryItem#mPlayerId} (RAW query)
     *
     * @param playerId the id to query
     * @return the item corresponding to given playerId
     */
    @Query("SELECT * from local_game_history_table WHERE player_id =:playerId")
    LocalGameHistoryItem getRawItem(String playerId);


    /**
     * Updates the representing table entry with the data passed. (Only field that should be stored is OngoingCpuGameData)
     *
     * @param playerId   the ID of the player
     * @param gameData the data row with details of a game
     */
    @Query("UPDATE local_game_history_table SET ongoing_cpu_game_data = :gameData WHERE player_id =:playerId")
    void storeOngoingCpuGameData(String playerId, String gameData);

    /**
     * Clears the shall_be_synced flag of the given player.
     *
     * @param playerId the player id to query
     */
    @Query("UPDATE local_game_history_table SET shall_be_synced = 0 WHERE player_id =:playerId")
    void resetShallBeSynced(String playerId);

}
