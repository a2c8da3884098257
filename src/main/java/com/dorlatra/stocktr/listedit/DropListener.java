package com.dorlatra.stocktr.listedit;

/** A dragged row was let go: from and to are adapter positions. */
public interface DropListener {
    void onDrop(int from, int to);
}
