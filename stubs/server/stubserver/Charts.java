// Stand-in for the chart data feeds: the app's chartService lines, Google's getprices and Yahoo's chartapi CSV formats.
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import stubserver.MarketData.Bar;
import stubserver.MarketData.Sym;
import stubserver.StubServer.Req;
import stubserver.StubServer.Res;

public class Charts {
    /** chartService timeframe ids: 1, 5, 15, 30, 60 minutes, then day, week (0) and month (-1) */
    static final int[] IID_SECS = {60, 300, 900, 1800, 3600, 86400, 0, -1};
    final StubServer srv;
    final MarketData md;

    Charts(StubServer srv) {
        this.srv = srv;
        this.md = srv.md;
    }

    void register() {
        srv.route("*", "/chartService", this::chartService);
        srv.route("www.google.com", "/finance/getprices", this::google);
        srv.route("chartapi.finance.yahoo.com", "/instrument/1.0/", this::yahoo);
        srv.route("www.google.com", "/finance/info", this::googleInfo);
    }

    /** "//" then a JSON array of {t, e, ltt, lt, l, c, cp} for q's comma-separated "EXCHANGE:TICKER" or plain tickers */
    Res googleInfo(Req r) {
        com.google.gson.JsonArray out = new com.google.gson.JsonArray();
        SimpleDateFormat lt = new SimpleDateFormat("MMM d, hh:mma z", java.util.Locale.US), ltt = new SimpleDateFormat("h:mma z", java.util.Locale.US);
        lt.setTimeZone(MarketData.NY);
        ltt.setTimeZone(MarketData.NY);
        for (String q : r.p("q", "").split(",")) {
            int i = q.indexOf(':');
            String e = i > 0 ? q.substring(0, i) : "NASDAQ", t = q.substring(i + 1);
            Sym y = googleSym(t);
            if (y == null) continue;
            com.google.gson.JsonObject o = md.quote(y);
            java.util.Date now = new java.util.Date(MarketData.nowMs());
            out.add(StubServer.obj("t", t, "e", e, "ltt", ltt.format(now), "lt", lt.format(now), "l", o.get("price").getAsString(),
                    "c", o.get("change").getAsString(), "cp", o.get("changePct").getAsString().replace("%", "")));
        }
        return Res.text("// " + out);
    }

    /** Bars of the given length in seconds (0 week, -1 month): intraday ones from today's minutes, longer ones from the days */
    List<Bar> bars(Sym y, int secs) {
        if (secs > 0 && secs < 86400) return MarketData.group(md.minuteBars(y), secs);
        List<Bar> d = md.dailyBars(y);
        return secs == 86400 ? d : MarketData.group(d, secs == 432000 ? 0 : secs);
    }

    Res chartService(Req r) {
        Sym y = md.sym(r.p("tick"));
        int iid;
        try { iid = Integer.parseInt(r.p("iid", "5")); } catch (NumberFormatException e) { iid = -1; }
        if (y == null || iid < 0 || iid >= IID_SECS.length) return Res.text("");
        StringBuilder sb = new StringBuilder();
        for (Bar b : bars(y, IID_SECS[iid])) sb.append(b.t).append(',').append(row(y, b.o, b.h, b.l, b.c)).append(',').append((long) b.v).append('\n');
        return Res.text(sb.toString());
    }

    String row(Sym y, double... p) {
        StringBuilder sb = new StringBuilder();
        for (double x : p) sb.append(sb.length() > 0 ? "," : "").append(md.fmt(y, x));
        return sb.toString();
    }

    /** Google's symbol: ".DJI" and ".INX" for the indexes, else the ticker without '^' cut before its '.' or '=' */
    Sym googleSym(String q) {
        if (".DJI".equals(q)) return md.sym("^DJI");
        if (".INX".equals(q)) return md.sym("^GSPC");
        for (Sym y : md.syms.values()) {
            String t = y.s.replace("^", "");
            int cut = t.indexOf('.', 1) > 0 ? t.indexOf('.', 1) : t.indexOf('=', 1);
            if ((cut > 0 ? t.substring(0, cut) : t).equalsIgnoreCase(q)) return y;
        }
        return null;
    }

    /** DATE,CLOSE,HIGH,LOW,OPEN,VOLUME; the first row has 'a' + epoch seconds, later rows the offset in intervals from it */
    Res google(Req r) {
        Sym y = googleSym(r.p("q", ""));
        int i;
        try { i = Integer.parseInt(r.p("i", "86400")); } catch (NumberFormatException e) { i = 86400; }
        if (y == null || i <= 0) return Res.status(400, "Bad request");
        List<Bar> bars = since(bars(y, i), r.p("p", ""));
        StringBuilder sb = new StringBuilder("EXCHANGE%3D" + y.kind.toUpperCase() + "\nMARKET_OPEN_MINUTE=570\nMARKET_CLOSE_MINUTE=960\nINTERVAL=" + i
                + "\nCOLUMNS=DATE,CLOSE,HIGH,LOW,OPEN,VOLUME\nDATA=\nTIMEZONE_OFFSET=-300\n");
        // Only the first row carries the 'a' prefix in this stub, and TIMEZONE_OFFSET is always
        // -300, whereas Google's getprices started each new trading day with a fresh 'a' row and
        // reported -240 during daylight time.
        long base = 0;
        for (Bar b : bars) {
            if (base == 0) sb.append('a').append(base = b.t);
            else sb.append((b.t - base) / i);
            sb.append(',').append(row(y, b.c, b.h, b.l, b.o)).append(',').append((long) b.v).append('\n');
        }
        return Res.text(sb.toString());
    }

    /** Keeps the bars of the last period ("2d", "1y", "5y", ...) */
    static List<Bar> since(List<Bar> bars, String period) {
        if (!period.matches("[0-9]+[dy]")) return bars;
        long n = Long.parseLong(period.substring(0, period.length() - 1));
        long from = MarketData.nowMs() / 1000 - n * (period.endsWith("d") ? 86400 : 366 * 86400L);
        List<Bar> out = new ArrayList<Bar>();
        for (Bar b : bars) if (b.t >= from) out.add(b);
        return out;
    }

    /** /instrument/1.0/<ticker>/chartdata;type=quote;range=<r>/csv: header lines, then Timestamp,close,high,low,open,volume */
    Res yahoo(Req r) throws Exception {
        String[] parts = java.net.URLDecoder.decode(r.path, "UTF-8").split("/");
        if (parts.length < 6 || !parts[4].startsWith("chartdata")) return Res.status(404, "Not found");
        Sym y = md.sym(parts[3]);
        String range = parts[4].replaceAll(".*range=([^;]*).*", "$1");
        if (y == null) return Res.text("errorid:0\nmessage:Symbol " + parts[3] + " not found\n");
        // A range in months, such as "3m", is served as daily bars, but since() only cuts "d" and
        // "y" periods, so this stub returns every stored day for it, where Yahoo's chart API
        // limited the series to that many months.
        boolean daily = range.endsWith("y") || range.endsWith("m");
        int secs = daily ? 86400 : range.equals("1d") ? 60 : 300;
        List<Bar> bars = since(bars(y, secs), range);
        StringBuilder sb = new StringBuilder("uri:/instrument/1.0/" + y.s + "/chartdata;type=quote;range=" + range + "/csv\nticker:" + y.s.toLowerCase()
                + "\nCompany-Name:" + y.name + "\nunit:" + (daily ? "DAY" : "MIN") + "\ntimezone:EST\ngmtoffset:-18000\nprevious_close:"
                + md.fmt(y, y.prevClose) + "\nvalues:Timestamp,close,high,low,open,volume\n");
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
        f.setTimeZone(MarketData.NY);
        for (Bar b : bars)
            sb.append(daily ? f.format(new java.util.Date(b.t * 1000)) : "" + b.t).append(',').append(row(y, b.c, b.h, b.l, b.o)).append(',').append((long) b.v).append('\n');
        return Res.text(sb.toString());
    }
}
