package com.dorlatra.stocktr.listedit;

/** The row at adapter position which is to be removed. */
public interface RemoveListener {
    void onRemove(int which);
}
