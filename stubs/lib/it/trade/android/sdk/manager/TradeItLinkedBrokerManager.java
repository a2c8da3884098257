// Stand-in for the TradeIt SDK's linked-broker manager: the broker OAuth login URL and linking by the OAuth verifier.
package it.trade.android.sdk.manager;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.trade.android.sdk.model.TradeItLinkedBrokerParcelable;
import it.trade.model.TradeItErrorResult;
import it.trade.model.callback.TradeItCallback;
import it.trade.model.request.TradeItLinkedLogin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class TradeItLinkedBrokerManager {
    static final String LOGIN_URL = "https://ems.tradingticket.com/oauth/login";
    static final String TOKEN_URL = "https://ems.tradingticket.com/api/v1/user/getOAuthAccessToken";
    // The same placeholder key data/TradeIt sends.
    static final String API_KEY = "YOUR_API_KEY";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // The broker whose login page was asked for last: the one a verifier comes back for.
    private String loginBroker;

    /**
     * The broker's login page; after sign-in it redirects to deepLinkCallback with
     * ?oAuthVerifier=...
     */
    public void getOAuthLoginPopupUrl(String broker, String deepLinkCallback, final TradeItCallback<String> callback) {
        try {
            loginBroker = broker;
            // Unlike the SDK, which asks the TradeIt server for the login popup URL, this stub
            // builds the URL locally from LOGIN_URL, so no request is made for it.
            final String url = LOGIN_URL + "?broker=" + URLEncoder.encode(broker, "UTF-8")
                    + "&returnUrl=" + URLEncoder.encode(deepLinkCallback, "UTF-8");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(url);
                }
            });
        } catch (Exception e) {
            deliverError(callback, "SYSTEM_ERROR", e.toString());
        }
    }

    /**
     * Exchanges the verifier for the user id and token of the linked account, on a background
     * thread; the callback runs on the main thread.
     */
    public void linkBrokerWithOauthVerifier(final String accountLabel, final String oAuthVerifier,
            final TradeItCallback<TradeItLinkedBrokerParcelable> callback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    JsonObject req = new JsonObject();
                    req.addProperty("oAuthVerifier", oAuthVerifier);
                    req.addProperty("apiKey", API_KEY);
                    JsonObject resp = JsonParser.parseString(post(TOKEN_URL, req.toString())).getAsJsonObject();
                    if (!resp.has("status") || !"SUCCESS".equals(resp.get("status").getAsString())) {
                        deliverError(callback, resp.has("code") ? resp.get("code").getAsString() : "ERROR",
                                resp.has("shortMessage") ? resp.get("shortMessage").getAsString() : resp.toString());
                        return;
                    }
                    String broker = resp.has("broker") ? resp.get("broker").getAsString() : loginBroker;
                    final TradeItLinkedBrokerParcelable linked = new TradeItLinkedBrokerParcelable(accountLabel,
                            new TradeItLinkedLogin(broker, resp.get("userId").getAsString(),
                                    resp.get("userToken").getAsString()));
                    // Unlike the SDK, the linked broker is only handed to the callback. The
                    // manager keeps no list of linked brokers and stores no login.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(linked);
                        }
                    });
                } catch (Exception e) {
                    deliverError(callback, "NETWORK_ERROR", e.toString());
                }
            }
        }.start();
    }

    private void deliverError(final TradeItCallback<?> callback, String code, String message) {
        final TradeItErrorResult error = new TradeItErrorResult(code, message);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(error);
            }
        });
    }

    private static String post(String url, String json) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        OutputStream out = conn.getOutputStream();
        out.write(json.getBytes("UTF-8"));
        out.close();
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[2048];
        int len;
        while ((len = in.read(b)) >= 0)
            buf.write(b, 0, len);
        in.close();
        return buf.toString("UTF-8");
    }
}
