/*
 * Shows one paper-trading account as a list of held positions and pending orders, with summary
 * totals, rank and profile picture above it, and keeps it current from the server and a price
 * stream. onStart calls refreshPositions, which fetches every account on a background thread and
 * picks DataModel.actInfo. Its main-thread handler then calls showAccount, which rebuilds the
 * positions list and the portfolio and calls reloadInfo to start streaming, fill the summary and
 * bind the list. The adapter, the swipe menu and the click listeners all read the shared positions
 * field, where rows whose symbol starts with '-' are header or section markers rather than stocks.
 * Users switch accounts from a popup, trade or close by swiping a row, and refresh by pulling the
 * list.
 */
package com.dorlatra.stocktr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuLayout;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.dorlatra.stocktracker.R;

import data.DataModel;
import data.DataStreamer;
import data.Portfolio;
import data.Stock;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.ServerRequest;
import util.Utils;
import util.json.JSONArray;
import util.json.JSONObject;

/**
 * Holds the screen's working state in fields: the portfolio and positions rebuilt by showAccount,
 * the adapter created once by setListAction, and the profile image fetched once per activity
 * instance.
 */
public class AccountActivity extends BaseActivity {
    private ListView listView;
    /**
     * Replaced on each showAccount; populateInfo reads its cash and rows, and startStream hands it
     * to the price streamer.
     */
    Portfolio portfolio;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        setTitle("Paper Trade");

        listView = (ListView) findViewById(R.id.positionsList);
        
        // Tapping the account button lists every account in DataModel.accounts as a popup menu
        // entry.
        final Button btn = (Button) findViewById(R.id.txtAccountNumber);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(AccountActivity.this, btn);
                JSONArray list = DataModel.accounts;
                
                for (int idx=0; idx<list.length(); idx++) {
                	JSONObject act = list.getJSONObject(idx);
                	// Titles take the form name:actNum, for example "Main:1002"; the click handler
                	// below takes the text after the first colon, "1002", as the account number.
                	String acctNum = act.getString("name") + ":" + act.getString("actNum");
                    popup.getMenu().add(acctNum);
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                    	String v = item.getTitle().toString();
                    	String actNum  = v.substring(v.indexOf(':') + 1);
                    	// Storing the choice as "curAcct" makes later refreshPositions calls
                    	// select the same account again instead of the first one.
                    	DataModel.getDataModel().setAttr("curAcct", actNum);
                    	showAccount(actNum);
                    	return true;
                    }
                });
                popup.show();
            }
        });
        
        
    }
    
	/**
	 * Scans DataModel.accounts for the entry whose actNum equals the argument, makes it
	 * DataModel.actInfo, rebuilds positions and the portfolio from it and redraws; when nothing
	 * matches it returns with the screen unchanged.
	 */
	private void showAccount(String actNum) {
    	JSONObject act = null;
    	JSONArray list = DataModel.accounts;
    	for (int idx=0; idx<list.length(); idx++) {
            JSONObject a = list.getJSONObject(idx);
            String n = a.getString("actNum");
            if (n.equals(actNum)) {
            	act = a;
            	break;
            }
    	}
        if (act == null)
        	return;
        
        DataModel.actInfo = act;

        // A new list is built each time, and the adapter reads this field directly, so swapping it
        // and notifying the adapter is enough to redraw.
        positions = new ArrayList<Stock>();

        Stock stock = null;

        // The first two rows are markers, the table header and the Positions label; getView,
        // shouldSwipe and the click listener recognise markers by the leading dash.
        stock = new Stock();
        stock.symbol = "- Header";
        positions.add(stock);

        stock = new Stock();
        stock.symbol = "- Positions";
        positions.add(stock);
        
        // Held positions leave tradeAction null, which is how populateInfo, getView and the swipe
        // menu tell holdings from pending orders.
        if (act.has("positions")) {
	        JSONArray ps = act.getJSONArray("positions");
	        
	        for (JSONObject jso: ((ArrayList<JSONObject>)ps.getArray())) {
	        	stock = new Stock();
	        	stock.symbol = jso.getString("symbol");
	        	stock.quantity = jso.getDouble("quantity");
	        	stock.avgPrice = jso.getDouble("price");
	        	positions.add(stock);
	        }
        }

    	// The Pending orders label is added even when the account has no trades, so the section
    	// header always shows.
    	stock = new Stock();
    	stock.symbol = "- Pending orders";
    	positions.add(stock);

    	if (act.has("trades")) {
        	JSONArray ts = act.getJSONArray("trades");
        
        	for (JSONObject jso: ((ArrayList<JSONObject>)ts.getArray())) {
            	stock = new Stock();
            	stock.symbol = jso.getString("symbol");
            	stock.quantity = jso.getDouble("quantity");
            	stock.avgPrice = jso.getDouble("price");
            	// An act of "1" becomes BUY and any other value SELL; the id is kept so cancel can
            	// send it as orderId.
            	stock.tradeAction = "1".equals(jso.getString("act")) ? "BUY" : "SELL";
            	stock.tradeId = jso.getLong("id");
            	positions.add(stock);
        	}
    	}
   
        // The portfolio receives every row, markers and pending orders included, and its cash
        // comes from the account JSON.
        Portfolio portfolio = new Portfolio("");
        portfolio.setStocks(positions);
        portfolio.cash = act.getDouble("cash");
        this.portfolio = portfolio;
        reloadInfo();
        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.paper_trade, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.act_trade) {
            startActivityForResult(new Intent(this, TradeActivity.class), 1);
            return true;
        }

        if (id == R.id.act_fxtrade) {
            Intent intent = new Intent(this, CurrencyActivity.class);
            intent.putExtra("trade", "YES");
            startActivity(intent);
            return true;
        }

        if (id == R.id.act_logout) {
            DataModel.setUserInfo(null);
            DataModel.actInfo = null;
            finish();
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        // Refreshing here reloads the account each time the screen becomes visible again,
        // including after returning from a trade screen.
        super.onStart(); 

        refreshPositions();
    }

    /**
     * Order matters: the stream is restarted with the new portfolio, the summary filled, the
     * pull-refresh spinner closed, and only then the list bound or notified.
     */
    private void reloadInfo() {
        startStream();
        populateInfo();
        ((SwipeMenuListView)listView).onCompleteRefreshing();
        setListAction();
    }
    
    /**
     * Must be called on the main thread, since the Handler built here delivers to the calling
     * thread and its handleMessage touches views; it is called from onStart, the pull-refresh
     * listener and cancel's handler.
     */
    private void refreshPositions() {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A message carrying text reports a failure; a message without an object means
                // success and shows whichever account the worker stored in DataModel.actInfo.
                if (msg.obj != null) {
                    ((SwipeMenuListView)listView).onCompleteRefreshing();
                    Crouton.makeText(AccountActivity.this, (String) msg.obj, Style.ALERT).show();
                    return;
                }
            	 showAccount(DataModel.actInfo.getString("actNum"));
            }
        };

        Thread processThread = new Thread() {
            public void run() {
                // Posts the stored user info to the actInfo command; the reply holds user fields
                // and the full accounts array.
                JSONObject jso = DataModel.getUserinfo();
                final ServerRequest sr = new ServerRequest();
                sr.setJso(jso);
                sr.setUrl(DataModel.TRADE_URL + "?cmd=actInfo");
                String resp = sr.getResponse();
                
                try {
                	JSONObject reply = new JSONObject(resp);
                	
                	JSONObject userInfo = DataModel.getUserinfo();
                	// A userId from the reply is taken only when none is stored locally, while img
                	// is overwritten with the reply's value only when the local info already has
                	// an img key.
                	if (!userInfo.has("userId") && reply.has("userId"))
                		userInfo.put("userId", reply.getString("userId"));
                	
                	if (userInfo.has("img") )
                		userInfo.put("img", reply.get("img"));
                	
                	DataModel.save();

                	// The account to show is the one matching curAcct, falling back to the first
                	// account when no choice is stored or the stored number is gone; for example a
                	// curAcct of "1002" missing from the reply selects index 0.
                	DataModel.accounts = reply.getJSONArray("accounts");
                	String actNum = DataModel.getDataModel().getAttr("curAcct");
					if (actNum != null) {
	                	JSONObject match = null;
	                	JSONArray list = DataModel.accounts;
	                	for (int idx=0; idx<list.length(); idx++) {
	                		JSONObject obj = list.getJSONObject(idx);
	                		String n = obj.getString("actNum");
	                		if (n.equals(actNum)) {
	                			match = obj;
	                			break;
	                		}
	                	}
	                	if (match == null)
	                		DataModel.actInfo = (JSONObject)DataModel.accounts.get(0);
	                	else
	                		DataModel.actInfo = match;
					} else
						DataModel.actInfo = (JSONObject)DataModel.accounts.get(0);
                } catch (Exception e) {
                    // On any failure, bad JSON included, the list keeps its previous contents; the
                    // refresh indicator is closed and the error shown.
                    handler.sendMessage(handler.obtainMessage(0, "Network Error"));
                    return;
                }

                // A message with a null obj is the success signal the handler checks for.
                Message m = new Message();
                handler.sendMessage(m);
            }
        };
        processThread.start();
    }


    /**
     * The last downloaded bitmap, reused by populateInfo on later refreshes so the picture is
     * fetched only once.
     */
    Bitmap profileImage;
    
    /**
     * Chooses the picture source: an integer img value, for example "123", selects the service's
     * profile image for that id; a non-numeric one fails to parse and falls through to the type
     * check. Type "2" uses a Facebook Graph picture of 80 by 80 for uid, type "4" uses the stored
     * image URL when present, and other types show no picture.
     */
    private void loadProfileImage(ImageView imageView) {
        JSONObject userInfo = DataModel.getUserinfo();
        String imgUrl = null;
        Integer id = null;
        if(userInfo.has("img")){
        	String sid = userInfo.getString("img");
        	try {
        		id = Integer.parseInt(sid);
        	} catch (Exception e) {; }
        }
        
        if (id != null)
        	imgUrl = "http://www.tradeapp.example/service?cmd=profileImg&type=img&userId=" + userInfo.getString("img");
        else {
        	String type = userInfo.getString("type");
        	if ("2".equals(type))
        		imgUrl = "https://graph.facebook.com/" + userInfo.getString("uid") + "/picture?width=80&height=80";
        	else if ("4".equals(type)) {
        		if (userInfo.has("image"))
        			imgUrl = userInfo.getString("image");
        	}
        }

        if (imgUrl != null)
        	showProfileImg(imageView, imgUrl);
    }

    

    public ImageView profileView;
    /**
     * Takes a Bitmap from msg.obj, keeps it as profileImage and shows it in profileView; messages
     * without an object are ignored.
     */
    final Handler imghandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj != null) {
                profileImage = (Bitmap)msg.obj;
                profileView.setImageBitmap((Bitmap)msg.obj);
            }
        }
    };
    
    /**
     * Downloads and decodes the image on a new thread, then hands the result to the main thread
     * through runOnUiThread, since views may only be changed there; any failure is only printed
     * and leaves the view as it was.
     */
    private void showProfileImg(ImageView imageView, final String imgUrl)  {
        profileView = imageView;
        new Thread() {
            public void run() {
                try {
                    URL url = new URL(imgUrl);
                    HttpURLConnection conn= (HttpURLConnection)url.openConnection();  
                    HttpURLConnection.setFollowRedirects(true);
                    InputStream is = conn.getInputStream();
                    Bitmap bm = BitmapFactory.decodeStream(is);
                    is.close();
                    conn.disconnect();
                    profileImage = bm;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            profileView.setImageBitmap(profileImage);
                        }
                    });
                } catch(Exception e) {
                    e.printStackTrace();
                }

            }
        } .start();
    }
    
    /**
     * Ensures loadProfileImage runs once per activity instance, however often populateInfo is
     * called.
     */
    Boolean imageLoaded = false;
    
    /**
     * Fills the summary area, account button, user name, picture and rank from DataModel.actInfo,
     * doing nothing while no account is selected; the price handler calls it on every update.
     */
    private void populateInfo() {
        JSONObject acctInfo = DataModel.actInfo;

        if (acctInfo == null)
            return;
        // A pending order is not a holding: the totals sum the positions only.
        Portfolio portfolio = new Portfolio("");
        portfolio.cash = this.portfolio.cash;
        for (Stock s : this.portfolio.getStocks()) if (s.tradeAction == null) portfolio.getStocks().add(s);

        double mktValue = portfolio.getMktValue();
        // Total is the holdings' market value plus the account's cash, for example 1500.00 plus
        // 500 giving "2000.00"; the cash field itself shows the JSON string unformatted.
        double cash = acctInfo.getDouble("cash");
        double margin = portfolio.getMargin();
        double total = mktValue + cash;
        double pl = portfolio.getUPL();
        double dayPl = portfolio.getDayUPL();

        final Button btn = (Button) findViewById(R.id.txtAccountNumber);
        // Renders as name, number in brackets and a down triangle, for example "Main(1002)  ▼".
        btn.setText(String.format("%s(%s)  \u25BC", acctInfo.getString("name"), acctInfo.getString("actNum")));
        
        TextView txtTotalValue = (TextView) findViewById(R.id.txtTotalValue);
        // When the layout has no total view, the method stops after updating the button.
        if (txtTotalValue == null)
            return;
        txtTotalValue.setText(String.format("%.2f", total));

        TextView txtCash = (TextView) findViewById(R.id.txtCash);
        txtCash.setText(acctInfo.getString("cash"));

        TextView txtMargin = (TextView) findViewById(R.id.txtMargin);
        txtMargin.setText(String.format("%.2f", margin));

        TextView txtPl = (TextView) findViewById(R.id.txtPl);
        txtPl.setText(String.format("%.2f",pl));

        TextView txtDayPl = (TextView) findViewById(R.id.txtDayPl);
        txtDayPl.setText(String.format("%.2f",dayPl));

        TextView txtUserName = (TextView)findViewById(R.id.userName);
        JSONObject userInfo = DataModel.getUserinfo();
        // name is preferred over nickname; with neither, the view keeps its previous text.
        if(userInfo.has("name")){
            txtUserName.setText(userInfo.getString("name"));
        }else if(userInfo.has("nickname")){
            txtUserName.setText(userInfo.getString("nickname"));
        }
        
        ImageView userImage = (ImageView)findViewById(R.id.userImage);
        // The first call starts the download; later calls show profileImage only once that
        // download has finished.
        if(!imageLoaded){
            loadProfileImage(userImage);
            imageLoaded = true;
        } else {
        	if (profileImage != null)
        		userImage.setImageBitmap(profileImage);
        }

        TextView rankView = (TextView)findViewById(R.id.userRank);
        View leaderboardView = findViewById(R.id.leaderboard);
        // Rank is shown only when present and not "-". diff is rank minus prevRank: rank 8 after 5
        // gives +3, a green up arrow and "(↑3)"; rank 5 after 8 gives a red down arrow and "(↓3)".
        // A prevRank that fails to parse leaves diff 0, shown in black without an arrow.
        if (acctInfo.has("rank") && !acctInfo.getString("rank").equals("-")) {
        	try {
        		leaderboardView.setVisibility(View.VISIBLE);
        		rankView.setVisibility(View.VISIBLE);
        		int diff = 0;
        		if (acctInfo.has("prevRank"))
        			try {
        				diff = acctInfo.getInt("rank") - acctInfo.getInt("prevRank");
        			} catch (Exception e) {; }
        		
        		String arrow = "";
        		String diffColor = "black";
        		if (diff > 0) {
        			arrow = "\u2191";
        			diffColor = "#3c7c04";
        		} else if (diff < 0) {
        			arrow = "\u2193";
        			diffColor = "#d21b02";
        		}
        		diff = Math.abs(diff);
            	rankView.setText(Html.fromHtml(String.format("<font color='#333333'>Rank:</font><b> <font size=16>%d</font> <font size=12 color='%s'> (%s%d)</font></b>", acctInfo.getInt("rank"), diffColor, arrow, diff )));
        	} catch (Exception e) { ; }
        } else {
        	rankView.setVisibility(View.INVISIBLE);
        	leaderboardView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Adding 0.5 before callers cast to int rounds to the nearest pixel: 90 dp at density 1.33
     * gives 119.7 + 0.5 = 120.2, so 120.
     */
    private static float dp2px(int dp, Context ctx) {
        final float scale = ctx.getResources().getDisplayMetrics().density;
        return dp * scale + 0.5f;
    }

    /**
     * Collapses a view to zero height instead of changing visibility; showView restores
     * wrap-content height. Both replace the view's params with LinearLayout params, so any earlier
     * margins or weight are dropped.
     */
    public  void hideView(View v) {
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0);
        v.setLayoutParams(param);
    }
    
    public void showView(View v) {
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        v.setLayoutParams(param);
    }

    /**
     * Action 1 buys and 2 sells the symbol; any other value closes the position, selling a long
     * and buying back a short, with the quantity sent as its truncated absolute value: -150.0
     * becomes BUY with "150".
     */
    public void trade(Stock stock, int action) {
    	Intent intent = new Intent(AccountActivity.this, TradeActivity.class);
    	intent.putExtra("ticker", stock.symbol);
    	if (action == 1)
    		intent.putExtra("action", "BUY");
    	else if (action == 2)
    		intent.putExtra("action", "SELL");
    	else {
    		if (stock.quantity > 0)
    			intent.putExtra("action", "SELL");
    		else
    			intent.putExtra("action", "BUY");
    		intent.putExtra("quantity", ""+ (int)Math.abs(stock.quantity));
    	}
    	startActivityForResult(intent, 1);
    }
    
    /**
     * Sends deleteOrder with the account's aid and the order's tradeId on a background thread,
     * then reloads the account on the main thread whatever the server replied.
     */
    public void cancel(Stock stock) {
        final ServerRequest sr = new ServerRequest();
        sr.setUrl(DataModel.TRADE_URL + "?cmd=deleteOrder");
        sr.addParameter("aid", DataModel.actInfo.getString("aid"));
        sr.addParameter("orderId", ""+stock.tradeId);

        
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                refreshPositions();
            }
        };

        Thread processThread = new Thread() {
            public void run() {
                sr.getResponse();
                Message m = new Message();
                handler.sendMessage(m);
            }
        };
        processThread.start();
    }
    
    ProgressDialog dialog;
    /**
     * Read by the adapter and the swipe and click listeners; replaced by showAccount on every
     * refresh.
     */
    List<Stock> positions;
    View header;
    ArrayAdapter<String> adapter;
    /**
     * Cleared before each data change in setListAction.
     */
    Map<String, View> rows = new HashMap<String, View>();

    /**
     * The first call wires pull-to-refresh, the swipe menu, the adapter and item clicks; later
     * calls only clear rows and notify the existing adapter, which already reads the new positions
     * list.
     */
    public void setListAction() {
        
        if (adapter != null) {
        	rows.clear();
            adapter.notifyDataSetChanged();
            listView.invalidateViews();
            return;
        }

	    ((SwipeMenuListView)listView).setListener(new PullRefreshListView.OnRefreshListener(){
			@Override
			public void onRefresh() {
				refreshPositions();
			}
	    });
        
        // step 1. create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            // Every row gets the same three items, index 0 BUY, 1 SELL and 2 Cancel, matching the
            // switch in onMenuItemClick; shouldSwipe retitles the third item for each row.
            @Override
            public void create(SwipeMenu menu, int idx) {
                // create "buy" item
                SwipeMenuItem openItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                openItem.setBackground(new ColorDrawable(Color.rgb(0x43, 0x94,
                        0x0D)));
                // set item width
                openItem.setWidth((int)dp2px(90, AccountActivity.this));
                // set item title
                openItem.setTitle("BUY");
                // set item title fontsize
                openItem.setTitleSize(18);
                // set item title font color
                openItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(openItem);

                // create "sell" item
                SwipeMenuItem ssItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                ssItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                // set item width
                ssItem.setWidth((int)dp2px(90, AccountActivity.this));
                // set item title
                ssItem.setTitle("SELL");
                // set item title fontsize
                ssItem.setTitleSize(18);
                // set item title font color
                ssItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(ssItem);

                // create "cancel" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xCC, 0xCC,
                        0xCC)));
                // set item width
                deleteItem.setWidth((int)dp2px(90, AccountActivity.this));
                deleteItem.setTitleSize(18);
                deleteItem.setTitleColor(Color.WHITE);
                deleteItem.setTitle("Cancel");
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };

        if (listView == null)
        	return;

        // Allows a swipe only on stock rows, not markers, and before opening it relabels the third
        // item Cancel for a pending order or Close for a holding.
        SwipeMenuListView.OnBeforeSwipeListener beforeIt = new SwipeMenuListView.OnBeforeSwipeListener() {
            @Override
            public boolean shouldSwipe(int position, View v) {
            	
            	
            	position--; // position in listview so -1
            	
            	// The list's leading row becomes -1, positions.get throws, and the catch below
            	// refuses the swipe, as it does for any row outside the list.
            	try {
	            	Stock stock = positions.get(position);
	            	if (stock.symbol.startsWith("-"))
	            		return false;
	            	
	            	if (v instanceof SwipeMenuLayout) {
	            		SwipeMenuLayout sl = (SwipeMenuLayout)v;
	            		TextView mi = (TextView)sl.getMenuItem(2);
	            		if (mi != null) {
		            		if (stock.tradeAction != null)
		            			mi.setText("Cancel");
		            		else
		            			mi.setText("Close");
	            		}
	            	}
	            	return true;
            	} catch (Exception e) {; }
            	return false;
            }
        };

        ((SwipeMenuListView)listView).setOnBeforeSwipeListener(beforeIt);
        
        // set creator
        ((SwipeMenuListView) listView).setMenuCreator(creator);
        
        // step 2. listener item click event
        ((SwipeMenuListView) listView).setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
            	// The third item closes a holding through trade with action 3, or cancels a
            	// pending order on the server.
            	Stock stock = positions.get(position);
            	switch (index) {
            	case 0: // buy
            		trade(stock, 1);
            		break;
            	case 1: // sell
            		trade(stock, 2);
            		break;
            	case 2: // cancel/close long/short
            		if (stock.tradeAction == null)
            			trade(stock, 3);
            		else
            			cancel(stock);
            		break;
            	}
            	return false;
            }
        });
        
        // The one-element array only satisfies the constructor; count, items and views all come
        // from positions, so the adapter follows whichever list showAccount last built.
        adapter = new ArrayAdapter<String>(this,
                R.layout.basic_list_item, R.id.txtWatchListItem,
                new String[1]) {
            @Override
            public int getCount() {
                return positions.size();
            }

            @Override
            public String getItem(int position) {
                return positions.get(position).symbol;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            // Row views are recycled, so every branch sets the visibility of each part explicitly
            // rather than relying on the inflated defaults.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Stock stock = positions.get(position);
                // The position entry supplies quantity and average price, while prices and changes
                // come from the quote that Stock.getStock returns for the symbol.
                Stock quote = Stock.getStock(stock.symbol);

                LayoutInflater inflater = 
                        (LayoutInflater)getContext().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
                View row = convertView;
                if(row == null)
                    row = inflater.inflate(R.layout.list_stock_account_view,
                						   parent, false);
                
                
                View tableHeader = row.findViewById(R.id.tableHeader);
                View SectionLabel = row.findViewById(R.id.section);
                View details = row.findViewById(R.id.content_body);
                
                if (stock.symbol.equals("- Header")) {
                    showView(tableHeader);
                	hideView(SectionLabel);
                	hideView(details);
                } else if (stock.symbol.charAt(0) == '-'){
                	hideView(tableHeader);
                	showView(SectionLabel);
                	hideView(details);
                }  else {
                	hideView(tableHeader);
                	hideView(SectionLabel);
                	showView(details);
                }
                
                View alertView = row.findViewById(R.id.alertView);
                if (alertView != null) {
                	// Pending orders show a line such as "BUY 100 @ 12.5"; a price at or below
                	// 0.0001 prints "Market Price", for example "SELL 50 @ Market Price".
                	if (stock.tradeAction != null) {
                		alertView.setVisibility(View.VISIBLE);
	                	TextView lblAlertTime = (TextView)alertView.findViewById(R.id.lblAlertTime);
	                	TextView lblAlertText = (TextView)alertView.findViewById(R.id.lblAlertText);
	                	
	                	lblAlertTime.setVisibility(View.GONE);
	                	lblAlertText.setText(String.format("%s %.0f @ %s", stock.tradeAction, stock.quantity, 
	                			stock.avgPrice > 0.0001 ? ""+stock.avgPrice : "Market Price") );
                	} else
                		alertView.setVisibility(View.GONE);
                }
                
                if (stock.symbol.equals("- Header")) 
                	return row;

                // Section labels drop only the dash, so "- Positions" shows as " Positions" with
                // its leading space.
                if (stock.symbol.charAt(0) == '-') {
                	TextView lblSection = (TextView)row.findViewById(R.id.section_label);
                	lblSection.setText(stock.symbol.substring(1));
                	return row;
                }
                RelativeLayout change = (RelativeLayout) row.findViewById(R.id.change);
                TextView tick = (TextView) row.findViewById(R.id.tick);
                TextView lName = (TextView) row.findViewById(R.id.companyName);
                TextView lPrice = (TextView) row.findViewById(R.id.lastPrice);
                TextView lTime = (TextView) row.findViewById(R.id.lastTime);
                TextView chgValue = (TextView) row.findViewById(R.id.changeValue);
                TextView chgPct = (TextView) row
                        .findViewById(R.id.changePct);

                TextView extQuote = (TextView) row.findViewById(R.id.afterHourQuotes);

                
                tick.setTextColor(Color.BLACK);
                lPrice.setTextColor(Color.BLACK);
                lName.setTextColor(Color.BLACK);
                lTime.setTextColor(Color.BLACK);
                extQuote.setTextColor(Color.BLACK);
                
                // The extended-hours line replaces name and time only while the US market is
                // closed and all four extended fields hold more than one character.
                if (!Utils.isUSMktOpen() && quote.extPrice.length() > 1 && quote.extChangePct.length() > 1 && quote.extChange.length() > 1 && quote.extTime.length() > 1) {
                	extQuote.setVisibility(View.VISIBLE);
                	lName.setVisibility(View.GONE);
                	lTime.setVisibility(View.INVISIBLE);
              		String clr = quote.extChange.startsWith("-") ? "#a21603" : "#048d15";
              		// A percent sign is appended only when the text lacks one: "1.2" shows "1.2%"
              		// and "1.2%" stays as is.
              		String pct = quote.extChangePct.indexOf('%') > 0 ? "" : "%";
                	extQuote.setText(Html.fromHtml(String.format("Ext: %s %s <font color='%s'>%s(%s%s)</font>", quote.getExtTime(),  quote.extPrice, clr, quote.extChange, quote.extChangePct, pct)));
                } else {
                	lName.setVisibility(View.VISIBLE);
                	lTime.setVisibility(View.VISIBLE);
                	extQuote.setVisibility(View.GONE);
                }
                
                row.setTag(stock);

                // Position details show only for holdings with a nonzero quantity; symbols
                // containing '=' after the first character get four decimals for the average
                // price, others two.
                if (stock.quantity != null && stock.quantity != 0 && stock.tradeAction == null) {
                	row.findViewById(R.id.positionView).setVisibility(View.VISIBLE);
                    TextView lblPosition = (TextView)row.findViewById(R.id.lblPosition);
                    String fmt = stock.symbol.indexOf('=') > 0 ? "%.0f @ %.4f" : "%.0f @ %.2f";
                    lblPosition.setText(String.format(fmt, stock.quantity, stock.avgPrice));
                    
                    TextView lblMktValue = (TextView)row.findViewById(R.id.lblMktValue);
                    lblMktValue.setText(String.format("Mkt Value: %.2f", stock.getMktValue()));
        
                    TextView lblPl = (TextView)row.findViewById(R.id.lblPl);
                    lblPl.setText(String.format("P/L:%.2f", stock.getUPL()));
                    
                    TextView lblDayPl = (TextView)row.findViewById(R.id.lblDayPl);
                    lblDayPl.setText(String.format("Day's P/L:%.2f", stock.getDaysUPL()));
                    // Profits above zero show green; zero and losses show red.
                    lblPl.setTextColor(stock.getUPL() > 0 ? Color.rgb(0x47, 0x8b, 0x04) :
                    	Color.rgb(0xb7, 0x15, 0x15));
                    lblDayPl.setTextColor(stock.getDaysUPL() > 0 ? Color.rgb(0x47, 0x8b, 0x04) :
                    	Color.rgb(0xb7, 0x15, 0x15));
                } else 
                	row.findViewById(R.id.positionView).setVisibility(View.GONE);

                
                String ticker = quote.symbol;
                // A leading '^' is dropped, "^ABC" showing "ABC", and a symbol with '=' shows its
                // first six letters split in halves, "ABCDEF=X" showing "ABC.DEF".
                if (ticker.charAt(0) == '^')
                	ticker = ticker.substring(1);
                else if (ticker.indexOf('=') > 0)
                    ticker = ticker.substring(0, 3) + "." + ticker.substring(3, 6);
                tick.setText(ticker);
                lName.setText(quote.name);
                String clr = quote.priceDiff > 0 ? StockListFragment.GREEN : 
                	(quote.priceDiff < 0 ? StockListFragment.RED : "");
                // The last price is split at priceDiffInd and only the tail is coloured by the
                // sign of priceDiff: "12.34" with index 3 gives "12." plain and "34" coloured. If
                // the split fails, the plain price is kept.
                String v = quote.last;
                try {
                	v = String.format("%s<font color='%s'>%s</font>", quote.last.substring(0, quote.priceDiffInd),clr, 
                        quote.last.substring(quote.priceDiffInd));
                } catch (Exception e) {; }
                lPrice.setText(Html.fromHtml(v));
                lTime.setText(quote.getTime());

                // A '+' is prefixed only when the change has no sign, so "0.25" shows "+0.25"
                // while "-0.25" is unchanged; the same prefix goes on the percentage.
                int pd = quote.change.indexOf('+');
                int nd = quote.change.indexOf('-');
                String pn = "";
                if (pd >= 0 || nd >= 0)
                    pn = ""; 
                else
                    pn = "+";
                
                chgValue.setText(pn + quote.change);
                pd = quote.changePct.indexOf('%');
                String pct = pd > 0 ? "" : "%";
                chgPct.setText(pn + quote.changePct+pct);
                // A positive change value gets the green badge; zero and negative get red.
                if (quote.getChangeValue() > 0) {
                    change.setBackgroundResource(R.drawable.gshape);
                } else {
                    change.setBackgroundResource(R.drawable.rshape);
                }
                
                
                View askBidView = row.findViewById(R.id.askBidView);
                if (quote.hasAskBid()) {
                    askBidView.setVisibility(View.VISIBLE);
                    TextView askLable = (TextView)row.findViewById(R.id.askLabel);
                    TextView bidLable = (TextView)row.findViewById(R.id.bidLabel);
                    askLable.setTextColor(Color.BLACK);
                    bidLable.setTextColor(Color.BLACK);
                    TextView askTxt = (TextView)row.findViewById(R.id.askView);
                    TextView bidTxt = (TextView)row.findViewById(R.id.bidView);
                    askTxt.setTextColor(Color.BLACK);
                    bidTxt.setTextColor(Color.BLACK);
                    // Sizes are shown as "price x size" only when askSize holds more than one
                    // character; otherwise only the prices.
                    if (quote.askSize.length() > 1) {
	                    askTxt.setText(String.format("%s x %s", quote.askPrice, quote.askSize));
	                    bidTxt.setText(String.format("%s x %s", quote.bidPrice, quote.bidSize));
                    } else {
	                    askTxt.setText(String.format("%s", quote.askPrice));
	                    bidTxt.setText(String.format("%s", quote.bidPrice));
                    }
                } else 
                    askBidView.setVisibility(View.GONE);
                return row;
            }
        };
        
        if (listView == null)
            return;

        
        listView.setAdapter(adapter);
        listView.invalidate();

        // Taps are shifted back by one to index positions, rows outside the list are ignored and
        // markers do nothing; a stock row opens its detail screen.
        listView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                    	position--;
                        if (position >= 0 && position < positions.size()) {
                        	Stock stock = positions.get(position);
                    		try {
                    			if (stock.symbol.startsWith("-"))
                    				return;
                    			Intent intent = new Intent(AccountActivity.this,
                                        StockDetailActivity.class);
	                            intent.putExtra("ticker", stock.symbol);
	                            startActivity(intent);
                    		} catch (Exception e) { 
                    			;
                    		}
                        }
                    }
                });
    }

    /**
     * Created once on the first startStream and reused for every later portfolio.
     */
    Handler updater;

    public void startStream() {
        if (updater == null)
            updater = new PriceUpdateHandler(this);
        // The current portfolio is passed each time, so the streamer follows the one showAccount
        // most recently built.
        DataStreamer.start(updater, portfolio);
    }

    /**
     * Every message refreshes the summary. The string "update" redraws the whole list and other
     * strings are ignored; a Stock redraws only its row when visible and fades the change badge
     * when its price changed.
     */
    class PriceUpdateHandler extends Handler {

        Context ctx;

        public PriceUpdateHandler(Context ctx) { this.ctx = ctx; }

        @Override
        public void handleMessage(Message m) {
            try {
                Object msg = m.obj;
                populateInfo();

                if (msg instanceof String) {
                	if (msg.equals("update")) {
                        adapter.notifyDataSetChanged();
                        listView.invalidate();
                	}
                    return;
                }

                Stock stock = (Stock)m.obj;
                if (stock == null)
                    return;

                // Adapter rows are compared against the visible range, and getChildAt takes an
                // index relative to the first visible row: first visible 4 and pos 6 give child 2.
                int pos = portfolio.getStockList().indexOf(stock.symbol)
                		+ 1; // list view has header

                if (pos < 0)
                    return;

                ListView listView = (ListView) findViewById(R.id.positionsList);
                int firstVisiblePosition = listView.getFirstVisiblePosition();
                int lastVisiblePosition = listView.getLastVisiblePosition();

                if (pos < firstVisiblePosition || pos > lastVisiblePosition)
                    return;

                View view = listView.getChildAt(pos - firstVisiblePosition);
                // Passing the existing child to getView rebinds that row in place instead of
                // redrawing the whole list.
                view = listView.getAdapter().getView(pos, view, listView);
                
                view = view.findViewById(R.id.change);
                if (view == null)
                    return;

                if (!stock.priceChange)
                    return;
                
                view.startAnimation(AnimationUtils.loadAnimation(ctx, R.anim.fade));
            } catch (Exception e) {
                // Any failure while updating is passed to ExceptionReport instead of ending the
                // handler.
                ExceptionReport.report(e);
            }
        }
    }

    public void onMoreFundClick(View v) {
	}

    public void  onTradeLog(View view) {
        Intent intent = new Intent(this, BroswerView.class);
        // The timestamp parameter makes each requested URL distinct; aid identifies the current
        // account.
        intent.putExtra("url", String.format("https://www.tradeapp.example/tradelog.html?aid=%s&r=%d", 
                DataModel.actInfo.getString("aid"), System.currentTimeMillis()));
        intent.putExtra("title", "Trade Log");
        startActivity(intent);
    }

    public void onContest(View view) {
        Intent intent = new Intent(this, BroswerView.class);
        JSONObject jso = DataModel.getUserinfo();
        // Missing userId, uid or type keys are sent as empty values rather than left out of the
        // URL.
        intent.putExtra("url", String.format("https://www.tradeapp.example/contestlist.html?userId=%s&uid=%s&type=%s&r=%d",
                jso.has("userId") ? jso.getString("userId") : "",
                jso.has("uid") ? jso.getString("uid") : "",
                jso.has("type") ? jso.getString("type") : "", System.currentTimeMillis()));
        intent.putExtra("title", "Contests");
        startActivity(intent);
    }

    public void onLeaderboard(View view) {
    	// The leaderboard opens only for accounts entered in a contest, that is, those with a
    	// contestId.
    	if (!DataModel.actInfo.has("contestId"))
    		return;
        Intent intent = new Intent(this, BroswerView.class);
        intent.putExtra("url", "https://www.tradeapp.example/leaderboard.jsp?contestId=" + DataModel.actInfo.getString("contestId"));
        intent.putExtra("title", "Leader board");
        startActivity(intent);
    }

}
