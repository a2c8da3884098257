/*
 * Authentication request body that copies the token and user id from a linked login. Gson
 * serializes the exposed fields under the given JSON names. The constructor leaves the server id
 * field null unless the caller assigns it afterwards.
 */
package it.trade.model.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TradeItAuthenticateRequest extends TradeItRequestWithKey {

    @Expose
    @SerializedName("userToken")
    public String userToken;

    @Expose
    @SerializedName("userId")
    public String userId;

    @Expose
    @SerializedName("srv")
    public String serverUuid;

    /**
     * Private, so code outside the class has to supply a linked login to build a request.
     */
    private TradeItAuthenticateRequest() {
        // Disable default constructor
    }

    /**
     * Reads both fields straight from the linked login, so a null login fails here with
     * NullPointerException.
     */
    public TradeItAuthenticateRequest(TradeItLinkedLogin linkedLogin) {
        userToken = linkedLogin.userToken;
        userId = linkedLogin.userId;
    }

    @Override
    public String toString() {
        return "TradeItAuthenticateRequest{"
                + "userToken='" + userToken + '\''
                + ", userId='" + userId + '\''
                + ", srv='" + serverUuid + '\''
                + "}, " + super.toString();
    }
}
