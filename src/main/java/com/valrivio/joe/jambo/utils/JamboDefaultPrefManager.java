package com.valrivio.joe.jambo.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.valrivio.joe.jambo.db.entity.LocalGameHistoryItem;
import com.valrivio.joe.jambo.model.Me;

import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Static access to the default shared preferences, which hold player data, statistics and
 * settings.
 */
public class JamboDefaultPrefManager {

    private static final String BALANCE = "BALANCE";
    private static final String CONFIRM_HIDE_ITEM = "CONFIRM_HIDE_ITEM";
    private static final String HAS_MIGRATED_TO_DB = "HAS_MIGRATED_TO_DB";
    private static final String IS_SOUND_MUTED = "IS_SOUND_MUTED";
    private static final String KATIKA_COINS_REQUEST_NB = "KATIKA_COINS_REQUEST_NB";
    public static final String NB_DOUBLE_KORAS = "NB_DOUBLE_KORAS";
    public static final String NB_DOUBLE_KORAS_RECEIVED = "NB_DOUBLE_KORAS_RECEIVED";
    public static final String NB_GAMES_PLAYED = "NB_GAMES_PLAYED";
    public static final String NB_GAMES_WON = "NB_GAMES_WON";
    public static final String NB_KORAS = "NB_KORAS";
    public static final String NB_KORAS_RECEIVED = "NB_KORAS_RECEIVED";
    public static final String ONGOING_CPU_GAME_DATA = "ONGOING_CPU_GAME_DATA";
    private static final String PLAYER_ID = "PLAYER_ID";
    private static final String TIPS_SHARED_PREFS_KEY = "TIPS";

    /**
     * Index of the last tip returned; -1 until a tip has been picked.
     */
    private static int mCurrentTipIndex = -1;

    private static SharedPreferences sp;

    private JamboDefaultPrefManager() {
    }

    public static SharedPreferences get(Context context) {
        initialize(context);
        return sp;
    }

    /**
     * Copy the player's data and the statistics stored in shared prefs to a
     * {@link LocalGameHistoryItem} to be stored in the database
     *
     * @param context - the context
     */
    static LocalGameHistoryItem dumpForDb(Context context) {
        initialize(context);
        LocalGameHistoryItem item = new LocalGameHistoryItem();

        item.mMyPlayerId = Me.getID();
        item.mAvatarResName = Me.getAvatarResName();
        item.mDisplayName = Me.getDisplayName();
        item.mOngoingCpuGameData = sp.getString(ONGOING_CPU_GAME_DATA, null);
        //Statistics considered as being against me
        item.mLossesAgainstMe = sp.getInt(NB_GAMES_WON, 0);
        item.mKoraGivenToMe = sp.getInt(NB_KORAS_RECEIVED, 0);
        item.mDoubleKoraGivenToMe = sp.getInt(NB_DOUBLE_KORAS_RECEIVED, 0);
        //Statistics considered as being gotten by me
        item.mKoraGivenByMe = sp.getInt(NB_KORAS, 0);
        item.mDoubleKoraGivenByMe = sp.getInt(NB_DOUBLE_KORAS, 0);
        item.mGamesAgainstMe = sp.getInt(NB_GAMES_PLAYED, 0);

        return item;
    }

    /**
     * Caches the preferences from the first context seen. Once sp is set, later contexts are
     * ignored.
     */
    private static void initialize(Context context) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    public static String getLatestPlayerID(Context context) {
        initialize(context);
        return sp.getString(PLAYER_ID, null);
    }

    static boolean hasNotMigrated(Context context) {
        initialize(context);
        // Only the key's presence counts, not its stored value.
        return !sp.contains(HAS_MIGRATED_TO_DB);
    }

    static void registerMigration(Context context) {
        initialize(context);
        sp.edit().putBoolean(HAS_MIGRATED_TO_DB, true).apply();
    }

    /**
     * Saves current local player Id and Balance to SharedPreferences.
     *
     * @param context - the context
     */
    public static void saveCurrentPlayerIdAndBalance(Context context) {
        initialize(context);
        // A null id keeps the previously saved id, while the balance is always written.
        if (Me.getID() != null) {
            sp.edit().putString(PLAYER_ID, Me.getID()).apply();
        }
        sp.edit().putLong(BALANCE, Me.getBalance()).apply();
    }

    public static String getLatestPlayerId(Context context) {
        initialize(context);
        return sp.getString(PLAYER_ID, null);
    }

    /**
     * Checks whether Katika can give coins to this player. Every call is counted, and Katika
     * can give coins once more than two requests have been recorded.
     */
    public static boolean canKatikaGiveCoins(Context context) {
        initialize(context);
        // Stored counts 0, 1 and 2 give false and 3 gives true. So the first three calls return
        // false and every later call returns true, and the counter is bumped after being read.
        int katikaCoinsRequestsNb = sp.getInt(KATIKA_COINS_REQUEST_NB, 0);
        boolean canKatikaGiveCoins = katikaCoinsRequestsNb > 2;
        sp.edit().putInt(KATIKA_COINS_REQUEST_NB, katikaCoinsRequestsNb + 1).apply();
        return canKatikaGiveCoins;
    }

    public static boolean isSoundEffectsMuted(Context context) {
        initialize(context);
        return sp.getBoolean(IS_SOUND_MUTED, false);
    }

    public static void toggleSoundActivationStatus(Context context) {
        initialize(context);
        // A missing key reads as not muted, so the first toggle mutes.
        boolean isMuted = isSoundEffectsMuted(context);
        sp.edit().putBoolean(IS_SOUND_MUTED, !isMuted).apply();
    }

    /**
     * Whether the user must confirm every time they want to hide an item
     */
    public static boolean getHideItemConfirmStatus(Context context) {
        initialize(context);
        return sp.getBoolean(CONFIRM_HIDE_ITEM, true);
    }

    public static void hideItemWithoutConfirm(Context context) {
        initialize(context);
        sp.edit().putBoolean(CONFIRM_HIDE_ITEM, false).apply();
    }

    static void updateTips(Context context, List<String> tips) {
        initialize(context);
        // The set drops duplicate tips and keeps no fixed order.
        sp.edit().putStringSet(TIPS_SHARED_PREFS_KEY, new HashSet<String>(tips)).apply();
    }

    /**
     * Returns a tip from those saved in the shared prefs: a random one first, then the
     * following ones in turn
     */
    static String getTip(Context context) {
        initialize(context);
        Set<String> tipsSet = sp.getStringSet(TIPS_SHARED_PREFS_KEY, null);
        if (tipsSet != null && tipsSet.size() > 0) {
            //If the index is still in a valid range
            if (mCurrentTipIndex >= 0 && mCurrentTipIndex < tipsSet.size()) {
                //If the index is last in the tips set, get the tip at position 0, else get the
                // next tip
                mCurrentTipIndex = mCurrentTipIndex + 1 == tipsSet.size() ? 0 : mCurrentTipIndex + 1;
            } else {
                mCurrentTipIndex = new Random().nextInt(tipsSet.size());
            }
            // The array is rebuilt from the set on every call, so "next" follows the set's
            // iteration order at that moment.
            return (String) tipsSet.toArray()[mCurrentTipIndex];
        } else {
            return null;
        }
    }
}
