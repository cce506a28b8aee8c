package com.valrivio.joe.jambo.model;

import android.os.Handler;

import java.util.Arrays;
import java.util.Random;

/**
 * Computer player; its persona sets its name, avatar, id and how it picks a card.
 */
public class CPU extends Player {

    private final CpuPersona mCpuPersona;

    public CPU(String cpuUid) {
        // One played flag per card of the five-card hand, same indexes as mCards.
        mplayedCards = new boolean[5];
        mCpuPersona = CpuPersona.get(cpuUid);
        mAvatarResName = mCpuPersona.getAvatarImageResName();
        mID = mCpuPersona.getPlayerId();
        Arrays.fill(mplayedCards, false);
    }

    @Override
    public void play(){
        // One-element array so the anonymous Runnable can store the card it plays.
        final Card[] playedCard = new Card[1];
        // With no card left nothing is posted, so processCpuCard is not called.
        if(hasCardToPlay()) {
            // new Handler() binds to the calling thread's Looper, so play() must run on a thread
            // that has one.
            final Handler handler = new Handler();
            // The 700 ms delay keeps the computer's move from showing at once.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playedCard[0] = playCard(mGameContext);
                    mGameContext.processCpuCard(playedCard[0], mID);
                }
            }, 700);
        }
    }

    /*
     * setCardAsPlayed
     * marks a given card (cpu version of Iplayer method) as not played (false) or played (true)
     */
    void setCardAsPlayed(String cardID, boolean status) {
        // we suppose only the correct cards numbers are submitted
        boolean oneMatchFound = false;
        // Declared outside the loop so that after break it still holds the matching position.
        int index;
        for(index=0; index<mCards.length; index++) {
            if (mCards[index].getShortId().equals(cardID)) {
                oneMatchFound = true;
                break;
            }
        }
        // An unknown card ID leaves every flag as it was.
        if(oneMatchFound) { mplayedCards[index] = status; }
    }

    @Override
    public String getPlayerName() { return mCpuPersona.getName(); }

    private Card playCard(GameContext gcont) {
        Card card = null;

        switch(mCpuPersona.getPlayingStyle()){
            case SAFE:
                card = playCard_safe(gcont);
                break;
            case RANDOM:
            // WISE and CHEAT play exactly as RANDOM does.
            case WISE:
            case CHEAT:
                card = playCard_random(gcont);
                break;
        }
        return card;
    }

    // safe CPU playing style
    private Card playCard_safe(GameContext gcont) {

        // the card played is the weakest eligible card
        Card card = getWeakestCard( getEligibleCards(gcont.getCurrentStrongCard()) );

        //.. then we increment the card counter
        mNextCardId++;
        setCardAsPlayed(card.getShortId(), true);

        return card;
    }

    // random CPU playing style
    private Card playCard_random(GameContext gcont) {

        Card[] cpuEligibleCards = getEligibleCards(gcont.getCurrentStrongCard());
        // Needs at least one eligible card; Random.nextInt(0) throws.
        Card card = cpuEligibleCards[new Random().nextInt(cpuEligibleCards.length)];

        //.. then we increment the card counter
        mNextCardId++;
        setCardAsPlayed(card.getShortId(), true);

        return card;
    }

    // get the weakest Card of given cards
    // if the current weakest is sup to a card, then that card becomes the weakest
    private Card getWeakestCard(Card[] cards){
        Card cmin = null;
        for(Card c: cards){
            // Strict comparison keeps the first of equal values; an empty array gives null.
            if((cmin == null) || (cmin.getValue() > c.getValue())){
                cmin = c;
            }
        }
        return cmin;
    }
}
