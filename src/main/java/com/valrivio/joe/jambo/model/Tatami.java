/*
 * Picks a venue name and background drawable for each challenge from a fixed table of fifteen. The
 * challenge id is reduced to the sum of its character codes and taken modulo the table size, so
 * the same id always maps to the same venue and both getters agree.
 */
package com.valrivio.joe.jambo.model;

import com.valrivio.joe.jambo.R;

public class Tatami {

    private String mTatamiName;
    private int mTatamiResId;

    /**
     * Entry order decides which id lands on which venue; reordering or adding entries changes the
     * venue of existing challenges.
     */
    private static final Tatami[] TATAMIS = new Tatami[]{
            new Tatami("Bonabéri", R.drawable.bonaberi),
            new Tatami("Tergal", R.drawable.tergal),
            new Tatami("Ndokoti", R.drawable.ndokoti),
            new Tatami("Deïdo", R.drawable.deido),
            new Tatami("Bamenda", R.drawable.bamenda),
            new Tatami("Kondengui", R.drawable.kondengui),
            new Tatami("Nkongsamba", R.drawable.nkongsamba),
            new Tatami("Omnisports", R.drawable.omnisports),
            new Tatami("Etoudi", R.drawable.etoudi),
            new Tatami("Bépanda", R.drawable.bepanda),
            new Tatami("Tsinga", R.drawable.tsinga),
            new Tatami("New-Bell", R.drawable.newbell),
            new Tatami("Briqueterie", R.drawable.briq),
            new Tatami("Bilonguè", R.drawable.bilongue),
            new Tatami("Kumba", R.drawable.kumba)
    };

    private Tatami(String tatamiName, int tatamiResId){
        mTatamiName = tatamiName;
        mTatamiResId = tatamiResId;
    }

    public static String getTatamiName(String challengeId){
        return TATAMIS[challengeToInt(challengeId)%TATAMIS.length].mTatamiName;
    }

    public static int getTatamiResId(String challengeId){
        return TATAMIS[challengeToInt(challengeId)%TATAMIS.length].mTatamiResId;
    }

    /**
     * Adds the UTF-16 code of each character, e.g. "ab" gives 97 + 98 = 195, and 195 % 15 = 0
     * selects Bonabéri.
     */
    private static int challengeToInt(String challengeId){
        char[] chars = challengeId.toCharArray();
        int sumOfChars = 0;
        for(char singlechar: chars){
            sumOfChars+=singlechar;
        }

        return sumOfChars;
    }

}
