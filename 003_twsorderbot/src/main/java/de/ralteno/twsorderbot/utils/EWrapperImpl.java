/*
 * Turns the callback-driven TWS API into blocking calls for the rest of the program. One shared
 * instance connects to TWS on the local host and runs an EReader plus a thread that passes
 * incoming messages to the callbacks below, which store results in fields. Most request methods
 * replace the shared countDownLatch and a result list, send the request, then wait with a timeout
 * until the matching end callback or error 200 counts the latch down. Market data methods instead
 * poll OptionQuote objects that tickPrice fills. Blocking requests must not overlap, because they
 * share one latch and one list per kind.
 */
package de.ralteno.twsorderbot.utils;

import com.google.common.base.Throwables;
import com.ib.client.Bar;
import com.ib.client.CommissionReport;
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
import com.ib.client.TagValue;
import com.ib.client.TickAttrib;
import com.ib.client.TickAttribBidAsk;
import com.ib.client.TickAttribLast;
import com.ib.client.WshEventData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Each callback runs on the message thread started in connect, while the request methods run on
 * the caller's thread, so results cross threads through plain fields read after the latch wait or
 * sleep.
 */
public class EWrapperImpl implements EWrapper {

    /**
     * Set once by the first getInstance call and never cleared, so later calls get this object
     * even after disconnect.
     */
    private static EWrapperImpl ibWrapper = null;
    /**
     * Result buffers: each is replaced by a fresh list in its request method before the request
     * goes out, and the matching callback appends to whatever list the field holds when the
     * message arrives.
     */
    private ArrayList<ContractDetails> conDetails;
    private ArrayList<OptionChainDetails> chains;
    private ArrayList<Position> positions;
    private ArrayList<AccSummary> account_summary;
    private ArrayList<OrderDetails> openorders;
    /**
     * Unlike the other buffers this list is created once and never replaced, so it holds the
     * latest status of every order seen during the whole session, one entry per permId.
     */
    private final ArrayList<OpenOrderDetails> openorderdetails;
    /**
     * The quote list being filled right now; tickPrice and tickOptionComputation scan it and match
     * each tick to a quote by its ticker id.
     */
    private ArrayList<OptionQuote> options;
    private ArrayList<Bar> ohlcs;

    /**
     * Written by the currentTime callback and read back by getCurrentTimeSync; it stays 0 until
     * the first reply arrives.
     */
    private long currentTime;
    private PnLStats pnl;
    private String managedAccounts;

    EClientSocket m_client;
    CountDownLatch countDownLatch; // used to block the main thread from continuing
    /**
     * Separate from countDownLatch so that order placement is released only by orderStatus and not
     * by the end callbacks of other requests.
     */
    CountDownLatch OrderCountDownLatch; // used to block the main thread from continuing
    EReaderSignal readerSignal;
    EReader reader;

    Logger logger; // to log stuff;
    private LanguageLoader lang_strings; // Language files

    /**
     * Starts at 2 and is handed out by getAndIncrement, so the first ticker id is 2, the next 3,
     * and so on; it is independent of the order id counter.
     */
    private AtomicInteger tickerid = new AtomicInteger(2);
    /**
     * Only placeOrderSingleSync sets this field; orderStatus compares incoming order ids with it
     * to decide whether to release OrderCountDownLatch.
     */
    private int current_active_order_id = -1; // this is the orderid of the order that is actually being processed


    /**
     * as this class is singleton, so we have a private constructor. Use
     * 'getInstance' to get the only instance of this class.
     */
    private EWrapperImpl(int clientId, int port, Logger logger, LanguageLoader lang_strings) {
        super();
        // The latches are created here so that a callback arriving before the first request method
        // has something to count down.
        this.logger = logger;
        readerSignal = new EJavaSignal();
        countDownLatch = new CountDownLatch(1);
        OrderCountDownLatch = new CountDownLatch(1);
        openorderdetails = new ArrayList<>();
        this.lang_strings = lang_strings;
        // Connecting inside the constructor makes the first getInstance call block for at least
        // the two 500 ms pauses in connect.
        connect(clientId, port, logger);
    }

    /**
     * Only the first call creates and connects the instance; any later call returns it unchanged
     * and ignores its arguments. The method is synchronized on the class, so two threads calling
     * it at once cannot open two connections.
     */
    public static synchronized EWrapperImpl getInstance(int clientId, int port, Logger logger, LanguageLoader lang_strings) {

        if (ibWrapper == null) {
            ibWrapper = new EWrapperImpl(clientId, port, logger, lang_strings);
        }

        return ibWrapper;
    }

    /**
     * Same as the other getInstance but without a language loader, so error falls back to its
     * fixed English text for connection failures.
     */
    public static synchronized EWrapperImpl getInstance(int clientId, int port, Logger logger) {

        if (ibWrapper == null) {
            ibWrapper = new EWrapperImpl(clientId, port, logger, null);
        }

        return ibWrapper;
    }



    /**
     * Opens the socket, starts reading, then asks TWS for the next valid order id. Sequence: the
     * EClientSocket is given this object as the callback target, eConnect opens the socket, the
     * EReader reads raw messages and raises readerSignal, and the helper thread turns them into
     * callbacks. The two pauses let the handshake finish before reqIds and let nextValidId set
     * currentOrderId before it is logged; if the reply is late, the log shows -1.
     */
    public void connect(int clientId, int port, Logger logger) {

        // Passing this as the wrapper is what routes every reply from TWS into the callback
        // methods of this class.
        m_client = new EClientSocket(this, readerSignal);

        // connect to TWS
        m_client.eConnect("127.0.0.1", port, clientId);

        reader = new EReader(m_client, readerSignal);

        // The reader must be started after eConnect, because it reads from the socket the
        // connection just opened.
        reader.start();


        // Each callback in this class executes on this thread; the loop exits once the client
        // reports it is no longer connected, and an exception thrown by a callback is logged here
        // rather than stopping the loop.
        new Thread(() -> {
            while (m_client.isConnected()) {
                readerSignal.waitForSignal();
                try {
                    reader.processMsgs();
                } catch (Exception e) {
                    logger.severe(e.getMessage());
                }
            }
        }).start();

        // we must wait a little
        try {
            // Gives the connection handshake time to complete before the first request is sent on
            // it.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // let's request the next order id
        m_client.reqIds(-1);

        // serverVersion reports the version agreed during the handshake, so it is only meaningful
        // after the pause above.
        logger.fine("TWS API Version: " + m_client.serverVersion());

        // we must wait a little again
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // print current order id
        logger.info("current order id: " + currentOrderId);

    }

    /**
     * Holds the last id received through nextValidId; getCurrentOrderId increments it before
     * returning, so if TWS reported 100 the first call returns 101 and the second 102.
     */
    private int currentOrderId = -1;

    /**
     * Created by getAllExecutionsSync; execDetails and commissionReport only add to it once it
     * exists.
     */
    TradeHist trades;

    /**
     * Not synchronized and not atomic, unlike getCurrentTickerId; a reply to reqIds resets the
     * counter through nextValidId, replacing any increments made since. Several request methods
     * also draw their request id from here, so each of those calls advances the order id too.
     */
    public int getCurrentOrderId() {
        // we must wait a little again
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        currentOrderId++;
        return currentOrderId;
    }

    /**
     * Thread-safe counter used for market data, contract details, account summary and some
     * historical data requests.
     */
    public int getCurrentTickerId(){
        return tickerid.getAndIncrement();
    }

    /**
     * Returns all ContractDetails replies collected for the contract; contractDetails appends each
     * match and contractDetailsEnd releases the wait. After 20 seconds without an end the list is
     * returned as it stands, possibly empty, and an interrupt returns null.
     */
    public ArrayList<ContractDetails> fetchContractDetailsSynchronously(Contract contract) {


        // Create a CountDownLatch to block the main thread
        countDownLatch = new CountDownLatch(1);


        // The list must exist before the request is sent, since contractDetails appends without
        // creating it.
        conDetails = new ArrayList<>();
        m_client.reqContractDetails(getCurrentTickerId(), contract);
        try {
            countDownLatch.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.severe(e.toString());
            return null;
        }


        // Error 200 also counts the latch down, so a contract TWS cannot resolve returns at once
        // with an empty list.
        return getReturnedDetails();

    }

    /**
     * Places the order with a fixed 4 second pause before returning.
     */
    public int placeOrderSingleAsync(Contract contract, Order order, int current_active_order_id) {
        return placeOrderSingleAsyncExpert(contract, order, current_active_order_id, 4);
    }

    /**
     * Refreshes the order id counter, places the order, sleeps for wait_in_seconds and returns the
     * id used. The return only means the wait has passed; it says nothing about whether TWS
     * accepted the order. A non-zero id is sent unchanged, and 0 asks for a fresh id from
     * getCurrentOrderId.
     */
    public int placeOrderSingleAsyncExpert(Contract contract, Order order, int current_active_order_id, int wait_in_seconds) {
        // clean and request current order ID from server
        m_client.reqIds(-1);

        try {
            // Gives the nextValidId reply from reqIds time to update currentOrderId before a new
            // id is derived from it.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // The parameter shadows the field of the same name, so this method never sets the field
        // and orderStatus does not release OrderCountDownLatch for orders placed here.
        if(current_active_order_id == 0) {
            current_active_order_id = getCurrentOrderId();
        }

        // depending which option is used, the order is moved to the queue.
        m_client.placeOrder(current_active_order_id, contract, order);

        // we need to wait for the order to settle and get placed
        try
        {
            // An interrupt during this pause is rethrown as a RuntimeException, even though the
            // order has already been sent.
            TimeUnit.SECONDS.sleep(wait_in_seconds);
            return current_active_order_id;

        } catch(InterruptedException ex) {
           throw new RuntimeException(ex);
        }

    }

    /**
     * Places the order and waits up to 8 seconds for orderStatus to report it as PreSubmitted,
     * Submitted or Filled. It returns the order id both on release and on timeout, and 0 only when
     * interrupted; 0 as an argument means a new id should be drawn.
     */
    public int placeOrderSingleSync(Contract contract, Order order, int current_active_order_id) {
        // A fresh latch is needed for each order; reusing one already at zero would make await
        // return at once.
        OrderCountDownLatch = new CountDownLatch(1);

        // clean and request current order ID from server
        m_client.reqIds(-1);

        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if(current_active_order_id == 0) {
            current_active_order_id = getCurrentOrderId();
        }
        // Stored before placeOrder so that even a status reply arriving immediately can be matched
        // by orderStatus.
        this.current_active_order_id = current_active_order_id;


        // depending which option is used, the order is moved to the queue.
        m_client.placeOrder(current_active_order_id, contract, order);

        // we need to wait for the order to settle and get placed

        try {
            // If the order is rejected or cancelled, none of the three statuses arrives and the
            // call simply waits out the full 8 seconds.
            OrderCountDownLatch.await(8, TimeUnit.SECONDS);
            return current_active_order_id;
        } catch (InterruptedException e) {
            logger.severe(e.toString());
            return 0;
        }

    }

    /**
     * Sends the cancel with a default OrderCancel; the result arrives later through orderStatus
     * and error.
     */
    public void cancelOrderbyId(int orderId) {
        m_client.cancelOrder(orderId, new OrderCancel());
    }

    /**
     * The reply is only written to the log by wshMetaData; nothing is stored or awaited.
     */
    public void reqWSHMetaData(){
        m_client.reqWshMetaData(getCurrentTickerId());
    }

    public void reqWSHEventData(){

        // All arguments are fixed literals; the reply only reaches the log through wshEventData.
        m_client.reqWshEventData(getCurrentTickerId(), new WshEventData(272093, false, false, false, "20250111", "", 5));

    }

    /**
     * Collects one AccSummary per account and tag for the requested group. accountSummary appends
     * entries, accountSummaryEnd releases the wait and cancels the subscription. After 20 seconds
     * or an interrupt the list is returned as it stands, not null.
     */
    public ArrayList<AccSummary> reqAccountSummary(String group){

        account_summary = new ArrayList<>();
        countDownLatch = new CountDownLatch(1);
        // Only the tags listed in this string are reported, so adding a value to AccSummary
        // results means adding its tag here.
        m_client.reqAccountSummary(getCurrentTickerId(), group, "AccountType, NetLiquidation, TotalCashValue, Cushion, ExcessLiquidity, MaintMarginReq, AvailableFunds");

        try {
            countDownLatch.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.severe(e.toString());
        }

        return getAccount_summary();

    }

    public ArrayList<AccSummary> getAccount_summary(){
        return account_summary;
    }

    /**
     * Returns every position reported by TWS; position appends each one and positionEnd releases
     * the wait, with a 5 second limit. On timeout or interrupt the list is returned partly filled.
     */
    public ArrayList<Position> getPositionsSync(Logger logger) {

        positions = new ArrayList<>();
        countDownLatch = new CountDownLatch(1);

        m_client.reqPositions();

        try {
            countDownLatch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            this.logger.severe(e.toString());
        }

        return getPositions();
    }

    public ArrayList<Position> getPositions(){
        return positions;
    }

    /**
     * Asks TWS for its current time and waits up to 3 seconds for the currentTime callback; on
     * timeout the previous value is returned, which is 0 if no reply has ever come.
     */
    public long getCurrentTimeSync() {
        countDownLatch = new CountDownLatch(1);
        m_client.reqCurrentTime();
        try {
            countDownLatch.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.severe(e.toString());
        }

        return getCurrentTime();
    }

    /**
     * Passes the type straight to TWS; it applies to market data requested afterwards on this
     * connection.
     */
    public void setMarketdatatype(int marketDataType) {
        m_client.reqMarketDataType(marketDataType);
    }

    /**
     * Subscribes every quote, then runs a single round, since counter < 1 allows only one: sleep 2
     * seconds, cancel the subscription of each quote that has a valid last price. Quotes still
     * missing one are not cancelled here and keep receiving ticks. The caller's own list is filled
     * in place and returned.
     */
    public ArrayList<OptionQuote> requestLastPriceForManyOptionsSync(ArrayList<OptionQuote> options) {

        this.options = options;
        for (OptionQuote optionDetails : this.options) {
            // This variant uses the quote's ticker id, which tickPrice matches on.
            m_client.reqMktData(optionDetails.getTickerid(), optionDetails.getDetails().contract(), "221", false, false, null);
        }
        int counter = 0;
        boolean alloptions = false;
        while (!alloptions && counter < 1) {
            ++counter;
            logger.info("Loading data, round: " + counter);
            boolean loader = true;
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            for (OptionQuote loop_opt : this.options) {
                if (loop_opt.hasValidLastPrice()) {
                    cancelMarketData(loop_opt.getTickerid());
                } else {
                    loader = false;
                }
            }
            alloptions = loader;
        }

        return getOptions();

    }

    /**
     * Polling pattern shared by the quote methods: subscribe every quote, then in each round
     * sleep, cancel quotes whose completeness check passes and repeat until all pass or the round
     * limit is hit. Here that is at most 9 rounds of 1 second with the full check
     * allOptionsValidAndFilled, so about 9 seconds at worst. Complete quotes are checked and
     * cancelled again in later rounds.
     */
    public ArrayList<OptionQuote> requestOptionTickDataForManyOptionsSyncFast(ArrayList<OptionQuote> options) {
        this.options = options;
        for (OptionQuote optionDetails : this.options) {
            m_client.reqMktData(optionDetails.getTickerid(), optionDetails.getDetails().contract(), "221", false, false, null);
        }
        int counter = 0;
        boolean alloptions = false;
        while (!alloptions && counter < 9) {
            ++counter;
            logger.info("Loading data, round: " + counter);
            boolean loader = true;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            for (OptionQuote loop_opt : this.options) {
                // Any single incomplete quote keeps the loop running for every quote in the list.
                if (loop_opt.allVariablesValidAndFilled()) {
                    cancelMarketData(loop_opt.getTickerid());
                } else {
                    loader = false;
                }
            }
            alloptions = loader;
        }

        // The returned list is the one the caller passed in; it stays in the options field, so
        // ticks arriving after return still update these objects.
        return getOptions();

    }

    /**
     * At most 9 rounds of 500 ms, about 4.5 seconds, and a quote is finished once
     * PricesValidAndFilled holds.
     */
    public ArrayList<OptionQuote> requestOptionTickDataForManyStockOrIndexSyncFast(ArrayList<OptionQuote> options) {
        this.options = options;
        for (OptionQuote optionDetails : this.options) {
            m_client.reqMktData(optionDetails.getTickerid(), optionDetails.getDetails().contract(), "221", false, false, null);
        }
        int counter = 0;
        boolean alloptions = false;
        while (!alloptions && counter < 9) {
            ++counter;
            logger.info("Loading data, round: " + counter);
            boolean loader = true;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            for (OptionQuote loop_opt : this.options) {
                if (loop_opt.PricesValidAndFilled()) {
                    cancelMarketData(loop_opt.getTickerid());
                } else {
                    loader = false;
                }
            }
            alloptions = loader;
        }

        return getOptions();

    }

    /**
     * Same timing and check as the stock or index variant, but with an empty generic tick list
     * instead of "221".
     */
    public ArrayList<OptionQuote> requestSTKPriceSyncFast(ArrayList<OptionQuote> options) {
        this.options = options;
        for (OptionQuote optionDetails : this.options) {
            m_client.reqMktData(optionDetails.getTickerid(), optionDetails.getDetails().contract(), "", false, false, null);
        }
        int counter = 0;
        boolean alloptions = false;
        while (!alloptions && counter < 9) {
            ++counter;
            logger.info("Loading data, round: " + counter);
            boolean loader = true;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            for (OptionQuote loop_opt : this.options) {
                if (loop_opt.PricesValidAndFilled()) {
                    cancelMarketData(loop_opt.getTickerid());
                } else {
                    loader = false;
                }
            }
            alloptions = loader;
        }

        return getOptions();

    }

    /**
     * Wraps one contract in a quote with a fresh ticker id and returns the single filled element.
     */
    public OptionQuote requestOptionTickDataForSingleStockOrIndexSyncFast(Contract contract) {
        ArrayList<OptionQuote> option = new ArrayList<>();
        option.add(new OptionQuote(contract, getCurrentTickerId()));
        return requestOptionTickDataForManyStockOrIndexSyncFast(option).get(0);
    }

    /**
     * Same as above but through requestSTKPriceSyncFast; getFirst reads element 0 of the one-item
     * list.
     */
    public OptionQuote requestSTKDataSyncFast(Contract contract) {
        ArrayList<OptionQuote> option2 = new ArrayList<>();
        option2.add(new OptionQuote(contract, getCurrentTickerId()));
        return requestSTKPriceSyncFast(option2).getFirst();
    }

    /**
     * At most 5 rounds of 5 seconds, up to about 25 seconds, and a quote counts as finished when
     * allVariablesValidAndFilledOnlyAsk holds.
     */
    public ArrayList<OptionQuote> requestOptionTickDataForManyOptionsSyncBasicFast(ArrayList<OptionQuote> options) {
        this.options = options;
        for (OptionQuote optionDetails : this.options) {
            m_client.reqMktData(optionDetails.getTickerid(), optionDetails.getDetails().contract(), "", false, false, null);
        }
        int counter = 0;
        boolean alloptions = false;
        while (!alloptions && counter < 5) {
            ++counter;
            logger.info("Loading data, round: " + counter);
            boolean loader = true;
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            for (OptionQuote loop_opt : this.options) {
                if (loop_opt.allVariablesValidAndFilledOnlyAsk()) {
                    cancelMarketData(loop_opt.getTickerid());
                } else {
                    loader = false;
                }
            }
            alloptions = loader;
        }

        return getOptions();

    }

    /**
     * No completeness check: it waits a fixed 4 seconds, then cancels every subscription, so each
     * quote holds only what arrived in that time and some fields may still be unset.
     */
    public ArrayList<OptionQuote> requestOptionTickDataForManyOptionsSyncBasicFastScreener(ArrayList<OptionQuote> options) {
        this.options = options;
        for (OptionQuote optionDetails : this.options) {
            m_client.reqMktData(optionDetails.getTickerid(), optionDetails.getDetails().contract(), "", false, false, null);
        }
        try {
            Thread.sleep(4000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        for (OptionQuote loop_opt : this.options) {
            cancelMarketData(loop_opt.getTickerid());
        }

        return getOptions();

    }

    /**
     * At most 5 rounds of 1 second with the ask-only check.
     */
    public ArrayList<OptionQuote> requestOptionTickDataForManyOptionsSyncBasicUltraFastAsk(ArrayList<OptionQuote> options) {
        this.options = options;
        for (OptionQuote optionDetails : this.options) {
            m_client.reqMktData(optionDetails.getTickerid(), optionDetails.getDetails().contract(), "", false, false, null);
        }
        int counter = 0;
        boolean alloptions = false;
        while (!alloptions && counter < 5) {
            ++counter;
            logger.info("Loading data, round: " + counter);
            boolean loader = true;
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            for (OptionQuote loop_opt : this.options) {
                if (loop_opt.allVariablesValidAndFilledOnlyAsk()) {
                    cancelMarketData(loop_opt.getTickerid());
                } else {
                    loader = false;
                }
            }
            alloptions = loader;
        }

        return getOptions();

    }

    /**
     * At most 5 rounds of 1 second; a quote is finished once allVariablesValidAndFilledOnlyBidAsk
     * holds.
     */
    public ArrayList<OptionQuote> requestOptionTickDataForManyOptionsSyncBasicUltraFastBidAsk(ArrayList<OptionQuote> options) {
        this.options = options;
        for (OptionQuote optionDetails : this.options) {
            m_client.reqMktData(optionDetails.getTickerid(), optionDetails.getDetails().contract(), "", false, false, null);
        }
        int counter = 0;
        boolean alloptions = false;
        while (!alloptions && counter < 5) {
            ++counter;
            logger.info("Loading data, round: " + counter);
            boolean loader = true;
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            for (OptionQuote loop_opt : this.options) {
                if (loop_opt.allVariablesValidAndFilledOnlyBidAsk()) {
                    cancelMarketData(loop_opt.getTickerid());
                } else {
                    loader = false;
                }
            }
            alloptions = loader;
        }

        return getOptions();

    }

    /**
     * At most 3 rounds of 5 seconds, about 15 seconds, with the full check
     * allVariablesValidAndFilled.
     */
    public ArrayList<OptionQuote> requestOptionTickDataForManyOptionsSyncSlow(ArrayList<OptionQuote> options) {
        this.options = options;
        for (OptionQuote optionDetails : this.options) {
            m_client.reqMktData(optionDetails.getTickerid(), optionDetails.getDetails().contract(), "", false, false, null);
        }

        int counter = 0;
        boolean alloptions = false;
        while (!alloptions && counter < 3) {
            ++counter;
            logger.info("Loading data, round: " + counter);
            boolean loader = true;
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            for (OptionQuote loop_opt : this.options) {
                if (loop_opt.allVariablesValidAndFilled()) {
                    cancelMarketData(loop_opt.getTickerid());
                } else {
                    loader = false;
                }
            }
            alloptions = loader;
        }

        return getOptions();

    }

    /**
     * Returns the list most recently passed to a quote method, or null before any such call.
     */
    public ArrayList<OptionQuote> getOptions(){
        return options;
    }

    /**
     * Requests the comma-separated account list and waits up to 30 seconds for managedAccounts; on
     * timeout the last value seen, or null, is returned.
     */
    public String getManagedAccountsSync(){

        countDownLatch = new CountDownLatch(1);
        m_client.reqManagedAccts();

        try {
            countDownLatch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.severe(e.toString());
        }
        return getManagedAccounts();

    }

    /**
     * Stores whatever account list arrives and counts down the shared latch, which releases
     * whichever request is waiting on it at that moment.
     */
    @Override
    public void managedAccounts(String accountsList) {
        managedAccounts = accountsList;
        countDownLatch.countDown();
    }

    public String getManagedAccounts() {
        return managedAccounts;
    }

    /**
     * Passes the contract's conid as the request id, so it only stops a subscription that was
     * opened with that same number as its ticker id.
     */
    public void cancelMarketData(Contract contract){
        m_client.cancelMktData(contract.conid());
    }

    public void cancelMarketData(int TickerId){
        m_client.cancelMktData(TickerId);
    }

    /**
     * Returns one OptionChainDetails per reply of securityDefinitionOptionalParameter for the
     * given underlying; the end callback releases the wait, limited to 10 seconds. The request id
     * comes from the order id counter. An interrupt returns null, a timeout returns the partial
     * list.
     */
    public ArrayList<OptionChainDetails> reqOptChainGeneric(ContractDetails details){

        chains = new ArrayList<>();
        countDownLatch = new CountDownLatch(1);
        m_client.reqSecDefOptParams(getCurrentOrderId(), details.contract().symbol(), "", details.contract().secType().getApiString(), details.conid());

        try {
            countDownLatch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.severe(e.toString());
            return null;
        }

        return chains;

    }

    public ArrayList<OptionChainDetails> reqOptChainGenericFUT(ContractDetails details){

        chains = new ArrayList<>();
        countDownLatch = new CountDownLatch(1);
        // Same as reqOptChainGeneric except for a fixed exchange filter string.
        m_client.reqSecDefOptParams(getCurrentOrderId(), details.contract().symbol(), "CME", details.contract().secType().getApiString(), details.conid());

        try {
            countDownLatch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.severe(e.toString());
            return null;
        }

        return chains;

    }

    public ArrayList<OptionChainDetails> reqOptChain(ContractDetails details){

        chains = new ArrayList<>();
        countDownLatch = new CountDownLatch(1);
        // Symbol and security type are fixed literals; only the conid is taken from details, so
        // details must describe the matching underlying.
        m_client.reqSecDefOptParams(getCurrentOrderId(), "SPX", "", "IND", details.conid());

        try {
            countDownLatch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.severe(e.toString());
            return null;
        }

        return chains;

    }

    public ArrayList<OptionChainDetails> reqOptChainSPY(ContractDetails details){

        chains = new ArrayList<>();
        countDownLatch = new CountDownLatch(1);
        // Again fixed symbol and type with only the conid from details; waits at most 5 seconds.
        m_client.reqSecDefOptParams(getCurrentOrderId(), "SPY", "", "STK", details.conid());

        try {
            countDownLatch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.severe(e.toString());
            return null;
        }

        return chains;

    }

    /**
     * Besides returning the stored time, this counts down the shared latch; within
     * getCurrentTimeSync the wait is already over, so that countdown has no effect, but elsewhere
     * it would release a pending request.
     */
    public long getCurrentTime() {
        countDownLatch.countDown();
        return currentTime;
    }

    /**
     * disconnect
     */
    public void disconnect() {
        // The reader is interrupted before the socket is closed; the singleton field keeps this
        // instance, so getInstance afterwards returns the disconnected object.
        reader.interrupt();
        m_client.eDisconnect();
    }


    /**
     * getReturnedDetails
     */
    public ArrayList<ContractDetails> getReturnedDetails() {
        return conDetails;
    }

    /**
     * Ticks for ticker ids not found in the options list are ignored, as are fields other than 1,
     * 2, 37 and 4. For example tickPrice(5, 2, 1.25, attrib) sets askPrice to 1.25 on the quote
     * whose ticker id is 5. Each tick scans the whole list.
     */
    @Override
    public void tickPrice(int tickerId, int field, double price, TickAttrib attrib) {
        // The null check covers ticks arriving before any quote method has set the list.
        if(this.options != null){
            for (OptionQuote optionDetails : this.options) {
                // here we fill bid, ask, mark and last price
                if (tickerId == optionDetails.getTickerid() && field == 1) {
                    optionDetails.bidPrice = price;
                }
                if (tickerId == optionDetails.getTickerid() && field == 2) {
                    optionDetails.askPrice = price;
                }
                if (tickerId == optionDetails.getTickerid() && field == 37) {
                    optionDetails.markPrice = price;
                }
                if (tickerId == optionDetails.getTickerid() && field == 4) {
                    optionDetails.lastPrice = price;
                }
            }
        }
    }

    @Override
    public void tickSize(int tickerId, int field, Decimal size) {

    }

    @Override
    public void tickOptionComputation(int tickerId, int field, int tickAttrib, double impliedVol, double delta, double optPrice, double pvDividend, double gamma, double vega, double theta, double undPrice) {
        // Only option computations with field 13 are copied into the quote; undPrice is received
        // but not stored.
        for (OptionQuote optionDetails : this.options) {
            // here we fill pricing data
            if (tickerId == optionDetails.getTickerid() && field == 13) {
                optionDetails.setImpliedVol(impliedVol);
                optionDetails.setDelta(delta);
                optionDetails.setOptPrice(optPrice);
                optionDetails.setPvDividend(pvDividend);
                optionDetails.setGamma(gamma);
                optionDetails.setVega(vega);
                optionDetails.setTheta(theta);
            }
        }
    }

    @Override
    public void tickGeneric(int i, int i1, double v) {

    }

    @Override
    public void tickString(int i, int i1, String s) {

    }

    @Override
    public void tickEFP(int i, int i1, double v, String s, double v1, int i2, String s1, double v2, double v3) {

    }

    /**
     * Requests every open order; openOrder appends each to a new list and openOrderEnd releases
     * the wait, limited to 5 seconds.
     */
    public ArrayList<OrderDetails> getOpenOrdersSync(Logger logger) {

        countDownLatch = new CountDownLatch(1);
        openorders = new ArrayList<>();

        m_client.reqAllOpenOrders();

        try {
            countDownLatch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            this.logger.severe(e.toString());
        }

        return getOpenorders();
    }

    public ArrayList<OrderDetails> getOpenorders() { return openorders; }

    public ArrayList<OpenOrderDetails> getOpenOrderdetails() { return openorderdetails; }

    /**
     * Logs the status text, keeps one entry per permId in openorderdetails by removing the older
     * one before adding, and may release placeOrderSingleSync.
     */
    @Override
    public void orderStatus(int orderId, String status, Decimal filled, Decimal remaining, double avgFillPrice, int permId, int parentId, double lastFillPrice, int clientId, String whyHeld, double mktCapPrice) {
        logger.info(EWrapperMsgGenerator.orderStatus(orderId, status, filled, remaining, avgFillPrice, permId, parentId, lastFillPrice, clientId, whyHeld, mktCapPrice));

        // replace an older status of the same order
        openorderdetails.removeIf(openOrderDetails -> openOrderDetails.getPermId() == permId);
        // The new entry is added after the removal, so the list always ends up with the latest
        // status for this permId.
        openorderdetails.add(new OpenOrderDetails(orderId, status, filled, remaining, avgFillPrice, permId, parentId, lastFillPrice, clientId, whyHeld, mktCapPrice));

        // release placeOrderSingleSync once the active order is submitted or filled
        if(orderId == current_active_order_id && Objects.equals(status, "PreSubmitted") || orderId == current_active_order_id && Objects.equals(status, "Submitted") || orderId == current_active_order_id && Objects.equals(status, "Filled")) {
            OrderCountDownLatch.countDown();
        }

    }

    @Override
    public void openOrder(int orderId, Contract contract, Order order, OrderState orderState) {
        // Once getOpenOrdersSync has created a list, openOrder appends to it even outside a
        // request, for instance when statuses follow a new order.
        if(openorders != null){
            openorders.add(new OrderDetails(orderId, contract, order, orderState));
        }
    }



    @Override
    public void openOrderEnd() {
        // This and every other end callback share one latch, so an end for one request type also
        // releases a wait started by another.
        countDownLatch.countDown();
    }

    @Override
    public void updateAccountValue(String s, String s1, String s2, String s3) {

    }

    @Override
    public void updatePortfolio(Contract contract, Decimal decimal, double v, double v1, double v2, double v3, double v4, String s) {

    }

    @Override
    public void updateAccountTime(String s) {

    }

    @Override
    public void accountDownloadEnd(String s) {

    }

    /**
     * Every reply to reqIds overwrites the local counter, which is why the order placement methods
     * call reqIds and sleep before drawing an id.
     */
    @Override
    public void nextValidId(int orderId) {
        currentOrderId = orderId;
    }

    /**
     * Uses generic tick list "221" like the fast variant, with at most 4 rounds of 3 seconds and
     * the ask-only check.
     */
    public ArrayList<OptionQuote> requestOptionTickDataForManyOptionsSyncBasicFast2(ArrayList<OptionQuote> options) {
        this.options = options;

        for (OptionQuote optionDetails : this.options) {
            m_client.reqMktData(optionDetails.getTickerid(), optionDetails.getDetails().contract(), "221", false, false, null);
        }
        int counter = 0;
        boolean alloptions = false;
        while (!alloptions && counter < 4) {
            ++counter;
            logger.info("Loading data, round: " + counter);
            boolean loader = true;
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            for (OptionQuote loop_opt : this.options) {
                if (loop_opt.allVariablesValidAndFilledOnlyAsk()) {
                    cancelMarketData(loop_opt.getTickerid());
                } else {
                    loader = false;
                }
            }
            alloptions = loader;
        }

        return getOptions();

    }

    /**
     * One-contract form of requestOptionTickDataForManyOptionsSyncFast, with a fresh ticker id for
     * the quote.
     */
    public OptionQuote requestOptionTickDataForSingleOptionsSyncFast(Contract contract) {
        ArrayList<OptionQuote> option = new ArrayList<>();
        option.add(new OptionQuote(contract, getCurrentTickerId()));
        return requestOptionTickDataForManyOptionsSyncFast(option).getFirst();
    }

    /**
     * Uses the symbol and conid from details but always sends the index security type, waiting at
     * most 5 seconds.
     */
    public ArrayList<OptionChainDetails> reqOptChainIndex(ContractDetails details){

        chains = new ArrayList<>();
        countDownLatch = new CountDownLatch(1);
        m_client.reqSecDefOptParams(getCurrentOrderId(), details.contract().symbol(), "", "IND", details.conid());

        try {
            countDownLatch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.severe(e.toString());
            return null;
        }

        return chains;

    }

    /**
     * The request id is ignored, so replies from any contract details request land in the current
     * list.
     */
    @Override
    public void contractDetails(int reqId, ContractDetails contractDetails) {
        conDetails.add(contractDetails);
    }

    @Override
    public void bondContractDetails(int i, ContractDetails contractDetails) {

    }

    @Override
    public void contractDetailsEnd(int i) {
        countDownLatch.countDown();
    }

    public TradeHist getTradeHist(){ return trades; }

    /**
     * The request id is stored with each execution; entries are only kept while a TradeHist
     * exists.
     */
    @Override
    public void execDetails(int reqId, Contract contract, Execution execution) {
        if (trades != null){
            trades.getExeDetails().add(new ExecutionDetails(reqId, contract, execution));
        }
    }

    @Override
    public void execDetailsEnd(int i) {
        countDownLatch.countDown();
    }

    /**
     * Commission reports carry no request id and are added to whatever TradeHist is current.
     */
    @Override
    public void commissionReport(CommissionReport commissionReport) {
        if (trades != null){
            trades.getCms().add(commissionReport);
        }
    }

    @Override
    public void updateMktDepth(int i, int i1, int i2, int i3, double v, Decimal decimal) {

    }

    @Override
    public void updateMktDepthL2(int i, int i1, String s, int i2, int i3, double v, Decimal decimal, boolean b) {

    }

    @Override
    public void updateNewsBulletin(int i, int i1, String s, String s1) {

    }

    @Override
    public void receiveFA(int i, String s) {

    }

    /**
     * Requests executions with an empty ExecutionFilter and collects them into a new TradeHist,
     * waiting up to 30 seconds for execDetailsEnd. The request id is drawn from the order id
     * counter.
     */
    public TradeHist getAllExecutionsSync() {

        countDownLatch = new CountDownLatch(1);
        trades = new TradeHist();

        ExecutionFilter execFilter = new ExecutionFilter();
        m_client.reqExecutions(getCurrentOrderId(), execFilter); // Filter specifies which executions will be returned

        try {
            countDownLatch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.severe(e.toString());
        }
        try {
            // Commission reports come through their own callback, not tied to execDetailsEnd, so
            // this pause lets late ones reach trades before it is returned.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        return getTradeHist();


    }

    /**
     * Daily adjusted bars over 8 months, regular trading hours only; the caller supplies the
     * request id. historicalData appends every bar and historicalDataEnd releases the wait, with
     * up to 30 seconds.
     */
    public ArrayList<Bar> getHistoricalData(int endCurrentOrderId, Contract contract) {

        countDownLatch = new CountDownLatch(1);
        ohlcs = new ArrayList<>();


        String endTime = "";
        String durationStr = "8 M";
        String barSizeSetting = "1 day";
        String whatToShow = "ADJUSTED_LAST";
        int useRTH = 1;
        int formatDate = 1;
        boolean keepUpToDate = false;
        List<TagValue> chartOptions = null;


        m_client.reqHistoricalData(endCurrentOrderId, contract, endTime, durationStr, barSizeSetting, whatToShow, useRTH, formatDate, keepUpToDate, chartOptions);
        try {
            countDownLatch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.severe(e.toString());
        }

        return getOhlcs();
    }

    /**
     * 5 minute bars over 3 days; gth goes straight into useRTH, so 1 keeps regular trading hours
     * only and 0 includes bars outside them.
     */
    public ArrayList<Bar> getHistoricalData5MinBars(Contract contract, int gth) {

        countDownLatch = new CountDownLatch(1);
        ohlcs = new ArrayList<>();


        String endTime = "";
        String durationStr = "3 D";
        String barSizeSetting = "5 mins";
        String whatToShow = "ADJUSTED_LAST";
        int useRTH = gth;
        int formatDate = 1;
        boolean keepUpToDate = false;
        List<TagValue> chartOptions = null;


        m_client.reqHistoricalData(getCurrentOrderId(), contract, endTime, durationStr, barSizeSetting, whatToShow, useRTH, formatDate, keepUpToDate, chartOptions);
        try {
            countDownLatch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.severe(e.toString());
        }

        return getOhlcs();
    }

    /**
     * 1800 seconds of 1 minute bars, so at most 30 bars; gth again passes straight through as
     * useRTH.
     */
    public ArrayList<Bar> getHistoricalData1MinBars(Contract contract, int gth) {

        countDownLatch = new CountDownLatch(1);
        ohlcs = new ArrayList<>();


        String endTime = "";
        String durationStr = "1800 S";
        String barSizeSetting = "1 min";
        String whatToShow = "TRADES";
        int useRTH = gth;
        int formatDate = 1;
        boolean keepUpToDate = false;
        List<TagValue> chartOptions = null;


        m_client.reqHistoricalData(getCurrentOrderId(), contract, endTime, durationStr, barSizeSetting, whatToShow, useRTH, formatDate, keepUpToDate, chartOptions);
        try {
            countDownLatch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.severe(e.toString());
        }

        return getOhlcs();
    }

    /**
     * 12100 seconds is about 201.7 minutes, so at most about 202 one-minute trade bars; waits up
     * to 20 seconds.
     */
    public ArrayList<Bar> getHistoricalData1MinBarsLong(Contract contract, int gth) {

        countDownLatch = new CountDownLatch(1);
        ohlcs = new ArrayList<>();


        String endTime = "";
        String durationStr = "12100 S";
        String barSizeSetting = "1 min";
        String whatToShow = "TRADES";
        int useRTH = gth;
        int formatDate = 1;
        boolean keepUpToDate = false;
        List<TagValue> chartOptions = null;


        m_client.reqHistoricalData(getCurrentOrderId(), contract, endTime, durationStr, barSizeSetting, whatToShow, useRTH, formatDate, keepUpToDate, chartOptions);
        try {
            countDownLatch.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.severe(e.toString());
        }

        return getOhlcs();
    }

    /**
     * One day of 1 minute adjusted bars in regular trading hours, with the request id taken from
     * the ticker counter.
     */
    public ArrayList<Bar> getHistoricalData1MinBars(Contract contract) {

        countDownLatch = new CountDownLatch(1);
        ohlcs = new ArrayList<>();


        String endTime = "";
        String durationStr = "1 D";
        String barSizeSetting = "1 min";
        String whatToShow = "ADJUSTED_LAST";
        int useRTH = 1;
        int formatDate = 1;
        boolean keepUpToDate = false;
        List<TagValue> chartOptions = null;


        m_client.reqHistoricalData(getCurrentTickerId(), contract, endTime, durationStr, barSizeSetting, whatToShow, useRTH, formatDate, keepUpToDate, chartOptions);
        try {
            countDownLatch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.severe(e.toString());
        }

        return getOhlcs();
    }

    /**
     * The only synchronized instance method, so it serializes calls to itself, while any other
     * request can still replace the shared latch and bar list meanwhile. Here a true gth means
     * useRTH 0.
     */
    public synchronized ArrayList<Bar> getHistoricalData1MinBars2Days(Contract contract, boolean gth) {
        String datatype = "MIDPOINT";
        // Example: an IND contract with gth true is requested as ADJUSTED_LAST with useRTH 0; any
        // other security type with gth false is requested as MIDPOINT with useRTH 1.
        if (contract.secType().toString().equals("IND")) {
            datatype = "ADJUSTED_LAST";
        }

        this.countDownLatch = new CountDownLatch(1);
        this.ohlcs = new ArrayList<>();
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

    /**
     * Same as the one-day 1 minute request but with useRTH 0, so bars outside regular trading
     * hours are included.
     */
    public ArrayList<Bar> getHistoricalData1MinBarsAlsoGTH(Contract contract) {

        countDownLatch = new CountDownLatch(1);
        ohlcs = new ArrayList<>();


        String endTime = "";
        String durationStr = "1 D";
        String barSizeSetting = "1 min";
        String whatToShow = "ADJUSTED_LAST";
        int useRTH = 0;
        int formatDate = 1;
        boolean keepUpToDate = false;
        List<TagValue> chartOptions = null;


        m_client.reqHistoricalData(getCurrentTickerId(), contract, endTime, durationStr, barSizeSetting, whatToShow, useRTH, formatDate, keepUpToDate, chartOptions);
        try {
            countDownLatch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.severe(e.toString());
        }

        return getOhlcs();
    }

    public ArrayList<Bar> getOhlcs() {
        return ohlcs;
    }

    /**
     * The request id is ignored, so bars from overlapping historical requests mix in the current
     * list.
     */
    @Override
    public void historicalData(int i, Bar bar) {
        ohlcs.add(bar);
    }

    @Override
    public void historicalDataEnd(int i, String s, String s1) {
        countDownLatch.countDown();
    }

    @Override
    public void scannerParameters(String s) {

    }

    @Override
    public void scannerData(int i, int i1, ContractDetails contractDetails, String s, String s1, String s2, String s3) {

    }

    @Override
    public void scannerDataEnd(int i) {

    }

    @Override
    public void realtimeBar(int i, long l, double v, double v1, double v2, double v3, Decimal decimal, Decimal decimal1, int i1) {

    }

    /**
     * Stores the time first and then releases the wait, so getCurrentTimeSync reads the new value.
     */
    @Override
    public void currentTime(long time) {
        currentTime = time;
        countDownLatch.countDown();
    }

    @Override
    public void fundamentalData(int i, String s) {

    }

    @Override
    public void deltaNeutralValidation(int i, DeltaNeutralContract deltaNeutralContract) {

    }

    /**
     * Only logs; snapshot requests are not used by the quote methods, which stream and cancel
     * instead.
     */
    @Override
    public void tickSnapshotEnd(int reqId) {
        logger.info("TickSnapshotEnd: " + EWrapperMsgGenerator.tickSnapshotEnd(reqId));
    }

    @Override
    public void marketDataType(int i, int i1) {

    }

    /**
     * Appends to the list created by getPositionsSync; positions must exist before this arrives.
     */
    @Override
    public void position(String account, Contract contract, Decimal pos, double avgCost) {
        positions.add(new Position(account, contract, pos, avgCost));
    }

    @Override
    public void positionEnd() {
        countDownLatch.countDown();
    }

    /**
     * One entry per account and tag, so two accounts with seven tags give fourteen entries.
     */
    @Override
    public void accountSummary(int reqId, String account, String tag, String value, String currency) {

        AccSummary sums = new AccSummary(account, tag, value, currency);
        account_summary.add(sums);

    }

    @Override
    public void accountSummaryEnd(int reqId) {
        countDownLatch.countDown();
        // Cancelling stops TWS from sending further updates for this request id after the first
        // full summary.
        m_client.cancelAccountSummary(reqId);
    }
    @Override
    public void verifyMessageAPI(String s) {

    }

    @Override
    public void verifyCompleted(boolean b, String s) {

    }

    @Override
    public void verifyAndAuthMessageAPI(String s, String s1) {

    }

    @Override
    public void verifyAndAuthCompleted(boolean b, String s) {

    }

    @Override
    public void displayGroupList(int i, String s) {

    }

    @Override
    public void displayGroupUpdated(int i, String s) {

    }

    /**
     * Logs the exception text and then its full stack trace rendered by Guava's Throwables.
     */
    @Override
    public void error(Exception e) {
        String stackTraceAsString = Throwables.getStackTraceAsString(e);
        logger.severe(e.toString());
        logger.severe(stackTraceAsString);
    }

    @Override
    public void error(String s) {
        logger.severe(s);
    }

    /**
     * Sorts error codes into three lists rebuilt on each call. Connection codes are logged and
     * rethrown as a RuntimeException, which goes to whichever thread delivered the error; when
     * that is the message thread, the loop in connect catches and logs it. Codes in customErrors
     * open a dialog, and every code outside infoCodes and connectionErrors is logged as severe.
     */
    @Override
    public void error(int id, int errorCode, String errorMsg, String advancedOrderRejectJson) {

        final ArrayList<Integer> connectionErrors = new ArrayList<>();
        connectionErrors.add(502);
        connectionErrors.add(504);

        final ArrayList<Integer> customErrors = new ArrayList<>();
        customErrors.add(10091);
        customErrors.add(10167);

        final ArrayList<Integer> infoCodes = new ArrayList<>();
        infoCodes.add(2104);
        infoCodes.add(2158);
        infoCodes.add(2106);
        infoCodes.add(2107);
        infoCodes.add(2108);
        infoCodes.add(2109);
        infoCodes.add(300);
        infoCodes.add(200);
        infoCodes.add(10140);

        if(connectionErrors.contains(errorCode)){
          logger.severe(errorCode + "; " + errorMsg + "; " + advancedOrderRejectJson);
          if (Objects.nonNull(lang_strings)) {
              // The localized text is used only when a LanguageLoader was supplied through
              // getInstance.
              throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
          } else {
            throw new RuntimeException("Couldn't connect to TWS.");
          }

        } if (customErrors.contains(errorCode)) {
            // The message dialog is modal and blocks the thread that delivered the error until it
            // is closed; on the message thread no further callbacks run meanwhile.
            JOptionPane.showMessageDialog(null, errorCode + "; " + errorMsg);
        }

        // Example: 10091 shows a dialog and is also logged, 2104 produces neither, and 502 has
        // already thrown above.
        if (!infoCodes.contains(errorCode) && !connectionErrors.contains(errorCode)) {
            logger.severe(errorCode + "; " + errorMsg + "; " + advancedOrderRejectJson);
        }
        // release a waiting request on error 200
        if(errorCode == 200){
            // The latch is released without any result, so the waiting request returns its list as
            // it stands, often empty.
            countDownLatch.countDown();
        }
    }

    /**
     * Only logs; this method does not reconnect, and the client stays closed until connect is
     * called again.
     */
    @Override
    public void connectionClosed() {

        logger.info("TWS connection closed");
        logger.info("The connection will be restored, if needed.");

    }

    @Override
    public void connectAck() {

        logger.info("TWS connected");

    }

    public boolean isConnected(){
        return m_client.isConnected();
    }

    @Override
    public void positionMulti(int i, String s, String s1, Contract contract, Decimal decimal, double v) {

    }

    @Override
    public void positionMultiEnd(int i) {

    }

    @Override
    public void accountUpdateMulti(int i, String s, String s1, String s2, String s3, String s4) {

    }

    @Override
    public void accountUpdateMultiEnd(int i) {

    }

    /**
     * Each reply adds an entry carrying the request id, exchange, trading class, multiplier,
     * expirations and strikes; securityDefinitionOptionalParameterEnd then releases the wait.
     */
    @Override
    public void securityDefinitionOptionalParameter(int reqId, String exchange, int underlyingConId, String tradingClass, String multiplier, Set<String> expirations, Set<Double> strikes) {
        chains.add(new OptionChainDetails(reqId, exchange, underlyingConId, tradingClass, multiplier, expirations, strikes));
    }

    @Override
    public void securityDefinitionOptionalParameterEnd(int i) {
        countDownLatch.countDown();
    }

    @Override
    public void softDollarTiers(int i, SoftDollarTier[] softDollarTiers) {

    }

    @Override
    public void familyCodes(FamilyCode[] familyCodes) {

    }

    @Override
    public void symbolSamples(int i, ContractDescription[] contractDescriptions) {

    }

    @Override
    public void mktDepthExchanges(DepthMktDataDescription[] depthMktDataDescriptions) {

    }

    @Override
    public void tickNews(int i, long l, String s, String s1, String s2, String s3) {

    }

    @Override
    public void smartComponents(int i, Map<Integer, Map.Entry<String, Character>> map) {

    }

    @Override
    public void tickReqParams(int i, double v, String s, int i1) {

    }

    @Override
    public void newsProviders(NewsProvider[] newsProviders) {

    }

    @Override
    public void newsArticle(int i, int i1, String s) {

    }

    @Override
    public void historicalNews(int i, String s, String s1, String s2, String s3) {

    }

    @Override
    public void historicalNewsEnd(int i, boolean b) {

    }

    @Override
    public void headTimestamp(int i, String s) {

    }

    @Override
    public void histogramData(int i, List<HistogramEntry> list) {

    }

    @Override
    public void historicalDataUpdate(int i, Bar bar) {

    }

    @Override
    public void rerouteMktDataReq(int i, int i1, String s) {

    }

    @Override
    public void rerouteMktDepthReq(int i, int i1, String s) {

    }

    @Override
    public void marketRule(int i, PriceIncrement[] priceIncrements) {

    }

    /**
     * Prints only the daily value to standard output; nothing is stored.
     */
    @Override
    public void pnl(int reqId, double dailyPnL, double unrealizedPnL, double realizedPnL) {
        System.out.println(dailyPnL);
    }

    /**
     * Keeps only the latest values, cancels the subscription for this request id so one update is
     * taken per request, and releases the shared latch.
     */
    @Override
    public void pnlSingle(int reqId, Decimal pos, double dailyPnL, double unrealizedPnL, double realizedPnL, double value) {
        pnl = new PnLStats(dailyPnL, unrealizedPnL, realizedPnL);
        cancelPnLSingle(reqId);
        countDownLatch.countDown();
    }

    public void cancelPnLSingle(int tickerId) {
        m_client.cancelPnLSingle(tickerId);
    }

    @Override
    public void historicalTicks(int i, List<HistoricalTick> list, boolean b) {

    }

    @Override
    public void historicalTicksBidAsk(int i, List<HistoricalTickBidAsk> list, boolean b) {

    }

    @Override
    public void historicalTicksLast(int i, List<HistoricalTickLast> list, boolean b) {

    }

    @Override
    public void tickByTickAllLast(int i, int i1, long l, double v, Decimal decimal, TickAttribLast tickAttribLast, String s, String s1) {

    }

    @Override
    public void tickByTickBidAsk(int i, long l, double v, double v1, Decimal decimal, Decimal decimal1, TickAttribBidAsk tickAttribBidAsk) {

    }

    @Override
    public void tickByTickMidPoint(int i, long l, double v) {

    }

    @Override
    public void orderBound(long l, int i, int i1) {

    }

    @Override
    public void completedOrder(Contract contract, Order order, OrderState orderState) {

    }

    @Override
    public void completedOrdersEnd() {

    }

    @Override
    public void replaceFAEnd(int i, String s) {

    }

    /**
     * The JSON reply is logged as received and not parsed.
     */
    @Override
    public void wshMetaData(int reqId, String dataJson) {
        logger.info(dataJson);
    }

    @Override
    public void wshEventData(int reqId, String dataJson) {
        logger.info(dataJson);
    }

    @Override
    public void historicalSchedule(int reqId, String startDateTime, String endDateTime, String timeZone, List<HistoricalSession> sessions) {

    }

    @Override
    public void userInfo(int reqId, String whiteBrandingId) {

    }

    /**
     * Returns the values from the last pnlSingle callback, or null if none has arrived.
     */
    public PnLStats getPnl() {
        return pnl;
    }

}
