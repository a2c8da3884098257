/*
 * Provides the screen for adding a stock alert. The user picks a symbol through the symbol search,
 * chooses a field and a comparison from two spinners, enters a value and may turn on SMS with a
 * phone number. Saving builds a JSON request holding the push token, phone, symbol, product and a
 * condition text, and sends it to the alert URL on a background Updater thread. The shared Handler
 * field updater takes the reply back to the UI thread, where it either shows the server's error or
 * stores the phone and finishes with RESULT_OK.
 */
package com.dorlatra.stocktr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorlatra.stocktracker.R;

import data.DataModel;
import data.Stock;
import data.UrlBuilder;
import data.UrlReader;

import product.Product;

import util.json.JSONObject;

public class AlertsAddActivity extends BaseActivity {
	String tick;
	Handler updater;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alerts_add);
        
        // The symbol from the launching intent may be null; onStart then shows "Select Symbol"
        // until one is picked.
        tick = getIntent().getStringExtra("tick");
        Spinner spinnerItems = (Spinner) findViewById(R.id.alert_items);
        setTitle("Add Alert");

        
        // doSave maps this spinner's position onto {"price","change","changePct","volume"} and the
        // action spinner's position onto {">","<"}, so the entries in both resource arrays must
        // keep that order.
        ArrayAdapter<CharSequence> alertItemsAdapter = ArrayAdapter.createFromResource(this,
                R.array.alert_items, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        alertItemsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerItems.setAdapter(alertItemsAdapter);

        Spinner spinnerActions = (Spinner) findViewById(R.id.alert_action);
        ArrayAdapter<CharSequence> alertActionsAdapter = ArrayAdapter.createFromResource(this,
                R.array.alert_actions, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        alertActionsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerActions.setAdapter(alertActionsAdapter);
        
        Button btnSelectTick = (Button)findViewById(R.id.ticker);
        btnSelectTick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTick();
			}
        });

        String packageName = this.getPackageName();
        PowerManager pwm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // hide the battery warning when the app is already exempt
        ViewGroup vg = (ViewGroup)findViewById(R.id.warningmsg);
        if (pwm.isIgnoringBatteryOptimizations(packageName)) {
        	vg.setVisibility(View.GONE);
        }
        
    }

    /**
     * Takes a View so the layout can wire it as an onClick handler, and opens the system list of
     * battery-optimization exemptions.
     */
    public void gotoSetting(View v){
    	Intent intent = new Intent();
    	String packageName = this.getPackageName();
    	PowerManager pwm = (PowerManager)getSystemService(Context.POWER_SERVICE);
    	
	    intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
	    startActivity(intent);
    }
    
    
	public void selectTick() {
		// Starts the search with request code 1; the chosen symbol comes back through
		// onActivityResult as the "tick" extra.
		Intent intent = new Intent(this, TickSearchActivity.class);
		intent.putExtra("srcView", "alerts");
		intent.putExtra("allowDup", "true");
		startActivityForResult(intent, 1);		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled search keeps the previous symbol, and the request code is not checked
		// because this screen starts only one kind of request.
		if (resultCode != RESULT_OK) return;
		
		tick = data.getStringExtra("tick");
		((Button)findViewById(R.id.ticker)).setText(tick);
		setPrice();
	}
    
	@Override
	public void onStart(){
		super.onStart();
		// init ui
		View v = findViewById(R.id.boxPhone);
		// Shown only while the SMS box is checked.
		v.setVisibility(((CheckBox)findViewById(R.id.chkSMS)).isChecked() ? View.VISIBLE : View.GONE);
		
		Button btnTick = (Button)findViewById(R.id.ticker);
		if(tick == null) btnTick.setText("Select Symbol");
		else {
			btnTick.setText(tick);
			// The quote line is refreshed on every start once a symbol is known, not only when one
			// is first picked.
			setPrice();
		}
		
		// auto select sms button
		if(DataModel.IS_AMAZON){
			// Builds with IS_AMAZON set pre-select SMS and open the phone box, which matches the
			// check doSave makes before saving.
			CheckBox chk = (CheckBox)findViewById(R.id.chkSMS);
			chk.setChecked(true);
			onSMSClick(chk);
		}
	}
	
	public void setPrice(){
		// The line is drawn from the cached quote as "%s  %s(%s)"; for example last "12.50",
		// change "0.30" and pct "2.46%" give "12.50  0.30(2.46%)", shown in green.
		Stock stk = Stock.getStock(tick);
		TextView tv = (TextView)findViewById(R.id.price);
		tv.setText(String.format("%s  %s(%s)", stk.last, stk.change, stk.changePct));
		try{
			float chg = Float.parseFloat(stk.change);
			// Text is green only when change is above zero and red when it is zero or below; a
			// change that does not parse as a number leaves the color as it was.
			tv.setTextColor(chg>0 ? Color.rgb(0x47, 0x8B, 0x04) : Color.rgb(0xB7, 0x15, 0x15));
		}catch(Exception e){}
	}
	
	public void onSMSClick(View v){
		CheckBox chk = (CheckBox)findViewById(R.id.chkSMS);
		if(chk.isChecked()){
			View phoneBox = findViewById(R.id.boxPhone);
			phoneBox.setVisibility(View.VISIBLE);
			
			// init with data model
			String phone = DataModel.getDataModel().getAttr("phone");
			// A non-empty stored phone replaces whatever is in the box each time SMS is checked.
			if(phone != null && phone.length()>0){
				TextView tv = (TextView)findViewById(R.id.txtPhoneNumber);
				tv.setText(phone);
			}
		}else{
			View phoneBox = findViewById(R.id.boxPhone);
			phoneBox.setVisibility(View.GONE);
		}
	}
	
	protected void doSave(){
		String token = DataModel.getDataModel().getToken();
		String phone = ((TextView)findViewById(R.id.txtPhoneNumber)).getText().toString();
		CheckBox chk = (CheckBox)findViewById(R.id.chkSMS);
		
		// if push is not available & phone is empty, force to send sms & validate
		if(DataModel.IS_AMAZON && !chk.isChecked()){
			// show prompt
			new AlertDialog.Builder(this)
			.setTitle("Error")
			.setMessage("Push notification is not available on this device, please enter a phone number to receive SMS alert")
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton("Ok", null).show();
			
			// check sms and show phone textbox
			chk.setChecked(true);
			onSMSClick(chk);
			
			return;
		}else if(token == null && !chk.isChecked()){
			// show prompt
			new AlertDialog.Builder(this)
			.setTitle("Error")
			.setMessage("Push notification is not available on this device, please enter a phone number to receive SMS alert")
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton("Ok", null).show();
			
			// check sms and show phone textbox
			chk.setChecked(true);
			onSMSClick(chk);
			
			return;
		}
		
		DataModel.getDataModel().getAttr(phone);
		
		// set up json
		JSONObject json = new JSONObject();
		json.put("token", token);
		// Phone is sent only when the box is non-empty.
		if(phone != null && phone.length()>0) json.put("phone", phone);
		json.put("tick", tick);
		json.put("product", "android" + (Product.PRO?"Pro":"Free"));
		
		Spinner spinnerItems = (Spinner)findViewById(R.id.alert_items);
		Spinner spinnerActions = (Spinner)findViewById(R.id.alert_action);
		EditText et = (EditText)findViewById(R.id.alert_value);
		String[] items = new String[]{"price", "change", "changePct", "volume"};
		String[] actions = new String[]{">", "<"};
		// Builds the condition text with no separators; for example item position 0, action
		// position 1 and value "150" give "price<150". The value is not checked here.
		String txt = String.format("%s%s%s", items[spinnerItems.getSelectedItemPosition()], actions[spinnerActions.getSelectedItemPosition()], et.getText().toString());
		
		json.put("text", txt);
		
		// save
		UrlBuilder urlb = new UrlBuilder(DataModel.getDataModel().getAlertUrl()).addParam("json", json.toString())
				.addParam("cmd", "save");
		String url = urlb.build();
		
		// The Handler is created once and reused across saves. It binds to the thread that calls
		// doSave, which is the UI thread when the menu calls it, so handleMessage may touch views
		// and show dialogs.
		if(updater == null){
			final Activity activity = this;
			
			updater = new Handler(){
				@Override
				public void handleMessage(Message msg){
					String st = (String) msg.obj;
					
					if(st != null){
						JSONObject respJson = new JSONObject(st);
						// A reply carrying an "error" key shows that text and keeps the screen
						// open so the user can try again.
						if( respJson.has("error")){
							// show prompt
							new AlertDialog.Builder(activity)
							.setTitle("Error")
							.setMessage(respJson.getString("error"))
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setPositiveButton("Ok", null).show();
							return;
						}
					}
					
					// check for phone update
					String newPhone = ((TextView)findViewById(R.id.txtPhoneNumber)).getText().toString();
					String oldPhone  = DataModel.getDataModel().getAttr("phone");
					// The entered phone is stored only when no phone is stored yet, so an existing
					// stored number is never replaced from here.
					if(oldPhone == null || oldPhone.length() == 0){
						DataModel.getDataModel().setAttr("phone", newPhone);
					}
					
					Intent data = new Intent();
					// RESULT_OK carries an empty intent back to the caller.
					setResult(RESULT_OK, data);					
					AlertsAddActivity.this.finish();
					return;
				}
			};
		}
		Updater worker = new Updater(url);
		worker.start();				
		return;
	}
	
	/**
	 * Performs the network read off the UI thread and posts the body to the outer updater field,
	 * so doSave must assign updater before calling start().
	 */
	class Updater extends Thread {
		String url;
		
		public Updater(String url) {
			this.url = url;
		}

		@Override
		public void run() {
			try {
				String ret = UrlReader.read(url, null);
				// A failed read is shown as an error, not as a saved alert.
				if (ret == null) ret = "{\"error\":\"Network Error\"}";
				
				Message msg = new Message();
				msg.obj = ret;
				updater.sendMessage(msg);
			} catch (Exception e) {
				// An exception is only logged; no message is posted, so the screen stays open with
				// no dialog.
				e.printStackTrace();
			}
		}

	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.alerts_add, menu);
        return true;
    }
    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
    		case R.id.save_alert:
    			// The save menu item runs doSave, and any other item falls through to the
    			// superclass.
    			doSave();
    			return true;

        }
    	return super.onOptionsItemSelected(item);
    }
}
