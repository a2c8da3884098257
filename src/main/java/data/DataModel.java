/*
 * Holds the app's single shared model: watchlists, fixed lists for indexes, currencies, futures
 * and alerts, a local conf object of settings, and the server configuration sConf. init must run
 * first. It loads sConf from conf.txt and restores the model from a JSON string in shared
 * preferences, moving old db.txt content there first, or it builds a default model. Most static
 * helpers dereference db directly, so they fail before init. Whether userInfoMain is set decides
 * if list operations use portfolioServer or portfolios. save writes locally, and when logged-in
 * lists are dirty it first uploads them to the tracker service on a background thread.
 */
package data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;

import com.dorlatra.stocktracker.R;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import util.ServerRequest;
import util.Utils;
import util.json.JSONArray;
import util.json.JSONObject;

public class DataModel {

    /**
     * The single instance, set by init; static accessors such as setUserInfoMain and saveLocal
     * dereference it without a null check.
     */
    static DataModel db;
    public static Boolean noAD = false;

    public static String product;
    public static String version;
    /**
     * Context captured by init; saveLocal needs it to reach shared preferences.
     */
    static Context ctx;
    public static Boolean IS_AMAZON = false;
    public static float density = 1;
    public static String BASE_URL = "https://www.quotesapp.example/";
    public static String SERVICE_URL = "https://www.quotesapp.example";

    public static String CHART_SERVICE = "https://www.quotesapp.example";


    /**
     * Java evaluates this once at class initialization, while IS_AMAZON still holds false, so
     * setting IS_AMAZON later changes neither device nor CONFIG_URL.
     */
    public static String device = IS_AMAZON ? "amazonFire" : "";
    public static String CONFIG_URL = BASE_URL + "usage?cmd=android&v=5.0.5&device=" + device;

    public static String TRADE_URL = BASE_URL + "service";
    /**
     * Position in the sConf streamerServer array; getNextServerUrl advances it and getServerUrl
     * wraps it back to 0.
     */
    static int serverInd = 0;

    /**
     * Set by saveDirty and upload: code 1 means no response, code 500 means the server answered
     * with an error; only saveDirty resets them.
     */
    public static String errorMsg = null;
    public static int errorCode = 0;

    public static JSONObject getUserinfoMain() {
        if(db == null)
            return null;
        return db.userInfoMain;
    }
    /**
     * True only when userInfoMain has member_exp_date (compared in seconds since the epoch)
     * strictly later than now; a missing user, a missing field or an expiry equal to the current
     * second all give false.
     */
    public static boolean isMember(){
        if(db == null || db.userInfoMain == null || !db.userInfoMain.has("member_exp_date") || System.currentTimeMillis()/1000 >= db.userInfoMain.getLong("member_exp_date"))
            return false;
        return true;
    }
    /**
     * Persists through saveLocal only, so dirty server lists are not uploaded by this call.
     */
    public static void setUserInfoMain(JSONObject userInfoMain) {
        db.userInfoMain = userInfoMain;
        saveLocal();
    }

    public static JSONObject getUserinfo() {
        return db.userInfo;
    }

    public static void setUserInfo(JSONObject userInfo) {
        db.userInfo = userInfo;
        saveLocal();
    }

    public Portfolio indces = new Portfolio("Market indexes");
    public Portfolio currencies = new Portfolio("Currencies");
    public Portfolio future = new Portfolio("Futures");
    private Portfolio alerts;
    /**
     * portfolios is the logged-out set and portfolioServer the logged-in set; both are stored by
     * toJSON, and isLogin picks which one the accessors use.
     */
    List<Portfolio> portfolios = new ArrayList<Portfolio>();
    List<Portfolio> portfolioServer = new ArrayList<Portfolio>();
    /**
     * Local key-value settings: token, the stored curList index, and broker info strings keyed by
     * broker name.
     */
    public JSONObject conf = new JSONObject();
    public JSONObject serverConf = new JSONObject();
    private JSONObject userInfo ;
    private JSONObject userInfoMain;
    private JSONObject chartSetting;
    /**
     * Server-side configuration read from conf.txt in init; the getters below fall back to
     * built-in defaults when it is null or lacks a key.
     */
    static public JSONObject sConf, actInfo;
    public static JSONArray accounts = null;
    Portfolio curList;
    Portfolio preList;

    /**
     * Returns sConf newsReaderUrl when present; any exception while reading it leaves the built-in
     * default.
     */
    public static String getNewsReaderUrl() {
        String rt = "http://203.0.113.10:8000/usage?cmd=m&u=";
        try {
            if (sConf != null && sConf.has("newsReaderUrl"))
                rt = sConf.getString("newsReaderUrl");
        } catch (Exception ex) {
        }
        return rt;
    }
    public static String getChartDataUrl() {
        String rt = CHART_SERVICE;
        try {
            if (sConf != null && sConf.has("chartService"))
                rt = sConf.getString("chartService");
        } catch (Exception ex) {
        }
        return rt;
    }
    public static Boolean canUpgrade(){
        try {
            if (sConf != null && sConf.has("canUpgrade")) {
                return sConf.getBoolean("canUpgrade");
            }
        } catch (Exception e) {
        }
        return false;
    }
    public static String getServiceUrl() {
        String rt = SERVICE_URL;
        try {
            if (sConf != null && sConf.has("serviceBaseUrl"))
                rt = sConf.getString("serviceBaseUrl");
        } catch (Exception ex) {
        }
        return rt;
    }


    public static String getServerUrl() {
        String rt = "ws://ws1.quotesapp.example/ws/v1";
        try {
            if (sConf != null && sConf.has("streamerServer")) {
                JSONArray arr = sConf.getJSONArray("streamerServer");
                // An empty array keeps the default rather than indexing into nothing.
                if(arr.length() == 0)  return rt;
                if (serverInd >= arr.length()) serverInd = 0;
                rt = arr.getString(serverInd);
                rt = rt.replace("http://", "ws://");
            }
        } catch (Exception ex) {
        }
        // Members get the fixed member address whatever streamerServer holds.
        return isMember() ? "ws://vip.quotesapp.example/ws/v1" : rt;
    }

    /**
     * Advancing before reading lets the wrap in getServerUrl cycle through the servers on repeated
     * failures.
     */
    public static String getNextServerUrl() {
        serverInd++;
        return getServerUrl();
    }

    /**
     * Goes through save, so dirty server lists are uploaded as well.
     */
    public static void setServerConf(JSONObject serverConf) {
        db.serverConf = serverConf;
        save();
    }

    /**
     * Builds the fixed lists: indexes and futures cannot be edited, traded or clicked, while
     * currencies cannot be edited but stay tradable and clickable and are filled with the currency
     * pairs below.
     */
    public DataModel() {
        alerts = new Portfolio("Alerts", true);
        indces.editable = false;
        future.editable = false;
        currencies.editable = false;

        indces.notTradable = true;
        future.notTradable = true;
        indces.notClickable = true;
        future.notClickable = true;
        String[] inits = new String[]{"AUDCAD=X", "AUDCHF=X", "AUDJPY=X", "AUDNZD=X", "AUDUSD=X", "CADCHF=X", "CADJPY=X", "CHFJPY=X", "EURAUD=X", "EURCAD=X", "EURCHF=X", "EURGBP=X", "EURJPY=X",
                "EURNOK=X", "EURNZD=X", "EURSEK=X", "EURUSD=X", "GBPAUD=X", "GBPCAD=X", "GBPCHF=X", "GBPJPY=X", "GBPNZD=X", "GBPUSD=X",
                "NZDCAD=X", "NZDCHF=X", "NZDJPY=X", "NZDUSD=X", "USDCAD=X", "USDCHF=X",
                "USDCZK=X", "USDDKK=X", "USDJPY=X", "USDMXN=X", "USDNOK=X", "USDSEK=X",
                "XAGUSD=X", "XAUUSD=X"};
        for (String st : inits) currencies.addStock(st);
    }

    /**
     * Restores the output of toJSON. indces and portfolios are required, because getJSONObject and
     * getJSONArray are called without a has check; init catches the failure and falls back to a
     * default model. Currencies, futures and alerts are not read here and come from this().
     */
    public DataModel(JSONObject src) {
        this();

        indces = new Portfolio(src.getJSONObject("indces"));
        indces.notClickable = indces.notTradable = true;
        JSONArray arr = src.getJSONArray("portfolios");
        for (Object o : arr.getArray()) {
            portfolios.add(new Portfolio((JSONObject) o));
        }
        if (src.has("portfolioServer")) {
            arr = src.getJSONArray("portfolioServer");
            for (Object o : arr.getArray()) {
                portfolioServer.add(new Portfolio((JSONObject) o));
            }
        }
        if (src.has("conf")) conf = src.getJSONObject("conf");
        if(src.has("serverConf")) serverConf =  src.getJSONObject("serverConf");
        if(src.has("userInfo")) userInfo =  src.getJSONObject("userInfo");
        if(src.has("userInfoMain")) userInfoMain =  src.getJSONObject("userInfoMain");
        if(src.has("chartSetting")) chartSetting =  src.getJSONObject("chartSetting");

        future.editable = false;
    }

    public int getUpColor() {
        return Color.parseColor("#8ef92f");
    }

    public int getDownColor() {
        return Color.parseColor("#b80808");
    }

    /**
     * Inverse of the JSON constructor. Server lists are written with toServerJSON, so they are
     * read back from that form; userInfo, userInfoMain and chartSetting are omitted while null.
     */
    public JSONObject toJSON() {
        JSONObject jso = new JSONObject();
        jso.put("indces", indces.toJSONO());
        JSONArray arr = new JSONArray();
        for (Portfolio p : portfolios) arr.put(p.toJSONO());
        jso.put("portfolios", arr);
        JSONArray server = new JSONArray();
        for(Portfolio p : portfolioServer){
            server.put(p.toServerJSON());
        }
        jso.put("portfolioServer", server);

        jso.put("conf", conf);

        jso.put("serverConf", serverConf);
        if(userInfo != null) jso.put("userInfo", userInfo);
        if(userInfoMain != null) jso.put("userInfoMain", userInfoMain);
        if(chartSetting != null) jso.put("chartSetting", chartSetting);

        return jso;
    }


    /**
     * Adds to the active set for the current login state; save then uploads it if it is a dirty
     * server list.
     */
    public void addPortfolio(Portfolio p) {
        if(isLogin())
            portfolioServer.add(p);
        else
            portfolios.add(p);
        save();
    }

    /**
     * Conf changes are written through saveLocal only, with no upload.
     */
    public void setAttr(String attr, String val) {
        conf.put(attr, val);
        saveLocal();
    }

    public void removeAttr(String attr) {
        conf.remove(attr);
        saveLocal();
    }

    public String getAttr(String attr) {
        if (conf.has(attr)) return conf.getString(attr);
        return null;
    }
    public void setPreference(String attr, Object val) {
        conf.put(attr, val);
        saveLocal();
    }
    public Object getPreference(String attr) {
        if (conf.has(attr)) return conf.getString(attr);
        return null;
    }

    /**
     * Only when logged in: posts a deleteList request carrying every user-info field plus the
     * list. The in-memory lists are not changed here; setPortfolioListAftEdit replaces them.
     */
    public void removePortfolio(Portfolio p) {
        if(isLogin()){
            ServerRequest r = new ServerRequest();
            JSONObject body = new JSONObject();
            JSONObject uo = DataModel.getUserinfoMain();
            // isLogin guarantees uo is non-null here; all its fields are copied so the server can
            // identify the user.
            Iterator it = uo.keys();
            while(it.hasNext()){
                String k = (String)it.next();
                body.put(k, uo.get(k));
            }
            body.put("list", p.toServerJSON());
            r.setJso(body);
                r.setUrl(getServiceUrl()+"/tracker?cmd=deleteList");
                r.post();
        }
    }

    static void setContext(Context ctx) {
        DataModel.ctx = ctx;
    }

    /**
     * For each broker whose name has a conf entry, parses the stored string as JSON and returns
     * name plus that object as info; brokers without an entry are skipped.
     */
    @Deprecated
    public static JSONArray getLinkedBrokerList(){
        JSONArray bs = DataModel.getBrokerList();
        JSONArray rs = new JSONArray();
        for(int i = 0; i < bs.length(); i++){
            JSONObject b = bs.getJSONObject(i);
            String bkName = b.getString("name");
            String val = DataModel.getDataModel().getAttr(bkName);
            if(val == null) continue;
            JSONObject po = new JSONObject();
            po.put("name", b.getString("name"));
            po.put("info", new JSONObject(val));
            rs.put(po);
        }
        return rs;
    }

    public void setBroker(String name, JSONObject info){
        this.setAttr(name, info.toString());
    }

    /**
     * Uses the brokerList from sConf when available; otherwise it builds a fallback array of
     * name/lbl objects.
     */
    static public JSONArray getBrokerList(){
        try {
            if (sConf != null && sConf.has("brokerList"))
                return sConf.getJSONArray("brokerList");
        }catch(Exception exx){}
        JSONArray list = new JSONArray();
        JSONObject dummy = new JSONObject();
        dummy.put("name", "Dummy");
        dummy.put("lbl", "Dummy");

        JSONObject fidelity = new JSONObject();
        fidelity.put("name", "Fidelity");
        fidelity.put("lbl", "Fidelity");
        list.put(fidelity);

        JSONObject ib = new JSONObject();
        ib.put("name", "IB");
        ib.put("lbl", "Interactive Brokers");

        JSONObject etrade = new JSONObject();
        etrade.put("name", "Etrade");
        etrade.put("lbl", "Etrade");
        list.put(etrade);

        JSONObject td = new JSONObject();
        td.put("name", "TD");
        td.put("lbl", "TD Ameritrade");
        list.put(td);

        JSONObject scottrade = new JSONObject();
        scottrade.put("name", "Scottrade");
        scottrade.put("lbl", "Scottrade");
        list.put(scottrade);

        JSONObject schwab = new JSONObject();
        schwab.put("name", "Schwab");
        schwab.put("lbl", "Schwab");
        list.put(schwab);

        JSONObject ts = new JSONObject();
        ts.put("name", "TradeStation");
        ts.put("lbl", "TradeStation");
        list.put(ts);

        JSONObject tm = new JSONObject();
        tm.put("name", "TradeMonster");
        tm.put("lbl", "TradeMonster");
        list.put(tm);

        JSONObject rh = new JSONObject();
        rh.put("name", "Robinhood");
        rh.put("lbl", "Robinhood");
        list.put(rh);

        return list;
    }

    /**
     * Returns the stored info objects themselves, adding name when absent. Non-object entries and
     * values that fail to parse are skipped silently.
     */
    public static List<JSONObject>  getLinkedBrokers(){
        List<JSONObject> rt = new ArrayList<JSONObject>();
        String val =  null;
        for(Object o : getBrokerList().getList()){
            if(o == null || !(o instanceof JSONObject)) continue;
            try {
                String name = ((JSONObject) o).getString("name");
                val = DataModel.getDataModel().getAttr(name);

                if (val != null) {
                    JSONObject po = new JSONObject(val);
                    if(!po.has("name"))
                        po.put("name", name);
                    rt.add(po);
                }
            }catch(Exception ex){}
        }
        return rt;
    }
    /**
     * Deletes the conf entry of every broker in getBrokerList, then saves.
     */
    public void removeAllBrokers(){
        JSONArray list = getBrokerList();
        for (int i = 0; i < list.length(); i++) {
            conf.remove(list.getJSONObject(i).getString("name"));
        }
        save();
    }

    /**
     * Only logged-in server lists count; local lists never trigger an upload through save.
     */
    public static boolean isDirty(){
        if(DataModel.getDataModel().isLogin()){
            for(Portfolio p : DataModel.getDataModel().portfolioServer){
                if(p.isDirty()) return true;
            }
        }
        return false;
    }
    /**
     * Synchronized on the class so saves run one at a time. It iterates a copy of portfolioServer,
     * so the list can change meanwhile without breaking the loop. A null response stops at once
     * and leaves the remaining lists dirty; a server error appends a message and continues; a wid
     * reply stores the id and clears dirty. A reply with neither key leaves the list dirty.
     */
    public synchronized static void saveDirty() {
        errorMsg = null;
        errorCode = 0;
        for (Portfolio p : new ArrayList<Portfolio>(getDataModel().portfolioServer)) {
            if (p.isDirty()) {
                JSONObject body = new JSONObject();
                JSONObject uo = DataModel.getUserinfoMain();
                Iterator it = uo.keys();
                while(it.hasNext()){
                    String k = (String)it.next();
                    body.put(k, uo.get(k));
                }
                body.put("list", p.toServerJSON());

                String res = UrlReader.tradeRest(getServiceUrl() + "/tracker?cmd=newlist", body);
                if(res == null){
                    errorMsg =  "Network Error";
                    errorCode = 1;
                    return;
                }else {
                    JSONObject result = new JSONObject(res);
                    if (result.has("error"))
                    {
                        errorCode = 500;
                        // Messages accumulate: two failing lists A and B give "Error on saving
                        // 'A':x.Error on saving 'B':y.".
                        errorMsg = (errorMsg == null ? "" : errorMsg) + "Error on saving '" + p.name + "':" +
                                result.getString("error") + ".";
                    } else if (result.has("wid")) {
                        p.wid = result.getInt("wid");
                        p.setDirty(false);
                    }
                }

            }
        }

    }

    /**
     * Serializes the whole model under the key output, which init reads back; commit writes
     * synchronously on the calling thread.
     */
    public static void saveLocal() {

        String output = db.toJSON().toString();
        SharedPreferences keyPrefs = ctx.getSharedPreferences(ctx.getResources().getString(R.string.user_prefs_file),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = keyPrefs.edit();
        editor.putString("output", output);
        editor.commit();

    }

    /**
     * Pushes the logged-out lists to the server. Any list with more than 50 stocks is sent as the
     * parts returned by split. It does not clear errorMsg first, so an earlier message is kept as
     * a prefix, and it marks nothing as saved.
     */
    public static void upload(){
        List<Portfolio> pl = new ArrayList<Portfolio>();
        for(Portfolio p : getDataModel().portfolios){
            if(p.getStocks().size() > 50){
                pl.addAll(p.split());
            }else{
                pl.add(p);
            }
        }
        for(Portfolio p : pl){

                JSONObject body = new JSONObject();
                // Requires a logged-in user; with userInfoMain null the keys call below throws.
                JSONObject uo = DataModel.getUserinfoMain();
                Iterator it = uo.keys();
                while(it.hasNext()){
                    String k = (String)it.next();
                    body.put(k, uo.get(k));
                }
                body.put("list", p.toServerJSON());
                String res = UrlReader.tradeRest(getServiceUrl() + "/tracker?cmd=newlist", body);
                if(res == null){
                    errorMsg =  "Save watchlist failed: network Error";
                    errorCode = 1;
                    return;
                }else {
                    JSONObject result = new JSONObject(res);
                    if (result.has("error")) {
                        errorCode = 500;
                        errorMsg = (errorMsg == null ? "" : errorMsg) + "Error on saving '" + p.name + "':" +
                                result.getString("error") + ".";
                    }
                }
        }
    }

    /**
     * With dirty server lists, a new thread uploads them and then saves locally only if no error
     * was recorded, showing the message instead. Otherwise saveLocal runs at once on the caller's
     * thread.
     */
    public static void save() {

        if(isDirty()) {
            new Thread() {

                @Override
                public void run() {
                    // One save at a time, so the error read here is the one its own upload set.
                    synchronized (DataModel.class) {
                        DataModel.saveDirty();
                        if (errorMsg != null) {
                            Utils.showMsg(errorMsg, Style.ALERT);
                        } else {
                            saveLocal();
                        }
                    }
                }
            }.start();
        }else
            saveLocal();
    }

    /**
     * Does nothing once db exists. Package info is optional: a failure just leaves product and
     * version unset.
     */
    public static void init(Context context) {
        if (db != null) return;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            product = context.getPackageName();
            version = pInfo.versionName;
        } catch (Exception ex) {
        }
        ctx = context;

        // sConf is static, so a value already loaded is kept.
        if (DataModel.sConf == null) {
            String sconf = FileUtil.getFileValue("conf.txt", ctx);
            if (sconf != null)
                DataModel.sConf = new JSONObject(sconf);
        }

        SharedPreferences prefs = ctx.getSharedPreferences( ctx.getResources().getString(R.string.user_prefs_file),
                Context.MODE_PRIVATE);
        String output = prefs.getString("output", null);
        if (output == null) {
            // migrate the old file-based storage into preferences
            output = FileUtil.getFileValue("db.txt", ctx);
            // An empty legacy file is neither copied nor deleted.
            if(output != null && output.length() > 0){
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("output", output);
                editor.commit();
                FileUtil.deleteFile("db.txt", ctx);
            }
        }

        boolean allOk = false;
        if (output != null) {
            try {
                // Any parse or missing-key failure falls through to the default model below.
                db = new DataModel(new JSONObject(output));
                allOk = true;
            } catch (Exception ex) {
                ex.printStackTrace();
                allOk = false;
            }
        }
        // db was just replaced and its userInfoMain is null, so isLogin is false and addPortfolio
        // puts "My Stocks" into the local set and saves it.
        if (!allOk) {
            db = new DataModel();
            Stock st = Stock.getStock("^DJI");
            st.name = "Dow Jones";
            Portfolio p = new Portfolio("My Stocks");
            p.addStock("GOOG").addStock("AAPL").addStock("IBM").addStock("FB");
            db.addPortfolio(p);
            save();
        }

        // Rebuilt on every start, overwriting the index list the JSON constructor restored.
        db.indces = new Portfolio("Market Indexes");
        db.indces.editable = false;
        db.indces.notClickable = db.indces.notTradable = true;
        db.indces.addStock("-Us Stocks")
                .addStock("^DJI").addStock("^IXIC").addStock("^DJI").addStock("^GSPC").addStock("^RUT")
                .addStock("-Europe Stocks")
                .addStock("^FTSE").addStock("^GDAXI").addStock("^FCHI")
                .addStock("-Asia Pacific Stocks")
                .addStock("^N225").addStock("000001.SS").addStock("^TWII").addStock("^AORD");
    }

    // 1 = after-hours, -1 = pre-market, 0 = otherwise (New York time)
    public static int getUSMktOpenType() {
        Calendar USTime = Calendar.getInstance();
        USTime.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        int hour = USTime.get(Calendar.HOUR_OF_DAY);
        int minute = USTime.get(Calendar.MINUTE);
        int weekday = USTime.get(Calendar.DAY_OF_WEEK);
        // Weekdays only (DAY_OF_WEEK 1 is Sunday, 7 is Saturday). 16:00–19:59 gives 1, 07:00–09:29
        // gives -1, and regular hours and 20:00–06:59 give 0. Example: 9:15 gives -1, 9:30 gives
        // 0, 20:05 gives 0.
        if (weekday != 1 && weekday != 7) {
            if (hour >= 20) return 0;
            if (hour < 7)
                return 0;
            if (hour >= 16)
                return 1;
            else if (hour < 9)
                return -1;
            else if (hour == 9 && minute < 30)
                return -1;
        }
        return 0;
    }

    /**
     * Renaming to the current name succeeds; a name held by another list in the active set fails.
     * Nothing is saved here.
     */
    public static boolean renameCurrentPortfolio(String name) {
        if (db.curList.name.equals(name))
            return true;
        if (db.getPortfolioByName(name) != null)
            return false;
        db.curList.name = name;
        return true;
    }

    /**
     * Initializes lazily, unlike the no-argument overload, which can return null.
     */
    public static DataModel getDataModel(Context ctx) {
        if (db == null) init(ctx);
        return db;
    }

    public static DataModel getDataModel() {
        return db;
    }

    /**
     * Sets curList to the first list of the active set, or to indces when that set is empty.
     */
    public Portfolio getFirstList() {
        List<Portfolio> list;
        if (isLogin())
            list = portfolioServer;
        else
            list = portfolios;
        if (list.size() <= 0) curList = indces;
        else {
            curList = list.get(0);
        }
        return curList;
    }

    /**
     * Reads the stored index from conf; a missing or non-numeric value gives 0 and a negative one
     * is clamped to 0. Example: a stored "5" with 3 lists falls back to indces.
     */
    public Portfolio getCurListById() {
        List<Portfolio> list;
        if (isLogin())
            list = portfolioServer;
        else
            list = portfolios;
        int curIndex = 0;
        try{
            curIndex = Integer.parseInt(getAttr("curList"));
        }catch(Exception ex){}
        if(curIndex < 0)
            curIndex = 0;
        if (curIndex >= list.size()) curList = indces;
        else {
            curList = list.get(curIndex);
        }
        return curList;
    }
    /**
     * Being logged in just means userInfoMain is non-null; this switches every list accessor
     * between portfolioServer and portfolios.
     */
    public boolean isLogin(){
        return DataModel.getUserinfoMain() != null;
    }
    /**
     * Computed only while curList is null: the first list of the active set, or indces when it is
     * empty.
     */
    public Portfolio getCurList() {
        if (curList == null) {
            List<Portfolio> list;
            if (isLogin())
                list = portfolioServer;
            else
                list = portfolios;
            int curIndex = 0;
            try{
                curIndex = Integer.parseInt(getAttr("curList"));
            }catch(Exception ex){}
            if (list.size() <= 0) curList = indces;
            else {
                curList = list.get(0);
            }
        }
        return curList;
    }

    /**
     * Returns the first list in the active set with a matching wid, or null.
     */
    public Portfolio getPortfolioByWid(int wid) {
        List<Portfolio> list;
        if (isLogin())
            list = portfolioServer;
        else
            list = portfolios;
        for (Portfolio p : list) {
            if (p.wid.intValue() == wid)
                return p;
        }
        return null;
    }

    public Portfolio getPortfolioByName(String name) {
        List<Portfolio> list;
        if (isLogin())
            list = portfolioServer;
        else
            list = portfolios;
        for (Portfolio p : list)
            if (p.name.equals(name)) return p;
        return null;
    }

    /**
     * The index is stored in conf only when cur belongs to the active set, so switching to alerts
     * or currencies is not persisted.
     */
    public void setCurList(Portfolio cur) {
        List<Portfolio> list;
        if (isLogin())
            list = portfolioServer;
        else
            list = portfolios;
        this.curList = cur;
        int index = list.indexOf(cur);
        if (index >= 0) {
            setAttr("curList", "" + index);
        }
    }

    /**
     * Paired with resetCurList: remember the list before switching to alerts or currencies, then
     * restore it.
     */
    public void setPreList() {
        preList = curList;
    }

    public void resetCurList() {
        curList = preList;
    }

    public void setAlerts() {
        curList = alerts;
    }

    public void setCurrencies() {
        curList = currencies;
    }

    /**
     * index must be within the active set; list.get throws otherwise.
     */
    public void setCurList(int index) {
        List<Portfolio> list;
        if(isLogin())
            list = portfolioServer;
        else
            list = portfolios;
        setCurList(list.get(index));
    }

    public Portfolio getAlerts() {
        return alerts;
    }

    public void setToken(String token) {
        if (token == null)
            conf.remove("token");
        else
            conf.put("token", token);
        save();
    }
    /**
     * Returns the stored token. When IS_AMAZON is set and there is none, it generates one from the
     * current milliseconds plus a random value below 1e6, rounded, then stores and saves it.
     * Example: 5,000,000 ms plus 250,000.4 gives "5250000". Otherwise it returns null.
     */
    public String getToken() {
        if (conf.has("token")){
            return conf.getString("token");
        }
        if(IS_AMAZON){
            double randomNumber = (Math.random()*1E06);
            double tm = System.currentTimeMillis();
            String t = "" + Math.round(randomNumber + tm);
            conf.put("token", t);
            DataModel.save();
            return t;
        }
        return null;
    }

    public void setListName(String name) {
        setCurList(getPortfolioByName(name));
    }
    /**
     * Replaces the active set without saving.
     */
    public void setPortfolios(List<Portfolio> pl){
        if(isLogin())
            portfolioServer = pl;
        else
            portfolios = pl;
    }
    /**
     * When logged in, each server list missing from pl gets a delete request before pl replaces
     * the set; contains depends on Portfolio equality. save then uploads any dirty lists.
     */
    public void setPortfolioListAftEdit(List<Portfolio> pl) {
        if(isLogin()) {
            for (Portfolio p : portfolioServer) {
                if (!pl.contains(p))
                    this.removePortfolio(p);
            }
            portfolioServer = pl;
        }else
            portfolios = pl;
        save();
    }

    /**
     * These three helpers return null, false or 0 when sConf is missing or lacks the label.
     */
    public String getStringConfig(String label) {
        if (DataModel.sConf != null && DataModel.sConf.has(label))
            return DataModel.sConf.getString(label);
        return null;
    }

    public Boolean getBooleanConfig(String label) {
        if (DataModel.sConf != null && DataModel.sConf.has(label))
            return DataModel.sConf.getBoolean(label);
        return false;
    }

    public int getIntConfig(String label) {
        if (DataModel.sConf != null && DataModel.sConf.has(label))
            return DataModel.sConf.getInt(label);
        return 0;
    }
    public List<Portfolio> getAllPorfolios(){
        return isLogin() ? portfolioServer : portfolios;
    }
    public ArrayList<String> getPorfoliosList() {
        List<Portfolio> list;
        if (isLogin())
            list = portfolioServer;
        else
            list = portfolios;
        ArrayList<String> str = new ArrayList<String>();
        for (Portfolio p : list) {
            str.add(p.name);
        }
        return str;
    }
    /**
     * Labels each list with its stock count, for example "Tech (12)".
     */
    public ArrayList<String> getPorfoliosListWithNumber() {
        List<Portfolio> list;
        if (isLogin())
            list = portfolioServer;
        else
            list = portfolios;

        ArrayList<String> str = new ArrayList<String>();
        for (Portfolio p : list) {
            str.add(p.name + " (" + p.stocks.size() + ")");
        }
        return str;
    }

    /**
     * name must match a list in the active set.
     */
    public ArrayList<String> getStockForList(String name) {
        Portfolio fp = getPortfolioByName(name);
        List<Stock> sl = fp.stocks;
        ArrayList<String> str = new ArrayList<String>();
        for (Stock s : sl) {
            str.add(s.symbol);
        }
        return str;
    }

    public static String getBrokerTradeUrl(){
        return "https://qa.tradingticket.com/ems/universalTradingTicket/";
    }

    public String getAdvChartUrl(){
        return "http://chart.chartdesk.example/";
    }
    public String getAlertUrl(){
        return "http://www.chartdesk.example/alert";
    }
    public String getBaseUrl(){
        return "http://www.chartdesk.example";
    }
    public String getChartUrl(){
        return "http://chart.chartdesk.example/chart";
    }
    public String getHTMLChartUrl(){
        return "http://quotesapp.example/appc2.html";
    }

    /**
     * Creates empty overlays and indicators arrays on first use; they are persisted by the next
     * save, since toJSON includes chartSetting once it is non-null.
     */
    public JSONObject getChartSetting(){
        if(chartSetting == null){
            chartSetting = new JSONObject();
            JSONArray ol = new JSONArray();
            chartSetting.put("overlays", ol);
            JSONArray il = new JSONArray();
            chartSetting.put("indicators", il);
        }
        return chartSetting;

    }
}
