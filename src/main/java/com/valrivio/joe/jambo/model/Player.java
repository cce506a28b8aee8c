package com.valrivio.joe.jambo.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Base model of a seat at the table: id, name, colour, avatar, hand and per-slot played flags,
 * linked to its GameContext. It decides which cards may be played in answer to a led card and
 * converts the hand to and from a comma-separated list of card short ids. play() only logs here;
 * the package-private fields suggest other classes in the package set or read them directly.
 */
public class Player {
    String mID;
    Card[] mCards;
    /**
     * mplayedCards[i] refers to mCards[i]; the card checks below read exactly five slots, so both
     * arrays must hold at least five entries before they run.
     */
    int mNextCardId;

    boolean[] mplayedCards;
    GameContext mGameContext;

    String mAvatarResName;

    private String mPlayerName;
    private int mColor;

    Player() {
    }

    Player(String id, String playerName) {
        mID = id;
        mPlayerName = playerName;
    }

    void setGameContext(GameContext gc) {
        mGameContext = gc;
    }

    void setCards(Card[] cards) {
        mCards = cards;
    }

    public void play() {
        Log.d("CPU_PLAYING", "play() from Player class");
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    /**
     * True as soon as one of the five slots is unplayed.
     */
    boolean hasCardToPlay() {
        boolean bHasCardToPlay = false;
        for (int i = 0; i < 5; i++) {
            if (!mplayedCards[i]) {
                bHasCardToPlay = true;
                break;
            }
        }
        return bHasCardToPlay;
    }

    /**
     * A null led card counts as compatible, meaning any card may be played.
     */
    private boolean hasCompatibleCard(Card card) {
        if (card == null)
            return true;
        boolean bHasCompatibleCard = false;
        for (int i = 0; i < 5; i++) {
            if (mCards[i].getSuit().equals(card.getSuit()) && !mplayedCards[i]) {
                bHasCompatibleCard = true;
                break;
            }
        }
        return bHasCompatibleCard;
    }

    /**
     * Follows the led suit when possible: with no led card or no unplayed card of its suit, every
     * unplayed card is eligible; otherwise only unplayed cards of that suit are, e.g. led hearts
     * with an unplayed heart and spade returns only the heart. Returns null when the result would
     * be empty.
     */
    Card[] getEligibleCards(Card card) {
        Card[] eligibleCards;

        if (card == null || !hasCompatibleCard(card))
            eligibleCards = getNonPlayedCards();
        else {
            List<Card> cards = new ArrayList<>();

            for (int i = 0; i < 5; i++) {
                if (mCards[i].getSuit().equals(card.getSuit()) && !mplayedCards[i]) {
                    cards.add(mCards[i]);
                }
            }
            if (cards.size() > 0) {
                eligibleCards = cards.toArray(new Card[0]);
            } else {
                eligibleCards = null;
            }
        }

        return eligibleCards;
    }

    private Card[] getNonPlayedCards() {
        List<Card> cards = new ArrayList<>();

        for (int i = 0; i < 5; i++) {
            if (!mplayedCards[i]) {
                cards.add(mCards[i]);
            }
        }
        if (cards.size() > 0) {
            return cards.toArray(new Card[0]);
        } else {
            return null;
        }
    }

    public String getPlayerName() {
        return mPlayerName;
    }

    public Card[] getCards() {
        return mCards;
    }

    public String getID() {
        return mID;
    }

    /**
     * Joins short ids as "a,b,c" by appending a comma after each and cutting the last one; an
     * empty hand makes the cut index -1, so at least one card is required.
     */
    String stringifyCards() {
        StringBuilder cardsShortIds = new StringBuilder();
        for (Card card : mCards) {
            cardsShortIds.append(card.getShortId()).append(",");
        }
        return cardsShortIds.toString().substring(0, cardsShortIds.length()-1);
    }

    /**
     * Reads the format written by stringifyCards, building one Card per comma-separated short id
     * and replacing the whole hand.
     */
    void setCardsFromString(String cardsShortIds) {
        List<Card> cards = new ArrayList<>();

        String[] cardsArray = cardsShortIds.split(",");
        for(String cardShortId : cardsArray){
            cards.add(new Card(cardShortId));
        }
        mCards = cards.toArray(new Card[0]);
    }

    /**
     * Same as setCardsFromString but from an already split list.
     */
    void setCardsFromStringList(List<String> cardsShortIdsList) {
        List<Card> cds = new ArrayList<>();

        for (String cardShortId : cardsShortIdsList) {
            cds.add(new Card(cardShortId));
        }
        mCards = cds.toArray(new Card[0]);
    }

    public void setAvatarResName(String avatarResName) {
        mAvatarResName = avatarResName;
    }

    public String getAvatarResName() {
        return mAvatarResName;
    }
}
