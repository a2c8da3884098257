/*
 * Lets the user place a stock order with a linked broker for one symbol, while a live quote is
 * shown. Broker credentials are kept as a JSON string in DataModel under the broker name, and
 * onStart loads them into the shared TradeIt instance. Sending validates the form, builds a
 * request from the spinners and text fields, and reviews the trade on a worker thread;
 * responseHandler then offers a dialog whose Submit places it. A REST path instead feeds each
 * reply into processResponse, which can ask for an account or a security answer and post again.
 */
package com.dorlatra.stocktr;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlatra.stocktracker.R;

import data.DataModel;
import data.DataStreamer;
import data.Stock;
import data.TradeIt;
import data.UrlReader;

import java.util.Iterator;

import util.json.JSONArray;
import util.json.JSONObject;

/**
 * Network calls run on plain threads, and their replies come back through Handlers created on the
 * main thread, so the UI is only touched from there.
 */
public class BrokerTradeActivity extends BaseActivity {
    /**
     * Symbol being traded; it stays null until one is passed in the intent or picked through
     * TickSearchActivity.
     */
    private String tick;
    /**
     * Broker name from the intent, also used as the DataModel key for that broker's stored
     * authentication JSON.
     */
    private String broker;
    public String getBroker() {return broker;}
    /**
     * Builds the trade request: the stored auth JSON goes under authenticationInfo, and the order
     * fields go under orderInfo. The same order fields are also copied to the top level, because
     * doSend reads action, quantity, symbol, type, limitPrice and expiration from there. For
     * example, "Sell" at position 1, "Market" at position 0, quantity "10" and symbol "BRK-B" give
     * action "sell", type "market", limitPrice "0.0" and symbol "BRK.B".
     */
    public JSONObject createReqObject() {
        JSONObject json = new JSONObject();
        String token = DataModel.getDataModel().getAttr(getBroker());
        JSONObject jauth = new JSONObject(token);
        JSONObject orderInfo = new JSONObject();
        json.put("broker", getBroker());
        json.put("authenticationInfo", jauth);
        json.put("orderInfo", orderInfo);
        json.put("publisherDomain", "StockTracker");
        json.put("asynch", "false");
        json.put("action", "trade");
        json.put("supportMultiAccounts", "true");

        Spinner actionV = findViewById(R.id.tradeAction);
        Spinner typeV = findViewById(R.id.tradeType);
        EditText qtyV = findViewById(R.id.txtQuantity);
        EditText priceV = findViewById(R.id.txtPrice);
        String price = priceV.getText().toString();
        String qty = qtyV.getText().toString();
        // Spinner positions index straight into these arrays, so their order must match the item
        // order of broker_trade_type and broker_trade_action.
        String[] priceTypes = new String[]{"market", "limit"};
        String[] actions = new String[]{"buy", "sell", "sellShort", "buyToCover"};
        // A market order ignores any typed price and sends "0.0" as its limit price.
        if (typeV.getSelectedItemPosition() == 0) price = "0.0";
        JSONObject p = new JSONObject();
        p.put("limitPrice", price);
        p.put("type", priceTypes[typeV.getSelectedItemPosition()]);
        orderInfo.put("price", p);
        orderInfo.put("quantity", qty);
        orderInfo.put("symbol", tick.replace('-','.'));
        orderInfo.put("action", actions[actionV.getSelectedItemPosition()]);
        orderInfo.put("expiration", "day");
        json.put("limitPrice", price);
        json.put("type", priceTypes[typeV.getSelectedItemPosition()]);
        json.put("price", p);
        json.put("quantity", qty);
        json.put("symbol", tick.replace('-','.'));
        json.put("action", actions[actionV.getSelectedItemPosition()]);
        json.put("expiration", "day");
        return json;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard closed when the form opens, so the quote stays visible.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_broker_trade);
        tick = getIntent().getStringExtra("ticker");
        broker = getIntent().getStringExtra("broker");
        String action = getIntent().getStringExtra("action");
        EditText txtQty = findViewById(R.id.txtQuantity);
        String quantity = getIntent().getStringExtra("quantity");
        // Quantity is prefilled only when the caller passes one.
        if (quantity != null) txtQty.setText(quantity);
        setTitle("Trade with " + broker);
        Spinner spActionV = findViewById(R.id.tradeAction);
        ArrayAdapter<CharSequence> actionAdapter = ArrayAdapter.createFromResource(this, R.array.broker_trade_action, android.R.layout.simple_spinner_item);
        actionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spActionV.setAdapter(actionAdapter);
        // An incoming SELL action preselects position 1, which createReqObject maps to "sell"; any
        // other value leaves "buy".
        if ("SELL".equals(action)) spActionV.setSelection(1);
        Spinner spTypeV = findViewById(R.id.tradeType);
        ArrayAdapter<CharSequence> tpAdapter = ArrayAdapter.createFromResource(this, R.array.broker_trade_type, android.R.layout.simple_spinner_item);
        tpAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spTypeV.setAdapter(tpAdapter);

    }

    /**
     * Opens the symbol search with request code 1; the chosen symbol arrives in onActivityResult.
     */
    public void selectTick() {
        Intent intent = new Intent(this, TickSearchActivity.class);
        intent.putExtra("srcView", "alerts");
        intent.putExtra("allowDup", "true");
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled search keeps the current symbol.
        if (resultCode != RESULT_OK) return;
        tick = data.getStringExtra("tick");
        // Shows the cached quote for the new symbol at once, before the streamer sends an update.
        setPrice();

    }

    @Override
    public void onStart() {
        super.onStart();
        Button tickV = findViewById(R.id.ticker);
        // With no symbol, the ticker button prompts for one.
        if (tick == null) {
            tickV.setText("Select Symbol");
        } else {
            tickV.setText(tick);
            setPrice();
        }
        // The streamer posts Stock messages to updater, which drops any whose symbol is not the
        // current tick.
        DataStreamer.start(updater);
        String token = DataModel.getDataModel().getAttr(broker);
        JSONObject jauth = new JSONObject(token);
        trader.setJSON(jauth);
        // With no stored account list, the broker is authenticated in the background. The
        // refreshed JSON is saved only when the error code is 0, so later starts skip this step
        // once accounts are stored.
        if (!jauth.has("accounts")) new Thread() {
            @Override
            public void run() {
                trader.auth();
                if (trader.getErrorCode() != 0) return;
                DataModel.getDataModel().setAttr(broker, trader.toJSON().toString());
            }
        }.start();


    }

    /**
     * Routes the cached Stock through updater so both cached and streamed quotes share one
     * rendering path; a null lookup is ignored by the handler.
     */
    public void setPrice() {
        Stock curS = Stock.getStock(tick);
        Message mesg = new Message();
        mesg.obj = curS;
        updater.sendMessage(mesg);

    }
    /**
     * Renders a quote into the price, change and ask/bid views. It returns early if a view is
     * missing or the message is not a Stock for the current symbol.
     */
    Handler updater = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj == null || !(msg.obj instanceof Stock)) return;
            Stock s = (Stock) msg.obj;
            if (!s.symbol.equals(tick)) return;
            TextView pv = findViewById(R.id.txtCurPrice);
            if (pv == null) return;
            String colors = "";
            if (s.priceDiff > 0) colors = StockListFragment.GREEN;
            else if (s.priceDiff < 0) colors = StockListFragment.RED;
            String newtxt = s.last;
            try {
               // Colors only the part of the price from priceDiffInd on; for last "123.45" with
               // priceDiffInd 4 this gives "123." plus a colored "45". If the index is out of
               // range, the plain price is kept.
               newtxt = String.format("%s<font color='%s'>%s</font>", s.last.substring(0, s.priceDiffInd), colors, s.last.substring(s.priceDiffInd));
            } catch (Exception ex) {}
            pv.setText(Html.fromHtml(newtxt));
            pv = findViewById(R.id.txtPriceChange);
            if (pv == null) return;
            pv.setText(String.format("%s (%s)", s.change, s.changePct));
            // Only a positive change is green; zero and negative changes are red.
            pv.setTextColor(s.getChangeValue() > 0 ? Color.rgb(71, 139, 4) : Color.rgb(183, 21, 21));
            // The ask/bid row is shown only when the quote carries both sides, and hidden
            // otherwise.
            if (s.hasAskBid()) {
                findViewById(R.id.askBidView).setVisibility(View.VISIBLE);
                pv = findViewById(R.id.askView);
                if (pv == null) return;
                pv.setText(String.format("%s x %s", s.askPrice, s.askSize));
                pv = findViewById(R.id.bidView);
                if (pv == null) return;
                pv.setText(String.format("%s x %s", s.bidPrice, s.bidSize));
            } else findViewById(R.id.askBidView).setVisibility(View.GONE);
        }
    };
    /**
     * Shared by the onStart auth, doSend, submitOrder and setDefaultAccount; each loads the latest
     * stored JSON into it first.
     */
    TradeIt trader = new TradeIt(this);
    /**
     * Receives TradeIt replies after doSend registers it as the observer. REVIEW_ORDER opens the
     * confirm dialog, SUCCESS toasts and closes the screen, and ERROR toasts the messages; other
     * statuses are ignored.
     */
    Handler responseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            JSONObject res = trader.getResponse();
            String status = res.getString("status");
            if ("REVIEW_ORDER".equals(res.getString("status"))) {
                reviewOrder(trader.getResponse());
            } else if ("SUCCESS".equals(status)) {
                Toast.makeText(BrokerTradeActivity.this, res.getString("shortMessage"), Toast.LENGTH_LONG).show();
                BrokerTradeActivity.this.finish();
            } else if ("ERROR".equals(status)) {
                String mesg = res.getString("shortMessage");
                if (res.has("longMessages")) {
                    // Each entry in longMessages is added on its own line under the short message.
                    Iterator iterator = res.getJSONArray("longMessages").getArray().iterator();
                    while (iterator.hasNext()) {
                        mesg += "\n" + iterator.next();
                    }
                }
                Toast.makeText(BrokerTradeActivity.this, mesg, Toast.LENGTH_LONG).show();
            }

        }
    };
    /**
     * Checks that a symbol is chosen and a quantity is entered, and for a limit order (type
     * position 1) that a price is also entered. The first failure marks its field and stops the
     * check.
     */
    private boolean validForm() {
        if (tick == null) {
            Toast.makeText(this, "No symbol is selected", Toast.LENGTH_SHORT).show();
            return false;
        }
        EditText qtyV = findViewById(R.id.txtQuantity);
        EditText priceV = findViewById(R.id.txtPrice);
        String price = priceV.getText().toString();
        String qty = qtyV.getText().toString();
        Spinner typeV = findViewById(R.id.tradeType);

        if (qty == null || qty.length() == 0) {
            qtyV.setError(Html.fromHtml("<font color='red'>" + getString(R.string.error_field_required) + "</font>"));
            qtyV.requestFocus();
            return false;
        }
        // a limit order needs a price
        if (typeV.getSelectedItemPosition() == 1 && (price == null || price.length() == 0)) {
            priceV.setError(Html.fromHtml("<font color='red'>" + getString(R.string.error_field_required) + "</font>"));
            priceV.requestFocus();
            return false;
        }
        return  true;
    }
    /**
     * Places the trade already reviewed on trader, on a worker thread; its reply goes to whatever
     * observer is registered on trader.
     */
    private void submitOrder() {
        new Thread() {
            @Override
            public void run() {
                trader.placeTrade();
            }
        }.start();
    }

    /**
     * Validates the form, refreshes trader's auth from DataModel and routes replies to
     * responseHandler. It then runs the review call off the main thread, using the top-level
     * fields of the request.
     */
    public void doSend() {
        if (!validForm()) return;
        final JSONObject req = createReqObject();
        String token = DataModel.getDataModel().getAttr(broker);
        JSONObject jauth = new JSONObject(token);
        trader.setJSON(jauth);
        trader.setObserver(responseHandler);
        new Thread() {
            @Override
            public void run() {
                trader.reviewTrade(req.getString("action"), req.getString("quantity"),
                        req.getString("symbol"), req.getString("type"), req.getString("limitPrice"),
                        null, req.getString("expiration"));
            }
        }.start();
    }

    /**
     * Posts the whole request to the authenticateAndTradeStocksOrEtfs endpoint and passes the JSON
     * reply to processResponse.
     */
    public void doSend2() {
        if (!validForm()) return;
        final String url = DataModel.getBrokerTradeUrl() + "authenticateAndTradeStocksOrEtfs";
        final JSONObject req = createReqObject();
        // Created on the main thread, so handleMessage runs there and may dismiss the dialog and
        // show UI.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                dialog.dismiss();
                String mesg = (String) msg.obj;
                // A null reply only dismisses the progress dialog.
                if (mesg == null) return;
                try {
                    JSONObject resp = new JSONObject(mesg);
                    processResponse(resp);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        final Thread thread = new Thread() {
            String res = null;
            @Override
            public void run() {
                res = UrlReader.tradeRest(url, req);
                Message msg = new Message();
                msg.obj = res;
                handler.sendMessage(msg);
            }
        };
        thread.start();
        // Assigned after the thread starts, but the handler's message cannot run until this
        // main-thread method returns, so dialog is set before handleMessage reads it.
        dialog = ProgressDialog.show(BrokerTradeActivity.this, "Send Order", "Sending...");
    }
    /**
     * Central dispatch for REST replies: it reviews, asks for information, finishes on success or
     * toasts errors. Unlisted statuses do nothing.
     */
    public void processResponse(JSONObject res) {
        String s = res.getString("status");
        if ("REVIEW_ORDER".equals(s)) {
            reviewOrder(res);
        } else if ("INFORMATION_NEEDED".equals(s)) {
            informationNeeded(res);
        } else if ("SUCCESS".equals(s)) {
            Toast.makeText(this, res.getString("shortMessage"), Toast.LENGTH_LONG).show();
            finish();
        } else if ("ERROR".equals(s)) {
            String mesg = res.getString("shortMessage");
            if (res.has("longMessages")) {
                Iterator iterator = res.getJSONArray("longMessages").getArray().iterator();
                while (iterator.hasNext()) {
                    mesg += "\n" + iterator.next();
                }
            }
            Toast.makeText(this, mesg, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Summarises the order as action, symbol, quantity@price plus estimated total. The dialog can
     * only be closed with Cancel, which does nothing, or Submit.
     */
    public void reviewOrder(final JSONObject res) {
        JSONObject ord = res.getJSONObject("orderDetails");
        String mesg = String.format("%s %s %s@%s\n Estimated Total Cost: %s",ord.getString("orderAction"),
                ord.getString("orderSymbol"),
                ord.getString("orderQuantity"),
                ord.getString("orderPrice"),
                ord.getString("estimatedTotalValue"));
        new AlertDialog.Builder(this)
                .setTitle("Review Order")
                .setMessage(mesg)
                .setCancelable(false)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // This calls the no-argument submitOrder, which places the trade through
                        // trader.
                        submitOrder();
                    }
                }).create().show();
    }

    /**
     * Handles an INFORMATION_NEEDED reply in one of three ways. SELECT_ACCOUNT takes precedence,
     * then a list of security answers shown as a menu, and otherwise a free-text answer to
     * securityQuestion.
     */
    public void informationNeeded(final JSONObject res) {
        JSONArray opt = res.has("securityQuestionOptions") ? res.getJSONArray("securityQuestionOptions") : null;
        String infoType = !res.has("informationType") ? null : res.getString("informationType");
        int i;
        if ("SELECT_ACCOUNT".equals(infoType)) {
            final JSONArray accounts = res.getJSONArray("accountList");
            PopupMenu pm = new PopupMenu(BrokerTradeActivity.this, findViewById(R.id.ticker));
            for (i = 0; i < accounts.length(); i++) pm.getMenu().add(accounts.getJSONObject(i).getString("name"));
            pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem mi) {
                    String name = mi.getTitle().toString();
                    int sel = 0;
                    // Maps the tapped title back to its index by name; the first match wins, and
                    // the index stays 0 if none matches.
                    for (int j = 0; j < accounts.length(); j++)
                        if (name.equals(accounts.getJSONObject(j).getString("name"))) {
                            sel = j;
                            break;
                        }
                    selectAccount(sel, res);
                    return true;
                }
            });
            pm.show();
        } else if (opt != null && opt.length() > 0) {
            PopupMenu pm = new PopupMenu(BrokerTradeActivity.this, findViewById(R.id.ticker));
            for (i = 0; i < opt.length(); i++) pm.getMenu().add(opt.getString(i));
            pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem mi) {
                    String ans = mi.getTitle().toString();
                    sendAnswer(ans, res);
                    return true;
                }
            });
            pm.show();
        } else {
            // With no fixed options, the answer is typed into a plain text field; Cancel drops the
            // request.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Information needed");
            builder.setMessage(res.getString("securityQuestion"));
            final EditText input = new EditText(this);
            builder.setView(input);
            builder.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String value = input.getText().toString();
                            sendAnswer(value, res);
                        }
                    });

            builder.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            builder.show();
        }
    }

    /**
     * Posts the session token and the chosen account object to selectAccount; the reply goes back
     * through processResponse.
     */
    public void selectAccount(int item, JSONObject res) {
        final String url = DataModel.getBrokerTradeUrl() + "selectAccount";
        final JSONObject req = new JSONObject();
        req.put("broker", getBroker());
        req.put("asynch", "false");
        req.put("token", res.getString("token"));
        JSONArray accounts = res.getJSONArray("accountList");
        req.put("accountInfo", accounts.getJSONObject(item));
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                dialog.dismiss();
                String mesg = (String) msg.obj;
                if (mesg == null) return;
                try {
                    JSONObject resp = new JSONObject(mesg);
                    processResponse(resp);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        final Thread thread = new Thread() {
            String reply = null;
            @Override
            public void run() {
                reply = UrlReader.tradeRest(url, req);
                Message msg = new Message();
                msg.obj = reply;
                handler.sendMessage(msg);
            }
        };
        // The dialog is shown before the thread starts, so it exists before any reply can dismiss
        // it.
        dialog = ProgressDialog.show(BrokerTradeActivity.this, "Submit Order", "Sending...");

        thread.start();
    }
    /**
     * Posts the user's answer with the session token to answerSecurityQuestion; processResponse
     * handles the reply, which may ask again.
     */
    public void sendAnswer(String ans, final JSONObject res) {
        final String url = DataModel.getBrokerTradeUrl() + "answerSecurityQuestion";
        final JSONObject req = new JSONObject();
        req.put("broker", getBroker());
        req.put("asynch", "false");
        req.put("token", res.getString("token"));
        req.put("securityAnswer", ans);
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                dialog.dismiss();
                String mesg = (String) msg.obj;
                if (mesg == null) return;
                try {
                    JSONObject resp = new JSONObject(mesg);
                    processResponse(resp);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        final Thread thread = new Thread() {
            String reply = null;
            @Override
            public void run() {
                reply = UrlReader.tradeRest(url, req);
                Message msg = new Message();
                msg.obj = reply;
                handler.sendMessage(msg);
            }
        };
        dialog = ProgressDialog.show(BrokerTradeActivity.this, "Submit Order", "Sending...");

        thread.start();

    }
    /**
     * Places the trade for the session token from a REST reply, through the placeTrade endpoint,
     * and sends the result to processResponse.
     */
    public void submitOrder(JSONObject res) {
        final String url = DataModel.getBrokerTradeUrl() + "placeTrade";
        final JSONObject req = new JSONObject();
        req.put("broker", getBroker());
        req.put("token", res.getString("token"));
        req.put("asynch", "false");
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                dialog.dismiss();
                String mesg = (String) msg.obj;
                if (mesg == null) return;
                try {
                    JSONObject resp = new JSONObject(mesg);
                    processResponse(resp);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        final Thread thread = new Thread() {
            String res = null;
            @Override
            public void run() {
                res = UrlReader.tradeRest(url, req);
                Message msg = new Message();
                msg.obj = res;
                handler.sendMessage(msg);
            }
        };
        dialog = ProgressDialog.show(BrokerTradeActivity.this, "Submit Order", "Sending...");

        thread.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.trade, menu);
        return true;
    }
    /**
     * One progress dialog shared by all REST requests; each request overwrites it, so only one is
     * expected at a time.
     */
    ProgressDialog dialog;
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_send) {
            doSend();
            return true;
        } else if (id == R.id.action_account) {
            // Calls the no-argument overload, which lists the accounts stored for this broker.
            selectAccount();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lists the account names from the stored auth JSON and makes the tapped one the default; it
     * does nothing when no accounts are stored.
     */
    public void selectAccount() {
        String token = DataModel.getDataModel().getAttr(broker);
        JSONObject jauth = new JSONObject(token);
        if (!jauth.has("accounts")) return;
        final JSONArray accounts = jauth.getJSONArray("accounts");
        PopupMenu pm = new PopupMenu(BrokerTradeActivity.this, findViewById(R.id.ticker));
        for (int i = 0; i < accounts.length(); i++)
            pm.getMenu().add(accounts.getJSONObject(i).getString("name"));
        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem mi) {
                String name = mi.getTitle().toString();
                int sel = 0;
                for (int j = 0; j < accounts.length(); j++)
                    if (name.equals(accounts.getJSONObject(j).getString("name"))) {
                        sel = j;
                        break;
                    }
                setDefaultAccount(sel);
                return true;
            }
        });
        pm.show();
    }
    /**
     * Stores the chosen account as defaultAccount in the auth JSON, pushes it to trader and
     * DataModel, and shows it in the title as broker-name.
     */
    public void setDefaultAccount(int sel) {
        String token = DataModel.getDataModel().getAttr(broker);
        JSONObject jauth = new JSONObject(token);
        JSONObject account = jauth.getJSONArray("accounts").getJSONObject(sel);
        jauth.put("defaultAccount", account);
        trader.setJSON(jauth);
        DataModel.getDataModel().setAttr(broker, jauth.toString());
        setTitle(broker + "-" + account.getString("name"));
    }

}
