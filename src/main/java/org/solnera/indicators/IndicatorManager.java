/*
 * Creates indicators and keeps a list of them, which the add methods and recalc() share under its
 * own lock. Each add method picks the area first, then creates and colours the destination series
 * in that area. It records the area on the indicator so that recalc() can tell when that area has
 * left the view. A new line's colour depends on how many series the area already holds, so the
 * order of creation matters.
 */
package org.solnera.indicators;

import android.graphics.Color;

import java.util.ArrayList;

import org.solnera.StockChartView;
import org.solnera.core.Area;
import org.solnera.series.BarSeries;
import org.solnera.series.LinearSeries;
import org.solnera.series.SeriesBase;

/**
 * Creates indicators with their series: overlays go into the area holding the source, the others
 * into a new area of their own. recalc() recomputes every indicator whose area is still shown.
 */
public class IndicatorManager {

	/**
	 * Line colours are picked by the area's series count modulo six, so the seventh series reuses
	 * the first colour.
	 */
	private static final int[] COLORS = { Color.BLUE, 0xFFFF8800, Color.MAGENTA, 0xFF008888, 0xFF8800CC,
			0xFF886600 };

	private final StockChartView fView;
	private final ArrayList<AbstractIndicator> fIndicators = new ArrayList<AbstractIndicator>();

	public IndicatorManager(StockChartView view) {
		fView = view;
	}

	public SmaIndicator addSma(SeriesBase src, int valueIndex) {
		Area a = areaOf(src);
		return add(new SmaIndicator(src, valueIndex, line(a)), a);
	}

	public EmaIndicator addEma(SeriesBase src, int valueIndex) {
		Area a = areaOf(src);
		return add(new EmaIndicator(src, valueIndex, line(a)), a);
	}

	public BollingerBandsIndicator addBollingerBands(SeriesBase src, int valueIndex) {
		Area a = areaOf(src);
		LinearSeries middle = line(a);
		LinearSeries upper = line(a);
		LinearSeries lower = line(a);
		// The middle line is made first, so upper and lower take the next palette entries; lower
		// then copies upper's colour so that both outer bands match.
		lower.setColor(upper.getColor());
		return add(new BollingerBandsIndicator(src, valueIndex, upper, middle, lower), a);
	}

	public MacdIndicator addMacd(SeriesBase src, int valueIndex) {
		// Oscillators get a new area of their own. The histogram is added before the two lines, so
		// it counts toward their palette positions.
		Area a = fView.addArea();
		BarSeries histogram = new BarSeries();
		histogram.setColor(Color.GRAY);
		a.getSeries().add(histogram);
		return add(new MacdIndicator(src, valueIndex, line(a), line(a), histogram), a);
	}

	public RsiIndicator addRsi(SeriesBase src, int valueIndex) {
		Area a = fView.addArea();
		return add(new RsiIndicator(src, valueIndex, line(a)), a);
	}

	public StochasticIndicator addStochastic(SeriesBase src, int valueIndex) {
		Area a = fView.addArea();
		return add(new StochasticIndicator(src, valueIndex, line(a), line(a)), a);
	}

	public CCIindicator addCCI(SeriesBase src, int valueIndex) {
		Area a = fView.addArea();
		return add(new CCIindicator(src, valueIndex, line(a)), a);
	}

	/** +DI green, -DI red, ADX blue. */
	public ADXindicator addADX(SeriesBase src, int valueIndex) {
		Area a = fView.addArea();
		LinearSeries pdi = line(a), mdi = line(a), adx = line(a);
		pdi.setColor(0xFF00AA00);
		mdi.setColor(Color.RED);
		adx.setColor(Color.BLUE);
		return add(new ADXindicator(src, valueIndex, pdi, mdi, adx), a);
	}

	/** Recomputes the indicators of the areas the view shows and forgets those of removed areas. */
	public void recalc() {
		ArrayList<AbstractIndicator> list;
		synchronized (fIndicators) {
			for (int i = fIndicators.size() - 1; i >= 0; i--)
				if (!fView.getAreas().contains(fIndicators.get(i).getArea()))
					fIndicators.remove(i);
			// The removal and the copy happen under the lock, and the indicators are then
			// recalculated from the copy outside it. An add on another thread during the loop
			// therefore cannot change the list being iterated.
			list = new ArrayList<AbstractIndicator>(fIndicators);
		}
		for (AbstractIndicator ind : list)
			ind.recalc();
	}

	private <T extends AbstractIndicator> T add(T ind, Area area) {
		ind.setArea(area);
		synchronized (fIndicators) {
			fIndicators.add(ind);
		}
		return ind;
	}

	private Area areaOf(SeriesBase src) {
		// Returns the first shown area holding src. If no area holds it, src is put into a new
		// area, so the indicator is always placed with its source.
		for (Area a : fView.getAreas())
			if (a.getSeries().contains(src))
				return a;
		Area a = fView.addArea();
		a.getSeries().add(src);
		return a;
	}

	private static LinearSeries line(Area a) {
		LinearSeries s = new LinearSeries();
		s.setColor(COLORS[a.getSeries().size() % COLORS.length]);
		a.getSeries().add(s);
		return s;
	}
}
