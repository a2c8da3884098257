// Stand-in for the TradeIt SDK's TradeItErrorResult: why an SDK call failed.
package it.trade.model;

public class TradeItErrorResult {
    private final String errorCode;
    private final String message;

    public TradeItErrorResult(String errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
