/*
 * Extends the mobile popup URL request with a user id and token, so Gson serializes broker,
 * callback, user id and token together.
 */
package it.trade.model.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TradeItOAuthLoginPopupUrlForTokenUpdateRequest extends TradeItOAuthLoginPopupUrlForMobileRequest {

    @Expose
    @SerializedName("userId")
    public String userId;

    @Expose
    @SerializedName("userToken")
    public String userToken;

    /**
     * Broker and callback go through the parent constructors, and the id and token are stored as
     * passed, including null.
     */
    public TradeItOAuthLoginPopupUrlForTokenUpdateRequest(String broker, String interAppAddressCallback, String userId, String userToken) {
        super(broker, interAppAddressCallback);
        this.userId = userId;
        this.userToken = userToken;
    }

    @Override
    public String toString() {
        // Lists only the user id and token, leaving out broker and callback, and puts no separator
        // between the two entries.
        return "TradeItOAuthLoginPopupUrlForTokenUpdateRequest{" + "userId='" + userId + "'userToken='" + userToken + "'"+'}';
    }
}
