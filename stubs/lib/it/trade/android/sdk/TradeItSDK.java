// Stand-in for the TradeIt Android SDK's entry point: hands out the linked-broker manager.
package it.trade.android.sdk;

import it.trade.android.sdk.manager.TradeItLinkedBrokerManager;

public class TradeItSDK {
    private static final TradeItLinkedBrokerManager linkedBrokerManager = new TradeItLinkedBrokerManager();

    public static TradeItLinkedBrokerManager getLinkedBrokerManager() {
        return linkedBrokerManager;
    }
}
