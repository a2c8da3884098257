package com.baoyz.swipemenulistview;

/**
 * Fills the menu of a newly created row; position is the row's adapter position.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu, int position);
}
