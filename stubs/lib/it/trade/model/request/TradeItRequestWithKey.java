// Stand-in for the TradeIt SDK's TradeItRequestWithKey: a request body carrying the API key.
package it.trade.model.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TradeItRequestWithKey {

    @Expose
    @SerializedName("apiKey")
    public String apiKey;

    @Override
    public String toString() {
        return "TradeItRequestWithKey{apiKey='" + apiKey + "'}";
    }
}
