/*
 * Holds one opponent's profile (id, name, avatar resource name, location text, balance) and
 * head-to-head counters, tagged with the local player's id from Me.getID(). The constructors fill
 * it from a GSData player record, from an OnlinePlayerAdapter.OnlinePlayer, or from a bare id,
 * avatar and name, and they leave every counter at 0. Location text comes from
 * LocalGameHistoryItem.formatLocation, so it has the same "country,city,latitude,longitude" layout
 * that LocalGameHistoryItem.getCountry splits.
 */
package com.valrivio.joe.jambo.db.entity;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.gamesparks.sdk.api.GSData;
import com.gamesparks.sdk.api.autogen.GSTypes;
import com.valrivio.joe.jambo.model.Me;
import com.valrivio.joe.jambo.ui.OnlinePlayerAdapter;

public class GameHistoryItem {

    public String mMyPlayerId;
    public String mPlayerId;
    public String mDisplayName;
    public String mAvatarId;
    public String mLocation;
    public long mBalance;
    public int mLossesAgainstMe;
    public int mKoraGivenToMe;
    public int mDoubleKoraGivenToMe;
    public int mKoraGivenByMe;
    public int mDoubleKoraGivenByMe;
    public int mGamesAgainstMe;
    public int mWinsAgainstMe;

    public GameHistoryItem() {
        mMyPlayerId = Me.getID();
    }

    /**
     * Reads the "name", "id", "avatar", "location" and "balance" keys. When playerGSData is null
     * nothing is assigned, so even mMyPlayerId stays null, unlike the no-argument constructor.
     */
    public GameHistoryItem(Context context, GSData playerGSData) {
        if(playerGSData != null) {
            mMyPlayerId = Me.getID();
            String playerName = playerGSData.getString("name");
            String playerId = playerGSData.getString("id");
            String playerAvatarResName = playerGSData.getString("avatar");
            // fall back to the "unknown" avatar when the player's avatar has no drawable
            int avatarDrawableId = playerAvatarResName != null
                    ? context.getResources().getIdentifier(playerAvatarResName, "drawable", context.getPackageName()) : 0;
            // avatarDrawableId is 0 both when the name was null and when getIdentifier found no
            // drawable of that name.
            if(avatarDrawableId == 0 || ContextCompat.getDrawable(context, avatarDrawableId) == null) {
                playerAvatarResName = "unknown";
            }
            mDisplayName = playerName;
            mPlayerId = playerId;
            mAvatarId = playerAvatarResName;
            mLocation = LocalGameHistoryItem.formatLocation(new GSTypes.Location(playerGSData.getObject("location")));
            mBalance = playerGSData.getInteger("balance");
        }
    }

    /**
     * A null item leaves every field at its default, mMyPlayerId included.
     */
    public GameHistoryItem(OnlinePlayerAdapter.OnlinePlayer onlinePlayerItem) {
        if(onlinePlayerItem != null) {
            mMyPlayerId = Me.getID();
            mPlayerId = onlinePlayerItem.id;
            mDisplayName = onlinePlayerItem.name;
            mAvatarId = onlinePlayerItem.avatarResName;
            mLocation = onlinePlayerItem.location;
            mBalance = onlinePlayerItem.balance;
        }
    }

    /**
     * Chaining to this() is what sets mMyPlayerId; location and balance stay unset.
     */
    public GameHistoryItem(String id, String avatarResId, String name) {
        this();
        mPlayerId = id;
        mAvatarId = avatarResId;
        mDisplayName = name;
    }
}
