// Stand-in for the app's own service: config, symbol search, futures, snapshots, scans, movers, events/IPOs, comments and their page, images.
package stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import stubserver.MarketData.Bar;
import stubserver.MarketData.Sym;
import stubserver.StubServer.Req;
import stubserver.StubServer.Res;

public class AppService {
    final StubServer srv;
    final MarketData md;
    final File dataDir;
    /** comments per symbol, oldest first */
    final Map<String, List<JsonObject>> comments = new LinkedHashMap<String, List<JsonObject>>();

    AppService(StubServer srv, File dataDir) {
        this.srv = srv;
        this.md = srv.md;
        this.dataDir = dataDir;
    }

    void register() {
        srv.route("*", "/usage", this::usage);
        srv.route("*", "/snapshot", this::snapshot);
        srv.route("*", "/screener", this::screener);
        srv.route("www.alerts-host.example", "/alert", this::signalScans);
        srv.route("*", "/news", this::news);
        srv.route("*", "/msg", this::msg);
        srv.route("*", "/discuss.html", this::discuss);
        srv.route("*", "/flags/", this::flag);
        srv.route("*", "/images/", r -> Res.bytes("image/png", png(r.path)));
        // Any request to graph.facebook.com gets back a plain 40x20 PNG in one colour picked from
        // the request path, where the real Graph API would serve the user's own profile picture,
        // and JSON for its other paths.
        srv.route("graph.facebook.com", "/", r -> Res.bytes("image/png", png(r.path)));
        srv.route("www.newsapp.example", "/news.html", this::newsPage);
        srv.route("www.importer.example", "/imgoogleAndroid.js", r -> Res.bytes("application/javascript", IMPORT_JS.getBytes("UTF-8")));
    }

    Res usage(Req r) {
        switch (r.cmd()) {
            case "android": return Res.json(srv.config());
            case "future": return futures();
            case "searchTick": return search(r.p("term", ""));
            case "m": return reader(Req.decode(r.rawQuery.replaceFirst("^.*?(^|&)u=", "")));  // the app appends u unencoded
            default: return Res.error("unknown cmd " + r.cmd());
        }
    }

    Res futures() {
        Map<String, JsonArray> groups = new LinkedHashMap<String, JsonArray>();
        for (Sym y : md.syms.values()) {
            if (!"future".equals(y.kind)) continue;
            if (!groups.containsKey(y.sector)) groups.put(y.sector, new JsonArray());
            JsonObject q = md.quote(y);
            groups.get(y.sector).add(StubServer.obj("description", y.name, "value", q.get("price").getAsString(),
                    "time", q.get("time").getAsString(), "change", q.get("change").getAsString(), "changePct", q.get("changePct").getAsString()));
        }
        JsonArray data = new JsonArray();
        for (Map.Entry<String, JsonArray> g : groups.entrySet()) data.add(StubServer.obj("group", g.getKey(), "items", g.getValue()));
        return Res.json(StubServer.obj("data", data));
    }

    /** Symbols first whose ticker starts with the term, then those whose name contains it; at most 20 */
    Res search(String term) {
        String t = term.trim().toUpperCase();
        JsonArray res = new JsonArray();
        if (t.length() > 0) {
            for (int pass = 0; pass < 2; pass++)
                for (Sym y : md.syms.values()) {
                    boolean hit = pass == 0 ? y.s.startsWith(t) : !y.s.startsWith(t) && y.name.toUpperCase().contains(t);
                    if (hit && res.size() < 20) res.add(StubServer.obj("symbol", y.s, "name", y.name));
                }
        }
        return Res.json(StubServer.obj("res", res));
    }

    // ---- snapshot: peers, earnings, news ------------------------------------------------------------------------------

    Res snapshot(Req r) {
        Sym y = md.sym(r.p("tick"));
        if (y == null) return Res.error("unknown symbol " + r.p("tick"));
        List<String> peers = new ArrayList<String>();
        for (Sym o : md.syms.values()) if (o != y && o.kind.equals(y.kind) && o.sector.equals(y.sector) && peers.size() < 6) peers.add(o.s);
        JsonObject data = StubServer.obj("symbol", y.s, "name", y.name, "sector", y.sector, "peers", StubServer.arr(peers),
                "earnings", earnings(y), "news", news(y));
        return Res.json(StubServer.obj("data", data));
    }

    /** Row 0 is the header; then the last four quarters, estimates and results spread around a quarter of the yearly EPS */
    JsonArray earnings(Sym y) {
        JsonArray a = new JsonArray();
        a.add(StubServer.obj("date", "Date", "estimate", "Estimate", "reported", "Reported", "surprise", "Surprise", "surprisePct", "Surprise %"));
        if (!"stock".equals(y.kind)) return a;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(MarketData.sessionStart() * 1000);
        c.add(Calendar.MONTH, -((c.get(Calendar.MONTH) + 2) % 3));
        SimpleDateFormat f = new SimpleDateFormat("MMM d, yyyy");
        for (int q = 0; q < 4; q++) {
            c.set(Calendar.DAY_OF_MONTH, 20 + (int) (MarketData.hash(y.s, q) * 8));
            double est = y.eps / 4 * (0.9 + 0.1 * q / 3), rep = est * (0.94 + 0.16 * MarketData.hash(y.s, q + 50));
            a.add(StubServer.obj("date", f.format(c.getTime()), "estimate", String.format("%.2f", est), "reported", String.format("%.2f", rep),
                    "surprise", String.format("%.2f", rep - est), "surprisePct", String.format("%.1f%%", (rep - est) * 100 / Math.abs(est))));
            c.add(Calendar.MONTH, -3);
        }
        return a;
    }

    /** Headlines for the days of the last two weeks in which the symbol moved most */
    JsonArray news(Sym y) {
        List<Bar> d = md.dailyBars(y);
        List<Integer> idx = new ArrayList<Integer>();
        for (int i = Math.max(1, d.size() - 10); i < d.size(); i++) idx.add(i);
        Collections.sort(idx, (a, b) -> Double.compare(move(d, b), move(d, a)));
        JsonArray a = new JsonArray();
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z");
        for (int i : idx.subList(0, Math.min(4, idx.size()))) {
            Bar b = d.get(i);
            double pct = (b.c / d.get(i - 1).c - 1) * 100;
            String title = String.format("%s %s %.1f%% to %s", y.name, pct >= 0 ? "rises" : "falls", Math.abs(pct), md.fmt(y, b.c));
            a.add(StubServer.obj("title", title, "pubDate", f.format(new Date(Math.min(b.t + 16 * 3600, MarketData.nowMs() / 1000) * 1000)),
                    "link", srv.base() + "/news?cmd=article&tick=" + y.s + "&t=" + b.t));
        }
        return a;
    }

    /** The news page RssList shows: each stock's latest big move; links call the app's bridge (JSInterface) */
    Res newsPage(Req r) {
        StringBuilder sb = new StringBuilder("<html><body><h3>Market News</h3>");
        for (Sym y : stocks(null)) {
            JsonObject n = news(y).get(0).getAsJsonObject();
            String t = esc(n.get("title").getAsString()).replace("'", "\\'");
            sb.append(String.format("<p><a href=\"#\" onclick=\"JSInterface.goToStock('%s')\">%s</a> "
                    + "<a href=\"#\" onclick=\"JSInterface.gotoUrl('%s','%s')\">%s</a></p>", y.s, y.s, esc(n.get("link").getAsString()), t, t));
        }
        return Res.html(sb.append("</body></html>").toString());
    }

    static double move(List<Bar> d, int i) { return Math.abs(d.get(i).c / d.get(i - 1).c - 1); }

    /** The pop-up news reader: the article our news links name, else a note for a foreign link */
    Res reader(String u) {
        int i = u.indexOf("tick="), j = u.indexOf("&t=");
        if (i < 0 || j < i) return Res.html("<html><body><p>No readable article at " + esc(u) + "</p></body></html>");
        Sym y = md.sym(u.substring(i + 5, j));
        long t = Long.parseLong(u.substring(j + 3).replaceAll("[^0-9].*", ""));
        List<Bar> d = md.dailyBars(y);
        for (int k = 1; k < d.size(); k++)
            if (d.get(k).t == t) {
                Bar b = d.get(k);
                return Res.html(String.format("<html><body><h3>%s</h3><p>%s opened at %s, traded between %s and %s and closed at %s (previous close %s) on volume of %.0f.</p></body></html>",
                        esc(y.name), esc(y.s), md.fmt(y, b.o), md.fmt(y, b.l), md.fmt(y, b.h), md.fmt(y, b.c), md.fmt(y, d.get(k - 1).c), b.v));
            }
        return Res.html("<html><body><p>Article not found.</p></body></html>");
    }

    // ---- screener, movers, signal scans ---------------------------------------------------------------------------------

    Res screener(Req r) {
        if ("relmktscans".equals(r.cmd())) {
            List<Sym> st = stocks(null);
            JsonArray res = new JsonArray();
            res.add(scan("Top Gainers", st, y -> -pct(y)));
            res.add(scan("Top Losers", st, y -> pct(y)));
            res.add(scan("Most Active", st, y -> -md.quote(y).get("volume").getAsDouble() * md.price(y)));
            return Res.json(StubServer.obj("results", res));
        }
        if ("mkts".equals(r.cmd())) {
            JsonArray res = new JsonArray();
            res.add(StubServer.obj("label", "US Stocks", "mkt", "us"));
            List<String> seen = new ArrayList<String>();
            for (Sym y : stocks(null)) if (!seen.contains(y.sector)) { seen.add(y.sector); res.add(StubServer.obj("label", y.sector, "mkt", y.sector)); }
            return Res.json(StubServer.obj("results", res));
        }
        return Res.error("unknown cmd " + r.cmd());
    }

    interface Key { double of(Sym y); }

    JsonObject scan(String name, List<Sym> in, Key key) {
        List<Sym> l = new ArrayList<Sym>(in);
        Collections.sort(l, Comparator.comparingDouble(key::of));
        List<String> t = new ArrayList<String>();
        for (Sym y : l.subList(0, Math.min(5, l.size()))) t.add(y.s);
        return StubServer.obj("name", name, "ticks", StubServer.arr(t));
    }

    double pct(Sym y) { return md.price(y) / y.prevClose - 1; }

    List<Sym> stocks(String sector) {
        List<Sym> l = new ArrayList<Sym>();
        for (Sym y : md.syms.values())
            if (("stock".equals(y.kind) || "etf".equals(y.kind)) && (sector == null || "us".equals(sector) || sector.equals(y.sector))) l.add(y);
        return l;
    }

    /** Technical signals over the daily bars: price against its 20-day average, 20-day extremes, 3-day runs */
    Res signalScans(Req r) {
        if (!"mktscans".equals(r.cmd())) return Res.error("unknown cmd " + r.cmd());
        String[] names = {"Crossed above 20-day average", "New 20-day high", "Up 3 days in a row",
                "Crossed below 20-day average", "New 20-day low", "Down 3 days in a row"};
        List<List<String>> hits = new ArrayList<List<String>>();
        for (int i = 0; i < 6; i++) hits.add(new ArrayList<String>());
        for (Sym y : stocks(r.p("mkt"))) {
            List<Bar> d = md.dailyBars(y);
            int n = d.size() - 1;
            double sma = 0, smaPrev = 0, hi = 0, lo = Double.MAX_VALUE;
            for (int i = n - 20; i < n; i++) { sma += d.get(i + 1).c / 20; smaPrev += d.get(i).c / 20; hi = Math.max(hi, d.get(i).h); lo = Math.min(lo, d.get(i).l); }
            double c = d.get(n).c, c1 = d.get(n - 1).c;
            if (c > sma && c1 <= smaPrev) hits.get(0).add(y.s);
            if (c < sma && c1 >= smaPrev) hits.get(3).add(y.s);
            if (d.get(n).h > hi) hits.get(1).add(y.s);
            if (d.get(n).l < lo) hits.get(4).add(y.s);
            if (c > c1 && c1 > d.get(n - 2).c && d.get(n - 2).c > d.get(n - 3).c) hits.get(2).add(y.s);
            if (c < c1 && c1 < d.get(n - 2).c && d.get(n - 2).c < d.get(n - 3).c) hits.get(5).add(y.s);
        }
        JsonArray bull = new JsonArray(), bear = new JsonArray();
        for (int i = 0; i < 6; i++) (i < 3 ? bull : bear).add(StubServer.obj("name", names[i], "ticks", StubServer.arr(hits.get(i))));
        return Res.json(StubServer.obj("results", StubServer.obj("bull", bull, "bear", bear)));
    }

    // ---- events and IPOs -------------------------------------------------------------------------------------------------

    Res news(Req r) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("EEEE, MMM d");
        if ("events".equals(r.cmd())) {
            Map<String, JsonArray> days = new LinkedHashMap<String, JsonArray>();
            for (String[] e : MarketData.csv(new File(dataDir, "events.csv"))) {
                String day = f.format(weekday(Integer.parseInt(e[0])));
                if (!days.containsKey(day)) days.put(day, new JsonArray());
                JsonArray rows = new JsonArray();
                rows.add(StubServer.arr(java.util.Arrays.asList("Actual", "Forecast", "Previous")));
                rows.add(StubServer.arr(java.util.Arrays.asList(dash(e[4]), dash(e[5]), dash(e[6]))));
                days.get(day).add(StubServer.obj("time", e[1], "flag", "flags/" + e[2] + ".png", "name", e[3], "data", rows));
            }
            JsonArray out = new JsonArray();
            for (Map.Entry<String, JsonArray> d : days.entrySet()) out.add(StubServer.obj("date", d.getKey(), "events", d.getValue()));
            return Res.json(StubServer.obj("events", out));
        }
        if ("ipo".equals(r.cmd())) {
            JsonArray data = new JsonArray();
            SimpleDateFormat g = new SimpleDateFormat("MM/dd/yyyy");
            for (String[] e : MarketData.csv(new File(dataDir, "ipos.csv")))
                data.add(StubServer.obj("tick", e[1], "name", e[2], "low", e[3], "high", e[4], "date", g.format(weekday(Integer.parseInt(e[0])))));
            JsonArray ipo = new JsonArray();
            ipo.add(StubServer.obj("data", data));
            return Res.json(StubServer.obj("ipo", ipo));
        }
        if ("article".equals(r.cmd())) return reader(r.p("tick") == null ? "" : "tick=" + r.p("tick") + "&t=" + r.p("t", "0"));
        return Res.error("unknown cmd " + r.cmd());
    }

    static String dash(String s) { return s.length() == 0 ? "-" : s; }

    /** The n-th weekday from today (0 = today) */
    static Date weekday(int n) {
        Calendar c = Calendar.getInstance(MarketData.NY);
        for (int i = 0; i < n; i++) do c.add(Calendar.DATE, 1); while (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
        return c.getTime();
    }

    // ---- comments ---------------------------------------------------------------------------------------------------------

    Res msg(Req r) {
        String tick = r.p("tick", "").toUpperCase();
        if ("post".equals(r.cmd())) {
            String text = r.p("msg", "").trim();
            if (tick.length() == 0) return Res.error("No symbol");
            if (text.length() == 0) return Res.error("Empty message");
            if (r.p("userId") == null && r.p("uid") == null) return Res.error("Please sign in to post");
            List<JsonObject> l = comments.get(tick);
            if (l == null) comments.put(tick, l = new ArrayList<JsonObject>());
            JsonObject m = StubServer.obj("id", l.size() + 1, "tick", tick, "userId", r.p("userId", r.p("uid")), "msg", text,
                    "time", MarketData.nowMs() / 1000);
            l.add(m);
            return Res.json(StubServer.obj("status", 0, "id", l.size()));
        }
        return Res.error("unknown cmd " + r.cmd());
    }

    /** The Discuss tab's page: the symbol's comments, newest first */
    Res discuss(Req r) {
        List<JsonObject> l = comments.get(r.p("tick", "").toUpperCase());
        StringBuilder sb = new StringBuilder("<html><body>");
        SimpleDateFormat f = new SimpleDateFormat("MM-dd HH:mm");
        for (int i = l == null ? -1 : l.size() - 1; i >= 0; i--)
            sb.append(String.format("<p><b>User %s</b> %s<br>%s</p>", esc(l.get(i).get("userId").getAsString()),
                    f.format(new Date(l.get(i).get("time").getAsLong() * 1000)), esc(l.get(i).get("msg").getAsString())));
        return Res.html(sb.append(l == null ? "<p>No comments yet.</p>" : "").append("</body></html>").toString());
    }

    // ---- images -----------------------------------------------------------------------------------------------------------

    Res flag(Req r) {
        return Res.bytes("image/png", png(r.path));
    }

    /** A 40x20 PNG in a colour taken from the name (flags, profile pictures) */
    static byte[] png(String name) {
        try {
            BufferedImage img = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
            Color c = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
            for (int x = 0; x < 40; x++) for (int y = 0; y < 20; y++) img.setRGB(x, y, c.getRGB());
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ImageIO.write(img, "png", bo);
            return bo.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Run in the Google Finance portfolio page: reads each portfolio table (symbol, shares, price columns) and hands them to the app */
    static final String IMPORT_JS = "(function(){var out=[],ns=0;"
            + "var ts=document.querySelectorAll('table');"
            + "for(var i=0;i<ts.length;i++){var rs=ts[i].querySelectorAll('tr'),st=[];"
            + "for(var j=1;j<rs.length;j++){var c=rs[j].querySelectorAll('td');if(c.length<3)continue;"
            + "st.push({tick:c[0].textContent.trim(),share:c[1].textContent.trim(),price:c[2].textContent.trim()});ns++;}"
            + "if(st.length>0)out.push({name:ts[i].getAttribute('data-name')||('Portfolio '+(out.length+1)),stocks:st});}"
            + "GoogleImport.doImport(JSON.stringify(out));})();";
}
