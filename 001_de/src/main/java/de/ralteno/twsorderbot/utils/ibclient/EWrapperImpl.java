/*
 * Turns the asynchronous TWS API into blocking calls for the rest of the program, through one
 * lazily created shared instance that owns the socket, the reader and a message thread. Most
 * request methods reset a result holder and a CountDownLatch, send a request through m_client, and
 * wait with a timeout. The matching callbacks run on the message thread started in connect; they
 * fill that holder and count the latch down on the end message. Market-data methods instead poll
 * caller-supplied OptionQuote objects, which tickPrice and tickOptionComputation fill by request
 * id. Order ids come from a counter that nextValidId resets after every reqIds, and a timed-out
 * wait returns whatever has been collected so far.
 */
package de.ralteno.twsorderbot.utils.ibclient;

import com.google.common.base.Throwables;
import com.ib.client.Bar;
import com.ib.client.CommissionAndFeesReport;
import com.ib.client.Contract;
import com.ib.client.ContractDescription;
import com.ib.client.ContractDetails;
import com.ib.client.Decimal;
import com.ib.client.DeltaNeutralContract;
import com.ib.client.DepthMktDataDescription;
import com.ib.client.EClientSocket;
import com.ib.client.EJavaSignal;
import com.ib.client.EReader;
import com.ib.client.EReaderSignal;
import com.ib.client.EWrapper;
import com.ib.client.EWrapperMsgGenerator;
import com.ib.client.Execution;
import com.ib.client.ExecutionFilter;
import com.ib.client.FamilyCode;
import com.ib.client.HistogramEntry;
import com.ib.client.HistoricalSession;
import com.ib.client.HistoricalTick;
import com.ib.client.HistoricalTickBidAsk;
import com.ib.client.HistoricalTickLast;
import com.ib.client.NewsProvider;
import com.ib.client.Order;
import com.ib.client.OrderCancel;
import com.ib.client.OrderState;
import com.ib.client.PriceIncrement;
import com.ib.client.SoftDollarTier;
import com.ib.client.TickAttrib;
import com.ib.client.TickAttribBidAsk;
import com.ib.client.TickAttribLast;
import com.ib.client.WshEventData;
import com.ib.client.protobuf.ErrorMessageProto;
import com.ib.client.protobuf.ExecutionDetailsEndProto;
import com.ib.client.protobuf.ExecutionDetailsProto;
import com.ib.client.protobuf.OpenOrderProto;
import com.ib.client.protobuf.OpenOrdersEndProto;
import com.ib.client.protobuf.OrderStatusProto;

import de.ralteno.twsorderbot.utils.OpenOrderDetails;
import de.ralteno.twsorderbot.utils.OptionChainDetails;
import de.ralteno.twsorderbot.utils.OptionQuote;
import de.ralteno.twsorderbot.utils.OrderDetails;
import de.ralteno.twsorderbot.utils.PnLStats;
import de.ralteno.twsorderbot.utils.Position;
import de.ralteno.twsorderbot.utils.TradeHistory;
import de.ralteno.twsorderbot.utils.AccountSummary;
import de.ralteno.twsorderbot.utils.ExecutionDetails;
import de.ralteno.twsorderbot.utils.LanguageStrings;
import de.ralteno.twsorderbot.utils.LogFrame2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Callback methods run on the thread started in connect, while the request methods run on caller
 * threads, so both sides read and write the fields below.
 */
public class EWrapperImpl implements EWrapper {

    /**
     * Created by the first getInstance call; every later getInstance call returns it unchanged and
     * ignores its own arguments.
     */
    private static EWrapperImpl ibWrapper = null;

    /**
     * Replaced by each fetchContractDetailsSynchronously call; contractDetails appends to
     * whichever list is current.
     */
    private ArrayList<ContractDetails> conDetails;
    /**
     * Reset once per reqOptChainGeneric call, not per retry, and appended to by
     * securityDefinitionOptionalParameter.
     */
    private ArrayList<OptionChainDetails> chains;

    private ArrayList<Position> positions;
    private ArrayList<AccountSummary> account_summary;
    /**
     * Stays null until the first getOpenOrdersSync call, and openOrder only collects regular
     * orders while it is non-null.
     */
    private ArrayList<OrderDetails> openorders;
    /**
     * Guarded by its own monitor in orderStatus and getOpenOrderdetails; it holds one entry per
     * permId, since orderStatus removes the old entry before adding the new one.
     */
    private final ArrayList<OpenOrderDetails> openorderdetails;
    /**
     * The caller's list from the latest options request; tickPrice and tickOptionComputation write
     * into these same objects, so the caller's quotes come back filled.
     */
    private ArrayList<OptionQuote> options;
    /**
     * The list from the latest requestSTKPriceSyncFast call; tickPrice searches it as well as
     * options.
     */
    private ArrayList<OptionQuote> stkprice;
    /**
     * Replaced by each historical-data method and appended to by historicalData.
     */
    private ArrayList<Bar> ohlcs;
    private long currentTime;
    private PnLStats pnl;
    private String managedAccounts;

    EClientSocket m_client;
    /**
     * Shared latch for positions, open orders, account summary, executions, historical data,
     * current time and managed accounts; each sync method puts a new one here, and the matching
     * end callback (or error 200) counts down whichever latch the field holds at that moment.
     */
    CountDownLatch countDownLatch;
    /**
     * Replaced by placeOrderSingleSync and released by orderStatus for the active order id.
     */
    CountDownLatch OrderCountDownLatch;
    /**
     * Replaced by placeOrderWhatIfSingleSync and released by openOrder when the what-if answer for
     * the active order id arrives.
     */
    CountDownLatch OrderCountDownLatchWhatIf;

    /**
     * Set from openOrder's initMarginChange; stays 0.0 when no what-if answer arrives before the
     * timeout.
     */
    double initMarginWhatIf = 0.0;

    EReaderSignal readerSignal;
    EReader reader;
    Logger logger;
    LogFrame2 frame;
    private LanguageStrings lang_strings;

    /**
     * Only ever increased by 301, so the first ticker id handed out is 2 + 301 = 303.
     */
    private AtomicInteger tickerid = new AtomicInteger(2);
    /**
     * Holds -1 until nextValidId stores the server's next valid id; getCurrentOrderId adds 21 to
     * it before each use.
     */
    private AtomicInteger currentOrderId = new AtomicInteger(-1);

    /**
     * Order id that the sync placement methods wait for; orderStatus and openOrder compare
     * incoming ids against it.
     */
    private int current_active_order_id = -1;

    /**
     * Created per fetchContractDetailsSynchronously call and released by contractDetailsEnd.
     */
    CountDownLatch countDownLatchConDetails;

    /**
     * Created per reqOptChainGeneric attempt and released by
     * securityDefinitionOptionalParameterEnd.
     */
    CountDownLatch countDownLatchOptChain;

    /**
     * Null until getAllExecutionsSync runs; execDetails and commissionAndFeesReport skip their
     * data while it is null.
     */
    TradeHistory trades;

    /**
     * Created per getPnLSync call and released by pnl or pnlSingle.
     */
    CountDownLatch countDownLatchpnl;

    /**
     * @param clientId
     *            the client id used for the EClientSocket
     */
    private EWrapperImpl(int clientId, int port, Logger logger, LanguageStrings lang_strings) {
        this.logger = logger;
        // Must exist before connect, which hands this signal to both the socket and the reader.
        readerSignal = new EJavaSignal();
        // Created here so that callbacks arriving before any sync method has run, such as
        // managedAccounts at connection time, find a latch to count down.
        countDownLatch = new CountDownLatch(1);
        OrderCountDownLatch = new CountDownLatch(1);
        // Created before connect, because order status messages can arrive as soon as the message
        // thread runs.
        openorderdetails = new ArrayList<>();
        this.lang_strings = lang_strings;
        // Runs last, after every field that connect and the early callbacks need has been set.
        connect(clientId, port, logger);
    }

    /**
     * Returns the singleton variable. It will be created if it doesn't exist
     * 
     * @param clientId
     *            the client id used for the EClientSocket
     * @return ibWrapper (the connection to the tws)
     */
    public static synchronized EWrapperImpl getInstance(int clientId, int port, Logger logger, LanguageStrings lang_strings) {
        // The check and the creation run under the class lock, so concurrent first calls still
        // create only one instance.
        if (ibWrapper == null) {
            ibWrapper = new EWrapperImpl(clientId, port, logger, lang_strings);
        }
        return ibWrapper;
    }

    public static synchronized EWrapperImpl getInstance(int clientId, int port, Logger logger) {
        // Same as the four-argument version but leaves lang_strings null.
        if (ibWrapper == null) {
            ibWrapper = new EWrapperImpl(clientId, port, logger, null);
        }
        return ibWrapper;
    }

    /**
     * Connects to the tws. Uses the second thread to listen to read messages form
     * the queue
     * 
     */
    public synchronized void connect(int clientId, int port, Logger logger) {
        // This instance receives every callback, and readerSignal is what the socket and reader
        // use to wake the processing thread.
        m_client = new EClientSocket(this, readerSignal);
        // Always connects to the local host; only the port and client id vary.
        m_client.eConnect("127.0.0.1", port, clientId);
        // EReader reads the socket on its own thread, queues decoded messages and signals
        // readerSignal.
        reader = new EReader(m_client, readerSignal);
        reader.start();
        // An additional thread is created in this program design to empty the messaging queue
        new Thread(() -> {
            // Each wake-up runs processMsgs, which calls the callback methods of this class on
            // this thread; the loop stops once the socket reports it is disconnected.
            while (m_client.isConnected()) {
                readerSignal.waitForSignal();
                try {
                    reader.processMsgs();
                } catch (Exception e) {
                    logger.severe(e.getMessage());
                }
            }
        }).start();
        // we allow the port time, before sending the next request
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // The answer arrives through nextValidId, which stores the server's next valid order id in
        // currentOrderId.
        m_client.reqIds(-1);
        logger.fine("TWS API Version: " + m_client.serverVersion());

        try {
            // Gives nextValidId time to arrive, so the id logged next is normally the server's
            // value rather than -1.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        logger.info("current order id: " + currentOrderId);

    }

    public void setFrame(LogFrame2 frame) {
        this.frame = frame;
    }

    /**
     * Every new order needs a unique order id. To get one the counter is
     * increased by 21.
     * 
     * @return identifier
     */
    public synchronized int getCurrentOrderId() {
        // The short pause and the method lock keep calls strictly one after another; for example,
        // after nextValidId(1000), calls return 1021, 1042 and so on until the next reqIds resets
        // the base.
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return this.currentOrderId.addAndGet(21);
    }

    public synchronized int getCurrentTickerId() {
        // Example: the first three calls return 303, 604 and 905.
        return tickerid.addAndGet(301);
    }

    public synchronized ArrayList<ContractDetails> fetchContractDetailsSynchronously(Contract contract) {
        // A fresh latch and list per call, so contractDetails and contractDetailsEnd work on this
        // request only.
        this.countDownLatchConDetails = new CountDownLatch(1);
        this.conDetails = new ArrayList<>();
        this.m_client.reqContractDetails(getCurrentTickerId(), contract);
        try {
            // On timeout the list holds whatever arrived, possibly nothing; only an interrupt
            // returns null.
            this.countDownLatchConDetails.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.severe(e.toString());
            return null;
        }
        return getReturnedDetails();
    }

    public int placeOrderSingleAsync(Contract contract, Order order, int order_id) {

        // Waits two seconds after sending the order.
        return placeOrderSingleAsyncExpert(contract, order, order_id, 2);

    }

    public synchronized int placeOrderSingleAsyncExpert(Contract contract, Order order, int order_id,
            int waitauftrag) {

        // Refreshes the base order id; the 100 ms pause gives nextValidId time to store it before
        // an id is generated.
        this.m_client.reqIds(-1);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // An order id of 0 means the id is taken from the counter; any other value is used as
        // given.
        if (order_id == 0) {
            order_id = getCurrentOrderId();
        }

        this.m_client.placeOrder(order_id, contract, order);

        try {
            // Waits a fixed number of seconds without looking at any order status.
            TimeUnit.SECONDS.sleep(waitauftrag);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return order_id;

    }

    public int placeOrderSingleSync(Contract contract, Order order, int order_id) {

        // A new latch per call so an earlier status message cannot release this wait.
        OrderCountDownLatch = new CountDownLatch(1);

        this.m_client.reqIds(-1);
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (order_id == 0) {
            order_id = getCurrentOrderId();
        }

        // Set before placeOrder so the first status messages for this id already match in
        // orderStatus.
        this.current_active_order_id = order_id;

        this.m_client.placeOrder(order_id, contract, order);

        try {
            // Released when orderStatus reports PreSubmitted, Submitted or Filled for this id;
            // after 8 s the id is returned anyway, and only an interrupt returns 0.
            OrderCountDownLatch.await(8, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.severe(e.toString());
            return 0;
        }
        return order_id;
    }

    public synchronized double placeOrderWhatIfSingleSync(Contract contract, Order order, int order_id) {

        OrderCountDownLatchWhatIf = new CountDownLatch(1);
        // Reset so that a missing answer yields 0.0 instead of the previous call's margin.
        initMarginWhatIf = 0.0;

        this.m_client.reqIds(-1);
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (order_id == 0) {
            order_id = getCurrentOrderId();
        }

        // openOrder only treats what-if answers for this id as the result, so the order must have
        // whatIf set or the call waits the full 20 s and returns 0.0.
        this.current_active_order_id = order_id;

        this.m_client.placeOrder(order_id, contract, order);

        try {
            OrderCountDownLatchWhatIf.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.severe(e.toString());
            return 0;
        }
        // Holds the parsed initMarginChange from openOrder, or 0.0 when the wait timed out.
        return initMarginWhatIf;
    }

    public synchronized void cancelOrderbyId(int orderid) {
        // Sends a cancel with default OrderCancel settings and does not wait for a status.
        m_client.cancelOrder(orderid, new OrderCancel());
    }

    public void reqWSHMetaData() {
        // The metadata answer only reaches the log through wshMetaData.
        m_client.reqWshMetaData(getCurrentTickerId());
    }

    public void reqWSHEventData() {
        // Uses a fixed filter built here; the answer only reaches the log through wshEventData.
        WshEventData eventData = new WshEventData(272093, false, false, false, "20250111", "", 5);
        m_client.reqWshEventData(getCurrentTickerId(), eventData);
    }

    /**
     * Requests the account summary for the given group and waits for it
     * 
     * @return account summary entries as ArrayList
     */
    public synchronized ArrayList<AccountSummary> reqAccountSummary(String group) {
        // A fresh list and latch per call; accountSummary appends one entry per tag and account.
        this.account_summary = new ArrayList<>();
        this.countDownLatch = new CountDownLatch(1);
        m_client.reqAccountSummary(getCurrentTickerId(), group,
                "NetLiquidation, TotalCashValue, Cushion, ExcessLiquidity, MaintMarginReq, AvailableFunds");
        try {
            // accountSummaryEnd releases the latch and also cancels the subscription for this
            // request id.
            this.countDownLatch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.severe(e.toString());
        }
        try {
            // The extra second lets any callbacks still queued behind the end message be appended
            // before the list is returned.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        return getAccount_summary();
    }

    public ArrayList<AccountSummary> getAccount_summary() {
        return account_summary;
    }

    /**
     * Get the details of the accounts positions
     * 
     * @return positions as ArrayList<Position>
     */
    public synchronized ArrayList<Position> getPositionsSync(Logger logger) {
        this.positions = new ArrayList<>();
        this.countDownLatch = new CountDownLatch(1);
        // position appends each holding and positionEnd releases the latch; after 15 s the partial
        // list is returned.
        m_client.reqPositions();
        try {
            this.countDownLatch.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            this.logger.severe(e.toString());
        }
        return getPositions();

    }

    public ArrayList<Position> getPositions() {
        return positions;
    }

    public long getCurrentTimeSync() {

        // currentTime stores the server time and releases the latch; after 3 s the previous value,
        // or 0 on the first call, is returned.
        this.countDownLatch = new CountDownLatch(1);
        m_client.reqCurrentTime();
        try {
            this.countDownLatch.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.severe(e.toString());
        }
        return getCurrentTime();
    }

    public void setMarketdatatype(int datatype) {
        // Applies to market data requested afterwards by the reqMktData calls in this class.
        m_client.reqMarketDataType(datatype);
    }

    /**
     * The request...Sync methods below share one pattern. Each opens one streaming request per
     * quote, then pauses. After the pause, every quote with enough data has its stream cancelled.
     * The loop ends when all quotes are complete or the round limit is hit, and the caller's own
     * quote objects are returned, filled or not. "221" adds the mark price, which tickPrice stores
     * from field 37. The quote's request id, which tickPrice matches on, keys each stream.
     */
    public ArrayList<OptionQuote> requestLastPriceForManyOptionsSync(ArrayList<OptionQuote> options) {
        // Alle Optionen aufrufen, alle requests starten
        this.options = options;

        // Opens one stream per quote, keyed by the quote's own request id, and asks for the mark
        // price as well.
        for (OptionQuote stkoptpair : this.options) {
            // unfortunately one has to pass ALL arguments
            this.m_client.reqMktData(stkoptpair.getRequestID(), stkoptpair.details.contract(), "221", false,
                    false, null);
        }
        // Reset to true at the start of each round and cleared as soon as any quote still lacks
        // data.
        boolean alleerratenewerte;
        int runde = 1;
        do {
            logger.info("Loading data, round: " + runde);
            alleerratenewerte = true;
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            for (OptionQuote stkoptpair : this.options) {
                // Here a quote counts as complete once a nonzero last price has arrived.
                if (stkoptpair.lastPrice != 0) {
                    cancelMarketData(stkoptpair.getRequestID());
                } else {
                    alleerratenewerte = false;
                    // single data did not return
                }

            }
            // runde is 2 after the first round, so this variant always stops after one round of 2
            // s.
            if (++runde >= 2) {
                break;
            }
        } while (!alleerratenewerte);

        return getOptions();

    }

    public ArrayList<OptionQuote> requestOptionTickDataForManyOptionsSyncFast(ArrayList<OptionQuote> options) {
        // Alle Optionen aufrufen, alle requests starten
        this.options = options;

        // Same "221" streams as above; completeness is judged by isFullyPriced.
        for (OptionQuote stkoptpair : this.options) {
            // unfortunately one has to pass ALL arguments
            this.m_client.reqMktData(stkoptpair.getRequestID(), stkoptpair.details.contract(), "221", false,
                    false, null);
        }
        boolean alleerratenewerte;
        int runde = 1;
        do {
            logger.info("Loading data, round: " + runde);
            alleerratenewerte = true;

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            for (OptionQuote stkoptpair : this.options) {

                if (stkoptpair.isFullyPriced()) {
                    cancelMarketData(stkoptpair.getRequestID());
                } else {
                    alleerratenewerte = false;
                    // single data did not return
                }

            }
            // With a limit of 10 the loop runs at most 9 rounds of 1 s, about 9 s in total.
            if (++runde >= 10) {
                break;
            }
        } while (!alleerratenewerte);

        return getOptions();

    }

    public ArrayList<OptionQuote> requestOptionTickDataForManyStockOrIndexSyncFast(ArrayList<OptionQuote> options) {
        // Request all data until we got it or no go
        this.options = options;

        // Asks for the mark price too, since stocks and indexes are judged by mark or last price
        // below.
        for (OptionQuote stkoptpair : this.options) {
            this.m_client.reqMktData(stkoptpair.getRequestID(), stkoptpair.details.contract(), "221", false,
                    false, null);
        }
        boolean alleerratenewerte;
        int runde = 1;
        do {
            logger.info("Loading data, round: " + runde);
            alleerratenewerte = true;

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            for (OptionQuote stkoptpair : this.options) {

                // markprice is not reported always. Maybe last will be
                if (stkoptpair.markPrice != 0 || stkoptpair.lastPrice != 0) {
                    cancelMarketData(stkoptpair.getRequestID());
                } else {
                    alleerratenewerte = false;

                }

            }
            // At most 9 rounds of 500 ms, about 4.5 s.
            if (++runde >= 10) {
                break;
            }
        } while (!alleerratenewerte);
        return getOptions();

    }

    public synchronized ArrayList<OptionQuote> requestSTKPriceSyncFast(ArrayList<OptionQuote> stks) {
        this.stkprice = new ArrayList<>();
        // The caller's list replaces the field, so tickPrice writes into the caller's own quotes.
        this.stkprice = stks;
        for (OptionQuote stkoptpair : this.stkprice) {
            // unfortunately one has to pass ALL arguments
            this.m_client.reqMktData(stkoptpair.getRequestID(), stkoptpair.details.contract(), "", false, false,
                    null);
        }
        boolean alleerratenewerte;
        int runde = 1;
        do {
            alleerratenewerte = true;

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            for (OptionQuote stkoptpair : this.stkprice) {
                // Done when both bid and ask are positive, or when a positive last price has
                // arrived.
                if ((stkoptpair.askPrice > 0 && stkoptpair.bidPrice > 0) || stkoptpair.lastPrice > 0) {
                    cancelMarketData(stkoptpair.getRequestID());
                } else {
                    alleerratenewerte = false;
                }

            }
            // At most 9 rounds of 1 s.
            if (++runde >= 10) {
                break;
            }
        } while (!alleerratenewerte);

        return getStkprice();
    }

    public OptionQuote requestOptionTickDataForSingleStockOrIndexSyncFast(Contract contract) {
        ArrayList<OptionQuote> optarray = new ArrayList<>();
        // Wraps the contract in a one-element list with a fresh ticker id as the quote's request
        // id.
        optarray.add(new OptionQuote(contract, getCurrentTickerId()));
        optarray = requestOptionTickDataForManyStockOrIndexSyncFast(optarray);
        // Returns the same quote object, filled or not after the rounds ran out.
        return optarray.get(0);
    }

    public synchronized OptionQuote requestSTKDataSyncFast(Contract contract) {
        ArrayList<OptionQuote> optarray = new ArrayList<>();
        // A fresh ticker id keeps this stream apart from any earlier ones.
        optarray.add(new OptionQuote(contract, getCurrentTickerId()));
        optarray = requestSTKPriceSyncFast(optarray);
        // Holds the quote whether or not bid, ask or last arrived before the rounds ran out.
        return optarray.getFirst();
    }

    public ArrayList<OptionQuote> requestOptionTickDataForManyOptionsSyncBasicFast(ArrayList<OptionQuote> options) {
        // Alle Optionen aufrufen, alle requests starten
        this.options = options;

        for (OptionQuote stkoptpair : this.options) {
            // unfortunately one has to pass ALL arguments
            this.m_client.reqMktData(stkoptpair.getRequestID(), stkoptpair.details.contract(), "", false, false,
                    null);
        }
        boolean alleerratenewerte;
        int runde = 1;
        do {
            logger.info("Loading data, round: " + runde);
            alleerratenewerte = true;
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            for (OptionQuote stkoptpair : this.options) {
                if (stkoptpair.hasPositiveBidAsk()) {
                    cancelMarketData(stkoptpair.getRequestID());
                } else {
                    alleerratenewerte = false;
                }

            }
            // At most 5 rounds of 2 s, about 10 s.
            if (++runde >= 6) {
                break;
            }
        } while (!alleerratenewerte);

        return getOptions();

    }

    public ArrayList<OptionQuote> requestOptionTickDataForManyOptionsSyncBidAskDelta(ArrayList<OptionQuote> options) {
        // Alle Optionen aufrufen, alle requests starten
        this.options = options;

        for (OptionQuote stkoptpair : this.options) {
            // unfortunately one has to pass ALL arguments
            this.m_client.reqMktData(stkoptpair.getRequestID(), stkoptpair.details.contract(), "", false, false,
                    null);
        }
        boolean alleerratenewerte;
        int runde = 1;
        do {
            logger.info("Loading data, round: " + runde);
            alleerratenewerte = true;
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            for (OptionQuote stkoptpair : this.options) {
                // Needs bid, ask and delta; delta is set by tickOptionComputation.
                if (stkoptpair.hasBidAskDelta()) {
                    cancelMarketData(stkoptpair.getRequestID());
                } else {
                    alleerratenewerte = false;
                }

            }
            // At most 7 rounds of 2 s, about 14 s.
            if (++runde >= 8) {
                break;
            }
        } while (!alleerratenewerte);

        return getOptions();

    }

    // requests data for a fixed time, then cancels all requests and returns
    // whatever has arrived

    public ArrayList<OptionQuote> requestOptionTickDataForManyOptionsSyncBasicFastScreener(
            ArrayList<OptionQuote> options) {

        // No completeness check at all: every stream gets exactly 4 s and is then cancelled.
        this.options = options;

        for (OptionQuote stkoptpair : this.options) {
            // unfortunately one has to pass ALL arguments
            this.m_client.reqMktData(stkoptpair.getRequestID(), stkoptpair.details.contract(), "", false, false,
                    null);
        }
        try {
            Thread.sleep(4000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        for (OptionQuote stkoptpair : this.options) {

            // Cancelled whether or not data arrived; quotes keep whatever tickPrice wrote before
            // this point.
            cancelMarketData(stkoptpair.getRequestID());

        }

        return getOptions();

    }

    public synchronized ArrayList<OptionQuote> requestOptionTickDataForManyOptionsSyncBasicUltraFastAsk(
            ArrayList<OptionQuote> options) {
        // Also holds the class lock while requesting and polling, on top of the instance lock of
        // the synchronized method.
        synchronized (EWrapperImpl.class) {
            // Alle Optionen aufrufen, alle requests starten
            this.options = options;

            for (OptionQuote stkoptpair : this.options) {
                // unfortunately one has to pass ALL arguments
                this.m_client.reqMktData(stkoptpair.getRequestID(), stkoptpair.details.contract(), "", false, false,
                        null);
            }
            boolean alleerratenewerte;
            int runde = 1;
            do {
                logger.info("Loading data, round: " + runde);
                alleerratenewerte = true;
                try {
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                for (OptionQuote stkoptpair : this.options) {
                    // Only an ask price is needed to count as done.
                    if (stkoptpair.hasAskPrice()) {
                        cancelMarketData(stkoptpair.getRequestID());
                    } else {
                        alleerratenewerte = false;
                    }

                }
                // At most 9 rounds of 1 s.
                if (++runde >= 10) {
                    break;
                }
            } while (!alleerratenewerte);
        }

        return getOptions();

    }

    public ArrayList<OptionQuote> requestOptionTickDataForManyOptionsSyncBasicUltraFastBidAsk
        (ArrayList<OptionQuote> options) {
        // Alle Optionen aufrufen, alle requests starten
        this.options = options;

        for (OptionQuote stkoptpair : this.options) {
            // unfortunately one has to pass ALL arguments
            this.m_client.reqMktData(stkoptpair.getRequestID(), stkoptpair.details.contract(), "", false, false,
                    null);
        }
        boolean alleerratenewerte;
        int runde = 1;
        do {
            logger.info("Loading data, round: " + runde);
            alleerratenewerte = true;
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            for (OptionQuote stkoptpair : this.options) {
                // Done once bid and ask are both positive.
                if (stkoptpair.hasPositiveBidAsk()) {
                    cancelMarketData(stkoptpair.getRequestID());
                } else {
                    alleerratenewerte = false;
                }

            }
            // At most 9 rounds of 1 s.
            if (++runde >= 10) {
                break;
            }
        } while (!alleerratenewerte);

        return getOptions();

    }

    public ArrayList<OptionQuote> requestOptionTickDataForManyOptionsSyncBasicUltraFastAskDelta(
            ArrayList<OptionQuote> options) {

        this.options = options;

        for (OptionQuote stkoptpair : this.options) {

            this.m_client.reqMktData(stkoptpair.getRequestID(), stkoptpair.details.contract(), "", false, false,
                    null);
        }
        boolean alleerratenewerte;
        int runde = 1;
        do {
            logger.info("Loading data, round: " + runde);
            alleerratenewerte = true;
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            for (OptionQuote stkoptpair : this.options) {
                // Needs the ask price plus the delta from tickOptionComputation.
                if (stkoptpair.hasAskAndDelta()) {
                    cancelMarketData(stkoptpair.getRequestID());
                } else {
                    alleerratenewerte = false;
                }

            }
            // At most 9 rounds of 1 s.
            if (++runde >= 10) {
                break;
            }
        } while (!alleerratenewerte);

        return getOptions();

    }

    public synchronized ArrayList<OptionQuote> requestOptionTickDataForManyOptionsSyncBasicUltraFastBidAskDelta(
            ArrayList<OptionQuote> options) {

        this.options = options;

        for (OptionQuote stkoptpair : this.options) {

            this.m_client.reqMktData(stkoptpair.getRequestID(), stkoptpair.details.contract(), "", false, false,
                    null);
        }
        boolean alleerratenewerte;
        int runde = 1;
        // With a limit of 8 the loop stops after at most 7 rounds of 1.5 s, about 10.5 s.
        int maxrunde = 8;
        do {
            logger.info("Loading data, round: " + runde + " of " + maxrunde);
            alleerratenewerte = true;
            try {
                TimeUnit.MILLISECONDS.sleep(1500);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            for (OptionQuote stkoptpair : this.options) {
                // Bid, ask and delta must all be present.
                if (stkoptpair.hasBidAskDelta()) {
                    cancelMarketData(stkoptpair.getRequestID());
                } else {
                    alleerratenewerte = false;
                }

            }
            if (++runde >= maxrunde) {
                break;
            }
        } while (!alleerratenewerte);

        return getOptions();

    }

    public ArrayList<OptionQuote> requestOptionTickDataForManyOptionsSyncSlow(ArrayList<OptionQuote> options) {
        // Alle Optionen aufrufen, alle requests starten
        this.options = options;

        for (OptionQuote stkoptpair : this.options) {
            // unfortunately one has to pass ALL arguments
            this.m_client.reqMktData(stkoptpair.getRequestID(), stkoptpair.details.contract(), "", false, false,
                    null);
        }
        boolean alleerratenewerte;
        int runde = 1;
        do {
            logger.info("Loading data, round: " + runde);
            alleerratenewerte = true;
            try {
                // Longer pauses than the other variants: up to 3 rounds of 5 s, about 15 s.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            for (OptionQuote stkoptpair : this.options) {
                if (stkoptpair.hasBidAskDelta()) {
                    cancelMarketData(stkoptpair.getRequestID());
                } else {
                    alleerratenewerte = false;
                }

            }
            // runde reaches 4 after the third round, which ends the loop.
            if (++runde >= 4) {
                break;
            }
        } while (!alleerratenewerte);

        return getOptions();

    }

    public ArrayList<OptionQuote> getOptions() {
        // Returns the list from the latest options request, which may belong to another caller if
        // requests overlapped.
        return options;
    }

    public ArrayList<OptionQuote> getStkprice() {
        return stkprice;
    }

    /**
     * Requests the managed accounts and blocks until the answer arrives or the
     * timeout is reached. The latch is released by the overridden
     * managedAccounts method of the EWrapper.
     */
    public String getManagedAccountsSync() {
        // Uses the shared latch; managedAccounts counts it down.
        this.countDownLatch = new CountDownLatch(1);
        this.m_client.reqManagedAccts();
        try {
            this.countDownLatch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.severe(e.toString());
        }
        // After a 30 s timeout this is the value from any earlier managedAccounts message, or
        // null.
        return getManagedAccounts();

    }

    /**
     * a manual counter down to release the lock
     * 
     */

    @Override
    public void managedAccounts(String accountsList) {
        // Stores the comma-separated account list before releasing the waiting thread.
        this.managedAccounts = accountsList;
        countDownLatch.countDown();
    }

    public String getManagedAccounts() {
        return managedAccounts;
    }

    /**
     * Cancels the market data request of the given contract, using its conid as
     * request id
     * 
     */
    public void cancelMarketData(Contract con) {
        // Matches only a stream whose request id equals the contract's conid.
        m_client.cancelMktData(con.conid());
    }

    public void cancelMarketData(int requestID) {
        // The request id must be the one used in the matching reqMktData call, here the quote's
        // getRequestID.
        m_client.cancelMktData(requestID);
    }

    public synchronized OptionChainDetails reqOptChainGenericFilteredByClassStrtsWithAndExchangeAndDate(
            ContractDetails details, String tradingClass, String exchange, String rightdate) {
        // Stays null until an attempt finds a match; the loop runs at most five attempts, count 0
        // to 4.
        OptionChainDetails result = null;
        int count = 0;
        while (count++ < 5) {
            try {
                // Each attempt fetches the whole chain again, and reqOptChainGeneric retries up to
                // five times on its own.
                ArrayList<OptionChainDetails> badnewschains = reqOptChainGeneric(details);
                Predicate<OptionChainDetails> matches =
                        opt12 -> opt12.tradingClass.startsWith(tradingClass);
                Predicate<OptionChainDetails> check = opt1 -> Objects.equals(opt1.exchange, exchange);
                // rightdate must match the expiration strings of the chain exactly.
                Predicate<OptionChainDetails> expirations = opt -> opt.expirations.contains(rightdate);

                result = badnewschains.stream()
                        .filter(matches)
                        .filter(check)
                        .filter(expirations).toList().getFirst();
                logger.info(result.toString());
                break;
            } catch (Exception e) {
                logger.info("error during option chain call, maybe no expiry today.");
                logger.info(details.underSymbol().toString());
                try {
                    TimeUnit.SECONDS.sleep(5);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }

            }
        }
        if (result == null) {
            // After five failed attempts the caller gets this exception instead of null.
            throw new NoSuchElementException("Keine Optionen mit der Laufzeit gefunden. " + rightdate + " " + tradingClass);
        }
        return result;
    }

    public synchronized OptionChainDetails reqOptChainGenericFilteredByClassAndExchange(ContractDetails details,
                                                                                        String tradingClass, String exchange) {
        OptionChainDetails result = null;
        int count = 0;
        while (count++ < 5) {
            try {
                ArrayList<OptionChainDetails> badnewschains = reqOptChainGeneric(details);
                // Unlike the method above, the trading class must match exactly and no expiration
                // filter is applied.
                Predicate<OptionChainDetails> matches = opt2 -> Objects.equals(opt2.tradingClass, tradingClass);
                Predicate<OptionChainDetails> check = opt1 -> Objects.equals(opt1.exchange, exchange);
                result = badnewschains.stream().filter(matches).filter(check).toList().getFirst();
                logger.info(result.toString());
                break;
            } catch (Exception e) {
                logger.info("error during reqOptChainGenericFiltered");
                logger.info(details.underSymbol().toString());
                try {
                    Helpers helpers = new Helpers();
                    // Waits a random number of seconds between the bounds given to Helpers before
                    // the next attempt.
                    TimeUnit.SECONDS.sleep(helpers.getRandomNumber(4, 8));
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }

        // Null when all five attempts failed to find a matching chain.
        return result;
    }

    public synchronized ArrayList<OptionChainDetails> reqOptChainGeneric(ContractDetails details) {
        this.chains = new ArrayList<>();
        // oh boy, if this val is incorrect we cant find anything
        String exchange = "";
        if (details.contract().secType().getApiString().equals("FUT")) {
            exchange = "CME";
        }

        int count = 0;
        while (count++ < 5) {
            try {
                // A new latch per attempt so a late end message from the previous attempt does not
                // release this one early.
                this.countDownLatchOptChain = new CountDownLatch(1);

                // The ticker id is fresh per attempt; the callback adds rows without checking it.
                m_client.reqSecDefOptParams(getCurrentTickerId(), details.contract().symbol(), exchange,
                        details.contract().secType().getApiString(), details.conid());
                try {
                    // On timeout the code goes on and judges success by whether any row arrived.
                    this.countDownLatchOptChain.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                logger.info("chains size: " + chains.size());
                // throws if no chain arrived, which leads to another try
                OptionChainDetails testearly = chains.getFirst();
                break;
            } catch (Exception e) {
                logger.info("error during reqOptChainGeneric");
                logger.info(details.underSymbol().toString());
                try {
                    TimeUnit.SECONDS.sleep(10);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }

        // Empty when all five attempts brought no rows; callers that call getFirst on it will then
        // throw.
        return chains;
    }

    @Override
    public void securityDefinitionOptionalParameter(int tickerId, String exchange, int underlyingConId,
            String tradingClass, String multiplier, Set<String> expirations, Set<Double> strikes) {
        // Each row becomes one chain entry, so several entries can come back for one underlying,
        // one per exchange and trading class combination.
        this.chains
                .add(new OptionChainDetails(tickerId, exchange, underlyingConId, tradingClass, multiplier, expirations,
                        strikes));
    }

    @Override
    public void securityDefinitionOptionalParameterEnd(int reqId) {
        // Releases reqOptChainGeneric after all rows of the request have been added.
        countDownLatchOptChain.countDown();
    }

    /**
     * @return UNIX Time
     */
    public long getCurrentTime() {
        return currentTime;
    }

    /**
     * Disconnects from TWS.
     */
    public void disconnect() {
        // Stops the reader thread first, then closes the socket; the processing thread ends once
        // isConnected turns false.
        reader.interrupt();
        m_client.eDisconnect();
    }

    public ArrayList<ContractDetails> getReturnedDetails() {
        // Null before the first fetchContractDetailsSynchronously call.
        return this.conDetails;
    }

    /**
     * Data StreamList Callback. Stores the prices of the requested stocks and
     * options.
     */

    @Override
    public void tickPrice(int tickerId, int field, double price, TickAttrib attribs) {
        // tick types: 1 bid, 2 ask, 4 last, 37 mark price

        if (this.stkprice != null) {
            // A linear search by request id; only quotes whose id matches the tick's ticker id are
            // updated.
            for (OptionQuote stkoptpair : this.stkprice) {
                if (tickerId == stkoptpair.getRequestID()) {

                    // Example: a tick with field 2 and price 1.25 for request id 604 sets askPrice
                    // to 1.25 on the quote whose id is 604.
                    if (field == 1) {
                        stkoptpair.bidPrice = price;
                    }
                    if (field == 2) {
                        stkoptpair.askPrice = price;

                    }
                    if (field == 37) {
                        stkoptpair.markPrice = price;
                    }
                    if (field == 4) {
                        stkoptpair.lastPrice = price;
                    }
                }

            }

        }
        // Both lists are searched, so a quote object present in both gets the same value written
        // twice.
        if (this.options != null) {

            for (OptionQuote stkoptpair : this.options) {
                if (tickerId == stkoptpair.getRequestID()) {

                    if (field == 1) {
                        stkoptpair.bidPrice = price;
                    }
                    if (field == 2) {
                        stkoptpair.askPrice = price;

                    }
                    if (field == 37) {
                        stkoptpair.markPrice = price;
                    }
                    if (field == 4) {
                        stkoptpair.lastPrice = price;
                    }
                }

            }

        }

    }

    /**
     * Sizes are not stored; quotes get only prices from tickPrice and greeks from
     * tickOptionComputation.
     */
    @Override
    public void tickSize(int tickerId, int field, Decimal value) {

    }

    @Override
    public void tickOptionComputation(int tickerId, int field, int tickAttrib, double impliedVol, double delta,
                                      double optPrice, double pvDividend, double gamma, double vega, double theta, double undPrice) {

        // Searches only the options list, so stock quotes from requestSTKPriceSyncFast never get
        // greeks.
        for (OptionQuote stkoptpair : options) {
            if (tickerId == stkoptpair.getRequestID()) {
                // only the model option computation (field 13) is used
                if (field == 13) {
                    // Only implied volatility, delta and theta are kept; gamma, vega and the other
                    // values are dropped.
                    stkoptpair.setImpliedVol(impliedVol);
                    stkoptpair.setDelta(delta);
                    stkoptpair.setTheta(theta);
                }

            }
        }
    }

    /**
     * Generic, string and EFP ticks carry nothing that the quotes store.
     */
    @Override
    public void tickGeneric(int tickerId, int tickType, double value) {

    }

    @Override
    public void tickString(int tickerId, int tickType, String value) {

    }

    @Override
    public void tickEFP(int tickerId, int tickType, double basisPoints, String formattedBasisPoints,
            double totalDividends, int holdDays, String futureLastTradeDate, double dividendImpact,
            double dividendsToLastTradeDate) {

    }

    /**
     * Get the open orders. Blocks the current thread until the countdown latch
     * is released or the timeout is reached.
     * 
     * @return open orders as ArrayList
     */
    public synchronized ArrayList<OrderDetails> getOpenOrdersSync(Logger logger) {
        // Both the latch and the list are fresh per call; openOrder appends and openOrderEnd
        // releases the wait.
        this.countDownLatch = new CountDownLatch(1);
        this.openorders = new ArrayList<>();
        m_client.reqAllOpenOrders();
        try {
            this.countDownLatch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            this.logger.severe(e.toString());
        }
        // After a 10 s timeout the list holds whatever arrived, possibly nothing.
        return getOpenorders();
    }

    public ArrayList<OrderDetails> getOpenorders() {
        return openorders;
    }

    public synchronized ArrayList<OpenOrderDetails> getOpenOrderdetails() {
        synchronized (openorderdetails) {
            // Returns a copy taken under the list's monitor, so callers can iterate while
            // orderStatus keeps changing the original.
            return new ArrayList<>(openorderdetails);
        }
    }

    @Override
    public void orderStatus(int orderId, String status, Decimal filled,
            Decimal remaining, double avgFillPrice, long permId, int parentId,
            double lastFillPrice, int clientId, String whyHeld, double mktCapPrice) {
        // Every status message is logged in full, whether or not it belongs to the order being
        // waited for.
        logger.info(EWrapperMsgGenerator.orderStatus(orderId, status, filled, remaining,
                avgFillPrice, permId, parentId, lastFillPrice, clientId, whyHeld, mktCapPrice));

        synchronized (openorderdetails) {
            // Removes the old entry with the same permId, so the list keeps only the latest status
            // of each order.
            openorderdetails.removeIf(openorderdetail -> {
                if (openorderdetail.getPermId() == permId) {
                    return true;
                }
                return false;
            });
            openorderdetails.add(new OpenOrderDetails(orderId, status, filled, remaining, avgFillPrice, permId, parentId,
                    lastFillPrice, clientId, whyHeld, mktCapPrice));
        }

        // Only these three states release placeOrderSingleSync, and only for the order id it is
        // waiting on; other states leave it waiting until its timeout.
        if ((orderId == current_active_order_id && Objects.equals(status, "PreSubmitted"))
                || (orderId == current_active_order_id && Objects.equals(status, "Submitted"))
                || (orderId == current_active_order_id && Objects.equals(status, "Filled"))) {
            OrderCountDownLatch.countDown();
        }


    }

    @Override
    public void openOrder(int orderId, Contract contract, Order order, OrderState orderState) {
        // a what-if order of the active request only delivers the margin change
        if (order.whatIf() && this.current_active_order_id == orderId) {
            // The margin change comes as text and is parsed here; the what-if order is not added
            // to openorders.
            initMarginWhatIf = Double.parseDouble(orderState.initMarginChange());
            OrderCountDownLatchWhatIf.countDown();
            return;
        }
        // regular orders are collected only while open orders are requested
        if (this.openorders != null) {
            // Once getOpenOrdersSync has run, the list stays set, so later openOrder messages are
            // added to the list that call returned.
            openorders.add(new OrderDetails(orderId, contract, order, orderState));
        }
    }

    @Override
    public void openOrderEnd() {
        // Releases getOpenOrdersSync through the shared latch.
        countDownLatch.countDown();

    }

    /**
     * No method here subscribes to account updates, so these account callbacks have nothing to
     * store.
     */
    @Override
    public void updateAccountValue(String key, String value, String currency, String accountName) {

    }

    @Override
    public void updatePortfolio(Contract contract, Decimal position, double marketPrice, double marketValue,
            double averageCost, double unrealizedPNL, double realizedPNL, String accountName) {

    }

    @Override
    public void updateAccountTime(String timeStamp) {

    }

    @Override
    public void accountDownloadEnd(String accountName) {

    }

    @Override
    public void nextValidId(int orderId) {
        // Overwrites the counter with the server's value, so ids from getCurrentOrderId restart
        // from it after every reqIds.
        currentOrderId.set(orderId);

    }

    public ArrayList<OptionQuote> requestOptionTickDataForManyOptionsSyncBasicFast2(
            ArrayList<OptionQuote> stkopts) {
        this.options = stkopts;

        for (OptionQuote stkoptpair : this.options) {
            // unfortunately one has to pass ALL arguments
            this.m_client.reqMktData(stkoptpair.getRequestID(), stkoptpair.details.contract(), "221", false,
                    false, null);
        }

        boolean alleerratenewerte;
        int runde = 1;
        do {
            logger.info("Loading data, round: " + runde);
            alleerratenewerte = true;
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            for (OptionQuote stkoptpair : this.options) {
                if (stkoptpair.hasAskPrice()) {
                    cancelMarketData(stkoptpair.getRequestID());
                } else {
                    alleerratenewerte = false;
                }

            }
            // At most 4 rounds of 3 s, about 12 s.
            if (++runde >= 5) {
                break;
            }
        } while (!alleerratenewerte);

        return getOptions();

    }

    public OptionQuote requestOptionTickDataForSingleOptionsSyncFast(Contract contract) {
        ArrayList<OptionQuote> optarray = new ArrayList<>();
        // Wraps the contract in a one-element list with a fresh ticker id and uses the "221"
        // variant with the isFullyPriced check.
        optarray.add(new OptionQuote(contract, getCurrentTickerId()));
        optarray = requestOptionTickDataForManyOptionsSyncFast(optarray);
        return optarray.get(0);
    }

    @Override
    public void contractDetails(int reqId, ContractDetails contractDetails) {
        // Adds every answer regardless of reqId, so the list belongs to the latest fetch call.
        this.conDetails.add(contractDetails);

    }

    @Override
    public void bondContractDetails(int reqId, ContractDetails contractDetails) {

    }

    @Override
    public void contractDetailsEnd(int reqId) {
        // Releases fetchContractDetailsSynchronously.
        this.countDownLatchConDetails.countDown();
    }

    public TradeHistory getTradeHist() {
        // Null until getAllExecutionsSync has run once.
        return trades;
    }

    @Override
    public void execDetails(int reqId, Contract contract, Execution execution) {
        if (this.trades != null) {
            // Skipped while trades is null, so executions that arrive before any
            // getAllExecutionsSync call are dropped.
            this.trades.getTrades().add(new ExecutionDetails(reqId, contract, execution));
        }
    }

    @Override
    public void execDetailsEnd(int reqId) {
        // Releases getAllExecutionsSync through the shared latch.
        countDownLatch.countDown();
    }

    @Override
    public void commissionAndFeesReport(CommissionAndFeesReport commissionAndFeesReport) {
        if (this.trades != null) {
            // Commission reports go into a separate list of the same TradeHistory, not into the
            // execution entries.
            this.trades.getCommissionReports().add(commissionAndFeesReport);
        }

    }

    /**
     * Market depth is not requested here, so these depth callbacks stay empty.
     */
    @Override
    public void updateMktDepth(int tickerId, int position, int operation, int side, double price, Decimal size) {

    }

    @Override
    public void updateMktDepthL2(int tickerId, int position, String marketMaker, int operation, int side, double price,
            Decimal size, boolean isSmartDepth) {

    }

    @Override
    public void updateNewsBulletin(int msgId, int msgType, String message, String origExchange) {

    }

    @Override
    public void receiveFA(int faDataType, String xml) {

    }

    public TradeHistory getAllExecutionsSync() {

        this.countDownLatch = new CountDownLatch(1);
        // A fresh TradeHistory per call, so execDetails and commissionAndFeesReport fill only this
        // call's result.
        this.trades = new TradeHistory();
        // An empty ExecutionFilter sets no conditions, so every execution the API reports is
        // requested.
        m_client.reqExecutions(getCurrentTickerId(), new ExecutionFilter());
        try {
            this.countDownLatch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.severe(e.toString());
        }
        // The extra second lets reports queued after execDetailsEnd, such as commission reports,
        // still be added before returning.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return getTradeHist();
    }

    public synchronized ArrayList<Bar> getHistoricalData(int id, Contract contract) {

        this.countDownLatch = new CountDownLatch(1);
        this.ohlcs = new ArrayList<>();
        String datatype = "MIDPOINT";
        // Indexes are asked for ADJUSTED_LAST bars; every other security type gets MIDPOINT.
        if (contract.secType().toString().equals("IND")) {
            datatype = "ADJUSTED_LAST";
        }

        // Uses the caller's request id; eight months of daily bars ending now, regular trading
        // hours only, dates formatted as text.
        m_client.reqHistoricalData(id, contract, "", "8 M", "1 day", datatype, 1, 1, false, null);

        try {
            this.countDownLatch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.severe(e.toString());
        }
        return getOhlcs();
    }

    public ArrayList<Bar> getHistoricalDataDailyByTimeframe(int id, Contract contract, String duration) {

        this.countDownLatch = new CountDownLatch(1);
        this.ohlcs = new ArrayList<>();

        // Same daily-bar request, but the duration comes from the caller and the data type is
        // always ADJUSTED_LAST.
        m_client.reqHistoricalData(id, contract, "", duration, "1 day", "ADJUSTED_LAST", 1, 1, false, null);

        try {
            this.countDownLatch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.severe(e.toString());
        }
        return getOhlcs();
    }

    public ArrayList<Bar> getHistoricalData5MinBars(Contract contract, int useGTH) {
        // The request id below is drawn from the order-id counter, so each call also advances it
        // by 21.
        this.countDownLatch = new CountDownLatch(1);
        this.ohlcs = new ArrayList<>();
        // 3 trading days as range
        m_client.reqHistoricalData(getCurrentOrderId(), contract, "", "3 D", "5 mins", "ADJUSTED_LAST", useGTH, 1,
                false, null);

        try {
            this.countDownLatch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.severe(e.toString());
        }
        return getOhlcs();
    }

    /**
     * Also draws its request id from the order-id counter; the caller's useGTH value goes straight
     * into the API's regular-trading-hours flag.
     */
    public ArrayList<Bar> getHistoricalData1MinBars(Contract contract, int useGTH) {
        this.countDownLatch = new CountDownLatch(1);
        this.ohlcs = new ArrayList<>();
        // 1800 S (30min)
        m_client.reqHistoricalData(getCurrentOrderId(), contract, "", "1800 S", "1 min", "TRADES", useGTH, 1,
                false, null);

        try {
            this.countDownLatch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.severe(e.toString());
        }
        return getOhlcs();
    }

    /**
     * Same as the 30-minute version, with a longer range and a 20 s wait.
     */
    public ArrayList<Bar> getHistoricalData1MinBarsLong(Contract contract, int useGTH) {
        this.countDownLatch = new CountDownLatch(1);
        this.ohlcs = new ArrayList<>();
        // 12100 S (about 3h 22min)
        m_client.reqHistoricalData(getCurrentOrderId(), contract, "", "12100 S", "1 min", "TRADES", useGTH, 1,
                false, null);

        try {
            this.countDownLatch.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.severe(e.toString());
        }
        return getOhlcs();
    }

    public ArrayList<Bar> getHistoricalData1MinBars(Contract contract) {
        this.countDownLatch = new CountDownLatch(1);
        this.ohlcs = new ArrayList<>();
        // One day of one-minute bars within regular trading hours only.
        m_client.reqHistoricalData(getCurrentTickerId(), contract, "", "1 D", "1 min", "ADJUSTED_LAST", 1, 1, false,
                null);

        try {
            this.countDownLatch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.severe(e.toString());
        }
        return getOhlcs();
    }

    public synchronized ArrayList<Bar> getHistoricalData1MinBars2Days(Contract contract, boolean gth) {
        String datatype = "MIDPOINT";
        // Same type choice as getHistoricalData: ADJUSTED_LAST for indexes, MIDPOINT otherwise.
        if (contract.secType().toString().equals("IND")) {
            datatype = "ADJUSTED_LAST";
        }

        this.countDownLatch = new CountDownLatch(1);
        this.ohlcs = new ArrayList<>();
        // The flag is inverted for the API: gth true sends 0, so bars outside regular trading
        // hours are included.
        int howGth = 1;
        if (gth) {
            howGth = 0;
        }

        m_client.reqHistoricalData(getCurrentTickerId(), contract, "", "2 D", "1 min", datatype, howGth, 1,
                false, null);

        // wait for the bars

        try {
            this.countDownLatch.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.severe(e.toString());
        }
        return getOhlcs();
    }

    public ArrayList<Bar> getHistoricalData1MinBars20mins(Contract contract, boolean gth, String datatype) {
        this.countDownLatch = new CountDownLatch(1);
        this.ohlcs = new ArrayList<>();
        // Same inversion as above; the data type comes from the caller unchanged.
        int howGth = 1;
        if (gth) {
            howGth = 0;
        }
        m_client.reqHistoricalData(getCurrentTickerId(), contract, "", "1200 S", "1 min", datatype, howGth, 1,
                false, null);
        try {
            this.countDownLatch.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.severe(e.toString());
        }
        return getOhlcs();
    }

    public ArrayList<Bar> getHistoricalData1MinBarsAlsoGTH(Contract contract) {
        this.countDownLatch = new CountDownLatch(1);
        this.ohlcs = new ArrayList<>();
        // Passes 0, so bars outside regular trading hours are included.
        m_client.reqHistoricalData(getCurrentTickerId(), contract, "", "1 D", "1 min", "ADJUSTED_LAST", 0, 1, false,
                null);

        // wait for the bars

        try {
            this.countDownLatch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.severe(e.toString());
        }
        return getOhlcs();
    }

    public ArrayList<Bar> getOhlcs() {
        // Returns the list of the latest historical request, which may be partial after a timeout.
        return ohlcs;
    }

    @Override
    public void historicalData(int reqId, Bar bar) {
        // Adds bars regardless of reqId, so the list belongs to whichever historical request ran
        // last.
        this.ohlcs.add(bar);
    }

    @Override
    public void historicalDataEnd(int reqId, String startDateStr, String endDateStr) {
        // Releases the waiting historical-data method through the shared latch.
        countDownLatch.countDown();

    }

    /**
     * Scanner, real-time bar and fundamental data are never requested here, so these callbacks
     * stay empty.
     */
    @Override
    public void scannerParameters(String xml) {

    }

    @Override
    public void scannerData(int reqId, int rank, ContractDetails contractDetails, String distance, String benchmark,
            String projection, String legsStr) {

    }

    @Override
    public void scannerDataEnd(int reqId) {

    }

    @Override
    public void realtimeBar(int reqId, long time, double open, double high, double low, double close, Decimal volume,
            Decimal wap, int count) {

    }

    @Override
    public void currentTime(long time) {
        // Stored before the countdown so getCurrentTimeSync reads the new value.
        this.currentTime = time;
        countDownLatch.countDown();

    }

    @Override
    public void fundamentalData(int reqId, String data) {

    }

    @Override
    public void deltaNeutralValidation(int reqId, DeltaNeutralContract deltaNeutralContract) {

    }

    @Override
    public void tickSnapshotEnd(int reqId) {
        // Logged only; all market-data requests here are streaming, so no method waits on this.
        logger.info("TickSnapshotEnd: " + EWrapperMsgGenerator.tickSnapshotEnd(reqId));
    }

    @Override
    public void marketDataType(int reqId, int marketDataType) {

    }

    @Override
    public void position(String account, Contract contract, Decimal pos, double avgCost) {
        // Assumes getPositionsSync has set positions, since this adds without a null check.
        this.positions.add(new Position(account, contract, pos, avgCost));
    }

    @Override
    public void positionEnd() {
        // let the client know that position count is done
        countDownLatch.countDown();

    }

    @Override
    public void accountSummary(int reqId, String account, String tag, String value, String currency) {

        AccountSummary ac = new AccountSummary(account, tag, value, currency);

        // Added under the tag names requested in reqAccountSummary.
        this.account_summary.add(ac);

    }

    @Override
    public void accountSummaryEnd(int reqId) {

        countDownLatch.countDown();
        // Cancelling right after the end message makes the request one-shot, so no later updates
        // reach the list.
        m_client.cancelAccountSummary(reqId);

    }

    @Override
    public void verifyMessageAPI(String apiData) {

    }

    @Override
    public void verifyCompleted(boolean isSuccessful, String errorText) {

    }

    @Override
    public void verifyAndAuthMessageAPI(String apiData, String xyzChallenge) {

    }

    @Override
    public void verifyAndAuthCompleted(boolean isSuccessful, String errorText) {

    }

    @Override
    public void displayGroupList(int reqId, String groups) {

    }

    @Override
    public void displayGroupUpdated(int reqId, String contractInfo) {

    }

    /**
     * Exceptions raised inside the API are logged with their full stack trace.
     */
    @Override
    public void error(Exception e) {
        // just an error handler to the log, no count down required
        String stackTraceString = Throwables.getStackTraceAsString(e);
        logger.severe(e.toString());
        logger.severe(stackTraceString);
    }

    @Override
    public void error(String str) {
        logger.severe(str);
    }

    @Override
    public void error(int id, long errorTime, int errorCode, String errorMsg, String advancedOrderRejectJson) {

        // error codes shown to the user in a dialog
        ArrayList<Integer> handlignerrors = new ArrayList<>();
        // These two codes also open a modal dialog on top of any logging below.
        handlignerrors.add(10091);
        handlignerrors.add(10167);

        if (handlignerrors.contains(errorCode)) {
            JOptionPane.showMessageDialog(
                    null, errorCode + "; " + errorMsg);
        }

        // error codes that are not logged
        ArrayList<Integer> exceptions = new ArrayList<>();
        // Codes in this list are not logged, though they still pass through the checks before and
        // after.
        exceptions.add(2104);
        exceptions.add(2158);
        exceptions.add(2106);
        exceptions.add(2107);
        exceptions.add(2108);
        exceptions.add(2109);
        exceptions.add(300);
        exceptions.add(200);
        exceptions.add(10140);

        if (!exceptions.contains(errorCode)) {
            logger.severe(errorCode + "; " + errorMsg + "; " + advancedOrderRejectJson);
        }

        // Code 200 releases the shared latch, so a sync method waiting on it returns early with
        // what it has.
        if (errorCode == 200) {
            countDownLatch.countDown();
        }
    }

    @Override
    public void connectionClosed() {
        // Only logs the closed connection.
        logger.info("TWS connection closed");
        logger.info("The connection will be restored, if needed.");
    }

    @Override
    public void connectAck() {
        logger.info("TWS connected");

    }

    public boolean isConnected() {
        // Delegates to the socket; the processing thread uses the same check to decide when to
        // stop.
        return this.m_client.isConnected();
    }

    /**
     * Positions, account updates and models per account are not requested here.
     */
    @Override
    public void positionMulti(int reqId, String account, String modelCode, Contract contract, Decimal pos,
            double avgCost) {

    }

    @Override
    public void positionMultiEnd(int reqId) {

    }

    @Override
    public void accountUpdateMulti(int reqId, String account, String modelCode, String key, String value,
            String currency) {

    }

    @Override
    public void accountUpdateMultiEnd(int reqId) {

    }

    @Override
    public void softDollarTiers(int reqId, SoftDollarTier[] tiers) {

    }

    @Override
    public void familyCodes(FamilyCode[] familyCodes) {

    }

    @Override
    public void symbolSamples(int reqId, ContractDescription[] contractDescriptions) {

    }

    @Override
    public void mktDepthExchanges(DepthMktDataDescription[] depthMktDataDescriptions) {

    }

    /**
     * News, smart components and market rule callbacks have no request in this class.
     */
    @Override
    public void tickNews(int tickerId, long timeStamp, String providerCode, String articleId, String headline,
            String extraData) {

    }

    @Override
    public void smartComponents(int reqId, Map<Integer, Map.Entry<String, Character>> theMap) {

    }

    @Override
    public void tickReqParams(int tickerId, double minTick, String bboExchange, int snapshotPermissions) {

    }

    @Override
    public void newsProviders(NewsProvider[] newsProviders) {

    }

    @Override
    public void newsArticle(int requestId, int articleType, String articleText) {

    }

    @Override
    public void historicalNews(int requestId, String time, String providerCode, String articleId, String headline) {

    }

    @Override
    public void historicalNewsEnd(int requestId, boolean hasMore) {

    }

    @Override
    public void headTimestamp(int reqId, String headTimestamp) {

    }

    @Override
    public void histogramData(int reqId, List<HistogramEntry> items) {

    }

    /**
     * Every historical request here passes keepUpToDate false, so no bar updates are expected.
     */
    @Override
    public void historicalDataUpdate(int reqId, Bar bar) {

    }

    @Override
    public void rerouteMktDataReq(int reqId, int conId, String exchange) {

    }

    @Override
    public void rerouteMktDepthReq(int reqId, int conId, String exchange) {

    }

    @Override
    public void marketRule(int marketRuleId, PriceIncrement[] priceIncrements) {

    }

    public synchronized PnLStats getPnLSync(String acc) {
        // A fresh latch and an empty PnLStats, which is returned as is if no answer comes within
        // 30 s.
        this.countDownLatchpnl = new CountDownLatch(1);
        this.pnl = new PnLStats();
        // Asks for daily, unrealized and realized profit and loss of the given account with an
        // empty model code.
        m_client.reqPnL(getCurrentTickerId(), acc, "");
        try {
            this.countDownLatchpnl.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.severe(e.toString());
        }
        try {
            // A short pause after the wait before the stored result is read.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return getPnl();
    }

    @Override
    public void pnl(int reqId, double dailyPnL, double unrealizedPnL, double realizedPnL) {

        logger.info(EWrapperMsgGenerator.pnl(reqId, dailyPnL, unrealizedPnL, realizedPnL));
        // Replaces the stored object rather than updating it, so getPnl returns the new values.
        this.pnl = new PnLStats(dailyPnL, unrealizedPnL, realizedPnL);
        // Cancels after the first message, so each getPnLSync call receives one snapshot only.
        m_client.cancelPnL(reqId);
        this.countDownLatchpnl.countDown();

    }

    @Override
    public void pnlSingle(int reqId, Decimal pos, double dailyPnL, double unrealizedPnL, double realizedPnL,
            double value) {
        this.pnl = new PnLStats(dailyPnL, unrealizedPnL, realizedPnL);
        // Same one-shot handling as pnl: store, cancel, release.
        cancelPnLSingle(reqId);
        this.countDownLatchpnl.countDown();

    }

    public void cancelPnLSingle(int reqId) {
        m_client.cancelPnLSingle(reqId);
    }

    /**
     * Historical ticks and tick-by-tick data are not requested here.
     */
    @Override
    public void historicalTicks(int reqId, List<HistoricalTick> ticks, boolean done) {

    }

    @Override
    public void historicalTicksBidAsk(int reqId, List<HistoricalTickBidAsk> ticks, boolean done) {

    }

    @Override
    public void historicalTicksLast(int reqId, List<HistoricalTickLast> ticks, boolean done) {

    }

    @Override
    public void tickByTickAllLast(int reqId, int tickType, long time, double price, Decimal size,
            TickAttribLast tickAttribLast, String exchange, String specialConditions) {

    }

    @Override
    public void tickByTickBidAsk(int reqId, long time, double bidPrice, double askPrice, Decimal bidSize,
            Decimal askSize, TickAttribBidAsk tickAttribBidAsk) {

    }

    @Override
    public void tickByTickMidPoint(int reqId, long time, double midPoint) {

    }

    /**
     * Order binding and completed-order callbacks have no matching request in this class.
     */
    @Override
    public void orderBound(long orderId, int apiClientId, int apiOrderId) {

    }

    @Override
    public void completedOrder(Contract contract, Order order, OrderState orderState) {

    }

    @Override
    public void completedOrdersEnd() {

    }

    @Override
    public void replaceFAEnd(int reqId, String text) {

    }

    public PnLStats getPnl() {
        return pnl;
    }

    @Override
    public void wshMetaData(int reqId, String dataJson) {
        // The JSON answer is logged only, not stored or parsed.
        logger.info(dataJson);

    }

    @Override
    public void wshEventData(int reqId, String dataJson) {
        // Like the metadata, the event data only reaches the log.
        logger.info(dataJson);
    }

    @Override
    public void historicalSchedule(int i, String s, String s1, String s2, List<HistoricalSession> list) {

    }

    @Override
    public void userInfo(int i, String s) {

    }

    @Override
    public void currentTimeInMillis(long l) {

    }

    /**
     * The protobuf variants are left empty; order, error and execution handling here lives in the
     * classic callbacks above.
     */
    @Override
    public void orderStatusProtoBuf(OrderStatusProto.OrderStatus orderStatus) {

    }

    @Override
    public void openOrderProtoBuf(OpenOrderProto.OpenOrder openOrder) {

    }

    @Override
    public void openOrdersEndProtoBuf(OpenOrdersEndProto.OpenOrdersEnd openOrdersEnd) {

    }

    @Override
    public void errorProtoBuf(ErrorMessageProto.ErrorMessage errorMessage) {

    }

    @Override
    public void execDetailsProtoBuf(ExecutionDetailsProto.ExecutionDetails executionDetails) {

    }

    @Override
    public void execDetailsEndProtoBuf(ExecutionDetailsEndProto.ExecutionDetailsEnd executionDetailsEnd) {

    }
}
