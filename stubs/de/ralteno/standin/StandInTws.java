// Stand-in for TWS, used to run and test the bots; it is not a rebuild of the broker's server.
// Start: java -cp <classes>:<deps> de.ralteno.standin.StandInTws <port>; it answers the com.ib.client replacement in stubs/.
package de.ralteno.standin;

import com.ib.client.Bar;
import com.ib.client.Contract;
import com.ib.client.ContractDetails;
import com.ib.client.Order;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A small server on 127.0.0.1:port with one paper account. Each connection gets its own thread and reads
 * Object[]{request name, args...} from an object stream; it answers with Object[]{callback name, args...}.
 * Each request and its answer are logged to stdout in one line.
 */
public final class StandInTws {

    static OrderBook BOOK = new OrderBook();

    /** Every line logged since the last start, for whoever runs the stand-in in its own JVM (the tests). */
    public static final List<String> LOG = new CopyOnWriteArrayList<>();

    private StandInTws() {
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 7497).join();
    }

    /** Opens 127.0.0.1:port (0: a free port) with an empty book and serves it on a daemon thread; the thread's name ends in the port. */
    public static Thread start(int port) throws IOException {
        BOOK = new OrderBook();
        LOG.clear();
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        log(null, "stand-in TWS listening on 127.0.0.1:" + server.getLocalPort() + ", account " + OrderBook.ACCOUNT + ", today " + Market.today());
        Thread accept = new Thread(() -> {
            int n = 0;
            try (server) {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(new Session(socket), "session-" + ++n).start();
                }
            } catch (IOException e) {
                log(null, "stand-in TWS stopped: " + e);
            }
        }, "stand-in-tws-" + server.getLocalPort());
        accept.setDaemon(true);
        accept.start();
        return accept;
    }

    static void log(Session s, String line) {
        String text = LocalTime.now(Market.ET).truncatedTo(ChronoUnit.SECONDS) + (s == null ? " " : " c" + s.clientId + " ") + line;
        LOG.add(text);
        System.out.println(text);
        System.out.flush();
    }

    static String text(Contract c) {
        return (c.conid() != 0 ? "#" + c.conid() + " " : "") + c.symbol() + " " + c.getSecType() + " " + c.exchange()
                + (c.lastTradeDateOrContractMonth().isEmpty() ? "" : " " + c.lastTradeDateOrContractMonth())
                + (c.strike() != 0 || !c.getRight().isEmpty() ? " " + c.getRight() + " " + c.strike() : "")
                + (c.tradingClass().isEmpty() ? "" : " " + c.tradingClass());
    }

    /** One client connection. */
    static final class Session implements Runnable {

        private final Socket socket;
        private ObjectOutputStream out;
        volatile int clientId = -1;

        Session(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try (socket) {
                synchronized (this) {
                    out = new ObjectOutputStream(socket.getOutputStream());
                    out.flush();
                }
                // Requests arrive as serialized Java Object[] values, unlike TWS, whose API socket
                // carries length-prefixed text fields.
                ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
                while (true) {
                    Object[] m = (Object[]) in.readObject();
                    try {
                        handle(m);
                    } catch (RuntimeException e) {
                        log(this, m[0] + " failed: " + e);
                        if (m.length > 1 && m[1] instanceof Integer id) {
                            error(id, 321, "Error validating request: " + e.getMessage());
                        }
                    }
                }
            } catch (EOFException | SocketException e) {
                log(this, "connection closed");
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                log(this, "connection dropped: " + e);
            }
            synchronized (this) {
                out = null;
            }
        }

        /** Sends one callback; a closed connection drops it. */
        synchronized void send(Object... msg) {
            if (out == null) {
                return;
            }
            try {
                out.writeObject(msg);
                out.reset();
                out.flush();
            } catch (IOException e) {
                out = null;
            }
        }

        /** Sends one callback and logs a line about it. */
        private void reply(String line, Object... msg) {
            send(msg);
            log(this, line);
        }

        private void unknown(String request, int id, Contract c) {
            log(this, request + " " + id + " " + (c == null ? "" : text(c)) + " -> none");
            error(id, 200, "No security definition has been found for the request");
        }

        void error(int id, int code, String msg) {
            send("error", id, code, msg, "");
            log(this, "  error " + code + " for " + id + ": " + msg);
        }

        private void handle(Object[] m) {
            String name = (String) m[0];
            switch (name) {
                case "startApi" -> {
                    // Any client id is accepted, even one that another open session already uses,
                    // whereas TWS refuses a duplicate client id with error 326.
                    clientId = (Integer) m[1];
                    int id = BOOK.nextValidId();
                    send("connectAck");
                    send("nextValidId", id);
                    send("managedAccounts", OrderBook.ACCOUNT);
                    log(this, "startApi -> connectAck, nextValidId " + id + ", managedAccounts " + OrderBook.ACCOUNT);
                }
                case "reqIds" -> reply("reqIds -> nextValidId " + BOOK.nextValidId(), "nextValidId", BOOK.nextValidId());
                case "reqCurrentTime" -> reply("reqCurrentTime -> " + Instant.now().getEpochSecond(), "currentTime", Instant.now().getEpochSecond());
                case "reqManagedAccts" -> reply("reqManagedAccts -> " + OrderBook.ACCOUNT, "managedAccounts", OrderBook.ACCOUNT);
                case "reqContractDetails" -> contractDetails((Integer) m[1], (Contract) m[2]);
                case "reqSecDefOptParams" -> secDefOptParams((Integer) m[1], (String) m[2], (String) m[3], (String) m[4], (Integer) m[5]);
                case "reqMktData" -> mktData((Integer) m[1], (Contract) m[2], Boolean.TRUE.equals(m[4]));
                case "reqHistoricalData" -> historicalData((Integer) m[1], (Contract) m[2], (String) m[3], (String) m[4], (String) m[5], (Integer) m[7]);
                case "placeOrder" -> BOOK.place(this, (Integer) m[1], (Contract) m[2], (Order) m[3]);
                case "cancelOrder" -> {
                    log(this, "cancelOrder " + m[1]);
                    BOOK.cancel(this, (Integer) m[1]);
                }
                case "reqAllOpenOrders", "reqOpenOrders" -> log(this, name + " -> " + BOOK.openOrders(this) + " open orders");
                case "reqPositions" -> log(this, "reqPositions -> " + BOOK.positions(this) + " positions");
                case "reqExecutions" -> log(this, "reqExecutions " + m[1] + " -> " + BOOK.executions(this, (Integer) m[1]) + " executions");
                case "reqAccountSummary" -> {
                    StringBuilder b = new StringBuilder();
                    for (String[] row : BOOK.accountSummary((String) m[3])) {
                        send("accountSummary", m[1], OrderBook.ACCOUNT, row[0], row[1], row[2]);
                        b.append(" ").append(row[0]).append("=").append(row[1]);
                    }
                    send("accountSummaryEnd", m[1]);
                    log(this, "reqAccountSummary " + m[1] + " ->" + b);
                }
                case "reqPnL" -> {
                    double[] p = BOOK.pnl();
                    reply("reqPnL " + m[1] + " -> daily " + p[0] + " unrealized " + p[1] + " realized " + p[2], "pnl", m[1], p[0], p[1], p[2]);
                }
                // Wall Street Horizon metadata and event requests always get an empty JSON array
                // here, whereas TWS returns data to accounts subscribed to that service.
                case "reqWshMetaData" -> reply(name + " " + m[1] + " -> []", "wshMetaData", m[1], "[]");
                case "reqWshEventData" -> reply(name + " " + m[1] + " -> []", "wshEventData", m[1], "[]");
                default -> log(this, name + (m.length > 1 ? " " + m[1] : "") + " -> no answer");
            }
        }

        private void contractDetails(int reqId, Contract c) {
            List<ContractDetails> found = Market.resolve(c);
            if (found.isEmpty()) {
                unknown("reqContractDetails", reqId, c);
                return;
            }
            for (ContractDetails d : found) {
                send("contractDetails", reqId, d);
            }
            send("contractDetailsEnd", reqId);
            log(this, "reqContractDetails " + reqId + " " + text(c) + " -> " + found.size() + " details, first " + text(found.getFirst().contract()));
        }

        private void secDefOptParams(int reqId, String symbol, String futFopExchange, String secType, int conid) {
            Contract q = new Contract();
            q.conid(conid);
            q.symbol(symbol);
            q.secType(secType);
            List<ContractDetails> found = Market.resolve(q);
            ContractDetails und = found.isEmpty() ? null : found.getFirst();
            if (und == null) {
                unknown("reqSecDefOptParams " + symbol + " " + secType + " " + conid, reqId, null);
                return;
            }
            StringBuilder b = new StringBuilder();
            for (Market.OptClass oc : Market.classesOf(und)) {
                HashSet<String> expirations = new HashSet<>();
                for (LocalDate e : Market.expirations()) {
                    expirations.add(Market.YMD.format(e));
                }
                HashSet<Double> strikes = new HashSet<>(Market.strikes(oc));
                for (String exchange : oc.exchanges()) {
                    if (futFopExchange == null || futFopExchange.isEmpty() || futFopExchange.equals(exchange)) {
                        send("securityDefinitionOptionalParameter", reqId, exchange, und.conid(), oc.tradingClass(), oc.multiplier(), expirations, strikes);
                        b.append(" ").append(exchange).append("/").append(oc.tradingClass()).append("(").append(expirations.size())
                                .append(" exp, ").append(strikes.size()).append(" strikes)");
                    }
                }
            }
            send("securityDefinitionOptionalParameterEnd", reqId);
            log(this, "reqSecDefOptParams " + reqId + " " + symbol + " " + secType + " " + conid + " ->" + b);
        }

        private void mktData(int tickerId, Contract c, boolean snapshot) {
            List<ContractDetails> found = Market.resolve(c);
            double[] q = found.isEmpty() ? null : Market.quote(found.getFirst().conid());
            if (q == null) {
                unknown("reqMktData", tickerId, c);
                return;
            }
            send("tickPrice", tickerId, 1, q[0]);
            send("tickPrice", tickerId, 2, q[1]);
            send("tickPrice", tickerId, 4, q[2]);
            send("tickPrice", tickerId, 37, q[3]);
            String greeks = "";
            if (q.length > 4) {
                // Only the model computation (tick type 13) is sent, with the dividend present
                // value fixed at 0.0; TWS also sends bid, ask and last option computations and
                // fills in its computed dividend value.
                send("tickOptionComputation", tickerId, 13, 0, q[4], q[5], q[6], 0.0, q[7], q[8], q[9], q[10]);
                greeks = String.format(Locale.ROOT, " iv %.3f delta %.4f theta %.4f und %.2f", q[4], q[5], q[9], q[10]);
            }
            if (snapshot) {
                send("tickSnapshotEnd", tickerId);
            }
            log(this, "reqMktData " + tickerId + " " + text(c) + " -> bid " + q[0] + " ask " + q[1] + " last " + q[2] + " mark " + q[3] + greeks);
        }

        private void historicalData(int reqId, Contract c, String end, String duration, String barSize, int useRth) {
            List<ContractDetails> found = Market.resolve(c);
            if (found.isEmpty()) {
                unknown("reqHistoricalData", reqId, c);
                return;
            }
            List<Bar> bars = Market.bars(found.getFirst(), end, duration, barSize, useRth == 1);
            for (Bar bar : bars) {
                send("historicalData", reqId, bar);
            }
            String first = bars.isEmpty() ? "" : bars.getFirst().time(), last = bars.isEmpty() ? "" : bars.getLast().time();
            send("historicalDataEnd", reqId, first, last);
            log(this, "reqHistoricalData " + reqId + " " + text(c) + " " + duration + " " + barSize + " rth=" + useRth + " -> "
                    + bars.size() + " bars " + first + " .. " + last);
        }
    }
}
