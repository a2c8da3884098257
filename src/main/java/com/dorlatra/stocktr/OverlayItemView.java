/*
 * Binds one row view to a chart overlay entry, a JSON object held in a parent JSONArray. The row
 * shows the entry's label with its param in parentheses and lets that param be edited when the
 * entry has one. Remove deletes the entry from the parent and hides the row.
 */
package com.dorlatra.stocktr;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorlatra.stocktracker.R;

import util.json.JSONArray;
import util.json.JSONObject;

public class OverlayItemView
{
	View v;
	
	public OverlayItemView(View v)
	{
		this.v = v;
	}
	
	JSONArray parent;
	JSONObject entry;
	
	public void setup(final JSONObject entry, JSONArray parent)
	{
		this.entry = entry;
		this.parent = parent;
		
		TextView tv = (TextView)v.findViewById(R.id.name);
		
		if(entry.has("param"))
		{
			tv.setOnClickListener(new View.OnClickListener() {           
	            @Override
	            public void onClick(View vi) {
	            	JSONObject indicator = ChartSettingActivity.inds.get(entry.getString("name"));
	            	
	            	// The prompt's message is the indicator's paramlabel, looked up in
	            	// ChartSettingActivity.inds by the entry's name; any input is accepted and
	            	// written back.
	            	new PromptDialog(v.getContext(), "Edit params", indicator.getString("paramlabel"))
	            	{
	            		public boolean onOkClicked(String input1)
	            		{
	            			entry.put("param", input1);
	            			
	            			String n = entry.getString("label");
	            			if(entry.has("param"))
	            			{
	            				n += "(" + entry.getString("param") +")";
	            			}
	            			
	            			tv.setText(n);
	            			
	            			return true;
	            		}
	            	}.show();
	            }
	        });
		}
		
		
		// E.g. label "MA" with param "20" displays as MA(20); an entry without param shows its
		// label alone.
		String n = entry.getString("label");
		if(entry.has("param"))
		{
			n += "(" + entry.getString("param") +")";
		}
		tv.setText(n);
		
		Button b = (Button)v.findViewById(R.id.remove);
		b.setOnClickListener(new View.OnClickListener() {           
            @Override
            public void onClick(View vi) {
              // Removal edits the parent's backing list directly, so the entry disappears from the
              // JSON this row was given.
              OverlayItemView.this.parent.getArray().remove(OverlayItemView.this.entry);
              
              v.setVisibility(View.GONE);
            }
		});
	}
}
