/*
 * Lets the user pick chart overlays and indicators and stores the choices in the shared chart
 * setting from DataModel. A static template map supplies each entry's label and default parameter
 * string. The popups opened by addOverlay(View) and addIndicator(View) send clicks through
 * onMenuItemClick to the String overloads. Those overloads append a new JSON entry to the
 * setting's overlays or indicators array and add a row for it. onStart rebuilds both row lists
 * from the stored arrays, and choosing any options menu item saves the data model first.
 */
package com.dorlatra.stocktr;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.dorlatra.stocktracker.R;

import data.DataModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.json.JSONArray;
import util.json.JSONObject;

public class ChartSettingActivity extends Activity implements PopupMenu.OnMenuItemClickListener {

    /**
     * Templates that the add methods copy from, keyed by the same strings that onMenuItemClick
     * passes; every key equals its name field. Each holds a display label, a default param string
     * and a matching paramlabel. When an indicator takes several values the param is comma
     * separated, e.g. MACD "12,26,9" lines up with Fast,Slow,Smooth.
     */
    public static Map<String, JSONObject> inds = new HashMap();

    static {
        JSONObject sma = new JSONObject();
        sma.put("name", "sma");
        sma.put("label", "Simple moving average");
        sma.put("param", "26");
        sma.put("paramlabel", "Period");
        inds.put("sma", sma);

        JSONObject ema = new JSONObject();
        ema.put("name", "ema");
        ema.put("label", "Expantial moving average");
        ema.put("param", "20");
        ema.put("paramlabel", "Period");
        inds.put("ema", ema);

        JSONObject bb = new JSONObject();
        bb.put("name", "BollingerBands");
        bb.put("label", "BollingerBands");
        bb.put("param", "20,2");
        bb.put("paramlabel", "Period, std");
        inds.put("BollingerBands", bb);

        JSONObject rsi = new JSONObject();
        rsi.put("name", "rsi");
        rsi.put("label", "RSI");
        rsi.put("param", "14");
        rsi.put("paramlabel", "Period");
        inds.put("rsi", rsi);

        JSONObject macd = new JSONObject();
        macd.put("name", "macd");
        macd.put("label", "MACD");
        macd.put("param", "12,26,9");
        macd.put("paramlabel", "Fast,Slow,Smooth");
        inds.put("macd", macd);

        JSONObject stochastic = new JSONObject();
        stochastic.put("name", "stochastic");
        stochastic.put("label", "stochastic");
        stochastic.put("param", "14,3,3");
        stochastic.put("paramlabel", "FastK,SlowK,SlowD");
        inds.put("stochastic", stochastic);


        JSONObject cci = new JSONObject();
        cci.put("name", "cci");
        cci.put("label", "CCI");
        cci.put("param", "14");
        cci.put("paramlabel", "Period");
        inds.put("cci", cci);


        JSONObject adx = new JSONObject();
        adx.put("name", "adx");
        adx.put("label", "ADX");
        adx.put("param", "14");
        adx.put("paramlabel", "Period");
        inds.put("adx", adx);

        // volume has no param or paramlabel, so the add methods skip the param copy for this
        // entry.
        JSONObject volume = new JSONObject();
        volume.put("name", "volume");
        volume.put("label", "Volume");
        inds.put("volume", volume);



    }
    List<OverlayItemView> lo = new ArrayList();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart_setting);
        // Show the Up button in the action bar.
        ActionBar ab = getActionBar();
        // Home enabled plus up-as-home makes the action bar icon deliver android.R.id.home, which
        // onOptionsItemSelected turns into onBackPressed.
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        setTitle("Chart Settings");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.chart_setting, menu);
        return true;
    }

    /**
     * Takes a View so a layout click can call it; the popup is anchored to that view and reports
     * its choice to onMenuItemClick on this activity.
     */
    public void addIndicator(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(this);
        popup.inflate(R.menu.indicators);
        popup.show();
    }

    /**
     * Same pattern as addIndicator(View) but with the overlays menu; the String overload of the
     * same name does the actual adding.
     */
    public void addOverlay(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(this);
        popup.inflate(R.menu.overlays);
        popup.show();


    }

    @Override
    public void onStart() {
        super.onStart();
        LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        JSONObject chartSetting = DataModel.getDataModel().getChartSetting();
        JSONArray overlays = chartSetting.getJSONArray("overlays");

        LinearLayout ll = (LinearLayout)findViewById(R.id.overlays);
        // The container is emptied before refilling, so returning to the activity rebuilds rows
        // from the setting instead of stacking them on the earlier ones; the indicators list below
        // is cleared the same way.
        ll.removeAllViews();
        for (int i = 0; i < overlays.length(); i++) {
            JSONObject ol = overlays.getJSONObject(i);
            // Inflated with the container as parent but not attached (false), so the layout params
            // come from the LinearLayout and addView attaches the row exactly once.
            View v = li.inflate(R.layout.overlay_item, ll, false);
            OverlayItemView olv = new OverlayItemView(v);
            // The row gets both its entry and the array that holds it.
            olv.setup(ol, overlays);
            ll.addView(v);
        }
        JSONArray indicators = chartSetting.getJSONArray("indicators");

        ll = (LinearLayout)findViewById(R.id.indicators);
        ll.removeAllViews();
        for (int i = 0; i < indicators.length(); i++) {
            JSONObject ol = indicators.getJSONObject(i);
            View v = li.inflate(R.layout.overlay_item, ll, false);
            OverlayItemView olv = new OverlayItemView(v);
            olv.setup(ol, indicators);
            ll.addView(v);
        }



    }

    public void editIndicator(View v) {
        PromptDialog pd = new PromptDialog(this, "Add Overlay", "") {
            @Override
            public boolean onOkClicked(String input) {
                return true;
            }
        };
        pd.show();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // Saving runs before the switch, so every options item, not only Done and Up, stores the
        // edited setting; the method then returns false whatever the item.
        DataModel.save();
        switch (id) {
            case R.id.action_done:
                finish();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return false;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Both popups share this listener: sma, ema and BollingerBands go to the overlays list and
        // the rest to the indicators list, each passing the inds key of the same name.
        switch (item.getItemId()) {
            case R.id.sma:
                addOverlay("sma");
                break;
            case R.id.ema:
                addOverlay("ema");
                break;
            case R.id.BollingerBands:
                addOverlay("BollingerBands");
                break;
            case R.id.rsi:
                addIndicator("rsi");
                break;
            case R.id.macd:
                addIndicator("macd");
                break;
            case R.id.stochastic:
                addIndicator("stochastic");
                break;
            case R.id.cci:
                addIndicator("cci");
                break;
            case R.id.adx:
                addIndicator("adx");
                break;
            case R.id.volume:
                addIndicator("volume");
                break;
            case R.id.action_done:
                finish();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    public void addOverlay(String ovr) {
        JSONObject chartSetting = DataModel.getDataModel().getChartSetting();

        JSONObject jo = new JSONObject();
        jo.put("name", ovr);
        // The lookup needs a key present in inds; an unknown key gives null and the next line
        // would throw, so every caller must pass one of the template names.
        JSONObject indInfo = inds.get(ovr);
        jo.put("label", indInfo.getString("label"));
        // Only the param string is copied into the new entry; paramlabel stays in the template.
        if (indInfo.has("param"))
            jo.put("param", indInfo.getString("param"));

        JSONArray overlays = null;
        // On first use the array is created and stored in the setting, so later reads of
        // "overlays" find it; otherwise the entry is appended to the existing array.
        if (chartSetting.has("overlays")) {
            overlays = chartSetting.getJSONArray("overlays");
            overlays.put(jo);
        }
        else {
            overlays = new JSONArray();
            overlays.put(jo);
            chartSetting.put("overlays", overlays);
        }
        LinearLayout ll = (LinearLayout)findViewById(R.id.overlays);
        LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.overlay_item, ll, false);
        OverlayItemView olv = new OverlayItemView(v);
        olv.setup(jo, chartSetting.getJSONArray("overlays"));
        ll.addView(v);
    }


    public void addIndicator(String ind) {
        JSONObject chartSetting = DataModel.getDataModel().getChartSetting();

        JSONObject jo = new JSONObject();
        jo.put("name", ind);
        // This reads the static template map of ChartSettingActivity.inds.
        JSONObject indInfo = inds.get(ind);
        jo.put("label", indInfo.getString("label"));
        if (indInfo.has("param"))
            jo.put("param", indInfo.getString("param"));
        JSONArray indicators = null;
        // Same create-or-append step as addOverlay, for the "indicators" array.
        if (chartSetting.has("indicators")) {
            indicators = chartSetting.getJSONArray("indicators");
            indicators.put(jo);
        }
        else {
            indicators = new JSONArray();
            indicators.put(jo);
            chartSetting.put("indicators", indicators);
        }
        LinearLayout ll = (LinearLayout)findViewById(R.id.indicators);
        LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.overlay_item, ll, false);
        OverlayItemView olv = new OverlayItemView(v);
        olv.setup(jo, chartSetting.getJSONArray("indicators"));
        ll.addView(v);
    }
}
