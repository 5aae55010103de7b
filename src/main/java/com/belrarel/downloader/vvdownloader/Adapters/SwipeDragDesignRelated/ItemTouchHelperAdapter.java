/*
 * Callbacks for moving an item between two positions or dismissing the item at one position.
 */
package com.belrarel.downloader.vvdownloader.Adapters.SwipeDragDesignRelated;

public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);

}
