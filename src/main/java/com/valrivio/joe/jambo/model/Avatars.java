/*
 * A RecyclerView adapter that shows a fixed list of avatar drawables as a picker and remembers
 * which one the user tapped. Each row's holder hides the layout's text view and installs a click
 * listener. The click listener updates the shared selection name and moves the check mark from the
 * last remembered view to the tapped row. Binding looks up each drawable by name at runtime and
 * restores the check mark when a recycled row shows the selected avatar. getSelectedAvatarName
 * returns null until the first click.
 */
package com.valrivio.joe.jambo.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.valrivio.joe.jambo.R;

public class Avatars extends RecyclerView.Adapter<Avatars.AvatarViewHolder> {
    /**
     * The array order fixes each avatar's adapter position, and its length is the item count; each
     * entry is a drawable resource name, not an id.
     */
    public static final String[] AvatarsResId = {"avatar_001", "avatar_005", "avatar_016", "avatar_019", "avatar_024", "avatar_033", "avatar_059", "avatar_062", "avatar_095", "avatars_01", "avatars_09", "avatars_17", "avatars_18", "avatars_25", "avatars_28"};
    /**
     * Stays null until the first click, so callers must handle no selection.
     */
    private String mSelectedAvatarName = null;
    private final Context mContext;
    /**
     * Check-mark view of the row showing the selected avatar (the clicked one, or the row it is
     * bound to again after recycling), kept so it can be hidden when another avatar is picked.
     */
    private View mCurrentSelection;

    /**
     * Resolves a drawable by its name; Resources.getIdentifier returns 0 when no drawable has that
     * name.
     */
    public static int getAvatarID(Context context, String resName) {
        return context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
    }

    public Avatars(Context context) {
        mContext = context;
    }

    @Override
    public AvatarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cpu_persona_layout, parent, false);
        return new AvatarViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AvatarViewHolder holder, int position) {
        // The id is looked up by name on every bind rather than cached.
        int resId = mContext.getResources().getIdentifier(AvatarsResId[position],
                "drawable", mContext.getPackageName());
        holder.cpuPersonaAvatarView.setImageResource(resId);
        // A recycled row shows the check mark only if it now holds the selected avatar.
        boolean isSelected = AvatarsResId[position].equals(mSelectedAvatarName);
        holder.isSelectedImageView.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
        // Remembering the bound view lets the next click hide this mark even after the row was
        // recycled.
        if(isSelected){ mCurrentSelection = holder.isSelectedImageView; }
    }

    @Override
    public int getItemCount() {
        return AvatarsResId.length;
    }

    public String getSelectedAvatarName() {
        return mSelectedAvatarName;
    }

    class AvatarViewHolder extends RecyclerView.ViewHolder {

        final ImageView cpuPersonaAvatarView;
        final ImageView isSelectedImageView;

        AvatarViewHolder(View itemView) {
            super(itemView);
            // Only the images are used here, so the text view is removed from the row.
            itemView.findViewById(R.id.cpu_persona_textview).setVisibility(View.GONE);
            cpuPersonaAvatarView = itemView.findViewById(R.id.cpu_persona_imageview);
            isSelectedImageView = itemView.findViewById(R.id.is_selected_imageview);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the avatar that is already selected changes nothing; the name is
                    // read from the holder's current adapter position at click time.
                    if((mSelectedAvatarName == null)||(!mSelectedAvatarName.equals(AvatarsResId[getAdapterPosition()]))){
                        mSelectedAvatarName = AvatarsResId[getAdapterPosition()];
                        if(mCurrentSelection != null){ mCurrentSelection.setVisibility(View.INVISIBLE); }
                        isSelectedImageView.setVisibility(View.VISIBLE);
                        mCurrentSelection = isSelectedImageView;
                    }
                }
            });
        }
    }

}
