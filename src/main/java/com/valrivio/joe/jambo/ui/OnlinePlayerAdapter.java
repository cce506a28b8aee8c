/*
 * Lists players in a RecyclerView so one can be picked as an opponent. The list comes from one of
 * three kinds of source: a leaderboard chosen by template name at construction, recent game
 * history, or a single search result; clear empties it. Each source is converted into OnlinePlayer
 * rows. A tapped row plays a tap sound when the context supports it and is passed to the listener
 * as a new GameHistoryItem.
 */
package com.valrivio.joe.jambo.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gamesparks.sdk.api.GSData;
import com.gamesparks.sdk.api.autogen.GSTypes;
import com.valrivio.joe.jambo.R;
import com.valrivio.joe.jambo.db.entity.GameHistoryItem;
import com.valrivio.joe.jambo.db.entity.LocalGameHistoryItem;
import com.valrivio.joe.jambo.model.Avatars;
import com.valrivio.joe.jambo.utils.GSUtils;
import com.valrivio.joe.jambo.utils.ISoundEffectManager;
import com.valrivio.joe.jambo.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class OnlinePlayerAdapter extends RecyclerView.Adapter<OnlinePlayerAdapter.OnlinePlayerViewHolder> {

    private final LayoutInflater mInflater;
    private OnOnlineOpponentSelectedListener mListener;
    /**
     * Null until a source is set and again after clear; getItemCount then returns 0.
     */
    private List<OnlinePlayer> mOnlinePlayers;
    private Context mContext;
    private ISoundEffectManager mSoundEffectManager;

    OnlinePlayerAdapter(Context context, OnOnlineOpponentSelectedListener listener) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mListener = listener;
        // Sound is optional: only a context that implements ISoundEffectManager plays the tap
        // sound.
        mSoundEffectManager = context instanceof ISoundEffectManager ? (ISoundEffectManager) context : null;
    }

    OnlinePlayerAdapter(Context context, String template, OnOnlineOpponentSelectedListener listener) {
        this(context, listener);

        // The template must be non-null, since a switch on a null String throws. An unmatched name
        // leaves the list null and the adapter empty. No notify is needed because the adapter is
        // still being constructed.
        switch (template) {
            case "KORAS_LEADERBOARD":
                mOnlinePlayers = GSUtils.getTopKorasLeaderboardsEntries();
                break;
            case "COINS_LEADERBOARD":
                mOnlinePlayers = GSUtils.getTopCoinsLeaderboardsEntries();
                break;
            case "MOST_RECENTLY_SEEN":
                mOnlinePlayers = GSUtils.getMostRecentlySeenLeaderboardsEntries();
                break;
        }
    }

    private void setOnlinePlayers(List<OnlinePlayer> data) {
        mOnlinePlayers = data;
        notifyDataSetChanged();
    }

    /**
     * Converts each history entry in order; data must be non-null.
     */
    void setRecentPlayers(final List<GameHistoryItem> data) {
        List<OnlinePlayer> results = new ArrayList<>();
        for (GameHistoryItem item : data) {
            results.add(new OnlinePlayer(item));
        }

        setOnlinePlayers(results);
    }

    /**
     * Replaces the whole list with one entry built from the response fields. The location object
     * is turned into a string with formatLocation, just as the leaderboard constructor of
     * OnlinePlayer does.
     */
    void setSearchResult(GSData response) {
        // response may be null if no player can be found with given nickname
        if (response == null) return;

        String name = response.getString("displayName");
        String playerID = response.getString("id");
        int balance = response.getInteger("balance");
        String avatar = response.getString("avatarResName");
        String location = LocalGameHistoryItem.formatLocation(new GSTypes.Location(response.getObject("location")));

        mOnlinePlayers = new ArrayList<>();
        mOnlinePlayers.add(new OnlinePlayer(playerID, name, avatar, balance, location));

        notifyDataSetChanged();
    }

    void clear() {
        mOnlinePlayers = null;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public OnlinePlayerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = mInflater.inflate(R.layout.online_player_layout, parent, false);
        return new OnlinePlayerViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull OnlinePlayerViewHolder holder, final int position) {
        if (mOnlinePlayers != null) {
            // The listener captures the bound position and looks the player up at tap time, so it
            // reads whichever list is current when the row is tapped.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSoundEffectManager != null) {
                        mSoundEffectManager.playSound(ISoundEffectManager.SoundType.BUTTON_TAP);
                    }

                    mListener.process(new GameHistoryItem(mOnlinePlayers.get(position)));
                }
            });

            OnlinePlayer current = mOnlinePlayers.get(position);
            // Each row's avatar is resized to the same pixel size, read from the dimension
            // resource.
            int size = mContext.getResources().getDimensionPixelSize(R.dimen.avatar_selection_size);

            holder.OnlinePlayerAvatarView.getLayoutParams().height = size;
            holder.OnlinePlayerAvatarView.getLayoutParams().width = size;
            holder.OnlinePlayerAvatarView.setImageResource(Avatars.getAvatarID(mContext, current.avatarResName));
            holder.OnlinePlayerNameTextView.setText(current.name);

            // The country is derived from the stored location string. The flag is drawn only when
            // a drawable exists for it; otherwise (null) a flag left by the recycled row is cleared.
            String country = LocalGameHistoryItem.getCountry(current.location);
            Drawable dr = Utils.getCountryDrawable(mContext, country);
            holder.OnlinePlayerNameTextView.setCompoundDrawablesWithIntrinsicBounds(dr, null, null, null);

            // The balance is shown as plain digits, for example 1500 as "1500".
            holder.OnlinePlayerBalanceTextView.setText(String.valueOf(current.balance));
        }
    }

    @Override
    public int getItemCount() {
        if (mOnlinePlayers != null)
            return mOnlinePlayers.size();
        else return 0;
    }

    static class OnlinePlayerViewHolder extends RecyclerView.ViewHolder {
        TextView OnlinePlayerNameTextView;
        TextView OnlinePlayerBalanceTextView;
        ImageView OnlinePlayerAvatarView;

        private OnlinePlayerViewHolder(View itemView) {
            super(itemView);

            OnlinePlayerNameTextView = itemView.findViewById(R.id.player_name_textview);
            OnlinePlayerBalanceTextView = itemView.findViewById(R.id.player_balance_textview);
            OnlinePlayerAvatarView = itemView.findViewById(R.id.player_avatar_imageview);
        }
    }

    /**
     * One row's data. The balance is stored as a long; the search constructor receives it as an
     * int, which widens without loss.
     */
    public static class OnlinePlayer {
        public String id;
        public String name;
        public String avatarResName;
        public long balance;
        public String location;

        OnlinePlayer(String id, String name, String avatarResName, int balance, String location) {
            this.id = id;
            this.name = name;
            this.avatarResName = avatarResName;
            this.balance = balance;
            this.location = location;
        }

        OnlinePlayer(GameHistoryItem item) {
            this.id = item.mPlayerId;
            this.name = item.mDisplayName;
            this.avatarResName = item.mAvatarId;
            this.balance = item.mBalance;
            this.location = item.mLocation;
        }

        /**
         * Reads the custom fields AVATAR, LOCATION and BALANCE from the leaderboard entry.
         * LOCATION is a string that is parsed into GSData first and then formatted with
         * formatLocation, as in setSearchResult.
         */
        public OnlinePlayer(GSTypes.LeaderboardData data) {
            this.id = data.getUserId();
            this.name = data.getUserName();
            this.avatarResName = data.getString("AVATAR");
            this.location = LocalGameHistoryItem.formatLocation(
                    new GSTypes.Location(
                            GSUtils.parseLocationStringToGSData(data.getString("LOCATION"))
                    )
            );
            this.balance = data.getInteger("BALANCE");
        }

    }
}
