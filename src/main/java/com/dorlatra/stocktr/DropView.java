/*
 * Draws a grey drop shape: a circle spanning the view's width at the top, a smaller circle
 * touching the bottom edge, and curved sides joining the two. A white three-quarter ring with an
 * arrowhead at its end is drawn over the top circle. Every constructor reads the display density
 * so the ring's inset, stroke and arrow scale with the screen.
 */
package com.dorlatra.stocktr;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class DropView extends View {
    public DropView(Context context) {
        super(context);
        init(context);
    }

    public DropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }
    float density = 1.0f;

    /**
     * The context must be an Activity, since the window manager is taken from it to read the
     * density.
     */
    void init(Context ctx){
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = ((Activity)ctx).getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(dm);
        density = dm.density;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();
        int width = getWidth();
        int size = height>width?height:width;
        int midx = width/2;
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.GRAY);
        mPaint.setStyle(Paint.Style.FILL);
        // Integer division, so an odd width loses half a pixel; the big circle is centred at
        // (midx, midx) and therefore sits flush with the top.
        float r = width/2;
        float c = size;//diameter
        RectF outerRectangle = new RectF(midx - r, midx - r, midx + r, midx + r);
        canvas.drawArc(outerRectangle, 0, 360, true, mPaint);
        // The lower circle is scaled by width/size and centred r2 above the bottom so it touches
        // it. E.g. width 100, height 150: r 50, r2 33.3, centre y 116.7, spanning y 83.3 to 150.
        float r2 = width*r/c;
        float midy2 = c-r2;
        mPaint.setColor(Color.GRAY);
        RectF rectF = new RectF(midx - r2, midy2 - r2, midx + r2, midy2 + r2);
        canvas.drawArc(rectF, 0, 360, true, mPaint);
        Path p = new Path();
        p.setFillType(Path.FillType.EVEN_ODD);
        p.moveTo(midx - r, midx);
        // Each side curves from the big circle's edge at height midx down to the small circle's
        // edge; with the numbers above the left control point is (25, 94.4) and the curve ends at
        // (16.7, 116.7).
        float control = midx - r2 + (midx - r2)/2;
        p.quadTo(control, midx+(midy2-midx)*2/3, midx-r2, midy2);
        p.lineTo(midx, midy2);
        p.lineTo(midx, midx);
        p.close();
        canvas.drawPath(p, mPaint);
        // p is not reset, so this drawPath draws the left half again together with the right; both
        // use the same grey.
        p.moveTo(midx + r, midx);
        control = midx + r2 - (midx - r2)/2;
        p.quadTo(control, midx+(midy2-midx)*2/3, midx+r2, midy2);
        p.lineTo(midx, midy2);
        p.lineTo(midx, midx);
        p.close();
        canvas.drawPath(p, mPaint);

        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3*density);
        // The ring sits 8dp inside the big circle and sweeps 270 degrees clockwise from the 3
        // o'clock point, so its open end is at the top.
        float r3=r-8*density;
        rectF = new RectF(midx - r3, midx - r3, midx + r3, midx + r3);
        canvas.drawArc(rectF, 0, 270, false, mPaint);

        p.setFillType(Path.FillType.EVEN_ODD);
        float arrowW = 8*density;
        float arrowH = 5*density;
        float top = midx - r3;
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(3*density);
        Path arrow = new Path();
        // A triangle at the top end of the ring, pointing right, the way the clockwise sweep
        // continues.
        arrow.moveTo(midx, top-arrowH);
        arrow.lineTo(midx, top+arrowH);
        arrow.lineTo(midx+arrowW, top);
        arrow.close();
        canvas.drawPath(arrow, mPaint);
    }

}
