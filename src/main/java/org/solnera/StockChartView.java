/*
 * Lays out and paints a multi-area stock chart and turns touches into panning, zooming and a
 * crosshair. onDraw splits the height among the areas and gives every plot the same left and right
 * margins. For each area it builds a Scale from the bottom axis range and the extremes of the
 * visible points, which drawArea and drawSeries paint with. Those Scales are kept in fScales, so
 * onTouchEvent and drawCrosshair map touches with the geometry of the last frame. Bar positions
 * are global indices, and each series begins at its own index offset.
 */
package org.solnera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;

import org.solnera.core.Appearance;
import org.solnera.core.Area;
import org.solnera.core.AxisRange;
import org.solnera.core.Crosshair;
import org.solnera.core.LegendItem;
import org.solnera.indicators.IndicatorManager;
import org.solnera.points.AbstractPoint;
import org.solnera.points.StockPoint;
import org.solnera.series.BarSeries;
import org.solnera.series.LinearSeries;
import org.solnera.series.SeriesBase;
import org.solnera.series.StockSeries;

/**
 * Draws its areas stacked from top to bottom. In each area: fills, value grid and labels on the
 * left/right axes, bar grid and labels on the bottom axis, the visible series (candles, bars,
 * lines) clipped to the plot, and the legend. A drag pans the bars of every area whose bottom
 * axis range is movable, a pinch zooms the zoomable ones; a touch (or a drag when nothing can
 * pan) shows the crosshair with its labels.
 */
public class StockChartView extends View {

	private static final String TAG = "StockChartView";
	/**
	 * UP marks rising candles and non-negative volume bars, DOWN the rest; GRID is for grid lines,
	 * TEXT for axis labels.
	 */
	private static final int UP = 0xFF00A000, DOWN = 0xFFD00000, GRID = 0xFFD8D8D8, TEXT = 0xFF555555;

	private final ArrayList<Area> fAreas = new ArrayList<Area>();
	private final Crosshair fCrosshair = new Crosshair();
	private final IndicatorManager fIndicatorManager = new IndicatorManager(this);
	private int fClearColor = Color.TRANSPARENT;

	/**
	 * Shared by every drawing helper; each helper sets the style, colour and width it needs, and
	 * anything it leaves unset carries over from the previous call.
	 */
	private final Paint fPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float fDensity, fTextSize;
	/**
	 * Horizontal movement in pixels after which a one-finger drag becomes a pan.
	 */
	private final int fTouchSlop;
	private final ScaleGestureDetector fScaleDetector;
	/** Geometry of each area from the last draw, for touches and the crosshair. */
	private final ArrayList<Scale> fScales = new ArrayList<Scale>();

	/**
	 * x at which the last pan step was applied; each move measures its delta from here.
	 */
	private float fLastX;
	private boolean fPanning, fCrosshairShown;
	private float fCrossX, fCrossY;

	public StockChartView(Context context) {
		this(context, null);
	}

	public StockChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		fDensity = getResources().getDisplayMetrics().density;
		fTextSize = 11 * getResources().getDisplayMetrics().scaledDensity;
		fTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		fScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Every area's bottom range zooms by this frame's factor, given the same total bar
				// count that onDraw uses.
				int count = getBarCount();
				for (Area a : fAreas)
					a.getBottomAxis().getAxisRange().zoom(detector.getScaleFactor(), count);
				invalidate();
				return true;
			}
		});
	}

	public ArrayList<Area> getAreas() {
		return fAreas;
	}

	public Area addArea() {
		Area a = new Area();
		fAreas.add(a);
		return a;
	}

	public Crosshair getCrosshair() {
		return fCrosshair;
	}

	public IndicatorManager getIndicatorManager() {
		return fIndicatorManager;
	}

	/** Colour painted over the whole view before the areas. */
	public void setClearColor(int color) {
		fClearColor = color;
	}

	/** Recomputes every indicator from its source series (may run off the UI thread). */
	public void recalcIndicators() {
		fIndicatorManager.recalc();
	}

	/** x positions in all: the longest series end over all areas. */
	private int getBarCount() {
		// Example: a series at offset 10 with 50 points ends at 60; with no series the count is 0.
		int count = 0;
		for (Area a : fAreas)
			for (SeriesBase s : a.getSeries())
				count = Math.max(count, s.getIndexOffset() + s.getPointCount());
		return count;
	}

	private float dp(float v) {
		return v * fDensity;
	}

	/** Maps bar positions and values of one area to pixels. */
	private static class Scale {
		/**
		 * first is the bar index at the plot's left edge and may be fractional, visible is how
		 * many bars span the plot, min and max are the values at its bottom and top.
		 */
		final RectF area, plot;
		final double first, visible, min, max;

		Scale(RectF area, RectF plot, double first, double visible, double min, double max) {
			this.area = area;
			this.plot = plot;
			this.first = first;
			this.visible = visible;
			this.min = min;
			this.max = max;
		}

		float barWidth() {
			return (float) (plot.width() / visible);
		}

		float x(double bar) {
			// The 0.5 centres a bar in its slot: with left 40, first 10 and bar width 8, bar 12 is
			// drawn at 40 + 2.5 × 8 = 60.
			return (float) (plot.left + (bar + 0.5 - first) * barWidth());
		}

		float y(double value) {
			// Linear from min at the bottom to max at the top: min 100, max 200, bottom 300,
			// height 200 puts 150 at y 200.
			return (float) (plot.bottom - (value - min) / (max - min) * plot.height());
		}

		double value(float y) {
			return min + (plot.bottom - y) / plot.height() * (max - min);
		}

		/**
		 * The inverse of x() without the half slot, floored, so any x inside a bar's slot returns
		 * that bar.
		 */
		int bar(float x) {
			return (int) Math.floor(first + (x - plot.left) / barWidth());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(fClearColor);
		// Rebuilt each frame; if a frame stops early, only the areas drawn before that point have
		// a Scale.
		fScales.clear();
		try {
			int count = getBarCount();
			float fixed = 0;
			int auto = 0;
			for (Area a : fAreas) {
				if (a.isAutoHeight())
					auto++;
				else
					fixed += a.getHeightInPercents();
			}
			// Heights are multiplied straight into the view height, so 0.3 means 30%: fixed areas
			// of 0.3 and 0.2 leave 0.25 each to two auto areas; when fixed areas take 1 or more,
			// auto areas get 0.
			float autoShare = auto > 0 ? Math.max(0, 1 - fixed) / auto : 0;
			// all plots share the widest left and right axes, so that a bar sits at one x in every area
			float left = 0, right = 0;
			for (Area a : fAreas) {
				left = Math.max(left, dp(a.getLeftAxis().getSize()));
				right = Math.max(right, dp(a.getRightAxis().getSize()));
			}
			// Each area starts where the previous one ended, stacking them downwards in list
			// order.
			float top = 0;
			for (Area a : fAreas) {
				float h = getHeight() * (a.isAutoHeight() ? autoShare : a.getHeightInPercents());
				RectF r = new RectF(0, top, getWidth(), top + h);
				top += h;
				// The plot is inset by the top and bottom axis sizes inside its area and by the
				// shared side margins.
				RectF plot = new RectF(left, r.top + dp(a.getTopAxis().getSize()), getWidth() - right,
						r.bottom - dp(a.getBottomAxis().getSize()));
				drawArea(canvas, a, r, plot, count);
			}
			// Drawn after every area so it lies on top; a chart without points shows none.
			if (fCrosshairShown && count > 0)
				drawCrosshair(canvas);
		} catch (RuntimeException e) {
			// The series are refilled on a worker thread; a frame drawn meanwhile is dropped, and
			// the refill ends with another invalidate().
			Log.w(TAG, "draw skipped: " + e);
		}
	}

	private void fill(Canvas canvas, Appearance ap, RectF r) {
		if (ap.isFill()) {
			fPaint.setStyle(Paint.Style.FILL);
			fPaint.setColor(ap.getFillColor());
			canvas.drawRect(r, fPaint);
		}
	}

	private void text(Canvas canvas, String s, float x, float y, int color, Paint.Align align) {
		fPaint.setStyle(Paint.Style.FILL);
		fPaint.setColor(color);
		fPaint.setTextSize(fTextSize);
		fPaint.setTextAlign(align);
		canvas.drawText(s, x, y, fPaint);
	}

	private void line(Canvas canvas, float x0, float y0, float x1, float y1, int color, float width) {
		fPaint.setStyle(Paint.Style.STROKE);
		fPaint.setColor(color);
		fPaint.setStrokeWidth(width);
		canvas.drawLine(x0, y0, x1, y1, fPaint);
	}

	private void drawArea(Canvas canvas, Area a, RectF r, RectF plot, int count) {
		AxisRange range = a.getBottomAxis().getAxisRange();
		// visible is at least 1 so barWidth never divides by zero; from and to include partly
		// shown bars, e.g. first 10.5 and visible 20 give 10 to 31.
		double first = range.getFirst(count), visible = Math.max(1, range.getVisibleCount(count));
		int from = (int) Math.floor(first), to = (int) Math.ceil(first + visible);

		// one value scale for the area: the visible points of its visible series
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		// Only indices that the series actually has are read, so series of different lengths and
		// offsets can share one area.
		for (SeriesBase s : a.getSeries()) {
			if (!s.isVisible())
				continue;
			int end = Math.min(to, s.getIndexOffset() + s.getPointCount());
			for (int x = Math.max(from, s.getIndexOffset()); x < end; x++) {
				AbstractPoint p = s.getPointAt(x - s.getIndexOffset());
				min = Math.min(min, p.getLowest());
				max = Math.max(max, p.getHighest());
			}
		}
		// No visible points give the range 0 to 1; a flat series is widened by 1% of its value or
		// by 1 at zero, e.g. 50 becomes 49.5 to 50.5.
		if (min > max) {
			min = 0;
			max = 1;
		} else if (min == max) {
			double d = min == 0 ? 1 : Math.abs(min) * 0.01;
			min -= d;
			max += d;
		}
		// 5% of the range on each side keeps extremes off the plot border: 49.5 to 50.5 becomes
		// 49.45 to 50.55.
		double pad = (max - min) * 0.05;
		Scale sc = new Scale(r, plot, first, visible, min - pad, max + pad);
		fScales.add(sc);

		fill(canvas, a.getAppearance(), r);
		fill(canvas, a.getPlot().getAppearance(), plot);

		// value grid lines, labelled on the left/right axes that have a size; fewer when the labels
		// would overlap
		int n = Math.min(a.getRightAxis().getLinesCount(), (int) (plot.height() / (fTextSize * 1.5f)));
		// Lines sit at k/(n+1) of the range, so n = 3 gives 25%, 50% and 75%; the right axis's
		// line count is used for both sides.
		for (int k = 1; k <= n; k++) {
			double v = sc.min + (sc.max - sc.min) * k / (n + 1);
			float y = sc.y(v);
			line(canvas, plot.left, y, plot.right, y, GRID, 1);
			if (a.getRightAxis().getSize() > 0)
				text(canvas, a.getRightAxis().getLabel(v), plot.right + dp(3), y + fTextSize / 3, TEXT, Paint.Align.LEFT);
			if (a.getLeftAxis().getSize() > 0)
				text(canvas, a.getLeftAxis().getLabel(v), plot.left - dp(3), y + fTextSize / 3, TEXT, Paint.Align.RIGHT);
		}
		// bar grid lines about every 80dp, labelled on the bottom axis when it has room for text
		int step = (int) Math.max(1, Math.ceil(visible * dp(80) / Math.max(1, plot.width())));
		// With 100 visible bars on a 400 px plot at density 2, step is ceil(100 × 160 / 400) = 40,
		// and lines fall on multiples of 40 from first onwards.
		for (int x = (int) Math.ceil(first / step) * step; x < first + visible; x += step) {
			float px = sc.x(x);
			line(canvas, px, plot.top, px, plot.bottom, GRID, 1);
			// Bottom labels need an axis at least one text height tall in pixels.
			if (dp(a.getBottomAxis().getSize()) >= fTextSize)
				text(canvas, a.getBottomAxis().getLabel(x), px, plot.bottom + fTextSize + dp(2), TEXT, Paint.Align.CENTER);
		}
		fPaint.setStyle(Paint.Style.STROKE);
		fPaint.setStrokeWidth(1);
		fPaint.setColor(Color.GRAY);
		canvas.drawRect(plot, fPaint);

		// The clip cuts off bars from one beyond each edge and wide candles; restore() frees the
		// legend drawn afterwards from it.
		canvas.save();
		canvas.clipRect(plot);
		for (SeriesBase s : a.getSeries())
			if (s.isVisible())
				drawSeries(canvas, s, sc, from, to);
		canvas.restore();

		if (a.getLegend().isVisible()) {
			float x = plot.left + dp(4);
			for (LegendItem item : a.getLegend().getItems()) {
				text(canvas, item.getText(), x, plot.top + fTextSize + dp(2), item.getColor(), Paint.Align.LEFT);
				// measureText uses the text size that text() has just set, so items are spaced by
				// their drawn width plus 10dp.
				x += fPaint.measureText(item.getText()) + dp(10);
			}
		}
	}

	private void drawSeries(Canvas canvas, SeriesBase s, Scale sc, int from, int to) {
		int off = s.getIndexOffset();
		// One extra bar on each side lets lines run to the plot edges; the range is still limited
		// to the series' own points.
		int start = Math.max(from - 1, off), end = Math.min(to + 1, off + s.getPointCount());
		// Bodies take 70% of a slot, but never less than 1 px.
		float w = Math.max(1, sc.barWidth() * 0.7f);
		// A line series joins value 0 of each point into one path and skips the bar drawing below.
		if (s instanceof LinearSeries) {
			Path path = new Path();
			for (int x = start; x < end; x++) {
				double v = s.getPointAt(x - off).getValueAt(0);
				if (x == start)
					path.moveTo(sc.x(x), sc.y(v));
				else
					path.lineTo(sc.x(x), sc.y(v));
			}
			fPaint.setStyle(Paint.Style.STROKE);
			fPaint.setStrokeWidth(dp(1.5f));
			fPaint.setColor(s.getColor());
			canvas.drawPath(path, fPaint);
			return;
		}
		fPaint.setStyle(Paint.Style.FILL);
		for (int x = start; x < end; x++) {
			AbstractPoint p = s.getPointAt(x - off);
			float cx = sc.x(x);
			if (s instanceof StockSeries) {
				StockPoint sp = (StockPoint) p;
				// A close equal to the open counts as rising.
				int color = sp.getClose() >= sp.getOpen() ? UP : DOWN;
				line(canvas, cx, sc.y(sp.getHigh()), cx, sc.y(sp.getLow()), color, 1);
				// line() left the paint in stroke style, so fill is set again before the body.
				fPaint.setStyle(Paint.Style.FILL);
				float top = sc.y(Math.max(sp.getOpen(), sp.getClose()));
				// The body is at least 1 px tall, so a candle whose open equals its close still
				// shows.
				float bottom = Math.max(top + 1, sc.y(Math.min(sp.getOpen(), sp.getClose())));
				canvas.drawRect(cx - w / 2, top, cx + w / 2, bottom, fPaint);
			} else if (s instanceof BarSeries) {
				int color = s.getColor();
				// Volume bars take their colour from the sign of the point's ID when that ID is
				// numeric, otherwise the series colour.
				if (((BarSeries) s).isVolumeBar() && p.getID() instanceof Number)
					color = ((Number) p.getID()).doubleValue() >= 0 ? UP : DOWN;
				fPaint.setColor(color);
				canvas.drawRect(cx - w / 2, sc.y(p.getHighest()), cx + w / 2, sc.y(p.getLowest()), fPaint);
			}
		}
	}

	/** A vertical line at the touched bar in every plot, a horizontal one in the touched plot, and the labels. */
	private void drawCrosshair(Canvas canvas) {
		// The last area whose rectangle holds the touch wins, defaulting to the first; the bar
		// index comes from that area's scale.
		Scale touched = fScales.get(0);
		for (Scale sc : fScales)
			if (sc.area.contains(fCrossX, fCrossY))
				touched = sc;
		int bar = touched.bar(fCrossX);
		Crosshair.ILabelFormatProvider provider = fCrosshair.getLabelFormatProvider();
		Appearance ap = fCrosshair.getAppearance();
		for (int i = 0; i < fScales.size(); i++) {
			Scale sc = fScales.get(i);
			float x = sc.x(bar);
			// The vertical line is drawn only in plots where that bar index falls inside the plot.
			if (x >= sc.plot.left && x <= sc.plot.right)
				line(canvas, x, sc.plot.top, x, sc.plot.bottom, Color.DKGRAY, 1);
			boolean here = sc == touched && sc.plot.contains(fCrossX, fCrossY);
			if (here)
				line(canvas, sc.plot.left, fCrossY, sc.plot.right, fCrossY, Color.DKGRAY, 1);
			// Areas other than the touched plot get NaN as the value; a null or empty label draws
			// no box.
			String label = provider == null ? "" : provider.getLabel(fCrosshair, fAreas.get(i).getPlot(), bar,
					here ? sc.value(fCrossY) : Double.NaN);
			if (label != null && label.length() > 0) {
				fPaint.setTextSize(fTextSize);
				float top = sc.plot.top + fTextSize + dp(6);
				RectF box = new RectF(sc.plot.left + dp(2), top, sc.plot.left + dp(10) + fPaint.measureText(label),
						top + fTextSize + dp(6));
				fill(canvas, ap, box);
				text(canvas, label, box.left + dp(4), box.bottom - dp(4), ap.getFont().getColor(), Paint.Align.LEFT);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// The detector sees every event first, so isInProgress below already reflects this event.
		fScaleDetector.onTouchEvent(e);
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			fLastX = e.getX();
			fPanning = false;
			// A press shows the crosshair at once; whether the gesture pans is decided on later
			// moves.
			showCrosshair(e.getX(), e.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			// During a pinch the crosshair is hidden and fLastX follows the finger, so a pan
			// afterwards starts without a jump.
			if (e.getPointerCount() > 1 || fScaleDetector.isInProgress()) {
				fCrosshairShown = false;
				fLastX = e.getX();
				break;
			}
			float dx = e.getX() - fLastX;
			// Panning starts only beyond the touch slop and if some area can move; otherwise the
			// crosshair follows the finger.
			if (!fPanning && Math.abs(dx) > fTouchSlop && canPan()) {
				fPanning = true;
				fCrosshairShown = false;
			}
			if (fPanning) {
				if (!fScales.isEmpty()) {
					// Pixels become bars through the first area's bar width, e.g. 24 px at 8 px a
					// bar moves 3 bars; fLastX then advances so each move applies only its own
					// increment.
					int count = getBarCount();
					for (Area a : fAreas)
						a.getBottomAxis().getAxisRange().move(dx / fScales.get(0).barWidth(), count);
				}
				fLastX = e.getX();
			} else {
				showCrosshair(e.getX(), e.getY());
			}
			break;
		// Lift and cancel change nothing, so the crosshair stays where it was last shown.
		default:
			break;
		}
		invalidate();
		return true;
	}

	private boolean canPan() {
		for (Area a : fAreas)
			if (a.getBottomAxis().getAxisRange().isMovable())
				return true;
		return false;
	}

	private void showCrosshair(float x, float y) {
		// A crosshair that is not auto never appears through touches.
		if (fCrosshair.isAuto()) {
			fCrosshairShown = true;
			fCrossX = x;
			fCrossY = y;
		}
	}
}
