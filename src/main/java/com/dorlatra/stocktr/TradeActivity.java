/*
 * Builds and sends a paper-trade order for one symbol. The symbol comes from the "ticker" extra or
 * from a TickSearchActivity started in alerts mode, whose result fills the symbol button and shows
 * the latest price. Optional "action" and "quantity" extras prefill the form on the first start.
 * The send menu item runs doSend, which validates the form, sends the user to the account screen
 * if no account is loaded, and otherwise posts an openOrder request from a worker thread while a
 * progress dialog shows. replyHandler then closes the dialog and either shows the server's error
 * or finishes the screen.
 */
package com.dorlatra.stocktr;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorlatra.stocktracker.R;

import data.DataModel;
import data.Stock;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import util.ServerRequest;
import util.Utils;
import util.json.JSONObject;

public class TradeActivity extends BaseActivity {
    ProgressDialog dialog;
    private String tick;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trade);
        tick = getIntent().getStringExtra("ticker");
        setTitle("Papar Trade");

        Spinner actionSpinner = (Spinner)findViewById(R.id.tradeAction);
        ArrayAdapter<CharSequence> actionAdapter = ArrayAdapter.createFromResource(this, R.array.trade_action, android.R.layout.simple_spinner_item);
        actionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        actionSpinner.setAdapter(actionAdapter);

        Spinner typeSpinner = (Spinner)findViewById(R.id.tradeType);
        ArrayAdapter<CharSequence> typeAdapter = ArrayAdapter.createFromResource(this, R.array.trade_type, android.R.layout.simple_spinner_item);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(typeAdapter);

        Button btn = (Button) findViewById(R.id.ticker);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTick();
            }
        });
    }
    public void selectTick() {
        Intent intent = new Intent(this, TickSearchActivity.class);
        // "alerts" makes TickSearchActivity return the symbol in a "tick" extra instead of adding
        // it to a list. allowDup is passed as the string "true" because that activity compares
        // strings.
        intent.putExtra("srcView", "alerts");
        intent.putExtra("allowDup", "true");
        startActivityForResult(intent, 1);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled search leaves the current symbol and form as they were.
        if (resultCode != RESULT_OK) {
            return;
        }
        tick = data.getStringExtra("tick");
        ((Button) findViewById(R.id.ticker)).setText(tick);
        setPrice();
    }

    @Override
    public void onStart() {
        super.onStart();
        Button btn = (Button) findViewById(R.id.ticker);
        // With no ticker extra and no search result yet, the button prompts for a symbol and no
        // price is looked up.
        if (tick == null) {
            btn.setText("Select Symbol");
        } else {
            btn.setText(tick);
            setPrice();
        }

        Spinner action = (Spinner) findViewById(R.id.tradeAction);
        EditText qty = (EditText) findViewById(R.id.txtQuantity);
        String act = getIntent().getStringExtra("action");
        String quantity = getIntent().getStringExtra("quantity");
        // The extras fill the form once; a later start keeps the user's edits.
        getIntent().removeExtra("action");
        getIntent().removeExtra("quantity");
        if (act != null) {
            if ("BUY".equals(act)) {
                // Position 0 is taken as BUY and any other action string selects position 1, so
                // the entries in R.array.trade_action must keep that order.
                action.setSelection(0);
            } else {
                action.setSelection(1);
            }
        }
        if (quantity != null) {
            qty.setText(quantity);
        }
    }

    public void setPrice(){
        // Reads the cached quote for tick. The colour is green only for a positive change, and red
        // for zero or a negative one.
        Stock s = Stock.getStock(tick);
        TextView price = (TextView) findViewById(R.id.price);
        price.setText(String.format("%s  %s(%s)", s.last, s.change, s.changePct));
        // If change does not parse as a number, for example when it is empty, the text keeps
        // whatever colour it had.
        try {
            float change = Float.parseFloat(s.change);
            price.setTextColor(change > 0 ? Color.rgb(71, 139, 4) : Color.rgb(183, 21, 21));
        } catch (Exception e) {
        }
    }

    /**
     * Created on the main thread, so it runs there and may touch dialog and the views. A reply
     * that does not parse as JSON is reported as a network error, and only a JSON reply without an
     * "error" key closes the screen.
     */
    Handler replyHandler = new Handler() {
        public void handleMessage(final Message msg) {
            dialog.dismiss();
            try {
                JSONObject jo = new JSONObject((String) msg.obj);
                if (jo.has("error")) {
                    Crouton.makeText(TradeActivity.this, jo.getString("error"), Style.ALERT).show();
                    return;
                }
            } catch (Exception e) {
                Crouton.makeText(TradeActivity.this, "Network Error", Style.ALERT).show();
                return;
            }
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    private boolean validForm() {
        if (tick == null) {
            Utils.showMsg("Please select a symbol before trade", Style.ALERT);
            return false;
        }
        EditText txtQuantity = (EditText) findViewById(R.id.txtQuantity);
        EditText txtPrice = (EditText) findViewById(R.id.txtPrice);
        String price = txtPrice.getText().toString();
        String quantity = txtQuantity.getText().toString();
        Spinner tradeType = (Spinner) findViewById(R.id.tradeType);

        if (quantity == null || quantity.length() == 0) {
            txtQuantity.setError(Html.fromHtml("<font color='red'>" + getString(R.string.error_field_required) + "</font>"));
            txtQuantity.requestFocus();
            return false;
        }
        // Type position 1 needs a price; at position 0 the price box may stay empty, and doSend
        // sends "0.0" instead.
        if (tradeType.getSelectedItemPosition() == 1) {
            if (price == null || price.length() == 0) {
                txtPrice.setError(Html.fromHtml("<font color='red'>" + getString(R.string.error_field_required) + "</font>"));
                txtPrice.requestFocus();
                return false;
            }
        }
        return true;
    }

    public void doSend() {
        if (!validForm()) {
            return;
        }
        // no account loaded yet (as after a restart): the account screen loads it
        if (DataModel.actInfo == null) {
            startActivity(new Intent(this, AccountActivity.class));
            return;
        }
        Spinner actionType = (Spinner) findViewById(R.id.tradeAction);
        Spinner tradeType = (Spinner) findViewById(R.id.tradeType);
        EditText txtQuantity = (EditText) findViewById(R.id.txtQuantity);
        EditText txtPrice = (EditText) findViewById(R.id.txtPrice);
        final String price = txtPrice.getText().toString();
        final String quantity = txtQuantity.getText().toString();
        // The order type is the action position plus one: BUY at position 0 gives "1", and
        // position 1 gives "2".
        final String orderType = "" + (actionType.getSelectedItemPosition() + 1);
        final String aid = DataModel.actInfo.getString("aid");
        JSONObject jso = new JSONObject();
        jso.put("product", "stockTrackerAndroid");
        jso.put("token", DataModel.getDataModel().getToken());
        // Type position 0 sends price "0.0" whatever was typed; only position 1 sends the entered
        // price.
        jso.put("price", tradeType.getSelectedItemPosition() == 0 ? "0.0" : price);
        jso.put("type",  orderType);
        jso.put("orderId", "0");
        jso.put("aid", aid);
        jso.put("quantity", quantity);
        jso.put("symbol", tick);
        String url = DataModel.TRADE_URL + "?cmd=openOrder";
        final ServerRequest request = new ServerRequest();
        request.setJso(jso);
        request.setUrl(url);
        // getResponse runs on this worker thread so the network call stays off the main thread;
        // its result reaches the UI only through replyHandler.
        Thread t = new Thread() {
            @Override
            public void run() {
                String result = request.getResponse();
                Message msg = new Message();
                msg.obj = result;
                replyHandler.sendMessage(msg);
            }
        };
        // The dialog is shown before the thread starts, so replyHandler finds it set when it
        // dismisses it.
        dialog = ProgressDialog.show(this, "", "Sending order ...");
        t.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.trade, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The send item is the only menu action handled here; other items go to BaseActivity.
        if (id == R.id.action_send) {
            doSend();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
