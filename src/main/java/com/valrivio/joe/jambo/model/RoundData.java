/*
 * Collects the cards played in one round, in the order added, under a round number that starts at
 * 0. getPlayedCards returns the live list, so changes through it alter this object, and
 * setPlayedCards replaces the list outright.
 */
package com.valrivio.joe.jambo.model;

import java.util.ArrayList;
import java.util.List;

public class RoundData {

    private int mRoundNumber;
    private List<PlayedCard> mPlayedCards;

    public RoundData() {
        mRoundNumber = 0;
        mPlayedCards = new ArrayList<>();
    }

    public int getRoundNumber() {
        return mRoundNumber;
    }

    public void setRoundNumber(int mRoundNumber) {
        this.mRoundNumber = mRoundNumber;
    }

    public List<PlayedCard> getPlayedCards() {
        return mPlayedCards;
    }

    public void setPlayedCards(List<PlayedCard> playedCards) {
        this.mPlayedCards = playedCards;
    }

    public void addPlayedCard(PlayedCard playedCard) {
        this.mPlayedCards.add(playedCard);
    }

    @Override
    public String toString() {
        // The list part relies on PlayedCard's default toString, which prints no field values.
        return "RoundId: " + mRoundNumber + " - PlayedCards: " + mPlayedCards.toString();
    }

}
