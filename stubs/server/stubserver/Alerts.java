// Stand-in for the price-alert service (alert?cmd=save|list|remove): alerts per device token, triggered when the quote crosses.
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import stubserver.MarketData.Sym;
import stubserver.StubServer.Req;
import stubserver.StubServer.Res;

public class Alerts {
    static final Pattern RULE = Pattern.compile("(price|change|changePct|volume)([<>])(-?[0-9]*\\.?[0-9]+)");
    final StubServer srv;
    final MarketData md;
    /** per owner (the device token, else "phone:" + number) */
    final Map<String, List<JsonObject>> alerts = new LinkedHashMap<String, List<JsonObject>>();
    int nextId = 1;

    Alerts(StubServer srv) {
        this.srv = srv;
        this.md = srv.md;
    }

    void register() {
        srv.route("*", "/alert", this::alert);
        new Timer("stubserver-alerts", true).schedule(new TimerTask() {
            public void run() {
                synchronized (srv.lock) { check(); }
            }
        }, 2000, 2000);
    }

    static String now() {
        return new SimpleDateFormat("MM/dd/yyyy hh:mm a").format(new Date());
    }

    Res alert(Req r) {
        check();
        switch (r.cmd()) {
            case "save": {
                JsonObject in;
                try { in = JsonParser.parseString(r.p("json", "")).getAsJsonObject(); } catch (Exception e) { return Res.error("Invalid request"); }
                String owner = owner(in);
                if (owner == null) return Res.error("Please enable notifications or enter a phone number");
                Sym y = md.sym(str(in, "tick"));
                if (y == null) return Res.error("Unknown symbol " + str(in, "tick"));
                String text = str(in, "text");
                if (text == null || !RULE.matcher(text).matches()) return Res.error("Please enter a number for the alert value");
                JsonObject a = StubServer.obj("id", "" + nextId++, "tick", y.s, "text", text, "product", str(in, "product"),
                        "createTime", now());
                if (str(in, "phone") != null) a.addProperty("phone", str(in, "phone"));
                list(owner).add(a);
                check();
                return Res.json(StubServer.obj("status", 0, "id", a.get("id").getAsString()));
            }
            case "list": {
                if (r.p("token") == null) return Res.error("No device token");
                JsonArray out = new JsonArray();
                for (JsonObject a : list(r.p("token"))) out.add(a);
                return Res.json(StubServer.obj("alerts", out));
            }
            case "remove": {
                if (r.p("token") == null) return Res.error("No device token");
                for (JsonObject a : list(r.p("token")))
                    if (a.get("id").getAsString().equals(r.p("id"))) {
                        list(r.p("token")).remove(a);
                        return Res.json(StubServer.obj("status", 0));
                    }
                return Res.error("No alert " + r.p("id"));
            }
            default:
                return Res.error("unknown cmd " + r.cmd());
        }
    }

    static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    static String owner(JsonObject in) {
        if (str(in, "token") != null && str(in, "token").length() > 0) return str(in, "token");
        return str(in, "phone") != null && str(in, "phone").length() > 0 ? "phone:" + str(in, "phone") : null;
    }

    List<JsonObject> list(String owner) {
        List<JsonObject> l = alerts.get(owner);
        if (l == null) alerts.put(owner, l = new ArrayList<JsonObject>());
        return l;
    }

    /** Marks every untriggered alert whose condition the current quote meets */
    void check() {
        for (List<JsonObject> l : alerts.values())
            for (JsonObject a : l) {
                if (a.has("triggerTime")) continue;
                Matcher m = RULE.matcher(a.get("text").getAsString());
                if (!m.matches()) continue;
                JsonObject q = md.quote(md.sym(a.get("tick").getAsString()));
                String f = m.group(1);
                if (!q.has(f)) continue;
                double v = Double.parseDouble(q.get(f).getAsString().replace("%", ""));
                double limit = Double.parseDouble(m.group(3));
                if (m.group(2).equals(">") ? v > limit : v < limit) a.addProperty("triggerTime", now());
            }
    }
}
