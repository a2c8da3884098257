// Stand-in for the quote and bar data behind the app's servers: symbols, daily and 1-minute bars read from stubs/server/data.
package stubserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import com.google.gson.JsonObject;

/**
 * The minute bars are one trading session (390 minutes). The session rolls with the wall clock: the current minute of the
 * session is (epoch minute % 390), so prices always move, and "today" started that many minutes ago. The daily rows are the
 * weekdays before today; today's daily bar is built from the minute bars up to now.
 */
public class MarketData {
    public static final int MINUTES = 390;
    static final TimeZone NY = TimeZone.getTimeZone("America/New_York");

    public static class Sym {
        public String s, kind, sector, name;
        public double shares, eps, div, beta;
        public int dec;
        double[][] daily;      // o,h,l,c,v (v in shares)
        double[] min;          // minute closes
        double prevClose, avgVol;
        public boolean isFx() { return s.indexOf('=') > 0 && "currency".equals(kind); }
    }

    public final Map<String, Sym> syms = new LinkedHashMap<String, Sym>();

    public MarketData(File dir) throws Exception {
        for (String[] r : csv(new File(dir, "symbols.csv"))) {
            Sym y = new Sym();
            y.s = r[0]; y.kind = r[1]; y.sector = r[2]; y.name = r[3];
            y.prevClose = Double.parseDouble(r[4]);
            y.shares = Double.parseDouble(r[5]) * 1e6; y.eps = Double.parseDouble(r[6]);
            y.div = Double.parseDouble(r[7]); y.beta = Double.parseDouble(r[8]);
            y.dec = r[4].length() - r[4].indexOf('.') - 1;
            syms.put(y.s, y);
        }
        Map<String, List<double[]>> days = new LinkedHashMap<String, List<double[]>>();
        for (String[] r : csv(new File(dir, "daily.csv"))) {
            Sym y = syms.get(r[0]);
            List<double[]> l = days.get(r[0]);
            if (l == null) days.put(r[0], l = new ArrayList<double[]>());
            double pc = l.isEmpty() ? y.prevClose : l.get(l.size() - 1)[3];
            double[] b = new double[5];
            for (int i = 0; i < 4; i++) b[i] = pc * (1 + Double.parseDouble(r[i + 1]) / 10000);
            b[4] = Double.parseDouble(r[5]) * 1000;
            l.add(b);
        }
        for (String[] r : csv(new File(dir, "minute.csv"))) {
            Sym y = syms.get(r[0]);
            y.daily = days.get(y.s).toArray(new double[0][]);
            y.prevClose = y.daily[y.daily.length - 1][3];
            double v = 0;
            for (double[] b : y.daily) v += b[4];
            y.avgVol = v / y.daily.length;
            String[] st = r[1].trim().split(" ");
            y.min = new double[MINUTES];
            double p = y.prevClose;
            for (int i = 0; i < MINUTES; i++) y.min[i] = p = p * (1 + Double.parseDouble(st[i]) / 10000);
        }
    }

    static List<String[]> csv(File f) throws Exception {
        List<String[]> out = new ArrayList<String[]>();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8));
        try {
            for (String l; (l = in.readLine()) != null; )
                if (l.length() > 0 && !l.startsWith("#")) out.add(l.split(",", -1));
        } finally {
            in.close();
        }
        return out;
    }

    public Sym sym(String s) {
        return s == null ? null : syms.get(s.trim().toUpperCase());
    }

    // ---- clock -------------------------------------------------------------------------------------------------------

    static long nowMs() { return System.currentTimeMillis(); }

    /** Minute of the session now (0..389) */
    static int minuteNow() { return (int) ((nowMs() / 60000) % MINUTES); }

    /** Epoch seconds at which today's session (minute 0) started */
    public static long sessionStart() { return nowMs() / 60000 * 60 - minuteNow() * 60L; }

    static double hash(String s, int i) {
        int h = (s.hashCode() * 31 + i) * 0x9E3779B1;
        h ^= h >>> 15;
        return ((h & 0x7fffffff) % 10000) / 10000.0;
    }

    // ---- bars --------------------------------------------------------------------------------------------------------

    /** One bar: t (epoch s), o, h, l, c, v */
    public static class Bar {
        public long t; public double o, h, l, c, v;
        Bar(long t, double o, double h, double l, double c, double v) { this.t = t; this.o = o; this.h = h; this.l = l; this.c = c; this.v = v; }
    }

    double minVol(Sym y, int i) {
        double x = (i - 195) / 195.0, w = 1 + 1.5 * x * x;
        return y.avgVol / (MINUTES * 1.5) * w * (0.7 + 0.6 * hash(y.s, i));
    }

    /** The minute bars of today up to now; the last one is the current, still open minute */
    public List<Bar> minuteBars(Sym y) {
        int idx = minuteNow();
        double frac = (nowMs() % 60000) / 60000.0;
        long start = sessionStart();
        List<Bar> out = new ArrayList<Bar>();
        for (int i = 0; i <= idx; i++) {
            double o = i == 0 ? y.min[0] : y.min[i - 1];
            double c = i < idx ? y.min[i] : o + (y.min[i] - o) * frac;
            double w = Math.abs(y.min[i] - o) * hash(y.s, i + 1000) * 0.6 + Math.pow(10, -y.dec);
            double v = i < idx ? minVol(y, i) : minVol(y, i) * frac;
            out.add(new Bar(start + 60L * i, o, Math.max(o, c) + (i < idx ? w : 0), Math.min(o, c) - (i < idx ? w : 0), c, y.isFx() ? 0 : Math.round(v)));
        }
        return out;
    }

    /** Daily bars: the stored days on the weekdays before today, then today's bar from the minute bars */
    public List<Bar> dailyBars(Sym y) {
        List<Bar> out = new ArrayList<Bar>();
        Calendar c = Calendar.getInstance(NY);
        c.setTimeInMillis(sessionStart() * 1000);
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        long today = c.getTimeInMillis() / 1000;
        for (int n = y.daily.length - 1; n >= 0; n--) {
            do c.add(Calendar.DATE, -1); while (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
            double[] b = y.daily[n];
            out.add(0, new Bar(c.getTimeInMillis() / 1000, b[0], b[1], b[2], b[3], b[4]));
        }
        out.add(aggregate(minuteBars(y), today));
        return out;
    }

    static Bar aggregate(List<Bar> bars, long t) {
        Bar a = null;
        for (Bar b : bars) {
            if (a == null) a = new Bar(t, b.o, b.h, b.l, b.c, b.v);
            else { a.h = Math.max(a.h, b.h); a.l = Math.min(a.l, b.l); a.c = b.c; a.v += b.v; }
        }
        return a;
    }

    /** Groups bars into buckets of secs seconds (by bar time); secs 0 = calendar week, -1 = calendar month */
    public static List<Bar> group(List<Bar> in, int secs) {
        List<Bar> out = new ArrayList<Bar>();
        long key = Long.MIN_VALUE;
        Calendar c = Calendar.getInstance(NY);
        List<Bar> cur = new ArrayList<Bar>();
        for (Bar b : in) {
            long k;
            if (secs > 0) k = b.t / secs * secs;
            else {
                c.setTimeInMillis(b.t * 1000);
                k = secs == 0 ? c.get(Calendar.YEAR) * 100 + c.get(Calendar.WEEK_OF_YEAR) : c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH);
            }
            if (k != key && !cur.isEmpty()) { out.add(aggregate(cur, cur.get(0).t)); cur.clear(); }
            key = k;
            cur.add(b);
        }
        if (!cur.isEmpty()) out.add(aggregate(cur, cur.get(0).t));
        return out;
    }

    // ---- quotes ------------------------------------------------------------------------------------------------------

    /** Test hook (/_stub?cmd=pin&s=SYM&price=P; without price it frees the symbol): prices held fixed */
    final Map<String, Double> pinned = new java.util.concurrent.ConcurrentHashMap<String, Double>();

    public double price(Sym y) {
        if (pinned.containsKey(y.s)) return pinned.get(y.s);
        List<Bar> m = minuteBars(y);
        return round(y, m.get(m.size() - 1).c);
    }

    public double round(Sym y, double p) {
        double f = Math.pow(10, y.dec);
        return Math.round(p * f) / f;
    }

    public String fmt(Sym y, double p) {
        return String.format("%." + y.dec + "f", p);
    }

    public double spread(Sym y, double p) {
        double tick = Math.pow(10, -y.dec);
        return Math.max(tick, round(y, p * ("currency".equals(y.kind) ? 0.00012 : 0.0004)));
    }

    public double ask(Sym y) { double p = price(y); return round(y, p + spread(y, p) / 2 + Math.pow(10, -y.dec) / 2); }

    public double bid(Sym y) { double p = price(y); return round(y, p - spread(y, p) / 2); }

    static String big(double v) {
        if (v >= 1e12) return String.format("%.2fT", v / 1e12);
        if (v >= 1e9) return String.format("%.2fB", v / 1e9);
        if (v >= 1e6) return String.format("%.2fM", v / 1e6);
        return String.format("%.0f", v);
    }

    /** A quote line as DataStreamer reads it (every value a string) */
    public JsonObject quote(Sym y) {
        List<Bar> m = minuteBars(y);
        Bar day = aggregate(m, 0);
        double p = price(y);
        double chg = p - y.prevClose;
        double hi52 = day.h, lo52 = day.l;
        for (double[] b : y.daily) { hi52 = Math.max(hi52, b[1]); lo52 = Math.min(lo52, b[2]); }
        long now = nowMs() / 1000;
        JsonObject q = new JsonObject();
        q.addProperty("s", y.s);
        q.addProperty("name", y.name);
        q.addProperty("price", fmt(y, p));
        q.addProperty("time", "" + now);
        q.addProperty("preClose", fmt(y, y.prevClose));
        q.addProperty("change", fmt(y, chg));
        q.addProperty("changePct", String.format("%.2f%%", chg * 100 / y.prevClose));
        q.addProperty("open", fmt(y, day.o));
        q.addProperty("high", fmt(y, day.h));
        q.addProperty("low", fmt(y, day.l));
        q.addProperty("high54w", fmt(y, hi52));
        q.addProperty("low54w", fmt(y, lo52));
        q.addProperty("askPrice", fmt(y, ask(y)));
        q.addProperty("bidPrice", fmt(y, bid(y)));
        int sec = (int) (now % 997);
        q.addProperty("askSize", "" + (1 + (int) (hash(y.s, sec) * 20)) * 100);
        q.addProperty("bidSize", "" + (1 + (int) (hash(y.s, sec + 1) * 20)) * 100);
        if (!y.isFx()) {
            q.addProperty("volume", String.format("%.0f", day.v));
            q.addProperty("avgVolume", String.format("%.0f", y.avgVol));
        }
        if ("stock".equals(y.kind) || "etf".equals(y.kind)) {
            q.addProperty("cap", big(p * y.shares));
            q.addProperty("pe", y.eps > 0 ? String.format("%.2f", p / y.eps) : "-");
            q.addProperty("eps", String.format("%.2f", y.eps));
            q.addProperty("div", String.format("%.2f", y.div));
            q.addProperty("yield", String.format("%.2f%%", y.div * 100 / p));
            q.addProperty("beta", String.format("%.2f", y.beta));
            // Outside regular US hours (New York clock) the latest price also counts as the extended-hours quote.
            if (usMarketType() != 0) {
                q.addProperty("extPrice", fmt(y, p));
                q.addProperty("extChange", fmt(y, chg));
                q.addProperty("extChangePct", String.format("%.2f%%", chg * 100 / y.prevClose));
                q.addProperty("extTime", "" + now);
            }
        }
        return q;
    }

    /** 1 after-hours, -1 pre-market, 0 otherwise (regular hours, night, weekend), New York time */
    static int usMarketType() {
        Calendar c = Calendar.getInstance(NY);
        int mins = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE), wd = c.get(Calendar.DAY_OF_WEEK);
        if (wd == Calendar.SATURDAY || wd == Calendar.SUNDAY || mins < 7 * 60 || mins >= 20 * 60) return 0;
        if (mins >= 16 * 60) return 1;
        return mins < 9 * 60 + 30 ? -1 : 0;
    }
}
