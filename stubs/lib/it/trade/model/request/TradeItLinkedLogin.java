// Stand-in for the TradeIt SDK's TradeItLinkedLogin: the user id and token a broker link yields.
package it.trade.model.request;

public class TradeItLinkedLogin {
    public String broker;
    public String userId;
    public String userToken;

    public TradeItLinkedLogin(String broker, String userId, String userToken) {
        this.broker = broker;
        this.userId = userId;
        this.userToken = userToken;
    }
}
