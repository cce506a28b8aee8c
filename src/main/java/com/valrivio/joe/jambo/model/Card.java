package com.valrivio.joe.jambo.model;

import android.widget.ImageView;

import java.util.HashMap;
import java.util.Locale;

/**
 * Card known by its suit name and value; its short ID has the form "c07d".
 */
public class Card {

    private final static HashMap<String, String> KWATANAMES = new HashMap<>();
    private final static HashMap<String, String> ENGLISHNAMES = new HashMap<>();
    static final String CLUBS = "TREFLE";
    static final String HEARTS = "COEUR";
    static final String DIAMONDS = "CARREAU";
    static final String SPADES = "PIQUE";
    private String mSuit;
    private int mValue;

    static int decodeValue(ImageView im){
        // the content descriptors of the card images are in the form "cNNS"
        // where NN stands for the two-digit numeric value of the card and S for the suit.
        return Integer.valueOf(((String)im.getContentDescription()).substring(1,3));
    }

    static String decodeSuit(ImageView im){
        // the content descriptors of the card images are in the form "cNNS"
        // where NN stands for the two-digit numeric value of the card and S for the suit.
        String contentDescription = (String)im.getContentDescription();
        // The suit is the last character; a letter other than d, s, c or h gives null.
        return expandSuit(contentDescription.charAt(contentDescription.length() - 1));
    }

    Card(String suit, int value){
        mSuit = suit;
        mValue = value;
    }

    // GS Card ID form (e.g. c10c, c03h)
    Card(String cardShortID){
        mSuit = expandSuit(cardShortID.charAt(cardShortID.length()-1));
        // The value is everything between the first and last characters: "c10c" gives 10, "c03h"
        // gives 3.
        mValue = Integer.valueOf(cardShortID.substring(1, cardShortID.length()-1));
    }

    static {
        KWATANAMES.put(DIAMONDS, "ZYING");
        KWATANAMES.put(SPADES, "BLACK");
        KWATANAMES.put(HEARTS, "KOUBI");
        KWATANAMES.put(CLUBS, "TCHAKA");

        ENGLISHNAMES.put(DIAMONDS, "DIAMONDS");
        ENGLISHNAMES.put(SPADES, "SPADES");
        ENGLISHNAMES.put(HEARTS, "HEARTS");
        ENGLISHNAMES.put(CLUBS, "CLUBS");
    }

    public int getValue(){
        return mValue;
    }

    /**
     * Returns null for a suit that is not one of the four constants.
     */
    static String kwataName(String suit){ return KWATANAMES.get(suit); }

    String getSuit(){
        return mSuit;
    }

    public String getShortId(){
        // Two digits with zero padding, then the first letter of the English suit name: hearts 7
        // gives "c07h". These letters are the ones expandSuit reads back.
        return String.format(Locale.ENGLISH, "c%1$02d", mValue) + ENGLISHNAMES.get(mSuit).toLowerCase().charAt(0);
    }

    @Override
    public String toString(){
        return getShortId();
    }

    /**
     * Cards of different suits never beat each other, whatever their values.
     */
    boolean superiorTo(Card c){
        return isSameSuit(c) && (mValue > c.getValue());
    }

    boolean isSameSuit(Card c){
        return mSuit.equals(c.getSuit());
    }

    private static String expandSuit(char codedVal){
        switch (codedVal){
            case 'd':
                return DIAMONDS;
            case 's':
                return SPADES;
            case 'c':
                return CLUBS;
            case 'h':
                return HEARTS;
            default:
                return null;
        }
    }
}
