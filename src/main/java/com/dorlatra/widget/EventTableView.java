/*
 * Builds a bordered table from a JSON object whose "data" key holds an array of row arrays, with
 * one single-line text cell per value. Call setData before setupView, because setupView reads the
 * stored object. An object without "data" leaves the table untouched, and each setupView call
 * appends rows without removing earlier ones.
 */
package com.dorlatra.widget;

import android.content.Context;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dorlatra.stocktracker.R;

import util.json.JSONArray;
import util.json.JSONObject;

public class EventTableView extends TableLayout {
	JSONObject data;
	public EventTableView(Context context) {
		super(context);
		
	}
	
	public void setData(JSONObject json) {
		data = json;
	}
	
	public void setupView() {
		if (!data.has("data")) {
			return;
		}
		
		JSONArray rows = data.getJSONArray("data");
		
		LayoutParams params = new LayoutParams();
		// -1 is the platform's MATCH_PARENT value, so the table fills its parent's width.
		params.width = -1;
		params.leftMargin = 10;
		params.rightMargin = 10;
		params.bottomMargin = 10;
		this.setLayoutParams(params);
		this.setColumnShrinkable(0, true);
		this.setBackgroundResource(R.drawable.border_event_container);
		for (int i = 0; i < rows.length(); i++) {
			TableRow tr = new TableRow(getContext());
			this.addView(tr);
			JSONArray jr = rows.getJSONArray(i);
			for (int j = 0; j < jr.length(); j++) {
				String value = jr.getString(j);
				// Every column after the first stretches. The first column stretches only once
				// some row's first cell is longer than one character, and it stays shrinkable
				// either way.
				if (j > 0) {
					this.setColumnStretchable(j, true);
				} else {
					if (value.length() > 1) {
						this.setColumnStretchable(0, true);
					}
				}
				TextView tv = new TextView(this.getContext());
				tv.setText(value);
				tv.setSingleLine(true);
				tv.setPadding(10, 0, 0, 0);
				tv.setBackgroundResource(R.drawable.border_event_view);
				tr.addView(tv);
			}
		}
	}
}
