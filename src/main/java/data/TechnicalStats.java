/*
 * Collects the indicator rows that Stock.calculateTechnical produces and tallies their votes. Each
 * moving-average row counts twice, once for its SMA trend and once for its EMA trend, while each
 * other row counts once. A positive trend adds a buy, a negative one adds a sell, and zero adds
 * neither, so the totals always equal the MA counts plus the tech counts. timestamp is set when
 * the object is created, and expired() measures elapsed time against it.
 */
package data;

import java.util.ArrayList;
import java.util.List;

/**
 * Technical statstic data
 */
public class TechnicalStats {

	public static class MAStats {

		public String label;

		public String valueSma;

		public String valueEma;

		public int trendEma;

		public int trendSma;

		public MAStats(String label, String valueSma, String valueEma, int trendSma,
				int trendEma) {

			this.label = label;
			this.valueSma = valueSma;
			this.valueEma = valueEma;
			this.trendEma = trendEma;
			this.trendSma = trendSma;
		}
	}

	public static class TechStats {

		public String label;

		public String op;

		public String value;

		public int trend;

		public TechStats(String label, String op, String value, int trend) {
			this.label = label;
			this.op = op;
			this.value = value;
			this.trend = trend;
		}
	}

	public List<MAStats> mastats = new ArrayList<>();

	public List<TechStats> techstats = new ArrayList<>();

	public long timestamp=System.currentTimeMillis();

	/**
	 * 180,000 ms; calculateTechnical multiplies this by 20 for period "5".
	 */
	public long expireLength=60*3*1000;  //3 minute

	public int maBuys, maSells, techBuys, techSells, totalBuys, totalSells;

	/**
	 * Returns true only once more than expireLength ms have passed since creation; an equal gap is
	 * not yet expired.
	 */
	public boolean expired(){
		if(System.currentTimeMillis()-timestamp>expireLength) return true;
		return false;
	}

	public void addMA(String label, String valueSma, String valueEma,
			int trendSma, int trendEma) {

		mastats.add(new MAStats(label, valueSma, valueEma, trendSma, trendEma));

		if (trendSma > 0) {
			totalBuys++;
			maBuys++;
		} else if (trendSma < 0) {
			totalSells++;
			maSells++;
		}

		if (trendEma > 0) {
			totalBuys++;
			maBuys++;
		} else if (trendEma < 0) {
			totalSells++;
			maSells++;
		}
	}

	public void addTechStats(String label, String op, String value, int trend) {

		techstats.add(new TechStats(label, op, value, trend));

		if (trend > 0) {
			totalBuys++;
			techBuys++;
		} else if (trend < 0) {
			totalSells++;
			techSells++;
		}
	}

}
