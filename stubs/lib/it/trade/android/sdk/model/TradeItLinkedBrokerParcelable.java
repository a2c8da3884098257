// Stand-in for the TradeIt SDK's TradeItLinkedBrokerParcelable: a broker account linked under a label.
package it.trade.android.sdk.model;

import it.trade.model.request.TradeItLinkedLogin;

/**
 * Unlike the SDK class, this stub is not Parcelable.
 */
public class TradeItLinkedBrokerParcelable {
    private final String accountLabel;
    private final TradeItLinkedLogin linkedLogin;

    public TradeItLinkedBrokerParcelable(String accountLabel, TradeItLinkedLogin linkedLogin) {
        this.accountLabel = accountLabel;
        this.linkedLogin = linkedLogin;
    }

    public TradeItLinkedLogin getLinkedLogin() {
        return linkedLogin;
    }

    @Override
    public String toString() {
        return "TradeItLinkedBrokerParcelable{accountLabel='" + accountLabel + "', broker='" + linkedLogin.broker
                + "', userId='" + linkedLogin.userId + "'}";
    }
}
