package com.baoyz.swipemenulistview;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Wraps one row of a SwipeMenuListView: the app's row (content view) and, just past its right
 * edge, the menu buttons. Swiping shifts both left, uncovering the menu.
 */
public class SwipeMenuLayout extends FrameLayout {
    /** Tag of the row whose menu is open (null when none is open). */
    public static Object stock;

    private static final int ANIM_MS = 200;

    private View contentView;
    private LinearLayout menuView;
    private SwipeMenu menu;
    private SwipeMenuListView listView;
    private int position;
    private int menuWidth;
    private float swipeStart;

    public SwipeMenuLayout(View contentView, SwipeMenu menu, SwipeMenuListView listView) {
        super(contentView.getContext());
        this.menu = menu;
        this.listView = listView;
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        menuView = new LinearLayout(getContext());
        menuView.setOrientation(LinearLayout.HORIZONTAL);
        List<SwipeMenuItem> items = menu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            SwipeMenuItem item = items.get(i);
            TextView tv = new TextView(getContext());
            tv.setText(item.title);
            tv.setGravity(Gravity.CENTER);
            if (item.titleSize > 0) tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.titleSize);
            tv.setTextColor(item.titleColor);
            tv.setBackground(item.background);
            final int index = i;
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SwipeMenuLayout.this.listView.onMenuItemClick(SwipeMenuLayout.this, index);
                }
            });
            menuView.addView(tv, new LinearLayout.LayoutParams(item.width, LinearLayout.LayoutParams.MATCH_PARENT));
            menuWidth += item.width;
        }
        addView(menuView);
        setContentView(contentView);
    }

    /** Puts another row view in place of the current one (the menu stays closed). */
    public void setContentView(View view) {
        if (view == contentView) return;
        if (contentView != null) removeView(contentView);
        contentView = view;
        addView(view);
        closeMenu();
    }

    public View getContentView() {
        return contentView;
    }

    public SwipeMenu getMenu() {
        return menu;
    }

    /** The title view of menu item index, or null when there is no such item. */
    public View getMenuItem(int index) {
        if (index < 0 || index >= menuView.getChildCount()) return null;
        return menuView.getChildAt(index);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean hasMenu() {
        return menuWidth > 0;
    }

    public boolean isOpen() {
        return contentView.getTranslationX() < 0;
    }

    /** True when x (in this view's coordinates) falls on the uncovered menu. */
    boolean isOnMenu(float x) {
        return isOpen() && x >= getWidth() + contentView.getTranslationX();
    }

    void startSwipe() {
        swipeStart = contentView.getTranslationX();
    }

    /** Follows the finger: dx < 0 uncovers the menu, up to its full width. */
    void swipe(float dx) {
        float offset = Math.max(-menuWidth, Math.min(0, swipeStart + dx));
        contentView.animate().cancel();
        menuView.animate().cancel();
        contentView.setTranslationX(offset);
        menuView.setTranslationX(offset);
    }

    /** Ends a swipe: opens when more than half of the menu is showing, else closes. */
    void endSwipe() {
        if (-contentView.getTranslationX() > menuWidth / 2) smoothOpenMenu();
        else smoothCloseMenu();
    }

    public void smoothOpenMenu() {
        if (!hasMenu()) return;
        moveTo(-menuWidth);
        stock = contentView.getTag();
        listView.setOpenLayout(this);
    }

    public void smoothCloseMenu() {
        moveTo(0);
        closed();
    }

    /** Closes at once, without animation (used when the row is re-bound). */
    public void closeMenu() {
        contentView.animate().cancel();
        menuView.animate().cancel();
        contentView.setTranslationX(0);
        menuView.setTranslationX(0);
        closed();
    }

    private void moveTo(int x) {
        contentView.animate().translationX(x).setDuration(ANIM_MS).start();
        menuView.animate().translationX(x).setDuration(ANIM_MS).start();
    }

    private void closed() {
        if (contentView != null && stock != null && stock == contentView.getTag()) stock = null;
        if (listView != null) listView.clearOpenLayout(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChild(contentView, widthMeasureSpec, heightMeasureSpec);
        int w = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? contentView.getMeasuredWidth() : MeasureSpec.getSize(widthMeasureSpec);
        int h = contentView.getMeasuredHeight();
        menuView.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        contentView.layout(0, 0, w, h);
        menuView.layout(w, 0, w + menuWidth, h);
    }
}
