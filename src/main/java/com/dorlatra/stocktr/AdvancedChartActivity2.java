/*
 * Shows a full-screen price chart for one ticker. Its overlays and indicator panes come from the
 * stored chart settings, and its bars are reloaded from a chart service. onStart rebuilds every
 * pane through initChart and then starts populateChart. populateChart fetches CSV text on a worker
 * thread, keeps it in a shared cache under its URL, and refills the price, volume and hidden close
 * series on the UI thread before the indicators are recalculated and the view redrawn. Whether
 * serviceUrl is null picks which stored index, chartIndex or chartIndex2, drives the title, the
 * date formats and the timeframe menu. A menu lock freezes horizontal panning of every pane.
 */
package com.dorlatra.stocktr;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.dorlatra.stocktracker.R;

import data.DataModel;
import data.UrlReader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.chartsy.main.data.DataItem;
import org.chartsy.main.data.Dataset;
import org.solnera.StockChartActivity;
import org.solnera.StockChartView;
import org.solnera.core.Appearance;
import org.solnera.core.Area;
import org.solnera.core.Axis;
import org.solnera.core.Crosshair;
import org.solnera.core.Legend;
import org.solnera.core.LegendItem;
import org.solnera.core.Plot;
import org.solnera.indicators.ADXindicator;
import org.solnera.indicators.BollingerBandsIndicator;
import org.solnera.indicators.CCIindicator;
import org.solnera.indicators.EmaIndicator;
import org.solnera.indicators.MacdIndicator;
import org.solnera.indicators.RsiIndicator;
import org.solnera.indicators.SmaIndicator;
import org.solnera.indicators.StochasticIndicator;
import org.solnera.points.AbstractPoint;
import org.solnera.points.StockPoint;
import org.solnera.series.BarSeries;
import org.solnera.series.LinearSeries;
import org.solnera.series.StockSeries;

import util.cache.TimerCache;
import util.json.JSONArray;
import util.json.JSONObject;

public class AdvancedChartActivity2 extends StockChartActivity 
implements android.widget.PopupMenu.OnMenuItemClickListener {

	/**
	 * Ticker read from the launching intent's "ticker" extra; it builds the title and the service
	 * request.
	 */
	String symbol;
	Toast fToast;
	/**
	 * True while panning of the bottom axes is frozen; initChart reapplies it to every rebuilt
	 * pane.
	 */
	private boolean lock = false;
	/**
	 * Replaced with a fresh Dataset on each load and holds the same rows as the series, with the
	 * raw epoch-second time; being static, it outlives this activity instance.
	 */
	public static Dataset dataset; 
	/**
	 * Plot of the price pane, kept so the crosshair can tell it apart from indicator plots.
	 */
	Plot defPlot;
	LegendItem volLegend, topLegend, macdLegend;
	
	private StockSeries fPriceSeries;
	/**
	 * Hidden series of closing prices that every overlay and indicator is computed from.
	 */
	private LinearSeries closeSeries;
	private BarSeries fVolumeSeries;

	/**
	 * Whether this is null chooses between the two stored timeframe indices, the two menus and the
	 * two label rules.
	 */
	String serviceUrl;
	
	public void onCreate(Bundle savedInstanceState) {
		
		getWindow().setFlags(	WindowManager.LayoutParams.FLAG_FULLSCREEN,
								WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		
		ActionBar bar = getActionBar();
		bar.setHomeButtonEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);
		
		Bundle b = getIntent().getExtras();

		symbol = b.getString("ticker");
				
		serviceUrl = DataModel.getServiceUrl();
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_chart2);
        
        fStockChartView = (StockChartView) findViewById(R.id.stockView);
        fStockChartView.setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE));
        
        getStockChartView().getCrosshair().setAuto(true);
        getStockChartView().getCrosshair().setLabelFormatProvider(new Crosshair.ILabelFormatProvider(){
			@Override
			public String getLabel(Crosshair crosshair, org.solnera.core.Plot plot, double xValue, double yValue) {
				// Indicator panes get an empty label, so only the price pane shows an OHLC
				// readout.
				if (plot != defPlot){
					return "";
				}
				
				// The crosshair x value is a point index, and rounding picks the nearest bar, e.g.
				// 41.6 reads bar 42.
				long xindex = Math.round(xValue);
				String xlayout = null;

				if (serviceUrl == null)
					xlayout = DataModel.getDataModel().getAttr("chartIndex");
				else
					xlayout = DataModel.getDataModel().getAttr("chartIndex2");
				
				if (xindex < fPriceSeries.getPointCount() && xindex >= 0) {
					StockPoint point = (StockPoint)fPriceSeries.getPointAt((int) xindex);

					Date d =  (Date) point.getID();
					if (d==null) return "";

					SimpleDateFormat formatS = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
					SimpleDateFormat formatM = new SimpleDateFormat("HH:mm", Locale.US);
						
					// With no stored index the flag is 5, the same default the title uses.
					int xflag = 5;
					if (xlayout != null && xlayout.length() > 0)
						xflag = Integer.valueOf(xlayout);
		
					SimpleDateFormat df;
					// Without the service, only index 0 shows a clock time. With it, indices 0 to
					// 2 (1, 5 and 15 minute bars) do. Every other index shows a full date.
					if (serviceUrl == null) {
						df = ( xflag==0 )? formatM: formatS; 
					} else {
						df = ( xflag<3 )? formatM: formatS; 
					}
					String dstr= df.format(d);
					String format = "%s Open: %.2f, High: %.2f, Low: %.2f, Close:%.2f"; 
					// Symbols with "=" after the first character and an open below 10 get four
					// decimals, e.g. an open of 1.08321 prints 1.0832 rather than 1.08.
					if (symbol.indexOf("=")>0 && point.getOpen()<10)
						format = "%s Open: %.4f, High: %.4f, Low: %.4f, Close:%.4f"; 
					return String.format(format, dstr, 
							point.getOpen(),
							point.getHigh(), 
							point.getLow(),
							point.getClose()
						);					
				}
				return "";
			}
        });
        getStockChartView().getCrosshair().getAppearance().getFont().setColor(Color.WHITE);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Because the panes are rebuilt on every start, settings changed in ChartSettingActivity
		// take effect when the user comes back.
		initChart();
		
		populateChart();
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_advanced_chart, menu);
        return true;
    }
	
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
	    case android.R.id.home:
	        // app icon in action bar clicked; go back.
	    	this.onBackPressed();
	        return true;        
        case R.id.chart_setting:
			this.showSetting(null);
			return true;
        case R.id.time_frame:
       		showTimeframe(item);
        	return true;
        case R.id.lock_unlock:
        	setLock(item);
        	return true;
        default:
            return false;
        }
	}
	
	/**
	 * Toggles the lock and swaps the menu icon. Every current pane's bottom axis range stays
	 * movable only while unlocked.
	 */
	private void setLock(MenuItem item) {
		lock=!lock;
		
		if (lock){
       		item.setIcon(R.drawable.lock);
        } else {
       		item.setIcon(R.drawable.unlock);
        }
		
		for(Area a : this.getStockChartView().getAreas()){
		    a.getAxis(Axis.Side.BOTTOM).getAxisRange().setMovable(!lock);
		}
	}

	/**
	 * Must run before populateChart, which fills the series objects created here; calling it again
	 * discards all panes and indicators.
	 */
	protected void initChart(){
		// remove all areas
		getStockChartView().getAreas().clear();
		
		// One colour fills every pane's plot and background and also serves as the view's clear
		// colour.
		int clr = Color.parseColor("#f3f3f1");
		
		// add new series		
		fPriceSeries = new StockSeries();
		
		closeSeries = new LinearSeries();			
		closeSeries.setName("close");
		closeSeries.setVisible(false);
		
		fPriceSeries.setName("price");
		fPriceSeries.setYAxisSide(Axis.Side.RIGHT);

		
		fVolumeSeries = new BarSeries();
		fVolumeSeries.setName("volume");
		fVolumeSeries.setYAxisSide(Axis.Side.RIGHT);
		fVolumeSeries.setVolumeBar(true);

		Area area = getStockChartView().addArea();
		area.getSeries().add(fPriceSeries);
		// Captured so the crosshair provider can skip every plot but this one.
		defPlot = area.getPlot();
        
		area.getSeries().add(closeSeries);

		this.setTitle( symbol + " " + getChartName());
		
		JSONObject jchart = DataModel.getDataModel().getChartSetting();
		
		// Only the names ema, sma and BollingerBands add an overlay, and other names are skipped.
		// Each overlay is computed from closeSeries and takes its period text from param.
		JSONArray joverlays = jchart.getJSONArray("overlays");
		for(JSONObject item: (ArrayList<JSONObject>) joverlays.getArray()) {
			String overlay = item.getString("name");
			if ("ema".equals(overlay)){
				EmaIndicator ema = getStockChartView().getIndicatorManager().addEma(closeSeries, 0);
				ema.setParam(item.getString("param"));
				ema.setLegendText();
			} else if ("sma".equals(overlay)){
				SmaIndicator sma = getStockChartView().getIndicatorManager().addSma(closeSeries, 0);
				sma.setParam( item.getString("param") );
				sma.setLegendText();
			} else if ("BollingerBands".equals(overlay)){
				BollingerBandsIndicator bb = getStockChartView().getIndicatorManager().addBollingerBands(closeSeries, 0);
				bb.setParam(item.getString("param"));
				bb.setLegendText();
			}
		}

		JSONArray jindicators = jchart.getJSONArray("indicators");
	
		float hArea =1.0f;
		float hPerIndlator = 0.0f;
		// Heights are fractions of the view. No indicators gives the price pane 1.0, and one gives
		// 0.7 and 0.3. For n above one the price pane gets 0.6 and each indicator 0.4/n, e.g. 4
		// indicators get 0.1 each. Names that match no indicator still count in n.
		if (jindicators.getArray().size() == 1) {
			hArea =0.7f;
			hPerIndlator =  0.3f;
		} else if (jindicators.getArray().size() > 1) {
			hArea = 0.6f;
			hPerIndlator = 0.4f/jindicators.getArray().size();
		}
		area.setHeightInPercents(hArea);

		area.setAutoHeight(false);
 		area.getBottomAxis().setSize(30);
 		area.getBottomAxis().getAxisRange().setZoomable(true);
		area.getBottomAxis().getAxisRange().setMovable(true);
		area.getRightAxis().setSize(60);
		area.getPlot().getAppearance().setFill(true);
		area.getPlot().getAppearance().setFillColors(clr);
		
        // set chart area background color
        getStockChartView().setClearColor(clr);
        
		
		area.getBottomAxis().setLabelFormatProvider(new Axis.ILabelFormatProvider() {
			@Override
			public String getAxisLabel(org.solnera.core.Axis axis, double xValue) {
				// Truncates rather than rounds, so 41.6 labels bar 41. An out-of-range index is
				// clamped to the first or last bar; with no points it becomes -1.
				int xindex = (int)xValue;
				String result = "";
				if (xindex<0) xindex=0;
				// Any lookup failure ends in the catch and leaves the label empty.
				if (xindex>=fPriceSeries.getPointCount()) xindex=fPriceSeries.getPointCount()-1;
				try {
					Date d = (Date) fPriceSeries.getPointAt(xindex).getID();
					if (d==null) return "";

					SimpleDateFormat formatS = new SimpleDateFormat("MM/dd", Locale.US);
					SimpleDateFormat formatL = new SimpleDateFormat("MMM yy", Locale.US);

					SimpleDateFormat formatM = new SimpleDateFormat("HH:mm", Locale.US);
					
					// Unlike the crosshair, this compares the stored text directly, so a missing
					// index gives MM/dd.
					String xlayout = DataModel.getDataModel().getAttr(serviceUrl == null ? "chartIndex" : "chartIndex2");
	
					// Index "7" shows "MMM yy", "0" shows a time, and all others show "MM/dd".
					if ("7".equals(xlayout))
						result = formatL.format(d);
					else if ("0".equals(xlayout))
						result = formatM.format(d);
					else 
						result = formatS.format(d);		
				} catch(Exception e) {
				}
				return result;
			}
		});		
		// Only the six names below create a pane; each one is sized to hPerIndlator and made
		// movable and zoomable like the price pane.
		for(JSONObject item: (ArrayList<JSONObject>)jindicators.getArray()) {
			String indicator = item.getString("name");
			
			if ("macd".equals(indicator)){
				MacdIndicator macd = getStockChartView().getIndicatorManager().addMacd(closeSeries, 0);
				Area a = macd.getArea();
				a.getRightAxis().setSize(50);
				a.setHeightInPercents(hPerIndlator);
				macd.setParam(item.getString("param"));
				macd.setLegendText();

				a.getPlot().getAppearance().setFill(true);
				a.getPlot().getAppearance().setFillColors(clr);
				a.getAppearance().setFill(true);
				a.getAppearance().setFillColors(clr);
				a.getBottomAxis().getAxisRange().setMovable(true);
				a.getBottomAxis().getAxisRange().setZoomable(true);
			} else if ("rsi".equals(indicator)){
				RsiIndicator rsi = getStockChartView().getIndicatorManager().addRsi(closeSeries, 0);
				rsi.setParam( item.getString("param") );
				rsi.setLegendText();
				rsi.getArea().getRightAxis().setSize(50);
				rsi.getArea().setHeightInPercents(hPerIndlator);
				rsi.getArea().getBottomAxis().getAxisRange().setMovable(true);
				rsi.getArea().getBottomAxis().getAxisRange().setZoomable(true);
			} else if ("cci".equals(indicator)){
				// For cci and adx the stored param also goes into the add call as an int, where
				// the other indicators pass 0; a non-numeric param therefore fails here.
				CCIindicator cci = getStockChartView().getIndicatorManager().addCCI(closeSeries, item.getInt("param"));
				cci.setParam( item.getString("param") );
				cci.setLegendText();
				cci.getArea().getRightAxis().setSize(50);
				cci.getArea().setHeightInPercents(hPerIndlator);
				cci.getArea().getBottomAxis().getAxisRange().setMovable(true);
				cci.getArea().getBottomAxis().getAxisRange().setZoomable(true);
			} else if ("adx".equals(indicator)){
				ADXindicator adx = getStockChartView().getIndicatorManager().addADX(closeSeries, item.getInt("param"));
				adx.setParam( item.getString("param") );
				adx.setLegendText();
				adx.getArea().getRightAxis().setSize(50);
				adx.getArea().setHeightInPercents(hPerIndlator);
				adx.getArea().getBottomAxis().getAxisRange().setMovable(true);
				adx.getArea().getBottomAxis().getAxisRange().setZoomable(true);
			} else if ("stochastic".equals(indicator)){
				final StochasticIndicator stochastic =getStockChartView().getIndicatorManager().addStochastic(closeSeries, 0);
				stochastic.setParam(item.getString("param"));
				stochastic.setLegendText();
				Area a = stochastic.getArea();
				a.getRightAxis().setSize(50);
				a.setHeightInPercents(hPerIndlator);
				a.getPlot().getAppearance().setFill(true);
				a.getPlot().getAppearance().setFillColors(clr);
				a.getAppearance().setFill(true);
				a.getAppearance().setFillColors(clr);
				a.getBottomAxis().getAxisRange().setMovable(true);
				a.getBottomAxis().getAxisRange().setZoomable(true);
			} else if ("volume".equals(indicator)){
				// Volume is not computed by the indicator manager. It gets a plain area holding
				// fVolumeSeries, with its own "Volume" legend entry and three axis lines.
				Area a = getStockChartView().addArea();

				Legend legend = a.getLegend();
				legend.setVisible(true);
				legend.addItem().setText("Volume");
				
				a.getBottomAxis().getAxisRange().setMovable(true);
				a.getBottomAxis().getAxisRange().setZoomable(true);
				a.getSeries().add(fVolumeSeries);
				
				a.setAutoHeight(false);
				a.setHeightInPercents(hPerIndlator);
				a.getTopAxis().setSize(2);
				a.getRightAxis().setSize(60);
				a.getRightAxis().setLinesCount(3);
				a.getAppearance().setFill(true);
	    		a.getAppearance().setFillColors(clr);

				a.getPlot().getAppearance().setFill(true);
				a.getPlot().getAppearance().setFillColors(clr);			
				// This fills the price pane's own appearance, not the volume pane's, and only when
				// a volume pane is configured.
				Appearance p = area.getAppearance();
	    		p.setFill(true);
	    		p.setFillColors(clr);		
				
				a.getRightAxis().setLabelFormatProvider(new Axis.ILabelFormatProvider() {
					@Override
					public String getAxisLabel(org.solnera.core.Axis axis,
							double value) {
						// Large values are shortened: 2,500,000 shows 2.50M and 45,300 shows 45K.
						// Exactly 1,000,000 is not above 1e6, so it falls to the K branch as
						// 1000K.
						if (value> 1e6) {
							return String.format("%.2fM", value/1e6);
						} else if (value> 1e3) {
							return String.format("%.0fK", value/1e3);
						} else {
							return String.format("%.0f", value);
						}
					}
				});

			}
		}
		// Rebuilt panes keep a lock set from the menu.
		for(Area a : getStockChartView().getAreas()){
		    a.getAxis(Axis.Side.BOTTOM).getAxisRange().setMovable(!lock);
		}
	}
	
	public void updateLegend(int pos)
	{
	}

	@Override
	protected void restoreChart() {
	}
	
	String getChartName()
	{
        // sArray has 8 entries (index 0-7) and cArray 7 (index 0-6). A stored index outside the
        // chosen array throws. A missing or empty index gives 5, the download's default.
        String[] sArray = {"1 Day","5 Days","1 Month","3 Month","6 Month","1 Year","2 Years","5 Years"};
        String[] cArray = {"1 Min","5 Min","15 Min","30 Min", "Hourly", "Daily", "Weekly"};
    	String xlayout = null;
    	int xflag = 5;
    	boolean useService = false;
    	// Without the service the title uses the day-range names by chartIndex; with it, the
    	// bar-size names by chartIndex2, e.g. stored "4" gives "Hourly".
    	if (serviceUrl == null) {
			xlayout = DataModel.getDataModel(this).getAttr("chartIndex");
    	} else {
			xlayout = DataModel.getDataModel(this).getAttr("chartIndex2");
			useService = true;
		}

		if (xlayout != null && xlayout.length() > 0)
			xflag = Integer.valueOf(xlayout);
		
		return useService ? cArray[xflag]:sArray[xflag];
	}
	
	/**
	 * Called from onStart and after a timeframe change, both on the UI thread; the Handler built
	 * here binds to that thread's looper, so its callbacks run there.
	 */
	private void populateChart() {
		this.setTitle( symbol + " " + getChartName());
		
		final Handler handler = new Handler(){
		        @Override
		        public void handleMessage(Message msg) {
		                getStockChartView().invalidate();
		        }
		};
		
		new Thread() {
		    public void download() {
		    	String sChart = "5";
		    	String xlayout = null;
		    	
	    		// Always reads chartIndex2, even when the title and labels follow chartIndex; a
	    		// missing or empty value requests index 5.
	    		xlayout = DataModel.getDataModel().getAttr("chartIndex2");		

				if (xlayout != null && xlayout.length() > 0)
					sChart = xlayout;
		    	
		    	int mChart = Integer.parseInt(sChart);
		    	
		        // e.g. a service base S, symbol AAPL and index 5 give
		        // S/chartService?tick=AAPL&iid=5. The URL is also the cache key, so each symbol
		        // and timeframe is cached apart.
		        String url = String.format("%s/chartService?tick=%s&iid=%d", serviceUrl, symbol, mChart);
		        TimerCache cache = TimerCache.getIns("chart");
		        
		        String data = (String) cache.get(url);
		        
		        if (data == null) {
		        	data = UrlReader.read(url, null);
		        	// Stores the response under the URL with a lifetime of 60 in TimerCache's
		        	// units, so a repeat request within that time skips the network.
		        	cache.put(url, data, 60);
		        }		
		        // A failed read leaves the chart as it is.
		        if (data == null) return;
		        final String fData = data;
		        // Every draw reads the series on the UI thread, so they are refilled there, one load
		        // after another.
		        handler.post(new Runnable() { public void run() {
			    fPriceSeries.getPoints().clear();
			    fVolumeSeries.getPoints().clear();
				closeSeries.getPoints().clear();

			    // Each line is CSV: epoch seconds, then four prices at 1-4 (1 used as open, 4 as
			    // close), then volume at 5. A short or non-numeric line throws before recalc and
			    // redraw.
			    String[] lines = fData.split("\n");
			    dataset = new Dataset();
			    
			    for(String line : lines){
			    	
			    	String[] items = line.split(",");
			    	AbstractPoint pricePoint = fPriceSeries.addPoint(
			    			Double.parseDouble(items[1]),
			    			Double.parseDouble(items[2]),
			    			Double.parseDouble(items[3]),
			    			Double.parseDouble(items[4])
			    		);
			       	// Volume bars are added with a first value of 0 and the volume as the second.
			       	AbstractPoint volumePoint = fVolumeSeries.addPoint(0, Double.parseDouble(items[5]));
			       	
			    	closeSeries.addPoint(Double.parseDouble(items[4]));
			    	
			    	dataset.addDataItem(new DataItem(
			    						Long.parseLong(items[0]),
			    						Double.parseDouble(items[1]),
			    						Double.parseDouble(items[2]),
			    						Double.parseDouble(items[3]),
			    						Double.parseDouble(items[4]),
			    						Double.parseDouble(items[5])
			    						));
			    	
		    		// price point keeps the date (seconds), volume point keeps close - open
			    	pricePoint.setID(new Date(Long.valueOf(items[0]) * 1000));
			    	double open = Double.parseDouble(items[1]);
			    	double close = Double.parseDouble(items[4]);
			    	volumePoint.setID(close - open);
			    }
		        // Indicators must be recalculated after the series are refilled, and before the
		        // redraw.
		        getStockChartView().recalcIndicators();
		        }});
		    }    		  
		    
		    // The empty message is queued on the same handler after the posted refill, so
		    // invalidate runs once the series hold the new data. It is also sent when the read
		    // failed, which redraws the old data.
		    public void run() {
		    	download();
		    	
			    Message msg=new Message();
			    handler.sendMessage(msg);
		    }
		}.start();

	}

	/**
	 * Opens the settings screen; its choices are applied by initChart on the next onStart.
	 */
	public void showSetting(View view) {
		Intent chartSetting = new Intent(this, ChartSettingActivity.class);
		startActivity(chartSetting);
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape changes nothing, and turning to portrait closes the chart.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
	    } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
	        finish();
	    }
	}
	
	public void showTimeframe(MenuItem pitem)
	{
		// The popup anchors to the view that carries the selected menu item's id.
		View anchor = findViewById(pitem.getItemId());
		PopupMenu popup = new PopupMenu(this, anchor);
	    popup.setOnMenuItemClickListener(this); 
	    // Each mode inflates its own timeframe menu, matching the index key it stores into.
	    if (serviceUrl == null) {
			popup.inflate(R.menu.timeframe);
		} else {
			popup.inflate(R.menu.timeframe_c);
		}
	    popup.show();
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		String sChart = "";
	    // Items from both menus share one index range, e.g. sixmonth and hourly both give "4", and
	    // only fiveyear gives "7".
	    switch (item.getItemId()) {
	        case R.id.oneday:
	        case R.id.onemin:
	        	sChart = "0";
	            break;
	        case R.id.fiveday:
	        case R.id.fivemin:
	        	sChart = "1";
	            break;
	        case R.id.onemonth:
	        case R.id.fifteenmin:
	        	sChart = "2";
	            break;
	        case R.id.threemonth:
	        case R.id.thirtymin:
	        	sChart = "3";
	        	break;
	        case R.id.sixmonth:
	        case R.id.hourly:
	        	sChart = "4";
	        	break;
	        case R.id.oneyear:
	        case R.id.daily:
	        	sChart = "5";
	        	break;
	        case R.id.twoyear:
	        case R.id.weekly:
	        	sChart = "6";
	        	break;
	        case R.id.fiveyear:
	        	sChart = "7";
	        	break;
	    }
	    
	    // An id outside the switch changes nothing but still counts as handled.
	    if (sChart.length() ==0) return true;
	    
	    // The index is stored under the key that this mode reads. populateChart then reloads the
	    // data and resets the title without rebuilding the panes.
	    if (serviceUrl == null) {
			DataModel.getDataModel().setAttr("chartIndex", sChart);
		} else {
			DataModel.getDataModel().setAttr("chartIndex2", sChart);
		}
		populateChart();

        return true;
	}
}
