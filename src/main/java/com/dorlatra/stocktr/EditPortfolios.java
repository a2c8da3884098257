/*
 * Shows every portfolio in a drag-and-drop list, so the user can reorder or remove portfolios, and
 * hands the final order to the data model. onCreate copies the model's portfolio list into a new
 * ArrayList and builds a DragNDropAdapter over that copy. The drop and remove listeners forward to
 * the adapter and then redraw the rows. Pressing done passes the copy's current contents to
 * setPortfolioListAftEdit and finishes; nothing in this class sends the edit to the model before
 * then.
 */
package com.dorlatra.stocktr;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dorlatra.stocktr.listedit.DragListener;
import com.dorlatra.stocktr.listedit.DragNDropAdapter;
import com.dorlatra.stocktr.listedit.DragNDropListView;
import com.dorlatra.stocktr.listedit.DropListener;
import com.dorlatra.stocktr.listedit.RemoveListener;
import com.dorlatra.stocktracker.R;

import data.DataModel;
import data.Portfolio;

import java.util.ArrayList;
import java.util.List;

public class EditPortfolios extends ListActivity {   
	private static String[] mListContent = {"Item 1", "Item 2", "Item 3", "Item 4", "Item 5", "Item 6", "Item 7" };

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Hide the window title
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_edit_portfolio_list);

		ArrayList<String> items = new ArrayList<String>(mListContent.length);

		// Copy the placeholder items
		for (int i = 0; i < mListContent.length; ++i) {
			items.add(mListContent[i]);
		}

		// copy the portfolio list
		lists = DataModel.getDataModel().getAllPorfolios();
		// A new list holding the same Portfolio objects, so reordering or removing entries here
		// does not reorder the model's own list.
		final ArrayList<Portfolio> portfolioList = new ArrayList<Portfolio>();

		portfolioList.addAll(lists);

		// setup new ListAdapter         
		ListAdapter adapter = new DragNDropAdapter(this, 
				new int[] {R.layout.dragitem}, 
				new int[] {R.id.TextView01},
				portfolioList
		);
		
		setListAdapter(adapter);

		ListView lv = getListView();

		// hook the drag and drop listeners into the list view
		if (lv instanceof DragNDropListView) {
			DragNDropListView ddlv = ((DragNDropListView) lv);
			ddlv.setDropListener(mDropListener);
			ddlv.setRemoveListener(mRemoveListener);
			ddlv.setDragListener(mDragListener);
		}
		
		Button btn = (Button) findViewById(R.id.donebutton);
		btn.setOnClickListener(new View.OnClickListener() {
		     public void onClick(View v) {
		    	 // The list is read when the button is clicked, so it reflects every drop and
		    	 // removal made up to that moment. It is copied into a fresh list before being
		    	 // handed to the model.
		    	 ArrayList<Portfolio> resultList = new ArrayList<Portfolio>();
		    	 for (Portfolio pl : portfolioList)
		    		 resultList.add(pl);
		    	 DataModel.getDataModel().setPortfolioListAftEdit(resultList);
		    	 finish();
		     }
		});
	}
	
	List<Portfolio> lists;
	private DropListener mDropListener =
			new DropListener() {
		public void onDrop(int from, int to) {
			ListAdapter adapter = getListAdapter();
			if (adapter instanceof DragNDropAdapter) {
				((DragNDropAdapter)adapter).onDrop(from, to);
				// Redraws every visible row, so the new order appears at once instead of waiting
				// for the rows to be rebound.
				getListView().invalidateViews();
			}
		}
	};

		private RemoveListener mRemoveListener =
				new RemoveListener() {
			public void onRemove(int which) {
				ListAdapter adapter = getListAdapter();
				if (adapter instanceof DragNDropAdapter) {
					((DragNDropAdapter)adapter).onRemove(which);
					// Redraws the visible rows so the removed portfolio disappears at once and the
					// rows below it move up.
					getListView().invalidateViews();
				}
			}
		};

		/**
		 * Hides the dragged row and its remove button for the length of the drag and restores them
		 * when it ends. The row's colour is saved at start and put back at stop.
		 */
		private DragListener mDragListener = new DragListener() {

			int backgroundColor = android.R.color.secondary_text_dark;
			int defaultBackgroundColor;

			public void onDrag(int x, int y, ListView listView) {
			}

			public void onStartDrag(View itemView) {
				itemView.setVisibility(View.INVISIBLE);
				// This must run before setBackgroundColor; otherwise onStopDrag would restore the
				// drag colour instead of the row's own.
				defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
				itemView.setBackgroundColor(getResources().getColor(backgroundColor));
				Button removeButton = (Button)itemView.findViewById(R.id.remove);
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
