/*
 * Streams live stock quotes into shared Stock objects and tells Android handlers when they change.
 * A static WebSocket client sends the subscription string held in symbols, and each text frame
 * goes through parseMessage, which posts one message per updated Stock to update. The order of
 * calls matters: start and sub must set update and symbols before startWebSocket, because onOpen
 * sends symbols and posts "start" to update. pauseStream schedules the socket to close after a
 * delay and resumeStream cancels that close. Separate helpers convert tickers between a suffix
 * form such as "VOD.L" and a prefixed form such as "LON:VOD", and updateQuoteGoogle refreshes
 * Stock fields from a single HTTP response.
 */
package data;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import tech.gusavila92.websocketclient.WebSocketClient;

import util.json.JSONArray;
import util.json.JSONObject;

/**
 * Instances run as threads whose run only reads the portfolio list; the socket, the subscription
 * and the handler are static, so every caller shares one stream.
 */
public class DataStreamer extends Thread  {



    /**
     * Receives one "update" message after updateQuoteGoogle has applied a whole HTTP response.
     */
    Handler updater;
    InputStream is;
    /**
     * Holds the HTTP stream while updateQuoteGoogle reads it, so shutdown can close it from
     * another thread; it is null at other times.
     */
    InputStream quoteStream;
    List<String> ticks;
    boolean stopped = false;

    /**
     * Maps an exchange code to the ticker suffix that tickGtoY appends; mapG holds the same pairs
     * in the other direction.
     */
    public static Map<String, String> mapY = new HashMap<>();

    static {
        mapY.put("LON", ".L");
        mapY.put("TSE", ".TO");
        mapY.put("ASX", ".AX");

        mapY.put("HKG", ".HK");
    }

    /**
     * Shuts down the background network streaming
     */
    public void shutdown() {
        // The two closes and the interrupt run on an AsyncTask background thread rather than on
        // the caller's thread; each close is wrapped on its own, so a failing or null stream does
        // not stop the rest.
        new AsyncTask() {

            @Override
            protected Object doInBackground(Object... params) {
                stopped = true;
                try {
                    quoteStream.close();
                } catch (Exception e) {}

                try {
                    is.close();
                } catch (Exception e) {}
                DataStreamer.this.interrupt();
                return null;
            }

        }.execute();

    }

    public DataStreamer(Handler updater, Portfolio list) {
        this.updater = updater;
        portfolio = list;
    }

    /**
     * A symbol that already has a prefix passes through unchanged, and yMap entries win over
     * suffix rules. Examples: "VOD.L" gives "LON:VOD", "BRK-B" gives "BRK.B" and "^DJI" gives
     * "INDEXDJX:.DJI". The result is null for symbols longer than 10 characters, for symbols
     * containing "=", and for unknown suffixes such as ".XX".
     */
    public String tickYtoG(String tick) {
        if ( tick.indexOf(":") > 0) {
            return tick;
        }
        String gSym = yMap.get(tick);
        if ( gSym != null) {
            return gSym;
        }
        if ( tick.length() > 10) {
            // too long to malformed
            return null;
        }
        if (  tick.indexOf("=") > 0) {
            return null; // currencies not supported
        }

        int ind = tick.indexOf(".");
        String rep = tick.replace('-', '.');
        if ( ind < 0) {
            return rep;
        }
        // The suffix is taken from the first dot onward, so "A.B.L" looks up ".B.L", finds nothing
        // and returns null.
        String codeEx = mapG.get( tick.substring( ind));
        if ( codeEx == null) return null;
        return codeEx + tick.substring( 0, ind);
    }

    /**
     * This is the reverse of tickYtoG. Examples: ("LON","VOD") gives "VOD.L", ("NYSE","BRK.B")
     * gives "BRK-B", and ("INDEXDJX",".DJI") hits gMap and gives "^DJI".
     */
    public String tickGtoY(String tick, String exchange) {
        String ySym = gMap.get(exchange + ":" + tick);
        if ( ySym != null) {
            return ySym;
        }
        String suffix = mapY.get(exchange);
        if ( suffix == null) {
            return tick.replace('.', '-');
        }
        return tick + suffix;
    }

    /**
     * Each suffix key maps to an exchange prefix that keeps its colon, so tickYtoG can join it
     * straight onto the bare symbol.
     */
    public static Map<String, String> mapG = new HashMap<>();
    public static Map<String, String> yMap, gMap;

    static {
        mapG.put(".L", "LON:");
        mapG.put(".TO", "TSE:");
        mapG.put(".AX", "ASX:");

        mapG.put(".HK", "HKG:");
        yMap = new HashMap<>();
        gMap = new HashMap<>();
        yMap.put("EGAS", "NYSE:EGAS");
        yMap.put("LMT", "NYSE:LMT");
        yMap.put("^DJI", "INDEXDJX:.DJI");
        yMap.put("^IXIC", "INDEXNASDAQ:.IXIC");
        yMap.put("^GSPC", "INDEXSP:.INX");
        yMap.put("^RUT", "INDEXRUSSELL:RUT");

        yMap.put("^FTSE", "INDEXFTSE:UKX");
        yMap.put("^GDAXI", "INDEXDB:DAX");
        yMap.put("^FCHI", "INDEXEURO:PX1");
        yMap.put("^HSI", "INDEXHANGSENG:HSI");
        yMap.put("^N225", "INDEXNIKKEI:NI225");
        yMap.put("000001.SS","SHA:000001");
        yMap.put("^TWII", "TPE:TAIEX");
        yMap.put("^AORD", "INDEXASX:XAO");

        // gMap is built by inverting yMap after all the puts, so both directions always agree; a
        // new special symbol needs to be added to yMap only.
        for ( String key: yMap.keySet()) {
            gMap.put( yMap.get(key), key);
        }
    }


    public void updateQuoteGoogle(List<String> syms) {

    }

    /**
     * Returns at once on a null or empty line. The body is used only when the response starts with
     * "//"; anything else updates no Stock and sends no message. Any exception is printed and ends
     * the whole update.
     */
    public void updateQuoteGoogle(String line, int startPosition) {
        if ( line == null || line.length() == 0) return;
        SimpleDateFormat form = new SimpleDateFormat("MMM d,hh:mma z");
        SimpleDateFormat form2 = new SimpleDateFormat("yyyyMMM d, hh:mma z");

        // Each token goes through yMap and gets a leading comma, which substring(1) removes; for
        // example "LMT,AAPL" builds ",NYSE:LMT,AAPL" and the query becomes "NYSE:LMT,AAPL".
        String[] toks = line.split(",");
        String query = "";
        for ( String t: toks) {
            String ty = yMap.get(t);
            if ( ty != null) t = ty;
            query += "," + t;
        }
        String url = String.format("https://www.google.com/finance/info?q=%s", query.substring(1));

        try {
            quoteStream = new URL(url).openStream();
            byte[] bytes = new byte[4096];
            int r;
            StringBuffer sb = new StringBuffer();
            // The response is read in 4096-byte chunks until read returns -1.
            while ( (r = quoteStream.read( bytes)) >= 0) {
                sb.append( new String(bytes, 0, r));
                if ( r < 0) break;
            }
            String res = sb.toString().trim();
            if ( res.startsWith("//")) {
                JSONArray ar = new JSONArray(res.substring(2));
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject ob = ar.getJSONObject(i);
                    String sym = ob.getString("t");
                    String ex = ob.getString("e");
                    // The exchange and symbol pair is mapped back through gMap so that specially
                    // mapped symbols update the same Stock the stream uses, for example
                    // "INDEXDJX:.DJI" updates "^DJI".
                    String key = gMap.get(ex + ":" + sym);
                    if ( key != null) sym = key;
                    ob.getString("ltt");
                    String lt = ob.getString("lt");
                    String last = ob.getString("l");
                    String change = ob.getString("c");
                    String changePerc = ob.getString("cp");
                    // Date.getYear counts years from 1900, so this is the full current year,
                    // prefixed to the time text to match form2's leading yyyy.
                    int year = 1900 + new Date().getYear();
                    lt = "" + year + lt;
                    Date d = null;
                    try {
                        d = form2.parse( lt);
                    } catch (Exception fe) {
                        // If form2 fails, form is tried, and its year is then forced to the
                        // current year. If both fail, d stays null and lastTime is left unchanged.
                        try {
                            d = form.parse(lt);
                            try {
                                d.setYear(new Date().getYear());
                            } catch (Exception e) {}
                        } catch (Exception e2) {
                        }
                    }
                    Stock stock = Stock.getStock( sym);
                    stock.last = last;
                    stock.change = change;
                    stock.changePct = changePerc + "%";
                    if ( d != null) {
                        // lastTime is stored as whole seconds since the epoch, as a string.
                        stock.lastTime = "" + d.getTime() / 1000;
                    }
                }
                Message msg = new Message();
                msg.obj = new String("update");
                updater.sendMessage( msg);

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // quoteStream is set to null so a later shutdown does not close a finished stream.
                if ( quoteStream != null) quoteStream.close();
                quoteStream = null;
            } catch (Exception fe) {}
        }

    }

    /**
     * This is static, so each new DataStreamer replaces the portfolio seen by every instance.
     */
    static Portfolio portfolio;

    public void run() {
        ticks = portfolio.getStockList();
        // Returns with no network call when the portfolio has no symbols.
        if ( ticks == null || ticks.size() == 0) {
            return;
        }

        updateQuoteGoogle( ticks);
      }

    static String key = "l84,c63,p43,t53";
    static String afterHourKey = "l86,c64,p44,t54";
    static DataStreamer instance;

    /**
     * Returns false whenever no client exists; otherwise it reports the client's isRunning flag
     * and does not read connected.
     */
    public static boolean isConnected() {
        if ( client == null) return false;
        return client.isRunning;
    }

     /**
      * Receives "start", "end" and Stock objects from the socket callbacks; it must be set before
      * any socket opens.
      */
     static Handler update = null;
    // if singleTick is used - it will add to the stock list for update
    static String singleTick = null;
  /**
   * Holds the most recent subscription string, so every onOpen, including the one after a
   * reconnect, sends the latest list.
   */
  static  String symbols = null;

    public static void start( Handler u) {
        start(u, null);
    }
    /**
     * Subscribes the portfolio's symbols on the streaming socket, opening the socket if needed.
     */
     public static void start(Handler u, Portfolio list) {
        // Any pending pauseStream close is cancelled here so it cannot close the socket that is
        // about to be resubscribed.
        if (instance != null) {
            instance.shutdown();
        }
        if ( timer != null) {
            timer.cancel();
        }
        // A null list falls back to the model's current list; a given list becomes the current
        // one.
        if ( list == null) {
            list = DataModel.getDataModel().getCurList();
        } else {
            DataModel.getDataModel().setCurList(list);
        }
        update = u;
        List<String> syms = list.getStockList();
        // Returns before touching the socket when there is nothing to subscribe; update has
        // already been replaced by then.
        if ( (syms == null || syms.size() == 0) && singleTick == null) {
            return;
        }
        String symList = "";
        if ( singleTick != null) {
            symList += singleTick + ",";
        }
        // Entries starting with "-" are skipped and prefixes are removed. For example, singleTick
        // "AAPL" with list ["NYSE:LMT","-X","VOD.L"] yields "AAPL,LMT,VOD.L,", and then symbols
        // becomes "^DJI,^IXIC,^GSPC,AAPL,LMT,VOD.L," with the trailing comma kept.
        for (String s: syms) {
            if ( s.startsWith("-")) continue;
            int ind = s.indexOf(":");
            if (ind > 0) {
                s = s.substring(1 + ind);
            }
            symList += s + ",";
        }
        if ( symList.equals(symbols)) {
        }
        symbols = "^DJI,^IXIC,^GSPC," + symList;
        // There are three cases. If the socket is connected, the list is sent now. If there is no
        // client, a socket is opened and its onOpen sends the list. If a client exists but is
        // still opening, nothing is sent, because onOpen will read the new symbols.
        if ( client != null&& connected) {
            try {
                client.send(symbols);
                // streaming again, as onOpen tells
                update.sendMessage(update.obtainMessage(0, "start"));
            } catch (Exception e) {}
        } else if ( client == null) {
            startWebSocket();
        }
    }

    /**
     * Like start, but takes a ready symbol list, ignores the portfolio and leaves any pending
     * pauseStream close in place.
     */
    public static void sub( Handler u, String symList) {
        update = u;
        symbols = "^DJI,^IXIC,^GSPC," + symList;
        if ( client != null && connected) {
            try {
                client.send(symbols);
            } catch (Exception e) {}
        }else if ( client == null) {
            startWebSocket();
        }
    }

    /**
     * The socket callbacks and the pauseStream timer set this to null, which is how start and sub
     * know they must open a new socket.
     */
    static WebSocketClient client;
    public static boolean connected = false;
    /**
     * Returns the index of the first differing character. When one string is a prefix of the
     * other, it returns the shorter length minus one. Examples: ("101.25","101.30") gives 4,
     * ("10.5","10.5") gives 3, and an empty string gives -1.
     */
    static int diffPrice(String p1, String p2) {
        int idx = 0;
        for ( idx = 0; idx < p1.length() && idx < p2.length(); idx++) {
            if ( p1.charAt( idx) != p2.charAt( idx)) {
                return idx;
            }
        }

        return idx-1;
    }

    /**
     * Each non-blank line is one JSON object, and lines without "s" are ignored. A line that fails
     * to parse is printed and skipped, so the remaining lines are still applied.
     */
    public static void parseMessage(String m) {
        String[] toks = m.split("\n");
        for ( String line: toks) {
            try {

                if ( line.trim().length() == 0) continue;
            JSONObject ob = new JSONObject(line);
            Stock st = null;
            if (ob.has("s")) {

                st = Stock.getStock(ob.getString("s"));
                st.priceChange = false;
                // priceDiff is the new price minus the old one. priceChange also becomes true when
                // only the text differs, such as "10.5" after "10.50".
                if ( ob.has("price") && ob.has("time") ) {
                    String newPrice = ob.getString("price");
                    int c = st.last.length();
                    if (c > 0) {
                        // The difference is new minus old, so a positive value means the price
                        // rose.
                        st.priceDiff = Double.parseDouble(newPrice) - Double.parseDouble(st.last);
                        st.priceDiffInd = diffPrice( st.last, newPrice);
                        if ( st.priceDiff > 0.0001 || st.priceDiff < -0.00001) st.priceChange = true;
                    }
                    if ( st.last == null || !st.last.equals(newPrice)) st.priceChange =true;
                    st.last = newPrice;

                    // When a previous close is known, change is recomputed from it; for example,
                    // preClose 100 with price "101.5" gives "1.50" and "1.50%". Explicit change
                    // fields later in the same object override this.
                    if ( st.preClose > 0.00001) {
                        double pchg = Double.parseDouble(newPrice) - st.preClose;
                        st.change = ( String.format("%.2f", pchg));
                        st.changePct = ( String.format("%.2f%s", pchg * 100 / st.preClose, "%"));
                    }
                }

                // The time is read here but stored only at 405, after the price checks.
                String newTime = null;
                if ( ob.has("time")) {
                    newTime = ob.getString("time");
                }
                if ( ob.has("askPrice")) {
                    String newPrice = ob.getString("askPrice");
                    // A symbol containing "=" is treated as a currency; ask diffs are tracked only
                    // for these.
                    if ( st.symbol.indexOf("=") > 0 && st.askPrice.length() > 0) {
                        st.askDiff = Double.parseDouble(newPrice) - Double.parseDouble(st.askPrice);
                        st.askDiffInd = diffPrice(st.askPrice, newPrice);
                    }
                    st.askPrice = newPrice;

                    // currencies show the mid price of ask and bid
                    if ( st.symbol.indexOf("=") > 0 && st.bidPrice.length() > 0) {
                        // last is the midpoint of ask and bid, shown with 2 decimals above 50 and
                        // with 4 otherwise; for example, ask 1.1002 and bid 1.1000 give "1.1001".
                        double last = ( Double.parseDouble( st.askPrice) + Double.parseDouble( st.bidPrice)) / 2;
                        String pattern = last > 50 ? "%.2f" : "%.4f";
                        if ( st.last.length() > 0) st.priceDiff = last - Double.parseDouble(st.last);
                        String lastText = String.format( pattern,last);
                        st.priceDiffInd = diffPrice(st.last, lastText);
                        st.last = lastText;
                    }
                }
                if ( ob.has("bidPrice")) {
                    String newPrice = ob.getString("bidPrice");
                    if ( st.symbol.indexOf("=") > 0 && st.bidPrice.length() > 0) {
                        st.bidDiff = Double.parseDouble(newPrice) - Double.parseDouble(st.bidPrice);
                        st.bidDiffInd = diffPrice(st.bidPrice, newPrice);

                    }
                    st.bidPrice = newPrice;

                    // This repeats the midpoint for bid updates, so last is refreshed whichever
                    // side arrives; when both arrive in one object, this second pass uses both new
                    // prices.
                    if ( st.symbol.indexOf("=") > 0 && st.askPrice.length() > 0) {
                        double last = ( Double.parseDouble( st.askPrice) + Double.parseDouble( st.bidPrice)) / 2;
                        String pattern = last > 50 ? "%.2f" : "%.4f";
                        if ( st.last.length() > 0) st.priceDiff = last - Double.parseDouble(st.last);
                        String lastText = String.format( pattern,last);
                        st.priceDiffInd = diffPrice(st.last, lastText);
                        st.last = lastText;
                    }
                }
                if ( ob.has("askSize")) {
                    st.askSize = ob.getString("askSize");
                }
                if ( ob.has("bidSize")) {
                    st.bidSize = ob.getString("bidSize");
                }
                if ( ob.has("volume")) {
                    st.volume = ob.getString("volume");
                }
                if ( newTime != null) {
                    st.lastTime = newTime;
                }
                if ( ob.has("open")) {
                    String op = ob.getString("open");
                    st.open = op;
                }

                // preClose is stored both as a number and as the close text. Because this runs
                // after the price block, a price and preClose in the same object use the old
                // preClose for the change.
                if ( ob.has("preClose")) {
                    String op = ob.getString("preClose");
                    st.preClose = Double.parseDouble(op);
                    st.close = ob.getString("preClose");
                }
                if ( ob.has("name")) {
                    st.name = ob.getString("name");
                }
                if ( ob.has("high54w")) {
                    st.high52wk = ob.getString("high54w");
                }
                if ( ob.has("low54w")) {
                    st.low52wk = ob.getString("low54w");
                }
                if ( ob.has("high")) {
                    st.high = ob.getString("high");
                }
                if ( ob.has("low")) {
                    st.low = ob.getString("low");
                }

                if ( ob.has("div")) {
                    st.div = ob.getString("div");
                }
                if ( ob.has("yield")) {
                    st.yield = ob.getString("yield");
                }
                if ( ob.has("eps")) {
                    st.eps = ob.getString("eps");
                }
                if ( ob.has("cap")) {
                    st.mktCap = ob.getString("cap");//market cap
                }
                if ( ob.has("pe")) {st.pe = ob.getString("pe");}
                if ( ob.has("beta")) {
                    st.beta = ob.getString("beta");
                }
                if ( ob.has("change")) { st.change = ob.getString("change"); }
                if ( ob.has("changePct")) {  st.changePct = ob.getString("changePct"); }
                if ( ob.has("extChange")) { st.extChange = ob.getString("extChange"); }
                if ( ob.has("extChangePct")) {  st.extChangePct = ob.getString("extChangePct"); }
                if ( ob.has("extTime")) { st.extTime = ob.getString("extTime"); }
                if ( ob.has("extPrice")) { st.extPrice = ob.getString("extPrice"); }
                if ( ob.has("avgVolume")) {st.avgVolume = ob.getString("avgVolume"); }

                    // Every object with "s" marks its Stock as streamed and stamps the current
                    // time in milliseconds.
                    st.hasUsStream = true;

                double msec = 0 + System.currentTimeMillis();

                st.lastUSUpdateTime = (msec);
                // One message is posted per line, carrying the Stock itself.
                Message msg = new Message();
                msg.obj = st;
                update.sendMessage(msg);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Exceptions while building the URI or connecting are swallowed. If the URI fails, client
     * stays null and the next start or sub tries again.
     */
    public static void startWebSocket() {
        try {
            String url = DataModel.getServerUrl();
            System.out.println("Connecting to:" + url);
            URI uri = new URI(url);
            client = new WebSocketClient(uri) {
                @Override
                public void onOpen() {
                    // Sending symbols here is what subscribes a new or reopened socket, and it
                    // relies on start or sub having set symbols and update first.
                    connected = true;
                    client.send( symbols);
                    Message msg = new Message();
                    msg.obj = new String("start");
                    update.sendMessage(msg);

                    System.out.println("Stream Start");
                }

                @Override
                public void onTextReceived(String m) {
                   parseMessage( m);

                }

                @Override
                public void onBinaryReceived(byte[] data) {

                }

                @Override
                public void onPingReceived(byte[] data) {

                }

                @Override
                public void onPongReceived(byte[] data) {

                }

                @Override
                public void onException(Exception e) {
                    // On error the client is closed and cleared, and "end" is posted, so the next
                    // start or sub reconnects from scratch.
                    connected = false;
                    if ( client != null)   client.close();
                    client = null;
                    Message msg = new Message();
                    msg.obj = new String("end");
                    update.sendMessage(msg);

                    System.out.println("Stream end");
                }

                @Override
                public void onCloseReceived() {
                    // A normal close from the server also clears client, so the next start or sub
                    // opens a new socket.
                    connected = false;
                    client = null;
                }
            };
            client.connect();
        } catch (Exception e) {

        }
    }

    static int retry = 0;
    /**
     * Holds the delayed close scheduled by pauseStream; start and resumeStream cancel it.
     */
    static Timer timer;

    public static void main(String[] args) throws Exception {
    }

    /**
     * This only cancels a pending close. If the close has already run, client is null and the next
     * start or sub reopens the socket.
     */
    public static void resumeStream() {
        if ( timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public static void stopStream() {
    }

    public static void pauseStream() {
        // closes the socket after a 5 second delay unless resumeStream cancels it
        if ( timer != null) timer.cancel();
        // A new Timer is created each time because a cancelled Timer cannot schedule again, and
        // cancelling the old one leaves at most one close pending.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (client != null) {
                        client.close();
                        client = null;

                    }
                } catch ( Exception e) {}  // ignore for now
                finally {
                    // client and connected are cleared even if close throws, so the next start or
                    // sub opens a new socket.
                    client = null;
                    connected = false;
                }
            }
        }, 5000);
    }
}
