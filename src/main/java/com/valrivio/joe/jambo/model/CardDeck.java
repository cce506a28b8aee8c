/*
 * Deals five-card hands from a 32-card deck with values 3 to 10 in each of four suits. Each
 * instance copies the static card array, shuffles the copy by random swaps, and records picked
 * cards in a parallel flag array. On its first call, getPlayersCards builds one of four fixed
 * hands, which marks those five cards as picked. It then draws five random unpicked cards per
 * call. With the test constructor, the hand whose deal index equals winningPlayer is replaced by
 * the fixed hand. The fixed hand takes five cards, so 27 remain and only five random hands fit per
 * deck.
 */
package com.valrivio.joe.jambo.model;

import android.util.Log;

import java.util.Arrays;
import java.util.Random;

class CardDeck {
    private static final Card[] DECK = {
            new Card(Card.DIAMONDS, 3), new Card(Card.HEARTS, 3), new Card(Card.CLUBS, 3), new Card(Card.SPADES, 3),
            new Card(Card.DIAMONDS, 4), new Card(Card.HEARTS, 4), new Card(Card.CLUBS, 4), new Card(Card.SPADES, 4),
            new Card(Card.DIAMONDS, 5), new Card(Card.HEARTS, 5), new Card(Card.CLUBS, 5), new Card(Card.SPADES, 5),
            new Card(Card.DIAMONDS, 6), new Card(Card.HEARTS, 6), new Card(Card.CLUBS, 6), new Card(Card.SPADES, 6),
            new Card(Card.DIAMONDS, 7), new Card(Card.HEARTS, 7), new Card(Card.CLUBS, 7), new Card(Card.SPADES, 7),
            new Card(Card.DIAMONDS, 8), new Card(Card.HEARTS, 8), new Card(Card.CLUBS, 8), new Card(Card.SPADES, 8),
            new Card(Card.DIAMONDS, 9), new Card(Card.HEARTS, 9), new Card(Card.CLUBS, 9), new Card(Card.SPADES, 9),
            new Card(Card.DIAMONDS, 10), new Card(Card.HEARTS, 10), new Card(Card.CLUBS, 10), new Card(Card.SPADES, 10)
    };

    /**
     * Number of random pair swaps done by shuffle.
     */
    private static final int SHUFFLE_COUNT = 5000;
    private final Card mDeck[];
    /**
     * Indexed like mDeck; true once that position has been dealt.
     */
    private final boolean mpickedCard[];
    private final Random randGenerator;
    private boolean test_mode = false;
    /**
     * Number of hands dealt so far, used as the index of the player receiving the current hand.
     */
    private int service_counter;
    /**
     * In the range 0 to pnb-1; only set by the test constructor.
     */
    private int winningPlayer;
    private int playerNb;
    /**
     * Built once, on the first deal, and reused after that.
     */
    private Card[] randWinningHand;

    // default ctor
    public CardDeck(){
        randGenerator = new Random();
        // The array is cloned so shuffling does not reorder the static DECK; the Card objects
        // themselves are shared.
        mDeck = DECK.clone();
        mpickedCard = new boolean[DECK.length];
        Arrays.fill(mpickedCard, false);
        shuffle();
    }

    // ctor used only for testing purpose
    public CardDeck(int pnb){
        test_mode = true;
        randGenerator = new Random();
        playerNb = pnb;
        // Random.nextInt throws IllegalArgumentException unless pnb is positive.
        winningPlayer = randGenerator.nextInt(pnb);
        service_counter = 0;
        mDeck = DECK.clone();
        mpickedCard = new boolean[DECK.length];
        Arrays.fill(mpickedCard, false);
        shuffle();
    }

    public void shuffle(){
        int card1index;
        int card2index;
        // Each pass swaps two random positions, and a pass that draws the same index twice leaves
        // the order unchanged.
        for(int i=0; i< SHUFFLE_COUNT; i++){
            card1index = randGenerator.nextInt(mDeck.length);
            card2index = randGenerator.nextInt(mDeck.length);
            Card card1 = mDeck[card1index];
            mDeck[card1index] = mDeck[card2index];
            mDeck[card2index] = card1;
        }
    }

    // pick random card from the deck
    public Card pickCard(){
        int nextIndex = randGenerator.nextInt(mDeck.length);
        // Draws again until it hits an unpicked position, so each call needs at least one unpicked
        // card left.
        while(mpickedCard[nextIndex]){
            nextIndex = randGenerator.nextInt(mDeck.length);
        }
        mpickedCard[nextIndex] = true;
        return mDeck[nextIndex];
    }

    // pick specific card from the deck
    private Card pickCard(String suit, int value){
        for(int i=0; i<mDeck.length; i++){
            // The deck is shuffled, so a linear search is needed; the card is marked picked
            // without checking its flag, and null is returned if no card matches.
            if(mDeck[i].getSuit().equals(suit) && (mDeck[i].getValue() == value)){
                mpickedCard[i] = true;
                return mDeck[i];
            }
        }
        return null;
    }

    public Card[] getPlayersCards(){
        Log.d("CARD_DEAL", "randomWinningHand: dealing cards - service_count: " + service_counter+ " " +
                "- winningPlayer: "+ winningPlayer + " - Test mode: " + test_mode +
                " - player_nb: " + playerNb);
        Card[] cards = new Card[5];
        // This also runs in default mode, so five cards are always reserved before the first
        // random draw.
        if(randWinningHand == null) { randWinningHand = randomWinningHand(); }
        for(int i=0; i<5; i++){
            cards[i] = pickCard();
        }

        // The five random cards drawn for this player stay marked as picked even though the fixed
        // hand replaces them.
        if(test_mode && (service_counter == winningPlayer)){
            Log.d("CARD_DEAL", "randomWinningHand: testing... ");
            cards = randWinningHand;
        }
        service_counter++;
        return cards;
    }

    // randomly load 1 of the 4 possible winning hands;
    // in test mode it is given to the player chosen to win the game
    private Card[] randomWinningHand(){
        // Only values 0 to 3 occur, so the default branch returns null only in theory.
        int index = randGenerator.nextInt(4);
        Log.d("CARD_DEAL", "randomWinningHand: " + index);
        switch(index){
            case 0:
                return new Card[] {pickCard(Card.DIAMONDS, 7), pickCard(Card.HEARTS, 7),
                        pickCard(Card.CLUBS, 7), pickCard(Card.SPADES, 3), pickCard(Card.DIAMONDS, 4)};
            case 1:
                return new Card[]{pickCard(Card.DIAMONDS, 3), pickCard(Card.HEARTS, 3), pickCard(Card.CLUBS, 4),
                        pickCard(Card.SPADES, 5), pickCard(Card.DIAMONDS, 4)};
            case 2:
                return new Card[]{pickCard(Card.DIAMONDS, 8), pickCard(Card.HEARTS, 8), pickCard(Card.CLUBS, 8),
                        pickCard(Card.SPADES, 8), pickCard(Card.DIAMONDS, 4)};
            case 3:
                // This hand is made up only of diamonds.
                return new Card[]{pickCard(Card.DIAMONDS, 8), pickCard(Card.DIAMONDS, 4), pickCard(Card.DIAMONDS, 6),
                        pickCard(Card.DIAMONDS, 10), pickCard(Card.DIAMONDS, 5)};
            default: return null;
        }
    }
}
