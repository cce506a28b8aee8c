package com.valrivio.joe.jambo.db.dao;

import androidx.lifecycle.LiveData;

import com.valrivio.joe.jambo.db.entity.OnlineGameItem;

import java.util.List;

public interface OnlineGameDAO {

    void insert(OnlineGameItem item);

    void deleteAll();

    void delete(String ongoingGameId);

    void updateOnlineGame(final OnlineGameItem onlineGameItem);

    OnlineGameItem getRawItem(String ongoingGameId);

    LiveData<OnlineGameItem> getOnlineGame(String ongoingGameId);

    /**
     * Unlike the other lookups, this one takes a player id and returns an observable list rather
     * than one item.
     */
    LiveData<List<OnlineGameItem>> getOnlineGames(String playerId);

    void revealChallenges();

    void hideChallenge(String challengeId);

    void completeChallenge(String challengeId);

}
