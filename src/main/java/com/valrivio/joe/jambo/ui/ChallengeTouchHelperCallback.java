/*
 * Makes rows of a RecyclerView swipeable toward the end edge to hide a challenge, and paints a
 * colored strip and a hide icon behind the row as it moves. ItemTouchHelper asks getMovementFlags
 * which gestures apply and calls onChildDraw on each frame of the swipe. Once the row has left, it
 * calls onSwiped, which hands the row's adapter position to
 * ChallengeItemTouchHelperAdapter.hideChallenge. Dragging is off twice over: long press never
 * starts a drag and onMove refuses every move.
 */
package com.valrivio.joe.jambo.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.valrivio.joe.jambo.R;

class ChallengeTouchHelperCallback extends ItemTouchHelper.Callback{

    private final ChallengeItemTouchHelperAdapter mAdapter;
    private final Context mContext;

    public ChallengeTouchHelperCallback(Context context, ChallengeItemTouchHelperAdapter adapter) {
        mAdapter = adapter;
        mContext = context;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Allows no drag directions and only END for swiping; END is the right side in
        // left-to-right layouts, the direction that the dX > 0 check below paints for.
        final int swipeFlags = ItemTouchHelper.END;
        return makeMovementFlags(0, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        final int swipedPosition = viewHolder.getAdapterPosition();
        mAdapter.hideChallenge(swipedPosition);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // The default call moves the row by dX; the strip and the icon are then painted on the
        // canvas underneath it.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

        // draw background
        final ColorDrawable background = new ColorDrawable(mContext.getResources().getColor(R.color.light_blue));

        final int verticalInset = mContext.getResources().getDimensionPixelSize(R.dimen.invite_cardview_margin);
        // The strip runs from the row's resting left edge to where that edge has moved, so it
        // fills exactly the uncovered gap: a row at left 0 swiped by dX 120 gets a strip from 0 to
        // 120.
        final int shiftedRight = viewHolder.itemView.getLeft() + (int) dX;
        final int viewTop = viewHolder.itemView.getTop() + verticalInset;
        final int viewBottom = viewHolder.itemView.getBottom() - verticalInset;

        background.setBounds(viewHolder.itemView.getLeft(), viewTop,
                shiftedRight, viewBottom);
        if (dX > 0) {
            background.draw(c);
            // draw the hide icon
            final Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.hide_item);
            if (drawable != null){
                // The icon is a square inset 20 px at the top and bottom and 50 px from the left
                // edge: for a row from top 100 to bottom 300 it spans 120 to 280 vertically and is
                // 160 px wide.
                final int leftBound = viewHolder.itemView.getLeft() + 50;
                final int topBound = viewHolder.itemView.getTop() + 20;
                final int rightBound = leftBound + (viewHolder.itemView.getBottom() - viewHolder.itemView.getTop()) - 40;
                final int bottomBound = viewHolder.itemView.getBottom() - 20;
                drawable.setBounds(leftBound, topBound, rightBound, bottomBound);
                drawable.draw(c);
            }
        }
    }

    /**
     * Implemented by the owner of the list, which receives the adapter position of the swiped row.
     */
    interface ChallengeItemTouchHelperAdapter {

        // This enables the hiding of the challenge (OnlineGameItem)
        void hideChallenge(int position);
    }
}
