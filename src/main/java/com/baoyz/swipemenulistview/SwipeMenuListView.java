/*
 * Turns each touch into one of four states, so a mostly horizontal drag on a row with a menu moves
 * that row and everything else goes on to the pull-refresh list. onDown records the finger and the
 * row under it, and checkSwipe decides once the finger passes the touch slop. The touch methods
 * then drive the row through startSwipe, swipe and endSwipe. The list also tracks the open row:
 * SwipeMenuLayout reports opening and closing through setOpenLayout and clearOpenLayout, and the
 * next touch anywhere else closes it.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import com.dorlatra.stocktr.PullRefreshListView;

/**
 * A pull-to-refresh list whose rows slide left under a horizontal swipe to show a menu of
 * buttons. Each row of the app's adapter is wrapped in a SwipeMenuLayout; vertical moves go on
 * to PullRefreshListView.
 */
public class SwipeMenuListView extends PullRefreshListView {

    public static interface OnMenuItemClickListener {
        /** position: the app adapter's position; index: the item in creation order. false closes the menu. */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public static interface OnBeforeSwipeListener {
        /** position: the list position (headers counted); v: the touched row. false: no swipe. */
        boolean shouldSwipe(int position, View v);
    }

    /**
     * Gesture states: NONE is undecided, SWIPE means the row follows the finger, OTHER leaves the
     * gesture to the list and its rows, and BLOCKED swallows every event of a touch that only
     * closed an open menu.
     */
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_SWIPE = 1;
    private static final int TOUCH_OTHER = 2;
    private static final int TOUCH_BLOCKED = 3;

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    private OnBeforeSwipeListener onBeforeSwipeListener;
    /**
     * At most one row is open at a time, because setOpenLayout closes the previous row before
     * recording the new one.
     */
    private SwipeMenuLayout openLayout;
    private SwipeMenuLayout touchLayout;
    /**
     * The list position of the touched row, with headers counted, or ListView.INVALID_POSITION
     * when the down was not on a row; it is only handed to OnBeforeSwipeListener.
     */
    private int touchPosition;
    private float downX;
    private float downY;
    private int touchState = TOUCH_NONE;
    /**
     * Set when onInterceptTouchEvent has already run onDown for the current down, so that
     * onTouchEvent does not run it a second time; onTouchEvent clears it.
     */
    private boolean downSeen;
    private int touchSlop;

    public SwipeMenuListView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.onMenuItemClickListener = listener;
    }

    public void setOnBeforeSwipeListener(OnBeforeSwipeListener listener) {
        this.onBeforeSwipeListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // A null adapter is passed on as it is, so the list is cleared rather than wrapped.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    /** Opens the menu of the row at list position (headers counted), when that row is on screen. */
    public void smoothOpenMenu(int position) {
        // Positions map to children by their offset from the first visible row: first visible 10
        // and position 12 give child 2. An off-screen position gives null, which fails the
        // instanceof test, so nothing opens.
        View v = getChildAt(position - getFirstVisiblePosition());
        if (v instanceof SwipeMenuLayout) ((SwipeMenuLayout) v).smoothOpenMenu();
    }

    void setOpenLayout(SwipeMenuLayout layout) {
        if (openLayout != null && openLayout != layout) openLayout.smoothCloseMenu();
        openLayout = layout;
    }

    void clearOpenLayout(SwipeMenuLayout layout) {
        if (openLayout == layout) openLayout = null;
    }

    void onMenuItemClick(SwipeMenuLayout layout, int index) {
        boolean keepOpen = false;
        // Without a listener keepOpen stays false, so a tap on any menu button closes the menu.
        if (onMenuItemClickListener != null)
            keepOpen = onMenuItemClickListener.onMenuItemClick(layout.getPosition(), layout.getMenu(), index);
        if (!keepOpen) layout.smoothCloseMenu();
    }

    private void onDown(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        touchState = TOUCH_NONE;
        // INVALID_POSITION gives a negative child index, for which getChildAt returns null, so
        // touchLayout is null and no swipe can start.
        touchPosition = pointToPosition((int) downX, (int) downY);
        View v = getChildAt(touchPosition - getFirstVisiblePosition());
        touchLayout = v instanceof SwipeMenuLayout ? (SwipeMenuLayout) v : null;
        // While a menu is open, the down decides the whole gesture here. isOnMenu expects the
        // row's own coordinates, so it gets downX minus the row's left edge.
        if (openLayout != null) {
            // a tap on the open menu's buttons goes on to them; any other touch just closes it
            if (touchLayout == openLayout && openLayout.isOnMenu(downX - openLayout.getLeft())) {
                touchState = TOUCH_OTHER;
            } else {
                openLayout.smoothCloseMenu();
                touchState = TOUCH_BLOCKED;
            }
        }
    }

    /** Once the finger is past the touch slop: a mostly horizontal move on a row with a menu swipes it. */
    private boolean checkSwipe(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        // Inside the slop the state stays NONE, so the next move checks again.
        if (Math.abs(dx) <= touchSlop && Math.abs(dy) <= touchSlop) return false;
        // Example with a slop of 16: dx -30 and dy 10 swipe the row. dx 10 and dy -30 turn the
        // state to OTHER, and the gesture stays with the list until the next down.
        if (Math.abs(dx) > Math.abs(dy) && touchLayout != null && touchLayout.hasMenu()
                && (onBeforeSwipeListener == null || onBeforeSwipeListener.shouldSwipe(touchPosition, touchLayout))) {
            touchState = TOUCH_SWIPE;
            touchLayout.startSwipe();
            return true;
        }
        touchState = TOUCH_OTHER;
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            // Returning true on a blocked down keeps the down from the rows, so the tap that
            // closed a menu presses nothing.
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                downSeen = true;
                if (touchState == TOUCH_BLOCKED) return true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Intercepting once a swipe is chosen sends the child under the finger a cancel
                // and routes the rest of the gesture to onTouchEvent.
                if (touchState == TOUCH_NONE && checkSwipe(ev)) return true;
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!downSeen) onDown(ev);
                downSeen = false;
                if (touchState == TOUCH_BLOCKED) return true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchState == TOUCH_BLOCKED) return true;
                // When no row took the down, later moves skip onInterceptTouchEvent and arrive
                // here still undecided, so the swipe check is repeated here.
                if (touchState == TOUCH_NONE && checkSwipe(ev)) {
                    // the list stops tracking this gesture: no press, click or scroll
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (touchState == TOUCH_SWIPE) {
                    // The distance is measured from the down point each time, not from the
                    // previous move, so each move sets the offset again rather than adding to it.
                    touchLayout.swipe(ev.getX() - downX);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int state = touchState;
                touchState = TOUCH_NONE;
                if (state == TOUCH_BLOCKED) return true;
                if (state == TOUCH_SWIPE) {
                    // endSwipe snaps the row open or shut, and the up is swallowed so that it is
                    // not taken as a click on the row.
                    touchLayout.endSwipe();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /** Wraps each row of the app's adapter in a SwipeMenuLayout; the app's adapter gets its own row back to re-bind. */
    private class MenuAdapter implements WrapperListAdapter {
        private ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeMenuLayout layout;
            // On reuse the layout keeps the menu it was built with for the position where it was
            // created; menuCreator only runs when a new layout is made below.
            if (convertView instanceof SwipeMenuLayout) {
                layout = (SwipeMenuLayout) convertView;
                // A recycled row now showing another position must not carry an open menu over to
                // it.
                if (layout.getPosition() != position) layout.closeMenu();
                // The app's adapter gets back the content view it made earlier, so its own
                // recycling still works inside the wrapper.
                layout.setContentView(adapter.getView(position, layout.getContentView(), parent));
            } else {
                View content = adapter.getView(position, null, parent);
                SwipeMenu menu = new SwipeMenu(getContext());
                if (menuCreator != null) menuCreator.create(menu, position);
                layout = new SwipeMenuLayout(content, menu, SwipeMenuListView.this);
            }
            // The position is set on every bind because menu clicks report it to
            // OnMenuItemClickListener.
            layout.setPosition(position);
            return layout;
        }

        /**
         * This method and the ones below forward to the app's adapter, so the counts, ids, enabled
         * rows and view types stay the app's own; the list recycles rows by these view types.
         */
        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
