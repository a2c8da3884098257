package com.dorlatra.stocktr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.chartsy.main.data.DataItem;
import org.chartsy.main.data.Dataset;
import org.chartsy.main.data.DatasetUtilities;
import org.junit.Test;

/** The chart's indicator values against hand-computed ones, on closes 1,2,3,4,5,4,3,4,5,6 with high = close + 1, low = close - 1. */
public class IndicatorMathTest {

    static final double[] C = {1, 2, 3, 4, 5, 4, 3, 4, 5, 6};

    static Dataset bars(double[][] hlc) {
        Dataset ds = new Dataset();
        for (int i = 0; i < hlc.length; i++) ds.addDataItem(new DataItem(i, hlc[i][2], hlc[i][0], hlc[i][1], hlc[i][2], 100));
        return ds;
    }

    static Dataset series() {
        double[][] hlc = new double[C.length][];
        for (int i = 0; i < C.length; i++) hlc[i] = new double[]{C[i] + 1, C[i] - 1, C[i]};
        return bars(hlc);
    }

    /** Results hold the computed bars only, ending at the last bar */
    static void assertValues(Dataset d, double... expected) {
        assertArrayEquals(expected, d.getCloseValues(), 1e-3);
    }

    @Test
    public void movingAveragesAndMacd() {
        assertValues(DatasetUtilities.SMA(series(), 3), 2, 3, 4, 4.3333, 4, 3.6667, 4, 5);
        // EMA(3): k = 0.5, seeded with the first SMA
        assertValues(DatasetUtilities.EMA(series(), 3), 2, 3, 4, 4, 3.5, 3.75, 4.375, 5.1875);
        // MACD(2,3,2) at bar 5: EMA2 4.1667 - EMA3 4 = 0.1667; signal EMA2 of the line 0.2778; histogram -0.1111
        Dataset[] m = DatasetUtilities.MACD(series(), 2, 3, 2);
        assertEquals(8, m[0].getItemsCount());
        assertEquals(0.16667, m[0].getCloseAt(3), 1e-4);
        assertEquals(0.27778, m[1].getCloseAt(2), 1e-4);
        assertEquals(-0.11111, m[2].getCloseAt(2), 1e-4);
    }

    @Test
    public void rsiAndStochRsi() {
        // Wilder's averages: gains 1,1,1 -> 100; then 0.667/0.333 -> 66.7 ...
        assertValues(DatasetUtilities.RSI(series(), 3), 100, 100, 66.667, 44.444, 62.963, 75.309, 83.539);
        // stochastic of RSI(3) over 3 bars: 0, 0, 83.33, 100, 100; %K = SMA(2) of it
        assertValues(DatasetUtilities.StochRSI(series(), 2, 1, 3)[0], 0, 41.667, 91.667, 100);
    }

    @Test
    public void bollingerBands() {
        // bar 5: closes 4,5,4, mean 4.3333, population sd 0.4714
        Dataset[] bb = DatasetUtilities.BollingBands(series(), 3, 2);
        assertEquals(5.2761, bb[0].getCloseAt(3), 1e-4);
        assertEquals(4.3333, bb[1].getCloseAt(3), 1e-4);
        assertEquals(3.3905, bb[2].getCloseAt(3), 1e-4);
    }

    @Test
    public void stochasticFast() {
        // %K(3) at bar 2: (3 - 0) / (4 - 0) = 75; bar 5: (4 - 3) / (6 - 3) = 33.3; %D(2) at bar 5: (75 + 33.3) / 2
        Dataset[] s = DatasetUtilities.StochFast(series(), 3, 2);
        assertEquals(75, s[0].getCloseAt(0), 1e-9);
        assertEquals(33.333, s[0].getCloseAt(3), 1e-3);
        assertEquals(54.167, s[1].getCloseAt(2), 1e-3);
    }

    @Test
    public void cciHasOneValuePerBar() {
        // typical price = close; bar 2: (3 - 2) / (0.015 * 0.6667) = 100; bar 5: (4 - 4.3333) / (0.015 * 0.4444) = -50
        Dataset cci = DatasetUtilities.CCI(series(), 3);
        assertEquals(10, cci.getItemsCount());
        assertTrue(Double.isNaN(cci.getCloseAt(1)));
        assertEquals(100, cci.getCloseAt(2), 1e-9);
        assertEquals(-50, cci.getCloseAt(5), 1e-9);
    }

    @Test
    public void adxPlusMinusDi() {
        // TR 2,2,2,3.5,1; +DM 1,1,0,2,0; -DM 0,0,1,0,0; Wilder sums over 2 bars
        Dataset d = bars(new double[][]{{10, 8, 9}, {11, 9, 10}, {12, 10, 11}, {11, 9, 9.5}, {13, 10, 12}, {12, 11, 11.5}});
        Dataset[] adx = DatasetUtilities.ADX(d, 2);
        assertValues(adx[0], 50, 25, 45.4545, 33.3333);
        assertValues(adx[1], 0, 25, 9.0909, 6.6667);
        assertValues(adx[2], 50, 58.3333, 62.5);
    }
}
