/*
 * Unlink request body carrying the token and user id of a linked login. Gson serializes them
 * alongside whatever the keyed base request contributes.
 */
package it.trade.model.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TradeItUnlinkLoginRequest extends TradeItRequestWithKey {

    @Expose
    @SerializedName("userToken")
    public String userToken;

    @Expose
    @SerializedName("userId")
    public String userId;

    // Default constructor
    private TradeItUnlinkLoginRequest() {
    }

    /**
     * Copies both values from the linked login, so a null login throws NullPointerException before
     * any request exists.
     */
    public TradeItUnlinkLoginRequest(TradeItLinkedLogin linkedLogin) {
        userToken = linkedLogin.userToken;
        userId = linkedLogin.userId;
    }

    @Override
    public String toString() {
        return "TradeItAuthenticateRequest{"
                + "userToken='" + userToken + '\''
                + ", userId='" + userId + '\''
                + "}, " + super.toString();
    }

}
