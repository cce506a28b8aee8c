/*
 * Records which played card won a given round; the winning player's id is read through that card,
 * so getPlayerID throws if the card was set to null.
 */
package com.valrivio.joe.jambo.model;

public class RoundWinner {
    private int mRoundId;
    private PlayedCard mRoundWinningCard;

    public RoundWinner(int roundId, PlayedCard roundWinningCard) {
        this.mRoundId = roundId;
        this.mRoundWinningCard = roundWinningCard;
    }

    public int getRoundId() {
        return mRoundId;
    }

    public void setRoundId(int mRoundId) {
        this.mRoundId = mRoundId;
    }

    public PlayedCard getRoundWinningCard() {
        return mRoundWinningCard;
    }

    public void setRoundWinningCard(PlayedCard mRoundWinningCard) {
        this.mRoundWinningCard = mRoundWinningCard;
    }

    public String getPlayerID() {
        return mRoundWinningCard.getPlayerID();
    }
}
