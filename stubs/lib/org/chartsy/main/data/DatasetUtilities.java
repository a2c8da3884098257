// Stand-in for the chart library's indicator math on Datasets (SMA, EMA, RSI, MACD, Bollinger, stochastics, CCI, ADX), written from the app's callers.
package org.chartsy.main.data;

import java.util.Arrays;

/**
 * Indicator calculations. Each result holds one item per computed bar (value in close, time of
 * that bar) and ends at the input's last bar; warm-up bars are left out, except in CCI, which
 * keeps one item per input bar (NaN before the first full period).
 */
public final class DatasetUtilities {

	private DatasetUtilities() {
	}

	public static Dataset SMA(Dataset ds, int period) {
		return compact(ds, sma(closes(ds), period));
	}

	public static Dataset EMA(Dataset ds, int period) {
		return compact(ds, ema(closes(ds), period));
	}

	/** Wilder's RSI. */
	public static Dataset RSI(Dataset ds, int period) {
		return compact(ds, rsi(closes(ds), period));
	}

	/** [0] MACD line (fast EMA - slow EMA), [1] signal (EMA of the line), [2] histogram (line - signal). */
	public static Dataset[] MACD(Dataset ds, int fast, int slow, int signal) {
		double[] c = closes(ds);
		double[] ef = ema(c, fast), es = ema(c, slow);
		double[] line = new double[c.length];
		for (int i = 0; i < c.length; i++)
			line[i] = ef[i] - es[i];
		double[] sig = ema(line, signal);
		double[] hist = new double[c.length];
		for (int i = 0; i < c.length; i++)
			hist[i] = line[i] - sig[i];
		return new Dataset[] { compact(ds, line), compact(ds, sig), compact(ds, hist) };
	}

	/** [0] upper, [1] middle (SMA), [2] lower; bands at mult population standard deviations. */
	public static Dataset[] BollingBands(Dataset ds, int period, double mult) {
		double[] c = closes(ds);
		double[] mid = sma(c, period);
		double[] up = nan(c.length), low = nan(c.length);
		for (int i = 0; i < c.length; i++) {
			if (Double.isNaN(mid[i]))
				continue;
			double var = 0;
			for (int j = i - period + 1; j <= i; j++)
				var += (c[j] - mid[i]) * (c[j] - mid[i]);
			double sd = Math.sqrt(var / period);
			up[i] = mid[i] + mult * sd;
			low[i] = mid[i] - mult * sd;
		}
		return new Dataset[] { compact(ds, up), compact(ds, mid), compact(ds, low) };
	}

	/**
	 * Stochastic RSI: RSI(period), its stochastic over period bars, [0] %K = SMA(kSmooth) of that,
	 * [1] %D = SMA(dSmooth) of %K; 0..100.
	 */
	public static Dataset[] StochRSI(Dataset ds, int kSmooth, int dSmooth, int period) {
		double[] r = rsi(closes(ds), period);
		double[] k = sma(stoch(r, r, r, period), kSmooth);
		return new Dataset[] { compact(ds, k), compact(ds, sma(k, dSmooth)) };
	}

	/** Fast stochastic: [0] %K over kPeriod bars' high/low, [1] %D = SMA(dPeriod) of %K. */
	public static Dataset[] StochFast(Dataset ds, int kPeriod, int dPeriod) {
		int n = ds.getItemsCount();
		double[] c = new double[n], h = new double[n], l = new double[n];
		for (int i = 0; i < n; i++) {
			DataItem it = ds.getDataItem(i);
			c[i] = it.getClose();
			h[i] = it.getHigh();
			l[i] = it.getLow();
		}
		double[] k = stoch(c, h, l, kPeriod);
		return new Dataset[] { compact(ds, k), compact(ds, sma(k, dPeriod)) };
	}

	/** CCI = (TP - SMA(TP)) / (0.015 * mean deviation), TP = (H+L+C)/3; one item per input bar. */
	public static Dataset CCI(Dataset ds, int period) {
		int n = ds.getItemsCount();
		double[] tp = new double[n];
		for (int i = 0; i < n; i++) {
			DataItem it = ds.getDataItem(i);
			tp[i] = (it.getHigh() + it.getLow() + it.getClose()) / 3;
		}
		double[] mean = sma(tp, period);
		double[] cci = nan(n);
		for (int i = period - 1; i < n; i++) {
			double md = 0;
			for (int j = i - period + 1; j <= i; j++)
				md += Math.abs(tp[j] - mean[i]);
			md /= period;
			cci[i] = md == 0 ? 0 : (tp[i] - mean[i]) / (0.015 * md);
		}
		Dataset out = new Dataset();
		for (int i = 0; i < n; i++)
			out.addDataItem(value(ds.getDataItem(i), cci[i]));
		return out;
	}

	/** Wilder's directional movement: [0] +DI, [1] -DI, [2] ADX. */
	public static Dataset[] ADX(Dataset ds, int period) {
		int n = ds.getItemsCount();
		double[] tr = new double[n], pdm = new double[n], mdm = new double[n];
		for (int i = 1; i < n; i++) {
			DataItem it = ds.getDataItem(i), pr = ds.getDataItem(i - 1);
			tr[i] = Math.max(it.getHigh() - it.getLow(),
					Math.max(Math.abs(it.getHigh() - pr.getClose()), Math.abs(it.getLow() - pr.getClose())));
			double up = it.getHigh() - pr.getHigh(), down = pr.getLow() - it.getLow();
			pdm[i] = up > down && up > 0 ? up : 0;
			mdm[i] = down > up && down > 0 ? down : 0;
		}
		double[] pdi = nan(n), mdi = nan(n), dx = nan(n), adx = nan(n);
		double trS = 0, pS = 0, mS = 0;
		for (int i = 1; i < n; i++) {
			if (i <= period) {
				// the first smoothed values are plain sums over the first period bars
				trS += tr[i];
				pS += pdm[i];
				mS += mdm[i];
				if (i < period)
					continue;
			} else {
				trS = trS - trS / period + tr[i];
				pS = pS - pS / period + pdm[i];
				mS = mS - mS / period + mdm[i];
			}
			pdi[i] = trS == 0 ? 0 : 100 * pS / trS;
			mdi[i] = trS == 0 ? 0 : 100 * mS / trS;
			double s = pdi[i] + mdi[i];
			dx[i] = s == 0 ? 0 : 100 * Math.abs(pdi[i] - mdi[i]) / s;
			if (i == 2 * period - 1) {
				double sum = 0;
				for (int j = period; j <= i; j++)
					sum += dx[j];
				adx[i] = sum / period;
			} else if (i > 2 * period - 1) {
				adx[i] = (adx[i - 1] * (period - 1) + dx[i]) / period;
			}
		}
		return new Dataset[] { compact(ds, pdi), compact(ds, mdi), compact(ds, adx) };
	}

	// ---- array helpers: full-length arrays, NaN where no value yet ----

	private static double[] closes(Dataset ds) {
		return ds.getCloseValues();
	}

	private static double[] nan(int n) {
		double[] v = new double[n];
		Arrays.fill(v, Double.NaN);
		return v;
	}

	private static int first(double[] x) {
		int i = 0;
		while (i < x.length && Double.isNaN(x[i]))
			i++;
		return i;
	}

	private static double[] sma(double[] x, int p) {
		double[] out = nan(x.length);
		for (int i = first(x) + p - 1; i < x.length; i++) {
			double sum = 0;
			for (int j = i - p + 1; j <= i; j++)
				sum += x[j];
			out[i] = sum / p;
		}
		return out;
	}

	/** EMA with k = 2/(p+1), seeded with the SMA of the first p values. */
	private static double[] ema(double[] x, int p) {
		double[] out = nan(x.length);
		int s = first(x) + p - 1;
		if (s >= x.length)
			return out;
		double k = 2.0 / (p + 1);
		out[s] = sma(x, p)[s];
		for (int i = s + 1; i < x.length; i++)
			out[i] = (x[i] - out[i - 1]) * k + out[i - 1];
		return out;
	}

	private static double[] rsi(double[] c, int p) {
		double[] out = nan(c.length);
		double g = 0, l = 0;
		for (int i = 1; i < c.length; i++) {
			double d = c[i] - c[i - 1];
			double gi = d > 0 ? d : 0, li = d < 0 ? -d : 0;
			if (i <= p) {
				g += gi / p;
				l += li / p;
				if (i < p)
					continue;
			} else {
				g = (g * (p - 1) + gi) / p;
				l = (l * (p - 1) + li) / p;
			}
			// 100 - 100 / (1 + g/l); a flat stretch (no gains, no losses) counts as 50
			out[i] = g + l == 0 ? 50 : 100 * g / (g + l);
		}
		return out;
	}

	/** 100 * (c - lowest low) / (highest high - lowest low) over p bars; 50 when the range is flat. */
	private static double[] stoch(double[] c, double[] h, double[] l, int p) {
		double[] out = nan(c.length);
		for (int i = first(c) + p - 1; i < c.length; i++) {
			double hh = h[i], ll = l[i];
			for (int j = i - p + 1; j <= i; j++) {
				hh = Math.max(hh, h[j]);
				ll = Math.min(ll, l[j]);
			}
			out[i] = hh == ll ? 50 : 100 * (c[i] - ll) / (hh - ll);
		}
		return out;
	}

	private static DataItem value(DataItem bar, double v) {
		return new DataItem(bar.getTime(), v, v, v, v, 0);
	}

	/** The bars that have a value, as a Dataset ending at the last bar. */
	private static Dataset compact(Dataset ds, double[] v) {
		Dataset out = new Dataset();
		for (int i = 0; i < v.length; i++)
			if (!Double.isNaN(v[i]))
				out.addDataItem(value(ds.getDataItem(i), v[i]));
		return out;
	}
}
