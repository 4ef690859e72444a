package com.galletor.yikouguo.definewidget.swipelistview;

/**
 * A tap on a menu item: position is the adapter position of the row, index the item's place in
 * the order of addMenuItem.
 */
public interface OnMenuItemClickListener {
	void onMenuItemClick(int position, SwipeMenu menu, int index);
}
