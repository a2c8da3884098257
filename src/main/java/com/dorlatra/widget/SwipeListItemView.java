/*
 * List row that, on touch-down, gives its row index and its own delete button to a shared
 * SwipeController. With no controller set, or while the controller shows a delete button, the
 * event goes straight to LinearLayout's default handling. In every case the event is passed on to
 * super, and super's result is returned.
 */
package com.dorlatra.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dorlatra.stocktracker.R;

public class SwipeListItemView extends LinearLayout {
	int row = -1;
	SwipeController spc;

	public SwipeListItemView(Context context) {
		super(context);
	}
	
	public SwipeListItemView(Context context, AttributeSet attrs) { 
		super(context, attrs);
	}
	
	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}
	
	public void setSwipeController(SwipeController spc) {
		this.spc = spc;
	}

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	if (spc == null) return super.onTouchEvent(ev);
    	if (spc.showingDelete()) {
    		
    		return  super.onTouchEvent(ev);
    	}
    	if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // The lookup searches only this row's subtree, so each row arms its own button.
            Button delButton = (Button) findViewById(R.id.delButton);

    		spc.prepare(row, delButton);
    	}
    	return super.onTouchEvent(ev);
    }

}
