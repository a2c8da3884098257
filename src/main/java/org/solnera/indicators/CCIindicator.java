/*
 * Computes CCI for the shared chart dataset into one series supplied by the caller, using a period
 * set by setParam or setPeriodsCount. recalc clears that series and appends the values. It then
 * passes the series to resetDstIndexOffset with the source series.
 */
package org.solnera.indicators;

import com.dorlatra.stocktr.AdvancedChartActivity2;

import org.chartsy.main.data.Dataset;
import org.chartsy.main.data.DatasetUtilities;
import org.solnera.core.Area;
import org.solnera.series.LinearSeries;
import org.solnera.series.SeriesBase;

public class CCIindicator extends AbstractIndicator {

	private Area area;
	
	private final LinearSeries fDst;
	
	private int fPeriodsCount = 14;

	public CCIindicator(SeriesBase src, int index, LinearSeries dst) {
		super(src, index, dst);
		
		fDst = dst;
	}

	@Override
	public void setParam(String param) {
		
		try {
			
			// Bad text, or a period outside 4 to 249, leaves the current period unchanged.
			int period = Integer.valueOf(param);
			if(period > 3 && period < 250) {
				fPeriodsCount = period;
			}
			
		} catch(Exception ex) {}

	}

	@Override
	public String getLegendLabel() {
		return String.format("CCI(%d)", fPeriodsCount);
	}
	
	public Area getArea() {
		return area;
	}
	
	public void setArea(Area area) {
		this.area = area;
	}
	
	public LinearSeries getDstCci() {
	    return fDst;
	  }

	  public int getPeriodsCount() {
	    return fPeriodsCount;
	  }

	  public void setPeriodsCount(int periodsCount) {
	    fPeriodsCount = periodsCount;
	  }

	  @Override
	  public void recalc() {
	    fDst.getPoints().clear();

	    Dataset v = DatasetUtilities.CCI(AdvancedChartActivity2.dataset, fPeriodsCount);

	    // skip the first fPeriodsCount-1 items
	    for (int i = fPeriodsCount - 1; i < v.getItemsCount(); ++i) {
	      // With period 14 and 100 dataset items, indices 13 to 99 are added, giving 87 points. A
	      // dataset of 13 items or fewer adds none.
	      fDst.addPoint(v.getCloseAt(i));
	    }

	    resetDstIndexOffset(getSrc(), fDst);
	  }

}
