/*
 * Computes ADX with its plus and minus directional lines and writes them into three series
 * supplied by the caller. The period comes from setParam or setPeriodsCount and only takes effect
 * at the next recalc. recalc reads the static AdvancedChartActivity2.dataset, not the source
 * series. It then passes each output to resetDstIndexOffset together with the source series.
 */
package org.solnera.indicators;

import com.dorlatra.stocktr.AdvancedChartActivity2;

import org.chartsy.main.data.Dataset;
import org.chartsy.main.data.DatasetUtilities;
import org.solnera.core.Area;
import org.solnera.series.LinearSeries;
import org.solnera.series.SeriesBase;

public class ADXindicator extends AbstractIndicator {

	private Area area;
	
	private final LinearSeries fDstPlusDi;
	private final LinearSeries fDstMinusDi;
	private final LinearSeries fDstAdx;
	
	private int fPeriodsCount = 14;

	public ADXindicator(SeriesBase src, int index, LinearSeries plusDi, LinearSeries minusDi, LinearSeries adx) {
		// Only the plus-DI series is handed to the base class as its destination.
		super(src, index, plusDi);
		
		fDstPlusDi = plusDi;
		fDstMinusDi = minusDi;
		fDstAdx = adx;
	}

	@Override
	public void setParam(String param) {
		
		try {
			
			// Non-numeric text throws here and is swallowed, so the old period stays. An accepted
			// value must be 4 to 249: "14" sets 14, but "3" is ignored.
			int period = Integer.valueOf(param);
			if(period > 3 && period < 250) {
				fPeriodsCount = period;
			}
			
		} catch(Exception ex) {}

	}

	@Override
	public String getLegendLabel() {
		return String.format("ADX(%d)", fPeriodsCount);
	}
	
	public Area getArea() {
		return area;
	}
	
	public void setArea(Area area) {
		this.area = area;
	}
	
	public LinearSeries getDstPlusDi() {
	    return fDstPlusDi;
	  }

	  public int getPeriodsCount() {
	    return fPeriodsCount;
	  }

	  public void setPeriodsCount(int periodsCount) {
	    fPeriodsCount = periodsCount;
	  }

	  @Override
	  public void recalc() {
	    // Clearing first stops repeated recalc calls from stacking old points onto new ones.
	    fDstPlusDi.getPoints().clear();
	    fDstMinusDi.getPoints().clear();
	    fDstAdx.getPoints().clear();

	    Dataset[] v = DatasetUtilities.ADX(AdvancedChartActivity2.dataset, fPeriodsCount);

	    // Each result array is walked from its last item down to index 0 and fed to
	    // addPointAtFirst.
	    for (int i = v[0].getItemsCount() - 1; i >= 0; --i) {
	      fDstPlusDi.addPointAtFirst(v[0].getCloseAt(i));
	    }
	    for (int i = v[1].getItemsCount() - 1; i >= 0; --i) {
	      fDstMinusDi.addPointAtFirst(v[1].getCloseAt(i));
	    }
	    for (int i = v[2].getItemsCount() - 1; i >= 0; --i) {
	      fDstAdx.addPointAtFirst(v[2].getCloseAt(i));
	    }

	    resetDstIndexOffset(getSrc(), fDstPlusDi);
	    resetDstIndexOffset(getSrc(), fDstMinusDi);
	    resetDstIndexOffset(getSrc(), fDstAdx);
	  }


}
