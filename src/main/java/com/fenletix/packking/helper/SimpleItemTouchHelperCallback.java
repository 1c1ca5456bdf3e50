/*
 * Connects RecyclerView drag gestures to an ItemTouchHelperAdapter and to the row's own view
 * holder. ItemTouchHelper asks getMovementFlags whether a row may move, and only ingredient rows
 * get up and down drag flags, which a long press starts. Each move step is passed to the adapter
 * as a pair of adapter positions. When a drag starts, onItemSelected is called on the holder, and
 * when the interaction ends, onItemClear is called.
 */
package com.fenletix.packking.helper;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.fenletix.packking.adapter.ItemTouchHelperAdapter;
import com.fenletix.packking.adapter.ItemTouchHelperViewHolder;
import com.fenletix.packking.models.ListElement;

public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    /**
     * Receives the move and dismiss calls; this callback only forwards positions and never changes
     * list data itself.
     */
    private final ItemTouchHelperAdapter mAdapter;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Headers, ads and all other rows get 0 flags and
        // cannot be picked up.
        if (viewHolder.getItemViewType() != ListElement.TYPE_INGREDIENT) { // only ingredient items can be moved
            return 0;
        }
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        // Swipe flags are set, but isItemViewSwipeEnabled returns false, so ItemTouchHelper starts
        // no swipe from a touch.
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Called at each step where the dragged row passes another row, with both positions read
        // at that moment; returning true tells ItemTouchHelper that the move happened.
        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // A long press on a draggable row starts the drag, so no separate handle is needed.
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // We only want the active item
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            // The cast needs the holder to implement ItemTouchHelperViewHolder; only ingredient
            // rows can reach this point, since getMovementFlags gives every other row 0.
            ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
            itemViewHolder.onItemSelected();
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        // Runs after the base class has reset the view, so onItemClear pairs with the
        // onItemSelected call made when the drag started.
        ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
        itemViewHolder.onItemClear();
    }
}
