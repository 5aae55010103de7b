/*
 * Passes ItemTouchHelper gestures on to an ItemTouchHelperAdapter by adapter position. Every row
 * may be dragged vertically and swiped either way horizontally; what a move or dismissal does to
 * the data is left to the adapter.
 */
package com.belrarel.downloader.vvdownloader.Adapters.SwipeDragDesignRelated;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Forwards a drag up or down to onItemMove and a swipe sideways to onItemDismiss.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperAdapter itemTouchHelperAdapter;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter itemTouchHelperAdapter) {
        this.itemTouchHelperAdapter = itemTouchHelperAdapter;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // The first argument gives the drag directions and the second the swipe directions; START
        // and END follow the layout direction.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // The adapter's answer is returned as is; true tells ItemTouchHelper that the row has
        // moved.
        return itemTouchHelperAdapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // The direction is ignored, so a swipe either way dismisses the row.
        itemTouchHelperAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }
}
