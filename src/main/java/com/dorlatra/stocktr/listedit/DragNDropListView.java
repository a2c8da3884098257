/*
 * Lets the user reorder rows by dragging them. A long press, routed through the listener that
 * init() installs, calls startDrag. startDrag stores the item index (headers excluded), the
 * finger's offset inside the row and a bitmap copy of the row, and dragFrom >= 0 then marks a drag
 * in progress. During a drag, onTouchEvent takes every event, moves dragY, scrolls near the edges
 * and invalidates so dispatchDraw paints the copy over the rows. Lift or cancel calls stopDrag,
 * which clears the state and, on lift only, reports source and target indices to the DropListener.
 */
package com.dorlatra.stocktr.listedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A list whose rows can be reordered: a long press picks a row up, an image of it follows the
 * finger (the list scrolls near its edges), and letting go drops it on the row under the finger.
 */
public class DragNDropListView extends ListView {
    private DropListener dropListener;
    private RemoveListener removeListener;
    private DragListener dragListener;

    /**
     * Last y seen outside a drag; the long-click callback carries no coordinates, so startDrag
     * reads the finger position from here.
     */
    private int lastY;
    /**
     * -1 when idle, otherwise the dragged item's index counted from the first non-header row.
     */
    private int dragFrom = -1;
    private View dragView;
    private Bitmap dragBitmap;
    private int dragY;
    /**
     * Distance from the row's top to the finger, kept so the image stays under the point where it
     * was grabbed.
     */
    private int dragOffset;
    private Paint dragPaint = new Paint();

    public DragNDropListView(Context context) {
        super(context);
        init();
    }

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Translucent grey painted behind the row image.
        dragPaint.setColor(Color.argb(200, 220, 220, 220));
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return startDrag(view, position);
            }
        });
    }

    public void setDropListener(DropListener l) {
        dropListener = l;
    }

    public void setRemoveListener(RemoveListener l) {
        removeListener = l;
    }

    public void setDragListener(DragListener l) {
        dragListener = l;
    }

    /** Removes the row at adapter position which, through the RemoveListener. */
    public void remove(int which) {
        if (removeListener != null) removeListener.onRemove(which);
    }

    private int itemCount() {
        return getCount() - getHeaderViewsCount() - getFooterViewsCount();
    }

    private boolean startDrag(View view, int position) {
        int from = position - getHeaderViewsCount();
        // Header and footer rows can't be dragged; returning false leaves the long press
        // unconsumed.
        if (from < 0 || from >= itemCount()) return false;
        dragFrom = from;
        dragView = view;
        dragY = lastY;
        dragOffset = lastY - view.getTop();
        // A zero-sized row gets no bitmap, since createBitmap rejects zero sizes; the drag still
        // runs, just without an image.
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            dragBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(dragBitmap));
        }
        if (dragListener != null) dragListener.onStartDrag(view);
        invalidate();
        return true;
    }

    private void stopDrag(int y, boolean drop) {
        int from = dragFrom;
        View view = dragView;
        // State is reset before the listeners run, so the next touch already takes the normal
        // ListView path.
        dragFrom = -1;
        dragView = null;
        if (dragBitmap != null) {
            dragBitmap.recycle();
            dragBitmap = null;
        }
        if (dragListener != null) dragListener.onStopDrag(view);
        invalidate();
        // A cancel, a missing listener or an empty list ends the drag without a drop.
        if (!drop || dropListener == null || getChildCount() == 0) return;
        int to = positionAt(y) - getHeaderViewsCount();
        // Clamped to a real item: with one header and five items, a drop on the footer at position
        // 6 gives 5, clamped to 4.
        to = Math.max(0, Math.min(itemCount() - 1, to));
        dropListener.onDrop(from, to);
    }

    /** The list position of the row at height y (rows above the top or below the bottom count as the nearest). */
    private int positionAt(int y) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            if (y < getChildAt(i).getBottom()) return getFirstVisiblePosition() + i;
        }
        return getFirstVisiblePosition() + count - 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        // Outside a drag the y is remembered for a later long press, and the ListView scrolls and
        // clicks as usual.
        if (dragFrom < 0) {
            lastY = y;
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                dragY = y;
                if (dragListener != null) dragListener.onDrag(x, y, this);
                // Edge zones are a sixth of the height: at 600 px, a finger in the top 100 px
                // scrolls up 50 px per move event.
                int edge = getHeight() / 6;
                if (y < edge) smoothScrollBy(-edge / 2, 50);
                else if (y > getHeight() - edge) smoothScrollBy(edge / 2, 50);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                stopDrag(y, true);
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag(y, false);
                break;
        }
        // Every event is consumed during a drag, so the list itself neither scrolls nor clicks.
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragFrom >= 0 && dragBitmap != null) {
            // Keeps the grab point under the finger: a finger at 300 with offset 20 draws the
            // image from 280.
            int top = dragY - dragOffset;
            canvas.drawRect(0, top, dragBitmap.getWidth(), top + dragBitmap.getHeight(), dragPaint);
            canvas.drawBitmap(dragBitmap, 0, top, null);
        }
    }
}
