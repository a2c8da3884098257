/*
 * The list view reports drops and removals through the DropListener and RemoveListener methods,
 * which reorder or shrink the content list and then redraw. Each row shows a label from getLabel
 * and, when its layout has a remove view, wires that view to removal.
 */
package com.dorlatra.stocktr.listedit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorlatra.stocktracker.R;

import data.Portfolio;

import java.util.ArrayList;

/**
 * Shows the entries of a list the caller owns, one itemLayouts[0] row each with its label in
 * itemIDs[0]. Drops and removals change that same list, in place.
 */
public class DragNDropAdapter<T> extends BaseAdapter implements DropListener, RemoveListener {
    private int[] itemLayouts;
    private int[] itemIDs;
    private LayoutInflater inflater;
    private ArrayList<T> content;

    public DragNDropAdapter(Context context, int[] itemLayouts, int[] itemIDs, ArrayList<T> content) {
        this.itemLayouts = itemLayouts;
        this.itemIDs = itemIDs;
        this.inflater = LayoutInflater.from(context);
        this.content = content;
    }

    @Override
    public int getCount() {
        return content.size();
    }

    @Override
    public T getItem(int position) {
        return content.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an entry's id changes when the entry moves.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View v = convertView;
        // Only the first layout and the first label id are used, so every row has the same shape
        // and any recycled view fits.
        if (v == null) v = inflater.inflate(itemLayouts[0], parent, false);
        TextView label = (TextView) v.findViewById(itemIDs[0]);
        label.setText(getLabel(content.get(position)));

        // the row's remove button goes through the list's RemoveListener, like any removal
        View remove = v.findViewById(R.id.remove);
        if (remove != null) {
            remove.setOnClickListener(new View.OnClickListener() {
                // position is the one bound when this listener was set; rebinding a recycled row
                // replaces the listener with the row's new position.
                public void onClick(View b) {
                    if (parent instanceof DragNDropListView) ((DragNDropListView) parent).remove(position);
                    else onRemove(position);
                }
            });
        }
        return v;
    }

    protected String getLabel(T item) {
        // Portfolios show their name and anything else shows its toString; a null entry shows as
        // the text null.
        if (item instanceof Portfolio) return ((Portfolio) item).name;
        return String.valueOf(item);
    }

    public void onDrop(int from, int to) {
        // Equal or out-of-range indexes are ignored. For [A, B, C], onDrop(0, 2) removes A,
        // leaving [B, C], then inserts it at 2 for [B, C, A]; onDrop(2, 0) gives [C, A, B].
        if (from == to || from < 0 || to < 0 || from >= content.size() || to >= content.size()) return;
        T item = content.remove(from);
        content.add(to, item);
        notifyDataSetChanged();
    }

    public void onRemove(int which) {
        if (which < 0 || which >= content.size()) return;
        content.remove(which);
        notifyDataSetChanged();
    }
}
