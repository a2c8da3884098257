// Stand-in for the app's quote stream server (ws://.../ws/v1): newline-separated JSON quote lines for the subscribed symbols.
package stubserver;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import com.google.gson.JsonObject;

/**
 * The client sends its whole symbol list as one comma-separated text frame (each frame replaces the last). The server answers
 * with a full quote line per known symbol at once, then every second a line for each symbol whose quote has moved.
 */
public class QuoteStream extends WebSocketServer {
    final MarketData md;
    final CountDownLatch started = new CountDownLatch(1);
    final Timer timer = new Timer("stubserver-quotes", true);

    static class Sub {
        Set<String> symbols = Collections.emptySet();
        Map<String, String> last = new HashMap<String, String>();
    }

    public QuoteStream(InetSocketAddress addr, MarketData md) {
        super(addr);
        this.md = md;
    }

    void waitStarted() throws InterruptedException {
        started.await(10, TimeUnit.SECONDS);
    }

    @Override
    public void onStart() {
        timer.schedule(new TimerTask() {
            public void run() {
                for (WebSocket c : getConnections()) push(c, false);
            }
        }, 1000, 1000);
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new Sub());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Set<String> s = new LinkedHashSet<String>();
        for (String t : message.split(",")) if (md.sym(t) != null) s.add(md.sym(t).s);
        Sub sub = conn.getAttachment();
        synchronized (sub) {
            sub.symbols = s;
            sub.last.clear();
        }
        push(conn, true);
    }

    /** Sends the lines of the connection's symbols whose quote changed since the last line sent (all when full) */
    void push(WebSocket conn, boolean full) {
        Sub sub = conn.getAttachment();
        if (sub == null || !conn.isOpen()) return;
        StringBuilder sb = new StringBuilder();
        synchronized (sub) {
            for (String s : sub.symbols) {
                JsonObject q = md.quote(md.sym(s));
                String key = q.get("price").getAsString() + q.get("askPrice").getAsString() + q.get("bidPrice").getAsString();
                if (!full && key.equals(sub.last.get(s))) continue;
                sub.last.put(s, key);
                sb.append(q).append('\n');
            }
        }
        if (sb.length() > 0) {
            try { conn.send(sb.toString()); } catch (Exception e) { }
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) ex.printStackTrace();
    }

    @Override
    public void stop(int timeout) throws InterruptedException {
        timer.cancel();
        super.stop(timeout);
    }
}
