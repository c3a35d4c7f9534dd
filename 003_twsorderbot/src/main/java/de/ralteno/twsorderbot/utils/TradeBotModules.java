package de.ralteno.twsorderbot.utils;
import java.util.Locale;
import java.util.logging.Logger;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.commons.configuration2.PropertiesConfiguration;

import oshi.SystemInfo;
import oshi.hardware.ComputerSystem;
import oshi.hardware.HardwareAbstractionLayer;
import com.ib.client.Contract;
import com.ib.client.ContractDetails;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import com.google.common.collect.Sets;
import de.ralteno.twsorderbot.CalendarSpreadSelector;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import javax.swing.JTextArea;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.net.URI;
import java.net.URISyntaxException;
import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONObject;

public class TradeBotModules {
    LanguageLoader lang_strings;
    public TradeBotModules(){
        //set lang to System default language
        String lang = Locale.getDefault().getLanguage();
        this.lang_strings = new LanguageLoader(lang);

    }
    public void setLanguagFile(LanguageLoader loader){
        lang_strings = loader;
    }



    /**
     * Runs the license checks and then shows the disclaimer. The license_key setting must be
     * present, because it is compared with equals directly.
     */
    public  void CheckLicenseAndUsageAndDisclaimer(Logger logger, String strategyName, JFrame jFrame, PropertiesConfiguration config)
    {
        LicenseHelper lic_help = new LicenseHelper();
        Helpers helpers = new Helpers();
        helpers.setLanguagFile(lang_strings);
        // The papertrading key skips activation, entitlement and usage counting. The disclaimer is
        // still shown on both paths.
        if (config.getString("license_key").equals("papertrading"))
        {
            //papertrading mode skips the license check
            logger.info("Papertrading mode, only paper prading accounts allowed.");
            helpers.checkDisclaimer(logger, jFrame, config);
            return;
        }

        SystemInfo systemInfo = new SystemInfo();
        HardwareAbstractionLayer hardware = systemInfo.getHardware();
        ComputerSystem computerSystem = hardware.getComputerSystem();
        String serialNumber = computerSystem.getSerialNumber();
        String username = System.getProperty("user.name");
        // The device id joins the hardware serial and the OS user name, so another user on the
        // same machine yields a different id.
        String beautiful_device_id = serialNumber + "-" + username;

        //verify key
        if (lic_help.activate_and_check_license(config.getString("license_key"), beautiful_device_id, logger) == false)
        {
            //error, key invalid
            JOptionPane.showMessageDialog(null, lang_strings.getStringById("license_key_invalid"));
            throw new RuntimeException(lang_strings.getStringById("license_key_invalid"));
        }

        //check if key is valid for strategy
        if (lic_help.check_entitlement(strategyName, config.getString("license_key"), logger) == false)
        {




            //error, key invalid
            JOptionPane.showMessageDialog(null, lang_strings.getStringById("license_key_invalid"));
            throw new RuntimeException(lang_strings.getStringById("license_key_invalid"));
        }

        // Usage is counted only after both activation and entitlement have passed.
        lic_help.incrementUsage(config.getString("license_key"), logger);

        helpers.checkDisclaimer(logger, jFrame, config);
    }

    public  void setMarketDataPrintTimeAndCheckMultipleAccounts(Logger logger, EWrapperImpl wrapper, PropertiesConfiguration config)
    {
        // The debug value is set second, so it overrides this default.
        wrapper.setMarketdatatype(3);

        if (config.getBoolean("debug", false))
        {
            logger.info("debug: true");
            wrapper.setMarketdatatype(2);
        }

        Helpers helpers = new Helpers();
        helpers.setLanguagFile(lang_strings);


        helpers.printTWSTime(wrapper, logger);

        logger.info("selected acc: " + config.getString("account_id"));
        String my_acc_s = wrapper.getManagedAccountsSync();
        String test_acc = ",";
        logger.info("accounts: " + my_acc_s);
        if (helpers.checkIfOnlyOneAccountManaged(config.getString("account_id"), logger, my_acc_s) == false)
        {

            JFrame frame = new JFrame();
            frame.setAlwaysOnTop(true);
            JOptionPane.showMessageDialog(frame, lang_strings.getStringById("more_1_acc"), "Error", JOptionPane.ERROR_MESSAGE);

            throw new RuntimeException(lang_strings.getStringById("more_1_acc"));
        }
        else
        {
            // A blank account_id is replaced by the first managed account, e.g. "DU111,DU222"
            // gives "DU111". It is written back into config, so later readers see it, and is then
            // checked below like a configured id.
            if (config.getString("account_id").strip().length() <= 0)
            {
                String[] accounts_array = (my_acc_s + test_acc).split(",");
                config.setProperty("account_id", accounts_array[0].strip());
            }

            if (helpers.checkIfSpecifiedAccIsAvailable(config.getString("account_id"), logger, my_acc_s) == false)
            {
                JFrame frame = new JFrame();
                frame.setAlwaysOnTop(true);
                JOptionPane.showMessageDialog(frame, lang_strings.getStringById("acc_not_available"), "Error", JOptionPane.ERROR_MESSAGE);

                throw new RuntimeException(lang_strings.getStringById("acc_not_available"));
            }


            logger.info("set account: " + config.getProperty("account_id"));

            if (config.getString("license_key").equals("papertrading"))
            {
                // This looks at the start of the whole managed-accounts string.
                if (wrapper.getManagedAccountsSync().startsWith("DU") == false)
                {
                    logger.warning("Using papertrading mode for real money account.");
                    JFrame frame = new JFrame();
                    frame.setAlwaysOnTop(true);
                    JOptionPane.showMessageDialog(frame, lang_strings.getStringById("papermode_for_realmoney"), "Error", JOptionPane.ERROR_MESSAGE);
                    // Ends the JVM with status 0 instead of throwing like the other checks.
                    System.exit(0);

                }

            }

        }
    }

    /**
     * Callers must keep the returned wrapper, since a new instance replaces the one passed in.
     */
    public EWrapperImpl reconnectTWSifNotConnected(Logger appLogger, EWrapperImpl wrapper, PropertiesConfiguration config)
    {
        appLogger.warning("not connected to TWS. - reconnect app");
        wrapper.disconnect();

        wrapper = EWrapperImpl.getInstance(config.getInt("client_id"), config.getInt("port"), appLogger);
        wrapper.connect(config.getInt("client_id"), config.getInt("port"), appLogger);

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // Repeats the market data type setup on the new connection, after a pause following
        // connect.
        wrapper.setMarketdatatype(3);

        if (config.getBoolean("debug", false))
        {
            wrapper.setMarketdatatype(2);
        }

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        return wrapper;
    }

    /**
     * This opens one double calendar on SPX weekly options: a short put and short call in the
     * front expiry, each paired with a long leg at the same strike in the back expiry. It then
     * waits for the fill, attaches exit orders and reports the result. Any failure before the
     * order is sent throws and sends nothing. The traffic-light panel t shows the current step.
     */
    public void executeDC57Trade(Logger logger, EWrapperImpl wrapper, PropertiesConfiguration config, TrafficLightPanel t, LogFrameDC57 log_panel) {

        ContractHelper contractHelper = new ContractHelper();
        TimeCalc timeCalc = new TimeCalc();

        double call_delta = 0;
        double put_delta = 0;
        int dtefront = 0;
        int dteback = 0;
        int count = 0;
        String order_type = "";

        // The two day checks exclude each other, so at most one variant is chosen. DC57 runs on
        // Friday with 5/7 days to front/back expiry. DC12 runs on Wednesday with 1/2. Any other
        // day leaves count at 0.
        if (timeCalc.USEasternDateTime().getDayOfWeek() == DayOfWeek.FRIDAY && (config.getString("trade_variant").equals("DC57") || config.getString("trade_variant").equals("DC12 + DC57"))) {
            order_type = "DC57";
            call_delta = 0.2;
            put_delta = -0.2;
            dtefront = 5;
            dteback = 7;
            count = config.getInt("contracts_number_dc57");
        }

        if (timeCalc.USEasternDateTime().getDayOfWeek() == DayOfWeek.WEDNESDAY && (config.getString("trade_variant").equals("DC12") || config.getString("trade_variant").equals("DC12 + DC57"))) {
            order_type = "DC12";
            call_delta = 0.15;
            put_delta  = -0.15;
            dtefront = 1;
            dteback = 2;
            count = config.getInt("contracts_number_dc12");
        }

        // Nothing is traded when no variant matches today or when the configured contract number
        // is 0. This return happens before config or the UI are touched.
        if(count==0) {
            return;
        }

        // Both nicknames are set to the variant before line 69 reads "nickname". The notification
        // header reads "nickname_human".
        config.setProperty("nickname_human", order_type);
        config.setProperty("nickname", order_type);

        log_panel.printLogAndUI("Variante: " + order_type);

        double buffer_price = config.getDouble("buy_price_offset");
        boolean transmit_order = config.getBoolean("auto_transmit_orders");

        String accountID = config.getString("account_id");
        String nickname  = config.getString("nickname");

        final Contract underlying = contractHelper.get_SPX_index();

        final String poc_trading_class = "SPXW";

        String poc_exchange = "CBOE";

        boolean debug = config.getBoolean("debug", false);

        // Clear and prepare the UI
        t.all_gray();
        t.wait_green();

        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat formatabstand = new DecimalFormat("#0.00", decimalFormatSymbols);

        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        TradeBotModules botModules = new TradeBotModules();

        boolean connection_tws = wrapper.isConnected();

        if (!connection_tws) {
            // One reconnect attempt is made. If it still isn't connected, the run stops before any
            // market data is requested.
            wrapper = botModules.reconnectTWSifNotConnected(logger, wrapper, config);
            connection_tws = wrapper.isConnected();
        }

        if (!connection_tws) {
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }

        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, wrapper, config);

        t.tws_con_green();
        t.ul_pricet_orange();

        logger.info("Validate: " + underlying.symbol());

        List<ContractDetails> list_contractDetails_UL;

        ContractDetails cdUL;

        list_contractDetails_UL = wrapper.fetchContractDetailsSynchronously(underlying);

        // getFirst throws on an empty list, so the null check below only covers a null entry.
        cdUL = list_contractDetails_UL.getFirst();

        if (cdUL == null) {
            throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
        }

        logger.info("Validated: " + cdUL.longName() );

        // No entry is attempted at or after 16:00 US Eastern. The fill loop stops on the same
        // cutoff.
        if (helpers.isAfterTimeEastern(16, 0, logger))
        {
            throw new RuntimeException(lang_strings.getStringById("ul_not_trading"));
        }

        double ul_preis = getAndPrintUnderlyingPrice(logger, wrapper, underlying, cdUL);

        t.ul_price_subtitle(underlying.symbol() + ": " + formatabstand.format(ul_preis));
        t.ul_price_green();
        t.indicator_deactivated();
        t.indicator_subtitle(lang_strings.getStringById("indicator_ignored"));

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        t.chain_orange();

        ArrayList<OptionChainDetails> chLi = wrapper.reqOptChainGeneric(cdUL);

        //filter trading_class and exchange
        Predicate<OptionChainDetails> trading_class_filter = x -> Objects.equals(x.tradingClass, poc_trading_class);
        Predicate<OptionChainDetails> exchange_filter      = x -> Objects.equals(x.exchange, poc_exchange);

        // getFirst throws NoSuchElementException when no chain has both trading class SPXW and
        // exchange CBOE.
        OptionChainDetails oc = chLi.stream()
                .filter(trading_class_filter)
                .filter(exchange_filter)
                .toList()
                .getFirst();

        String exp_filter_frontdte = helpers.getDTEString(dtefront);
        logger.fine("filter for expiry date: " + exp_filter_frontdte);

        // The run aborts unless the chain lists the front expiry date.
        if (oc.expirations.contains(exp_filter_frontdte)) {
            logger.info(lang_strings.getStringById("con_found") + " " + exp_filter_frontdte);
        } else {
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + exp_filter_frontdte);
        }

        String exp_filter_backdte = helpers.getDTEString(dteback);
        logger.fine("filter for expiry date: " + exp_filter_backdte);

        if (oc.expirations.contains(exp_filter_backdte)) {
            logger.info(lang_strings.getStringById("con_found") + " " + exp_filter_backdte);
        } else {
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + exp_filter_backdte);
        }

        Set<Double> oc_strikes = oc.strikes;

        final double ul_price = ul_preis;
        // put only
        Predicate<Double> P_gt_ul = (Double x) -> {
            if (x < ul_preis) {
                return true;
            }
            return false;
        };

        Predicate<Double> P_gt_ul_bu_into = (Double x) -> {
            if (x > ul_price - 200) {
                return true;
            }
            return false;
        };

        List<Double> Put = oc_strikes.stream().filter(P_gt_ul.and(P_gt_ul_bu_into)).sorted().collect(Collectors.toList());

        // call only
        Predicate<Double> C_lt_ul = (Double x) -> {
            if (x > ul_price) {
                return true;
            }
            return false;
        };

        Predicate<Double> C_lt_ul_bu_out = (Double x) -> {
            if (x < ul_price + 200) {
                return true;
            }
            return false;
        };

        // With the underlying at 5000, the call candidates are strikes strictly between 5000 and
        // 5200.
        List<Double> Call = oc_strikes.stream().filter(C_lt_ul.and(C_lt_ul_bu_out)).sorted().collect(Collectors.toList());

        logger.info("removing open positions and orders from the strikes.");

        // This runs for both expiries of each side, so a strike is dropped from Call or Put if the
        // helper finds it in use in either the front or the back expiry.
        helpers.removeOpenPositionAndOrderStrike(logger, wrapper, Call, exp_filter_frontdte, "SPX", "C");
        helpers.removeOpenPositionAndOrderStrike(logger, wrapper, Call, exp_filter_backdte, "SPX", "C");
        helpers.removeOpenPositionAndOrderStrike(logger, wrapper, Put, exp_filter_frontdte, "SPX", "P");
        helpers.removeOpenPositionAndOrderStrike(logger, wrapper, Put, exp_filter_backdte, "SPX", "P");

        logger.info("removing open positions and orders from the strikes done");

        t.chain_subtitle(lang_strings.getStringById("open_trades_removed"));

        logger.info("Search for Contracts matching the specified criteria.");

        List<OptionQuote> IB_OP_Call_opdet_list_lconG;
        List<OptionQuote> IB_OP_Call_opdet_list_sconG;
        List<OptionQuote> IB_OP_Put_opdet_list_lconG;
        List<OptionQuote> IB_OP_Put_opdet_list_sconG;

        List<OptionQuote> IB_OP_FILTERED_Call_opdet_list_lconG;
        List<OptionQuote> IB_OP_FILTERED_Call_opdet_list_sconG;
        List<OptionQuote> IB_OP_FILTERED_Put_opdet_list_lconG;
        List<OptionQuote> IB_OP_FILTERED_Put_opdet_list_sconG;

        // retryCount counts failed contract searches, not passes of the fill loop.
        int maxRetries = 3;
        int retryCount = 0;

        while (true) {
            try {
                logger.info("");
                logger.info("Run Nr.: " + (retryCount + 1));

                // The greeks are fetched again on every run, so a retry after the 30 s wait sees
                // fresh deltas.
                IB_OP_Call_opdet_list_lconG = helpers.validateStrikesAndGetGreeksSPXW(Call, "C", exp_filter_backdte, logger, wrapper, debug);
                IB_OP_Call_opdet_list_sconG = helpers.validateStrikesAndGetGreeksSPXW(Call, "C", exp_filter_frontdte, logger, wrapper, debug);
                IB_OP_Put_opdet_list_lconG  = helpers.validateStrikesAndGetGreeksSPXW(Put, "P", exp_filter_backdte, logger, wrapper, debug);
                IB_OP_Put_opdet_list_sconG  = helpers.validateStrikesAndGetGreeksSPXW(Put, "P", exp_filter_frontdte, logger, wrapper, debug);

                // filter Put
                double targetPut = put_delta;
                // The short put is the front-expiry put whose delta lies closest to -0.2 or -0.15.
                // An empty list goes straight to the retry path.
                OptionQuote od_ib_Put = IB_OP_Put_opdet_list_sconG.stream()
                        .min(Comparator.comparingDouble(abstand -> Math.abs(abstand.getDelta() - targetPut)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Put"));

                // The delta band is the target's absolute value plus or minus 0.3. For DC57 (0.2)
                // it accepts |delta| up to 0.5, and for DC12 (0.15) up to 0.45. The lower bound is
                // below zero, so in effect only the upper bound rejects.
                if (Math.abs(od_ib_Put.getDelta()) >= Math.abs(targetPut) - 0.3 && Math.abs(od_ib_Put.getDelta()) <= Math.abs(targetPut) + 0.3) {
                    IB_OP_FILTERED_Put_opdet_list_sconG = new ArrayList<>();
                    IB_OP_FILTERED_Put_opdet_list_sconG.add(od_ib_Put);
                    logger.info("SP: " + od_ib_Put.toStringSimple());
                } else {
                    throw new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Put");
                }

                // Long Put (search for an exact match)
                double strikeToMatch = od_ib_Put.getDetails().contract().strike();
                // The long put must sit at exactly the short put's strike in the back expiry.
                // Strikes are compared with Double.equals, so the two values must be
                // bit-identical.
                OptionQuote od_ib_long_Put_exact = IB_OP_Put_opdet_list_lconG.stream()
                        .filter(put -> Double.valueOf(put.getDetails().contract().strike()).equals(strikeToMatch))
                        .findFirst()
                        .orElse(null);

                if (od_ib_long_Put_exact != null) {
                    IB_OP_FILTERED_Put_opdet_list_lconG = new ArrayList<>();
                    IB_OP_FILTERED_Put_opdet_list_lconG.add(od_ib_long_Put_exact);
                    logger.info("LP: " + od_ib_long_Put_exact.toStringSimple());
                } else {
                    throw new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Put");
                }

                // filter Call
                double targetCall = call_delta;
                OptionQuote od_ib_Call = IB_OP_Call_opdet_list_sconG.stream()
                        .min(Comparator.comparingDouble(abstand -> Math.abs(abstand.getDelta() - targetCall)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Call"));

                if (Math.abs(od_ib_Call.getDelta()) >= Math.abs(targetCall) - 0.3 && Math.abs(od_ib_Call.getDelta()) <= Math.abs(targetCall) + 0.3) {
                    IB_OP_FILTERED_Call_opdet_list_sconG = new ArrayList<>();
                    IB_OP_FILTERED_Call_opdet_list_sconG.add(od_ib_Call);
                    logger.info("SC: " + od_ib_Call.toStringSimple());
                } else {
                    throw new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Call");
                }

                // Long Call (search for an exact match)
                double callStrikeToMatch = od_ib_Call.getDetails().contract().strike();
                // The long call mirrors the put leg: it uses the same strike as the short call, in
                // the back expiry.
                OptionQuote od_ib_long_Call_exact = IB_OP_Call_opdet_list_lconG.stream()
                        .filter(call -> Double.valueOf(call.getDetails().contract().strike()).equals(callStrikeToMatch))
                        .findFirst()
                        .orElse(null);

                if (od_ib_long_Call_exact != null) {
                    IB_OP_FILTERED_Call_opdet_list_lconG = new ArrayList<>();
                    IB_OP_FILTERED_Call_opdet_list_lconG.add(od_ib_long_Call_exact);
                    logger.info("LC: " + od_ib_long_Call_exact.toStringSimple());
                } else {
                    throw new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Call");
                }

                break;

            } catch (NoSuchElementException e) {
                retryCount++;
                // The loop runs at most three times (maxRetries) with a 30 s pause between runs.
                // The third failure rethrows the last NoSuchElementException. Exceptions of any
                // other type leave the loop at once.
                if (retryCount == maxRetries) {
                    throw e;
                }
                logger.info(lang_strings.getStringById("no_con_found_retry"));
                try {
                    TimeUnit.SECONDS.sleep(30);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }

        DecimalFormat df_tmp = new DecimalFormat("#0.00", decimalFormatSymbols);

        logger.info("IV Put Front: " + df_tmp.format(IB_OP_FILTERED_Put_opdet_list_sconG.getFirst().getImpliedVol() * 100));
        logger.info("IV Put Back: "  + df_tmp.format(IB_OP_FILTERED_Put_opdet_list_lconG.getFirst().getImpliedVol()  * 100));

        logger.info("IV Call Front: " + df_tmp.format(IB_OP_FILTERED_Call_opdet_list_sconG.getFirst().getImpliedVol() * 100));
        logger.info("IV Call Back: "  + df_tmp.format(IB_OP_FILTERED_Call_opdet_list_lconG.getFirst().getImpliedVol()  * 100));

        ContractDetails vol_tmpCD03;

        // Each leg's contract is replaced by the one a details lookup returns, so pricing and the
        // order use the contract as the server reports it.
        vol_tmpCD03 = wrapper.fetchContractDetailsSynchronously(IB_OP_FILTERED_Put_opdet_list_lconG.getFirst().getDetails().contract()).getFirst();
        IB_OP_FILTERED_Put_opdet_list_lconG.getFirst().getDetails().contract(vol_tmpCD03.contract());

        vol_tmpCD03 = wrapper.fetchContractDetailsSynchronously(IB_OP_FILTERED_Put_opdet_list_sconG.getFirst().getDetails().contract()).getFirst();
        IB_OP_FILTERED_Put_opdet_list_sconG.getFirst().getDetails().contract(vol_tmpCD03.contract());

        vol_tmpCD03 = wrapper.fetchContractDetailsSynchronously(IB_OP_FILTERED_Call_opdet_list_lconG.getFirst().getDetails().contract()).getFirst();
        IB_OP_FILTERED_Call_opdet_list_lconG.getFirst().getDetails().contract(vol_tmpCD03.contract());

        vol_tmpCD03 = wrapper.fetchContractDetailsSynchronously(IB_OP_FILTERED_Call_opdet_list_sconG.getFirst().getDetails().contract()).getFirst();
        IB_OP_FILTERED_Call_opdet_list_sconG.getFirst().getDetails().contract(vol_tmpCD03.contract());

        OptionQuote optStratLP = orderHelper.getOptionDetails(IB_OP_FILTERED_Put_opdet_list_lconG.getFirst().getDetails(), wrapper);
        OptionQuote optStratSP = orderHelper.getOptionDetails(IB_OP_FILTERED_Put_opdet_list_sconG.getFirst().getDetails(), wrapper);
        OptionQuote optStratLC = orderHelper.getOptionDetails(IB_OP_FILTERED_Call_opdet_list_lconG.getFirst().getDetails(), wrapper);
        OptionQuote optStratSC = orderHelper.getOptionDetails(IB_OP_FILTERED_Call_opdet_list_sconG.getFirst().getDetails(), wrapper);

        log_panel.printLogAndUI("Short Put (front exp.):");
        log_panel.printLogAndUI(optStratSP.toStringSimple());

        log_panel.printLogAndUI("Long Put (back exp.):");
        log_panel.printLogAndUI(optStratLP.toStringSimple());

        log_panel.printLogAndUI("Short Call (front exp.):");
        log_panel.printLogAndUI(optStratSC.toStringSimple());

        log_panel.printLogAndUI("Long Call (back exp.):");
        log_panel.printLogAndUI(optStratLC.toStringSimple());

        t.chain_green();
        t.transmit_orange();

        logger.info("Build and Place buy Order");

        int parentOrderId_DC_buy;

        // The first order passes 0 as the previous order id. Replacements inside the fill loop
        // pass the id being replaced.
        parentOrderId_DC_buy = orderHelper.EntryDCwithLimitOrderGeneric(optStratSP, optStratLP, optStratSC, optStratLC,
                "SPX", count, logger, wrapper, accountID, buffer_price, 0, nickname,
                transmit_order, "5cent");

        t.transmit_green();
        t.wait_for_fill_orange();

        int retry = 0;

        // The wait for a fill lasts at most 800 passes of about one second each, roughly 13
        // minutes plus request time.
        while (retry < 800) {
            retry++;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            OpenOrderDetails ordercheck = orderHelper.getOrderByOrderId(logger, parentOrderId_DC_buy, wrapper.getOpenOrderdetails());
            // A missing order still uses up one of the 800 passes.
            if(ordercheck == null){
                logger.fine("current order is null");
                continue;
            }

            // Status is logged on the first pass and then every fifth pass, to limit log volume.
            if(retry%5==0 || retry==1)
                logger.info("Order status: " + ordercheck.getStatus() + ", filled: " + ordercheck.getFilled() + ", remaining: " + ordercheck.getRemaining());

            // Every 200th pass (200, 400, 600, 800) the four legs are re-priced and the order is
            // placed again for the quantity still open, passing the previous order id. The
            // returned id replaces the tracked one, and ordercheck becomes the fresh lookup used
            // by the status checks below.
            if((retry%200)==0){
                logger.info("Update order with current price");

                optStratLP = orderHelper.getOptionDetails(optStratLP.getDetails(), wrapper);
                optStratSP = orderHelper.getOptionDetails(optStratSP.getDetails(), wrapper);
                optStratLC = orderHelper.getOptionDetails(optStratLC.getDetails(), wrapper);
                optStratSC = orderHelper.getOptionDetails(optStratSC.getDetails(), wrapper);

                parentOrderId_DC_buy = orderHelper.EntryDCwithLimitOrderGeneric(optStratSP, optStratLP, optStratSC, optStratLC,
                        "SPX", (int) (ordercheck = orderHelper.getOrderByOrderId(logger, parentOrderId_DC_buy, wrapper.getOpenOrderdetails())).getRemaining().longValue(),
                        logger, wrapper, accountID, buffer_price, parentOrderId_DC_buy, nickname,
                        transmit_order, "5cent");
            }
            // The loop ends on Filled, Inactive or Cancelled, on the 16:00 Eastern cutoff, or when
            // the passes run out.
            if (ordercheck.getStatus().equals("Filled")) {
                break;
            }
            if (ordercheck.getStatus().equals("Inactive") || ordercheck.getStatus().equals("Cancelled")) {
                logger.warning("order canceled by the system");
                break;
            }
            if (helpers.isAfterTimeEastern(16, 0, logger)) {
                logger.warning("Stock Exchange Closed.");
                break;
            }
        }

        // The pause gives status updates time to arrive before the final lookup.
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        logger.info("request current order");
        OpenOrderDetails FilledOrder = orderHelper.getOrderByOrderId(logger, parentOrderId_DC_buy, wrapper.getOpenOrderdetails());

        // When the order can no longer be found it is cancelled by id and the run fails as not
        // filled.
        if(FilledOrder == null) {
            logger.info("requested order is null");
            wrapper.cancelOrderbyId(parentOrderId_DC_buy);
            t.transmit_red();
            t.transmit_subtitle(lang_strings.getStringById("entry_not_filled"));
            throw new RuntimeException(lang_strings.getStringById("entry_not_filled"));
        }

        // Whatever is still unfilled is cancelled. FilledOrder remains the snapshot read before
        // the cancel, so the filled and remaining values below come from that snapshot.
        if (!FilledOrder.getStatus().equals("Filled")) {
            logger.info("request cancel order");
            wrapper.cancelOrderbyId(parentOrderId_DC_buy);
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        logger.info("combo price: " + FilledOrder.getAvgFillPrice() + ", qty: " + FilledOrder.getFilled());

        logger.fine("order status: " + FilledOrder.getStatus());

        if(FilledOrder.getFilled().longValue()==0){
            logger.info("order not filled");
        }
        if(FilledOrder.getFilled().longValue()>0 && FilledOrder.getRemaining().longValue()>0){
            logger.info("order partial filled");
        }
        if(FilledOrder.getStatus().equals("Filled")){
            logger.info("Order completely filled");
        }

        // Only the quantity actually filled, which may be partial, is used for the exit orders and
        // the report. Zero filled ends in the failure branch.
        int quantity_final = (int) FilledOrder.getFilled().longValue();
        double buy_price = FilledOrder.getAvgFillPrice();

        log_panel.printLogAndUI("Quantity filled: " + quantity_final);

        if(quantity_final>0)
        {
            t.wait_for_fill_green();
            t.attach_exit_orders_orange();

            log_panel.printLogAndUI("Fill price of the combo: " + buy_price);

            // Exit parameters differ per variant. DC12 passes 30.0, 14, 55 and DC57 passes 50.0,
            // 14, 45.
            if(order_type.equals("DC12"))
                orderHelper.ExitDCGenericTrade(optStratSP, optStratLP, optStratSC, optStratLC, quantity_final,
                        buy_price, logger, wrapper, accountID, "SPX",
                        nickname, 30.0, 14, 55);

            if(order_type.equals("DC57"))
                orderHelper.ExitDCGenericTrade(optStratSP, optStratLP, optStratSC, optStratLC, quantity_final,
                        buy_price, logger, wrapper, accountID, "SPX",
                        nickname, 50.0, 14, 45);

            t.attach_exit_orders_green();

            // The position's average cost is divided by the contract multiplier and rounded to
            // cents. For example, 1234.56 / 100 = 12.3456, which becomes 12.35.
            double averagefillprice_LP = Math.round(orderHelper.getAvgPriceOfPosition(optStratLP.getDetails().contract().conid(), logger, wrapper.getPositionsSync(logger)).doubleValue() / Double.valueOf(optStratLP.getDetails().contract().multiplier()).doubleValue() * 100.0) / 100.0;
            double averagefillprice_SP = Math.round(orderHelper.getAvgPriceOfPosition(optStratSP.getDetails().contract().conid(), logger, wrapper.getPositionsSync(logger)).doubleValue() / Double.valueOf(optStratSP.getDetails().contract().multiplier()).doubleValue() * 100.0) / 100.0;
            double averagefillprice_LC = Math.round(orderHelper.getAvgPriceOfPosition(optStratLC.getDetails().contract().conid(), logger, wrapper.getPositionsSync(logger)).doubleValue() / Double.valueOf(optStratLC.getDetails().contract().multiplier()).doubleValue() * 100.0) / 100.0;
            double averagefillprice_SC = Math.round(orderHelper.getAvgPriceOfPosition(optStratSC.getDetails().contract().conid(), logger, wrapper.getPositionsSync(logger)).doubleValue() / Double.valueOf(optStratSC.getDetails().contract().multiplier()).doubleValue() * 100.0) / 100.0;

            String url = helpers.buildDCOptionStratURL(averagefillprice_LP, optStratLP, averagefillprice_SP, optStratSP, averagefillprice_LC, optStratLC, averagefillprice_SC, optStratSC);

            logger.info(url);

            log_panel.printLogAndUI(lang_strings.getStringById("trade_succ_opend"));
            log_panel.printLogAndUI(lang_strings.getStringById("quantity") + ": " + quantity_final);
            log_panel.printLogAndUI("OptionStrat: " + url);

            // The notification is sent only when the flag is set; a missing key counts as false.
            if(config.getBoolean("send_telegram_notification", false)) {
                TelegramNotifier telegramHelpers = new TelegramNotifier();

                StringBuilder sb = new StringBuilder();

                sb.append(lang_strings.getStringById("entry") + " " + config.getString("nickname_human") + " Trade");
                sb.append(System.lineSeparator());
                sb.append(lang_strings.getStringById("price") + ": " + formatabstand.format(buy_price));
                sb.append(System.lineSeparator());
                sb.append(lang_strings.getStringById("quantity") + ": " + quantity_final);
                sb.append(System.lineSeparator());
                sb.append(url);

                telegramHelpers.sendMessageToUserID(config.getString("telegram_chat_id"), sb.toString(), logger);
            }

            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

        } else {
            t.transmit_red();
            t.transmit_subtitle(lang_strings.getStringById("entry_not_filled"));
            throw new RuntimeException(lang_strings.getStringById("entry_not_filled"));
        }
    }

/**
 * Runs one entry of a double calendar on SPX weekly options. The short put and short call use the
 * front expiry, and the long put and long call use the back expiry at the same strikes. After the
 * entry fills, it attaches exit orders and reports the trade. lang_strings must be set before use,
 * because every abort message is read from it.
 */
    /**
     * Each step marks its panel light, and any failure ends the run with an unchecked exception. A
     * run either ends with filled legs and exit orders attached, or it throws. A partial fill
     * counts as filled for the filled quantity.
     */
    public void executeDC24Trade(Logger logger,
                                 EWrapperImpl wrapper,
                                 PropertiesConfiguration props,
                                 TrafficLightPanel rpt,
                                 LogFrameDC24 rl){
        //Create contract helper
        ContractHelper cHlp = new ContractHelper();

        //Get parameters from config file
        int contractsInput = props.getInt("contracts_number");
        double buyPriceOffset = props.getDouble("buy_price_offset");
        boolean transmit = props.getBoolean("auto_transmit_orders");
        String account = props.getString("account_id");
        String nickName = props.getString("nickname");
        Contract con = cHlp.get_SPX_index();
        String trClass = "SPXW";
        String trExch = "CBOE";
        boolean takeTS = props.getBoolean("debug",false);
        OptionQuote shPut = null;
        OptionQuote lgPut = null;
        OptionQuote shCall = null;
        OptionQuote lgCall = null;

        //Start rtp creating
        rpt.all_gray();
        rpt.wait_green();
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00",otherSymbols);
        Helpers helpers = new Helpers();
        OrderHelper ohlp = new OrderHelper();
        // This is a separate instance, and only its reconnect method is used. Its own lang_strings
        // is not used here.
        TradeBotModules tbm = new TradeBotModules();

        if(!wrapper.isConnected()) {
            // The wrapper is replaced by the returned one, so every later call goes through the
            // reconnected session.
            wrapper = tbm.reconnectTWSifNotConnected(logger, wrapper, props);
        }
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // If the reconnect failed, stop here instead of failing later on a request.
        if(!wrapper.isConnected()) //redundant check
        {
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }

        setMarketDataPrintTimeAndCheckMultipleAccounts(logger,wrapper,props);

        rpt.tws_con_green();
        rpt.ul_pricet_orange();

        //Validate Contract
        ContractDetails cd;
        logger.info("Validate: " + con.symbol());
        cd = wrapper.fetchContractDetailsSynchronously(con).getFirst();
        if (cd == null) {
            String msg = lang_strings.getStringById("ul_not_found");
            throw new RuntimeException(msg);
        }else{
            //Log and UI
            rl.printLogAndUI("Validated: "+cd.longName());
        }

        //Exit if market is closed for the underlying
        if(helpers.isAfterTimeEastern(16, 00,logger))
        {
            String msg = lang_strings.getStringById("ul_not_trading");
            throw new RuntimeException(msg);
        }

        double curUndPrice = getAndPrintUnderlyingPrice(logger,wrapper,con,cd);
        rpt.ul_price_subtitle(con.symbol() + ": " + df.format(curUndPrice));
        rpt.ul_price_green();
        rpt.indicator_deactivated();
        rpt.indicator_subtitle(lang_strings.getStringById("indicator_ignored"));

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        rpt.chain_orange();

        //Search for Options for Specifc Expiry
        //Search for Calendar Spread Expiry
        ArrayList<OptionChainDetails> OC = wrapper.reqOptChainGeneric(cd);

        // Only the SPXW chain listed on CBOE is used. getFirst throws NoSuchElementException when
        // nothing matches. This happens outside the retry loop, so it ends the run.
        Predicate<OptionChainDetails> firstFilterClass = oc -> Objects.equals(oc.tradingClass, trClass);

        Predicate<OptionChainDetails> secondFilterExchange = oc -> Objects.equals(oc.exchange, trExch);

        OptionChainDetails mainC = OC
                .stream()
                .filter(firstFilterClass)
                .filter(secondFilterExchange)
                .toList()
                .getFirst();

        // The front expiry must be listed in that chain, or the run stops before any strike work.
        String fExpiry = helpers.getDTEString(2);
        logger.fine("filter for expiry date: " + fExpiry);
        if(Boolean.FALSE.equals(mainC.expirations.contains(fExpiry)))
        {
            String msg = lang_strings.getStringById("no_con_found") + " " + fExpiry;
            throw new RuntimeException(msg);
        }else
        {
            //Log and UI
            rl.printLogAndUI(lang_strings.getStringById("con_found") + " " + fExpiry);

            // The back expiry must also be listed, because the long legs use it.
            String bExpiry = helpers.getDTEString(4);
            logger.fine("filter for expiry date: " + bExpiry);
            if(Boolean.FALSE.equals(mainC.expirations.contains(bExpiry)))
            {
                String msg = lang_strings.getStringById("no_con_found") + " " + bExpiry;
                throw new RuntimeException(msg);
            }else
            {
                //Log and UI
                rl.printLogAndUI(lang_strings.getStringById("con_found") + " " + bExpiry);

                // Both strike lists come from the same set, so a front strike can be matched
                // exactly at the back expiry. Puts lie strictly between price-200 and price, and
                // calls strictly between price and price+200. For example, with price 5000, puts
                // are 4800 < k < 5000 and calls are 5000 < k < 5200. A strike equal to the price
                // is in neither list.
                Set<Double> shPutStrikes = mainC.strikes;
                double curUndPriceEnh = curUndPrice;
                Predicate<Double> filterShPut1 = d -> d < curUndPrice;
                Predicate<Double> filterShPut2 = d -> d > (curUndPriceEnh-200.0);
                List<Double> shPutFil = shPutStrikes
                        .stream()
                        .filter(filterShPut1.and(filterShPut2))
                        .sorted()
                        .collect(Collectors.toList());

                Predicate<Double> filterLgCall1 = d -> d > curUndPrice;
                Predicate<Double> filterLgCall2 = d -> d < (curUndPriceEnh+200.0);
                List<Double> lgCallfil = shPutStrikes
                        .stream()
                        .filter(filterLgCall1.and(filterLgCall2))
                        .sorted()
                        .collect(Collectors.toList());

                logger.info("removing open positions and orders from the strikes.");

                // Each list is checked against both expiries, because the same list supplies the
                // front short leg and the back long leg of its side.
                helpers.removeOpenPositionAndOrderStrike(logger,wrapper,lgCallfil,fExpiry,"SPX","C");
                helpers.removeOpenPositionAndOrderStrike(logger,wrapper,lgCallfil,bExpiry,"SPX","C");
                helpers.removeOpenPositionAndOrderStrike(logger,wrapper,shPutFil,fExpiry,"SPX","P");
                helpers.removeOpenPositionAndOrderStrike(logger,wrapper,shPutFil,bExpiry,"SPX","P");
                logger.info("removing open positions and orders from the strikes done");

                rpt.chain_subtitle(lang_strings.getStringById("open_trades_removed"));

                logger.info("Search for Contracts matching the specified criteria.");

                // Up to three searches, 30 seconds apart. Greeks are fetched again on every
                // attempt. After the third failure the NoSuchElementException is rethrown and ends
                // the run.
                int idx = 0;
                int maxIdxTrys = 3;
                do {
                    try {
                        logger.info("");
                        logger.info("Run Nr.: "+(idx+1));

                        List<OptionQuote> lgCallBuyList = helpers.validateStrikesAndGetGreeksSPXW(lgCallfil, "C", bExpiry, logger, wrapper, takeTS);
                        List<OptionQuote> shCallBuyList = helpers.validateStrikesAndGetGreeksSPXW(lgCallfil, "C", fExpiry, logger, wrapper, takeTS);
                        List<OptionQuote> lgPutBuyList = helpers.validateStrikesAndGetGreeksSPXW(shPutFil, "P", bExpiry, logger, wrapper, takeTS);

                        //PROCESSING SHORT PUT (FRONT)
                        shPut = helpers.validateStrikesAndGetGreeksSPXW(shPutFil, "P", fExpiry, logger, wrapper, takeTS)
                                .stream().min(Comparator.comparingDouble(t -> Math.abs(t.getDelta() - (-0.2))))
                                .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " " + "Short Put"));

                        // The closest put must still have an absolute delta within [0.17, 0.23].
                        // For example, -0.16 is rejected and -0.18 is accepted. The negated form
                        // also rejects a NaN delta.
                        if (!(Math.abs(shPut.getDelta()) >= 0.17) || !(Math.abs(shPut.getDelta()) <= 0.23))
                            throw new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " " + "Short Put");
                        else {
                            //Take Shorts first, then search for long with same strike
                            logger.info("SP: " + shPut.toStringSimple());

                            //PROCESSING LONG PUT (BACK)
                            double qP_lp = shPut.getDetails().contract().strike();
                            // The long put must sit at exactly the short put's strike. Exact
                            // Double equality works because both values come from the same strike
                            // set.
                            lgPut = lgPutBuyList.stream().filter(at -> Double.valueOf(at.getDetails().contract().strike()).equals(qP_lp)).findFirst().orElse(null);
                            if(lgPut == null)
                                throw new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " " + "Long Put");
                            logger.info("LP: " + lgPut.toStringSimple());
                        }

                        //PROCESSING SHORT CALL (FRONT)
                        shCall = shCallBuyList.stream().min(Comparator.comparingDouble(t -> Math.abs(t.getDelta() - (0.2))))
                                .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " " + "Short Put"));

                        if (!(Math.abs(shCall.getDelta()) >= 0.17) || !(Math.abs(shCall.getDelta()) <= 0.23))
                            throw new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " " + "Short Call");
                        else {
                            logger.info("SC: " + shCall.toStringSimple());

                            //PROCESSING LONG CALL (BACK)
                            double qP = shCall.getDetails().contract().strike();
                            lgCall = lgCallBuyList.stream().filter(t -> Double.valueOf(t.getDetails().contract().strike()).equals(qP)).findFirst().orElse(null);
                            if (lgCall == null)
                                throw new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " " + "Long Call");

                            logger.info("LC: " + lgCall.toStringSimple());
                            // Leave the retry loop only after all four legs are found. Every
                            // missing leg throws NoSuchElementException so that it reaches the
                            // retry handler. Other exceptions end the run at once.
                            break;
                        }
                    } catch (NoSuchElementException ex) {
                        idx++;
                        if (idx == maxIdxTrys)
                            throw ex;
                        else {

                            //Log and UI
                            rl.printLogAndUI(lang_strings.getStringById("no_con_found_retry"));

                            try {
                                TimeUnit.SECONDS.sleep(30);
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }
                } while (true);

                // Each leg's contract is replaced by the first contract returned from a fresh
                // details request before ordering. get throws if that request returns nothing.
                lgPut.getDetails().contract(wrapper.fetchContractDetailsSynchronously(lgPut.getDetails().contract()).stream().findFirst().get().contract());
                shPut.getDetails().contract(wrapper.fetchContractDetailsSynchronously(shPut.getDetails().contract()).stream().findFirst().get().contract());

                lgCall.getDetails().contract(wrapper.fetchContractDetailsSynchronously(lgCall.getDetails().contract()).stream().findFirst().get().contract());
                shCall.getDetails().contract(wrapper.fetchContractDetailsSynchronously(shCall.getDetails().contract()).stream().findFirst().get().contract());

                // Fresh option details are taken for each leg, and these, not the search results,
                // feed the order and the later repricing.
                OptionQuote longPutOptionDetails = ohlp.getOptionDetails(lgPut.getDetails(), wrapper);
                OptionQuote shortPutOptionDetails = ohlp.getOptionDetails(shPut.getDetails(), wrapper);
                OptionQuote longCallOptionDetails = ohlp.getOptionDetails(lgCall.getDetails(), wrapper);
                OptionQuote shortCallOptionDetails = ohlp.getOptionDetails(shCall.getDetails(), wrapper);

                //Log and UI
                rl.printLogAndUI("Short Put (front exp.):");
                rl.printLogAndUI(shortPutOptionDetails.toStringSimple());

                rl.printLogAndUI("Long Put (back exp.):");
                rl.printLogAndUI(longPutOptionDetails.toStringSimple());

                rl.printLogAndUI("Short Call (front exp.):");
                rl.printLogAndUI(shortCallOptionDetails.toStringSimple());

                rl.printLogAndUI("Long Call (back exp.):");
                rl.printLogAndUI(longCallOptionDetails.toStringSimple());

                rpt.chain_green();
                rpt.transmit_orange();

                logger.info("Build and Place buy Order");
                // The order id argument is 0 here. The repricing step passes the current id in the
                // same position. The returned id is what the fill loop polls.
                int origID = ohlp.EntryDCwithLimitOrderGeneric(shortPutOptionDetails,
                        longPutOptionDetails,
                        shortCallOptionDetails,
                        longCallOptionDetails,
                        "SPX",
                        contractsInput,
                        logger,
                        wrapper,
                        account,
                        buyPriceOffset,
                        0,
                        nickName,
                        transmit,
                        "5cent");

                rpt.transmit_green();
                rpt.wait_for_fill_orange();

                //Wait For Fill and get the order
                int timeTest = 0;
                do {
                    timeTest++;

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }

                    OpenOrderDetails ord = ohlp.getOrderByOrderId(logger, origID, wrapper.getOpenOrderdetails());
                    // An order not yet visible just waits. The round still counts toward the 800
                    // limit.
                    if (ord == null){
                        logger.fine("current order is null");
                    }
                    else {
                        if(timeTest % 5 == 0 || timeTest == 1) logger.info("Order status: " + ord.getStatus() + ", filled: " + ord.getFilled() + ", remaining: " + ord.getRemaining());
                        // Every 200 rounds, about 200 seconds, the combo is priced again from
                        // fresh quotes.
                        if(timeTest % 200 == 0){
                            logger.info("Update order with current price");

                            longPutOptionDetails = ohlp.getOptionDetails(longPutOptionDetails.getDetails(), wrapper);
                            shortPutOptionDetails = ohlp.getOptionDetails(shortPutOptionDetails.getDetails(), wrapper);
                            longCallOptionDetails = ohlp.getOptionDetails(longCallOptionDetails.getDetails(), wrapper);
                            shortCallOptionDetails = ohlp.getOptionDetails(shortCallOptionDetails.getDetails(), wrapper);

                            // Re-read the order so that the remaining quantity and the status
                            // checks below reflect its current state.
                            ord = ohlp.getOrderByOrderId(logger, origID, wrapper.getOpenOrderdetails());

                            // origID follows the returned id, so later polls, the cancel and the
                            // fill read use the repriced order.
                            origID = ohlp.EntryDCwithLimitOrderGeneric(shortPutOptionDetails,
                                    longPutOptionDetails,
                                    shortCallOptionDetails,
                                    longCallOptionDetails,
                                    "SPX",
                                    (int) ord.getRemaining().longValue(),
                                    logger,
                                    wrapper,
                                    account,
                                    buyPriceOffset,
                                    origID,
                                    nickName,
                                    transmit,
                                    "5cent");
                        }

                        if (ord.getStatus().equals("Filled")) {

                            break;
                        } else if (ord.getStatus().equals("Inactive") || ord.getStatus().equals("Cancelled")) {
                            logger.warning("order canceled by the system");
                            break;
                        }

                        //If the Stock Exchange is closed
                        if(helpers.isAfterTimeEastern(16,00,logger))
                        {
                            logger.warning("Stock Exchange Closed.");
                            break;
                        }
                    }
                } while(timeTest < 800);

                // Short pause before the final read of the order.
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

                //GET PRICE AND SHARES FROM FILLED orig ORDER
                logger.info("request current order");
                OpenOrderDetails currentOrder = ohlp.getOrderByOrderId(logger, origID, wrapper.getOpenOrderdetails());
                // If the order cannot be found after the loop, cancel by id and abort as not
                // filled.
                if (currentOrder == null) {
                    logger.info("requested order is null");
                    wrapper.cancelOrderbyId(origID);

                    //Transmission UI
                    rpt.transmit_red();
                    rpt.transmit_subtitle(lang_strings.getStringById("entry_not_filled"));
                    throw new RuntimeException(lang_strings.getStringById("entry_not_filled"));
                }
                else
                {
                    //If not filled and we left the While Loop, we have to cancel;
                    if(!currentOrder.getStatus().equals("Filled"))
                    {
                        logger.info("request cancel order");
                        wrapper.cancelOrderbyId(origID);
                    }

                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }

                    logger.info("combo price: " + currentOrder.getAvgFillPrice() + ", qty: " + currentOrder.getFilled());
                    logger.fine("order status: " + currentOrder.getStatus());

                    // These messages are independent checks, so none, one or more of them may
                    // print.
                    if(currentOrder.getFilled().longValue() == 0){
                        //Log and UI
                        rl.printLogAndUI("order not filled");
                    }
                    if(currentOrder.getFilled().longValue() > 0 && currentOrder.getRemaining().longValue() > 0){
                        //Log and UI
                        rl.printLogAndUI("order partial filled");
                    }
                    if(currentOrder.getStatus().equals("Filled")) {
                        //Log and UI
                        rl.printLogAndUI("Order completely filled");
                    }

                    // The filled quantity, which can be smaller than contractsInput. Exits and
                    // reports use this value, not the requested size.
                    int qty = (int) currentOrder.getFilled().longValue();
                    double fillPrice = currentOrder.getAvgFillPrice();

                    //Log and UI
                    rl.printLogAndUI("Quantity filled: " + qty);

                    if(qty > 0) {

                        rpt.wait_for_fill_green();
                        rpt.attach_exit_orders_orange();
                        rl.printLogAndUI("Fill price of the combo: "+fillPrice);
                        ohlp.ExitDC24Trade(shortPutOptionDetails,
                                longPutOptionDetails,
                                shortCallOptionDetails,
                                longCallOptionDetails,
                                qty,
                                fillPrice,
                                props,
                                logger,
                                wrapper,
                                account,
                                "SPX",
                                nickName);

                        rpt.attach_exit_orders_green();

                        // The average position price divided by the contract multiplier, rounded
                        // to cents. For example, 987.654 with multiplier "100" gives 9.87654,
                        // which becomes 9.88. The multiplier is parsed from text by
                        // Double.valueOf. Positions are requested again for each leg.
                        double lPpoStrike = Math.round(ohlp.getAvgPriceOfPosition(longPutOptionDetails.getDetails().contract().conid(),
                                logger, wrapper.getPositionsSync(logger)).doubleValue() / Double.valueOf(longPutOptionDetails.getDetails().contract().multiplier()) * 100.0) / 100.0;
                        double spPoStrike = Math.round(ohlp.getAvgPriceOfPosition(shortPutOptionDetails.getDetails().contract().conid(),
                                logger, wrapper.getPositionsSync(logger)).doubleValue() / Double.valueOf(shortPutOptionDetails.getDetails().contract().multiplier()) * 100.0) / 100.0;
                        double lCpoStrike = Math.round(ohlp.getAvgPriceOfPosition(longCallOptionDetails.getDetails().contract().conid(),
                                logger, wrapper.getPositionsSync(logger)).doubleValue() / Double.valueOf(longCallOptionDetails.getDetails().contract().multiplier()) * 100.0) / 100.0;
                        double spCpoStrike = Math.round(ohlp.getAvgPriceOfPosition(shortCallOptionDetails.getDetails().contract().conid(),
                                logger, wrapper.getPositionsSync(logger)).doubleValue() / Double.valueOf(shortCallOptionDetails.getDetails().contract().multiplier()) * 100.0) / 100.0;

                        String optionStratUrl = helpers.buildDCOptionStratURL(lPpoStrike, longPutOptionDetails, spPoStrike, shortPutOptionDetails, lCpoStrike, longCallOptionDetails, spCpoStrike, shortCallOptionDetails);

                        //Log and UI
                        rl.printLogAndUI(lang_strings.getStringById("trade_succ_opend"));
                        rl.printLogAndUI(lang_strings.getStringById("quantity")+": "+qty);
                        rl.printLogAndUI("OptionStrat: "+optionStratUrl);

                        //TELEGRAM
                        if(props.getBoolean("send_telegram_notification",false)) {

                            //Create a telegram helper
                            TelegramNotifier th = new TelegramNotifier();

                            String lineSep = System.lineSeparator();

                            StringBuilder sb = new StringBuilder();
                            sb.append(lang_strings.getStringById("entry")+" "+props.getString("nickname_human")+" Trade");
                            sb.append(lineSep);

                            sb.append(lang_strings.getStringById("price")+": "+df.format(fillPrice));
                            sb.append(lineSep);

                            sb.append(lang_strings.getStringById("quantity") + ": " + qty);
                            sb.append(lineSep);

                            sb.append(optionStratUrl);

                            String msgBody = sb.toString();

                            th.sendMessageToUserID(props.getString("telegram_chat_id"), msgBody, logger);
                        }

                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }else{
                        //Transmission UI
                        rpt.transmit_red();
                        rpt.transmit_subtitle(lang_strings.getStringById("entry_not_filled"));
                        throw new RuntimeException(lang_strings.getStringById("entry_not_filled"));
                    }
                }
            }
        }
    }

    /**
     * Trade logic for the FOMC double calendar: short legs on the front expiry, long legs on the back expiry.
     * @param logger logger for the trade
     * @param IBgateway connection to TWS
     * @param configuration trade settings
     * @param panel status panel
     * @param logframe log window of the trade
     */
    public void executeFOMCDCTrade(Logger logger, EWrapperImpl IBgateway, PropertiesConfiguration configuration, TrafficLightPanel panel, LogFrameFOMCDC logframe) {

        //trade parameters
        //what underlying to use
        ContractHelper h = new ContractHelper();
        double buy_price_offset = configuration.getDouble("buy_price_offset");
        boolean transmit_orders = configuration.getBoolean("auto_transmit_orders");
        String bot_identifier = configuration.getString("account_id");
        String nick_name = configuration.getString("nickname");
        Contract ul = h.get_SPX_index();
        String trading_class = "SPXW";
        String list_exchange = "CBOE";

        // init thread/module variables
        boolean debug = configuration.getBoolean("debug", false);
        panel.all_gray();
        panel.wait_green();
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.US);
        // The US locale keeps the decimal point as '.' whatever the system locale is.
        DecimalFormat df = new DecimalFormat("#0.00", decimalFormatSymbols);
        Helpers h2 = new Helpers();
        OrderHelper order_h= new OrderHelper();
        TradeBotModules tradeModules = new TradeBotModules();

        if (!IBgateway.isConnected()) {
            // The reconnect may return a different gateway object, and all later calls use the
            // returned one.
            IBgateway = tradeModules.reconnectTWSifNotConnected(logger, IBgateway, configuration);
        }
        // Checked again after the reconnect attempt; without a connection nothing below can run.
        if (!IBgateway.isConnected()){
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }
        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, IBgateway, configuration);
        panel.tws_con_green();
        panel.ul_pricet_orange();

        // In case the security cannot be found, the first contract details entry is null
        logger.info("Validate: " + ul.symbol());
        ContractDetails ul_type;
        if ((ul_type = IBgateway.fetchContractDetailsSynchronously(ul).getFirst()) == null ) {
            // If contract details are null, throw error
            throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
        }
        logframe.printLogAndUI("Validated: " + ul_type.longName());

        // No new entry is opened after 16:00 Eastern.
        if(h2.isAfterTimeEastern(16,0, logger)) {
            throw new RuntimeException(lang_strings.getStringById("ul_not_trading"));
        }

        // Request current Underlying Price
        double ulprice = getAndPrintUnderlyingPrice(logger, IBgateway, ul, ul_type);
        panel.ul_price_subtitle(ul.symbol() + ": "+ df.format(ulprice));
        panel.ul_price_green();

        //disable indicator
        panel.indicator_deactivated();
        panel.indicator_subtitle(lang_strings.getStringById("indicator_ignored"));
        panel.chain_orange();
        // get list of option chains
        ArrayList<OptionChainDetails> list_oc = IBgateway.reqOptChainGeneric(ul_type);
        Predicate<OptionChainDetails> traclin_p = x -> Objects.equals(x.tradingClass, trading_class);
        Predicate<OptionChainDetails> exhcange_p = x -> Objects.equals(x.exchange, list_exchange);
        // toList().getFirst() throws NoSuchElementException if no chain has trading class SPXW on
        // CBOE. This happens outside the retry loop, so it ends the trade.
        OptionChainDetails spxw =  list_oc.stream().filter(traclin_p).filter(exhcange_p).toList().getFirst();

        // entry expirationdate filter
        String front_exp= h2.getDTEString(0);
        logger.fine("filter for expiry date: " + front_exp);
        if(spxw.expirations.contains(front_exp)) {
            logframe.printLogAndUI(lang_strings.getStringById("con_found") + " " + front_exp);
        } else {
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + front_exp);
        }
        //exit expirationdate filter
        String back_exp= h2.getDTEString(1);
        logger.fine("filter for expiry date: " + back_exp);
        if(spxw.expirations.contains(back_exp)) {
            logframe.printLogAndUI(lang_strings.getStringById("con_found") + " " + back_exp);
        } else {
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + back_exp);
        }
        Set<Double> strikes = spxw.strikes;
        // strikes within 20 points of the underlying price
        Predicate<Double> strikes_upperbound = x -> {
            // Both bounds are strict. With ulprice 5003.4, a strike of 4985 passes and 4980 does
            // not.
            if(x < (ulprice+20D)) return true;
            else return  false;
        };
        Predicate<Double> strikes_lowerbound = x -> {
            if(x > (ulprice-20D)) return true;
            else return  false;
        };
        //foreach strike 2 options will be created, expiry front and back
        List<Double> put_strikes = strikes.stream().filter(strikes_upperbound.and(strikes_lowerbound)).sorted().collect(Collectors.toList());
        Predicate<Double> strikes_lowerbound2 = x -> {
            if(x > (ulprice-20D)) return true;
            else return  false;
        };
        Predicate<Double> strikes_upperbound2 = x -> {
            if(x < (ulprice+20D)) return true;
            else return  false;
        };
        List<Double> call_strikes = strikes.stream().filter(strikes_lowerbound2.and(strikes_upperbound2)).sorted().collect(Collectors.toList());

        // remove strikes with open positions or orders
        logger.info("removing open positions and orders from the strikes.");
        //front month
        h2.removeOpenPositionAndOrderStrike(logger, IBgateway, call_strikes, front_exp, "SPX", "C");
        //back month
        h2.removeOpenPositionAndOrderStrike(logger, IBgateway, call_strikes, back_exp, "SPX", "C");
        //front month
        h2.removeOpenPositionAndOrderStrike(logger, IBgateway, put_strikes, front_exp, "SPX", "P");
        //back month
        h2.removeOpenPositionAndOrderStrike(logger, IBgateway, put_strikes, back_exp, "SPX", "P");
        logger.info("removing open positions and orders from the strikes done");
        panel.chain_subtitle(lang_strings.getStringById("open_trades_removed"));

        // search for Contract matching the specified criteria, up to 3 runs
        logger.info("Search for Contracts matching the specified criteria.");
        int retries = 0;
        List<OptionQuote> backcall_validated = null;
        List<OptionQuote> frontcall_validated = null;
        List<OptionQuote> backput_validated = null;
        List<OptionQuote> frontput_validated = null;
        OptionQuote lp =null, sp = null, lc = null, sc = null;
        // Runs at most 3 times, 10 seconds apart. Only NoSuchElementException is retried, and the
        // third one is rethrown. Each run re-reads quotes and the underlying price, so the short
        // strikes follow the current price.
        do{
            try{
                logger.info("");
                retries++;
                logger.info("Run Nr.: " + (retries));
                backcall_validated = h2.validateStrikesAndGetGreeksSPXWOnlyAsk(call_strikes, "C", back_exp, logger, IBgateway, debug);
                frontcall_validated = h2.validateStrikesAndGetGreeksSPXWOnlyAsk(call_strikes, "C", front_exp, logger, IBgateway, debug);
                backput_validated = h2.validateStrikesAndGetGreeksSPXWOnlyAsk(put_strikes, "P", back_exp, logger, IBgateway, debug);
                frontput_validated = h2.validateStrikesAndGetGreeksSPXWOnlyAsk(put_strikes, "P", front_exp, logger, IBgateway, debug);
                // current underlying price
                double ulp = getAndPrintUnderlyingPrice(logger, IBgateway, ul, ul_type);
                //find short put
                sp = frontput_validated.stream().min(Comparator.comparingDouble(c -> Math.abs(c.getDetails().contract().strike() - ulp)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Put"));
                logger.info("SP: " + sp.toStringSimple());
                // find long put based on short put
                double shortput_strike = sp.getDetails().contract().strike();
                // Exact Double equality is enough here because both strikes come from the same
                // strikes set. A short put strike with no back-expiry quote throws, which starts a
                // retry.
                lp = backput_validated.stream().filter(c-> Double.valueOf(c.getDetails().contract().strike()).equals(shortput_strike)).findFirst().orElse(null);
                if (lp == null) {
                    throw new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Put");
                } else {
                    logger.info("LP: " + lp.toStringSimple());
                }
                //find short call
                sc = frontcall_validated.stream().min(Comparator.comparingDouble(c -> Math.abs(c.getDetails().contract().strike() - ulp)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Call"));
                logger.info("SC: " + sc.toStringSimple());
                // find long call based on short call
                double shortcall_strike = sc.getDetails().contract().strike();
                lc = backcall_validated.stream().filter(c-> Double.valueOf(c.getDetails().contract().strike()).equals(shortcall_strike)).findFirst().orElse(null);
                if (lc == null) {
                    throw new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Call");
                } else {
                    logger.info("LC: " + lc.toStringSimple());
                }
            }catch(NoSuchElementException ex){
                if (retries==3){
                    throw ex;
                }
                logframe.printLogAndUI(lang_strings.getStringById("no_con_found_retry"));
                try {
                    TimeUnit.SECONDS.sleep(10);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                // In a do-while, continue jumps to the always-true condition, so the loop runs
                // again. The break below is reached only when all four legs were found.
                continue;
            }
            break;
        }while (true);

        // get contract details from IB gateway for all legs
        lp.getDetails().contract(IBgateway.fetchContractDetailsSynchronously(lp.getDetails().contract()).getFirst().contract());
        sp.getDetails().contract(IBgateway.fetchContractDetailsSynchronously(sp.getDetails().contract()).getFirst().contract());
        lc.getDetails().contract(IBgateway.fetchContractDetailsSynchronously(lc.getDetails().contract()).getFirst().contract());
        sc.getDetails().contract(IBgateway.fetchContractDetailsSynchronously(sc.getDetails().contract()).getFirst().contract());
        //log trade legs
        logframe.printLogAndUI("Short Put (front exp.):");
        logframe.printLogAndUI(sp.toStringSimple());
        logframe.printLogAndUI("Long Put (back exp.):");
        logframe.printLogAndUI(lp.toStringSimple());
        logframe.printLogAndUI("Short Call (front exp.):");
        logframe.printLogAndUI(sc.toStringSimple());
        logframe.printLogAndUI("Long Call (back exp.):");
        logframe.printLogAndUI(lc.toStringSimple());

        // calculate combo price
        double entryprice_combo = lp.getMidprice() + lc.getMidprice() - sc.getMidprice() - sp.getMidprice();
        logframe.printLogAndUI("Combo Price: " + df.format(entryprice_combo));

        //calculate number of contracts to trade
        double ACCNLV = h2.getNLVinUSD(logframe, logger, configuration, IBgateway);

        double allocationpercent = 0;
        // simple fixed number
        int qty1 = 0;
        // The variant must match one of these two texts exactly after strip. Any other value
        // aborts the trade.
        if(Objects.equals(configuration.getString("alloc_variant").strip(), "Variante 1: Fixed Allocation")){
            qty1 = configuration.getInt("contracts_number");
        }
        // allocation in percent from NLV
        else if(Objects.equals(configuration.getString("alloc_variant").strip(), "Variante 2: Variable Allocation")){
            allocationpercent = configuration.getDouble("allocation_percent");
            logframe.printLogAndUI("Allocation in percent of the NLV: " + allocationpercent);
            // Example: with an NLV of 100000 and 5 percent, max risk is 5000. A combo of 7.60
            // costs 760 per contract, and floor(5000/760) = 6.
            double max_risk = ACCNLV * (allocationpercent/100); //absolute value;
            logframe.printLogAndUI("Max Risk: " + df.format(max_risk));
            double max_risk_per_con = entryprice_combo  *100d;
            qty1 = (int) Math.floor(max_risk/max_risk_per_con);
        } else {
            // throw some err
            throw new RuntimeException("Trade Variant invalid");
        }

        //error if trade size is less equal 0
        if(qty1 > 0){
            logframe.printLogAndUI("Number of Contracts: " + qty1);
        } else {
            throw new RuntimeException("Trade size invalid. " + qty1);
        }

        panel.chain_green();
        //placing orders
        panel.transmit_orange();
        logger.info("Build and Place buy Order");
        // The order id argument 0 is used for the first entry. The resubmit below passes the
        // current ordid instead.
        int ordid = order_h.EntryDCwithLimitOrderGeneric(
                sp, lp, sc, lc,"SPX",
                qty1, logger, IBgateway, bot_identifier,
                buy_price_offset, 0, nick_name, transmit_orders, "5cent");
        panel.transmit_green();
        panel.wait_for_fill_orange();
        // Upper bound of 800 one-second rounds, about 13 minutes 20 seconds.
        int countSleep = 0; // 800 rounds of one second
        OpenOrderDetails ds= null;
        while (countSleep < 800) {
            // Suspend the program for x seconds
            countSleep++;
            try {
                Thread.sleep(1000); // milliseconds
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            ds = order_h.getOrderByOrderId(logger, ordid, IBgateway.getOpenOrderdetails());
            //order not known yet, try again next round
            if(ds == null){ logger.fine("current order is null"); continue; }
            else {
                // Status is logged on the first round and then every fifth round.
                if(countSleep%5 == 0 || countSleep == 1){
                    logger.info("Order status: " + ds.getStatus() + ", filled: " + ds.getFilled() + ", remaining: " + ds.getRemaining());
                }
            }
            //resubmit new order every x rounds
            if(countSleep%200 == 0){
                logger.info("Update order with current price");
                lp = order_h.getOptionDetails(lp.getDetails(), IBgateway);
                sp = order_h.getOptionDetails(sp.getDetails(), IBgateway);
                lc = order_h.getOptionDetails(lc.getDetails(), IBgateway);
                sc = order_h.getOptionDetails(sc.getDetails(), IBgateway);
                ds= order_h.getOrderByOrderId(logger, ordid, IBgateway.getOpenOrderdetails());
                ordid = order_h.EntryDCwithLimitOrderGeneric(
                        sp, lp, sc, lc,"SPX",
                        (int)ds.getRemaining().longValue(), logger, IBgateway, bot_identifier,
                        buy_price_offset, ordid, nick_name, transmit_orders, "5cent");
            }
            // Waiting ends on Filled, on Inactive or Cancelled, or after 16:00 Eastern. Otherwise
            // it runs until the round limit.
            if(ds.getStatus().equals("Filled")){ break;}
            else if (ds.getStatus().equals("Inactive") || ds.getStatus().equals("Cancelled")) {
                logger.warning("order canceled by the system");
                break;
            }
            if(h2.isAfterTimeEastern(16,0,logger)){
                logger.warning("Stock Exchange Closed.");
                break;
            }
        }

        //wait for order status
        try {
            // Gives the gateway time to report the final status before it is read.
            Thread.sleep(2000); // milliseconds
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        //request status
        logger.info("request current order");
        ds= order_h.getOrderByOrderId(logger, ordid, IBgateway.getOpenOrderdetails());
        if(ds== null){
            logger.info("requested order is null");
            IBgateway.cancelOrderbyId(ordid);
            panel.transmit_red();
            panel.transmit_subtitle(lang_strings.getStringById("entry_not_filled"));
            throw new RuntimeException(lang_strings.getStringById("entry_not_filled"));
        }
        // The cancel is sent without re-reading the order. ds stays the snapshot taken before the
        // cancel, so the filled and remaining counts logged below come from that snapshot.
        if(!ds.getStatus().equals("Filled")) {
            logger.info("request cancel order");
            IBgateway.cancelOrderbyId(ordid);
        }
        //wait for cancel status change
        try {
            Thread.sleep(2000); // milliseconds
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        logger.info("combo price: " + ds.getAvgFillPrice() + ", qty: " + ds.getFilled());
        logger.fine("order status: " + ds.getStatus());
        // These checks are independent rather than else-if, so more than one message can be
        // printed.
        if(ds.getFilled().longValue() == 0){
            logframe.printLogAndUI("order not filled");
        } if(ds.getFilled().longValue() > 0 && ds.getRemaining().longValue() > 0){
            logframe.printLogAndUI("order partial filled");
        } if(ds.getStatus().equals("Filled")){
            logframe.printLogAndUI("Order completely filled");
        }

        double avg_fill_price = ds.getAvgFillPrice();
        int filledqty = (int) ds.getFilled().longValue();

        //price check
        logframe.printLogAndUI("Quantity filled: " + filledqty);
        // Exit orders are attached only for the filled quantity, using the average combo fill
        // price.
        if(filledqty > 0){
            panel.wait_for_fill_green();
            panel.attach_exit_orders_orange();
            logframe.printLogAndUI("Fill price of the combo: " + avg_fill_price);
            // attach orders
            order_h.ExitDCGenericTrade(
                    sp, lp, sc, lc,
                    filledqty, avg_fill_price,  logger, IBgateway, bot_identifier,
                    "SPX", nick_name, 0, 13, 40);
            panel.attach_exit_orders_green();
            
            // get option strat link
            double lp_filled = order_h.getAvgPriceOfPosition(lp.getDetails().contract().conid(),
                    logger, 
                    IBgateway.getPositionsSync(logger));
            // The position's average cost is per contract. Dividing by the multiplier and rounding
            // to cents gives the per-share price, for example 1243.7 / 100 = 12.437, which becomes
            // 12.44.
            lp_filled = lp_filled/Double.valueOf(lp.getDetails().contract().multiplier());
            lp_filled=((double) Math.round(lp_filled  * 100)) / 100;
            
            double sp_filled = order_h.getAvgPriceOfPosition(sp.getDetails().contract().conid(), 
                    logger, 
                    IBgateway.getPositionsSync(logger));
            sp_filled = sp_filled/Double.valueOf(sp.getDetails().contract().multiplier());
            sp_filled=((double) Math.round(sp_filled  * 100)) / 100;

            double lc_filled = order_h.getAvgPriceOfPosition(lc.getDetails().contract().conid(), logger, IBgateway.getPositionsSync(logger));
            lc_filled = lc_filled/Double.valueOf(lc.getDetails().contract().multiplier());
            lc_filled=((double) Math.round(lc_filled  * 100)) / 100;

            double sc_filled = order_h.getAvgPriceOfPosition(sc.getDetails().contract().conid(), logger, IBgateway.getPositionsSync(logger));
            sc_filled = sc_filled/Double.valueOf(sc.getDetails().contract().multiplier());
            sc_filled=((double) Math.round(sc_filled  * 100)) / 100;
            
            String optstratlink = h2.buildDCOptionStratURL(lp_filled, lp, sp_filled, sp, lc_filled, lc, sc_filled, sc);
            
            logframe.printLogAndUI(lang_strings.getStringById("trade_succ_opend"));
            logframe.printLogAndUI(lang_strings.getStringById("quantity") +  ": " + filledqty );
            logframe.printLogAndUI("OptionStrat: " + optstratlink);
            
            // send telegram notification
            if(configuration.getBoolean("send_telegram_notification", false)){
                TelegramNotifier th = new TelegramNotifier();
                StringBuilder sb = new StringBuilder();
                sb.append(lang_strings.getStringById("entry") + " "+configuration.getString("nickname_human") + " Trade");
                sb.append(System.lineSeparator());
                sb.append(lang_strings.getStringById("price") + ": " + df.format(avg_fill_price));
                sb.append(System.lineSeparator());
                sb.append(lang_strings.getStringById("quantity") + ": " + filledqty);
                sb.append(System.lineSeparator());
                sb.append(optstratlink);
                th.sendMessageToUserID(configuration.getString("telegram_chat_id"), sb.toString(), logger);
            }
        } else {
            // Nothing was filled, so the trade ends as an error after the panel is marked red.
            panel.transmit_red();
            panel.transmit_subtitle(lang_strings.getStringById("entry_not_filled"));
            throw new RuntimeException(lang_strings.getStringById("entry_not_filled"));
        }
        // give gui time to look happy
        try {
            Thread.sleep(5000); // milliseconds
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

/**
 * Runs the inverse iron butterfly entry on SPX same-day options and drives the traffic-light panel
 * through each stage.
 */
    /**
     * Executes an inverse Iron Butterfly trade
     * @param logger - the java logger
     * @param client - the TWS wrapper
     * @param configuration - the properties configuration
     * @param lampe - the TrafficLightPanel
     * @param logFrameIIBF - the LogFrameIIBF Object
     */
    public void executeIIBFTrade(Logger logger, EWrapperImpl client, PropertiesConfiguration configuration, TrafficLightPanel lampe, LogFrameIIBF logFrameIIBF ) {
        ContractHelper cHelper = new ContractHelper();
        // contracts_number is the size of the first order only. Later reprices use the order's
        // remaining quantity.
        int contracts_number = configuration.getInt("contracts_number");
        double buy_price_offset = configuration.getDouble("buy_price_offset");
        boolean auto_transmit_orders = configuration.getBoolean("auto_transmit_orders");

        String account_id = configuration.getString("account_id");
        String nickname = configuration.getString("nickname");
        Contract spx_under = cHelper.get_SPX_index();
        String tradingClass = "SPXW";
        String exchange = "CBOE";

        boolean debug = configuration.getBoolean("debug", false);

        // init frontend
        lampe.all_gray();
        lampe.wait_green();
        // The US locale forces a dot decimal separator, so 5000.5 prints as "5000.50" whatever the
        // default locale is.
        final DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat doubleFormatter = new DecimalFormat("#0.00", symbols);

        Helpers generalHelper = new Helpers();
        OrderHelper orderHelper = new OrderHelper();
        TradeBotModules methodHelper = new TradeBotModules();

        //check if connection is still alive
        if (!client.isConnected()) {
            // Reconnection is tried only once. The next check aborts if the connection is still
            // down.
            client = methodHelper.reconnectTWSifNotConnected(logger, client, configuration);
        }
        if (!client.isConnected()) {
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }

        // set marketdatatype and check multiple account
        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, client, configuration);

        lampe.tws_con_green();

        // check Underlying
        lampe.ul_pricet_orange();
        logger.info("Validate: "+spx_under.symbol());
        ContractDetails spx_under_validated;
        List<ContractDetails> uView;
        uView = client.fetchContractDetailsSynchronously(spx_under);

        if((spx_under_validated = uView.getFirst()) != null ) {
            logFrameIIBF.printLogAndUI("Validated: "+spx_under_validated.longName());
        } else{
            throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
        }
        // get the price of underlying

        double ul_price = getAndPrintUnderlyingPrice(logger, client, spx_under, spx_under_validated);

        // frontend
        lampe.ul_price_subtitle(spx_under.symbol()+": " +doubleFormatter.format(ul_price));
        lampe.ul_price_green();

        // check indicator
        logger.info("check indicator");
        // When ta_entry_condition is true, the market condition check runs before the option chain
        // is requested. When it is false, the indicator light is marked deactivated and the check
        // is skipped.
        if(configuration.getBoolean("ta_entry_condition")){
            lampe.indicator_orange();
            checkMarketConditionIIBFTrade(logger, client, configuration);
            lampe.indicator_green();
        }
        else{
            lampe.indicator_deactivated();
            lampe.indicator_subtitle(lang_strings.getStringById("indicator_ignored"));
            logger.info(lang_strings.getStringById("indicator_ignored"));
        }

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // request option chain
        lampe.chain_orange();
        ArrayList<OptionChainDetails> optFuture = client.reqOptChainGeneric(spx_under_validated);
        Predicate<OptionChainDetails> byTradingClass = opc -> Objects.equals(opc.tradingClass, tradingClass);
        Predicate<OptionChainDetails> byExchange = opc -> Objects.equals(opc.exchange, exchange);

        // getFirst throws NoSuchElementException when no chain matches both the SPXW trading class
        // and the CBOE exchange, so a missing chain ends the trade here.
        OptionChainDetails chain = optFuture.stream().filter(byTradingClass).filter(byExchange).toList().getFirst();
        // select expiry date based on days from current date
        String specific_date;
        // An argument of 0 selects the expiry date for the current day.
        specific_date = generalHelper.getDTEString(0);

        logger.fine("filter for expiry date: "+specific_date);
        // If specified Expiry date get all contracts matching criteria
        if (chain.expirations.contains(specific_date)) {
            logFrameIIBF.printLogAndUI(lang_strings.getStringById("con_found")+ " " + specific_date);
            Set<Double> sortedStrikes = chain.strikes;
            double finalUl_price = ul_price;

            Predicate<Double> pred_callstrikes_lowerbound = s -> {
                if (s > finalUl_price - 10){
                    return true;
                }else{
                    return false;
                }
            };
            double finalUl_price1 = ul_price;
            Predicate<Double> pred_callstrikes_upperbound = s -> {
                if (s < finalUl_price1 + 50){
                    return true;
                }else{
                    return false;
                }
            };

            // Call strikes are kept strictly between ul_price-10 and ul_price+50. With ul_price
            // 5000 that is 4990 < s < 5050, which leaves room for the short call at about
            // centre+30.
            List<Double> call_strikes_ub = sortedStrikes.stream().filter(pred_callstrikes_lowerbound.and(pred_callstrikes_upperbound)).sorted().collect(Collectors.toList());

            Predicate<Double> pred_putstrikes_upperound = s -> {
                if (s < finalUl_price + 10){
                    return true;
                }else{
                    return false;
                }
            };

            Predicate<Double> pred_putstrikes_lowerbound = s -> {
                if (s > finalUl_price - 50){
                    return true;
                }else{
                    return false;
                }
            };

            // Put strikes mirror the call window: strictly between ul_price-50 and ul_price+10.
            // With ul_price 5000 that is 4950 < s < 5010, which covers the short put at centre-30.
            List<Double> put_strikes_fb_lb = sortedStrikes.stream().filter(pred_putstrikes_upperound.and(pred_putstrikes_lowerbound)).sorted().collect(Collectors.toList());

            logger.info("removing open positions and orders from the strikes.");
            // Going by the surrounding log text, these calls drop strikes already held in open
            // positions or orders from the candidate lists.
            generalHelper.removeOpenPositionAndOrderStrike(logger, client, call_strikes_ub, specific_date, "SPX", "C");
            generalHelper.removeOpenPositionAndOrderStrike(logger, client, put_strikes_fb_lb, specific_date, "SPX", "P");
            logger.info("removing open positions and orders from the strikes done");
            lampe.chain_subtitle(lang_strings.getStringById("open_trades_removed"));
            // Search for Contracts matching the specified criteria.
            logger.info("Search for Contracts matching the specified criteria.");
            OptionQuote LC, SC, LP, SP;
            int run_count = 0;
            // Only NoSuchElementException is retried: up to 5 runs, 30 seconds apart. The fifth
            // failure is rethrown. The underlying price is refreshed each run, but the strike
            // lists stay fixed from the first price.
            while (true) {
                try{
                    logger.info("");
                    logger.info("Run Nr.: "+ (run_count+1));
                    // A refreshed price moves the centre strike, but candidates still come only
                    // from the earlier windows.
                    ul_price = getAndPrintUnderlyingPrice(logger, client, spx_under, spx_under_validated);

                    // scan for available Strikes in option chain and retrieve the respective option Call, Put and greeks
                    List<OptionQuote> callcChain = generalHelper.validateStrikesAndGetGreeksSPXW(call_strikes_ub, "C", specific_date, logger, client, debug);
                    List<OptionQuote> putcChain = generalHelper.validateStrikesAndGetGreeksSPXW(put_strikes_fb_lb, "P", specific_date, logger, client, debug);

                    double finalUl_price2 = ul_price;
                    // Despite the name, this ranks legs by the distance of their strike from the
                    // underlying price, not by option delta.
                    Comparator<OptionQuote> compareBySimilarDelta =
                            Comparator.comparingDouble(t -> Math.abs(t.getDetails().contract().strike() - finalUl_price2));

                    // Find LC with the strike closest to the underlying price
                    LC = callcChain.stream()
                            .min(compareBySimilarDelta)
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria")+" LC"));
                    logger.info("LC: "+LC.toStringSimple());
                    // Find SC 30 points above the strike of LC
                    double sc_strike = LC.getDetails().contract().strike()+30;
                    SC = callcChain.stream()
                            .filter(c -> Double.valueOf(c.getDetails().contract().strike()).equals(sc_strike))
                            .findFirst()
                            .orElse(null);

                    if(SC == null){
                        throw new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria")+" Short Call");
                    }
                    logger.info("SC: "+SC.toStringSimple());

                    // Find LP with the strike closest to the underlying price
                    LP = putcChain.stream()
                            .min(compareBySimilarDelta)
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria")+" LP"));

                    logger.info("LP: "+LP.toStringSimple());
                    // Find SP 30 points below the strike of LC
                    double sp_strike = LC.getDetails().contract().strike()-30;
                    SP = putcChain.stream()
                            .filter(p -> Double.valueOf(p.getDetails().contract().strike()).equals(sp_strike))
                            .findFirst()
                            .orElse(null);

                    if(SP == null){
                        throw new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria")+" Short Put");
                    }
                    logger.info("SP: "+SP.toStringSimple());
                    break;
                } catch (NoSuchElementException e) {
                    run_count++;
                    if (run_count == 5){
                        throw e;
                    } else{
                        logFrameIIBF.printLogAndUI(lang_strings.getStringById("no_con_found_retry"));
                        try {
                            TimeUnit.SECONDS.sleep(30);
                        } catch (InterruptedException e1) {
                            throw new RuntimeException(e1);
                        }
                    }
                }
            }

            // fetch contract details for each leg
            LC.getDetails().contract(client.fetchContractDetailsSynchronously(LC.getDetails().contract()).getFirst().contract());
            SC.getDetails().contract(client.fetchContractDetailsSynchronously(SC.getDetails().contract()).getFirst().contract());
            LP.getDetails().contract(client.fetchContractDetailsSynchronously(LP.getDetails().contract()).getFirst().contract());
            SP.getDetails().contract(client.fetchContractDetailsSynchronously(SP.getDetails().contract()).getFirst().contract());

            // check bid/ask prices
            LC = orderHelper.getOptionDetails(LC.getDetails(), client);
            SC = orderHelper.getOptionDetails(SC.getDetails(), client);
            LP = orderHelper.getOptionDetails(LP.getDetails(), client);
            SP = orderHelper.getOptionDetails(SP.getDetails(), client);
            logFrameIIBF.printLogAndUI("Short Call:");
            logFrameIIBF.printLogAndUI(SC.toStringSimple());
            logFrameIIBF.printLogAndUI("Long Call");
            logFrameIIBF.printLogAndUI(LC.toStringSimple());
            logFrameIIBF.printLogAndUI("Short Put");
            logFrameIIBF.printLogAndUI(SP.toStringSimple());
            logFrameIIBF.printLogAndUI("Long Put");
            logFrameIIBF.printLogAndUI(LP.toStringSimple());
            lampe.chain_green();

            // Build and Place order
            lampe.transmit_orange();
            logger.info("Build and Place buy Order");
            // Order id 0 is passed for the initial entry. The repricing call below passes the live
            // ODid and the remaining quantity instead.
            int ODid = orderHelper.EntryInverseIronBflyLimitOrderGeneric(SC, LC, SP, LP, "SPX", contracts_number, logger, client, account_id, buy_price_offset, 0, nickname, auto_transmit_orders, "5cent");
            lampe.transmit_green();

            lampe.wait_for_fill_orange();
            OpenOrderDetails myOrder = null;
            // validate order
            int count = 0;
            int stop_loop = 800; // 800 steps * 1 sec
            // The loop ends on Filled, on Inactive or Cancelled, after 16:00 Eastern, or after
            // stop_loop iterations. Iterations where the order is not yet visible still count
            // toward the limit.
            while (count<stop_loop) {
                count++;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

                myOrder = orderHelper.getOrderByOrderId(logger, ODid, client.getOpenOrderdetails());
                if(myOrder == null){
                    logger.fine("current order is null");
                    continue;
                }

                // Status is logged on the first iteration and then every fifth one.
                if((count%5 == 0)||(count==1)){
                    logger.info("Order status: "+myOrder.getStatus() + ", filled: " + myOrder.getFilled() + ", remaining: " + myOrder.getRemaining());
                }

                // With stop_loop 800, repricing happens at counts 200, 400, 600 and 800.
                if ((count%200) == 0)//update price every 200 steps
                {
                    logger.info("Update order with current price");
                    LC = orderHelper.getOptionDetails(LC.getDetails(), client);
                    SC = orderHelper.getOptionDetails(SC.getDetails(), client);
                    LP = orderHelper.getOptionDetails(LP.getDetails(), client);
                    SP = orderHelper.getOptionDetails(SP.getDetails(), client);

                    myOrder = orderHelper.getOrderByOrderId(logger, ODid, client.getOpenOrderdetails());
                    // The returned id replaces ODid, so later lookups and the final cancel follow
                    // whatever id this call hands back.
                    ODid = orderHelper.EntryInverseIronBflyLimitOrderGeneric(SC, LC, SP, LP, "SPX", (int) myOrder.getRemaining().longValue(), logger, client, account_id, buy_price_offset, ODid, nickname, auto_transmit_orders, "5cent");
                }
                if (myOrder.getStatus().equals("Filled")){
                    break;
                }
                else if (myOrder.getStatus().equals("Inactive") || myOrder.getStatus().equals("Cancelled")) {
                    logger.warning("order canceled by the system");
                    break;
                }
                else if(generalHelper.isAfterTimeEastern(16, 0, logger) == true){
                    logger.warning("Stock Exchange Closed.");
                    break;
                }
            }
            // A short pause lets the last status update arrive before the final lookup.
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            // cancel order and determine trade size
            logger.info("request current order");
            // A missing order at this point is treated as unfilled. It is cancelled and the trade
            // aborts.
            myOrder = orderHelper.getOrderByOrderId(logger, ODid, client.getOpenOrderdetails());
            if(myOrder == null){
                logger.info("requested order is null");
                client.cancelOrderbyId(ODid);
                lampe.transmit_red();
                lampe.transmit_subtitle(lang_strings.getStringById("entry_not_filled"));

                throw new RuntimeException(lang_strings.getStringById("entry_not_filled"));
            }
            else {
                // Anything not fully Filled is cancelled, including a partial fill, whose filled
                // part is then kept.
                if(!myOrder.getStatus().equals("Filled")) {
                    logger.info("request cancel order");
                    client.cancelOrderbyId(ODid);
                }
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            // myOrder is not fetched again after the cancel, so the fill figures below come from
            // the lookup made before it.
            logger.info("combo price: "+ myOrder.getAvgFillPrice() + ", qty: "+myOrder.getFilled());
            logger.fine("order status: "+ myOrder.getStatus());
            if (myOrder.getFilled().longValue()==0){
                logFrameIIBF.printLogAndUI("order not filled");
            }
            if(myOrder.getFilled().longValue()>0 && myOrder.getRemaining().longValue()>0){
                logFrameIIBF.printLogAndUI("order partial filled");
            }
            if (myOrder.getStatus().equals("Filled")) {
                logFrameIIBF.printLogAndUI("Order completely filled");
            }

            // The filled count, not contracts_number, sets the trade size. A partial fill
            // continues with only what was filled.
            int quantity = (int) myOrder.getFilled().longValue();
            double price = myOrder.getAvgFillPrice();

            logFrameIIBF.printLogAndUI("Quantity filled: " + quantity);
            // Zero filled takes the else branch, marks the transmit light red and throws.
            if (quantity > 0) { // exit if order not filled
                // update front end
                lampe.wait_for_fill_green();
                lampe.attach_exit_orders_orange();
                logFrameIIBF.printLogAndUI("Fill price of the combo: "+ price);
                logFrameIIBF.printLogAndUI(lang_strings.getStringById("trade_succ_opend"));
                logFrameIIBF.printLogAndUI(lang_strings.getStringById("quantity")+": "+quantity);
                // send Telegram Notification if needed
                if(configuration.getBoolean("send_telegram_notification", false)) {
                    TelegramNotifier telegram_sender = new TelegramNotifier();
                    StringBuilder notification = new StringBuilder();
                    notification.append(lang_strings.getStringById("entry")+" "+configuration.getString("nickname_human")+" Trade");
                    notification.append(System.lineSeparator());
                    notification.append(lang_strings.getStringById("price")+": "+doubleFormatter.format(price));
                    notification.append(System.lineSeparator());
                    notification.append(lang_strings.getStringById("quantity")+": "+quantity);
                    notification.append(System.lineSeparator());
                    telegram_sender.sendMessageToUserID(configuration.getString("telegram_chat_id"), notification.toString(), logger);
                }
                lampe.attach_exit_orders_green();
            } else{
                lampe.transmit_red();
                lampe.transmit_subtitle(lang_strings.getStringById("entry_not_filled"));

                throw new RuntimeException(lang_strings.getStringById("entry_not_filled"));
            }
        } else {
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " "+specific_date);
        }
        // This closing pause runs only after a successful entry, because every other path above
        // throws.
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Must be set before executeLCBFTrade is called; every error and UI message is read from it.
     */

    /*
     * Runs the long call butterfly trade: connects to TWS, checks the underlying
     * and the indicator, selects strikes, places and monitors the entry order,
     * and reports the result.
     */
    public void executeLCBFTrade(
            Logger logger,
            EWrapperImpl impl,
            PropertiesConfiguration configuration,
            TrafficLightPanel trafficLightPanel,
            LogFrameLCBF frame) {

        ContractHelper contracthelper = new ContractHelper();
        // These int, double and boolean keys are read without a default, so each must exist in the
        // configuration; only debug and send_telegram_notification fall back to false.
        int numberOfOrdersToTrade = configuration.getInt("contracts_number");
        double combo_buy_price_offset = configuration.getDouble("buy_price_offset");
        boolean en_order_auto_transmit = configuration.getBoolean("auto_transmit_orders");
        String accountId = configuration.getString("account_id");
        String client_request_type = configuration.getString("nickname");
        Contract underlying = contracthelper.get_SPX_index();
        String tradingClass = "SPXW";
        String exchange = "CBOE";

        boolean show_opt_greeks = configuration.getBoolean("debug", false);

        trafficLightPanel.all_gray();
        trafficLightPanel.wait_green();
        // Locale.US keeps the decimal separator a dot whatever the system locale; 5000.4 formats
        // as "5000.40".
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", otherSymbols);
        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();
        TradeBotModules tradeBot = new TradeBotModules();

        if (!impl.isConnected()) {
            impl = tradeBot.reconnectTWSifNotConnected(logger, impl, configuration);
        }

        // One-second pause after a possible reconnect before the connection is checked again and
        // treated as fatal.
        try {Thread.sleep(1000);} catch (InterruptedException e) {throw new RuntimeException(e);}
        if (!impl.isConnected()) {
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }

        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, impl, configuration);
        trafficLightPanel.tws_con_green();
        trafficLightPanel.ul_pricet_orange();

        logger.info("Validate: " + underlying.symbol());
        ContractDetails contractDetails;
        // An empty result makes getFirst throw NoSuchElementException; the message check applies
        // only when the first element is null.
        if ((contractDetails = impl.fetchContractDetailsSynchronously(underlying).getFirst()) == null) { throw new RuntimeException(lang_strings.getStringById("ul_not_found"));}
        frame.printLogAndUI("Validated: " + contractDetails.longName());

        double ulPrice = getAndPrintUnderlyingPrice(logger, impl, underlying, contractDetails);
        trafficLightPanel.ul_price_subtitle(underlying.symbol() + ": " + df.format(ulPrice));
        trafficLightPanel.ul_price_green();

        logger.info("check indicator");
        if (configuration.getBoolean("ta_entry_condition")) {
            trafficLightPanel.indicator_orange();
            checkMarketConditionLCBFTrade(logger, impl, configuration, contractDetails);
            trafficLightPanel.indicator_green();
        } else {
            trafficLightPanel.indicator_deactivated();
            trafficLightPanel.indicator_subtitle(lang_strings.getStringById("indicator_ignored"));
            logger.info(lang_strings.getStringById("indicator_ignored"));
        }

        try { Thread.sleep(500); } catch (InterruptedException e) { throw new RuntimeException(e); }

        trafficLightPanel.chain_orange();

        // Only the first chain with trading class SPXW on CBOE is used; if none matches, getFirst
        // throws NoSuchElementException.
        ArrayList<OptionChainDetails> optionsList = impl.reqOptChainGeneric(contractDetails);

        // Predicate to filter by tradingClass
        Predicate<OptionChainDetails> filterTradingClassMatches = chain -> Objects.equals(chain.tradingClass, tradingClass);

        // Predicate to filter by exchange
        Predicate<OptionChainDetails> filterExchangeMatches = chain -> Objects.equals(chain.exchange, exchange);

        // Filtering the list based on the predicates and extracting the desired parts
        OptionChainDetails optChain = optionsList.stream()
                                       .filter(filterTradingClassMatches)
                                       .filter(filterExchangeMatches)
                                       .toList()
                                       .getFirst();

        // filter for expiry date
        String dteString = helpers.getDTEString(0);

        // Only an expiration string that exactly matches an entry in optChain.expirations
        // proceeds; otherwise the final else throws.
        logger.fine("filter for expiry date: " + dteString);
        if (optChain.expirations.contains(dteString)) {

            frame.printLogAndUI(lang_strings.getStringById("con_found") + " " + dteString);

            // filter for strikes

            // Predicate to filter by strike price range
            Predicate<Double> isWithinInitialStrikeRange = strike -> (
                    strike > ulPrice - 100
            );
            Predicate<Double> isWithinStrikeRangeTopLimit = strike -> (
                    strike < ulPrice + 100
            );

            // Filtering the set based on the predicate and sorting
            Set<Double> strikes = optChain.strikes;
            // Keeps strikes strictly between ulPrice - 100 and ulPrice + 100, sorted ascending;
            // with ulPrice 5000.37 that is 4900.37 < strike < 5100.37.
            List<Double> filteredStrikes = strikes.stream()
                                              .filter(isWithinInitialStrikeRange
                                                              .and(isWithinStrikeRangeTopLimit))
                                              .sorted()
                                              .collect(Collectors.toList());
            logger.info("removing open positions and orders from the strikes.");
            // Runs once before the search loop, so every retry works from the same reduced strike
            // list.
            helpers.removeOpenPositionAndOrderStrike(logger, impl, filteredStrikes, dteString, "SPX", "C");
            logger.info("removing open positions and orders from the strikes done");
            trafficLightPanel.chain_subtitle(lang_strings.getStringById("open_trades_removed"));


            logger.info("Search for Contracts matching the specified criteria.");

            // Implementation of retry logic
            int retryCount = 0;
            OptionQuote lower_long_call = null;
            OptionQuote upper_long_call = null;
            OptionQuote short_call = null;
            // Only NoSuchElementException is retried; any other exception from the greeks request
            // or the search ends the trade at once.
            while (true) {
                try {
                    logger.info("");
                    logger.info("Run Nr.: " + (retryCount + 1));
                    List<OptionQuote> optionDetailsList = helpers.validateStrikesAndGetGreeksSPXW(filteredStrikes, "C", dteString, logger, impl, show_opt_greeks);

                    // find short call
                    double target_strike = ulPrice + 25;
                    // The short call is the strike nearest ulPrice + 25; with ulPrice 5000 the
                    // target is 5025.
                    short_call = optionDetailsList.stream()
                                                  // strike closest to the target strike
                                                  .min(Comparator.comparingDouble((OptionQuote details) ->
                                                          Math.abs(details.getDetails().contract().strike() - target_strike)))
                                                  // Provides an exception if no value is present
                                                  .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " SC"));
                    logger.info("SC: " + short_call.toStringSimple());

                    // find upper long call
                    double target_strike2 = short_call.getDetails().contract().strike() + 30;
                    // The wings need strikes exactly 30 away from the short call, e.g. 5055 and
                    // 4995 for a 5025 short call; a missing strike counts as a failed run.
                    upper_long_call = optionDetailsList.stream()
                                                       .filter(option -> Objects.equals(option.getDetails().contract().strike(), target_strike2))
                                                       .findFirst()
                                                       .orElse(null);
                    if (upper_long_call == null) {
                        throw new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Upper Long Call");
                    }
                    logger.info("Upper Long Call: " + upper_long_call.toStringSimple());

                    // find lower long call
                    double target_strike3 = short_call.getDetails().contract().strike() - 30;
                    lower_long_call = optionDetailsList.stream()
                                                       .filter(option -> Objects.equals(option.getDetails().contract().strike(), target_strike3))
                                                       .findFirst()
                                                       .orElse(null);
                    if (lower_long_call == null) {
                        throw new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Lower Long Call");
                    }
                    logger.info("Lower Long Call: " + lower_long_call.toStringSimple());

                    // If the operation succeeds, break out of the loop
                    break;
                } catch (NoSuchElementException e) {
                    retryCount++;
                    // At most 5 runs with a 30 s wait after each of the first four, about 2
                    // minutes of waiting before the exception is rethrown.
                    if (retryCount == 5) {
                        // If the fifth run failed as well, rethrow the exception and stop the strategy
                        throw e;
                    }
                    // Wait for some time and then retry
                    frame.printLogAndUI(lang_strings.getStringById("no_con_found_retry"));
                    try {
                        TimeUnit.SECONDS.sleep(30);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }

            // validate contracts

            Contract valUpperLongCall = impl.fetchContractDetailsSynchronously(upper_long_call.getDetails().contract()).getFirst().contract();
            upper_long_call.getDetails().contract(valUpperLongCall);

            Contract valLowerLongCall = impl.fetchContractDetailsSynchronously(lower_long_call.getDetails().contract()).getFirst().contract();
            lower_long_call.getDetails().contract(valLowerLongCall);

            Contract valShortCall = impl.fetchContractDetailsSynchronously(short_call.getDetails().contract()).getFirst().contract();
            short_call.getDetails().contract(valShortCall);

            // build combo

            lower_long_call = orderHelper.getOptionDetails(lower_long_call.getDetails(), impl);
            upper_long_call = orderHelper.getOptionDetails(upper_long_call.getDetails(), impl);
            short_call = orderHelper.getOptionDetails(short_call.getDetails(), impl);

            frame.printLogAndUI("Short Call:");
            frame.printLogAndUI(short_call.toStringSimple());
            frame.printLogAndUI("LowerLongCall");
            frame.printLogAndUI(lower_long_call.toStringSimple());
            frame.printLogAndUI("UpperLongCall");
            frame.printLogAndUI(upper_long_call.toStringSimple());

            trafficLightPanel.chain_green();

            // send order
            int current_order_id;
            trafficLightPanel.transmit_orange();
            logger.info("Build and Place buy Order");
            // Order id 0 places a new order; the returned id is the one tracked and cancelled from
            // here on.
            current_order_id = orderHelper.EntryLongCallBflyLimitOrderGeneric(
                    short_call,
                    lower_long_call,
                    upper_long_call,
                    "SPX",
                    numberOfOrdersToTrade,
                    logger,
                    impl,
                    accountId,
                    combo_buy_price_offset,
                    0,
                    client_request_type,
                    en_order_auto_transmit,
                    "5cent"
            );
            trafficLightPanel.transmit_green();

            //order management
            OpenOrderDetails current_order;

            trafficLightPanel.wait_for_fill_orange();
            int counter = 0;
            // Polls about once per second for up to 800 iterations, roughly 13 minutes; a fill, an
            // Inactive or Cancelled status, or 16:00 Eastern ends it earlier.
            while (counter < 800) {
                counter++;
                try { Thread.sleep(1000); } catch (InterruptedException e) { throw new RuntimeException(e); }

                // ### update the current_order variable with the current status of the order
                current_order = orderHelper.getOrderByOrderId(logger, current_order_id, impl.getOpenOrderdetails());
                // Until the order shows up in the open order details nothing else is checked for
                // that second, including the 16:00 cutoff.
                if (current_order == null) {
                    logger.fine("current order is null");
                    continue;
                }

                // Logs on the first pass and then on every fifth pass to limit log volume.
                if (counter % 5 == 0 || counter == 1) {
                    logger.info("Order status: " + current_order.getStatus() +
                                        ", filled: " + current_order.getFilled() +
                                        ", remaining: " + current_order.getRemaining());
                }

                // order management every 200 iterations
                if (counter % 200 == 0) {
                    // Every 200 passes the legs are repriced, and the existing order id is passed
                    // so that order is modified rather than a new one placed.
                    logger.info("Update order with current price");
                    // build new order with current price and modify existing order
                    lower_long_call = orderHelper.getOptionDetails(lower_long_call.getDetails(), impl);
                    upper_long_call = orderHelper.getOptionDetails(upper_long_call.getDetails(), impl);
                    short_call = orderHelper.getOptionDetails(short_call.getDetails(), impl);
                    // The quantity is the remaining amount of the freshly fetched order, so
                    // already filled contracts are not bought again; current_order is reassigned
                    // by that fetch.
                    current_order_id = orderHelper.EntryLongCallBflyLimitOrderGeneric(
                            short_call,
                            lower_long_call,
                            upper_long_call,
                            "SPX",
                            (int) (current_order = orderHelper.getOrderByOrderId(logger, current_order_id, impl.getOpenOrderdetails())).getRemaining().longValue(),
                            logger,
                            impl,
                            accountId,
                            combo_buy_price_offset,
                            current_order_id,
                            client_request_type,
                            en_order_auto_transmit,
                            "5cent"
                    );
                }

                // The status checks run after a possible repricing, on the order object read in
                // this pass.
                if(current_order.getStatus().equals("Filled")) break;

                if(current_order.getStatus().equals("Inactive") || current_order.getStatus().equals("Cancelled")) {
                    logger.warning("order canceled by the system");
                    break;
                }

                if (helpers.isAfterTimeEastern(16,0, logger)) {
                    logger.warning("Stock Exchange Closed." );
                    break;
                }
            }
            // Two-second pause so the final status read reflects any last fill or cancel.
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            logger.info("request current order");
            current_order = orderHelper.getOrderByOrderId(logger, current_order_id, impl.getOpenOrderdetails());

            // No order found at the end is treated as not filled; the id is still cancelled before
            // throwing.
            if (current_order == null) {
                logger.info("requested order is null");
                impl.cancelOrderbyId(current_order_id);
                trafficLightPanel.transmit_red();
                trafficLightPanel.transmit_subtitle(lang_strings.getStringById("entry_not_filled"));
                throw new RuntimeException(lang_strings.getStringById("entry_not_filled"));
            }

            // Anything not completely filled is cancelled, but the code below still proceeds with
            // whatever quantity was filled.
            if (!current_order.getStatus().equals("Filled")) {
                logger.info("request cancel order");
                impl.cancelOrderbyId(current_order_id);
            }

            try { Thread.sleep(2000); } catch (InterruptedException e) { throw new RuntimeException(e); }

            // ### Check what was traded and set the trade amount to the quantity of the traded contracts
            double fill_long_call_credit = current_order.getAvgFillPrice();
            // The filled quantity is truncated to int.
            int orderFilledQuantity = (int) current_order.getFilled().longValue();

            logger.info("combo price: " + current_order.getAvgFillPrice() +
                                ", qty: " + current_order.getFilled());
            logger.fine("order status: " + current_order.getStatus());

            // These messages are not exclusive; a complete fill prints only the last one, a
            // partial fill only the second.
            if (current_order.getFilled().longValue() == 0L) frame.printLogAndUI("order not filled");
            if (current_order.getFilled().longValue() > 0L && current_order.getRemaining().longValue() > 0L) frame.printLogAndUI("order partial filled");
            if (current_order.getStatus().equals("Filled")) frame.printLogAndUI("Order completely filled");

            frame.printLogAndUI("Quantity filled: " + orderFilledQuantity);

            // Any fill above zero counts as an opened trade; zero fills throw after the panel
            // shows red.
            if(orderFilledQuantity > 0) {
                trafficLightPanel.wait_for_fill_green();
                trafficLightPanel.attach_exit_orders_orange();

                frame.printLogAndUI("Fill price of the combo: " + fill_long_call_credit);
                frame.printLogAndUI(lang_strings.getStringById("trade_succ_opend"));
                frame.printLogAndUI(lang_strings.getStringById("quantity") + ": " + orderFilledQuantity);

                // Telegram notification
                if (configuration.getBoolean("send_telegram_notification", false)) {
                    // Sent only when send_telegram_notification is true, and only after a fill.
                    TelegramNotifier telegramHelpers =  new TelegramNotifier();
                    StringBuilder message = new StringBuilder();
                    message.append(lang_strings.getStringById("entry") + " " + configuration.getString("nickname_human") + " Trade");
                    message.append(System.lineSeparator());
                    message.append(lang_strings.getStringById("price") + ": " + df.format(fill_long_call_credit));
                    message.append(System.lineSeparator());
                    message.append(lang_strings.getStringById("quantity") + ": " + orderFilledQuantity);
                    message.append(System.lineSeparator());
                    telegramHelpers.sendMessageToUserID(configuration.getString("telegram_chat_id"), message.toString(), logger );
                }

                trafficLightPanel.attach_exit_orders_green();

                try { Thread.sleep(5000); } catch (InterruptedException e) { throw new RuntimeException(e); }
            } else {
                trafficLightPanel.transmit_red();
                trafficLightPanel.transmit_subtitle(lang_strings.getStringById("entry_not_filled"));
                throw new RuntimeException(lang_strings.getStringById("entry_not_filled"));
            }
        } else {
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + dteString);
        }
    } // end of executeLCBFTrade

    /**
     * <p>
     * Opens an SPXW put calendar: the short put closest to 50 delta on the 3 DTE expiry
     * and a long put with the same strike on the 4 DTE expiry.
     * The order is retried up to 3 times until it gets filled.
     */
    public void executeCS34Trade(Logger logger, EWrapperImpl twsCon, PropertiesConfiguration config, TrafficLightPanel progressPanel, JTextArea tradelog) {
        ContractHelper ch = new ContractHelper();

        // parameters
        // read prperties.
        int quantity = config.getInt("contracts_multiplier");
        double price_offset = config.getDouble("buy_price_offset");
        boolean autotransmit = config.getBoolean("auto_transmit");
        String tradingaccount = config.getString("account_id");
        String order_stragegy = config.getString("nickname");
        Contract underlying = ch.get_SPX_index();
        String UnderLyingSymbol = "SPX";
        String tradingclass = "SPXW";
        String exchange = "CBOE";
        String type = "P";
        int front_leg_dte = 3;
        int back_leg_dte = 4;
        boolean debug = config.getBoolean("debug", false);

        // progress bar
        progressPanel.all_gray();
        progressPanel.wait_green();


        // defaults
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", otherSymbols);
        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();
        TradeBotModules tradeBotModules = new TradeBotModules();

        // reconnect if needed
        if (!twsCon.isConnected())
            twsCon = tradeBotModules.reconnectTWSifNotConnected(logger, twsCon, config);

        // wait for conn
        try {
            // Pauses after a possible reconnect before the connection is checked again.
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }

        // check if we still connected
        if (!twsCon.isConnected())
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));

        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, twsCon, config);


        progressPanel.tws_con_green();
        progressPanel.ul_pricet_orange();

        // Validate underlying
        logger.info("Validate: " + underlying.symbol());
        ContractDetails contractDetail = twsCon.fetchContractDetailsSynchronously(underlying).getFirst();

        // check for valid contract.
        if (contractDetail == null)
            throw new RuntimeException(lang_strings.getStringById("ul_not_found"));

        logger.info("Validated: " + contractDetail.longName());

        // Aborts once isAfterTimeEastern reports that 16:00 Eastern has passed.
        if (helpers.isAfterTimeEastern(16, 0, logger))
            throw new RuntimeException(lang_strings.getStringById("ul_not_trading"));

        // get underluying price
        double underlying_price = getAndPrintUnderlyingPrice(logger, twsCon, underlying, contractDetail);
        progressPanel.ul_price_subtitle(underlying.symbol() + ": " + df.format(underlying_price));
        progressPanel.ul_price_green();


        // check VIX indicator
        progressPanel.indicator_orange();
        logger.info("Check Indicator, vix < 25");
        // The bound is strict, so a VIX of exactly 25 still passes.
        if (new TechnIndicators().getVix(logger, twsCon) > 25)
            throw new RuntimeException(lang_strings.getStringById("vix_too_high"));

        progressPanel.indicator_green();

        // build chain.
        twsCon.setMarketdatatype(1);
        // The 500 ms pause separates the switch to market data type 1 from the chain request.
        try {
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }


        progressPanel.chain_orange();
        ArrayList<OptionChainDetails> df_chain = twsCon.reqOptChainGeneric(contractDetail);


        // select the chain of the trading class and exchange
        Predicate<OptionChainDetails> isTradingClass = optionChain -> Objects.equals(optionChain.tradingClass, tradingclass);
        Predicate<OptionChainDetails> isExchange = optionChain -> Objects.equals(optionChain.exchange, exchange);
        // If no chain matches, getFirst throws NoSuchElementException. This happens before the
        // retry loop, so it is not retried.
        OptionChainDetails chain = df_chain.stream().filter(isTradingClass).filter(isExchange).toList().getFirst();

        // filter for expiry date
        String expiry = helpers.getDTEString(front_leg_dte);
        logger.fine("filter for expiry date: " + expiry);

        // The expiry must be listed exactly, or the trade aborts. The companion below picks the
        // closest listed date instead.
        if (chain.expirations.contains(expiry))
            logger.info(lang_strings.getStringById("con_found") + " " + expiry);
        else
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + expiry);


        String expiry2 = helpers.getDTEString(back_leg_dte);

        logger.fine("filter for expiry date: " + expiry2);

        if (chain.expirations.contains(expiry2))
            logger.info(lang_strings.getStringById("con_found") + " " + expiry2);
        else
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + expiry2);


        // filter for strikes within 50 points from underlying price
        Set<Double> strikes = chain.strikes;
        // Strict bounds keep only strikes strictly within 50 points. With a price of 5000, strikes
        // from 4951 to 5049 remain, and 4950 and 5050 are dropped.
        Predicate<Double> call = x -> x < underlying_price + 50;
        Predicate<Double> put = x -> x > underlying_price - 50;


        List<Double> filteredStrikes = strikes.stream().filter(call.and(put)).sorted().collect(Collectors.toList());
        logger.fine("strikes: " + filteredStrikes.toString());

        if (type.equals("P")) {
            logger.fine("put strikes: " + filteredStrikes.toString());
        }

        // remove strikes with open positions or orders
        logger.info("removing open positions and orders from the strikes.");
        // Both expiries are checked against the same list, and that list then supplies the strikes
        // for both legs.
        helpers.removeOpenPositionAndOrderStrike(logger, twsCon, filteredStrikes, expiry, UnderLyingSymbol, "P");
        helpers.removeOpenPositionAndOrderStrike(logger, twsCon, filteredStrikes, expiry2, UnderLyingSymbol, "P");
        logger.info("removing open positions and orders from the strikes done");

        logger.fine("puts after filter" + filteredStrikes.toString());

        progressPanel.chain_subtitle(lang_strings.getStringById("open_trades_removed"));

        // search up to 3 times, waiting 30 seconds between the tries
        logger.info("Search for Contracts matching the specified criteria.");
        int retries = 0;
        Double max = 3.0;
        OptionQuote shortPut;
        OptionQuote longput;
        // Each run fetches greeks again for both expiries. Only NoSuchElementException leads to a
        // retry; any other exception leaves the method at once. After the third failed run the
        // last exception propagates.
        while (true) {
            try {
                logger.info("");
                logger.info("Run Nr.: " + (retries + 1));

                // search the strikes now.
                List<OptionQuote> front = helpers.validateStrikesAndGetGreeksSPXW(filteredStrikes, "P", expiry, logger, twsCon, debug);

                // Both legs are evaluated on the same filtered strikes.
                List<OptionQuote> back = helpers.validateStrikesAndGetGreeksSPXW(filteredStrikes, "P", expiry2, logger, twsCon, debug);

                // Front Leg filter
                shortPut = front.stream()
                        .min(
                                Comparator.comparingDouble(optionDetails -> Math.abs(optionDetails.getDelta() - (-0.5)))
                        )
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Put"));
                // validate deltas again.
                if (!(Math.abs(shortPut.getDelta()) >= 0.46)) {
                    // Picking the delta closest to -0.5 is not enough: its absolute value must
                    // also lie within 0.46..0.54. For example, a best delta of -0.44 is rejected
                    // and starts another run. The checks are written as negated comparisons, so a
                    // NaN delta also fails and is retried.
                    throw new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Put");
                }
                if (!(Math.abs(shortPut.getDelta()) <= 0.54)) {
                    throw new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Put");
                }

                logger.info("SP: " + shortPut.toStringSimple());

                // Back Leg filter. match strikes.
                double strk = shortPut.getDetails().contract().strike();
                // The long leg must have exactly the short leg's strike on the back expiry. Both
                // strikes come from the same filtered list, so exact equality is enough.
                longput = back.stream()
                        .filter(back_leg -> Double.valueOf(back_leg.getDetails().contract().strike()).equals(strk))
                        .findFirst()
                        .orElse(null);

                if (longput == null) {
                    throw new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Put");
                }
                logger.info("LP: " + longput.toStringSimple());

                // break if all is good.
                break;
            } catch (NoSuchElementException e) {
                retries++;
                // retries is an int compared with the Double max, which unboxes to 3.0, so the
                // third failure rethrows.
                if (retries == max) throw e;
                logger.info(lang_strings.getStringById("no_con_found_retry"));
                try {
                    TimeUnit.SECONDS.sleep(30);
                } catch (InterruptedException e2) {
                    throw new RuntimeException(e2);
                }
            }
        }

        // putlatestrike is the long leg on the back expiry, and putlowstrike is the short leg on
        // the front expiry.
        OptionQuote putlatestrike = longput;
        OptionQuote putlowstrike = shortPut;

        // replace the leg contracts with the fully fetched contracts
        ContractDetails longPutCD = twsCon.fetchContractDetailsSynchronously(longput.getDetails().contract()).getFirst();
        // longput and putlatestrike are the same object, so replacing the contract here also
        // updates putlatestrike. The same holds for shortPut and putlowstrike.
        longput.getDetails().contract(longPutCD.contract());

        ContractDetails shortPutCD = twsCon.fetchContractDetailsSynchronously(shortPut.getDetails().contract()).getFirst();
        shortPut.getDetails().contract(shortPutCD.contract());


        progressPanel.chain_green();
        progressPanel.transmit_orange();


        // Event wait for order fill
        // if order got filled we exit if not we put a new order with new price
        int x = 1;
        OpenOrderDetails order = null;
        long filled = 0;


        logger.info("Build and Place buy Order");

        // Places up to three orders. Each try first reloads prices, then sends a new order. Any
        // filled quantity, including a partial fill, ends the loop.
        while (x <= 3 && filled < 1) {
            logger.info("buy order try nr: " + x);
            // get current prices.

            putlatestrike = orderHelper.getOptionDetails(putlatestrike.getDetails(), twsCon);
            putlowstrike = orderHelper.getOptionDetails(putlowstrike.getDetails(), twsCon);

            logger.info("Short Put (front exp.):");
            logger.info(putlowstrike.toStringSimple());
            logger.info("Long Put (back exp.):");
            logger.info(putlatestrike.toStringSimple());

            int orderRef = orderHelper.DC34Orders(putlowstrike, putlatestrike, tradingaccount, quantity, logger, twsCon, price_offset, order_stragegy, autotransmit);

            progressPanel.transmit_green();
            progressPanel.wait_for_fill_orange();

            // wait for the order to be filled or cancelled
            order = orderHelper.waitForOrderToBeFilledOrCancel(orderRef, 2, twsCon, logger, lang_strings);
            filled = order.getFilled().longValue();

            x++;
        }

        // abort if nothing got filled
        if (order.getFilled().longValue() <= 0) {
                progressPanel.transmit_red();
                progressPanel.transmit_subtitle(lang_strings.getStringById("entry_not_filled"));
                throw new RuntimeException(lang_strings.getStringById("entry_not_filled"));
        }

        // This can be less than the configured quantity when only part of the order filled. order
        // is never null here because the loop body runs at least once.
        long quant = order.getFilled().longValue();
        double entry_price = order.getAvgFillPrice();

        progressPanel.wait_for_fill_green();
        progressPanel.attach_exit_orders_green();

        // Average position cost divided by the contract multiplier, rounded to cents. For example,
        // 1234.5 / "100" gives 12.345, which becomes 12.35. A non-numeric multiplier string makes
        // Double.valueOf throw NumberFormatException.
        double long_leg_entry = Math.round(orderHelper.getAvgPriceOfPosition(putlatestrike.getDetails().contract().conid(), logger, twsCon.getPositionsSync(logger)) / Double.valueOf(putlatestrike.getDetails().contract().multiplier()) * 100.0) / 100.0;
        double short_leg_entry = Math.round(orderHelper.getAvgPriceOfPosition(putlowstrike.getDetails().contract().conid(), logger, twsCon.getPositionsSync(logger)) / Double.valueOf(putlowstrike.getDetails().contract().multiplier()) * 100.0) / 100.0;;

        // get optionstratlink.
        String optionstrat_url = helpers.buildPutCalOptionStratURL(long_leg_entry, putlatestrike, short_leg_entry, putlowstrike);
        logger.info(optionstrat_url);

        // Update the tradelog.

        tradelog.append(helpers.nowReadable() + ": " + lang_strings.getStringById("trade_succ_opend") + "\n");
        tradelog.append(helpers.nowReadable() + ": " + lang_strings.getStringById("quantity") + ": " + quant + "\n");
        tradelog.append(helpers.nowReadable() + ": OptionStrat: " + optionstrat_url + "\n");
        tradelog.append("\n");


        if (config.getBoolean("send_telegram_notification", false)) {
            TelegramNotifier telegramHelpers = new TelegramNotifier();

            StringBuilder tradeOpenedMessage = new StringBuilder();

            tradeOpenedMessage.append(lang_strings.getStringById("entry") + " " + config.getString("nickname_human") + " Trade");

            tradeOpenedMessage.append(System.lineSeparator());

            tradeOpenedMessage.append(lang_strings.getStringById("price") + ": " + df.format(entry_price));
            tradeOpenedMessage.append(System.lineSeparator());

            tradeOpenedMessage.append(lang_strings.getStringById("quantity") + ": " + quant);
            tradeOpenedMessage.append(System.lineSeparator());

            tradeOpenedMessage.append(optionstrat_url);

            telegramHelpers.sendMessageToUserID(config.getString("telegram_chat_id"), tradeOpenedMessage.toString(), logger);
        }


        try {
            Thread.sleep(5000);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }

    }

    private void getEarnings(EWrapperImpl twsCon, Logger logger) {
            twsCon.reqWSHMetaData();
            twsCon.reqWSHEventData();

        logger.info("aaaa");


    }

    /**
     * Builds SPY calendar spread candidates for the configured type and front/back DTE,
     * hands them to the output and saves them to an Excel file, which is then opened.
     */
    public void executeCalendarCompanion(Logger logger, EWrapperImpl twsCon, PropertiesConfiguration config, CalendarSpreadSelector output) {

        OptionChainDetails chain;

        int front_leg_dte = config.getInt("front_dte");
        int back_leg_dte = config.getInt("back_dte");
        String outputSheet = "CalComp";

        boolean debug = config.getBoolean("debug", false);

        // defaults
        Helpers helpers = new Helpers();
        TradeBotModules base = new TradeBotModules();

        // reconnect if needed
        if (!twsCon.isConnected())
            twsCon = base.reconnectTWSifNotConnected(logger, twsCon, config);

        try {
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }

        // check if connected
        if (!twsCon.isConnected())
            throw new RuntimeException("Could not Connect to TWS.");

        ContractHelper ch = new ContractHelper();
        Contract contract = ch.get_SPY_etf();

        /////////////////////////////// Get underlying Price and contact details /////////////////////////////////////////////
        logger.info("Validate: " + contract.symbol());

        ContractDetails cd = twsCon.fetchContractDetailsSynchronously(contract).getFirst();

        if (cd == null) {
            logger.severe("could not find the underlying");
            throw new RuntimeException();
        }

        logger.info("Validated: " + cd.longName());

        // request the actual underlying price
        OrderHelper orderHelperData = new OrderHelper();
        OptionQuote stk = twsCon.requestSTKDataSyncFast(cd.contract());

        double underlying_price = orderHelperData.get_most_accurate_price(stk);

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US); // No thousand separators
        DecimalFormat df = new DecimalFormat("##.00", otherSymbols);
        logger.info(stk.getDetails().contract().symbol() + " Price: " + df.format(underlying_price));

        /////////////////////////////// Validate Options Chain and expiry and strikes //////////////////////////////////////////

        ArrayList<OptionChainDetails> df_chain = twsCon.reqOptChainGeneric(cd);

        // select the SMART chain of the underlying's trading class
        Predicate<OptionChainDetails> isTradingClass = optionChain -> Objects.equals(optionChain.tradingClass, cd.contract().symbol());
        Predicate<OptionChainDetails> isExchange = optionChain -> Objects.equals(optionChain.exchange, "SMART");
        chain = df_chain.stream().filter(isTradingClass).filter(isExchange).toList().getFirst();

        String expiry = helpers.getClosestDate(helpers.getDateFromDTE(front_leg_dte), chain.expirations);
        logger.info("Selected Front expiry date: " + expiry);

        String expiry2 = helpers.getClosestDate(helpers.getDateFromDTE(back_leg_dte), chain.expirations);
        logger.info("Selected Back expiry date: " + expiry2);

        // split the strikes into those below (puts) and above (calls) the underlying price
        Set<Double> strikes = chain.strikes;
        // Collecting to a set drops the sort order, so the lists below are sorted again. A strike
        // equal to the underlying price lands in neither list because both filters are strict.
        List<Double> s = strikes.stream().sorted().collect(Collectors.toSet()).stream().toList();

        final double price = underlying_price;

        Predicate<Double> callpredicated = x -> x < underlying_price;

        List<Double> filteredstrikesputs = s.stream().filter(callpredicated).sorted().collect(Collectors.toList());

        Predicate<Double> callpredicatedcalls = x -> x > price;

        List<Double> filteredstrikescalls = s.stream().filter(callpredicatedcalls).sorted().collect(Collectors.toList());


        logger.info("removing open positions and orders from the strikes.");
        if (config.getString("type").equals("P")) {
            helpers.removeOpenPositionAndOrderStrike(logger, twsCon, filteredstrikesputs, expiry, cd.contract().symbol(), "P");
            helpers.removeOpenPositionAndOrderStrike(logger, twsCon, filteredstrikesputs, expiry2, cd.contract().symbol(), "P");
        }
        if (config.getString("type").equals("C")) {
            helpers.removeOpenPositionAndOrderStrike(logger, twsCon, filteredstrikescalls, expiry, cd.contract().symbol(), "C");
            helpers.removeOpenPositionAndOrderStrike(logger, twsCon, filteredstrikescalls, expiry2, cd.contract().symbol(), "C");
        }
        logger.info("removing open positions and orders from the strikes done");


        // If type is neither P nor C, lists stays empty. Guava's cartesianProduct of no sets
        // yields one empty list, and getFirst on it throws NoSuchElementException.
        List<Set<OptionQuote>> lists = new ArrayList<>();

        List<OptionQuote> shortLeg_expiry_1 = List.of();
        List<OptionQuote> shortLeg_expiry_2 = List.of();

        if (config.getString("type").equals("P")) {
            // backleg_expiry_1 holds the back expiry (expiry2) and backleg_expiry_2 the front
            // expiry (expiry). Only the front options get the delta filter.
            List<OptionQuote> backleg_expiry_1 = helpers.validateStrikesAndGetGreeksGenericSlowAndOutsideRTH(cd, filteredstrikesputs, "P", expiry2, logger, twsCon, debug);
            List<OptionQuote> backleg_expiry_2 = helpers.validateStrikesAndGetGreeksGenericSlowAndOutsideRTH(cd, filteredstrikesputs, "P", expiry, logger, twsCon, debug);

            // short leg candidates on the front expiry: delta between -0.3 and -0.1
            Predicate<OptionQuote> delta_check = optionDetails -> {
                // Bounds are inclusive: front candidates need -0.3 <= delta <= -0.1.
                if (optionDetails.getDelta() <= -0.1) return true;
                return false;
            };

            Predicate<OptionQuote> delta_check2 = optionDetails -> {
                if (optionDetails.getDelta() >= -0.3) return true;
                return false;
            };

            List<OptionQuote> puts = backleg_expiry_2.stream().filter(delta_check.and(delta_check2)).toList();

            logger.info("Front_Short_Put");

            // The order of the sets matters: front short candidates come first and back-expiry
            // options second. So in every product pair getFirst is the front leg and getLast is
            // the back leg.
            lists.add(new HashSet<>(puts));
            lists.add(new HashSet<>(backleg_expiry_1));
        }

        if (config.getString("type").equals("C")) {
            List<OptionQuote> backleg_expiry_1 = helpers.validateStrikesAndGetGreeksGenericSlowAndOutsideRTH(cd, filteredstrikescalls, "C", expiry2, logger, twsCon, debug);
            List<OptionQuote> backleg_expiry_2 = helpers.validateStrikesAndGetGreeksGenericSlowAndOutsideRTH(cd, filteredstrikescalls, "C", expiry, logger, twsCon, debug);

            // short leg candidates on the front expiry: delta between 0.1 and 0.3
            Predicate<OptionQuote> delta_check = optionDetails -> {
                // Bounds are inclusive: front candidates need 0.1 <= delta <= 0.3.
                if (optionDetails.getDelta() >= 0.1) return true;
                return false;
            };

            Predicate<OptionQuote> delta_check2 = optionDetails -> {
                if (optionDetails.getDelta() <= 0.3) return true;
                return false;
            };

            List<OptionQuote> puts = backleg_expiry_2.stream().filter(delta_check.and(delta_check2)).toList();

            logger.info("Front_Short_Call");
            logger.info(puts.toString());

            lists.add(new HashSet<>(puts));
            lists.add(new HashSet<>(backleg_expiry_1));
        }


        //// create combinations

        var test = Sets.cartesianProduct(lists);

        // keep only pairs with the same strike on both legs
        var aa = new ArrayList<>(test).stream().filter((x) -> {
            // Exact double comparison is enough because both legs take their strikes from the same
            // chain list. The product has front × back pairs before this filter.
            if (x.getFirst().getDetails().contract().strike() == x.getLast().getDetails().contract().strike())
                return true;
            return false;
        }).toList();

        logger.info(aa.toString());

        // transform into one big list of pairs
        logger.info("combinations: " + aa.size());
        List<CalendarSpreadCombo> combinations = new ArrayList<>();

        int index = 0;
        for (List<OptionQuote> pair : aa) {
            index++;
            CalendarSpreadCombo spreadCombo = new CalendarSpreadCombo();
            spreadCombo.setIndex(index);
            double midprice = 0.0;
            logger.fine("");
            logger.fine("index: " + index);
            double midf;
            for (OptionQuote od2 : pair) {
                // calc mid price.
                midf = (od2.getAskprice() + od2.getBidprice()) / 2;
                logger.fine(od2.toStringSimple());

                // The leg is assigned by comparing the expiry string, not by its position in the
                // pair.
                if (od2.getDetails().contract().lastTradeDateOrContractMonth().equals(expiry)) {
                    // front
                    spreadCombo.setShort_leg(od2);
                    spreadCombo.setUnderlying(od2.getDetails().contract().symbol());
                    spreadCombo.setRight(od2.getDetails().contract().getRight());
                    spreadCombo.setStrike(od2.getDetails().contract().strike());
                    // Delta and IV are stored as percentages. For example, a delta of -0.2 is
                    // stored as -20.
                    spreadCombo.setShort_strike_delta(od2.getDelta() * 100);
                    spreadCombo.setIv_front(od2.getImpliedVol() * 100);
                    spreadCombo.setExpiration_front(od2.getDetails().contract().lastTradeDateOrContractMonth());

                    midprice = midprice - midf;

                }
                if (od2.getDetails().contract().lastTradeDateOrContractMonth().equals(expiry2)) {
                    spreadCombo.setLong_leg(od2);
                    spreadCombo.setIv_back(od2.getImpliedVol() * 100);
                    // back
                    spreadCombo.setExpiration_back(od2.getDetails().contract().lastTradeDateOrContractMonth());


                    midprice = midprice + midf;
                }
            }

            String optionstratlink = helpers.buildCalOptionStratURLNoPrice(spreadCombo.getLong_leg(), spreadCombo.getShort_leg());
            spreadCombo.setOptionStratURL(optionstratlink);

            spreadCombo.setMidprice(midprice);
            // For example, back DTE 30 minus front DTE 9 gives 21.
            spreadCombo.setDays_difference(helpers.getDTEfromString(spreadCombo.getExpiration_back()) - helpers.getDTEfromString(spreadCombo.getExpiration_front()));
            // Front IV over back IV. For example, 18 / 15 gives 1.2. A back IV of 0 yields
            // Infinity or NaN instead of an exception.
            spreadCombo.setIv_ratio(spreadCombo.getIv_front() / spreadCombo.getIv_back());
            combinations.add(spreadCombo);
        }

        // Sorts ascending, then reverses, so the highest strike comes first. reversed() returns a
        // reversed view of the list.
        combinations.sort(Comparator.comparing(CalendarSpreadCombo::getStrike));
        combinations = combinations.reversed();
        logger.info(combinations.toString());

        output.prepare();
        output.setCombos(combinations);

        ExcelHelper excelHelper = new ExcelHelper();
        String path = excelHelper.save_to_Excel_cal(combinations, outputSheet);

        ///////// open the saved excel file
        Desktop desktop = Desktop.getDesktop();
        try {
            desktop.open(new File(path));
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Runs one entry of the JB bot: checks the TWS connection and the underlying, selects a short
     * put near 16 delta with a long put 30 points lower, places the combo limit order, waits for a
     * fill and attaches exits. Every failure path ends in a RuntimeException, with the panel
     * showing how far it got.
     */
    public void executeJBTrade(Logger logger,
                               EWrapperImpl client,
                               PropertiesConfiguration config,
                               TrafficLightPanel tlp,
                               JTextArea tradeBox){
        // constants
        String EXCHANGE = "CBOE";
        String ROOT = "SPX";
        String TRADINGCLASS = "SPXW";
        String TICKSIZE = "5cent";
        String BOTNAME = "JB";

        // reset the bot
        tlp.all_gray();
        tlp.wait_green();

        Contract underlyingUT = new ContractHelper().get_SPX_index();

        // read config
        String ACCOUNT_ID = config.getString("account_id");
        boolean DEBUG = config.getBoolean("debug", false);
        int NUM_CONTRACTS = config.getInt("contracts_multiplier");
        double BUY_PRICE_OFFSET = config.getDouble("buy_price_offset");

        // US symbols keep the decimal point as "." on any system locale, e.g. 5850.5 prints as
        // "5850.50".
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00",otherSymbols);

        Helpers help = new Helpers();
        OrderHelper oh = new OrderHelper();

        //check if connection to tws is open
        if(!client.isConnected()){
            client = reconnectTWSifNotConnected(logger,client,config);
        }

        if(!client.isConnected()){
            throw new RuntimeException(this.lang_strings.getStringById("no_connection_to_tws"));
        }

        setMarketDataPrintTimeAndCheckMultipleAccounts(logger,client,config);

        tlp.tws_con_green();

        //validate UL
        tlp.ul_pricet_orange();
        logger.info("Validate: " + underlyingUT.symbol());

        //fetch all contract details to the provided contract
        List<ContractDetails> ul_det = client.fetchContractDetailsSynchronously(underlyingUT);
        ContractDetails underlying = ul_det.getFirst();

        if (underlying == null) {
            throw new RuntimeException(this.lang_strings.getStringById("ul_not_found"));
        }
        logger.info("Validated: " + underlying.longName());
        //End validate UL

        //Check Trading hour - return bot with exception
        if (help.isAfterTimeEastern(16, 0, logger)) {
            throw new RuntimeException(this.lang_strings.getStringById("ul_not_trading"));
        }

        /////////////////////////
        //  get underlying price and print it
        /////////////////////////
        double underlyingPrice = getAndPrintUnderlyingPrice(logger,
                                                            client,
                                                            underlyingUT,
                                                            underlying);
        tlp.ul_price_subtitle(underlyingUT.symbol()+": "+df.format(underlyingPrice));
        tlp.ul_price_green();
        /////////////////////////

        /////////////////////////
        //   checkEntryConditions
        /////////////////////////
        if (config.getBoolean("check_entry_condition")){
            tlp.indicator_orange();
        }else{
            tlp.indicator_deactivated();
            tlp.indicator_subtitle(this.lang_strings.getStringById("indicator_ignored"));
        }
        // Called whether or not check_entry_condition is set; the flag only decides how the
        // indicator light is shown.
        checkMarketCondition(logger,client,config,underlying);

        tlp.indicator_green();
        /////////////////////////

        /////////////////////////
        //  select chain and strikes
        /////////////////////////

        client.setMarketdatatype(1);

        try { Thread.sleep( 500 ); } catch (InterruptedException e) { throw new RuntimeException(e); }

        tlp.chain_orange();
        ArrayList<OptionChainDetails> chains = client.reqOptChainGeneric(underlying);
        Predicate<OptionChainDetails> byTradingClass = i -> Objects.equals(i.tradingClass, TRADINGCLASS);
        Predicate<OptionChainDetails> byExchange = i -> Objects.equals(i.exchange, EXCHANGE);
        // getFirst throws if no SPXW chain on CBOE is returned.
        OptionChainDetails chain = chains.stream().filter(byTradingClass).filter(byExchange).toList().getFirst();

        String expStrSPXW = help.getDTEString(7);
        logger.fine("filter for expiry date: "+expStrSPXW);

        // Without this expiry in the chain the run stops with the chain light red.
        if(chain.expirations.contains(expStrSPXW)){
            logger.info(this.lang_strings.getStringById("con_found"));
            List<Double> puts;
            Set<Double> str = chain.strikes;
            double finalUnderlyingPrice = underlyingPrice;

            // Keeps strikes strictly below spot and strictly above spot minus 300, in ascending
            // order. With spot 5850 this is every listed strike between 5550 and 5850, exclusive.
            puts = str.stream().filter(strike -> {
                        if (strike < underlyingPrice) {
                            return true;
                        } else {
                            return false;
                        }
                    })
                    .filter(strike -> {
                        if (strike > (finalUnderlyingPrice - 300)) {
                            return true;
                        } else {
                            return false;
                        }
                    })
                    .sorted()
                    .collect(Collectors.toList());

            logger.fine("put strikes: "+puts.toString());
            //remove open positions and orders from puts
            logger.info("removing open positions and orders from the strikes.");
            help.removeOpenPositionAndOrderStrike(logger,client,puts,expStrSPXW,ROOT,"P");
            logger.info("removing open positions and orders from the strikes done");
            logger.fine("puts after filter"+puts.toString());

            tlp.chain_subtitle(this.lang_strings.getStringById("open_trades_removed"));
            /////////////////////////
            // select strike
            /////////////////////////

            // try the strike selection up to 3 times
            int retry = 0;

            logger.info("Search for Contracts matching the specified criteria.");
            while(true) {
                OptionQuote shortP;
                OptionQuote longP;
                try {
                    logger.info("");
                    logger.info("Run Nr.: " + (retry + 1));
                    List<OptionQuote> details = help.validateStrikesAndGetGreeksSPXW(puts, "P", expStrSPXW, logger, client, DEBUG);

                    // Picks the put whose delta is closest to -0.16; put deltas are negative, so a
                    // strike at -0.15 beats one at -0.18.
                    shortP = details.stream().min(Comparator.comparingDouble(x -> Math.abs(x.getDelta() - -0.16)))
                            .orElseThrow(() -> new NoSuchElementException(this.lang_strings.getStringById("no_con_found_with_criteria") + " Short Put"));
                    // The closest strike must also lie within 0.14 to 0.18 in absolute delta. A
                    // best match of -0.19 is rejected with the same exception as an empty list, so
                    // it counts as a failed run and goes to the retry path.
                    if(!(Math.abs(shortP.getDelta())>=0.14) || !(Math.abs(shortP.getDelta())<=0.18)){
                        throw new NoSuchElementException(this.lang_strings.getStringById("no_con_found_with_criteria")+" Short Put");
                    }

                    logger.info("SP: "+shortP.toStringSimple());

                    // The long leg sits 30 points below the short strike, e.g. short 5800 gives
                    // long 5770. That strike must be in the validated details by exact double
                    // equality, or this run fails and is retried.
                    double longStrikePRICE = shortP.getDetails().contract().strike() - 30;

                    longP = details.stream()
                            .filter(x -> Double.valueOf(x.getDetails().contract().strike()).equals(longStrikePRICE))
                            .findFirst()
                            .orElseThrow(() -> new NoSuchElementException(this.lang_strings.getStringById("no_con_found_with_criteria") + " Long Put"));

                    logger.info("LP: "+longP.toStringSimple());
                } catch (NoSuchElementException e) {
                    retry++;
                    // The third failed run rethrows. Each earlier failure waits 30 seconds and
                    // validates the same puts list again, so selection takes at most three runs
                    // and about 60 seconds of waiting.
                    if (retry == 3) {
                        throw e;
                    }else{
                        logger.info(this.lang_strings.getStringById("no_con_found_retry"));
                        try { java.util.concurrent.TimeUnit.SECONDS.sleep(30); } catch (InterruptedException er) { throw new RuntimeException(er); }
                    }
                    continue;
                }

                //got details of both legs
                ContractDetails longDetailsfetchedContractL = client.fetchContractDetailsSynchronously(longP.getDetails().contract()).getFirst();
                longP.getDetails().contract(longDetailsfetchedContractL.contract());

                ContractDetails shortDetailsfetchedContractL = client.fetchContractDetailsSynchronously(shortP.getDetails().contract()).getFirst();
                shortP.getDetails().contract(shortDetailsfetchedContractL.contract());

                // get option details
                OptionQuote leg1;
                OptionQuote leg2;
                leg2 = oh.getOptionDetails(longP.getDetails(), client);
                leg1 = oh.getOptionDetails(shortP.getDetails(), client);

                logger.info("Short Put:");
                logger.info(leg1.toStringSimple());
                logger.info("Long Put:");
                logger.info(leg2.toStringSimple());
                tlp.chain_green();

                //build and place order
                tlp.transmit_orange();
                logger.info("Build and Place buy Order");
                int entryOrderID;
                // The order-id argument is 0 here, while the update path below passes the existing
                // entryOrderID. leg1 (short) goes before leg2 (long).
                entryOrderID = oh.EntryCSwithLimitOrderGeneric(
                        leg1,
                        leg2,
                        ROOT,
                        NUM_CONTRACTS,
                        logger,
                        client,
                        ACCOUNT_ID,
                        BUY_PRICE_OFFSET,
                        0,
                        BOTNAME,
                        true,
                        TICKSIZE);

                tlp.transmit_green();
                //wait for fill
                tlp.wait_for_fill_orange();

                OpenOrderDetails entryOrderStatus = null;
                int waitingtime = 0;
                while (waitingtime < 800) {
                    waitingtime++; // one second per loop, so we wait at most about 800 seconds
                    //wait one second
                    try { Thread.sleep(1000); } catch (InterruptedException e) { throw new RuntimeException(e); }
                    // fetch order status
                    entryOrderStatus = oh.getOrderByOrderId(logger,entryOrderID,client.getOpenOrderdetails());

                    // The order may not yet appear among the open orders. That second is skipped
                    // along with every status and closing-time check after it.
                    if (entryOrderStatus == null) {
                        continue;
                    }
                    // Logs on the first pass and then every fifth second.
                    if (waitingtime % 5 == 0 || waitingtime == 1) {
                        logger.info("Order status: " + entryOrderStatus.getStatus() + ", filled: " + entryOrderStatus.getFilled() + ", remaining: " + entryOrderStatus.getRemaining());
                    }
                    // Every 200 seconds both legs are repriced and the order is replaced for the
                    // unfilled quantity. This happens at 200, 400, 600 and also at 800, the last
                    // pass before the loop ends.
                    if (waitingtime % 200 == 0) { //update order every 200 sec - change price
                        logger.info("Update order with current price");
                        // get option details
                        leg2 = oh.getOptionDetails(leg2.getDetails(), client);
                        leg1 = oh.getOptionDetails(leg1.getDetails(), client);
                        // Fetched again so the replacement covers only the remainder, e.g. 10
                        // ordered and 4 filled gives 6.
                        entryOrderStatus = oh.getOrderByOrderId(logger,entryOrderID,client.getOpenOrderdetails());
                        // and replace
                        entryOrderID = oh.EntryCSwithLimitOrderGeneric(
                                leg1,
                                leg2,
                                ROOT,
                                (int) entryOrderStatus.getRemaining().longValue(),
                                logger,
                                client,
                                ACCOUNT_ID,
                                BUY_PRICE_OFFSET,
                                entryOrderID,
                                BOTNAME,
                                true,
                                TICKSIZE);
                    }
                    if (entryOrderStatus.getStatus().equals("Filled")) {
                        break;
                    }
                    if (entryOrderStatus.getStatus().equals("Inactive") || entryOrderStatus.getStatus().equals("Cancelled")) {
                        logger.warning("order canceled by the system");
                        break;
                    }
                    if (help.isAfterTimeEastern(16, 0, logger)) {
                        logger.warning("Stock Exchange Closed.");
                        break;
                    }
                }
                //cancel order if not filled
                if (!entryOrderStatus.getStatus().equals("Filled")) {
                    logger.info("request cancel order");
                    //send cancel request to TWS
                    client.cancelOrderbyId(entryOrderID);
                    // and sleep for a few seconds
                    try { Thread.sleep(2000); } catch (InterruptedException e) { throw new RuntimeException(e); }
                }

                //wait and print the order status
                try { Thread.sleep(1000); } catch (InterruptedException e) { throw new RuntimeException(e); }
                // Reports the last status seen inside the loop; it is not fetched again after the
                // cancel request.
                OpenOrderDetails order = entryOrderStatus;
                logger.info("price: " + order.getAvgFillPrice() + ", qty: " + order.getFilled());

                logger.fine("order status: " + order.getStatus());
                if (order.getFilled().longValue() == 0) {
                    logger.info("order not filled");
                }
                if (order.getFilled().longValue() > 0 && order.getRemaining().longValue() > 0){
                    logger.info("order partial filled");
                }
                if (entryOrderStatus.getStatus().equals("Filled")) {
                    logger.info("order completely filled");
                }

                // Any nonzero fill counts as an entry, and the filled count becomes the quantity
                // for the exit orders.
                int num_positions = (int) order.getFilled().longValue();
                double fill_price = order.getAvgFillPrice();
                // Do we have any position which has been filled?
                if (num_positions > 0) {
                    //Created filled traffic light
                    tlp.wait_for_fill_green();
                    tlp.transmit_subtitle( this.lang_strings.getStringById("quantity")+": "+num_positions+" "+ this.lang_strings.getStringById("filled"));
                    //create exit orders
                    tlp.attach_exit_orders_orange();
                    // average fill price of the short leg
                    double fill_boughtPrice = Math.round(oh.getAvgPriceOfPosition(leg1.getDetails().contract().conid(), logger,client.getPositionsSync(logger)) / Double.valueOf(leg1.getDetails().contract().multiplier()) * 100.0) / 100.0;
                    logger.info("fill price of the short leg: " + fill_boughtPrice);
                    logger.info("fill price of the combo: " + fill_price);
                    oh.ExitJamesBondTrade(leg1,
                            leg2,
                            num_positions,
                            fill_boughtPrice,
                            logger,
                            client,
                            ACCOUNT_ID,
                            config,
                            underlyingUT,
                            ROOT,
                            TRADINGCLASS,
                            BOTNAME,
                            TICKSIZE);
                    tlp.attach_exit_orders_green();
                    // create msg for telegram and trade box
                    //Build Position URL for OptionStrat.com

                    double FillPriceLong = Math.round( oh.getAvgPriceOfPosition(leg2.getDetails().contract().conid(), logger, client.getPositionsSync(logger)) / Double.valueOf(leg2.getDetails().contract().multiplier()) * 100.0) / 100.0;
                    double FillPriceShort = Math.round( oh.getAvgPriceOfPosition(leg1.getDetails().contract().conid(), logger, client.getPositionsSync(logger)) / Double.valueOf(leg1.getDetails().contract().multiplier()) * 100.0) / 100.0;

                    String optionStrat = help.buildBPSOptionStratURL(FillPriceLong,leg2,FillPriceShort,leg1);
                    logger.info(optionStrat);

                    tradeBox.append(help.nowReadable()+": "+this.lang_strings.getStringById("trade_succ_opend")+"\n");
                    tradeBox.append(help.nowReadable()+": "+this.lang_strings.getStringById("quantity")+": "+num_positions+"\n");
                    tradeBox.append(help.nowReadable()+": "+"OptionStrat: "+optionStrat+"\n");
                    tradeBox.append("\n");

                    if(config.getBoolean("send_telegram_notification", false )){
                        TelegramNotifier th = new TelegramNotifier();
                        StringBuilder telegramMsg = new StringBuilder();
                        telegramMsg.append(this.lang_strings.getStringById("entry")+" "+config.getString("nickname")+" Trade");
                        telegramMsg.append(System.lineSeparator());
                        telegramMsg.append(this.lang_strings.getStringById("price")+": "+df.format(fill_price));
                        telegramMsg.append(System.lineSeparator());
                        telegramMsg.append(this.lang_strings.getStringById("quantity")+": "+num_positions);
                        telegramMsg.append(System.lineSeparator());
                        telegramMsg.append(optionStrat);
                        th.sendMessageToUserID(config.getString("telegram_chat_id"),telegramMsg.toString(),logger);
                    }
                    try { Thread.sleep(5000); } catch (InterruptedException e) { throw new RuntimeException(e); }
                    // Leaving the retry loop here after a fill is the only way this method returns
                    // normally.
                    break;
                } else {
                    // Nothing filled: the panel turns red and the run ends with an exception.
                    tlp.transmit_red();
                    tlp.transmit_subtitle(this.lang_strings.getStringById("entry_not_filled"));
                    throw new RuntimeException(this.lang_strings.getStringById("entry_not_filled"));
                }
            }
            /////////////////////////
        } else {
            tlp.chain_red();
            tlp.chain_subtitle(this.lang_strings.getStringById("no_con_found")+" "+expStrSPXW);
            throw new RuntimeException(this.lang_strings.getStringById("no_con_found")+" "+expStrSPXW);
        }
    }

/**
 * Holds the localized message lookup used for every status text and exception message.
 * lang_strings must be assigned before executeMBTrade runs, or the first message lookup fails with
 * a NullPointerException.
 */
    /**
     * Opens one SPY put credit spread seven days out. The short put is the strike whose delta is
     * nearest -0.16 and must fall within 0.14 to 0.18 in absolute value. The long put is the
     * strike whose delta is nearest -0.02. The method waits up to 800 seconds for a fill, then
     * attaches exit orders for whatever quantity filled. Every failed step throws a
     * RuntimeException or a NoSuchElementException and leaves the panel in its current colour.
     */
    public void executeMBTrade(Logger logger, EWrapperImpl wrapper_TWS_EW, PropertiesConfiguration config,
                               TrafficLightPanel trafficLightPanel, JTextArea statusInfoTextAreaMB) {
        // current states
        trafficLightPanel.all_gray();

        trafficLightPanel.wait_green();

        Contract underlying = new ContractHelper().get_SPY_etf();
        String UL_symbol = "SPY";
        String ul_exchange = "SMART";
        String ul_trading_class = "SPY";

        // This reference is passed to both the entry order and the exit orders.
        String order_reference = "MB";

        String account = config.getString("account_id");

        boolean debug = config.getBoolean("debug", false);
        int numberRetries = 0;
        int contracts_multiplier = config.getInt("contracts_multiplier");

        double buy_price_offset = config.getDouble("buy_price_offset");

        DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", dfs);

        String scale = "1cent";

        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();


        ContractDetails underlying_details;
        // only trade if connected to TWS
        if (!wrapper_TWS_EW.isConnected()) {
            wrapper_TWS_EW = reconnectTWSifNotConnected(logger, wrapper_TWS_EW, config);
        }
        //if reconnect with tws failed. there wont be any order placed.
        if (!wrapper_TWS_EW.isConnected()) {
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }

        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, wrapper_TWS_EW, config);

        trafficLightPanel.tws_con_green();
        trafficLightPanel.ul_pricet_orange();
        logger.info("Validate: " + underlying.symbol());
        // getFirst throws on an empty result, so the null test only catches a null first element.
        if ((underlying_details = wrapper_TWS_EW.fetchContractDetailsSynchronously(underlying).getFirst()) == null) {
            throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
        }
        logger.info("Validated: " + underlying_details.longName());
        // get market data spy price only with specified marketdatatype

        if (helpers.isAfterTimeEastern(16, 00, logger)) {
            throw new RuntimeException(lang_strings.getStringById("ul_not_trading"));
        }
        double ul_price = getAndPrintUnderlyingPrice(logger, wrapper_TWS_EW, underlying, underlying_details);
        trafficLightPanel.ul_price_subtitle(underlying.symbol() + ": " + df.format(ul_price));
        trafficLightPanel.ul_price_green();

        // check for trade conditions
        if (config.getBoolean("check_entry_condition")) {
            trafficLightPanel.indicator_orange();
        } else {
            trafficLightPanel.indicator_deactivated();
            trafficLightPanel.indicator_subtitle(lang_strings.getStringById("indicator_ignored"));
        }
        // This check runs whether or not check_entry_condition is set; the flag only changes how
        // the indicator light is shown.
        checkMarketCondition(logger, wrapper_TWS_EW, config, underlying_details);
        trafficLightPanel.indicator_green();

        // request live market data
        wrapper_TWS_EW.setMarketdatatype(1);

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // search option chain
        trafficLightPanel.chain_orange();
        ArrayList<OptionChainDetails> Chains = wrapper_TWS_EW.reqOptChainGeneric(underlying_details);

        Predicate<OptionChainDetails> isInstrument = item -> Objects.equals(item.tradingClass, ul_trading_class);
        Predicate<OptionChainDetails> isExchange = item -> Objects.equals(item.exchange, ul_exchange);
        // toList().getFirst() throws NoSuchElementException when no chain row matches both the
        // trading class and the exchange. This happens outside the retry loop, so it ends the run
        // at once.
        OptionChainDetails Option_Chain = Chains.stream().filter(isInstrument).filter(isExchange).toList().getFirst();
        String expiry = helpers.getDTEString(7);

        logger.fine("filter for expiry date: " + expiry);
        if (!Option_Chain.expirations.contains(expiry)) {
            trafficLightPanel.chain_red();
            trafficLightPanel.chain_subtitle(lang_strings.getStringById("no_con_found") + ' ' + expiry);
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + ' ' + expiry);
        }
        logger.info(lang_strings.getStringById("con_found"));


        Set<Double> strikes = Option_Chain.strikes;
        double underlying_price_ = ul_price;
        Predicate<Double> filter_puts = item -> {
            if (item < ul_price) return true;
            else return false;
        };
        // Together with filter_puts, this keeps strikes strictly between price - 80 and price. For
        // example, at 500.00 it keeps strikes from 420.5 up to 499 and drops 500 and 420.
        Predicate<Double> filter_puts_anomalie = item -> {
            if (item > underlying_price_ - 80) return true;
            else return false;
        };

        // sorted values
        List<Double> puts = strikes.stream().filter(filter_puts.and(filter_puts_anomalie)).sorted().collect(Collectors.toList());
        logger.fine("put strikes: " + puts.toString());
        logger.info("removing open positions and orders from the strikes.");
        helpers.removeOpenPositionAndOrderStrike(logger, wrapper_TWS_EW, puts, expiry,UL_symbol, "P");
        logger.info("removing open positions and orders from the strikes done");

        logger.fine("puts after filter" + puts.toString());
        trafficLightPanel.chain_subtitle(lang_strings.getStringById("open_trades_removed"));

        // Search for Put Strike
        OptionQuote shortPut;
        OptionQuote longPut;
        logger.info("Search for Contracts matching the specified criteria.");

        // The loop only repeats through the continue in the catch block. Once both strikes are
        // found, every path below ends in a return or a throw.
        while (true) {

            try {
                logger.info("");
                logger.info("Run Nr.: " + (numberRetries + 1));

                //SP search
                List<OptionQuote> puts_data = helpers.validateStrikesAndGetGreeksGeneric(underlying_details, puts, "P", expiry, logger, wrapper_TWS_EW, debug);

                // get strike with delta closest to -0.16
                shortPut = puts_data.stream().min(Comparator.comparingDouble(x -> Math.abs(x.getDelta() - -0.16)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " " + "Short Put"));

                //check if it is outside the delta range

                if (!(Math.abs(shortPut.getDelta()) >= 0.14) || !(Math.abs(shortPut.getDelta()) <= 0.18)) {
                    // An absolute delta outside 0.14 to 0.18 counts as "not found" and uses the
                    // same retry path. For example, a nearest delta of -0.13 is rejected.
                    throw new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " " + "Short Put");
                }         else {
                    logger.info("SP: " + shortPut.toStringSimple());
                }

                // LP search
                longPut = puts_data.stream().min(Comparator.comparingDouble(x -> Math.abs(x.getDelta() - -0.02))).orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + "Long Put"));
                logger.info("LP: " + longPut.toStringSimple());

            } catch (NoSuchElementException e) {
                // There are three attempts in total with 30 seconds between them. On the third
                // failure the exception is thrown unchanged.
                if (++numberRetries == 3) {
                    throw e;
                } else {
                    logger.info(lang_strings.getStringById("no_con_found_retry"));
                    try {
                        TimeUnit.SECONDS.sleep(30);
                    } catch (InterruptedException b) {
                        throw new RuntimeException(b);
                    }
                    continue;
                }
            }

            // make sure we have the latest contract for the order
            longPut.getDetails().contract(wrapper_TWS_EW.fetchContractDetailsSynchronously(longPut.getDetails().contract()).getFirst().contract());
            shortPut.getDetails().contract(wrapper_TWS_EW.fetchContractDetailsSynchronously(shortPut.getDetails().contract()).getFirst().contract());

            // this pair also makes sure that we have the latest market data
            OptionQuote longPutDetails = orderHelper.getOptionDetails(longPut.getDetails(), wrapper_TWS_EW);
            OptionQuote shortPutDetails = orderHelper.getOptionDetails(shortPut.getDetails(), wrapper_TWS_EW);

            // LP and SP values
            logger.info("Short Put:");
            logger.info(shortPutDetails.toStringSimple());
            logger.info("Long Put:");
            logger.info(longPutDetails.toStringSimple());

            trafficLightPanel.chain_green();

            // build and place the order
            trafficLightPanel.transmit_orange();
            logger.info("Build and Place buy Order");
            // The 0 passed here is where the re-pricing call below passes the live orderId.
            int orderId = orderHelper.EntryCSwithLimitOrderGeneric(shortPutDetails, longPutDetails,UL_symbol,contracts_multiplier, logger, wrapper_TWS_EW, account, buy_price_offset, 0, order_reference, true, scale);

            trafficLightPanel.transmit_green();
            trafficLightPanel.wait_for_fill_orange();

            OpenOrderDetails order = null;

            // The loop polls once per second, so the longest wait is 800 seconds. While the order
            // is not yet listed, the rest of the body, including the exit checks, is skipped.
            for (int secondsPassed = 1; secondsPassed <= 800; secondsPassed++) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                order = orderHelper.getOrderByOrderId(logger, orderId, wrapper_TWS_EW.getOpenOrderdetails());
                if (order == null) {
                    continue;
                }
                // Logs at second 1 and then every 5 seconds.
                if (secondsPassed % 5 == 0 || secondsPassed == 1) {
                    logger.info("Order status: " + order.getStatus() + ", filled: " + order.getFilled() + ", remaining: " + order.getRemaining());
                }
                // At seconds 200, 400, 600 and 800, both legs are re-quoted and the order is
                // resubmitted for its remaining quantity only. orderId takes the returned id so
                // that later lookups and the cancel use it.
                if (secondsPassed % 200 == 0) {
                    logger.info("Update order with current price");
                    longPutDetails = orderHelper.getOptionDetails(longPutDetails.getDetails(), wrapper_TWS_EW);//get new price for LP
                    shortPutDetails = orderHelper.getOptionDetails(shortPutDetails.getDetails(), wrapper_TWS_EW);//get new price for SP
                    orderId = orderHelper.EntryCSwithLimitOrderGeneric(shortPutDetails,longPutDetails, UL_symbol, (int) (order = orderHelper.getOrderByOrderId(logger, orderId, wrapper_TWS_EW.getOpenOrderdetails())).getRemaining().longValue(), logger, wrapper_TWS_EW, account, buy_price_offset, orderId, order_reference, true, scale);                    }
                // The wait ends on a full fill, on a system cancel or inactivation, or once it is
                // past 16:00 Eastern.
                if (order.getStatus().equals("Filled")) {
                    break;
                } else if (order.getStatus().equals("Inactive") || order.getStatus().equals("Cancelled")) {
                    logger.warning("order canceled by the system");
                    break;
                } else if (helpers.isAfterTimeEastern(16, 00, logger)) {
                    logger.warning("Stock Exchange Closed.");
                    break;
                }
            }
            // Any outcome other than a full fill is cancelled. The 2 second pause gives the cancel
            // time to be processed before the results are read.
            if (!order.getStatus().equals("Filled")) {
                logger.info("request cancel order");
                wrapper_TWS_EW.cancelOrderbyId(orderId);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            // wait a second to be sure to get the updated order values
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            logger.info("price: " + order.getAvgFillPrice() + ", qty: " + order.getFilled());
            logger.fine("order status: " + order.getStatus());
            if (order.getFilled().longValue() == 0) logger.info("order not filled");
            if (order.getFilled().longValue() > 0 && order.getRemaining().longValue() > 0) logger.info("order partial filled");
            if (order.getStatus().equals("Filled")) {
                logger.info("order completely filled");
            }

            // if anything was filled, attach exit orders
            int quantity = (int) order.getFilled().longValue();
            double fill_price = order.getAvgFillPrice();
            if (quantity > 0) {
                trafficLightPanel.wait_for_fill_green();
                trafficLightPanel.transmit_subtitle(lang_strings.getStringById("quantity") + ": " + quantity + ' ' + lang_strings.getStringById("filled"));
                trafficLightPanel.attach_exit_orders_orange();
                // fill price per contract of the short leg, rounded to cents
                double fill_price_short = orderHelper.getAvgPriceOfPosition(shortPutDetails.getDetails().contract().conid(), logger, wrapper_TWS_EW.getPositionsSync(logger));
                double fill_price_per_contract_short = fill_price_short / Double.valueOf(shortPutDetails.getDetails().contract().multiplier());
                // The position's average cost is divided by the contract multiplier and rounded to
                // cents. For example, 152.37 / 100 = 1.5237, which becomes 1.52.
                fill_price_short = (double) Math.round(fill_price_per_contract_short * 100) / 100;
                logger.info("fill price of the short leg: " + fill_price_short);
                logger.info("fill price of the combo: " + fill_price);

                // Exit orders are built from the short leg's per-contract fill price and the
                // filled quantity, not from the combo fill price.
                orderHelper.ExitJamesBondTrade(shortPutDetails, longPutDetails,quantity, fill_price_short, logger, wrapper_TWS_EW, account, config, underlying, UL_symbol, ul_trading_class, order_reference, scale);

                trafficLightPanel.attach_exit_orders_green();
                double longPutPrice =  orderHelper.getAvgPriceOfPosition(longPutDetails.getDetails().contract().conid(), logger, wrapper_TWS_EW.getPositionsSync(logger));
                // Same per-contract cent rounding as for the short leg, applied to the long put
                // position.
                longPutPrice = (double) Math.round(longPutPrice / Double.valueOf(longPutDetails.getDetails().contract().multiplier()) * 100)/ 100;

                double shortputPrice =  orderHelper.getAvgPriceOfPosition(shortPutDetails.getDetails().contract().conid(), logger, wrapper_TWS_EW.getPositionsSync(logger));
                shortputPrice = (double) Math.round(shortputPrice / Double.valueOf(shortPutDetails.getDetails().contract().multiplier()) * 100)/ 100;
                String optionstratURL = helpers.buildBPSOptionStratURL(longPutPrice, longPutDetails, shortputPrice, shortPutDetails);

                logger.info(optionstratURL);
                statusInfoTextAreaMB.append(helpers.nowReadable() + ": " + lang_strings.getStringById("trade_succ_opend") + '\n');
                statusInfoTextAreaMB.append(helpers.nowReadable() + ": " + lang_strings.getStringById("quantity")+  ": " + quantity + '\n');
                statusInfoTextAreaMB.append(helpers.nowReadable() + ": OptionStrat: " + optionstratURL + '\n');
                statusInfoTextAreaMB.append("" + '\n');

                // Telegram is off unless send_telegram_notification is true. The message shows the
                // combo fill price, not the leg prices.
                if(config.getBoolean("send_telegram_notification", false)){
                    TelegramNotifier telegramHelpers = new TelegramNotifier();
                    StringBuilder notificationText = new StringBuilder();
                    notificationText.append(lang_strings.getStringById("entry") + " " + config.getString("nickname") + " Trade");
                    notificationText.append(System.lineSeparator());
                    notificationText.append(lang_strings.getStringById("price") + ": " + df.format(fill_price));
                    notificationText.append(System.lineSeparator());
                    notificationText.append(lang_strings.getStringById("quantity") + ": " + quantity);
                    notificationText.append(System.lineSeparator());
                    notificationText.append(optionstratURL);
                    telegramHelpers.sendMessageToUserID(config.getString("telegram_chat_id"), notificationText.toString(), logger);
                }
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

                // all set, we are done.
                return;
            } else {
                // Reached only when nothing filled. The order has already been asked to cancel
                // above.
                trafficLightPanel.transmit_red();
                trafficLightPanel.transmit_subtitle(lang_strings.getStringById("entry_not_filled"));
                throw new RuntimeException(lang_strings.getStringById("entry_not_filled"));
            }
        }
    }

/**
 * Trade routines that connect to TWS, pick option contracts from the chain
 * and place entry orders.
 */
    /**
     * Every error and status text in both trade methods is read from this, so it must be set
     * before either method runs.
     */

    /**
     * Places a four-leg entry (short put, long put, short call, long call) on the SPXW chain at
     * CBOE expiring the same day (DTE 0). The run aborts by throwing a RuntimeException or
     * NoSuchElementException at any failed step, after setting the light for that step.
     */
    public void executeTagesschauTrade(Logger logger, EWrapperImpl client,
            PropertiesConfiguration config, TrafficLightPanel trafficLightPanel,
            JTextArea appTextArea) {
        // configure which option chain to use.
        final String chainExchange = "CBOE";            // <--- change here
        final String chainUnderlyingSymbol = "SPX";     // <--- change here
        final String chainTradingClass = "SPXW";        // <--- change here
        final String machine_name = config.getString("nickname");

        // reset traffic light
        trafficLightPanel.all_gray();
        trafficLightPanel.wait_green();

        // get the S&P 500 Index
        ContractHelper contractFactory = new ContractHelper();
        Contract contract = contractFactory.get_SPX_index();

        // load some values for later use
        String accountNumber = config.getString("account_id");
        boolean debug = config.getBoolean("debug", false);
        int contractsMultiplier = config.getInt("contracts_multiplier");

        // DecimalFormat and formatSymbols for formatting the output
        DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", formatSymbols);
        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        // ---------------------------------------------------------------- 0. Check if connection is still open ----------------------------------------------------------------
        if (!client.isConnected()){
            // try to reconnect
            client = reconnectTWSifNotConnected(logger, client, config);
        }
        
        // if still not connected
        if (!client.isConnected()){
            // The reconnect above only reassigns the local parameter, so the caller's client
            // reference is not replaced.
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }
        // ---------------------------------------------------------------- 1. Check connection, Market data type and validate underlying  ----------------------------------------------------------------
        // set the market data type and check for multiple accounts
        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, client, config);

        // mark connection green in the traffic light panel
        trafficLightPanel.tws_con_green();

        // mark the subtitle orange - start loading contract
        trafficLightPanel.ul_pricet_orange();

        // validate the underlying
        logger.info("Validate: " + contract.symbol());
        List<ContractDetails> details = client.fetchContractDetailsSynchronously(contract);
        // List.getFirst throws NoSuchElementException when the lookup returns no details, so an
        // empty result ends the run here.
        ContractDetails underlyingDetails = details.getFirst();
        if (underlyingDetails == null) {
            throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
        }

        logger.info("Validated: " + underlyingDetails.longName());

        // get the underlying price
        double underlyingPrice = getAndPrintUnderlyingPrice(logger, client, contract, underlyingDetails);
        // write the underlying price to the traffic light panel under the header
        trafficLightPanel.ul_price_subtitle(contract.symbol() + ": " + underlyingPrice);
        trafficLightPanel.ul_price_green();

        // set traffic light to orange before starting the indicator test
        if (config.getBoolean("check_entry_condition")){
            trafficLightPanel.indicator_orange();
        } else {
            trafficLightPanel.indicator_deactivated();
            trafficLightPanel.indicator_subtitle(lang_strings.getStringById("indicator_ignored"));
            logger.info(lang_strings.getStringById("indicator_ignored"));
        }
        // check market condition
        checkMarketConditionVIX_15to40(logger, client, config, underlyingDetails);

        trafficLightPanel.indicator_green();
        trafficLightPanel.chain_orange();
        // ---------------------------------------------------------------- 2. Get option chain ----------------------------------------------------------------
        // get the option chain on the underlying
        ArrayList<OptionChainDetails> chains = client.reqOptChainGeneric(underlyingDetails);

        // take the chain we want
        Predicate<OptionChainDetails> filterTradingClass = c -> Objects.equals(c.tradingClass, chainTradingClass);
        Predicate<OptionChainDetails> filterExchange = c -> Objects.equals(c.exchange, chainExchange);
        // Exactly one chain is expected per trading class and exchange. If no chain matches both,
        // getFirst throws and the run ends.
        OptionChainDetails suitableChain =chains.stream()
                .filter(filterTradingClass)
                .filter(filterExchange)
                .toList()
                .getFirst();

        // find a suitable expiration date list
        String expiryDate = helpers.getDTEString(0);
        // The expiry string must appear verbatim in the chain's expiration set; otherwise the else
        // branch turns the chain light red and throws.
        logger.fine("filter for expiry date: " + expiryDate);
        if (suitableChain.expirations.contains(expiryDate)){
            logger.info(lang_strings.getStringById("con_found") );
            // filter the strike list
            Set<Double> strikeList = suitableChain.strikes;
            // Both bounds use strict comparisons. With a price of 5000.0, puts are strikes
            // strictly between 4700 and 5000 and calls strictly between 5000 and 5300. A strike
            // equal to the price lands in neither list.
            double tmp_underlyingPrice = underlyingPrice;
            
            // keep the strikes within 300 dollar of the underlying price
            Predicate<Double> filterPUTs = c ->  c < underlyingPrice ? true : false;
            Predicate<Double> filterPUTs2 = c ->  c > tmp_underlyingPrice - 300 ? true : false;
            // Collectors.toList gives an ascending, separate list per side; these lists are what
            // removeOpenPositionAndOrderStrike receives below.
            List<Double> puts = strikeList
                    .stream()
                    .filter(filterPUTs.and(filterPUTs2))
                    .sorted()
                    .collect(Collectors.toList());
            
            Predicate<Double> filterCALLs = c ->  c > underlyingPrice  ? true : false;
            Predicate<Double> filterCALLs2 = c ->  c < tmp_underlyingPrice + 300 ? true : false;
            List<Double> calls = strikeList
                    .stream()
                    .filter(filterCALLs.and(filterCALLs2))
                    .sorted()
                    .collect(Collectors.toList());

            logger.fine("put strikes: " + puts.toString());
            logger.fine("call strikes: " + calls.toString());

            // remove the strikes that already have open positions or orders
            logger.info("removing open positions and orders from the strikes.");
            helpers.removeOpenPositionAndOrderStrike(logger, client, puts, expiryDate, chainUnderlyingSymbol, "P");
            helpers.removeOpenPositionAndOrderStrike(logger, client, calls, expiryDate, chainUnderlyingSymbol, "C");
            logger.info("removing open positions and orders from the strikes done");
            logger.fine("puts after filter" + puts.toString());            
            logger.fine("calls after filter" + calls.toString());
            trafficLightPanel.chain_subtitle(lang_strings.getStringById("open_trades_removed"));

            logger.info("Search for Contracts matching the specified criteria.");
            int runCounter = 0;
            
            // retry up to three times if no suitable contract was found
            OptionQuote shortPutOptionGeneric;
            OptionQuote longPutOptionGeneric;
            OptionQuote shortCallOptionGeneric;
            OptionQuote longCallOptionGeneric;
            while (true) {
                try {
                    logger.info("");
                    logger.info("Run Nr.: " + (runCounter+1));
                    // load the quotes for the put and call strikes
                    List<OptionQuote> put_details_list = helpers.validateStrikesAndGetGreeksSPXWOnlyAsk(puts, "P", expiryDate, logger, client, debug); 
                    List<OptionQuote> call_details_list = helpers.validateStrikesAndGetGreeksSPXWOnlyAsk(calls, "C", expiryDate, logger, client, debug);
                    

                    // select the short put with a mid price of 1.50 to 2.50 dollar
                    // filter on the mid of bid and ask, not market price
                    OptionQuote shortPutOption = put_details_list.stream()
                        .filter(c -> {
                            // The mid is (bid + ask) / 2. For example, bid 1.80 and ask 2.10 give
                            // a mid of 1.95, which passes 1.50..2.50 and is 0.05 from the 2.00
                            // target.
                            double mid = (c.getBidprice() + c.getAskprice()) / 2.0;
                            return mid >= 1.50;
                        })
                        .filter(c -> {
                            double mid = (c.getBidprice() + c.getAskprice()) / 2.0;
                            return mid <= 2.50;
                        })
                        .min(Comparator.comparingDouble(c -> {
                            double mid = (c.getBidprice() + c.getAskprice()) / 2.0;
                            return Math.abs(mid - 2.00);
                        }))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Put"));
                    logger.info("SP: " + shortPutOption.toStringSimple());
                    
                    shortPutOptionGeneric = shortPutOption;

                    // Among the long-leg candidates, the one whose strike is nearest the
                    // underlying price wins. Puts are all below the price, so this picks the
                    // highest qualifying put strike; for calls it picks the lowest.
                    double tmpStrike = underlyingPrice;
                    // The two ask filters together keep only options whose ask is exactly 0.05.
                    OptionQuote longPutOption = put_details_list.stream()
                        .filter(c -> c.getAskprice() <= 0.05 ? true : false)
                        .filter(c -> c.getAskprice() >= 0.05 ? true : false)
                        .min(Comparator.comparingDouble(c -> Math.abs(c.getDetails().contract().strike() - tmpStrike)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Put"));
                    logger.info("LP: " + longPutOption.toStringSimple());
                    longPutOptionGeneric = longPutOption;

                    OptionQuote shortCallOption = call_details_list.stream()
                        .filter(c -> {
                            // The short call uses a mid of 0.50..1.50 with a 1.00 target. For
                            // example, bid 0.90 and ask 1.20 give a mid of 1.05, which is 0.05
                            // from the target.
                            double mid = (c.getBidprice() + c.getAskprice()) / 2.0;
                            return mid >= 0.50;
                        })
                        .filter(c -> {
                            double mid = (c.getBidprice() + c.getAskprice()) / 2.0;
                            return mid <= 1.50;
                        })
                        .min(Comparator.comparingDouble(c -> {
                            double mid = (c.getBidprice() + c.getAskprice()) / 2.0;
                            return Math.abs(mid - 1.00);
                        }))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Call"));
                    logger.info("SC: " + shortCallOption.toStringSimple());                    
                    shortCallOptionGeneric = shortCallOption;

                    OptionQuote longCallOption = call_details_list.stream()      // 0.05 dollar ask price 
                        .filter(c -> c.getAskprice() <= 0.05 ? true : false)
                        .filter(c -> c.getAskprice() >= 0.05 ? true : false)
                        .min(Comparator.comparingDouble(c -> Math.abs(c.getDetails().contract().strike() - tmpStrike)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Call"));
                    logger.info("LC: " + longCallOption.toStringSimple());
                    longCallOptionGeneric = longCallOption;

                    // reached here without exceptions, options received
                    break;

                } catch (NoSuchElementException e) {
                    // raised when filters did not find an object.

                    // increment runCounter
                    runCounter++;
                    // This allows three attempts in total, with two 30-second waits between them.
                    // On the third failure the last NoSuchElementException is rethrown.
                    if (runCounter==3) throw(e);

                    logger.info(lang_strings.getStringById("no_con_found_retry"));
                    logger.info(e.getMessage());
                    try {
                        // wait 30 sec before the next run
                        TimeUnit.SECONDS.sleep(30);
                    } catch (InterruptedException re) {
                        // An interrupt during the wait aborts the whole trade instead of starting
                        // another run.
                        throw new RuntimeException(re);
                    }
                }
            }
            logger.info("Contracts Selected.");

            // refresh the contract of each selected option
            for (OptionQuote details_in_list: new OptionQuote[]{longPutOptionGeneric, shortPutOptionGeneric, longCallOptionGeneric, shortCallOptionGeneric}) {
                List<ContractDetails> details_updated = client.fetchContractDetailsSynchronously(details_in_list.getDetails().contract());
                ContractDetails details_updated_validated = details_updated.getFirst();
                details_in_list.getDetails().contract(details_updated_validated.contract());
            }
            
            logger.info("Details received.");
            // get the details
            OptionQuote shortPutOption = orderHelper.getOptionDetails(shortPutOptionGeneric.getDetails(), client);
            OptionQuote shortCallOption = orderHelper.getOptionDetails(shortCallOptionGeneric.getDetails(), client);

            // show the user what the bot found and available at the moment
            logger.info("Short Put:");
            logger.info(shortPutOption.toStringSimple());
            logger.info("Long Put:");
            logger.info(longPutOptionGeneric.toStringSimple());
            logger.info("Short Call:");
            logger.info(shortCallOption.toStringSimple());
            logger.info("Long Call:");
            logger.info(longCallOptionGeneric.toStringSimple());
            
            trafficLightPanel.chain_green();
            trafficLightPanel.transmit_orange();

            // build the order
            logger.info("Build and Place buy Order");

            // Each side's order receives the opposite side's short strike: the put order gets the
            // short call strike, and the call order gets the short put strike.
            int refIdPUT = orderHelper.entry_order_complete_leg_by_leg_itm_only(logger, client, accountNumber, machine_name, contractsMultiplier, longPutOptionGeneric, shortPutOption, shortCallOption.getDetails().contract().strike());     
            int refIdCALL = orderHelper.entry_order_complete_leg_by_leg_itm_only(logger, client, accountNumber, machine_name, contractsMultiplier, longCallOptionGeneric, shortCallOption, shortPutOption.getDetails().contract().strike());
            trafficLightPanel.transmit_green();

            trafficLightPanel.wait_for_fill_orange();
            logger.info("Wait for Fill.");

            // The put reference is waited on first, then the call. Both waits happen after both
            // orders have already been placed.
            orderHelper.waitForOrderToBeFilledOrCancel(refIdPUT, 5, client, logger, lang_strings);
            orderHelper.waitForOrderToBeFilledOrCancel(refIdCALL, 5, client, logger, lang_strings);
            trafficLightPanel.wait_for_fill_green();
            
            trafficLightPanel.attach_exit_orders_green();
            
            // keep the traffic light as it is for some time
            try {
                    // Keeps the final light state visible for 5 seconds before the method returns.
                    Thread.sleep(5000);
            } catch (InterruptedException e) {
                    throw new RuntimeException(e);
            }
        } else {
            trafficLightPanel.chain_red();
            trafficLightPanel.chain_subtitle(lang_strings.getStringById("no_con_found") + " " + expiryDate);
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + expiryDate);
        }

    }

    /**
     * Places one short put on the XSP chain routed via SMART, using the expiry one day out (DTE
     * 1). Unlike the SPX trade, it has no indicator check and no long legs.
     */
    public void execute1DTETrade(Logger logger, EWrapperImpl client,
            PropertiesConfiguration config, TrafficLightPanel trafficLightPanel,
            JTextArea appTextArea) {
        // configure which option chain to use.
        final String chainTradingClass = "XSP";        // <--- change here
        final String chainExchange = "SMART";          // <--- change here
        final String machine_name = config.getString("nickname");



        // reset traffic light
        trafficLightPanel.all_gray();
        trafficLightPanel.wait_green();

        // get the XSP index
        ContractHelper contractFactory = new ContractHelper();
        Contract contract = contractFactory.get_XSP_index();

        // load some values for later use
        String accountNumber = config.getString("account_id");
        boolean debug = config.getBoolean("debug", false);
        int contractsMultiplier = config.getInt("contracts_multiplier");        
        // DecimalFormat and formatSymbols for formatting the output
        DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", formatSymbols);
        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        // ---------------------------------------------------------------- 0. Check if connection is still open ----------------------------------------------------------------
        if (!client.isConnected()){
            // try to reconnect
            client = reconnectTWSifNotConnected(logger, client, config);
        }

        // if still not connected
        if (!client.isConnected()){
            // As above, a failed reconnect leaves the method with no connection, so it stops here.
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }
        // ---------------------------------------------------------------- 1. Check connection, Market data type and validate underlying  ----------------------------------------------------------------
        // set the market data type and check for multiple accounts
        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, client, config);

        // mark connection green in the traffic light panel
        trafficLightPanel.tws_con_green();

        // mark the subtitle orange - start loading contract
        trafficLightPanel.ul_pricet_orange();

        // validate the underlying
        logger.info("Validate: " + contract.symbol());
        List<ContractDetails> details = client.fetchContractDetailsSynchronously(contract);
        // List.getFirst throws NoSuchElementException on an empty lookup result, so the run ends
        // at this line in that case.
        ContractDetails underlyingDetails = details.getFirst();
        if (underlyingDetails == null) {
            throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
        }

        logger.info("Validated: " + underlyingDetails.longName());

        // get the underlying price
        double underlyingPrice = getAndPrintUnderlyingPrice(logger, client, contract, underlyingDetails);
        // write the underlying price to the traffic light panel under the header
        trafficLightPanel.ul_price_subtitle(contract.symbol() + ": " + underlyingPrice);
        trafficLightPanel.ul_price_green();

        // the indicator is not used for this trade
        trafficLightPanel.indicator_deactivated();
        trafficLightPanel.indicator_subtitle(lang_strings.getStringById("indicator_ignored"));
        logger.info(lang_strings.getStringById("indicator_ignored"));

        trafficLightPanel.chain_orange();

        // ---------------------------------------------------------------- 2. Get option chain ----------------------------------------------------------------
        // get the option chain on the underlying
        ArrayList<OptionChainDetails> chains = client.reqOptChainGeneric(underlyingDetails);

        // take the chain we want
        Predicate<OptionChainDetails> filterTradingClass = c -> Objects.equals(c.tradingClass, chainTradingClass);
        Predicate<OptionChainDetails> filterExchange = c -> Objects.equals(c.exchange, chainExchange);
        // If no chain has trading class XSP at SMART, getFirst throws and the run ends.
        OptionChainDetails suitableChain =chains.stream()
                .filter(filterTradingClass)
                .filter(filterExchange)
                .toList()
                .getFirst();
        logger.info("Chain: " + suitableChain.toString());

        // find a suitable expiration date list
        String expiryDate = helpers.getDTEString(1);
        logger.fine("filter for expiry date: " + expiryDate);
        // The expiry string must appear verbatim in the chain's expiration set; otherwise the
        // chain light turns red and the method throws.
        if (suitableChain.expirations.contains(expiryDate)){
            logger.info(lang_strings.getStringById("con_found") );
            // filter the strike list
            Set<Double> strikeList = suitableChain.strikes;
            double tmp_underlyingPrice = underlyingPrice;

            Predicate<Double> filterPUTs = c ->  c < underlyingPrice ? true : false;
            // Only a 50-point window below the price is searched. With a price of 580.0, that
            // means strikes strictly between 530 and 580.
            Predicate<Double> filterPUTs2 = c ->  c > tmp_underlyingPrice - 50 ? true : false;
            List<Double> puts = strikeList
                    .stream()
                    .filter(filterPUTs.and(filterPUTs2))
                    .sorted()
                    .collect(Collectors.toList());

            logger.fine("put strikes: " + puts.toString());

            // remove the strikes that already have open positions or orders
            logger.info("removing open positions and orders from the strikes.");
            // The symbol comes from the index contract, not from a chain constant as in the SPX
            // trade.
            helpers.removeOpenPositionAndOrderStrike(logger, client, puts, expiryDate, contract.symbol(), "P");
            logger.info("removing open positions and orders from the strikes done");
            logger.fine("puts after filter" + puts.toString());
            trafficLightPanel.chain_subtitle(lang_strings.getStringById("open_trades_removed"));

            logger.info("Search for Contracts matching the specified criteria.");
            int runCounter = 0;
            
            OptionQuote shortPutOptionGeneric;
            while (true) {
                try {
                    logger.info("");
                    logger.info("Run Nr.: " + (runCounter+1));
                    // load the greeks for the put strikes
                    List<OptionQuote> put_details_list = helpers.validateStrikesAndGetGreeksGeneric(underlyingDetails, puts, "P", expiryDate, logger, client, debug);
                    logger.info(put_details_list.toString());

                    // select the short put with a delta between -0.17 and -0.13, closest to -0.15
                    OptionQuote shortPutOption = put_details_list.stream()
                        .filter(c -> c.getDelta()>=-0.17 ? true : false)
                        .filter(c -> c.getDelta()<=-0.13 ? true : false)
                        .min(Comparator.comparingDouble(c -> {
                            return Math.abs(c.getDelta()+0.15);
                        }))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Put"));
                    logger.info("SP: " + shortPutOption.toStringSimple());


                    shortPutOptionGeneric = shortPutOption;

                    // reached here without exceptions, option received
                    break;

                } catch (NoSuchElementException e) {
                    // raised when filters did not find an object.

                    // increment runCounter
                    runCounter++;
                    // This gives three attempts in total with two 30-second waits; the third
                    // failure rethrows the last exception.
                    if (runCounter==3) throw(e);

                    logger.info(lang_strings.getStringById("no_con_found_retry"));
                    logger.info(e.getMessage());
                    try {
                        // wait 30 sec before the next run
                        TimeUnit.SECONDS.sleep(30);
                    } catch (InterruptedException re) {
                        // An interrupt during the wait aborts the trade.
                        throw new RuntimeException(re);
                    }
                }
            }
            logger.info("Contracts Selected.");

            // refresh the contract of the selected option
            for (OptionQuote details_in_list: new OptionQuote[]{shortPutOptionGeneric}) {
                List<ContractDetails> details_updated = client.fetchContractDetailsSynchronously(details_in_list.getDetails().contract());
                ContractDetails details_updated_validated = details_updated.getFirst();
                details_in_list.getDetails().contract(details_updated_validated.contract());
            }
            
            logger.info("Details received.");
            // get the details
            OptionQuote shortPutOption = orderHelper.getOptionDetails(shortPutOptionGeneric.getDetails(), client);

            // show the user what the bot found and available at the moment
            logger.info("Short Put:");
            logger.info(shortPutOption.toStringSimple());

            trafficLightPanel.chain_green();
            trafficLightPanel.transmit_orange();

            // build the order
            logger.info("Build and Place buy Order");

            int refIdPUT = orderHelper.entry_order_complete_leg_naked_short_with_sl(logger, client, accountNumber, machine_name, contractsMultiplier, shortPutOption);     
            trafficLightPanel.transmit_green();

            trafficLightPanel.wait_for_fill_orange();
            logger.info("Wait for Fill.");

            // The fill wait only starts after the order reference is returned. The same value of 5
            // is passed as in the SPX trade.
            orderHelper.waitForOrderToBeFilledOrCancel(refIdPUT, 5, client, logger, lang_strings);
            trafficLightPanel.wait_for_fill_green();
            
            trafficLightPanel.attach_exit_orders_green();
            
            // keep the traffic light as it is for some time
            try {
                    // Keeps the final light state visible for 5 seconds before returning.
                    Thread.sleep(5000);
            } catch (InterruptedException e) {
                    throw new RuntimeException(e);
            }
        } else {
            trafficLightPanel.chain_red();
            trafficLightPanel.chain_subtitle(lang_strings.getStringById("no_con_found") + " " + expiryDate);
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + expiryDate);
        }

    }

/**
 * Trade Bot Modules
 * Helper class to post, print and messages ond other utilities
 */
    /**
     * Runs one 0DTE short put on SPXW. It connects, validates SPX, optionally checks entry
     * conditions, and picks a strike from the same-day chain. In live mode it places the order and
     * waits for a fill, then notifies. Each stage turns its light on the traffic light panel
     * orange, then green. Any failure is thrown as a RuntimeException or a NoSuchElementException.
     */
    public void executeZeroDTETA (Logger logger, EWrapperImpl eWrapperImpl, PropertiesConfiguration props, LogFrameZeroDTETA frame)
    {
        // checks market conditions and enters a ZeroDTE Trade (Short Put)
        String contract_tradingClass = "SPXW";
        String contract_exchange = "CBOE";
        String contract_symbol = "SPX";

        TrafficLightPanel tlp = frame.getTLPanel();
        tlp.all_gray();


        tlp.wait_green();

        ContractHelper contractHelper = new ContractHelper();
        Contract contract = contractHelper.get_SPX_index();


        final String account;
        final Contract underlying;
        ContractDetails contractDetails_underlying = null;
        final boolean isDebugActivated;
        final int contracts_multiplier_max;

        account = props.getString("account_id");
        underlying = contract;
        isDebugActivated = props.getBoolean("debug", false);
        // PropertiesConfiguration.getInt without a default throws if contracts_multiplier is
        // missing. The same applies to getBoolean at lines 112 and 252.
        contracts_multiplier_max = props.getInt("contracts_multiplier");

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat doubleDecFormat = new DecimalFormat("#0.00", otherSymbols);

        Helpers helpers = new Helpers();
        OrderHelper orderHelper    = new OrderHelper();


        if ( ! eWrapperImpl.isConnected() )
        {
            // Only the local parameter is reassigned. The caller keeps its old EWrapperImpl
            // reference, so a reconnect here is not seen outside this method.
            eWrapperImpl = reconnectTWSifNotConnected(logger, eWrapperImpl, props);
        }
        if ( ! eWrapperImpl.isConnected() )
        {
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }

        // print out time of the open market data
        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, eWrapperImpl, props);
        // The connection light turns green only after the market data setup returns without
        // throwing.
        tlp.tws_con_green();

        tlp.ul_pricet_orange();


        // fetch contract details from IB
        logger.info( "Validate: " + underlying.symbol());
        // getFirst throws NoSuchElementException on an empty result, so the null check below only
        // catches a null first element.
        contractDetails_underlying = eWrapperImpl.fetchContractDetailsSynchronously(underlying).getFirst();
        if ( contractDetails_underlying == null )
        {
            throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
        }
        else
        {
            logger.info("Validated: " + contractDetails_underlying.longName());
        }

        logger.info("start indicator check");

        int tries = 1;

        logger.info("");
        logger.info("Run Nr.: " + tries);




        // get price
        tlp.ul_price_subtitle("");


        double UL_Price = getAndPrintUnderlyingPrice(logger, eWrapperImpl, underlying, contractDetails_underlying);
        // The raw double is shown without the two-decimal format used for the notification.
        tlp.ul_price_subtitle(underlying.symbol() + ": " + UL_Price);
        tlp.ul_price_green();
        // check indicator/trading condition
        tlp.indicator_orange();
        Boolean check_entry_condition = props.getBoolean("check_entry_condition");
        if (check_entry_condition)
        {
            checkMarketConditionZeroDTETA(logger, eWrapperImpl, props, contractDetails_underlying);
        }
        else
        {
            logger.info("indicator ignored");
            tlp.indicator_subtitle("ignored");
        }
        tlp.indicator_green();


        tlp.chain_orange();
        List<OptionChainDetails> optChains = eWrapperImpl
                .reqOptChainGeneric(contractDetails_underlying);
        // Objects.equals keeps a chain with a null tradingClass or exchange out without throwing.
        Predicate<OptionChainDetails> tradingClassPredicate = optChain -> Objects.equals(optChain.tradingClass, contract_tradingClass);
        Predicate<OptionChainDetails> tradingExchangePredicate = optChain -> Objects.equals(optChain.exchange, contract_exchange);

        List<OptionChainDetails> groupedOptions = optChains.stream()
                .filter(tradingClassPredicate)
                .filter(tradingExchangePredicate)
                .toList();

        // Throws NoSuchElementException if no chain has both trading class SPXW and exchange CBOE.
        OptionChainDetails contractOptions = groupedOptions.getFirst();

        // Must match an entry of the chain's expirations exactly, because contains compares by
        // equality. Offset 0 here, and 1 in the overnight trade.
        String expiryDate = helpers.getDTEString(0);

        logger.fine("filter for expiry date: " + expiryDate);
        if (contractOptions.expirations.contains(expiryDate)) {
            logger.info(lang_strings.getStringById("con_found"));
        } else {
            tlp.chain_red();
            tlp.chain_subtitle(lang_strings.getStringById("no_con_found") + " " + expiryDate);
            // The panel is set to red before throwing, so the UI shows which expiry was missing.
            throw new RuntimeException(
                    lang_strings.getStringById("no_con_found") + " " + expiryDate);
        }

        Set<Double> allstrikes = contractOptions.strikes;
        // filter max 20 points above and 300 under the current UL PRICE
        double finalUL_Price = UL_Price;
        Predicate<Double> calls_filter_upper = d -> {
            // Keeps strikes strictly inside (UL - 300, UL + 20). For example, UL 5000 keeps 4705
            // and 5015 but drops 4700 and 5020.
            if (d < UL_Price + 20) {
                return true;
            }
            return false;
        };
        Predicate<Double> calls_filter_lower = d -> {
            if (d > finalUL_Price - 300) {
                return true;
            }
            return false;
        };

        // logic for filter
        double put_short_delta = -0.08;
        double put_short_delta_max = -0.07;
        double put_short_delta_min = -0.09;


        List<Double> expectedPuts;
        // Collected with Collectors.toList rather than Stream.toList, which would be unmodifiable.
        // The list is passed on and logged again afterward as the filtered result.
        expectedPuts = allstrikes.stream()
                .filter(calls_filter_upper
                        .and(calls_filter_lower))
                .sorted()
                .collect(Collectors.toList());

        logger.fine("put strikes: " + expectedPuts.toString());

        // --- remove open trades and pending orders
        logger.info("removing open positions and orders from the strikes.");
        helpers.removeOpenPositionAndOrderStrike(logger, eWrapperImpl, expectedPuts,expiryDate, contract_symbol,"P");
        logger.info("removing open positions and orders from the strikes done");

        logger.fine("puts after filter" + expectedPuts.toString());

        tlp.chain_subtitle(lang_strings.getStringById("open_trades_removed"));


        logger.info("Search for Contracts matching the specified criteria.");

        // fetch option details
        OptionQuote sp = null;
        int numOfAttempts = 0;

        while (true) {
            try {
                logger.info("");
                logger.info("Run Nr.: " + (numOfAttempts + 1));
                // Greeks are fetched again on every attempt for the same strike list, so a retry
                // can pick up changed market values.
                List<OptionQuote> putDetailsList = helpers.validateStrikesAndGetGreeksSPXWFast(expectedPuts, "P", expiryDate, logger, eWrapperImpl, isDebugActivated);

                // search valid Short Put with nearest Delta
                sp = putDetailsList.stream()
                        .filter(deltaPredicate -> deltaPredicate.getDelta() >= put_short_delta_min)
                        .filter(deltaPredicate -> deltaPredicate.getDelta() <= put_short_delta_max)
                        .min(Comparator.comparingDouble(deltaSort -> Math.abs(deltaSort.getDelta() - put_short_delta)))
                        .orElseThrow(() -> new NoSuchElementException(
                                lang_strings.getStringById("no_con_found_with_criteria") + " " + "Short Put"));
                logger.info("SP: " + sp.toStringSimple());


                // Leaves the retry loop only after a strike was found. sp is non-null from here
                // on.
                break;
            } catch (NoSuchElementException ex) {
                numOfAttempts += 1;

                // After the third failed attempt, the last NoSuchElementException is rethrown.
                // With 30 second pauses, the search runs for about 60 seconds plus fetch time
                // before giving up.
                if (numOfAttempts == 3) {
                    throw ex;
                }
                logger.info(lang_strings.getStringById("no_con_found_retry"));
                logger.info(ex.getMessage());
                try {
                    TimeUnit.SECONDS.sleep(30);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        logger.info("Contracts Selected.");

        // getting the contract from IB because some props are not filled in original
        sp.getDetails().contract(eWrapperImpl.fetchContractDetailsSynchronously(sp.getDetails().contract()).getFirst().contract());

        logger.info("Details received.");
        logger.info("Short Put:");
        logger.info(sp.toStringSimple());
        tlp.chain_green();
        tlp.transmit_orange();


        // build and place order

        double filled_price = 0.0;

        int filled;
        logger.info("Build and Place buy Order");


        int id = 0;
        filled = -1;
        if (props.getBoolean("live_trading"))
        {
            id = orderHelper.entry_order_0dte_short_put(logger, eWrapperImpl, account, props.getString("nickname_human"), contracts_multiplier_max, sp);
            tlp.transmit_green();
            tlp.wait_for_fill_orange();
            logger.info("Wait for Fill.");

            // The order id is 0 only if live trading is off. This wait runs only after an order
            // was placed.
            OpenOrderDetails entry_OrderDetails = orderHelper.waitForOrderToBeFilledOrCancel(id, 5, eWrapperImpl, logger, lang_strings);
            tlp.wait_for_fill_green();
            tlp.attach_exit_orders_green();

            // Converts the filled quantity to int, and the fill price is taken as reported for the
            // order.
            filled        = (int)entry_OrderDetails.getFilled().longValue();
            filled_price  = entry_OrderDetails.getAvgFillPrice();
        }
        // Returns only when filled is exactly 0, meaning the live order came back unfilled. When
        // live trading is off, filled stays at -1, so the method goes on to notify and sleep.
        if ( (filled <= 0) && ( filled >= 0 ) )
        {
            // only continue with rest of order if the the buy order is filled
            return;
        }
        tlp.wait_for_fill_green();
        tlp.attach_exit_orders_green();

        if (props.getBoolean("send_telegram_notification", false))
        {
            TelegramNotifier telegramHelpers = new TelegramNotifier();
            StringBuilder teleMessage = new StringBuilder();
            // The default here is true, while line 252 reads the same key with no default. In demo
            // mode the message reports price 0.00 and quantity -1, because filled_price and filled
            // keep their initial values.
            if ( !props.getBoolean("live_trading", true) )
            {
                teleMessage.append("DEMO, signal only");
                teleMessage.append(System.lineSeparator());
            }
            teleMessage.append(lang_strings.getStringById("entry")+" "+props.getString("nickname_human") + " Trade");
            teleMessage.append(System.lineSeparator());
            teleMessage.append(lang_strings.getStringById("price")+": " + doubleDecFormat.format(filled_price));
            teleMessage.append(System.lineSeparator());
            teleMessage.append(lang_strings.getStringById("quantity")+": " + filled);
            teleMessage.append(System.lineSeparator());

            telegramHelpers.sendMessageToUserID(props.getString("telegram_chat_id"), teleMessage.toString(), logger);
        }
        logger.info("sleep 5 min after successful trade.");
        try {
            // Blocks the calling thread for five minutes after a filled trade. An interrupt during
            // the wait becomes a RuntimeException.
            TimeUnit.MINUTES.sleep(5);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);

        }
    }




    /**
     * Enters an overnight XSP strangle, with a short put below and a short call above the
     * underlying, on next-day expiry. There is no entry condition check. Both legs are always
     * placed, each with stop-loss parameters, and both order results are shown in the frame.
     */
    public void executeOvernight (Logger logger, EWrapperImpl eWrapperImpl, PropertiesConfiguration props, LogFrameRMEIC frame)
    {
        // enters an overnight XSP trade (Short Put and Short Call)
        String contract_tradingClass = "XSP";
        String contract_exchange = "CBOE";

        final Contract underlying;
        ContractHelper contractHelper = new ContractHelper();
        underlying = contractHelper.get_XSP_index();

        TrafficLightPanel tlp = frame.getTLPanel();
        tlp.all_gray();
        tlp.wait_green();


        final String account;

        ContractDetails contractDetails_underlying = null;
        final boolean isDebugActivated;
        final int contracts_multiplier_max;

        account = props.getString("account_id");
        isDebugActivated = props.getBoolean("debug", false);
        contracts_multiplier_max = props.getInt("contracts_multiplier");

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat doubleDecFormat = new DecimalFormat("#0.00", otherSymbols);


        Helpers helpers = new Helpers();
        OrderHelper orderHelper    = new OrderHelper();

        if ( ! eWrapperImpl.isConnected() )
        {
            eWrapperImpl = reconnectTWSifNotConnected(logger, eWrapperImpl, props);
        }
        if ( ! eWrapperImpl.isConnected() )
        {
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }

        // print out time of the open market data
        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, eWrapperImpl, props);
        tlp.tws_con_green();

        tlp.ul_pricet_orange();

        // fetch contract details from IB
        logger.info( "Validate: " + underlying.symbol());
        contractDetails_underlying = eWrapperImpl.fetchContractDetailsSynchronously(underlying).getFirst();
        if ( contractDetails_underlying == null )
        {
            throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
        }
        else
        {
            logger.info("Validated: " + contractDetails_underlying.longName());
        }

        // get price
        tlp.ul_price_subtitle("");

        double UL_Price = getAndPrintUnderlyingPrice(logger, eWrapperImpl, underlying, contractDetails_underlying);
        tlp.ul_price_subtitle(underlying.symbol() + ": " + UL_Price);
        tlp.ul_price_green();
        // no indicator/trading condition check for this trade
        logger.info("indicator ignored");
        tlp.indicator_subtitle("ignored");
        tlp.indicator_green();


        tlp.chain_orange();
        List<OptionChainDetails> optChains = eWrapperImpl
                .reqOptChainGeneric(contractDetails_underlying);
        Predicate<OptionChainDetails> tradingClassPredicate = optChain -> Objects.equals(optChain.tradingClass, contract_tradingClass);
        Predicate<OptionChainDetails> tradingExchangePredicate = optChain -> Objects.equals(optChain.exchange, contract_exchange);

        List<OptionChainDetails> groupedOptions = optChains.stream()
                .filter(tradingClassPredicate)
                .filter(tradingExchangePredicate)
                .toList();

        // Throws NoSuchElementException if no chain has both trading class XSP and exchange CBOE.
        OptionChainDetails contractOptions = groupedOptions.getFirst();

        String expiryDate = helpers.getDTEString(1);

        logger.fine("filter for expiry date: " + expiryDate);
        if (contractOptions.expirations.contains(expiryDate)) {
            logger.info(lang_strings.getStringById("con_found"));
        } else {
            tlp.chain_red();
            tlp.chain_subtitle(lang_strings.getStringById("no_con_found") + " " + expiryDate);
            throw new RuntimeException(
                    lang_strings.getStringById("no_con_found") + " " + expiryDate);
        }

        Set<Double> allstrikes = contractOptions.strikes;
        // puts max 30 points under, calls max 30 points above the current UL PRICE
        double finalUL_Price = UL_Price;


        Predicate<Double> puts_filter_upper = d -> {
            // Puts are strictly below the underlying and strictly above UL - 30. For example, UL
            // 580.4 keeps 551 to 580 on whole strikes. A strike exactly at the price fits neither
            // puts nor calls.
            if (d < UL_Price + 0) {
                return true;
            }
            return false;
        };
        Predicate<Double> puts_filter_lower = d -> {
            if (d > finalUL_Price - 30) {
                return true;
            }
            return false;
        };
        Predicate<Double> calls_filter_upper = d -> {
            if (d < finalUL_Price + 30 ) {
                return true;
            }
            return false;
        };
        Predicate<Double> calls_filter_lower = d -> {
            // Calls are strictly above the underlying and strictly below UL + 30.
            if (d > finalUL_Price - 0) {
                return true;
            }
            return false;
        };


        List<Double> expectedPuts;
        expectedPuts = allstrikes.stream()
                .filter(puts_filter_upper
                        .and(puts_filter_lower))
                .sorted()
                .collect(Collectors.toList());

        List<Double> expectedCalls;
        expectedCalls = allstrikes.stream()
                .filter(calls_filter_upper
                        .and(calls_filter_lower))
                .sorted()
                .collect(Collectors.toList());

        logger.fine("put strikes: " + expectedPuts.toString());

        // --- remove open trades and pending orders
        logger.info("removing open positions and orders from the strikes.");
        // Puts and calls are pruned separately, each with its own right (P or C), against the same
        // expiry.
        helpers.removeOpenPositionAndOrderStrike(logger, eWrapperImpl, expectedPuts,expiryDate, underlying.symbol(),"P");
        logger.info("removing open positions and orders from the strikes done");

        logger.fine("puts after filter" + expectedPuts.toString());



        logger.fine("call strikes: " + expectedCalls.toString());

        // --- remove open trades and pending orders
        logger.info("removing open positions and orders from the strikes.");
        helpers.removeOpenPositionAndOrderStrike(logger, eWrapperImpl, expectedCalls,expiryDate, underlying.symbol(),"C");
        logger.info("removing open positions and orders from the strikes done");

        logger.fine("call after filter" + expectedCalls.toString());

        tlp.chain_subtitle(lang_strings.getStringById("open_trades_removed"));


        logger.info("Search for Contracts matching the specified criteria.");

        // fetch option details
        OptionQuote sp = null;
        OptionQuote sc = null;
        int numOfAttempts = 0;

        while (true)
        {
            try
            {
                logger.info("");
                logger.info("Run Nr.: " + (numOfAttempts + 1));
                List<OptionQuote> putDetailsList = List.of();
                List<OptionQuote> callDetailsList = List.of();

                putDetailsList = helpers.validateStrikesAndGetGreeksXSPFastAskOnly(expectedPuts, "P", expiryDate, logger, eWrapperImpl, isDebugActivated);
                callDetailsList = helpers.validateStrikesAndGetGreeksXSPFastAskOnly(expectedCalls, "C", expiryDate, logger, eWrapperImpl, isDebugActivated);

                double delta_min = 0;
                double delta_max =0;
                double delta_value = 0;

                // search valid Short Put with nearest Delta
                delta_value = -0.15;
                delta_min = -0.12;
                // The filters below keep put deltas from -0.18 up to -0.12, and the nearest to
                // -0.15 wins. delta_min is the upper bound and delta_max is the lower bound.
                delta_max = -0.18;
                logger.info("puts");
                logger.info("min Delta: " + delta_min);
                logger.info("max Delta: " + delta_max);
                double finalDelta_min1 = delta_min;
                double finalDelta_max1 = delta_max;
                double finalDelta_value1 = delta_value;
                sp = putDetailsList.stream()
                        .filter(deltaPredicate -> deltaPredicate.getDelta() <= finalDelta_min1)
                        .filter(deltaPredicate -> deltaPredicate.getDelta() >= finalDelta_max1)
                        .min(Comparator.comparingDouble(deltaSort -> Math.abs(deltaSort.getDelta() - finalDelta_value1)))
                        .orElseThrow(() -> new NoSuchElementException(
                                lang_strings.getStringById("no_con_found_with_criteria") + " " + "Short Put"));
                logger.info("SP: " + sp.toStringSimple());

                // search valid Short Call with nearest Delta
                delta_value = 0.05;
                delta_min = 0.08;
                // The call window runs from about 0.02 up to 0.08, with 0.05 as the target. As
                // with the puts, delta_min is the upper bound here.
                delta_max = 0.020000000000000004;

                logger.info("calls");
                logger.info("min Delta: " + delta_min);
                logger.info("max Delta: " + delta_max);

                double finalDelta_min = delta_min;
                double finalDelta_max = delta_max;
                double finalDelta_value = delta_value;
                sc = callDetailsList.stream()
                        .filter(deltaPredicate -> deltaPredicate.getDelta() <= finalDelta_min)
                        .filter(deltaPredicate -> deltaPredicate.getDelta() >= finalDelta_max)
                        .min(Comparator.comparingDouble(deltaSort -> Math.abs(deltaSort.getDelta() - finalDelta_value)))
                        .orElseThrow(() -> new NoSuchElementException(
                                lang_strings.getStringById("no_con_found_with_criteria") + " "+ "Short Call"));
                logger.info("SC: " + sc.toStringSimple());

                    // Reached only when both the put and the call were found in the same attempt.
                    // If either is missing, both are searched again.
                    break;

            } catch (NoSuchElementException ex) {
                numOfAttempts += 1;

                // Three attempts with 5 second pauses, so at most two waits before the last
                // NoSuchElementException is rethrown.
                if (numOfAttempts == 3) {
                    throw ex;
                }
                logger.info(lang_strings.getStringById("no_con_found_retry"));
                logger.info(ex.getMessage());
                try {
                    TimeUnit.SECONDS.sleep(5);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        logger.info("Contracts Selected.");

        // IB limits the request rate, so wait before requesting the contract details
        try {
            // A single one-second pause before two back-to-back detail requests.
            TimeUnit.SECONDS.sleep(1);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // Both contracts are replaced with the IB versions before getOptionDetails, which reads
        // from sp and sc.
        sp.getDetails().contract(eWrapperImpl.fetchContractDetailsSynchronously(sp.getDetails().contract()).getFirst().contract());
        sc.getDetails().contract(eWrapperImpl.fetchContractDetailsSynchronously(sc.getDetails().contract()).getFirst().contract());

        logger.info("Details received.");

        // getting details from IB because some props are not filled in original
        OptionQuote optionDetails_SP = orderHelper.getOptionDetails(sp.getDetails(), eWrapperImpl);
        OptionQuote optionDetails_SC = orderHelper.getOptionDetails(sc.getDetails(), eWrapperImpl);

        logger.info("SP: " + optionDetails_SP.toStringSimple());
        logger.info("SC: " + optionDetails_SC.toStringSimple());
        tlp.chain_green();
        tlp.transmit_orange();

        int entry_Order_ID_short_call = -1;
        int entry_Order_ID_short_put = -1;
        OpenOrderDetails entry_OrderDetails_short_call = null;
        OpenOrderDetails entry_OrderDetails_short_put = null;

        // build and place order
        int contracts_multiplier_max_calc = contracts_multiplier_max;

        logger.info("Build and Place buy Order");


        // Both legs are placed without checking live_trading, so this method always sends real
        // orders when it is reached.
        entry_Order_ID_short_put = orderHelper.entry_order_complete_leg_naked_short_with_sl_generic(logger, eWrapperImpl, account, props.getString("nickname_human"), contracts_multiplier_max_calc, optionDetails_SP, 0.01, 0.04, 400.0);
        // The call leg is sent with twice the put quantity. For example, a contracts_multiplier of
        // 3 gives 3 short puts and 6 short calls.
        entry_Order_ID_short_call = orderHelper.entry_order_complete_leg_naked_short_with_sl_generic(logger, eWrapperImpl, account, props.getString("nickname_human"), contracts_multiplier_max_calc * 2, optionDetails_SC, 0.01, 0.04, 900.0);

        tlp.transmit_green();
        tlp.wait_for_fill_orange();
        logger.info("Wait for Fill.");

        entry_OrderDetails_short_put = orderHelper.waitForOrderToBeFilledOrCancel(entry_Order_ID_short_put, 5, eWrapperImpl, logger, lang_strings);
        entry_OrderDetails_short_call = orderHelper.waitForOrderToBeFilledOrCancel(entry_Order_ID_short_call, 5, eWrapperImpl, logger, lang_strings);

        frame.printLogAndUI("calls entry order: ");
        frame.printLogAndUI(entry_OrderDetails_short_call.toString());
        frame.printLogAndUI("puts entry order: ");
        frame.printLogAndUI(entry_OrderDetails_short_put.toString());



        tlp.wait_for_fill_green();
        tlp.attach_exit_orders_green();

        if (props.getBoolean("send_telegram_notification", false))
        {
            TelegramNotifier telegramHelpers = new TelegramNotifier();
            StringBuilder teleMessage = new StringBuilder();
            // Uses the name key here, while the 0DTE message uses nickname_human.
            teleMessage.append(lang_strings.getStringById("entry")+" "+props.getString("name"));
            teleMessage.append(System.lineSeparator());
            // Status, filled amount and average price are written unformatted for each leg, unlike
            // the 0DTE message.
            teleMessage.append("Calls: "+entry_OrderDetails_short_call.getStatus()+", " + entry_OrderDetails_short_call.getFilled() + ", " + entry_OrderDetails_short_call.getAvgFillPrice() + "$");
            teleMessage.append(System.lineSeparator());
            teleMessage.append("Puts: "+entry_OrderDetails_short_put.getStatus()+", " + entry_OrderDetails_short_put.getFilled() + ", " + entry_OrderDetails_short_put.getAvgFillPrice() + "$" );

            telegramHelpers.sendMessageToUserID(props.getString("telegram_chat_id"), teleMessage.toString(), logger);
        }
    }

/**
 * Trading routines that drive the traffic-light panel step by step: connection, underlying price,
 * indicator, chain, transmit, fill. Each routine throws RuntimeException or NoSuchElementException
 * when a step cannot complete.
 */
    /**
     * Shares its setup steps with executeRMEIC_SPX: the panel reset, the connection check, and SPX
     * validation and price. It then polls the indicator until a signal appears or 15:30 Eastern
     * passes.
     */
    public void execute_MeanReversion(Logger LOGGER, EWrapperImpl IBClient, PropertiesConfiguration PROPERTIES, LogFrameRMEIC LogFrameFlowMonitor){

        // Get Traffic Lights Panel
        ContractHelper contractHelper0dte = new ContractHelper();
        String optionChainTradingClass = "SPXW"; // SPXW
        String smartRouting = "CBOE";
        Contract Underlying = contractHelper0dte.get_SPX_index();
        TrafficLightPanel tl_panel = LogFrameFlowMonitor.getTLPanel();
        tl_panel.all_gray();
        tl_panel.wait_green(); // First panel is green because we started this algo

        PROPERTIES.getString("account_id");
        boolean debug = PROPERTIES.getBoolean("debug", false);
        PROPERTIES.getInt("contracts_multiplier");

        // Initialize decimal format
        DecimalFormatSymbols us = new DecimalFormatSymbols(Locale.US);
        new DecimalFormat("#0.00", us);

        // Initialize helper classes
        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        // Check IB Client connection and sett important market data settings via helper
        if(!IBClient.isConnected()){
            // Only the local IBClient reference is replaced; the caller still holds the one it
            // passed in. The connection is tested again afterwards, because the reconnect may
            // fail.
            IBClient = this.reconnectTWSifNotConnected(LOGGER, IBClient, PROPERTIES);
        }
        if (!IBClient.isConnected()) {
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        } else {
            this.setMarketDataPrintTimeAndCheckMultipleAccounts(LOGGER, IBClient, PROPERTIES);
        }
        tl_panel.tws_con_green();

        // Get current price of underlying asset (index spx)
        tl_panel.ul_pricet_orange();

        // validate underlying contract
        LOGGER.info("Validate: " + Underlying.symbol());
        // getFirst throws on an empty result, so the else branch is reached only when the first
        // element is null.
        ContractDetails UnderlyingContractDetails = IBClient.fetchContractDetailsSynchronously(Underlying).getFirst();
        if( UnderlyingContractDetails != null){
            LOGGER.info("Validated: " + UnderlyingContractDetails.longName());
        } else {
            throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
        }
        tl_panel.ul_price_subtitle("");
        double underlyingPrice = getAndPrintUnderlyingPrice(LOGGER, IBClient, Underlying, UnderlyingContractDetails);
        tl_panel.ul_price_subtitle(Underlying.symbol() + ": " + underlyingPrice);
        tl_panel.ul_price_green();

        // Check technical indicators every 20 seconds until 15:30 eastern time or until a signal is found
        TechnIndicators techIndicators = new TechnIndicators();
        String technSignal = "";
        // The 20-second sleep comes before each check, so the first evaluation happens 20 s after
        // this point. The loop ends at 15:30 Eastern or on the first non-empty signal. If the time
        // runs out first, technSignal stays empty.
        while (helpers.isBeforeTimeEastern(15, 30, LOGGER)) {
            try {
                TimeUnit.SECONDS.sleep(20); //Avoid Pace Violation
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Indicator errors are logged and the loop continues. technSignal keeps its previous
            // value, which is still empty because any non-empty value breaks the loop.
            try {
                technSignal = techIndicators.reentry_1m_bbands200_with_time_cond(LOGGER, IBClient, UnderlyingContractDetails);
            } catch (Exception e) {
                LOGGER.info("error during indicator");
            }
            if (!technSignal.isEmpty()) {
                LOGGER.info("no signal");
                break;
            }
        }
        LOGGER.info("Signal: " + technSignal);
        tl_panel.indicator_subtitle(technSignal);
        tl_panel.indicator_green();

        // Get current Option Chain and expiring options from current date
        tl_panel.chain_orange();
        ArrayList optionChains = IBClient.reqOptChainGeneric(UnderlyingContractDetails);
        Predicate<OptionChainDetails> optionChainTradingClassFilter = optionChain -> Objects.equals(optionChain.tradingClass, optionChainTradingClass);
        Predicate<OptionChainDetails> optionChainExchangeFilter = optionChain -> Objects.equals(optionChain.exchange, smartRouting);
        // The first chain with trading class SPXW and exchange CBOE is used. If none matches,
        // getFirst throws NoSuchElementException before any panel turns red.
        OptionChainDetails contractId = (OptionChainDetails) optionChains
                .stream()
                .filter(optionChainTradingClassFilter)
                .filter(optionChainExchangeFilter)
                .toList().getFirst();

        // the expirations of the chain are not ordered and have to be checked for the target date
        String targetDTE = helpers.getDTEString(0);
        LOGGER.fine("filter for expiry date: " + targetDTE);
        // Expirations are unordered, so membership is tested rather than position. A missing date
        // turns the chain panel red and aborts the run.
        if(contractId.expirations.contains(targetDTE)){

            LOGGER.info( lang_strings.getStringById("con_found"));

            Set<Double> strikes = contractId.strikes;
            double underlying_price = underlyingPrice;

            // put strikes below the underlying price, sorted ascending
            double otm_points = 0.0; // 1.0 = 1 point otm
            // With otm_points at 0, puts are strikes strictly below the underlying and above it
            // minus 500. At 5850 that means strikes in (5350, 5850).
            Predicate<Double> rightOfLongInPutSpread = strike -> strike < underlying_price + otm_points;
            Predicate<Double> leftBeforeExceeding10Strikes = strike -> strike > underlying_price - 500;
            List <Double> putStrikesPredictDelta = strikes
                    .stream()
                    .filter(rightOfLongInPutSpread.and(leftBeforeExceeding10Strikes))
                    .sorted()
                    .collect(Collectors.toList()
                    );
            LOGGER.fine("put strikes: " + putStrikesPredictDelta.toString());

            // clean put list from strikes that the user has already opened positions in.
            LOGGER.info("removing open positions and orders from the strikes.");
            // Strikes are filtered for open positions and orders once, before the retry loop, so
            // every attempt reuses this filtered state.
            helpers.removeOpenPositionAndOrderStrike(LOGGER, IBClient, putStrikesPredictDelta, targetDTE, Underlying.symbol(), "P");
            LOGGER.info("removing open positions and orders from the strikes done");
            LOGGER.fine("puts after filter" + putStrikesPredictDelta.toString());
            tl_panel.chain_subtitle(lang_strings.getStringById("open_trades_removed"));
            LOGGER.info( "Search for Contracts matching the specified criteria.");

            OptionQuote shortPutDetails = null;
            OptionQuote longPutDetails = null;
            // tryCounter only grows on a failed selection; a successful pass returns. So there are
            // at most three attempts with two 5-second pauses, and the third failure propagates to
            // the caller.
            int tryCounter = 0;
            // up to three attempts to find matching contracts
            while(tryCounter < 3){

                try {
                    LOGGER.info(""); // Terminal log break
                    LOGGER.info("Run Nr.: " + (tryCounter+1));

                    // Short put: the mid (bid + ask) / 2 must lie in [2.0, 4.0], and the one
                    // nearest 3.0 wins. An empty selection throws NoSuchElementException and
                    // triggers a retry.
                    List<OptionQuote> OSPs = helpers.validateStrikesAndGetGreeksSPXWOnlyAsk(putStrikesPredictDelta, "P", targetDTE, LOGGER, IBClient, debug);

                    // SHORT PUT: mid price closest to 3.0 within +/- 1.0
                    shortPutDetails = OSPs.stream()
                            .filter(
                                    obj -> ((obj.getBidprice() + obj.getAskprice()) / 2.0) >= (3.0 - 1.0)
                            )
                            .filter(
                                    obj -> ((obj.getBidprice() + obj.getAskprice()) / 2.0) <= (3.0 + 1.0)
                            )
                            .min(Comparator.comparingDouble(option -> Math.abs(((option.getBidprice() + option.getAskprice()) / 2.0) - 3.0)))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Put"));
                    LOGGER.info("SP: " + shortPutDetails.toStringSimple());

                    // LONG PUT
                    OptionQuote longPutcheapWeekly = OSPs.stream()
                            .filter(
                                    obj -> obj.getAskprice() <= 0.1
                            )
                            .filter(
                                    obj -> obj.getAskprice() >= 0.1
                            )
                            .min(Comparator.comparingDouble(option -> Math.abs(option.getDetails().contract().strike() - underlying_price)))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Put Cheap"));
                    LOGGER.info("LP Cheap: " + longPutcheapWeekly.toStringSimple());
                    // In this routine the window around the target is [target - 5, target + 10]. A
                    // short put at 5800 accepts 5695 to 5710.
                    double longPutCheapSearchStrike = shortPutDetails.getDetails().contract().strike() - 100.0;
                    OptionQuote longPutcheapDistance = OSPs.stream()
                            .filter(
                                    obj -> (obj.getDetails().contract().strike() >= longPutCheapSearchStrike - 5.0)
                            )
                            .filter(
                                    obj -> (obj.getDetails().contract().strike() <= longPutCheapSearchStrike + 10.0)
                            )
                            .min(Comparator.comparingDouble(option -> Math.abs(option.getDetails().contract().strike() - longPutCheapSearchStrike)))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Put Dist"));
                    LOGGER.info("LP Dist : " + longPutcheapDistance.toStringSimple());

                    // use the higher of both long put strikes
                    longPutDetails = longPutcheapDistance;
                    // Keeping the higher of the two long strikes gives the narrower put spread.
                    if(longPutcheapWeekly.getDetails().contract().strike() > longPutcheapDistance.getDetails().contract().strike()){
                        longPutDetails = longPutcheapWeekly;
                    }

                    LOGGER.info("LP      : " + longPutDetails.toStringSimple());

                } catch(NoSuchElementException e){
                    // Each retry requests greeks again for the same strike lists. The lists are
                    // filtered once, before the loop, and are not rebuilt here.
                    tryCounter += 1;
                    if (tryCounter == 3){
                        throw e;
                    }

                    LOGGER.info(lang_strings.getStringById("no_con_found_retry"));
                    LOGGER.info( e.getMessage() );
                    try {
                        TimeUnit.SECONDS.sleep(5);
                    } catch (InterruptedException ee) {
                        throw new RuntimeException(ee);
                    }
                    continue;
                }

                LOGGER.info("Contracts Selected.");

                // request and validate Conids for orders
                try {
                    // Requests here go to TWS one at a time, each on its own synchronous lookup.
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

                // Each leg's contract is replaced by the first contract TWS returns for it. An
                // empty lookup throws from getFirst, which is outside the retry catch, so it ends
                // the run.
                Contract contractShortPut = IBClient.fetchContractDetailsSynchronously(shortPutDetails.getDetails().contract()).getFirst().contract();
                shortPutDetails.getDetails().contract(contractShortPut);
                Contract contractLongPut = IBClient.fetchContractDetailsSynchronously(longPutDetails.getDetails().contract()).getFirst().contract();
                longPutDetails.getDetails().contract(contractLongPut);

                LOGGER.info("Details received.");
                LOGGER.info("SP: " + orderHelper.getOptionDetails(shortPutDetails.getDetails(), IBClient).toStringSimple());
                LOGGER.info("LP: " + longPutDetails.toStringSimple());

                tl_panel.chain_green();
                tl_panel.transmit_orange();
                LOGGER.info("Build and Place buy Order");

                // OPTIONAL SEND ORDER TO TELEGRAM CHANNEL
                if ( PROPERTIES.getBoolean("send_telegram_notification", false) ) {
                    TelegramNotifier tlg_help = new TelegramNotifier();
                    StringBuilder messageBuilder = new StringBuilder();
                    messageBuilder.append(lang_strings.getStringById("entry") + " " + PROPERTIES.getString("name"));
                    messageBuilder.append(System.lineSeparator());
                    tlg_help.sendMessageToUserID(
                            PROPERTIES.getString("telegram_chat_id"),
                            messageBuilder.toString(),
                            LOGGER
                    );
                }

                return;
            }

        } else {
            tl_panel.chain_red();
            tl_panel.chain_subtitle(lang_strings.getStringById("no_con_found") + " " + targetDTE);
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + targetDTE);
        }
    }

    /**
     * Runs one pass of the SPX 0DTE entry: validates SPX, selects a put spread and a call spread
     * from the SPXW/CBOE chain, places both orders, and waits for each to fill or cancel. A
     * successful pass returns from inside the retry loop; every failure ends in an exception.
     */
    public void executeRMEIC_SPX(Logger LOGGER, EWrapperImpl IBClient, PropertiesConfiguration PROPERTIES, LogFrameRMEIC LogFrameFlowMonitor){

        // Get Traffic Lights Panel
        ContractHelper contractHelper0dte = new ContractHelper();
        String optionChainTradingClass = "SPXW"; // SPXW
        String smartRouting = "CBOE";
        Contract Underlying = contractHelper0dte.get_SPX_index();
        TrafficLightPanel tl_panel = LogFrameFlowMonitor.getTLPanel();
        tl_panel.all_gray();
        tl_panel.wait_green(); // First panel is green because we started this algo

        String accountId = PROPERTIES.getString("account_id");
        boolean debug = PROPERTIES.getBoolean("debug", false);
        int contracts_multiplier = PROPERTIES.getInt("contracts_multiplier");

        // Initialize decimal format
        DecimalFormatSymbols us = new DecimalFormatSymbols(Locale.US);
        new DecimalFormat("#0.00", us);

        // Initialize helper classes
        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        // Check IB Client connection and sett important market data settings via helper
        if(!IBClient.isConnected()){
            // Only the local IBClient reference is replaced; the caller still holds the one it
            // passed in. The connection is tested again afterwards, because the reconnect may
            // fail.
            IBClient = this.reconnectTWSifNotConnected(LOGGER, IBClient, PROPERTIES);
        }
        if (!IBClient.isConnected()) {
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        } else {
            this.setMarketDataPrintTimeAndCheckMultipleAccounts(LOGGER, IBClient, PROPERTIES);
        }
        tl_panel.tws_con_green();

        // Get current price of underlying asset (index spx)
        tl_panel.ul_pricet_orange();


        // validate underlying contract
        LOGGER.info("Validate: " + Underlying.symbol());
        // getFirst throws on an empty result, so the else branch is reached only when the first
        // element is null.
        ContractDetails UnderlyingContractDetails = IBClient.fetchContractDetailsSynchronously(Underlying).getFirst();
        if( UnderlyingContractDetails != null){
            LOGGER.info("Validated: " + UnderlyingContractDetails.longName());
        } else {
            throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
        }
        tl_panel.ul_price_subtitle("");
        double underlyingPrice = getAndPrintUnderlyingPrice(LOGGER, IBClient, Underlying, UnderlyingContractDetails);
        tl_panel.ul_price_subtitle(Underlying.symbol() + ": " + underlyingPrice);
        tl_panel.ul_price_green();


        // technical indicators are not checked here
        LOGGER.info("indicator ignored");
        tl_panel.indicator_subtitle("ignored");
        tl_panel.indicator_green();

        // Get current Option Chain and expiring options from current date
        tl_panel.chain_orange();
        ArrayList optionChains = IBClient.reqOptChainGeneric(UnderlyingContractDetails);
        Predicate<OptionChainDetails> optionChainTradingClassFilter = optionChain -> Objects.equals(optionChain.tradingClass, optionChainTradingClass);
        Predicate<OptionChainDetails> optionChainExchangeFilter = optionChain -> Objects.equals(optionChain.exchange, smartRouting);
        // The first chain with trading class SPXW and exchange CBOE is used. If none matches,
        // getFirst throws NoSuchElementException before any panel turns red.
        OptionChainDetails contractId = (OptionChainDetails) optionChains
                .stream()
                .filter(optionChainTradingClassFilter)
                .filter(optionChainExchangeFilter)
                .toList().getFirst();

        // the expirations of the chain are not ordered and have to be checked for the target date
        String targetDTE = helpers.getDTEString(0);
        LOGGER.fine("filter for expiry date: " + targetDTE);
        // Expirations are unordered, so membership is tested rather than position. A missing date
        // turns the chain panel red and aborts the run.
        if(contractId.expirations.contains(targetDTE)){

            LOGGER.info( lang_strings.getStringById("con_found"));

            Set<Double> strikes = contractId.strikes;
            double underlying_price = underlyingPrice;

            // Get/ define the listings of all the strikes for calls and puts, sorted ascending
            double otm_points = 0.0; // 1.0 = 1 point otm
            // With otm_points at 0, puts are strikes strictly below the underlying and above it
            // minus 500. At 5850 that means strikes in (5350, 5850).
            Predicate<Double> rightOfLongInPutSpread = strike -> strike < underlying_price + otm_points;
            Predicate<Double> leftBeforeExceeding10Strikes = strike -> strike > underlying_price - 500;
            List <Double> putStrikesPredictDelta = strikes
                    .stream()
                    .filter(rightOfLongInPutSpread.and(leftBeforeExceeding10Strikes))
                    .sorted()
                    .collect(Collectors.toList()
                    );

            // same for calls
            Predicate<Double> leftOfLongInCallSpread = strike -> strike < underlying_price + 500;
            // Calls are strikes strictly above the underlying minus otm_points and below it plus
            // 500. At 5850 that means strikes in (5850, 6350). A strike equal to the underlying is
            // in neither list.
            Predicate<Double> rightBeforeExceeding = strike -> strike > underlying_price - otm_points;
            List <Double> callStrikesPredictDelta = strikes
                    .stream()
                    .filter(leftOfLongInCallSpread.and(rightBeforeExceeding))
                    .sorted()
                    .collect(Collectors.toList())
                    ;

            // clean put and call lists from strikes that the user has already opened positions in.
            LOGGER.fine("put strikes: " + putStrikesPredictDelta.toString());
            LOGGER.info("removing open positions and orders from the strikes.");
            // Strikes are filtered for open positions and orders once, before the retry loop, so
            // every attempt reuses this filtered state.
            helpers.removeOpenPositionAndOrderStrike(LOGGER, IBClient, putStrikesPredictDelta, targetDTE, Underlying.symbol(), "P");
            LOGGER.info("removing open positions and orders from the strikes done");
            LOGGER.fine("puts after filter" + putStrikesPredictDelta.toString());
            LOGGER.fine("call strikes: " + callStrikesPredictDelta.toString());
            LOGGER.info("removing open positions and orders from the strikes.");
            helpers.removeOpenPositionAndOrderStrike(LOGGER, IBClient, callStrikesPredictDelta, targetDTE, Underlying.symbol(),"C");
            LOGGER.info("removing open positions and orders from the strikes done");
            LOGGER.fine("call after filter" + callStrikesPredictDelta.toString());
            tl_panel.chain_subtitle(lang_strings.getStringById("open_trades_removed"));
            LOGGER.info( "Search for Contracts matching the specified criteria.");

            OptionQuote shortPutDetails = null;
            OptionQuote longPutDetails = null;
            OptionQuote shortCallDetails = null;
            OptionQuote longCallDetails = null;
            // tryCounter only grows on a failed selection; a successful pass returns. So there are
            // at most three attempts with two 5-second pauses, and the third failure propagates to
            // the caller.
            int tryCounter = 0;
            // up to three attempts to find matching contracts
            while(tryCounter < 3){

                // try to find the Options ...
                try {
                    LOGGER.info(""); // Terminal log break
                    LOGGER.info("Run Nr.: " + (tryCounter+1));

                    // Short put: the mid (bid + ask) / 2 must lie in [4.0, 6.0], and the one
                    // nearest 5.0 wins. A bid of 4.8 and an ask of 5.4 gives a mid of 5.1, which
                    // is 0.1 away. Cheap long put: the ask must lie in [0.05, 0.10], and the
                    // strike nearest the underlying wins.
                    List<OptionQuote> OSPs = helpers.validateStrikesAndGetGreeksSPXWOnlyAsk(putStrikesPredictDelta, "P", targetDTE, LOGGER, IBClient, debug);
                    // Short call: the mid must lie in [2.0, 4.0], and the one nearest 3.0 wins.
                    // Cheap long call: the ask must lie in [0.05, 0.10], and the strike nearest
                    // the underlying wins. Any empty selection throws NoSuchElementException and
                    // triggers a retry.
                    List<OptionQuote> OSCs = helpers.validateStrikesAndGetGreeksSPXWOnlyAsk(callStrikesPredictDelta, "C", targetDTE, LOGGER, IBClient, debug);

                    // SHORT PUT: mid price closest to 5.0 within +/- 1.0
                    shortPutDetails = OSPs.stream()
                            .filter(
                                    obj -> ((obj.getBidprice() + obj.getAskprice()) / 2.0) >= (5.0 - 1.0)
                            )
                            .filter(
                                    obj -> ((obj.getBidprice() + obj.getAskprice()) / 2.0) <= (5.0 + 1.0)
                            )
                            .min(Comparator.comparingDouble(option -> Math.abs(((option.getBidprice() + option.getAskprice()) / 2.0) - 5.0)))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Put"));
                    LOGGER.info("SP: " + shortPutDetails.toStringSimple());

                    // LONG PUT
                    OptionQuote longPutcheapWeekly = OSPs.stream()
                            .filter(
                                    obj -> obj.getAskprice() <= 0.1
                            )
                            .filter(
                                    obj -> obj.getAskprice() >= 0.05
                            )
                            .min(Comparator.comparingDouble(option -> Math.abs(option.getDetails().contract().strike() - underlying_price)))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Put Cheap"));
                    LOGGER.info("LP Cheap: " + longPutcheapWeekly.toStringSimple());
                    // filter P candidates for distance from the short put strike
                    double longPutCheapSearchStrike = shortPutDetails.getDetails().contract().strike() - 100.0;
                    OptionQuote longPutcheapDistance = OSPs.stream()
                            .filter(
                                    obj -> (obj.getDetails().contract().strike() >= longPutCheapSearchStrike)
                            )
                            .filter(
                                    obj -> (obj.getDetails().contract().strike() <= longPutCheapSearchStrike + 10.0)
                            )
                            .min(Comparator.comparingDouble(option -> Math.abs(option.getDetails().contract().strike() - longPutCheapSearchStrike)))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Put Dist"));
                    LOGGER.info("LP Dist : " + longPutcheapDistance.toStringSimple());

                    // use the higher of both long put strikes
                    longPutDetails = longPutcheapDistance;
                    // Keeping the higher long strike keeps the long put closer to the short put.
                    // For a short put at 5800 with a distance pick of 5700 and a cheap pick of
                    // 5720, the long leg is 5720, making the spread 80 points wide.
                    if(longPutcheapWeekly.getDetails().contract().strike() > longPutcheapDistance.getDetails().contract().strike()){
                        longPutDetails = longPutcheapWeekly;
                    }

                    LOGGER.info("LP      : " + longPutDetails.toStringSimple());

                    // SHORT CALL: mid price closest to 3.0 within +/- 1.0
                    shortCallDetails = OSCs.stream()
                            .filter(
                                    obj -> ((obj.getBidprice() + obj.getAskprice()) / 2.0) >= (3.0 - 1.0)
                            )
                            .filter(
                                    obj -> ((obj.getBidprice() + obj.getAskprice()) / 2.0) <= (3.0 + 1.0)
                            )
                            .min(Comparator.comparingDouble(option -> Math.abs(((option.getBidprice() + option.getAskprice()) / 2.0) - 3.0)))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Call"));
                    LOGGER.info("SC: " + shortCallDetails.toStringSimple());

                    // LONG CALL
                    OptionQuote longCalcheapWeekly = OSCs.stream()
                        .filter(
                                obj -> obj.getAskprice() <= 0.1
                        )
                        .filter(
                                obj -> obj.getAskprice() >= 0.05
                        )
                        .min(Comparator.comparingDouble(option -> Math.abs(option.getDetails().contract().strike() - underlying_price)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Call Cheap"));
                    LOGGER.info("LC Cheap: " + longCalcheapWeekly.toStringSimple());

                    // filter C candidates for distance from the short call strike
                    double longCallcheapSearchStrike = shortCallDetails.getDetails().contract().strike() + 100.0;
                    // The mirror of the put search: the target is the short call strike + 100 and
                    // the window is [target - 10, target]. A short call at 6000 accepts 6090 to
                    // 6100.
                    OptionQuote longCalcheapDistance = OSCs.stream()
                        .filter(
                                obj -> (obj.getDetails().contract().strike() >= longCallcheapSearchStrike - 10.0)
                        )
                        .filter(
                                obj -> (obj.getDetails().contract().strike() <= longCallcheapSearchStrike)
                        )
                        .min(Comparator.comparingDouble(option -> Math.abs(option.getDetails().contract().strike() - longCallcheapSearchStrike)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Call Dist"));
                    LOGGER.info("LC Dist : " + longCalcheapDistance.toStringSimple());

                    // use the lower of both long call strikes
                    longCallDetails = longCalcheapDistance;
                    // Keeping the lower long strike keeps the long call closer to the short call.
                    // For a short call at 6000 with a distance pick of 6100 and a cheap pick of
                    // 6080, the long leg is 6080.
                    if(longCalcheapWeekly.getDetails().contract().strike() < longCalcheapDistance.getDetails().contract().strike()){
                        longCallDetails = longCalcheapWeekly;
                    }
                    LOGGER.info("LC      : " + longCallDetails.toStringSimple());

                } catch(NoSuchElementException e){
                    // Each retry requests greeks again for the same strike lists. The lists are
                    // filtered once, before the loop, and are not rebuilt here.
                    tryCounter += 1;
                    if (tryCounter == 3){
                        throw e;
                    }

                    LOGGER.info(lang_strings.getStringById("no_con_found_retry"));
                    LOGGER.info( e.getMessage() );
                    try {
                        TimeUnit.SECONDS.sleep(5);
                    } catch (InterruptedException ee) {
                        throw new RuntimeException(ee);
                    }
                    continue;
                }

                LOGGER.info("Contracts Selected.");

                // request and validate Conids for orders
                try {
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }


                // Each leg's contract is replaced by the first contract TWS returns for it. An
                // empty lookup throws from getFirst, which is outside the retry catch, so it ends
                // the run.
                Contract contractShortPut = IBClient.fetchContractDetailsSynchronously(shortPutDetails.getDetails().contract()).getFirst().contract();
                shortPutDetails.getDetails().contract(contractShortPut);
                Contract contractShortCall = IBClient.fetchContractDetailsSynchronously(shortCallDetails.getDetails().contract()).getFirst().contract();
                shortCallDetails.getDetails().contract(contractShortCall);
                Contract contractLongPut = IBClient.fetchContractDetailsSynchronously(longPutDetails.getDetails().contract()).getFirst().contract();
                longPutDetails.getDetails().contract(contractLongPut);
                Contract contractLongCall = IBClient.fetchContractDetailsSynchronously(longCallDetails.getDetails().contract()).getFirst().contract();
                longCallDetails.getDetails().contract(contractLongCall);

                LOGGER.info("Details received.");

                // Refresh options Details of the short legs
                shortPutDetails =  orderHelper.getOptionDetails(shortPutDetails.getDetails(), IBClient);
                shortCallDetails =  orderHelper.getOptionDetails(shortCallDetails.getDetails(), IBClient);

                LOGGER.info("SP: " + shortPutDetails.toStringSimple());
                LOGGER.info("LP: " + longPutDetails.toStringSimple());
                LOGGER.info("SC: " + shortCallDetails.toStringSimple());
                LOGGER.info("LC: " + longCallDetails.toStringSimple());

                tl_panel.chain_green();
                tl_panel.transmit_orange();
                LOGGER.info("Build and Place buy Order");
                // The put side is sized contracts_multiplier << 1, which is twice the multiplier,
                // and the call side three times it. A multiplier of 2 gives 4 put spreads and 6
                // call spreads. Both orders are submitted before either is awaited.
                int spOrderId = orderHelper.entry_order_complete_leg_by_leg(LOGGER, IBClient, accountId, PROPERTIES.getString("nickname_human"), contracts_multiplier << 1, 80.0, false, 7, longPutDetails, shortPutDetails);
                int scOrderId = orderHelper.entry_order_complete_leg_by_leg(LOGGER, IBClient, accountId, PROPERTIES.getString("nickname_human"), contracts_multiplier * 3, 80.0, false, 7, longCallDetails, shortCallDetails);


                tl_panel.transmit_green();
                tl_panel.wait_for_fill_orange();
                LOGGER.info("Wait for Fill.");
                // The waits run one after the other, so the call order is checked only once the
                // put wait has returned.
                OpenOrderDetails spOpenOrderDetails = orderHelper.waitForOrderToBeFilledOrCancel(spOrderId, 5, IBClient, LOGGER, lang_strings);
                OpenOrderDetails scOpenOrderDetails = orderHelper.waitForOrderToBeFilledOrCancel(scOrderId, 5, IBClient, LOGGER, lang_strings);

                LogFrameFlowMonitor.printLogAndUI("calls entry order: ");
                LogFrameFlowMonitor.printLogAndUI(scOpenOrderDetails.toString());
                LogFrameFlowMonitor.printLogAndUI("puts entry order: ");
                LogFrameFlowMonitor.printLogAndUI(spOpenOrderDetails.toString());

                tl_panel.wait_for_fill_green();
                tl_panel.attach_exit_orders_green();

                // OPTIONAL SEND ORDER TO TELEGRAM CHANNEL
                if ( PROPERTIES.getBoolean("send_telegram_notification", false) ) {
                    // CALL TELEGRAM HELPER METHOD
                    TelegramNotifier tlg_help = new TelegramNotifier();
                    StringBuilder messageBuilder = new StringBuilder();
                    messageBuilder.append(lang_strings.getStringById("entry") + " " + PROPERTIES.getString("name"));
                    messageBuilder.append(System.lineSeparator());
                    messageBuilder.append(
                            "Calls: " +
                                    scOpenOrderDetails.getStatus() + ", " +
                                    scOpenOrderDetails.getFilled() + ", " +
                                    scOpenOrderDetails.getAvgFillPrice() + "$"
                    );
                    messageBuilder.append(System.lineSeparator());
                    messageBuilder.append(
                            "Puts: " +
                                    spOpenOrderDetails.getStatus() + ", " +
                                    spOpenOrderDetails.getFilled() + ", " +
                                    spOpenOrderDetails.getAvgFillPrice() + "$"
                    );
                    tlg_help.sendMessageToUserID(
                            PROPERTIES.getString("telegram_chat_id"),
                            messageBuilder.toString(),
                            LOGGER
                    );
                }

                // Reached only after both orders have been placed and their waits have returned,
                // so a notification always follows order placement.
                return;
            }

        } else {
            tl_panel.chain_red();
            tl_panel.chain_subtitle(lang_strings.getStringById("no_con_found") + " " + targetDTE);
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + targetDTE);
        }


    }

    public void executeRMEIC_SPX_delta_based(final Logger logger, EWrapperImpl wrapper, final PropertiesConfiguration configFile, final LogFrameRMEIC logFrameRMEIC){

        /* --------- CONTRACT --------- */
        final ContractHelper contractHelper = new ContractHelper();
        final String use_only_exchange = "CBOE";
        final String use_only_trading_class= "SPXW";
        final Contract contract = contractHelper.get_SPX_index();

        /* --------- TRAFFIC LIGHT PANEL --------- */
        final TrafficLightPanel tlp = logFrameRMEIC.getTLPanel();
        // Reset every light before this run marks its own progress.
        tlp.all_gray();
        tlp.wait_green();

        /* --------- VARIOUS --------- */
        final String account_id = configFile.getString("account_id");
        final boolean debug = configFile.getBoolean("debug", false);
        // getInt without a default has no fallback, so this key must be present in the
        // configuration.
        final int multiplier = configFile.getInt("contracts_multiplier");
        final DecimalFormatSymbols separator = new DecimalFormatSymbols(Locale.US);
        final DecimalFormat df_34 = new DecimalFormat("#0.00", separator);

        /* --------- HELPERS --------- */
        final Helpers helpers = new Helpers();
        final OrderHelper order_helper = new OrderHelper();

        /* --------- WRAPPER --------- */
        if(!wrapper.isConnected())
            wrapper = reconnectTWSifNotConnected(logger, wrapper, configFile);

            // This check sits outside the preceding if. It runs whether or not a reconnect
            // happened, so the account check always follows a live connection.
            if(!wrapper.isConnected())
                throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
            else{
                setMarketDataPrintTimeAndCheckMultipleAccounts(logger, wrapper, configFile);
            }

        /* ---------- TWS ------------ */
        tlp.tws_con_green();
        tlp.ul_pricet_orange();

        /* --------- UNDERLYING --------- */
        logger.info("Validate: " + contract.symbol());
        // getFirst throws NoSuchElementException when no details come back. The null test below
        // covers only a null first element.
        ContractDetails details = wrapper.fetchContractDetailsSynchronously(contract).getFirst();
        if (details == null) throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
        logger.info("Validated: " + details.longName());
        tlp.ul_price_subtitle("");

        /* --------- UNDERLYING PRICE --------- */
        final double underlyingPrice = getAndPrintUnderlyingPrice(logger, wrapper, contract, details);
        tlp.ul_price_subtitle(contract.symbol() + ": " + underlyingPrice);
        tlp.ul_price_green();

        /* --------- INDICATOR--------- */
        logger.info("indicator ignored");
        tlp.indicator_subtitle("ignored");
        tlp.indicator_green();

        /* --------- OPTION CHAIN --------- */
        tlp.chain_orange();
        List<OptionChainDetails> optionChainList = wrapper.reqOptChainGeneric(details);
        // keep only the chain with trading class "SPXW" on the "CBOE" exchange
        Predicate<OptionChainDetails> isPreferredTradingClass = opt_chain -> Objects.equals(opt_chain.tradingClass, use_only_trading_class);
        Predicate<OptionChainDetails> isPreferredExchange= opt_chain -> Objects.equals(opt_chain.exchange, use_only_exchange);
        // Throws NoSuchElementException if no chain has both trading class SPXW and exchange CBOE.
        // This is outside the retry loop.
        OptionChainDetails optChain = optionChainList.stream().filter(isPreferredTradingClass).filter(isPreferredExchange).toList().getFirst();

        // calculate Date.
        String dateStringSaved = helpers.getDTEString(0);
        logger.fine("filter for expiry date: " + dateStringSaved);

        // Everything from here to the return runs only when the expiry exists in the chain.
        // Otherwise control falls through to the red light and exception below.
        if(optChain.expirations.contains(dateStringSaved)) {
            logger.info(lang_strings.getStringById("con_found"));

            // OTM Options : all Puts below the ATM and all Calls above the ATM.
            Set<Double> strikes = optChain.strikes;

            // Filtering the List<Double> Strikes
            final double MAX_STRIKE_DIFF_FROM_UL_PRICE_CALL = 500;
            Predicate<Double> filterCallsTooFarOtm = call -> {
                if(call < underlyingPrice + MAX_STRIKE_DIFF_FROM_UL_PRICE_CALL) return true; else return false;
            };
            final double MIN_STRIKE_DIFF_FROM_UL_PRICE_PUT = 0;
            Predicate<Double> filterPutsItm = put -> {
                if(put < underlyingPrice + MIN_STRIKE_DIFF_FROM_UL_PRICE_PUT) return true; else return false;
            };
            final double MAX_STRIKE_DIFF_FROM_UL_PRICE_PUT = -500;
            Predicate<Double> filterPutsTooFarOtm = put -> {
                if(put > underlyingPrice + MAX_STRIKE_DIFF_FROM_UL_PRICE_PUT) return true; else return false;
            };
            final double MIN_STRIKE_DIFF_FROM_UL_PRICE_CALL = 0;
            Predicate<Double> filterCallsItm = call -> {
                if(call > underlyingPrice + MIN_STRIKE_DIFF_FROM_UL_PRICE_CALL) return true; else return false;
            };
            // Strike becomes filtered and sorted.
            List<Double> put_strikes = strikes.stream().filter(filterPutsTooFarOtm.and(filterPutsItm)).sorted().collect(Collectors.toList());
            List<Double> call_strikes = strikes.stream().filter(filterCallsTooFarOtm.and(filterCallsItm)).sorted().collect(Collectors.toList());

            //Remove all put and call strikes from list where Open Positions and Open Orders exist
            logger.fine("put strikes: " + put_strikes.toString());
            logger.info("removing open positions and orders from the strikes.");
            helpers.removeOpenPositionAndOrderStrike(logger, wrapper, put_strikes, dateStringSaved, contract.symbol(),"P");
            logger.info("removing open positions and orders from the strikes done");
            logger.fine("puts after filter" + put_strikes.toString());

            logger.fine("call strikes: " + call_strikes.toString());
            logger.info("removing open positions and orders from the strikes.");
            helpers.removeOpenPositionAndOrderStrike(logger, wrapper, call_strikes, dateStringSaved, contract.symbol(),"C");
            logger.info("removing open positions and orders from the strikes done");
            logger.fine("call after filter" + call_strikes.toString());
            tlp.chain_subtitle(lang_strings.getStringById("open_trades_removed"));

            logger.info("Search for Contracts matching the specified criteria.");
            int i = 0;
            int max_search_attempts = 3;
            Double used_short_put_strike = null;
            Double used_short_call_strike = null;

            OptionQuote used_long_put_strike = null;
            OptionQuote used_long_call_strike = null;
            OptionQuote short_put = null ;
            OptionQuote long_put = null;
            OptionQuote short_call = null;
            OptionQuote long_call = null;

            // Every leg is rebuilt on each pass, and all four are assigned only at the end of a
            // successful pass. A failure in any selection leaves them null, so the whole set is
            // picked again from fresh quotes.
            while(used_short_put_strike == null || used_short_call_strike == null || used_long_put_strike == null || used_long_call_strike == null) {
                try {
                    logger.info("");
                    logger.info("Run Nr.: " + (i + 1));

                    // Quotes and greeks are fetched again on every pass, so a retry sees current
                    // prices.
                    List<OptionQuote> optionPutDetails = List.of();
                    List<OptionQuote> optionCallDetails = List.of();
                    optionPutDetails = helpers.validateStrikesAndGetGreeksSPXWOnlyAsk(put_strikes, "P", dateStringSaved, logger, wrapper, debug);
                    optionCallDetails = helpers.validateStrikesAndGetGreeksSPXWOnlyAsk(call_strikes, "C", dateStringSaved, logger, wrapper, debug);

                    // 1.) Selecting the short Option
                    short_put = optionPutDetails.stream().filter(p -> p.getDelta() >= (-0.25 - 0.03)).filter(p -> p.getDelta() <= (-0.25 + 0.03)).min(Comparator.comparingDouble(p -> Math.abs(p.getDelta() - (-0.25)))).orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Put"));
                    logger.info("SP: " + short_put.toStringSimple());

                    // 1.1) Long Put with cheap and som distance --> risk protection
                    OptionQuote long_put_cheap = optionPutDetails.stream().filter(p -> p.getAskprice() <= 0.1).filter(p -> p.getAskprice() >= 0.05).min(Comparator.comparingDouble(p -> Math.abs(p.getDetails().contract().strike() - underlyingPrice))).orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Put Cheap"));
                    logger.info("LP Cheap: " + long_put_cheap.toStringSimple());

                    double dist_put = 50.0 * 2;
                    double long_put_far = short_put.getDetails().contract().strike() - dist_put;
                    // Window is [short put strike - 100, short put strike - 90], closest to the
                    // lower edge. For example, a short put at 4950 gives a target of 4850 and
                    // accepts 4850 to 4860.
                    OptionQuote long_put_dist = optionPutDetails.stream().filter(p -> p.getDetails().contract().strike() >= long_put_far).filter(p -> p.getDetails().contract().strike() <= long_put_far + 10.0).min(Comparator.comparingDouble(p -> Math.abs(p.getDetails().contract().strike() - long_put_far))).orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Put Dist"));
                    logger.info("LP Dist : " + long_put_dist.toStringSimple());
                    long_put = long_put_dist;
                    // The long put is whichever candidate has the higher strike, so the wing
                    // nearer the short put wins. For example, a cheap 4870 beats a distance-based
                    // 4850.
                    if(long_put_cheap.getDetails().contract().strike() > long_put_dist.getDetails().contract().strike())
                        long_put = long_put_cheap;
                    logger.info("LP      : " + long_put.toStringSimple());


                    // 2.) Selecting the short Option
                    short_call =  optionCallDetails.stream().filter(p -> p.getDelta() >= (0.2-0.03)).filter(p -> p.getDelta() <= (0.2+0.03)).min(Comparator.comparingDouble(p-> Math.abs(p.getDelta()-0.2))).orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Call"));
                    logger.info("SC: " + short_call.toStringSimple());

                    // 2.1) Long Call with cheap and som distance --> risk protection
                    OptionQuote long_call_cheap = optionCallDetails.stream().filter(p -> p.getAskprice() <= 0.1).filter(p -> p.getAskprice() >= 0.05).min(Comparator.comparingDouble(p-> Math.abs(p.getDetails().contract().strike()-underlyingPrice))).orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Call Cheap"));
                    logger.info("LC Cheap: " + long_call_cheap.toStringSimple());

                    double dist_call = 50.0 * 2;
                    double long_call_far = short_call.getDetails().contract().strike() + dist_call;
                    // Window is [short call strike + 90, short call strike + 100], closest to the
                    // upper edge. For example, a short call at 5050 gives a target of 5150 and
                    // accepts 5140 to 5150.
                    OptionQuote long_call_dist =  optionCallDetails.stream().filter(p -> p.getDetails().contract().strike() >= (long_call_far - 10.0)).filter(p -> p.getDetails().contract().strike() <= long_call_far).min(Comparator.comparingDouble(p-> Math.abs(p.getDetails().contract().strike()-long_call_far))).orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Call Dist"));
                    logger.info("LC Dist : " + long_call_dist.toStringSimple());
                    long_call = long_call_dist;
                    // The long call is whichever candidate has the lower strike, so the wing
                    // nearer the short call wins. For example, a cheap 5120 beats a distance-based
                    // 5150.
                    if(long_call_cheap.getDetails().contract().strike() < long_call_dist.getDetails().contract().strike())
                        long_call = long_call_cheap;
                    logger.info("LC      : " + long_call.toStringSimple());

                    used_short_put_strike = short_put.getDetails().contract().strike();
                    used_short_call_strike = short_call.getDetails().contract().strike();
                    used_long_put_strike = long_put;
                    used_long_call_strike = long_call;

                } catch (NoSuchElementException e) {
                    // i counts failed passes only. The third NoSuchElementException is rethrown,
                    // which gives at most three passes with 5 seconds between them. Other
                    // exception types are not retried.
                    i++;
                    if(i==max_search_attempts) {
                        throw e;
                    }           else {
                        logger.info(lang_strings.getStringById("no_con_found_retry"));
                        logger.info(e.getMessage());
                        try {
                            // An interrupt during the pause aborts the whole run as a
                            // RuntimeException.
                            TimeUnit.SECONDS.sleep(5);
                        } catch (InterruptedException ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                }
            }

            logger.info("Contracts Selected.");
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            // 3.) replace each selected option contract with the full contract fetched from TWS
            short_put.getDetails().contract(wrapper.fetchContractDetailsSynchronously(short_put.getDetails().contract()).getFirst().contract());
            short_call.getDetails().contract(wrapper.fetchContractDetailsSynchronously(short_call.getDetails().contract()).getFirst().contract());
            long_put.getDetails().contract(wrapper.fetchContractDetailsSynchronously(long_put.getDetails().contract()).getFirst().contract());
            long_call.getDetails().contract(wrapper.fetchContractDetailsSynchronously(long_call.getDetails().contract()).getFirst().contract());

            logger.info("Details received.");

            // 4.) fetch the complete option details of the short legs and print all legs
            final OptionQuote short_put_option_details = order_helper.getOptionDetails(short_put.getDetails(), wrapper);
            final OptionQuote short_call_option_details = order_helper.getOptionDetails(short_call.getDetails(), wrapper);

            logger.info("SP: " + short_put_option_details.toStringSimple());
            logger.info("LP: " + long_put.toStringSimple());
            logger.info("SC: " + short_call_option_details.toStringSimple());
            logger.info("LC: " + long_call.toStringSimple());

            // ---------------------------------------------------------------------------------------------
            tlp.chain_green();
            tlp.transmit_orange();
            // ------------------------ Place Orders ----------------------------
            // 5.) Build Contracts, place Orders and TransmitThem
            logger.info("Build and Place buy Order");

            final double put_lmt_price = 4.0;
            final int put_lmt_price_dist = 4;
            final double call_lmt_price = 3.0;
            final int call_lmt_price_dist = 4;

            // The put side and the call side are separate orders, each pairing one long leg with
            // its short leg. The returned IDs are what the fill waits use.
            final int orderID_of_put_multi_combo_leg_order = order_helper.entry_order_complete_leg_by_leg_by_dollar_amount(logger, wrapper, account_id, (String) configFile.getString("nickname_human"), multiplier, put_lmt_price, put_lmt_price_dist, long_put, short_put_option_details);
            final int orderID_of_call_multi_combo_leg_order = order_helper.entry_order_complete_leg_by_leg_by_dollar_amount(logger, wrapper, account_id, (String) configFile.getString("nickname_human"), multiplier, call_lmt_price, call_lmt_price_dist, long_call, short_call_option_details);

            final int transmit_timeout = 5;
            tlp.transmit_green();

            tlp.wait_for_fill_orange();
            logger.info("Wait for Fill.");
            // The waits run one after another, so the call wait starts only after the put wait
            // returns.
            OpenOrderDetails multi_order_open_details_put = order_helper.waitForOrderToBeFilledOrCancel(orderID_of_put_multi_combo_leg_order,transmit_timeout,wrapper, logger, lang_strings);
            OpenOrderDetails multi_order_open_details_call = order_helper.waitForOrderToBeFilledOrCancel(orderID_of_call_multi_combo_leg_order,transmit_timeout,wrapper, logger, lang_strings);
            logFrameRMEIC.printLogAndUI("calls entry order: ");
            logFrameRMEIC.printLogAndUI(multi_order_open_details_call.toString());
            logFrameRMEIC.printLogAndUI("puts entry order: ");
            logFrameRMEIC.printLogAndUI(multi_order_open_details_put.toString());

            tlp.wait_for_fill_green();
            tlp.attach_exit_orders_green();

            // Off unless enabled in the configuration. The message reports status, filled quantity
            // and average fill price for both sides.
            boolean send_telegram_notification = configFile.getBoolean("send_telegram_notification", false);
            if(send_telegram_notification) {
                TelegramNotifier telegramHelpers = new TelegramNotifier();
                StringBuilder message = new StringBuilder();
                message.append(lang_strings.getStringById("entry") + " " + configFile.getString("name") );
                message.append(System.lineSeparator());
                message.append("Calls: " + multi_order_open_details_call.getStatus()+ ", " + multi_order_open_details_call.getFilled()+ ", " + multi_order_open_details_call.getAvgFillPrice()+"$");
                message.append(System.lineSeparator());
                message.append("Puts: " + multi_order_open_details_put.getStatus()+ ", " + multi_order_open_details_put.getFilled()+ ", " + multi_order_open_details_put.getAvgFillPrice()+"$");
                telegramHelpers.sendMessageToUserID(configFile.getString("telegram_chat_id"), message.toString(), logger);
            }
            // Success exits here. The lines after this block are reached only when the expiry is
            // missing.
            return;
        }
            // Marks the chain light red before aborting, so the panel shows where the run stopped.
            tlp.chain_red();
            tlp.chain_subtitle(lang_strings.getStringById("no_con_found") + " " + dateStringSaved);
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + dateStringSaved);
    }

    /**
     * Validates the SPX index and picks a 0 DTE iron condor: short legs with a mid
     * price near the target premium and long wings taken from the cheap or the
     * distance based candidates. Places the put and the call spread, waits for the
     * fills and optionally sends a Telegram message.
     */
    public void executeIC_SPX_25(Logger logger, EWrapperImpl m_client, PropertiesConfiguration config, LogFrameRMEIC log_frame) {

        TrafficLightPanel tl_field;

        ContractHelper contractHelper = new ContractHelper();


        String trading_class_ticker = "SPXW";  // trading class of the option chain

        String trading_class_und = "CBOE"; // exchange for SPX

        Contract underlying = contractHelper.get_SPX_index();

        tl_field = log_frame.getTLPanel();
        tl_field.all_gray();
        tl_field.wait_green();

        String account_id = config.getString("account_id");
        boolean debug = config.getBoolean("debug", false);

        int num_of_cons_per_leg_long = config.getInt("contracts_multiplier");

        // Locale.US keeps a dot as the decimal separator whatever the system locale is.
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decfor = new DecimalFormat("#0.00", otherSymbols);

        Helpers helpers = new Helpers();

        OrderHelper orderHelper = new OrderHelper();


        // A single reconnect attempt is made. If the client is still not connected, the check
        // below stops the run before any request is sent.
        if (!m_client.isConnected()) {
            m_client = this.reconnectTWSifNotConnected(logger, m_client, config);
        }
        if (!m_client.isConnected()) {
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }
        this.setMarketDataPrintTimeAndCheckMultipleAccounts(logger, m_client, config);
        tl_field.tws_con_green();

        tl_field.ul_pricet_orange();


        logger.info("Validate: " + underlying.symbol());

        // validate underlying and get details
        List<ContractDetails> und_details_list = m_client.fetchContractDetailsSynchronously(underlying);
        // assumes only one match
        ContractDetails und_details = und_details_list.getFirst();
        // Only the first contract detail is used. This assumes the SPX index resolves to exactly
        // one match.
        if (und_details == null)
            throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
        logger.info("Validated: " + und_details.longName());

        tl_field.ul_price_subtitle("");
        double current_und_price = this.getAndPrintUnderlyingPrice(
                logger,
                m_client,
                underlying,
                und_details
        );
        tl_field.ul_price_subtitle(underlying.symbol() + ": " + current_und_price);
        tl_field.ul_price_green();


        logger.info("indicator ignored");

        tl_field.indicator_subtitle("ignored");
        tl_field.indicator_green();

        tl_field.chain_orange();
        // get option chain
        ArrayList<OptionChainDetails> options_chain = m_client.reqOptChainGeneric(und_details);  // all available chains


        // Keeps only chains whose trading class is SPXW and whose exchange is CBOE, whatever the
        // predicate names say; getFirst throws if no chain matches both.
        Predicate<OptionChainDetails> trading_class_filter_und = o -> Objects.equals(o.tradingClass, trading_class_ticker);
        Predicate<OptionChainDetails> trading_class_filter_ticker = o -> Objects.equals(o.exchange, trading_class_und);
        OptionChainDetails option_chain_parameters = options_chain.stream()
                .filter(trading_class_filter_und)
                .filter(trading_class_filter_ticker)
                .toList()
                .getFirst();


        final double spread_width = 500;
        final double price_diff_allowed = 1.0;
        final double wing_ask_price_sub_max = 0.05;
        final double wing_dist_from_short = 100.0;
        double position_otm_dist_max_ul_price_short = 500.0;
        double position_otm_dist_min_ul_price_short = 0.0;
        double target_price_short = 2.5;
        double exp_dte = 0;
        // An expiry of 0 DTE means only today's expiration is traded. The run stops if the chain
        // does not list it.
        String expiry = helpers.getDTEString((int) exp_dte);
        logger.fine("filter for expiry date: " + expiry);
        if (!option_chain_parameters.expirations.contains(expiry)) {
            tl_field.chain_red();
            tl_field.chain_subtitle(lang_strings.getStringById("no_con_found") + " " + expiry);
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + expiry);
        }
        logger.info(lang_strings.getStringById("con_found"));


        Set<Double> all_strikes = option_chain_parameters.strikes;
        // caps and Offsets for put and call strikes
        double put_call_cap_offset = 0;


        // put strikes are always lower
        double put_strike_cap = current_und_price + put_call_cap_offset;
        // only consider put strikes up to 500 points below the underlying
        double put_max_otm_dist = current_und_price - position_otm_dist_max_ul_price_short;


        // Put strikes are strictly between price - 500 and price, e.g. 4500 < strike < 5000 for a
        // price of 5000, so an at-the-money strike is excluded.
        Predicate<Double> filter_put_cap = strike -> strike < put_strike_cap;
        Predicate<Double> filter_put_lower_cap = strike -> strike > put_max_otm_dist;
        List<Double> put_strikes = all_strikes.stream().filter(filter_put_cap.and(filter_put_lower_cap)).sorted().collect(Collectors.toList());

        // call strike never lower than underlying
        double call_strike_cap = current_und_price + spread_width;

        // With a minimum distance of 0 this is the underlying price itself, so call strikes lie
        // strictly between price and price + spread_width, e.g. 5000 < strike < 5500.
        double call_strike_lowest_possible = current_und_price - position_otm_dist_min_ul_price_short;


        Predicate<Double> filter_call_lower_cap = strike -> strike > call_strike_lowest_possible;
        Predicate<Double> filter_call_upper_cap = strike -> strike < call_strike_cap;
        List<Double> call_strikes = all_strikes.stream().filter(filter_call_lower_cap.and(filter_call_upper_cap)).sorted().collect(Collectors.toList());

        logger.fine("put strikes: " + put_strikes.toString());
        logger.info("removing open positions and orders from the strikes.");
        // Runs once before the retry loop, so every retry works on the same filtered strike lists.
        helpers.removeOpenPositionAndOrderStrike(logger, m_client, put_strikes, expiry, underlying.symbol(), "P");
        logger.info("removing open positions and orders from the strikes done");
        logger.fine("puts after filter" + put_strikes.toString());
        logger.fine("call strikes: " + call_strikes.toString());
        logger.info("removing open positions and orders from the strikes.");
        helpers.removeOpenPositionAndOrderStrike(logger, m_client, call_strikes, expiry, underlying.symbol(), "C");
        logger.info("removing open positions and orders from the strikes done");
        logger.fine("call after filter" + call_strikes.toString());


        tl_field.chain_subtitle(lang_strings.getStringById("open_trades_removed"));

        logger.info("Search for Contracts matching the specified criteria.");


        // Up to three selection attempts 5 seconds apart; the third failure rethrows the last
        // NoSuchElementException to the caller.
        int mercyLoopCount=0;
        int mercyLoopMax=3;

        OptionQuote sPUT;
        OptionQuote lPUT;
        OptionQuote sCALL;
        OptionQuote lCALL;

        for(;;) {

            try {
                logger.info("");
                logger.info("Run Nr.: "+(mercyLoopCount+1));

                // get details of contracts
                List<OptionQuote> putDetails = List.of();
                List<OptionQuote> callDetails = List.of();



                // Prices are fetched again on every attempt, so a retry can pick different legs.
                // With a target of 2.5 and an allowed difference of 1.0, a short leg needs a mid
                // of 1.5 to 3.5.
                putDetails = helpers.validateStrikesAndGetGreeksSPXWOnlyAsk(put_strikes, "P", expiry, logger, m_client, debug);

                callDetails = helpers.validateStrikesAndGetGreeksSPXWOnlyAsk(call_strikes, "C", expiry, logger, m_client, debug);

                // short put: mid price closest to the target premium within the allowed difference
                sPUT = putDetails.stream().filter(call -> (call.getBidprice() +call.getAskprice())/2 >= (target_price_short - price_diff_allowed))
                        .filter(call -> (call.getBidprice() +call.getAskprice())/2 <= (target_price_short + price_diff_allowed))
                        .min(Comparator.comparingDouble(call -> Math.abs((call.getBidprice() +call.getAskprice())/2 - target_price_short)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Put"));
                logger.info("SP: " + sPUT.toStringSimple());


                // Cheap long put: ask from 0.00 to 0.05. Since all put strikes are below the
                // price, nearest to the price means the highest cheap strike.
                lPUT = putDetails.stream()
                        .filter(call -> call.getAskprice() <=wing_ask_price_sub_max)
                        .filter(call -> call.getAskprice() >=0.00)
                        .min(Comparator.comparingDouble(call -> Math.abs(call.getDetails().contract().strike() - current_und_price)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Put Cheap"));
                logger.info("LP Cheap: " + lPUT.toStringSimple());

                // long put wing about 100 pts below the short put
                double target_long_put_price = sPUT.getDetails().contract().strike() - wing_dist_from_short;
                // Accepts strikes from the target up to 10 points above it, e.g. a short put at
                // 4900 allows 4800 to 4810. If no strike falls in that band, the attempt fails
                // even when a cheap wing exists.
                var lPUT2 = putDetails.stream().filter(c-> c.getDetails().contract().strike()>=target_long_put_price)
                        .filter(c-> c.getDetails().contract().strike()<=(target_long_put_price+10))
                        .min(Comparator.comparingDouble(call -> Math.abs(call.getDetails().contract().strike() - target_long_put_price)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Put Dist"));
                logger.info("LP Dist : " + lPUT2.toStringSimple());
                // the wing nearer to the money is used
                if(lPUT.getDetails().contract().strike()<=lPUT2.getDetails().contract().strike()){
                    // On equal strikes the distance candidate wins; the cheap wing is kept only
                    // when its strike is strictly higher.
                    lPUT = lPUT2;
                }
                logger.info("LP      : " + lPUT.toStringSimple());


                // short call: mid price closest to the target premium within the allowed difference
                sCALL = callDetails.stream().filter(call -> (call.getBidprice() +call.getAskprice())/2 >= (target_price_short - price_diff_allowed))
                        .filter(call -> (call.getBidprice() +call.getAskprice())/2 <= (target_price_short + price_diff_allowed))
                        .min(Comparator.comparingDouble(call -> Math.abs((call.getBidprice() +call.getAskprice())/2 - target_price_short)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Call"));
                logger.info("SC: " + sCALL.toStringSimple());


                // The call's cheap band is 0.05 to 0.10, not the put's 0.00 to 0.05 from
                // wing_ask_price_sub_max. Nearest to the price means the lowest cheap call strike.
                var lCALL3 = callDetails.stream()
                        .filter(call -> call.getAskprice() <=0.10)
                        .filter(call -> call.getAskprice()>=0.05)
                        .min(Comparator.comparingDouble(call -> Math.abs(call.getDetails().contract().strike() - current_und_price)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Call Cheap"));
                logger.info("LC Cheap: " + lCALL3.toStringSimple());

                // long call wing about 100 pts above the short call
                double target_long_call_price = sCALL.getDetails().contract().strike() + wing_dist_from_short;

                // Accepts strikes from 10 points below the target up to the target, e.g. a short
                // call at 5100 allows 5190 to 5200.
                var lCALL2 = callDetails.stream().filter(c-> c.getDetails().contract().strike()>=(target_long_call_price-10))
                        .filter(c-> c.getDetails().contract().strike()<=target_long_call_price)
                        .min(Comparator.comparingDouble(call -> Math.abs(call.getDetails().contract().strike() - target_long_call_price)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Call Dist"));
                logger.info("LC Dist : " + lCALL2.toStringSimple());


                lCALL = lCALL2;
                // the wing nearer to the money is used
                if(lCALL3.getDetails().contract().strike()< lCALL2.getDetails().contract().strike()){
                    lCALL = lCALL3;
                }
                logger.info("LC      : " + lCALL.toStringSimple());


                // Reached only when all four legs were found. Any missing leg throws
                // NoSuchElementException and goes to the catch below.
                break;
            }
            catch(NoSuchElementException e) {
                mercyLoopCount++;
                // The count is checked after incrementing, so attempts one and two retry and
                // attempt three rethrows.
                if(mercyLoopCount==mercyLoopMax) {
                    throw e;
                }
                logger.info(lang_strings.getStringById("no_con_found_retry"));
                logger.info(e.getMessage());

                // An interrupt during the pause aborts the whole run instead of retrying.
                try {TimeUnit.SECONDS.sleep(5);}
                catch (InterruptedException ex) {throw new RuntimeException(ex);}
            }
        }



        logger.info("Contracts Selected.");
        // refresh the selected contracts with the full details from TWS

        ContractDetails target_put_details = m_client.fetchContractDetailsSynchronously(sPUT.getDetails().contract()).getFirst();
        // Replaces the contract inside the selected details with the first match TWS returns for
        // it. The following lines do the same for the other legs.
        sPUT.getDetails().contract(target_put_details.contract());

        ContractDetails target_call_details = m_client.fetchContractDetailsSynchronously(sCALL.getDetails().contract()).getFirst();
        sCALL.getDetails().contract(target_call_details.contract());

        ContractDetails put_details_long_c = m_client.fetchContractDetailsSynchronously(lPUT.getDetails().contract()).getFirst();
        lPUT.getDetails().contract(put_details_long_c.contract());

        ContractDetails target_call_long_details = m_client.fetchContractDetailsSynchronously(lCALL.getDetails().contract()).getFirst();
        lCALL.getDetails().contract(target_call_long_details.contract());

        logger.info("Details received.");


        // Only the short legs get fresh option details here; the long legs keep the prices read
        // during selection.
        sPUT = orderHelper.getOptionDetails(sPUT.getDetails(), m_client);
        sCALL = orderHelper.getOptionDetails(sCALL.getDetails(), m_client);

        logger.info("SP: "+sPUT.toStringSimple());
        logger.info("LP: "+lPUT.toStringSimple());
        logger.info("SC: "+sCALL.toStringSimple());
        logger.info("LC: "+lCALL.toStringSimple());


        tl_field.chain_green();
        tl_field.transmit_orange();


        double preferred_profit_target = 80.0;
        boolean past_mid_market_check = false;
        int legs_to_check_with_mid = 4;


        logger.info("Build and Place buy Order");

        // The put spread is sent as its own order before the call spread. Each call returns a
        // separate order id, so one spread can fill while the other does not.
        int entry_order_id_1 = orderHelper.entry_order_complete_leg_by_leg(
                logger,
                m_client,
                account_id,
                config.getString("nickname_human"),
                num_of_cons_per_leg_long,
                preferred_profit_target,
                past_mid_market_check,
                legs_to_check_with_mid,
                lPUT,
                sPUT
        );
        int entry_order_id_2 = orderHelper.entry_order_complete_leg_by_leg(
                logger,
                m_client,
                account_id,
                config.getString("nickname_human"),
                num_of_cons_per_leg_long,
                preferred_profit_target,
                past_mid_market_check,
                legs_to_check_with_mid,
                lCALL,
                sCALL
        );

        tl_field.transmit_green();
        tl_field.wait_for_fill_orange();


        // entry order numbers and details
        int buy_order_id_1 = entry_order_id_1;
        int buy_order_id_2 = entry_order_id_2;


        logger.info("Wait for Fill.");
        // Waits for the put order to finish before starting to wait for the call order, so the
        // call wait only begins after the put wait returns.
        OpenOrderDetails puts_entry_order = orderHelper.waitForOrderToBeFilledOrCancel(buy_order_id_1, 5, m_client, logger, lang_strings);
        OpenOrderDetails calls_entry_order = orderHelper.waitForOrderToBeFilledOrCancel(buy_order_id_2, 5, m_client, logger, lang_strings);

        log_frame.printLogAndUI("calls entry order: ");
        log_frame.printLogAndUI(calls_entry_order.toString());
        log_frame.printLogAndUI("puts entry order: ");
        log_frame.printLogAndUI(puts_entry_order.toString());



        tl_field.wait_for_fill_green();
        tl_field.attach_exit_orders_green();

        //Send Telegram Message
        if(config.getBoolean("send_telegram_notification", false)){
            TelegramNotifier telegramHelpers = new TelegramNotifier();
            StringBuilder telegram_string = new StringBuilder();
            telegram_string.append(lang_strings.getStringById("entry") +" "+ config.getString("name"));
            telegram_string.append(System.lineSeparator());
            telegram_string.append("Calls: "+calls_entry_order.getStatus()+", " + calls_entry_order.getFilled()+", "+ calls_entry_order.getAvgFillPrice()+"$");
            telegram_string.append(System.lineSeparator());
            telegram_string.append("Puts: "+puts_entry_order.getStatus()+", " + puts_entry_order.getFilled()+", "+ puts_entry_order.getAvgFillPrice()+"$");

            telegramHelpers.sendMessageToUserID(config.getString("telegram_chat_id"), telegram_string.toString(), logger);
        }

    }

    /**
     * This field is never assigned here, but every error and status message goes through it. It
     * must be set before either execute method runs.
     */

    /**
     * Sells one put and one call on the same expiry, each chosen by midprice, and then places and
     * waits on both entry orders. The traffic light panel is moved step by step so the UI shows
     * where a run stopped.
     */
    public void executeIC_SPY(final Logger logger, EWrapperImpl ibClient,
                              PropertiesConfiguration config, LogFrameRMEIC logFrame)
    {
        final ContractHelper contractHelper = new ContractHelper();
        final String symbol = "SPY";
        final String exchange = "SMART";
        final Contract contract = contractHelper.get_SPY_etf();

        TrafficLightPanel tlp = logFrame.getTLPanel();
        tlp.all_gray();
        tlp.wait_green();

        final String account_id = config.getString("account_id");
        final boolean debug = config.getBoolean("debug", false);
        final int contracts_multiplier = config.getInt("contracts_multiplier");

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", otherSymbols);
        Helpers h = new Helpers();
        OrderHelper oh = new OrderHelper();

        if ( !ibClient.isConnected() ) {
            // Reassigning the parameter only changes the client used inside this method; the
            // caller keeps its own reference.
            ibClient = reconnectTWSifNotConnected(logger, ibClient, config);
        }

        // This is checked again after the reconnect attempt so the run stops before any contract
        // request when TWS is still unreachable.
        if ( !ibClient.isConnected() ) {
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }

        /// market data type and TWS number check
        this.setMarketDataPrintTimeAndCheckMultipleAccounts(logger, ibClient, config);
        tlp.tws_con_green();

        // validate underlying
        tlp.ul_pricet_orange();
        logger.info("Validate: " + contract.symbol());
        ContractDetails contractDetails = ibClient.fetchContractDetailsSynchronously(contract).getFirst();
        if (contractDetails == null) { throw new RuntimeException(lang_strings.getStringById("ul_not_found")); }
        logger.info("Validated: " + contractDetails.longName());

        // get and print underlying price
        tlp.ul_price_subtitle("");
        double underlyingPrice = this.getAndPrintUnderlyingPrice(logger, ibClient, contract, contractDetails);
        tlp.ul_price_subtitle(contract.symbol() + ": " + underlyingPrice);
        tlp.ul_price_green();

        // indicator business here
        logger.info("indicator ignored");
        tlp.indicator_subtitle("ignored");
        tlp.indicator_green();

        // get chain here ...
        tlp.chain_orange();
        ArrayList<OptionChainDetails> optChains = ibClient.reqOptChainGeneric(contractDetails);
        Predicate<OptionChainDetails> tradingClassFilter = q -> Objects.equals(q.tradingClass, symbol);
        Predicate<OptionChainDetails> exchangeFilter = q -> Objects.equals(q.exchange, exchange);
        // If no chain has trading class SPY on SMART, getFirst throws NoSuchElementException. This
        // happens outside the retry loop, so it is never retried.
        OptionChainDetails target_chain = optChains.stream().filter(tradingClassFilter).filter(exchangeFilter).toList().getFirst();

        // do some filtering and print the expiration dates
        // filter for the expiration date we want
        String expDateToCheck = h.getDTEString(0);
        logger.fine("filter for expiry date: " + expDateToCheck);

        // The expiry string must match an entry of the chain exactly, because Set.contains
        // compares whole strings. Otherwise the else branch marks the chain red and throws.
        if (target_chain.expirations.contains(expDateToCheck))  {
            logger.info(lang_strings.getStringById("con_found"));
            Set<Double> possibleStrikes = target_chain.strikes;
            List<Double> possibleStrikesPutsList;
            List<Double> possibleStrikesCallsList;

            // Puts keep only strikes strictly between underlyingPrice - 50 and underlyingPrice,
            // e.g. at 500.00 this is 450 < strike < 500. A strike exactly at the price is in
            // neither the put nor the call list.
            Predicate<Double> strikesAreBelowUnderlying = q -> q < (underlyingPrice + 0);
            Predicate<Double> strikesAreNotTooFarBelowMarket = q -> q > (underlyingPrice - 50);
            possibleStrikesPutsList = possibleStrikes.stream().filter(strikesAreBelowUnderlying).filter(strikesAreNotTooFarBelowMarket).sorted().collect(Collectors.toList());

            // this is for calls! making sure only upper half strikes are used
            Predicate<Double> strikesAreAboveUnderlying = q -> q < (underlyingPrice + 50);
            Predicate<Double> strikesAreNotTooFarAboveMarket = q -> q > (underlyingPrice - 0);
            possibleStrikesCallsList = possibleStrikes.stream().filter(strikesAreAboveUnderlying).filter(strikesAreNotTooFarAboveMarket).sorted().collect(Collectors.toList());

            logger.fine("put strikes: " + possibleStrikesPutsList.toString());
            logger.info("removing open positions and orders from the strikes.");
            // This runs before the quote loop, so strikes that already have an open position or
            // order are not quoted. The lists logged afterwards are the same objects passed in
            // here.
            h.removeOpenPositionAndOrderStrike(
                logger, ibClient, possibleStrikesPutsList,
                expDateToCheck, contract.symbol(), "P");
            logger.info("removing open positions and orders from the strikes done");
            logger.fine("puts after filter" + possibleStrikesPutsList.toString());

            logger.fine("call strikes: " + possibleStrikesCallsList.toString());
            logger.info("removing open positions and orders from the strikes.");
            h.removeOpenPositionAndOrderStrike(
                logger, ibClient, possibleStrikesCallsList,
                expDateToCheck, contract.symbol(), "C");
            logger.info("removing open positions and orders from the strikes done");
            logger.fine("call after filter" + possibleStrikesCallsList.toString());

            tlp.chain_subtitle(lang_strings.getStringById("open_trades_removed"));

            // pick the put and the call whose midprice is closest to the target, retrying a few times
            logger.info("Search for Contracts matching the specified criteria.");
            OptionQuote short_put;
            OptionQuote short_call;
            int runNr = 0;
            int maxRuns = 12;

            // A failed run repeats both legs: if the put is found but no call matches, the next
            // run quotes the puts again. With 12 runs and a 5 second pause after each failure
            // except the last, the pauses add up to 55 seconds on top of the quote fetches.
            while (true) {
                try {
                    logger.info("");
                    logger.info("Run Nr.: " + (runNr + 1));

                    List<OptionQuote> optionDetailsPuts = List.of();
                    List<OptionQuote> optionDetailsCalls = List.of();
                    optionDetailsPuts = h.validateStrikesAndGetGreeksSPYOnlyAsk(
                        possibleStrikesPutsList,
                        "P", expDateToCheck, logger, ibClient, debug
                    );
                    optionDetailsCalls = h.validateStrikesAndGetGreeksSPYOnlyAsk(
                        possibleStrikesCallsList,
                        "C", expDateToCheck, logger, ibClient, debug
                    );

                    // The premium window is 0.2 to 0.4 inclusive, and the pick is the quote
                    // closest to 0.3. For example, midprices 0.18, 0.25 and 0.38 leave 0.25
                    // (distance 0.05) and 0.38 (distance 0.08), so 0.25 wins.
                    final double TARGET_short_min = 0.3 - 0.1;
                    final double TARGET_short_max = 0.3 + 0.1;
                    final double TARGET_AVG = 0.3;
                    final String EXPLANATION = "Short Put";

                    short_put = optionDetailsPuts.stream()
                        .filter( q -> { return q.getMidprice() >= TARGET_short_min; })
                        .filter( q -> { return q.getMidprice() <= TARGET_short_max; })
                        .min(Comparator.comparingDouble(q -> Math.abs(q.getMidprice() - TARGET_AVG)))
                        .orElseThrow(() -> new NoSuchElementException(
                            lang_strings.getStringById("no_con_found_with_criteria") + " " + EXPLANATION
                        ));

                    logger.info("SP: " + short_put.toStringSimple());

                    // now again for the call part
                    final String EXPLANATION_call = "Short Call";
                    short_call = optionDetailsCalls.stream()
                        .filter( q -> { return q.getMidprice() >= TARGET_short_min; })
                        .filter( q -> { return q.getMidprice() <= TARGET_short_max; })
                        .min(Comparator.comparingDouble(q -> Math.abs(q.getMidprice() - TARGET_AVG)))
                        .orElseThrow(() -> new NoSuchElementException(
                            lang_strings.getStringById("no_con_found_with_criteria") + " " + EXPLANATION_call
                        ));

                    logger.info("SC: " + short_call.toStringSimple());
                    break;

                } catch (NoSuchElementException e) {
                    runNr += 1;
                    if (runNr == maxRuns) {
                        throw e;
                    }
                    logger.info(lang_strings.getStringById("no_con_found_retry"));
                    logger.info(e.getMessage());

                    // there are still runs left, make a break for some seconds
                    try {
                        TimeUnit.SECONDS.sleep(5);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }

            // replace the contracts with the fully resolved ones
            logger.info("Contracts Selected.");
            // The resolved contract is written back into the details held by short_put and
            // short_call. getOptionDetails below then starts from the resolved contract, not from
            // the one built during the search.
            List<ContractDetails> tmp_c_detailsList = ibClient.fetchContractDetailsSynchronously( short_put.getDetails().contract() );
            ContractDetails tmp_c_det = tmp_c_detailsList.getFirst();
            short_put.getDetails().contract(tmp_c_det.contract());
            tmp_c_detailsList = ibClient.fetchContractDetailsSynchronously( short_call.getDetails().contract() );
            tmp_c_det = tmp_c_detailsList.getFirst();
            short_call.getDetails().contract(tmp_c_det.contract());
            logger.info("Details received.");

            // get details for limit orders
            OptionQuote detailsShortPut = oh.getOptionDetails(short_put.getDetails(), ibClient);
            OptionQuote detailsShortCall = oh.getOptionDetails(short_call.getDetails(), ibClient);

            logger.info("SP: " + detailsShortPut.toStringSimple());
            logger.info("SC: " + detailsShortCall.toStringSimple());
            tlp.chain_green();

            tlp.transmit_orange();
            logger.info("Build and Place buy Order");

            final double calls_limit_price_entry = 150.00;
            final double puts_limit_price_entry  = 150.00;
            final boolean puts_ask_orderSide = true;
            final boolean calls_ask_orderSide = true;
            final int dte = 4;

            final double minimum_commission = 0.01;
            final boolean calculate_limit_price_based_on_price_improvement = false;

            // Both entry orders are sent before any fill wait, so the call order is already
            // working while the put order is being waited on.
            int short_put_orderID = oh.entry_order_complete_leg_by_leg_Short_only_SPY(
                logger,
                ibClient,
                account_id,
                config.getString("nickname_human"),
                contracts_multiplier,
                puts_limit_price_entry,
                puts_ask_orderSide,
                calculate_limit_price_based_on_price_improvement,
                dte,
                detailsShortPut,
                minimum_commission,
                false
            );
            int short_call_orderID = oh.entry_order_complete_leg_by_leg_Short_only_SPY(
                logger,
                ibClient,
                account_id,
                config.getString("nickname_human"),
                contracts_multiplier,
                calls_limit_price_entry,
                calls_ask_orderSide,
                calculate_limit_price_based_on_price_improvement,
                dte,
                detailsShortCall,
                minimum_commission,
                false
            );
            tlp.transmit_green();

            tlp.wait_for_fill_orange();
            logger.info("Wait for Fill.");
            final int seconds_to_wait = 5;
            // The waits run one after the other, put first and then call, each with a 5 second
            // wait, and the order details are printed in the opposite order.
            OpenOrderDetails puts_orderDetails = oh.waitForOrderToBeFilledOrCancel(short_put_orderID, seconds_to_wait, ibClient, logger, lang_strings);
            OpenOrderDetails calls_orderDetails = oh.waitForOrderToBeFilledOrCancel(short_call_orderID, seconds_to_wait, ibClient, logger, lang_strings);

            logFrame.printLogAndUI("calls entry order: ");
            logFrame.printLogAndUI(calls_orderDetails.toString());
            logFrame.printLogAndUI("puts entry order: ");
            logFrame.printLogAndUI(puts_orderDetails.toString());

            tlp.wait_for_fill_green();

            tlp.attach_exit_orders_green();
            // The notification is optional and off by default. Only then are the keys
            // telegram_chat_id and name read.
            if (config.getBoolean("send_telegram_notification", false)) {
                TelegramNotifier th = new TelegramNotifier();
                StringBuilder message = new StringBuilder();
                message.append(lang_strings.getStringById("entry") + " " + config.getString("name"));
                message.append(System.lineSeparator());
                message.append("Calls: "
                    + calls_orderDetails.getStatus()
                    + ", "
                    + calls_orderDetails.getFilled()
                    + ", "
                    + calls_orderDetails.getAvgFillPrice()
                    + "$"
                );
                message.append(System.lineSeparator());
                message.append("Puts: "
                    + puts_orderDetails.getStatus()
                    + ", "
                    + puts_orderDetails.getFilled()
                    + ", "
                    + puts_orderDetails.getAvgFillPrice()
                    + "$"
                );
                th.sendMessageToUserID(config.getString("telegram_chat_id"), message.toString(), logger);
            }

        } // end if expiry date in list
        else {
            tlp.chain_red();
            tlp.chain_subtitle(lang_strings.getStringById("no_con_found") + " " + expDateToCheck);
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " +  expDateToCheck);
        }

    }

    /**
     * Sells a single option on the same expiry. Side, premium and stop come from the schedule's slot
     * (without one, from the EMA10/EMA40 signal), and no trade is taken when the VIX check fails.
     */
    public void execute_EMA_SPY(final Logger logger, EWrapperImpl ibClient,
        PropertiesConfiguration config, LogFrameEMA logFrame, TradeConfigNakedShort tradeConfig) {

        final ContractHelper contractHelper = new ContractHelper();
        final String symbol = "SPY";
        final String exchange = "SMART";
        final Contract contract = contractHelper.get_SPY_etf();

        TrafficLightPanel tlp = logFrame.getTLPanel();
        tlp.all_gray();
        tlp.wait_green();
        tlp.rest_all_subtitles();

        final String account_id = config.getString("account_id");
        final boolean debug = config.getBoolean("debug", false);
        final int contracts_multiplier = config.getInt("contracts_multiplier");

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", otherSymbols);
        Helpers h = new Helpers();
        OrderHelper oh = new OrderHelper();

        if ( !ibClient.isConnected() ) {
            ibClient = reconnectTWSifNotConnected(logger, ibClient, config);
        }

        if ( !ibClient.isConnected() ) {
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }

        /// market data type and TWS number check
        this.setMarketDataPrintTimeAndCheckMultipleAccounts(logger, ibClient, config);
        tlp.tws_con_green();

        // validate underlying
        tlp.ul_pricet_orange();
        logger.info("Validate: " + contract.symbol());
        ContractDetails contractDetails = ibClient.fetchContractDetailsSynchronously(contract).getFirst();
        if (contractDetails == null) { throw new RuntimeException(lang_strings.getStringById("ul_not_found")); }
        logger.info("Validated: " + contractDetails.longName());

        // get and print underlying price
        tlp.ul_price_subtitle("");
        double underlyingPrice = this.getAndPrintUnderlyingPrice(logger, ibClient, contract, contractDetails);
        tlp.ul_price_subtitle(contract.symbol() + ": " + underlyingPrice);
        tlp.ul_price_green();

        // indicator business here
        TechnIndicators techInd = new TechnIndicators();
        // The VIX check comes before the signal and the chain request, and a failure aborts the
        // run by throwing.
        if (!techInd.vix_below_30(logger, ibClient)) {
            throw new RuntimeException("VIX above 30");
        }

        String put_call;
        double target_midprice;
        double entry_limit;
        try {
            // When EMA10 is above EMA40, the run sells a put aiming at 0.5 with entry limit
            // 140.00. Otherwise it sells a call aiming at 0.4 with entry limit 100.00. Because
            // put_call is always "P" or "C", exactly one of the strike lists below gets filled.
            if (tradeConfig != null) {
                put_call = tradeConfig.getRight();
                target_midprice = tradeConfig.getPremium_usd();
                entry_limit = tradeConfig.getStop_loss_percent();
            } else if (techInd.check_ema10_above_ema40(logger, ibClient, contractDetails)) {
                put_call = "P";
                target_midprice = 0.5;
                entry_limit = 140.00;
            } else {
                put_call = "C";
                target_midprice = 0.4;
                entry_limit = 100.00;
            }
        } catch (Exception e) {
            logFrame.printLogAndUI("error during indicator");
            tlp.indicator_red();
            logger.info(e.getMessage());
            return;
        }

        logFrame.printLogAndUI("signal" + put_call);
        tlp.indicator_subtitle("signal");
        tlp.indicator_green();


        // get chain here ...
        tlp.chain_orange();
        ArrayList<OptionChainDetails> optChains = ibClient.reqOptChainGeneric(contractDetails);
        Predicate<OptionChainDetails> tradingClassFilter = q -> Objects.equals(q.tradingClass, symbol);
        Predicate<OptionChainDetails> exchangeFilter = q -> Objects.equals(q.exchange, exchange);
        OptionChainDetails target_chain = optChains.stream().filter(tradingClassFilter).filter(exchangeFilter).toList().getFirst();

        // do some filtering and print the expiration dates
        // filter for the expiration date we want
        String expDateToCheck = h.getDTEString(0);
        logger.fine("filter for expiry date: " + expDateToCheck);

        if (target_chain.expirations.contains(expDateToCheck))  {
            logger.info(lang_strings.getStringById("con_found"));
            Set<Double> possibleStrikes = target_chain.strikes;
            // These start as empty lists so the side not chosen by the signal stays empty instead
            // of unassigned.
            List<Double> possibleStrikesPutsList = new ArrayList<>();
            List<Double> possibleStrikesCallsList = new ArrayList<>();

            if ( put_call.equals("P") ) {
                Predicate<Double> strikesAreBelowUnderlying = q -> q < (underlyingPrice + 0);
                Predicate<Double> strikesAreNotTooFarBelowMarket = q -> q > (underlyingPrice - 50);
                possibleStrikesPutsList = possibleStrikes.stream().filter(strikesAreBelowUnderlying).filter(strikesAreNotTooFarBelowMarket).sorted().collect(Collectors.toList());

                logger.fine("put strikes: " + possibleStrikesPutsList.toString());
                logger.info("removing open positions and orders from the strikes.");
                h.removeOpenPositionAndOrderStrike(
                    logger, ibClient, possibleStrikesPutsList,
                    expDateToCheck, contract.symbol(), "P");
                logger.info("removing open positions and orders from the strikes done");
                logger.fine("puts after filter" + possibleStrikesPutsList.toString());
            }

            if ( put_call.equals("C") ) {
                // this is for calls! making sure only upper half strikes are used
                Predicate<Double> strikesAreAboveUnderlying = q -> q < (underlyingPrice + 50);
                Predicate<Double> strikesAreNotTooFarAboveMarket = q -> q > (underlyingPrice - 0);
                possibleStrikesCallsList = possibleStrikes.stream().filter(strikesAreAboveUnderlying).filter(strikesAreNotTooFarAboveMarket).sorted().collect(Collectors.toList());

                logger.fine("call strikes: " + possibleStrikesCallsList.toString());
                logger.info("removing open positions and orders from the strikes.");
                h.removeOpenPositionAndOrderStrike(
                    logger, ibClient, possibleStrikesCallsList,
                    expDateToCheck, contract.symbol(), "C");
                logger.info("removing open positions and orders from the strikes done");
                logger.fine("call after filter" + possibleStrikesCallsList.toString());
            }


            tlp.chain_subtitle(lang_strings.getStringById("open_trades_removed"));

            // pick the option whose midprice is closest to the target, retrying a few times
            logger.info("Search for Contracts matching the specified criteria.");
            OptionQuote short_option;
            int runNr = 0;
            int maxRuns = 5;

            // Here the limit is 5 runs with a 5 second pause after each failed one, which means up
            // to 20 seconds of pausing before the last NoSuchElementException is rethrown.
            while (true) {
                try {
                    logger.info("");
                    logger.info("Run Nr.: " + (runNr + 1));

                    // If neither branch below runs, the empty list makes the search throw and
                    // counts as a failed run.
                    List<OptionQuote> optionDetailsCal = List.of();
                    if (put_call.equals("P")) {
                        optionDetailsCal = h.validateStrikesAndGetGreeksSPYOnlyAsk(
                            possibleStrikesPutsList,
                            put_call, expDateToCheck, logger, ibClient, debug
                        );
                    }
                    if (put_call.equals("C")) {
                        optionDetailsCal = h.validateStrikesAndGetGreeksSPYOnlyAsk(
                            possibleStrikesCallsList,
                            put_call, expDateToCheck, logger, ibClient, debug
                        );
                    }

                    // The window is target_midprice ± 0.1, so it is 0.4 to 0.6 for puts and 0.3 to
                    // 0.5 for calls, with the closest midprice to the target winning.
                    final double TARGET_short_min = target_midprice - 0.1;
                    final double TARGET_short_max = target_midprice + 0.1;
                    final double TARGET_AVG = target_midprice;
                    final String EXPLANATION = "Short";

                    double finalTARGET_AVG = TARGET_AVG;
                    short_option = optionDetailsCal.stream()
                        .filter(q -> {
                            return q.getMidprice() >= TARGET_short_min;
                        })
                        .filter(q -> {
                            return q.getMidprice() <= TARGET_short_max;
                        })
                        .min(Comparator.comparingDouble(q -> Math.abs(q.getMidprice() - finalTARGET_AVG)))
                        .orElseThrow(() -> new NoSuchElementException(
                            lang_strings.getStringById("no_con_found_with_criteria") + " " + EXPLANATION
                        ));

                    logger.info("Short: " + short_option.toStringSimple());

                    break;

                } catch (NoSuchElementException e) {
                    runNr += 1;
                    if (runNr == maxRuns) {
                        throw e;
                    }
                    logger.info(lang_strings.getStringById("no_con_found_retry"));
                    logger.info(e.getMessage());

                    // there are still runs left, make a break for some seconds
                    try {
                        TimeUnit.SECONDS.sleep(5);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }

            // replace the contract with the fully resolved one
            logger.info("Contracts Selected.");
            // Overwrites the contract on short_option's own details with the first contract TWS
            // returns for it, before the limit-order details are fetched.
            List<ContractDetails> tmp_c_detailsList = ibClient.fetchContractDetailsSynchronously( short_option.getDetails().contract() );
            ContractDetails tmp_c_det = tmp_c_detailsList.getFirst();
            short_option.getDetails().contract(tmp_c_det.contract());
            logger.info("Details received.");

            // get details for limit orders
            OptionQuote detailsShortPut = oh.getOptionDetails(short_option.getDetails(), ibClient);


            logFrame.printLogAndUI("Short: ");
            logFrame.printLogAndUI(detailsShortPut.toStringSimple());
            tlp.chain_green();

            tlp.transmit_orange();
            logger.info("Build and Place buy Order");

            // The order side flag is named for puts but is used for whichever side the signal
            // chose.
            final boolean puts_ask_orderSide = true;
            final int dte = 4;

            final double minimum_commission = 0.01;
            final boolean calculate_limit_price_based_on_price_improvement = false;

            int short_put_orderID = oh.entry_order_complete_leg_by_leg_Short_only_SPY(
                logger,
                ibClient,
                account_id,
                config.getString("nickname_human"),
                contracts_multiplier,
                entry_limit,
                puts_ask_orderSide,
                calculate_limit_price_based_on_price_improvement,
                dte,
                detailsShortPut,
                minimum_commission,
                false
            );
            tlp.transmit_green();

            tlp.wait_for_fill_orange();
            logger.info("Wait for Fill.");
            final int seconds_to_wait = 5;
            // There is only one leg here, so a single fill wait follows transmission.
            OpenOrderDetails entryOrderDetails = oh.waitForOrderToBeFilledOrCancel(short_put_orderID, seconds_to_wait, ibClient, logger, lang_strings);

            logFrame.printLogAndUI("entry order: ");
            logFrame.printLogAndUI(entryOrderDetails.toString());

            tlp.wait_for_fill_green();

            tlp.attach_exit_orders_green();

            if (config.getBoolean("send_telegram_notification", false)) {
                TelegramNotifier th = new TelegramNotifier();
                StringBuilder message = new StringBuilder();
                message.append(lang_strings.getStringById("entry") + " " + config.getString("name"));
                message.append(System.lineSeparator());
                message.append("Short: "
                    + entryOrderDetails.getStatus()
                    + ", "
                    + entryOrderDetails.getFilled()
                    + ", "
                    + entryOrderDetails.getAvgFillPrice()
                    + "$"
                );
                th.sendMessageToUserID(config.getString("telegram_chat_id"), message.toString(), logger);
            }

        } // end if expiry date in list
        else {
            tlp.chain_red();
            tlp.chain_subtitle(lang_strings.getStringById("no_con_found") + " " + expDateToCheck);
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + expDateToCheck);
        }

    }

/**
 * Two entry routines that each sell one SPY option expiring on the day given by getDTEString(0).
 * Each waits for an indicator signal inside an Eastern-time window, picks a strike by mid price,
 * places the order and waits for the fill.
 */
    /**
     * Indicator-driven entry. The side, target premium and contract count all come from the EMA
     * cross direction, not from the caller. If no signal arrives before end_hour, it sleeps until
     * midnight and returns without trading.
     */
    public void execute_SPY_TA(Logger logger, EWrapperImpl wrapper_impl, PropertiesConfiguration config_file, LogFrameTA jf, int start_hour, int end_hour){
        //Build SPY Contract
        String sym = "SPY";
        String exchange = "SMART";
        ContractHelper contract_helper = new ContractHelper();
        Contract spy = contract_helper.get_SPY_etf();
        String optionSide = "";
        double amount = 0.0;
        int xcontracts = 0;
        TrafficLightPanel tl = jf.getTLPanel();
        tl.all_gray();
        tl.wait_green();
        tl.rest_all_subtitles();

        String account = config_file.getString("account_id");
        boolean debug = config_file.getBoolean("debug",false);
        int contracts_multiplier = config_file.getInt("contracts_multiplier");

        // Formating
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        new DecimalFormat("#0.00", otherSymbols);

        // Helpers
        Helpers util = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        //CHECK IF CONNECTED TO TWS
        if (!wrapper_impl.isConnected()) {
            // The reconnect may return a different wrapper. The local is reassigned so every later
            // call uses the live connection.
            wrapper_impl = reconnectTWSifNotConnected(logger,wrapper_impl, config_file);
        }
        // The connection is checked again because the reconnect attempt can fail without throwing.
        if (!wrapper_impl.isConnected()) {
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }

        // IB User Specific Parameters -------------------------------------------------------------------------------------------------------------------
        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, wrapper_impl, config_file);

        tl.tws_con_green();
        tl.ul_pricet_orange();

        //VALIDATE UL
        logger.info("Validate: " + spy.symbol());
        ContractDetails spyDetails = wrapper_impl.fetchContractDetailsSynchronously (spy).getFirst();
        if (spyDetails == null) {
            throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
        }else{
            logger.info("Validated: " + spyDetails.longName());
        }
        tl.ul_price_green();
        tl.indicator_orange();

        // Wait until the EMA cross signal or the cutoff time
        TechnIndicators ti = new TechnIndicators();
        // Polls roughly every 50 seconds while inside the window. The loop ends either on a signal
        // (break) or when the time check turns false.
        while(util.isBeforeTimeEastern(start_hour,end_hour,logger)) {
            tl.indicator_subtitle(util.nowReadable());

            //check vix
            if (!ti.vix_below_30(logger, wrapper_impl)) {
                // A VIX at or above the limit aborts the whole run with an exception, unlike the
                // RSI variant, which just returns.
                throw new RuntimeException("VIX above 30");
            }

            boolean crossed_up = false;
            boolean crossed_down = false;
            try {
                crossed_up = ti.check_ema10_just_crossed_above_ema40_with_dist(logger, wrapper_impl, spyDetails, 0.02);
                crossed_down = ti.check_ema10_just_crossed_below_ema40_with_dist(logger, wrapper_impl, spyDetails, -0.02);
            } catch (Exception e) {
                logger.info(e.getMessage());
                logger.info("error during indicator");
                // Any indicator failure ends the run without an order; there is no retry on the
                // next poll.
                return;
            }

            // XOR accepts only exactly one cross. If both or neither fire, the loop sleeps and
            // polls again.
            if(crossed_up ^ crossed_down){
                if(crossed_up) {
                    // An upward cross sells a put with a 0.40 target premium on 150 contracts. A
                    // downward cross sells a call with 0.30 on 100.
                    optionSide = "P";
                    amount = 0.40;
                    xcontracts = 150;
                }
                if(crossed_down){
                    optionSide = "C";
                    amount = 0.30;
                    xcontracts = 100;
                }

                jf.printLogAndUI("signal");
                break;
            }

            try {
                TimeUnit.SECONDS.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        //Wenn zu spät, dann warten und morgen probieren
        if(util.isAfterTimeEastern(start_hour,end_hour,logger)){
            jf.printLogAndUI("after start time, sleep until midnight");
            TimeCalc tc = new TimeCalc();
            tc.sleepUntilMidnight();
            return;
        }

        tl.indicator_subtitle("signal");
        tl.indicator_green();
        double uls_underlyingPosition = getAndPrintUnderlyingPrice(logger, wrapper_impl, spy, spyDetails);
        tl.ul_price_subtitle((spy.symbol() + ": " + uls_underlyingPosition));
        tl.chain_orange();

        // Request Option Chain
        ArrayList<OptionChainDetails> optChains = wrapper_impl.reqOptChainGeneric(spyDetails);

        //filter by traiding class
        Predicate<OptionChainDetails> f = x -> Objects.equals(x.tradingClass, sym);
        Predicate<OptionChainDetails> f1 = x -> Objects.equals(x.exchange, exchange);
        // getFirst throws NoSuchElementException if no chain has trading class SPY on SMART.
        OptionChainDetails spychains = optChains.stream().filter(f).filter(f1).toList().getFirst();

        //filter for expiry date
        String specified_exp_date = util.getDTEString(0);
        logger.fine("filter for expiry date: " + specified_exp_date);
        // Exact string match against the chain's expirations. If the expiry is missing, the chain
        // light turns red and the run aborts.
        boolean exists = spychains.expirations.contains(specified_exp_date);
        if (exists) {
            logger.info(lang_strings.getStringById("con_found"));
        } else {
            tl.chain_red();
            tl.chain_subtitle(lang_strings.getStringById("no_con_found") + " " + specified_exp_date);
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + specified_exp_date);
        }

        //filter for strikes
        double underlyingPosition = uls_underlyingPosition;
        List<Double> puts = new ArrayList<>();
        List<Double> calls = new ArrayList<>();
        Set<Double> put_or_calls_strikes = spychains.strikes;
        if(optionSide.equals("P")) {
            // Put strikes lie strictly between underlying - 50 and the underlying, sorted
            // ascending. Example: underlying 500.30 keeps 451 to 500.
            Predicate<Double> p1 = x -> {if (x < (underlyingPosition + 0.00)) { return true;} else{ return false;} };
            Predicate<Double> p2 = x -> {if (x > (underlyingPosition - 50.00)) { return true;} else{ return false;} };
            puts = put_or_calls_strikes.stream().filter(p1.and(p2)).sorted().collect(Collectors.toList());
            logger.fine("put strikes: " + puts.toString());
            logger.info("removing open positions and orders from the strikes.");
            util.removeOpenPositionAndOrderStrike(logger, wrapper_impl,puts,specified_exp_date,spy.symbol(),"P");
            logger.info("removing open positions and orders from the strikes done");
            logger.fine("puts after filter" + puts.toString());
        }

        if(optionSide.equals("C")) {
            // Call strikes lie strictly between the underlying and underlying + 50. Example:
            // underlying 500.30 keeps 501 to 550.
            Predicate<Double> p1 = x -> {if (x < (underlyingPosition + 50.00)) { return true;} else{ return false;} };
            Predicate<Double> p2 = x -> {if (x > (underlyingPosition - 0.00)) { return true;} else{ return false;} };
            calls = put_or_calls_strikes.stream().filter(p1.and(p2)).sorted().collect(Collectors.toList());
            logger.fine("call strikes: " + calls.toString());
            logger.info("removing open positions and orders from the strikes.");
            util.removeOpenPositionAndOrderStrike(logger, wrapper_impl,calls,specified_exp_date,spy.symbol(),"C");
            logger.info("removing open positions and orders from the strikes done");
            logger.fine("call after filter" + calls.toString());
        }
        tl.chain_subtitle(lang_strings.getStringById("open_trades_removed"));

        // Build a List of required Options
        logger.info("Search for Contracts matching the specified criteria.");
        // Up to 5 selection attempts, 5 seconds apart (at most 20 seconds of waiting). The last
        // NoSuchElementException is rethrown.
        int maxTries = 5;
        int tries = 0;
        OptionQuote selectedCall = null;
        while (true) {
            try {
                logger.info("");
                logger.info("Run Nr.: " + (tries + 1));
                // Starts empty, so a side other than "P" or "C" yields no candidates and ends in
                // the exception below.
                List<OptionQuote> details = List.of();
                if (optionSide.equals("P"))
                    details = util.validateStrikesAndGetGreeksSPYOnlyAsk(puts, "P", specified_exp_date, logger, wrapper_impl,debug);
                if (optionSide.equals("C"))
                    details = util.validateStrikesAndGetGreeksSPYOnlyAsk(calls, "C", specified_exp_date, logger, wrapper_impl,debug);

                // Effectively final copy, because amount is reassigned above and lambdas can only
                // capture effectively final locals.
                final double amountUl = amount;
                // Keeps options whose mid is within plus or minus 0.10 of the target, inclusive,
                // and takes the closest. Example: target 0.40 admits 0.30 to 0.50; mids 0.33 and
                // 0.46 pick 0.46 (0.06 away versus 0.07).
                selectedCall = details.stream()
                        .filter(option -> {
                            if (option.getMidprice() >= amountUl - 0.10) {
                                return true;
                            } else {
                                return false;
                            }
                        })
                        .filter(option -> {
                            if (option.getMidprice() <= amountUl + 0.10) {
                                return true;
                            } else {
                                return false;
                            }
                        })
                        .min(Comparator.comparingDouble(option -> Math.abs(option.getMidprice() - amountUl))).orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short"));

                logger.info("Short: " + selectedCall.toStringSimple());
                break;
            } catch (NoSuchElementException e) {
                tries++;
                if (tries == maxTries) {
                    throw e;
                } else {
                    logger.info(lang_strings.getStringById("no_con_found_retry"));
                    logger.info(e.getMessage());
                    try {
                        TimeUnit.SECONDS.sleep(5);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }
        }
        logger.info("Contracts Selected.");

        //get Details for the contract
        selectedCall.getDetails().contract(wrapper_impl.fetchContractDetailsSynchronously(selectedCall.getDetails().contract()).getFirst().contract());
        logger.info("Details received.");
        // #################################### CHECKPOINT #######################################

        // first print selected details
        OptionQuote sp = orderHelper.getOptionDetails(selectedCall.getDetails(), wrapper_impl);

        jf.printLogAndUI("Short: ");
        jf.printLogAndUI(sp.toStringSimple());

        tl.chain_green();
        tl.transmit_orange();

        // #################################### TRANSMIT #######################################
        logger.info("Build and Place buy Order");

        // The strategy code 4 and min tick 0.01 are fixed here. The contract count is the one
        // chosen by the signal side.
        int orderID = orderHelper.entry_order_complete_leg_by_leg_Short_only_SPY(
                logger,
                wrapper_impl, //wrapper impl
                account, //account
                config_file.getString("nickname_human"), //nickname
                contracts_multiplier, //multiplier
                xcontracts, //xcontracts
                true, //p_short
                false, //c_lng
                4, //strat
                sp, // sp
                0.01, // min tick
                false); //debug



        tl.transmit_green();
        tl.wait_for_fill_orange();
        // #################################### VALIDATE ORDER #######################################
        logger.info("Wait for Fill.");
        // Blocks until the entry order is filled or cancelled, and the returned status is what
        // gets reported.
        OpenOrderDetails sp_od = orderHelper.waitForOrderToBeFilledOrCancel(orderID, 5, wrapper_impl, logger, lang_strings);

        jf.printLogAndUI("sp entry order: " );
        jf.printLogAndUI(sp_od.toString());

        tl.wait_for_fill_green();
        tl.attach_exit_orders_green();

        // A Telegram message is sent only when send_telegram_notification is true. It defaults to
        // off if the key is absent.
        if (!config_file.getBoolean("send_telegram_notification", false)) {

        } else {
            TelegramNotifier th = new TelegramNotifier();
            StringBuilder str = new StringBuilder();

            //details
            str.append(lang_strings.getStringById("entry") + " " + config_file.getString("name"));
            str.append(System.lineSeparator());
            str.append("Puts: " + sp_od.getStatus() + ", " + sp_od.getFilled() + ", " + sp_od.getAvgFillPrice() + "$");

            th.sendMessageToUserID(
                    config_file.getString("telegram_chat_id"), str.toString(), logger);
        }
    }

    /**
     * RSI-driven entry. Side ("P" or "C"), target premium and contract count come from the caller.
     * Between start and cutoff, it checks once per minute.
     */
    public void execute_SPY_RSI(Logger logger, EWrapperImpl wrapper_impl, PropertiesConfiguration config_file, LogFrameTA jf, double amount, String optionSide, int contracts, int start, int cutoff){
        //Build SPY Contract
        String sym = "SPY";
        String exchange = "SMART";
        ContractHelper contract_helper = new ContractHelper();
        Contract spy = contract_helper.get_SPY_etf();
        TrafficLightPanel tl = jf.getTLPanel();
        TimeCalc tc= new TimeCalc();
        tl.all_gray();
        tl.wait_green();
        tl.rest_all_subtitles();

        String account = config_file.getString("account_id");
        boolean debug = config_file.getBoolean("debug",false);
        int contracts_multiplier = config_file.getInt("contracts_multiplier");

        // Formating
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        new DecimalFormat("#0.00", otherSymbols);

        // Helpers
        Helpers util = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        //CHECK IF CONNECTED TO TWS
        if (!wrapper_impl.isConnected()) {
            wrapper_impl = reconnectTWSifNotConnected(logger,wrapper_impl,config_file);
        }
        if (!wrapper_impl.isConnected()) {
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }

        // IB User Specific Parameters -------------------------------------------------------------------------------------------------------------------
        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, wrapper_impl, config_file);

        tl.tws_con_green();
        tl.ul_pricet_orange();

        //VALIDATE UL
        logger.info("Validate: " + spy.symbol());
        ContractDetails spyDetails = wrapper_impl.fetchContractDetailsSynchronously (spy).getFirst();
        if (spyDetails == null) {
            throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
        }else{
            logger.info("Validated: " + spyDetails.longName());
        }
        tl.ul_price_green();
        tl.indicator_orange();

        // Wait until the RSI signal or the cutoff time
        TechnIndicators ti = new TechnIndicators();
        while(util.isBeforeTimeEastern(start,cutoff,logger)) {
            tl.indicator_subtitle(util.nowReadable());

            //check vix
            if (!ti.vix_below_30(logger, wrapper_impl)) {
                // A high VIX ends the run quietly with no order and no exception.
                return;
            }

            // check ema
            if (!ti.above_EMA(logger, wrapper_impl, spyDetails, 20)) {
                // Trading proceeds only while SPY is above its 20-period EMA; otherwise the run
                // ends without an order.
                return;
            }

            //check indicator
            boolean check_vibo = false;
            try {
                check_vibo = ti.check_rsi_indicator(logger, wrapper_impl, spyDetails);
            } catch (Exception e) {
                logger.info(e.getMessage());
                logger.info("error during indicator");
            }

            if(check_vibo){
                jf.printLogAndUI("signal");
                break;
                // if true: all is fine: proceed with order placement
            }else {
                // if false: reenter loop
                tc.sleepUntilnextMinuteStarts();
            }
        }

        //Wenn zu spät, dann warten und morgen probieren
        if(util.isAfterTimeEastern(start,cutoff,logger)){
            jf.printLogAndUI("after start time, sleep until midnight");
            tc.sleepUntilMidnight();
            return;
        }

        tl.indicator_subtitle("signal");
        tl.indicator_green();
        double uls_underlyingPosition = getAndPrintUnderlyingPrice(logger, wrapper_impl, spy, spyDetails);
        tl.ul_price_subtitle((spy.symbol() + ": " + uls_underlyingPosition));
        tl.chain_orange();

        // Request Option Chain
        ArrayList<OptionChainDetails> optChains = wrapper_impl.reqOptChainGeneric(spyDetails);

        //filter by traiding class
        Predicate<OptionChainDetails> f = x -> Objects.equals(x.tradingClass, sym);
        Predicate<OptionChainDetails> f1 = x -> Objects.equals(x.exchange, exchange);
        // getFirst throws NoSuchElementException if no chain has trading class SPY on SMART.
        OptionChainDetails spychains = optChains.stream().filter(f).filter(f1).toList().getFirst();

        //filter for expiry date
        String specified_exp_date = util.getDTEString(0);
        logger.fine("filter for expiry date: " + specified_exp_date);
        // Exact string match against the chain's expirations. If the expiry is missing, the run
        // aborts.
        boolean exists = spychains.expirations.contains(specified_exp_date);
        if (exists) {
            logger.info(lang_strings.getStringById("con_found"));
        } else {
            tl.chain_red();
            tl.chain_subtitle(lang_strings.getStringById("no_con_found") + " " + specified_exp_date);
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + specified_exp_date);
        }

        //filter for strikes
        double underlyingPosition = uls_underlyingPosition;
        List<Double> puts = new ArrayList<>();
        List<Double> calls = new ArrayList<>();
        Set<Double> put_or_calls_strikes = spychains.strikes;
        if(optionSide.equals("P")) {
            // Put strikes lie strictly between underlying - 50 and the underlying, sorted
            // ascending.
            Predicate<Double> p1 = x -> {if (x < (underlyingPosition + 0.00)) { return true;} else{ return false;} };
            Predicate<Double> p2 = x -> {if (x > (underlyingPosition - 50.00)) { return true;} else{ return false;} };
            puts = put_or_calls_strikes.stream().filter(p1.and(p2)).sorted().collect(Collectors.toList());
            logger.fine("put strikes: " + puts.toString());
            logger.info("removing open positions and orders from the strikes.");
            util.removeOpenPositionAndOrderStrike(logger, wrapper_impl,puts,specified_exp_date,spy.symbol(),"P");
            logger.info("removing open positions and orders from the strikes done");
            logger.fine("puts after filter" + puts.toString());
        }

        if(optionSide.equals("C")) {
            // Call strikes lie strictly between the underlying and underlying + 50, sorted
            // ascending.
            Predicate<Double> p1 = x -> {if (x < (underlyingPosition + 50.00)) { return true;} else{ return false;} };
            Predicate<Double> p2 = x -> {if (x > (underlyingPosition - 0.00)) { return true;} else{ return false;} };
            calls = put_or_calls_strikes.stream().filter(p1.and(p2)).sorted().collect(Collectors.toList());
            logger.fine("call strikes: " + calls.toString());
            logger.info("removing open positions and orders from the strikes.");
            util.removeOpenPositionAndOrderStrike(logger, wrapper_impl,calls,specified_exp_date,spy.symbol(),"C");
            logger.info("removing open positions and orders from the strikes done");
            logger.fine("call after filter" + calls.toString());
        }

        tl.chain_subtitle(lang_strings.getStringById("open_trades_removed"));

        // Build a List of required Options
        int maxTries = 5;
        int tries = 0;
        OptionQuote selectedCall = null;
        while (true) {
            try {
                logger.info("");
                logger.info("Run Nr.: " + (tries + 1));
                // Starts empty, so an optionSide other than "P" or "C" always ends in the
                // exception below.
                List<OptionQuote> details = List.of();
                if (optionSide.equals("P"))
                    details = util.validateStrikesAndGetGreeksSPYOnlyAsk(puts, "P", specified_exp_date, logger, wrapper_impl,debug);
                if (optionSide.equals("C"))
                    details = util.validateStrikesAndGetGreeksSPYOnlyAsk(calls, "C", specified_exp_date, logger, wrapper_impl,debug);

                // Effectively final copy of the parameter so the lambdas below can capture it.
                final double amountUl = amount;
                // Keeps options whose mid is within plus or minus 0.10 of amount, inclusive, and
                // takes the one nearest to it.
                selectedCall = details.stream()
                        .filter(option -> {
                            if (option.getMidprice() >= amountUl - 0.10) {
                                return true;
                            } else {
                                return false;
                            }
                        })
                        .filter(option -> {
                            if (option.getMidprice() <= amountUl + 0.10) {
                                return true;
                            } else {
                                return false;
                            }
                        })
                        .min(Comparator.comparingDouble(option -> Math.abs(option.getMidprice() - amountUl))).orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short"));

                logger.info("Short: " + selectedCall.toStringSimple());
                break;
            } catch (NoSuchElementException e) {
                tries++;
                if (tries == maxTries) {
                    throw e;
                } else {
                    logger.info(lang_strings.getStringById("no_con_found_retry"));
                    logger.info(e.getMessage());
                    try {
                        TimeUnit.SECONDS.sleep(5);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }
        }
        logger.info("Contracts Selected.");



        //get Details for the contract
        selectedCall.getDetails().contract(wrapper_impl.fetchContractDetailsSynchronously(selectedCall.getDetails().contract()).getFirst().contract());
        logger.info("Details received.");
        // #################################### CHECKPOINT #######################################

        // first print selected details
        OptionQuote sp = selectedCall;

        jf.printLogAndUI("Short: ");
        jf.printLogAndUI(sp.toStringSimple());

        tl.chain_green();
        tl.transmit_orange();

        // #################################### TRANSMIT #######################################
        logger.info("Build and Place buy Order");

        // The contract count is the caller's value; the strategy code 4 and min tick 0.01 are
        // fixed.
        int orderID = orderHelper.entry_order_complete_leg_by_leg_Short_only_SPY(
                logger,
                wrapper_impl, //wrapper impl
                account, //account
                config_file.getString("nickname_human"), //nickname
                contracts_multiplier, //multiplier
                contracts, //xcontracts
                true, //p_short
                false, //c_lng
                4, //strat
                sp, // sp
                0.01, // min tick
                false); //debug



        tl.transmit_green();
        tl.wait_for_fill_orange();
        // #################################### VALIDATE ORDER #######################################
        logger.info("Wait for Fill.");
        // Blocks until the entry order is filled or cancelled.
        OpenOrderDetails sp_od = orderHelper.waitForOrderToBeFilledOrCancel(orderID, 5, wrapper_impl, logger, lang_strings);

        jf.printLogAndUI("sp entry order: " );
        jf.printLogAndUI(sp_od.toString());

        tl.wait_for_fill_green();
        tl.attach_exit_orders_green();

        // A Telegram message is sent only when send_telegram_notification is true. It defaults to
        // off if the key is absent.
        if (!config_file.getBoolean("send_telegram_notification", false)) {

        } else {
            TelegramNotifier th = new TelegramNotifier();
            StringBuilder str = new StringBuilder();

            //details
            str.append(lang_strings.getStringById("entry") + " " + config_file.getString("name"));
            str.append(System.lineSeparator());
            str.append("Puts: " + sp_od.getStatus() + ", " + sp_od.getFilled() + ", " + sp_od.getAvgFillPrice() + "$");

            th.sendMessageToUserID(
                    config_file.getString("telegram_chat_id"), str.toString(), logger);
        }
    }

/**
 * The TradeBotModules class provides reusable modules for the Trade bot that can be used in multiple
 * processes.
 * It includes modules for retrieving market data and placing orders based on user-defined criteria.
 */
    /**
     * Source of the localized texts used in exceptions and log lines. Both execute methods
     * dereference it, so it has to be set before either one is called.
     */

    /**
     * Executes the SPX RSI (Relative Strength Index) trading strategy based on the provided parameters.
     *
     * @param logger The Logger instance for logging messages.
     * @param m_client The EWrapperImpl instance for communicating with the Interactive Brokers API.
     * @param configurationClient The PropertiesConfiguration instance for accessing user configuration settings.
     * @param gtg_panel        The Panel containing the Traffic Light Rectangles required for building GUI.
     * @param target_delta The target mid price for selecting the short option contract.
     * @param order_side The option right ("P" or "C") to trade.
     * @param number_contracts The number of contracts to trade.
     * @param start_time The start time of the trading session.
     * @param end_time The end time of the trading session.
     */
    public void execute_SPX_RSI(Logger logger, EWrapperImpl m_client, PropertiesConfiguration configurationClient, LogFrameTA gtg_panel, double target_delta, String order_side, int number_contracts, int start_time, int end_time) {

        // Flow: connect, validate the SPX index, wait minute by minute for a signal inside the
        // trading window, pick one strike of the requested right for the expiry from
        // getDTEString(0), send one short entry order and wait for it.
        ContractHelper contractHelper = new ContractHelper();

        String tradingClass = "SPXW";
        String index_exchange = "CBOE";
        Contract contract1 = contractHelper.get_SPX_index();

        TrafficLightPanel tlPanel = gtg_panel.getTLPanel();
        TimeCalc time_calc = new TimeCalc();

        tlPanel.all_gray();
        tlPanel.wait_green();

        tlPanel.rest_all_subtitles();

        String account_number = configurationClient.getString("account_id");
        boolean run_debug = configurationClient.getBoolean("debug", false);
        int multiplier = configurationClient.getInt("contracts_multiplier");

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US); // Use Locale.US for dot as decimal point
        DecimalFormat df = new DecimalFormat("#0.00", symbols);
        Helpers helpers = new Helpers();

        OrderHelper orderHelper = new OrderHelper();

        // The reconnect may return a different client. m_client is reassigned so every later
        // request goes through the returned instance, and the next check stops the run when it is
        // still not connected.
        if (!m_client.isConnected()) {
            m_client = reconnectTWSifNotConnected(logger, m_client, configurationClient);
        }

        if (!m_client.isConnected()) {
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }

        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, m_client, configurationClient);

        tlPanel.tws_con_green();
        tlPanel.ul_pricet_orange();


        logger.info("Validate: " + contract1.symbol());
        ContractDetails contractDetails1;
        contractDetails1 = m_client.fetchContractDetailsSynchronously(contract1).getFirst();
        if (contractDetails1 == null) {
            throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
        }

        logger.info("Validated: " + contractDetails1.longName());

        tlPanel.ul_price_green();
        tlPanel.indicator_orange();

        TechnIndicators technIndicators = new TechnIndicators();

        boolean signal = false;
        // Each outer pass sleeps until the next minute starts, and the labeled continues below are
        // the only way back to it. The loop ends when the time check fails, or when a real or
        // forced signal breaks out of both loops.
        wait_for_signal:
        while (true) {
            if (!(helpers.isBeforeTimeEastern(start_time, end_time, logger))) break;

            tlPanel.indicator_subtitle(helpers.nowReadable());

            time_calc.sleepUntilnextMinuteStarts();

            int run_nr = 0;
            while (true) {
                try {
                    // Both filters must pass before the RSI is read. If either is false, the run
                    // tries again at the next minute.
                    if (!(technIndicators.vix_below_30(logger ,m_client) &&
                            technIndicators.above_EMA(logger, m_client, contractDetails1, 5))) continue wait_for_signal;
                } catch (Exception e) {
                    gtg_panel.printLogAndUI("error, sleep 5 sec, retry nr: " + (run_nr));
                    try {
                        TimeUnit.SECONDS.sleep(5);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                    run_nr++;
                    // run_nr counts only failures of the VIX/EMA check and starts at 0 every
                    // minute. The 5 second sleep comes before the count is tested, so the first
                    // failure retries after 5 s and the second rethrows after another 5 s.
                    if (run_nr == 2) { // raise exception now, after 2 tries
                        throw e;
                    }
                    continue;
                }
                try {
                    // An exception here is only logged. signal is always false when this line is
                    // reached, so a failed read counts as no signal for this minute.
                    signal = technIndicators.check_rsi_indicator(logger, m_client, contractDetails1);
                } catch (Exception e) {
                    logger.info(e.getMessage());
                    logger.info("error during indicator");
                }
                if (!signal) {
                    // force_signal lets the run go on to strike selection without an RSI signal.
                    // It is read from configuration on every check.
                    if (configurationClient.getBoolean("force_signal", false)) {
                        gtg_panel.printLogAndUI("forced signal");
                        break;
                    } else {
                        continue wait_for_signal; // no signal, try again at the next minute
                    }
                }
                break;
            }
            break;
        }
        // when past the end time, sleep until the end of the day
        if (helpers.isAfterTimeEastern(start_time, end_time, logger)) {
            gtg_panel.printLogAndUI("after start time, sleep until midnight");
            time_calc.sleepUntilMidnight();
            return;
        }
        gtg_panel.printLogAndUI("signal");
        tlPanel.indicator_subtitle("signal");

        tlPanel.indicator_green();


        // get the current underlying price
        double ul_price = getAndPrintUnderlyingPrice(logger, m_client, contract1, contractDetails1);
        tlPanel.ul_price_subtitle(contract1.symbol() +": " + ul_price);

        tlPanel.chain_orange();

        ArrayList<OptionChainDetails> op = m_client.reqOptChainGeneric(contractDetails1);

        Predicate<OptionChainDetails> tradingClassPredicate = opt -> Objects.equals(opt.tradingClass, tradingClass);
        Predicate<OptionChainDetails> exchangePredicate = opt -> Objects.equals(opt.exchange, index_exchange);

        // getFirst throws NoSuchElementException when no chain has trading class SPXW on CBOE. If
        // several chains match, only the first is used.
        OptionChainDetails options_chain = op.stream()
                .filter(tradingClassPredicate)
                .filter(exchangePredicate)
                .toList().getFirst();

        String expDate = helpers.getDTEString(0);

        logger.fine("filter for expiry date: " + expDate);

        if (options_chain.expirations.contains(expDate)) {
            logger.info(lang_strings.getStringById("con_found"));

            // get current price
            double current_ul_price = ul_price;
            List<Double> puts_filter = new ArrayList<>();
            List<Double> calls_filter = new ArrayList<>();

            // get all strikes of the chain, filter and sort them
            Set<Double> strikes = options_chain.strikes;

            // order_side must be exactly "P" or "C". Any other value leaves the candidate list
            // empty, so every run below fails and the fifth one throws NoSuchElementException.
            if (order_side.equals("P")) {
                // Puts take strikes strictly below the underlying price and less than 100 points
                // under it; calls mirror this above the price. A strike equal to the price is in
                // neither list. Example: at 5000.0, puts come from (4900, 5000) and calls from
                // (5000, 5100).
                Predicate<Double> beforeOTM_puts = value -> value < current_ul_price + 0;
                Predicate<Double> probablyITM_puts = value -> value > current_ul_price - 100;

                puts_filter = strikes.stream()
                        .filter(beforeOTM_puts.and(probablyITM_puts))
                        .sorted()
                        .collect(Collectors.toList());

                logger.fine("put strikes: " + puts_filter.toString());

                // remove strikes on which we already have open positions or open orders to not double open a position
                logger.info("removing open positions and orders from the strikes.");
                // Later steps read puts_filter itself, so strikes already held or ordered have to
                // be removed from this same list.
                helpers.removeOpenPositionAndOrderStrike(logger, m_client, puts_filter, expDate, contract1.symbol(), "P");
                logger.info("removing open positions and orders from the strikes done");
                logger.fine("puts after filter" + puts_filter.toString());
            }

            if (order_side.equals("C")) {
                Predicate<Double> probablyITM_calls = value -> value < current_ul_price + 100;
                Predicate<Double> beforeOTM_calls = value -> value > current_ul_price - 0;

                calls_filter = strikes.stream()
                        .filter(probablyITM_calls.and(beforeOTM_calls))
                        .sorted()
                        .collect(Collectors.toList());

                logger.fine("call strikes: " + calls_filter.toString());

                // remove strikes on which we already have open positions or open orders to not double open a position
                logger.info("removing open positions and orders from the strikes.");
                helpers.removeOpenPositionAndOrderStrike(logger, m_client, calls_filter, expDate, contract1.symbol(), "C");
                logger.info("removing open positions and orders from the strikes done");
                logger.fine("call after filter" + calls_filter.toString());
            }


            tlPanel.chain_subtitle(lang_strings.getStringById("open_trades_removed"));

            int run_nr = 0;
            OptionQuote selectedShortDetails;
            while (true) {
                try {
                    // print run number
                    logger.info("");
                    logger.info("Run Nr.: " + (run_nr+1));

                    List<OptionQuote> sortedOptionShortList = List.of();
                    if (order_side.equals("P")) {
                        sortedOptionShortList = helpers.validateStrikesAndGetGreeksSPXWOnlyAsk
                                (puts_filter, "P", expDate, logger, m_client, run_debug);
                    }
                    if (order_side.equals("C")) {
                        sortedOptionShortList = helpers.validateStrikesAndGetGreeksSPXWOnlyAsk
                                (calls_filter, "C", expDate, logger, m_client, run_debug);
                    }

                    // short strike selection
                    selectedShortDetails = sortedOptionShortList.stream()
                            .filter(x -> x.getMidprice() >= target_delta - 1.0)
                            .filter(x -> x.getMidprice() <= target_delta + 1.0)
                            .min(Comparator.comparingDouble(x -> Math.abs(x.getMidprice() - target_delta)))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") +" Short"));

                    logger.info("Short: " + selectedShortDetails.toStringSimple());


                } catch (NoSuchElementException e) {
                    run_nr++;
                    // There are up to five runs. Each of the first four failures sleeps 5 s, so
                    // there are about 20 s of waiting before the fifth failure rethrows. Only
                    // NoSuchElementException is retried; any other exception leaves the method at
                    // once.
                    if (run_nr == 5) { // raise exception now, after 5 runs
                        throw e;
                    }
                    // sleep for some seconds than try again
                    logger.info(lang_strings.getStringById("no_con_found_retry"));
                    logger.info(e.getMessage());
                    try {
                        TimeUnit.SECONDS.sleep(5);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                    continue;

                }
                break;
            }
            logger.info("Contracts Selected.");
            // replace the contract with the fully qualified one from the contract details
            Contract short_contract = selectedShortDetails.getDetails().contract();
            // If this request returns nothing, getFirst throws NoSuchElementException after
            // selection but before any order is sent.
            ContractDetails short_contract_details = m_client.fetchContractDetailsSynchronously(short_contract).getFirst();
            Contract new_short_contract = short_contract_details.contract();

            // copy new contracts to theirs details
            selectedShortDetails.getDetails().contract(new_short_contract);

            logger.info("Details received.");

            tlPanel.chain_green();

            tlPanel.transmit_orange();

            logger.info("Build and Place buy Order");

            int current_entry_id = orderHelper.entry_order_complete_leg_by_leg_Short_only_SPXW(logger, m_client, account_number,
                    configurationClient.getString("nickname_human"), multiplier,  number_contracts,
                    true, 50, selectedShortDetails);


            tlPanel.transmit_green();
            tlPanel.wait_for_fill_orange();

            logger.info("Wait for Fill.");

            OpenOrderDetails orderDetails = orderHelper.waitForOrderToBeFilledOrCancel(current_entry_id, 5, m_client, logger, lang_strings);

            gtg_panel.printLogAndUI("sp entry order: ");
            gtg_panel.printLogAndUI(orderDetails.toString());

            // The filled quantity is narrowed to int. It and the average fill price are used only
            // in the notification.
            int filled = (int) orderDetails.getFilled().longValue();
            double avg_fill_price = orderDetails.getAvgFillPrice();

            tlPanel.wait_for_fill_green();
            tlPanel.attach_exit_orders_green();

            // The notification is sent only when send_telegram_notification is true, and only
            // after the wait for the entry order has returned.
            if (configurationClient.getBoolean("send_telegram_notification", false)) {
                TelegramNotifier telegramHelpers = new TelegramNotifier();
                StringBuilder build_message = new StringBuilder();
                build_message.append(lang_strings.getStringById("entry") + " " + configurationClient.getString("name"));
                build_message.append(System.lineSeparator());
                build_message.append("Puts: " + orderDetails.getStatus()+ ", "+ filled +", " + avg_fill_price +"$");

                telegramHelpers.sendMessageToUserID(configurationClient.getString("telegram_chat_id"), build_message.toString(), logger);
            }

        } else {
            // If the expiry is missing from the chain, the chain step turns red and the run aborts
            // with an exception instead of waiting.
            tlPanel.chain_red();
            tlPanel.chain_subtitle(lang_strings.getStringById("no_con_found") + " " + expDate);
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + expDate);
        }
    }

    /**
     * Executes the RMEIC trading strategy based on the provided parameters.
     *
     * @param logger        The Logger instance for logging messages.
     * @param m_client      The EWrapperImpl instance for communicating with the Interactive Brokers API.
     * @param configurationClient The PropertiesConfiguration instance for accessing user configuration settings.
     * @param gtg_panel     The LogFrameRMEIC instance whose traffic light panel shows the progress.
     */
    public void executeRMEIC(Logger logger, EWrapperImpl m_client, PropertiesConfiguration configurationClient, LogFrameRMEIC gtg_panel) {

        // Flow: choose the index from the underlying setting, skip the indicator, select one short
        // put and one short call for the expiry from getDTEString(0), send both entry orders, then
        // wait for each one.
        ContractHelper contractHelper = new ContractHelper();

        String tradingClass = "";
        String index_exchange = "";
        Contract contract1 = contractHelper.get_XSP_index();

        // dynamic variables, set per underlying below
        int ul_strike_range = 0;

        // variables for SP
        double min_premium_sp = 0.0;
        double max_premium_sp = 0.0;
        double target_premium_sp = 0.0;
        double tolerance_premium_sp = 0.0;

        // variables for SC
        double target_premium_sc = 0.0;
        double tolerance_premium_sc = 0.0;

        String underlying = configurationClient.getString("underlying");

        // underlying must be "XSP" or "SPX". Any other value leaves tradingClass and
        // index_exchange empty, so the chain filter matches no chain with non-empty fields and
        // getFirst throws NoSuchElementException, while the XSP contract set above is still used
        // for validation.
        if (underlying.equals("XSP")) {
            tradingClass = "XSP";
            index_exchange = "CBOE";
            contract1 = contractHelper.get_XSP_index();
            // The XSP premium targets are one tenth of the SPX ones (put 0.5 vs 5.0, call 0.3 vs
            // 3.0, tolerance 0.1 vs 1), while the strike range is 80 vs 500.
            ul_strike_range = 80;

            min_premium_sp = 0.01;
            max_premium_sp = 0.06;
            target_premium_sp = 0.5;
            tolerance_premium_sp = 0.1;

            target_premium_sc = 0.3;
            tolerance_premium_sc = 0.1;


        }

        if (underlying.equals("SPX")) {
            tradingClass = "SPXW";
            index_exchange = "CBOE";
            contract1 = contractHelper.get_SPX_index();
            ul_strike_range = 500;

            min_premium_sp = 0.1;
            max_premium_sp = 0.6;
            target_premium_sp = 5.0;
            tolerance_premium_sp = 1;

            target_premium_sc = 3.0;
            tolerance_premium_sc = 1;
        }

        TrafficLightPanel tlPanel = gtg_panel.getTLPanel();

        tlPanel.all_gray();
        tlPanel.wait_green();

        String account_number = configurationClient.getString("account_id");
        boolean run_debug = configurationClient.getBoolean("debug", false);
        int multiplier = configurationClient.getInt("contracts_multiplier");

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US); // Use Locale.US for dot as decimal point
        DecimalFormat df = new DecimalFormat("#0.00", symbols);
        Helpers helpers = new Helpers();

        OrderHelper orderHelper = new OrderHelper();

        if (!m_client.isConnected()) {
            m_client = reconnectTWSifNotConnected(logger, m_client, configurationClient);
        }

        if (!m_client.isConnected()) {
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }

        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, m_client, configurationClient);

        tlPanel.tws_con_green();
        tlPanel.ul_pricet_orange();

        logger.info("Validate: " + contract1.symbol());
        ContractDetails contractDetails1;
        contractDetails1 = m_client.fetchContractDetailsSynchronously(contract1).getFirst();
        if (contractDetails1 == null) {
            throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
        }

        logger.info("Validated: " + contractDetails1.longName());

        tlPanel.ul_price_subtitle("");


        // get the current underlying price
        double ul_price = getAndPrintUnderlyingPrice(logger, m_client, contract1, contractDetails1);
        tlPanel.ul_price_subtitle(contract1.symbol() +": " + ul_price);


        tlPanel.ul_price_green();

        // ignore indicator
        logger.info("indicator ignored");
        tlPanel.indicator_subtitle("ignored");
        tlPanel.indicator_green();


        tlPanel.chain_orange();

        ArrayList<OptionChainDetails> op = m_client.reqOptChainGeneric(contractDetails1);

        // These copies exist because tradingClass and index_exchange are reassigned above, and
        // lambdas may only capture effectively final locals. The same holds for current_ul_price,
        // strike_range, target_sp and the other copies below.
        String trading_class_filter = tradingClass;
        String exchange_filter = index_exchange;
        Predicate<OptionChainDetails> tradingClassPredicate = opt -> Objects.equals(opt.tradingClass, trading_class_filter);
        Predicate<OptionChainDetails> exchangePredicate = opt -> Objects.equals(opt.exchange, exchange_filter);

        OptionChainDetails options_chain = op.stream()
                .filter(tradingClassPredicate)
                .filter(exchangePredicate)
                .toList().getFirst();

        String expDate = helpers.getDTEString(0);

        logger.fine("filter for expiry date: " + expDate);

        if (options_chain.expirations.contains(expDate)) {
            logger.info(lang_strings.getStringById("con_found"));

            // get all strikes of the chain, filter and sort them
            Set<Double> strikes = options_chain.strikes;

            double current_ul_price = ul_price;
            int strike_range = ul_strike_range;

            // Example: XSP at 500.0 with range 80 gives puts from (420, 500) and calls from (500,
            // 580). SPX at 5000.0 with range 500 gives puts from (4500, 5000) and calls from
            // (5000, 5500).
            Predicate<Double> beforeOTM_puts = value -> value < current_ul_price + 0;
            Predicate<Double> probablyITM_puts = value -> value > current_ul_price - strike_range;
            List<Double> put_strikes_filter = strikes.stream()
                    .filter(beforeOTM_puts.and(probablyITM_puts))
                    .sorted()
                    .collect(Collectors.toList());

            Predicate<Double> probablyITM_calls = value -> value < current_ul_price + strike_range;
            Predicate<Double> beforeOTM_calls = value -> value > current_ul_price - 0;

            List<Double> call_strikes_filter = strikes.stream()
                    .filter(probablyITM_calls.and(beforeOTM_calls))
                    .sorted()
                    .collect(Collectors.toList());

            logger.fine("put strikes: " + put_strikes_filter.toString());

            // remove strikes on which we already have open positions or open orders to not double open a position
            logger.info("removing open positions and orders from the strikes.");
            helpers.removeOpenPositionAndOrderStrike(logger, m_client, put_strikes_filter, expDate, contract1.symbol(), "P");
            logger.info("removing open positions and orders from the strikes done");
            logger.fine("puts after filter" + put_strikes_filter.toString());


            logger.fine("call strikes: " + call_strikes_filter.toString());

            // remove strikes on which we already have open positions or open orders to not double open a position
            logger.info("removing open positions and orders from the strikes.");
            helpers.removeOpenPositionAndOrderStrike(logger, m_client, call_strikes_filter, expDate, contract1.symbol(), "C");
            logger.info("removing open positions and orders from the strikes done");
            logger.fine("call after filter" + call_strikes_filter.toString());

            tlPanel.chain_subtitle(lang_strings.getStringById("open_trades_removed"));

            int run_nr = 0;
            OptionQuote selectedShortDetails;
            OptionQuote selectedLongDetails;
            logger.info("Search for Contracts matching the specified criteria.");

            while (true) {
                try {
                    // print run number
                    logger.info("");
                    logger.info("Run Nr.: " + (run_nr+1));

                    List<OptionQuote> sortedOptionShortList_sp = List.of();
                    List<OptionQuote> sortedOptionShortList_sc = List.of();

                    // XSP uses the ask-only variant and SPX the fast variant. For any other
                    // underlying both lists stay empty and every run fails.
                    if (underlying.equals("XSP")) {
                        sortedOptionShortList_sp = helpers.validateStrikesAndGetGreeksXSPFastAskOnly
                                (put_strikes_filter, "P", expDate, logger, m_client, run_debug);
                        sortedOptionShortList_sc = helpers.validateStrikesAndGetGreeksXSPFastAskOnly
                                (call_strikes_filter, "C", expDate, logger, m_client, run_debug);
                    }
                    if (underlying.equals("SPX")) {
                        sortedOptionShortList_sp = helpers.validateStrikesAndGetGreeksSPXWFast
                                (put_strikes_filter, "P", expDate, logger, m_client, run_debug);
                        sortedOptionShortList_sc = helpers.validateStrikesAndGetGreeksSPXWFast
                                (call_strikes_filter, "C", expDate, logger, m_client, run_debug);
                    }

                    double target_sp = target_premium_sp;
                    double tolerance_sp = tolerance_premium_sp;

                    // short put strike selection
                    selectedShortDetails = sortedOptionShortList_sp.stream()
                            .filter(x -> (x.getBidprice() + x.getAskprice()) / 2.0 >= target_sp - tolerance_sp)
                            .filter(x -> (x.getBidprice() + x.getAskprice()) / 2.0 <= target_sp + tolerance_sp)
                            .min(Comparator.comparingDouble(x -> Math.abs(((x.getBidprice() + x.getAskprice()) / 2.0) - target_sp)))

                            .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") +" Short Put"));

                    logger.info("SP: " + selectedShortDetails.toStringSimple());

                    double target_sc = target_premium_sc;
                    double tolerance_sc = tolerance_premium_sc;

                    // short call strike selection
                    selectedLongDetails = sortedOptionShortList_sc.stream()
                            .filter(x -> (x.getBidprice() + x.getAskprice()) / 2.0 >= target_sc - tolerance_sc)
                            .filter(x -> (x.getBidprice() + x.getAskprice()) / 2.0 <= target_sc + tolerance_sc)
                            .min(Comparator.comparingDouble(x -> Math.abs(((x.getBidprice() + x.getAskprice()) / 2.0) - target_sc)))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") +" Short Call"));

                    logger.info("SC: " + selectedLongDetails.toStringSimple());

                } catch (NoSuchElementException e) {
                    run_nr++;
                    // There are three runs, with a 5 s sleep after each of the first two failures.
                    // The third failure rethrows without sleeping.
                    if (run_nr == 3) { // raise exception now, after 3 runs
                        throw e;
                    }
                    // sleep for some seconds than try again
                    logger.info(lang_strings.getStringById("no_con_found_retry"));
                    logger.info(e.getMessage());
                    try {
                        TimeUnit.SECONDS.sleep(5);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                    continue;
                }
                break;
            }
            logger.info("Contracts Selected.");

            // short pause before requesting the fully qualified contracts of both legs
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            Contract short_put_contract = selectedShortDetails.getDetails().contract();
            // Each leg's request uses getFirst, so an empty result for either leg throws before
            // any order is sent.
            ContractDetails short_put_contract_details = m_client.fetchContractDetailsSynchronously(short_put_contract).getFirst();
            Contract new_short_put_contract = short_put_contract_details.contract();

            Contract short_call_contract = selectedLongDetails.getDetails().contract();
            ContractDetails short_call_contract_details = m_client.fetchContractDetailsSynchronously(short_call_contract).getFirst();
            Contract new_short_call_contract = short_call_contract_details.contract();

            // copy new contracts to theirs details
            selectedShortDetails.getDetails().contract(new_short_put_contract);
            selectedLongDetails.getDetails().contract(new_short_call_contract);

            logger.info("Details received.");

            // note: when we are here, we got the contract details for both legs
            OptionQuote shortool = orderHelper.getOptionDetails(selectedShortDetails.getDetails(), m_client);
            OptionQuote longool = orderHelper.getOptionDetails(selectedLongDetails.getDetails(), m_client);

            // print both details
            logger.info("Short Put:");
            logger.info(shortool.toStringSimple());

            logger.info("Short Call:");
            logger.info(longool.toStringSimple());

            tlPanel.chain_green();

            tlPanel.transmit_orange();

            logger.info("Build and Place buy Order");


            // The put leg uses multiplier × 2 contracts and the call leg multiplier × 3. Example:
            // multiplier 1 gives 2 puts and 3 calls. Both legs pass min_premium_sp and
            // max_premium_sp.
            int current_entry_id_sp = orderHelper.entry_order_complete_leg_naked_short_with_sl_generic
                    (logger, m_client, account_number, configurationClient.getString(
                            "nickname_human"),
                            multiplier * 2, shortool, min_premium_sp, max_premium_sp, 80);
            int current_entry_id_sc = orderHelper.entry_order_complete_leg_naked_short_with_sl_generic
                    (logger, m_client, account_number, configurationClient.getString(
                            "nickname_human"),
                            multiplier * 3, longool, min_premium_sp, max_premium_sp, 80);


            tlPanel.transmit_green();
            tlPanel.wait_for_fill_orange();

            logger.info("Wait for Fill.");

            // Both orders are already sent at this point. The waits run one after the other, so
            // the wait on the call order starts only after the put wait returns.
            OpenOrderDetails current_entry_details_sp =
                    orderHelper.waitForOrderToBeFilledOrCancel(current_entry_id_sp, 5, m_client, logger, lang_strings);
            OpenOrderDetails current_entry_details_sc =
                    orderHelper.waitForOrderToBeFilledOrCancel(current_entry_id_sc, 5, m_client, logger, lang_strings);

            logger.info("puts entry order: ");
            logger.info(current_entry_details_sp.toString());
            logger.info("calls entry order: ");
            logger.info(current_entry_details_sc.toString());

            tlPanel.wait_for_fill_green();
            tlPanel.attach_exit_orders_green();

            if (configurationClient.getBoolean("send_telegram_notification", false)) {
                TelegramNotifier telegramHelpers = new TelegramNotifier();
                StringBuilder build_message = new StringBuilder();
                build_message.append(lang_strings.getStringById("entry") + " " + configurationClient.getString(
                        "nickname_human") + " Trade");
                build_message.append(System.lineSeparator());

                telegramHelpers.sendMessageToUserID(configurationClient.getString("telegram_chat_id"),
                        build_message.toString(), logger);
            }


        } else {
            tlPanel.chain_red();
            tlPanel.chain_subtitle(lang_strings.getStringById("no_con_found") + " " + expDate);
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + expDate);
        }
    }

/**
 * Strategy runners that connect to TWS, pick 0 DTE option strikes by mid price and place naked
 * short entry orders. They show progress on the traffic light panel as they go.
 */
    /**
     * Source of the localized text used in exceptions, log lines and notifications.
     */

    // ******** executeRMEIC strategy methods ********
    /**
     * construct and perform the RMEIC strategy on the next ES future:
     * sell one put and one call of the future options expiring today.
     * The indicator check is skipped.
     */
    public void executeRMEICFuture(Logger logger, EWrapperImpl eClientSocket, PropertiesConfiguration configuration, LogFrameRMEIC logFrame) {
        ContractHelper cH = new ContractHelper();
        ContractDetails cd = cH.validateAndGetNextFutureContract(logger,"ES",eClientSocket);
        // Compared as a string with OptionChainDetails.multiplier through Objects.equals, so it must match
        // that field's text exactly.
        String multiplier = "50";
        Contract contract = cd.contract();
        // set the initial color of the stoplights
        TrafficLightPanel stopLightPanel = logFrame.getTLPanel();
        stopLightPanel.all_gray();
        stopLightPanel.wait_green();
        String account_id = configuration.getString("account_id");
        // debug?
        boolean debug = configuration.getBoolean("debug",false);
        // set some variables for the order size
        int contracts_mutiplier = configuration.getInt("contracts_multiplier");
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat twoPlacedFormat = new DecimalFormat("#0.00", decimalFormatSymbols);
        Helpers h = new Helpers();
        OrderHelper oH = new OrderHelper();

        // *** start connecting to TWS ***
        if(!eClientSocket.isConnected()){
            // reconnect
            eClientSocket = reconnectTWSifNotConnected(logger, eClientSocket, configuration);
        }
        // Stops the strategy if the reconnect attempt did not result in a connection.
        if(!eClientSocket.isConnected()) {
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }
        // Runs before any contract or market data request, and the TWS light turns green only
        // after it returns.
        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, eClientSocket, configuration);
        stopLightPanel.tws_con_green();

        double underlyingPrice;
        stopLightPanel.ul_pricet_orange();

        logger.info("Validate: " + contract.symbol());
        List<ContractDetails> contractDetailsList = eClientSocket.fetchContractDetailsSynchronously(contract);
        // getFirst throws NoSuchElementException on an empty result before the null check is
        // reached. The check only covers a null first element.
        ContractDetails contractDetails = contractDetailsList.getFirst();
        if (contractDetails == null) {
            throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
        } else {
            logger.info("Validated: " + contractDetails.longName());
        }


        // reset the subtitle, set it to green and keep dis info till trades are placed
        stopLightPanel.ul_price_subtitle("");
        // This price is the centre of the strike windows below. It is also shown in the subtitle
        // until trades are placed.
        underlyingPrice = getAndPrintUnderlyingPrice(logger, eClientSocket, contract, contractDetails);

        // now set the ul price traffic light
        stopLightPanel.ul_price_subtitle(contract.symbol() + ": " + underlyingPrice);
        stopLightPanel.ul_price_green();

        // the indicator is ignored for this strategy
        logger.info("indicator ignored");
        stopLightPanel.indicator_subtitle("ignored");
        stopLightPanel.indicator_green();

        // get the option chain
        stopLightPanel.chain_orange();
        // in case of an Futures Contract we need to use a different function
        ArrayList<OptionChainDetails> optChains = eClientSocket.reqOptChainGenericFUT(contractDetails);


        // expiry date of today (0 DTE)
        String expiry = h.getDTEString(0);
        logger.fine("filter for expiry date: " + expiry);
        // getDTEString(0) must produce the same text format as the chain's expirations, or no
        // chain matches.
        Predicate<OptionChainDetails> expiryFilter = (t) -> t.expirations.contains(expiry);
        // filter the optchains by multiplier
        Predicate<OptionChainDetails> multiplierFilter = (t) -> Objects.equals(t.multiplier, multiplier);

        List<OptionChainDetails> resultOptChains;
        // Both filters must hold, and only the first matching chain is used afterwards. If none
        // match, the chain light turns red and the subtitle names the expiry before the exception,
        // so the panel shows why the run stopped.
        if((resultOptChains = optChains.stream().filter(expiryFilter).filter(multiplierFilter).toList()).isEmpty()){
            stopLightPanel.chain_red();
            stopLightPanel.chain_subtitle(lang_strings.getStringById("no_con_found") + " " + expiry);
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + expiry);
        }
        logger.info(lang_strings.getStringById("con_found"));
        OptionChainDetails usedChain = resultOptChains.getFirst();
        logger.info(usedChain.toString());
        Set<Double> strikes = usedChain.strikes;
        // filter strikes by the underlying price in a way that the underlyingPrice +/- 800 points and don't include
        // ATM
        double price = underlyingPrice;
        // Both bounds are strict, so a strike equal to the underlying price is left out of both
        // lists. With a price of 5000.25, puts come from (4200.25, 5000.25) and calls from
        // (5000.25, 5800.25).
        Predicate<Double> firstFilterPredicate = d -> d < price+0;
        firstFilterPredicate = firstFilterPredicate.and(d -> d > price - 800);
        // Keep this a modifiable list from Collectors.toList() rather than Stream.toList(). The
        // result of removeOpenPositionAndOrderStrikeFOP below is not assigned, so any removal of
        // strikes happens on this list itself.
        List<Double> putstrikes = strikes.stream().filter(firstFilterPredicate).sorted().collect(Collectors.toList());

        Predicate<Double> firstFilterPredicate2 = d -> d < price+800;
        firstFilterPredicate2 = firstFilterPredicate2.and(d -> d > price - 0);
        List<Double> callstrikes = strikes.stream().filter(firstFilterPredicate2).sorted().collect(Collectors.toList());

        // remove all open positions and orders from the strikes
        h.removeOpenPositionAndOrderStrikeFOP(logger, eClientSocket,putstrikes, expiry, contract.symbol(), "P");
        h.removeOpenPositionAndOrderStrikeFOP(logger, eClientSocket,callstrikes, expiry, contract.symbol(), "C");
        stopLightPanel.chain_subtitle(lang_strings.getStringById("open_trades_removed"));
        logger.info("Search for Contracts matching the specified criteria.");

        // loop at max 3 times to get an valid short, at the end, raise an error
        int run_count = 0;
        // Only a NoSuchElementException from the strike selection is retried, with fresh option
        // data on each run. Contract lookup, order placement and fill waiting come after the try
        // block, so errors there propagate at once. The loop always ends in the break after one
        // placement, or in an exception.
        while (true) {
            OptionQuote sp, sc;
            try {
                logger.info("");
                logger.info("Run Nr.: " + (run_count+1));

                List<OptionQuote> puts = List.of();
                List<OptionQuote> calls = List.of();
                // validate the strikes and fetch the option data
                puts = h.validateStrikesAndGetGreeksGenericFutureOptionsFast(contractDetails,putstrikes, "P", expiry, logger, eClientSocket, debug);
                calls = h.validateStrikesAndGetGreeksGenericFutureOptionsFast(contractDetails,callstrikes, "C", expiry, logger, eClientSocket, debug);

                // mid price targets for the short put and the short call
                double income_target;

                // Put mids must lie in [4, 6] and call mids in [2, 4]; the one nearest its target
                // wins. For example, bid 4.8 and ask 5.4 give a mid of 5.1, which is 0.1 from the
                // put target.
                income_target = 5;
                double finalIncome_target = income_target;
                double finalIncome_target_call = 3;

                // select the option whose mid price is closest to the target
                sp = puts.stream()
                        .filter(t -> (t.getBidprice() + t.getAskprice())/2 >= finalIncome_target - 1)
                        .filter(t -> (t.getBidprice() + t.getAskprice())/2 <= finalIncome_target + 1)
                        .min(Comparator.comparingDouble(op -> Math.abs((op.getBidprice() + op.getAskprice())/2 - finalIncome_target)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Put"));
                logger.info("SP: " + sp.toStringSimple());
                sc = calls.stream()
                        .filter(t -> (t.getBidprice() + t.getAskprice())/2 >= finalIncome_target_call - 1)
                        .filter(t -> (t.getBidprice() + t.getAskprice())/2 <= finalIncome_target_call + 1)
                        .min(Comparator.comparingDouble(op -> Math.abs((op.getBidprice() + op.getAskprice())/2 - finalIncome_target_call)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Call"));
                logger.info("SC: " + sc.toStringSimple());


            } catch (NoSuchElementException e) {
                // The third consecutive failure rethrows the last exception. That gives at most
                // three runs with two 5 second pauses between them.
                if(++run_count == 3){
                    throw e;
                }
                logger.info(lang_strings.getStringById("no_con_found_retry"));
                logger.info(e.getMessage());
                // Sleep for 5 Sec and repeat
                try {
                    TimeUnit.SECONDS.sleep(5);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
                continue;
            }

            logger.info("Contracts Selected.");
            // we now have to construct the OptionContracts, this needs an additional request to the TWS

            // small pause
            try {
                // Short pause before the extra contract detail requests to TWS.
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }

            // get the returned contract and assign it to the sc and sp OptionQuote
            List<ContractDetails> spCl = eClientSocket.fetchContractDetailsSynchronously(sp.getDetails().contract());
            // Replaces the locally built contract with the one TWS returns, so the details
            // requested next refer to the validated contract. An empty reply makes getFirst throw,
            // and that is not retried.
            sp.getDetails().contract(spCl.getFirst().contract());

            List<ContractDetails> scCl = eClientSocket.fetchContractDetailsSynchronously(sc.getDetails().contract());
            sc.getDetails().contract(scCl.getFirst().contract());

            logger.info("Details received.");

            OptionQuote it1;
            it1 = oH.getOptionDetails(sp.getDetails(), eClientSocket);
            OptionQuote it2 = oH.getOptionDetails(sc.getDetails(), eClientSocket);

            logger.info("Short Put:");
            logger.info(it1.toStringSimple());

            logger.info("Short Call:");
            logger.info(it2.toStringSimple());

            stopLightPanel.chain_green();
            stopLightPanel.transmit_orange();

            int order_Id_entry_Put, order_Id_entry_Call;
            logger.info("Build and Place buy Order");


            // Order sizes are fixed ratios of the configured multiplier: two times for puts and
            // three times for calls. A multiplier of 1 sells 2 puts and 3 calls.
            order_Id_entry_Put = oH.entry_order_complete_leg_naked_short_with_sl_future_options(logger, eClientSocket, account_id, configuration.getString("nickname_human"), contracts_mutiplier*2, it1, 120);
            order_Id_entry_Call = oH.entry_order_complete_leg_naked_short_with_sl_future_options(logger, eClientSocket, account_id, configuration.getString("nickname_human"), contracts_mutiplier*3, it2, 120);
            stopLightPanel.transmit_green();

            OpenOrderDetails fillData_short_call, fillData_short_put;
            // now wait to get the orders filled or cancelled
            stopLightPanel.wait_for_fill_orange();
            logger.info("Wait for Fill.");
            // The put fill is awaited first, then the call fill; the two waits run one after
            // another, not concurrently.
            fillData_short_put = oH.waitForOrderToBeFilledOrCancel(order_Id_entry_Put, 5, eClientSocket, logger, lang_strings);
            fillData_short_call = oH.waitForOrderToBeFilledOrCancel(order_Id_entry_Call, 5, eClientSocket, logger, lang_strings);

            logger.info("calls entry order: ");
            logger.info(fillData_short_call.toString());

            logger.info("puts entry order: ");
            logger.info(fillData_short_put.toString());

            // update Traffic Light
            stopLightPanel.wait_for_fill_green();
            stopLightPanel.attach_exit_orders_green();

            // also add a telegram notification
            if (configuration.getBoolean("send_telegram_notification",false)){
                TelegramNotifier telegramHelpers = new TelegramNotifier();
                StringBuilder messageBody = new StringBuilder();
                messageBody.append(lang_strings.getStringById("entry")+" " + configuration.getString("name") + " Trade");
                messageBody.append(System.lineSeparator());
                telegramHelpers.sendMessageToUserID(configuration.getString("telegram_chat_id"), messageBody.toString(),logger);
            }

            break;
        }
    }

    /**
     * construct and perform the RMEIC strategy on XSP or SPX index options expiring today.
     * Sell Puts if the EMA5 of the underlying is above its EMA40, otherwise sell Calls.
     */
    public void executeRMEICbyTrendOneSide(Logger logger, EWrapperImpl eClientSocket, PropertiesConfiguration configuration, LogFrameRMEIC logFrame) {
        ContractHelper cH = new ContractHelper();
        // Only "XSP" and "SPX" set the trading class, exchange, width and targets. Any other value
        // leaves tradingClass empty, so no chain matches and getFirst at the chain lookup throws
        // NoSuchElementException outside any retry.
        String tradingClass = "", exchange = "";
        Contract contract = cH.get_XSP_index();
        int one_side_width = 0;
        double max_income_one_contract = 0, min_income_one_contract = 0, income_target=0, income_target_XSP = 0, ts_sl_trigger = 0;

        String underlying_symbol = configuration.getString("underlying");
        if(underlying_symbol.equals("XSP")){
            tradingClass = "XSP";exchange = "CBOE";contract = cH.get_XSP_index();one_side_width = 80;
            max_income_one_contract = 0.06;min_income_one_contract = 0.01; income_target = 0.3; income_target_XSP = 0.5; ts_sl_trigger = 0.1;
        }
        if(underlying_symbol.equals("SPX")){
            tradingClass = "SPXW";exchange = "CBOE";contract = cH.get_SPX_index();one_side_width = 500;
            max_income_one_contract = 0.6;min_income_one_contract = 0.1; income_target = 3; income_target_XSP = 5; ts_sl_trigger = 1;
        }
        // set the initial color of the stoplights
        TrafficLightPanel stopLightPanel = logFrame.getTLPanel();
        stopLightPanel.all_gray();
        stopLightPanel.wait_green();
        String account_id = configuration.getString("account_id");
        // debug?
        boolean debug = configuration.getBoolean("debug",false);
        // set some variables for the order size
        int contracts_mutiplier = configuration.getInt("contracts_multiplier");
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat twoPlacedFormat = new DecimalFormat("#0.00", decimalFormatSymbols);
        Helpers h = new Helpers();
        OrderHelper oH = new OrderHelper();

        // *** start connecting to TWS ***
        if(!eClientSocket.isConnected()){
            // reconnect
            eClientSocket = reconnectTWSifNotConnected(logger, eClientSocket, configuration);
        }
        if(!eClientSocket.isConnected()) {
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }
        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, eClientSocket, configuration);
        stopLightPanel.tws_con_green();

        double underlyingPrice;
        stopLightPanel.ul_pricet_orange();

        logger.info("Validate: " + contract.symbol());
        List<ContractDetails> contractDetailsList = eClientSocket.fetchContractDetailsSynchronously(contract);
        ContractDetails contractDetails = contractDetailsList.getFirst();
        if (contractDetails == null) {
            throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
        } else {
            logger.info("Validated: " + contractDetails.longName());
        }


        // reset the subtitle, set it to green and keep dis info till trades are placed
        stopLightPanel.ul_price_subtitle("");
        underlyingPrice = getAndPrintUnderlyingPrice(logger, eClientSocket, contract, contractDetails);

        // now set the ul price traffic light
        stopLightPanel.ul_price_subtitle(contract.symbol() + ": " + underlyingPrice);
        stopLightPanel.ul_price_green();

        // implement a retry logic for the indicator check
        boolean use_bullish_rmeic;
        TechnIndicators ta = new TechnIndicators();
        int indicator_count = 0;
        // The indicator fetch is retried for any exception, up to three attempts with 5 seconds
        // between them. The third failure is rethrown.
        while(true) {
            try {
                use_bullish_rmeic = ta.ema5_above_ema40(logger, eClientSocket, contractDetails);
                break;
            } catch (Exception e) {
                if(++indicator_count == 3){
                    throw e;
                }
                logger.warning("error fetching data from the tws, retry in 5 sec");
                try {
                    TimeUnit.SECONDS.sleep(5);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }


        // bullish trend: sell puts, otherwise sell calls
        String optionType;
        // A true result, EMA5 above EMA40, sells puts; anything else sells calls. Only the chosen
        // side is filtered, fetched, selected and ordered below.
        if (use_bullish_rmeic) {
            optionType = "P";
        } else {
            optionType = "C";
        }
        stopLightPanel.indicator_green();

        // get the option chain
        stopLightPanel.chain_orange();
        ArrayList<OptionChainDetails> optChains = eClientSocket.reqOptChainGeneric(contractDetails);


        // Copies into effectively final locals so the lambdas below can capture them.
        String finalTradingClass = tradingClass;
        String finalExchange = exchange;
        Predicate<OptionChainDetails> firstFilterPredicate = (t) -> Objects.equals(t.tradingClass, finalTradingClass);
        firstFilterPredicate = firstFilterPredicate.and((t) -> Objects.equals(t.exchange, finalExchange));
        List<OptionChainDetails> resultOptChains = optChains.stream().filter(firstFilterPredicate).toList();
        // This takes the first chain matching the trading class and exchange. The expiry is
        // checked on that chain only, not on any later match.
        OptionChainDetails usedChain = resultOptChains.getFirst();
        // expiry date of today (0 DTE)
        String expiry = h.getDTEString(0);
        logger.fine("filter for expiry date: " + expiry);
        if(!usedChain.expirations.contains(expiry)){
            stopLightPanel.chain_red();
            stopLightPanel.chain_subtitle(lang_strings.getStringById("no_con_found") + " " + expiry);
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + expiry);
        }
        logger.info(lang_strings.getStringById("con_found"));
        Set<Double> strikes = usedChain.strikes;
        // filter strikes by the underlying price in a way that the underlyingPrice +/- one_side_width points and don't include
        // ATM
        double price = underlyingPrice;
        int finalOne_side_width = one_side_width;
        // The same strict bounds as in the future strategy, with one_side_width as the span. For
        // SPX at 5000 with width 500, puts come from (4500, 5000) and calls from (5000, 5500); for
        // XSP at 500 with width 80, puts come from (420, 500).
        Predicate<Double> firstFilterPredicate1 = d -> d < price+0;
        firstFilterPredicate1 = firstFilterPredicate1.and(d -> d > price - finalOne_side_width);
        List<Double> putstrikes = strikes.stream().filter(firstFilterPredicate1).sorted().collect(Collectors.toList());

        Predicate<Double> firstFilterPredicate2 = d -> d < price+finalOne_side_width;
        firstFilterPredicate2 = firstFilterPredicate2.and(d -> d > price - 0);
        List<Double> callstrikes = strikes.stream().filter(firstFilterPredicate2).sorted().collect(Collectors.toList());
        // Only the list for the traded side has open positions and orders removed; the other list
        // is not used again.
        if(optionType.equals("P")) {
            logger.fine("put strikes: " + putstrikes.toString());
            logger.info("removing open positions and orders from the strikes.");
            h.removeOpenPositionAndOrderStrike(logger, eClientSocket, putstrikes, expiry, contract.symbol(), "P");
            logger.info("removing open positions and orders from the strikes done");
            logger.fine("puts after filter" + putstrikes.toString());
        }
        if(optionType.equals("C")) {
            logger.fine("call strikes: " + callstrikes.toString());
            logger.info("removing open positions and orders from the strikes.");
            h.removeOpenPositionAndOrderStrike(logger, eClientSocket, callstrikes, expiry, contract.symbol(), "C");
            logger.info("removing open positions and orders from the strikes done");
            logger.fine("call after filter" + callstrikes.toString());
        }
        stopLightPanel.chain_subtitle(lang_strings.getStringById("open_trades_removed"));
        logger.info("Search for Contracts matching the specified criteria.");

        // loop at max 3 times to get an valid short, at the end, raise an error
        int run_count = 0;
        // Declared outside the loop and started as null because only the side matching optionType
        // is ever assigned. The branches below read only that side.
        OptionQuote sp = null, sc = null;
        while (true) {
            try {
                logger.info("");
                logger.info("Run Nr.: " + (run_count+1));

                List<OptionQuote> puts = List.of();
                List<OptionQuote> calls = List.of();
                // call the option filter helper functions depending on the underlying
                if(underlying_symbol.equals("XSP")) {
                    if(optionType.equals("P")) {
                        puts = h.validateStrikesAndGetGreeksXSPFastAskOnly(putstrikes, "P", expiry, logger, eClientSocket, debug);
                    }
                    if(optionType.equals("C")) {
                        calls = h.validateStrikesAndGetGreeksXSPFastAskOnly(callstrikes, "C", expiry, logger, eClientSocket, debug);
                    }
                }
                if(underlying_symbol.equals("SPX")) {
                    if(optionType.equals("P")) {
                        puts = h.validateStrikesAndGetGreeksSPXWFast(putstrikes, "P", expiry, logger, eClientSocket, debug);
                    }
                    if(optionType.equals("C")) {
                        calls = h.validateStrikesAndGetGreeksSPXWFast(callstrikes, "C", expiry, logger, eClientSocket, debug);
                    }
                }

                // select the option whose mid price is closest to the target
                double finalIncome_target = income_target;
                double finalIncome_target_XSP = income_target_XSP;
                double finalTs_sl_trigger = ts_sl_trigger;
                if(optionType.equals("P")) {
                    // Puts are matched against income_target_XSP and calls against income_target,
                    // for either underlying. ts_sl_trigger is the half-width of the accepted
                    // mid-price window. For SPX, a put mid must lie in [4, 6] and a call mid in
                    // [2, 4]; for XSP, in [0.4, 0.6] and [0.2, 0.4].
                    sp = puts.stream()
                            .filter(t -> (t.getBidprice() + t.getAskprice()) / 2 >= finalIncome_target_XSP - finalTs_sl_trigger)
                            .filter(t -> (t.getBidprice() + t.getAskprice()) / 2 <= finalIncome_target_XSP + finalTs_sl_trigger)
                            .min(Comparator.comparingDouble(op -> Math.abs((op.getBidprice() + op.getAskprice()) / 2 - finalIncome_target_XSP)))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Put"));
                    logger.info("SP: " + sp.toStringSimple());
                }
                if(optionType.equals("C")) {
                    sc = calls.stream()
                            .filter(t -> (t.getBidprice() + t.getAskprice()) / 2 >= finalIncome_target - finalTs_sl_trigger)
                            .filter(t -> (t.getBidprice() + t.getAskprice()) / 2 <= finalIncome_target + finalTs_sl_trigger)
                            .min(Comparator.comparingDouble(op -> Math.abs((op.getBidprice() + op.getAskprice()) / 2 - finalIncome_target)))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Call"));
                    logger.info("SC: " + sc.toStringSimple());
                }
            } catch (NoSuchElementException e) {
                if(++run_count == 3){
                    throw e;
                }
                logger.info(lang_strings.getStringById("no_con_found_retry"));
                logger.info(e.getMessage());
                // Sleep for 5 Sec and repeat
                try {
                    TimeUnit.SECONDS.sleep(5);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
                continue;
            }

            logger.info("Contracts Selected.");
            // we now have to construct the OptionContracts, this needs an additional request to the TWS

            // small pause
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }

            // get the returned contract and assign it to the sc and sp OptionQuote
            List<ContractDetails> spCl;
            List<ContractDetails> scCl;
            OptionQuote it1, it2;
            if(optionType.equals("P")) {
                spCl = eClientSocket.fetchContractDetailsSynchronously(sp.getDetails().contract());
                sp.getDetails().contract(spCl.getFirst().contract());

                it1 = oH.getOptionDetails(sp.getDetails(), eClientSocket);
                logger.info("Details received.");

                logger.info("Short Put:");
                logger.info(it1.toStringSimple());

                stopLightPanel.chain_green();
                stopLightPanel.transmit_orange();

                int order_Id_entry_Put;
                logger.info("Build and Place buy Order");
                // Sizes follow the future strategy, two times the multiplier for puts and three
                // times for calls. The min and max income per contract and 150 are passed
                // unchanged.
                order_Id_entry_Put = oH.entry_order_complete_leg_naked_short_with_sl_generic(logger, eClientSocket, account_id, configuration.getString("nickname_human"), contracts_mutiplier * 2, it1, min_income_one_contract, max_income_one_contract, 150);

                OpenOrderDetails fillData_short_put;
                // now wait to get the orders filled or cancelled
                logger.info("Wait for Fill.");
                fillData_short_put = oH.waitForOrderToBeFilledOrCancel(order_Id_entry_Put, 5, eClientSocket, logger, lang_strings);

                logger.info("puts entry order: ");
                logger.info(fillData_short_put.toString());

            }
            if(optionType.equals("C")) {
                scCl = eClientSocket.fetchContractDetailsSynchronously(sc.getDetails().contract());
                sc.getDetails().contract(scCl.getFirst().contract());

                logger.info("Details received.");

                it2 = oH.getOptionDetails(sc.getDetails(), eClientSocket);

                logger.info("Short Call:");
                logger.info(it2.toStringSimple());

                stopLightPanel.chain_green();
                stopLightPanel.transmit_orange();

                int order_Id_entry_Call;
                logger.info("Build and Place buy Order");
                order_Id_entry_Call = oH.entry_order_complete_leg_naked_short_with_sl_generic(logger, eClientSocket, account_id, configuration.getString("nickname_human"), contracts_mutiplier * 3, it2, min_income_one_contract, max_income_one_contract, 150);

                OpenOrderDetails fillData_short_call;
                // now wait to get the orders filled or cancelled
                logger.info("Wait for Fill.");
                fillData_short_call = oH.waitForOrderToBeFilledOrCancel(order_Id_entry_Call, 5, eClientSocket, logger, lang_strings);

                logger.info("calls entry order: ");
                logger.info(fillData_short_call.toString());
            }
            // update Traffic Light
            stopLightPanel.transmit_green();
            stopLightPanel.wait_for_fill_green();
            stopLightPanel.attach_exit_orders_green();

            // also add a telegram notification
            if (configuration.getBoolean("send_telegram_notification",false)){
                TelegramNotifier telegramHelpers = new TelegramNotifier();
                StringBuilder messageBody = new StringBuilder();
                // The message carries the traded side, P or C.
                messageBody.append(lang_strings.getStringById("entry")+" " + configuration.getString("name") + " Trade, Type: " + optionType);
                messageBody.append(System.lineSeparator());
                telegramHelpers.sendMessageToUserID(configuration.getString("telegram_chat_id"), messageBody.toString(),logger);
            }

            break;
        }
    }

/**
 * Two entry flows. One is a long futures entry gated by VIX and EMA signals. The other is a
 * two-leg SPX put trade using SPXW options on CBOE.
 */
    /**
     * Supplies every user-facing text and exception message in both flows.
     */
    
    /**
     * Polls every 50 seconds until the Eastern open time given by mkt_open_h and mkt_open_m. It
     * enters at most one long position, and only when no position in the same symbol is open. A
     * VIX reading at or above 30 throws at once.
     */
    public void executeFuture(Logger log, EWrapperImpl eWrapper, PropertiesConfiguration config, LogFrameTA logFrame, int mkt_open_h, int mkt_open_m, String future_symbol)
    {
        TrafficLightPanel tlPanel = logFrame.getTLPanel();
        FutureOrderHelper futureOrderHelper = new FutureOrderHelper();
        tlPanel.all_gray();
        tlPanel.wait_green();

        ContractHelper cHelpers = new ContractHelper();
        String accountID = config.getString("account_id");
        int fileContractsMultiplier = config.getInt("contracts_multiplier");

        // US symbols keep '.' as the decimal separator whatever the system locale is.
        DecimalFormatSymbols us = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", us);  //Currency Format for prices

        OrderHelper orderHelper = new OrderHelper();

        //#### Handle TWS connection
        if (!eWrapper.isConnected())
        {
            // This only rebinds the local parameter. The caller's reference is left unchanged.
            eWrapper = reconnectTWSifNotConnected(log, eWrapper, config);
        }
        if (!eWrapper.isConnected())
        {
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }
        setMarketDataPrintTimeAndCheckMultipleAccounts(log, eWrapper, config);
        tlPanel.tws_con_green();
        
        //validate contract
        tlPanel.ul_pricet_orange();
        ContractDetails contractDetails = cHelpers.validateAndGetNextFutureContract(log, future_symbol, eWrapper);
        log.info("selected:  " + contractDetails.contract().getSecType() + " " + contractDetails.contract().symbol() + " " + contractDetails.contract().lastTradeDateOrContractMonth());
        double underlyingPrice = 0.0;

        //check indicator Condition
        TechnIndicators indicators = new TechnIndicators();
        boolean allowed = false;
        double currentATR = 0;

        Helpers helpers = new Helpers();
        
        while(helpers.isBeforeTimeEastern(mkt_open_h, mkt_open_m, log))
        {
            tlPanel.indicator_subtitle(helpers.nowReadable());
            tlPanel.ul_price_subtitle("");
            
            //Set Indicator 1 - underlying price
            underlyingPrice = getAndPrintUnderlyingPrice(log, eWrapper, contractDetails.contract(), contractDetails);
            tlPanel.ul_price_subtitle(contractDetails.contract().symbol() + ": " + underlyingPrice );            
            tlPanel.ul_price_green();

            allowed = false;

            //Indicator / macro economic check
            if (indicators.vix_below_30(log, eWrapper))
            {
                try
                {
                    // An exception from the indicator is logged and counts as no signal.
                    allowed = indicators.check_ema10_just_crossed_above_ema40_with_dist(log, eWrapper, contractDetails, 0.2);
                } catch (Exception e)
                {
                    log.info(e.getMessage());
                    log.info("error during indicator");
                }

                // The override is reached only after the VIX check passes. A high VIX still
                // throws.
                if (config.getBoolean("ignore_indicator",false))
                {
                    log.info("ignore indicator");
                    allowed = true;
                }

                if (allowed)
                {
                    logFrame.printLogAndUI("signal");
                    currentATR = indicators.get_ATR(log, eWrapper, contractDetails, false);
                    break;
                }
            }
            else
            {
                throw new RuntimeException("VIX above 30");
            }
            if (!allowed) try
            {
                // An interrupt ends the run as an unchecked exception.
                TimeUnit.SECONDS.sleep(50);
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
        // A break on a signal can only happen before the open time. If the loop instead ran out
        // because that time passed, no entry is made and the thread sleeps until midnight.
        if(helpers.isAfterTimeEastern(mkt_open_h, mkt_open_m, log))
        {
            logFrame.printLogAndUI("after start time, sleep until midnight");
            new TimeCalc().sleepUntilMidnight();
        }
        else
        {
            tlPanel.indicator_subtitle("signal");
            tlPanel.indicator_green();
    
            List<Position> positions = eWrapper.getPositionsSync(log);
            // With a blank account_id, positions from every account count toward the abort check.
            if(!config.getString("account_id").isBlank())
            {
                positions = positions.stream().filter(position -> position.getAccount().equals(config.getString("account_id"))).toList();
            }
    
            log.info("open positions");
            for (Position position1 : positions)
            {
                Position position = position1;
                // Any non-zero position with the same security type and symbol blocks the entry.
                // The contract month is not compared, so a holding in another expiry also blocks.
                if (!position.getPos().isZero() && Objects.equals(position.getContract().getSecType(), contractDetails.contract().getSecType()) && Objects.equals(position.getContract().symbol(), contractDetails.contract().symbol()))
                {
                    //just exit here
                    logFrame.printLogAndUI("open positions found, abort entry");
                    return;
                }
            }
            //only place trades if no open positions exists
            tlPanel.chain_orange();
            tlPanel.chain_green();

            tlPanel.transmit_orange();
            int filled = -1;
            double price = 0.0;

            logFrame.printLogAndUI("Build and Place buy Order");

            logFrame.printLogAndUI("ATR: " + df.format(currentATR));
            // The stop distance is twice the ATR, clamped to between 4 and 10 points. ATR 1.5
            // gives 3, raised to 4. ATR 3.2 gives 6.4. ATR 7 gives 14, cut to 10.
            double SLdistance = currentATR*2.0;
            if(SLdistance<4.0) SLdistance = 4;  //set the SL distance to minimum distance (4 points)
            if(SLdistance>10) SLdistance = 10;  //set the SL distance to maximum distance (10 points)
            logFrame.printLogAndUI("SL Distance: " + df.format(SLdistance));

            // If the key is missing, trading is live.
            if(config.getBoolean("live_trading", true)) //if live trading is true execute a long order, otherwise only print the signal
            {
                // entry order
                int entry_order_id;
                entry_order_id = futureOrderHelper.EntryAndTrailingSL(eWrapper, accountID, contractDetails.contract(), SLdistance, fileContractsMultiplier, "long", underlyingPrice, log);
                tlPanel.transmit_green();
                tlPanel.wait_for_fill_orange();
                logFrame.printLogAndUI("Wait for Fill");
                OpenOrderDetails entry_detail = orderHelper.waitForOrderToBeFilledOrCancel(entry_order_id, 5, eWrapper, log, lang_strings);
                tlPanel.wait_for_fill_green();
                tlPanel.attach_exit_orders_green();
                // The filled amount, a long, is narrowed to int.
                filled = (int) entry_detail.getFilled().longValue();
                price = entry_detail.getAvgFillPrice();
            }

            // filled stays -1 when live_trading is off, so a signal-only run still logs and
            // notifies. A live order that fills nothing leaves 0 and ends the method quietly, with
            // no exception.
            if ((filled>0)||(filled<0))          //filled successful? or long signal-only
            {
                tlPanel.wait_for_fill_green();
                tlPanel.attach_exit_orders_green();
                logFrame.printLogAndUI("Filled, quantity: " + filled + ", price: " + price);

                if (config.getBoolean("send_telegram_notification",false))
                {
                    TelegramNotifier telegramHelpers = new TelegramNotifier();
                    StringBuilder sb = new StringBuilder();
                    // In demo mode the price is still 0.0, so the message shows 0.00.
                    if(!config.getBoolean("live_trading", true))
                    {
                        sb.append("DEMO, signal only");
                        sb.append(System.lineSeparator());
                    }
                    sb.append(lang_strings.getStringById("entry") + " " + config.getString("nickname_human") + " Trade");
                    sb.append(System.lineSeparator());
                    sb.append(lang_strings.getStringById("price") + ": " + df.format(price));
                    sb.append(System.lineSeparator());
                    sb.append(lang_strings.getStringById("quantity") + ": " + filled);
                    sb.append(System.lineSeparator());
                    telegramHelpers.sendMessageToUserID(config.getString("telegram_chat_id"), sb.toString(), log);
                }
            }
        }
    }
    
    /**
     * The short put uses expiry offset 7 and the long put offset 1, or 3 on Friday. Both are given
     * to getDTEString. Indicator failures are retried up to 13 times. A missing expiry, chain or
     * leg, or an unfilled entry, ends in an exception.
     */
    public void execute70DTETrade(Logger log, EWrapperImpl eWrapper, PropertiesConfiguration config, TrafficLightPanel tlPanel, LogFrame70DTE logFrame)
    {
        // Both offsets may be moved forward by up to two days if the chain lacks that expiry.
        int s_exp = 7;
        int l_exp = 1;
    
        //if the current day is friday set the long leg expiry to next week instead of tomorrow
        if(new TimeCalc().USEasternDateTime().getDayOfWeek() == DayOfWeek.FRIDAY) l_exp = 3;
            
        String exchangeString = "CBOE";
        String underlyingSymbol = "SPX";
        String tradingClass = "SPXW";
        String strat_name = config.getString("nickname_human");
        tlPanel.all_gray();
        tlPanel.wait_green();
    
        ContractHelper cHelpers = new ContractHelper();
        Contract contract = cHelpers.get_SPX_index();
    
        String accountID = config.getString("account_id");
        boolean debug = config.getBoolean("debug", false);
        int fileContractsMultiplier = config.getInt("contracts_multiplier");
    
        //Currency Format for prices
        DecimalFormatSymbols us = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", us);
    
        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        //#### Handle TWS connection
        if (!eWrapper.isConnected())
        {
            eWrapper = reconnectTWSifNotConnected(log, eWrapper, config);
        }
        if (!eWrapper.isConnected())
        {
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }
        setMarketDataPrintTimeAndCheckMultipleAccounts(log, eWrapper, config);
        tlPanel.tws_con_green();
            
        tlPanel.ul_pricet_orange();
        log.info("Validate: " + contract.symbol());
        ContractDetails contractDetails;
        // An empty result throws from getFirst before the null test is reached.
        if ((contractDetails = eWrapper.fetchContractDetailsSynchronously(contract).getFirst()) == null)
        {
            throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
        } else
        {
            log.info("Validated: " + contractDetails.longName());
        }
    
        //check if allowed to trade (based on multiple indicators)
        double underlyingPrice = 0.0;
            
        log.info("check indicator 13 times, every minute.");
        boolean indicatorIterationSuccess;
        int indicatorIterationRuns = 0;
        // Any RuntimeException in this block counts as a failed pass, including a failed price
        // fetch. After 60 seconds the pass is retried. The 13th failure rethrows that exception,
        // so the wait is at most 12 minutes.
        do
        {
            // Reset on every pass so that one clean pass ends the loop.
            indicatorIterationSuccess = true;
            try
            {
                log.info("");
                log.info("Run Nr.: " + (indicatorIterationRuns + 1));
                tlPanel.ul_price_subtitle("");
                
                //Set Indicator 1 - underlying price
                underlyingPrice = getAndPrintUnderlyingPrice(log, eWrapper, contract, contractDetails);
                tlPanel.ul_price_subtitle(contract.symbol() + ": " + underlyingPrice);
                tlPanel.ul_price_green();
    
                if(config.getBoolean("check_entry_condition_sma7") || config.getBoolean("check_entry_condition_vix30"))
                {
                    tlPanel.indicator_orange();
                }
                else
                {
                    tlPanel.indicator_deactivated();
                    tlPanel.indicator_subtitle(lang_strings.getStringById("indicator_ignored"));
                    log.info(lang_strings.getStringById("indicator_ignored"));
                }
                
                //Indicator / macro economic check
                this.checkMarketCondition70DTETrade(log, eWrapper, config, contractDetails);
                tlPanel.indicator_green();
            }
            catch (RuntimeException e )
            {
                indicatorIterationRuns++;
                //check up to 13 times, if indicator is negative, otherwise go on.
                if(indicatorIterationRuns==13)
                {
                    throw e;
                }
                indicatorIterationSuccess = false;
                log.info(lang_strings.getStringById("indicator_negative_retry_in_minute"));
                // Shows the number of the attempt that comes next, out of 13.
                tlPanel.indicator_subtitle(lang_strings.getStringById("indicator_negative_retry_in_minute") + " " + (indicatorIterationRuns+1) + "/13");
                try
                {
                    TimeUnit.SECONDS.sleep(60L);
                } catch (InterruptedException e2)
                {
                    throw new RuntimeException(e2);
                }
            }
        }
        while (!indicatorIterationSuccess);   // only go back in case of exception
    
        
        //get contract objects
        eWrapper.setMarketdatatype(1);
        try
        {
            Thread.sleep(500L);
        } catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
        
        tlPanel.chain_orange();
        ArrayList<OptionChainDetails> optchchains = eWrapper.reqOptChainGeneric(contractDetails);
        //filter for tradingClass and exchange
        Predicate<OptionChainDetails> containsTradingClass = p -> Objects.equals(p.tradingClass, tradingClass);
        Predicate<OptionChainDetails> correctExchange = p -> Objects.equals(p.exchange, exchangeString);
        // getFirst throws when no chain matches both the trading class and the exchange.
        OptionChainDetails optchain = optchchains.stream().filter(containsTradingClass).filter(correctExchange).toList().getFirst();

        String expiryShort = helpers.getDTEString(s_exp);
        //check if expiration is available
        int searchIterationsShort = 0;
        // The short expiry is tried at its offset, then one and two days later. A third miss
        // rethrows. The expiry that is found stays in expiryShort and is used for all later
        // lookups.
        do
        {
            try
            {
                log.fine("filter for expiry date: " + expiryShort);
                if (!optchain.expirations.contains(expiryShort))
                {
                    // The lamp stays red after a miss, even when a later day is found, until the
                    // chain turns green after leg selection.
                    tlPanel.chain_red();
                    tlPanel.chain_subtitle(lang_strings.getStringById("no_con_found") + " " + expiryShort);
                    throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + expiryShort);
                }
                else
                {
                    logFrame.printLogAndUI(lang_strings.getStringById("con_found") + " SP " + expiryShort);
                    break;
                }
            }
            catch (RuntimeException e)
            {
                searchIterationsShort=searchIterationsShort+1;
                if (searchIterationsShort>2)
                {
                    throw e;
                }
                log.info("expiration not available, try next day");
                s_exp++;
                expiryShort = helpers.getDTEString(s_exp);
            }
        } while (searchIterationsShort>0 && searchIterationsShort<3);
        
        
        String expiryLong = helpers.getDTEString(l_exp);
        //check if expiration is available
        int searchIterationsLong = 0;
        // Same three-day search for the long expiry, starting from l_exp.
        do
        {
            try
            {
                log.fine("filter for expiry date: " + expiryLong);
                if (!optchain.expirations.contains(expiryLong))
                {
                    tlPanel.chain_red();
                    tlPanel.chain_subtitle(lang_strings.getStringById("no_con_found") + " " + expiryLong);
                    throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + expiryLong);
                }
                else
                {
                    log.info(lang_strings.getStringById("con_found") + " LP " + expiryLong);
                    break;
                }
            }
            catch (RuntimeException e)
            {
                searchIterationsLong=searchIterationsLong+1;
                if (searchIterationsLong>2)
                {
                    throw e;
                }
                log.info("expiration not available, try next day");
                l_exp++;
                expiryLong = helpers.getDTEString(l_exp);
            }
        } while (searchIterationsLong>0 && searchIterationsLong<3);
        
        //Create put strikes for sold contract (short)

        Set<Double> strikes;
        strikes = optchain.strikes;

        double currentUL = underlyingPrice;
        // Put strikes strictly below the spot and strictly above spot minus 500, in ascending
        // order. For a spot of 5000 that is 4500 < strike < 5000.
        Predicate<Double> pl = x -> (x < currentUL);
        Predicate<Double> pU = x -> (x > (currentUL - 500));
        List<Double> putstrikes = strikes.stream().filter(pl.and(pU)).sorted().collect(Collectors.toList());

        log.fine("put strikes: " + putstrikes.toString());
        
        //removing contracts that are already in the portfolio or open orders
        log.info("removing open positions and orders from the strikes.");

        // Both calls get the same putstrikes list, which then serves as the short-leg candidates.
        helpers.removeOpenPositionAndOrderStrike(log, eWrapper, putstrikes, expiryShort, underlyingSymbol, "P");
        helpers.removeOpenPositionAndOrderStrike(log, eWrapper, putstrikes, expiryLong, underlyingSymbol, "P");
        log.info("removing open positions and orders from the strikes done");
        log.fine("puts after filter" + putstrikes.toString());
        tlPanel.chain_subtitle(lang_strings.getStringById("open_trades_removed"));
        
        //get option details containing the greeks for short and long leg.
        List<OptionQuote> shortRight;
        
        List<OptionQuote> longRight;
        
        OptionQuote shortLeg;
        OptionQuote longLeg;
        
        log.info("Search for Contracts matching the specified criteria.");
        int searchIterationsContracts = 0;
        // Only NoSuchElementException is retried, up to three tries, 30 seconds apart. Each try
        // fetches the greeks again for the same strike list. Other exceptions pass straight
        // through.
        do
        {
            try
            {
                log.info("");
                log.info("Run Nr.: " + (searchIterationsContracts + 1));
                //short 
                shortRight = helpers.validateStrikesAndGetGreeksSPXWOnlyBidAsk(putstrikes, "P", expiryShort, log, eWrapper, debug);
                //check greeks
                shortLeg = shortRight.stream()
                    .filter(optionDetails -> (optionDetails.getDelta() <= -0.05)) //check above upper limit
                    .filter(optionDetails -> (optionDetails.getDelta() >= -0.09)) //check below lower limit
                    .min(Comparator.comparingDouble(optionDetails -> Math.abs(optionDetails.getDelta() - (-0.07))))
                    .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Put"));
                log.info("SP      : " + shortLeg.toStringSimple());
        
                List<Double> longstrikes = new ArrayList<>();
                // Candidates run from 120 below the short strike up to, but not including, 80
                // below, in steps of 5. For a short strike of 4800 that gives 4680, 4685 … 4715,
                // eight strikes.
                for (double strike = (shortLeg.getDetails().contract().strike() - 100) - 20; strike < (shortLeg.getDetails().contract().strike() - 100) + 20; strike = strike + 5)
                {
                    longstrikes.add(strike);
                }
                log.info("long strikes to check:" + longstrikes.toString());
        
                longRight = helpers.validateStrikesAndGetGreeksSPXWOnlyAsk(longstrikes, "P", expiryLong, log, eWrapper, debug);
        
                //filter for a long strike 100 to 110 points below the short strike
                double strikePrice = (shortLeg.getDetails().contract().strike() - 100);
                // Only long strikes from 100 to 90 points below the short strike pass, and the one
                // nearest 100 below wins. For a short strike of 4800 that means 4700, then 4705,
                // then 4710.
                longLeg = (longRight.stream()
                    .filter(optionDetails -> (optionDetails.getDetails().contract().strike() >= strikePrice))
                    .filter(optionDetails -> (optionDetails.getDetails().contract().strike() <= (strikePrice + 10)))
                    .min(Comparator.comparingDouble(optionDetails -> Math.abs(optionDetails.getDetails().contract().strike() - (strikePrice)))))
                    .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Put Dist"));
                log.info("LP      : " + longLeg.toStringSimple());
            }
            catch (NoSuchElementException e)
            {
                searchIterationsContracts = searchIterationsContracts + 1;
                if (searchIterationsContracts<3)  //Max three tries. After that flush.
                { 
                    log.info(lang_strings.getStringById("no_con_found_retry"));
                    log.info(e.getMessage());
                    try
                    {
                        TimeUnit.SECONDS.sleep(30L);  //short sleep before trying again
                    }
                    catch (InterruptedException e1)
                    {
                        throw new RuntimeException(e1);
                    }
                    continue;
                } 
                else throw e;   //third attempt was not successful so far, throw the exception
            }
            break; //successfully found contracts
        }
        while (true); //the third failed attempt throws the exception
        
        log.info("Contracts Selected.");

        //request contract descriptions
        longLeg.getDetails().contract(eWrapper.fetchContractDetailsSynchronously(longLeg.getDetails().contract()).getFirst().contract());
        shortLeg.getDetails().contract(eWrapper.fetchContractDetailsSynchronously(shortLeg.getDetails().contract()).getFirst().contract());
        log.info("Details received.");

        //get details
        OptionQuote shortLegOptionDetails = orderHelper.getOptionDetails(shortLeg.getDetails(), eWrapper);

        log.info("Short Put:");
        log.info(shortLegOptionDetails.toStringSimple());

        log.info("Long Put:");
        log.info(longLeg.toStringSimple());

        tlPanel.chain_green();
        tlPanel.transmit_orange();
    
        //place entry order
        int entry_order_id = -1;
        log.info("Build and Place buy Order");
        entry_order_id = orderHelper.entry_order_complete_leg_by_leg_expert(log, eWrapper, accountID, strat_name, fileContractsMultiplier, 70.0, true, 4, longLeg, shortLegOptionDetails, 0.10, 0.15, 5);

        tlPanel.transmit_green();
        tlPanel.wait_for_fill_orange();
        //Wait for Fill of entry order
        log.info("Wait for Fill.");
        OpenOrderDetails entry_detail = orderHelper.waitForOrderToBeFilledOrCancel(entry_order_id, 5, eWrapper, log, lang_strings);
        int filled = (int) entry_detail.getFilled().longValue();
        double price = entry_detail.getAvgFillPrice();

        // A zero fill ends the run with an exception. The futures flow instead returns quietly in
        // that case.
        if (filled > 0) /*filled successful?*/
        {
            tlPanel.wait_for_fill_green();
            tlPanel.transmit_subtitle(lang_strings.getStringById("quantity") + ": " + filled + " " + lang_strings.getStringById("filled"));
            tlPanel.attach_exit_orders_orange();
            
            //set price to fill price of the short leg
            double avgpriceShortLeg = orderHelper.getAvgPriceOfPosition( shortLegOptionDetails.getDetails().contract().conid(), log, eWrapper.getPositionsSync(log) );
            // The position's average cost is divided by the contract multiplier and rounded to
            // cents. 215.0 with multiplier "100" gives 2.15. A non-numeric multiplier string
            // throws NumberFormatException. This value is only logged, and line 532 overwrites it.
            double fillpriceShort = Math.round((avgpriceShortLeg / Double.valueOf(shortLegOptionDetails.getDetails().contract().multiplier()) * 100))/100.0;
            log.info("fill price of the short leg: " + fillpriceShort);
            log.info("fill price of the combo: " + price);
            
            tlPanel.attach_exit_orders_green();

            //positions are read again for the OptionStrat URL
            double fillpriceLong = Math.round((orderHelper.getAvgPriceOfPosition( longLeg.getDetails().contract().conid(), log, eWrapper.getPositionsSync(log))/ Double.valueOf(longLeg.getDetails().contract().multiplier()))*100)/100.0;
            fillpriceShort = Math.round((orderHelper.getAvgPriceOfPosition( shortLegOptionDetails.getDetails().contract().conid(), log, eWrapper.getPositionsSync(log))/ Double.valueOf(shortLegOptionDetails.getDetails().contract().multiplier()))*100)/100.0;
            String optionStratURL = helpers.buildRCPSOptionStratURL(fillpriceLong, longLeg, fillpriceShort, shortLegOptionDetails);
            log.info(optionStratURL);

            logFrame.printLogAndUI(lang_strings.getStringById("trade_succ_opend"));
            logFrame.printLogAndUI(lang_strings.getStringById("quantity") + ": " + filled);
            logFrame.printLogAndUI("OptionStrat: " + optionStratURL);
            logFrame.printLogAndUI("Finished");

            if (config.getBoolean("send_telegram_notification",false))
            {
                TelegramNotifier telegramHelpers = new TelegramNotifier();
                StringBuilder sb = new StringBuilder();
                sb.append(lang_strings.getStringById("entry") + " " + config.getString("nickname_human") + " Trade");
                sb.append(System.lineSeparator());
                sb.append(lang_strings.getStringById("price") + ": " + df.format(price));
                sb.append(System.lineSeparator());
                sb.append(lang_strings.getStringById("quantity") + ": " + filled);
                sb.append(System.lineSeparator());
                sb.append(optionStratURL);
                telegramHelpers.sendMessageToUserID(config.getString("telegram_chat_id"), sb.toString(), log);
            }
            try
            {
                // Five-second pause before returning after a filled entry.
                Thread.sleep(5000L);
            } catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
        else  //specified order was not entered
        {
             tlPanel.transmit_red();
             tlPanel.transmit_subtitle(lang_strings.getStringById("entry_not_filled"));
             throw new RuntimeException(lang_strings.getStringById("entry_not_filled"));
        }
    }

    /**
     * Source of the user-facing texts for messages and exceptions. execute0DTEv3Trade passes it on
     * to the fill wait.
     */

    /**
     * Opens one short SPY put of roughly 310 days to expiry and attaches its exit order. It
     * returns after one completed entry and throws RuntimeException on any abort: no connection,
     * the market has closed, no matching contract, or no fill.
     */
    public void executeBMEPTrade(Logger logger, EWrapperImpl api, PropertiesConfiguration configuration, TrafficLightPanel trafficLightPanel, JTextArea textArea) {
        ContractHelper contractHelper = new ContractHelper();

        String optExchange = "SMART";
        String optSymbol = "SPY";
        String tradingClass = "SPY";
        String price_increment = "1cent";
        String nickname = configuration.getString("nickname");

        Contract SPY = contractHelper.get_SPY_etf();

        String account = configuration.getString("account_id");
        boolean debug = configuration.getBoolean("debug", false);
        int qty = configuration.getInt("contracts_multiplier");
        double buyOffset = configuration.getDouble("buy_price_offset");

        trafficLightPanel.all_gray();
        trafficLightPanel.wait_green();

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decimalFormat = new DecimalFormat("#0.00", otherSymbols);

        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();


        if (!api.isConnected()) {
            api = reconnectTWSifNotConnected(logger, api, configuration);
        }

        // Reconnecting can still fail, so the connection is checked again. The reassigned api is
        // local to this method.
        if (!api.isConnected()) {
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }

        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, api, configuration);
        trafficLightPanel.tws_con_green();

        trafficLightPanel.ul_pricet_orange();

        logger.info("Validate: " + SPY.symbol());
        // getFirst throws NoSuchElementException on an empty result, so the null check below
        // covers only a null element.
        ContractDetails UL = api.fetchContractDetailsSynchronously(SPY).getFirst();

        if (UL == null) {
            throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
        }

        /**
         * Checks
         */
        logger.info("Validated: " + UL.longName());

        // Check Exchange open
        if (helpers.isAfterTimeEastern(16, 0, logger)) {
            throw new RuntimeException(lang_strings.getStringById("ul_not_trading"));
        }

        double underlyingPrice = getAndPrintUnderlyingPrice(logger, api, SPY, UL);

        trafficLightPanel.ul_price_subtitle(SPY.symbol() + ": " + decimalFormat.format(underlyingPrice));
        trafficLightPanel.ul_price_green();

        trafficLightPanel.indicator_orange();
        if (configuration.getBoolean("check_entry_condition")) {
            logger.info("Check Indicator.");
            checkMarketConditionBMEP(logger, api, configuration, UL);
            trafficLightPanel.indicator_green();
        } else {
            trafficLightPanel.indicator_deactivated();
            trafficLightPanel.indicator_subtitle(lang_strings.getStringById("indicator_ignored"));
            logger.info("Entry condition ignored.");
        }

        // 1 = live market data
        api.setMarketdatatype(1);

        // A short pause after switching the market data type, before the chain and quote requests.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // Options:
        trafficLightPanel.chain_orange();

        ArrayList<OptionChainDetails> optChains = api.reqOptChainGeneric(UL);

        Predicate<OptionChainDetails> class_filter = opt_chain -> Objects.equals(opt_chain.tradingClass, tradingClass);
        Predicate<OptionChainDetails> exchange_filter = opt_chain -> Objects.equals(opt_chain.exchange, optExchange);

        // Exactly one chain, for trading class SPY on SMART, is used. If none matches, getFirst
        // throws before the retry loop, so this case is never retried.
        OptionChainDetails opt_c = optChains.stream()
                .filter(class_filter)
                .filter(exchange_filter)
                .toList().getFirst();

        // The target expiry is 310 days ahead. The nearest listed expiry is taken unless it is
        // more than 50 days off; a reported deviation of 55 aborts the run.
        String expiry_date = helpers.getDateFromDTE(310);
        logger.info("Target expiry date: " + expiry_date);
        String selected_expiry = helpers.getClosestDate(expiry_date, opt_c.expirations);
        logger.info("Selected expiry date: " + selected_expiry);

        long deviation = helpers.getDeviation(expiry_date, selected_expiry);

        logger.info("Deviation in days: " + deviation);
        int deviation_allowed = 50;
        if (deviation > deviation_allowed) {
            logger.info("Deviation allowed: " + deviation_allowed);
            throw new RuntimeException(lang_strings.getStringById("day_dev_lt_allowed") + deviation_allowed);
        }

        // filter for start out of the money and below
        Set<Double> strikes = opt_c.strikes;

        // Only strikes strictly more than 20 below the underlying are kept, in ascending order.
        // Example: at 500.37 the cutoff is 480.37, so 480 stays and 481 is dropped.
        Predicate<Double> put_strike_filter_below = strike -> {
            if (strike < underlyingPrice - 20.0) {
                return true;
            }
            return false;
        };

        List<Double> put_strikes = strikes.stream()
                .filter(put_strike_filter_below)
                .sorted()
                .collect(Collectors.toList());

        logger.fine("put strikes: " + put_strikes.toString());

        // remove open positions and working orders
        logger.info("removing open positions and orders from the strikes.");
        // The strike list is trimmed in place, so it must stay modifiable; Stream.toList() would
        // return an unmodifiable list.
        helpers.removeOpenPositionAndOrderStrike(logger, api, put_strikes, selected_expiry, optSymbol, "P");
        logger.info("removing open positions and orders from the strikes done");
        logger.fine("puts after filter" + put_strikes.toString());

        trafficLightPanel.chain_subtitle(lang_strings.getStringById("open_trades_removed"));

        /**
         * Start Retry Iterator
         */
        logger.info("Search for Contracts matching the specified criteria.");
        // There are up to 3 attempts, 30 s apart, and the third failure is rethrown. Only
        // NoSuchElementException is retried. Other exceptions, including those from the lookups
        // after the catch block, end the run at once.
        int maxRetries = 3;
        int retryCount = 0;
        // try to find matching contracts
        while (true) {
            OptionQuote SP;
            try {
                logger.info("");
                logger.info("Run Nr.: " + (retryCount + 1));

                // short put
                SP = (OptionQuote) helpers.validateStrikesAndGetGreeksGeneric(
                                UL, put_strikes, "P", selected_expiry, logger, api, debug)
                        .stream()
                        .min(Comparator.comparingDouble(details -> Math.abs(details.getDelta() - (-0.12))))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Put"));

                // The delta range is tested in negated form, so a NaN delta also counts as no
                // match. The winner must have an absolute delta from 0.10 to 0.14, or the attempt
                // is retried. Example: a best candidate at -0.15 is still rejected.
                if (!(Math.abs(SP.getDelta()) >= 0.1) || !(Math.abs(SP.getDelta()) <= 0.14)) {
                    throw new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Put");
                }

                logger.info("SP: " + SP.toStringSimple());
            } catch (NoSuchElementException e) {
                retryCount++;
                if (retryCount == maxRetries) {
                    throw e;
                }
                // Retry fail, retrying
                logger.info(lang_strings.getStringById("no_con_found_retry"));
                try {
                    TimeUnit.SECONDS.sleep(30);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
                continue;
            }

            // set primary Exchange
            SP.getDetails().contract(api.fetchContractDetailsSynchronously(SP.getDetails().contract()).getFirst().contract());

            // build the options and set prices
            var SOD = orderHelper.getOptionDetails(SP.getDetails(), api);

            logger.info("Short Put:");
            logger.info(SOD.toStringSimple());

            trafficLightPanel.chain_green();
            trafficLightPanel.transmit_orange();

            /**
             * Build Order
             */
            // build order, transmit
            logger.info("Build and Place entry Order");
            // A new entry order is placed with 0 in the order id position. The repricing call
            // below passes the current id there instead.
            int entry_order_id = orderHelper.EntryShortwithLimitOrderGeneric(SOD, optSymbol, qty, logger, api, account, buyOffset, 0, configuration.getString("nickname_human"), true, price_increment);
            trafficLightPanel.transmit_green();

            trafficLightPanel.wait_for_fill_orange();

            // wait up to 800 seconds for fill
            OpenOrderDetails orderDetails = null;
            // This polls once a second, at most 800 times, so with no early exit the wait lasts at
            // least about 800 s.
            int i = 0;
            while (i < 800) {
                i++;
                //wait 1s for getting filled
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

                orderDetails = orderHelper.getOrderByOrderId(logger, entry_order_id, api.getOpenOrderdetails());

                // Until the order appears in the open order details, the poll still counts toward
                // the 800 but skips the status, repricing and closing-time checks.
                if (orderDetails == null) {
                    continue;
                }
                // Status is logged on the first poll and on every fifth after that.
                if (i % 5 == 0 || i == 1) {
                    logger.info("Order status: " + orderDetails.getStatus() + ", filled: " + orderDetails.getFilled() + ", remaining: " + orderDetails.getRemaining());
                }

                // every 200 seconds: update entry order with current price
                if (i % 200 == 0) {
                    logger.info("Update order with current price");
                    SOD = orderHelper.getOptionDetails(SOD.getDetails(), api);
                    // This is read again so the remaining quantity passed below includes any fills
                    // since the last poll.
                    orderDetails = orderHelper.getOrderByOrderId(logger, entry_order_id, api.getOpenOrderdetails());
                    entry_order_id = orderHelper.EntryShortwithLimitOrderGeneric(SOD, optSymbol, (int) orderDetails.getRemaining().longValue(), logger, api, account, buyOffset, entry_order_id, nickname, true, price_increment);
                }

                // The loop ends early on "Filled", on "Inactive" or "Cancelled", or once it is
                // 16:00 Eastern or later.
                if (orderDetails.getStatus().equals("Filled")) {
                    break;
                }
                if (orderDetails.getStatus().equals("Inactive") || orderDetails.getStatus().equals("Cancelled")) {
                    logger.warning("order canceled by the system");
                    break;
                }
                if (helpers.isAfterTimeEastern(16, 0, logger)) {
                    logger.warning("Stock Exchange Closed.");
                    break;
                }
            }

            // If the loop ended without a fill, the order is cancelled and given 2 s. The fill
            // figures read below still come from the last poll, not from a fresh query after the
            // cancel.
            if (!orderDetails.getStatus().equals("Filled")) {
                logger.info("request cancel order");
                api.cancelOrderbyId(entry_order_id);

                //wait 2s for cancel order
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }

            //wait 1s
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            var price = orderDetails.getAvgFillPrice();
            var filled_qty = orderDetails.getFilled();
            logger.info("price: " + price + ", qty: " + filled_qty);
            logger.fine("order status: " + orderDetails.getStatus());

            if (filled_qty.longValue() == 0) {
                logger.info("order not filled");
            }

            if (filled_qty.longValue() > 0 && orderDetails.getRemaining().longValue() > 0) {
                logger.info("order partial filled");
            }

            if (orderDetails.getStatus().equals("Filled")) {
                logger.info("order completely filled");
            }

            // A partial fill is kept. Exit orders cover only the filled quantity, and the rest was
            // cancelled above.
            int quant = (int) orderDetails.getFilled().longValue();
            double price_entry = orderDetails.getAvgFillPrice();

            if (quant > 0) {
                trafficLightPanel.wait_for_fill_green();
                trafficLightPanel.transmit_subtitle(lang_strings.getStringById("quantity") + ": " + quant + " " + lang_strings.getStringById("filled"));
                trafficLightPanel.attach_exit_orders_orange();
                logger.info("fill price of the short leg: " + price_entry);
                orderHelper.ExitShortOptionWithREL(SOD, price_entry, quant, logger, api, account, configuration);
            } else {
                // With nothing filled the run ends here with an exception, so no exit order is
                // attached.
                trafficLightPanel.transmit_red();
                trafficLightPanel.transmit_subtitle(lang_strings.getStringById("entry_not_filled"));
                throw new RuntimeException(lang_strings.getStringById("entry_not_filled"));
            }

            trafficLightPanel.attach_exit_orders_green();

            // average position price per share, rounded to cents
            double price_entry_realized = Math.round(orderHelper.getAvgPriceOfPosition(SOD.getDetails().contract().conid(), logger, api.getPositionsSync(logger)) / Double.valueOf(SOD.getDetails().contract().multiplier()) * 100.0) / 100.0;

            String link = helpers.buildSPOptionStratURL(price_entry_realized, SOD.getDetails().contract());

            logger.info(link);

            textArea.append(helpers.nowReadable() + ": " + lang_strings.getStringById("trade_succ_opend") + "\n");
            textArea.append(helpers.nowReadable() + ": " + lang_strings.getStringById("quantity") + ": " + quant + "\n");
            textArea.append(helpers.nowReadable() + ": OptionStrat: " + link + "\n");
            textArea.append("\n");

            // send telegram message if enabled
            if (configuration.getBoolean("send_telegram_notification", false)) {
                TelegramNotifier telegramHelpers = new TelegramNotifier();
                StringBuilder entrymsg = new StringBuilder();
                entrymsg.append(lang_strings.getStringById("entry") + " " + configuration.getString("nickname_human") + " Trade");
                entrymsg.append(System.lineSeparator());
                entrymsg.append(lang_strings.getStringById("price") + ": " + decimalFormat.format(price_entry));
                entrymsg.append(System.lineSeparator());
                entrymsg.append(lang_strings.getStringById("quantity") + ": " + quant);
                entrymsg.append(System.lineSeparator());
                entrymsg.append(link);
                telegramHelpers.sendMessageToUserID(configuration.getString("telegram_chat_id"), entrymsg.toString(), logger);
            }

            // sleep 5s
            try {
                Thread.sleep(5000);
                // Every path through the loop body returns or throws. The loop repeats only
                // through the continue in the catch block.
                return;
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Enters a same-day SPXW position of four legs: a long and a short put, and a long and a short
     * call. It returns once both entry orders have been waited on, and throws RuntimeException to
     * abort.
     */
    public void execute0DTEv3Trade(Logger logger, EWrapperImpl api, PropertiesConfiguration configuration) {
        String optExchange = "CBOE";
        String optSymbol = "SPX";
        String tradingClass = "SPXW";
        String orderRule = "ICy";

        ContractHelper contractHelper = new ContractHelper();
        Contract SPX = contractHelper.get_SPX_index();

        String account = configuration.getString("account_id");
        boolean debug = configuration.getBoolean("debug", false);
        int qty = configuration.getInt("contracts_multiplier");

        TradeBotModules tradeBotModules = new TradeBotModules();
        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        if (!api.isConnected()) {
            api = tradeBotModules.reconnectTWSifNotConnected(logger, api, configuration);
        }

        if (!api.isConnected()) {
            throw new RuntimeException("Could not Connect to TWS.");
        }

        logger.info("Validate: " + SPX.symbol());
        ContractDetails UL = api.fetchContractDetailsSynchronously(SPX).getFirst();

        if (UL == null) {
            throw new RuntimeException("could not find the underlying");
        }

        /**
         * Checks
         */
        logger.info("Validated: " + UL.longName());

        // Check Exchange open
        if (helpers.isAfterTimeEastern(16, 0, logger)) {
            throw new RuntimeException("Underlying is not trading/ Exchange Closed.");
        }

        double underlyingPrice = tradeBotModules.getAndPrintUnderlyingPrice(logger, api, SPX, UL);

        // When vix_below_15 is set, the run aborts if VIX is under 15; a VIX of exactly 15
        // continues.
        if (configuration.getBoolean("vix_below_15")) {
            Contract VIX = contractHelper.get_VIX_index();
            logger.info("Validate: " + VIX.symbol());
            ContractDetails VIXUL = api.fetchContractDetailsSynchronously(VIX).getFirst();

            if (VIXUL == null) {
                throw new RuntimeException("could not find the VIX");
            }

            logger.info("Validated: " + VIXUL.longName());

            double VIXPrice = tradeBotModules.getAndPrintUnderlyingPrice(logger, api, VIX, VIXUL);

            if (VIXPrice < 15) {
                throw new RuntimeException("Abort, VIX below 15.");
            }
        }

        // 1 = live market data
        api.setMarketdatatype(1);

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // Options:
        ArrayList<OptionChainDetails> optChain = api.reqOptChainGeneric(UL);

        Predicate<OptionChainDetails> class_filter = opt_chain -> Objects.equals(opt_chain.tradingClass, tradingClass);
        Predicate<OptionChainDetails> exchange_filter = opt_chain -> Objects.equals(opt_chain.exchange, optExchange);

        OptionChainDetails opt_c = optChain.stream()
                .filter(class_filter)
                .filter(exchange_filter)
                .toList().getFirst();

        // filter for 0DTE
        String zeroDTE = helpers.getDTEString(0);

        logger.fine("filter for expiry date: " + zeroDTE);

        // Only today's expiry is traded. If it is not listed, the else branch throws.
        if (opt_c.expirations.contains(zeroDTE)) {
            logger.info("Contracts for the expiry date found. " + zeroDTE);
            // filter for start out of the money and below
            Set<Double> strikes = opt_c.strikes;

            Predicate<Double> put_strike_filter_below = strike -> {
                if (strike < underlyingPrice) {
                    return true;
                }
                return false;
            };

            Predicate<Double> put_strike_filter_above = strike -> {
                if (strike > underlyingPrice - 200) {
                    return true;
                }
                return false;
            };

            // Puts strictly between the underlying minus 200 and the underlying, ascending.
            // Example: at 5012.30, strikes above 4812.30 and below 5012.30 are kept.
            List<Double> put_strikes = strikes.stream()
                    .filter(put_strike_filter_below.and(put_strike_filter_above))
                    .sorted()
                    .collect(Collectors.toList());

            logger.fine("Put Strikes:" + put_strikes.toString());

            // filter for start out of the money and above
            Predicate<Double> call_strike_filter_above = strike -> {
                if (strike > underlyingPrice) {
                    return true;
                }
                return false;
            };

            Predicate<Double> call_strike_filter_below = strike -> {
                if (strike < underlyingPrice + 200) {
                    return true;
                }
                return false;
            };

            // Calls strictly between the underlying and the underlying plus 200, ascending.
            List<Double> call_strikes = strikes.stream()
                    .filter(call_strike_filter_above.and(call_strike_filter_below))
                    .sorted()
                    .collect(Collectors.toList());

            logger.fine("Call Strikes:" + call_strikes.toString());

            // remove open positions and working orders
            logger.info("removing open positions and orders from the strikes.");
            helpers.removeOpenPositionAndOrderStrike(logger, api, put_strikes, zeroDTE, optSymbol, "P");
            helpers.removeOpenPositionAndOrderStrike(logger, api, call_strikes, zeroDTE, optSymbol, "C");
            logger.info("removing open positions and orders from the strikes done");

            /**
             * Start Retry Iterator
             */
            logger.info("Search for Contracts matching the specified criteria.");
            int maxRetries = 3;
            int retryCount = 0;
            while (true) {
                OptionQuote finalLP;
                OptionQuote finalSP;
                OptionQuote finalLC;
                OptionQuote finalSC;
                try {
                    logger.info("");
                    logger.info("Run Nr.: " + (retryCount + 1));

                    // validate and get Greeks for all strikes of interest
                    // targets: long put/call ask 0.05, short put mid 2.5, short call mid 1.75
                    List<OptionQuote> puts = helpers.validateStrikesAndGetGreeksSPXWOnlyAsk(put_strikes, "P", zeroDTE, logger, api, debug).reversed();
                    // Long legs need an ask from 0.05 to 0.10, closest to 0.05. The short put
                    // needs a mid from 1.80 to 3.10, closest to 2.50. The short call needs a mid
                    // from 1.25 to 2.25, closest to 1.75. Example: bid 2.40 and ask 2.70 give a
                    // mid of 2.55, which is 0.05 off. The reversals only change the order
                    // candidates are seen in, which matters only when two are equally close.
                    List<OptionQuote> calls = helpers.validateStrikesAndGetGreeksSPXWOnlyAsk(call_strikes, "C", zeroDTE, logger, api, debug);
                    // filter for specific strikes with closest prices
                    // long Put
                    finalLP = puts.stream()
                            .filter(details -> details.getAskprice() <= 0.1)
                            .filter(details -> details.getAskprice() >= 0.05)
                            .min(Comparator.comparingDouble(details -> Math.abs(details.getAskprice() - 0.05)))
                            .orElseThrow(() -> new NoSuchElementException("No contract found with the given criteria. Long Put"));
                    logger.info("LP: " + finalLP.toStringSimple());

                    // short Put
                    finalSP = puts.reversed().stream()
                            .filter(details -> ((details.getBidprice() + details.getAskprice()) / 2.0) <= 3.1)
                            .filter(details -> ((details.getBidprice() + details.getAskprice()) / 2.0) >= 1.8)
                            .min(Comparator.comparingDouble(details -> Math.abs(((details.getBidprice() + details.getAskprice()) / 2.0) - 2.5)))
                            .orElseThrow(() -> new NoSuchElementException("No contract found with the given criteria. Short Put"));
                    logger.info("SP: " + finalSP.toStringSimple());

                    // long Call
                    finalLC = calls.stream()
                            .filter(details -> details.getAskprice() <= 0.1)
                            .filter(details -> details.getAskprice() >= 0.05)
                            .min(Comparator.comparingDouble(details -> Math.abs(details.getAskprice() - 0.05)))
                            .orElseThrow(() -> new NoSuchElementException("No contract found with the given criteria. Long Call"));
                    logger.info("LC: " + finalLC.toStringSimple());

                    // short Call
                    finalSC = calls.reversed().stream()
                            .filter(details -> ((details.getBidprice() + details.getAskprice()) / 2.0) <= 2.25)
                            .filter(details -> ((details.getBidprice() + details.getAskprice()) / 2.0) >= 1.25)
                            .min(Comparator.comparingDouble(details -> Math.abs(((details.getBidprice() + details.getAskprice()) / 2.0) - 1.75)))
                            .orElseThrow(() -> new NoSuchElementException("No contract with found with the given criteria. Short Call"));
                    logger.info("SC: " + finalSC.toStringSimple());
                } catch (NoSuchElementException e) {
                    retryCount++;
                    if (retryCount == maxRetries) {
                        throw e;
                    }
                    // Retry fail, retrying
                    logger.info("No Contracts matching the specified criteria found, retry in 30 Seconds.");
                    try {
                        TimeUnit.SECONDS.sleep(30);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                    continue;
                }

                logger.info("Contracts Selected.");

                // get full TWS Contracts with conid etc.
                // set primary Exchange, get details
                finalLP.getDetails().contract(api.fetchContractDetailsSynchronously(finalLP.getDetails().contract()).getFirst().contract());
                finalSP.getDetails().contract(api.fetchContractDetailsSynchronously(finalSP.getDetails().contract()).getFirst().contract());
                finalLC.getDetails().contract(api.fetchContractDetailsSynchronously(finalLC.getDetails().contract()).getFirst().contract());
                finalSC.getDetails().contract(api.fetchContractDetailsSynchronously(finalSC.getDetails().contract()).getFirst().contract());

                logger.info("Details received.");

                // build the options and set prices
                var LPOD = finalLP;
                // The short legs are quoted again by getOptionDetails. The long legs keep the
                // ask-only quotes from the selection step.
                var SPOD = orderHelper.getOptionDetails(finalSP.getDetails(), api);
                var LCOD = finalLC;
                var SCOD = orderHelper.getOptionDetails(finalSC.getDetails(), api);

                logger.info("Short Put:");
                logger.info(SPOD.toStringSimple());
                logger.info("Long Put:");
                logger.info(LPOD.toStringSimple());
                logger.info("Short Call:");
                logger.info(SCOD.toStringSimple());
                logger.info("Long Call:");
                logger.info(LCOD.toStringSimple());

                // build orders, transmit
                int Coid1 = orderHelper.entry_order_complete_0dte_v3(logger, api, account, orderRule, qty, finalLP, SPOD);
                int Coid2 = orderHelper.entry_order_complete_0dte_v3(logger, api, account, orderRule, qty, finalLC, SCOD);

                // The waits run one after the other, so the call side's wait starts only after the
                // put side's wait returns.
                orderHelper.waitForOrderToBeFilledOrCancel(Coid1, 5, api, logger, lang_strings);
                orderHelper.waitForOrderToBeFilledOrCancel(Coid2, 5, api, logger, lang_strings);

                // send telegram message if enabled
                if (configuration.getBoolean("send_telegram_notification", false)) {
                    TelegramNotifier telegramHelpers = new TelegramNotifier();
                    StringBuilder entrymsg = new StringBuilder();
                    entrymsg.append("Entry " + configuration.getString("nickname") + " Trade");
                    entrymsg.append(System.lineSeparator());
                    entrymsg.append("Entry and Exit orders created");
                    entrymsg.append(System.lineSeparator());
                    telegramHelpers.sendMessageToUserID(configuration.getString("telegram_chat_id"), entrymsg.toString(), logger);
                }

                // sleep 5s
                try {
                    Thread.sleep(5000);
                    return;
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        } else {
            throw new RuntimeException("No Contracts found for the expiry date. " + zeroDTE);
        }
    }

    public void executeDS2Trade(Logger logger, EWrapperImpl client, PropertiesConfiguration config) {
        String EXCAHNGE = "CBOE";
        String UNDERLYING_SYMBOL = "SPX";
        String TRADINGCLASS_SYMBOL = "SPXW";
        String TRADE_POSTFIX = "DS2";
        /** The Underlying Properties **/
        Contract underlying = new ContractHelper().get_SPX_index();

        /** Loading Config Settings **/
        String ACCOUNT_ID = config.getString("account_id");
        boolean DEBUG = config.getBoolean("debug", false);
        int multiplier = config.getInt("contracts_multiplier");

        /** Initializing Helpers **/
        TradeBotModules botModules = new TradeBotModules();
        Helpers helpers = new Helpers();
        OrderHelper helper = new OrderHelper();

        /* Reconnect **/
        if (!client.isConnected()) {
            // The reconnect may return a different client object. Every later call uses the
            // reassigned one, and the connection is checked again right after.
            client = botModules.reconnectTWSifNotConnected(logger, client, config);
        }
        if (!client.isConnected()) {
            throw new RuntimeException("Could not Connect to TWS.");
        }

        /**  Checking Underlying is Valid **/
        logger.info("Validate: " + underlying.symbol());
        ContractDetails index = client.fetchContractDetailsSynchronously(underlying).getFirst();
        if (index == null) {
            throw new RuntimeException("could not find the underlying");
        } else {
            logger.info("Validated: " + index.longName());
        }

        // This runs after the underlying is validated, so connection and lookup errors surface
        // before the market-hours check.
        if (helpers.isAfterTimeEastern(16, 0, logger)) {
            throw new RuntimeException("Underlying is not trading/ Exchange Closed.");
        }

        /** Current SPX Price **/
        double spxPrice = botModules.getAndPrintUnderlyingPrice(logger, client, underlying, index);

        // Type 1 requests live market data. The short pause gives the setting time to apply before
        // the chain and quotes are requested.
        client.setMarketdatatype(1);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        /** Option Chain **/
        ArrayList<OptionChainDetails> chainList = client.reqOptChainGeneric(index);

        Predicate<OptionChainDetails> predicateTradingclass = chain -> Objects.equals(chain.tradingClass, TRADINGCLASS_SYMBOL);
        Predicate<OptionChainDetails> predicateExchange = chain -> Objects.equals(chain.exchange, EXCAHNGE);
        // getFirst throws NoSuchElementException when no chain matches both the trading class and
        // the exchange.
        OptionChainDetails optChain = chainList.stream().filter(predicateTradingclass).filter(predicateExchange).toList().getFirst();

        /** Days to expiry **/
        int DTE = 0;

        /** Filtering OptionQuote by Expiry **/
        String reqDate = helpers.getDTEString(DTE);
        logger.fine("filter for expiry date: " + reqDate);
        // With DTE 0 this needs a same-day expiry. Without one, the method throws at the else
        // branch.
        if (optChain.expirations.contains(reqDate)) {
            logger.info("Contracts for the expiry date found. " + reqDate);

            Set<Double> strikes = optChain.strikes;
            // Strikes equal to the price belong to neither side. With the price at 5000, puts keep
            // 4200 < k < 5000 and calls keep 5000 < k < 5800, both sorted ascending.
            var filteredPutStrikes = strikes.stream()
                    .filter(strike -> strike < spxPrice)
                    .filter(strike -> strike > spxPrice - 800)
                    .sorted()
                    .collect(Collectors.toList());
            logger.fine("Put Strikes:" + filteredPutStrikes.toString());
            var filteredCallStrikes = strikes.stream()
                    .filter(strike -> strike > spxPrice)
                    .filter(strike -> strike < spxPrice + 800)
                    .sorted()
                    .collect(Collectors.toList());
            logger.fine("Call Strikes:" + filteredCallStrikes.toString());

            logger.info("removing open positions and orders from the strikes.");
            // Strikes with an open position or order for this expiry and right are dropped before
            // the search, so selection only sees strikes that are still free.
            helpers.removeOpenPositionAndOrderStrike(logger, client, filteredPutStrikes, reqDate, UNDERLYING_SYMBOL, "P");
            helpers.removeOpenPositionAndOrderStrike(logger, client, filteredCallStrikes, reqDate, UNDERLYING_SYMBOL, "C");
            logger.info("removing open positions and orders from the strikes done");

            logger.info("Search for Contracts matching the specified criteria.");
            int retries = 0;
            OptionQuote long_put, short_put, short_call, long_call;
            // Each run fetches quotes and greeks again, so a later run can find legs that an
            // earlier run could not. A NoSuchElementException from any of the four searches
            // restarts all of them.
            while (true) {
                try {
                    logger.info("");
                    logger.info("Run Nr.: " + (retries + 1));
                    /** Filtering OptionQuote by Greeks **/
                    var filteredPutOptionDetails = helpers.validateStrikesAndGetGreeksSPXWOnlyAsk(filteredPutStrikes, "P", reqDate, logger, client, DEBUG).reversed();
                    // Long legs need an ask within 0.05 to 0.10. Short legs need a mid of
                    // (bid+ask)/2 within 2.00 to 4.00, closest to 4.00. For example, bid 3.80 and
                    // ask 4.00 give a mid of 3.90.
                    var filteredCallOptionDetails = helpers.validateStrikesAndGetGreeksSPXWOnlyAsk(filteredCallStrikes, "C", reqDate, logger, client, DEBUG);

                    /** Search for put with an ask closest to 0.05: **/
                    long_put = filteredPutOptionDetails.stream().filter(option -> option.getAskprice() <= 0.10).filter(option -> option.getAskprice() >= 0.05).min(Comparator.comparingDouble(option -> Math.abs(option.getAskprice() - 0.05)))
                            .orElseThrow(() -> new NoSuchElementException("No contract found with the given criteria. Long Put"));
                    logger.info("LP: " + long_put.toStringSimple());

                    /** Search for put with a mid price closest to 4.00: **/
                    short_put = filteredPutOptionDetails.reversed().stream()
                            .filter(option -> ((option.getBidprice() + option.getAskprice()) / 2) <= 4.00)
                            .filter(option -> ((option.getBidprice() + option.getAskprice()) / 2) >= 2.00)
                            .min(Comparator.comparingDouble(option -> Math.abs(((option.getBidprice() + option.getAskprice()) / 2) - 4.00)))
                            .orElseThrow(() -> new NoSuchElementException("No contract found with the given criteria. Short Put"));
                    logger.info("SP: " + short_put.toStringSimple());

                    /** Search for call with an ask closest to 0.05: **/
                    long_call = filteredCallOptionDetails.stream().filter(option -> option.getAskprice() <= 0.10).filter(option -> option.getAskprice() >= 0.05).min(Comparator.comparingDouble(option -> Math.abs(option.getAskprice() - 0.05)))
                            .orElseThrow(() -> new NoSuchElementException("No contract found with the given criteria. Long Call"));
                    logger.info("LC: " + long_call.toStringSimple());

                    /** Search for Call with a mid price closest to 4.00: **/
                    short_call = filteredCallOptionDetails.reversed().stream()
                            .filter(option -> ((option.getBidprice() + option.getAskprice()) / 2) <= 4.00)
                            .filter(option -> ((option.getBidprice() + option.getAskprice()) / 2) >= 2.00)
                            .min(Comparator.comparingDouble(option -> Math.abs(((option.getBidprice() + option.getAskprice()) / 2) - 4.00)))
                            .orElseThrow(() -> new NoSuchElementException("No contract with found with the given criteria. Short Call"));
                    logger.info("SC: " + short_call.toStringSimple());
                    break;
                } catch (NoSuchElementException e) {
                    // There are at most three runs with a 30 second wait between them, which is
                    // two waits in total. The third failure rethrows the original
                    // NoSuchElementException.
                    retries++;
                    if (retries == 3) {
                        throw e;
                    }
                    logger.info("No Contracts matching the specified criteria found, retry in 30 Seconds.");
                    try {
                        TimeUnit.SECONDS.sleep(30);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }
            logger.info("Contracts Selected.");

            // Each selected leg's contract is replaced by the first contract the detail request
            // returns before any order uses it. getFirst throws if that request returns nothing.
            long_put.getDetails().contract(client.fetchContractDetailsSynchronously(long_put.getDetails().contract()).getFirst().contract());
            short_put.getDetails().contract(client.fetchContractDetailsSynchronously(short_put.getDetails().contract()).getFirst().contract());
            long_call.getDetails().contract(client.fetchContractDetailsSynchronously(long_call.getDetails().contract()).getFirst().contract());
            short_call.getDetails().contract(client.fetchContractDetailsSynchronously(short_call.getDetails().contract()).getFirst().contract());
            logger.info("Details received.");

            // Only the short legs go through getOptionDetails before entry. The long legs are used
            // exactly as the search returned them.
            OptionQuote shortPutFilled = helper.getOptionDetails(short_put.getDetails(), client);
            OptionQuote shortCallFilled = helper.getOptionDetails(short_call.getDetails(), client);

            logger.info("Short Put:");
            logger.info(shortPutFilled.toStringSimple());
            logger.info("Long Put:");
            logger.info(long_put.toStringSimple());
            logger.info("Short Call:");
            logger.info(shortCallFilled.toStringSimple());
            logger.info("Long Call:");
            logger.info(long_call.toStringSimple());

            logger.info("Entry Put Side:");
            // Both sides are entered before either is waited on, so the call side is placed even
            // if the put side has not filled yet.
            var PutEntryOrderID = helper.entry_order_complete_leg_by_leg(logger, client,
                    ACCOUNT_ID, TRADE_POSTFIX, multiplier, 105.0,
                    false, 4, long_put, shortPutFilled);

            logger.info("Entry Call Side:");
            var CallEntryOrderID = helper.entry_order_complete_leg_by_leg(logger, client,
                    ACCOUNT_ID, TRADE_POSTFIX, multiplier, 105.0,
                    false, 4, long_call, shortCallFilled);

            // Wait for both order to be filled.
            logger.info("Wait for Fill.");
            helper.waitForOrderToBeFilledOrCancel(PutEntryOrderID, 5, client, logger, lang_strings );
            helper.waitForOrderToBeFilledOrCancel(CallEntryOrderID, 5, client, logger, lang_strings);

            // Notification is off unless the setting is present and true.
            if(config.getBoolean("send_telegram_notification", false)){
                TelegramNotifier telegramHelpers = new TelegramNotifier();
                StringBuilder message = new StringBuilder();
                message.append("Entry " + config.getString("nickname") + " Trade");
                message.append(System.lineSeparator());
                message.append("Entry and Exit orders created");
                message.append(System.lineSeparator());
                telegramHelpers.sendMessageToUserID(config.getString("telegram_chat_id"),message.toString(),logger);
            }

            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

        } else {
            throw new RuntimeException("No Contracts found for the expiry date. " + reqDate);
        }
    }

/**
 * Holds the language strings used for log lines, GUI subtitles and exception messages; it must be
 * set before executeBMDS1Trade runs, because the trade path reads it on almost every step.
 */
    /**
     * This function executes the Broken Metal Down System 1.<br>
     * 1. Checks the market condition. <br>
     * 2. Selects a SPXW 0 DTE put and call credit spread. <br>
     * 3. Enters both spreads leg by leg and waits for the fill. <br>
     * 4. Optionally sends a Telegram notification.
     *
     */
    public void executeBMDS1Trade(
            Logger logger,
            EWrapperImpl impl,
            PropertiesConfiguration config,
            TrafficLightPanel traffic_light_panel,
            JTextArea ask_price_field_main
    ) {


        // INITIALIZATION
        String aux_exchange = "CBOE";
        String symbol = "SPX";
        String trading_class = "SPXW";
        String account_id = config.getString("account_id");
        boolean debug = config.getBoolean("debug", false);
        // getInt without a default throws NoSuchElementException when the key is absent, so
        // "contracts_multiplier" is required. "debug" above falls back to false.
        int contracts_limit = config.getInt("contracts_multiplier");
        ContractHelper contractHelper;

        // GUI
        traffic_light_panel.all_gray();
        // All lights are reset first so that each stage below turns its own light orange, then
        // green or red, in the order the steps run.
        traffic_light_panel.wait_green();


        Contract underlying;
        {
            // INITIALIZATION
            // get helpers
            contractHelper = new ContractHelper();
            underlying = contractHelper.get_SPX_index();
            // A second instance is used for reconnecting and price lookup; it gets the same
            // language loader so its messages match this one.
            TradeBotModules trade_bot_modules = new TradeBotModules();
            // set language
            trade_bot_modules.setLanguagFile(this.lang_strings);
            Helpers helper = new Helpers();
            OrderHelper orderHelper = new OrderHelper();
            {
                // validate TWS connection
                if (!impl.isConnected()) {
                    // Only the local reference is replaced on reconnect; the caller's impl still
                    // points to the old wrapper.
                    impl = trade_bot_modules.reconnectTWSifNotConnected(logger, impl, config);
                }
                // The second check covers a reconnect attempt that returned without a live
                // connection; the trade stops here before any market data is requested.
                if (!impl.isConnected()) {
                    // throw exception
                    throw new RuntimeException(this.lang_strings.getStringById("no_connection_to_tws"));
                }

                // print market data conditions
                setMarketDataPrintTimeAndCheckMultipleAccounts(logger, impl, config);
            }
            traffic_light_panel.tws_con_green();

            // find underlying
            traffic_light_panel.ul_pricet_orange();
            ContractDetails underlying_details;
            {

                // find underlying
                logger.info("Validate: " + underlying.symbol());
                List<ContractDetails> contracts = impl.fetchContractDetailsSynchronously(underlying);
                // An empty result makes getFirst() throw NoSuchElementException, which ends the
                // trade the same way as the explicit exception below.
                underlying_details = contracts.getFirst();
                if (underlying_details == null) {
                    throw new RuntimeException("could not find the underlying");
                }
                else {
                    logger.info("Validated: " + underlying_details.longName());
                }}

            // get underlying price
            double last_price = trade_bot_modules.getAndPrintUnderlyingPrice(
                    logger,
                    impl,
                    underlying,
                    underlying_details
            );
            traffic_light_panel.ul_price_subtitle(underlying.symbol() + ": " + last_price);
            traffic_light_panel.ul_price_green();

            // further get market data for the underlying
            impl.setMarketdatatype(1);
            try {
                // The pause comes right after the market data type change and before the market
                // condition check requests more data. An interrupt is rethrown unchecked and
                // aborts the trade.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            // check market conditions
            traffic_light_panel.indicator_orange();
            // Any exception from the condition check aborts the trade before option chains are
            // requested, so no order is sent.
            checkMarketConditionBMDS2(
                    logger,
                    impl,
                    config,
                    underlying_details
            );
            traffic_light_panel.indicator_green();

            // get Option Chains
            traffic_light_panel.chain_orange();
            ArrayList<OptionChainDetails> opt_chains = impl.reqOptChainGeneric(underlying_details);

            // filter option chains for SPXW contracts on CBOE
            Predicate<OptionChainDetails> spxTradingClassFilter = o -> Objects.equals(o.tradingClass, trading_class);
            Predicate<OptionChainDetails> spxExchangeFilter = o -> Objects.equals(o.exchange, aux_exchange);
            // Only chains with trading class SPXW listed on CBOE are kept; the first match is
            // used, and an empty list throws NoSuchElementException.
            List<OptionChainDetails> spx_expiries = opt_chains.stream()
                    .filter(spxTradingClassFilter)
                    .filter(spxExchangeFilter)
                    .toList();
            OptionChainDetails spx_option_chain = spx_expiries.getFirst();

            // get the expiry date for 0 DTE
            String dte_string = helper.getDTEString(0);
            logger.fine("filter for expiry date: " + dte_string);
            // Without a chain entry for today's expiry the trade stops in the else branch with a
            // red chain light.
            if (spx_option_chain.expirations.contains(dte_string)) {
                logger.info(this.lang_strings.getStringById("con_found"));
                // keep only the strikes within $ 800 below and above the current price
                Set<Double> strikes = spx_option_chain.strikes;
                final double underlying_strike = last_price;
                // Both bounds equal the last price. Puts take strikes strictly below it and calls
                // strictly above it, so a strike exactly at the price belongs to neither side.
                // Example: last price 5900 gives puts in (5100, 5900) and calls in (5900, 6700),
                // both ends excluded.
                final double underlying_strike_from_diff = last_price + 0;

                // strikes below the current price down to $ 800 under it, regarding puts only
                Predicate<Double> strikeFilter = o -> {
                    if (o < underlying_strike_from_diff) {
                        return true;
                    }
                    else {
                        return false;
                    }
                };
                Predicate<Double> strikeFilter2 = o -> {
                    if (o > underlying_strike - 800) {
                        return true;
                    }
                    else {
                        return false;
                    }
                };

                // The lists are sorted ascending and mutable (Collectors.toList), so the helper
                // calls below can remove strikes from them in place.
                List<Double> biggest_strikes = strikes.stream()
                        .filter(strikeFilter.and(strikeFilter2))
                        // sort
                        .sorted()
                        .collect(Collectors.toList());
                logger.fine("Put Strikes:" + biggest_strikes.toString());

                // strikes above the current price up to $ 800 over it, regarding calls only
                Predicate<Double> strikeFilter3 = o -> {
                    if (o > underlying_strike) {
                        return true;
                    }
                    else {
                        return false;
                    }
                };
                Predicate<Double> strikeFilter4 = o -> {
                    if (o < underlying_strike + 800) {
                        return true;
                    }
                    else {
                        return false;
                    }
                };

                List<Double> smallest_strikes = strikes.stream()
                        .filter(strikeFilter3.and(strikeFilter4))
                        // sort
                        .sorted()
                        .collect(Collectors.toList());
                logger.fine("Call Strikes:" + smallest_strikes.toString());

                logger.info("removing open positions and orders from the strikes.");
                helper.removeOpenPositionAndOrderStrike(
                        logger,
                        impl,
                        biggest_strikes,
                        dte_string,
                        symbol,
                        "P"
                );
                helper.removeOpenPositionAndOrderStrike(
                        logger,
                        impl,
                        smallest_strikes,
                        dte_string,
                        symbol,
                        "C"
                );
                logger.info("removing open positions and orders from the strikes done");
                traffic_light_panel.chain_subtitle(this.lang_strings.getStringById("open_trades_removed"));

                logger.info("Search for Contracts matching the specified criteria.");
                // get the legs for the trade
                OptionQuote short_put;
                OptionQuote long_put;
                OptionQuote short_call;
                OptionQuote long_call;
                int retry_counter = 0;
                // Up to three selection runs. Only a NoSuchElementException triggers a retry; each
                // failed run waits 30 seconds, and the third failure is rethrown. That means at
                // most 60 seconds of waiting before the trade is abandoned.
                while (true) {
                    try {
                        logger.info("");
                        logger.info("Run Nr.: " + (retry_counter + 1));


                        // Quotes are fetched again on every run, so a retry can pick different
                        // legs than the run before.
                        List<OptionQuote> reversed_put_options = helper.validateStrikesAndGetGreeksSPXWOnlyAsk(biggest_strikes,
                                "P",
                                dte_string,
                                logger, impl,
                                debug
                        );
                        // The put list is reversed for the short put search and reversed back at
                        // the start of the long put search.
                        reversed_put_options = reversed_put_options.reversed();
                        List<OptionQuote> call_options = helper.validateStrikesAndGetGreeksSPXWOnlyAsk(smallest_strikes,
                                "C",
                                dte_string,
                                logger, impl,
                                debug
                        );

                        // short leg: mid price between 1.35 and 3.05, closest to 2.2
                        Predicate<OptionQuote> tPriceFilterShort = o -> {
                            // The short leg uses the mid price. Only mids from 1.35 to 3.05
                            // inclusive qualify, and the one closest to 2.2 wins. Example: mids
                            // 1.80 and 2.50 are 0.40 and 0.30 away, so 2.50 is chosen.
                            double price = (o.getBidprice() + o.getAskprice()) / 2;
                            if (price <= 3.05) {
                                return true;
                            }
                            else {
                                return false;
                            }
                        };
                        Predicate<OptionQuote> priceFilterShort = o -> {
                            double price = (o.getBidprice() + o.getAskprice()) / 2;
                            if (price >= 1.35) {
                                return true;
                            }
                            else {
                                return false;
                            }
                        };
                        Comparator<OptionQuote> priceComparatorShort = Comparator.comparingDouble(o -> {
                            double price = (o.getBidprice() + o.getAskprice()) / 2;
                            return Math.abs(price - 2.2);
                        });
                        short_put = reversed_put_options.stream()
                                .filter(tPriceFilterShort)
                                .filter(priceFilterShort)
                                .min(priceComparatorShort)
                                .orElseThrow(() -> new NoSuchElementException(
                                        this.lang_strings.getStringById("no_con_found_with_criteria") + " Short Put"
                                ));
                        logger.info("SP      : " + short_put.toStringSimple());

                        // cheap long put: ask of 0.05, strike closest to the underlying price
                        reversed_put_options = reversed_put_options.reversed();
                        // Together with the next filter this keeps only options whose ask is
                        // exactly 0.05. Among those, the strike closest to the underlying price is
                        // taken.
                        Predicate<OptionQuote> priceFilterLongCheap = o -> {
                            double price = o.getAskprice();
                            if (price <= 0.05) {
                                return true;
                            }
                            else {
                                return false;
                            }
                        };
                        Predicate<OptionQuote> priceFilterLongCheap2 = o -> {
                            double price = o.getAskprice();
                            if (price >= 0.05) {
                                return true;
                            }
                            else {
                                return false;
                            }
                        };
                        Comparator<OptionQuote> priceComparatorCheap2 = Comparator.comparingDouble(o -> {
                            return Math.abs(o.getDetails().contract().strike() - underlying_strike);
                        });
                        OptionQuote long_put_cheap = reversed_put_options.stream()
                                .filter(priceFilterLongCheap)
                                .filter(priceFilterLongCheap2)
                                .min(priceComparatorCheap2)
                                .orElseThrow(() -> new NoSuchElementException(
                                        this.lang_strings.getStringById("no_con_found_with_criteria") + " Long Put Cheap"
                                ));

                        logger.info("LP Cheap: " + long_put_cheap.toStringSimple());

                        double short_put_strike = short_put.getDetails().contract().strike();
                        // The distance candidate must lie 90 to 100 points below the short put,
                        // both ends included, preferring exactly 100. Example: short put 5800
                        // allows strikes 5700 to 5710, and 5700 is preferred.
                        Predicate<OptionQuote> long_put_distance_filter = o -> {
                            double price = o.getDetails().contract().strike();
                            if (price <= short_put_strike - 90) {
                                return true;
                            }
                            else {
                                return false;
                            }
                        };
                        Predicate<OptionQuote> long_put_distance_filter2 = o -> {
                            double price = o.getDetails().contract().strike();
                            if (price >= short_put_strike - 100) {
                                return true;
                            }
                            else {
                                return false;
                            }
                        };
                        Comparator<OptionQuote> long_put_distance_comparator = Comparator.comparingDouble(o -> {
                            return Math.abs(o.getDetails().contract().strike() - (short_put_strike - 100));
                        });
                        OptionQuote long_put_distance = reversed_put_options.stream()
                                .filter(long_put_distance_filter)
                                .filter(long_put_distance_filter2)
                                .min(long_put_distance_comparator)
                                .orElseThrow(
                                        () -> new NoSuchElementException(
                                                this.lang_strings.getStringById("no_con_found_with_criteria") + " Long Put Dist"
                                        )
                                );

                        logger.info("LP Dist : " + long_put_distance.toStringSimple());

                        long_put = long_put_distance;
                        // Of the two long put candidates, the higher strike wins, which gives the
                        // narrower put spread. On equal strikes the distance candidate is kept.
                        if (long_put_cheap.getDetails().contract().strike() > long_put_distance.getDetails().contract().strike()) {
                            long_put = long_put_cheap;
                        }
                        logger.info("LP      : " + long_put.toStringSimple());

                        // get call side:
                        Predicate<OptionQuote> tPriceFilterShortCall = o -> {
                            // The call side uses the same mid price band and 2.2 target as the
                            // short put.
                            double price = (o.getBidprice() + o.getAskprice()) / 2;
                            if (price <= 3.05) {
                                return true;
                            }
                            else {
                                return false;
                            }
                        };
                        Predicate<OptionQuote> priceFilterShortCall = o -> {
                            double price = (o.getBidprice() + o.getAskprice()) / 2;
                            if (price >= 1.35) {
                                return true;
                            }
                            else {
                                return false;
                            }
                        };
                        Comparator<OptionQuote> priceComparatorShortCall = Comparator.comparingDouble(o -> {
                            double price = (o.getBidprice() + o.getAskprice()) / 2;
                            return Math.abs(price - 2.2);
                        });
                        short_call = call_options.stream()
                                .filter(tPriceFilterShortCall)
                                .filter(priceFilterShortCall)
                                .min(priceComparatorShortCall)
                                .orElseThrow(() -> new NoSuchElementException(
                                        this.lang_strings.getStringById("no_con_found_with_criteria") + " Short Call"
                                ));

                        logger.info("SC      : " + short_call.toStringSimple());

                        Predicate<OptionQuote> priceFilterLongCheapCall = o -> {
                            double price = o.getAskprice();
                            if (price <= 0.05) {
                                return true;
                            }
                            else {
                                return false;
                            }
                        };
                        Predicate<OptionQuote> priceFilterLongCheap2Call = o -> {
                            double price = o.getAskprice();
                            if (price >= 0.05) {
                                return true;
                            }
                            else {
                                return false;
                            }
                        };
                        Comparator<OptionQuote> priceComparatorCheap2Call = Comparator.comparingDouble(o -> {
                            return Math.abs(o.getDetails().contract().strike() - underlying_strike);
                        });
                        OptionQuote long_call_cheap = call_options.stream()
                                .filter(priceFilterLongCheapCall)
                                .filter(priceFilterLongCheap2Call)
                                .min(priceComparatorCheap2Call)
                                .orElseThrow(() -> new NoSuchElementException(
                                        this.lang_strings.getStringById("no_con_found_with_criteria") + " Long Call Cheap"
                                ));

                        logger.info("LC Cheap: " + long_call_cheap.toStringSimple());

                        double short_call_strike = short_call.getDetails().contract().strike();

                        // The call distance candidate must lie 90 to 100 points above the short
                        // call, both ends included, preferring exactly 100. Example: short call
                        // 6000 allows 6090 to 6100, and 6100 is preferred.
                        Predicate<OptionQuote> long_call_distance_filter = o -> {
                            double price = o.getDetails().contract().strike();
                            if (price <= short_call_strike + 100) {
                                return true;
                            }
                            else {
                                return false;
                            }
                        };
                        Predicate<OptionQuote> long_call_distance_filter2 = o -> {
                            double price = o.getDetails().contract().strike();
                            if (price >= short_call_strike + 90) {
                                return true;
                            }
                            else {
                                return false;
                            }
                        };
                        Comparator<OptionQuote> long_call_distance_comparator = Comparator.comparingDouble(o -> {
                            return Math.abs(o.getDetails().contract().strike() - (short_call_strike + 100));
                        });
                        OptionQuote long_call_distance = call_options.stream()
                                .filter(long_call_distance_filter)
                                .filter(long_call_distance_filter2)
                                .min(long_call_distance_comparator)
                                .orElseThrow(() -> new NoSuchElementException(
                                        this.lang_strings.getStringById("no_con_found_with_criteria") + " Long Call Dist"
                                ));

                        logger.info("LC Dist : " + long_call_distance.toStringSimple());

                        long_call = long_call_distance;
                        // Of the two long call candidates, the lower strike wins, which gives the
                        // narrower call spread. On equal strikes the distance candidate is kept.
                        if (long_call_cheap.getDetails().contract().strike() < long_call_distance.getDetails().contract().strike()) {
                            long_call = long_call_cheap;
                        }
                        logger.info("LC      : " + long_call.toStringSimple());


                        call_options = call_options.reversed();
                        break;
                    } catch (NoSuchElementException e) {
                        retry_counter += 1;
                        if (retry_counter == 3) {
                            throw e;
                        }
                        logger.info(this.lang_strings.getStringById("no_con_found_retry"));
                        logger.info(e.getMessage());
                        // wait 30 seconds
                        try {
                            TimeUnit.SECONDS.sleep(30);
                        } catch (InterruptedException ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                }

                logger.info("Contracts Selected.");
                // fetch the full contracts of the selected legs
                long_put.getDetails().contract(
                        impl.fetchContractDetailsSynchronously(long_put.getDetails().contract())
                                .getFirst().contract()
                );
                short_put.getDetails().contract(
                        impl.fetchContractDetailsSynchronously(short_put.getDetails().contract())
                                .getFirst().contract()
                );
                long_call.getDetails().contract(
                        impl.fetchContractDetailsSynchronously(long_call.getDetails().contract())
                                .getFirst().contract()
                );
                short_call.getDetails().contract(
                        impl.fetchContractDetailsSynchronously(short_call.getDetails().contract())
                                .getFirst().contract()
                );

                logger.info("Details received.");
                // Only the short legs get fresh option details. The long legs keep the quotes from
                // the selection run.
                short_put = orderHelper.getOptionDetails(
                        short_put.getDetails(),
                        impl
                );
                short_call = orderHelper.getOptionDetails(
                        short_call.getDetails(),
                        impl
                );
                logger.info("Short Put:");
                logger.info(short_put.toStringSimple());
                logger.info("Long Put:");
                logger.info(long_put.toStringSimple());
                logger.info("Short Call:");
                logger.info(short_call.toStringSimple());
                logger.info("Long Call:");
                logger.info(long_call.toStringSimple());

                logger.info("Entry Put Side:");
                // GUI
                traffic_light_panel.chain_green();
                traffic_light_panel.transmit_orange();

                // entry Day of week offset
                // order complete leg by leg
                double bmds_mid_point_shift = 100;
                // The day of the week sets the shift passed to the entry orders. Saturday and
                // Sunday fall through and keep the default of 100.
                DayOfWeek day_of_week = helper.nowZonedDateTime().getDayOfWeek();
                if (day_of_week.equals(DayOfWeek.MONDAY)) {
                    bmds_mid_point_shift = 70;
                }
                else if (day_of_week.equals(DayOfWeek.TUESDAY)) {
                    bmds_mid_point_shift = 100;
                }
                else if (day_of_week.equals(DayOfWeek.WEDNESDAY)) {
                    bmds_mid_point_shift = 85;
                }
                else if (day_of_week.equals(DayOfWeek.THURSDAY)) {
                    bmds_mid_point_shift = 75;
                }
                else if (day_of_week.equals(DayOfWeek.FRIDAY)) {
                    bmds_mid_point_shift = 80;
                }

                // The put spread is entered before the call spread. Both sides use the same
                // contract count, shift and the literal arguments false and 4. The long leg is
                // passed before the short leg.
                int put_entry_order_id = orderHelper.entry_order_complete_leg_by_leg(
                        logger,
                        impl,
                        account_id,
                        config.getString("nickname"),
                        contracts_limit,
                        bmds_mid_point_shift,
                        false,
                        4,
                        long_put,
                        short_put
                );

                logger.info("Entry Call Side:");
                int call_entry_order_id = orderHelper.entry_order_complete_leg_by_leg(
                        logger,
                        impl,
                        account_id,
                        config.getString("nickname"),
                        contracts_limit,
                        bmds_mid_point_shift,
                        false,
                        4,
                        long_call,
                        short_call
                );

                logger.info("Wait for Fill.");
                // GUI
                traffic_light_panel.transmit_green();
                traffic_light_panel.wait_for_fill_orange();



                // The two orders are waited on one after the other: the put order first, then the
                // call order, each with 5 as the wait argument.
                OpenOrderDetails put_entry_order = orderHelper.waitForOrderToBeFilledOrCancel(
                        put_entry_order_id,
                        5,
                        impl, logger, this.lang_strings
                );
                OpenOrderDetails call_entry_order = orderHelper.waitForOrderToBeFilledOrCancel(
                        call_entry_order_id,
                        5,
                        impl, logger, this.lang_strings
                );

                logger.info("calls entry order: ");
                logger.info(call_entry_order.toString());

                logger.info("puts entry order: ");
                logger.info(put_entry_order.toString());

                // GUI
                traffic_light_panel.wait_for_fill_green();
                traffic_light_panel.attach_exit_orders_green();
                //if entry orders are filled - continue
                if (put_entry_order.getFilled().longValue() > 0 && call_entry_order.getFilled().longValue() > 0 ) {


                   // The Telegram message is optional and off unless "send_telegram_notification"
                   // is true. It needs "telegram_chat_id" and "nickname_human" from the config.
                   if (config.getBoolean("send_telegram_notification", false)) {
                       TelegramNotifier tg_helper = new TelegramNotifier();
                       StringBuilder sb = new StringBuilder();
                       sb.append("Entry " + config.getString("nickname_human") + " Trade");
                       sb.append(System.lineSeparator());
                       sb.append(this.lang_strings.getStringById("entry_and_exit_orders_created"));
                       sb.append(System.lineSeparator());
                       tg_helper.sendMessageToUserID(
                               config.getString("telegram_chat_id"),
                               sb.toString(),
                               logger
                       );
                   }
                    // wait in seconds
                    try {
                        // A 5 second pause before the method returns after a successful entry. An
                        // interrupt is rethrown unchecked.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                else {
                    // show error message
                    traffic_light_panel.transmit_red();
                    traffic_light_panel.transmit_subtitle(this.lang_strings.getStringById("entry_not_filled"));
                    // The GUI is set to red before the exception, so the panel shows the failure
                    // even if the caller only logs it.
                    throw new RuntimeException(this.lang_strings.getStringById("entry_not_filled"));
                }

            }
            else {
                // Reached when today's expiry is missing from the chosen chain. The expiry string
                // is shown in both the subtitle and the exception message.
                traffic_light_panel.chain_red();
                traffic_light_panel.chain_subtitle(this.lang_strings.getStringById("no_con_found") + " " + dte_string);
                throw new RuntimeException(this.lang_strings.getStringById("no_con_found") + " " + dte_string);
            }
        }

    }

/**
 * Entry routine for the HKR trade, plus helpers that read the underlying's price or spread and
 * gate entries on market conditions. The gate methods abort an entry by throwing a
 * RuntimeException, except checkMarketConditionOC, which returns a boolean.
 */
    /**
     * Builds one three-leg SPXW combo: a short put near -0.5 delta and a long put 25 points lower
     * on the near expiry, and a long call near 0.4 delta on the 7-day expiry. It places the combo
     * as one limit order, polls it for up to about 800 seconds and then, if anything filled, calls
     * ExitHockerTrade for the filled quantity.
     */
    public void executeHKRTrade(Logger logger, EWrapperImpl impl, PropertiesConfiguration configuration) {
        String exchange = "CBOE";
        String tradingclass = "SPXW";

        Contract underlying = new ContractHelper().get_SPX_index();

        String accountID = configuration.getString("account_id");

        // Only debug has a default. With commons-configuration, getInt and getDouble without a
        // default throw NoSuchElementException when the key is missing, so the entry aborts here
        // before any request is sent.
        boolean debug = configuration.getBoolean("debug", false);

        long qty = configuration.getInt("contracts_multiplier");

        double limit_price_offset = configuration.getDouble("buy_price_offset");

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        // Locale.US keeps the decimal point a dot whatever the default locale is. "##.00" prints
        // values below 1 without a leading zero, e.g. 0.5 becomes ".50".
        DecimalFormat decim = new DecimalFormat("##.00", otherSymbols);

        TradeBotModules modules = new TradeBotModules();

        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        // Reconnects only once. If it is still disconnected, the entry aborts before any market
        // data or order request.
        if (!impl.isConnected()) {
            impl = modules.reconnectTWSifNotConnected(logger, impl, configuration);
        }
        if (!impl.isConnected()) {
            throw new RuntimeException("Could not connect to TWS.");
        }


        logger.info("Validate: " + underlying.symbol());

        List<ContractDetails> ud = impl.fetchContractDetailsSynchronously(underlying);
        ContractDetails udFirst;
        if ((udFirst = ud.getFirst()) == null) {
            throw new RuntimeException("could not find the underlying");
        }
        logger.info("Validated: " + udFirst.longName());

        // No entry at or after 16:00 Eastern.
        if (helpers.isAfterTimeEastern(16,0, logger)) {
            throw new RuntimeException("Underlying is not trading/ Exchange Closed.");
        }

        double underlyingPrice;
        underlyingPrice = modules.getAndPrintUnderlyingPrice(logger, impl, underlying, udFirst);

        modules.checkMarketCondition50SMA(logger, impl, configuration, udFirst);

        // Real-time data is selected before the option chain and greeks are requested. The 500 ms
        // pause lets the switch take effect first.
        impl.setMarketdatatype(1); //1 real time, 2 frozen

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        ArrayList<OptionChainDetails> optChains = impl.reqOptChain(udFirst);

        Predicate<OptionChainDetails> weeklyChain = optChain -> Objects.equals(optChain.tradingClass, tradingclass);
        // The chain must match both tradingClass SPXW and exchange CBOE. If none matches, getFirst
        // on the empty list throws NoSuchElementException. This happens outside the retry loop, so
        // it is not retried.
        Predicate<OptionChainDetails> ocBOE = optChain -> Objects.equals(optChain.exchange, exchange);

        // get the weekly chain for CBOE
        OptionChainDetails oc2 = optChains.stream().filter(weeklyChain).filter(ocBOE).toList().getFirst();

        String longputexpirydatetime;
        String longputexpirydatetime7DTE = "";

        ZoneId NY = ZoneId.of("US/Eastern");
        ZonedDateTime now = ZonedDateTime.now(NY);

        int DOW = now.getDayOfWeek().getValue();

        // The put expiry is getDTEString(3) on Fridays and getDTEString(1) on other days. Every
        // expiry used must appear in the chain's expirations, or the entry aborts before any order
        // is placed.
        if (DOW == DayOfWeek.FRIDAY.getValue()) {
            longputexpirydatetime = helpers.getDTEString(3);
            logger.fine("filter for expiry date: " + longputexpirydatetime);

            //check if the expiry date was found, if not throw exception
            if(!oc2.expirations.contains(longputexpirydatetime)) {
                throw new RuntimeException("No Contracts found for the expiry date. " + longputexpirydatetime);
            } else {
                logger.info("Contracts for the expiry date found. " + longputexpirydatetime);
            }
        } else {
            longputexpirydatetime = helpers.getDTEString(1);
            logger.fine("filter for expiry date: " + longputexpirydatetime);

            //check if the expiry date was found, if not throw exception
            if (!oc2.expirations.contains(longputexpirydatetime)) {
                throw new RuntimeException("No Contracts found for the expiry date. " + longputexpirydatetime);
            } else {
                logger.info("Contracts for the expiry date found. " + longputexpirydatetime);
            }        }

        // The long call always uses the 7-day expiry, separate from the put expiry.
        longputexpirydatetime7DTE = helpers.getDTEString(7);
        logger.fine("filter for expiry date: " + longputexpirydatetime7DTE);

        //check if the expiry date was found, if not throw exception
        if (!oc2.expirations.contains(longputexpirydatetime7DTE)) {
            throw new RuntimeException("No Contracts found for the expiry date. " + longputexpirydatetime7DTE);
        } else {
            logger.info("Contracts for the expiry date found. " + longputexpirydatetime7DTE);

        }

        // check if the strikes are valid, only use strikes that are present in the options chain, get the strike closest to the wished delta

        Set<Double> strikes = oc2.strikes;
        double finalPrice = underlyingPrice;


        //filter for main put credit spread,
        Predicate<Double> upperPut = a -> {
            if (a < (underlyingPrice + 50)) {
                return true;
            } else {
                return false;
            }
        };

        Predicate<Double> lowerPut = a -> {
            if (a > (finalPrice - 100)) {
                return true;
            } else {
                return false;
            }
        };


        List<Double> puts = strikes.stream().filter(upperPut.and(lowerPut)).sorted().collect(Collectors.toList());
        logger.fine("put strikes: " + puts.toString());

        // Call window, both bounds strict: price - 20 < strike < price + 150. At a price of 5000
        // that is 4980 < strike < 5150.
        Predicate<Double> callLowerLimit = a -> {
            if (a > (finalPrice - 20)) {
                return true;
            } else {
                return false;
            }
        };

        Predicate<Double> callUpperLimit = a -> {
            if (a < (finalPrice + 150)) {
                return true;
            } else {
                return false;
            }
        };

        List<Double> calls = strikes.stream().filter(callLowerLimit.and(callUpperLimit)).sorted().collect(Collectors.toList());
        logger.fine("call strikes: " + calls.toString());


        logger.info("removing open positions and orders from the strikes. Puts");

        // The expiry passed must match the leg: puts use the near expiry, calls use the 7-day
        // expiry.
        helpers.removeOpenPositionAndOrderStrike(logger, impl, puts, longputexpirydatetime, "SPX", "P");

        logger.info("removing open positions and orders from the strikes done. Puts");

        logger.fine("puts after filter" + puts.toString());


        logger.info("removing open positions and orders from the strikes. Calls");

        helpers.removeOpenPositionAndOrderStrike(logger, impl, calls, longputexpirydatetime7DTE, "SPX", "C");

        logger.info("removing open positions and orders from the strikes done. Calls");


        logger.fine("calls after filter" + calls.toString());


        // get greeks for the strikes

        logger.info("Search for Contracts matching the specified criteria.");

        boolean contractFound = false;
        int counter = 0;

        OptionQuote shortPut = null;
        OptionQuote longPut = null;
        OptionQuote longCall = null;

        // Up to 3 attempts, 30 s apart. Greeks are fetched again on each attempt because deltas
        // move. The strike lists are not rebuilt, so price drift does not shift the windows. Only
        // NoSuchElementException is retried, and the third one is rethrown.
        while (!contractFound) {


            try {
                logger.info("");
                logger.info("Run Nr.: " + (counter + 1));
                List<OptionQuote> cs = helpers.validateStrikesAndGetGreeksSPXW(puts, "P", longputexpirydatetime, logger, impl, debug);

                List<OptionQuote> cs1 = helpers.validateStrikesAndGetGreeksSPXW(calls, "C", longputexpirydatetime7DTE, logger, impl, debug);


                // select the call and put options closest to the deltas
                // shortPut delta = -0.5
                // longPut = shortPut strike - 25
                // longCall = 0.4 delta

                // pick the contracts

                Predicate<OptionQuote> deltaLower1 = a -> {
                    // Short put band is -0.55 <= delta <= -0.45. The candidate closest to -0.5
                    // wins.
                    if (a.getDelta() <= (-0.45)) {
                        return true;
                    } else {
                        return false;
                    }
                };

                Predicate<OptionQuote> deltaUpper1 = a -> {
                    if (a.getDelta() >= (-0.55)) {
                        return true;
                    } else {
                        return false;
                    }
                };

                // get the short leg with the delta closest to -0.5
                shortPut = cs.stream().filter(deltaLower1.and(deltaUpper1)).
                        min(Comparator.comparingDouble(o -> Math.abs(o.getDelta() - (-0.5))))
                        .orElseThrow(() -> new NoSuchElementException("No contract with found with the given criteria. Short Put"));

                logger.info("SP: " + shortPut.toStringSimple());


                // get the long leg, short leg strike - 25
                double longlegputstrike = shortPut.getDetails().contract().strike() - 25;


                longPut = cs.stream().filter(a -> Double.valueOf(a.getDetails().contract().strike()).equals(longlegputstrike)).findFirst()
                        .orElseThrow(() -> new NoSuchElementException("No contract with found with the given criteria. Long Put"));

                logger.info("LP: " + longPut.toStringSimple());


                // get the 7dte long call.

                Predicate<OptionQuote> deltaLower2 = a -> {
                    // Long call band is 0.35 <= delta <= 0.45. The candidate closest to 0.4 wins.
                    if (a.getDelta() >= (0.35)) {
                        return true;
                    } else {
                        return false;
                    }
                };

                Predicate<OptionQuote> deltaUpper2 = a -> {
                    if (a.getDelta() <= (0.45)) {
                        return true;
                    } else {
                        return false;
                    }
                };


                longCall = cs1.stream().filter(deltaLower2.and(deltaUpper2)).min(Comparator.comparingDouble(o -> Math.abs(o.getDelta() - 0.4)))
                        .orElseThrow(() -> new NoSuchElementException("No contract with found with the given criteria. Long Call"));

                logger.info("LC: " + longCall.toStringSimple());
                contractFound = true;
            } catch (NoSuchElementException e) {
                counter++;
                if (counter == 3) {
                    throw e;
                }
                logger.info("No Contracts matching the specified criteria found, retry in 30 Seconds.");


                // wait before the next try
                try {
                    TimeUnit.SECONDS.sleep(30);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }



        // get the full contract details
        List<ContractDetails> longPutCD = impl.fetchContractDetailsSynchronously(longPut.getDetails().contract());
        ContractDetails longPutCDFirst;
        longPutCDFirst = longPutCD.getFirst();

        longPut.getDetails().contract(longPutCDFirst.contract());


        List<ContractDetails> shortPutCD = impl.fetchContractDetailsSynchronously(shortPut.getDetails().contract());
        ContractDetails shortPutCDFirst;
        shortPutCDFirst = shortPutCD.getFirst();


        shortPut.getDetails().contract(shortPutCDFirst.contract());


        List<ContractDetails> longCallCD = impl.fetchContractDetailsSynchronously(longCall.getDetails().contract());
        ContractDetails longCallCDFirst;
        longCallCDFirst = longCallCD.getFirst();

        longCall.getDetails().contract(longCallCDFirst.contract());


        // get option details for each leg

        OptionQuote longPutOP = orderHelper.getOptionDetails(longPut.getDetails(), impl);

        OptionQuote shortPutOP = orderHelper.getOptionDetails(shortPut.getDetails(), impl);

        OptionQuote longCallOP = orderHelper.getOptionDetails(longCall.getDetails(), impl);


        logger.info("Short Put:");
        logger.info(shortPutOP.toStringSimple());


        logger.info("Long Put:");
        logger.info(longPutOP.toStringSimple());


        logger.info("Long Call:");

        logger.info(longCallOP.toStringSimple());



        // place one combo order for all three legs

        logger.info("Build and Place buy Order");
        // The first placement passes 0 in the id position. The reprice further down passes the
        // current OrderID instead and keeps the id that is returned.
        int OrderID = orderHelper.EntryHockerwithLimitOrderGeneric(shortPutOP, longPutOP, longCallOP, "SPX", (int) qty, logger, impl, accountID, limit_price_offset, 0, "HKR", true, "5cent");

        OpenOrderDetails order = null;

        // poll the order every second, reprice it every 200 seconds
        int counter1 = 0;

        // About one poll per second, so at most about 800 s plus request time. Status is logged on
        // the 1st and every 5th poll. The order is repriced at polls 200, 400, 600 and 800.
        while (counter1 < 800) {
            counter1++;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            order = orderHelper.getOrderByOrderId(logger, OrderID, impl.getOpenOrderdetails());
            // If the order is not among the open orders, none of the checks below run for that
            // second.
            if (order != null) {
                // log status of the order

                if ((counter1 % 5 == 0) || (counter1 == 1)) {
                    logger.info("Order status: " + order.getStatus() +
                            ", filled: " +
                            order.getFilled() +
                            ", remaining: " + order.getRemaining());
                }

                if ((counter1 % 200 == 0)) {
                    logger.info("Update order with current price");


                    // Repricing refreshes all three legs and re-sends only the remaining quantity,
                    // so contracts already filled are not ordered again.
                    longPutOP = orderHelper.getOptionDetails(longPutOP.getDetails(), impl);

                    shortPutOP = orderHelper.getOptionDetails(shortPutOP.getDetails(), impl);

                    longCallOP = orderHelper.getOptionDetails(longCallOP.getDetails(), impl);


                    order = orderHelper.getOrderByOrderId(logger, OrderID, impl.getOpenOrderdetails());
                    OrderID = orderHelper.EntryHockerwithLimitOrderGeneric(shortPutOP, longPutOP, longCallOP, "SPX", (int) order.getRemaining().longValue(), logger, impl, accountID, limit_price_offset, OrderID, "HKR", true, "5cent");

                }


                // if filled
                if (order.getStatus().equals("Filled")) {

                    break;
                }

                // A system cancel, a deactivation or the 16:00 Eastern close ends polling early.
                if (order.getStatus().equals("Inactive") || order.getStatus().equals("Cancelled")) {
                    logger.warning("order canceled by the system");
                    break;
                }


                // check if the current time is after stock market close
                if (helpers.isAfterTimeEastern(16, 0, logger)) {
                    logger.warning("Stock Exchange Closed.");
                    break;
                }
            }
        }

        // Any outcome other than Filled cancels the rest by id. The 2 s wait gives the
        // cancellation time to be processed.
        if (!order.getStatus().equals("Filled")) {
            logger.info("request cancel order");
            impl.cancelOrderbyId(OrderID);

            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }


        //sleep to make sure the last fill data is received.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // order is the snapshot from the last poll. It is not fetched again after the cancel or
        // the sleeps.
        logger.info("price: " + order.getAvgFillPrice() + ", qty: " + order.getFilled());

        logger.fine("order status: " + order.getStatus());

        if (order.getFilled().longValue() == 0) {
            logger.info("order not filled");
        }

        if ((order.getFilled().longValue() > 0) && (order.getRemaining().longValue() > 0)) {
            logger.info("order partial filled");
        }

        if (order.getStatus().equals("Filled")) {
            logger.info("order completely filled");
        }

        // The exit covers only the filled quantity. With 0 filled, no exit is placed and only the
        // "No entry." notice can be sent.
        int exitQty = (int) order.getFilled().longValue();

        double fillPrice = order.getAvgFillPrice();

        if (exitQty > 0) {
            logger.info("fill price of the combo: " + fillPrice);

            //use the avgPos to sell the filledQty of the combo.
            orderHelper.ExitHockerTrade(shortPutOP, longPutOP, longCallOP, (int) exitQty, logger, impl, accountID, "HKR");

            // Per-contract price is the position's average cost divided by the multiplier, rounded
            // to cents. An average cost of 1250 with a multiplier of 100 gives 12.50. Positions
            // are requested again for each leg.
            Double avgPricePer1ContractShortLegPut = Math.round((orderHelper.getAvgPriceOfPosition(shortPutOP.getDetails().contract().conid(), logger, impl.getPositionsSync(logger)) / Double.valueOf(shortPutOP.getDetails().contract().multiplier()) * 100)) / 100.0;
            Double avgPricePer1ContractLongLegPut = Math.round((orderHelper.getAvgPriceOfPosition(longPutOP.getDetails().contract().conid(), logger, impl.getPositionsSync(logger)) / Double.valueOf(longPutOP.getDetails().contract().multiplier()) * 100)) / 100.0;
            Double avgPricePer1ContractLongLegCall = Math.round((orderHelper.getAvgPriceOfPosition(longCallOP.getDetails().contract().conid(), logger, impl.getPositionsSync(logger)) / Double.valueOf(longCallOP.getDetails().contract().multiplier()) * 100)) / 100.0;
            // Telegram messages go out only when send_telegram_notification is true; the default
            // is false.
            if (configuration.getBoolean("send_telegram_notification", false)) {
                TelegramNotifier telegramHelpers = new TelegramNotifier();

                StringBuilder message = new StringBuilder();
                message.append("Entry " + configuration.getString("nickname") + " Trade");
                message.append(System.lineSeparator());
                message.append("Price: " + decim.format(fillPrice));
                message.append(System.lineSeparator());

                message.append("Quantity: " + exitQty);
                message.append(System.lineSeparator());

                message.append(helpers.buildHockerOptionStratURL(avgPricePer1ContractLongLegPut, longPutOP, avgPricePer1ContractShortLegPut, shortPutOP, avgPricePer1ContractLongLegCall, longCallOP ));
                message.append(System.lineSeparator());

                telegramHelpers.sendMessageToUserID(configuration.getString("telegram_chat_id"), message.toString(), logger);
            }
        } else {
            if (configuration.getBoolean("send_telegram_notification", false)) {
                TelegramNotifier telegramHelpers = new TelegramNotifier();

                StringBuilder message = new StringBuilder();
                message.append("Entry " + configuration.getString("nickname") + " Trade");
                message.append(System.lineSeparator());
                message.append("No entry.");
                message.append(System.lineSeparator());

                telegramHelpers.sendMessageToUserID(configuration.getString("telegram_chat_id"), message.toString(), logger);
            }
        }

        logger.info("Done.");

        // sleep 5 sec
        try {
            Thread.sleep(5000);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }


        return;
    }

    /**
     * Uses get_most_accurate_price and throws when the result is 0 or negative. "#0.00" keeps a
     * leading zero, e.g. 0.50.
     */
    public double getAndPrintUnderlyingPrice(Logger logger, EWrapperImpl impl, Contract underlying, ContractDetails udFirst) {
        OrderHelper orderHelper = new OrderHelper();

        OptionQuote underlyingOptionDetails = impl.requestSTKDataSyncFast(udFirst.contract());

        double underlyingPrice;
        underlyingPrice = orderHelper.get_most_accurate_price(underlyingOptionDetails);


        if (underlyingPrice <= 0) {
            logger.severe("Invalid Price: " + underlyingPrice);
            throw new RuntimeException(lang_strings.getStringById("ul_no_price") + " " + underlying.symbol());
        }


        // Create a DecimalFormat object and format the price
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decim = new DecimalFormat("#0.00", otherSymbols);
        logger.info(underlyingOptionDetails.getDetails().contract().symbol() + " Price: " + decim.format(underlyingPrice) + " " + underlyingOptionDetails.getDetails().contract().currency());
        return underlyingPrice;
    }

    /**
     * Absolute ask - bid, not validated: missing quotes simply enter the difference.
     */
    public double getAndPrintUnderlyingSpread(Logger logger, EWrapperImpl impl, ContractDetails udFirst) {
        OptionQuote underlyingOptionDetails = impl.requestSTKDataSyncFast(udFirst.contract());

        double underlyingSpread = Math.abs(underlyingOptionDetails.getAskprice()-underlyingOptionDetails.getBidprice());

        // Create a DecimalFormat object and format the spread
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decim = new DecimalFormat("#0.00", otherSymbols);

        logger.info(underlyingOptionDetails.getDetails().contract().symbol() + ", Bid/Ask-Spread: " + decim.format(underlyingSpread)
                + ", Bid: " + decim.format(underlyingOptionDetails.getBidprice()) + ", Ask: " + decim.format(underlyingOptionDetails.getAskprice()));
        return underlyingSpread;
    }

    /**
     * Spread as a percent of the midpoint. Bid 99, ask 101 gives 2 / 100 * 100 = 2.00%. With both
     * quotes at 0 the result is NaN (0/0) and no exception is thrown.
     */
    public double getAndPrintUnderlyingSpreadPercent(Logger logger, EWrapperImpl impl, ContractDetails udFirst) {
        OptionQuote underlyingOptionDetails = impl.requestSTKDataSyncFast(udFirst.contract());

        double bidaskdiff = Math.abs(underlyingOptionDetails.getAskprice()-underlyingOptionDetails.getBidprice());
        double average = (underlyingOptionDetails.getAskprice() + underlyingOptionDetails.getBidprice()) / 2;
        double underlyingSpreadPercent = bidaskdiff / average * 100;

        // Create a DecimalFormat object and format the spread
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decim = new DecimalFormat("#0.00", otherSymbols);

        logger.info(underlyingOptionDetails.getDetails().contract().symbol() + ", Bid/Ask-Spread in Percent: " + decim.format(underlyingSpreadPercent) + "%"
                + ", Bid: " + decim.format(underlyingOptionDetails.getBidprice()) + ", Ask: " + decim.format(underlyingOptionDetails.getAskprice()));
        return underlyingSpreadPercent;
    }

    /**
     * Same check as getAndPrintUnderlyingPrice, but it uses the bid only.
     */
    public double getAndPrintUnderlyingPriceBid(Logger logger, EWrapperImpl impl, Contract underlying, ContractDetails udFirst) {
        OrderHelper orderHelper = new OrderHelper();

        OptionQuote underlyingOptionDetails = impl.requestSTKDataSyncFast(udFirst.contract());

        double underlyingPrice;
        underlyingPrice = underlyingOptionDetails.getBidprice();


        if (underlyingPrice <= 0) {
            logger.severe("Invalid Price: " + underlyingPrice);
            throw new RuntimeException(lang_strings.getStringById("ul_no_price") + " " + underlying.symbol());
        }


        // Create a DecimalFormat object and format the price
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decim = new DecimalFormat("#0.00", otherSymbols);
        logger.info(underlyingOptionDetails.getDetails().contract().symbol() + " Bid Price: " + decim.format(underlyingPrice) + " " + underlyingOptionDetails.getDetails().contract().currency());
        return underlyingPrice;
    }

    /**
     * Same check as getAndPrintUnderlyingPrice, but it uses the ask only.
     */
    public double getAndPrintUnderlyingPriceAsk(Logger logger, EWrapperImpl impl, Contract underlying, ContractDetails udFirst) {
        OrderHelper orderHelper = new OrderHelper();

        OptionQuote underlyingOptionDetails = impl.requestSTKDataSyncFast(udFirst.contract());

        double underlyingPrice;
        underlyingPrice = underlyingOptionDetails.getAskprice();


        if (underlyingPrice <= 0) {
            logger.severe("Invalid Price: " + underlyingPrice);
            throw new RuntimeException(lang_strings.getStringById("ul_no_price") + " " + underlying.symbol());
        }


        // Create a DecimalFormat object and format the price
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decim = new DecimalFormat("#0.00", otherSymbols);
        logger.info(underlyingOptionDetails.getDetails().contract().symbol() + " Ask Price: " + decim.format(underlyingPrice) + " " + underlyingOptionDetails.getDetails().contract().currency());
        return underlyingPrice;
    }

    /**
     * Same price and check as getAndPrintUnderlyingPrice. The exception has no message, and the
     * log line omits the currency.
     */
    public double getAndPrintUnderlyingPriceIndex(Logger logger, EWrapperImpl impl, PropertiesConfiguration configuration, Contract underlying, ContractDetails udFirst) {
        OrderHelper orderHelper = new OrderHelper();

        OptionQuote underlyingOptionDetails = impl.requestSTKDataSyncFast(udFirst.contract());

        double underlyingPrice;
        underlyingPrice = orderHelper.get_most_accurate_price(underlyingOptionDetails);


        if (underlyingPrice <= 0) {
            logger.severe("Invalid Price: " + underlyingPrice);
            throw new RuntimeException();
        }

        // Create a DecimalFormat object and format the price
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decim = new DecimalFormat("##.00", otherSymbols);
        logger.info(underlyingOptionDetails.getDetails().contract().symbol() + " Price: " + decim.format(underlyingPrice));
        return underlyingPrice;
    }

    /**
     * The check is skipped only when check_entry_condition is false. A missing key throws rather
     * than skipping.
     */
    public void checkMarketCondition(Logger logger, EWrapperImpl impl, PropertiesConfiguration configuration, ContractDetails udFirst) {
        TechnIndicators techIndicators = new TechnIndicators();

        if (configuration.getBoolean("check_entry_condition")) {

            boolean marketUpward = techIndicators.check_7DTE_long_entry_fast(logger, impl, udFirst);
            logger.info("Market Trend Positive? " + marketUpward);
            if (!marketUpward) {

                throw new RuntimeException(lang_strings.getStringById("market_trend_negative"));
            }
        } else {
            logger.info("Market trend entry condition ignored.");
        }
    }

    /**
     * Entry gate on vix_below_40, switched by check_entry_condition.
     */
    public void checkMarketConditionBMDS2(Logger logger, EWrapperImpl impl, PropertiesConfiguration configuration, ContractDetails udFirst) {
        TechnIndicators techIndicators = new TechnIndicators();

        if (configuration.getBoolean("check_entry_condition")) {

            boolean marketUpward = techIndicators.vix_below_40(logger, impl);
            logger.info("Market Trend Positive? " + marketUpward);
            if (!marketUpward) {

                throw new RuntimeException(lang_strings.getStringById("market_trend_negative"));
            }
        } else {
            logger.info("Market trend entry condition ignored.");
        }
    }

    /**
     * Checks run in order, macd then o4w, and each runs only when its key is true. The first
     * failure returns false without running the next.
     */
    public boolean checkMarketConditionOC(Logger logger, EWrapperImpl impl, PropertiesConfiguration configuration, ContractDetails udFirst) {
        TechnIndicators techIndicators = new TechnIndicators();

        if (configuration.getBoolean("macd_con")) {

            boolean entry = techIndicators.check_macd_default(logger, impl, udFirst);
            if (!entry) {

                return false;
            }
        }

        if (configuration.getBoolean("o4w_con")) {

            boolean entry = techIndicators.checkO4W(logger, impl, udFirst);
            if (!entry) {

                return false;
            }
        }


        return true;
    }

    /**
     * Both checks are optional and independent, and either one failing aborts with the same
     * market_trend_negative message.
     */
    public void checkMarketCondition70DTETrade(Logger logger, EWrapperImpl impl, PropertiesConfiguration configuration, ContractDetails udFirst) {
        TechnIndicators techIndicators = new TechnIndicators();

        if (configuration.getBoolean("check_entry_condition_vix30")) {

            boolean vixbelow30 = techIndicators.vix_below_30(logger, impl);
            logger.info("VIX below 30? " + vixbelow30);
            if (!vixbelow30) {

                throw new RuntimeException(lang_strings.getStringById("market_trend_negative"));
            }
        }

        if (configuration.getBoolean("check_entry_condition_sma7")) {

            boolean price7SMA = techIndicators.above_7SMA(logger, impl, udFirst);
            logger.info("SPX Price above Daily SMA 7? " + price7SMA);
            if (!price7SMA) {

                throw new RuntimeException(lang_strings.getStringById("market_trend_negative"));
            }
        }
    }

    /**
     * Not switchable by configuration. Both indicators are computed and logged before they are
     * combined, and both must be true.
     */
    public void checkMarketConditionLCBFTrade(Logger logger, EWrapperImpl impl, PropertiesConfiguration configuration, ContractDetails udFirst) {
        TechnIndicators technIndicators = new TechnIndicators();

        boolean above5SMA = technIndicators.above_5SMA(logger, impl, udFirst);
        logger.info("Above SMA5: " + above5SMA);

        boolean intraday02 = technIndicators.intraday_change_positive_percent(logger, impl, udFirst, 0.2 );
        logger.info("+0.2% intraday: " + intraday02);

        boolean entryindicator = above5SMA && intraday02;
        if (!entryindicator) {
            throw new RuntimeException("entry indicator negative.");
        }
    }

/**
 * Each market-condition check returns normally when entry is allowed and throws a RuntimeException
 * to stop the entry.
 */
    public void checkMarketConditionIIBFTrade(Logger log, EWrapperImpl ewrapper, PropertiesConfiguration configuration) {
        TechnIndicators technIndicators = new TechnIndicators();

        // get VIX contract details
        ContractDetails vix_cd = ewrapper.fetchContractDetailsSynchronously(new ContractHelper().get_VIX_index()).getFirst();
        if (vix_cd == null) {
            throw new RuntimeException("could not find the VIX");
        }
        log.info("Validated: " + vix_cd.longName());

        // 1. check for the current VIX Price
        boolean vix_below_yesterday_close_result = technIndicators.below_yesterday_close(log, ewrapper, vix_cd);
        log.info("VIX below yesterday close: " + vix_below_yesterday_close_result);

        // VIX must be below yesterdays VIX price
        if (!vix_below_yesterday_close_result) {
            throw new RuntimeException("entry indicator negative.");
        }
    }

    public void checkMarketConditionZeroDTETA(Logger log, EWrapperImpl ewrapper, PropertiesConfiguration configuration, ContractDetails spx_cd) {
        TechnIndicators technIndicators = new TechnIndicators();

        // check for the current market trend
        boolean result = technIndicators.zeroDTETA_Price_over_EMA20(log, ewrapper, spx_cd);
        log.info("Indicator Positive? " + result);
        if (!result) {
            throw new RuntimeException(lang_strings.getStringById("market_trend_negative"));
        }
    }

    public void checkMarketConditionVIX_15to40(Logger log, EWrapperImpl ewrapper, PropertiesConfiguration configuration, ContractDetails spx_cd) {
        TechnIndicators technIndicators = new TechnIndicators();

        // getBoolean without a default throws if the key is missing, so "check_entry_condition"
        // must be set.
        if (configuration.getBoolean("check_entry_condition")) {
            // check for the current market trend; the upper bound is only checked when the lower one holds
            boolean result_vix_above_15 = technIndicators.vix_above_15(log, ewrapper, spx_cd);
            boolean overall_result = result_vix_above_15 && technIndicators.vix_below_40(log, ewrapper);
            log.info("Market Trend Positive? " + overall_result);

            if (!overall_result) {
                throw new RuntimeException(lang_strings.getStringById("market_trend_negative"));
            }
        } else {
            log.info("Market trend entry condition ignored.");
        }
    }

    public void checkMarketConditionBMEP(Logger log, EWrapperImpl ewrapper, PropertiesConfiguration configuration, ContractDetails cd) {
        TechnIndicators technIndicators = new TechnIndicators();

        if (configuration.getBoolean("check_entry_condition")) {
            // check for the current market trend
            boolean result_bm_ep = technIndicators.check_BM_EP(log, ewrapper, cd);
            log.info("Market Trend Positive? " + result_bm_ep);
            if (!result_bm_ep) {
                throw new RuntimeException(lang_strings.getStringById("market_trend_negative"));
            }
        } else {
            log.info("Market trend entry condition ignored.");
        }
    }

    public void checkMarketCondition50SMA(Logger log, EWrapperImpl ewrapper, PropertiesConfiguration configuration, ContractDetails cd) {
        TechnIndicators technIndicators = new TechnIndicators();

        if (configuration.getBoolean("check_entry_condition")) {
            // check for the current market trend
            boolean result_50SMA = technIndicators.above_50SMA(log, ewrapper, cd);
            log.info("Market Trend Positive? " + result_50SMA);
            if (!result_50SMA) {
                log.info("Market Trend not Positive.");
                // The notification defaults to off when the key is absent. It is sent before the
                // exception, so the user still hears about a skipped entry.
                if (configuration.getBoolean("send_telegram_notification", false)) {
                    TelegramNotifier telegramHelpers = new TelegramNotifier();
                    StringBuilder messageBuilder = new StringBuilder();
                    messageBuilder.append("Entry " + configuration.getString("nickname") + " Trade");
                    messageBuilder.append(System.lineSeparator());
                    messageBuilder.append("Indicator not bullish, no entry.");
                    messageBuilder.append(System.lineSeparator());

                    // send telegram message
                    telegramHelpers.sendMessageToUserID(configuration.getString("telegram_chat_id"), messageBuilder.toString(), log);
                }
                throw new RuntimeException("Market Trend not Positive.");
            }
        } else {
            log.info("Market trend entry condition ignored.");
        }
    }

    public void checkIfNewVersion(String currentVersion, String appName, Logger log, JFrame parentFrame) {

        // Every non-digit is stripped, so "v2.10.0" becomes 2100 and is compared as a plain
        // integer with the server value. A version with no digits makes parseInt throw here,
        // outside the try, so the exception reaches the caller.
        int currentVersionID = Integer.parseInt(currentVersion.replaceAll("\\D", ""));
        log.info("check if new version available, current version id: " + currentVersionID);

        // request newest version from server
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url("https://download.vendor.example/app_versions.json").get().build();
        // try-with-resources closes the response and its body on every path, including when
        // parsing fails.
        try (Response response = client.newCall(request).execute()) {
            // get json response from web
            String newestVersions = response.body().string();
            log.fine("Response Code get versions: " + response.code());

            // parse json response
            JSONObject versionFile = new JSONObject(newestVersions);
            int newestVersion = versionFile.getInt(appName +"_version");
            log.fine("newest version: " + newestVersion);

            if (newestVersion > currentVersionID) {

                String htmlContent = lang_strings.getStringById("new_version_text");

                // Every "---" in the localized text becomes "=" before the text is rendered as
                // HTML.
                htmlContent = htmlContent.replace("---", "=");

                JEditorPane editorPane = new JEditorPane("text/html", htmlContent);
                editorPane.addHyperlinkListener(new HyperlinkListener() {
                    @Override
                    public void hyperlinkUpdate(HyperlinkEvent e) {
                        // Only a click opens the browser; hovering fires ENTERED and EXITED
                        // events, which are ignored. Any link opens the same fixed download page,
                        // whatever its href says.
                        if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                            try {
                                String downloadURL = "https://vendor.example/downloads";

                                Desktop.getDesktop().browse(new URI(downloadURL));
                            } catch (IOException ex) {
                                // This runs in the Swing listener, outside this method's catch, so
                                // the exception is not logged as a failed version check.
                                throw new RuntimeException(ex);
                            } catch (URISyntaxException ex) {
                                throw new RuntimeException(ex);
                            }
                        }
                    }
                });
                // JEditorPane only fires hyperlink events while it is not editable, so without
                // this the link in the dialog would do nothing.
                editorPane.setEditable(false);
                // The dialog is modal, so this call blocks until the user closes it.
                JOptionPane.showMessageDialog(parentFrame, editorPane, "App", JOptionPane.INFORMATION_MESSAGE);
            } else {
                log.info("you are using the current version.");
            }
        } catch (Exception e) {
            log.info("new version check failed");
            log.info(e.getMessage());
            log.fine(ExceptionUtils.getStackTrace(e));
        }
    }

}
