package com.galletor.yikouguo.definewidget.swipelistview;

/**
 * Fills the menu of one row with its items.
 */
public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
