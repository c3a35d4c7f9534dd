// Replacement of the broker API type EClientSocket (com.ib.client), written from this project's callers; see stubs/README.md.
package com.ib.client;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * The connection to the server. Each request is sent as one Object[] {name, arguments...} over an object stream;
 * the answers are read by EReader (see the wire protocol in stubs/README.md).
 */
public class EClientSocket {

    /**
     * A connect with no answer fails here after 2 seconds, while the library's eConnect opens a
     * plain Socket(host, port) with no timeout of its own.
     */
    private static final int CONNECT_TIMEOUT_MS = 2000;
    private static final int SERVER_VERSION = 1;

    private final EWrapper wrapper;
    private final EReaderSignal signal;
    private Socket socket;
    private ObjectOutputStream out;
    private ObjectInputStream in;
    private volatile boolean connected;

    public EClientSocket(EWrapper wrapper, EReaderSignal signal) {
        this.wrapper = wrapper;
        this.signal = signal;
    }

    /** Opens the connection; when nothing answers, reports error 502 to the wrapper and stays disconnected. */
    public boolean eConnect(String host, int port, int clientId) {
        // This stub returns a boolean, while the library's eConnect is void, so callers there
        // learn the outcome only from isConnected() and the error callback.
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            s.setSoTimeout(CONNECT_TIMEOUT_MS);
            ObjectOutputStream o = new ObjectOutputStream(s.getOutputStream());
            o.flush();
            ObjectInputStream i = new ObjectInputStream(s.getInputStream());
            s.setSoTimeout(0);
            socket = s;
            out = o;
            in = i;
        } catch (IOException e) {
            try {
                s.close();
            } catch (IOException ignored) {
                // nothing left to close
            }
            error(wrapper, -1, 502, "Couldn't connect to TWS at " + host + ":" + port + " (" + e.getMessage() + ").", "");
            return false;
        }
        connected = true;
        send("startApi", clientId);
        return true;
    }

    /** Closes the connection; the reader then reports connectionClosed. */
    public void eDisconnect() {
        connected = false;
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Gives a fixed 1 while connected, while the library reports the version the server negotiated
     * at connect, so version checks see a far lower value here.
     */
    public int serverVersion() {
        return connected ? SERVER_VERSION : 0;
    }

    public void reqIds(int numIds) {
        send("reqIds", numIds);
    }

    public void reqManagedAccts() {
        send("reqManagedAccts");
    }

    public void reqCurrentTime() {
        send("reqCurrentTime");
    }

    public void reqMarketDataType(int marketDataType) {
        send("reqMarketDataType", marketDataType);
    }

    public void reqContractDetails(int reqId, Contract contract) {
        send("reqContractDetails", reqId, contract);
    }

    public void reqSecDefOptParams(int reqId, String underlyingSymbol, String futFopExchange, String underlyingSecType,
            int underlyingConId) {
        send("reqSecDefOptParams", reqId, underlyingSymbol, futFopExchange, underlyingSecType, underlyingConId);
    }

    public void reqMktData(int tickerId, Contract contract, String genericTickList, boolean snapshot,
            boolean regulatorySnapshot, List<TagValue> mktDataOptions) {
        send("reqMktData", tickerId, contract, genericTickList, snapshot, regulatorySnapshot, copy(mktDataOptions));
    }

    public void cancelMktData(int tickerId) {
        send("cancelMktData", tickerId);
    }

    public void reqHistoricalData(int reqId, Contract contract, String endDateTime, String durationStr,
            String barSizeSetting, String whatToShow, int useRTH, int formatDate, boolean keepUpToDate,
            List<TagValue> chartOptions) {
        send("reqHistoricalData", reqId, contract, endDateTime, durationStr, barSizeSetting, whatToShow, useRTH,
                formatDate, keepUpToDate, copy(chartOptions));
    }

    public void reqPositions() {
        send("reqPositions");
    }

    public void reqAccountSummary(int reqId, String group, String tags) {
        send("reqAccountSummary", reqId, group, tags);
    }

    public void cancelAccountSummary(int reqId) {
        send("cancelAccountSummary", reqId);
    }

    public void reqPnL(int reqId, String account, String modelCode) {
        send("reqPnL", reqId, account, modelCode);
    }

    public void cancelPnL(int reqId) {
        send("cancelPnL", reqId);
    }

    public void cancelPnLSingle(int reqId) {
        send("cancelPnLSingle", reqId);
    }

    public void reqExecutions(int reqId, ExecutionFilter filter) {
        send("reqExecutions", reqId, filter);
    }

    public void placeOrder(int id, Contract contract, Order order) {
        send("placeOrder", id, contract, order);
    }

    public void cancelOrder(int id, OrderCancel orderCancel) {
        send("cancelOrder", id, orderCancel);
    }

    public void reqAllOpenOrders() {
        send("reqAllOpenOrders");
    }

    public void reqWshMetaData(int reqId) {
        send("reqWshMetaData", reqId);
    }

    public void reqWshEventData(int reqId, WshEventData wshEventData) {
        send("reqWshEventData", reqId, wshEventData);
    }

    /** Writes one message; without a connection the wrapper gets error 504, as the code expects. */
    private synchronized void send(Object... message) {
        if (!connected) {
            error(wrapper, -1, 504, "Not connected", "");
            return;
        }
        try {
            // Writes a serialized Java array, while the library encodes each request as a
            // length-prefixed message of text fields.
            out.writeObject(message);
            out.reset();
            out.flush();
        } catch (IOException e) {
            wrapper.error(e);
        }
    }

    private static ArrayList<TagValue> copy(List<TagValue> list) {
        return list == null ? null : new ArrayList<>(list);
    }

    /** Calls both forms of the error callback; each wrapper overrides one of them. */
    static void error(EWrapper wrapper, int id, int errorCode, String errorMsg, String advancedOrderRejectJson) {
        wrapper.error(id, System.currentTimeMillis(), errorCode, errorMsg, advancedOrderRejectJson);
        wrapper.error(id, errorCode, errorMsg, advancedOrderRejectJson);
    }

    EWrapper wrapper() {
        return wrapper;
    }

    EReaderSignal signal() {
        return signal;
    }

    ObjectInputStream inputStream() {
        return in;
    }

    void markDisconnected() {
        connected = false;
    }
}
