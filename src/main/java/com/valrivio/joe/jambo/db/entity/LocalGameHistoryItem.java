/*
 * Holds the signed-in player's own profile and running totals, built from the GameSparks
 * account-details, registration and authentication responses, plus saved CPU game state and a sync
 * flag. Each from… factory copies the user id and display name, then reads avatar, counters and
 * ongoing game data from the response's script data. Each factory turns the location into one
 * comma-separated string through formatLocation, and getCountry reads that string back by taking
 * the text before the first comma. Each factory catches any exception and returns null, so callers
 * must handle a null result.
 */
package com.valrivio.joe.jambo.db.entity;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gamesparks.sdk.api.GSData;
import com.gamesparks.sdk.api.autogen.GSResponseBuilder;
import com.gamesparks.sdk.api.autogen.GSTypes;
import com.valrivio.joe.jambo.model.Me;
import com.valrivio.joe.jambo.utils.GSUtils;

public class LocalGameHistoryItem {

    /**
     * Log tag used by getCountry and the three factories for their location debug lines.
     */
    public static final String COUNTRY_TAG = "LOCATION_DEBUG";
    public String mMyPlayerId;
    public String mDisplayName;
    public String mAvatarResName;
    public String mLocation;
    public long mBalance;
    public int mLossesAgainstMe;
    public int mKoraGivenToMe;
    public int mDoubleKoraGivenToMe;
    public int mKoraGivenByMe;
    public int mDoubleKoraGivenByMe;
    public int mGamesAgainstMe;
    /**
     * Filled from the "ONGOING_CPU_GAME_DATA" script-data key by each factory.
     */
    public String mOngoingCpuGameData;
    /**
     * Not assigned anywhere in this class, so it keeps its default 0 after every factory.
     */
    public int mShallBeSynced;

    /**
     * Defaults mMyPlayerId to the current player; each factory then overwrites it with the user id
     * from the response.
     */
    public LocalGameHistoryItem() {
        mMyPlayerId = Me.getID();
    }

    @NonNull
    @Override
    public String toString() {
        return "playerId : " + mMyPlayerId +
                " -- avatar_res_name : " + mAvatarResName +
                " -- display_name : " + mDisplayName +
                " -- ongoing_cpu_game_data : " + mOngoingCpuGameData +
                " -- balance : " + mBalance +
                " -- losses_against_me : " + mLossesAgainstMe +
                " -- kora_given_to_me : " + mKoraGivenToMe +
                " -- double_kora_given_to_me : " + mDoubleKoraGivenToMe +
                " -- kora_given_by_me : " + mKoraGivenByMe +
                " -- double_kora_given_by_me : " + mDoubleKoraGivenByMe +
                " -- games_against_me : " + mGamesAgainstMe +
                " -- shall_be_synced : " + mShallBeSynced;
    }

    /**
     * Returns the first comma-separated field, which is the country when the string came from
     * formatLocation: "Kenya,Nairobi,-1.29,36.82" gives "Kenya". A string without commas is
     * returned whole, and "" gives "".
     */
    public static String getCountry(String location) {
        if(location != null) {
            String[] separated = location.split(",");
            Log.d(COUNTRY_TAG, "Country: "+separated[0]);
            return separated[0];
        }
        return null;
    }

    /**
     * Takes the location from getLocation() and the balance from getCurrency1(), whereas the other
     * two factories read "location" and "coins" from script data. A null script data makes the
     * first getString throw, and the catch turns that into a null return.
     */
    public static LocalGameHistoryItem fromGSAccountDetailsResponse(GSResponseBuilder.AccountDetailsResponse GSAccountDetailsResponse) {
        try {
            Log.d(COUNTRY_TAG, "fromGSAccountDetailsResponse: ");
            GSData scriptData = GSAccountDetailsResponse.getScriptData();
            LocalGameHistoryItem result = new LocalGameHistoryItem();
            result.mMyPlayerId = GSAccountDetailsResponse.getUserId();
            result.mDisplayName = GSAccountDetailsResponse.getDisplayName();
            result.mAvatarResName = scriptData.getString("avatarResName");
            result.mLocation = LocalGameHistoryItem.formatLocation(GSAccountDetailsResponse.getLocation());
            Log.d(COUNTRY_TAG, "fromGSAccountDetailsResponse: "+result.mLocation);
            result.mBalance = GSAccountDetailsResponse.getCurrency1();
            // Counters are read through GSUtils helpers keyed by server statistic names:
            // NB_GAMES_PLAYED fills mGamesAgainstMe and NB_GAMES_WON fills mLossesAgainstMe.
            result.mGamesAgainstMe = GSUtils.getIntFromScriptData(scriptData, "NB_GAMES_PLAYED");
            result.mLossesAgainstMe = GSUtils.getIntFromScriptData(scriptData, "NB_GAMES_WON");
            result.mKoraGivenByMe = GSUtils.getIntFromScriptData(scriptData, "NB_KORAS");
            result.mDoubleKoraGivenByMe = GSUtils.getIntFromScriptData(scriptData, "NB_DOUBLE_KORAS");
            result.mKoraGivenToMe = GSUtils.getIntFromScriptData(scriptData, "NB_KORAS_RECEIVED");
            result.mDoubleKoraGivenToMe = GSUtils.getIntFromScriptData(scriptData, "NB_DOUBLE_KORAS_RECEIVED");
            result.mOngoingCpuGameData = GSUtils.getStringFromScriptData(scriptData, "ONGOING_CPU_GAME_DATA");
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Joins country, city, latitude and longitude with commas in that order, which lets getCountry
     * take index 0. For example, "Kenya", "Nairobi", -1.29 and 36.82 give
     * "Kenya,Nairobi,-1.29,36.82". A null location yields null.
     */
    @Nullable
    public static String formatLocation(GSTypes.Location location) {
        if(location != null) {
            return TextUtils.join(",",
                    new String[] {location.getCountry(), location.getCity(),
                            String.valueOf(location.getLatitide()), String.valueOf(location.getLongditute())});
        }
        return null;
    }

    public static LocalGameHistoryItem fromGSRegistrationResponse(GSResponseBuilder.RegistrationResponse GSRegistrationResponse) {
        try {
            Log.d(COUNTRY_TAG, "fromGSRegistrationResponse: ");
            GSData scriptData = GSRegistrationResponse.getScriptData();
            LocalGameHistoryItem result = new LocalGameHistoryItem();
            result.mMyPlayerId = GSRegistrationResponse.getUserId();
            result.mDisplayName = GSRegistrationResponse.getDisplayName();
            // The location is optional here: without a "location" object, mLocation stays null and
            // the method still succeeds.
            GSData locationData = scriptData.getObject("location");
            if(locationData != null) {
                result.mLocation = LocalGameHistoryItem.formatLocation(new GSTypes.Location(locationData));
                Log.d(COUNTRY_TAG, "fromGSRegistrationResponse: "+result.mLocation);
            }
            result.mAvatarResName = scriptData.getString("avatarResName");
            // The "coins" value goes through intValue() before it is stored in the long field, so
            // it holds only what fits in an int.
            result.mBalance = scriptData.getLong("coins").intValue();
            result.mGamesAgainstMe = GSUtils.getIntFromScriptData(scriptData, "NB_GAMES_PLAYED");
            result.mLossesAgainstMe = GSUtils.getIntFromScriptData(scriptData, "NB_GAMES_WON");
            result.mKoraGivenByMe = GSUtils.getIntFromScriptData(scriptData, "NB_KORAS");
            result.mDoubleKoraGivenByMe = GSUtils.getIntFromScriptData(scriptData, "NB_DOUBLE_KORAS");
            result.mKoraGivenToMe = GSUtils.getIntFromScriptData(scriptData, "NB_KORAS_RECEIVED");
            result.mDoubleKoraGivenToMe = GSUtils.getIntFromScriptData(scriptData, "NB_DOUBLE_KORAS_RECEIVED");
            result.mOngoingCpuGameData = GSUtils.getStringFromScriptData(scriptData, "ONGOING_CPU_GAME_DATA");
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Uses the same key mapping as fromGSRegistrationResponse, including the optional script-data
     * "location" and the "coins" balance.
     */
    public static LocalGameHistoryItem fromGSAuthenticationResponse(GSResponseBuilder.AuthenticationResponse GSAuthenticationResponse) {
        try {
            Log.d(COUNTRY_TAG, "fromGSAuthenticationResponse: ");
            GSData scriptData = GSAuthenticationResponse.getScriptData();
            LocalGameHistoryItem result = new LocalGameHistoryItem();
            result.mMyPlayerId = GSAuthenticationResponse.getUserId();
            result.mDisplayName = GSAuthenticationResponse.getDisplayName();
            result.mAvatarResName = scriptData.getString("avatarResName");
            GSData locationData = scriptData.getObject("location");
            if(locationData != null) {
                result.mLocation = LocalGameHistoryItem.formatLocation(new GSTypes.Location(locationData));
                Log.d(COUNTRY_TAG, "fromGSAuthenticationResponse: "+result.mLocation);
            }
            result.mBalance = scriptData.getLong("coins").intValue();
            result.mGamesAgainstMe = GSUtils.getIntFromScriptData(scriptData, "NB_GAMES_PLAYED");
            result.mLossesAgainstMe = GSUtils.getIntFromScriptData(scriptData, "NB_GAMES_WON");
            result.mKoraGivenByMe = GSUtils.getIntFromScriptData(scriptData, "NB_KORAS");
            result.mDoubleKoraGivenByMe = GSUtils.getIntFromScriptData(scriptData, "NB_DOUBLE_KORAS");
            result.mKoraGivenToMe = GSUtils.getIntFromScriptData(scriptData, "NB_KORAS_RECEIVED");
            result.mDoubleKoraGivenToMe = GSUtils.getIntFromScriptData(scriptData, "NB_DOUBLE_KORAS_RECEIVED");
            result.mOngoingCpuGameData = GSUtils.getStringFromScriptData(scriptData, "ONGOING_CPU_GAME_DATA");
            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
