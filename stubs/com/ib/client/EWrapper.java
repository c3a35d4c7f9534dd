// Replacement of the broker API type EWrapper (com.ib.client), written from this project's callers; see stubs/README.md.
package com.ib.client;

import com.ib.client.protobuf.ErrorMessageProto;
import com.ib.client.protobuf.ExecutionDetailsEndProto;
import com.ib.client.protobuf.ExecutionDetailsProto;
import com.ib.client.protobuf.OpenOrderProto;
import com.ib.client.protobuf.OpenOrdersEndProto;
import com.ib.client.protobuf.OrderStatusProto;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The callbacks of the client. Every method is a no-op default, so that an implementation overrides only what it
 * handles. Where two forms of a callback exist (error, orderStatus, commission report), EReader calls both.
 */
public interface EWrapper {

    /**
     * Unlike the library's EWrapper, whose methods are abstract, each method here has an empty
     * default body, so a class that compiles against this interface while leaving callbacks
     * unimplemented will not compile against the library.
     */
    default void accountDownloadEnd(String accountName) {}
    default void accountSummary(int reqId, String account, String tag, String value, String currency) {}
    default void accountSummaryEnd(int reqId) {}
    default void accountUpdateMulti(int reqId, String account, String modelCode, String key, String value, String currency) {}
    default void accountUpdateMultiEnd(int reqId) {}
    default void bondContractDetails(int reqId, ContractDetails contractDetails) {}
    default void commissionAndFeesReport(CommissionAndFeesReport commissionAndFeesReport) {}
    default void commissionReport(CommissionReport commissionReport) {}
    default void completedOrder(Contract contract, Order order, OrderState orderState) {}
    default void completedOrdersEnd() {}
    default void connectAck() {}
    default void connectionClosed() {}
    default void contractDetails(int reqId, ContractDetails contractDetails) {}
    default void contractDetailsEnd(int reqId) {}
    default void currentTime(long time) {}
    default void currentTimeInMillis(long timeInMillis) {}
    default void deltaNeutralValidation(int reqId, DeltaNeutralContract deltaNeutralContract) {}
    default void displayGroupList(int reqId, String groups) {}
    default void displayGroupUpdated(int reqId, String contractInfo) {}
    default void error(Exception e) {}
    default void error(String str) {}
    default void error(int id, int errorCode, String errorMsg, String advancedOrderRejectJson) {}
    default void error(int id, long errorTime, int errorCode, String errorMsg, String advancedOrderRejectJson) {}
    default void errorProtoBuf(ErrorMessageProto.ErrorMessage errorMessage) {}
    default void execDetails(int reqId, Contract contract, Execution execution) {}
    default void execDetailsEnd(int reqId) {}
    default void execDetailsEndProtoBuf(ExecutionDetailsEndProto.ExecutionDetailsEnd executionDetailsEnd) {}
    default void execDetailsProtoBuf(ExecutionDetailsProto.ExecutionDetails executionDetails) {}
    default void familyCodes(FamilyCode[] familyCodes) {}
    default void fundamentalData(int reqId, String data) {}
    default void headTimestamp(int reqId, String headTimestamp) {}
    default void histogramData(int reqId, List<HistogramEntry> items) {}
    default void historicalData(int reqId, Bar bar) {}
    default void historicalDataEnd(int reqId, String startDateStr, String endDateStr) {}
    default void historicalDataUpdate(int reqId, Bar bar) {}
    default void historicalNews(int requestId, String time, String providerCode, String articleId, String headline) {}
    default void historicalNewsEnd(int requestId, boolean hasMore) {}
    default void historicalSchedule(int reqId, String startDateTime, String endDateTime, String timeZone, List<HistoricalSession> sessions) {}
    default void historicalTicks(int reqId, List<HistoricalTick> ticks, boolean done) {}
    default void historicalTicksBidAsk(int reqId, List<HistoricalTickBidAsk> ticks, boolean done) {}
    default void historicalTicksLast(int reqId, List<HistoricalTickLast> ticks, boolean done) {}
    default void managedAccounts(String accountsList) {}
    default void marketDataType(int reqId, int marketDataType) {}
    default void marketRule(int marketRuleId, PriceIncrement[] priceIncrements) {}
    default void mktDepthExchanges(DepthMktDataDescription[] depthMktDataDescriptions) {}
    default void newsArticle(int requestId, int articleType, String articleText) {}
    default void newsProviders(NewsProvider[] newsProviders) {}
    default void nextValidId(int orderId) {}
    default void openOrder(int orderId, Contract contract, Order order, OrderState orderState) {}
    default void openOrderEnd() {}
    default void openOrderProtoBuf(OpenOrderProto.OpenOrder openOrder) {}
    default void openOrdersEndProtoBuf(OpenOrdersEndProto.OpenOrdersEnd openOrdersEnd) {}
    default void orderBound(long orderId, int apiClientId, int apiOrderId) {}
    default void orderStatus(int orderId, String status, Decimal filled, Decimal remaining, double avgFillPrice, int permId,
            int parentId, double lastFillPrice, int clientId, String whyHeld, double mktCapPrice) {}
    default void orderStatus(int orderId, String status, Decimal filled, Decimal remaining, double avgFillPrice, long permId,
            int parentId, double lastFillPrice, int clientId, String whyHeld, double mktCapPrice) {}
    default void orderStatusProtoBuf(OrderStatusProto.OrderStatus orderStatus) {}
    default void pnl(int reqId, double dailyPnL, double unrealizedPnL, double realizedPnL) {}
    default void pnlSingle(int reqId, Decimal pos, double dailyPnL, double unrealizedPnL, double realizedPnL, double value) {}
    default void position(String account, Contract contract, Decimal pos, double avgCost) {}
    default void positionEnd() {}
    default void positionMulti(int reqId, String account, String modelCode, Contract contract, Decimal pos, double avgCost) {}
    default void positionMultiEnd(int reqId) {}
    default void realtimeBar(int reqId, long time, double open, double high, double low, double close, Decimal volume, Decimal wap, int count) {}
    default void receiveFA(int faDataType, String xml) {}
    default void replaceFAEnd(int reqId, String text) {}
    default void rerouteMktDataReq(int reqId, int conId, String exchange) {}
    default void rerouteMktDepthReq(int reqId, int conId, String exchange) {}
    default void scannerData(int reqId, int rank, ContractDetails contractDetails, String distance, String benchmark, String projection, String legsStr) {}
    default void scannerDataEnd(int reqId) {}
    default void scannerParameters(String xml) {}
    default void securityDefinitionOptionalParameter(int reqId, String exchange, int underlyingConId, String tradingClass,
            String multiplier, Set<String> expirations, Set<Double> strikes) {}
    default void securityDefinitionOptionalParameterEnd(int reqId) {}
    default void smartComponents(int reqId, Map<Integer, Map.Entry<String, Character>> theMap) {}
    default void softDollarTiers(int reqId, SoftDollarTier[] tiers) {}
    default void symbolSamples(int reqId, ContractDescription[] contractDescriptions) {}
    default void tickByTickAllLast(int reqId, int tickType, long time, double price, Decimal size, TickAttribLast tickAttribLast, String exchange, String specialConditions) {}
    default void tickByTickBidAsk(int reqId, long time, double bidPrice, double askPrice, Decimal bidSize, Decimal askSize, TickAttribBidAsk tickAttribBidAsk) {}
    default void tickByTickMidPoint(int reqId, long time, double midPoint) {}
    default void tickEFP(int tickerId, int tickType, double basisPoints, String formattedBasisPoints, double totalDividends, int holdDays,
            String futureLastTradeDate, double dividendImpact, double dividendsToLastTradeDate) {}
    default void tickGeneric(int tickerId, int tickType, double value) {}
    default void tickNews(int tickerId, long timeStamp, String providerCode, String articleId, String headline, String extraData) {}
    default void tickOptionComputation(int tickerId, int field, int tickAttrib, double impliedVol, double delta, double optPrice,
            double pvDividend, double gamma, double vega, double theta, double undPrice) {}
    default void tickPrice(int tickerId, int field, double price, TickAttrib attribs) {}
    default void tickReqParams(int tickerId, double minTick, String bboExchange, int snapshotPermissions) {}
    default void tickSize(int tickerId, int field, Decimal size) {}
    default void tickSnapshotEnd(int reqId) {}
    default void tickString(int tickerId, int tickType, String value) {}
    default void updateAccountTime(String timeStamp) {}
    default void updateAccountValue(String key, String value, String currency, String accountName) {}
    default void updateMktDepth(int tickerId, int position, int operation, int side, double price, Decimal size) {}
    default void updateMktDepthL2(int tickerId, int position, String marketMaker, int operation, int side, double price, Decimal size, boolean isSmartDepth) {}
    default void updateNewsBulletin(int msgId, int msgType, String message, String origExchange) {}
    default void updatePortfolio(Contract contract, Decimal position, double marketPrice, double marketValue, double averageCost,
            double unrealizedPNL, double realizedPNL, String accountName) {}
    default void userInfo(int reqId, String whiteBrandingId) {}
    default void verifyAndAuthCompleted(boolean isSuccessful, String errorText) {}
    default void verifyAndAuthMessageAPI(String apiData, String xyzChallenge) {}
    default void verifyCompleted(boolean isSuccessful, String errorText) {}
    default void verifyMessageAPI(String apiData) {}
    default void wshEventData(int reqId, String dataJson) {}
    default void wshMetaData(int reqId, String dataJson) {}
}
