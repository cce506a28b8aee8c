package com.valrivio.joe.jambo.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.valrivio.joe.jambo.R;

/*
 * This class extends ItemTouchHelper.Callback, and tailors it to meet the goals of the current
 * game. Its main role is doing just that : handling customized user touch interactions.
 */
class InviteTouchHelperCallback extends ItemTouchHelper.Callback {
    private final ItemTouchHelperAdapter mAdapter;
    private final Context mContext;

    /*
     * The callback is anchored to an adapter
     * @param ctx,  a context
     * @param adapter the associated adapter
     */
    public InviteTouchHelperCallback(Context ctx, ItemTouchHelperAdapter adapter) {
        mAdapter = adapter;
        mContext = ctx;
    }

    /*
     * Only horizontal swipes are allowed, no drag
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drag flags are 0; swipes in both directions are allowed.
        return makeMovementFlags(0, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // super translates the item by dX; the backgrounds below are painted on the RecyclerView
        // canvas beneath the moved item.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

        //create colorDrawable

        ColorDrawable declineBackground = new ColorDrawable(Color.RED);
        ColorDrawable acceptBackground = new ColorDrawable(Color.GREEN);

        final int inset = mContext.getResources().getDimensionPixelSize(R.dimen.invite_cardview_margin);

        int left = viewHolder.itemView.getLeft();
        int right = viewHolder.itemView.getRight();
        int top = viewHolder.itemView.getTop();
        int bottom = viewHolder.itemView.getBottom();

        //set background
        declineBackground.setBounds(left, top + inset, left + (int) dX, bottom - inset);
        acceptBackground.setBounds((int) (right + dX), top + inset, right, bottom - inset);

        // Positive dX is a swipe to the right, which declines; any other value shows the accept
        // side.
        if (dX > 0) {
            declineBackground.draw(c);
            // the background should hold a decline view
            Drawable declineIcon = ContextCompat.getDrawable(mContext, R.drawable.decline_invite);
            if (declineIcon != null) {
                int margin = 20;
                int declineViewOffset = 50;
                // The icon is square, its side equal to the item height minus twice the 20px
                // margin. Example: a 120px item gives an 80px icon placed 50px from the edge.
                int declineViewWidth = bottom - top - 2 * margin;
                declineIcon.setBounds(left + declineViewOffset, top + margin, left + declineViewOffset + declineViewWidth, bottom - margin);
                declineIcon.draw(c);
            }
        } else {
            acceptBackground.draw(c);
            // the background should hold an accept view
            Drawable acceptIcon = ContextCompat.getDrawable(mContext, R.drawable.accept_invite);
            if (acceptIcon != null) {
                int margin = 20;
                int acceptViewOffset = 50;
                int acceptViewWidth = bottom - top - 2 * margin;
                acceptIcon.setBounds(right - acceptViewOffset - acceptViewWidth, top + margin, right - acceptViewOffset, bottom - margin);
                acceptIcon.draw(c);
            }
        }

    }

    /*
     * Drag and drop is disabled
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        // START accepts and END declines, matching the green and red sides drawn in onChildDraw.
        if (direction == ItemTouchHelper.START) {
            // the user has chosen to accept the invite
            mAdapter.inviteAccepted(viewHolder.getAdapterPosition());
        } else if (direction == ItemTouchHelper.END) {
            // the user has rejected the invite
            mAdapter.inviteDismissed(viewHolder.getAdapterPosition());
        }
    }

    /*
     * Swiping every cardview is allowed
     */
    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    /*
     * Long press drag is disabled
     */
    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    /*
     * The adapter attached to this callback needs to implement these.
     */
    interface ItemTouchHelperAdapter {
        void inviteAccepted(int position);

        void inviteDismissed(int position);
    }

}
