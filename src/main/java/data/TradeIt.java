/*
 * Drives a brokerage session against a JSON REST API. link trades credentials for a user id and
 * token, auth turns those into a session token and account list, and the account and order methods
 * call their endpoints with that token. Each request is a blocking POST through
 * UrlReader.tradeRest, while dialogs and progress indicators are posted to the main looper. When
 * session state is missing or a call returns code 600, the pending operation is recorded in
 * afterAuth and resumed by auth after success. Results land in shared fields such as response,
 * defaultAccount, errorCode and errorMessage, and fireEvent tells the observer Handler.
 */
package data;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import util.Utils;
import util.json.JSONArray;
import util.json.JSONObject;

public class TradeIt {

	/**
	 * Holds the last JSON reply stored by auth, doSendAnswer, getError, placeTrade or a successful
	 * review; informationNeeded, doSendAnswer and placeTrade read their token from it.
	 */
	public JSONObject getResponse() {
		return response;
	}

	public void setResponse(JSONObject response) {
		this.response = response;
	}

	public Handler getObserver() {
		return observer;
	}

	/**
	 * This Handler gets one empty Message from fireEvent when a load, review, placement or failed
	 * authentication finishes; with a null observer no notification is sent.
	 */
	public void setObserver(Handler observer) {
		this.observer = observer;
	}

	/**
	 * Restores a session saved by toJSON. name is read unconditionally, the other keys only when
	 * present, so absent keys keep the current field values.
	 */
	public void setJSON(JSONObject j) {
		this.broker = j.getString("name");
		if (j.has("userId"))
			this.userId = j.getString("userId");
		if (j.has("token"))
			this.token = j.getString("token");
		if (j.has("defaultAccount"))
			this.defaultAccount = j.getJSONObject("defaultAccount");
		if (j.has("accounts"))
			this.accounts = j.getJSONArray("accounts");
		if (j.has("userToken"))
			this.userToken = j.getString("userToken");
	}

	/**
	 * Serialises the session in the key layout setJSON reads back; id, pass and the error fields
	 * are not written. defaultAccount carries the availableCash, buyingPower, positions and orders
	 * merged in by the loaders.
	 */
	public JSONObject toJSON() {
		JSONObject j = new JSONObject();
		j.put("name", this.broker);
		j.put("userId", this.userId);
		j.put("token", this.token);
		j.put("userToken", this.userToken);
		j.put("accounts", accounts);
		j.put("defaultAccount", defaultAccount);
		return j;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserToken() {
		return userToken;
	}

	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getBroker() {
		return broker;
	}

	public void setBroker(String broker) {
		this.broker = broker;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public JSONArray getAccounts() {
		return accounts;
	}

	public void setAccounts(JSONArray accounts) {
		this.accounts = accounts;
	}

	public JSONObject getDefaultAccount() {
		return defaultAccount;
	}

	public void setDefaultAccount(JSONObject defaultAccount) {
		this.defaultAccount = defaultAccount;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * accounts and defaultAccount come from a successful auth or doSendAnswer; defaultAccount is
	 * also the cache that loadPosition and loadOpenOrders write balances, positions and orders
	 * into.
	 */
	JSONArray accounts;
	JSONObject defaultAccount;
	String broker;
	String id;
	String pass;
	String errorMessage;
	/**
	 * Set to 0 after success; otherwise it holds the server code taken by getError, where 600
	 * makes the callers re-authenticate and retry.
	 */
	int errorCode;

	String userId;
	String userToken;
	/**
	 * Session token set by auth or doSendAnswer, then replaced by the one returned with a
	 * successful order review.
	 */
	String token;
	JSONObject response;
	Context context;
	Handler observer;
	/**
	 * Sent as apiKey in every request body built by tRequest.
	 */
	static String API_KEY = "YOUR_API_KEY";
	/**
	 * Base URL; each call appends an endpoint path with String.format.
	 */
	static String TRADE_URL = "https://ems.tradingticket.com/api/v1";

	/**
	 * getError and networkError cast context to Activity, so it must be an Activity when errors
	 * are reported.
	 */
	public TradeIt(Context context) {
		this.context = context;
	}

	/**
	 * Starts every request body with the apiKey so each caller only adds its endpoint fields.
	 */
	public JSONObject tRequest() {
		JSONObject json = new JSONObject();
		json.put("apiKey", API_KEY);
		return json;
	}

	/**
	 * On SUCCESS it stores userId and userToken, the credentials auth needs, and clears the error
	 * state. broker, id and pass are assigned before the request, so they change even when the
	 * call fails or the body is null.
	 */
	public void link(String id, String pass, String broker) {
		JSONObject req = tRequest();
		this.broker = broker;
		this.id = id;
		this.pass = pass;
		req.put("id", id);
		req.put("password", pass);
		req.put("broker", broker);
		String url = String.format("%s%s", TRADE_URL, "/user/oAuthLink");
		showBusy("Linking account...");
		String buff = UrlReader.tradeRest(url, req);
		dismissBusy();
		if (buff == null) {
			networkError();
			return;
		}
		JSONObject json = new JSONObject(buff);
		String status = json.getString("status");
		if (status.equals("SUCCESS")) {
			this.userId = json.getString("userId");
			this.userToken = json.getString("userToken");
			this.errorCode = 0;
			errorMessage = "";
		} else {
			getError(json);
		}
	}

	/**
	 * Keeps the failed reply in response and takes code only if present, so a reply without it
	 * leaves the previous errorCode. shortMessage and every longMessages entry are joined with no
	 * separator, e.g. "Denied" with ["A","B"] gives "DeniedAB", and shown as an alert.
	 */
	void getError(JSONObject json) {
		response = json;
		{
			if (json.has("code"))
				errorCode = json.getInt("code");
			errorMessage = json.getString("shortMessage");
			for (Object o : json.getJSONArray("longMessages").getList()) {
				errorMessage += o.toString();
			}
			Activity activity = (Activity) context;
			Utils.showMsg(errorMessage, Style.ALERT);
		}
	}

	/**
	 * Which operation auth() and doSendAnswer resume after a successful authentication.
	 */
	public enum AFTER_AUTH {
		NONE, LOADINFO, TRADE, CANCEL
	};

	/**
	 * Set by whichever operation found the session missing or expired, then read by auth and
	 * doSendAnswer after success. Nothing sets it back to NONE, so a later successful auth repeats
	 * the last recorded operation.
	 */
	AFTER_AUTH afterAuth = AFTER_AUTH.NONE;

	/**
	 * Handles an INFORMATION_NEEDED reply saved in response. With a non-empty
	 * securityQuestionOptions it shows a single-choice list, otherwise a free-text prompt for
	 * securityQuestion. Both dialogs are posted to the main looper so they are built on the UI
	 * thread whatever thread calls this, and the chosen answer goes to sendAnswer.
	 */
	public void informationNeeded() {

		// Captured in a final local so the posted Runnable uses this reply even if response
		// changes before it runs.
		final JSONObject info = response;

		JSONArray _options = null;
		if (info.has("securityQuestionOptions")) {
			_options = info.getJSONArray("securityQuestionOptions");
		}

		String type = null;
		if (info.has("informationType"))
			type = info.getString("informationType");

		final JSONArray options = _options;

		if (options != null && options.length() > 0) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					AlertDialog.Builder dig = new AlertDialog.Builder(context);
					dig.setTitle("Information needed");
					final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
							context, android.R.layout.select_dialog_singlechoice);
					for (int i = 0; i < options.length(); ++i) {
						arrayAdapter.add(options.getString(i));
					}
					dig.setNegativeButton("cancel",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					// Tapping an item submits its text at once; the list has no confirm button.
					dig.setAdapter(arrayAdapter,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									String strName = arrayAdapter
											.getItem(which);
									sendAnswer(strName);
								}
							});
					dig.show();
				}
			});
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
					alert.setTitle("Information needed");
					alert.setMessage(info.getString("securityQuestion"));
					final EditText input = new EditText(context);
					alert.setView(input);
					alert.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									String value = input.getText().toString();
									sendAnswer(value);
								}
							});
					// Cancel submits nothing, so the pending afterAuth operation is not resumed.
					alert.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// canceled.
								}
							});
					alert.show();
				}
			});
		}
	}

	/**
	 * Called from dialog click handlers on the UI thread, so the blocking request runs on a new
	 * thread.
	 */
	public void sendAnswer(final String value) {
		new Thread() {
			public void run() {
				doSendAnswer(value);
			}
		}.start();
	}

	/**
	 * Answers with the token from the INFORMATION_NEEDED reply, then branches like auth: SUCCESS
	 * stores token and accounts and resumes afterAuth, another INFORMATION_NEEDED shows the next
	 * question, and any other status reports the error and notifies the observer.
	 */
	public void doSendAnswer(String value) {
		JSONObject req = tRequest();
		req.put("securityAnswer", value);
		req.put("token", response.getString("token"));

		String url = String.format("%s%s", TRADE_URL,
				"/user/answerSecurityQuestion");
		showBusy("Submitting security answer...");
		String buff = UrlReader.tradeRest(url, req);
		dismissBusy();
		if (buff == null) {
			networkError();
			return;
		}
		JSONObject json = new JSONObject(buff);
		response = json;
		String status = json.getString("status");

		if ("SUCCESS".equals(status)) {
			token = json.getString("token");
			accounts = json.getJSONArray("accounts");
			// An account already chosen or restored through setJSON is kept; only when none exists
			// does the first listed account become the default.
			if (defaultAccount == null)
				defaultAccount = (JSONObject) accounts.get(0);
			errorCode = 0;
			errorMessage = "";
			if (afterAuth == AFTER_AUTH.LOADINFO) {
				loadPosition();
			} else if (afterAuth == AFTER_AUTH.TRADE) {
				reviewTrade(order.action, order.quantity, order.symbol,
						order.priceType, order.lmtPrice, order.stopPrice,
						order.exp);
			} else if (afterAuth == AFTER_AUTH.CANCEL) {
				cancelOrder(stk);
			}
		} else if ("INFORMATION_NEEDED".equals(status)) {
			informationNeeded();
		} else {
			getError(json);
			fireEvent();
		}
	}

	/**
	 * Exchanges the userId and userToken from link or setJSON for a session token and account
	 * list.
	 */
	public void auth() {
		JSONObject req = tRequest();
		req.put("userId", userId);
		req.put("userToken", userToken);
		String url = String.format("%s%s", TRADE_URL, "/user/authenticate");
		showBusy("Authenticating");
		String buff = UrlReader.tradeRest(url, req);
		dismissBusy();
		if (buff == null) {
			networkError();
			return;
		}
		JSONObject json = new JSONObject(buff);
		String status = json.getString("status");
		response = json;

		if ("SUCCESS".equals(status)) {
			token = json.getString("token");
			accounts = json.getJSONArray("accounts");
			if (defaultAccount == null)
				defaultAccount = (JSONObject) accounts.get(0);
			errorCode = 0;
			errorMessage = "";
			// resume the operation that required authentication
			if (afterAuth == AFTER_AUTH.LOADINFO) {
				loadPosition();
			} else if (afterAuth == AFTER_AUTH.TRADE) {
				reviewTrade(order.action, order.quantity, order.symbol,
						order.priceType, order.lmtPrice, order.stopPrice,
						order.exp);
			} else if (afterAuth == AFTER_AUTH.CANCEL) {
				cancelOrder(stk);
			}
		} else if ("INFORMATION_NEEDED".equals(status)) {
			informationNeeded();
		} else {
			getError(json);
			fireEvent();
		}
	}

	/**
	 * Makes two blocking calls in order: the account overview merges availableCash and buyingPower
	 * into defaultAccount, then positions are merged and the session is saved through DataModel
	 * under the broker name. It ends by calling loadOpenOrders, so a full refresh normally
	 * notifies the observer twice, once there and once here.
	 */
	public void loadPosition() {

		// With session state missing it goes through auth, which calls this method again on
		// success.
		if (defaultAccount == null || token == null || accounts == null) {
			afterAuth = AFTER_AUTH.LOADINFO;
			auth();
			return;
		}

		JSONObject req = tRequest();
		req.put("accountNumber", defaultAccount.getString("accountNumber"));
		req.put("token", token);
		String url = String.format("%s%s", TRADE_URL, "/balance/getAccountOverview");
		showBusy("Loading account info");
		String buff = UrlReader.tradeRest(url, req);
		dismissBusy();
		if (buff == null) {
			networkError();
			return;
		}
		JSONObject json = new JSONObject(buff);
		if (json.getString("status").equals("SUCCESS")) {
			errorCode = 0;
			errorMessage = "";
			if (json.has("availableCash"))
				defaultAccount.put("availableCash", json.get("availableCash"));
			if (json.has("buyingPower"))
				defaultAccount.put("buyingPower", json.get("buyingPower"));
		} else {
			getError(json);
		}
		// error 600: authenticate again, then retry
		if (errorCode == 600) {
			afterAuth = AFTER_AUTH.LOADINFO;
			auth();
			return;
		}

		// Also reached after an overview error other than 600, so positions are still requested.
		JSONObject posReq = tRequest();
		posReq.put("accountNumber", defaultAccount.getString("accountNumber"));
		posReq.put("token", token);
		String posUrl = String.format("%s%s", TRADE_URL, "/position/getPositions");
		showBusy("Loading positions");
		String posBuff = UrlReader.tradeRest(posUrl, posReq);
		dismissBusy();
		if (posBuff == null) {
			networkError();
			return;
		}
		JSONObject posJson = new JSONObject(posBuff);
		if (posJson.getString("status").equals("SUCCESS")) {
			if (posJson.has("positions"))
				defaultAccount.put("positions", posJson.get("positions"));
			DataModel.getDataModel().setAttr(broker, toJSON().toString());
			errorCode = 0;
			errorMessage = "";
		} else {
			getError(posJson);
		}
		loadOpenOrders();
		fireEvent();
	}

	/**
	 * Order remembered so cancelOrder can be resumed after re-authentication.
	 */
	Stock stk = null;

	/**
	 * Cancels by stk.orderNumber. On SUCCESS it reloads open orders, which notifies the observer;
	 * on failure it shows the message and re-authenticates only for code 600.
	 */
	public void cancelOrder(Stock stk) {
		this.stk = stk;
		if (defaultAccount == null || token == null || accounts == null) {
			afterAuth = AFTER_AUTH.CANCEL;
			auth();
			return;
		}

		JSONObject req = tRequest();
		req.put("accountNumber", defaultAccount.getString("accountNumber"));
		req.put("token", token);
		req.put("orderNumber", stk.orderNumber);
		String url = String.format("%s%s", TRADE_URL, "/order/cancelOrder");
		showBusy("Sending cancel request");
		String buff = UrlReader.tradeRest(url, req);
		dismissBusy();
		if (buff == null) {
			networkError();
			return;
		}
		JSONObject json = new JSONObject(buff);
		if (json.getString("status").equals("SUCCESS")) {
			errorCode = 0;
			errorMessage = "";
			loadOpenOrders();
		} else {
			getError(json);
			if (errorCode == 600) {
				afterAuth = AFTER_AUTH.CANCEL;
				auth();
			}
		}
	}

	/**
	 * Stores orderStatusDetailsList under orders in defaultAccount and saves the session. With
	 * session state missing it sets LOADINFO, so auth resumes the whole loadPosition rather than
	 * only this call.
	 */
	public void loadOpenOrders() {

		if (defaultAccount == null || token == null || accounts == null) {
			afterAuth = AFTER_AUTH.LOADINFO;
			auth();
			return;
		}

		JSONObject req = tRequest();
		req.put("accountNumber", defaultAccount.getString("accountNumber"));
		req.put("token", token);
		String url = String.format("%s%s", TRADE_URL,
				"/order/getAllOrderStatus");
		showBusy("Loading open orders");
		String buff = UrlReader.tradeRest(url, req);
		dismissBusy();
		if (buff == null) {
			networkError();
			return;
		}
		JSONObject json = new JSONObject(buff);
		if (json.getString("status").equals("SUCCESS")) {
			errorCode = 0;
			errorMessage = "";
			if (json.has("orderStatusDetailsList")) {
				defaultAccount.put("orders", json.get("orderStatusDetailsList"));
				DataModel.getDataModel().setAttr(broker, toJSON().toString());
			}
		} else {
			getError(json);
		}
		fireEvent();
	}

	/**
	 * The Message has no fields set, so the observer reads results through getters such as
	 * getResponse, getErrorCode and getDefaultAccount.
	 */
	private void fireEvent() {
		if (observer != null) {
			Message msg = new Message();
			observer.sendMessage(msg);
		}
	}

	/**
	 * Confirms the order previewed by reviewTrade and sends only the token held in response, so a
	 * successful review must come first. On success response becomes the placement reply.
	 */
	public void placeTrade() {
		JSONObject req = tRequest();
		req.put("token", response.getString("token"));

		String url = String.format("%s%s", TRADE_URL,
				"/order/placeStockOrEtfOrder");
		showBusy("Submitting order...");
		String buff = UrlReader.tradeRest(url, req);
		dismissBusy();
		if (buff == null) {
			networkError();
			return;
		}
		JSONObject json = new JSONObject(buff);
		if (json.getString("status").equals("SUCCESS")) {
			errorCode = 0;
			errorMessage = "";
			response = json;
		} else {
			getError(json);
		}
		fireEvent();
	}

	/**
	 * Arguments of the last reviewTrade call, kept so a resumed auth can replay the same order.
	 */
	class OrderInfo {
		String action = null;
		String quantity = null;
		String symbol = null;
		String priceType = null;
		String lmtPrice = null;
		String stopPrice = null;
		String exp = null;
	}

	OrderInfo order = new OrderInfo();

	/**
	 * Stores the arguments before the session check so the auth path replays this order.
	 * REVIEW_ORDER is the success status: its token replaces the session token and the reply
	 * becomes response for placeTrade.
	 */
	public void reviewTrade(String action, String quantity, String symbol,
			String priceType, String lmtPrice, String stopPrice, String exp) {
		order.action = action;
		order.quantity = quantity;
		order.symbol = symbol;
		order.priceType = priceType;
		order.lmtPrice = lmtPrice;
		order.stopPrice = stopPrice;
		order.exp = exp;

		if (defaultAccount == null || token == null || accounts == null) {
			afterAuth = AFTER_AUTH.TRADE;
			auth();
			return;
		}

		JSONObject req = tRequest();
		req.put("accountNumber", defaultAccount.getString("accountNumber"));
		req.put("token", token);

		String url = String.format("%s%s", TRADE_URL,
				"/order/previewStockOrEtfOrder");

		req.put("orderAction", action);
		req.put("orderQuantity", quantity);
		req.put("orderSymbol", symbol);
		req.put("orderPriceType", priceType);
		req.put("orderLimitPrice", lmtPrice);
		req.put("orderStopPrice", stopPrice);
		req.put("orderExpiration", exp);
		showBusy("Sending order for review...");
		String buff = UrlReader.tradeRest(url, req);
		dismissBusy();
		if (buff == null) {
			networkError();
			return;
		}
		JSONObject json = new JSONObject(buff);
		if (json.getString("status").equals("REVIEW_ORDER")) {
			errorCode = 0;
			errorMessage = "";
			token = json.getString("token");
			response = json;
			fireEvent();
		} else {
			getError(json);
			// For 600 the review is replayed after auth, and that later attempt is what notifies
			// the observer.
			if (errorCode == 600) {
				afterAuth = AFTER_AUTH.TRADE;
				auth();
			} else
				fireEvent();
		}
	}

	/**
	 * Single dialog slot shared by showBusy and dismissBusy; both post to the main looper in call
	 * order, so each show runs before its matching dismiss.
	 */
	ProgressDialog progress;

	public void showBusy(final String s) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				progress = ProgressDialog.show(context, s, "", true);
			}
		});
	}

	public void dismissBusy() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				progress.dismiss();
			}
		});
	}

	/**
	 * Shown when UrlReader.tradeRest returns null; each caller returns right after, so the
	 * observer is not notified.
	 */
	private void networkError() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Activity activity = (Activity) context;
				Crouton.makeText(activity, "Netwrok error, please try later", Style.ALERT).show();
			}
		});
	}

	/**
	 * Runs link, auth and loadPosition in sequence on the current thread with a null context.
	 */
	public static void main(String[] args) {
		TradeIt t = new TradeIt(null);
		t.link("dummy", "dummy", "Dummy");
		t.auth();
		t.loadPosition();		
	}
}
