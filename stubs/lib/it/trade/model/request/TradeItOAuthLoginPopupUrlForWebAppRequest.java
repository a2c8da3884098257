// Stand-in for the TradeIt SDK's TradeItOAuthLoginPopupUrlForWebAppRequest: asks for a broker's login page.
package it.trade.model.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TradeItOAuthLoginPopupUrlForWebAppRequest extends TradeItRequestWithKey {

    @Expose
    @SerializedName("broker")
    public String broker;

    public TradeItOAuthLoginPopupUrlForWebAppRequest(String broker) {
        this.broker = broker;
    }
}
