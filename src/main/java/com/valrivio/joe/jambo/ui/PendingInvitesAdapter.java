/*
 * Binds invitations to rows and turns each swipe into an accept or decline request on the server.
 * The swiped position indexes the list last given to setAdapterData. A failure, or no SDK
 * instance, rebinds that row so it shows again. On success the listener updates the stored games,
 * and the list is expected to come back through setAdapterData.
 */
package com.valrivio.joe.jambo.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.gamesparks.sdk.android.GSAndroidPlatform;
import com.gamesparks.sdk.api.GSData;
import com.gamesparks.sdk.api.autogen.GSRequestBuilder.AcceptChallengeRequest;
import com.gamesparks.sdk.api.autogen.GSRequestBuilder.DeclineChallengeRequest;
import com.valrivio.joe.jambo.R;
import com.valrivio.joe.jambo.model.Avatars;
import com.valrivio.joe.jambo.model.Invite;
import com.valrivio.joe.jambo.utils.GSUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the invitations to online games. A swipe accepts or declines the invitation on the
 * server, then the onInviteAcceptedListener that the context implements updates the stored games.
 */
public class PendingInvitesAdapter extends RecyclerView.Adapter<PendingInvitesAdapter.InviteViewHolder> implements InviteTouchHelperCallback.ItemTouchHelperAdapter {

    private static final String TAG = "PendingInvitesAdapter";
    private final Context mContext;
    private final onInviteAcceptedListener mListener;
    /**
     * Replaced, not copied, by setAdapterData. Adapter positions index this list.
     */
    private List<Invite> mInvites = new ArrayList<>();

    public PendingInvitesAdapter(Context context) {
        mContext = context;
        // Set to null when the context does not implement the listener.
        mListener = (context instanceof onInviteAcceptedListener) ? (onInviteAcceptedListener) context : null;
    }

    public void setAdapterData(List<Invite> invites) {
        mInvites = invites;
        // Every row is rebound, since the new list may differ in any position.
        notifyDataSetChanged();
    }

    @Override
    public InviteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pending_invite_item_layout, parent, false);
        return new InviteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(InviteViewHolder holder, int position) {
        Invite invite = mInvites.get(position);

        holder.hostAvatarImageView.setImageResource(Avatars.getAvatarID(mContext, invite.getHostAvatarResName()));
        holder.hostTextView.setText(invite.getHost() + " vous invite");
        holder.playersTextView.setText(invite.getOtherPlayersNamesFormattedString());
        holder.wagerTextView.setText("Mise : " + invite.getWager() + " kolos");
        holder.dateTextView.setText(invite.getCreationDate());
    }

    @Override
    public int getItemCount() {
        return mInvites.size();
    }

    /**
     * On success the challenges are fetched again, which moves the accepted one to the running
     * games. On failure the row comes back, with a toast when the player lacks coins.
     */
    @Override
    public void inviteAccepted(final int position) {
        // No SDK instance means no request can be sent, so the swiped row is redrawn in place.
        if (GSAndroidPlatform.gs() == null) {
            notifyItemChanged(position);
            return;
        }
        AcceptChallengeRequest request = GSAndroidPlatform.gs().getRequestBuilder().createAcceptChallengeRequest();
        // The position is captured at swipe time. The response callback later uses the same
        // position to restore the row.
        request.setChallengeInstanceId(mInvites.get(position).getChallengeId());
        request.send(response -> {
            if (response.hasErrors()) {
                GSData error = response.getObject("error");
                Log.d(TAG, "onEvent: Failed to accept challenge " + GSUtils.parseError(error));
                // Not enough coins for the wager
                if (error.getString("currency1Wager") != null &&
                        error.getString("currency1Wager").equals("INSUFFICIENT_FUNDS")) {
                    Toast.makeText(mContext, R.string.coins_not_enough_online_message, Toast.LENGTH_LONG).show();
                }
                // Rebinding the swiped row brings it back into view, whatever the error.
                notifyItemChanged(position);
            } else if (mListener != null) {
                // The row itself is not removed here. It leaves when the reloaded challenges reach
                // setAdapterData.
                mListener.reloadRunningChallenges();
            }
        });
    }

    /**
     * On success the stored challenge is deleted, which removes the row. On failure the row comes
     * back.
     */
    @Override
    public void inviteDismissed(final int position) {
        if (GSAndroidPlatform.gs() == null) {
            notifyItemChanged(position);
            return;
        }
        // The id is read before sending, because the list may be replaced before the response
        // arrives.
        final String challengeId = mInvites.get(position).getChallengeId();
        DeclineChallengeRequest request = GSAndroidPlatform.gs().getRequestBuilder().createDeclineChallengeRequest();
        request.setChallengeInstanceId(challengeId);
        request.send(response -> {
            if (response.hasErrors()) {
                Log.d(TAG, "onEvent: Failed to decline challenge " + GSUtils.parseError(response.getObject("error")));
                notifyItemChanged(position);
            } else if (mListener != null) {
                // Deleting the stored challenge is what removes the row, once the new list comes
                // back.
                mListener.deleteOnlineGameItem(challengeId);
            }
        });
    }

    /**
     * Implemented by the activity hosting the invitations list.
     */
    public interface onInviteAcceptedListener {
        void reloadRunningChallenges();

        void deleteOnlineGameItem(String challengeId);
    }

    /**
     * Looks up the row's views once, so binding does not search the layout again.
     */
    static class InviteViewHolder extends RecyclerView.ViewHolder {
        final ImageView hostAvatarImageView;
        final TextView hostTextView;
        final TextView playersTextView;
        final TextView wagerTextView;
        final TextView dateTextView;

        InviteViewHolder(View itemView) {
            super(itemView);
            hostAvatarImageView = itemView.findViewById(R.id.invite_host_avatar_imageview);
            hostTextView = itemView.findViewById(R.id.invite_host_textview);
            playersTextView = itemView.findViewById(R.id.invite_players_textview);
            wagerTextView = itemView.findViewById(R.id.invite_wager_textview);
            dateTextView = itemView.findViewById(R.id.invite_date_textview);
        }
    }
}
