/*
 * Adapter callbacks for reordering items by drag and removing them by dismissal.
 */
package com.fenletix.packking.adapter;

public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
