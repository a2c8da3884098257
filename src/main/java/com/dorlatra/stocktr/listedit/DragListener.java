package com.dorlatra.stocktr.listedit;

import android.view.View;
import android.widget.ListView;

/** Follows a row drag in a DragNDropListView. */
public interface DragListener {
    void onStartDrag(View itemView);

    void onDrag(int x, int y, ListView listView);

    void onStopDrag(View itemView);
}
