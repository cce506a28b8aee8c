package com.valrivio.joe.jambo.db.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.valrivio.joe.jambo.db.entity.GameHistoryItem;

import java.util.List;

/**
 * Contains DB operations with game_history_table.
 */
@Dao
public interface GameHistoryDAO {

    /**
     * Performs an insert or replaces into the DB with a game history item.
     *
     * @param item game history
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(GameHistoryItem item);

    /**
     * Performs a DB cleanup
     */
    @Query("DELETE FROM game_history_table")
    void deleteAll();

    /**
     * Collects the list of game_history items which matches the parameter passed.
     *
     * @param myPlayerId the current logged in player
     * @return a list of opponent balance data
     */
    @Query("SELECT * from game_history_table WHERE my_player_id =:myPlayerId ORDER BY games_against_me DESC")
    LiveData<List<GameHistoryItem>> getAllOpponents(String myPlayerId);

    /**
     * Gets items from DB list by {@link GameHistoryItem#mPlayerId }.
     *
     * @param playerIds the ids to query
     * @param myPlayerId the current logged in player
     * @return filtered list
     */
    @Query("SELECT * FROM game_history_table WHERE my_player_id =:myPlayerId AND player_id IN (:playerIds)")
    List<GameHistoryItem> getOpponents(String[] playerIds, String myPlayerId);

    /**
     * RAW query getter
     *
     * @param myPlayerId the current logged in player
     * @return a list of opponent balance data
     */
    @Query("SELECT * from game_history_table WHERE my_player_id =:myPlayerId ORDER BY games_against_me DESC")
    List<GameHistoryItem> getRawAllOpponents(String myPlayerId);
}
