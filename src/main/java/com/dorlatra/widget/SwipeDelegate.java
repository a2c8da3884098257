package com.dorlatra.widget;

/** Told of a SwipeWidget's drag (onSwipe*) and of a finished swipe (didSwipe*). */
public interface SwipeDelegate {
    void onSwipeRight(SwipeWidget widget);

    void onSwipeLeft(SwipeWidget widget);

    void didSwipeRight(SwipeWidget widget);

    void didSwipeLeft(SwipeWidget widget);
}
