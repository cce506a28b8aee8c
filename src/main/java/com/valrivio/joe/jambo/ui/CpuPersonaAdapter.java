/*
 * Binds CPU personas to rows showing the avatar, the name, a dimmed look when locked, and a
 * selection mark. Each row stores the persona's player id in its content description, and the
 * click handler reads it back. Tapping an unlocked row whose id starts with "cpu_" toggles the
 * persona in a selection of at most three. Tapping a locked one shows its unlock condition, and
 * any other row passes its persona to the listener. The selection is a static array of ids shared
 * by all instances, cleared by every constructor and read through getSelectedCpuPersonas.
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

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.valrivio.joe.jambo.R;
import com.valrivio.joe.jambo.model.Avatars;
import com.valrivio.joe.jambo.model.CpuPersona;
import com.valrivio.joe.jambo.utils.ISoundEffectManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CpuPersonaAdapter extends RecyclerView.Adapter<CpuPersonaAdapter.CpuPersonaViewHolder> {

    /**
     * Supplies the avatar lookup and the unlock check, and, if it implements ISoundEffectManager,
     * the tap sound.
     */
    private final FragmentActivity mContext;
    private CpuPersona[] mCpuPersonas;
    /**
     * Static, so one selection is shared across adapters, and creating any adapter empties it.
     */
    private static String[] mSelectedCpuPersonas;
    /**
     * Null when the activity does not implement ISoundEffectManager, and taps then play no sound.
     */
    private ISoundEffectManager mSoundEffectManager;

    /**
     * Has to be set before a row whose id lacks the "cpu_" prefix is tapped, because onClick calls
     * it without checking for null.
     */
    private OnSelectOnlineOpponentListener mListener;

    public CpuPersonaAdapter(FragmentActivity context) {
        this(context, CpuPersona.getPersonas());
    }

    public CpuPersonaAdapter(FragmentActivity context, CpuPersona[] cpuPersonas) {
        mContext = context;
        mSoundEffectManager = (context instanceof ISoundEffectManager) ? (ISoundEffectManager) context : null;
        mCpuPersonas = cpuPersonas;
        mSelectedCpuPersonas = new String[0];
    }

    public void setOnSelectOnlineOpponentListener(OnSelectOnlineOpponentListener listener) {
        mListener = listener;
    }

    /**
     * Replaces the rows but keeps the current selection ids.
     */
    public void setAdapterData(CpuPersona[] personas) {
        this.mCpuPersonas = personas;
        notifyDataSetChanged();
    }

    @Override
    public CpuPersonaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cpu_persona_layout, parent, false);
        return new CpuPersonaViewHolder(view, mContext);
    }

    @Override
    public void onBindViewHolder(CpuPersonaViewHolder holder, int position) {
        holder.cpuPersonaAvatarView.setImageResource(Avatars.getAvatarID(mContext, mCpuPersonas[position].getAvatarImageResName()));
        holder.cpuPersonaNameTextView.setText(mCpuPersonas[position].getName());
        // The click handler reads this id back both to choose the selection path and to identify
        // the persona.
        holder.itemView.setContentDescription(mCpuPersonas[position].getPlayerId());

        // Cached at bind time, so a tap sees the lock state the row was drawn with.
        holder.isUnlocked = CpuPersona.isUnlocked(mCpuPersonas[position].getPlayerId(), mContext);
        holder.persona = mCpuPersonas[position];

        // Locked personas are drawn at 15% opacity, unlocked ones opaque (the row may be recycled).
        if(!holder.isUnlocked) {
            holder.itemView.setAlpha(0.15f);
        } else {
            holder.itemView.setAlpha(1);
        }
        // The mark shows whether this persona is selected, not the one the row showed before.
        holder.isSelectedImageView.setVisibility(Arrays.asList(mSelectedCpuPersonas).contains(mCpuPersonas[position].getPlayerId())
                ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return mCpuPersonas.length;
    }

    /**
     * Empties the rows, while the selection ids are kept.
     */
    public void clear() {
        mCpuPersonas = new CpuPersona[0];
        this.notifyDataSetChanged();
    }

    // Adds (action 0, at most 3 selections) or removes (action 4) a persona; returns true if it is now selected
    private boolean updateSelectionStatus(String playerId, int selectionAction) {

        // Copies into an ArrayList because the list from Arrays.asList is fixed size, so add and
        // remove on it would throw.
        List<String> updatedPersonaId = new ArrayList<>(Arrays.asList(mSelectedCpuPersonas));
        boolean ret = false;

        // With three selected, action 0 returns false and adds nothing. Action 4 on a selected id
        // removes it and returns false. Action 0 with fewer than three adds the id and returns
        // true. Action 4 on an id not in the selection changes nothing.
        if (selectionAction == 0 && updatedPersonaId.size() >= 3) {
            ret = false;
        } else if (selectionAction == 4 && updatedPersonaId.contains(playerId)) {
            updatedPersonaId.remove(playerId);
            ret = false;
        } else if (updatedPersonaId.size() < 3 && selectionAction == 0) {
            updatedPersonaId.add(playerId);
            ret = true;
        }

        // The array is rebuilt even when nothing changed.
        mSelectedCpuPersonas = updatedPersonaId.toArray(new String[0]);
        return ret;
    }

    /**
     * Returns the shared array itself, not a copy.
     */
    String[] getSelectedCpuPersonas() {
        return mSelectedCpuPersonas;
    }

    /**
     * Receives the persona from a tapped row whose id does not start with "cpu_".
     */
    interface OnSelectOnlineOpponentListener {
        void process(CpuPersona opponentDetails);
    }

    class CpuPersonaViewHolder extends RecyclerView.ViewHolder {

        final TextView cpuPersonaNameTextView;
        final ImageView cpuPersonaAvatarView;
        final ImageView isSelectedImageView;
        boolean isUnlocked;
        CpuPersona persona;

        CpuPersonaViewHolder(final View itemView, final Context context) {
            super(itemView);
            cpuPersonaNameTextView = itemView.findViewById(R.id.cpu_persona_textview);
            cpuPersonaAvatarView = itemView.findViewById(R.id.cpu_persona_imageview);
            isSelectedImageView = itemView.findViewById(R.id.is_selected_imageview);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSoundEffectManager != null) {
                        mSoundEffectManager.playSound(ISoundEffectManager.SoundType.BUTTON_TAP);
                    }

                    String currentViewId = (String) itemView.getContentDescription();
                    if(currentViewId != null && currentViewId.startsWith("cpu_")) {
                        if (isUnlocked) {
                            int visibility;
                            // The visible mark decides the action. A marked persona is removed
                            // (4), and an unmarked one is added (0). A fourth unmarked persona
                            // gets false, so its mark stays hidden.
                            int selectionAction = (isSelectedImageView.getVisibility()  == View.VISIBLE) ? 4 : 0;

                            if (updateSelectionStatus(String.valueOf(itemView.getContentDescription()), selectionAction)) {
                                visibility = View.VISIBLE;
                            } else {
                                visibility = View.INVISIBLE;
                            }
                            isSelectedImageView.setVisibility(visibility);
                            Log.d("CPU_Persona", "onClick: "+visibility);
                        } else {
                            // Locked personas cannot be selected; the toast shows what unlocks
                            // them.
                            String contentDescription = String.valueOf(itemView.getContentDescription());
                            Toast.makeText(
                                    context,
                                    CpuPersona.getUnlockConditionMessage(contentDescription),
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                    } else {
                        // Rows without the "cpu_" prefix are single picks handed straight to the
                        // listener.
                        mListener.process(persona);
                    }
                }
            });
        }
    }
}
