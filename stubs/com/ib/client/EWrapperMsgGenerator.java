// Replacement of the broker API type EWrapperMsgGenerator (com.ib.client), written from this project's callers; see stubs/README.md.
package com.ib.client;

/** Turns callback arguments into log lines. */
public class EWrapperMsgGenerator {

    private EWrapperMsgGenerator() {
    }

    public static String orderStatus(int orderId, String status, Decimal filled, Decimal remaining, double avgFillPrice,
            long permId, int parentId, double lastFillPrice, int clientId, String whyHeld, double mktCapPrice) {
        return "order status: orderId=" + orderId + " clientId=" + clientId + " permId=" + permId + " status=" + status
                + " filled=" + filled + " remaining=" + remaining + " avgFillPrice=" + avgFillPrice
                + " lastFillPrice=" + lastFillPrice + " parent Id=" + parentId + " whyHeld=" + whyHeld
                + " mktCapPrice=" + mktCapPrice;
    }

    public static String pnl(int reqId, double dailyPnL, double unrealizedPnL, double realizedPnL) {
        return "Daily PnL. Req Id: " + reqId + ", daily PnL: " + dailyPnL + ", unrealizedPnL: " + unrealizedPnL
                + ", realizedPnL: " + realizedPnL;
    }

    public static String tickSnapshotEnd(int tickerId) {
        return "id=" + tickerId + " =============== end ===============";
    }
}
