// Stand-in for the app's watch-list service (tracker?cmd=loadData|newlist|deleteList): the signed-in user's lists kept in memory.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import stubserver.StubServer.Req;
import stubserver.StubServer.Res;

public class Tracker {
    final StubServer srv;
    /** per user id: lists in display order */
    final Map<String, List<JsonObject>> lists = new LinkedHashMap<String, List<JsonObject>>();
    int nextWid = 101;

    Tracker(StubServer srv) { this.srv = srv; }

    void register() {
        srv.route("*", "/tracker", this::tracker);
    }

    Res tracker(Req r) {
        if (r.json == null) return Res.error("Request body must be JSON");
        String user = srv.userId(r);
        if (user == null) return Res.error("Not signed in");
        List<JsonObject> mine = lists.get(user);
        if (mine == null) lists.put(user, mine = new ArrayList<JsonObject>());
        switch (r.cmd()) {
            case "loadData": {
                JsonArray out = new JsonArray();
                for (int i = 0; i < mine.size(); i++) {
                    JsonObject l = mine.get(i).deepCopy();
                    l.addProperty("position", i);
                    out.add(l);
                }
                return Res.json(StubServer.obj("userId", user, "img", user, "list", out));
            }
            case "newlist": {
                JsonObject in = list(r);
                if (in == null) return Res.error("No list");
                String name = in.has("name") ? in.get("name").getAsString().trim() : "";
                if (name.length() == 0) return Res.error("List name is empty");
                JsonObject old = find(mine, in);
                for (JsonObject o : mine)
                    if (o != old && o.get("name").getAsString().equals(name)) return Res.error("A list named '" + name + "' already exists");
                int wid = old != null ? old.get("wid").getAsInt() : nextWid++;
                double cash = 0;
                try { cash = Double.parseDouble(in.get("cash").getAsString()); } catch (Exception e) { }
                JsonArray ticks = new JsonArray();
                if (in.has("ticks"))
                    for (JsonElement t : in.getAsJsonArray("ticks"))
                        if (t.isJsonPrimitive() || (t.isJsonObject() && t.getAsJsonObject().has("symbol"))) ticks.add(t);
                JsonObject l = StubServer.obj("name", name, "cash", cash, "wid", wid, "ticks", ticks);
                if (old != null) mine.set(mine.indexOf(old), l);
                else mine.add(l);
                return Res.json(StubServer.obj("wid", wid));
            }
            case "deleteList": {
                JsonObject in = list(r);
                JsonObject old = in == null ? null : find(mine, in);
                if (old == null) return Res.error("No such list");
                mine.remove(old);
                return Res.json(StubServer.obj("status", 0));
            }
            default:
                return Res.error("unknown cmd " + r.cmd());
        }
    }

    static JsonObject list(Req r) {
        return r.json.has("list") && r.json.get("list").isJsonObject() ? r.json.getAsJsonObject("list") : null;
    }

    /** By wid when the list has one, else by name */
    static JsonObject find(List<JsonObject> mine, JsonObject in) {
        for (JsonObject o : mine) {
            if (in.has("wid") && in.get("wid").getAsInt() > 0) {
                if (o.get("wid").getAsInt() == in.get("wid").getAsInt()) return o;
            } else if (in.has("name") && o.get("name").getAsString().equals(in.get("name").getAsString())) return o;
        }
        return null;
    }
}
