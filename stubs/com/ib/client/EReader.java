// Replacement of the broker API type EReader (com.ib.client), written from this project's callers; see stubs/README.md.
package com.ib.client;

import java.io.ObjectInputStream;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Reads the server's messages on its own thread, queues them and issues the signal for each one;
 * processMsgs() hands the queued messages to the EWrapper on the thread that calls it.
 */
public class EReader extends Thread {

    private final EClientSocket client;
    private final EReaderSignal signal;
    private final ConcurrentLinkedQueue<Object[]> queue = new ConcurrentLinkedQueue<>();

    public EReader(EClientSocket client, EReaderSignal signal) {
        this.client = client;
        this.signal = signal;
        setDaemon(true);
    }

    @Override
    public void run() {
        ObjectInputStream in = client.inputStream();
        if (in == null || !client.isConnected()) {
            return;
        }
        try {
            while (true) {
                // Each message arrives as a serialized Object[] whose first element names the
                // callback, unlike the library's EReader, which decodes the broker's own message
                // protocol from the socket.
                queue.add((Object[]) in.readObject());
                signal.issueSignal();
            }
        } catch (Exception e) {
            // end of stream, closed socket or a message that could not be read: the connection is over
        }
        client.markDisconnected();
        queue.add(new Object[] {"connectionClosed"});
        signal.issueSignal();
    }

    /** Dispatches every queued message; when a callback throws, the rest stay queued and the signal is issued again. */
    public void processMsgs() {
        Object[] msg;
        while ((msg = queue.poll()) != null) {
            try {
                dispatch(client.wrapper(), msg);
            } catch (RuntimeException e) {
                if (!queue.isEmpty()) {
                    signal.issueSignal();
                }
                throw e;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void dispatch(EWrapper w, Object[] m) {
        switch ((String) m[0]) {
            case "connectAck" -> w.connectAck();
            case "connectionClosed" -> w.connectionClosed();
            case "nextValidId" -> w.nextValidId(i(m[1]));
            case "managedAccounts" -> w.managedAccounts((String) m[1]);
            case "currentTime" -> w.currentTime(l(m[1]));
            case "contractDetails" -> w.contractDetails(i(m[1]), (ContractDetails) m[2]);
            case "contractDetailsEnd" -> w.contractDetailsEnd(i(m[1]));
            case "securityDefinitionOptionalParameter" -> w.securityDefinitionOptionalParameter(i(m[1]), (String) m[2],
                    i(m[3]), (String) m[4], (String) m[5], (Set<String>) m[6], (Set<Double>) m[7]);
            case "securityDefinitionOptionalParameterEnd" -> w.securityDefinitionOptionalParameterEnd(i(m[1]));
            // The TickAttrib passed here is always a new object with no values taken from the
            // message, while the library fills the attribute flags from the message it decoded.
            case "tickPrice" -> w.tickPrice(i(m[1]), i(m[2]), d(m[3]), new TickAttrib());
            case "tickOptionComputation" -> w.tickOptionComputation(i(m[1]), i(m[2]), i(m[3]), d(m[4]), d(m[5]),
                    d(m[6]), d(m[7]), d(m[8]), d(m[9]), d(m[10]), d(m[11]));
            case "tickSnapshotEnd" -> w.tickSnapshotEnd(i(m[1]));
            case "historicalData" -> w.historicalData(i(m[1]), (Bar) m[2]);
            case "historicalDataEnd" -> w.historicalDataEnd(i(m[1]), (String) m[2], (String) m[3]);
            case "position" -> w.position((String) m[1], (Contract) m[2], (Decimal) m[3], d(m[4]));
            case "positionEnd" -> w.positionEnd();
            case "accountSummary" -> w.accountSummary(i(m[1]), (String) m[2], (String) m[3], (String) m[4], (String) m[5]);
            case "accountSummaryEnd" -> w.accountSummaryEnd(i(m[1]));
            case "pnl" -> w.pnl(i(m[1]), d(m[2]), d(m[3]), d(m[4]));
            case "execDetails" -> w.execDetails(i(m[1]), (Contract) m[2], (Execution) m[3]);
            case "execDetailsEnd" -> w.execDetailsEnd(i(m[1]));
            case "commissionAndFeesReport" -> {
                CommissionAndFeesReport report = (CommissionAndFeesReport) m[1];
                CommissionReport older = new CommissionReport();
                older.execId(report.execId());
                older.commission(report.commissionAndFees());
                older.realizedPNL(report.realizedPNL());
                w.commissionAndFeesReport(report);
                w.commissionReport(older);
            }
            case "orderStatus" -> {
                long permId = l(m[6]);
                w.orderStatus(i(m[1]), (String) m[2], (Decimal) m[3], (Decimal) m[4], d(m[5]), permId, i(m[7]),
                        d(m[8]), i(m[9]), (String) m[10], d(m[11]));
                w.orderStatus(i(m[1]), (String) m[2], (Decimal) m[3], (Decimal) m[4], d(m[5]), (int) permId, i(m[7]),
                        d(m[8]), i(m[9]), (String) m[10], d(m[11]));
            }
            case "openOrder" -> w.openOrder(i(m[1]), (Contract) m[2], (Order) m[3], (OrderState) m[4]);
            case "openOrderEnd" -> w.openOrderEnd();
            case "error" -> EClientSocket.error(w, i(m[1]), i(m[2]), (String) m[3], (String) m[4]);
            case "wshMetaData" -> w.wshMetaData(i(m[1]), (String) m[2]);
            case "wshEventData" -> w.wshEventData(i(m[1]), (String) m[2]);
            default -> w.error("Unknown message from the server: " + m[0]);
        }
    }

    private static int i(Object o) {
        return ((Number) o).intValue();
    }

    private static long l(Object o) {
        return ((Number) o).longValue();
    }

    private static double d(Object o) {
        return ((Number) o).doubleValue();
    }
}
