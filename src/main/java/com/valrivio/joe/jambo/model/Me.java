/*
 * Holds the local player as process-wide static state: server id, display name, balance, avatar,
 * turn flag and the current hand with per-slot played flags. setID must precede init, because init
 * fetches this player's cards from the GameContext by that id and marks the ones the context
 * reports as already played. The turn flag set by setAsNextPlayer gates playCard, which turns a
 * tapped card view back into a Card and submits it to the GameContext.
 */
package com.valrivio.joe.jambo.model;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.valrivio.joe.jambo.R;

import java.util.Arrays;

public class Me {

    /**
     * Slot i marks whether mCards[i] was played; fixed at five slots, so a hand of more than five
     * cards would overrun it in init.
     */
    private static final boolean[] mplayedCards = new boolean[5];
    private static Card[] mCards;

    private static String mID;

    public static String getID() {
        return mID;
    }

    public static void setID(String id) {
        mID = id;
    }

    private static String mDisplayName;

    private static long mBalance;

    private static String mAvatarResName;
    private static int mAvatarId;

    public static void init(GameContext gameContext) {
        // Clears every slot first so flags from a previous game do not carry over.
        Arrays.fill(mplayedCards, false);
        mCards = gameContext.getPlayerCards(getID());

        Log.d("CARD_UPDATE", "CARDs size" + mCards.length);

        for (int i = 0; i < mCards.length; i++) {
            Log.d("CARD_UPDATE", "in card loop" + i);
            Card card = mCards[i];
            if (gameContext.isPlayedCard(card.getShortId())) {
                mplayedCards[i] = true;
            }
            Log.d("CARD_UPDATE", card.getShortId() + " - " + mplayedCards[i]);
        }
    }

    private static boolean mIsMyTurn;

    public static void setAsNextPlayer(boolean isTurn) {
        Log.d("MY_TURN", "Is it my next turn? " + isTurn);
        mIsMyTurn = isTurn;
    }

    /**
     * Matches on the suit and value decoded from the view; returns null if no card in the hand
     * matches, and the last match if several do.
     */
    private static Card viewToCard(ImageView cardImageView) {
        Card selectedCard = null;

        int value = Card.decodeValue(cardImageView);
        String suit = Card.decodeSuit(cardImageView);

        for (Card card : mCards) {
            if (card.getSuit().equals(suit) && (card.getValue() == value))
                selectedCard = card;
        }
        return selectedCard;
    }

    public static void playCard(View view, GameContext gameContext) {
        if (mIsMyTurn && gameContext.isGameInitialized()) {
            // The flag is cleared before submitting so a second tap cannot submit another card
            // until setAsNextPlayer(true) is called again.
            mIsMyTurn = false;
            gameContext.submitCard(viewToCard((ImageView) view.findViewById(R.id.player_card_view)));
        }
    }

    /**
     * Reads exactly five slots, so mCards must hold at least five cards; played cards of the same
     * suit do not count.
     */
    static boolean hasCompatibleCard(Card card) {
        boolean playerHasCompatibleCard = false;
        for (int i = 0; i < 5; i++) {
            if (mCards[i].getSuit().equals(card.getSuit()) && !mplayedCards[i]) {
                playerHasCompatibleCard = true;
                break;
            }
        }
        return playerHasCompatibleCard;
    }

    /**
     * Compares by reference, so the card must be the same instance held in mCards, not an equal
     * copy.
     */
    static void registerPlayedCard(Card card) {
        for (int i = 0; i < mCards.length; i++) {
            if (mCards[i] == card) {
                mplayedCards[i] = true;
                break;
            }
        }
    }

    public static void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public static String getDisplayName() {
        return mDisplayName;
    }

    /**
     * A null balance is stored as -1.
     */
    public static void setBalance(Long balance) {
        if (balance != null) {
            mBalance = balance;
        } else {
            mBalance = -1;
        }
    }

    public static long getBalance() {
        return mBalance;
    }

    public static void setAvatarResName(String avatarResName, Context context) {
        mAvatarResName = avatarResName;

        // getIdentifier returns 0 when no drawable has that name, in which case the id falls back
        // to the unknown avatar.
        if (avatarResName != null && context.getResources().getIdentifier(mAvatarResName, "drawable", context.getPackageName()) != 0) { //getIdentifier() doc implies result of 0 = resource not found
            mAvatarId = context.getResources().getIdentifier(mAvatarResName, "drawable", context.getPackageName());
        } else {
            mAvatarId = R.drawable.unknown;
        }
    }

    /**
     * Also stores the given name as the current avatar name, so getAvatarResName reflects the last
     * lookup, while mAvatarId is left unchanged.
     */
    public static int getAvatarResId(String avatarResName, Context context) {
        mAvatarResName = avatarResName;

        if (avatarResName != null && context.getResources().getIdentifier(mAvatarResName, "drawable", context.getPackageName()) != 0) { //getIdentifier() doc implies result of 0 = resource not found
            return context.getResources().getIdentifier(mAvatarResName, "drawable", context.getPackageName());
        } else {
            return R.drawable.unknown;
        }
    }

    public static int getAvatarId() {
        return mAvatarId;
    }

    public static String getAvatarResName() {
        return mAvatarResName;
    }
}
