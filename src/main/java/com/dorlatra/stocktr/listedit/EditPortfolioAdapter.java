package com.dorlatra.stocktr.listedit;

import android.content.Context;

import data.Stock;

import java.util.ArrayList;

/** The entries of one portfolio, each row labelled with its symbol. */
public class EditPortfolioAdapter extends DragNDropAdapter<Stock> {
    public EditPortfolioAdapter(Context context, int[] itemLayouts, int[] itemIDs, ArrayList<Stock> content) {
        super(context, itemLayouts, itemIDs, content);
    }
}
