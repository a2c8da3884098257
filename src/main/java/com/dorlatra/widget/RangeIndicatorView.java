package com.dorlatra.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** A range indicator; the detail fragments only declare fields of this type. */
public class RangeIndicatorView extends View {
    public RangeIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
