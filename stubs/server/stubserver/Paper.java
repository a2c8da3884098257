// Stand-in for the app's paper-trading service (service?cmd=actInfo|openOrder|deleteOrder|profileImg, tradelog.html, contests).
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import stubserver.MarketData.Sym;
import stubserver.StubServer.Req;
import stubserver.StubServer.Res;

/**
 * Two accounts per user, each starting with 100,000 in cash: "Main" and one in the running contest, whose players are
 * ranked by account value. Market orders fill at once at the ask (buy) or bid (sell); limit
 * orders stay pending until the quote crosses them. Stocks can't be sold beyond the shares held, nor bought beyond the cash.
 * Currency pairs ('=' symbols) trade in lots of 100,000: only the realised profit or loss moves the cash, and a position
 * may be short; each open lot needs 1,000 of cash as margin.
 */
public class Paper {
    static final double START_CASH = 100000, LOT = 100000, LOT_MARGIN = 1000;
    final StubServer srv;
    final MarketData md;
    static final String CONTEST = "1";
    final Map<String, List<Account>> byUser = new LinkedHashMap<String, List<Account>>();
    final Map<String, Account> byAid = new LinkedHashMap<String, Account>();
    int nextAid = 1001;
    long nextOrder = 51;

    static class Order { long id; String symbol; double qty, price; boolean buy; }

    static class Fill { long time; String symbol; double qty, price; boolean buy; }

    static class Account {
        String aid, name, contestId, owner = "";
        int prevRank;
        double cash = START_CASH;
        Map<String, double[]> pos = new LinkedHashMap<String, double[]>(); // symbol -> {quantity (signed), average price}
        List<Order> orders = new ArrayList<Order>();
        List<Fill> fills = new ArrayList<Fill>();
    }

    Paper(StubServer srv) {
        this.srv = srv;
        this.md = srv.md;
    }

    void register() {
        srv.route("*", "/service", this::service);
        srv.route("*", "/tradelog.html", this::tradeLog);
        srv.route("*", "/contestlist.html", this::contests);
        srv.route("*", "/leaderboard.jsp", this::leaderboard);
    }

    Res service(Req r) {
        switch (r.cmd()) {
            case "actInfo": return actInfo(r);
            case "openOrder": return openOrder(r);
            case "deleteOrder": return deleteOrder(r);
            case "profileImg": return Res.bytes("image/png", AppService.png("user" + r.p("userId")));
            default: return Res.error("unknown cmd " + r.cmd());
        }
    }

    Res actInfo(Req r) {
        String user = srv.userId(r);
        if (user == null) return Res.error("Not signed in");
        List<Account> mine = byUser.get(user);
        if (mine == null) {
            byUser.put(user, mine = new ArrayList<Account>());
            for (String name : new String[]{"Main", "Contest"}) {
                Account a = new Account();
                a.aid = "" + nextAid++;
                a.name = name;
                a.contestId = "Contest".equals(name) ? CONTEST : null;
                mine.add(a);
                byAid.put(a.aid, a);
            }
        }
        for (Account a : byAid.values()) settle(a);
        JsonArray accounts = new JsonArray();
        for (Account a : mine) {
            a.owner = r.p("name", a.owner);
            accounts.add(account(a));
        }
        return Res.json(StubServer.obj("userId", user, "img", user, "accounts", accounts));
    }

    JsonObject account(Account a) {
        JsonArray positions = new JsonArray(), trades = new JsonArray();
        for (Map.Entry<String, double[]> p : a.pos.entrySet())
            positions.add(StubServer.obj("symbol", p.getKey(), "quantity", p.getValue()[0], "price", Math.round(p.getValue()[1] * 1e4) / 1e4));
        for (Order o : a.orders)
            trades.add(StubServer.obj("id", o.id, "symbol", o.symbol, "quantity", o.qty, "price", o.price, "act", o.buy ? "1" : "2"));
        JsonObject act = StubServer.obj("aid", a.aid, "actNum", "PT" + a.aid, "name", a.name, "cash", String.format("%.2f", a.cash),
                "positions", positions, "trades", trades, "rank", "-");
        if (a.contestId != null) {
            int rank = standings(a.contestId).indexOf(a) + 1;
            act.addProperty("rank", rank);
            act.addProperty("prevRank", a.prevRank > 0 ? a.prevRank : rank);
            act.addProperty("contestId", a.contestId);
            a.prevRank = rank;
        }
        return act;
    }

    /** Cash plus the stocks at their price; a currency position counts its unrealised profit (what the app shows) */
    double value(Account a) {
        double v = a.cash;
        for (Map.Entry<String, double[]> p : a.pos.entrySet()) {
            double px = md.price(md.sym(p.getKey())), q = p.getValue()[0], avg = p.getValue()[1];
            v += isFx(p.getKey()) ? LOT * q * (px - avg) / avg : q * px;
        }
        return v;
    }

    /** The contest's accounts, best value first */
    List<Account> standings(final String contestId) {
        List<Account> out = new ArrayList<Account>();
        for (Account a : byAid.values()) if (contestId.equals(a.contestId)) out.add(a);
        out.sort((x, y) -> Double.compare(value(y), value(x)));
        return out;
    }

    Res contests(Req r) {
        return Res.html("<html><body><h3>Contests</h3><p><a href='leaderboard.jsp?contestId=" + CONTEST + "'>Paper trading contest</a> ("
                + standings(CONTEST).size() + " players, 100,000 to start)</p></body></html>");
    }

    Res leaderboard(Req r) {
        StringBuilder sb = new StringBuilder("<html><body><h3>Leader board</h3><table><tr><th>Rank</th><th>Player</th><th>Value</th></tr>");
        List<Account> list = standings(r.p("contestId", ""));
        for (int i = 0; i < list.size(); i++)
            sb.append(String.format("<tr><td>%d</td><td>%s</td><td>%.2f</td></tr>", i + 1, AppService.esc(list.get(i).owner), value(list.get(i))));
        return Res.html(sb.append("</table></body></html>").toString());
    }

    Res openOrder(Req r) {
        Account a = byAid.get(r.p("aid", ""));
        if (a == null) return fail("Unknown account");
        settle(a);
        Sym y = md.sym(r.p("symbol"));
        if (y == null) return fail("Unknown symbol " + r.p("symbol"));
        double qty, price;
        try {
            qty = Double.parseDouble(r.p("quantity", ""));
            price = Double.parseDouble(r.p("price", "0"));
        } catch (NumberFormatException e) {
            return fail("Invalid quantity or price");
        }
        if (!(qty > 0)) return fail("Quantity must be positive");
        Order o = new Order();
        o.symbol = y.s; o.qty = qty; o.buy = "1".equals(r.p("type")); o.price = price > 0.0001 ? price : 0;
        if (!o.buy && !"2".equals(r.p("type"))) return fail("Unknown order type");
        String err = check(a, o, o.price > 0 ? o.price : (o.buy ? md.ask(y) : md.bid(y)));
        if (err != null) return fail(err);
        o.id = nextOrder++;
        a.orders.add(o);
        settle(a);
        return Res.json(StubServer.obj("status", 0, "orderId", o.id));
    }

    static Res fail(String msg) {
        return Res.json(StubServer.obj("status", 1, "error", msg));
    }

    /** Why the account can't take the order at that price, counting its other pending orders; null if it can */
    String check(Account a, Order o, double px) {
        double[] p = a.pos.get(o.symbol);
        double held = p == null ? 0 : p[0];
        if (isFx(o.symbol)) {
            double lots = 0;
            for (double[] q : a.pos.values()) lots += Math.abs(q[0]);
            double after = Math.abs(held + (o.buy ? o.qty : -o.qty));
            if (after > Math.abs(held) && (lots - Math.abs(held) + after) * LOT_MARGIN > a.cash) return "Insufficient margin";
            return null;
        }
        double cash = a.cash, selling = 0;
        for (Order x : a.orders) {
            if (x == o) continue;
            if (x.buy && !isFx(x.symbol)) cash -= x.qty * x.price;
            if (!x.buy && x.symbol.equals(o.symbol)) selling += x.qty;
        }
        if (o.buy && o.qty * px > cash + 1e-9) return "Insufficient cash";
        if (!o.buy && o.qty > held - selling + 1e-9) return held - selling <= 0 ? "No shares of " + o.symbol + " to sell" : String.format("Not enough shares: %.0f available", held - selling);
        return null;
    }

    static boolean isFx(String s) { return s.indexOf('=') > 0; }

    /** Fills the pending orders the current quote reaches: market orders always, limit buys at ask <= limit, sells at bid >= limit */
    void settle(Account a) {
        for (Iterator<Order> it = a.orders.iterator(); it.hasNext(); ) {
            Order o = it.next();
            Sym y = md.sym(o.symbol);
            double px = o.buy ? md.ask(y) : md.bid(y);
            if (o.price > 0 && (o.buy ? px > o.price : px < o.price)) continue;
            it.remove();
            if (check(a, o, px) != null) continue; // no longer covered: dropped
            fill(a, o, px);
        }
    }

    void fill(Account a, Order o, double px) {
        double q = o.buy ? o.qty : -o.qty;
        double[] p = a.pos.get(o.symbol);
        double held = p == null ? 0 : p[0], avg = p == null ? 0 : p[1];
        boolean fx = isFx(o.symbol);
        if (!fx) a.cash -= q * px;
        double nq = held + q;
        if (held == 0 || Math.signum(held) == Math.signum(q)) avg = (held * avg + q * px) / nq;  // open or add
        else {
            double closed = Math.min(Math.abs(q), Math.abs(held));
            if (fx) a.cash += LOT * closed * (px - avg) / avg * Math.signum(held);
            if (Math.abs(q) > Math.abs(held)) avg = px;  // crossed zero: the rest opens at the fill price
        }
        if (Math.abs(nq) < 1e-9) a.pos.remove(o.symbol);
        else a.pos.put(o.symbol, new double[]{nq, avg});
        Fill f = new Fill();
        f.time = MarketData.nowMs() / 1000; f.symbol = o.symbol; f.qty = o.qty; f.price = px; f.buy = o.buy;
        a.fills.add(f);
    }

    Res deleteOrder(Req r) {
        Account a = byAid.get(r.p("aid", ""));
        if (a == null) return Res.error("Unknown account");
        for (Order o : a.orders)
            if (String.valueOf(o.id).equals(r.p("orderId"))) {
                a.orders.remove(o);
                return Res.json(StubServer.obj("status", 0));
            }
        return Res.error("No pending order " + r.p("orderId"));
    }

    /** The account's fills, newest first, as the trade-log page */
    Res tradeLog(Req r) {
        Account a = byAid.get(r.p("aid", ""));
        if (a == null) return Res.html("<html><body><p>Unknown account</p></body></html>");
        settle(a);
        SimpleDateFormat f = new SimpleDateFormat("MM/dd HH:mm");
        StringBuilder sb = new StringBuilder("<html><body><h3>Trade log PT" + a.aid + "</h3><table><tr><th>Time</th><th>Action</th><th>Symbol</th><th>Qty</th><th>Price</th></tr>");
        for (int i = a.fills.size() - 1; i >= 0; i--) {
            Fill x = a.fills.get(i);
            sb.append(String.format("<tr><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%.4f</td></tr>", f.format(new Date(x.time * 1000)),
                    x.buy ? "Buy" : "Sell", AppService.esc(x.symbol), x.qty, x.price));
        }
        return Res.html(sb.append("</table></body></html>").toString());
    }
}
