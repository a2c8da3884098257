/*
 * Request for a broker OAuth login popup URL on mobile. It adds an inter-app callback string to
 * the broker-only request it extends, and Gson serializes both under their JSON names.
 */
package it.trade.model.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TradeItOAuthLoginPopupUrlForMobileRequest extends TradeItOAuthLoginPopupUrlForWebAppRequest {

    @Expose
    @SerializedName("interAppAddressCallback")
    public String interAppAddressCallback;

    /**
     * The parent constructor stores the broker, and the callback is kept as given with no null
     * check.
     */
    public TradeItOAuthLoginPopupUrlForMobileRequest(String broker, String interAppAddressCallback) {
        super(broker);
        this.interAppAddressCallback = interAppAddressCallback;
    }

    @Override
    public String toString() {
        // Reads the broker field inherited from the parent request next to this class's own
        // callback.
        return "TradeItOAuthLoginPopupUrlForMobileRequest{"
                + "broker='" + broker + '\''
                + ", interAppAddressCallback='" + interAppAddressCallback + '\''
                + '}';
    }
}
