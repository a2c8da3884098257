/*
 * Tracks which list row has its delete button armed. prepare records the row and its button,
 * swipeOnRow slides that button in, and reset hides it and clears the row back to -1. Because
 * prepare resets any earlier button first, only one button is held at a time. reset and swipeOnRow
 * both need a button from prepare.
 */
package com.dorlatra.widget;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.dorlatra.stocktracker.R;

public class SwipeController {

	/**
	 * -1 means no row is prepared, and isPrepared tests for a non-negative index.
	 */
	int preparedRow = -1;
	int x, y;
	Button delButton;
	boolean showingDelete = false;
	public int getPreparedRow() {
		return preparedRow;
	}
	public void setPreparedRow(int preparedRow) {
		this.preparedRow = preparedRow;
	}
	
	public void prepare(int row, Button b) {
		if (delButton != null) {
			reset();
		}
	
		preparedRow = row;		
		delButton = b;
	}
	
	public void reset() {
		preparedRow = -1;
		showingDelete = false;
		delButton.setVisibility(View.GONE);
	}
	public boolean isPrepared() {
		return preparedRow >= 0;
	}
	
	private int dipsToPixels(int dips) {
		float scale = delButton.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel. For example, 7 dips at
		// density 1.5 gives 10.5 + 0.5 = 11.
		return (int) (dips * scale+ 0.5f);
	}
	
	public void swipeOnRow() {
		showingDelete = true;
		Animation animation = AnimationUtils.loadAnimation(this.delButton.getContext(), R.anim.slide_in_from_right);
		
		delButton.setVisibility(View.VISIBLE);
		delButton.startAnimation(animation);			
	}
	public boolean showingDelete() {
		return showingDelete;
	}
}
