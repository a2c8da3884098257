/*
 * Keeps one security's quote, holding, alerts and chart analysis as public fields, and shares
 * instances through a static registry keyed by symbol. The symbol constructor registers each new
 * instance. The JSON constructor and toJSON copy fields by reflection, matching JSON keys to field
 * names and skipping the registry, the text editors, news and alerts. The value methods fetch the
 * registered quote for this symbol, parse its string fields, and combine them with this instance's
 * quantity and average price, falling back to 0.0 when anything fails. calculateTechnical reads a
 * Dataset that must already be stored in datasets under a period key, and it fills a
 * TechnicalStats stored under the same key in techIndicators.
 */
package data;

import android.annotation.SuppressLint;
import android.text.TextWatcher;
import android.view.View;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.chartsy.main.data.Dataset;
import org.chartsy.main.data.DatasetUtilities;

import util.Utils;
import util.json.JSONObject;

/**
 * Get stock quotes, holding and any related data
 *
 */
public class Stock
{
    /**
     * The symbol constructor keys entries by the text after the first colon, so "X:ABC" registers
     * as "ABC", while getStock looks up and inserts by the symbol exactly as given.
     */
    public static Map<String, Stock> stocks = new HashMap<String, Stock>();

    public String symbol;

    public String orderNumber = null;

    public boolean isOption;

    public JSONObject optiondata;

    /**
     * Signed share count: Trade.calculatePL treats a negative value as a short position.
     */
    public Double quantity = 0.0;

    public Double avgPrice = 0.0;

    public Double preClose = 0.0;

    public String open = "";

    public String close = "";

    public String high = "";

    public String low = "";

    /**
     * Quote values are kept as text and parsed only when used, so an unparseable value makes the
     * value methods return 0.0 rather than throw.
     */
    public String last = "";

    public String mktCap = "";

    public String pe = "";

    public String eps = "";

    public String high52wk = "";

    public String low52wk = "";

    public long tradeId;

    public String name = "";

    public String lastTime = "";

    public String change = "";

    public String changePct = "";

    public String volume = "";

    public String avgVolume = "";

    public String target1y = "";

    public String askPrice = "";

    public String bidPrice = "";

    public String askSize = "";

    public String bidSize = "";

    public String tradeAction = null;

    public String beta = "-";

    public String div = "";

    public String yield = "";

    public List<NewsItem> news = new ArrayList<NewsItem>();

    public List<Discuss> discusses = new ArrayList<Discuss>();

    public JSONObject alert = null;

    public JSONObject earning;

    public JSONObject snapshot;

    public long earningUpdateTime;

    public long newsUpdateTime;

    public TextWatcher quantityBox, priceBox;

    public View view;

    public double priceDiff;
    public double askDiff;
    public double bidDiff;
    public int priceDiffInd;
    public int askDiffInd;
    public int bidDiffInd;
    public boolean hasUsStream;
    public Double lastUSUpdateTime;

    /**
     * Keyed by period string; techIndicators uses the same keys for the results calculateTechnical
     * derives from each dataset.
     */
    public Map<String, Dataset> datasets=new HashMap<String, Dataset>();
    public Map<String, TechnicalStats> techIndicators=new HashMap<String, TechnicalStats>();

    public JSONObject getOptionData() {
        return optiondata;
    }

    public Stock()
    {
    }

    public Stock(String symbol)
    {
        this.symbol = symbol;

        // Only the registry key drops the prefix; symbol keeps the full text, and a colon at index
        // 0 leaves the key unchanged.
        int i=symbol.indexOf(":");
        String key=symbol;

        if(i>0) {
            key=symbol.substring(i+1);
        }
        // The new entry keeps the snapshot that the one it replaces had cached, as screens read it
        // through the registry.
        Stock replaced=stocks.get(key);
        if(replaced!=null) snapshot=replaced.snapshot;
        stocks.put(key, this);

        // Only colon-free symbols longer than 15 characters are tried as option symbols; if
        // decodeOptionSymbol returns null, the stock stays a plain one.
        if(symbol.length()>15 && symbol.indexOf(":")<0){
            JSONObject data=Utils.decodeOptionSymbol(symbol);
            if(data!=null){
                optiondata=data;
                isOption=true;
            }
        }
    }

    public Stock(JSONObject json)
    {
        Field[] fields=this.getClass().getDeclaredFields();

        // The "price" key holds the average cost, the same key toServerJSON and toJSON2 write; a
        // value getDouble cannot read resets it to 0.0.
        if(json.has("price")) {
            try{
                this.avgPrice=json.getDouble("price");
            }catch (Exception _e){
                this.avgPrice=0.0;
            }
        }

        // Each field named by a JSON key is set from that key's string value, parsed according to
        // the field type. Fields of other types, such as longs, lists, JSON objects and views, are
        // left untouched, and a parse failure is printed before the loop moves to the next field.
        for(final Field f: fields) {

            if("stocks".equals(f.getName()))
                continue;

            if("news".equals(f.getName()))
                continue;

            if("quantityBox".equals(f.getName()))
                continue;

            if("priceBox".equals(f.getName()))
                continue;

            if("alert".equals(f.getName()))
                continue;

            if("alerts".equals(f.getName()))
                continue;

            try
            {
                if(json.has(f.getName())){
                    String val=json.getString(f.getName());
                    if(f.getType()==Double.class || f.getType()==double.class){
                        f.set(this, Double.parseDouble(val));
                        continue;
                    }

                    if(f.getType()==boolean.class){
                        f.setBoolean(this, Boolean.parseBoolean(val));
                        continue;
                    }

                    if(f.getType()==int.class){
                        f.setInt(this, Integer.parseInt(val));
                        continue;
                    }

                    if(f.getType()==String.class) {
                        f.set(this, val);
                        continue;
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public Stock clone() {
        // Building the copy through the symbol constructor also puts it into the stocks registry,
        // replacing the entry for this symbol and keeping its snapshot. Only the holding and quote
        // fields listed below are copied.
        Stock stock=new Stock(symbol);
        stock.quantity=quantity;
        stock.avgPrice=avgPrice;
        stock.name=name;
        stock.last=last;
        stock.lastTime=lastTime;
        stock.change=change;
        stock.changePct=changePct;
        return stock;
    }

    /**
     * Drops everything up to the first colon when the colon is past index 0, so "X:ABC" gives
     * "ABC"; getDisplayName below does the same.
     */
    public String getSymbol()
    {
        int i=symbol.indexOf(":");

        if(i>0){
            return symbol.substring(i+1);
        }
        return symbol;
    }

    public String getDisplayName()
    {
        int i=symbol.indexOf(":");

        if(i>0){
            return symbol.substring(i+1);
        }
        return symbol;
    }

    /**
     * Both quotes need more than one character; a null price throws inside the try and counts as
     * no quote.
     */
    public boolean hasAskBid() {
        try{
            if(askPrice.length()>1 && bidPrice.length()>1) return true;
        }catch(Exception e){}
        return false;
    }

    /**
     * Creating a new instance already registers it under the prefix-stripped key, and this line
     * also registers it under the symbol as given.
     */
    public static Stock getStock(String symbol)
    {
        Stock stock= stocks.get(symbol);

        if(stock==null){
            stock=new Stock(symbol);
            stocks.put(symbol, stock);
        }
        return stock;
    }

    /**
     * With json false only the symbol string is returned; otherwise an object with symbol,
     * quantity and price, where price is the average cost. If put throws for a number, a string
     * zero is stored instead.
     */
    public Object toServerJSON(boolean json){

        if(!json) return symbol;

        JSONObject j=new JSONObject();
        j.put("symbol", symbol);

        try{
            j.put("quantity", quantity);

        }catch(Exception e){
            j.put("quantity","0");
        }

        try{
            j.put("price", avgPrice);

        }catch(Exception _e){
            j.put("price", "0.0");
        }

        return j;
    }

    @SuppressWarnings("unchecked")
    public JSONObject toJSON2() {

        JSONObject json = new JSONObject();

        json.put("symbol", symbol);
        json.put("name", name);
        json.put("quantity", quantity);
        json.put("price", avgPrice);

        return json;
    }

    /**
     * Writes each declared field that is not skipped as its toString() text. A null field throws
     * and is left out, and the JSON constructor can read the result back field by field.
     */
    public JSONObject toJSON(){

        JSONObject json = new JSONObject();
        Field[] fields=this.getClass().getDeclaredFields();

        for(final Field f: fields) {

            if("stocks".equals(f.getName()))
                continue;

            if("quantityBox".equals(f.getName()))
                continue;

            if("priceBox".equals(f.getName()))
                continue;

            if("news".equals(f.getName()))
                continue;

            if("alert".equals(f.getName()))
                continue;

            if("alerts".equals(f.getName()))
                continue;

            try{
                Object val=f.get(this);
                json.put(f.getName(), val.toString());
            }catch(Exception _e){}
        }
        return json;
    }

    /**
     * The price comes from the registered instance for this symbol, which may be another object
     * than this one, while the quantity is this object's own. For example, last "12.5" and
     * quantity 10 give 125.0.
     */
    public Double getMktValue()
    {
        Double mktv;
        try
        {
            Stock stock=getStock(symbol);

            // A '=' past the first character marks forex, which is valued by its unrealised P/L
            // instead.
            if(this.symbol.indexOf('=')>0){
                return getUPL();
            }
            mktv= Double.parseDouble(stock.last);

            return mktv*this.quantity;

        } catch(Exception e){}

        return 0.0;
    }

    /**
     * Same lookup as getMktValue but using the close price and no forex case.
     */
    public Double getCloseValue()
    {
        Double mktv;
        try
        {
            Stock stock=getStock(symbol);
            mktv= Double.parseDouble(stock.close);

            return mktv*this.quantity;

        } catch(Exception e){}

        return 0.0;
    }

    public Double getCost()
    {
        try
        {
            // The catch covers unboxing a null quantity or price.
            return avgPrice*quantity;

        } catch(Exception e){}

        return 0.0;
    }

    /**
     * Unrealised P/L is (last - average) times quantity, so last 12, average 10 and quantity 5
     * give 10.
     */
    public Double getUPL(){

        Double upl;
        try
        {
            Stock stock=getStock(symbol);
            double mktv= Double.parseDouble(stock.last);

            Double qty=quantity;

            // An average below 0.0001 means no cost basis and returns 0.0, which also keeps the
            // forex branch from dividing by zero.
            if(avgPrice<.0001) return 0.0;

            //forex
            if(this.symbol.indexOf("=")>0){
                // Scales the relative move by 100,000 per unit of quantity: quantity 1, average
                // 1.2000 and last 1.2120 give about 100000 × 0.01 = 1000.
                Double pl=100000.0*qty*((mktv-avgPrice)/avgPrice);
                return pl;
            }

            upl=(mktv-avgPrice)*qty;

            return upl;

        } catch(Exception e){}

        return 0.0;
    }

    /**
     * Day P/L is the registered change times quantity, so change "0.5" and quantity 20 give 10.
     */
    public Double getDaysUPL(){

        Double upl;
        try
        {
            Stock stock=getStock(symbol);
            double dayChange= Double.parseDouble(stock.change);

            Double qty=quantity;

            if(avgPrice<.0001) return 0.0;

            //forex
            if(this.symbol.indexOf("=")>0){
                // The percent sign is stripped before parsing, so "0.25%" with quantity 2 gives
                // 100000 × 2 × 0.25 / 100 = 500.
                double pct=Double.parseDouble(stock.changePct.replaceAll("%", ""));
                Double pl=100000.0*qty*pct/100;
                return pl;
            }

            upl=dayChange*qty;

            return upl;

        } catch(Exception e){}

        return 0.0;
    }

    public double getChangeValue(){
        try
        {
            Double change=Double.parseDouble(this.change);
            return change;
        }catch(Exception _e){}
        return 0;
    }

    /**
     * lastTime holds epoch seconds, which are turned into milliseconds and shown as 12-hour time
     * in the default zone; non-numeric text is returned unchanged.
     */
    @SuppressLint("SimpleDateFormat")
    public String getTime()
    {

        try{
            Long time=Long.parseLong(lastTime);
            Date date = new Date(time*1000);

            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");

            return sdf.format(date);

        }catch(Exception _e){
            return lastTime;
        }
    }

    /**
     * Same formatting for extTime, but a non-numeric value, such as the initial "-", gives an
     * empty string.
     */
    @SuppressLint("SimpleDateFormat")
    public String getExtTime()
    {

        try{
            Long time=Long.parseLong(extTime);
            Date date = new Date(time*1000);

            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");

            return sdf.format(date);

        }catch(Exception _e){
            return "";
        }
    }

    /**
     * For example, quantity 100 and average 9.5 give "100 @ 9.50"; the default locale picks the
     * decimal separator, which holds for the string getters below too.
     */
    @SuppressLint("DefaultLocale")
    public String getHolding()
    {
        return String.format("%.0f @ %.2f", quantity, avgPrice);
    }

    @SuppressLint("DefaultLocale")
    public String getUPLStr()
    {
        return String.format("%.2f", getUPL());
    }

    @SuppressLint("DefaultLocale")
    public String getMktValueStr()
    {
        return String.format("%.2f", getMktValue());
    }

    @SuppressLint("DefaultLocale")
    public String getDayPLStr()
    {
        return String.format("%.2f", getDaysUPL());
    }

    /**
     * Matches by "id", comparing this list's id string with the given alert's id value, and
     * ignores alerts without an id. Returning right after the removal keeps the for-each loop from
     * going on over the changed list.
     */
    public void removeAlert(JSONObject alert){
        if(!alert.has("id")) return;

        for(JSONObject a:alerts){
            if(a.has("id") && a.getString("id").equals(alert.get("id"))){
                alerts.remove(a);
                return;
            }
        }
    }

    /**
     * Duplicates by id are ignored, and so are alerts with no id.
     */
    public void addAlert(JSONObject alert){
        if(!alert.has("id")) return;

        for(JSONObject a:alerts){
            if(a.has("id") && a.getString("id").equals(alert.get("id"))){
                return;
            }
        }
        alerts.add(alert);
    }

    /**
     * Declared below the methods but still visited by the reflection loops, which skip it by name.
     */
    public List<JSONObject> alerts=new ArrayList<JSONObject>();
    public String extPrice="-";
    public String extChange="-";
    public String extChangePct="-";
    public String extTime="-";
    public boolean priceChange=false;

    @Override
    public String toString() {
        return symbol;
    }

    /**
     * Does nothing when no dataset is stored for the period. The stats object is stored before it
     * is filled, and each indicator adds a row only if the dataset has more items than that
     * indicator's length.
     */
    @SuppressLint("DefaultLocale")
    public void calculateTechnical(String period){

        final Dataset data=this.datasets.get(period);
        if(data==null) return;

        TechnicalStats stats=new TechnicalStats();

        // Period "5" keeps its stats 20 times longer: 3 minutes × 20 gives 60 minutes before
        // expired() turns true.
        if(period.equals("5")) stats.expireLength*=20;   //60 minute

        this.techIndicators.put(period, stats);

        int ma[]=new int[]{5, 10, 20, 50, 100};

        for(int p: ma){

            Dataset sma=DatasetUtilities.SMA(data, p);
            Dataset ema=DatasetUtilities.EMA(data, p);

            double[] sma_d=sma.getCloseValues();
            double[] ema_d=ema.getCloseValues();

            // The last two values give each trend, +1 when rising and -1 otherwise, so a tie
            // counts as falling; the loop stops at the first length with fewer than two values.
            if(sma_d.length<2 || ema_d.length<2) break;

            stats.addMA("MA("+p+")", String.format("%.2f", sma_d[sma_d.length-1]),
                    String.format("%.2f", ema_d[ema_d.length-1]),
                    sma_d[sma_d.length-1]>sma_d[sma_d.length-2]?1:-1,
                    ema_d[ema_d.length-1]>ema_d[ema_d.length-2]?1:-1);
        }

        int p=14;

        if(data.getItemsCount()>p){
            double rsin=DatasetUtilities.RSI(data, p).getLastClose();

            // RSI above 70 gives Buy (+1), below 30 gives Sell (-1), and anything between is
            // Neutral.
            String action=rsin>70?"Buy": rsin<30?"Sell": "Neutral";
            stats.addTechStats(String.format("RSI(%s)", p), action, String.format("%.2f",rsin),
                    rsin>70? 1: rsin<30? -1:0);

        }

        if(data.getItemsCount()>p){
            final Dataset[] adx=DatasetUtilities.ADX(data, p);

            final double v=adx[2].getLastClose();  //adx
            final double dia=adx[0].getLastClose();  //dia
            final double dib=adx[1].getLastClose();  //dib

            // Trend strength above 20 votes by which directional line is higher, so ADX 25, dia 30
            // and dib 18 give Buy (+1); at 20 or below the row is Neutral.
            String action=v>20?dia>dib?"Buy": "Sell": "Neutral";

            stats.addTechStats(String.format("ADX(%d)", p), action,String.format("%.2f",v),
                    v>20?dia>dib? 1: -1:0);
        }

        // MACD needs more than 26 items, the slow length; its value is compared against ±0.01.
        if(data.getItemsCount()>26){
            final Dataset[] macd=DatasetUtilities.MACD(data, 12, 26, 9);

            final double v=macd[2].getLastClose();  //macd

            String action=v>.01?"Buy": v<-.01?"Sell": "Neutral";

            stats.addTechStats(String.format("MACD(%d,%d,%d)", 12, 26,9), action,String.format("%.2f",v),
                    v>.01? 1: v<-.01?-1:0);
        }

        p=14;
        if(data.getItemsCount()>p){

            double v=DatasetUtilities.CCI(data, p).getLastClose();

            // CCI beyond ±100 gives a vote, for example 120 gives Buy (+1).
            String action=v>100?"Buy": v<-100?"Sell": "Neutral";

            stats.addTechStats(String.format("CCI(%d)", p), action,String.format("%.2f", v),
                    v>100? 1: v<-100?-1:0);

        }

        p=20;
        int h=2;
        if(data.getItemsCount()>p){

            final Dataset[] bolling=DatasetUtilities.BollingBands(data, p, h);

            double upper=bolling[0].getLastClose();
            double  mb=bolling[1].getLastClose();
            double  lower=bolling[2].getLastClose();

            double v=data.getLastClose();

            // A close above the middle band gives Sell (-1) and one below the lower band gives Buy
            // (+1); the value text shows "lower-middle".
            String action=v>mb?"Sell": v<lower?"Buy":"Neutral";

            stats.addTechStats(String.format("BollingBands(%d,%d)", p,h), action,String.format("%.2f-%.2f", lower, mb),
                    v>mb? -1: v<lower? 1:0);

        }

        p=14;
        int m=3;
        int n=3;
        if(data.getItemsCount()>p){
            final Dataset[] stoch=DatasetUtilities.StochRSI(data, m, n, p);

            stoch[0].getLastClose();
            // Only the second series is rated: above 80 is a sell vote (-1) and below 20 is a buy
            // vote (+1).
            double m1=stoch[1].getLastClose();

            String action=m1>80?"Overbought": m1<20?"Oversold":"Neutral";

            stats.addTechStats(String.format("StochRSI(%d)", p), action,String.format("%.2f", m1),
                    m1>80? -1: m1<20? 1:0);
        }

        p=14;
        m=3;
        if(data.getItemsCount()>p){
            final Dataset[] stochFast=DatasetUtilities.StochFast(data, p, m);

            stochFast[0].getLastClose();
            // Same thresholds and votes as StochRSI, applied to the fast stochastic's second
            // series.
            double m1=stochFast[1].getLastClose();

            String action=m1>80?"Overbought": m1<20?"Oversold":"Neutral";

            stats.addTechStats(String.format("Stoch Fast(%d)", p), action,String.format("%.2f", m1),
                    m1>80? -1: m1<20? 1:0);
        }
    }
}
