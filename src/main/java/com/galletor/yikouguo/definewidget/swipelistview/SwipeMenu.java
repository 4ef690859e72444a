package com.galletor.yikouguo.definewidget.swipelistview;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of one row's menu, in the order they are added.
 */
public class SwipeMenu {
	final List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();

	public void addMenuItem(SwipeMenuItem item) {
		items.add(item);
	}
}
