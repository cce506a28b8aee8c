/*
 * Stores integer positions and sizes for laying out cards, played cards, the card back, a coin and
 * a wallet, as a plain mutable holder with one getter and one setter per field. The six-argument
 * constructor fills the hand, played and back-card values. The played-left buffer, back-card view
 * index, coin and wallet fields stay 0 until their setters run. Nothing is computed or checked:
 * each getter returns whatever the constructor or its setter stored last.
 */
package com.valrivio.joe.jambo.ui;

public class CardLayoutParams {
    private int mBackCardWidth;
    private int mBackCardHeight;
    private int mPlayedLeftValue;
    private int mPlayedTopValue;
    private int mLeftValue;
    private int mTopValue;
    /**
     * Kept apart from mPlayedLeftValue and set only through its setter; neither constructor
     * touches it, so it reads 0 until then.
     */
    private int mPlayedLeftValueBuffer;
    /**
     * Defaults to 0 with either constructor, so a caller that never sets it reads index 0.
     */
    private int mBackCardViewIndex;
    private int mCoinLeftValue;
    private int mCoinTopValue;
    private int mWalletLeftValue;
    private int mWalletTopValue;

    /**
     * Takes backWidth before backHeight, matching the fields by name even though the assignments
     * below set the height first; the other six fields keep their default 0.
     */
    public CardLayoutParams(int leftValue, int topValue, int playedLeftValue, int playedTopValue, int backWidth, int backHeight) {
        mLeftValue = leftValue;
        mTopValue = topValue;
        mPlayedLeftValue = playedLeftValue;
        mPlayedTopValue = playedTopValue;
        mBackCardHeight = backHeight;
        mBackCardWidth = backWidth;
    }

    /**
     * Leaves all twelve fields at 0, so the setters must fill whatever the caller later reads.
     */
    public CardLayoutParams(){}

    public int getPlayedLeftValueBuffer() {
        return mPlayedLeftValueBuffer;
    }

    public void setPlayedLeftValueBuffer(int playedLeftValueBuffer) {
        mPlayedLeftValueBuffer = playedLeftValueBuffer;
    }

    public int getLeftValue() {
        return mLeftValue;
    }

    public void setLeftValue(int leftValue) {
        mLeftValue = leftValue;
    }

    public int getTopValue() {
        return mTopValue;
    }

    public void setTopValue(int topValue) {
        mTopValue = topValue;
    }

    public int getPlayedLeftValue() {
        return mPlayedLeftValue;
    }

    public void setPlayedLeftValue(int playedLeftValue) {
        mPlayedLeftValue = playedLeftValue;
    }

    public int getPlayedTopValue() {
        return mPlayedTopValue;
    }

    public void setPlayedTopValue(int playedTopValue) {
        mPlayedTopValue = playedTopValue;
    }

    public int getBackCardWidth() {
        return mBackCardWidth;
    }

    public void setBackCardWidth(int backCardWidth) {
        mBackCardWidth = backCardWidth;
    }

    public int getBackCardHeight() {
        return mBackCardHeight;
    }

    public void setBackCardHeight(int backCardHeight) {
        mBackCardHeight = backCardHeight;
    }

    public int getBackCardViewIndex() {
        return mBackCardViewIndex;
    }

    public void setBackCardViewIndex(int backCardViewIndex) {
        mBackCardViewIndex = backCardViewIndex;
    }

    public int getCoinLeftValue() {
        return mCoinLeftValue;
    }

    public void setCoinLeftValue(int coinLeftValue) {
        mCoinLeftValue = coinLeftValue;
    }

    public int getCoinTopValue() {
        return mCoinTopValue;
    }

    public void setCoinTopValue(int coinTopValue) {
        mCoinTopValue = coinTopValue;
    }

    public int getWalletLeftValue() {
        return mWalletLeftValue;
    }

    public void setWalletLeftValue(int walletLeftValue) {
        mWalletLeftValue = walletLeftValue;
    }

    public int getWalletTopValue() {
        return mWalletTopValue;
    }

    public void setWalletTopValue(int walletTopValue) {
        mWalletTopValue = walletTopValue;
    }
}
