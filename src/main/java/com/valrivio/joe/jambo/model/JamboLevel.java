/*
 * Lists the eight player levels from lowest to highest and turns a numeric level into its display
 * label. The labels come from a switch on the integer, not from the constant names, so a new
 * constant also needs a new case or it shows the lowest label.
 */
package com.valrivio.joe.jambo.model;

public enum JamboLevel {

    MBOUTMAN,
    VENEZ_ME_TROMPER,
    DEMI_MBOUTMAN,
    EQUILIBRE,
    PETIT_NERVEUX,
    ANCIEN_DU_TATAMI,
    WISEMAN,
    DONMAN;

    /**
     * values().length - 1 is 7 here, giving "DON MAN".
     */
    public static String getHighestLevelString(){
        return getJamboLevelString(JamboLevel.values().length - 1);
    }
    public static String getLowestLevelString(){
        return getJamboLevelString(0);
    }

    public static String getJamboLevelString(int jamboLevel){

        String jamboLevelString;

        // Levels below 0 or above 7 fall back to the lowest label "MBOUTMAN".
        switch (jamboLevel){
            case 0: jamboLevelString = "MBOUTMAN";
                break;
            case 1: jamboLevelString = "VENEZ ME TROMPER";
                break;
            case 2: jamboLevelString = "DEMI MBOUTMAN";
                break;
            case 3: jamboLevelString = "EQUILIBRE!";
                break;
            case 4: jamboLevelString = "PETIT NERVEUX";
                break;
            case 5: jamboLevelString = "ANCIEN DU TATAMI";
                break;
            case 6: jamboLevelString = "WISE MAN";
                break;
            case 7: jamboLevelString = "DON MAN";
                break;
            default: jamboLevelString = "MBOUTMAN";
        }
        return jamboLevelString;
    }
}
