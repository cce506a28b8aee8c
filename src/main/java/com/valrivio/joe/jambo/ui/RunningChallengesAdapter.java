/*
 * Shows challenges as rows sorted by the comparator given with each new list, with the wager,
 * status, tatami and an unread chat icon. A tap passes the challenge id to the host's listener to
 * open it. A swipe either asks for confirmation first or hides the row at once, depending on a
 * saved preference. A hidden row is removed from the list here, and the listener is told its id.
 */
package com.valrivio.joe.jambo.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.valrivio.joe.jambo.R;
import com.valrivio.joe.jambo.model.Avatars;
import com.valrivio.joe.jambo.model.Invite;
import com.valrivio.joe.jambo.model.Tatami;
import com.valrivio.joe.jambo.utils.JamboDefaultPrefManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Rows of challenges. A tap opens the challenge and a swipe hides it, both through the
 * onRunningChallengeSelectedListener that the context implements.
 */
public class RunningChallengesAdapter extends RecyclerView.Adapter<RunningChallengesAdapter.ChallengeViewHolder> implements ChallengeTouchHelperCallback.ChallengeItemTouchHelperAdapter {

    private final Context mContext;
    private final onRunningChallengeSelectedListener mListener;
    /**
     * This is the caller's own list, sorted in place and kept, so removals made in hide also
     * change the caller's list.
     */
    private List<Invite> mChallenges = new ArrayList<>();

    public RunningChallengesAdapter(Context context) {
        mContext = context;
        // Set to null when the context does not implement the listener.
        mListener = (context instanceof onRunningChallengeSelectedListener) ? (onRunningChallengeSelectedListener) context : null;
    }

    public void setAdapterData(List<Invite> challenges, Comparator<Invite> comparator) {
        // Sorting happens before any row is bound, so positions always follow the comparator's
        // order.
        Collections.sort(challenges, comparator);
        mChallenges = challenges;
        notifyDataSetChanged();
    }

    @Override
    public ChallengeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.running_challenge_item_layout, parent, false);
        return new ChallengeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChallengeViewHolder holder, int position) {
        // Final, so the click listener below keeps the challenge bound to this row.
        final Invite challenge = mChallenges.get(position);

        holder.playersTextView.setText(challenge.getOtherPlayersNamesFormattedString());
        holder.hostAvatarImageView.setImageResource(Avatars.getAvatarID(mContext, challenge.getHostAvatarResName()));
        holder.statusTextView.setText(challenge.getStatusMessageSpannable());
        holder.statusImageView.setImageResource(challenge.getStatusIconId());
        holder.wagerTextView.setText("Mise : " + challenge.getWager() + " kolos");
        holder.dateTextView.setText(challenge.getCreationDate());
        // The tatami image and name both come from the challenge id, so a challenge shows the same
        // tatami on every bind.
        holder.tatamiImageView.setImageResource(Tatami.getTatamiResId(challenge.getChallengeId()));
        holder.tatamiTextView.setText(Tatami.getTatamiName(challenge.getChallengeId()));

        // -1 means no unread chat message
        if (challenge.getChatMessageIconId() == -1) {
            holder.chatImageView.setVisibility(View.GONE);
        } else {
            holder.chatImageView.setImageResource(challenge.getChatMessageIconId());
            holder.chatImageView.setVisibility(View.VISIBLE);
        }

        // The listener is checked at click time. With no listener, a tap does nothing.
        holder.itemView.setOnClickListener(view -> {
            if (mListener != null) {
                mListener.loadChallenge(challenge.getChallengeId());
            }
        });
    }

    @Override
    public int getItemCount() {
        return mChallenges.size();
    }

    /**
     * Asks for a confirmation first, unless the player chose not to be asked again. Cancelling
     * brings the swiped row back.
     */
    @Override
    public void hideChallenge(final int position) {
        // A true status means the player still wants to be asked.
        if (JamboDefaultPrefManager.getHideItemConfirmStatus(mContext)) {
            new AlertDialog.Builder(mContext)
                    .setTitle("Masquer la partie")
                    .setMessage("Cette partie ne sera plus affichée. Continuer ?")
                    .setPositiveButton("OK", (dialog, which) -> hide(position))
                    .setNeutralButton("Ne plus demander", (dialog, which) -> {
                        // The preference is saved first, so later swipes hide the row without
                        // asking.
                        JamboDefaultPrefManager.hideItemWithoutConfirm(mContext);
                        hide(position);
                    })
                    .setNegativeButton("ANNULER", (dialog, which) -> notifyItemChanged(position))
                    .setCancelable(false)
                    .show();
        } else {
            hide(position);
        }
    }

    private void hide(int position) {
        // The id is read before the row is removed, since removal shifts the later positions.
        String challengeId = mChallenges.get(position).getChallengeId();
        // The row goes at once. The listener is then left to hide the challenge itself.
        mChallenges.remove(position);
        notifyItemRemoved(position);
        if (mListener != null) {
            mListener.hideChallenge(challengeId);
        }
    }

    /**
     * Implemented by the activity hosting the challenges lists.
     */
    public interface onRunningChallengeSelectedListener {
        void loadChallenge(String challengeId);

        void hideChallenge(String challengeId);
    }

    /**
     * Looks up the row's views once, so binding does not search the layout again.
     */
    static class ChallengeViewHolder extends RecyclerView.ViewHolder {
        final TextView playersTextView;
        final ImageView hostAvatarImageView;
        final TextView statusTextView;
        final ImageView statusImageView;
        final TextView wagerTextView;
        final TextView dateTextView;
        final ImageView chatImageView;
        final ImageView tatamiImageView;
        final TextView tatamiTextView;

        ChallengeViewHolder(View itemView) {
            super(itemView);
            playersTextView = itemView.findViewById(R.id.challenge_players_textview);
            hostAvatarImageView = itemView.findViewById(R.id.challenge_host_avatar_imageview);
            statusTextView = itemView.findViewById(R.id.challenge_status_textview);
            statusImageView = itemView.findViewById(R.id.challenge_status_imageview);
            wagerTextView = itemView.findViewById(R.id.challenge_wager_textview);
            dateTextView = itemView.findViewById(R.id.challenge_date_textview);
            chatImageView = itemView.findViewById(R.id.challenge_chat_imageview);
            tatamiImageView = itemView.findViewById(R.id.challenge_tatami_imageview);
            tatamiTextView = itemView.findViewById(R.id.challenge_tatami_textview);
        }
    }
}
