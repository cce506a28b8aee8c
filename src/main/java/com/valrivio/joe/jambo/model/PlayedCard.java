/*
 * Pairs the id of a player with a string identifying the card they played; RoundData and
 * RoundWinner use it to record a round's plays and its winning card.
 */
package com.valrivio.joe.jambo.model;

public class PlayedCard {
    private String PlayerID;
    private String playedCard;

    public PlayedCard(String playerID, String playedCard) {
        this.PlayerID = playerID;
        this.playedCard = playedCard;
    }

    public String getPlayerID() {
        return PlayerID;
    }

    public void setPlayerID(String playerID) {
        this.PlayerID = playerID;
    }

    public String getPlayedCard() {
        return playedCard;
    }

    public void setPlayedCard(String playedCard) {
        this.playedCard = playedCard;
    }
}
