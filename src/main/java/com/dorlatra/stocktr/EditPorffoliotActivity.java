/*
 * Lets the user rename the current portfolio and reorder or remove its stocks, applying the
 * changes to the data model only when the done button is pressed. onCreate fills a working list by
 * cloning each stock of the current portfolio and builds an EditPortfolioAdapter over that list.
 * It also attaches drop, remove and drag listeners when the list view is a DragNDropListView.
 * Drops and removals are forwarded to the adapter. On done, the title field is tried as the new
 * portfolio name, and the working list becomes the portfolio's stock list only if that rename
 * returns true.
 */
package com.dorlatra.stocktr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dorlatra.stocktr.listedit.DragListener;
import com.dorlatra.stocktr.listedit.DragNDropAdapter;
import com.dorlatra.stocktr.listedit.DragNDropListView;
import com.dorlatra.stocktr.listedit.DropListener;
import com.dorlatra.stocktr.listedit.EditPortfolioAdapter;
import com.dorlatra.stocktr.listedit.RemoveListener;
import com.dorlatra.stocktracker.R;

import data.DataModel;
import data.Portfolio;
import data.Stock;

import java.util.ArrayList;
import java.util.List;

public class EditPorffoliotActivity extends ListActivity {   
	private static String[] mListContent = {"Item 1", "Item 2", "Item 3", "Item 4", "Item 5", "Item 6", "Item 7" };
	boolean isPopup;
	ArrayList<String> lists;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getIntent();
		
		// Hide the window title
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_edit_portfolio);

		ArrayList<String> items = new ArrayList<String>(mListContent.length);

		// Copy the placeholder items
		for (int i = 0; i < mListContent.length; ++i) {
			items.add(mListContent[i]);
		}

		// clone stocks in the stocklist  
		Portfolio curList = DataModel.getDataModel().getCurList();
		List<Stock> stocks = curList.stocks;
		// Each stock goes through clone() into this separate list, so the adapter works on it
		// rather than on curList.stocks. It is final because the done button's listener reads it.
		final ArrayList<Stock> lists = new ArrayList<Stock>();
		
		for (Stock stock : stocks) {
			lists.add((Stock) stock.clone());
		}

		// setup new ListAdapter         
		ListAdapter adapter = new EditPortfolioAdapter(this, new int[] {R.layout.dragitem_portfolio}, new int[] {R.id.TextView01}, lists);
		setListAdapter(adapter);

		ListView lv = getListView();

		// hook the drag and drop listeners into the list view
		if (lv instanceof DragNDropListView) {
			DragNDropListView ddlv = ((DragNDropListView) lv);
			ddlv.setDropListener(mDropListener);
			ddlv.setRemoveListener(mRemoveListener);
			ddlv.setDragListener(mDragListener);
		}
		
		// Inside the anonymous click listener `this` is the listener, so the activity is captured
		// here as the Context that AlertDialog.Builder needs.
		final Activity activity = this;
		Button btn = (Button) findViewById(R.id.donebutton);
		btn.setOnClickListener(new View.OnClickListener() {
		     public void onClick(View v) {
			     Intent intent = new Intent();
		    	 // rename current portfolio
		    	 EditText tf = (EditText) findViewById(R.id.listTitle);
		    	 String listName = tf.getText().toString();
		    	 // When the rename returns false, setStockList is skipped and finish is not
		    	 // called, so the user stays on this screen with an error dialog and can change
		    	 // the name and press done again.
		    	 if (DataModel.renameCurrentPortfolio(listName)) {
		    		 // set stocklist
		    		 DataModel.getDataModel().getCurList().setStockList(lists);
		    		 // The empty intent carries no extras; RESULT_OK alone tells the caller that
		    		 // the edit was applied.
		    		 setResult(RESULT_OK, intent);
				     finish();
		    	 } else {
		    		 new AlertDialog.Builder(activity).
		    		    setTitle("Error").setMessage("Duplicated portfolio name").
		    		    setIcon(android.R.drawable.ic_dialog_alert).
		    		    setPositiveButton("Ok", null).
		    		    show();
		    	 }
		     }
		});

		// set the list name
		EditText tf = (EditText) findViewById(R.id.listTitle);
		// The title field starts with the current name, so pressing done without typing passes the
		// existing name to renameCurrentPortfolio.
		tf.setText(DataModel.getDataModel().getCurList().name);
	}

	/**
	 * Passes the dragged row's start and end positions to the adapter. If the adapter is not a
	 * DragNDropAdapter, the drop does nothing.
	 */
	private DropListener mDropListener =
			new DropListener() {
		public void onDrop(int from, int to) {
			ListAdapter adapter = getListAdapter();
			if (adapter instanceof DragNDropAdapter) {
				((DragNDropAdapter)adapter).onDrop(from, to);
			}
		}
	};

		/**
		 * Passes the index of the removed row to the adapter. Any adapter that is not a
		 * DragNDropAdapter ignores the removal.
		 */
		private RemoveListener mRemoveListener =
				new RemoveListener() {
			public void onRemove(int which) {
				ListAdapter adapter = getListAdapter();
				if (adapter instanceof DragNDropAdapter) {
					((DragNDropAdapter)adapter).onRemove(which);
				}
			}
		};

		/**
		 * While a row is dragged, the row and its remove button are hidden and the row is
		 * recoloured; onStopDrag undoes this. backgroundColor is a colour resource id, so it is
		 * resolved through getResources().getColor before use.
		 */
		private DragListener mDragListener = new DragListener() {

			int backgroundColor = android.R.color.secondary_text_dark;
			int defaultBackgroundColor;

			public void onDrag(int x, int y, ListView listView) {
			}

			public void onStartDrag(View itemView) {
				itemView.setVisibility(View.INVISIBLE);
				// The row's colour is read before it is recoloured so that onStopDrag can put it
				// back. This relies on each stop following its own start on this single listener.
				defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
				itemView.setBackgroundColor(getResources().getColor(backgroundColor));
				Button removeButton = (Button)itemView.findViewById(R.id.remove);
				// The null check lets rows whose layout has no remove button be dragged as well.
				if (removeButton != null)
					removeButton.setVisibility(View.INVISIBLE);
			}

			public void onStopDrag(View itemView) {
				itemView.setVisibility(View.VISIBLE);
				itemView.setBackgroundColor(defaultBackgroundColor);
				Button removeButton = (Button)itemView.findViewById(R.id.remove);
				if (removeButton != null)
					removeButton.setVisibility(View.VISIBLE);
			}

		};
}
