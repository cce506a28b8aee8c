package com.valrivio.joe.jambo.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/*
 * Defines custom spacing between the child views of a Recycler View.
 * Overrides ItemDecoration to implement the required spacing.
 */
class CpuPersonaRecyclerViewSpacing extends RecyclerView.ItemDecoration {
    /**
     * Spacing in pixels, applied to each side of every child view.
     */
    final int mItemSpacing;

    public CpuPersonaRecyclerViewSpacing(int itemSpacing) {
        super();
        mItemSpacing = itemSpacing;
    }

    // Reads the spacing from a dimension resource.
    public CpuPersonaRecyclerViewSpacing(Context context, int itemSpacingDimenId) {
        // getDimensionPixelSize converts the dimension to whole pixels for the current screen
        // density.
        this(context.getResources().getDimensionPixelSize(itemSpacingDimenId));
    }

    // Sets the same spacing on every side of each view.
    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Neighbours are separated by twice the value: 8px gives 16px between items and 8px at the
        // outer edges.
        outRect.set(mItemSpacing, mItemSpacing, mItemSpacing, mItemSpacing);
    }
}
