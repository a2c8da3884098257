// Stand-in for the TradeIt SDK's TradeItCallback: the result of an asynchronous SDK call.
package it.trade.model.callback;

import it.trade.model.TradeItErrorResult;

public interface TradeItCallback<T> {
    void onSuccess(T result);

    void onError(TradeItErrorResult error);
}
