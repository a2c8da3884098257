// Stand-in for the broker REST API at ems.tradingticket.com (api/v1 and the OAuth login page the SDK stand-in opens).
package stubserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import stubserver.MarketData.Bar;
import stubserver.MarketData.Sym;
import stubserver.StubServer.Req;
import stubserver.StubServer.Res;

/**
 * Every reply is HTTP 200 with a "status"; errors add code, shortMessage and longMessages. A user is linked through the
 * login page (or oAuthLink) and authenticates with userId + userToken for a session token that expires after SESSION_MS
 * (then code 600). A login name containing "question" (or "options") is asked a security question at its first
 * authentication (and at the next one after cmd=askQuestion); the answer is "blue". A preview answers a review token, which also serves as a session token.
 */
public class Broker {
    static final String HOST = "ems.tradingticket.com";
    static final long SESSION_MS = 15 * 60 * 1000;
    static final String QUESTION = "What is your favourite colour?", ANSWER = "blue";
    final StubServer srv;
    final MarketData md;
    final Map<String, User> users = new LinkedHashMap<String, User>();
    final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
    final Map<String, String> verifiers = new LinkedHashMap<String, String>();
    int nextAccount = 4101, nextOrder = 9001;

    static class User {
        String userId, userToken, broker, login;
        boolean askQuestion, options;
        List<Account> accounts = new ArrayList<Account>();
    }

    static class Account {
        String number, name;
        double cash;
        Map<String, double[]> pos = new LinkedHashMap<String, double[]>(); // symbol -> {quantity (signed), cost basis}
        List<Order> orders = new ArrayList<Order>();
    }

    static class Order {
        String number, symbol, action, priceType, status = "OPEN";
        double qty, limit, fillPrice;
    }

    static class Session {
        User user;
        long expires;
        boolean pendingQuestion;
        Account account;
        Order review;
    }

    Broker(StubServer srv) {
        this.srv = srv;
        this.md = srv.md;
    }

    void register() {
        srv.route(HOST, "/api/v1/", this::api);
        srv.route(HOST, "/oauth/login", this::login);
        srv.route("*", "/_stub", this::admin);
    }

    // ---- linking ----------------------------------------------------------------------------------------------------------

    /** The login form; its submit (same path with a user name) redirects to returnUrl with ?oAuthVerifier=... */
    Res login(Req r) {
        String broker = r.p("broker", ""), ret = r.p("returnUrl", ""), name = r.p("username"), msg = "";
        if (name != null) {
            // Any non-empty password is accepted here, unlike a real broker sign-in, which checks
            // it against the account; the user is linked under the typed name, and linking the
            // same name again returns the same user with a new userToken.
            if (name.trim().length() == 0 || r.p("password", "").length() == 0) msg = "Please enter your user name and password.";
            else if (ret.length() == 0) msg = "No return address.";
            else {
                User u = link(broker, name.trim());
                String v = UUID.randomUUID().toString().replace("-", "");
                verifiers.put(v, u.userId);
                return Res.redirect(ret + (ret.indexOf('?') < 0 ? "?" : "&") + "oAuthVerifier=" + v);
            }
        }
        return Res.html("<html><body><h3>Sign in to " + AppService.esc(broker) + "</h3><p style='color:red'>" + msg + "</p>"
                + "<form method='post' action='/oauth/login'><input type='hidden' name='broker' value='" + AppService.esc(broker) + "'>"
                + "<input type='hidden' name='returnUrl' value='" + AppService.esc(ret) + "'>"
                + "<p>User name <input name='username'></p><p>Password <input type='password' name='password'></p>"
                + "<p><input type='submit' value='Sign in'></p></form></body></html>");
    }

    /** Creates the user on first link (two accounts, the first holding two stocks bought 40 days ago); a new userToken each time */
    User link(String broker, String login) {
        String id = broker + "-" + login.toLowerCase();
        User u = users.get(id);
        if (u == null) {
            u = new User();
            u.userId = id; u.broker = broker; u.login = login;
            u.askQuestion = login.toLowerCase().contains("question") || login.toLowerCase().contains("options");
            u.options = login.toLowerCase().contains("options");
            String[] names = {"Individual", "IRA"};
            for (int i = 0; i < 2; i++) {
                Account a = new Account();
                a.number = "TR" + nextAccount++;
                a.name = broker + " " + names[i];
                a.cash = i == 0 ? 25000 : 10000;
                u.accounts.add(a);
            }
            String[] seed = {"AAPL", "MSFT"};
            for (int i = 0; i < seed.length; i++) {
                Sym y = md.sym(seed[i]);
                List<Bar> d = md.dailyBars(y);
                double q = 10 * (i + 1), px = d.get(Math.max(0, d.size() - 41)).c;
                u.accounts.get(0).pos.put(y.s, new double[]{q, md.round(y, px) * q});
            }
            users.put(id, u);
        }
        u.userToken = UUID.randomUUID().toString();
        return u;
    }

    // ---- api --------------------------------------------------------------------------------------------------------------

    Res api(Req r) {
        if (r.json == null) return error(100, "Invalid request", "The request body must be a JSON object.");
        String op = r.path.substring("/api/v1".length());
        switch (op) {
            case "/user/getOAuthAccessToken": {
                String id = verifiers.remove(r.p("oAuthVerifier", ""));
                if (id == null) return error(300, "Invalid verifier", "The sign-in has expired or was already used. Please sign in again.");
                User u = users.get(id);
                return ok(StubServer.obj("userId", u.userId, "userToken", u.userToken, "broker", u.broker));
            }
            case "/user/oAuthLink": {
                // As on the login page, any non-empty password links the user in this stub; no
                // credential is checked.
                if (r.p("id", "").length() == 0 || r.p("password", "").length() == 0) return error(300, "Login failed", "Please enter your user name and password.");
                User u = link(r.p("broker", ""), r.p("id"));
                return ok(StubServer.obj("userId", u.userId, "userToken", u.userToken));
            }
            case "/user/authenticate": {
                User u = users.get(r.p("userId", ""));
                if (u == null || !u.userToken.equals(r.p("userToken"))) return error(300, "Authentication failed", "Your broker link is no longer valid. Please link your account again.");
                Session s = newSession(u);
                if (u.askQuestion) return question(s);
                return authenticated(s);
            }
            case "/user/answerSecurityQuestion": {
                Session s = sessions.get(r.p("token", ""));
                if (s == null || !s.pendingQuestion) return error(600, "Session expired", "Please sign in again.");
                sessions.remove(r.p("token"));
                Session n = newSession(s.user);
                if (!ANSWER.equalsIgnoreCase(r.p("securityAnswer", "").trim())) return question(n);
                s.user.askQuestion = false;
                return authenticated(n);
            }
        }
        Session s = sessions.get(r.p("token", ""));
        if (s == null || s.pendingQuestion || s.expires < MarketData.nowMs()) {
            sessions.remove(r.p("token", ""));
            return error(600, "Session expired", "Your session has expired. Please sign in again.");
        }
        if (op.equals("/order/placeStockOrEtfOrder")) return place(s);
        Account a = null;
        for (Account x : s.user.accounts) if (x.number.equals(r.p("accountNumber"))) a = x;
        if (a == null) return error(200, "Unknown account", "Account " + r.p("accountNumber") + " is not linked.");
        settle(a);
        switch (op) {
            case "/balance/getAccountOverview":
                return ok(StubServer.obj("availableCash", round2(a.cash), "buyingPower", round2(a.cash), "totalValue", round2(a.cash + value(a)),
                        "dayAbsoluteReturn", round2(dayReturn(a))));
            case "/position/getPositions": {
                JsonArray out = new JsonArray();
                for (Map.Entry<String, double[]> p : a.pos.entrySet())
                    out.add(StubServer.obj("symbol", p.getKey(), "quantity", p.getValue()[0], "costbasis", round2(p.getValue()[1]),
                            "lastPrice", md.price(md.sym(p.getKey())), "holdingType", p.getValue()[0] < 0 ? "SHORT" : "LONG"));
                return ok(StubServer.obj("positions", out));
            }
            case "/order/getAllOrderStatus": {
                JsonArray out = new JsonArray();
                for (Order o : a.orders) {
                    JsonObject leg = StubServer.obj("symbol", o.symbol, "orderedQuantity", o.qty, "action", o.action.toUpperCase(),
                            "priceInfo", StubServer.obj("type", o.priceType.toUpperCase(), "limitPrice", o.limit > 0 ? o.limit : o.fillPrice),
                            "filledQuantity", "FILLED".equals(o.status) ? o.qty : 0);
                    JsonArray legs = new JsonArray();
                    legs.add(leg);
                    out.add(StubServer.obj("orderNumber", o.number, "orderStatus", o.status, "orderLegs", legs));
                }
                return ok(StubServer.obj("orderStatusDetailsList", out));
            }
            case "/order/cancelOrder":
                for (Order o : a.orders)
                    if (o.number.equals(r.p("orderNumber"))) {
                        if (!"OPEN".equals(o.status)) return error(200, "Order can't be cancelled", "Order " + o.number + " is " + o.status.toLowerCase() + ".");
                        o.status = "CANCELED";
                        return ok(StubServer.obj("orderNumber", o.number));
                    }
                return error(200, "Unknown order", "No order " + r.p("orderNumber") + " in this account.");
            case "/order/previewStockOrEtfOrder":
                return preview(s, a, r);
            default:
                return error(100, "Unknown request", op);
        }
    }

    Session newSession(User u) {
        Session s = new Session();
        s.user = u;
        s.expires = MarketData.nowMs() + SESSION_MS;
        sessions.put(UUID.randomUUID().toString(), s);
        return s;
    }

    String token(Session s) {
        for (Map.Entry<String, Session> e : sessions.entrySet()) if (e.getValue() == s) return e.getKey();
        return null;
    }

    Res question(Session s) {
        s.pendingQuestion = true;
        JsonObject o = StubServer.obj("status", "INFORMATION_NEEDED", "informationType", "SECURITY_QUESTION", "token", token(s),
                "securityQuestion", QUESTION);
        if (s.user.options) o.add("securityQuestionOptions", StubServer.arr(java.util.Arrays.asList("red", "green", "blue")));
        return Res.json(o);
    }

    Res authenticated(Session s) {
        JsonArray accts = new JsonArray();
        for (Account a : s.user.accounts) accts.add(StubServer.obj("accountNumber", a.number, "name", a.name, "accountBaseCurrency", "USD"));
        return ok(StubServer.obj("token", token(s), "accounts", accts));
    }

    Res preview(Session s, Account a, Req r) {
        String action = r.p("orderAction", ""), type = r.p("orderPriceType", "market");
        Sym y = md.sym(r.p("orderSymbol", "").replace('.', '-'));
        if (y == null) y = md.sym(r.p("orderSymbol"));
        if (y == null) return error(200, "Unknown symbol", "The symbol " + r.p("orderSymbol") + " is not traded here.");
        if (!"stock".equals(y.kind) && !"etf".equals(y.kind)) return error(200, "Not tradable", y.s + " is not a stock or ETF.");
        double qty, limit;
        try {
            qty = Double.parseDouble(r.p("orderQuantity", ""));
            limit = Double.parseDouble(r.p("orderLimitPrice", "0"));
        } catch (NumberFormatException e) {
            return error(200, "Invalid order", "Quantity and limit price must be numbers.");
        }
        if (!(qty > 0) || qty != Math.floor(qty)) return error(200, "Invalid quantity", "The quantity must be a whole number of shares.");
        if (!"market".equals(type) && !"limit".equals(type)) return error(200, "Invalid order type", "Only market and limit orders are supported.");
        if ("limit".equals(type) && !(limit > 0)) return error(200, "Invalid limit price", "Please enter a limit price.");
        Order o = new Order();
        o.symbol = y.s; o.action = action; o.priceType = type; o.qty = qty; o.limit = "limit".equals(type) ? limit : 0;
        double px = o.limit > 0 ? o.limit : buys(o) ? md.ask(y) : md.bid(y);
        String err = check(a, o, px);
        if (err != null) return error(200, "Order rejected", err);
        sessions.remove(token(s));
        Session review = newSession(s.user);
        review.account = a;
        review.review = o;
        JsonObject details = StubServer.obj("orderAction", action, "orderSymbol", y.s, "orderQuantity", "" + (long) qty,
                "orderPrice", o.limit > 0 ? "Limit " + md.fmt(y, o.limit) : "Market (" + md.fmt(y, px) + ")",
                "estimatedTotalValue", String.format("%.2f", qty * px), "orderExpiration", r.p("orderExpiration", "day"));
        return Res.json(StubServer.obj("status", "REVIEW_ORDER", "token", token(review), "orderDetails", details));
    }

    static boolean buys(Order o) { return "buy".equals(o.action) || "buyToCover".equals(o.action); }

    /** Why the account can't take the order at px (with its other open orders); null if it can */
    String check(Account a, Order o, double px) {
        double[] p = a.pos.get(o.symbol);
        double held = p == null ? 0 : p[0], cash = a.cash, selling = 0, covering = 0;
        for (Order x : a.orders) {
            if (x == o || !"OPEN".equals(x.status)) continue;
            if (buys(x)) cash -= x.qty * x.limit;
            if (x.symbol.equals(o.symbol) && "sell".equals(x.action)) selling += x.qty;
            if (x.symbol.equals(o.symbol) && "buyToCover".equals(x.action)) covering += x.qty;
        }
        switch (o.action) {
            case "buy": return o.qty * px > cash + 1e-9 ? String.format("Insufficient buying power: %.2f needed, %.2f available.", o.qty * px, cash) : null;
            case "sell": return o.qty > held - selling + 1e-9 ? "You can sell at most " + (long) Math.max(0, held - selling) + " shares of " + o.symbol + "." : null;
            case "sellShort": return held > 0 ? "Sell your long position in " + o.symbol + " first." : o.qty * px > cash ? "Insufficient margin for this short sale." : null;
            case "buyToCover": return o.qty > -held - covering + 1e-9 ? "You can cover at most " + (long) Math.max(0, -held - covering) + " shares of " + o.symbol + "." : null;
            default: return "Unknown order action " + o.action + ".";
        }
    }

    Res place(Session s) {
        Order o = s.review;
        if (o == null) return error(200, "Nothing to place", "Please preview the order first.");
        s.review = null;
        Account a = s.account;
        String err = check(a, o, o.limit > 0 ? o.limit : buys(o) ? md.ask(md.sym(o.symbol)) : md.bid(md.sym(o.symbol)));
        if (err != null) return error(200, "Order rejected", err);
        o.number = "" + nextOrder++;
        a.orders.add(o);
        settle(a);
        String what = String.format("%s %d %s %s", o.action, (long) o.qty, o.symbol, o.limit > 0 ? "limit " + md.fmt(md.sym(o.symbol), o.limit) : "at market");
        return ok(StubServer.obj("orderNumber", o.number, "shortMessage", "Order " + o.number + " " + ("FILLED".equals(o.status) ? "filled" : "placed") + ": " + what,
                "longMessages", StubServer.arr(new ArrayList<String>())));
    }

    /** Fills open orders the quote reaches (market orders at once); an order no longer covered is rejected */
    void settle(Account a) {
        for (Iterator<Order> it = a.orders.iterator(); it.hasNext(); ) {
            Order o = it.next();
            if (!"OPEN".equals(o.status)) continue;
            Sym y = md.sym(o.symbol);
            double px = buys(o) ? md.ask(y) : md.bid(y);
            if (o.limit > 0 && (buys(o) ? px > o.limit : px < o.limit)) continue;
            if (check(a, o, px) != null) { o.status = "REJECTED"; continue; }
            double q = buys(o) ? o.qty : -o.qty;
            double[] p = a.pos.get(o.symbol);
            double held = p == null ? 0 : p[0], cost = p == null ? 0 : p[1];
            a.cash -= q * px;
            if (held == 0 || Math.signum(held) == Math.signum(q)) cost += q * px;
            else cost = cost * (held + q) / held;  // closing part keeps the average
            if (Math.abs(held + q) < 1e-9) a.pos.remove(o.symbol);
            else a.pos.put(o.symbol, new double[]{held + q, cost});
            o.status = "FILLED";
            o.fillPrice = px;
        }
    }

    double value(Account a) {
        double v = 0;
        for (Map.Entry<String, double[]> p : a.pos.entrySet()) v += p.getValue()[0] * md.price(md.sym(p.getKey()));
        return v;
    }

    double dayReturn(Account a) {
        double v = 0;
        for (Map.Entry<String, double[]> p : a.pos.entrySet()) {
            Sym y = md.sym(p.getKey());
            v += p.getValue()[0] * (md.price(y) - y.prevClose);
        }
        return v;
    }

    static double round2(double v) { return Math.round(v * 100) / 100.0; }

    static Res ok(JsonObject o) {
        JsonObject r = StubServer.obj("status", "SUCCESS");
        for (Map.Entry<String, com.google.gson.JsonElement> e : o.entrySet()) r.add(e.getKey(), e.getValue());
        if (!r.has("shortMessage")) r.addProperty("shortMessage", "Success");
        if (!r.has("longMessages")) r.add("longMessages", new JsonArray());
        return Res.json(r);
    }

    static Res error(int code, String shortMessage, String longMessage) {
        return Res.json(StubServer.obj("status", "ERROR", "code", code, "shortMessage", shortMessage,
                "longMessages", StubServer.arr(java.util.Arrays.asList(longMessage))));
    }

    // ---- test access --------------------------------------------------------------------------------------------------------

    /**
     * Direct loopback only: cmd=expireSessions ends every broker session; cmd=askQuestion&userId= asks that user the security
     * question again at the next authentication; cmd=closeStreams closes every quote stream normally; cmd=quote&s= gives the
     * current quote line
     */
    Res admin(Req r) {
        if (!r.direct) return Res.status(404, "Not found");
        if ("expireSessions".equals(r.cmd())) {
            for (Session s : sessions.values()) s.expires = 0;
            return Res.json(StubServer.obj("status", 0, "expired", sessions.size()));
        }
        if ("askQuestion".equals(r.cmd()) && users.get(r.p("userId", "")) != null) {
            users.get(r.p("userId")).askQuestion = true;
            return Res.json(StubServer.obj("status", 0));
        }
        if ("closeStreams".equals(r.cmd())) {
            for (org.java_websocket.WebSocket c : srv.stream.getConnections()) c.close();
            return Res.json(StubServer.obj("status", 0));
        }
        if ("quote".equals(r.cmd()) && md.sym(r.p("s")) != null) return Res.json(md.quote(md.sym(r.p("s"))));
        if ("pin".equals(r.cmd()) && md.sym(r.p("s")) != null) {
            if (r.p("price") == null) md.pinned.remove(md.sym(r.p("s")).s);
            else md.pinned.put(md.sym(r.p("s")).s, Double.parseDouble(r.p("price")));
            return Res.json(md.quote(md.sym(r.p("s"))));
        }
        return Res.error("unknown cmd " + r.cmd());
    }
}
