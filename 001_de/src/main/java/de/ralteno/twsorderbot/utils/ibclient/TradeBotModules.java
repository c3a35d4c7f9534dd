package de.ralteno.twsorderbot.utils.ibclient;

import de.ralteno.twsorderbot.utils.LanguageStrings;
import de.ralteno.twsorderbot.utils.LicenseClient;
import java.util.Locale;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.commons.configuration2.PropertiesConfiguration;

import oshi.SystemInfo;
import oshi.hardware.ComputerSystem;
import oshi.hardware.HardwareAbstractionLayer;

import com.google.common.collect.Sets;
import com.ib.client.Contract;
import com.ib.client.ContractDetails;
import de.ralteno.twsorderbot.StubBase;
import de.ralteno.twsorderbot.utils.AccountSummary;
import de.ralteno.twsorderbot.utils.BaseTradeConfig;
import de.ralteno.twsorderbot.utils.CalendarExporter;
import de.ralteno.twsorderbot.utils.CalendarSpreadCombo;
import de.ralteno.twsorderbot.utils.ChartFrame;
import de.ralteno.twsorderbot.utils.ConfigPanel;
import de.ralteno.twsorderbot.utils.DateTimeUtils;
import de.ralteno.twsorderbot.utils.DefaultSession;
import de.ralteno.twsorderbot.utils.ErrorHandler;
import de.ralteno.twsorderbot.utils.ErrorLogFrame;
import de.ralteno.twsorderbot.utils.ExtendedSnapshotHolder;
import de.ralteno.twsorderbot.utils.LogOnlyFrame;
import de.ralteno.twsorderbot.utils.LoggingFrame;
import de.ralteno.twsorderbot.utils.OpenOrderDetails;
import de.ralteno.twsorderbot.utils.OptionChainDetails;
import de.ralteno.twsorderbot.utils.OptionQuote;
import de.ralteno.twsorderbot.utils.OrderFrame;
import de.ralteno.twsorderbot.utils.OrderLogFrame;
import de.ralteno.twsorderbot.utils.OrderStatusPanel;
import de.ralteno.twsorderbot.utils.Position;
import de.ralteno.twsorderbot.utils.PositionLogFrame;
import de.ralteno.twsorderbot.utils.PrimarySnapshotHolder;
import de.ralteno.twsorderbot.utils.ReportFrame;
import de.ralteno.twsorderbot.utils.ReportLogFrame;
import de.ralteno.twsorderbot.utils.ScanFrame;
import de.ralteno.twsorderbot.utils.SecondarySnapshotHolder;
import de.ralteno.twsorderbot.utils.SessionInfo;
import de.ralteno.twsorderbot.utils.SessionSnapshot;
import de.ralteno.twsorderbot.utils.SummaryLogFrame;
import de.ralteno.twsorderbot.utils.TelegramNotifier;
import de.ralteno.twsorderbot.utils.TertiarySnapshotHolder;
import de.ralteno.twsorderbot.utils.TimestampLogFrame;
import de.ralteno.twsorderbot.utils.TradeConfig;
import de.ralteno.twsorderbot.utils.TradeFrame;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javax.swing.JEditorPane;
import javax.swing.JTextArea;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONObject;

/**
 * Startup and reconnect steps shared by the bots. Each step has a PropertiesConfiguration variant
 * and a Preferences variant. Failures show a localized dialog, then throw or exit.
 */
public class TradeBotModules {

    LanguageStrings lang_strings;

    /**
     * The strings follow the default locale's language code, for example "de".
     */
    public TradeBotModules() {
        String language = Locale.getDefault().getLanguage();

        lang_strings = new LanguageStrings(language);
    }

    /**
     * Replaces the strings used for all later dialogs and exception messages.
     */
    public void setLanguagFile(LanguageStrings lang_strings) {
        this.lang_strings = lang_strings;
    }

    public void CheckLicenseAndUsageAndDisclaimer(Logger logger, String product, JFrame jf, Preferences prefs) {
        LicenseClient licenseClient = new LicenseClient();
        Helpers helpers = new Helpers();
        helpers.setLanguagFile(lang_strings);

        // papertrading mode skips the license check
        if (prefs.get("license_key", "").equals("papertrading")) {
            logger.info("Papertrading mode, only paper prading accounts allowed.");
            helpers.checkDisclaimer(logger, jf, prefs);
            return; // disable license checking for papertrading
        } else {
            // check license key
            SystemInfo si = new SystemInfo();
            HardwareAbstractionLayer hal = si.getHardware();

            String machineId;

            ComputerSystem cs = hal.getComputerSystem();
            machineId = cs.getSerialNumber();

            // Activation is bound to the serial number joined with the OS user name by "-", for
            // example "ABC123-alice". Changing this format gives the same machine a different id.
            boolean success = licenseClient.activateLicense(prefs.get("license_key", ""), machineId + "-" + System.getProperty("user.name"), logger);
            if (!success) {
                JOptionPane.showMessageDialog(null, lang_strings.lookup("license_key_invalid"));
                throw new RuntimeException(lang_strings.lookup("license_key_invalid"));
            }

            // The entitlement is checked only after activation succeeded. Each failure shows a
            // dialog and then throws, so callers must treat the exception as a hard stop.
            success = licenseClient.hasEntitlement(product, prefs.get("license_key", ""), logger);
            if (!success) {
                JOptionPane.showMessageDialog(null, lang_strings.lookup("license_key_invalid"));
                throw new RuntimeException(lang_strings.lookup("license_key_invalid"));
            }

            // Usage is counted only after both checks pass. The disclaimer is shown last, in both
            // branches.
            licenseClient.incrementUsage(prefs.get("license_key", ""), logger);

            helpers.checkDisclaimer(logger, jf, prefs);
        }
    }

    public void CheckLicenseAndUsageAndDisclaimerNew(Logger logger, String product, JFrame jf, Preferences prefs) {
        LicenseClient licenseClient = new LicenseClient();
        Helpers helpers = new Helpers();
        helpers.setLanguagFile(lang_strings);

        // papertrading mode skips the license check
        if (prefs.get("license_key", "").equals("papertrading")) {
            logger.info("Papertrading mode, only paper prading accounts allowed.");
            helpers.checkDisclaimer(logger, jf, prefs);
            return; // disable license checking for papertrading
        } else {
            // check license key
            SystemInfo si = new SystemInfo();
            HardwareAbstractionLayer hal = si.getHardware();

            String machineId;

            ComputerSystem cs = hal.getComputerSystem();
            machineId = cs.getHardwareUUID();

            // This variant sends the hardware UUID and the user name as separate values instead of
            // one joined string.
            boolean success = licenseClient.activateLicenseWithName(prefs.get("license_key", ""), machineId, System.getProperty("user.name"), logger);
            if (!success) {
                JOptionPane.showMessageDialog(null, lang_strings.lookup("license_key_invalid"));
                throw new RuntimeException(lang_strings.lookup("license_key_invalid"));
            }

            success = licenseClient.hasEntitlement(product, prefs.get("license_key", ""), logger);
            if (!success) {
                JOptionPane.showMessageDialog(null, lang_strings.lookup("license_key_invalid"));
                throw new RuntimeException(lang_strings.lookup("license_key_invalid"));
            }

            licenseClient.incrementUsage(prefs.get("license_key", ""), logger);

            helpers.checkDisclaimer(logger, jf, prefs);
        }
    }


    public void CheckLicenseAndUsageAndDisclaimer(Logger logger, String product, JFrame jf, PropertiesConfiguration config) {
        LicenseClient licenseClient = new LicenseClient();
        Helpers helpers = new Helpers();
        helpers.setLanguagFile(lang_strings);

        // papertrading mode skips the license check
        if (config.getString("license_key").equals("papertrading")) {
            logger.info("Papertrading mode, only paper prading accounts allowed.");
            helpers.checkDisclaimer(logger, jf, config);
            return; // disable license checking for papertrading
        } else {
            // check license key
            SystemInfo si = new SystemInfo();
            HardwareAbstractionLayer hal = si.getHardware();

            String machineId;

            ComputerSystem cs = hal.getComputerSystem();
            machineId = cs.getSerialNumber();

            boolean success = licenseClient.activateLicense(config.getString("license_key"), machineId + "-" + System.getProperty("user.name"), logger);
            if (!success) {
                JOptionPane.showMessageDialog(null, lang_strings.lookup("license_key_invalid"));
                throw new RuntimeException(lang_strings.lookup("license_key_invalid"));
            }

            success = licenseClient.hasEntitlement(product, config.getString("license_key"), logger);
            if (!success) {
                JOptionPane.showMessageDialog(null, lang_strings.lookup("license_key_invalid"));
                throw new RuntimeException(lang_strings.lookup("license_key_invalid"));
            }

            licenseClient.incrementUsage(config.getString("license_key"), logger);

            helpers.checkDisclaimer(logger, jf, config);
        }
    }

    public void CheckLicenseAndUsageAndDisclaimerNew(Logger logger, String product, JFrame jf, PropertiesConfiguration config) {
        LicenseClient licenseClient = new LicenseClient();
        Helpers helpers = new Helpers();
        helpers.setLanguagFile(lang_strings);

        // papertrading mode skips the license check
        if (config.getString("license_key").equals("papertrading")) {
            logger.info("Papertrading mode, only paper prading accounts allowed.");
            helpers.checkDisclaimer(logger, jf, config);
            return; // disable license checking for papertrading
        } else {
            // check license key
            SystemInfo si = new SystemInfo();
            HardwareAbstractionLayer hal = si.getHardware();

            String machineId;

            ComputerSystem cs = hal.getComputerSystem();
            machineId = cs.getHardwareUUID();

            boolean success = licenseClient.activateLicenseWithName(config.getString("license_key"), machineId, System.getProperty("user.name"), logger);
            if (!success) {
                JOptionPane.showMessageDialog(null, lang_strings.lookup("license_key_invalid"));
                throw new RuntimeException(lang_strings.lookup("license_key_invalid"));
            }

            success = licenseClient.hasEntitlement(product, config.getString("license_key"), logger);
            if (!success) {
                JOptionPane.showMessageDialog(null, lang_strings.lookup("license_key_invalid"));
                throw new RuntimeException(lang_strings.lookup("license_key_invalid"));
            }

            licenseClient.incrementUsage(config.getString("license_key"), logger);

            helpers.checkDisclaimer(logger, jf, config);
        }
    }

    /**
     * Sets the market data mode, logs the TWS time and validates the selected account. A blank
     * "account_id" is written back to the config.
     */
    public void setMarketDataPrintTimeAndCheckMultipleAccounts(Logger logger, EWrapperImpl ibClient, PropertiesConfiguration config) {
        //market data mode
        ibClient.setMarketdatatype(3); //delayed
        // This is set after the delayed mode, so in debug it overrides delayed with frozen.
        if (config.getBoolean("debug", false)) {
            logger.info("debug: true");
            ibClient.setMarketdatatype(2); //frozen
        }

        Helpers helpers = new Helpers();
        helpers.setLanguagFile(lang_strings);

        // show tws time
        helpers.printTWSTime(ibClient, logger);

        //check number of accounts
        logger.info("selected acc: " + config.getString("account_id"));
        String avail_accounts = ibClient.getManagedAccountsSync();
        logger.info("accounts: " + avail_accounts);
        // This runs before the blank id is filled, so it sees the configured value.
        if (!helpers.checkIfOnlyOneAccountManaged(config.getString("account_id"), logger, avail_accounts)) {
            // show error popup and abort
            JFrame frame = new JFrame();
            frame.setAlwaysOnTop(true);
            JOptionPane.showMessageDialog(frame, lang_strings.lookup("more_1_acc"), "Error", JOptionPane.ERROR_MESSAGE);
            throw new RuntimeException(lang_strings.lookup("more_1_acc"));
        }

        // A blank account id is filled with the first managed account. This runs after the
        // one-account check, so the first entry is normally the only one. The availability check
        // below then validates the filled id.
        if (config.getString("account_id").strip().length() <= 0) {
            // The appended comma keeps the split well formed when only one account is listed. For
            // example "U111,U222" gives "U111" and "U111" gives "U111".
            config.setProperty("account_id", (avail_accounts + ",").split(",")[0].strip());
        }

        if (!helpers.checkIfSpecifiedAccIsAvailable(config.getString("account_id"), logger, avail_accounts)) {
            // show error popup and abort
            JFrame frame = new JFrame();
            frame.setAlwaysOnTop(true);
            JOptionPane.showMessageDialog(frame, lang_strings.lookup("acc_not_available"), "Error", JOptionPane.ERROR_MESSAGE);
            throw new RuntimeException(lang_strings.lookup("acc_not_available"));
        }


        logger.info("set account: " + config.getProperty("account_id"));


        // A "papertrading" key is only accepted when the managed account list starts with "DU".
        // Otherwise the JVM exits with status 0 instead of throwing, so callers never regain
        // control.
        if(config.getString("license_key").equals("papertrading") && !ibClient.getManagedAccountsSync().startsWith("DU")){
            logger.warning("Using papertrading mode for real money account.");
            JFrame frame = new JFrame();
            frame.setAlwaysOnTop(true);
            JOptionPane.showMessageDialog(frame, lang_strings.lookup("papermode_for_realmoney"), "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }
    }

    public void setMarketDataPrintTimeAndCheckMultipleAccounts(Logger logger, EWrapperImpl ibClient, Preferences prefs) {
        Helpers helpers = new Helpers();
        //market data mode
        ibClient.setMarketdatatype(3); //delayed
        String account_id = prefs.get("account_id", "");
        String license_key = prefs.get("license_key", "");

        // Debug overrides the delayed mode set above with frozen.
        if (prefs.getBoolean("debug", false)) {
            logger.info("debug: true");
            ibClient.setMarketdatatype(2); //frozen
        }


        helpers.setLanguagFile(lang_strings);

        // show tws time
        helpers.printTWSTime(ibClient, logger);

        //check number of accounts
        logger.info("selected acc: " + account_id);
        String avail_accounts = ibClient.getManagedAccountsSync();
        logger.info("accounts: " + avail_accounts);
        if (!helpers.checkIfOnlyOneAccountManaged(account_id, logger, avail_accounts)) {
            // show error popup and abort
            JFrame frame = new JFrame();
            frame.setAlwaysOnTop(true);
            JOptionPane.showMessageDialog(frame, lang_strings.lookup("more_1_acc"), "Error", JOptionPane.ERROR_MESSAGE);
            throw new RuntimeException(lang_strings.lookup("more_1_acc"));
        }

        if (account_id.strip().isEmpty()) {
            prefs.put("account_id", (avail_accounts + ",").split(",")[0].strip());
        }

        // The id is read again because prefs.put above may have replaced a blank value. The local
        // copy would still be blank.
        account_id = prefs.get("account_id", "");
        if (!helpers.checkIfSpecifiedAccIsAvailable(account_id, logger, avail_accounts)) {
            // show error popup and abort
            JFrame frame = new JFrame();
            frame.setAlwaysOnTop(true);
            JOptionPane.showMessageDialog(frame, lang_strings.lookup("acc_not_available"), "Error", JOptionPane.ERROR_MESSAGE);
            throw new RuntimeException(lang_strings.lookup("acc_not_available"));
        }


        logger.info("set account: " + account_id);


        // A "papertrading" key is only accepted when the managed account list starts with "DU".
        // Otherwise the JVM exits with status 0 instead of throwing.
        if(license_key.equals("papertrading") && !ibClient.getManagedAccountsSync().startsWith("DU")){
            logger.warning("Using papertrading mode for real money account.");
            JFrame frame = new JFrame();
            frame.setAlwaysOnTop(true);
            JOptionPane.showMessageDialog(frame, lang_strings.lookup("papermode_for_realmoney"), "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }
    }

    public EWrapperImpl reconnectTWSifNotConnected(Logger logger, EWrapperImpl ibClient, PropertiesConfiguration config) {
        logger.warning("not connected to TWS. - reconnect app");
        ibClient.disconnect();
        // The old client is disconnected before a new instance is fetched and connected. Callers
        // must use the returned client, not the one they passed in.
        ibClient = EWrapperImpl.getInstance(config.getInt("client_id"), config.getInt("port"), logger);
        ibClient.connect(config.getInt("client_id"), config.getInt("port"), logger);
        try {
            // The market data type is sent only after this pause. The second pause delays the
            // return to the caller. An interrupt aborts with a RuntimeException.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        ibClient.setMarketdatatype(3); //delayed
        if (config.getBoolean("debug", false)) {
            ibClient.setMarketdatatype(2); //frozen
        }
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }


        return ibClient;
    }

    public EWrapperImpl reconnectTWSifNotConnected(Logger logger, EWrapperImpl ibClient, Preferences prefs) {
        new Helpers();

        logger.warning("not connected to TWS. - reconnect app");
        ibClient.disconnect();
        // A missing client_id or port defaults to 0.
        ibClient = EWrapperImpl.getInstance(prefs.getInt("client_id", 0), prefs.getInt("port", 0), logger);
        ibClient.connect(prefs.getInt("client_id", 0), prefs.getInt("port", 0), logger);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        ibClient.setMarketdatatype(3); //delayed
        if (prefs.getBoolean("debug", false)) {
            ibClient.setMarketdatatype(2); //frozen
        }
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }


        return ibClient;
    }



    /**
     * Source of all user-facing texts and exception messages in this class.
     */

    /**
     * Opens a four-leg SPX position: a short put and a short call at the front expiry, plus a long
     * put and a long call at the same strikes at the back expiry, all from the SPXW trading class
     * on CBOE. It throws if TWS cannot be reached, if either expiry is missing from the chain, or
     * if three contract searches fail. If the entry is never filled, it returns normally and only
     * marks the status panel.
     */
    public void executeDC57Trade(Logger logger, EWrapperImpl impl,
                               PropertiesConfiguration configuration,
                               PositionLogFrame positionFrame,
                               DefaultSession defaultSession) {

        OrderStatusPanel orderStatus = positionFrame.getOrder();
        ContractHelper contractHelper = new ContractHelper();

        int totalNumberOfContractsInOneOrder = configuration.getInt("contracts_number");

        double buyPriceOffset = configuration.getDouble("buy_price_offset");
        boolean readyToTransmit = configuration.getBoolean("auto_transmit_orders");
        String myAccountNumber = configuration.getString("account_id");
        String strategy = defaultSession.getName();
        Contract underlyingContract  = contractHelper.get_SPX_index();
        String tradingClass = "SPXW";
        String exchange = "CBOE";
        boolean debugMode = configuration.getBoolean("debug", false);
        // Clears the panel so that indicators from an earlier run don't carry over. The entry
        // indicator is set first.
        orderStatus.resetAll();
        orderStatus.setEntryOk();

        // US symbols keep '.' as the decimal separator whatever the default locale is, so 5000.5
        // is shown as "5000.50".
        DecimalFormatSymbols ourDecimalFormat = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", ourDecimalFormat);

        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();
        TradeBotModules tradeBotModules = new TradeBotModules();

        // check Connection to TWS
        if (!impl.isConnected()) {
            // The reconnected wrapper replaces the local reference only. The caller keeps its own
            // reference.
            impl = tradeBotModules.reconnectTWSifNotConnected(logger, impl, configuration);

        }
        // Checked again because the reconnect attempt may still leave the wrapper disconnected.
        if (impl.isConnected()) {
            setMarketDataPrintTimeAndCheckMultipleAccounts(logger, impl, configuration);
        } else {
            orderStatus.setConnectionError();
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }
        // ==================
        // Connection to TWS - done

        ArrayList accounts = helpers.getAccSummeryWithRetry(impl, logger);
        double lastNLV = helpers.getNLVFromAS(logger, configuration, accounts, impl);
        double lastMaintMargin = helpers.getMaintMarginFromAS(logger, configuration, accounts, impl);

        logger.info("NLV: " + lastNLV);
        logger.info("MaintMargin: " + lastMaintMargin);
        // ================
        // NLV - done

        orderStatus.setConnectionOk();

        orderStatus.setPriceWarning();
        logger.info("Validate: " + underlyingContract.symbol());
        ContractDetails underlyingDetails = helpers.validateContractWithRetry(impl, logger, underlyingContract);
        logger.info("Validated: " + underlyingDetails.longName());
        double stockPrice = getAndPrintUnderlyingPrice(logger, impl, underlyingContract, underlyingDetails);

        orderStatus.setPriceText(underlyingContract.symbol() + ": " + df.format(stockPrice));
        orderStatus.setPriceOk();

        orderStatus.setIndicatorOk();

        orderStatus.setSearchWarning();

        ArrayList<OptionChainDetails> optionChainDetails = impl.reqOptChainGeneric(underlyingDetails);

        Predicate<OptionChainDetails> tradingClassFilter = thisDetail -> Objects.equals(thisDetail.tradingClass, tradingClass);
        Predicate<OptionChainDetails> exchangeClassFilter = thisDetail -> Objects.equals(thisDetail.exchange, exchange);

        // getFirst throws NoSuchElementException when no chain matches both SPXW and CBOE. This
        // happens before the retry loop, so it is not retried.
        OptionChainDetails reducedDetails = optionChainDetails.stream()
                .filter(tradingClassFilter)
                .filter(exchangeClassFilter)
                .toList().getFirst();

        // The front legs use getDTEString(5) and the back legs getDTEString(7). Both must appear
        // in the chain's expirations, or the method aborts before any quote is requested.
        String frontExpiry = helpers.getDTEString(5);
        logger.fine("filter for expiry date: " + frontExpiry);
        if (reducedDetails.expirations.contains(frontExpiry)) {
            logger.info(lang_strings.lookup("con_found") + " " + frontExpiry);
        } else {
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + frontExpiry);
        }
        String backExpiry = helpers.getDTEString(7);
        logger.fine("filter for expiry date: " + backExpiry);

        Set<Double> strikes =reducedDetails.strikes;

        if (reducedDetails.expirations.contains(backExpiry)) {
            logger.info(lang_strings.lookup("con_found") + " " + backExpiry);
        } else {
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + backExpiry);
        }

        // Both bands are strict. With a price of 5000, puts come from strikes above 4800 and below
        // 5000, and calls from strikes above 5000 and below 5200. A strike equal to the price
        // belongs to neither list.
        double finalStockPrice = stockPrice;
        Predicate<Double> isLowerThanSP = thisConnectionDetailStrike -> {
            if (thisConnectionDetailStrike < stockPrice) return true; else return false;
        };

        Predicate<Double> isSomWhatMoreExtremThanStockPrice = thisConnectionDetailStrike -> {
            if (thisConnectionDetailStrike > (finalStockPrice-200)) return true; else return false;
        };

        List<Double> filteredDetailStrikesLowPut = strikes.stream()
                .filter(isLowerThanSP.and(isSomWhatMoreExtremThanStockPrice))
                .sorted()
                .collect(Collectors.toList());


        Predicate<Double> isMoreThanSP = thisConnectionDetailStrike -> {
            if (thisConnectionDetailStrike >  (finalStockPrice)) return true; else return false;
        };

        Predicate<Double> isSomWhatMoreExtremThanStockPrice2 = thisConnectionDetailStrike -> {
            if (thisConnectionDetailStrike < finalStockPrice+200) return true; else return false;
        };

        List<Double> filteredDetailStrikesHighCall = strikes.stream()
                .filter(isMoreThanSP.and(isSomWhatMoreExtremThanStockPrice2))
                .sorted()
                .collect(Collectors.toList());

        // Each strike list is passed once per expiry, and the quote requests below use these lists
        // afterwards.
        logger.info("removing open positions and orders from the strikes.");
        helpers.removeOpenPositionAndOrderStrike(logger, impl, filteredDetailStrikesHighCall, frontExpiry, "SPX", "C");
        helpers.removeOpenPositionAndOrderStrike(logger, impl, filteredDetailStrikesHighCall, backExpiry, "SPX", "C");

        helpers.removeOpenPositionAndOrderStrike(logger, impl, filteredDetailStrikesLowPut, frontExpiry, "SPX", "P");
        helpers.removeOpenPositionAndOrderStrike(logger, impl, filteredDetailStrikesLowPut, backExpiry, "SPX", "P");

        logger.info("removing open positions and orders from the strikes done");
        orderStatus.setSearchText(lang_strings.lookup("open_trades_removed"));

        logger.info("Search for Contracts matching the specified criteria.");
        int try_number_buildOrder= 0;
        // Only a NoSuchElementException from the search block repeats this loop. There are at most
        // three runs, with 30 seconds between them, and the third failure is rethrown. The break
        // at the end leaves the loop after the first successful search, whether or not the order
        // fills.
        do {
            OptionQuote optionQuoteShortPut;
            OptionQuote optionQuoteLongPut;
            OptionQuote optionQuoteShortCall;
            OptionQuote optionQuoteLongCall;
            try {

                logger.info("");
                logger.info("Run Nr.: " + (try_number_buildOrder +1));

                List<OptionQuote> optionsQuotesCallBack = helpers.validateStrikesAndGetGreeksSPXW(filteredDetailStrikesHighCall, "C", backExpiry, logger, impl, debugMode);
                List<OptionQuote> optionsQuotesCallFront = helpers.validateStrikesAndGetGreeksSPXW(filteredDetailStrikesHighCall, "C", frontExpiry, logger, impl, debugMode);
                List<OptionQuote> optionsQuotesPutBack = helpers.validateStrikesAndGetGreeksSPXW(filteredDetailStrikesLowPut, "P", backExpiry, logger, impl, debugMode);
                List<OptionQuote> optionsQuotesPutFront = helpers.validateStrikesAndGetGreeksSPXW(filteredDetailStrikesLowPut, "P", frontExpiry, logger, impl, debugMode);


                // Accepts short-put deltas from -0.25 to -0.15 inclusive and picks the one closest
                // to -0.2.
                double DeltaCriteriaShortPutLower = -0.2 - 0.05;
                double DeltaCriteriaShortPutUpper = -0.2 + 0.05;
                optionQuoteShortPut = optionsQuotesPutFront.stream() // this must be short position
                        .filter(quote -> quote.getDelta() >= DeltaCriteriaShortPutLower)
                        .filter(quote -> quote.getDelta() <= DeltaCriteriaShortPutUpper)
                        .min(Comparator.comparingDouble(p -> Math.abs(p.getDelta() - -0.2))) // closest to the target delta
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put"));
                logger.info("SP: " + optionQuoteShortPut.getShortDescription());
                double strikeShortPutPrice = optionQuoteShortPut.details.contract().strike();

                // The long put is matched only by an exact strike equal to the short put's strike,
                // at the back expiry. Its delta is not checked. Equality works because both
                // strikes come from the same strike set.
                optionQuoteLongPut = optionsQuotesPutBack.stream()
                        .filter(quote -> Objects.equals(Double.valueOf(quote.details.contract().strike()), strikeShortPutPrice))
                        .findFirst()
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Put"));
                logger.info("LP: " + optionQuoteLongPut.getShortDescription());

                // The mirror window for the short call runs from 0.15 to 0.25, with a target of
                // 0.2.
                double DeltaCriteriaShortCallLower = 0.2 - 0.05;
                double DeltaCriteriaShortCallUpper = 0.2 + 0.05;
                optionQuoteShortCall = optionsQuotesCallFront.stream() // this must be short position
                        .filter(quote -> quote.getDelta() >= DeltaCriteriaShortCallLower)
                        .filter(quote -> quote.getDelta() <= DeltaCriteriaShortCallUpper)
                        .min(Comparator.comparingDouble(p -> Math.abs(p.getDelta() - 0.2))) // closest to the target delta
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Call"));
                logger.info("SC: " + optionQuoteShortCall.getShortDescription());
                double strikeShortCallPrice = optionQuoteShortCall.details.contract().strike();

                optionQuoteLongCall = optionsQuotesCallBack.stream()
                        .filter(quote -> Objects.equals(Double.valueOf(quote.details.contract().strike()), strikeShortCallPrice))
                        .findFirst()
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Call"));
                logger.info("LC: " + optionQuoteLongCall.getShortDescription());

            } catch (NoSuchElementException e) {
                try_number_buildOrder++;
                // The attempt count is raised before the check, so two waits of 30 seconds happen
                // at most.
                if (try_number_buildOrder == 3) {
                    throw e;
                }
                positionFrame.printLogAndUI(lang_strings.lookup("no_con_found_retry"));
                try {
                    TimeUnit.SECONDS.sleep(30);
                } catch (InterruptedException ex){
                    throw new RuntimeException(ex);
                }
                continue;
            }

            // Replaces each leg's contract with the first fully resolved contract from TWS. An
            // empty result throws NoSuchElementException here, outside the retry try block, so it
            // ends the method.
            optionQuoteLongPut.details.contract(impl.fetchContractDetailsSynchronously(optionQuoteLongPut.details.contract()).getFirst().contract());
            optionQuoteShortPut.details.contract(impl.fetchContractDetailsSynchronously(optionQuoteShortPut.details.contract()).getFirst().contract());

            optionQuoteLongCall.details.contract(impl.fetchContractDetailsSynchronously(optionQuoteLongCall.details.contract()).getFirst().contract());
            optionQuoteShortCall.details.contract(impl.fetchContractDetailsSynchronously(optionQuoteShortCall.details.contract()).getFirst().contract());

            orderStatus.setSearchOk();

            orderStatus.setOrderWarning();
            logger.info("Build and Place buy Order");
            int howManyRealyGot = 0;
            double realEntryPrice = 0;
            int try_number = 0;
            // Each attempt refreshes all four quotes before placing a new entry order. The loop
            // stops at the first attempt with a fill above zero, or after 10 attempts.
            do { //entry order
                optionQuoteLongPut = orderHelper.getOptionDetails(optionQuoteLongPut.details, impl);
                optionQuoteShortPut = orderHelper.getOptionDetails(optionQuoteShortPut.details, impl);
                optionQuoteLongCall = orderHelper.getOptionDetails(optionQuoteLongCall.details, impl);
                optionQuoteShortCall = orderHelper.getOptionDetails(optionQuoteShortCall.details, impl);

                logger.info("Short Put (front exp.):");
                logger.info(optionQuoteShortPut.getShortDescription());
                logger.info("Long Put (back exp.):");
                logger.info(optionQuoteLongPut.getShortDescription());
                logger.info("Short Call (front exp.):");
                logger.info(optionQuoteShortCall.getShortDescription());
                logger.info("Long Call (back exp.):");
                logger.info(optionQuoteLongCall.getShortDescription());

                // The recalculation notice appears only from the second attempt on.
                if (try_number > 0) {
                    positionFrame.printLogAndUI("Preis neuberechnen.");
                }

                int returnedOrderID = orderHelper.EntryDCwithLimitOrderGenericAndExit(optionQuoteShortPut, optionQuoteLongPut, optionQuoteShortCall, optionQuoteLongCall, "SPX", totalNumberOfContractsInOneOrder, logger, impl, myAccountNumber, buyPriceOffset, 0, strategy, readyToTransmit, "5cent", 50.0, 14, 45, 0, 0);

                orderStatus.setOrderOk();

                orderStatus.setFillWarning();
                logger.info("Wait for Fill.");
                OpenOrderDetails openOrderSummary = orderHelper.waitForOrderToBeFilledOrCancel(returnedOrderID, 1, impl, logger, lang_strings);
                logger.info("entry order: ");
                logger.info(openOrderSummary.toString());

                logger.info("Order: " + openOrderSummary.getStatus() + ", " + openOrderSummary.getFilled() + ", " + df.format(openOrderSummary.getAvgFillPrice()) + "$");

                // The filled amount is truncated to an int. Any value at or below zero counts as
                // not filled.
                howManyRealyGot = (int) openOrderSummary.getFilled().longValue();
                realEntryPrice = openOrderSummary.getAvgFillPrice();

                try_number++;
            } while ((howManyRealyGot <= 0) && (try_number < 10));

            if (howManyRealyGot > 0) {
                orderStatus.setFillOk();
                orderStatus.setExitOk();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }

                // Average cost is divided by the contract multiplier and rounded half up to cents.
                // For example, 1234.5 with multiplier "100" gives 12.345, which becomes 12.35.
                // Each leg queries positions again. A multiplier string that is not numeric throws
                // here.
                double realLongPutPrice = Math.round(orderHelper.getAvgPriceOfPosition(optionQuoteLongPut.details.contract().conid(), logger, impl.getPositionsSync(logger)) /
                        Double.valueOf(optionQuoteLongPut.details.contract().multiplier()) * 100.0d) / 100.0d;
                double realShortPutPrice = Math.round(orderHelper.getAvgPriceOfPosition(optionQuoteShortPut.details.contract().conid(), logger, impl.getPositionsSync(logger)) /
                        Double.valueOf(optionQuoteShortPut.details.contract().multiplier()) * 100.0d) / 100.0d;
                double realLongCallPrice = Math.round(orderHelper.getAvgPriceOfPosition((optionQuoteLongCall.details.contract().conid()), logger, impl.getPositionsSync(logger)) /
                        Double.valueOf(optionQuoteLongCall.details.contract().multiplier()) * 100.0d) / 100.0d;
                double realShortCallPrice = Math.round(orderHelper.getAvgPriceOfPosition((optionQuoteShortCall.details.contract().conid()), logger, impl.getPositionsSync(logger)) /
                        Double.valueOf(optionQuoteShortCall.details.contract().multiplier()) * 100.0d) / 100.0d;

                String strat = helpers.buildDCOptionStratURL(realLongPutPrice, optionQuoteLongPut, realShortPutPrice, optionQuoteShortPut, realLongCallPrice, optionQuoteLongCall, realShortCallPrice, optionQuoteShortCall);

                positionFrame.printLogAndUI(lang_strings.lookup("trade_succ_opend"));
                positionFrame.printLogAndUI(lang_strings.lookup("quantity") + ": "+ howManyRealyGot);
                positionFrame.printLogAndUI("OptionStrat: "+ strat);

                // A notification is sent only when the key is present and true, since the default
                // is false.
                if (configuration.getBoolean("send_telegram_notification", false)) {
                    TelegramNotifier tData = new TelegramNotifier();
                    StringBuilder sb = new StringBuilder();
                    sb.append(lang_strings.lookup("entry")+" "+configuration.getString("nickname_human")+" Trade");
                    sb.append(System.lineSeparator());
                    sb.append(lang_strings.lookup("price")+": "+ df.format(realEntryPrice));
                    sb.append(System.lineSeparator());
                    sb.append(lang_strings.lookup("quantity")+": "+ howManyRealyGot);
                    sb.append(System.lineSeparator());
                    sb.append(strat);
                    String messageToTelegram = sb.toString();
                    TelegramNotifier.sendMessage(configuration.getString("telegram_chat_id"), messageToTelegram, logger);
                }


            } else {
                // Reached after 10 attempts without a fill. No exception is thrown, so the caller
                // sees a normal return.
                orderStatus.setFillNeutral();
                orderStatus.setOrderError();
                orderStatus.setOrderText(lang_strings.lookup("entry_not_filled"));
                positionFrame.printLogAndUI(lang_strings.lookup("entry_not_filled"));
            }

            break;  // found solution
        } while (true);
    }

    /**
     * Dispatches on an exact, case-sensitive name match. Any other name does nothing, and at most
     * one branch runs per call.
     */
    public void executeDTTrade(Logger logger, EWrapperImpl impl, Preferences prefs, ConfigPanel configPanel, BaseTradeConfig tradeConfig) {

        if (tradeConfig.getName().equals("Bull1")) {
            executeBull1Trade(logger, impl, prefs, configPanel, tradeConfig);
        }
        if (tradeConfig.getName().equals("Bull2")) {
            executeBull2Trade(logger, impl, prefs, configPanel, tradeConfig);
        }
        if (tradeConfig.getName().equals("Bull3")) {
            executeBull3Trade(logger, impl, prefs, configPanel, tradeConfig);
        }
        if (tradeConfig.getName().equals("Bull4")) {
            executeBull4Trade(logger, impl, prefs, configPanel, tradeConfig);
        }
        if (tradeConfig.getName().equals("Algo1")) {
            executeAlgo1Trade(logger, impl, prefs, configPanel, tradeConfig);
        }
    }


/**
 * Entry routines for 0DTE SPX put credit spreads. Each one reconnects, checks the indicators,
 * picks strikes by delta, then places a limit spread order and reprices until it fills.
 */

  /**
   * Must be set before either trade method runs, because every translated user message and several
   * exception texts are looked up through it.
   */

  /**
   * Checks the indicators for SPX and, if they are positive, opens a 0DTE put credit spread.
   * The short put is chosen by its delta (between -0.45 and -0.25, closest to -0.35), the long put 5 points below it.
   * If no option matches the delta range, no contract may be found.
   */
  public void executeBull1Trade(Logger logger, EWrapperImpl ibConnection, Preferences preferences,
          ConfigPanel ConfigPanel,
          BaseTradeConfig tradeConfig) {

    ContractHelper ContractHelper = new ContractHelper();
    String tradingClass = "SPXW";
    String exchange = "CBOE";

    Contract stockContract = ContractHelper.get_SPX_index();
    OrderStatusPanel statusPanel = ConfigPanel.getSnapshot();
    statusPanel.resetAll();
    statusPanel.setEntryOk();
    statusPanel.clearAllTexts();

    String accountId = preferences.get("account_id", "");
    boolean debug = preferences.getBoolean("debug", false);
    String nickname = tradeConfig.getName();
    // Overwrites the shared nickname preference, so it holds the name of the latest run.
    preferences.put("nickname", nickname);
    ConfigPanel.printLogAndUI(nickname + " in Ausf\u00fchrung.");

    DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
    DecimalFormat df_2digits = new DecimalFormat("#0.00", otherSymbols);
    String dteString;
    Helpers Helpers = new Helpers();
    OrderHelper OrderHelper = new OrderHelper();

    // The reconnect may return another connection object, so the local is reassigned and every
    // later call uses it. The check below still throws if it is not connected.
    if (!ibConnection.isConnected()) {
      ibConnection = reconnectTWSifNotConnected(logger, ibConnection, preferences);
    }

    //Step: 1 check connection
    if (ibConnection.isConnected()) {
      //can get data
      setMarketDataPrintTimeAndCheckMultipleAccounts(logger, ibConnection, preferences);
    } else {
      //no connection
      throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
    }

    statusPanel.setConnectionOk();
    statusPanel.setPriceWarning();
    
    //Step: 2 validate contract
    logger.info("Validate: " + stockContract.symbol());
    ContractDetails stockContractDetails = Helpers.validateContractWithRetry(ibConnection, logger, stockContract);
    logger.info("Validated: " + stockContractDetails.longName());

    //Step 2.6 do technical analysis for indicator
    double underlyingPrice = 0;
    int indicator = 1;
    boolean indicator_ok = false;
    logger.info("check indicator");
    // Only an exception repeats this loop. indicator starts at 1 and each failure waits 20 s and
    // counts up, so the second failure rethrows: at most two attempts and 40 s of waiting.
    while (!indicator_ok) {
      try {
        underlyingPrice = getAndPrintUnderlyingPrice(logger, ibConnection, stockContract, stockContractDetails);
        statusPanel.setPriceText(stockContract.symbol() + ": " + df_2digits.format(underlyingPrice));
        statusPanel.setPriceOk();
        TechnIndicators TechnIndicators = new TechnIndicators();
        boolean above_sma5 = TechnIndicators.above_SMA(logger, ibConnection, stockContractDetails, 5);
        boolean move_from_sma5_in_percent = TechnIndicators.intraday_min_move_up_percent(logger, ibConnection, stockContractDetails, 0.30);
        boolean volatility_index_below_40 = TechnIndicators.vix_below_value(logger, ibConnection, 40);
        boolean ema5_above_ema9 = TechnIndicators.ema5_above_ema9(logger, ibConnection, stockContractDetails);
        // && binds tighter than ||, so force_signal alone opens the trade even when every
        // indicator is false. A negative result returns at once and is never retried.
        if (above_sma5 && move_from_sma5_in_percent && volatility_index_below_40 && ema5_above_ema9 || preferences.getBoolean("force_signal", false)) {
          indicator_ok = true;
          statusPanel.setIndicatorOk();
          logger.info("overall indicator positive");
        } else {
          logger.info("overall indicator negative");
          ConfigPanel.printLogAndUI("Der Indikator ist negativ, kein Einstieg.");
          return;
        }
      } catch (Exception ex) {
        ConfigPanel.printLogAndUI("Fehler w\u00e4hrend der Indikator Berechnung " + indicator);
        try {
          TimeUnit.SECONDS.sleep(20); //try again later
        } catch (InterruptedException e) {
          // An interrupt during the wait ends the run with a RuntimeException instead of another
          // attempt.
          throw new RuntimeException("Error with market Data, please restart the TWS.");
        }
        indicator++;
        if (indicator == 3) {
          // Rethrowing the caught Exception needs no throws clause because the try body can only
          // throw unchecked exceptions.
          throw ex;
        }
      }
    }
    statusPanel.setSearchWarning();
    // now the flow to search for the contract
    //Step: 3.a get the option chain for the index
    ArrayList<OptionChainDetails> optionsChainDetailsArray = ibConnection.reqOptChainGeneric(stockContractDetails);
    //clean to the needed data
    Predicate<OptionChainDetails> tradinClassFilter = h -> Objects.equals(h.tradingClass, tradingClass);
    Predicate<OptionChainDetails> exchangeFilter = h -> Objects.equals(h.exchange, exchange);
    // getFirst throws NoSuchElementException when the chain has no SPXW entry on CBOE. This
    // happens outside any retry and ends the run.
    OptionChainDetails optionsChainDetails = optionsChainDetailsArray
            .stream()
            .filter(tradinClassFilter)
            .filter(exchangeFilter).toList().getFirst();
    //-- get expired day and calculate Date
    dteString = Helpers.getDTEString(0);

    //adding debug information
    logger.fine("filter for expiry date: " + dteString);
    // Only a chain that lists the expiry from getDTEString(0) goes on; otherwise the search is
    // flagged and the run throws.
    if (optionsChainDetails.expirations.contains(dteString)) {
      logger.info(lang_strings.lookup("con_found"));
      List<Double> selectedStrikes = new ArrayList<>();
      Set<Double> strikes = optionsChainDetails.strikes;
      double finalUnderlyingPrice = underlyingPrice;
      // Candidate strikes lie strictly between price-50 and price+5 and are sorted ascending. At a
      // price of 5000 on a 5-point grid that is 4955 to 5000.
      Predicate<Double> strikeAbovePrice = strike -> strike < finalUnderlyingPrice+5;
      Predicate<Double> strikeBelow5Spread = strike -> strike > (finalUnderlyingPrice -50);
      //one loop instead 2 similar loops combining the predicates
      List<Double> puts = strikes.stream().filter(strikeAbovePrice.and(strikeBelow5Spread)).sorted().collect(Collectors.toList());
      logger
              .fine("put strikes: " + puts.toString());

      //remove strikes that are already in open positions or orders
      logger.info("removing open positions and orders from the strikes.");
            
      // Strikes already held or ordered for this expiry, symbol and account are dropped before
      // quoting. This can also remove the strike a long leg would need.
      puts = Helpers.removeOpenPositionAndOrderStrikeWithAccountCheck(logger, ibConnection, puts, dteString, stockContract.symbol(), "P", accountId);
      logger.info("removing open positions and orders from the strikes done");
      logger
              .fine("puts after filter" + puts.toString());
      statusPanel.setSearchText(lang_strings.lookup("open_trades_removed"));

      OptionQuote putShort;
      OptionQuote putLong;
      List<OptionQuote> optionQuotesList;
      int deltaretrycount = 0;
      // Up to five rounds, 5 s apart. Each round re-requests quotes for the same strike list, so
      // moving deltas can bring a leg into range; the fifth miss rethrows.
      while (true) {
        try {
          logger.info("");
          logger.info("Run Nr.: " + (deltaretrycount + 1));
          optionQuotesList = Helpers.validateStrikesAndGetBidAskAndDelta(puts, "P", dteString, "SPX", logger, ibConnection, debug);
          //find the short put for the chosen contracts
          //rough calculation of a delta 0.35 +-0.1
          double target_short_delta = 0.35;
          // Among quotes with a delta in [-0.45, -0.25], the one nearest -0.35 wins. Deltas -0.30
          // and -0.38 are 0.05 and 0.03 away, so -0.38 is taken; on a tie the earlier quote in the
          // list wins.
          putShort = optionQuotesList
                  .stream()
                  .filter(optionQuote -> optionQuote.getDelta() >= -0.45)
                  .filter(optionQuote -> optionQuote.getDelta() <= -0.25)
                  .min(Comparator.comparingDouble(o -> Math.abs(o.getDelta() - (0 - target_short_delta))))
                  .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put"));

          logger.info("Short: " + putShort.getShortDescription());
          // The long leg must sit exactly 5 points below the short strike. Strikes such as 4980
          // and 4975 are exact in a double, so == matches whenever that strike is still in the
          // quote list.
          double svalue = putShort.details.contract().strike() - 5;
          //find the long put for the chosen contracts
          putLong = optionQuotesList
                  .stream()
                  .filter(optionQuote -> optionQuote.details.contract().strike() == svalue)
                  .findFirst()
                  .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Put"));
          logger.info("Long: " + putLong.getShortDescription());
        } catch (NoSuchElementException e) {
          //the retry part is here for looking for another contract and put it in the loop
          //up to 5 tries to find a contract
          deltaretrycount++;
          if (deltaretrycount == 5) {
            throw e;
          }
          logger.info(lang_strings.lookup("no_con_found_retry"));
          logger.info(e.getMessage());
          try {
            TimeUnit.SECONDS.sleep(5);
            continue;
          } catch (InterruptedException ie) {
            throw new RuntimeException(ie);
          }
        }
        // Reached only when both legs were found, since a miss goes back through continue.
        break;
      }

      logger.info("Contracts Selected.");
      //---------------------------------------
      //now we have the data and something for order entry we need to request the Contract Data
      //do the full contacts Details request
      ArrayList<ContractDetails> detailsOfContractArray = ibConnection.fetchContractDetailsSynchronously(putShort.details.contract());
      putShort.details.contract(detailsOfContractArray.getFirst().contract());
      detailsOfContractArray = ibConnection.fetchContractDetailsSynchronously(putLong.details.contract());
      putLong.details.contract(detailsOfContractArray.getFirst().contract());

      logger.info("Details received.");
      statusPanel.setSearchOk();
      statusPanel.setOrderWarning();

      //---------------------------------------
      logger.info("Build and Place buy Order");
      int quantity = 0;
      OpenOrderDetails entryOrder = null;
      int retryloop = 0;
      // retryloop is post-incremented, so the body runs at most five times and retryloop is
      // already 1 on the first pass. The loop ends as soon as any part of an order fills.
      while (quantity <= 0 && retryloop++ < 5) {
        //Build CS Order and place order
        // need to recalculate midprices, otherwise we are using the midprice from the first loop
        putLong = OrderHelper.getOptionDetails(putLong.details, ibConnection);
        putShort = OrderHelper.getOptionDetails(putShort.details, ibConnection);
        logger.info("Short Put:");
        logger.info(putShort.getShortDescription());
        logger.info("Long Put:");
        logger.info(putLong.getShortDescription());
        // True from the second pass on, that is, only after an order that did not fill.
        if (retryloop > 1) {
          ConfigPanel.printLogAndUI("Preis neuberechnen.");
        }

        logger.info("SP credit: " + df_2digits.format(putShort.getMidPrice()) + " LP midprice: " + df_2digits.format(putLong.getMidPrice()));

        // The mid difference times the 100 multiplier is the credit in dollars per contract. It is
        // recomputed on every pass from the quotes refreshed above.
        double credit = (putShort.getMidPrice() - putLong.getMidPrice()) * 100;
        logger.info("credit: " + df_2digits.format(credit));
        // Risk of one spread is the 5-point width times the 100 multiplier (500 dollars) less the
        // credit. A short mid of 2.10 and a long mid of 1.40 give a credit of 70 and 430 dollars
        // at risk per contract.
        double availableDollar = 500 - credit;
        int numberOfContracts = Helpers.calculateContractNumber(preferences, logger, ConfigPanel, ibConnection, availableDollar, preferences.get("alloc_variant_bull1", ""), preferences.getInt("contracts_number_fixed_bull1", 0), preferences.getDouble("bull1_allocation_percent", 5));

        if (numberOfContracts > 0) {
          //place order
          int spread_order_id = OrderHelper.EntryCSwithLimitOrderGeneric(putShort, putLong, "SPX", numberOfContracts, logger, ibConnection, accountId, 0.1, 0, nickname,true,"5cent");
          statusPanel.setOrderOk();
          statusPanel.setFillWarning();
          logger.info("Wait for Fill.");
          entryOrder = OrderHelper.waitForOrderToBeFilledOrCancel(spread_order_id, 1, ibConnection, logger, lang_strings);

          logger.info("entry order: ");
          logger.info(entryOrder.toString());
          // A partial fill counts as an entry; only a zero fill leads to a new, repriced order.
          quantity = (int) entryOrder.getFilled().longValue();
          logger.info("Order: " + entryOrder.getStatus() + ", " + entryOrder.getFilled() + ", " + df_2digits.format(entryOrder.getAvgFillPrice()) + "$");
        } else {
          // Zero contracts ends the run without an exception, and the status panel stays on its
          // order warning.
          ConfigPanel.printLogAndUI("Kontraktzahl null, kein Trade.");
          return;
        }
      }

      // Five unfilled orders end here with error flags and a message but no exception, so the
      // caller sees a normal return.
      if (quantity > 0) {
        statusPanel.setFillOk();
        statusPanel.setExitOk();
        ConfigPanel.printLogAndUI(lang_strings.lookup("trade_succ_opend"));

        if (preferences.getBoolean("send_telegram_notification", false)) {
          //this should be the telegram message
          TelegramNotifier TelegramNotifier = new TelegramNotifier();
          StringBuilder stringBuilder = new StringBuilder();
          stringBuilder.append(lang_strings.lookup("entry") + " " + tradeConfig.getName());
          stringBuilder.append(System.lineSeparator());
          stringBuilder.append("Status: " + entryOrder.getStatus() + ", Quantity: " + quantity);
          stringBuilder.append(System.lineSeparator());
          TelegramNotifier.sendMessage(preferences.get("telegram_chat_id", ""), stringBuilder.toString(), logger);

        }
        if (preferences.getBoolean("send_daily_trade_result", false)) {

          //send the daily trade result
          Helpers.send_daily_trade_result_BPS_SPX(logger, ibConnection, preferences, 5, Math.abs(entryOrder.getAvgFillPrice()), putShort.details.contract().strike(), ConfigPanel, nickname, quantity);
        }
        return;
      } else {
        ConfigPanel.getSnapshot().setFillError();
        ConfigPanel.getSnapshot().setExitError();
        ConfigPanel.printLogAndUI(lang_strings.lookup("entry_not_filled"));
      }
    } else {
      statusPanel.setSearchError();
      statusPanel.setSearchText(lang_strings.lookup("no_con_found") + " " + dteString);
      throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + dteString);
    }
  }

  /**
   * Checks the indicators for SPX and, if they are positive, opens a 0DTE put credit spread.
   * The short put is chosen by its delta (between -0.5 and -0.3, closest to -0.4), the long put 5 points below it.
   * If no option matches the delta range, no contract may be found.
   */
  public void executeAlgo1Trade(Logger logger, EWrapperImpl ibConnection, Preferences preferences,
          TertiarySnapshotHolder snapshotHolder,
          BaseTradeConfig tradeConfig) {

    ContractHelper ContractHelper = new ContractHelper();
    String tradingClass = "SPXW";
    String exchange = "CBOE";

    Contract stockContract = ContractHelper.get_SPX_index();
    // Status flags for this run go to the panel taken from the snapshot holder.
    OrderStatusPanel statusPanel = snapshotHolder.getSnapshot();
    statusPanel.resetAll();
    statusPanel.setEntryOk();
    statusPanel.clearAllTexts();

    String accountId = preferences.get("account_id", "");
    boolean debug = preferences.getBoolean("debug", false);
    String nickname = tradeConfig.getName();
    preferences.put("nickname", nickname);
    snapshotHolder.printLogAndUI(nickname + " in Ausf\u00fchrung.");

    DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
    DecimalFormat df_2digits = new DecimalFormat("#0.00", otherSymbols);
    String dteString;
    Helpers Helpers = new Helpers();
    OrderHelper OrderHelper = new OrderHelper();

    // The reconnect may return another connection object, so the local is reassigned before the
    // check below.
    if (!ibConnection.isConnected()) {
      ibConnection = reconnectTWSifNotConnected(logger, ibConnection, preferences);
    }

    //Step: 1 check connection
    if (ibConnection.isConnected()) {
      //can get data
      setMarketDataPrintTimeAndCheckMultipleAccounts(logger, ibConnection, preferences);
    } else {
      //no connection
      throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
    }

    statusPanel.setConnectionOk();
    statusPanel.setPriceWarning();

    //Step: 2 validate contract
    ContractDetails stockContractDetails = Helpers.validateContractWithRetry(ibConnection, logger, stockContract);

    //Step 2.6 do technical analysis for indicator
    double underlyingPrice = 0;
    int indicator = 1;
    boolean indicator_ok = false;
    logger.info("check indicator");
    // Only an exception repeats this loop, with at most two attempts 20 s apart before the
    // rethrow.
    while (!indicator_ok) {
      try {
        underlyingPrice = getAndPrintUnderlyingPrice(logger, ibConnection, stockContract, stockContractDetails);
        statusPanel.setPriceText(stockContract.symbol() + ": " + df_2digits.format(underlyingPrice));
        statusPanel.setPriceOk();
        TechnIndicators TechnIndicators = new TechnIndicators();
        boolean above_sma5 = TechnIndicators.above_SMA(logger, ibConnection, stockContractDetails, 5);
        boolean move_from_sma5_in_percent = TechnIndicators.intraday_min_move_up_percent(logger, ibConnection, stockContractDetails, 0.30);
        boolean volatility_index_below_40 = TechnIndicators.vix_below_value(logger, ibConnection, 40);
        boolean ema5_above_ema9 = TechnIndicators.ema5_above_ema9(logger, ibConnection, stockContractDetails);
        // && binds tighter than ||, so force_signal alone opens the trade. A negative result
        // returns at once without a retry.
        if (above_sma5 && move_from_sma5_in_percent && volatility_index_below_40 && ema5_above_ema9 || preferences.getBoolean("force_signal", false)) {
          indicator_ok = true;
          statusPanel.setIndicatorOk();
          logger.info("overall indicator positive");
        } else {
          logger.info("overall indicator negative");
          snapshotHolder.printLogAndUI("Der Indikator ist negativ, kein Einstieg.");
          return;
        }
      } catch (Exception ex) {
        snapshotHolder.printLogAndUI("Fehler w\u00e4hrend der Indikator Berechnung " + indicator);
        try {
          TimeUnit.SECONDS.sleep(20); //try again later
        } catch (InterruptedException e) {
          throw new RuntimeException("Error with market Data, please restart the TWS.");
        }
        indicator++;
        if (indicator == 3) {
          throw ex;
        }
      }
    }
    statusPanel.setSearchWarning();
    // now the flow to search for the contract
    //Step: 3.a get the option chain for the index, filtered by trading class and exchange
    OptionChainDetails optionsChainDetails = ibConnection.reqOptChainGenericFilteredByClassAndExchange(stockContractDetails, tradingClass, exchange);

    //-- get expired day and calculate Date
    dteString = Helpers.getDTEString(0);

    //adding debug information
    logger.fine("filter for expiry date: " + dteString);
    if (optionsChainDetails.expirations.contains(dteString)) {
      logger.info(lang_strings.lookup("con_found"));
      List<Double> selectedStrikes = new ArrayList<>();
      Set<Double> strikes = optionsChainDetails.strikes;
      double finalUnderlyingPrice = underlyingPrice;
      Predicate<Double> strikeAbovePrice = strike -> strike < finalUnderlyingPrice+5;
      Predicate<Double> strikeBelow5Spread = strike -> strike > (finalUnderlyingPrice -50);
      //one loop instead 2 similar loops combining the predicates
      List<Double> puts = strikes.stream().filter(strikeAbovePrice.and(strikeBelow5Spread)).sorted().collect(Collectors.toList());
      logger
              .fine("put strikes: " + puts.toString());

      //remove strikes that are already in open positions or orders
      logger.info("removing open positions and orders from the strikes.");
      // Strikes already held or ordered for this expiry, symbol and account are dropped, which can
      // also remove a needed long strike.
      puts = Helpers.removeOpenPositionAndOrderStrikeWithAccountCheck(logger, ibConnection, puts, dteString, stockContract.symbol(), "P", accountId);
      logger.info("removing open positions and orders from the strikes done");
      logger
              .fine("puts after filter" + puts.toString());
      statusPanel.setSearchText(lang_strings.lookup("open_trades_removed"));

      OptionQuote putShort;
      OptionQuote putLong;
      List<OptionQuote> optionQuotesList;
      int deltaretrycount = 0;
      // Up to five rounds, 5 s apart, each with fresh quotes for the same strike list; the fifth
      // miss rethrows.
      while (true) {
        try {
          logger.info("");
          logger.info("Run Nr.: " + (deltaretrycount + 1));
          // The symbol is taken from the validated index details rather than a literal.
          optionQuotesList = Helpers.validateStrikesAndGetBidAskAndDelta(puts, "P", dteString, stockContractDetails.contract().symbol(), logger, ibConnection, debug);
          //find the short put for the chosen contracts
          //rough calculation of a delta 0.40 +-0.10
          double target_short_delta = 0.40;
          // Delta window [-0.5, -0.3] with a target of -0.40. Deltas -0.33 and -0.45 are 0.07 and
          // 0.05 away, so -0.45 is taken.
          putShort = optionQuotesList
                  .stream()
                  .filter(optionQuote -> optionQuote.getDelta() >= -0.5)
                  .filter(optionQuote -> optionQuote.getDelta() <= -0.3)
                  .min(Comparator.comparingDouble(o -> Math.abs(o.getDelta() - (0 - target_short_delta))))
                  .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put"));

          logger.info("Short: " + putShort.getShortDescription());
          // The long leg must be exactly 5 points below the short strike in the same quote list,
          // or this round fails and retries.
          double svalue = putShort.details.contract().strike() - 5;
          //find the long put for the chosen contracts
          putLong = optionQuotesList
                  .stream()
                  .filter(optionQuote -> optionQuote.details.contract().strike() == svalue)
                  .findFirst()
                  .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Put"));
          logger.info("Long: " + putLong.getShortDescription());
        } catch (NoSuchElementException e) {
          //the retry part is here for looking for another contract and put it in the loop
          //up to 5 tries to find a contract
          deltaretrycount++;
          if (deltaretrycount == 5) {
            throw e;
          }
          logger.info(lang_strings.lookup("no_con_found_retry"));
          logger.info(e.getMessage());
          try {
            TimeUnit.SECONDS.sleep(5);
            continue;
          } catch (InterruptedException ie) {
            throw new RuntimeException(ie);
          }
        }
        break;
      }

      logger.info("Contracts Selected.");
      //---------------------------------------
      //now we have the data and something for order entry we need to request the Contract Data
      //do the full contacts Details request
      ArrayList<ContractDetails> detailsOfContractArray = ibConnection.fetchContractDetailsSynchronously(putShort.details.contract());
      // Each leg's contract is replaced by the first fully detailed match, and an empty result
      // throws.
      putShort.details.contract(detailsOfContractArray.getFirst().contract());
      detailsOfContractArray = ibConnection.fetchContractDetailsSynchronously(putLong.details.contract());
      putLong.details.contract(detailsOfContractArray.getFirst().contract());

      logger.info("Details received.");
      statusPanel.setSearchOk();
      statusPanel.setOrderWarning();

      //---------------------------------------
      logger.info("Build and Place buy Order");
      int quantity = 0;
      OpenOrderDetails entryOrder = null;
      int retryloop = 0;
      // At most five order attempts, each with repriced legs; any partial fill ends the loop.
      while (quantity <= 0 && retryloop++ < 5) {
        //Build CS Order and place order
        // need to recalculate midprices, otherwise we are using the midprice from the first loop
        putLong = OrderHelper.getOptionDetails(putLong.details, ibConnection);
        putShort = OrderHelper.getOptionDetails(putShort.details, ibConnection);
        logger.info("Short Put:");
        logger.info(putShort.getShortDescription());
        logger.info("Long Put:");
        logger.info(putLong.getShortDescription());
        if (retryloop > 1) {
          snapshotHolder.printLogAndUI("Preis neuberechnen.");
        }

        logger.info("SP credit: " + (putShort.getMidPrice()) + " LP midprice: " + (putLong.getMidPrice()));
        double credit = (putShort.getMidPrice() - putLong.getMidPrice()) * 100;
        logger.info("credit: " + df_2digits.format(credit));
        // A 5-point width times 100 is 500 dollars of risk less the credit. Mids of 2.50 and 1.70
        // give a credit of 80 and 420 dollars per contract.
        double availableDollar = 500 - credit;
        int numberOfContracts = Helpers.calculateContractNumber(preferences, logger, snapshotHolder, ibConnection, availableDollar, preferences.get("alloc_variant_algo1", ""), preferences.getInt("contracts_number_fixed_algo1", 0), preferences.getDouble("algo1_allocation_percent", 5));

        if (numberOfContracts > 0) {
          //place order
          int spread_order_id = OrderHelper.EntryCSwithLimitOrderGeneric(putShort, putLong, "SPX", numberOfContracts, logger, ibConnection, accountId, 0.1, 0, nickname,true,"5cent");
          statusPanel.setOrderOk();
          statusPanel.setFillWarning();
          logger.info("Wait for Fill.");
          entryOrder = OrderHelper.waitForOrderToBeFilledOrCancel(spread_order_id, 1, ibConnection, logger, lang_strings);

          logger.info("entry order: ");
          logger.info(entryOrder.toString());
          quantity = (int) entryOrder.getFilled().longValue();
          logger.info("Order: " + entryOrder.getStatus() + ", " + entryOrder.getFilled() + ", " + df_2digits.format(entryOrder.getAvgFillPrice()) + "$");
        } else {
          snapshotHolder.printLogAndUI("Kontraktzahl null, kein Trade.");
          // Zero contracts ends the run without an exception.
          return;
        }
      }

      // After five unfilled orders the method flags errors and returns normally.
      if (quantity > 0) {
        statusPanel.setFillOk();
        statusPanel.setExitOk();
        snapshotHolder.printLogAndUI(lang_strings.lookup("trade_succ_opend"));

        if (preferences.getBoolean("send_telegram_notification", false)) {
          //this should be the telegram message
          TelegramNotifier TelegramNotifier = new TelegramNotifier();
          StringBuilder stringBuilder = new StringBuilder();
          stringBuilder.append(lang_strings.lookup("entry") + " " + tradeConfig.getName());
          stringBuilder.append(System.lineSeparator());
          stringBuilder.append("Status: " + entryOrder.getStatus() + ", Quantity: " + quantity);
          stringBuilder.append(System.lineSeparator());
          TelegramNotifier.sendMessage(preferences.get("telegram_chat_id", ""), stringBuilder.toString(), logger);

        }
        if (preferences.getBoolean("send_daily_trade_result", false)) {

          //send the daily trade result
          Helpers.send_daily_trade_result_BPS_SPX(logger, ibConnection, preferences, 5, Math.abs(entryOrder.getAvgFillPrice()), putShort.details.contract().strike(), snapshotHolder, nickname, quantity);
        }
        return;
      } else {
        snapshotHolder.getSnapshot().setFillError();
        snapshotHolder.getSnapshot().setExitError();
        snapshotHolder.printLogAndUI(lang_strings.lookup("entry_not_filled"));
      }
    } else {
      statusPanel.setSearchError();
      statusPanel.setSearchText(lang_strings.lookup("no_con_found") +" "+dteString);
      throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + dteString);
    }
  }


/**
 * Opens one SPXW put credit spread on SPX. The short put is picked by delta and the long put sits
 * 50 points below it. Every step reports progress to the status panel.
 */


    public void executeBull3Trade(Logger log, EWrapperImpl wrapper, Preferences prefs, ConfigPanel configPanel, BaseTradeConfig baseTradeConfig){

        ContractHelper contractHelper = new ContractHelper();
        // Defaults to expiry one day out. On Fridays this becomes 3, so Friday plus 3 days lands
        // on Monday.
        int dteCondition = 1;
        boolean all_ok;

        //needed for index trading
        String tclass = "SPXW";
        String exchange = "CBOE";
        Contract contract = contractHelper.get_SPX_index();

        //reset the status panel
        OrderStatusPanel statuspanel = configPanel.getSnapshot();
        statuspanel.resetAll();
        statuspanel.setEntryOk();
        statuspanel.clearAllTexts();

        //get the flags
        String user_account = prefs.get("account_id", "");
        boolean debug_on = prefs.getBoolean("debug", false);

        String trade_nickname = baseTradeConfig.getName();
        prefs.put("nickname", trade_nickname);
        configPanel.printLogAndUI(trade_nickname+" in Ausführung.");
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat formatter = new DecimalFormat("#0.00", symbols);

        Helpers util = new Helpers();
        OrderHelper orderhelper = new OrderHelper();

        //set the OptionQuotes to null
        OptionQuote covered_short_put = null;
        OptionQuote covered_long_put = null;

        if (!wrapper.isConnected()){
            // The reconnect may return a different wrapper, so the local is reassigned and every
            // later call uses the new one.
            wrapper = reconnectTWSifNotConnected(log, wrapper, prefs);
        }
        if (!wrapper.isConnected()) {
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        } else {
            setMarketDataPrintTimeAndCheckMultipleAccounts(log, wrapper, prefs);
            statuspanel.setConnectionOk();
        }


        //check the condition for trading e.g. VIX < x
        statuspanel.setPriceWarning();
        ContractDetails contractDetails = util.validateContractWithRetry(wrapper, log, contract);
        log.info("check indicator");
        double input_underlying_price = 0.0;
        // Starts at 1 so the UI message numbers the failed runs from 1. A second failure rethrows
        // the original exception.
        int reconnect_attempts = 1;
        while (true) {
            try {
                //get the underlying security price
                input_underlying_price = getAndPrintUnderlyingPrice(log, wrapper, contract, contractDetails);
                statuspanel.setPriceText(contract.symbol() + ": " + formatter.format(input_underlying_price));
                statuspanel.setPriceOk();

                //now check the indicator whether trading is allowed or not
                TechnIndicators indicators = new TechnIndicators();
                boolean vix_lower = indicators.vix_below_value(log, wrapper, 30);
                boolean Vix_higher = indicators.vix_above_value(log, wrapper, 14);
                boolean above_SMA = indicators.above_SMA(log, wrapper, contractDetails, 100);
                boolean intraday_indicator = indicators.intraday_min_move_up_percent(log, wrapper, contractDetails, 0.20);
                boolean overnight_indicator = indicators.overnight_min_move_up_percent(log, wrapper, contractDetails, 0.0);

                // All five conditions must hold at once.
                all_ok = above_SMA && intraday_indicator && vix_lower && Vix_higher && overnight_indicator;

                // force_signal overrides a negative indicator result but not an exception thrown
                // while computing it.
                if (all_ok || prefs.getBoolean("force_signal", false)) {
                    statuspanel.setIndicatorOk();
                    log.info("all indicators positive");
                    break;
                } else {
                    configPanel.printLogAndUI("Der Indikator ist negativ, kein Einstieg.");
                    // A negative signal ends the run quietly, without an exception or an error
                    // state on the panel.
                    return;
                }
            } catch (Exception e) {
                configPanel.printLogAndUI("Fehler während der Indikator Berechnung " + reconnect_attempts);
                try {
                    // Waits 20 seconds before recomputing. An interrupt aborts the whole run.
                    TimeUnit.SECONDS.sleep(20);
                } catch (InterruptedException ex) {
                    throw new RuntimeException("Error with market Data, please restart the TWS.");
                }
                if (++reconnect_attempts == 3) { // give up after the second failed attempt
                    throw e;
                }
            }
        }

        //check if contract is available
        DateTimeUtils r = new DateTimeUtils();
        // The weekday is taken in Eastern time, not the local clock.
        if (r.nowEastern().getDayOfWeek().equals(DayOfWeek.FRIDAY)){
            dteCondition = 3;
        }


        statuspanel.setSearchWarning();
        List<OptionChainDetails> optionChains = wrapper.reqOptChainGeneric(contractDetails);
        Predicate<OptionChainDetails> byTClass = chain -> Objects.equals(chain.tradingClass, tclass);
        Predicate<OptionChainDetails> by_Exchange = chain -> Objects.equals(chain.exchange, exchange);
        // getFirst throws NoSuchElementException if no chain matches both the SPXW class and CBOE.
        OptionChainDetails option = optionChains.stream().filter(byTClass).filter(by_Exchange).toList().getFirst();
        String expiry = util.getDTEString(dteCondition);
        log.fine("filter for expiry date: "+ expiry);
        if (option.expirations.contains(expiry)) {
            log.info(lang_strings.lookup("con_found"));
        } else {
            statuspanel.setSearchError();
            statuspanel.setSearchText(lang_strings.lookup("no_con_found")+" "+expiry);
            throw new RuntimeException(lang_strings.lookup("no_con_found")+" "+expiry);
        }

        //now trying to find the spread via DTE and deltas
        List<OptionQuote> strikes_and_quotes = new ArrayList<>();
        Set<Double> strikes = option.strikes;
        // The lambdas below need an effectively final copy, because input_underlying_price is
        // reassigned inside the loop.
        double finalInput_underlying_price1 = input_underlying_price;
        // Both bounds are strict. With price 5000 only strikes in the open range 4600 to 5000
        // remain, sorted ascending.
        Predicate<Double> byHigherStrike = strike -> strike < finalInput_underlying_price1 + 0;
        Predicate<Double> byLowerStrike = strike -> strike > finalInput_underlying_price1-400;
        List<Double> putStrikes = strikes.stream().filter(byHigherStrike.and(byLowerStrike)).sorted().collect(Collectors.toList());
        log.fine("put strikes: "+ putStrikes.toString());

        //filter out strikes if positions or orders already on them
        log.info("removing open positions and orders from the strikes.");
        String direction="P";
        List<Double> strikes_up = util.removeOpenPositionAndOrderStrikeWithAccountCheck(log, wrapper, putStrikes, expiry, contract.symbol(), direction, user_account);
        log.info("removing open positions and orders from the strikes done");
        log.fine("puts after filter"+strikes_up.toString());
        statuspanel.setSearchText(lang_strings.lookup("open_trades_removed"));

        //set for the spread the ContractDetails and the OpenOrderDetails default to null
        ContractDetails covered_short_put_details = null;
        ContractDetails covered_long_put_details = null;
        OpenOrderDetails parentOrder = null;

        //default quantity to zero
        int quantity=0;

        int search_attempts = 0;
        int max_search_attempts = 5;
        List<OptionQuote> quotes = null;

        //search for the short and long strikes
        while (true) {

            //in the @PUT credit spread we have to buy the lower strike
            try {
                log.info("");
                log.info("Run Nr.: " + (search_attempts + 1));
                quotes = util.validateStrikesAndGetBidAskAndDelta(strikes_up, "P", expiry, "SPX", log, wrapper, debug_on);
                // Keeps puts with delta between -0.35 and -0.25 and picks the one closest to
                // -0.30.
                covered_short_put = quotes.stream()
                        .filter(option_tmp -> option_tmp.getDelta() >= -0.35)
                        .filter(option_tmp -> option_tmp.getDelta() <= -0.25)
                        .min(Comparator.comparingDouble(option_tmp -> Math.abs(option_tmp.getDelta() - (-0.30))))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria")+" Short Put"));
                log.info("Short: " + covered_short_put.getShortDescription());
                // The long strike must match exactly and must still be in the filtered list. It
                // must not be removed for an open position and must lie inside the 400-point
                // window, otherwise this run fails.
                double longStrike = covered_short_put.details.contract().strike()-50.0;
                //now get the strike for the long put 50 points below the short leg
                covered_long_put = quotes.stream().filter(option_tmp -> option_tmp.details.contract().strike() == longStrike).findFirst().orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria")+" Long Put"));
                log.info("Long: " + covered_long_put.getShortDescription());
                log.info("Contracts Selected.");
                break;
            } catch (NoSuchElementException e) {
                // Both legs are searched again with fresh quotes. This happens up to 5 times, 5
                // seconds apart, and the fifth failure rethrows.
                if (++search_attempts == max_search_attempts) {
                    throw e;
                }
                log.info(lang_strings.lookup("no_con_found_retry"));
                log.info(e.getMessage());
                try {
                    TimeUnit.SECONDS.sleep(5);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }

        //get the ContractDetails synchronously
        covered_short_put_details = wrapper.fetchContractDetailsSynchronously(covered_short_put.details.contract()).getFirst();
        covered_short_put.details.contract(covered_short_put_details.contract());

        covered_long_put_details = wrapper.fetchContractDetailsSynchronously(covered_long_put.details.contract()).getFirst();
        covered_long_put.details.contract(covered_long_put_details.contract());

        log.info("Details received.");
        statuspanel.setSearchOk();
        statuspanel.setOrderWarning();


        //now open the position in options
        log.info("Build and Place buy Order");
        int order_counter = 0;
        int order_retry = 5;
        int open_order_detail = 0;
        // Each pass re-quotes both legs and places a new order. It stops at the first fill or
        // after 5 passes.
        while (open_order_detail <= 0) {
            order_counter++;
            if (order_counter > order_retry) break;

            // get the mid price again for the two option legs
            covered_long_put = orderhelper.getOptionDetails(covered_long_put.details, wrapper);
            covered_short_put = orderhelper.getOptionDetails(covered_short_put.details, wrapper);

            log.info("Short Put:");
            log.info(covered_short_put.getShortDescription());
            log.info("Long Put:");
            log.info(covered_long_put.getShortDescription());

            if (order_counter>1){
                configPanel.printLogAndUI("Preis neuberechnen.");
            }


            //credit is calculated from the mid prices of both legs
            log.info("SP credit: "+covered_short_put.getMidPrice()+" LP midprice: "+covered_long_put.getMidPrice());
            // Credit per spread in dollars, using the x100 option multiplier. Mids of 3.20 and
            // 1.10 give 210.
            double credit = (covered_short_put.getMidPrice()-covered_long_put.getMidPrice())*100;
            log.info("credit: "+formatter.format(credit));
            // Risk per spread is the 50-point width times 100, minus the credit, so a 210 credit
            // gives 4790. The contract count is sized from this.
            double maxSpread = 5000-credit;

            //allocation strategy variant
            String alloc_variant = prefs.get("alloc_variant_bull3", "");
            int contracts_number_fixed = prefs.getInt("contracts_number_fixed_bull3", 0);
            double bull3_allocation_percent = prefs.getDouble("bull3_allocation_percent", 5);
            quantity = util.calculateContractNumber(prefs, log, configPanel,  wrapper, maxSpread, alloc_variant, contracts_number_fixed, bull3_allocation_percent);
            // A zero or negative count ends the run without an order. The panel stays at the order
            // warning.
            if (quantity<=0) {
                configPanel.printLogAndUI("Kontraktzahl null, kein Trade.");
                return;
            }

            //get the order id for this combo
            int parentOrderId = orderhelper.EntryExitBull3(covered_short_put, covered_long_put, quantity, log, wrapper, user_account, trade_nickname,true);
            statuspanel.setOrderOk();
            statuspanel.setFillWarning();
            log.info("Wait for Fill.");


            //wait for the order to be filled
            int timer = 1;
            parentOrder = orderhelper.waitForOrderToBeFilledOrCancel(parentOrderId,timer,wrapper,log,lang_strings);

            log.info("entry order: ");
            log.info(parentOrder.toString());
            log.info("Order: "+ parentOrder.getStatus()+", "+parentOrder.getFilled()+", "+formatter.format(parentOrder.getAvgFillPrice())+"$");

            // Any partial fill counts as success and ends the retry loop.
            open_order_detail = (int) parentOrder.getFilled().longValue();
        }

        // Reached with zero only after all 5 order attempts went unfilled.
        if (open_order_detail > 0) {
            statuspanel.setFillOk();
            statuspanel.setExitOk();
            configPanel.printLogAndUI(lang_strings.lookup("trade_succ_opend"));

            if (prefs.getBoolean("send_telegram_notification",false)){
                TelegramNotifier notifier = new TelegramNotifier();
                StringBuilder text = new StringBuilder();
                text.append(lang_strings.lookup("entry")+" "+baseTradeConfig.getName());
                text.append(System.lineSeparator());
                text.append("Status: "+parentOrder.getStatus()+", Quantity: "+open_order_detail);
                text.append(System.lineSeparator());
                notifier.sendMessage(prefs.get("telegram_chat_id",""),text.toString(),log);
            }

        } else {
            configPanel.getSnapshot().setFillError();
            configPanel.getSnapshot().setExitError();
            configPanel.printLogAndUI(lang_strings.lookup("entry_not_filled"));
        }

    }

/**
 * Contains the logic of the individual trades.
 */









    public void executeBull2Trade(Logger logger, EWrapperImpl api, Preferences prefs, ConfigPanel configPanel, BaseTradeConfig tradeConfig) {
        ContractHelper contractHelper = new ContractHelper();
        String tradingClass = "SPXW";
        String exchange = "CBOE";
        Contract con = contractHelper.get_SPX_index();
        OrderStatusPanel status = configPanel.getSnapshot();
        status.resetAll();
        status.setEntryOk();
        status.clearAllTexts();

        // get some parameter from prefs
        String tws_sub_account = prefs.get("account_id", "");
        boolean debug = prefs.getBoolean("debug", false);
        String trade_name = tradeConfig.getName();
        // The "nickname" preference is overwritten with this trade's name on every run.
        prefs.put("nickname", trade_name);
        configPanel.printLogAndUI(trade_name + " in Ausführung.");
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", symbols);
        Helpers h = new Helpers();
        OrderHelper oh = new OrderHelper();

        // A reconnect is attempted once. If the connection is still down, the trade stops before
        // any market data is requested.
        if (!api.isConnected()) api = reconnectTWSifNotConnected(logger, api, prefs);
        if (api.isConnected()) {
            setMarketDataPrintTimeAndCheckMultipleAccounts(logger, api, prefs);
        } else {
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        // get underlying. print price
        status.setConnectionOk();
        status.setPriceWarning();
        ContractDetails con_details = h.validateContractWithRetry(api, logger, con);
        logger.info("check indicator");
        double underlyingPrice;
        // check the indicator
        int i = 1;
        // Two attempts in total, 20 seconds apart. The wait also runs before the second failure is
        // rethrown. A negative indicator returns normally and is not retried.
        while(true) {
            try {
                underlyingPrice = getAndPrintUnderlyingPrice(logger, api, con, con_details);
                status.setPriceText(con.symbol() + ": " + df.format(underlyingPrice));
                status.setPriceOk();
                // rate the SPX market: all indicators must be positive unless the signal is forced
                TechnIndicators technIndicators = new TechnIndicators();

                ContractDetails vix_con = h.validateContractWithRetry(api, logger, contractHelper.get_VIX_index());
                boolean above_SMA = technIndicators.above_SMA(logger, api, con_details, 5);
                boolean min_intraday_move = technIndicators.intraday_min_move_up_percent(logger, api, con_details, 0.2);
                boolean vixBelow_value = technIndicators.vix_below_value(logger, api, 35);
                boolean vixMove = technIndicators.overnight_max_move_up_percent(logger, api, vix_con, 9);
                // All four indicators must hold. The "force_signal" preference skips the whole
                // check and enters anyway.
                if ((!(above_SMA && min_intraday_move && vixBelow_value && vixMove)) && !prefs.getBoolean("force_signal", false)) {
                    logger.info("overall indicator negative");
                    configPanel.printLogAndUI("Der Indikator ist negativ, kein Einstieg.");
                    return;
                }
                status.setIndicatorOk();
                logger.info("overall indicator positive");
                break;
            } catch (Exception e) {
                configPanel.printLogAndUI("Fehler während der Indikator Berechnung " + i);
                try {
                    TimeUnit.SECONDS.sleep(20);
                } catch (InterruptedException ex) {
                    throw new RuntimeException("Error with market Data, please restart the TWS.");
                }
                if (++i == 3) {
                    throw e;
                }
            }
        }

        // get Symbols
        status.setSearchWarning();
        List<OptionChainDetails> cr = api.reqOptChainGeneric(con_details);
        cr = cr.stream().filter(d -> Objects.equals(d.tradingClass, tradingClass)).filter(d -> Objects.equals(d.exchange, exchange)).toList();
        // getFirst throws NoSuchElementException when no SPXW chain on CBOE is returned. This is
        // outside the retry loop below, so the trade aborts.
        OptionChainDetails spxParam = cr.getFirst();
        String dte_string = h.getDTEString(0); // 0 = 0 DTE
        logger.fine("filter for expiry date: " + dte_string);
        // Only today's expiry is used. If it is missing from the chain, the status is marked and
        // the trade aborts.
        if (spxParam.expirations.contains(dte_string)) {
            logger.info(lang_strings.lookup("con_found"));
        } else {
            status.setSearchError();
            status.setSearchText(lang_strings.lookup("no_con_found") + " " + dte_string);
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + dte_string);
        }

        List<Double> put_strikes = new ArrayList<Double>();
        List<Double> call_strikes = new ArrayList<Double>();

        // get all matching strikes for puts an calls, remove open positions and orders
        Set<Double> all_strikes = spxParam.strikes;
        // The lambdas below need an effectively final copy, because underlyingPrice is assigned
        // inside the retry loop.
        double price = underlyingPrice;
        // The put window runs from 70 below to 5 above the index, both bounds exclusive. At 5000
        // it keeps 4931 to 5004, and calls keep 4996 to 5069. The sorting is ascending.
        put_strikes = all_strikes.stream()
                .filter(strike -> strike < price + 5 && strike > price - 70)
                .sorted()
                .collect(Collectors.toList());
        call_strikes = all_strikes.stream()
                .filter(strike -> strike < price + 70 && strike > price - 5)
                .sorted()
                .collect(Collectors.toList());
        logger.fine("put strikes: " + put_strikes.toString());
        logger.info("removing open positions and orders from the strikes.");
        // Strikes that already hold a position or open order on this account and expiry are
        // dropped. A needed long leg can then be missing and trigger the selection retry.
        put_strikes = h.removeOpenPositionAndOrderStrikeWithAccountCheck(logger, api, put_strikes, dte_string, con.symbol(), "P", tws_sub_account);
        logger.info("removing open positions and orders from the strikes done");
        logger.fine("puts after filter" + put_strikes.toString());
        logger.fine("call strikes: " + call_strikes.toString());
        logger.info("removing open positions and orders from the strikes.");
        call_strikes = h.removeOpenPositionAndOrderStrikeWithAccountCheck(logger, api, call_strikes, dte_string, con.symbol(), "C", tws_sub_account);
        logger.info("removing open positions and orders from the strikes done");
        logger.fine("call after filter" + call_strikes.toString());

        status.setSearchText(lang_strings.lookup("open_trades_removed"));
        // Short Put
        int nr = 0;
        OptionQuote shortPut;
        OptionQuote longPut;
        OptionQuote shortCall;
        OptionQuote longCall;
        // Up to five selection attempts, 5 seconds apart, with quotes fetched fresh each time.
        // Only NoSuchElementException is retried; on the fifth it is rethrown.
        while (true) {
            try {
                // get the short Put
                logger.info("");
                logger.info("Run Nr.: " + (nr + 1));

                List<OptionQuote> options_puts = h.validateStrikesAndGetBidAskAndDelta(put_strikes, "P", dte_string, "SPX", logger, api, debug);
                List<OptionQuote> options_calls = h.validateStrikesAndGetBidAskAndDelta(call_strikes, "C", dte_string, "SPX", logger, api, debug);

                // Short: delta best matching 40
                List<OptionQuote> finalOptions_puts = options_puts;
                // The short put is the one whose delta lies between -0.5 and -0.3 inclusive and is
                // closest to -0.4.
                shortPut =
                        finalOptions_puts.stream()
                                .filter(o -> o.getDelta() >= -0.5).filter(o -> o.getDelta() <= -0.3)
                                .min(Comparator.comparingDouble(o -> Math.abs(o.getDelta() - (-0.4))))
                                .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put"));
                logger.info("Short Put: " + shortPut.getShortDescription());

                // Long: strike 10 points below the short
                double strikeMatch = shortPut.details.contract().strike() - 10;
                longPut =
                        finalOptions_puts.stream().filter(o -> o.details.contract().strike() == strikeMatch)
                                .findFirst()
                                .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Put"));
                logger.info("Long Put: " + longPut.getShortDescription());

                // get the short Call
                // Short: delta best matching 24
                List<OptionQuote> finalOptions_calls = options_calls;
                // The short call is the one whose delta lies between 0.14 and 0.34 inclusive and
                // is closest to 0.24.
                shortCall =
                        finalOptions_calls.stream()
                                .filter(o -> o.getDelta() >= 0.14).filter(o -> o.getDelta() <= 0.34)
                                .min(Comparator.comparingDouble(o -> Math.abs(o.getDelta() - 0.24)))
                                .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Call"));
                logger.info("Short Call: " + shortCall.getShortDescription());

                // Long: strike 10 points above the short
                double strikeMatch_call = shortCall.details.contract().strike() + 10;
                longCall =
                        finalOptions_calls.stream().filter(o -> o.details.contract().strike() == strikeMatch_call)
                                .findFirst()
                                .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Call"));
                logger.info("Long Call: " + longCall.getShortDescription());

                break;
            } catch (NoSuchElementException e) {
                nr++;
                if (nr == 5) throw e;
                logger.info(lang_strings.lookup("no_con_found_retry"));
                logger.info(e.getMessage());
                try {
                    TimeUnit.SECONDS.sleep(5);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }

        logger.info("Contracts Selected.");

        // get the contract details
        var temp = api.fetchContractDetailsSynchronously(shortPut.details.contract());
        shortPut.details.contract(temp.getFirst().contract());
        temp = api.fetchContractDetailsSynchronously(longPut.details.contract());
        longPut.details.contract(temp.getFirst().contract());
        temp = api.fetchContractDetailsSynchronously(shortCall.details.contract());
        shortCall.details.contract(temp.getFirst().contract());
        temp = api.fetchContractDetailsSynchronously(longCall.details.contract());
        longCall.details.contract(temp.getFirst().contract());
        logger.info("Details received.");
        status.setSearchOk();
        status.setOrderWarning();
        // build the buy Order IC
        logger.info("Build and Place buy Order");
        int filledSize = 0;
        int tries = 0;
        OpenOrderDetails entryOrderStatus = null;
        // At most five entry attempts, with prices refreshed and the order rebuilt on each. If
        // nothing fills, the loop ends with filledSize still 0.
        while (filledSize <= 0) {
            tries++;
            if (tries > 5) break; // endless loop protection

            // update prices
            longPut = oh.getOptionDetails(longPut.details, api);
            shortPut = oh.getOptionDetails(shortPut.details, api);
            shortCall = oh.getOptionDetails(shortCall.details, api);
            longCall = oh.getOptionDetails(longCall.details, api);
            logger.info("Short Put:");
            logger.info(shortPut.getShortDescription());
            logger.info("Long Put:");
            logger.info(longPut.getShortDescription());
            logger.info("Short Call:");
            logger.info(shortCall.getShortDescription());
            logger.info("Long Call:");
            logger.info(longCall.getShortDescription());

            if (tries > 1) {
                configPanel.printLogAndUI("Preis neuberechnen.");
            }

            // Net credit per contract in dollars, using the 100 multiplier. Example: short put
            // 3.00, long put 2.00, short call 1.20, long call 0.70 gives (1.00 + 0.50) * 100 =
            // 150.
            double credit = ((shortPut.getMidPrice() - longPut.getMidPrice()) + shortCall.getMidPrice() - longCall.getMidPrice()) * 100;
            logger.info("credit: " + df.format(credit));
            // margin is 1000 - credit
            int contractNumber = h.calculateContractNumber(prefs, logger, configPanel, api, (1000 - credit), prefs.get("alloc_variant_bull2", ""), prefs.getInt("contracts_number_fixed_bull2", 0), prefs.getDouble("bull2_allocation_percent", 5));
            // A zero count leaves without placing an order, and the status panel stays on its
            // warning state.
            if (contractNumber <= 0) {
                configPanel.printLogAndUI("Kontraktzahl null, kein Trade.");
                return;
            }
            // entry
            int orderId = oh.EntryICwithLimitOrderGeneric(shortPut, longPut, shortCall, longCall, "SPX", contractNumber, logger, api, tws_sub_account, 0.25, 0, trade_name, true, "5cent");
            status.setOrderOk();
            status.setFillWarning();
            logger.info("Wait for Fill.");
            entryOrderStatus = oh.waitForOrderToBeFilledOrCancel(orderId, 1, api, logger, this.lang_strings);
            logger.info("entry order: ");
            logger.info(entryOrderStatus.toString());
            logger.info("Order: " + entryOrderStatus.getStatus() + ", " + entryOrderStatus.getFilled() + ", " + df.format(entryOrderStatus.getAvgFillPrice()) + "$");
            // The filled quantity is narrowed to int. Zero keeps the loop going.
            filledSize = (int) entryOrderStatus.getFilled().longValue();
        }
        // This is reached only after five unfilled attempts, or when the last attempt also
        // reported nothing filled.
        if (filledSize <= 0) {
            configPanel.getSnapshot().setFillError();
            configPanel.getSnapshot().setExitError();
            configPanel.printLogAndUI(lang_strings.lookup("entry_not_filled"));
            return;
        }
        status.setFillOk();
        status.setExitOk();
        configPanel.printLogAndUI(lang_strings.lookup("trade_succ_opend"));
        if (prefs.getBoolean("send_telegram_notification", false)) {
            new TelegramNotifier();
            StringBuilder sb = new StringBuilder();
            sb.append(lang_strings.lookup("entry") + " " + tradeConfig.getName());
            sb.append(System.lineSeparator());
            sb.append("Status: " + entryOrderStatus.getStatus() + ", Quantity: " + filledSize);
            sb.append(System.lineSeparator());
            TelegramNotifier.sendMessage(prefs.get("telegram_chat_id", ""), sb.toString(), logger);
        }
        if (prefs.getBoolean("send_daily_trade_result", false)) {
            h.send_daily_trade_result_IC_SPX(logger, api, prefs, 10, Math.abs(entryOrderStatus.getAvgFillPrice()), shortPut.details.contract().strike(), shortCall.details.contract().strike(), configPanel, trade_name, filledSize);
        }

    }

    /**
     * Dispatch uses exact name matches. Any other name does nothing.
     */
    public void WTChooser(Logger logger, EWrapperImpl api, Preferences prefs, ExtendedSnapshotHolder snapshotPanel, BaseTradeConfig tradeConfig) {
        if (tradeConfig.getName().equals("Algo1")) executeAlgo1Trade(logger, api, prefs, snapshotPanel, tradeConfig);
        if (tradeConfig.getName().equals("DC57") || tradeConfig.getName().equals("DC12")) executeWTTrade(logger, api, prefs, snapshotPanel, tradeConfig);
    }


/**
 * Runs the SPX double-calendar entries named DC57 and DC12, from strike search through order
 * placement, fill wait and optional Telegram notice.
 */

    /**
     * Only the names DC57 and DC12 get deltas, expiries and an order block. Any other name keeps
     * the zero defaults set below. Returns early without an order when the price or the contract
     * count rules it out.
     */
    public void executeWTTrade(Logger LOG, EWrapperImpl wrapper, Preferences PREFS, ExtendedSnapshotHolder snapshotHolder, BaseTradeConfig config) {

        // instantiate objects
        ContractHelper contractHelper = new ContractHelper();
        Helpers helpers = new Helpers();
        OrderStatusPanel orderStatusUI = snapshotHolder.getSnapshot();

        // local variables
        double shortCallTargetDelta = 0.0;
        double shortPutTargetDelta = 0.0;

        int shortPutDaysToExpiration = 0;
        int longPutDaysToExpiration = 0;

        boolean enableTP50 = false;
        boolean enable_meik_mode = false;

        String wt_nickname = config.getName();

        // DC57 sells the front expiry 5 days out and buys the back expiry 7 days out, at short
        // deltas of 0.14 for calls and -0.3 for puts.
        if (wt_nickname.equals("DC57")) {
            shortCallTargetDelta = 0.14;
            shortPutTargetDelta = -0.3;

            // front and back expiry in days
            shortPutDaysToExpiration = 5;
            longPutDaysToExpiration = 7;

            // get setting for TP
            enableTP50 = PREFS.getBoolean("dc57_tp_50", false);

            // get setting for meik
            enable_meik_mode = PREFS.getBoolean("meik_mode", false);
        }

        // DC12 uses a 1-day front and a 2-day back expiry, at symmetric short deltas of ±0.15.
        if (wt_nickname.equals("DC12")) {
            shortCallTargetDelta = 0.15;
            shortPutTargetDelta = -0.15;

            // front and back expiry in days
            shortPutDaysToExpiration = 1;
            longPutDaysToExpiration = 2;
        }

        // update nickname
        PREFS.put("nickname_human", wt_nickname);
        // The notification message below reads nickname_human back from PREFS, so this write must
        // come first.
        PREFS.put("nickname", wt_nickname);


        // get trade variables
        snapshotHolder.printLogAndUI(wt_nickname + " in Ausführung.");
        double buyPriceOffset = PREFS.getDouble("buy_price_offset", 0.1);
        String accountIDforTWSConnection = PREFS.get("account_id", "");
        String tradeName = wt_nickname;
        Contract underlyingContract = contractHelper.get_SPX_index();
        String tradingClass = "SPXW";
        String exchange = "CBOE";
        boolean marketDataToCSV = PREFS.getBoolean("debug", false);

        // start trade
        orderStatusUI.resetAll();
        orderStatusUI.setEntryOk();

        // built local objects
        orderStatusUI.clearAllTexts();
        DecimalFormatSymbols localeUS = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("###,##0.00", localeUS);
        OrderHelper orderHelper = new OrderHelper();
        TradeBotModules botModules = new TradeBotModules();

        // check connection
        if (!wrapper.isConnected()) {
            // The reconnect may hand back a different wrapper, so the local is reassigned and
            // every later call uses the returned one.
            wrapper = botModules.reconnectTWSifNotConnected(LOG, wrapper, PREFS);
        }
        // Checked again because the reconnect attempt can fail. The run aborts before any market
        // data is requested.
        if (!wrapper.isConnected()) {
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        // set Market Data Type and get current time
        setMarketDataPrintTimeAndCheckMultipleAccounts(LOG, wrapper, PREFS);
        orderStatusUI.setConnectionOk();

        orderStatusUI.setPriceWarning();

        // validate contract and get details
        ContractDetails underlyingContractDetails = helpers.validateContractWithRetry(wrapper, LOG, underlyingContract);

        // get spx price
        double undPrice = getAndPrintUnderlyingPrice(LOG, wrapper, underlyingContract, underlyingContractDetails);
        double price = undPrice;

        orderStatusUI.setPriceText(underlyingContract.symbol() + ": " + df.format(price));
        orderStatusUI.setPriceOk();

        orderStatusUI.setIndicatorOk();
        orderStatusUI.setSearchWarning();

        // get chain of specific contract
        List<OptionChainDetails> chains = wrapper.reqOptChainGeneric(underlyingContractDetails);
        Predicate<OptionChainDetails> tradingClassIsEqual = (oc) -> Objects.equals(oc.tradingClass, tradingClass);
        Predicate<OptionChainDetails> exchangeIsEqual = (oc) -> Objects.equals(oc.exchange, exchange);
        // getFirst throws NoSuchElementException when no SPXW chain on CBOE exists. This happens
        // outside the retry loop, so it aborts the run at once.
        OptionChainDetails optionChain = chains.stream().filter(tradingClassIsEqual).filter(exchangeIsEqual).toList().getFirst();
        // patternTarget is the front (short) expiry and pattern below is the back (long) expiry.
        // Both must be listed in the chain or the run aborts.
        String patternTarget = helpers.getDTEString(shortPutDaysToExpiration);
        LOG.fine("filter for expiry date: " + patternTarget);
        String patternTarget2 = patternTarget;

        // ========================= Search Contract ====================================================

        // check for contracts
        if (optionChain.expirations.contains(patternTarget2))
            LOG.info(lang_strings.lookup("con_found") + " " + patternTarget2);
        else throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + patternTarget2);

        String pattern = helpers.getDTEString(longPutDaysToExpiration);
        LOG.fine("filter for expiry date: " + pattern);
        if (optionChain.expirations.contains(pattern))
            LOG.info(lang_strings.lookup("con_found") + " " + pattern);
        else throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + pattern);

        // check for full trading week
        // special for DC57
        if (wt_nickname.equals("DC57")) {
            // DC57 also requires the 3- and 4-day expirations. If either is missing, a holiday
            // falls inside the term and no trade is made.
            LOG.info("check if full trading week.");
            String test_pattern;
            test_pattern = helpers.getDTEString(4);
            LOG.fine("filter for expiry date: " + test_pattern);
            if (optionChain.expirations.contains(test_pattern))
                LOG.info(lang_strings.lookup("con_found") + " " + test_pattern);
            else
                throw new RuntimeException("Es bedfindet sich ein Feiertag in der Laufzeit, kein Handel.");

            test_pattern = helpers.getDTEString(3);
            LOG.fine("filter for expiry date: " + test_pattern);
            if (optionChain.expirations.contains(test_pattern))
                LOG.info(lang_strings.lookup("con_found") + " " + test_pattern);
            else
                throw new RuntimeException("Es bedfindet sich ein Feiertag in der Laufzeit, kein Handel.");
        }


        // Put candidates lie strictly between price - 250 and price, sorted ascending. With SPX at
        // 5000 that is 4750 < strike < 5000.
        Predicate<Double> postionBelow = (strike) -> strike < price;
        Predicate<Double> postionClose = (strike) -> strike > price - 250.0;
        List<Double> filteredPositionStrikes = optionChain.strikes.stream()
                .filter(postionBelow.and(postionClose)).sorted().collect(Collectors.toList());
        // Call candidates lie strictly between price and price + 250. With SPX at 5000 that is
        // 5000 < strike < 5250.
        Predicate<Double> callBelow = (strike) -> strike > price;
        Predicate<Double> callLitleFurther = (strike) -> strike < price + 250.0;
        List<Double> filteredCallStrikes = optionChain.strikes.stream()
                .filter(callBelow.and(callLitleFurther)).sorted().collect(Collectors.toList());

        LOG.info("removing open positions and orders from the strikes.");
        // A strike is dropped if an open position or order exists in either the front or the back
        // expiry. Both legs of a calendar therefore come from the same remaining set.
        filteredCallStrikes = helpers.removeOpenPositionAndOrderStrikeWithAccountCheck(LOG, wrapper, filteredCallStrikes, patternTarget2, "SPX", "C", accountIDforTWSConnection);
        filteredCallStrikes = helpers.removeOpenPositionAndOrderStrikeWithAccountCheck(LOG, wrapper, filteredCallStrikes, pattern, "SPX", "C", accountIDforTWSConnection);

        filteredPositionStrikes = helpers.removeOpenPositionAndOrderStrikeWithAccountCheck(LOG, wrapper, filteredPositionStrikes, patternTarget2, "SPX", "P", accountIDforTWSConnection);
        filteredPositionStrikes = helpers.removeOpenPositionAndOrderStrikeWithAccountCheck(LOG, wrapper, filteredPositionStrikes, pattern, "SPX", "P", accountIDforTWSConnection);
        LOG.info("removing open positions and orders from the strikes done");
        orderStatusUI.setSearchText(lang_strings.lookup("open_trades_removed"));

        // Filter Strikes until we got one with the needed delta
        LOG.info("Search for Contracts matching the specified criteria.");
        // Only NoSuchElementException is retried. That allows up to three searches with 30 s
        // pauses, and the third failure is rethrown.
        int retryCount = 0;

        int cappedQuantity = 1;

        OptionQuote longPutBack;
        OptionQuote shortPutFront;
        OptionQuote longCallBack;
        OptionQuote shortCallFront;

        while (true) {
            try {
                // TODO was passiert wenn keine calls oder keine puts existieren?
                LOG.info("");
                LOG.info("Run Nr.: " + (retryCount + 1));

                // Quotes and deltas are fetched anew on every attempt, so a retry after the pause
                // sees fresh greeks.
                List<OptionQuote> callBack = helpers.validateStrikesAndGetBidAskAndDelta(filteredCallStrikes, "C", pattern, underlyingContract.symbol(), LOG, wrapper, marketDataToCSV);
                List<OptionQuote> callFront = helpers.validateStrikesAndGetBidAskAndDelta(filteredCallStrikes, "C", patternTarget2, underlyingContract.symbol(), LOG, wrapper, marketDataToCSV);
                List<OptionQuote> putBack = helpers.validateStrikesAndGetBidAskAndDelta(filteredPositionStrikes, "P", pattern, underlyingContract.symbol(), LOG, wrapper, marketDataToCSV);
                List<OptionQuote> putFront = helpers.validateStrikesAndGetBidAskAndDelta(filteredPositionStrikes, "P", patternTarget2, underlyingContract.symbol(), LOG, wrapper, marketDataToCSV);

                // This copy exists because shortPutTargetDelta is assigned more than once and so
                // cannot be captured by the lambdas. Window example for DC57: -0.3 ± 0.05 gives
                // [-0.35, -0.25], and the delta closest to -0.3 wins.
                double finalshortPut = shortPutTargetDelta;
                // range is Delta +/- 0.05
                shortPutFront = putFront.stream().filter((OptionQuote x) -> x.getDelta() >= finalshortPut - 0.05)
                        .filter((OptionQuote x) -> x.getDelta() <= finalshortPut + 0.05)
                        .min(Comparator.comparingDouble((OptionQuote x) -> Math.abs(x.getDelta() - finalshortPut)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put"));
                LOG.info("SP: " + shortPutFront.getShortDescription());

                // find buyback put
                double strike = shortPutFront.details.contract().strike();
                // The long put must sit at exactly the same strike in the back expiry. If there is
                // no match, the whole search is retried.
                longPutBack = putBack.stream().filter((OptionQuote x) -> {
                    return Double.valueOf(x.details.contract().strike()).equals(strike);
                }).findFirst().orElseThrow(() -> {
                    NoSuchElementException notFound = new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Put");
                    return notFound;
                });
                LOG.info("LP: " + longPutBack.getShortDescription());

                // Window example for DC12: 0.15 ± 0.05 gives [0.10, 0.20], and the delta closest
                // to 0.15 wins.
                double finalshortCall = shortCallTargetDelta;
                shortCallFront = callFront.stream().filter((OptionQuote x) -> x.getDelta() >= finalshortCall - 0.05)
                        .filter((OptionQuote x) -> x.getDelta() <= finalshortCall + 0.05)
                        .min(Comparator.comparingDouble((OptionQuote x) -> Math.abs(x.getDelta() - finalshortCall)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Call"));
                LOG.info("SC: " + shortCallFront.getShortDescription());

                // find buyback call
                double callStrike = shortCallFront.details.contract().strike();
                longCallBack = callBack.stream().filter((OptionQuote x) -> {
                    return Double.valueOf(x.details.contract().strike()).equals(callStrike);
                }).findFirst().orElseThrow(() -> {
                    NoSuchElementException notFound = new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Call");
                    return notFound;
                });
                LOG.info("LC: " + longCallBack.getShortDescription());
                break;

            } catch (NoSuchElementException notFoundException) {

                ++retryCount;
                // The counter is incremented before this check, so the third failed search ends
                // the loop.
                if (retryCount == 3) {
                    throw notFoundException;
                }

                LOG.info(lang_strings.lookup("no_con_found_retry"));
                try {
                    TimeUnit.SECONDS.sleep(30L);
                } catch (InterruptedException e) {
                    // An interrupt during the pause aborts the run instead of starting another
                    // search.
                    throw new RuntimeException(e);
                }
            }
        }

        // Contract is found!

        DecimalFormat number2dig = new DecimalFormat("#0.00", localeUS);
        LOG.info("IV Put Front: " + number2dig.format(100.0 * shortPutFront.getImpliedVol()));
        LOG.info("IV Put Back: " + number2dig.format(100.0 * longPutBack.getImpliedVol()));
        LOG.info("IV Call Front: " + number2dig.format(100.0 * shortCallFront.getImpliedVol()));
        LOG.info("IV Call Back: " + number2dig.format(100.0 * longCallBack.getImpliedVol()));

        // Contract modifier
        longPutBack.details.contract(wrapper.fetchContractDetailsSynchronously(longPutBack.details.contract()).getFirst().contract());
        shortPutFront.details.contract(wrapper.fetchContractDetailsSynchronously(shortPutFront.details.contract()).getFirst().contract());
        longCallBack.details.contract(wrapper.fetchContractDetailsSynchronously(longCallBack.details.contract()).getFirst().contract());
        shortCallFront.details.contract(wrapper.fetchContractDetailsSynchronously(shortCallFront.details.contract()).getFirst().contract());

        // Order
        orderStatusUI.setSearchOk();
        orderStatusUI.setOrderWarning();
        LOG.info("Build and Place buy Order");
        ArrayList accountSummary = helpers.getAccSummeryWithRetry(wrapper, LOG);
        helpers.getNLVFromAS(LOG, accountIDforTWSConnection, accountSummary).doubleValue();
        helpers.getMaintMarginFromAS(LOG, accountIDforTWSConnection, accountSummary).doubleValue();
        int orderid = 0;

        int filledQuantity = 0;
        // Loop bis Filled
        double avgFilledPrice = 0;
        int round = 0;
        // round++ compares the old value, so at most 15 rounds run. Each round refreshes quotes,
        // reprices and places a new entry order.
        while (filledQuantity <= 0) {

            if (round++ >= 15) break;

            // get current prices
            longPutBack = orderHelper.getOptionDetails(longPutBack.details, wrapper);
            shortPutFront = orderHelper.getOptionDetails(shortPutFront.details, wrapper);
            longCallBack = orderHelper.getOptionDetails(longCallBack.details, wrapper);
            shortCallFront = orderHelper.getOptionDetails(shortCallFront.details, wrapper);

            LOG.info("Short Put (front exp.):");
            LOG.info(shortPutFront.getShortDescription());
            LOG.info("Long Put (back exp.):");
            LOG.info(longPutBack.getShortDescription());
            LOG.info("Short Call (front exp.):");
            LOG.info(shortCallFront.getShortDescription());
            LOG.info("Long Call (back exp.):");
            LOG.info(longCallBack.getShortDescription());

            // recalc price if not filled in last round
            if (round > 1) {
                snapshotHolder.printLogAndUI("Preis neuberechnen.");
            }

            // for DC12
            if (wt_nickname.equals("DC12")) {

                // Debit per calendar unit equals the back legs minus the front legs, times 100.
                // Example: (12.00 + 10.00 - 8.00 - 6.00) * 100 = 800 USD.
                double dc_value = (longPutBack.getMidPrice() + longCallBack.getMidPrice() - shortPutFront.getMidPrice() - shortCallFront.getMidPrice()) * 100;

                snapshotHolder.printLogAndUI("DC12 Preis: " + df.format(dc_value) + " USD");

                // Above 2000 USD the method returns without ordering. That return also skips the
                // not-filled status at the end.
                if (dc_value > 2000.0) {
                    snapshotHolder.printLogAndUI("Der DC12 ist teurer als 2.000$, somit kein Einstieg.");
                    return;
                }

                String dc12_allocation_method = PREFS.get("alloc_variant_dc12", "");
                int dc12_fixed_contracts_number = PREFS.getInt("contracts_number_fixed_dc12", 0);
                double dc12_alp = PREFS.getDouble("dc12_allocation_percent", 5.0);
                cappedQuantity = helpers.calculateContractNumber(PREFS, LOG, snapshotHolder, wrapper, dc_value, dc12_allocation_method, dc12_fixed_contracts_number, dc12_alp);

                // exit if contract number is zero
                if (cappedQuantity <= 0) {
                    snapshotHolder.printLogAndUI("Kontraktzahl null, kein Trade.");
                    return;
                }

                // DC12 passes the fixed values 30.0, 14 and 27 in the positions where DC57 passes
                // tp_percent, 8 and 54.
                orderid = orderHelper.EntryDCwithLimitOrderGenericAndExit(shortPutFront, longPutBack, shortCallFront, longCallBack, "SPX",
                        cappedQuantity, LOG, wrapper, accountIDforTWSConnection, buyPriceOffset, 0, tradeName,
                        true, "5cent", 30.0, 14, 27, 0, 0);
            }

            // execute the trade for DC57

            if (wt_nickname.equals("DC57")) {

                // define and calculate parameters for selected trade type
                double tp_percent = 0.0;
                int additional_limit_ticks = 0;
                // Both options stay 0 unless their PREFS flags are set. The flags are read once
                // before the loop.
                if (enableTP50) {
                    tp_percent = 50.0;
                }
                if (enable_meik_mode) {
                    additional_limit_ticks = 14;
                }
                // Unlike DC12, DC57 applies no upper price limit before sizing.
                double dc_value = (longPutBack.getMidPrice() + longCallBack.getMidPrice() - shortPutFront.getMidPrice() - shortCallFront.getMidPrice()) * 100;

                snapshotHolder.printLogAndUI("DC57 Preis: " + df.format(dc_value) + " USD");

                String dc57_allocation_method = PREFS.get("alloc_variant_dc57", "");
                int dc57_fixed_contracts_number = PREFS.getInt("contracts_number_fixed_dc57", 0);
                double dc57_alp = PREFS.getDouble("dc57_allocation_percent", 5.0);
                cappedQuantity = helpers.calculateContractNumber(PREFS, LOG, snapshotHolder, wrapper, dc_value, dc57_allocation_method, dc57_fixed_contracts_number, dc57_alp);

                // exit if contract number is zero
                if (cappedQuantity <= 0) {
                    snapshotHolder.printLogAndUI("Kontraktzahl null, kein Trade.");
                    return;
                }

                // EntryDCwithLimitOrderGenericAndExit
                orderid = orderHelper.EntryDCwithLimitOrderGenericAndExit(shortPutFront, longPutBack, shortCallFront, longCallBack, "SPX",
                        cappedQuantity, LOG, wrapper, accountIDforTWSConnection, buyPriceOffset, 0, tradeName, true, "5cent",
                        tp_percent, 8, 54, 0, additional_limit_ticks);
            }

            // set status
            orderStatusUI.setOrderOk();
            orderStatusUI.setFillWarning();

            LOG.info("Wait for Fill.");

            // Get Order details
            OpenOrderDetails oo = orderHelper.waitForOrderToBeFilledOrCancel(orderid, 2, wrapper, LOG, lang_strings);
            LOG.info("entry order: ");
            LOG.info(oo.toString());

            LOG.info("Order: " + oo.getStatus() + ", " + oo.getFilled() + ", " + df.format(oo.getAvgFillPrice()) + "$");
            filledQuantity = (int) oo.getFilled().longValue();
            avgFilledPrice = oo.getAvgFillPrice();
        }

        // filled
        if (filledQuantity > 0) {
            orderStatusUI.setFillOk();
            orderStatusUI.setExitOk();

            // calculate prices for filled positions
            double lp_bp = 0.0D;
            double sp_sp = 0.0D;
            double lc_bp = 0.0D;
            double sc_sp = 0.0D;

            // Converts the position's average cost per contract into a per-share price rounded to
            // cents. Example: 1234.5 / multiplier 100 = 12.345, then Math.round(1234.5) = 1235,
            // which gives 12.35. Each leg fetches the positions again.
            lp_bp = Math.round(100.0 * (orderHelper.getAvgPriceOfPosition(longPutBack.details.contract().conid(), LOG, wrapper.getPositionsSync(LOG)) / Double.valueOf(longPutBack.details.contract().multiplier())));
            lp_bp /= 100;
            sp_sp = Math.round(100.0 * (orderHelper.getAvgPriceOfPosition(shortPutFront.details.contract().conid(), LOG, wrapper.getPositionsSync(LOG)) / Double.valueOf(shortPutFront.details.contract().multiplier())));
            sp_sp /= 100;
            lc_bp = Math.round(100.0 * (orderHelper.getAvgPriceOfPosition(longCallBack.details.contract().conid(), LOG, wrapper.getPositionsSync(LOG)) / Double.valueOf(longCallBack.details.contract().multiplier())));
            lc_bp /= 100;
            sc_sp = Math.round(100.0 * (orderHelper.getAvgPriceOfPosition(shortCallFront.details.contract().conid(), LOG, wrapper.getPositionsSync(LOG)) / Double.valueOf(shortCallFront.details.contract().multiplier())));
            sc_sp /= 100;

            String url = helpers.buildDCOptionStratURL(lp_bp, longPutBack, sp_sp,
                    shortPutFront, lc_bp, longCallBack, sc_sp, shortCallFront);

            LOG.info(url);

            snapshotHolder.printLogAndUI(lang_strings.lookup("trade_succ_opend"));
            snapshotHolder.printLogAndUI(lang_strings.lookup("quantity") + ": " + filledQuantity);
            snapshotHolder.printLogAndUI("OptionStrat: " + url);

            // The notification is sent only when the user setting is on. It uses the fill price
            // from the last round.
            boolean telegram_enabler_bool = PREFS.getBoolean("send_telegram_notification", false);
            if (telegram_enabler_bool) {
                new TelegramNotifier();

                StringBuilder message = new StringBuilder();

                message.append(lang_strings.lookup("entry") + " " + PREFS.get("nickname_human", "") + " Trade");
                message.append(System.lineSeparator());
                message.append(lang_strings.lookup("price") + ": " + df.format(avgFilledPrice));
                message.append(System.lineSeparator());
                message.append(lang_strings.lookup("quantity") + ": " + filledQuantity);
                message.append(System.lineSeparator());
                message.append(url);

                String telegramChatID = PREFS.get("telegram_chat_id", "");
                TelegramNotifier.sendMessage(telegramChatID, message.toString(), LOG);
            }

            return;
        }
        // Reached only when no round produced a fill.
        orderStatusUI.setFillNeutral();
        orderStatusUI.setOrderError();
        orderStatusUI.setOrderText(lang_strings.lookup("entry_not_filled"));
        snapshotHolder.printLogAndUI(lang_strings.lookup("entry_not_filled"));

    }

/**
 * Runs the bot's trade modules against a connected TWS client. The method below keeps all its
 * state in locals, apart from the language strings.
 */

    /**
     * Message lookups for logs, UI and exceptions. executeBull4Trade calls lookup on it from the
     * connection check onward.
     */

    // Opens the bull-four trade as a diagonal condor with all legs on SPX:
    // finds the legs, places the entry order and reports the result.
    public void executeBull4Trade(Logger logger, EWrapperImpl impl, Preferences preferences, ConfigPanel b4cp, BaseTradeConfig config) {
        ContractHelper contractHelper = new ContractHelper();
        Helpers helpers = new Helpers();

        OrderStatusPanel oSP = b4cp.getSnapshot();


        // read nickname and write it to the preferences.
        String nickname = config.getName();
        // Both keys get the same value. The Telegram message further down reads "nickname_human"
        // back from the preferences.
        preferences.put("nickname_human", nickname);
        preferences.put("nickname", nickname);

        b4cp.printLogAndUI(nickname + " in Ausführung.");

        // read the trade parameters from the preferences
        double buy_adjust = preferences.getDouble("buy_price_offset", 0.1);
        // Passed to the strike filter and to the order, so open positions and orders are matched
        // against this account.
        String account_id = preferences.get("account_id", "");

        String account_nickname = nickname;


        // hardcoded to SPX/SPXW DCs
        Contract contract = contractHelper.get_SPX_index();

        // The option chain is filtered by this trading class and exchange, while the leg searches
        // and strike removal use the symbol "SPX".
        String tradingClass_FrontMonth = "SPXW";
        String exchange = "CBOE";
        boolean global_debug_flag = preferences.getBoolean("debug", false);

        // Clears indicators left by a previous run before any step can fail.
        oSP.resetAll();
        oSP.setEntryOk();
        oSP.clearAllTexts();

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df2 = new DecimalFormat("#0.00", otherSymbols);
        OrderHelper ohh = new OrderHelper();
        // Separate instance used only for the reconnect call.
        TradeBotModules tm = new TradeBotModules();

        // make sure TWS is connected
        if (!impl.isConnected()) {
            // Reassigning the parameter only changes the client used inside this method. The
            // caller keeps its own reference.
            impl = tm.reconnectTWSifNotConnected(logger, impl, preferences);
        }
        // Checked again because the reconnect attempt can still leave the client disconnected.
        // Nothing has been ordered at this point.
        if (!impl.isConnected()) {
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, impl, preferences);

        oSP.setConnectionOk();
        oSP.setPriceWarning();

        // resolve and print underlying price
        ContractDetails contract_details = helpers.validateContractWithRetry(impl, logger, contract);

        double contract_price = getAndPrintUnderlyingPrice(logger, impl, contract, contract_details);

        oSP.setPriceText(contract.symbol() + ": " +df2.format(contract_price));
        oSP.setPriceOk();
        oSP.setIndicatorOk();

        oSP.setSearchWarning();

        // request the "option chain" of this underlying to make sure whether the expiry we expect is available
        OptionChainDetails sec_def_opt_params = impl.reqOptChainGenericFilteredByClassAndExchange(contract_details, tradingClass_FrontMonth, exchange);

        // FrontMonth
        int tradingClass_FrontMonth_daysTillExpiry = 5;

        // Both expiries must be listed in the chain, otherwise the run stops before any strike
        // search or order. The front expiry is 5 days out and the back expiry 12.
        String tradingClass_FrontMonth_expiry =helpers.getDTEString(tradingClass_FrontMonth_daysTillExpiry);
        logger.fine("filter for expiry date: " + tradingClass_FrontMonth_expiry);

        if( sec_def_opt_params.expirations.contains( tradingClass_FrontMonth_expiry )){
            logger.info( lang_strings.lookup("con_found") + " " + tradingClass_FrontMonth_expiry);
        } else {
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + tradingClass_FrontMonth_expiry);
        }

        // BackMonth
        int tradingClass_BackMonth_daysTillExpiry = 12;
        String tradingClass_BackMonth_expiry =helpers.getDTEString(tradingClass_BackMonth_daysTillExpiry);
        logger.fine("filter for expiry date: " + tradingClass_BackMonth_expiry);

        if( sec_def_opt_params.expirations.contains( tradingClass_BackMonth_expiry )){
            logger.info( lang_strings.lookup("con_found") + " " + tradingClass_BackMonth_expiry );
        } else {
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + tradingClass_BackMonth_expiry);
        }

        // strike range used below and above the underlying price
        double const_OOMTH_SafeZone = 250.0;

        // filter the strikes
        Set<Double> contract_strikes = sec_def_opt_params.strikes;
        List<Double> undel_strikes_call = null;
        List<Double> undel_strikes_put = null;

        // Bounds are exclusive. With a price of 5000, puts come from strikes strictly between 4750
        // and 5000 and calls from strikes strictly between 5000 and 5250. A strike equal to the
        // price is in neither list.
        final double c_oom_pricecheck_val = contract_price;
        Predicate<Double> c_oom_check = (Double) -> {if(Double < c_oom_pricecheck_val){return true;}else{return false;}};
        Predicate<Double> d_oom_check = (Double) -> {if(Double > c_oom_pricecheck_val-const_OOMTH_SafeZone){return true;}else{return false;}};
        List<Double> c_strikes_below_oomth = contract_strikes.stream().filter(c_oom_check.and(d_oom_check)).sorted().collect(Collectors.toList());

        Predicate<Double> b_oom_check = (Double) -> {if(Double > c_oom_pricecheck_val){return true;}else{return false;}};
        Predicate<Double> a_oom_check = (Double) -> {if(Double < c_oom_pricecheck_val+const_OOMTH_SafeZone){return true;}else{return false;}};
        List<Double> b_strikes_over_oomth = contract_strikes.stream().filter(b_oom_check.and(a_oom_check)).sorted().collect(Collectors.toList());

        logger.info("removing open positions and orders from the strikes.");

        // call strikes above the price, front and back expiry
        undel_strikes_call = helpers.removeOpenPositionAndOrderStrikeWithAccountCheck(logger, impl, b_strikes_over_oomth, tradingClass_FrontMonth_expiry, "SPX", "C", account_id);
        // Each call filters the previous result, so a strike is dropped if it is open in either
        // expiry. This keeps every remaining strike free in both expiries, which the same-strike
        // long legs depend on.
        undel_strikes_call = helpers.removeOpenPositionAndOrderStrikeWithAccountCheck(logger, impl, undel_strikes_call, tradingClass_BackMonth_expiry, "SPX", "C", account_id);
        // put strikes below the price, front and back expiry
        undel_strikes_put = helpers.removeOpenPositionAndOrderStrikeWithAccountCheck(logger, impl, c_strikes_below_oomth, tradingClass_FrontMonth_expiry, "SPX", "P", account_id);
        undel_strikes_put = helpers.removeOpenPositionAndOrderStrikeWithAccountCheck(logger, impl, undel_strikes_put, tradingClass_BackMonth_expiry, "SPX", "P", account_id);

        logger.info("removing open positions and orders from the strikes done");

        oSP.setSearchText(lang_strings.lookup("open_trades_removed"));

        logger.info("Search for Contracts matching the specified criteria.");

        OptionQuote SP = null;
        OptionQuote LP = null;
        OptionQuote SC = null;
        OptionQuote LC = null;
        List<OptionQuote> call_quotes_long = null;
        List<OptionQuote> call_quotes_short = null;
        List<OptionQuote> put_quotes_long = null;
        List<OptionQuote> put_quotes_short = null;

        final int max_option_search_tries = 3;
        int option_search_tries_counter = 0;

        // Up to 3 searches, 30 seconds apart. Only NoSuchElementException is retried, and after
        // the third failure it is rethrown. So all four legs are always set once the loop is left.
        while(option_search_tries_counter < max_option_search_tries) {
            try {
                logger.info("");
                logger.info("Run Nr.: " + (option_search_tries_counter + 1));

                // call - long
                call_quotes_long = helpers.validateStrikesAndGetBidAskAndDelta(undel_strikes_call, "C", tradingClass_BackMonth_expiry, "SPX", logger, impl, global_debug_flag);

                // call - short
                call_quotes_short = helpers.validateStrikesAndGetBidAskAndDelta(undel_strikes_call, "C", tradingClass_FrontMonth_expiry, "SPX", logger, impl, global_debug_flag);

                // put - long
                put_quotes_long = helpers.validateStrikesAndGetBidAskAndDelta(undel_strikes_put, "P", tradingClass_BackMonth_expiry, "SPX", logger, impl, global_debug_flag);

                // put - short
                put_quotes_short = helpers.validateStrikesAndGetBidAskAndDelta(undel_strikes_put, "P", tradingClass_FrontMonth_expiry, "SPX", logger, impl, global_debug_flag);

                // short put: delta closest to -0.33 within +/-0.05
                SP = put_quotes_short.stream()
                        .filter(o -> o.getDelta() >= -0.33 - 0.05)
                        .filter(o -> o.getDelta() <= -0.33 + 0.05)
                        .min(Comparator.comparingDouble(o -> Math.abs(o.getDelta() - -0.33)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put"));
                logger.info("SP: " + SP.getShortDescription());

                // long put: same strike as the short put in the back expiry
                double lpStrike = SP.details.contract().strike();
                // Exact strike match via Double.equals. The long leg must share the short leg's
                // strike, otherwise this attempt fails and the search retries.
                LP = put_quotes_long.stream()
                        .filter(o -> Double.valueOf(o.details.contract().strike()).equals(lpStrike))
                        .findFirst()
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Put"));
                logger.info("LP: " + LP.getShortDescription());

                // short call: delta closest to 0.12 within +/-0.05
                SC = call_quotes_short.stream()
                        .filter(o -> o.getDelta() >= 0.12 - 0.05)
                        .filter(o -> o.getDelta() <= 0.12 + 0.05)
                        .min(Comparator.comparingDouble(o -> Math.abs(o.getDelta() - 0.12)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Call"));
                logger.info("SC: " + SC.getShortDescription());

                // long call: same strike as the short call in the back expiry
                double lcStrike = SC.details.contract().strike();
                LC = call_quotes_long.stream()
                        .filter(o -> Double.valueOf(o.details.contract().strike()).equals(lcStrike))
                        .findFirst()
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Call"));
                logger.info("LC: " + LC.getShortDescription());

                break;

            } catch (NoSuchElementException e) {
                if (++option_search_tries_counter == max_option_search_tries) {
                    throw e;
                }
                logger.info(lang_strings.lookup("no_con_found_retry"));
                try {
                    TimeUnit.SECONDS.sleep(30);
                } catch (InterruptedException interruptedException) {
                    throw new RuntimeException(interruptedException);
                }
            }
        }

        DecimalFormat df = new DecimalFormat("#0.00", otherSymbols);
        // Implied volatility is logged as a percentage, so 0.1523 prints as 15.23.
        logger.info("IV Put Front: " +df.format(SP.getImpliedVol()*100));
        logger.info("IV Put Back: " +df.format(LP.getImpliedVol()*100));
        logger.info("IV Call Front: " +df.format(SC.getImpliedVol()*100));
        logger.info("IV Call Back: " +df.format(LC.getImpliedVol()*100));

        // Each leg's contract is replaced by the first contract returned by the synchronous
        // details request. This runs outside the retry loop, so a failure here ends the run.
        LP.details.contract( impl.fetchContractDetailsSynchronously(LP.details.contract()).getFirst().contract() );
        SP.details.contract( impl.fetchContractDetailsSynchronously(SP.details.contract()).getFirst().contract() );
        LC.details.contract( impl.fetchContractDetailsSynchronously(LC.details.contract()).getFirst().contract() );
        SC.details.contract( impl.fetchContractDetailsSynchronously(SC.details.contract()).getFirst().contract() );


        // build the trade
        oSP.setOrderOk();
        oSP.setOrderWarning();

        logger.info("Build and Place buy Order");
        int filledQuant = 0;
        double entryPrice = 0;
        int order_tries = 0;
        // At most 15 order attempts. The counter is compared before it is incremented, so the
        // attempts run as 1 to 15. Any nonzero fill ends the loop, including a partial one.
        while (filledQuant <= 0 && order_tries++ < 15) {
            // update prices and quantities for each leg
            LP = ohh.getOptionDetails(LP.details, impl);
            // Quotes are refreshed for all four legs on every attempt, so each new order is priced
            // from current mids.
            SP =  ohh.getOptionDetails(SP.details, impl);
            LC = ohh.getOptionDetails(LC.details, impl);
            SC = ohh.getOptionDetails(SC.details, impl);

            logger.info("Short Put (front exp.):");
            logger.info( SP.getShortDescription());
            logger.info("Long Put (back exp.):");
            logger.info( LP.getShortDescription());
            logger.info("Short Call (front exp.):");
            logger.info( SC.getShortDescription());
            logger.info("Long Call (back exp.):");
            logger.info( LC.getShortDescription());

            if(order_tries>1){ b4cp.printLogAndUI("Preis neuberechnen.");}

            // calculate the market price of the trade.
            double marketPrice = ( LP.getMidPrice() + LC.getMidPrice() - SP.getMidPrice() - SC.getMidPrice() ) * 100;
            // The trade price is long mids minus short mids, times 100. Longs of 30 + 10 and
            // shorts of 20 + 4 give (40 - 24) * 100 = 1600.
            logger.info("Bull4 Preis: " + df2.format(marketPrice));

            // reject the trade if the short/long premium ratio is below 0.4
            double b4_short_long_premium_ratio = ( SP.getMidPrice() + SC.getMidPrice() ) / ( LP.getMidPrice() + LC.getMidPrice() );
            logger.info("Short / Long Premium Ratio: " + df2.format(b4_short_long_premium_ratio));
            // The ratio is short mids over long mids; with the numbers above, 24 / 40 = 0.6
            // passes. Returning here, or on a zero contract count below, ends the whole method on
            // any attempt without setting the fill or order error indicators.
            if( b4_short_long_premium_ratio < 0.4 ){
                b4cp.printLogAndUI("Das Short/Long Premium Ratio ist zu niedrig, somit kein Einstieg.");
                return;
            }

            // position sizing from the preferences

            int contracts_number = 0;

            // Sizing uses the allocation variant, a fixed count defaulting to 0 and a percentage
            // defaulting to 5.0. A result of zero or less stops the run before an order is placed.
            if( ( contracts_number =
                    helpers.calculateContractNumber(
                            preferences,
                            logger, b4cp, impl,
                            marketPrice,
                            preferences.get("alloc_variant_bull4", ""),
                            preferences.getInt("contracts_number_fixed_bull4", 0),
                            preferences.getDouble("bull4_allocation_percent", 5.0)
                    )

            ) <= 0
            ){b4cp.printLogAndUI("Kontraktzahl null, kein Trade."); return;}

            int orderID = ohh.EntryDCwithLimitOrderGenericAndExit(SP, LP, SC, LC, "SPX", contracts_number, logger, impl, account_id,
                    buy_adjust
                    ,0
                    ,  account_nickname
                    ,true
                    ,"5cent"
                    , 60.0
                    , 8
                    , 54
                    , 0
                    , 14
            );

            oSP.setFillWarning();
            oSP.setFillNeutral();

            logger.info("Wait for Fill.");
            // The returned order's filled quantity decides whether the loop retries. Its average
            // fill price becomes the entry price reported below.
            OpenOrderDetails order = ohh.waitForOrderToBeFilledOrCancel(orderID,2, impl, logger, lang_strings);

            logger.info("entry order: ");
            logger.info( order.toString());
            logger.info("Order: "+order.getStatus()+", " + order.getFilled()+ ", "+df2.format(order.getAvgFillPrice())+"$");
            // Filled quantity is narrowed from long to int.
            filledQuant = (int) order.getFilled().longValue();
            entryPrice = order.getAvgFillPrice();
        }
        // Only the last attempt's fill and price are kept. Success is any quantity above zero.
        if( filledQuant > 0 ) {

            oSP.setExitOk();
            oSP.setFillOk();

            try {
                Thread.sleep(2000); // sleep 2 seconds waiting for the portfolio position update to arrive.
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            // build the OptionStrat url from the average fill prices of the legs
            String stratUrl = helpers.buildDCOptionStratURL(
                    Math.round(
                            ohh.getAvgPriceOfPosition(LP.details.contract().conid(), logger, impl.getPositionsSync(logger)).doubleValue()
                                    / Double.valueOf(LP.details.contract().multiplier()).doubleValue()*100
                    )/100.00,
                    LP,
                    Math.round(
                            ohh.getAvgPriceOfPosition(SP.details.contract().conid(), logger, impl.getPositionsSync(logger)).doubleValue()
                                    / Double.valueOf(SP.details.contract().multiplier()).doubleValue()*100
                    )/100.00,
                    SP,
                    Math.round(
                            ohh.getAvgPriceOfPosition(LC.details.contract().conid(), logger, impl.getPositionsSync(logger)).doubleValue()
                                    / Double.valueOf(LC.details.contract().multiplier()).doubleValue()*100
                    )/100.00,
                    LC,
                    Math.round(
                            ohh.getAvgPriceOfPosition(SC.details.contract().conid(), logger, impl.getPositionsSync(logger)).doubleValue()
                                    / Double.valueOf(SC.details.contract().multiplier()).doubleValue()*100
                    )/100.00,
                    SC
            );

            // Each leg price in the URL is the position's average cost divided by the contract
            // multiplier, rounded to cents; 2534.0 with multiplier "100" gives 25.34. Positions
            // are requested again for every leg.
            logger.info(stratUrl);
            b4cp.printLogAndUI(lang_strings.lookup("trade_succ_opend"));
            b4cp.printLogAndUI(lang_strings.lookup("quantity") + ": " + filledQuant );
            b4cp.printLogAndUI("OptionStrat: " + stratUrl );

            if( preferences.getBoolean("send_telegram_notification", false) ) {
                TelegramNotifier msgnmpter = new TelegramNotifier();

                StringBuilder msg_builder = new StringBuilder();
                msg_builder.append(lang_strings.lookup("entry") + " "+ preferences.get("nickname_human","")+" Trade");
                msg_builder.append(System.lineSeparator());
                msg_builder.append(lang_strings.lookup("price") + ": "+df2.format(entryPrice));
                msg_builder.append(System.lineSeparator());
                msg_builder.append(lang_strings.lookup("quantity") + ": " +filledQuant);
                msg_builder.append(System.lineSeparator());
                msg_builder.append(stratUrl);

                msgnmpter.sendMessage(preferences.get("telegram_chat_id",""), msg_builder.toString(), logger);
            }

        } else {
            // Reached when all 15 attempts ended with nothing filled.
            oSP.setFillError();
            oSP.setOrderError();
            oSP.setOrderText(lang_strings.lookup("entry_not_filled"));
            b4cp.printLogAndUI(lang_strings.lookup("entry_not_filled"));
        }
    }

/**
 * Builds and places trade entries against TWS and reports progress to the order UI.
 */

    /**
     * Opens the DC24 structure on SPX. The short put and short call are in the near expiry, and
     * the long put and long call share their strikes in the far expiry. The method throws on
     * connection loss, a missing chain or expiry, or no matching strikes after three passes.
     */
    public void executeDC24Trade(Logger logger, EWrapperImpl ibwrapper, PropertiesConfiguration config, OrderLogFrame olf, DefaultSession session) {
        OrderStatusPanel order = olf.getOrder();

        ContractHelper ch = new ContractHelper();
        int contracts = config.getInt("contracts_number");
        double debit_offset = config.getDouble("buy_price_offset");
        boolean auto_transmit = config.getBoolean("auto_transmit_orders");
        String account_id_config = config.getString("account_id");
        String account_id = session.getAccountName();
        Contract underlying = ch.get_SPX_index();
        String trady = "SPXW";
        String exchange = "CBOE";
        boolean logrequests = config.getBoolean("debug", false);

        order.resetAll();
        order.setEntryOk();

        // Locale.US forces '.' as the decimal separator, whatever the JVM default locale is.
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("#0.00", otherSymbols);

        Helpers helpers = new Helpers();
        OrderHelper orderhelper = new OrderHelper();
        TradeBotModules TBM = new TradeBotModules();

        //Check connection to TWS
        if (!ibwrapper.isConnected()) {
            // One reconnect attempt. If the wrapper is still not connected afterwards, the UI
            // shows a connection error and the method throws.
            ibwrapper = TBM.reconnectTWSifNotConnected(logger,ibwrapper,config);
        }
        if (!ibwrapper.isConnected()) {
            order.setConnectionError();
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, ibwrapper, config);

        //Get Net Liq und Maint margin
        ArrayList AS = helpers.getAccSummeryWithRetry(ibwrapper, logger);
        double NLV = helpers.getNLVFromAS(logger, config, AS, ibwrapper);
        double Maint_Margin = helpers.getMaintMarginFromAS(logger, config, AS, ibwrapper);
        logger.info("NLV: " + NLV);
        logger.info("MaintMargin: " + Maint_Margin);
        order.setConnectionOk();
        order.setPriceWarning();

        //Get the Contract and validate it
        logger.info("Validate: " + underlying.symbol());
        ContractDetails ulcd = helpers.validateContractWithRetry(ibwrapper, logger, underlying);
        logger.info("Validated: " + ulcd.longName());

        //Get Underlying Price
        double ulPrice = getAndPrintUnderlyingPrice(logger, ibwrapper, underlying, ulcd);
        order.setPriceText(underlying.symbol() + ": " + priceFormat.format(ulPrice));
        order.setPriceOk();

        order.setIndicatorOk();
        order.setSearchWarning();

        //Frage verfügbare Optionsstrikes ab.
        ArrayList<OptionChainDetails> oclist = ibwrapper.reqOptChainGeneric(ulcd);

        //get the ChainDetails for our trady class and exchange
        Predicate<OptionChainDetails> isSPXWinclass = oc -> Objects.equals(oc.tradingClass, trady);
        Predicate<OptionChainDetails> isCBOE = oc -> Objects.equals(oc.exchange, exchange);
        // getFirst throws NoSuchElementException when no SPXW chain on CBOE exists. This is
        // outside the retry loop, so it aborts the trade immediately.
        OptionChainDetails ocd = oclist.stream().filter(isSPXWinclass).filter(isCBOE).toList().getFirst();

        //Filtere nach Expiration und Strike
        String expiry_near = helpers.getDTEString(2);
        logger.fine("filter for expiry date: " + expiry_near);
        // The near expiry is two DTE ahead and the far expiry is four. Both must be listed in the
        // chain, or the trade is aborted before any quotes are requested.
        if (!ocd.expirations.contains(expiry_near)) {
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + expiry_near);
        }
        logger.info(lang_strings.lookup("con_found") + " " + expiry_near);

        String expiry_far = helpers.getDTEString(4);
        logger.fine("filter for expiry date: " + expiry_far);
        if (!ocd.expirations.contains(expiry_far)) {
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + expiry_far);
        }
        logger.info(lang_strings.lookup("con_found") + " " + expiry_far);

        Set<Double> avail_strikes = ocd.strikes;
        //filter for Strikes in our range
        Predicate<Double> isBelowULPrice = s -> s < ulPrice;
        Predicate<Double> isInPutRange_min = s -> s > ulPrice - 200;
        List<Double> avail_put_strikes = avail_strikes.stream().filter(isBelowULPrice.and(isInPutRange_min)).sorted().collect(Collectors.toList());

        Predicate<Double> isAboveULPrice = s -> s > ulPrice;
        Predicate<Double> isInCallRange_max = s -> s < ulPrice + 200;
        List<Double> avail_call_strikes = avail_strikes.stream().filter(isAboveULPrice.and(isInCallRange_max)).sorted().collect(Collectors.toList());

        //remove open positions and orders from strike data
        logger.info("removing open positions and orders from the strikes.");
        // Each call filters the same list once per expiry, so a strike removed for either expiry
        // is unavailable to both legs of the calendar.
        helpers.removeOpenPositionAndOrderStrike(logger, ibwrapper, avail_call_strikes, expiry_near, "SPX", "C");
        helpers.removeOpenPositionAndOrderStrike(logger, ibwrapper, avail_call_strikes, expiry_far, "SPX", "C");
        helpers.removeOpenPositionAndOrderStrike(logger, ibwrapper, avail_put_strikes, expiry_near, "SPX", "P");
        helpers.removeOpenPositionAndOrderStrike(logger, ibwrapper, avail_put_strikes, expiry_far, "SPX", "P");
        logger.info("removing open positions and orders from the strikes done");
        order.setSearchText(lang_strings.lookup("open_trades_removed"));

        //Finde Strikes und Optionsgreeks passend zu unseren Strukturen
        logger.info("Search for Contracts matching the specified criteria.");
        OptionQuote shortPut = null;
        OptionQuote longPut = null;
        OptionQuote shortCall = null;
        OptionQuote longCall = null;
        int counter = 0;
        boolean con_found = false;
        // Up to three search passes, with 30 seconds between them. Quotes and greeks are requested
        // again on each pass. The NoSuchElementException from the third failed pass propagates to
        // the caller.
        while(!con_found) {
        try {
            logger.info("");
            logger.info("Run Nr.: " + (counter + 1));
            //check all strikes and get the expiration date, and their prices/greeks

            List<OptionQuote> resultsCallBack = helpers.validateStrikesAndGetGreeksSPXW(
                    avail_call_strikes, "C", expiry_far, logger, ibwrapper, logrequests);
            List<OptionQuote> resultsCallFront = helpers.validateStrikesAndGetGreeksSPXW(
                    avail_call_strikes, "C", expiry_near, logger, ibwrapper, logrequests);
            List<OptionQuote> resultsPutBack = helpers.validateStrikesAndGetGreeksSPXW(
                    avail_put_strikes, "P", expiry_far, logger, ibwrapper, logrequests);
            List<OptionQuote> resultsPutFront = helpers.validateStrikesAndGetGreeksSPXW(
                    avail_put_strikes, "P", expiry_near, logger, ibwrapper, logrequests);

            // SHORT PUT BESTIMMEN
            //filter put list for matching selection criteria (0.05 weniger bis 0.05 mehr als Deltawert) for the delta
            double putDeltaStart = -0.2;
            double putDeltaRange = 0.05;
            double sp_Delta = putDeltaStart;

            // Distanz zum Ziel (put_delta) prüfen und kleinstes/nächstes Element finden
            shortPut = resultsPutFront.stream()
                    //check if delta is in range or above
                    .filter(x -> {
                        if (x.getDelta() >= sp_Delta - putDeltaRange) {
                            return true;
                        }
                        return false;
                    })
                    //check if delta is in range or below
                    .filter(x -> {
                        if (x.getDelta() <= sp_Delta + putDeltaRange) {
                            return true;
                        }
                        return false;
                    })
                    .min(Comparator.comparingDouble(d -> Math.abs(d.getDelta() - sp_Delta)))
                    // wenn kein element in Liste -> hier fliegt ein Fehler
                    .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put"));
            logger.info("SP: " + shortPut.getShortDescription());


            //LONG PUT BESTIMMEN
            //filter put list for matching strike to SP
            double sp_Strike = shortPut.details.contract().strike();
            // Exact Double equality: the long put must have the identical strike, in the far
            // expiry, to pair with the short put.
            Predicate<Double> sameStrike = s -> s.equals(sp_Strike);
            longPut = resultsPutBack.stream().filter(x -> sameStrike.test(x.details.contract().strike())).findFirst()
                    .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Put"));
            logger.info("LP: " + longPut.getShortDescription());

            //SHORT CALL
            double callDeltaStart = 0.2;
            double callDeltaRange = 0.05;
            double sc_Delta = callDeltaStart;

            shortCall = resultsCallFront.stream()
                    //check if delta is in range or above
                    .filter(x -> {
                        if (x.getDelta() >= sc_Delta - callDeltaRange) {
                            return true;
                        }
                        return false;
                    })
                    //check if delta is in range or below
                    .filter(x -> {
                        if (x.getDelta() <= sc_Delta + callDeltaRange) {
                            return true;
                        }
                        return false;
                    })
                    .min(Comparator.comparingDouble(d -> Math.abs(d.getDelta() - sc_Delta)))
                    //wenn kein element in Liste -> hier fliegt ein Fehler
                    .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Call"));
            logger.info("SC: " + shortCall.getShortDescription());


            //LONG CALL
            double sc_Strike = shortCall.details.contract().strike();
            // The long call uses the same strike as the short call, but in the far expiry.
            Predicate<Double> sameStrike2 = s -> s.equals(sc_Strike);
            longCall = resultsCallBack.stream().filter(x -> sameStrike2.test(x.details.contract().strike())).findFirst()
                    .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Call"));
            logger.info("LC: " + longCall.getShortDescription());

        } catch (NoSuchElementException e) {
            counter++;
            // counter counts failed passes and reaches 3 on the third failure.
            if (counter == 3) {
                throw(e);
            }
            olf.printLogAndUI(lang_strings.lookup("no_con_found_retry"));
            try {
                // An interrupt during the wait is rethrown unchecked and ends the trade.
                TimeUnit.SECONDS.sleep(30);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
            continue;
        }
            // This runs only after all four legs were found. The quote contracts are replaced by
            // full details from IB before ordering. getFirst throws if IB returns no details.
            con_found = true;
            // update full contract from IB, replacing the contract in the optionquote object directly
            List<ContractDetails> lpCDlist = ibwrapper.fetchContractDetailsSynchronously(longPut.details.contract());
            longPut.details.contract(lpCDlist.getFirst().contract());

            List<ContractDetails> spCDlist = ibwrapper.fetchContractDetailsSynchronously(shortPut.details.contract());
            shortPut.details.contract(spCDlist.getFirst().contract());

            List<ContractDetails> lcCDlist = ibwrapper.fetchContractDetailsSynchronously(longCall.details.contract());
            longCall.details.contract(lcCDlist.getFirst().contract());

            List<ContractDetails> scCDlist = ibwrapper.fetchContractDetailsSynchronously(shortCall.details.contract());
            shortCall.details.contract(scCDlist.getFirst().contract());
        }

        order.setSearchOk();
        order.setOrderWarning();


        logger.info("Build and Place buy Order");
        int quantityFilled = 0;
        double entryOrderPriceFilled = 0.0;
        int cancels = 0;
        // Post-increment allows at most 10 entry attempts; cancels is already 1 on the first pass,
        // so the recalculation notice below only appears from the second pass on. Any fill above
        // zero, partial included, ends the loop.
        while (quantityFilled <= 0 && cancels++ < 10) {
            // All four quotes are refreshed on every attempt, so each new limit order is priced
            // from current market data.
            longPut = orderhelper.getOptionDetails(longPut.details,ibwrapper);
            shortPut = orderhelper.getOptionDetails(shortPut.details, ibwrapper);
            longCall = orderhelper.getOptionDetails(longCall.details, ibwrapper);
            shortCall = orderhelper.getOptionDetails(shortCall.details, ibwrapper);
            logger.info("Short Put (front exp.):");
            logger.info(shortPut.getShortDescription());
            logger.info("Long Put (back exp.):");
            logger.info(longPut.getShortDescription());
            logger.info("Short Call (front exp.):");
            logger.info(shortCall.getShortDescription());
            logger.info("Long Call (back exp.):");
            logger.info(longCall.getShortDescription());

            if (cancels > 1) {
                olf.printLogAndUI("Preis neuberechnen.");
            }

            int entryOrderId = orderhelper.EntryDCwithLimitOrderGenericAndExit(shortPut, longPut, shortCall,
                    longCall, "SPX", contracts, logger, ibwrapper, account_id_config, debit_offset, 0,
                    account_id, auto_transmit, "5cent", 50, 13, 45, 5, 0);
            order.setOrderOk();
            order.setFillWarning();
            //Wait for fill
            logger.info("Wait for Fill.");
            OpenOrderDetails FilledEntryOrder = orderhelper.waitForOrderToBeFilledOrCancel(entryOrderId, 1, ibwrapper, logger, lang_strings);
            logger.info("entry order: ");
            logger.info(FilledEntryOrder.toString());
            logger.info("Order: " + FilledEntryOrder.getStatus() + ", " + FilledEntryOrder.getFilled() + ", " + priceFormat.format(FilledEntryOrder.getAvgFillPrice()) + "$");

            // Filled quantity is narrowed from long to int.
            quantityFilled = (int) FilledEntryOrder.getFilled().longValue();
            entryOrderPriceFilled = FilledEntryOrder.getAvgFillPrice();
        }

        // quantityFilled stays 0 only if every entry attempt ended without any fill.
        if(quantityFilled > 0) {
            order.setFillOk();
            order.setExitOk();

            //calculate realized prices

            try {
                // Short pause before the positions are queried for average prices after the fill.
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
            // Positions are fetched again for each leg.
            double LPavg = orderhelper.getAvgPriceOfPosition(longPut.details.contract().conid(), logger, ibwrapper.getPositionsSync(logger));
            // Average cost divided by the contract multiplier and rounded to cents. For example,
            // 1234.56 with multiplier "100" gives 12.35. The multiplier is a string, and a
            // non-numeric value makes Double.valueOf throw.
            double LPprice = Math.round(LPavg / Double.valueOf(longPut.details.contract().multiplier()) * 100.0) / 100.0d;
            double SPavg = orderhelper.getAvgPriceOfPosition(shortPut.details.contract().conid(), logger, ibwrapper.getPositionsSync(logger));
            double SPprice = Math.round(SPavg / Double.valueOf(shortPut.details.contract().multiplier()) * 100.0) / 100.0d;
            double LCavg = orderhelper.getAvgPriceOfPosition(longCall.details.contract().conid(), logger, ibwrapper.getPositionsSync(logger));
            double LCprice = Math.round(LCavg / Double.valueOf(longCall.details.contract().multiplier()) * 100.0) / 100.0d;
            double SCavg = orderhelper.getAvgPriceOfPosition(shortCall.details.contract().conid(), logger, ibwrapper.getPositionsSync(logger));
            double SCprice = Math.round(SCavg / Double.valueOf(shortCall.details.contract().multiplier()) * 100.0) / 100.0d;

            String OptionStratLink = helpers.buildDCOptionStratURL(LPprice, longPut, SPprice, shortPut, LCprice, longCall, SCprice, shortCall);
            olf.printLogAndUI(lang_strings.lookup("trade_succ_opend"));
            olf.printLogAndUI(lang_strings.lookup("quantity") + ": " + quantityFilled);
            olf.printLogAndUI("OptionStrat: " + OptionStratLink);
            // Telegram notification is off unless the key is set.
            if (config.getBoolean("send_telegram_notification", false)) {
                TelegramNotifier tn = new TelegramNotifier();
                String lineSeparator = System.lineSeparator();
                StringBuilder sb = new StringBuilder();
                sb.append(lang_strings.lookup("entry") + " " + config.getString("nickname_human") + " Trade");
                sb.append(lineSeparator);
                sb.append(lang_strings.lookup("price") + ": " + priceFormat.format(entryOrderPriceFilled));
                sb.append(lineSeparator);
                sb.append(lang_strings.lookup("quantity") + ": " + quantityFilled);
                sb.append(lineSeparator);
                sb.append(OptionStratLink);
                tn.sendMessage(config.getString("telegram_chat_id"), sb.toString(), logger);
            }
        }
        else {
            // when the order was not filled
            order.setFillNeutral();
            order.setOrderError();
            order.setOrderText(lang_strings.lookup("entry_not_filled"));

            olf.printLogAndUI(lang_strings.lookup("entry_not_filled"));
        }
    }



    /**
     * Opens a double calendar on SPX. It sells the 0 DTE put and call at the strike nearest the
     * index and buys the 1 DTE put and call at the same strikes. It then places one combo limit
     * order, reprices it while it works, and places the exit for whatever filled. All failures
     * surface as RuntimeException or NoSuchElementException.
     */
    public void executeFOMCDCTrade(Logger logger, EWrapperImpl m_client, PropertiesConfiguration config, OrderStatusPanel orderStatusPanel, LogOnlyFrame logOnlyFrame) {
        ContractHelper ch = new ContractHelper();
        double rel_offset = config.getDouble("buy_price_offset");
        boolean transmitOrders = config.getBoolean("auto_transmit_orders");
        String accountId = config.getString("account_id");
        String nick = config.getString("nickname");

        // Half-width, in index points, of the strike window around the price.
        int strikeList_low = 20;
        int strikeList_high = 20;
        Contract index = ch.get_SPX_index();

        String tradingclass = "SPXW";
        String exchange = "CBOE";

        boolean debugMode = config.getBoolean("debug", false);

        orderStatusPanel.resetAll();
        orderStatusPanel.setEntryOk();

        // Sicherstellen, dass das Dezimaltrennzeichen immer ein Punkt ist
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", symbols);

        Helpers helpers = new Helpers();
        OrderHelper oh = new OrderHelper();
        TradeBotModules mh = new TradeBotModules();

        if(!m_client.isConnected()){m_client = mh.reconnectTWSifNotConnected(logger, m_client, config);}
        // After one reconnect attempt, a still missing connection stops the run before anything is
        // requested.
        if(!m_client.isConnected()){throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));}
        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, m_client, config);
        ArrayList accsum = helpers.getAccSummeryWithRetry(m_client, logger);
        double nlv = helpers.getNLVFromAS(logger, config, accsum, m_client);
        double maintenanceMargin = helpers.getMaintMarginFromAS(logger, config, accsum, m_client);
        logger.info("NLV: " + nlv);
        logger.info("MaintMargin: " + maintenanceMargin);

        orderStatusPanel.setConnectionOk();
        orderStatusPanel.setPriceWarning();

        logger.info("Validate: " + index.symbol());
        ContractDetails indexdetails = helpers.validateContractWithRetry(m_client, logger, index);

        logger.info("Validated: " + indexdetails.longName());
        double spxtickerPrice = getAndPrintUnderlyingPrice(logger, m_client, index, indexdetails);
        orderStatusPanel.setPriceText(index.symbol() + ": " + df.format(spxtickerPrice));
        orderStatusPanel.setPriceOk();

        orderStatusPanel.setIndicatorNeutral();
        orderStatusPanel.setIndicatorText(lang_strings.lookup("indicator_ignored"));
        orderStatusPanel.setSearchWarning();

        ArrayList<OptionChainDetails> chains = m_client.reqOptChainGeneric(indexdetails);
        // Only SPXW chains listed on CBOE are used, so that the daily expirations are available.
        Predicate<OptionChainDetails> isMatchingTradingClass = chain -> Objects.equals(chain.tradingClass, tradingclass);
        Predicate<OptionChainDetails> isMatchingExchange = chain -> Objects.equals(chain.exchange, exchange);
        List<OptionChainDetails> filteredChains = chains.stream().filter(isMatchingTradingClass).filter(isMatchingExchange).toList();

        // getFirst throws NoSuchElementException when no SPXW chain on CBOE is returned. This
        // happens outside the retry loop, so it ends the run.
        OptionChainDetails firstMatchingChain = filteredChains.getFirst();
        // The string is compared via contains against the chain's expirations, so it must use the
        // same format.
        String filter_expiry_date = helpers.getDTEString(0);
        logger.fine("filter for expiry date: " + filter_expiry_date);

        //are 0 DTE available?
        if (!firstMatchingChain.expirations.contains(filter_expiry_date)){
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + filter_expiry_date);
        }else{
            String msg = lang_strings.lookup("con_found") + " " + filter_expiry_date;
            logOnlyFrame.verifyLogger();
        }

        //are 1 DTE available?
        String filter_expiry_date1 = helpers.getDTEString(1);
        logger.fine("filter for expiry date: " + filter_expiry_date1);

        if (!firstMatchingChain.expirations.contains(filter_expiry_date1)){
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + filter_expiry_date1);
        }else{
            String msg = lang_strings.lookup("con_found") + " " + filter_expiry_date1;
            logOnlyFrame.verifyLogger();
        }

        double underlying = spxtickerPrice;

        Set<Double> strikes = firstMatchingChain.strikes;
        // The window is open on both ends, half-width 20. With SPX at 5000, strikes run from above
        // 4980 to below 5020, so 4980 and 5020 themselves are excluded. Puts and calls get the
        // same window.
        Predicate<Double> isWithinPutStrikeLowerPrice = p -> p<(spxtickerPrice+strikeList_low);
        Predicate<Double> isWithinPutStrikeHigherPrice = p -> p>(underlying-strikeList_high);
        List<Double> putstrikes = strikes.stream().filter(isWithinPutStrikeLowerPrice.and(isWithinPutStrikeHigherPrice)).sorted().collect(Collectors.toList());

        Predicate<Double> isWithinCallStrikeHigherPrice = p -> p>(underlying-strikeList_low);
        Predicate<Double> isWithinCallStrikeLowerPrice = p -> p<(spxtickerPrice+strikeList_high);
        List<Double> callstrikes = strikes.stream().filter(isWithinCallStrikeHigherPrice.and(isWithinCallStrikeLowerPrice)).sorted().collect(Collectors.toList());

        logger.info("removing open positions and orders from the strikes.");
        // Both expiries are checked against the same strike lists before any quote is requested.
        helpers.removeOpenPositionAndOrderStrike(logger, m_client, callstrikes,filter_expiry_date, "SPX", "C");
        helpers.removeOpenPositionAndOrderStrike(logger, m_client, callstrikes,filter_expiry_date1, "SPX", "C");
        helpers.removeOpenPositionAndOrderStrike(logger, m_client, putstrikes,filter_expiry_date, "SPX", "P");
        helpers.removeOpenPositionAndOrderStrike(logger, m_client, putstrikes,filter_expiry_date1, "SPX", "P");
        logger.info("removing open positions and orders from the strikes done");
        orderStatusPanel.setSearchText(lang_strings.lookup("open_trades_removed"));

        logger.info("Search for Contracts matching the specified criteria.");
        int maxRetries = 3;
        int attemptCount = 0;

        OptionQuote shortput;
        OptionQuote longput;
        OptionQuote shortcall;
        OptionQuote longcall;
        // At most three attempts. Only NoSuchElementException is retried, with 10 s between tries,
        // and the third failure is rethrown. Any other exception leaves at once.
        while (true) {
            try {
                logger.info("");
                logger.info("Run Nr.: " + (attemptCount + 1));

                List<OptionQuote> DC_call1 = helpers.validateStrikesAndGetGreeksOnlyAsk(callstrikes, "C", filter_expiry_date1, "SPX", logger, m_client, debugMode);
                List<OptionQuote> DC_call0 = helpers.validateStrikesAndGetGreeksOnlyAsk(callstrikes, "C", filter_expiry_date, "SPX", logger, m_client, debugMode);
                List<OptionQuote> DC_put1 = helpers.validateStrikesAndGetGreeksOnlyAsk(putstrikes, "P", filter_expiry_date1, "SPX", logger, m_client, debugMode);
                List<OptionQuote> DC_put0 = helpers.validateStrikesAndGetGreeksOnlyAsk(putstrikes, "P", filter_expiry_date, "SPX", logger, m_client, debugMode);

                //use now not the underlying Price from the beginning and Calculate the last Price of the Index again.
                double spx = getAndPrintUnderlyingPrice(logger, m_client, index, indexdetails);

                shortput = DC_put0.stream().min(Comparator.comparingDouble(o -> Math.abs(o.details.contract().strike() - spx))).orElseThrow(() -> new NoSuchElementException((lang_strings.lookup("no_con_found_with_criteria") + " Short Put")));
                logger.info("SP: " + shortput.getShortDescription());
                double put1s = shortput.details.contract().strike();

                // The long leg must have exactly the short strike in the 1 DTE expiry. A missing
                // strike counts as "not found" and triggers a retry.
                longput = DC_put1.stream().filter(c -> Double.valueOf(c.details.contract().strike()).equals(put1s)).findFirst().orElse(null);
                if (longput == null) {throw new NoSuchElementException((lang_strings.lookup("no_con_found_with_criteria") + " Long Put"));}
                logger.info("LP: " + longput.getShortDescription());

                shortcall = DC_call0.stream().min(Comparator.comparingDouble(o -> Math.abs(o.details.contract().strike() - spx))).orElseThrow(() -> new NoSuchElementException((lang_strings.lookup("no_con_found_with_criteria") + " Short Call")));
                logger.info("SC: " + shortcall.getShortDescription());
                double call1s = shortcall.details.contract().strike();

                longcall = DC_call1.stream().filter(c -> Double.valueOf(c.details.contract().strike()).equals(call1s)).findFirst().orElse(null);
                if (longcall == null) {throw new NoSuchElementException((lang_strings.lookup("no_con_found_with_criteria") + " Long Call"));}
                logger.info("LC: " + longcall.getShortDescription());
                break; //if no Exception, break the while loop.

            } catch (NoSuchElementException e) {
                attemptCount++;
                if (attemptCount == maxRetries) {
                    throw e;
                } else {
                    String msg = lang_strings.lookup("no_con_found_retry");
                    logOnlyFrame.verifyLogger();

                    //Sleep for 10 Seconds if no Contract was found.
                    try {TimeUnit.SECONDS.sleep(10);} catch (InterruptedException e1) {throw new RuntimeException(e1);}
                }
            }
        }

        //get the "correct" Contract that is also available from IB
        longput.details.contract(m_client.fetchContractDetailsSynchronously(longput.details.contract()).getFirst().contract());
        shortput.details.contract(m_client.fetchContractDetailsSynchronously(shortput.details.contract()).getFirst().contract());
        longcall.details.contract(m_client.fetchContractDetailsSynchronously(longcall.details.contract()).getFirst().contract());
        shortcall.details.contract(m_client.fetchContractDetailsSynchronously(shortcall.details.contract()).getFirst().contract());

        logOnlyFrame.verifyLogger();
        shortput.getShortDescription();
        logOnlyFrame.verifyLogger();

        logOnlyFrame.verifyLogger();
        longput.getShortDescription();
        logOnlyFrame.verifyLogger();

        logOnlyFrame.verifyLogger();
        shortcall.getShortDescription();
        logOnlyFrame.verifyLogger();

        logOnlyFrame.verifyLogger();
        longcall.getShortDescription();
        logOnlyFrame.verifyLogger();

        // Net debit per combo in USD, using mid prices and a fixed multiplier of 100. Example:
        // long put 6.20 + long call 6.00 − short call 3.10 − short put 3.30 = 5.80, which gives
        // 580 USD.
        double comboPrice = (longput.getMidPrice() + longcall.getMidPrice() - shortcall.getMidPrice() - shortput.getMidPrice()) * 100.0;
        String cpstring = "Combo Price: " +  df.format(comboPrice) + " USD";
        logOnlyFrame.verifyLogger();

        int numberOfContracts = 1;

        // The variant must equal one of these two texts exactly after strip. Any other value
        // aborts before an order is placed.
        if (config.getString("alloc_variant").strip().equals("Variante 1: Fixed Allocation")){
            numberOfContracts = config.getInt("contracts_number");

        }else if (config.getString("alloc_variant").strip().equals("Variante 2: Variable Allocation")){
            double perc_of_NLV = config.getDouble("allocation_percent");
            String nlvString = "NLV: " + df.format(nlv) + " USD";
            logOnlyFrame.verifyLogger();

            String percString = "Allocation of the NLV: " + df.format(perc_of_NLV) + " %";
            logOnlyFrame.verifyLogger();

            double maxRisk = nlv * (perc_of_NLV/100);
            String maxRankString = "Max Risk: " + df.format(maxRisk) + " USD";
            logOnlyFrame.verifyLogger();

            // Floors the risk budget divided by the debit. Example: NLV 100000 at 5 % gives 5000 /
            // 580 = 8.62, so 8 contracts. A budget smaller than one combo floors to 0, which the
            // size check below rejects.
            numberOfContracts = (int) Math.floor(maxRisk / comboPrice);

        }else{
            throw new RuntimeException("Trade Variant invalid");
        }

        // Covers both variants, so a configured contracts_number of 0 or less is refused as well.
        if(numberOfContracts <= 0){
            throw new RuntimeException("Trade size invalid. " + numberOfContracts);
        }
        String numberOfContractsString = "Number of Contracts: " + numberOfContracts;
        logOnlyFrame.verifyLogger();


        orderStatusPanel.setSearchOk();
        orderStatusPanel.setFillWarning();

        logger.info("Build and Place buy Order");
        // Places the combo for the computed size. The returned id is what the polling loop looks
        // up.
        int buyOrderId = oh.EntryDCwithLimitOrderGeneric(shortput, longput, shortcall, longcall, "SPX", numberOfContracts, logger, m_client, accountId, rel_offset, 0, nick, transmitOrders, "5cent");
        orderStatusPanel.setOrderOk();
        orderStatusPanel.setExitWarning();

        OpenOrderDetails buy_order = null;
        int i = 0;
        // Polls once per second for at most 800 rounds, plus lookup time. It stops early on
        // Filled, Inactive or Cancelled, or after 16:00 Eastern. The stop checks run only while
        // the order can be found.
        while (i < 800) {
            i++;
            try {Thread.sleep(1000);} catch (InterruptedException e) {throw new RuntimeException(e);}


            buy_order = oh.getOrderByOrderId(logger, buyOrderId, m_client.getOpenOrderdetails());

            if (buy_order != null) {
                // Logs status on the first round and every fifth round after that.
                if (i % 5 == 0 || i == 1) {
                    logger.info("Order status: " + buy_order.getStatus() + ", filled: " + buy_order.getFilled() + ", remaining: " + buy_order.getRemaining());
                }

                // Every 200 rounds (about 200 s), refreshes all four quotes and resubmits the
                // remaining quantity at the new price.
                if (i % 200 == 0) {
                    logger.info("Update order with current price");
                    longput = oh.getOptionDetails(longput.details, m_client);
                    shortput = oh.getOptionDetails(shortput.details, m_client);
                    longcall = oh.getOptionDetails(longcall.details, m_client);
                    shortcall = oh.getOptionDetails(shortcall.details, m_client);

                    // Re-reads the order so the remaining quantity passed below is current. The
                    // new entry call gets the existing id, while the first placement passed 0.
                    buy_order = oh.getOrderByOrderId(logger, buyOrderId, m_client.getOpenOrderdetails());
                    // Keeps whatever id the call returns, so every later lookup and cancel follows
                    // the resubmitted order.
                    buyOrderId = oh.EntryDCwithLimitOrderGeneric(shortput, longput, shortcall, longcall, "SPX", (int) buy_order.getRemaining().longValue(), logger, m_client, accountId, rel_offset, buyOrderId, nick, transmitOrders, "5cent");
                }

                if (buy_order.getStatus().equals("Filled")) {

                    break;
                } else if (buy_order.getStatus().equals("Inactive") || buy_order.getStatus().equals("Cancelled")) {
                    logger.warning("order canceled by the system");
                    break;
                }

                // 16:00 Boersenschluss
                if (helpers.isAfterTimeEastern(16, 00, logger)) {
                    logger.warning("Stock Exchange Closed.");
                    break;
                }
            }else{
                logger.fine("current order is null");
            }
        }
        // Short pause before the final read of the order after the loop ends.
        try {Thread.sleep(2000);} catch (InterruptedException e) {throw new RuntimeException(e);}

        logger.info("request current order");
        buy_order = oh.getOrderByOrderId(logger, buyOrderId, m_client.getOpenOrderdetails());
        // If the order can no longer be found, it is cancelled by id and the run fails as not
        // filled.
        if (buy_order == null) {
            logger.info("requested order is null");

            m_client.cancelOrderbyId(buyOrderId);
            orderStatusPanel.setOrderError();
            orderStatusPanel.setFillText(lang_strings.lookup("entry_not_filled"));
            throw new RuntimeException(lang_strings.lookup("entry_not_filled"));
        }

        // Only a not fully filled order is cancelled. An already filled part stays open and goes
        // on to the exit below. Fill figures used afterwards come from the read just above, taken
        // before this cancel.
        if (!buy_order.getStatus().equals("Filled")) {
            logger.info("request cancel order");
            m_client.cancelOrderbyId(buyOrderId);
        }

        try {Thread.sleep(2000);} catch (InterruptedException e) {throw new RuntimeException(e);}

        logger.info("combo price: " + buy_order.getAvgFillPrice() + ", qty: " + buy_order.getFilled());
        logger.fine("order status: " + buy_order.getStatus());
        if(buy_order.getFilled().longValue() == 0){
            logOnlyFrame.verifyLogger();
        }
        if(buy_order.getFilled().longValue() > 0 && buy_order.getRemaining().longValue() > 0){
            logOnlyFrame.verifyLogger();
        }
        if(buy_order.getStatus().equals("Filled")){
            logOnlyFrame.verifyLogger();
        }

        // 4. Exit
        int filledQty = (int) buy_order.getFilled().longValue();
        double comboAvgPrice = buy_order.getAvgFillPrice();
        String avgString = "Quantity filled: " + filledQty;
        logOnlyFrame.verifyLogger();

        if (filledQty > 0) {

            orderStatusPanel.setFillOk();
            orderStatusPanel.setExitOk();

            avgString = "Fill price of the combo: " +  comboAvgPrice;
            logOnlyFrame.verifyLogger();

            oh.ExitDCGenericTrade(shortput, longput, shortcall, longcall, filledQty, comboAvgPrice, logger, m_client, accountId, "SPX", nick, 0, 13, 40);
            orderStatusPanel.setExitOk();

            //read Positions again to get accurate avg price
            double avgPutBuyPrice = (double) Math.round(oh.getAvgPriceOfPosition(longput.details.contract().conid(), logger, m_client.getPositionsSync(logger)) / Double.valueOf(longput.details.contract().multiplier()) * 100) / 100;
            double avgPutSellPrice = (double) Math.round(oh.getAvgPriceOfPosition(shortput.details.contract().conid(), logger, m_client.getPositionsSync(logger)) / Double.valueOf(shortput.details.contract().multiplier()) * 100) / 100;
            double avgCallBuyPrice = (double) Math.round(oh.getAvgPriceOfPosition(longcall.details.contract().conid(), logger, m_client.getPositionsSync(logger)) / Double.valueOf(longcall.details.contract().multiplier()) * 100) / 100;
            double avgCallSellPrice = (double) Math.round(oh.getAvgPriceOfPosition(shortcall.details.contract().conid(), logger, m_client.getPositionsSync(logger)) / Double.valueOf(shortcall.details.contract().multiplier()) * 100) / 100;

            String optionStratUrl = helpers.buildDCOptionStratURL(avgPutBuyPrice, longput, avgPutSellPrice, shortput, avgCallBuyPrice, longcall, avgCallSellPrice, shortcall);

            avgString = lang_strings.lookup("trade_succ_opend");
            logOnlyFrame.verifyLogger();

            avgString = lang_strings.lookup("quantity") + ": " + filledQty;
            logOnlyFrame.verifyLogger();

            avgString = "OptionStrat: " + optionStratUrl;
            logOnlyFrame.verifyLogger();

            // Off unless send_telegram_notification is set. The message carries the combo fill
            // price, quantity and OptionStrat link.
            if (config.getBoolean("send_telegram_notification", false)){
                TelegramNotifier tn = new TelegramNotifier();

                StringBuilder message = new StringBuilder();
                message.append(lang_strings.lookup("entry") + " " + config.getString("nickname_human") + " Trade");
                message.append(System.lineSeparator());
                message.append(lang_strings.lookup("price") + ": " + df.format(comboAvgPrice));
                message.append(System.lineSeparator());
                message.append(lang_strings.lookup("quantity") + ": " + filledQty);
                message.append(System.lineSeparator());
                message.append(optionStratUrl);

                tn.sendMessage(config.getString("telegram_chat_id"), message.toString(), logger);
            }

        } else {
            orderStatusPanel.setOrderError();
            orderStatusPanel.setFillText(lang_strings.lookup("entry_not_filled"));
            throw new RuntimeException(lang_strings.lookup("entry_not_filled"));
        }

        try {Thread.sleep(5000);} catch (InterruptedException e) {throw new RuntimeException(e);}
    }




    /**
     * Opens one inverse iron butterfly on SPX for today's expiry: connect, validate the index,
     * pick strikes, place a combo limit order, wait for a fill, then cancel any rest. Any failure
     * surfaces as a runtime exception.
     */
    public void executeIIBFTrade(Logger logger,EWrapperImpl m_client,PropertiesConfiguration config, OrderStatusPanel orderStatusPanel, ErrorLogFrame errorLogFrame) {

        ContractHelper ibUtils = new ContractHelper();

        int contractsToOpen = config.getInt("contracts_number");
        double dblBuyPriceSlippage = config.getDouble("buy_price_offset");
        boolean auto_transmit_entry_orders = config.getBoolean("auto_transmit_orders");

        String intAccount = config.getString("account_id");
        String nickname = config.getString("nickname");

        Contract SPX_index = ibUtils.get_SPX_index();

        String optionSymbol = "SPX";
        String optionExchange = "CBOE";
        boolean intLogPrices;

        //Helpers options
        intLogPrices = config.getBoolean("debug", false);

        String numberFormat = "#0.00";
        // The US locale forces a dot as the decimal separator, e.g. 5012.3 prints as 5012.30.
        DecimalFormatSymbols unusualSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decimalFormat = new DecimalFormat(numberFormat, unusualSymbols);

        Helpers h = new Helpers();
        OrderHelper orderHelpers = new OrderHelper();
        TradeBotModules tb = new TradeBotModules();

        orderStatusPanel.resetAll();
        orderStatusPanel.setEntryOk();

        // One reconnect attempt is made. If it still fails, the entry aborts before anything is
        // requested.
        if (!m_client.isConnected()) {
            m_client = tb.reconnectTWSifNotConnected(logger,m_client,config);
        }
        if (!m_client.isConnected()) {
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, m_client,config);
        orderStatusPanel.setConnectionOk();

        orderStatusPanel.setPriceWarning();
        logger.info("Validate: " + SPX_index.symbol());
        List<ContractDetails> SPX_contractDetailsList = m_client.fetchContractDetailsSynchronously(SPX_index);
        ContractDetails SPX_contractDetails = SPX_contractDetailsList.getFirst();
        if(SPX_contractDetails == null)
        {
            throw new RuntimeException(lang_strings.lookup("ul_not_found"));
        }else{
            String verifiedDescription = "Validated: " + SPX_contractDetails.longName();
            errorLogFrame.verifyLogger();
        }

        double UnderlyingPriceCurrent = getAndPrintUnderlyingPrice(logger, m_client, SPX_index, SPX_contractDetails);
        orderStatusPanel.setPriceText(SPX_index.symbol() + ": " + decimalFormat.format(UnderlyingPriceCurrent));
        orderStatusPanel.setPriceOk();

        logger.info("check indicator");
        // With the indicator condition off, the entry goes ahead without checking market
        // conditions.
        if (config.getBoolean("ta_entry_condition")) {
            orderStatusPanel.setIndicatorWarning();
            checkMarketConditionIIBFTrade(logger, m_client, config);
            orderStatusPanel.setIndicatorOk();
        } else {
            orderStatusPanel.setIndicatorNeutral();
            orderStatusPanel.setIndicatorText(lang_strings.lookup("indicator_ignored"));
            logger.info(lang_strings.lookup("indicator_ignored"));
        }

        try {
            TimeUnit.MILLISECONDS.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        orderStatusPanel.setSearchWarning();
        ArrayList<OptionChainDetails> callOptionNearest = m_client.reqOptChainGeneric(SPX_contractDetails);

        // Only SPXW options listed on CBOE are used. If no chain matches, getFirst throws.
        OptionChainDetails callOptionNearestDetails = callOptionNearest.stream().filter(o -> Objects.equals(o.tradingClass, "SPXW")).filter(o -> Objects.equals(o.exchange, optionExchange)).toList().getFirst();

        String compExpiryDateString = h.getDTEString(0);

        logger.fine("filter for expiry date: " + compExpiryDateString);

        // The trade needs an expiry matching the date from getDTEString(0); without one the run
        // stops.
        if (callOptionNearestDetails.expirations.stream().noneMatch(x -> x.equals(compExpiryDateString))) {
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + compExpiryDateString);
        } else {
            String foundDescription = lang_strings.lookup("con_found") + " " + compExpiryDateString;
            errorLogFrame.verifyLogger();
        }

        Set<Double> strikesAll = callOptionNearestDetails.strikes;
        double finalUnderlyingPriceCurrent = UnderlyingPriceCurrent;

        // Call strikes are kept strictly between price minus 10 and price plus 50, e.g. at 5000
        // that is 4990 to 5050 exclusive, which leaves room for the long call plus 30.
        Predicate<Double> isStrikeInRangeCallAfterPlus = strike -> strike > finalUnderlyingPriceCurrent - 10;
        Predicate<Double> isStrikeInRangeCallBeforePlus = strike -> strike < finalUnderlyingPriceCurrent + 50;
        List<Double> strikesListCall = strikesAll.stream().filter(isStrikeInRangeCallAfterPlus.and(isStrikeInRangeCallBeforePlus)).sorted().collect(Collectors.toList());

        // Put strikes are kept strictly between price minus 50 and price plus 10, e.g. at 5000
        // that is 4950 to 5010 exclusive.
        Predicate<Double> isStrikeInRangePutAfterMinus = strike -> strike < finalUnderlyingPriceCurrent + 10;
        Predicate<Double> isStrikeInRangePutBeforeMinus = strike -> strike > finalUnderlyingPriceCurrent - 50;
        List<Double> strikesListPut = strikesAll.stream().filter(isStrikeInRangePutAfterMinus.and(isStrikeInRangePutBeforeMinus)).sorted().collect(Collectors.toList());

        logger.info("removing open positions and orders from the strikes.");

        // Strikes that already have an open position or order at this expiry are dropped so the
        // new trade does not reuse them.
        h.removeOpenPositionAndOrderStrike(logger, m_client, strikesListCall, compExpiryDateString, "SPX", "C");
        h.removeOpenPositionAndOrderStrike(logger, m_client, strikesListPut, compExpiryDateString, "SPX", "P");
        logger.info("removing open positions and orders from the strikes done");

        orderStatusPanel.setSearchText(lang_strings.lookup("open_trades_removed"));

        //SEARCH FOR CANDIDATES
        List<OptionQuote> putOptionsGrid = new ArrayList<>();
        List<OptionQuote> callOptionsGrid = new ArrayList<>();
        OptionQuote longCallOptionSQN, longPutOptionSQN, shortCallOptionSQN, shortPutOptionSQN;

        logger.info("Search for Contracts matching the specified criteria.");

        // Up to five search attempts are made, 30 seconds apart, because quotes may be incomplete
        // on a given run. Only NoSuchElementException is retried, and the fifth failure is
        // rethrown to the caller.
        int i = 0;
        while(true){

            try{

                logger.info("");
                logger.info("Run Nr.: " + (i + 1));
                UnderlyingPriceCurrent = getAndPrintUnderlyingPrice(logger, m_client, SPX_index, SPX_contractDetails);

                callOptionsGrid = h.validateStrikesAndGetGreeksSPXW(strikesListCall, "C", compExpiryDateString, logger, m_client,intLogPrices);
                putOptionsGrid = h.validateStrikesAndGetGreeksSPXW(strikesListPut, "P", compExpiryDateString, logger, m_client,intLogPrices);

                double finalUnderlyingPriceCurrent1 = UnderlyingPriceCurrent;

                {
                    double finalUnderlyingPriceCurrent2 = finalUnderlyingPriceCurrent1;
                    // The long call is the call strike closest to the latest underlying price. On
                    // a tie, min keeps the first one in encounter order.
                    longCallOptionSQN = callOptionsGrid.stream().min(Comparator.comparingDouble(x -> Math.abs(x.details.contract().strike() - finalUnderlyingPriceCurrent2))).orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " LC"));
                    logger.info("LC: " + longCallOptionSQN.getShortDescription());
                    // The short call must sit exactly 30 points above the long call, e.g. 5000
                    // gives 5030. The match is exact double equality, so only a strike listed at
                    // that value qualifies.
                    double finalLongCallOptionSQNStrikePlus =  longCallOptionSQN.details.contract().strike() + 30.0;
                    shortCallOptionSQN = callOptionsGrid.stream().filter(x -> Double.valueOf(x.details.contract().strike()).equals(finalLongCallOptionSQNStrikePlus)).findFirst().orElse(null);
                    if(shortCallOptionSQN == null){throw new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Call");}
                    logger.info("SC: " + shortCallOptionSQN.getShortDescription());

                    // The long put is chosen independently as the put strike closest to the same
                    // price.
                    longPutOptionSQN = putOptionsGrid.stream().min(Comparator.comparingDouble(x -> Math.abs(x.details.contract().strike() - finalUnderlyingPriceCurrent2))).orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " LP"));
                    logger.info("LP: " + longPutOptionSQN.getShortDescription());
                    // the short put is placed relative to the long call strike
                    double finalLongPutOptionSQNStrikePlus = longCallOptionSQN.details.contract().strike() - 30.0;
                    shortPutOptionSQN = putOptionsGrid.stream().filter(x -> Double.valueOf(x.details.contract().strike()).equals(finalLongPutOptionSQNStrikePlus)).findFirst().orElse(null);
                    if(shortPutOptionSQN == null){throw new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put");}
                    logger.info("SP: " + shortPutOptionSQN.getShortDescription());
                }

                break;

            }catch(NoSuchElementException E){

                i = i + 1;

                if(i == 5){
                    throw E;
                }else{
                    lang_strings.lookup("no_con_found_retry");
                    errorLogFrame.verifyLogger();
                    try {
                        TimeUnit.SECONDS.sleep(30);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        // Each leg's contract is replaced by the first contract TWS returns for it before fresh
        // quotes are taken. An empty result throws here.
        longCallOptionSQN.details.contract(m_client.fetchContractDetailsSynchronously(longCallOptionSQN.details.contract()).getFirst().contract());
        shortCallOptionSQN.details.contract(m_client.fetchContractDetailsSynchronously(shortCallOptionSQN.details.contract()).getFirst().contract());
        longPutOptionSQN.details.contract(m_client.fetchContractDetailsSynchronously(longPutOptionSQN.details.contract()).getFirst().contract());
        shortPutOptionSQN.details.contract(m_client.fetchContractDetailsSynchronously(shortPutOptionSQN.details.contract()).getFirst().contract());

        // Quotes are re-read after the search so the order is priced from current values rather
        // than the last search run.
        longCallOptionSQN = orderHelpers.getOptionDetails(longCallOptionSQN.details,m_client);
        shortCallOptionSQN = orderHelpers.getOptionDetails(shortCallOptionSQN.details,m_client);
        longPutOptionSQN = orderHelpers.getOptionDetails(longPutOptionSQN.details,m_client);
        shortPutOptionSQN = orderHelpers.getOptionDetails(shortPutOptionSQN.details,m_client);

        errorLogFrame.verifyLogger();
        shortCallOptionSQN.getShortDescription();
        errorLogFrame.verifyLogger();
        errorLogFrame.verifyLogger();
        longCallOptionSQN.getShortDescription();
        errorLogFrame.verifyLogger();
        errorLogFrame.verifyLogger();
        shortPutOptionSQN.getShortDescription();
        errorLogFrame.verifyLogger();
        errorLogFrame.verifyLogger();
        longPutOptionSQN.getShortDescription();
        errorLogFrame.verifyLogger();

        orderStatusPanel.setSearchOk();

        // entry order
        orderStatusPanel.setOrderWarning();

        i = 0;

        //BUILD AND PLACE BUY ORDER
        logger.info("Build and Place buy Order");

        // An order id of 0 is passed on first placement; the repricing step passes the current id
        // instead.
        int orderID = orderHelpers.EntryInverseIronBflyLimitOrderGeneric(shortCallOptionSQN, longCallOptionSQN, shortPutOptionSQN, longPutOptionSQN, optionSymbol, contractsToOpen, logger, m_client,  intAccount, dblBuyPriceSlippage, 0, nickname, auto_transmit_entry_orders, "5cent");
        orderStatusPanel.setOrderOk();

        //WAIT ON FILL
        orderStatusPanel.setFillWarning();
        i = 0;
        OpenOrderDetails currentOrder;
        // Polls about once a second for at most 800 rounds. A round where the order is not found
        // still counts toward the limit.
        while(i < 800)
        {
            i = i + 1;
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            currentOrder = orderHelpers.getOrderByOrderId(logger, orderID, m_client.getOpenOrderdetails());

            if(currentOrder == null)
            {
                logger.fine("current order is null");
                continue;
            }

            if(i % 5 == 0 || i == 1)
            {
                logger.info("Order status: " + currentOrder.getStatus() + ", filled: " + currentOrder.getFilled() + ", remaining: " + currentOrder.getRemaining());
            }

            // Every 200 rounds (200, 400, 600, 800) the four quotes are refreshed and the order is
            // resent for whatever quantity remains, keeping the id returned by that call.
            if(i % 200 == 0)
            {
                logger.info("Update order with current price");

                longCallOptionSQN = orderHelpers.getOptionDetails(longCallOptionSQN.details,m_client);
                shortCallOptionSQN = orderHelpers.getOptionDetails(shortCallOptionSQN.details,m_client);
                longPutOptionSQN = orderHelpers.getOptionDetails(longPutOptionSQN.details,m_client);
                shortPutOptionSQN = orderHelpers.getOptionDetails(shortPutOptionSQN.details,m_client);

                currentOrder = orderHelpers.getOrderByOrderId(logger, orderID, m_client.getOpenOrderdetails());
                // Only the unfilled part is resent, e.g. 10 contracts with 4 filled gives 6.
                int remainingQuantity = (int) currentOrder.getRemaining().longValue();

                orderID = orderHelpers.EntryInverseIronBflyLimitOrderGeneric(shortCallOptionSQN, longCallOptionSQN, shortPutOptionSQN, longPutOptionSQN, optionSymbol, remainingQuantity, logger, m_client, intAccount, dblBuyPriceSlippage, orderID, nickname, auto_transmit_entry_orders, "5cent");
            }

            // Waiting ends on a fill, on a system cancel or inactive state, or once it is past
            // 16:00 US Eastern; otherwise it ends when the round limit runs out.
            if(currentOrder.getStatus().equals("Filled"))
            {
                break;
            }else if(currentOrder.getStatus().equals("Inactive") || currentOrder.getStatus().equals("Cancelled")) {
                logger.warning("order canceled by the system");
                break;
            }else if(h.isAfterTimeEastern(16,0,logger))
            {
                logger.warning("Stock Exchange Closed.");
                break;
            }
        }

        // cancel the order

            try {
                // Short pause so the last status update can arrive before the order is read again.
                TimeUnit.SECONDS.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

                logger.info("request current order");
                currentOrder = orderHelpers.getOrderByOrderId(logger, orderID, m_client.getOpenOrderdetails());
                // If the order can no longer be found, a cancel is still sent for its id and the
                // entry is reported as not filled.
                if(currentOrder == null)
                {
                    logger.info("requested order is null");
                    m_client.cancelOrderbyId(orderID);
                    orderStatusPanel.setOrderError();
                    orderStatusPanel.setOrderText(lang_strings.lookup("entry_not_filled"));
                    throw new RuntimeException(lang_strings.lookup("entry_not_filled"));
                }
                // Anything left working after the wait is cancelled so no entry order stays open.
                if (!currentOrder.getStatus().equals("Filled")){
                    logger.info("request cancel order");
                    m_client.cancelOrderbyId(orderID);
                }

            try {
                TimeUnit.SECONDS.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            logger.info("combo price: " + currentOrder.getAvgFillPrice() + ", qty: " + currentOrder.getFilled());
            logger.fine("order status: " + currentOrder.getStatus());

            if(currentOrder.getFilled().longValue() == 0)
            {
                errorLogFrame.verifyLogger();
            }
            if (currentOrder.getFilled().longValue() > 0 && currentOrder.getRemaining().longValue() > 0)
            {
                errorLogFrame.verifyLogger();
            }
            if(currentOrder.getStatus().equals("Filled")){
                errorLogFrame.verifyLogger();
            }

            //result
            int quantityFillExit;
            double contractFillPriceExit;

            quantityFillExit = (int) currentOrder.getFilled().longValue();
            contractFillPriceExit = currentOrder.getAvgFillPrice();

            String sd1 = "Quantity filled: " + quantityFillExit;
            errorLogFrame.verifyLogger();

            // Any filled quantity counts as an opened trade, including a partial fill whose
            // remainder was cancelled above.
            if (quantityFillExit > 0) {
                orderStatusPanel.setFillOk();
                orderStatusPanel.setExitWarning();
                String sd4 = "Fill price of the combo: " + contractFillPriceExit;
                errorLogFrame.verifyLogger();

                String sd22 = lang_strings.lookup("trade_succ_opend");
                errorLogFrame.verifyLogger();

                String sd24 = lang_strings.lookup("quantity")+ ": " + quantityFillExit;
                errorLogFrame.verifyLogger();

                // Telegram notification is opt-in and defaults to off when the key is missing.
                if(config.getBoolean("send_telegram_notification", false)){
                    TelegramNotifier telegramNotifier2 = new TelegramNotifier();
                    StringBuilder sb = new StringBuilder();
                    sb.append(lang_strings.lookup("entry") + " " + config.getString("nickname_human") + " Trade");
                    sb.append(System.lineSeparator());

                    sb.append(lang_strings.lookup("price") + ": " + decimalFormat.format(contractFillPriceExit));
                    sb.append(System.lineSeparator());

                    sb.append(lang_strings.lookup("quantity") + ": " + quantityFillExit);
                    sb.append(System.lineSeparator());

                    TelegramNotifier.sendMessage(config.getString("telegram_chat_id"), sb.toString(), logger);
                }
                orderStatusPanel.setExitOk();
                // Short pause before returning after a successful entry.
                try {
                    TimeUnit.SECONDS.sleep(5);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return;
            } else {
                // Zero filled means the entry failed, and the panel and exception both report it.
                orderStatusPanel.setOrderError();
                orderStatusPanel.setOrderText(lang_strings.lookup("entry_not_filled"));
                throw new RuntimeException(lang_strings.lookup("entry_not_filled"));
            }
    }

/** @noinspection rawtypes*/

    /**
     * Opens a same-day long call butterfly on SPX. The short call is the SPXW strike nearest the
     * underlying + 25, and the two long calls are SPX strikes exactly 30 points above and below
     * it. The leg search is tried up to 10 times and the entry order up to 15 times. An unfilled
     * entry is reported on the panel but does not throw.
     */
    public void executeLCBFTrade(Logger logger, EWrapperImpl iWrapper, PropertiesConfiguration configuration, TradeFrame tradeFrame, SessionSnapshot sessionSnapshot) {
        ContractHelper ch = new ContractHelper();
        // These keys are read without defaults, so a missing key fails before any status is set.
        // The CS34 trade reads different key names for quantity and transmit.
        int quantity = configuration.getInt("contracts_number");
        double customOrderPrice = configuration.getDouble("buy_price_offset");
        boolean transmitOrder = configuration.getBoolean("auto_transmit_orders");
        String AccountID = configuration.getString("account_id");
        String nickname = configuration.getString("nickname");
        Contract ibCon;
        String tradingclass;
        String Exchange;

        boolean debug = configuration.getBoolean("debug", false);

        // Create Contract objects for the secdefparams request
        ibCon = ch.get_SPX_index(); // Contract for underlying contract SPX Index (used for get Price)
        tradingclass = "SPXW";
        Exchange = "CBOE";

        // The panel is cleared first so each run starts with no leftover state from an earlier
        // trade.
        OrderStatusPanel order = tradeFrame.getOrder();
        order.resetAll();
        order.setEntryOk();

        final DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00",otherSymbols);

        Helpers helper = new Helpers();
        OrderHelper orderHelper = new OrderHelper();
        TradeBotModules tbmodules = new TradeBotModules();

        if (iWrapper.isConnected()) {
        } else {
            // The reconnect returns the wrapper used from here on, so the reassignment is
            // required.
            iWrapper = tbmodules.reconnectTWSifNotConnected(logger, iWrapper, configuration);
        }

        // Checked again after the reconnect attempt; if it is still down, the trade stops here.
        if (iWrapper.isConnected()) {
            // we are conntected continue with the Trade
        } else {
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, iWrapper, configuration);

        order.setConnectionOk();
        order.setPriceWarning();

        logger.info("Validate: " + ibCon.symbol());
        ContractDetails contractDetails = helper.validateContractWithRetry(iWrapper, logger, ibCon);
        logger.info("Validated: " + contractDetails.longName());

        double ulPrice = getAndPrintUnderlyingPrice(logger, iWrapper, ibCon, contractDetails);
        order.setPriceText(ibCon.symbol() + ": " + df.format(ulPrice));
        order.setPriceOk();

        // check the indicator value
        logger.info("check indicator");
        // Read without a default, so this key must exist in the configuration.
        if (configuration.getBoolean("ta_entry_condition")) {

            order.setIndicatorWarning();
            checkMarketConditionLCBFTrade(logger, iWrapper, configuration, contractDetails);
            order.setIndicatorOk();
        } else {
            order.setIndicatorNeutral();
            order.setIndicatorText(lang_strings.lookup("indicator_ignored"));
            lang_strings.lookup("indicator_ignored");
            tradeFrame.verifyLogger();
        }

        order.setSearchWarning();

        ArrayList<OptionChainDetails> desiredSecParams;

        desiredSecParams = iWrapper.reqOptChainGeneric(contractDetails);

        Predicate<OptionChainDetails> optionChainDetailsPredicate1 = o -> Objects.equals(o.tradingClass, tradingclass);
        Predicate<OptionChainDetails> optionChainDetailsPredicate2 = o -> Objects.equals(o.exchange, Exchange);

        // getFirst throws NoSuchElementException when no chain matches SPXW on CBOE. This happens
        // outside the retry loop, so the trade aborts at once.
        OptionChainDetails desiredOptionChainDetails = desiredSecParams.stream().filter(optionChainDetailsPredicate1).filter(optionChainDetailsPredicate2).toList().getFirst();

        String selectedExpStr = helper.getDTEString(0);
        logger.fine("filter for expiry date: " + selectedExpStr);

        // The whole trade needs this expiration in the chain; if it is absent, nothing is
        // searched.
        if (desiredOptionChainDetails.expirations.contains(selectedExpStr)) {
            String conFoundMsg = lang_strings.lookup("con_found") + " " + selectedExpStr;
            tradeFrame.verifyLogger();
        } else {
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + selectedExpStr);
        }

        Set<Double> strikesSet = desiredOptionChainDetails.strikes;

        // filter for strikes
        //noinspection rawtypes
        Predicate<Double> putLCGT = (Predicate<Double>) strike -> strike > ulPrice - 50 ? true : false;
        //noinspection rawtypes
        Predicate<Double> callLCLT = (Predicate<Double>) strike -> strike < ulPrice + 80 ? true : false;
        // The window is exclusive on both ends. With ulPrice 5000, strikes run from above 4950 to
        // below 5080. That covers a short near 5025 and wings at 4995 and 5055.
        List<Double> desiredStrikesCallPutSPX = strikesSet.stream().filter(putLCGT.and(callLCLT)).sorted().collect(Collectors.toList());

        logger.info("removing open positions and orders from the strikes.");
        helper.removeOpenPositionAndOrderStrike(logger, iWrapper, desiredStrikesCallPutSPX, selectedExpStr, "SPX", "C");
        logger.info("removing open positions and orders from the strikes done");
        order.setSearchText(lang_strings.lookup("open_trades_removed"));



        // get the desired combo (long call butterfly)
        List<OptionQuote> desiredLongCallsSpx;
        List<OptionQuote> desiredCallsSpxW;
        OptionQuote desiredShortCall;
        OptionQuote desiredUpperLongCall;
        OptionQuote desiredLowerLongCall;

        logger.info("Search for Contracts matching the specified criteria.");
        // Any NoSuchElementException from the leg search starts another run. The 10th failure is
        // rethrown, so at most 9 waits of 30 s pass, which is 4.5 minutes.
        int runCtr = 0;
        while (true) {
            try {
                logger.info("");
                logger.info("Run Nr.: " + (runCtr + 1));

                // get list with option details of call contracts for underlying SPXW
                desiredCallsSpxW = helper.validateStrikesAndGetGreeksSPXWOnlyBidAsk(desiredStrikesCallPutSPX, "C", selectedExpStr, logger, iWrapper, debug);

                // get list with option details of call contracts for underlying SPX
                desiredLongCallsSpx = helper.validateStrikesAndGetGreeksOnlyAsk(desiredStrikesCallPutSPX, "C", selectedExpStr, "SPX", logger, iWrapper, debug);

                // short call: the strike closest to the underlying price + 25
                double desiredSpxWStrike = ulPrice + 25;
                // Takes the SPXW quote whose strike is closest to ulPrice + 25; on a tie the first
                // in stream order wins. With ulPrice 5012.3 the target is 5037.3, so 5035 is
                // picked if it is listed.
                desiredShortCall = desiredCallsSpxW.stream().min(Comparator.comparingDouble(optionDetailsHelper -> Math.abs((optionDetailsHelper.details.contract().strike()) - desiredSpxWStrike))).orElseThrow(
                        () -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Call"));
                logger.info("Short Call: " + desiredShortCall.getShortDescription());

                // The wings are taken from the SPX list, not the SPXW list used for the short.
                double desiredLongSpxStrikeUpper = desiredShortCall.details.contract().strike() + 30;
                // The strike must equal short + 30 exactly (Double equality). If the SPX grid
                // lacks that strike, the run fails and is retried, not shifted to a near strike.
                desiredUpperLongCall = desiredLongCallsSpx.stream().filter(call -> Objects.equals(Double.valueOf(call.details.contract().strike()), desiredLongSpxStrikeUpper)).findFirst().orElse(null);
                if (desiredUpperLongCall == null) {
                    throw new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Upper Long Call");
                } else {
                    logger.info("Upper Long Call: " + desiredUpperLongCall.getShortDescription());
                }

                double desiredLongSpxStrikeLower = desiredShortCall.details.contract().strike() - 30;
                desiredLowerLongCall = desiredLongCallsSpx.stream().filter(call -> Objects.equals(Double.valueOf(call.details.contract().strike()), desiredLongSpxStrikeLower)).findFirst().orElse(null);
                if (desiredLowerLongCall == null) {
                    throw new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Lower Long Call");
                } else {
                    logger.info("Lower Long Call: " + desiredLowerLongCall.getShortDescription());
                }
                break;
            } catch (NoSuchElementException e) {
                runCtr++;
                if (runCtr == 10) {
                    throw e;
                }

                lang_strings.lookup("no_con_found_retry");
                tradeFrame.verifyLogger();

                try {
                    TimeUnit.SECONDS.sleep(30);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }

        // Each leg's contract is replaced by the one from a fresh details lookup before ordering.
        // getFirst throws if the lookup returns nothing.
        desiredUpperLongCall.details.contract(iWrapper.fetchContractDetailsSynchronously(desiredUpperLongCall.details.contract()).getFirst().contract());
        desiredLowerLongCall.details.contract(iWrapper.fetchContractDetailsSynchronously(desiredLowerLongCall.details.contract()).getFirst().contract());
        desiredShortCall.details.contract(iWrapper.fetchContractDetailsSynchronously(desiredShortCall.details.contract()).getFirst().contract());

        order.setSearchOk();
        order.setOrderWarning();


        logger.info("Build and Place buy Order");
        OpenOrderDetails entryOrderDetails;
        int entryOrderID;
        int filled=0;
        int orderTryCtr = 0;
        double exitPrice = 0;

        // orderTryCtr is post-incremented, so the test sees 0 to 14, giving 15 attempts at most.
        // The loop stops on the first attempt with any fill.
        while (filled <= 0 && orderTryCtr++ < 15) {
            // Quotes are re-read on every attempt so each new order is priced from current data.
            desiredLowerLongCall = orderHelper.getOptionDetails(desiredLowerLongCall.details, iWrapper);
            desiredUpperLongCall = orderHelper.getOptionDetails(desiredUpperLongCall.details, iWrapper);
            desiredShortCall = orderHelper.getOptionDetails(desiredShortCall.details, iWrapper);

            tradeFrame.verifyLogger();
            desiredShortCall.getShortDescription();
            tradeFrame.verifyLogger();
            tradeFrame.verifyLogger();
            desiredLowerLongCall.getShortDescription();
            tradeFrame.verifyLogger();
            tradeFrame.verifyLogger();
            desiredUpperLongCall.getShortDescription();
            tradeFrame.verifyLogger();
            if (orderTryCtr >1) {
                tradeFrame.verifyLogger();
            }

            entryOrderID = orderHelper.EntryLongCallBflyLimitOrderGeneric(desiredShortCall, desiredLowerLongCall, desiredUpperLongCall, "SPX", quantity, logger, iWrapper, AccountID, customOrderPrice, 0, nickname, transmitOrder, "5cent");

            order.setOrderOk();
            order.setFillWarning();

            logger.info("Wait for Fill.");
            entryOrderDetails = orderHelper.waitForOrderToBeFilledOrCancel(entryOrderID, 1, iWrapper, logger, lang_strings);
            logger.info("entry order: ");
            logger.info(entryOrderDetails.toString());
            logger.info("Order: " + entryOrderDetails.getStatus() + ", " + entryOrderDetails.getFilled() + ", " + df.format(entryOrderDetails.getAvgFillPrice()) + "$");
            // The filled amount is narrowed to int.
            filled = (int) entryOrderDetails.getFilled().longValue();
            // Holds the average fill price of the last entry attempt.
            exitPrice = entryOrderDetails.getAvgFillPrice();
        }
        // With no fill after all attempts, the method marks errors and returns normally, unlike
        // the CS34 trade, which throws.
        if (filled > 0) {
            order.setFillOk();
            order.setExitOk();
            lang_strings.lookup("trade_succ_opend");
            tradeFrame.verifyLogger();
            String quantityMsg = lang_strings.lookup("quantity") + ": " + filled;
            tradeFrame.verifyLogger();
            String fillPriceMsg = "Fill price of the combo: "+ exitPrice;
            tradeFrame.verifyLogger();

            // Notification is opt-in; it defaults to false when the key is missing.
            if (configuration.getBoolean("send_telegram_notification", false)) {

                TelegramNotifier tn = new TelegramNotifier();
                StringBuilder msg = new StringBuilder();
                msg.append(lang_strings.lookup("entry") + " " + configuration.getString("nickname_human") + " Trade");
                msg.append(System.lineSeparator());
                msg.append(lang_strings.lookup("price") + ": " + df.format(exitPrice));
                msg.append(System.lineSeparator());
                msg.append(lang_strings.lookup("quantity") + ": " + filled);
                msg.append(System.lineSeparator());
                tn.sendMessage(configuration.getString("telegram_chat_id"), msg.toString(), logger);
            }
        } else {
            order.setFillError();
            order.setOrderError();
            order.setOrderText(lang_strings.lookup("entry_not_filled"));
            lang_strings.lookup("entry_not_filled");
            tradeFrame.verifyLogger();
        }
        // This 5 s pause runs whether or not the entry filled.
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Opens a put calendar. The short put sits in the front expiration at a delta near -0.5, and
     * the long put has the same strike in the back expiration. The search is tried 3 times and the
     * order 3 times. An unfilled entry throws.
     */
    public void executeCS34Trade(Logger logger, EWrapperImpl iWrapper, PropertiesConfiguration configuration, OrderStatusPanel order, JTextArea consoleArea) {
        ContractHelper ch = new ContractHelper();
        int quantity = configuration.getInt("contracts_multiplier");
        double customOrderPrice = configuration.getDouble("buy_price_offset");
        boolean transmitOrder = configuration.getBoolean("auto_transmit");
        String AccountID = configuration.getString("account_id");
        String nickname = configuration.getString("nickname");
        Contract ibCon;
        String tradingclass, tradingclassSPXW;
        String Exchange;
        ContractDetails contractDetails;

        boolean debug = configuration.getBoolean("debug", false);

        // Create Contract objects for the secdefparams request
        ibCon = ch.get_SPX_index(); // Contract for underlying contract SPX Index (used for get Price)
        tradingclass = "SPX";
        tradingclassSPXW = "SPXW";
        Exchange = "CBOE";

        order.resetAll();
        order.setEntryOk();

        final DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00",otherSymbols);
        double ulPrice;
        Helpers helper = new Helpers();
        OrderHelper orderHelper = new OrderHelper();
        TradeBotModules tbmodules = new TradeBotModules();

        if (iWrapper.isConnected()) {
        } else {
            iWrapper = tbmodules.reconnectTWSifNotConnected(logger, iWrapper, configuration);
        }

        // Short pause before the connection state is checked again after a reconnect.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        if (iWrapper.isConnected()) {
            // we are conntected continue with the Trade
        } else {
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, iWrapper, configuration);

        order.setConnectionOk();
        order.setPriceWarning();

        logger.info("Validate: " + ibCon.symbol());

        // getFirst throws on an empty result before the null check runs. The ul_not_found message
        // covers only a null first element.
        contractDetails = iWrapper.fetchContractDetailsSynchronously(ibCon).getFirst();
        if (contractDetails != null) {
            logger.info("Validated: " + contractDetails.longName());
        } else {
            throw new RuntimeException(lang_strings.lookup("ul_not_found"));
        }

        // No entry is attempted after 16:00 Eastern.
        if (helper.isAfterTimeEastern(16, 0, logger)) {
            throw new RuntimeException(lang_strings.lookup("ul_not_trading"));
        }

        ulPrice = getAndPrintUnderlyingPrice(logger, iWrapper, ibCon, contractDetails);
        order.setPriceText(ibCon.symbol() + ": " + df.format(ulPrice));
        order.setPriceOk();

        order.setIndicatorWarning();
        logger.info("Check Indicator, vix < 25");
        double vix = 0;
        try {
            vix = new TechnIndicators().getVix(logger, iWrapper);
            // Only a VIX strictly above 25 aborts; exactly 25 passes. The catch rethrows
            // unchanged, so the abort reaches the caller.
            if (vix > 25) {
                throw new RuntimeException(lang_strings.lookup("vix_too_high"));
            }
            order.setIndicatorOk();
        } catch (RuntimeException e) {
            throw e;
        }

        // Pause after switching the market data type, before the chain and option quotes are
        // requested.
        iWrapper.setMarketdatatype(1);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        order.setSearchWarning();

        ArrayList<OptionChainDetails> desiredSecParams;
        desiredSecParams = iWrapper.reqOptChainGeneric(contractDetails);

        Predicate<OptionChainDetails> optionChainDetailsPredicate1 = o -> Objects.equals(o.tradingClass, tradingclassSPXW);
        Predicate<OptionChainDetails> optionChainDetailsPredicate2 = o -> Objects.equals(o.exchange, Exchange);

        // getFirst throws NoSuchElementException when no SPXW chain on CBOE exists. This is
        // outside the retry loop.
        OptionChainDetails desiredOptionChainDetails = desiredSecParams.stream().filter(optionChainDetailsPredicate1).filter(optionChainDetailsPredicate2).toList().getFirst();

        String selectedExpStrFront = helper.getDTEString(3);
        logger.fine("filter for expiry date: " + selectedExpStrFront);

        if (desiredOptionChainDetails.expirations.contains(selectedExpStrFront)) {
            logger.info(lang_strings.lookup("con_found") + " " + selectedExpStrFront);
        } else {
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + selectedExpStrFront);
        }

        // Both the front and back expirations must be listed, or the trade stops before any quote
        // is fetched.
        String selectedExpStrBack = helper.getDTEString(4);

        logger.fine("filter for expiry date: " + selectedExpStrBack);

        if (desiredOptionChainDetails.expirations.contains(selectedExpStrBack)) {
            logger.info(lang_strings.lookup("con_found") + " " + selectedExpStrBack);
        } else {
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + selectedExpStrBack);
        }

        Set<Double> strikesSet = desiredOptionChainDetails.strikes;

        // filter for strikes
        //noinspection rawtypes
        Predicate<Double> callGT = (Predicate<Double>) strike -> strike < ulPrice + 50 ? true : false;
        //noinspection rawtypes
        Predicate<Double> callLT = (Predicate<Double>) strike -> strike > ulPrice - 50 ? true : false;
        // Exclusive window of ±50 around the underlying. With ulPrice 5000, strikes from above
        // 4950 to below 5050 remain.
        List<Double> desiredStrikesPut = strikesSet.stream().filter(callGT.and(callLT)).sorted().collect(Collectors.toList());

        logger.fine("strikes: " + desiredStrikesPut.toString());

        // the put strikes for the SPXW short leg use the same list as the long leg
        List<Double> desiredStrikesPutSPXW = desiredStrikesPut;
        logger.fine("put strikes: " + desiredStrikesPutSPXW.toString());

        logger.info("removing open positions and orders from the strikes.");
        // Open positions and orders are removed for both expirations from the one shared strike
        // list.
        helper.removeOpenPositionAndOrderStrike(logger, iWrapper, desiredStrikesPut, selectedExpStrFront, tradingclass, "P");
        helper.removeOpenPositionAndOrderStrike(logger, iWrapper, desiredStrikesPut, selectedExpStrBack, tradingclass, "P");
        logger.info("removing open positions and orders from the strikes done");
        logger.fine("puts after filter" + desiredStrikesPut.toString());
        order.setSearchText(lang_strings.lookup("open_trades_removed"));
        // get the desired combo (put calendar)
        List<OptionQuote> desiredPutsFront = null;
        List<OptionQuote> desiredPutsBack = null;
        OptionQuote desiredShortPut = null;
        OptionQuote desiredLongPut = null;

        logger.info("Search for Contracts matching the specified criteria.");
        int runCtr = 0;
        while (true) {
            try {
                logger.info("");
                logger.info("Run Nr.: " + (runCtr + 1));

                // get the puts of the front expiration
                desiredPutsFront = helper.validateStrikesAndGetGreeksSPXW(desiredStrikesPutSPXW, "P", selectedExpStrFront, logger, iWrapper, debug);

                // get the puts of the back expiration
                desiredPutsBack = helper.validateStrikesAndGetGreeksSPXW(desiredStrikesPut, "P", selectedExpStrBack, logger, iWrapper, debug);

                // The short put is the front-expiry quote whose delta is closest to -0.5.
                double desiredPutDelta = -0.5;
                desiredShortPut = desiredPutsFront.stream().min(Comparator.comparingDouble(optionDetailsHelper -> Math.abs((optionDetailsHelper.getDelta()) - desiredPutDelta))).orElseThrow(
                        () -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put"));
                // It is accepted only if |delta| is within 0.46 to 0.54 inclusive. A delta of
                // -0.52 passes; -0.44 throws and triggers a retry.
                if (Math.abs(desiredShortPut.getDelta()) >= 0.46 && Math.abs(desiredShortPut.getDelta()) <= 0.54) {
                    logger.info("SP: " + desiredShortPut.getShortDescription());
                } else {
                    throw new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put");
                }

                // The long put must have exactly the short put's strike in the back expiration;
                // otherwise the run is retried.
                double desiredLongPutStrike = desiredShortPut.details.contract().strike();
                desiredLongPut = desiredPutsBack.stream().filter(put -> Objects.equals(Double.valueOf(put.details.contract().strike()), desiredLongPutStrike)).findFirst().orElse(null);
                if (desiredLongPut == null) {
                    throw new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Put");
                } else {
                    logger.info("LP: " + desiredLongPut.getShortDescription());
                }
                break;
            } catch (NoSuchElementException e) {
                runCtr++;
                // At most 3 runs, with 30 s waits between them.
                if (runCtr == 3) {
                    throw e;
                }
                logger.info(lang_strings.lookup("no_con_found_retry"));
                try {
                    TimeUnit.SECONDS.sleep(30);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }

        // Both legs get the contract from a fresh details lookup before the order is built.
        desiredLongPut.details.contract(iWrapper.fetchContractDetailsSynchronously(desiredLongPut.details.contract()).getFirst().contract());
        desiredShortPut.details.contract(iWrapper.fetchContractDetailsSynchronously(desiredShortPut.details.contract()).getFirst().contract());

        order.setSearchOk();
        order.setOrderWarning();


        logger.info("Build and Place buy Order");
        OpenOrderDetails orderStatusDetail = null;
        String optionStratURLString;
        int orderID;
        int orderTryCtr = 1;
        long quantityFilled = 0;
        double exitPrice;

        // orderTryCtr starts at 1, so at most 3 orders are sent. The loop ends on the first
        // attempt with a fill.
        while (quantityFilled < 1 && orderTryCtr <= 3) {
            logger.info("buy order try nr: " + orderTryCtr);
            orderTryCtr++;
            // Quotes are refreshed before each attempt so the order is priced from current data.
            desiredLongPut = orderHelper.getOptionDetails(desiredLongPut.details, iWrapper);
            desiredShortPut = orderHelper.getOptionDetails(desiredShortPut.details, iWrapper);
            logger.info("Short Put (front exp.):");
            logger.info(desiredShortPut.getShortDescription());
            logger.info("Long Put (back exp.):");
            logger.info(desiredLongPut.getShortDescription());
            orderID = orderHelper.DC34Orders(desiredShortPut, desiredLongPut, AccountID, quantity, logger, iWrapper, customOrderPrice, nickname, transmitOrder);
            order.setOrderOk();
            order.setFillWarning();
            orderStatusDetail = orderHelper.waitForOrderToBeFilledOrCancel(orderID, 2, iWrapper, logger, lang_strings);
            quantityFilled = orderStatusDetail.getFilled().longValue();
        }
        if (quantityFilled > 0) {
            // Re-reads the fill from the last attempt, which is the one that ended the loop.
            quantityFilled = orderStatusDetail.getFilled().longValue();
            exitPrice = orderStatusDetail.getAvgFillPrice();
            order.setFillOk();
            order.setExitOk();

            // Each leg's average position cost is divided by the contract multiplier and rounded
            // to cents. Example: 1234.56 with multiplier "100" gives 12.3456, which becomes 12.35.
            // Positions are fetched anew for each leg. The multiplier string must parse as a
            // number.
            optionStratURLString = helper.buildPutCalOptionStratURL(Math.round(orderHelper.getAvgPriceOfPosition(desiredLongPut.details.contract().conid(), logger, iWrapper.getPositionsSync(logger)) / Double.valueOf(desiredLongPut.details.contract().multiplier()) * 100) / 100d, desiredLongPut, Math.round(orderHelper.getAvgPriceOfPosition(desiredShortPut.details.contract().conid(), logger, iWrapper.getPositionsSync(logger)) / Double.valueOf(desiredShortPut.details.contract().multiplier()) * 100) / 100d, desiredShortPut);

            logger.info(optionStratURLString);
            consoleArea.append(helper.nowReadable() + ": " + lang_strings.lookup("trade_succ_opend") + "\n");
            consoleArea.append(helper.nowReadable() + ": " + lang_strings.lookup("quantity") + ": " + quantityFilled + "\n");
            consoleArea.append(helper.nowReadable() + ": OptionStrat: " + optionStratURLString + "\n");
            consoleArea.append("\n");

            if (configuration.getBoolean("send_telegram_notification", false)) {

                TelegramNotifier tn = new TelegramNotifier();
                StringBuilder msg = new StringBuilder();
                msg.append(lang_strings.lookup("entry") + " " + configuration.getString("nickname_human") + " Trade");
                msg.append(System.lineSeparator());
                msg.append(lang_strings.lookup("price") + ": " + df.format(exitPrice));
                msg.append(System.lineSeparator());
                msg.append(lang_strings.lookup("quantity") + ": " + quantityFilled);
                msg.append(System.lineSeparator());
                msg.append(optionStratURLString);
                tn.sendMessage(configuration.getString("telegram_chat_id"), msg.toString(), logger);
            }
        } else {
            order.setOrderError();
            order.setOrderText(lang_strings.lookup("entry_not_filled"));
            // Throws instead of returning, so the closing 5 s pause is skipped.
            throw new RuntimeException(lang_strings.lookup("entry_not_filled"));
        }
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private void getEarnings(EWrapperImpl iWrapper, Logger logger) {
        iWrapper.reqWSHMetaData();
        iWrapper.reqWSHEventData();
        logger.info("aaaa");
    }



    public void executeCalendarCompanion(Logger logger, EWrapperImpl impl, PropertiesConfiguration configuration, StubBase stubBase) {
        int FDTE = configuration.getInt("front_dte");
        int BDTE = configuration.getInt("back_dte");
        String export_name = "CalComp";
        boolean DEBUG = configuration.getBoolean("debug", false);

        ArrayList<OptionChainDetails> chains;
        Helpers helpers = new Helpers();

        TradeBotModules tmod = new TradeBotModules();

        //region set up
        if (!impl.isConnected()) {
            impl = tmod.reconnectTWSifNotConnected(logger, impl, configuration);
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
        //endregion set up

        // connect
        if (impl.isConnected()) {
        } else {
            throw new RuntimeException("Could not Connect to TWS.");
        }

        Contract underlying = new ContractHelper().get_SPY_etf();
        ContractDetails details;

        //region validate the underlying
        String underlyingSymbol = underlying.symbol();
        logger.info("Validate: " + underlyingSymbol);

        // getFirst() throws NoSuchElementException on an empty result. The else branch handles
        // only a null first element.
        if ((details = impl.fetchContractDetailsSynchronously(underlying).getFirst()) != null) {
            logger.info("Validated: " + details.longName());
        } else {
            logger.severe("could not find the underlying");
            throw new RuntimeException();
        }
        //endregion validate the underlying

        OrderHelper orderHelper = new OrderHelper();

        //region get underlying price
        OptionQuote stockData = impl.requestSTKDataSyncFast(details.contract());
        double underlying_price = orderHelper.get_most_accurate_price(stockData);

        DecimalFormatSymbols dfsu = new DecimalFormatSymbols(Locale.US);    // fixed US format, e.g. French would be 1.234,56
        // Values under 1 print without a leading zero, e.g. .50.
        DecimalFormat df = new DecimalFormat("##.00", dfsu);

        logger.info(stockData.details.contract().symbol() + " Price: " + df.format(underlying_price));
        //endregion get underlying price

        chains = impl.reqOptChainGeneric(details);  // called 1 time only

        //***** Filters *****//
        Predicate<OptionChainDetails> notBlank1 = x -> Objects.equals(x.tradingClass, details.contract().symbol());
        Predicate<OptionChainDetails> exch = x -> Objects.equals(x.exchange, "SMART");
        //***** Filters *****//

        OptionChainDetails optionBlock = chains.stream()
                .filter(notBlank1)
                .filter(exch)
                .toList()
                .getFirst();

        String frontExp = helpers.getDateFromDTE(FDTE);
        // DTE is turned into a date, then snapped to the nearest listed expiry. Front and back may
        // therefore land on the same date.
        String sel_fo_front_date = helpers.getClosestDate(frontExp, optionBlock.expirations);
        logger.info("Selected Front expiry date: " + sel_fo_front_date);

        String backExp = helpers.getDateFromDTE(BDTE);
        String sel_fo_back_date = helpers.getClosestDate(backExp, optionBlock.expirations);
        logger.info("Selected Back expiry date: " + sel_fo_back_date);

        Set<Double> strikes_temp = optionBlock.strikes;
        Set<Double> strikes = strikes_temp.stream()
                .sorted()
                .collect(Collectors.toSet());
        double spot = underlying_price;
        Predicate<Double> lowerPutBound = strike_price -> {
            if (strike_price < underlying_price) {
                return true;
            } else {
                return false;
            }
        };
        // Strikes strictly below spot, sorted ascending here. A strike equal to spot is in neither
        // puts nor calls.
        List<Double> puts = strikes.stream()
                .filter(lowerPutBound)
                .sorted()
                .collect(Collectors.toList());
        Predicate<Double> upperCallBound = strike_price -> {
            if (strike_price > spot) {
                return true;
            } else {
                return false;
            }
        };
        List<Double> calls = strikes.stream()
                .filter(upperCallBound)
                .sorted()
                .collect(Collectors.toList());

        // ****** ****** ****** //
        logger.info("removing open positions and orders from the strikes.");
        if (configuration.getString("type").equals("P")) {
            helpers.removeOpenPositionAndOrderStrike(logger, impl, puts, sel_fo_front_date, details.contract().symbol(), "P");
            helpers.removeOpenPositionAndOrderStrike(logger, impl, puts, sel_fo_back_date, details.contract().symbol(), "P");

        }
        if (configuration.getString("type").equals("C")) {
            helpers.removeOpenPositionAndOrderStrike(logger, impl, calls, sel_fo_front_date, details.contract().symbol(), "C");
            helpers.removeOpenPositionAndOrderStrike(logger, impl, calls, sel_fo_back_date, details.contract().symbol(), "C");

        }
        logger.info("removing open positions and orders from the strikes done");
        // ****** ****** ****** //

        List<Set<OptionQuote>> listOfLegs = new ArrayList<>();

        List<OptionQuote> frontLoopSlice = List.of();
        List<OptionQuote> backLoopSlice = List.of();

        // For puts, only front legs with delta from -0.3 to -0.1 inclusive are kept. Every back
        // leg stays in, and the strike match pairs them later.
        if (configuration.getString("type").equals("P")) {
            List<OptionQuote> backLeg = helpers.validateStrikesAndGetGreeksSPXWGenericSlowAndOutsideRTH(puts, "P", sel_fo_back_date, logger, impl, DEBUG);
            List<OptionQuote> frontLeg = helpers.validateStrikesAndGetGreeksSPXWGenericSlowAndOutsideRTH(puts, "P", sel_fo_front_date, logger, impl, DEBUG);
            Predicate<OptionQuote> putCond = x -> {
                if (x.getDelta() <= -0.1) {
                    return true;
                } else {
                    return false;
                }
            };
            putCond = putCond.and(x -> {
                if (x.getDelta() >= -0.3) {
                    return true;
                } else {
                    return false;
                }
            });

            // filter for the short leg only for front
            frontLoopSlice = frontLeg.stream()
                    .filter(putCond)
                    .toList();

            logger.info("Front_Short_Put");
            listOfLegs.add(new HashSet<>(frontLoopSlice));
            listOfLegs.add(new HashSet<>(backLeg));
        }

        // For calls, only front legs with delta from 0.1 to 0.3 inclusive are kept. All back legs
        // stay in, as for puts.
        if (configuration.getString("type").equals("C")) {
            List<OptionQuote> backLeg = helpers.validateStrikesAndGetGreeksSPXWGenericSlowAndOutsideRTH(calls, "C", sel_fo_back_date, logger, impl, DEBUG);
            List<OptionQuote> frontLeg = helpers.validateStrikesAndGetGreeksSPXWGenericSlowAndOutsideRTH(calls, "C", sel_fo_front_date, logger, impl, DEBUG);
            Predicate<OptionQuote> callCond = x -> {
                if (x.getDelta() >= 0.1) {
                    return true;
                } else {
                    return false;
                }
            };
            callCond = callCond.and(x -> {
                if (x.getDelta() <= 0.3) {
                    return true;
                } else {
                    return false;
                }
            });

            // filter for the short leg only for front
            frontLoopSlice = frontLeg.stream()
                    .filter(callCond)
                    .toList();

            logger.info("Front_Short_Call");
            logger.info(frontLoopSlice.toString());
            listOfLegs.add(new HashSet<>(frontLoopSlice));
            listOfLegs.add(new HashSet<>(backLeg));
        }

        // generate the cartesian product, keeping only pairs with the same strike
        Set<List<OptionQuote>> product = Sets.cartesianProduct(listOfLegs);
        // Keeps only pairs with the same strike. E.g. 5 front legs times 40 back legs gives 200
        // pairs, and at most 5 of them survive.
        List<List<OptionQuote>> combinations = new ArrayList<>(product).stream().filter(x -> {
            if (x.getFirst().details.contract().strike() == x.getLast().details.contract().strike()) {
                return true;
            }
            return false;
        }).toList();
        logger.info(combinations.toString());
        logger.info("combinations: " + combinations.size());

        // each combination holds a front leg and a back leg.
        List<CalendarSpreadCombo> combos = new ArrayList<>();
        // Combo indexes start at 1 and follow the order of combinations.
        int index = 0;
        for (List<OptionQuote> x : combinations) {
            index = index + 1;
            CalendarSpreadCombo combo = new CalendarSpreadCombo();
            combo.setIndex(index);
            double netPrice = 0.0;
            logger.fine("");
            logger.fine("index: " + index);
            for (OptionQuote leg : x) {
                // Mid of the quote, e.g. bid 2.10 and ask 2.30 give 2.20.
                double mid_price = (leg.askPrice + leg.bidPrice) / 2;
                logger.fine(leg.getShortDescription());

                // If both selected dates are the same expiry, every leg matches both branches.
                // netPrice then nets to 0 and daysDiff to 0.
                if (leg.details.contract().lastTradeDateOrContractMonth().equals(sel_fo_front_date)) {
                    combo.setFrontLeg(leg);

                    combo.setUnderlying(leg.details.contract().symbol());
                    combo.setRight(leg.details.contract().getRight());
                    combo.setStrike(leg.details.contract().strike());
                    // Delta and IV are stored in percent, e.g. -0.22 becomes -22.
                    combo.setShortStrikeDelta(leg.getDelta() * 100);
                    combo.setIvFront(leg.getImpliedVol() * 100);
                    combo.setExpirationFront(leg.details.contract().lastTradeDateOrContractMonth());

                    // The front leg is sold and the back leg bought, so netPrice is the debit.
                    // E.g. back mid 5.40 minus front mid 3.10 gives 2.30.
                    netPrice = netPrice - mid_price;

                }
                if (leg.details.contract().lastTradeDateOrContractMonth().equals(sel_fo_back_date)) {
                    combo.setBackLeg(leg);
                    combo.setIvBack(leg.getImpliedVol() * 100);
                    combo.setExpirationBack(leg.details.contract().lastTradeDateOrContractMonth());
                    netPrice = netPrice + mid_price;
                }
            }
            String hyperlink = helpers.buildCalOptionStratURLNoPrice(
                    combo.getBackLeg(),
                    combo.getFrontLeg()
            );
            combo.setOptionStratUrl(hyperlink);

            combo.setMidprice(netPrice);
            // E.g. back at 45 DTE and front at 30 DTE gives 15.
            int daysDiff = (int) (helpers.getDTEfromString(combo.getExpirationBack()) - helpers.getDTEfromString(combo.getExpirationFront()));
            combo.setDaysDifference(daysDiff);
            // Both IVs are in percent, e.g. 18 / 15 = 1.2. A back IV of 0 gives Infinity or NaN.
            combo.setIvRatio(combo.getIvFront() / combo.getIvBack());
            combos.add(combo);
        }

        // sorting the combos
        // Sort the combos by strike (highest to lowest).
        combos.sort(Comparator.comparing(CalendarSpreadCombo::getStrike));

        // Print the sorted combos.
        List<CalendarSpreadCombo> sortedCombos = combos.reversed();
        logger.info(sortedCombos.toString());
        stubBase.finish();

        // Export the combos
        CalendarExporter exporter = new CalendarExporter();
        String out = exporter.exportToExcel(sortedCombos, export_name);

        // open the exported file
        Desktop desktop = Desktop.getDesktop();
        try {
            desktop.open(new File(out.toString()));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void executeJBTrade(Logger logger, EWrapperImpl impl, PropertiesConfiguration configuration, OrderStatusPanel orderStatusPanel, JTextArea textArea) {
        String exch = "CBOE";
        String ul = "SPX";
        String tclass = "SPXW";
        String ocaId = "5cent";
        String tradeorderref = "JB";

        orderStatusPanel.resetAll();
        orderStatusPanel.setEntryOk();

        // setup
        Contract underlying = new ContractHelper().get_SPX_index();
        String account = configuration.getString("account_id");
        boolean DEBUG = configuration.getBoolean("debug", false);
        int contracts = configuration.getInt("contracts_multiplier");
        double price_offset = configuration.getDouble("buy_price_offset");

        DecimalFormatSymbols dfsu = new DecimalFormatSymbols(Locale.US);    // fixed US format, e.g. French would be 1.234,56
        DecimalFormat df = new DecimalFormat("#0.00", dfsu);

        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        // connect
        if (!impl.isConnected()) {
            impl = reconnectTWSifNotConnected(logger, impl, configuration);
        }

        if (impl.isConnected()) {
        } else {
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        // check for multiple accounts
        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, impl, configuration);

        // reached TWS
        orderStatusPanel.setConnectionOk();

        // check the underlying
        orderStatusPanel.setPriceWarning();
        String symbol = underlying.symbol();
        logger.info("Validate: " + symbol);
        ContractDetails details;

        if ((details = impl.fetchContractDetailsSynchronously(underlying).getFirst()) != null) {
            logger.info("Validated: " + details.longName());
        } else {
            throw new RuntimeException(lang_strings.lookup("ul_not_found"));
        }

        // check if market is open
        if (helpers.isAfterTimeEastern(16, 0, logger)) {
            throw new RuntimeException(lang_strings.lookup("ul_not_trading"));
        }

        // get underlying price
        double currentPrice = getAndPrintUnderlyingPrice(logger, impl, underlying, details);
        orderStatusPanel.setPriceText(symbol + ": " + df.format(currentPrice));
        orderStatusPanel.setPriceOk();

        if (configuration.getBoolean("check_entry_condition")) {
            orderStatusPanel.setIndicatorWarning();
        } else {
            orderStatusPanel.setIndicatorNeutral();
            orderStatusPanel.setIndicatorText(lang_strings.lookup("indicator_ignored"));
        }
        checkMarketCondition(logger, impl, configuration, details);
        orderStatusPanel.setIndicatorOk();
        impl.setMarketdatatype(1);  // back to real-time data

        try {
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }

        orderStatusPanel.setSearchWarning();
        // order entry
        ArrayList<OptionChainDetails> chains = impl.reqOptChainGeneric(details);
        Predicate<OptionChainDetails> notBlank1 = x -> Objects.equals(x.tradingClass, tclass);
        Predicate<OptionChainDetails> exch1 = x -> Objects.equals(x.exchange, exch);
        OptionChainDetails optionBlock = chains.stream()
                .filter(notBlank1)
                .filter(exch1)
                .toList()
                .getFirst();

        String sel_fo_date = helpers.getDTEString(7);
        logger.fine("filter for expiry date: " + sel_fo_date);

        // Requires an exact match for the expiry 7 DTE out. Otherwise the else branch reports the
        // date and throws.
        if (optionBlock.expirations.contains(sel_fo_date)) {
            logger.info(lang_strings.lookup("con_found"));

            Set<Double> strikes = optionBlock.strikes;
            double spot = currentPrice;
            Predicate<Double> lowerPutBound = strike_price -> {
                if (strike_price < currentPrice) {
                    return true;
                } else {
                    return false;
                }
            };
            Predicate<Double> upperputBound = strike_price -> {
                if (strike_price > spot - 300) {
                    return true;
                } else {
                    return false;
                }
            };

            // Strikes strictly between spot - 300 and spot. E.g. spot 5000 keeps 4700 < strike <
            // 5000.
            List<Double> puts = strikes.stream()
                    .filter(lowerPutBound.and(upperputBound))
                    .sorted()
                    .collect(Collectors.toList());
            logger.fine("put strikes: " + puts.toString());

            // ****** ****** ****** //
            logger.info("removing open positions and orders from the strikes.");
            helpers.removeOpenPositionAndOrderStrike(logger, impl, puts, sel_fo_date, ul, "P");

            logger.info("removing open positions and orders from the strikes done");
            logger.fine("puts after filter" + puts.toString());
            // ****** ****** ****** //

            orderStatusPanel.setSearchText(lang_strings.lookup("open_trades_removed"));

            logger.info("Search for Contracts matching the specified criteria.");
            int tries = 0;
            List<OptionQuote> driver;
            // Only a NoSuchElementException from the search block is retried. Once the legs are
            // found, the loop ends through the break or a throw.
            while (true) {
                OptionQuote SP;
                OptionQuote LP;
                // catch the no such element exception here

                try {
                    logger.info("");
                    logger.info("Run Nr.: " + (tries + 1));
                    driver = helpers.validateStrikesAndGetGreeksSPXW(puts, "P", sel_fo_date, logger, impl, DEBUG);
                    // Picks the put whose delta is closest to -0.16. It is still rejected below if
                    // it falls outside the allowed band.
                    SP = driver.stream()
                            .min(Comparator.comparingDouble(x -> Math.abs(x.getDelta() - (-0.16))))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put"));

                    double delta = Math.abs(SP.getDelta());
                    // the specs are -0.16 +- 0.02 for a credit put spread and a narrow spread of 30 points.
                    if (!(delta >= 0.14) || !(delta <= 0.18)) {
                        throw new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put");
                    }
                    logger.info("SP: " + SP.getShortDescription());

                    // The long leg sits exactly 30 points below the short strike, e.g. SP 4850
                    // gives 4820. It must also lie in the puts range, so with spot 5000 an SP at
                    // 4725 fails, because 4695 is not above 4700.
                    double higherstrike = SP.details.contract().strike() - 30;
                    LP = driver.stream()
                            .filter(x -> Double.valueOf(x.details.contract().strike()).equals(higherstrike))
                            .findFirst()
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Put"));
                    logger.info("LP: " + LP.getShortDescription());
                } catch (NoSuchElementException e) {
                    tries = tries + 1;
                    // There are three runs in total, with 30 s pauses between them. The third
                    // failure rethrows the last exception.
                    if (tries == 3) {
                        throw e;
                    }
                    logger.info(lang_strings.lookup("no_con_found_retry"));
                    try {
                        TimeUnit.SECONDS.sleep(30);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                    continue;
                }

                // getFirst() throws if the lookup returns nothing. The full contract replaces the
                // one on the leg before its details are requested.
                Contract contract1 = impl.fetchContractDetailsSynchronously(LP.details.contract()).getFirst().contract();
                LP.details.contract(contract1);

                Contract contract2 = impl.fetchContractDetailsSynchronously(SP.details.contract()).getFirst().contract();
                SP.details.contract(contract2);

                OptionQuote high_leg = orderHelper.getOptionDetails(LP.details, impl);
                OptionQuote short_leg = orderHelper.getOptionDetails(SP.details, impl);

                logger.info("Short Put:");
                logger.info(short_leg.getShortDescription());

                logger.info("Long Put:");
                logger.info(high_leg.getShortDescription());

                orderStatusPanel.setOrderOk();
                orderStatusPanel.setOrderWarning();

                logger.info("Build and Place buy Order");
                int orderid = 0;
                // Starts with id 0. The returned id is the one tracked in the poll loop.
                orderid = orderHelper.EntryCSwithLimitOrderGeneric(short_leg, high_leg, ul, contracts, logger, impl, account, price_offset, orderid, tradeorderref, true, ocaId);

                orderStatusPanel.setFillOk();
                orderStatusPanel.setFillWarning();

                OpenOrderDetails o = null;
                int c = 0;
                // Polls once a second for up to 800 times, about 13 min 20 s. A null lookup skips
                // the rest of the pass, including a reprice due on that count.
                while (c < 800) {
                    c = c + 1;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }

                    o = orderHelper.getOrderByOrderId(logger, orderid, impl.getOpenOrderdetails());
                    if (o == null) {
                        // we don't get the orderid from the open order detail fast enough.
                        continue;
                    }

                    // Logs on the first poll and on every fifth one.
                    if (((c % 5) == 0) || c == 1) {
                        logger.info("Order status: " + o.getStatus() + ", filled: " + o.getFilled() + ", remaining: " + o.getRemaining());
                    }

                    // every 200 seconds, we are going to update the order with the current price
                    if (c % 200 == 0) {
                        logger.info("Update order with current price");
                        high_leg = orderHelper.getOptionDetails(high_leg.details, impl);
                        short_leg = orderHelper.getOptionDetails(short_leg.details, impl);

                        o = orderHelper.getOrderByOrderId(logger, orderid, impl.getOpenOrderdetails());
                        // The remaining quantity is narrowed to int for the replacement order.
                        orderid = orderHelper.EntryCSwithLimitOrderGeneric(short_leg, high_leg, ul, (int) o.getRemaining().longValue(), logger, impl, account, price_offset, orderid, tradeorderref, true, ocaId);

                    }

                    if (o.getStatus().equals("Filled")) {
                        break;
                    } else if (o.getStatus().equals("Inactive") || o.getStatus().equals("Cancelled")) {
                        logger.warning("order canceled by the system");
                        break;
                    }
                    if (helpers.isAfterTimeEastern(16, 0, logger)) {
                        logger.warning("Stock Exchange Closed.");
                        break;
                    }
                }

                // Cancellation of the open order happens here.
                if (!o.getStatus().equals("Filled")) {
                    logger.info("request cancel order");
                    impl.cancelOrderbyId(orderid);
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
                // o is the last snapshot from the poll loop and is not read again after the
                // cancel. Logged fills and exit_quantity come from that snapshot.
                logger.info("price: " + o.getAvgFillPrice() + ", qty: " + o.getFilled());
                logger.fine("order status: " + o.getStatus());

                if (o.getFilled().longValue() == 0L) {
                    logger.info("order not filled");
                }

                if (o.getFilled().longValue() > 0L && o.getRemaining().longValue() > 0L) {
                    logger.info("order partial filled");
                }

                if (o.getStatus().equals("Filled")) {
                    logger.info("order completely filled");
                }

                int exit_quantity = (int) o.getFilled().longValue();
                double fill_price = o.getAvgFillPrice();

                // Zero fills go to the else branch, which marks the panel and throws. Partial
                // fills proceed with only the filled quantity.
                if (exit_quantity > 0) {
                    orderStatusPanel.setFillOk();
                    orderStatusPanel.setOrderText(lang_strings.lookup("quantity") + ": " + exit_quantity + " " + lang_strings.lookup("filled"));
                    orderStatusPanel.setExitWarning();

                    // average position price per contract, rounded to cents
                    double HLfill_price = orderHelper.getAvgPriceOfPosition(short_leg.details.contract().conid(), logger, impl.getPositionsSync(logger));

                    // The position average is divided by the contract multiplier and rounded to
                    // cents. E.g. 512.37 with multiplier "100" gives 5.1237, then 5.12. A
                    // non-numeric multiplier throws NumberFormatException.
                    double cents_per_pip = HLfill_price / Double.valueOf(short_leg.details.contract().multiplier());
                    HLfill_price = Math.round(cents_per_pip * 100.0) / 100.0;
                    logger.info("fill price of the short leg: " + HLfill_price);

                    // the fill price of the combo is also used in the notification.
                    logger.info("fill price of the combo: " + fill_price);

                    // this is always a two leg order
                    orderHelper.ExitJamesBondTrade(short_leg, high_leg, exit_quantity, HLfill_price, logger, impl, account, configuration, underlying, ul, tclass, tradeorderref, ocaId);

                    orderStatusPanel.setExitOk();


                    // Positions are fetched again for each leg. Each average is divided by the
                    // multiplier and rounded to cents, as above.
                    double high_leg_price = orderHelper.getAvgPriceOfPosition(high_leg.details.contract().conid(), logger, impl.getPositionsSync(logger));

                    cents_per_pip = high_leg_price / Double.valueOf(high_leg.details.contract().multiplier());
                    high_leg_price = Math.round(cents_per_pip * 100.0) / 100.0;

                    double short_leg_price = orderHelper.getAvgPriceOfPosition(short_leg.details.contract().conid(), logger, impl.getPositionsSync(logger));

                    cents_per_pip = short_leg_price / Double.valueOf(short_leg.details.contract().multiplier());
                    short_leg_price = Math.round(cents_per_pip * 100.0) / 100.0;

                    // this creates the option strat url for a manual check.
                    String URI = helpers.buildBPSOptionStratURL(high_leg_price, high_leg, short_leg_price, short_leg);
                    logger.info(URI);
                    textArea.append(helpers.nowReadable() + ": " + (lang_strings.lookup("trade_succ_opend") + "\n"));
                    textArea.append(helpers.nowReadable() + ": " + (lang_strings.lookup("quantity") + ": " + exit_quantity + "\n"));
                    textArea.append(helpers.nowReadable() + ": OptionStrat: " + (URI + "\n"));

                    textArea.append("\n");

                    if (configuration.getBoolean("send_telegram_notification", false)) {
                        TelegramNotifier tn = new TelegramNotifier();
                        StringBuilder message = new StringBuilder();
                        message.append(lang_strings.lookup("entry") + " " + configuration.getString("nickname") + " Trade");
                        message.append(System.lineSeparator());
                        // The combo average fill price uses the "#0.00" format, e.g. 1.85.
                        message.append(lang_strings.lookup("price") + ": " + df.format(fill_price));
                        message.append(System.lineSeparator());
                        message.append(lang_strings.lookup("quantity") + ": " + exit_quantity);
                        message.append(System.lineSeparator());
                        message.append(URI);
                        tn.sendMessage(configuration.getString("telegram_chat_id"), message.toString(), logger);
                    }

                    try {
                        // A 5 s pause before returning after a successful entry.
                        Thread.sleep(5000); // delay for 5 seconds
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                } else {
                    orderStatusPanel.setOrderError();
                    orderStatusPanel.setOrderText(lang_strings.lookup("entry_not_filled"));
                    throw new RuntimeException(lang_strings.lookup("entry_not_filled"));
                }
                // Leaves the search loop after one entry attempt, so at most one order is placed
                // per call.
                break;
            }
        } else {
            orderStatusPanel.setSearchError();
            orderStatusPanel.setSearchText(lang_strings.lookup("no_con_found") + " " + sel_fo_date);
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + sel_fo_date);
        }
    }



	/**
	 * Runs one MB entry on SPY puts: connect, validate the underlying, pick a short and a long put
	 * 7 days out, place a combo limit order, poll it until filled, then place the exit and report.
	 * Every abort is a RuntimeException. lang_strings must be set before the call because every
	 * message is looked up through it.
	 */
	public void executeMBTrade(Logger logger, EWrapperImpl eWrapperImplementations, PropertiesConfiguration config, OrderStatusPanel statusPanel, JTextArea textAreaRegime) {
		String exchange = "SMART";
		String ul_symbol = "SPY";
		String target_tcl = "SPY";
		String comment = "1cent";
		String strategy = "MB";
		statusPanel.resetAll();
		statusPanel.setEntryOk();

		Contract ul_contract = new ContractHelper().get_SPY_etf();

		String account_id = config.getString("account_id");
		boolean debug = config.getBoolean("debug", false);

		int target_qty = config.getInt("contracts_multiplier");
		double limit_price_offset = config.getDouble("buy_price_offset");

		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
		DecimalFormat df = new DecimalFormat("#0.00", otherSymbols);
		Helpers helper = new Helpers();
		OrderHelper orderHelper = new OrderHelper();

		if (!eWrapperImplementations.isConnected()) {
			// The reconnect helper returns the wrapper to use from here on, so the parameter is
			// reassigned rather than reused.
			eWrapperImplementations = reconnectTWSifNotConnected(logger, eWrapperImplementations, config);
		}

		if (eWrapperImplementations.isConnected()) {
			setMarketDataPrintTimeAndCheckMultipleAccounts(logger, eWrapperImplementations, config);

	// market connection ok
			statusPanel.setConnectionOk();

	// get current price
			statusPanel.setPriceWarning();

			logger.info("Validate: " + ul_contract.symbol());

			ContractDetails ul_cd;
			if((ul_cd = eWrapperImplementations.fetchContractDetailsSynchronously(ul_contract).getFirst()) != null) {
				logger.info("Validated: " + ul_cd.longName());
			} else {
				throw new RuntimeException(lang_strings.lookup("ul_not_found"));
			}
			// No entry at or after 16:00 Eastern.
			if(helper.isAfterTimeEastern(16, 0, logger)) {
				// market closed
				throw new RuntimeException(lang_strings.lookup("ul_not_trading"));
			}

			double ul_price = getAndPrintUnderlyingPrice(logger, eWrapperImplementations, ul_contract, ul_cd);

	// price ok
			statusPanel.setPriceText(ul_contract.symbol() + ": " + df.format(ul_price));
			statusPanel.setPriceOk();

	// indicator
			if(config.getBoolean("check_entry_condition")) {
				statusPanel.setIndicatorWarning();
			} else {
				statusPanel.setIndicatorNeutral();
				statusPanel.setIndicatorText(lang_strings.lookup("indicator_ignored"));
			}
			checkMarketCondition(logger, eWrapperImplementations, config, ul_cd);

			statusPanel.setIndicatorOk();

			// Market data type 1 is live data in the IB API. The short pause lets the switch
			// settle before the chain and greeks are requested.
			eWrapperImplementations.setMarketdatatype(1);

			try {
				Thread.sleep(500);
			} catch(InterruptedException e) {
				throw new RuntimeException(e);
			}

	// find options
			statusPanel.setSearchWarning();

			ArrayList<OptionChainDetails> contracts = eWrapperImplementations.reqOptChainGeneric(ul_cd);

			Predicate<OptionChainDetails> byTradingclass = contract -> Objects.equals(contract.tradingClass, target_tcl);
			Predicate<OptionChainDetails> byExchange = contract -> Objects.equals(contract.exchange, exchange);

			// getFirst throws NoSuchElementException if no chain has trading class SPY on SMART.
			// This is outside the retry try block, so it aborts the run at once.
			OptionChainDetails targetCon = contracts.stream().filter(byTradingclass).filter(byExchange).toList().getFirst();

			String expiry = helper.getDTEString(7);
			logger.fine("filter for expiry date: " + expiry);

			List<Double> filtered;
			if(targetCon.expirations.contains(expiry)) {
				logger.info(lang_strings.lookup("con_found"));

				Set<Double> strikes = targetCon.strikes;
				double currentPrice = ul_price;
				Predicate<Double> strikeFilter = aDouble -> {
						if(aDouble < ul_price) return true;
						return false;
				};
				Predicate<Double> range = aDouble -> {
					// Only strikes strictly between price - 80 and price are kept. For example, a
					// price of 500.00 keeps strikes from 420.5 to 499.
					if(aDouble > currentPrice - 80) return true;
					return false;
				};
				filtered = strikes.stream().filter(strikeFilter.and(range)).sorted().collect(Collectors.toList());

				logger.fine("put strikes: " + filtered.toString());
				logger.info("removing open positions and orders from the strikes.");
				helper.removeOpenPositionAndOrderStrike(logger, eWrapperImplementations, filtered, expiry, ul_symbol, "P");
				logger.info("removing open positions and orders from the strikes done");
				logger.fine("puts after filter" + filtered.toString());
				statusPanel.setSearchText(lang_strings.lookup("open_trades_removed"));

				logger.info("Search for Contracts matching the specified criteria.");

				int counter = 0;

				List<OptionQuote> contractsDetailed;
				// Each pass either breaks after a filled entry or throws. A `continue` happens
				// only after a failed contract search.
				while (true) {
				    OptionQuote sp;
				    OptionQuote lp;
				    try {
					    logger.info("");
					    logger.info("Run Nr.: " + (counter + 1));

	// Short Put
					    contractsDetailed = helper.validateStrikesAndGetGreeksGeneric(ul_cd, filtered, "P", expiry, logger, eWrapperImplementations, debug);

					    // closest to -0.16 delta
					    sp = contractsDetailed.stream().min(Comparator.comparingDouble(o -> Math.abs(o.getDelta() - -0.16))).orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put"));
					    // The short put is the nearest to -0.16 delta, but it must fall within an
					    // absolute delta of 0.14 to 0.18 or the run counts as failed. The long put
					    // (nearest -0.02) has no such band.
					    if(!(Math.abs(sp.getDelta()) >= 0.14 && Math.abs(sp.getDelta()) <= 0.18)) {
						    throw new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put");
					    }
					    logger.info("SP: " + sp.getShortDescription());

// Long Put
					    lp = contractsDetailed.stream().min(Comparator.comparingDouble(o -> Math.abs(o.getDelta() - -0.02))).orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + "Long Put"));
					    logger.info("LP: " + lp.getShortDescription());

				    } catch(NoSuchElementException e) {
					    counter++;
					    // There are three search attempts in total with 30 s between them. The
					    // third NoSuchElementException leaves the method.
					    if(counter == 3) {
						   throw e;
					    }
					    logger.info(lang_strings.lookup("no_con_found_retry"));
					    try {
						    TimeUnit.SECONDS.sleep(30);
						    continue;
					    } catch(InterruptedException f) {
						    throw new RuntimeException(f);
					    }
				    }

					    // Each leg's contract is swapped for the one TWS resolves. Later steps
					    // read conid and multiplier from it.
					    lp.details.contract((eWrapperImplementations.fetchContractDetailsSynchronously(lp.details.contract())).getFirst().contract());
					    sp.details.contract((eWrapperImplementations.fetchContractDetailsSynchronously(sp.details.contract())).getFirst().contract());

// retrieve detailed contract details for the options contracts
					    lp = orderHelper.getOptionDetails(lp.details, eWrapperImplementations);
					    sp = orderHelper.getOptionDetails(sp.details, eWrapperImplementations);

					    logger.info("Short Put:");
					    logger.info(sp.getShortDescription());
					    logger.info("Long Put:");
					    logger.info(lp.getShortDescription());

					    statusPanel.setOrderWarning();
					    statusPanel.setOrderOk();

					    logger.info("Build and Place buy Order");
					    // Order id 0 places a new order. The re-pricing step passes the live id
					    // instead and takes back the id it returns.
					    int orderId = orderHelper.EntryCSwithLimitOrderGeneric(sp, lp, ul_symbol, target_qty, logger, eWrapperImplementations, account_id, limit_price_offset, 0, strategy, true, comment);

					    statusPanel.setOrderOk();
					    statusPanel.setFillWarning();
// poll order status until filled
					    OpenOrderDetails orderStatus = null;
						int counter2 = 0;
					    // There are up to 800 polls about 1 s apart, so roughly 13 minutes. A null
					    // status skips every check, including the close-time check.
					    while(counter2 < 800) {
						    counter2++;
// busy waiting
						    try {
							    Thread.sleep(1000);
						    } catch(InterruptedException e) {
							    throw new RuntimeException(e);
						    }
						    orderStatus = orderHelper.getOrderByOrderId(logger, orderId, eWrapperImplementations.getOpenOrderdetails());
						    if(orderStatus == null) {
							    continue;
						    }
						    // Logs the first poll and every fifth one.
						    if(counter2 % 5 == 0 || counter2 == 1) {
							    logger.info("Order status: " + orderStatus.getStatus() + ", filled: " + orderStatus.getFilled() + ", remaining: " + orderStatus.getRemaining());
						    }
						    // check if not filled after limit
						    if(counter2 % 200 == 0) {
							    // At polls 200, 400, 600 and 800 both legs are re-priced and the
							    // order is re-sent for the remaining quantity only.
							    logger.info("Update order with current price");
							    // refresh option prices
							    lp = orderHelper.getOptionDetails(lp.details, eWrapperImplementations);
							    sp = orderHelper.getOptionDetails(sp.details, eWrapperImplementations);
								// current order status
								orderStatus = orderHelper.getOrderByOrderId(logger, orderId, eWrapperImplementations.getOpenOrderdetails());
								// re-place order with the remaining quantity
								orderId = orderHelper.EntryCSwithLimitOrderGeneric(sp, lp, ul_symbol, (int) orderStatus.getRemaining().longValue(), logger, eWrapperImplementations, account_id, limit_price_offset, orderId, strategy, true, comment);
						    }
						    // status
						    if(orderStatus.getStatus().equals("Filled")) {
							    //order filled
							    break;
						    }
						    // An Inactive or Cancelled status ends polling early. The cancel
						    // request below is still sent because the status is not Filled.
						    if(orderStatus.getStatus().equals("Inactive") || orderStatus.getStatus().equals("Cancelled")) {
							    logger.warning("order canceled by the system");
							    break;
						    }
						    if(helper.isAfterTimeEastern(16, 0, logger)) {
							    logger.warning("Stock Exchange Closed.");
							    break;
						    }
					    }
// end polling loop
					    if(!orderStatus.getStatus().equals("Filled")) {
						    // Cancelling before reading the fill leaves no working remainder. The
						    // 2 s wait gives TWS time to settle the order.
						    logger.info("request cancel order");
						    eWrapperImplementations.cancelOrderbyId(orderId);
						    try {
							    Thread.sleep(2000);
						    } catch(InterruptedException e) {
							    throw new RuntimeException(e);
						    }
					    }
					    // wait a second
					    try {
						    Thread.sleep(1000);
					    } catch(InterruptedException e) {
						    throw new RuntimeException(e);
					    }
					    logger.info("price: " + orderStatus.getAvgFillPrice() + ", qty: " + orderStatus.getFilled());
					    logger.fine("order status: " + orderStatus.getStatus());
					    // A partial fill still counts as an entry. Only the filled quantity is
					    // exited.
					    if(orderStatus.getFilled().longValue() == 0L) {
						    logger.info("order not filled");
					    }
					    if(orderStatus.getFilled().longValue() > 0L && orderStatus.getRemaining().longValue() > 0L) {
						    logger.info("order partial filled");
					    }
					    if(orderStatus.getStatus().equals("Filled")) {
						    logger.info("order completely filled");
					    }

// exit order
					    int orderFilled = (int) orderStatus.getFilled().longValue();
					    double fillprice = orderStatus.getAvgFillPrice();
					    if(orderFilled > 0) {
						    statusPanel.setFillOk();
						    statusPanel.setOrderText(lang_strings.lookup("quantity") + ": " + orderFilled + " " + lang_strings.lookup("filled"));
						    statusPanel.setExitWarning();

// get position details from tws
						    Double shortPositionFillPrice = Math.round(orderHelper.getAvgPriceOfPosition(sp.details.contract().conid(), logger, eWrapperImplementations.getPositionsSync(logger)).doubleValue() / Double.valueOf(sp.details.contract().multiplier()) * 100.0d) / 100.0d;
						    logger.info("fill price of the short leg: " + shortPositionFillPrice);
						    logger.info("fill price of the combo: " + fillprice);
						    // The exit uses the short leg's per-share fill, not the combo price.
						    orderHelper.ExitJamesBondTrade(sp, lp, orderFilled, shortPositionFillPrice, logger, eWrapperImplementations, account_id, config, ul_contract, ul_symbol, target_tcl, strategy, comment);
						    statusPanel.setExitOk();

						    String url;
						    double longPositionFillPrice = Math.round(orderHelper.getAvgPriceOfPosition(lp.details.contract().conid(), logger, eWrapperImplementations.getPositionsSync(logger)).doubleValue() / Double.valueOf(lp.details.contract().multiplier()) * 100.0d) / 100.0d;
						    // Both legs are read again from the positions after the exit step, so
						    // the OptionStrat link uses current averages.
						    shortPositionFillPrice = Math.round(orderHelper.getAvgPriceOfPosition(sp.details.contract().conid(), logger, eWrapperImplementations.getPositionsSync(logger)).doubleValue() / Double.valueOf(sp.details.contract().multiplier()) * 100.0d) / 100.0d;
						    url = helper.buildBPSOptionStratURL(longPositionFillPrice, lp, shortPositionFillPrice, sp);


						    logger.info(url);

						    textAreaRegime.append(helper.nowReadable() + ": " + lang_strings.lookup("trade_succ_opend") + "\n");
						    textAreaRegime.append(helper.nowReadable() + ": " + lang_strings.lookup("quantity") + ": " + orderFilled + "\n");
						    textAreaRegime.append(helper.nowReadable() + ": OptionStrat: " + url + "\n");
						    textAreaRegime.append("\n");


// check if telegram notification is enabled in the settings
						    if(config.getBoolean("send_telegram_notification", false)) {
							    TelegramNotifier telegramNotifier = new TelegramNotifier();

							    StringBuilder sb = new StringBuilder();
							    sb.append(lang_strings.lookup("entry") + " " + config.getString("nickname") + " Trade");
							    sb.append(System.lineSeparator());
							    sb.append(lang_strings.lookup("price") + ": " + df.format(fillprice));
							    sb.append(System.lineSeparator());
							    sb.append(lang_strings.lookup("quantity") + ": " + orderFilled);
							    sb.append(System.lineSeparator());
							    sb.append(url);

							    // The message holds the combo fill price, the quantity and the
							    // link, with the chat id taken from the config.
							    TelegramNotifier.sendMessage(config.getString("telegram_chat_id"), sb.toString(), logger);
						    }

						    try {
							    Thread.sleep(5000);
						    } catch(InterruptedException e) {
							    throw new RuntimeException(e);
						    }
						    // Leaves the search loop after a successful entry.
						    break;
					    } else {
						    // No contracts filled, so no exit is placed and the run fails.
						    statusPanel.setOrderError();
						    statusPanel.setOrderText(lang_strings.lookup("entry_not_filled"));
						    throw new RuntimeException(lang_strings.lookup("entry_not_filled"));
					    }
				}
			} else {
				statusPanel.setSearchError();
				statusPanel.setSearchText(lang_strings.lookup("no_con_found") + " " + expiry);
				throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + expiry);
			}
		} else {
			throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
		}
	}

/**
 * Two order flows run against a TWS connection. Each walks the panel through connection, market
 * data, condition, chain, order and fill in that order. Only a missing expiry marks a step failed
 * before throwing; every other failure throws with the panel left wherever it was.
 */

    /**
     * SPX same-day flow. It picks four legs from the SPXW chain on CBOE (short put, long put,
     * short call, long call) and places them as two orders, one per side.
     */
    public void executeTagesschauTrade(final Logger logger,
                                       EWrapperImpl eWrapper,
                                       final PropertiesConfiguration configuration,
                                       final OrderStatusPanel panel,
                                       JTextArea textArea) {

        String exchange = "CBOE";
        String symbol = "SPX";
        String tradingClass = "SPXW";
        final String nickname = configuration.getString("nickname");

        panel.resetAll();
        panel.setEntryOk();

        final Contract UAContract = new ContractHelper().get_SPX_index();

        final String accountID = configuration.getString("account_id");
        // The "debug" key is read with a default of false and handed to the helpers as
        // shouldFireRequests.
        final boolean shouldFireRequests = configuration.getBoolean("debug", false);
        // Without a default, Commons Configuration throws NoSuchElementException when the key is
        // missing. That happens before the retry loop, so it is never retried.
        final int contracts_multiplier = configuration.getInt("contracts_multiplier");

        final DecimalFormatSymbols bizarreEuro = new DecimalFormatSymbols( Locale.US);
        final DecimalFormat df = new DecimalFormat("#0.00", bizarreEuro);

        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();


        // Reconnects only when disconnected. The returned wrapper replaces the local reference,
        // and every later call uses it; the caller's own reference is not changed by this
        // assignment.
        if (!eWrapper.isConnected()) {
            // only reconnect client
            eWrapper = reconnectTWSifNotConnected(logger, eWrapper, configuration);
        }
        // Checked again because reconnecting can still leave the wrapper disconnected. Nothing
        // after this point tries to reconnect.
        if (!eWrapper.isConnected()){
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        // -----------------------------------------------------------------------------------------------------------

        // Fetch Live Market Data
        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, eWrapper, configuration);
        panel.setConnectionOk();
        panel.setPriceWarning();

        logger.info( "Validate: " + UAContract.symbol() );
        // Only the first returned details entry is used for the rest of the flow.
        ContractDetails UnderlyingDetails = eWrapper.fetchContractDetailsSynchronously( UAContract ).getFirst();
        if( UnderlyingDetails == null ){
            throw new RuntimeException(lang_strings.lookup("ul_not_found"));
        }
        logger.info( "Validated: " + UnderlyingDetails.longName() );

        double UAPrice = getAndPrintUnderlyingPrice(logger, eWrapper, UAContract, UnderlyingDetails);
        panel.setPriceText(UAContract.symbol() + ": " + UAPrice);
        // -----------------------------------------------------------------------------------------------------------

        // Validate Market Conditions
        panel.setPriceOk();
        if(configuration.getBoolean("check_entry_condition")){
            panel.setIndicatorWarning();

        }else {
            // ignore
            panel.setIndicatorNeutral();
            panel.setIndicatorText(lang_strings.lookup("indicator_ignored"));
            logger.info(lang_strings.lookup("indicator_ignored"));
        }

        // check VIX
        checkMarketConditionVIX_15to40(logger, eWrapper, configuration, UnderlyingDetails);

        // -----------------------------------------------------------------------------------------------------------

        // Get contract Chain and filter for 0 DTE
        panel.setIndicatorOk();
        panel.setSearchWarning();
        // validate contract for underlying
        ArrayList<OptionChainDetails> Chain = eWrapper.reqOptChainGeneric(UnderlyingDetails);
        Predicate<OptionChainDetails> filterTradingClass = chain -> Objects.equals(chain.tradingClass, tradingClass);
        Predicate<OptionChainDetails> filterExchange = chain -> Objects.equals(chain.exchange, exchange);
        // getFirst throws NoSuchElementException when no chain matches both class and exchange.
        // This sits outside the retry loop, so it ends the trade at once.
        OptionChainDetails OptionChain = Chain.stream()
                .filter(filterTradingClass)
                .filter(filterExchange)
                .toList().getFirst();

        String expiration_date = helpers.getDTEString(0);

        logger.fine("filter for expiry date: " + expiration_date);
        // contains compares whole strings, so the expiry string from getDTEString has to match the
        // chain's entries exactly.
        if (!OptionChain.expirations.contains(expiration_date) ) {
            panel.setSearchError();
            panel.setSearchText(lang_strings.lookup("no_con_found") + " " + expiration_date);
            // no DTE contract? => exit
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + expiration_date);
        }
        logger.info(lang_strings.lookup("con_found"));

        Set<Double> Strikes = OptionChain.strikes;

        // Put strikes lie strictly between UAPrice-300 and UAPrice, and call strikes strictly
        // between UAPrice and UAPrice+300. With UAPrice 5000 that gives puts in (4700, 5000) and
        // calls in (5000, 5300). A strike equal to the price lands in neither list. Both lists are
        // sorted ascending.
        Predicate<Double> isUnderUAPrice = strike -> {
            if( strike < UAPrice){
                return true;
            }
            return false;
        };
        Predicate<Double> largerThan300 = strike -> {
            if( strike > (UAPrice-300) ){
                return true;
            }
            return false;
        };
        List<Double> put_strikes = Strikes
                .stream().filter(isUnderUAPrice.and(largerThan300)).sorted().collect(Collectors.toList());
        Predicate<Double> isOverUAPrice = strike -> {
            if( strike > (UAPrice) ){
                return true;
            }
            return false;
        };
        Predicate<Double> isLowerThan300 = strike -> {
            if( strike < (UAPrice+300) ){
                return true;
            }
            return false;
        };
        List<Double> call_strikes = Strikes
                .stream().filter(isOverUAPrice.and(isLowerThan300)).sorted().collect(Collectors.toList());

        logger.fine("put strikes: " + put_strikes.toString());
        logger.fine("call strikes: " + call_strikes.toString());

        //Remove strikes with open positions and orders
        logger.info("removing open positions and orders from the strikes.");
        // Both lists are logged again after these calls to show what is left for selection.
        helpers.removeOpenPositionAndOrderStrike(logger, eWrapper, put_strikes, expiration_date, symbol, "P");
        helpers.removeOpenPositionAndOrderStrike(logger, eWrapper, call_strikes, expiration_date, symbol, "C");
        logger.info("removing open positions and orders from the strikes done");
        logger.fine("puts after filter" + put_strikes.toString());
        logger.fine("calls after filter" + call_strikes.toString());
        panel.setSearchText(lang_strings.lookup("open_trades_removed"));

        logger.info("Search for Contracts matching the specified criteria.");
        List<OptionQuote> put_options;
        List<OptionQuote> call_options;

        OptionQuote SP = null, LP = null, SC = null, LC = null;
        int retries = 0;
        // Up to three runs with a 30 second wait between them. Only NoSuchElementException is
        // retried, whether it comes from a leg filter or from the helpers; any other exception
        // ends the trade immediately. On the third failure the last exception is rethrown. An
        // interrupt during the wait becomes a RuntimeException.
        do {
            try {
                logger.info("");
                logger.info( "Run Nr.: " + (retries+1) );
                // Option data is requested again on every run, so a retry never reuses the
                // previous run's lists.
                put_options = helpers.validateStrikesAndGetGreeksOnlyAsk(put_strikes, "P", expiration_date, "SPX", logger, eWrapper, shouldFireRequests);
                call_options = helpers.validateStrikesAndGetGreeksOnlyAsk(call_strikes, "C", expiration_date, "SPX", logger, eWrapper, shouldFireRequests);
                //goal option price: $2 per option
                SP =
                        put_options.stream().filter(i -> {
                                    if( (i.bidPrice + i.askPrice)/2 >= (1.5) ) { //min mid price
                                        return true;
                                    } return false;
                                }).filter(i -> {
                                    if( (i.bidPrice + i.askPrice)/2 <= (2.5) ) { //max mid price
                                        return true;
                                    }return false;
                                }).min(Comparator.comparingDouble(i -> Math.abs( ((i.bidPrice + i.askPrice)/2) -2 ))).orElseThrow(() -> new java.util.NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put" ));
                logger.info("SP: " + SP.getShortDescription());
                double UAPriceCopy = UAPrice;
                // Among the puts passing both ask filters, this takes the one whose strike is
                // nearest the underlying price.
                LP = put_options.stream()
                        .filter(i -> {
                            if(i.askPrice<=(0.05)) {
                                return true;
                            }return false;
                        }).filter(i -> {
                            if(i.askPrice>=0.05) {
                                return true;
                            }
                            return false;
                        }).min(Comparator.comparingDouble(i -> Math.abs(i.details.contract().strike()-UAPriceCopy))).orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Put" ));
                logger.info("LP: " + LP.getShortDescription());

                // Short call: mid price between 0.5 and 1.5 inclusive, closest to 1. For example,
                // bid 0.9 and ask 1.2 give mid 1.05, which is 0.05 from the target.
                SC = call_options.stream()
                        .filter(i -> {
                            if( (i.bidPrice + i.askPrice)/2 >= (0.5) ) { //min mid price
                                return true;
                            }
                            return false;
                        }).filter(i -> {
                            if( (i.bidPrice + i.askPrice)/2 <= (1.5) ) { //max mid price
                                return true;
                            }
                            return false;
                        }).min(Comparator.comparingDouble(i -> Math.abs( ((i.bidPrice + i.askPrice)/2) - 1 ))).orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Call" ));
                logger.info("SC: " + SC.getShortDescription());

                // Same nearest-strike rule as the long put, applied to the calls.
                LC = call_options.stream()
                        .filter(i -> {
                            if(i.askPrice<=(0.05)) {
                                return true;
                            }return false;
                        }).filter(i -> {
                            if(i.askPrice>=0.05) {
                                return true;
                            }return false;
                        }).min(Comparator.comparingDouble(i -> Math.abs(i.details.contract().strike()-UAPriceCopy))).orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Call" ));
                logger.info("LC: " + LC.getShortDescription());
                // Reached only when all four legs were found in the same run. A failure on any
                // later leg discards the earlier picks and starts the next run from scratch.
                break;
            } catch (NoSuchElementException ex) {
                retries++;
                if( retries == 3 ) {
                    throw ex;
                }
                logger.info(lang_strings.lookup("no_con_found_retry"));
                logger.info(ex.getMessage());
                try {
                    TimeUnit.SECONDS.sleep(30);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }

        } while (true);

        logger.info("Contracts Selected.");
        // Each leg's contract is replaced in place with the one returned for it. SP and SC are
        // then rebuilt from these updated details, while LP and LC keep their OptionQuote with just
        // the new contract.
        LP.details.contract( eWrapper.fetchContractDetailsSynchronously( LP.details.contract() ).getFirst().contract() );
        SP.details.contract( eWrapper.fetchContractDetailsSynchronously( SP.details.contract() ).getFirst().contract() );
        LC.details.contract( eWrapper.fetchContractDetailsSynchronously( LC.details.contract() ).getFirst().contract() );
        SC.details.contract( eWrapper.fetchContractDetailsSynchronously( SC.details.contract() ).getFirst().contract() );
        logger.info("Details received.");

        SP = orderHelper.getOptionDetails( SP.details, eWrapper );
        SC = orderHelper.getOptionDetails( SC.details, eWrapper );

        logger.info("Short Put:");
        logger.info(SP.getShortDescription());
        logger.info("Long Put:");
        logger.info(LP.getShortDescription());
        logger.info("Short Call:");
        logger.info(SC.getShortDescription());
        logger.info("Long Call:");
        logger.info(LC.getShortDescription());
        // -----------------------------------------------------------------------------------------------------------

        // -----------------------------------------------------------------------------------------------------------

        // Build Complex Order place Order
        panel.setSearchOk();
        panel.setOrderWarning();

        logger.info("Build and Place buy Order");
        // Each side's order receives the opposite side's short strike: the put order gets SC's
        // strike and the call order gets SP's strike. Both orders are placed before waiting on
        // either one.
        int put_orderID = orderHelper.entry_order_complete_leg_by_leg_itm_only(logger, eWrapper, accountID,
                nickname, contracts_multiplier, LP, SP, SC.details.contract().strike());
        int call_orderID = orderHelper.entry_order_complete_leg_by_leg_itm_only(logger, eWrapper, accountID,
                nickname, contracts_multiplier, LC, SC, SP.details.contract().strike());
        panel.setOrderOk();
        panel.setFillWarning();
        // -----------------------------------------------------------------------------------------------------------

        // -----------------------------------------------------------------------------------------------------------

        logger.info("Wait for Fill.");
        // The waits run one after the other, so the call order's wait starts only after the put
        // order's wait returns.
        orderHelper.waitForOrderToBeFilledOrCancel(put_orderID, 5, eWrapper, logger, lang_strings);
        orderHelper.waitForOrderToBeFilledOrCancel(call_orderID, 5, eWrapper, logger, lang_strings);
        panel.setFillOk();
        panel.setExitOk();
        try {
            // Blocks the calling thread for 5 seconds after the panel shows the trade as finished.
            Thread.sleep(5000L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * XSP next-day flow. It picks a single short put by delta and places it through the
     * naked-short order helper. The entry-condition step is always marked ignored here.
     */
    public void execute1DTETrade(final Logger logger,
                                       EWrapperImpl eWrapper,
                                       final PropertiesConfiguration configuration,
                                       final OrderStatusPanel panel,
                                       JTextArea textArea) {

        String symbol = "XSP";
        String exchange = "SMART";
        final String nickname = configuration.getString("nickname");
 
        panel.resetAll();
        panel.setEntryOk();

        final Contract UAContract = new ContractHelper().get_XSP_index();

        final String accountID = configuration.getString("account_id");
        final boolean shouldFireRequests = configuration.getBoolean("debug", false);
        final int contracts_multiplier = configuration.getInt("contracts_multiplier");

        final DecimalFormatSymbols bizarreEuro = new DecimalFormatSymbols( Locale.US);
        final DecimalFormat df = new DecimalFormat("#0.00", bizarreEuro);

        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        if (!eWrapper.isConnected()) {
            // only reconnect client
            eWrapper = reconnectTWSifNotConnected(logger, eWrapper, configuration);
        }
        if (!eWrapper.isConnected()){
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        // -----------------------------------------------------------------------------------------------------------

        // Fetch Live Market Data
        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, eWrapper, configuration);
        panel.setConnectionOk();
        panel.setPriceWarning();

        logger.info( "Validate: " + UAContract.symbol() );
        ContractDetails UnderlyingDetails = eWrapper.fetchContractDetailsSynchronously( UAContract ).getFirst();
        if( UnderlyingDetails == null ){
            throw new RuntimeException(lang_strings.lookup("ul_not_found"));
        }
        logger.info( "Validated: " + UnderlyingDetails.longName() );

        double UAPrice = getAndPrintUnderlyingPrice(logger, eWrapper, UAContract, UnderlyingDetails);
        panel.setPriceText(UAContract.symbol() + ": " + UAPrice);
        // -----------------------------------------------------------------------------------------------------------

        // Validate Market Conditions
        panel.setPriceOk();
        // ignore
        panel.setIndicatorNeutral();
        panel.setIndicatorText(lang_strings.lookup("indicator_ignored"));
        logger.info(lang_strings.lookup("indicator_ignored"));

        // -----------------------------------------------------------------------------------------------------------

        // Get contract Chain and filter for 1 DTE
        panel.setSearchWarning();
        // validate contract for underlying
        ArrayList<OptionChainDetails> Chain = eWrapper.reqOptChainGeneric(UnderlyingDetails);
        // The trading class is compared with the symbol "XSP" itself, on SMART.
        Predicate<OptionChainDetails> filterTradingClass = chain -> Objects.equals(chain.tradingClass, symbol);
        Predicate<OptionChainDetails> filterExchange = chain -> Objects.equals(chain.exchange, exchange);
        OptionChainDetails OptionChain = Chain.stream()
                .filter(filterTradingClass)
                .filter(filterExchange)
                .toList().getFirst();
        logger.info( "Chain: " + OptionChain.toString() );

        // One day to expiry, where the SPX flow uses zero.
        String expiration_date = helpers.getDTEString(1);

        logger.fine("filter for expiry date: " + expiration_date);
        if (!OptionChain.expirations.contains(expiration_date) ) {
            panel.setSearchError();
            panel.setSearchText(lang_strings.lookup("no_con_found") + " " + expiration_date);
            // no DTE contract? => exit
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + expiration_date);
        }
        logger.info(lang_strings.lookup("con_found"));

        Set<Double> Strikes = OptionChain.strikes;

        // Strikes lie strictly between UAPrice-50 and UAPrice. With UAPrice 500 that gives 450 <
        // strike < 500. No call strikes are built in this flow.
        Predicate<Double> isUnderUAPrice = strike -> {
            if( strike < UAPrice){
                return true;
            }
            return false;
        };
        Predicate<Double> largerThan50 = strike -> {
            if( strike > (UAPrice-50) ){
                return true;
            }
            return false;
        };
        List<Double> put_strikes = Strikes
                .stream().filter(isUnderUAPrice.and(largerThan50))
                .sorted().collect(Collectors.toList());

        logger.fine("put strikes: " + put_strikes.toString());

        //Remove strikes with open positions and orders
        logger.info("removing open positions and orders from the strikes.");
        helpers.removeOpenPositionAndOrderStrike(logger, eWrapper, put_strikes, expiration_date, UAContract.symbol(), "P");
        logger.info("removing open positions and orders from the strikes done");
        logger.fine("puts after filter" + put_strikes.toString());
        panel.setSearchText(lang_strings.lookup("open_trades_removed"));

        logger.info("Search for Contracts matching the specified criteria.");
        List<OptionQuote> put_options;

        OptionQuote SP = null;
        int retries = 0;
        // Same retry rule as the SPX flow: at most three runs, a 30 second wait between them, and
        // only NoSuchElementException retried.
        do {
            try {
                logger.info("");
                logger.info( "Run Nr.: " + (retries+1) );
                put_options = helpers.validateStrikesAndGetGreeksGeneric(
                        UnderlyingDetails,
                        put_strikes, "P", expiration_date,
                        logger, eWrapper, shouldFireRequests);
                logger.info(put_options.toString());
                // delta between -0.17 and -0.13
                SP =
                        put_options.stream().filter(i -> {
                                    if( (i.getDelta()) >= (-0.17)) {
                                        return true;
                                    }
                                    return false;
                                }).filter(i -> {
                                    if( (i.getDelta()) <= (-0.13)) {
                                        return true;
                                    }
                                    return false;
                                }).min(Comparator.comparingDouble(i -> Math.abs( (i.getDelta()) - (-0.15) )))
                                .orElseThrow(() -> new java.util.NoSuchElementException(
                                        lang_strings.lookup("no_con_found_with_criteria") + " Short Put" )
                        );
                logger.info("SP: " + SP.getShortDescription());
                break;
            } catch (NoSuchElementException ex) {
                retries++;
                if( retries == 3 ) {
                    throw ex;
                }
                logger.info(lang_strings.lookup("no_con_found_retry"));
                logger.info(ex.getMessage());
                try {
                    TimeUnit.SECONDS.sleep(30);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }

        } while (true);

        logger.info("Contracts Selected.");
        // The contract is refreshed before SP is rebuilt from its details, so getOptionDetails
        // sees the returned contract.
        SP.details.contract( eWrapper.fetchContractDetailsSynchronously( SP.details.contract() ).getFirst().contract() );
        logger.info("Details received.");

        SP = orderHelper.getOptionDetails( SP.details, eWrapper );

        logger.info("Short Put:");
        logger.info(SP.getShortDescription());
        // -----------------------------------------------------------------------------------------------------------

        // -----------------------------------------------------------------------------------------------------------

        // Build Complex Order place Order
        panel.setSearchOk();
        panel.setOrderWarning();
        logger.info("Build and Place buy Order");
        // A single order ID comes back, and it is the only one waited on below.
        int put_orderID = orderHelper.entry_order_complete_leg_naked_short_with_sl(logger, eWrapper, accountID,
                nickname, contracts_multiplier, SP);
        panel.setOrderOk();
        panel.setFillWarning();
        // -----------------------------------------------------------------------------------------------------------

        // -----------------------------------------------------------------------------------------------------------

        logger.info("Wait for Fill.");
        orderHelper.waitForOrderToBeFilledOrCancel(put_orderID, 5, eWrapper, logger, lang_strings);
        panel.setFillOk();
        panel.setExitOk();
        try {
            Thread.sleep(5000L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }



/**
 * Entry routines for two short option strategies. Each one checks the TWS connection, validates
 * the index, selects strikes from the option chain and places the orders. Every failure is raised
 * as an unchecked exception, and its message comes from lang_strings.
 */

    /**
     * Supplies every user-facing log line, panel text and exception message in both entry methods,
     * so it must be set before either method runs.
     */

    /**
     * Zero DTE entry: searches a short put on SPXW, places the order and sends a notification.
     * @param logger log output
     * @param impl TWS connection
     * @param configuration strategy configuration
     * @param frame frame holding the trade logic panel
     */
    public void executeZeroDTETA(
                                final Logger logger,
                                EWrapperImpl impl,
                                final PropertiesConfiguration configuration,
                                LogFrameZeroDTETA frame
                            ){

        /* Hard coded values */
        final String TRADING_EXCHANGE = "CBOE";
        final String TRADING_SYMBOL = "SPX";
        final String TRADING_CLASS = TRADING_SYMBOL + "W";

        final OrderStatusPanel jPanelTradeLogic = frame.getTLPanel();
        jPanelTradeLogic.resetAll();
        jPanelTradeLogic.setEntryOk();



        // The SPX index is only the underlying used for pricing and for the option chain. The
        // order legs come from the chain further down.
        final Contract contractToTrade = new ContractHelper().get_SPX_index();
        final String account_id = configuration.getString("account_id");
        final boolean testMode = configuration.getBoolean("debug", false);
        // getInt without a default throws when contracts_multiplier is missing, so this key is
        // required. The same holds for check_entry_condition and live_trading, which are read
        // without defaults below.
        final int amount_of_contracts = configuration.getInt("contracts_multiplier");
        final DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        final DecimalFormat FormatCents = new DecimalFormat("#0.00", otherSymbols);
        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();
        ContractDetails details;

        // reconnect if TWS is not connected
        if(!impl.isConnected()){
            // Reassigning the parameter only changes the local reference. The caller keeps its own
            // EWrapperImpl instance whether or not the reconnect returns a new one.
            impl=reconnectTWSifNotConnected(logger,impl,configuration);
        }

        // quit if still not connected
        if(!impl.isConnected()){
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }else{
            // Runs only on a live connection. Both entry methods repeat this connect, validate and
            // price sequence in the same order.
            setMarketDataPrintTimeAndCheckMultipleAccounts(logger,impl,configuration);
            jPanelTradeLogic.setConnectionOk();
        }

        jPanelTradeLogic.setPriceWarning();
        logger.info("Validate: "+contractToTrade.symbol());
        // getFirst throws NoSuchElementException on an empty result before the null test runs, so
        // the null test only catches a null first element.
        if ((details = impl.fetchContractDetailsSynchronously(contractToTrade).getFirst()) == null){
            throw new RuntimeException(lang_strings.lookup("ul_not_found"));
        }

        logger.info("Validated: "+details.longName());

        logger.info("start indicator check");
        logger.info("");

            // get current price of the underlying
            if (true) {
                logger.info("Run Nr.: " + 1);

                double underlying_price;
                jPanelTradeLogic.setPriceText("");
                // This price is captured once and fixes the strike window for the whole run. The
                // retries further down reuse it rather than fetching it again.
                underlying_price = getAndPrintUnderlyingPrice(logger, impl, contractToTrade, details);
                jPanelTradeLogic.setPriceText(contractToTrade.symbol()+": "+underlying_price);
                jPanelTradeLogic.setPriceOk();
                jPanelTradeLogic.setIndicatorWarning();

                // check if entry condition is met
                if (configuration.getBoolean("check_entry_condition")) {
                    checkMarketConditionZeroDTETA(logger, impl, configuration, details);
                } else {
                    logger.info("indicator ignored");
                    jPanelTradeLogic.setIndicatorText("ignored");
                }
                jPanelTradeLogic.setIndicatorOk();
                jPanelTradeLogic.setSearchWarning();


                /***********************************************************************************************************************
                 * Step 4 request the full option chain
                 *
                 ***********************************************************************************************************************/
                ArrayList<OptionChainDetails> Generic = impl.reqOptChainGeneric(details);

                // reduce to the desired filters
                // find the specific filter for specific strategy
                // you will need the tradingClass and exchange to search for the correct option chain.
                // extended version instead of lambda
                Predicate<OptionChainDetails> filter1 = new Predicate<OptionChainDetails>() {
                    @Override
                    public boolean test(OptionChainDetails ocd) {
                        if (Objects.equals(ocd.tradingClass, TRADING_CLASS)) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                };
                // lambda
                Predicate<OptionChainDetails> filter2 = (OptionChainDetails ocd) -> {
                    if (Objects.equals(ocd.exchange, TRADING_EXCHANGE)) {
                        return true;
                    } else {
                        return false;
                    }
                };
                // Keeps the first chain whose trading class is SPXW and whose exchange is CBOE.
                // getFirst throws NoSuchElementException if no chain matches both.
                OptionChainDetails OCD = Generic.stream()
                        .filter(filter1)
                        .filter(filter2)
                        .toList()
                        .getFirst();

                /*-----------------------------------------------------------------------
                 * Step 4
                 * Setup filter for the desired Puts
                 * and apply the filters to get only the desired one
                 *-----------------------------------------------------------------------*/

                final String theExpiry = helpers.getDTEString(0);
                logger.fine("filter for expiry date: " + theExpiry);

                // check if expiry is there!
                if (OCD.expirations.contains(theExpiry)) {
                    logger.info(lang_strings.lookup("con_found"));
                    // get all  available Strikes and filter for the Put Side
                    Set<Double> availableStrikes = OCD.strikes;

                    // extended version instead of lambda
                    Predicate<Double> putFilter1 = new Predicate<Double>() {
                        @Override
                        public boolean test(Double strike) {
                            //filter below underlying price plus 20
                            if (strike < underlying_price + 20) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                    };
                    // lambda example
                    Predicate<Double> putFilter2 = (Double strike) -> {
                        if (strike > underlying_price - 300) {
                            return true;
                        } else {
                            return false;
                        }
                    };

                    /***********************************************************************************************************************
                     * Step 4 filter the available Strikes
                     *
                     ***********************************************************************************************************************/
                    // filter and sort the strikes
                    List<Double> filteredPutStrikes = availableStrikes.stream()
                            .filter(putFilter1.and(putFilter2))
                            .sorted()
                            .collect(Collectors.toList());
                    logger.fine("put strikes: " + filteredPutStrikes.toString());

                    logger.info("removing open positions and orders from the strikes.");
                    // The helper receives this list itself, so any strikes it removes for existing
                    // positions or orders are no longer searched below.
                    helpers.removeOpenPositionAndOrderStrike(logger, impl, filteredPutStrikes, theExpiry, TRADING_SYMBOL, "P");
                    logger.info("removing open positions and orders from the strikes done");
                    logger.fine("puts after filter" + filteredPutStrikes.toString());

                    jPanelTradeLogic.setSearchText(lang_strings.lookup("open_trades_removed"));
                    /***********************************************************************************************************************
                     * Step 5 search for Contracts matching the specified criteria.
                     *
                     ***********************************************************************************************************************/
                    OptionQuote SP;
                    // try to get a Put

                    int cnt = 0;
                    // Up to three passes, 30 s apart. The strike list stays fixed and only the
                    // quotes are fetched again on each pass.
                    do {
                        try {
                            logger.info("");
                            logger.info("Run Nr.: " + (cnt + 1));
                            // get all option prices for the Put strikes
                            List<OptionQuote> optionPROSPERITYQuotes = helpers.validateStrikesAndGetGreeksSPXWFast(filteredPutStrikes, "P", theExpiry, logger, impl, testMode);


                            // for sell day trade
                            // take the Short Put
                            // Short Put: Target of 8 Delta (-0.08) but not less then 7Delta and not more than 9Delta
                            SP = optionPROSPERITYQuotes.stream()
                                    .filter(optionQuote -> {
                                        double delta = optionQuote.getDelta();
                                        if (delta >= -0.09) {
                                            return true;
                                        } else {
                                            return false;
                                        }
                                    })
                                    .filter(optionQuote -> {
                                        double delta = optionQuote.getDelta();
                                        if (delta <= -0.07) {
                                            return true;
                                        } else {
                                            return false;
                                        }
                                    })
                                    .min(Comparator.comparingDouble(optionQuote -> Math.abs(optionQuote.getDelta() - (-0.08))))
                                    .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put"));
                            logger.info("SP: " + SP.getShortDescription());


                        } catch (NoSuchElementException nse) {
                            // The third NoSuchElementException is rethrown to the caller. An
                            // interrupt during the wait is wrapped in a RuntimeException and ends
                            // the entry.
                            cnt++;
                            if (cnt == 3) {
                                throw nse;
                            }
                            logger.info(lang_strings.lookup("no_con_found_retry"));
                            logger.info(nse.getMessage());
                            try {
                                TimeUnit.SECONDS.sleep(30);
                                continue;
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            }
                        }
                        // Reached only when a short put was chosen, so SP is always assigned after
                        // the loop.
                        break;
                    } while (true);

                    logger.info("Contracts Selected.");

                    /*-----------------------------------------------------------------------------
                     * 6. Get the whole contract Details to trade
                     *-----------------------------------------------------------------------------*/
                    SP.details.contract(impl.fetchContractDetailsSynchronously(SP.details.contract()).getFirst().contract());
                    logger.info("Details received.");

                    /*-----------------------------------------------------------------------------
                     * 7. create and place the orders
                     *-----------------------------------------------------------------------------*/
                    // print all important values to the trading
                    logger.info("Short Put:");
                    logger.info(SP.getShortDescription());


                    jPanelTradeLogic.setSearchOk();
                    jPanelTradeLogic.setOrderWarning();
                    logger.info("Build and Place buy Order");

                    /**
                     * ############################################ Entry order
                     */
                    int SPTransmitFilledQty = -1;
                    double SPFillPrice = 0;

                    if (configuration.getBoolean("live_trading")) {

                        int SPTransmitOrderId = orderHelper.entry_order_0dte_short_put(logger, impl,
                                account_id,
                                configuration.getString("nickname_human"),
                                amount_of_contracts, SP);

                        jPanelTradeLogic.setOrderOk();
                        jPanelTradeLogic.setFillWarning();
                        logger.info("Wait for Fill.");
                        // Blocks until the order fills or is cancelled. The arguments are the
                        // order id and 5.
                        OpenOrderDetails SPEntryOrderDetails = orderHelper.waitForOrderToBeFilledOrCancel(SPTransmitOrderId, 5, impl, logger, lang_strings);
                        jPanelTradeLogic.setFillOk();
                        jPanelTradeLogic.setExitOk();

                        // The filled amount is narrowed from long to int.
                        SPTransmitFilledQty = (int) SPEntryOrderDetails.getFilled().longValue();
                        SPFillPrice = SPEntryOrderDetails.getAvgFillPrice();
                    }

                    // nothing filled: stop here
                    if (SPTransmitFilledQty <= 0 && SPTransmitFilledQty >= 0) {
                        return;
                    }


                    jPanelTradeLogic.setFillOk();
                    jPanelTradeLogic.setExitOk();

                    /***********************************************************************************************************************
                     * Step 9 Trading notification send to Telegram chat
                     *
                     ***********************************************************************************************************************/
                    if (configuration.getBoolean("send_telegram_notification", false)) {
                        TelegramNotifier telegram = new TelegramNotifier();
                        final StringBuilder messageString = new StringBuilder();

                        // In non-live mode the message starts with a demo marker. The price is
                        // then 0.00 and the quantity -1.
                        if (!configuration.getBoolean("live_trading", true)) {
                            messageString.append("DEMO, signal only");
                            messageString.append(System.lineSeparator());
                        }
                        // Put
                        messageString.append(lang_strings.lookup("entry") + " " + configuration.getString("nickname_human") + " Trade");
                        messageString.append(System.lineSeparator());
                        messageString.append(lang_strings.lookup("price") + ": " + FormatCents.format(SPFillPrice));
                        messageString.append(System.lineSeparator());
                        messageString.append(lang_strings.lookup("quantity") + ": " + SPTransmitFilledQty);
                        messageString.append(System.lineSeparator());
                        TelegramNotifier.sendMessage(configuration.getString("telegram_chat_id"), messageString.toString(), logger);
                    }
                    // Blocks the calling thread for five minutes after a filled entry or a demo
                    // signal.
                    logger.info("sleep 5 min after successful trade.");
                    try {
                        TimeUnit.MINUTES.sleep(5);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }

                } else {
                    // The panel is set to error before the throw, so the UI shows which expiry was
                    // missing.
                    jPanelTradeLogic.setSearchError();
                    jPanelTradeLogic.setSearchText(lang_strings.lookup("no_con_found") + " " + theExpiry);
                    throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + theExpiry);
                }
            }
    }


    /**
     * Overnight entry: searches a short put and a short call on XSP, places both orders and sends a notification.
     * @param log log output
     * @param impl TWS connection
     * @param configuration strategy configuration
     * @param frame frame holding the trade logic panel
     */
    public void executeOvernight(
            final Logger log,
            EWrapperImpl impl,
            final PropertiesConfiguration configuration,
            ScanFrame frame
    ){
    ContractHelper helper = new ContractHelper();
    final String TRADING_CLASS = "XSP";
    final String TRADING_EXCHANGE = "CBOE";

    // The overnight entry uses XSP for the underlying price, the option chain and the symbol
    // passed to the strike cleanup.
    final  Contract contractToTrade = helper.get_XSP_index();

    final OrderStatusPanel jPanelTradeLogic = frame.getOrder();
    jPanelTradeLogic.resetAll();
    jPanelTradeLogic.setEntryOk();

    final String account_id = configuration.getString("account_id");
    final boolean testMode = configuration.getBoolean("debug", false);
    final int amount_of_contracts = configuration.getInt("contracts_multiplier");
    final DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
    final DecimalFormat FormatCents = new DecimalFormat("#0.00", otherSymbols);

    Helpers helpers = new Helpers();
    OrderHelper orderHelper = new OrderHelper();
        ContractDetails details;

    // reconnect if TWS is not connected
    if(!impl.isConnected()){
        impl=reconnectTWSifNotConnected(log,impl,configuration);
    }

    // quit if still not connected
    if(!impl.isConnected()){
        throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
    }else{
        setMarketDataPrintTimeAndCheckMultipleAccounts(log,impl,configuration);
        jPanelTradeLogic.setConnectionOk();
    }

    jPanelTradeLogic.setPriceWarning();
    log.info("Validate: "+contractToTrade.symbol());
        // As in the zero DTE entry, an empty detail list throws NoSuchElementException before the
        // null test.
        if ((details = impl.fetchContractDetailsSynchronously(contractToTrade).getFirst()) == null){
            throw new RuntimeException(lang_strings.lookup("ul_not_found"));
        }
    log.info("Validated: "+details.longName());

    double current_price;

        jPanelTradeLogic.setPriceText("");
    current_price = getAndPrintUnderlyingPrice(log, impl, contractToTrade, details);
        jPanelTradeLogic.setPriceText(contractToTrade.symbol()+": "+current_price);
        jPanelTradeLogic.setPriceOk();

    // the entry condition is not checked for this strategy
    log.info("indicator ignored");
    jPanelTradeLogic.setIndicatorText("ignored");
    jPanelTradeLogic.setIndicatorOk();

    jPanelTradeLogic.setSearchWarning();
    /***********************************************************************************************************************
     * Step 4 request the full option chain
     *
     ***********************************************************************************************************************/
    ArrayList<OptionChainDetails> Generic = impl.reqOptChainGeneric(details);

    // reduce to the desired filters
    // find the specific filter for specific strategy
    // you will need the tradingClass and exchange to search for the correct option chain.
    // extended version instead of lambda
    Predicate<OptionChainDetails> filter1=new Predicate<OptionChainDetails>() {
        @Override
        public boolean test(OptionChainDetails ocd) {
            if(Objects.equals(ocd.tradingClass, TRADING_CLASS)){
                return true;
            }else{
                return false;
            }
        }
    };
    // lambda
    Predicate<OptionChainDetails> filter2=(OptionChainDetails ocd)-> {
        if(Objects.equals(ocd.exchange, TRADING_EXCHANGE)){
            return true;
        }else{
            return false;
        }
    };
    OptionChainDetails OCD = Generic.stream()
            .filter(filter1)
            .filter(filter2)
            .toList()
            .getFirst();

    /*-----------------------------------------------------------------------
     * Step 4
     * Setup filter for the desired Puts and Calls
     * and apply the filters to get only the desired one
     *-----------------------------------------------------------------------*/

    final String theExpiry = helpers.getDTEString(1);
    log.fine("filter for expiry date: "+theExpiry);

    // check if expiry is there!
    if(OCD.expirations.contains(theExpiry)){
        log.info(lang_strings.lookup("con_found"));
        // get all  available Strikes and filter for the Put Side
        Set<Double> availableStrikes = OCD.strikes;

        // extended version instead of lambda
        Predicate<Double> putFilter1=new Predicate<Double>() {
            @Override
            public boolean test(Double strike) {
                //filter below underlying price
                if(strike < current_price+0){
                    return true;
                }else{
                    return false;
                }
            }
        };
        // lambda example
        Predicate<Double> putFilter2=(Double strike)-> {
            if(strike > current_price-30){
                return true;
            }else{
                return false;
            }
        };

        /***********************************************************************************************************************
         * Step 4 filter the available strikes
         *
         ***********************************************************************************************************************/
        // filter and sort the put strikes
        List<Double> filteredPutStrikes = availableStrikes.stream()
                .filter(putFilter1.and(putFilter2))
                .sorted()
                .collect(Collectors.toList());

        // extended version instead of lambda
        Predicate<Double> callFilter1=new Predicate<Double>() {
            @Override
            public boolean test(Double strike) {
                //filter below underlying price plus 30
                if(strike < current_price+30){
                    return true;
                }else{
                    return false;
                }
            }
        };
        // lambda example
        Predicate<Double> callFilter2=(Double strike)-> {
            if(strike > current_price-0){
                return true;
            }else{
                return false;
            }
        };

        // filter and sort the call strikes
        List<Double> filteredCallStrikes = availableStrikes.stream()
                .filter(callFilter1.and(callFilter2))
                .sorted()
                .collect(Collectors.toList());

        log.fine("put strikes: " + filteredPutStrikes.toString());

        log.info("removing open positions and orders from the strikes.");
        // Put and call strikes are cleaned separately, with right "P" and "C", so that an open
        // position on one side only removes strikes from that side.
        helpers.removeOpenPositionAndOrderStrike(log, impl, filteredPutStrikes, theExpiry, contractToTrade.symbol(), "P");
        log.info("removing open positions and orders from the strikes done");
        log.fine("puts after filter" + filteredPutStrikes.toString());

        log.fine("call strikes: " + filteredCallStrikes.toString());

        log.info("removing open positions and orders from the strikes.");
        helpers.removeOpenPositionAndOrderStrike(log, impl, filteredCallStrikes, theExpiry, contractToTrade.symbol(), "C");
        log.info("removing open positions and orders from the strikes done");
        log.fine("call after filter" + filteredCallStrikes.toString());

        jPanelTradeLogic.setSearchText(lang_strings.lookup("open_trades_removed"));
        /***********************************************************************************************************************
         * Step 5 search for Contracts matching the specified criteria.
         *
         ***********************************************************************************************************************/
        OptionQuote SP;
        OptionQuote SC;

        // try to get a Put
        int cnt = 0;
        // Up to three passes, 5 s apart. A pass succeeds only when both a put and a call are
        // found, so a missing call discards the chosen put and both sides are quoted again.
        do {
            try {
                log.info("");
                log.info("Run Nr.: " + (cnt + 1));

                List<OptionQuote> optionPutQuotes = List.of();
                List<OptionQuote> optionCallQuotes = List.of();
                optionPutQuotes = helpers.validateStrikesAndGetGreeksXSPFastAskOnly(filteredPutStrikes, "P", theExpiry, log, impl, testMode);
                optionCallQuotes = helpers.validateStrikesAndGetGreeksXSPFastAskOnly(filteredCallStrikes, "C", theExpiry, log, impl, testMode);

                // for sell day trade
                // take the ShortPut
                // Short Put: Target of -15 Delta but not more than -12Delta and not less than -18Delta
                log.info("puts");
                final double minPutDelta = -0.12;
                log.info("min Delta: " + minPutDelta);
                final double maxPutDelta = -0.18;
                log.info("max Delta: " + maxPutDelta);

                // Keeps put deltas from -0.18 to -0.12 inclusive and picks the one closest to
                // -0.15. Despite their names, minPutDelta is the upper bound and maxPutDelta the
                // lower one.
                SP = optionPutQuotes.stream()
                        .filter(optionQuote -> {
                            double delta = optionQuote.getDelta();
                            if (delta <= minPutDelta) {
                                return true;
                            } else {
                                return false;
                            }
                        })
                        .filter(optionQuote -> {
                            double delta = optionQuote.getDelta();
                            if (delta >= maxPutDelta) {
                                return true;
                            } else {
                                return false;
                            }
                        })
                        .min(Comparator.comparingDouble(optionQuote -> Math.abs(optionQuote.getDelta() - (-0.15))))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put"));
                log.info("SP: " + SP.getShortDescription());

                // Calls
                // for sell day trade
                // take the ShortCall
                // Short Call: Target of 5 Delta but not less then 2Delta and not more than 8Delta
                log.info("calls");
                final double minCallDelta = 0.08;
                log.info("min Delta: " + minCallDelta);
                final double maxCallDelta = 0.020000000000000004;
                log.info("max Delta: " + maxCallDelta);

                // Keeps call deltas from maxCallDelta up to minCallDelta inclusive, which is about
                // 0.02 to 0.08, and picks the one closest to 0.05.
                SC = optionCallQuotes.stream()
                        .filter(optionQuote -> {
                            double delta = optionQuote.getDelta();
                            if (delta <= minCallDelta) {
                                return true;
                            } else {
                                return false;
                            }
                        })
                        .filter(optionQuote -> {
                            double delta = optionQuote.getDelta();
                            if (delta >= maxCallDelta) {
                                return true;
                            } else {
                                return false;
                            }
                        })
                        .min(Comparator.comparingDouble(optionQuote -> Math.abs(optionQuote.getDelta() - 0.05)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Call"));
                log.info("SC: " + SC.getShortDescription());


            } catch (NoSuchElementException nse) {
                cnt++;
                if (cnt == 3) {
                    throw nse;
                }
                log.info(lang_strings.lookup("no_con_found_retry"));
                log.info(nse.getMessage());
                try {
                    TimeUnit.SECONDS.sleep(5);
                    continue;
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            // Reached only when both SP and SC were chosen in the same pass.
            break;
        } while (true);

        log.info("Contracts Selected.");
        try {
            TimeUnit.SECONDS.sleep(1);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // Both legs are replaced with the contracts TWS returns. getFirst throws if either lookup
        // comes back empty.
        SP.details.contract(impl.fetchContractDetailsSynchronously(SP.details.contract()).getFirst().contract());
        SC.details.contract(impl.fetchContractDetailsSynchronously(SC.details.contract()).getFirst().contract());
        log.info("Details received.");

        // Quotes are fetched again after selection. The orders below are built from liveSP and
        // liveSC, not from the quotes that passed the delta filters.
        OptionQuote liveSP = orderHelper.getOptionDetails(SP.details, impl);
        OptionQuote liveSC = orderHelper.getOptionDetails(SC.details, impl);

        log.info("SP: " + liveSP.getShortDescription());
        log.info("SC: " + liveSC.getShortDescription());


        jPanelTradeLogic.setSearchOk();
        jPanelTradeLogic.setOrderWarning();
        log.info("Build and Place buy Order");

        /**
         * ############################################ Short Put and Short Call entry orders
         */
            int SP_entryOrderID_target = orderHelper.entry_order_complete_leg_naked_short_with_sl_generic(log, impl,
                    account_id,
                    configuration.getString("nickname_human"),
                    1 * amount_of_contracts,
                    liveSP, 0.01, 0.04, 400.00);

            int SC_entryOrderID_target = orderHelper.entry_order_complete_leg_naked_short_with_sl_generic(log, impl,
                    account_id,
                    configuration.getString("nickname_human"),
                    2 * amount_of_contracts,
                    liveSC, 0.01, 0.04, 900.00);

            jPanelTradeLogic.setOrderOk();
            jPanelTradeLogic.setFillWarning();
            log.info("Wait for Fill.");
            // Waits for the put first and then the call. The call wait starts only after the put
            // has filled or been cancelled.
            OpenOrderDetails SPTransmitStat1 = orderHelper.waitForOrderToBeFilledOrCancel(SP_entryOrderID_target, 5, impl, log, lang_strings);
            OpenOrderDetails SPTransmitStat2 = orderHelper.waitForOrderToBeFilledOrCancel(SC_entryOrderID_target, 5, impl, log, lang_strings);

            frame.verifyLogger();
            frame.verifyLogger();
            frame.verifyLogger();
            frame.verifyLogger();

        // Marked ok regardless of the two order states. There is no zero-fill exit here, unlike
        // the zero DTE entry.
        jPanelTradeLogic.setFillOk();
        jPanelTradeLogic.setExitOk();

        /*-----------------------------------------------------------------------------
         * 9. Trading notification send to Telegram chat
         *-----------------------------------------------------------------------------*/
        if (configuration.getBoolean("send_telegram_notification",false)) {
            TelegramNotifier telegram = new TelegramNotifier();
            final StringBuilder messageString = new StringBuilder();
            messageString.append(lang_strings.lookup("entry") + " " + configuration.getString("name"));
            messageString.append(System.lineSeparator());
            messageString.append("Calls: " + SPTransmitStat2.getStatus() + ", " + SPTransmitStat2.getFilled() + ", "+SPTransmitStat2.getAvgFillPrice()  +"$");
            messageString.append(System.lineSeparator());
            messageString.append("Puts: " + SPTransmitStat1.getStatus() + ", " + SPTransmitStat1.getFilled() + ", "+SPTransmitStat1.getAvgFillPrice() +"$");
            TelegramNotifier.sendMessage(configuration.getString("telegram_chat_id"), messageString.toString(), log);
        }

    } else {
        jPanelTradeLogic.setSearchError();
        jPanelTradeLogic.setSearchText(lang_strings.lookup("no_con_found")+" "+theExpiry);
        throw new RuntimeException(lang_strings.lookup("no_con_found")+" "+theExpiry);
    }

    }







/**
 * Strategy routines that connect to TWS, pick same-chain SPXW/CBOE option legs around the SPX
 * index and report progress to the GUI order status. lang_strings must be set before any method
 * runs, because every error path and several log lines look up their text through it.
 */


  public void execute_MeanReversion(Logger logger, EWrapperImpl impl, PropertiesConfiguration config, ScanFrame scanFrame) {
    ContractHelper ch = new ContractHelper();
    String desiredTradingClass = "SPXW";
    String desiredExchange = "CBOE";
    int desiredExpiryDays = 0;
    Contract underlying = ch.get_SPX_index();

    // Order status, shown later in the GUI.
    OrderStatusPanel orderstatus = scanFrame.getOrder();
    // Clear the flags from any earlier run before setting new ones.
    orderstatus.resetAll(); // reset all flags
    orderstatus.setEntryOk(); // show that we start the order at least

    config.getString("account_id");
    boolean useRealTime = config.getBoolean("debug", false);

    config.getInt("contracts_multiplier");
    DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
    new DecimalFormat("#0.00", symbols);

    Helpers helper = new Helpers();
    OrderHelper oh = new OrderHelper();

    if (!impl.isConnected()) {
      // try to reconnect
      impl = reconnectTWSifNotConnected(logger, impl, config);
    }
    // Checked again because the client returned by the reconnect is used from here on.
    if (!impl.isConnected()) {
      throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
    }
    setMarketDataPrintTimeAndCheckMultipleAccounts(logger, impl, config);
    orderstatus.setConnectionOk();

    // get the underlying first.
    orderstatus.setPriceWarning();
    logger.info("Validate: " + underlying.symbol());
    ArrayList<ContractDetails> underlyingDetails = impl.fetchContractDetailsSynchronously(underlying);
    if (underlyingDetails.getFirst() == null) {
      throw new RuntimeException(lang_strings.lookup("ul_not_found"));
    }
    logger.info("Validated: " + underlyingDetails.getFirst().longName());
    orderstatus.setPriceText("");

    // get the underlying price next and keep it constant for rest of the session.
    double underlyingPrice = getAndPrintUnderlyingPrice(logger, impl, underlying, underlyingDetails.getFirst());
    orderstatus.setPriceText(underlying.symbol() + ": " + underlyingPrice);
    orderstatus.setPriceOk();
    String indicator = "";

    TechnIndicators ti = new TechnIndicators();
    // Polls every 20 s until 15:30 Eastern. If it is already past that time, the body never runs
    // and indicator stays empty. An indicator error keeps the previous value, and an interrupt
    // ends the run through the RuntimeException.
    while (helper.isBeforeTimeEastern(15, 30, logger)) {

      try {
        TimeUnit.SECONDS.sleep(20);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }

      try {
        indicator = ti.reentry_1m_bbands200_with_time_cond(logger, impl, underlyingDetails.getFirst());
      } catch (Exception e){
        logger.info("error during indicator");
      }

      if (!indicator.isEmpty()) {
        logger.info("no signal");
        break;
      }
    }

    logger.info("Signal: " + indicator);
    orderstatus.setIndicatorText(indicator);
    orderstatus.setIndicatorOk();






    orderstatus.setSearchWarning();

    // get the current underlying options chain, contract id, etc. to prepare ourselves for search.
    ArrayList<OptionChainDetails> chain = impl.reqOptChainGeneric(underlyingDetails.getFirst());

    // reduce the chain to just get what we want (class, exchange) then just get the 1st one.
    Predicate<OptionChainDetails> tradingClassMatch =
        tc -> Objects.equals(tc.tradingClass, desiredTradingClass);
    Predicate<OptionChainDetails> exchangeMatch = oc -> Objects.equals(oc.exchange, desiredExchange);
    // getFirst throws NoSuchElementException if no chain matches both SPXW and CBOE.
    OptionChainDetails matchchain = chain.stream().filter(tradingClassMatch).filter(exchangeMatch).toList().getFirst();
    String exp = helper.getDTEString(desiredExpiryDays);
    logger.fine("filter for expiry date: " + exp);
    if (matchchain.expirations.contains(exp)) // hit
    {
      logger.info(lang_strings.lookup("con_found"));
      Set<Double> strikes = matchchain.strikes;

      // put strikes up to 500 $ below the underlying price
      Predicate<Double> lessThanPriceAtmm500dollar = strike -> strike < (underlyingPrice + 0);
      Predicate<Double> greaterThanPriceAtmm500dollar = strike -> strike > (underlyingPrice - 500);
      List<Double> callFilteredStrikes = strikes.stream()
          .filter(lessThanPriceAtmm500dollar.and(greaterThanPriceAtmm500dollar))
          .sorted().collect(Collectors.toList());

      logger.fine("put strikes: " + callFilteredStrikes.toString());
      logger.info("removing open positions and orders from the strikes.");
      // remove all strikes for which already a position or order is open
      helper.removeOpenPositionAndOrderStrike(logger, impl,
          callFilteredStrikes, exp, underlying.symbol(), "P");
      logger.info("removing open positions and orders from the strikes done");

      logger.fine("puts after filter" + callFilteredStrikes.toString());

      // filter done, search for the right strike.

      orderstatus.setSearchText(lang_strings.lookup("open_trades_removed"));

      logger.info("Search for Contracts matching the specified criteria.");
      int TWOerrors = 0;
      OptionQuote shortPutOqT;
      OptionQuote longPutOqT;
      // Same retry rule as the four-leg search: only NoSuchElementException is retried, with a 5 s
      // pause, for at most three runs. The legs are assigned only when a run reaches the break.
      while (true) {// retry the search up to three times
        try {
          logger.info("");
          logger.info("Run Nr.: " + (TWOerrors + 1));


          List<OptionQuote> oqPuts = List.of();

          oqPuts = helper.validateStrikesAndGetGreeksOnlyAsk(callFilteredStrikes, "P", exp, "SPX",
              logger, impl, useRealTime);

          // short put with a mid price closest to the target
          double option_target_ba = 3;
          double option_target_ba_buffer = 1.0;
          // With target 3 and buffer 1, mids from 2.0 to 4.0 pass, and the mid closest to 3 is
          // chosen.
          double option_target_ba_min = (option_target_ba - option_target_ba_buffer);
          double option_target_ba_max = (option_target_ba + option_target_ba_buffer);
          shortPutOqT = oqPuts.stream()
              .filter(oq-> (((oq.bidPrice + oq.askPrice) / 2) >= option_target_ba_min))
              .filter(oq-> (((oq.bidPrice + oq.askPrice) / 2) <= option_target_ba_max))
              .min(Comparator.comparingDouble(oq -> Math.abs((oq.bidPrice + oq.askPrice) / 2 - option_target_ba)))
              .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put"));
          logger.info("SP: " + shortPutOqT.getShortDescription());

          OptionQuote longPutOqT1 = oqPuts.stream()
              .filter(oq-> oq.askPrice <= 0.10)
              .filter(oq-> oq.askPrice >= 0.10)
              .min(Comparator.comparingDouble(oq -> Math.abs(oq.details.contract().strike() - underlyingPrice)))
              .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Put Cheap"));
          logger.info("LP Cheap: " + longPutOqT1.getShortDescription());


          // long put about 100 $ below the short put
          double long_put_100_dollar_distance = shortPutOqT.details.contract().strike() - 100.0;
          OptionQuote longPutOqT2 = oqPuts.stream()
              .filter(oq-> oq.details.contract().strike() >= (long_put_100_dollar_distance - 5.0))
              .filter(oq-> oq.details.contract().strike() <= (long_put_100_dollar_distance + 10.0))
              .min(Comparator.comparingDouble(oq -> Math.abs(oq.details.contract().strike() - long_put_100_dollar_distance)))
              .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Put Dist"));
          logger.info("LP Dist : " + longPutOqT2.getShortDescription());

          if (longPutOqT1.details.contract().strike() > longPutOqT2.details.contract().strike())
            longPutOqT = longPutOqT1;
          else
            longPutOqT = longPutOqT2;
          logger.info("LP      : " + longPutOqT.getShortDescription());

        } catch (NoSuchElementException e) {
          TWOerrors++;
          if (TWOerrors == 3) {
            throw e;
          } else {
            logger.info(lang_strings.lookup("no_con_found_retry"));
            logger.info(e.getMessage());
            try {
              TimeUnit.SECONDS.sleep(5);
            } catch (InterruptedException ex) {
              throw new RuntimeException(ex);
            }
            continue;
          }
        }
        break;
      }

      logger.info("Contracts Selected.");

      try {
        TimeUnit.SECONDS.sleep(1);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }

      // refresh the selected contracts with their full details
      shortPutOqT.details.contract(impl.fetchContractDetailsSynchronously(shortPutOqT.details.contract()).getFirst().contract());
      longPutOqT.details.contract(impl.fetchContractDetailsSynchronously(longPutOqT.details.contract()).getFirst().contract());
      logger.info("Details received.");
      logger.info("SP: " + oh.getOptionDetails(shortPutOqT.details, impl).getShortDescription());
      logger.info("LP: " + longPutOqT.getShortDescription());

      orderstatus.setSearchOk();

      // build and place the order
      orderstatus.setOrderWarning();
      logger.info("Build and Place buy Order");

      // Sent only when send_telegram_notification is true; it defaults to false.
      if (config.getBoolean("send_telegram_notification", false)) {
        TelegramNotifier telegramBot = new TelegramNotifier();

        StringBuilder sb = new StringBuilder();
        sb.append(lang_strings.lookup("entry") + " " + config.getString("name"));
        sb.append(System.lineSeparator());

        telegramBot.sendMessage(config.getString("telegram_chat_id"), sb.toString(), logger);
      }

    } else {
      orderstatus.setSearchError();
      orderstatus.setSearchText(lang_strings.lookup("no_con_found") + " " + exp);
      throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + exp);
    }
  }


  public void executeRMEIC_SPX(Logger logger, EWrapperImpl impl, PropertiesConfiguration config, ScanFrame scanFrame) {
    ContractHelper ch = new ContractHelper();
    String desiredTradingClass = "SPXW";
    String desiredExchange = "CBOE";
    int desiredExpiryDays = 0;
    Contract underlying = ch.get_SPX_index();

    // Order status, shown later in the GUI.
    OrderStatusPanel orderstatus = scanFrame.getOrder();
    // Clear the flags from any earlier run before setting new ones, so the GUI does not mix the
    // states of two runs.
    orderstatus.resetAll(); // reset all flags
    orderstatus.setEntryOk(); // show that we start the order at least

    String accountId = config.getString("account_id");
    boolean useRealTime = config.getBoolean("debug", false);

    int contractsMultiplier = config.getInt("contracts_multiplier");
    DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
    new DecimalFormat("#0.00", symbols);

    // Both values are passed unchanged to both entry calls below.
    double lmtPriceRateDecrease = 80.0;
    int sleep1MinsCount = 7;

    Helpers helper = new Helpers();
    OrderHelper oh = new OrderHelper();

    if (!impl.isConnected()) {
      // try to reconnect
      impl = reconnectTWSifNotConnected(logger, impl, config);
    }
    // Checked again because the client returned by the reconnect is used from here on, and nothing
    // else verifies it.
    if (!impl.isConnected()) {
      throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
    }
    setMarketDataPrintTimeAndCheckMultipleAccounts(logger, impl, config);
    orderstatus.setConnectionOk();

    // get the underlying first.
    orderstatus.setPriceWarning();
    logger.info("Validate: " + underlying.symbol());
    ArrayList<ContractDetails> underlyingDetails = impl.fetchContractDetailsSynchronously(underlying);
    if (underlyingDetails.getFirst() == null) {
      throw new RuntimeException(lang_strings.lookup("ul_not_found"));
    }
    logger.info("Validated: " + underlyingDetails.getFirst().longName());
    orderstatus.setPriceText("");

    // get the underlying price next and keep it constant for rest of the session.
    double underlyingPrice = getAndPrintUnderlyingPrice(logger, impl, underlying, underlyingDetails.getFirst());
    orderstatus.setPriceText(underlying.symbol() + ": " + underlyingPrice);
    orderstatus.setPriceOk();
    logger.info("indicator ignored");
    orderstatus.setIndicatorText("ignored");
    orderstatus.setIndicatorOk();

    orderstatus.setSearchWarning();

    // get the current underlying options chain, contract id, etc. to prepare ourselves for search.
    ArrayList<OptionChainDetails> chain = impl.reqOptChainGeneric(underlyingDetails.getFirst());

    // reduce the chain to just get what we want (class, exchange) then just get the 1st one.
    Predicate<OptionChainDetails> tradingClassMatch =
        tc -> Objects.equals(tc.tradingClass, desiredTradingClass);
    Predicate<OptionChainDetails> exchangeMatch = oc -> Objects.equals(oc.exchange, desiredExchange);
    // getFirst throws NoSuchElementException when no chain matches both SPXW and CBOE. This is
    // outside the retry loop, so it ends the run.
    OptionChainDetails matchchain = chain.stream().filter(tradingClassMatch).filter(exchangeMatch).toList().getFirst();
    String exp = helper.getDTEString(desiredExpiryDays);
    logger.fine("filter for expiry date: " + exp);
    // contains is an exact string match, so getDTEString must produce the same format as the
    // chain's expiration entries.
    if (matchchain.expirations.contains(exp)) // hit
    {
      logger.info(lang_strings.lookup("con_found"));
      Set<Double> strikes = matchchain.strikes;

      // put strikes up to 500 $ below the underlying price
      Predicate<Double> lessThanPriceAtmm500dollar = strike -> strike < (underlyingPrice + 0);
      Predicate<Double> greaterThanPriceAtmm500dollar = strike -> strike > (underlyingPrice - 500);
      List<Double> callFilteredStrikes = strikes.stream()
          .filter(lessThanPriceAtmm500dollar.and(greaterThanPriceAtmm500dollar))
          .sorted().collect(Collectors.toList());

      // call strikes up to 500 $ above the underlying price
      Predicate<Double> lessThanPriceAtmp500dollar = strike -> strike < (underlyingPrice + 500);
      Predicate<Double> greaterThanPriceAtmp0dollar = strike -> strike > (underlyingPrice - 0);
      List<Double> putFilteredStrikes = strikes.stream()
          .filter(lessThanPriceAtmp500dollar.and(greaterThanPriceAtmp0dollar))
          .sorted().collect(Collectors.toList());

      logger.fine("put strikes: " + callFilteredStrikes.toString());
      logger.info("removing open positions and orders from the strikes.");
      // remove all strikes for which already a position or order is open
      helper.removeOpenPositionAndOrderStrike(logger, impl,
          callFilteredStrikes, exp, underlying.symbol(), "P");
      logger.info("removing open positions and orders from the strikes done");
      logger.fine("puts after filter" + callFilteredStrikes.toString());

      logger.fine("call strikes: " + putFilteredStrikes.toString());
      logger.info("removing open positions and orders from the strikes.");
      // remove all strikes for which already a position or order is open
      helper.removeOpenPositionAndOrderStrike(logger, impl,
          putFilteredStrikes, exp, underlying.symbol(), "C");
      logger.info("removing open positions and orders from the strikes done");
      logger.fine("call after filter" + putFilteredStrikes.toString());


      // filter done, search for the right strike.

      orderstatus.setSearchText(lang_strings.lookup("open_trades_removed"));

      logger.info("Search for Contracts matching the specified criteria.");
      int TWOerrors = 0;
      OptionQuote shortPutOqT;
      OptionQuote longPutOqT;
      OptionQuote shortCallOqT;
      OptionQuote longCallOqT;
      // The search is retried as a whole. A NoSuchElementException from any leg waits 5 s, then
      // re-fetches quotes and reselects every leg. Any other exception ends the method at once.
      // The only exit without throwing is the break after all four legs are assigned, which is why
      // they are definitely assigned after the loop.
      while (true) {// retry the search up to three times
        try {
          logger.info("");
          logger.info("Run Nr.: " + (TWOerrors + 1));


          List<OptionQuote> oqPuts = List.of();
          List<OptionQuote> oqCalls = List.of();

          oqPuts = helper.validateStrikesAndGetGreeksOnlyAsk(callFilteredStrikes, "P", exp, "SPX",
              logger, impl, useRealTime);

          oqCalls = helper.validateStrikesAndGetGreeksOnlyAsk(putFilteredStrikes, "C", exp, "SPX",
              logger, impl, useRealTime);

          OptionQuote longPutOqT2;

          // short put with a mid price closest to the target
          double option_target_ba = 5 + 0;
          double option_target_ba_buffer = 1.0;
          // The window is the target plus or minus the buffer. With 5 and 1, mids from 4.0 to 6.0
          // pass and the one nearest 5 wins. Bid 4.6 and ask 5.2 give mid 4.9, distance 0.1.
          double option_target_ba_min = (option_target_ba - option_target_ba_buffer);
          double option_target_ba_max = (option_target_ba + option_target_ba_buffer);
          shortPutOqT = oqPuts.stream()
              .filter(oq-> (((oq.bidPrice + oq.askPrice) / 2) >= option_target_ba_min))
              .filter(oq-> (((oq.bidPrice + oq.askPrice) / 2) <= option_target_ba_max))
              .min(Comparator.comparingDouble(oq -> Math.abs((oq.bidPrice + oq.askPrice) / 2 - option_target_ba)))
              .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put"));
          logger.info("SP: " + shortPutOqT.getShortDescription());

          OptionQuote longPutOqT1 = oqPuts.stream()
              .filter(oq-> oq.askPrice <= 0.1)
              .filter(oq-> oq.askPrice >= 0.05)
              .min(Comparator.comparingDouble(oq -> Math.abs(oq.details.contract().strike() - underlyingPrice)))
              .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Put Cheap"));
          logger.info("LP Cheap: " + longPutOqT1.getShortDescription());


          // long put about 100 $ below the short put
          double long_put_100_dollar_distance = shortPutOqT.details.contract().strike() - 100.0;
          longPutOqT2 = oqPuts.stream()
              .filter(oq -> oq.details.contract().strike() >= long_put_100_dollar_distance)
              .filter(oq -> oq.details.contract().strike() <= (long_put_100_dollar_distance + 10))
              .min(Comparator.comparingDouble(oq -> Math.abs(oq.details.contract().strike() - long_put_100_dollar_distance)))
              .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Put Dist"));
          logger.info("LP Dist : " + longPutOqT2.getShortDescription());

          // The higher put strike lies nearer the short put, so this keeps the narrower of the two
          // candidate spreads.
          if (longPutOqT1.details.contract().strike() > longPutOqT2.details.contract().strike())
            longPutOqT = longPutOqT1;
          else
            longPutOqT = longPutOqT2;
          logger.info("LP      : " + longPutOqT.getShortDescription());



          //Call
          double call_target_ba = 3;
          // This reuses option_target_ba_buffer from the put side, so changing that buffer widens
          // both windows. Here mids from 2.0 to 4.0 pass.
          double call_target_ba_min = (call_target_ba - option_target_ba_buffer);
          double call_target_ba_max = (call_target_ba + option_target_ba_buffer);
          shortCallOqT = oqCalls.stream()
              .filter(oq-> (((oq.bidPrice + oq.askPrice) / 2) >= call_target_ba_min))
              .filter(oq-> (((oq.bidPrice + oq.askPrice) / 2) <= call_target_ba_max))
              .min(Comparator.comparingDouble(oq -> Math.abs((oq.bidPrice + oq.askPrice) / 2 - call_target_ba)))
              .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Call"));
          logger.info("SC: " + shortCallOqT.getShortDescription());

          OptionQuote longCallOqT1 = oqCalls.stream()
              .filter(oq-> oq.askPrice <= 0.1)
              .filter(oq-> oq.askPrice >= 0.05)
              .min(Comparator.comparingDouble(oq -> Math.abs(oq.details.contract().strike() - underlyingPrice)))
              .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Call Cheap"));
          logger.info("LC Cheap: " + longCallOqT1.getShortDescription());


          // long call about 100 $ above the short call
          double long_call_100_dollar_distance = shortCallOqT.details.contract().strike() + 100.0;
          OptionQuote longCallOqT2 = oqCalls.stream()
              .filter(oq -> oq.details.contract().strike() >= (long_call_100_dollar_distance - 10))
              .filter(oq -> oq.details.contract().strike() <= long_call_100_dollar_distance)
              .min(Comparator.comparingDouble(oq -> Math.abs(oq.details.contract().strike() - long_call_100_dollar_distance)))
              .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Call Dist"));
          logger.info("LC Dist : " + longCallOqT2.getShortDescription());

          // The lower call strike lies nearer the short call, so this keeps the narrower of the
          // two candidate spreads.
          if (longCallOqT1.details.contract().strike() < longCallOqT2.details.contract().strike())
            longCallOqT = longCallOqT1;
          else
            longCallOqT = longCallOqT2;
          logger.info("LC      : " + longCallOqT.getShortDescription());




        } catch (NoSuchElementException e) {
          // TWOerrors counts failed runs, so there are at most three runs (shown as "Run Nr.: 1"
          // to "3"). The third failure rethrows the last exception.
          TWOerrors++;
          if (TWOerrors == 3) {
            throw e;
          } else {
            logger.info(lang_strings.lookup("no_con_found_retry"));
            logger.info(e.getMessage());
            try {
              TimeUnit.SECONDS.sleep(5);
            } catch (InterruptedException ex) {
              throw new RuntimeException(ex);
            }
            continue;
          }
        }
        break;
      }

      logger.info("Contracts Selected.");

      try {
        TimeUnit.SECONDS.sleep(1);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }

      // Each leg's contract is replaced with the first full contract returned for it. getFirst
      // throws if the lookup returns nothing.
      shortPutOqT.details.contract(impl.fetchContractDetailsSynchronously(shortPutOqT.details.contract()).getFirst().contract());
      shortCallOqT.details.contract(impl.fetchContractDetailsSynchronously(shortCallOqT.details.contract()).getFirst().contract());
      longPutOqT.details.contract(impl.fetchContractDetailsSynchronously(longPutOqT.details.contract()).getFirst().contract());
      longCallOqT.details.contract(impl.fetchContractDetailsSynchronously(longCallOqT.details.contract()).getFirst().contract());
      logger.info("Details received.");
      // Only the short legs get fresh quotes here. The long legs keep the quotes from the search.
      shortPutOqT = oh.getOptionDetails(shortPutOqT.details, impl);
      shortCallOqT = oh.getOptionDetails(shortCallOqT.details, impl);
      logger.info("SP: " + shortPutOqT.getShortDescription());
      logger.info("LP: " + longPutOqT.getShortDescription());
      logger.info("SC: " + shortCallOqT.getShortDescription());
      logger.info("LC: " + longCallOqT.getShortDescription());

      orderstatus.setSearchOk();

      // build and place the order
      orderstatus.setOrderWarning();
      logger.info("Build and Place buy Order");

      // Put spreads are sized contractsMultiplier*2 and call spreads contractsMultiplier*3; with a
      // multiplier of 1 that is 2 and 3. The long leg is passed before the short one. Both spreads
      // are placed before either fill wait starts, and the returned ints identify the orders to
      // wait on.
      int long_au_atr3_whole_num = oh.entry_order_complete_leg_by_leg(logger, impl, accountId, config.getString("nickname_human"), contractsMultiplier*2, lmtPriceRateDecrease, false, false, sleep1MinsCount, longPutOqT, shortPutOqT);
      int longCall_au_atr3_whole_num = oh.entry_order_complete_leg_by_leg(logger, impl, accountId, config.getString("nickname_human"), contractsMultiplier*3, lmtPriceRateDecrease, false, false, sleep1MinsCount, longCallOqT, shortCallOqT);

      orderstatus.setOrderOk();
      orderstatus.setFillWarning();

      logger.info("Wait for Fill.");

      // The put order is waited on first, so waiting on the call order starts only after the put
      // wait returns.
      OpenOrderDetails currFillPut = oh.waitForOrderToBeFilledOrCancel(long_au_atr3_whole_num, 5, impl, logger, lang_strings);
      OpenOrderDetails currFillCall = oh.waitForOrderToBeFilledOrCancel(longCall_au_atr3_whole_num, 5, impl, logger, lang_strings);

      scanFrame.verifyLogger();
      scanFrame.verifyLogger();
      scanFrame.verifyLogger();
      scanFrame.verifyLogger();

      orderstatus.setFillOk();
      orderstatus.setExitOk();

      // Sent only when send_telegram_notification is true; it defaults to false. The message
      // reports fill status, filled quantity and average price for both sides.
      if (config.getBoolean("send_telegram_notification", false)) {
        TelegramNotifier telegramBot = new TelegramNotifier();

        StringBuilder sb = new StringBuilder();
        sb.append(lang_strings.lookup("entry") + " " + config.getString("name"));
        sb.append(System.lineSeparator());
        sb.append("Calls: " + currFillCall.getStatus() + ", " + currFillCall.getFilled() + ", "
            + currFillCall.getAvgFillPrice() + "$");
        sb.append(System.lineSeparator());
        sb.append("Puts: " + currFillPut.getStatus() + ", " + currFillPut.getFilled() + ", "
            + currFillPut.getAvgFillPrice() + "$");

        telegramBot.sendMessage(config.getString("telegram_chat_id"), sb.toString(), logger);
      }

    } else {
      // The expiry is not listed. The GUI shows the error and the run stops before any quotes are
      // requested.
      orderstatus.setSearchError();
      orderstatus.setSearchText(lang_strings.lookup("no_con_found") + " " + exp);
      throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + exp);
    }
  }


/**
 * Runs complete trade flows against TWS. Every error and status text is looked up through
 * lang_strings.
 */






    /**
     * Executes a complete RMEIC (SPX) trade flow dependent from the delta of puts and calls.
     * This method connects to the Interactive Brokers Trader Workstation (TWS),
     * validates contract details, filters SPX puts and calls by delta and price,
     * selects the contracts, places the put and call entry orders, and notifies via Telegram.
     *
     * @param logger the Logger instance for logging messages and debugging
     * @param impl the EWrapperImpl instance for TWS communication
     * @param configuration the PropertiesConfiguration containing all necessary settings
     * @param scanFrame the ScanFrame of the UI
     * @throws RuntimeException if no connection to TWS, if the underlying is not found
     *                          or if no contract exists for the expiration date
     * @throws NoSuchElementException if no eligible contracts match the specified criteria
     *
     * @see ContractHelper
     * @see Helpers
     * @see OrderHelper
     */
    public void executeRMEIC_SPX_delta_based(Logger logger, EWrapperImpl impl, final PropertiesConfiguration configuration, final ScanFrame scanFrame) {
        final ContractHelper contractHelper = new ContractHelper();
        final String tradingClassCode = "SPXW";
        final String mainExchange = "CBOE";
        final Contract ul = contractHelper.get_SPX_index();
        final int dte = 0;

        // The status panel is reset, and then each stage is shown as a warning while it runs and
        // as ok once it succeeds. On an exception the stage is left in warning, or in error for
        // the expiry search.
        final OrderStatusPanel order = scanFrame.getOrder();
        order.resetAll();
        order.setEntryOk();

        final String account_id_pattern = configuration.getString("account_id");
        final boolean debug = configuration.getBoolean("debug", false);
        final int contracts_multiplier = configuration.getInt("contracts_multiplier");
        // Locale.US fixes the decimal point, whatever the default locale is.
        final DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", symbols);

        final Helpers helpers = new Helpers();
        final OrderHelper orderHelper = new OrderHelper();


        // Connection
        if (!impl.isConnected()) {
            // The reconnect may hand back a different instance, and every later call uses the
            // returned one.
            impl = reconnectTWSifNotConnected(logger, impl, configuration);
        }
        // This is checked again because the reconnect attempt itself can fail.
        if (!impl.isConnected()) {
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }
        // This needs a live connection, so it comes only after both connection checks.
        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, impl, configuration);


        order.setConnectionOk();
        order.setPriceWarning();

        // try to get ContractDetails
        logger.info("Validate: " + ul.symbol());
        ContractDetails ul_details;
        List<ContractDetails> ulDetailsList = impl.fetchContractDetailsSynchronously(ul);
        ul_details = ulDetailsList.getFirst();
        if (ul_details == null) {
            throw new RuntimeException(lang_strings.lookup("ul_not_found"));
        } else {
            logger.info("Validated: " + ul_details.longName());
        }



        // Get Underlying Price before placing orders.
        order.setPriceText("");
        final double ul_price = getAndPrintUnderlyingPrice(logger,impl,ul, ul_details);
        // Both strike bounds come from the same single price snapshot taken before any order.
        final double otherPrice = ul_price;
        order.setPriceText(ul.symbol() + ": " + ul_price);
        order.setPriceOk();

        // The indicator stage is not evaluated, and its panel is marked ok with the text
        // "ignored".
        logger.info("indicator ignored");
        final String indicatorText = "ignored";
        order.setIndicatorText(indicatorText);

        // Set color of the Indicator Panel
        order.setIndicatorOk();

        order.setSearchWarning();

        // om SPX nach einem bestimmten Kontrakt zu suchen den Exchange 'CBOE' verwenden
        final ArrayList<OptionChainDetails> optionChainDetailsList = impl.reqOptChainGeneric(ul_details);

        // find all possible expirations/strikes for the tradingClassCode
        final Predicate<OptionChainDetails> isTradingClass = opt -> Objects.equals(opt.tradingClass, tradingClassCode);
        final Predicate<OptionChainDetails> isExchange = opt -> Objects.equals(opt.exchange, mainExchange);
        final List<OptionChainDetails> optionChainDetailsMatches = optionChainDetailsList
                .stream()
                .filter(isTradingClass)
                .filter(isExchange)
                .toList();
        // Only the SPXW chain listed on CBOE is used. getFirst throws NoSuchElementException if no
        // chain matches.
        final OptionChainDetails optionChainDetails = optionChainDetailsMatches.getFirst();

        // get expiration date
        final String searchDate = helpers.getDTEString(dte);

        // filter for expiration date
        logger.fine("filter for expiry date: " + searchDate);
        // The search date must appear verbatim among the chain's expirations. If it does not, the
        // search stage is marked as an error and the run aborts.
        if (optionChainDetails.expirations.contains(searchDate)) {
            logger.info(lang_strings.lookup("con_found"));
        } else {
            order.setSearchError();
            order.setSearchText(lang_strings.lookup("no_con_found") + " " + searchDate);
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + searchDate);
        }


        // put strikes below and call strikes above the underlying price, each within 500 points
        final Set<Double> strike_set = optionChainDetails.strikes;
        // Puts need ul_price - 500 < strike < ul_price, with both bounds strict. At a price of
        // 5000 that keeps strikes 4501 to 4999. A strike exactly at the price goes to neither
        // list.
        final Predicate<Double> putLessUlPlusMin = (Double strike) -> {
            if (strike < ul_price + 0) {
                return true;
            }
            return false;
        };
        final Predicate<Double> putGreaterUlMinMax = (Double strike) -> {
            if (strike > otherPrice - 500) {
                return true;
            }
            return false;
        };
        List<Double> putStrikes = strike_set
                .stream()
                .filter(putLessUlPlusMin.and(putGreaterUlMinMax))
                .sorted()
                .collect(Collectors.toList());
        // Calls need ul_price < strike < ul_price + 500, so at 5000 the strikes are 5001 to 5499.
        final Predicate<Double> callLessUlPlusMax = (Double strike) -> {
            if (strike < ul_price + 500) {
                return true;
            }
            return false;
        };
        final Predicate<Double> callGreaterUlMinMin = (Double strike) -> {
            if (strike > otherPrice - 0) {
                return true;
            }
            return false;
        };
        List<Double> callStrikes = strike_set
                .stream()
                .filter(callLessUlPlusMax.and(callGreaterUlMinMin))
                .sorted()
                .collect(Collectors.toList());


        logger.fine("put strikes: " + putStrikes.toString());
        // filter for open trades
        logger.info("removing open positions and orders from the strikes.");
        // Both strike lists are passed in to have open positions and orders dropped from them.
        // They are built with Collectors.toList because Stream.toList would return an unmodifiable
        // list.
        helpers.removeOpenPositionAndOrderStrike(logger, impl, putStrikes, searchDate,ul.symbol(),"P");
        logger.info("removing open positions and orders from the strikes done");

        logger.fine("puts after filter" + putStrikes.toString());

        logger.fine("call strikes: " + callStrikes.toString());
        // filter for open trades
        logger.info("removing open positions and orders from the strikes.");
        helpers.removeOpenPositionAndOrderStrike(logger, impl, callStrikes, searchDate,ul.symbol(),"C");
        logger.info("removing open positions and orders from the strikes done");
        logger.fine("call" + " after filter" + callStrikes.toString());


        order.setSearchText(lang_strings.lookup("open_trades_removed"));

        OptionQuote shortPut = null;
        OptionQuote longPut = null;
        OptionQuote shortCall = null;
        OptionQuote longCall = null;

        // search for options a maximum of 3 times
        logger.info("Search for Contracts matching the specified criteria.");
        // Only NoSuchElementException from one selection pass leads to a retry, after a 5 second
        // pause. The quotes are fetched anew on each pass. Any other exception ends the run at
        // once.
        int tries = 0;
        while (true) {
            try {
                logger.info("");
                logger.info("Run Nr.: " + (tries + 1));

                List<OptionQuote> putOptionQuotes = new ArrayList<>();
                List<OptionQuote> callsOptionQuotes = new ArrayList<>();

                putOptionQuotes = helpers.validateStrikesAndGetGreeksOnlyAsk(putStrikes,
                        "P", searchDate, "SPX", logger, impl, debug);
                callsOptionQuotes = helpers.validateStrikesAndGetGreeksOnlyAsk(callStrikes,
                        "C", searchDate, "SPX", logger, impl, debug);

                // filter the putOptionQuotes by delta between -0.28 and -0.22 and take the one closest to -0.25.
                shortPut = putOptionQuotes.stream()
                    .filter(quote -> quote.getDelta() >= (-0.25-0.03))
                        .filter(quote -> quote.getDelta() <= (-0.25+0.03))
                        .min(Comparator.comparingDouble(quote -> Math.abs(quote.getDelta() - (-0.25))))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put"));

                logger.info("SP: " + shortPut.getShortDescription());


                // filter the putOptionQuotes by price between 0.05 and 0.1, select the Put with the closest distance to underlying price
                // For protection there should be an error if there is no suitable contract.
                OptionQuote longPutPrice = putOptionQuotes.stream()
                        .filter(quote -> quote.askPrice <= 0.1)
                        .filter(quote-> quote.askPrice >= 0.05)
                        // Select the one with the lowest distance
                        .min(Comparator.comparingDouble(quote -> Math.abs(quote.details.contract().strike() - ul_price)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Put Cheap"));
                logger.info("LP Cheap: " + longPutPrice.getShortDescription());

                // Search for the put closest to 100 points below the short put strike, at most 10 points above that.
                // The long put is the higher strike of this and the cheap put.
                var longPutDelta = shortPut.details.contract().strike()-100;
                // The window is [shortStrike - 100, shortStrike - 90]. For example, a short put at
                // 4900 looks at 4800 to 4810 and prefers 4800. With no listed strike in that
                // window the run fails and is retried.
                OptionQuote longPutDelta_OptionQuote = putOptionQuotes.stream()
                        .filter(quote -> quote.details.contract().strike() >= longPutDelta)
                        .filter(quote -> quote.details.contract().strike() <= (longPutDelta+10))
                        .min(Comparator.comparingDouble(quote -> Math.abs(quote.details.contract().strike() - longPutDelta)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Put Dist"));

                logger.info("LP Dist : "  + longPutDelta_OptionQuote.getShortDescription());
                longPut = longPutDelta_OptionQuote;
                // When both candidates share a strike, the distance-based quote is kept. A cheap
                // put can only replace it with a strictly higher strike, which narrows the put
                // spread.
                if (longPutPrice.details.contract().strike()>longPutDelta_OptionQuote.details.contract().strike()) {
                    longPut = longPutPrice;
                }
                logger.info("LP      : " + longPut.getShortDescription());

                // filter the call based on delta - Search for a 0.2 Delta Call (0.17 - 0.23 range) in the call filtered list.
                shortCall = callsOptionQuotes.stream()
                        .filter(quote -> quote.getDelta() >= (0.2 - 0.03))
                        .filter(quote -> quote.getDelta() <= (0.2 + 0.03))
                        .min(Comparator.comparingDouble(quote -> Math.abs(quote.getDelta() - 0.2)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Call"));
                logger.info("SC: " + shortCall.getShortDescription());

                // filter the callsOptionQuotes by price between 0.05 and 0.1, select the Call with the closest distance to underlying price
                // For protection there should be an error if there is no suitable contract.
                OptionQuote longCallPrice = callsOptionQuotes.stream()
                        .filter(quote -> quote.askPrice <= 0.1)
                        .filter(quote-> quote.askPrice >= 0.05)
                        // Select the one with the lowest distance
                        .min(Comparator.comparingDouble(quote -> Math.abs(quote.details.contract().strike() - ul_price)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Call Cheap"));
                logger.info("LC Cheap: " + longCallPrice.getShortDescription());

                // Search for the call closest to 100 points above the short call strike, at most 10 points below that.
                // The long call is the lower strike of this and the cheap call.
                var longCallDelta = shortCall.details.contract().strike() + 100;
                // The window is [shortStrike + 90, shortStrike + 100]. For example, a short call
                // at 5100 looks at 5190 to 5200 and prefers 5200.
                OptionQuote longCallDelta_OptionQuote = callsOptionQuotes.stream()
                        .filter(quote -> quote.details.contract().strike() >= (longCallDelta -10))
                        .filter(quote -> quote.details.contract().strike() <= (longCallDelta))
                        .min(Comparator.comparingDouble(quote -> Math.abs(quote.details.contract().strike() - longCallDelta)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Call Dist"));
                logger.info("LC Dist : " + longCallDelta_OptionQuote.getShortDescription());
                longCall = longCallDelta_OptionQuote;
                // When both candidates share a strike, the distance-based quote is kept. A cheap
                // call can only replace it with a strictly lower strike, which narrows the call
                // spread.
                if (longCallPrice.details.contract().strike() < longCallDelta_OptionQuote.details.contract().strike()) {
                    longCall = longCallPrice;
                }
                logger.info("LC      : " + longCall.getShortDescription());



            } catch (NoSuchElementException nse) {
                tries++;
                // On the third failed pass the last exception is rethrown unchanged, so its
                // message names the leg that had no match.
                if (tries == 3)  {
                    throw nse;

                } else {
                    logger.info(lang_strings.lookup("no_con_found_retry"));
                }

                logger.info(nse.getMessage());
                try {
                    TimeUnit.SECONDS.sleep(5);
                    continue;
                } catch (InterruptedException e) {
                    // An interrupt during the pause aborts the whole run instead of retrying.
                    throw new RuntimeException(e);
                }

            }

            // This is reached only after a pass in which all four legs were found.
            break;
        }
        logger.info("Contracts Selected.");

        try {
            TimeUnit.SECONDS.sleep(1);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // Each selected contract is replaced by the first contract the details request returns,
        // and the orders use that contract. An empty result makes getFirst throw
        // NoSuchElementException.
        Contract tmpc = shortPut.details.contract();
        List<ContractDetails> tmpcd = impl.fetchContractDetailsSynchronously(tmpc);
        tmpc = tmpcd.getFirst().contract();
        shortPut.details.contract(tmpc);

        tmpc = shortCall.details.contract();
        tmpcd = impl.fetchContractDetailsSynchronously(tmpc);
        tmpc = tmpcd.getFirst().contract();
        shortCall.details.contract(tmpc);

        tmpc = longPut.details.contract();
        tmpcd = impl.fetchContractDetailsSynchronously(tmpc);
        tmpc = tmpcd.getFirst().contract();
        longPut.details.contract(tmpc);

        tmpc = longCall.details.contract();
        tmpcd = impl.fetchContractDetailsSynchronously(tmpc);
        tmpc = tmpcd.getFirst().contract();
        longCall.details.contract(tmpc);

        logger.info("Details received.");

        // Only the short legs get a fresh quote here. The long legs keep the quotes from the
        // selection pass.
        final OptionQuote shortPut1 = orderHelper.getOptionDetails(shortPut.details, impl);
        final OptionQuote shortCall1 = orderHelper.getOptionDetails(shortCall.details, impl);


        // placing orders
        int entryLongPutID;
        int entryLongCallID;
        logger.info("SP: " + shortPut1.getShortDescription());
        logger.info("LP: " + longPut.getShortDescription());
        logger.info("SC: " + shortCall1.getShortDescription());
        logger.info("LC: " + longCall.getShortDescription());

        order.setSearchOk();
        order.setOrderWarning();


        logger.info("Build and Place buy Order");
        // The put and call entries are placed back to back, long leg first in the arguments. The
        // call entry does not wait for the put to fill.
        entryLongPutID = orderHelper.entry_order_complete_leg_by_leg_by_dollar_amount(logger, impl, account_id_pattern, configuration.getString("nickname_human"), contracts_multiplier, 4.00, 4, longPut, shortPut1);
        entryLongCallID = orderHelper.entry_order_complete_leg_by_leg_by_dollar_amount(logger, impl, account_id_pattern, configuration.getString("nickname_human"), contracts_multiplier, 3.00, 4, longCall, shortCall1);

        order.setOrderOk();
        order.setFillWarning();

        // here we wait until the orders are filled or cancelled
        logger.info("Wait for Fill.");
        // The waits run one after the other, put first, so the call wait starts only once the put
        // order has been filled or cancelled.
        OpenOrderDetails openOrderDetailsPut = orderHelper.waitForOrderToBeFilledOrCancel(entryLongPutID,5,impl,logger,lang_strings);
        OpenOrderDetails openOrderDetailsCall = orderHelper.waitForOrderToBeFilledOrCancel(entryLongCallID,5,impl,logger,lang_strings);


        scanFrame.verifyLogger();
        scanFrame.verifyLogger();
        scanFrame.verifyLogger();
        scanFrame.verifyLogger();

        order.setFillOk();
        order.setExitOk();
        final boolean sendTelegramNotification = configuration.getBoolean("send_telegram_notification", false);

        // A notification is sent only when the setting is true, and it is off by default. The call
        // result is listed before the put result.
        if (sendTelegramNotification) {
            TelegramNotifier telegramNotifier = new TelegramNotifier();
            StringBuilder message = new StringBuilder();
            message.append(lang_strings.lookup("entry") + " " + configuration.getString("name"));
            message.append(System.lineSeparator());
            message.append("Calls: " + openOrderDetailsCall.getStatus() + ", " + openOrderDetailsCall.getFilled() + ", " + openOrderDetailsCall.getAvgFillPrice() + "$");
            message.append(System.lineSeparator());
            message.append("Puts: " + openOrderDetailsPut.getStatus() + ", " + openOrderDetailsPut.getFilled() + ", " + openOrderDetailsPut.getAvgFillPrice() + "$");
            TelegramNotifier.sendMessage(configuration.getString("telegram_chat_id"), message.toString(), logger);

        }
    }


/**
 * Entry routines that look up a same-day option chain, pick strikes by price rules, place the
 * orders and update the order status panel step by step. Both methods signal failure by throwing.
 */

    /**
     * Must be set before either method runs. Every status text, error and retry message is looked
     * up through it.
     */

    /**
     * Enters four legs on SPX (trading class SPXW on CBOE): a short and a long put, and a short
     * and a long call. It throws if there is no connection, the expiry is not in the chain, or any
     * leg cannot be found after three runs.
     */
    public void executeIC_SPX_25(Logger win, EWrapperImpl wrapper, PropertiesConfiguration configuration,
                                 ScanFrame scanFrame) {

        ContractHelper bb = new ContractHelper();
        String tradingClass = "SPXW";
        String exchange = "CBOE";
        Contract contract = bb.get_SPX_index();

        OrderStatusPanel orderframestatus = scanFrame.getOrder();
        orderframestatus.resetAll();
        orderframestatus.setEntryOk();

        String account_id = configuration.getString("account_id");

        boolean debug = configuration.getBoolean("debug", false);

        // Unlike the debug flag, this key has no default. commons-configuration throws
        // NoSuchElementException when it is missing.
        int contracts = configuration.getInt("contracts_multiplier");
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df2 = new DecimalFormat("#0.00", otherSymbols);

        // TODO Make all these hardcoded values changeable

        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();
        // The reconnected wrapper replaces only this method's local reference. The caller keeps
        // the one it passed in.
        if (!wrapper.isConnected()) {
            wrapper = this.reconnectTWSifNotConnected(win, wrapper, configuration);
        }

        if (!wrapper.isConnected()) {
            // Reaching this point without a connection aborts before any contract, price or order
            // request.
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        setMarketDataPrintTimeAndCheckMultipleAccounts(win, wrapper, configuration);
        orderframestatus.setConnectionOk();

        orderframestatus.setPriceWarning();
        win.info("Validate: " + contract.symbol());
        // getFirst throws NoSuchElementException on an empty result. The null check below only
        // catches a null first element.
        ContractDetails ulDetails = wrapper.fetchContractDetailsSynchronously(contract).getFirst();

        if (ulDetails == null) {
            throw new RuntimeException(lang_strings.lookup("ul_not_found"));
        }

        win.info("Validated: " + ulDetails.longName());
        orderframestatus.setPriceText("");

        // This price is the centre of both strike windows and the reference for choosing the cheap
        // long legs.
        double underlyingPrice = this.getAndPrintUnderlyingPrice(win, wrapper, contract, ulDetails);

        orderframestatus.setPriceText(contract.symbol() + ": " + underlyingPrice);
        orderframestatus.setPriceOk();

        win.info("indicator ignored");
        orderframestatus.setIndicatorText("ignored");
        orderframestatus.setIndicatorOk();

        orderframestatus.setSearchWarning();

        ArrayList<OptionChainDetails> optionChainDetails = wrapper.reqOptChainGeneric(ulDetails);
        // Takes the first chain with trading class SPXW on CBOE. If none matches, getFirst throws
        // NoSuchElementException before any order work starts.
        OptionChainDetails optionSelected = optionChainDetails.stream()
                .filter(x -> Objects.equals(x.tradingClass, tradingClass)).filter(x -> Objects.equals(x.exchange, exchange))
                .toList().getFirst();
        String filterNextDate = helpers.getDTEString(0);

        win.fine("filter for expiry date: " + filterNextDate);

        // Only the expiry string from getDTEString(0) is accepted. If the chain lacks it, the
        // search is marked as failed and the method throws without placing anything.
        if (optionSelected.expirations.contains(filterNextDate)) {
            win.info(lang_strings.lookup("con_found"));
            Set<Double> strikes = optionSelected.strikes;
            double startStrikePut = 0;
            double endStrikePut = 500;
            double startStrikeCall = 0;
            double endStrikeCall = 500;
            double myUnderlyingPrice = underlyingPrice;
            // Put strikes lie strictly below the price and within 500 of it; call strikes lie
            // strictly above it. With a price of 5000, puts are 4500 < k < 5000 and calls 5000 < k
            // < 5500. A strike exactly at the price is in neither list.
            List<Double> filteredStrikesPut = strikes.stream().filter(strike -> strike < myUnderlyingPrice + startStrikePut)
                    .filter(strike -> strike > myUnderlyingPrice - endStrikePut).sorted().collect(Collectors.toList());

            List<Double> filteredStrikesCall = strikes.stream()
                    .filter(strike -> strike < myUnderlyingPrice + endStrikeCall)
                    .filter(strike -> strike > myUnderlyingPrice - startStrikeCall).sorted().collect(Collectors.toList());

            win.fine("put strikes: " + filteredStrikesPut.toString());

            win.info("removing open positions and orders from the strikes.");
            // Runs before quoting, so strikes that already carry an open position or order for
            // this expiry are left out of the search.
            helpers.removeOpenPositionAndOrderStrike(win, wrapper, filteredStrikesPut, filterNextDate, contract.symbol(), "P");
            win.info("removing open positions and orders from the strikes done");
            win.fine("puts after filter" + filteredStrikesPut.toString());
            win.fine("call strikes: " + filteredStrikesCall.toString());
            win.info("removing open positions and orders from the strikes.");
            helpers.removeOpenPositionAndOrderStrike(win, wrapper, filteredStrikesCall, filterNextDate, contract.symbol(), "C");
            win.info("removing open positions and orders from the strikes done");
            win.fine("call after filter" + filteredStrikesCall.toString());

            orderframestatus.setSearchText(lang_strings.lookup("open_trades_removed"));

            win.info("Search for Contracts matching the specified criteria.");

            List<OptionQuote> quotesPutSorted = null;
            List<OptionQuote> quotesCallSorted = null;

            OptionQuote selectedContractSP = null;
            OptionQuote selectedContractSC = null;
            OptionQuote selectedContractLP = null;
            OptionQuote selectedContractLC = null;
            int maxAttempts = 3;
            int attemptCount = 0;
            // Each run requotes both sides from scratch. Any leg that finds no match throws
            // NoSuchElementException and sends control to the catch. The loop is only left through
            // the break, and the break is reached only when all four legs were found, so the legs
            // used after the loop are never null.
            while (attemptCount < maxAttempts) {
                try {
                    win.info("");
                    win.info("Run Nr.: " + (attemptCount + 1));
                    quotesPutSorted = List.of();
                    quotesCallSorted = List.of();

                    quotesPutSorted = helpers.validateStrikesAndGetGreeksOnlyAsk(filteredStrikesPut, "P",
                            filterNextDate, "SPX", win, wrapper, debug);
                    quotesCallSorted = helpers.validateStrikesAndGetGreeksOnlyAsk(filteredStrikesCall, "C",
                            filterNextDate, "SPX", win, wrapper, debug);

                    // The short put's mid must lie between 1.5 and 3.5, and the one nearest 2.5 is
                    // chosen. A quote with bid 2.3 and ask 2.9 has a mid of 2.6, which is 0.1
                    // away.
                    selectedContractSP = quotesPutSorted.stream().filter(quote -> (quote.bidPrice + quote.askPrice) / 2.0 >= 2.5 - 1)
                            .filter(quote -> (quote.bidPrice + quote.askPrice) / 2.0 <= 2.5 + 1)
                            .min(Comparator.comparingDouble(quote -> Math.abs((quote.bidPrice + quote.askPrice) / 2.0 - 2.5))).orElseThrow(
                                    () -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put"));
                    win.info("SP: " + selectedContractSP.getShortDescription());

                    // The cheap long put needs an ask between 0 and 0.05 inclusive. Among those,
                    // the strike closest to the underlying price wins.
                    selectedContractLP = quotesPutSorted.stream().filter(quote -> quote.askPrice <= 0.05)
                            .filter(quote -> quote.askPrice >= 0).min(Comparator.comparingDouble(
                                    quote -> Math.abs(quote.details.contract().strike() - underlyingPrice)))
                            .orElseThrow(() -> new NoSuchElementException(
                                    lang_strings.lookup("no_con_found_with_criteria") + " Long Put Cheap"));
                    win.info("LP Cheap: " + selectedContractLP.getShortDescription());

                    // The distance put targets 100 below the short put and accepts strikes up to
                    // 10 above that. With a short put at 4950 the window is 4850 to 4860, and the
                    // strike nearest 4850 wins.
                    double longPutStrike = selectedContractSP.details.contract().strike() - 100;
                    OptionQuote selectedContractLPDistance = quotesPutSorted.stream()
                            .filter(quote -> quote.details.contract().strike() >= longPutStrike)
                            .filter(quote -> quote.details.contract().strike() <= longPutStrike + 10).min(Comparator
                                    .comparingDouble(quote -> Math.abs(quote.details.contract().strike() - longPutStrike)))
                            .orElseThrow(() -> new NoSuchElementException(
                                    lang_strings.lookup("no_con_found_with_criteria") + " Long Put Dist"));
                    win.info("LP Dist : " + selectedContractLPDistance.getShortDescription());

                    // keep the long put whose strike is closer to the short put
                    if (selectedContractLP.details.contract().strike() <= selectedContractLPDistance.details.contract()
                            .strike()) {
                        selectedContractLP = selectedContractLPDistance;
                    }

                    win.info("LP      : " + selectedContractLP.getShortDescription());

                    // Same mid band and target as the short put: 1.5 to 3.5, nearest 2.5.
                    selectedContractSC = quotesCallSorted.stream().filter(quote -> (quote.bidPrice + quote.askPrice) / 2.0 >= 2.5 - 1)
                            .filter(quote -> (quote.bidPrice + quote.askPrice) / 2.0 <= 2.5 + 1).min(Comparator
                                    .comparingDouble(quote -> Math.abs(((quote.bidPrice + quote.askPrice) / 2.0 - 2.5))))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Call"));
                    win.info("SC: " + selectedContractSC.getShortDescription());

                    // The cheap long call uses a higher ask band than the put side, 0.05 to 0.10
                    // inclusive. Among those, the strike closest to the underlying price is
                    // picked.
                    selectedContractLC = quotesCallSorted.stream().filter(quote -> quote.askPrice <= 0.10)
                            .filter(quote -> quote.askPrice >= 0.05).min(Comparator.comparingDouble(
                                    quote -> Math.abs(quote.details.contract().strike() - underlyingPrice)))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Call Cheap"));
                    win.info("LC Cheap: " + selectedContractLC.getShortDescription());

                    // The distance call mirrors the put side. With a short call at 5050 the window
                    // is 5140 to 5150, and the strike nearest 5150 wins.
                    double longCallStrike = selectedContractSC.details.contract().strike() + 100;
                    OptionQuote selectedContractLCDistance = quotesCallSorted.stream()
                            .filter(quote -> quote.details.contract().strike() >= longCallStrike - 10)
                            .filter(quote -> quote.details.contract().strike() <= longCallStrike).min(Comparator
                                    .comparingDouble(quote -> Math.abs(quote.details.contract().strike() - longCallStrike)))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Call Dist"));
                    win.info("LC Dist : " + selectedContractLCDistance.getShortDescription());

                    // keep the long call whose strike is closer to the short call
                    if (selectedContractLC.details.contract().strike() >= selectedContractLCDistance.details
                            .contract().strike()) {
                        selectedContractLC = selectedContractLCDistance;
                    }

                    win.info("LC      : " + selectedContractLC.getShortDescription());
                } catch (NoSuchElementException e) {
                    attemptCount++;
						// The third failure rethrows the last NoSuchElementException to the
						// caller. Two pauses of 5 seconds each come before it.
						if (attemptCount == maxAttempts) {
							throw e;
						}
						win.info(lang_strings.lookup("no_con_found_retry"));
						win.info(e.getMessage());
						try {
							TimeUnit.SECONDS.sleep(5);
						} catch (InterruptedException e2) {
							throw new RuntimeException(e2);
						}

						continue;
                }
                break;
            }
            // Reached only after a run selected all four legs.
            win.info("Contracts Selected.");
            // Swaps each leg's contract for the first one returned by a fresh details request. An
            // empty result makes getFirst throw NoSuchElementException. This happens outside the
            // retry loop, so it is not retried.
            selectedContractSP.details.contract(wrapper.fetchContractDetailsSynchronously(selectedContractSP.details.contract()).getFirst().contract());
            selectedContractSC.details.contract(wrapper.fetchContractDetailsSynchronously(selectedContractSC.details.contract()).getFirst().contract());
            selectedContractLP.details.contract(wrapper.fetchContractDetailsSynchronously(selectedContractLP.details.contract()).getFirst().contract());
            selectedContractLC.details.contract(wrapper.fetchContractDetailsSynchronously(selectedContractLC.details.contract()).getFirst().contract());

            win.info("Details received.");

            // Only the short legs are requoted here. The long legs go to the order call with the
            // quotes from the search loop.
            OptionQuote contractSPWithMarketData = orderHelper.getOptionDetails(selectedContractSP.details, wrapper);
            OptionQuote contractSCWithMarketData = orderHelper.getOptionDetails(selectedContractSC.details, wrapper);
            win.info("SP: " + contractSPWithMarketData.getShortDescription());
            win.info("LP: " + selectedContractLP.getShortDescription());
            win.info("SC: " + contractSCWithMarketData.getShortDescription());
            win.info("LC: " + selectedContractLC.getShortDescription());
            orderframestatus.setSearchOk();
            orderframestatus.setOrderWarning();
            win.info("Build and Place buy Order");
            boolean slippage = false;
            boolean advisor = false;
            String nickname = configuration.getString("nickname_human");
            double closingLimitPriceOffset = 80.0;
            int maxMinutesToWaitforEntryFill = 4;
            int orderIdLP = -1;
            // One entry order per side, pairing that side's long leg with its short leg. The
            // returned id is what the fill wait below tracks.
            orderIdLP = orderHelper.entry_order_complete_leg_by_leg(win, wrapper, account_id, nickname, contracts,
                    closingLimitPriceOffset, advisor, slippage, maxMinutesToWaitforEntryFill, selectedContractLP,
                    contractSPWithMarketData);
            int orderIdLC = -1;
            orderIdLC = orderHelper.entry_order_complete_leg_by_leg(win, wrapper, account_id, nickname, contracts,
                    closingLimitPriceOffset, advisor, slippage, maxMinutesToWaitforEntryFill, selectedContractLC,
                    contractSCWithMarketData);

            orderframestatus.setOrderOk();
            orderframestatus.setFillWarning();

            win.info("Wait for Fill.");
            // The waits run one after the other: put side first, then call side.
            OpenOrderDetails putTradeDetails = orderHelper.waitForOrderToBeFilledOrCancel(orderIdLP, 5, wrapper, win, lang_strings);

            OpenOrderDetails callTradeDetails = orderHelper.waitForOrderToBeFilledOrCancel(orderIdLC, 5, wrapper, win, lang_strings);

            scanFrame.verifyLogger();
            scanFrame.verifyLogger();
            scanFrame.verifyLogger();
            scanFrame.verifyLogger();

            orderframestatus.setFillOk();
            orderframestatus.setExitOk();

            // The message is sent only when the flag is set. It reports status, filled quantity
            // and average price for each side, calls first.
            if (configuration.getBoolean("send_telegram_notification", false)) {
                TelegramNotifier telegramNotifier = new TelegramNotifier();
                StringBuilder messageBuilder = new StringBuilder();
                messageBuilder.append(lang_strings.lookup("entry") + " " + configuration.getString("name"));
                messageBuilder.append(System.lineSeparator());
                messageBuilder.append("Calls: " + callTradeDetails.getStatus() + ", " + callTradeDetails.getFilled() + ", " + callTradeDetails.getAvgFillPrice() + "$");
                messageBuilder.append(System.lineSeparator());
                messageBuilder.append("Puts: " + putTradeDetails.getStatus() + ", " + putTradeDetails.getFilled() + ", " + putTradeDetails.getAvgFillPrice() + "$");
                TelegramNotifier.sendMessage(configuration.getString("telegram_chat_id"), messageBuilder.toString(), win);
            }

        } else {
            orderframestatus.setSearchError();
            orderframestatus.setSearchText(lang_strings.lookup("no_con_found") + " " + filterNextDate);
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + filterNextDate);
        }
    }

    /**
     * Enters only a short put and a short call on SPY through SMART; no long legs are bought. It
     * retries the search up to twelve times.
     */
    public void executeIC_SPY(Logger win, EWrapperImpl wrapper, PropertiesConfiguration configuration,
                                     ScanFrame scanFrame) {

        ContractHelper bb = new ContractHelper();
        String tradingClass = "SPY";
        String exchange = "SMART";
        Contract contract = bb.get_SPY_etf();

        OrderStatusPanel orderframestatus = scanFrame.getOrder();
        orderframestatus.resetAll();
        orderframestatus.setEntryOk();

        String account_id = configuration.getString("account_id");

        boolean debug = configuration.getBoolean("debug", false);

        int contracts = configuration.getInt("contracts_multiplier");
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df2 = new DecimalFormat("#0.00", otherSymbols);

        // TODO Make all these hardcoded values changeable

        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();
        if (!wrapper.isConnected()) {
            wrapper = this.reconnectTWSifNotConnected(win, wrapper, configuration);
        }

        if (!wrapper.isConnected()) {
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        setMarketDataPrintTimeAndCheckMultipleAccounts(win, wrapper, configuration);
        orderframestatus.setConnectionOk();

        orderframestatus.setPriceWarning();
        win.info("Validate: " + contract.symbol());
        ContractDetails ulDetails = wrapper.fetchContractDetailsSynchronously(contract).getFirst();

        if (ulDetails == null) {
            throw new RuntimeException(lang_strings.lookup("ul_not_found"));
        }

        win.info("Validated: " + ulDetails.longName());
        orderframestatus.setPriceText("");

        double underlyingPrice = this.getAndPrintUnderlyingPrice(win, wrapper, contract, ulDetails);

        orderframestatus.setPriceText(contract.symbol() + ": " + underlyingPrice);
        orderframestatus.setPriceOk();

        win.info("indicator ignored");
        orderframestatus.setIndicatorText("ignored");
        orderframestatus.setIndicatorOk();

        orderframestatus.setSearchWarning();
        ArrayList<OptionChainDetails> optionChainDetails = wrapper.reqOptChainGeneric(ulDetails);

        OptionChainDetails optionSelected = optionChainDetails.stream()
                .filter(x -> Objects.equals(x.tradingClass, tradingClass)).filter(x -> Objects.equals(x.exchange, exchange))
                .toList().getFirst();
        String filterNextDate = helpers.getDTEString(0);
        win.fine("filter for expiry date: " + filterNextDate);

        if (optionSelected.expirations.contains(filterNextDate)) {
            win.info(lang_strings.lookup("con_found"));
            Set<Double> strikes = optionSelected.strikes;

            double startStrikePut = 0;
            // Windows are 50 wide here. With a price of 500, puts are 450 < k < 500 and calls 500
            // < k < 550.
            double endStrikePut = 50;
            double startStrikeCall = 0;
            double endStrikeCall = 50;
            double myUnderlyingPrice = underlyingPrice;
            List<Double> filteredStrikesPut = strikes.stream().filter(strike -> strike < myUnderlyingPrice + startStrikePut)
                    .filter(strike -> strike > myUnderlyingPrice - endStrikePut).sorted().collect(Collectors.toList());

            List<Double> filteredStrikesCall = strikes.stream()
                    .filter(strike -> strike < myUnderlyingPrice + endStrikeCall)
                    .filter(strike -> strike > myUnderlyingPrice - startStrikeCall).sorted().collect(Collectors.toList());

            win.fine("put strikes: " + filteredStrikesPut.toString());
            win.info("removing open positions and orders from the strikes.");
            helpers.removeOpenPositionAndOrderStrike(win, wrapper, filteredStrikesPut, filterNextDate, contract.symbol(), "P");
            win.info("removing open positions and orders from the strikes done");
            win.fine("puts after filter" + filteredStrikesPut.toString());
            win.fine("call strikes: " + filteredStrikesCall.toString());
            win.info("removing open positions and orders from the strikes.");
            helpers.removeOpenPositionAndOrderStrike(win, wrapper, filteredStrikesCall, filterNextDate, contract.symbol(), "C");
            win.info("removing open positions and orders from the strikes done");
            win.fine("call after filter" + filteredStrikesCall.toString());

            orderframestatus.setSearchText(lang_strings.lookup("open_trades_removed"));

            win.info("Search for Contracts matching the specified criteria.");

            List<OptionQuote> quotesPutSorted = null;
            List<OptionQuote> quotesCallSorted = null;

            OptionQuote selectedContractSP = null;
            OptionQuote selectedContractSC = null;

            // No run limit in the loop condition. It ends only through the break after both short
            // legs are found, or through the rethrow in the catch.
            int attemptCount = 0;
            while (true) {
                try {
                    win.info("");
                    win.info("Run Nr.: " + (attemptCount + 1));
                    quotesPutSorted = List.of();
                    quotesCallSorted = List.of();

                    quotesPutSorted = helpers.validateStrikesAndGetGreeksSPYOnlyAsk(filteredStrikesPut, "P", filterNextDate,
                            win, wrapper, debug);
                    quotesCallSorted = helpers.validateStrikesAndGetGreeksSPYOnlyAsk(filteredStrikesCall, "C", filterNextDate,
                            win, wrapper, debug);

                    // The mid must lie between about 0.2 and 0.4, and the one nearest 0.3 is
                    // chosen.
                    selectedContractSP = quotesPutSorted.stream().filter(quote -> quote.getMidPrice() >= 0.3 - 0.1)
                            .filter(quote -> quote.getMidPrice() <= 0.3 + 0.1)
                            .min(Comparator.comparingDouble(quote -> Math.abs(quote.getMidPrice() - 0.3))).orElseThrow(
                                    () -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put"));
                    win.info("SP: " + selectedContractSP.getShortDescription());

                    selectedContractSC = quotesCallSorted.stream().filter(quote -> quote.getMidPrice() >= 0.3 - 0.1)
                            .filter(quote -> quote.getMidPrice() <= 0.3 + 0.1).min(Comparator
                                    .comparingDouble(quote -> Math.abs(quote.getMidPrice() - 0.3)))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Call"));
                    win.info("SC: " + selectedContractSC.getShortDescription());
                } catch (NoSuchElementException e) {
                    attemptCount++;
						// The twelfth failure rethrows, after eleven pauses of 5 seconds, which is
						// 55 seconds of waiting.
						if (attemptCount == 12) {
							throw e;
						}
						win.info(lang_strings.lookup("no_con_found_retry"));
						win.info(e.getMessage());
						try {
							TimeUnit.SECONDS.sleep(5);
						} catch (InterruptedException e2) {
							throw new RuntimeException(e2);
						}

						continue;
                }
                break;
            }

            win.info("Contracts Selected.");
            selectedContractSP.details.contract(wrapper.fetchContractDetailsSynchronously(selectedContractSP.details.contract()).getFirst().contract());
            selectedContractSC.details.contract(wrapper.fetchContractDetailsSynchronously(selectedContractSC.details.contract()).getFirst().contract());

            win.info("Details received.");

            OptionQuote contractSPWithMarketData = orderHelper.getOptionDetails(selectedContractSP.details, wrapper);
            OptionQuote contractSCWithMarketData = orderHelper.getOptionDetails(selectedContractSC.details, wrapper);
            win.info("SP: " + contractSPWithMarketData.getShortDescription());
            win.info("SC: " + contractSCWithMarketData.getShortDescription());
            orderframestatus.setSearchOk();

            orderframestatus.setOrderWarning();
            win.info("Build and Place buy Order");
            boolean advisor = false;
            boolean verify = false;
            boolean sell = true;
            String nickname = configuration.getString("nickname_human");
            double closingLimitPriceOffset = 150.0;
            int maxMinutesToWaitforEntryFill = 4;
            final double tickSize = 0.01;
            final boolean CBOE = false;
            final int marketDataType = 3;
            int orderIdSP = -1;
            // sell is true, so each order is a single short leg sized by the configured contract
            // count.
            orderIdSP = orderHelper.entry_order_complete_leg_by_leg_Short_only_SPY(win, wrapper, account_id, nickname, contracts,
                    closingLimitPriceOffset, advisor, sell, verify, maxMinutesToWaitforEntryFill, contractSPWithMarketData,
                    tickSize, CBOE, marketDataType);

            int orderIdSC = -1;
            orderIdSC = orderHelper.entry_order_complete_leg_by_leg_Short_only_SPY(win, wrapper, account_id, nickname, contracts,
                    closingLimitPriceOffset, advisor, sell, verify, maxMinutesToWaitforEntryFill, contractSCWithMarketData,
                    tickSize, CBOE, marketDataType);

            orderframestatus.setOrderOk();

            orderframestatus.setFillWarning();

            win.info("Wait for Fill.");
            // Put side is waited for first, then call side, as on SPX.
            OpenOrderDetails putTradeDetails = orderHelper.waitForOrderToBeFilledOrCancel(orderIdSP, 5, wrapper, win, lang_strings);

            OpenOrderDetails callTradeDetails = orderHelper.waitForOrderToBeFilledOrCancel(orderIdSC, 5, wrapper, win, lang_strings);

            scanFrame.verifyLogger();
            scanFrame.verifyLogger();
            scanFrame.verifyLogger();
            scanFrame.verifyLogger();

            orderframestatus.setFillOk();
            orderframestatus.setExitOk();

            if (configuration.getBoolean("send_telegram_notification", false)) {
                TelegramNotifier telegramNotifier = new TelegramNotifier();
                StringBuilder messageBuilder = new StringBuilder();
                messageBuilder.append(lang_strings.lookup("entry") + " " + configuration.getString("name"));
                messageBuilder.append(System.lineSeparator());
                messageBuilder.append("Calls: " + callTradeDetails.getStatus() + ", " + callTradeDetails.getFilled() + ", " + callTradeDetails.getAvgFillPrice() + "$");
                messageBuilder.append(System.lineSeparator());

                messageBuilder.append("Puts: " + putTradeDetails.getStatus() + ", " + putTradeDetails.getFilled() + ", " + putTradeDetails.getAvgFillPrice() + "$");
                TelegramNotifier.sendMessage(configuration.getString("telegram_chat_id"), messageBuilder.toString(), win);
            }

        } else {
            orderframestatus.setSearchError();
            orderframestatus.setSearchText(lang_strings.lookup("no_con_found") + " " + filterNextDate);
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + filterNextDate);
        }
    }


    /**
     * This is not assigned in this class, so it has to be set before execute_spyder or any lookup
     * runs.
     */

    /**
     * traded_symbol should be XSP or SPY, since only these set the underlying contract, trading
     * class and exchange used for the chain search and the entry order.
     */
    public void execute_spyder(Logger logger, EWrapperImpl impl, Preferences prefs, TimestampLogFrame frame, SessionInfo session_info, String traded_symbol) {

        new DateTimeUtils();

        ContractHelper contract_helper = new ContractHelper();

        // xsp = cboe
        String trading_class = "";
        String ibkr_sector_exchange_for_security = "";
        Contract underlying_detailed = null;
        // XSP is routed via CBOE and SPY via SMART.
        if (traded_symbol.equals("XSP")) {
            trading_class = "XSP";
            ibkr_sector_exchange_for_security = "CBOE";
            underlying_detailed = contract_helper.get_XSP_index();
        }
        if (traded_symbol.equals("SPY")) {
            trading_class = "SPY";
            ibkr_sector_exchange_for_security = "SMART";
            underlying_detailed = contract_helper.get_SPY_etf();
        }

        logger.info(session_info.toString());

        // The session's symbol field carries the option right, P or C, and is compared as such
        // below. Its ask is the target mid price for the short leg, and its bid is passed on to
        // the entry order.
        String system_selected_right = session_info.getSymbol();
        double maximumALAVal = session_info.getAsk();
        double ORBround = session_info.getBid();

        // Order Status Panel values
        OrderStatusPanel order_panel = frame.getOrder();
        order_panel.resetAll();
        order_panel.setEntryOk();
        order_panel.clearAllTexts();

        // get preference values
        String taccount = prefs.get("account_id", "");
        boolean dev_mode = prefs.getBoolean("debug", false);
        int contracts_multiplier = prefs.getInt("contracts_multiplier", 1);

        // US symbols fix the decimal point regardless of the default locale. The pattern "#0.00"
        // prints 1.5 as 1.50 and 0.05 as 0.05.
        DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", dfs);

        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        // Check if connection to TWS was established successfully
        if (!impl.isConnected()) {
            // Only one reconnect is attempted. If the connection is still down, the panel shows an
            // error and the run aborts.
            impl = reconnectTWSifNotConnected(logger, impl, prefs);
        }
        if (!impl.isConnected()) {
            order_panel.setConnectionError();
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        // set market data, print time and check for multiple accounts
        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, impl, prefs);

        // check if today is the last day of the month for spy
        if (helpers.isTodayTheLastWorkingDayOfTheMonth(logger)) {

            frame.printLogAndUI("Kein Handel, heute ist der Letzte Handelstag des Monats.");
            order_panel.setEntryWarning();
            order_panel.setEntryText("Kein Handel, heute ist der Letzte Handelstag des Monats.");
            // The thread blocks here until the next day before returning, so the caller regains
            // control only then.
            DateTimeUtils.sleepUntilTomorrow();
            return;
        }
        // check if no trading holiday
        if (!helpers.isTodayAFullTradingDaySPY(impl, logger)) {

            frame.printLogAndUI("Kein Handel, heute ist kein normaler Handelstag.");
            order_panel.setEntryWarning();
            order_panel.setEntryText("Kein Handel, heute ist kein normaler Handelstag.");
            DateTimeUtils.sleepUntilTomorrow();
            return;
        }

        // -------------------------------- INITIALISE PROGRAM -----------------------------------
        order_panel.setConnectionOk();
        // The price stays in warning until the underlying price has been fetched and shown.
        order_panel.setPriceWarning();
        // verify contract with retry
        ContractDetails underlying_detailed_full = helpers.validateContractWithRetry(impl, logger, underlying_detailed);

        // get and print the underlying price
        double underlying_last_price = getAndPrintUnderlyingPrice(logger, impl, underlying_detailed, underlying_detailed_full);

        order_panel.setPriceText(underlying_detailed.symbol() + ": " + underlying_last_price);
        order_panel.setPriceOk();

        // ---------------------------- DO TECHN INDICATOR STUFF -----------------------------------
        TechnIndicators ti = new TechnIndicators();
        // When the VIX check against 30 fails, the run ends before any option search.
        if (!ti.vix_below_value(logger, impl, 30)) {
            frame.printLogAndUI("VIX above 30");
            order_panel.setIndicatorError();
            return;
        }
        boolean indicator_result = false;
        // Any exception from the EMA check ends the run with an indicator error instead of
        // propagating out of the method.
        try {
            indicator_result = ti.check_ema20_above_ema40(logger, impl, underlying_detailed_full);
        }catch (Exception e) {
            frame.printLogAndUI("error during indicator");
            order_panel.setIndicatorError();
            logger.info(e.getMessage());
            return;
        }
        // A true indicator result pairs with puts and a false one with calls. The force_signal
        // preference opens the trade whatever the indicator says.
        if ((indicator_result && session_info.getSymbol().equals("P")) || (!indicator_result && session_info.getSymbol().equals("C")) || prefs.getBoolean("force_signal", false)) {
            frame.printLogAndUI("Indikator Positiv - Open Trade");
            order_panel.setIndicatorText("Signal");
            order_panel.setIndicatorOk();

            // ----------------------- SEARCH AND PLACE ORDER ------------------------------------------
            order_panel.setSearchOk();

            OptionChainDetails option_Chains_details = impl.reqOptChainGenericFilteredByClassAndExchange(underlying_detailed_full, trading_class, ibkr_sector_exchange_for_security);

            String filter_dte_date = helpers.getDTEString(0);
            logger.fine("filter for expiry date: " + filter_dte_date);

            // Without an expiry matching the filter date there is nothing to trade, and the run
            // aborts with an exception rather than retrying.
            if (!option_Chains_details.expirations.contains(filter_dte_date)) {
                order_panel.setSearchError();
                order_panel.setSearchText(lang_strings.lookup("no_con_found") + " " + filter_dte_date);
                throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + filter_dte_date);
            } else {
                logger.info(lang_strings.lookup("con_found"));
            }

            double refprice = underlying_last_price;

            List<Double> puts_after_filter = new ArrayList<>();
            List<Double> calls_after_filter = new ArrayList<>();;

            Set<Double> all_strikes = option_Chains_details.strikes;

            if (system_selected_right.equals("P")) {

                // Put candidates lie strictly between 50 below and 1 above the reference price. At
                // 500 this keeps strikes above 450 and below 501.
                Predicate<Double> is_higher_than_price = strike -> strike < refprice + 1;
                Predicate<Double> is_lower_than_price = strike -> strike > refprice - 50;

                puts_after_filter = all_strikes.stream()
                        .filter(is_higher_than_price.and(is_lower_than_price))
                        .sorted()
                        .collect(Collectors.toList());

                logger.fine("put strikes: " + puts_after_filter.toString());

                // remove open Positions and orders strikes from list if account is matching
                logger.info("removing open positions and orders from the strikes.");
                helpers.removeOpenPositionAndOrderStrikeWithAccountCheck(logger, impl, puts_after_filter, filter_dte_date, underlying_detailed.symbol(), "P", taccount);
                logger.info("removing open positions and orders from the strikes done");

                logger.fine("puts after filter" + puts_after_filter.toString());
            }

            if (system_selected_right.equals("C")) {

                // Call candidates lie strictly between 1 below and 50 above the reference price.
                // At 500 this keeps strikes above 499 and below 550.
                Predicate<Double> is_higher_than_price = strike -> strike < refprice + 50;
                Predicate<Double> is_lower_than_price = strike -> strike > refprice - 1;

                calls_after_filter = all_strikes.stream()
                        .filter(is_higher_than_price.and(is_lower_than_price))
                        .sorted()
                        .collect(Collectors.toList());

                logger.fine("call strikes: " + calls_after_filter.toString());

                // remove open Positions and orders strikes from list if account is matching
                logger.info("removing open positions and orders from the strikes.");
                helpers.removeOpenPositionAndOrderStrikeWithAccountCheck(logger, impl, calls_after_filter, filter_dte_date, underlying_detailed.symbol(), "C", taccount);
                logger.info("removing open positions and orders from the strikes done");

                logger.fine("call after filter" + calls_after_filter.toString());
            }

            order_panel.setSearchText(lang_strings.lookup("open_trades_removed"));

            // Search for the short leg matching the given criteria
            logger.info("Search for Contracts matching the specified criteria.");

            OptionQuote shortLeg_spyder;

            List<OptionQuote> spyder_short_matches = List.of();

            int run_loop_count = 0;

            // Each pass quotes the strikes again. A failed pass waits 5 seconds. The tenth failure
            // returns without placing an order, so at most nine waits, about 45 seconds, are spent
            // sleeping.
            while (true) {

                try {
                    logger.info("");
                    logger.info("Run Nr.: " + (run_loop_count + 1));

                    // Get Strike corresponding to wanted option characteristics
                    if (system_selected_right.equals("P")) {
                        spyder_short_matches = helpers.validateStrikesAndGetBidAskAndDelta(puts_after_filter, "P", filter_dte_date,traded_symbol, logger, impl, dev_mode);
                    }

                    if (system_selected_right.equals("C")) {
                        spyder_short_matches = helpers.validateStrikesAndGetBidAskAndDelta(calls_after_filter, "C", filter_dte_date,traded_symbol, logger, impl, dev_mode);
                    }

                    double finalMaximumALAVal = maximumALAVal;
                    // A quote qualifies when its mid lies within 0.15 of the target from
                    // session_info.getAsk(), with both ends included, and the closest one wins.
                    // With a target of 1.00, mids of 0.95 and 1.08 both qualify and 0.95 is
                    // chosen, being 0.05 off against 0.08.
                    Predicate<OptionQuote> is_higher_than_ML_start = short_leg -> short_leg.getMidPrice() >= finalMaximumALAVal-0.15;
                    Predicate<OptionQuote> is_lower_than_ML_end = short_leg -> short_leg.getMidPrice() <= finalMaximumALAVal+0.15;

                    // The NoSuchElementException thrown on an empty match is what drives the retry
                    // below. Other exceptions leave the method. A right other than P or C keeps
                    // the match list empty, so every pass fails.
                    shortLeg_spyder = spyder_short_matches.stream()
                            .filter(is_higher_than_ML_start)
                            .filter(is_lower_than_ML_end)
                            .min(Comparator.comparingDouble(s -> Math.abs(s.getMidPrice() - finalMaximumALAVal)))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short"));
                    logger.info("Short: " + shortLeg_spyder.getShortDescription());
                }catch (NoSuchElementException e) {
                    frame.printLogAndUI(lang_strings.lookup("no_con_found_retry"));
                    logger.info(e.getMessage());

                    run_loop_count++;
                    if (run_loop_count == 10) {
                        return;
                    }

                    try {
                        TimeUnit.SECONDS.sleep(5);
                    } catch (InterruptedException interruptedException) {
                        throw new RuntimeException(interruptedException);
                    }
                    continue;
                }
                break;
            }

            logger.info("Contracts Selected.");

            // Get Contract Details for selected Options
            shortLeg_spyder.details.contract(impl.fetchContractDetailsSynchronously(shortLeg_spyder.details.contract()).getFirst().contract());
            logger.info("Details received.");

            OptionQuote shortLeg_spyder_details = orderHelper.getOptionDetails(shortLeg_spyder.details, impl);

            frame.printLogAndUI("Short Leg: ");
            frame.printLogAndUI(shortLeg_spyder_details.getShortDescription());

            order_panel.setOrderOk();
            order_panel.setOrderWarning();


            // Get Values
            //get NLV and Margin
            ArrayList account_summery = helpers.getAccSummeryWithRetry(impl, logger);
            double net_liquidation_value = helpers.getNLVFromAS(logger, taccount, account_summery);
            double init_margin_req = helpers.getMaintMarginFromAS(logger, taccount, account_summery);

            if (prefs.getBoolean("buy_longs_if_needed", false)) {
                check_margin_and_buy_longs(logger, impl, prefs.get("account_id", ""), contracts_multiplier, 15, filter_dte_date, all_strikes, net_liquidation_value, init_margin_req, shortLeg_spyder_details, session_info.getCurrency());
            }

            // Place Entry Orders
            logger.info("Build and Place buy Order");
            int systemorderID = 0;

            if (traded_symbol.equals("SPY")) {
                systemorderID = orderHelper.entry_order_complete_leg_by_leg_Short_only_SPY(logger, impl, taccount, session_info.getCurrency(), contracts_multiplier, ORBround, true, false, false, 4, shortLeg_spyder_details, 0.01, true, 4);
            }
            if (traded_symbol.equals("XSP")) {
                systemorderID = orderHelper.entry_order_complete_leg_by_leg_Short_only_XSP(logger, impl, taccount, session_info.getCurrency(), contracts_multiplier, ORBround, 4, shortLeg_spyder_details, 0.01, 4);
            }

            order_panel.setOrderOk();
            order_panel.setFillWarning();

            logger.info("Wait for Fill.");

            // Open Entry Order
            OpenOrderDetails entryOrderDetails_SpyderTradeBot = orderHelper.waitForOrderToBeFilledOrCancel(systemorderID, 5, impl, logger, lang_strings);

            logger.info("entry order: ");
            logger.info(entryOrderDetails_SpyderTradeBot.toString());

            String short_filled_line = ("Short: "  + entryOrderDetails_SpyderTradeBot.getStatus() + ", " + entryOrderDetails_SpyderTradeBot.getFilled()   + ", " + system_selected_right + ", " + shortLeg_spyder_details.getStrikeText()  + ", " + df.format(entryOrderDetails_SpyderTradeBot.getAvgFillPrice()) + "$");


            frame.printLogAndUI(short_filled_line);


            // Any filled quantity above zero counts as an entry, partial fills included. Only then
            // is the Telegram message sent.
            if ((int) entryOrderDetails_SpyderTradeBot.getFilled().longValue() > 0) {

                order_panel.setFillOk();
                order_panel.setExitOk();

                if (prefs.getBoolean("send_telegram_notification", false)) {
                    new TelegramNotifier();
                    StringBuilder tmessage = new StringBuilder();
                    tmessage.append(lang_strings.lookup("entry") + " " + prefs.get("name", ""));
                    tmessage.append(System.lineSeparator());
                    tmessage.append(short_filled_line);
                    TelegramNotifier.sendMessage(prefs.get("telegram_chat_id", ""), tmessage.toString(), logger);
                }
            }else {
                order_panel.setFillError();
                order_panel.setFillText(lang_strings.lookup("entry_not_filled"));
            }
        }else {
            frame.printLogAndUI("Indikator Negativ");
            return;
        }
    }

    /**
     * Only a TradeConfig is handled, and any other BaseTradeConfig is ignored without error.
     */
    public void execute_chooser(Logger logger, EWrapperImpl impl, Preferences prefs, ErrorHandler errorHandler, BaseTradeConfig config) {
        if (config instanceof TradeConfig) {
            execute_CTT(logger, impl, prefs, errorHandler, (TradeConfig) config);
        }
    }



/**
 * Entry routines that run one trading session against a TWS client. Each checks the connection,
 * checks indicators and picks option strikes. execute_CTT then places entries and exits, updating
 * the status panel at each step.
 */


    /**
     * Only the underlyings "SPX" and "XSP" set the index contract, strike ranges, discount and
     * tolerance. Any other value keeps the defaults set below.
     */
    public void execute_CTT(Logger logger, EWrapperImpl client, Preferences prefs, ErrorHandler errHandler, TradeConfig tc) {
        double longCall = 0;
        double shortPut = tc.getDeltaPut();
        double shortCall = tc.getDeltaCall();
        // The tolerance stays 0 unless the underlying sets one below.
        double nearATM_Tolerance = 0.00;
        ContractHelper contractHelper = new ContractHelper();
        String tradingClass = "";
        String exchange = "";
        int nonIndicatorRetry = 1;
        Contract indexContract = null;
        int maxPutDistance = 0;
        int maxCallDistance = 0;
        double orderDiscount = 0;
        // The multiplier preference defaults to 0, so without it no contracts are ordered.
        // Quantity 2 with multiplier 3 gives 6.
        int number_of_contracts = (tc.getQuantity()) * prefs.getInt("contracts_multiplier",0);


        if(tc.getUnderlying().equals("SPX")){
            tradingClass = "SPXW";
            exchange = "CBOE";
            indexContract = contractHelper.get_SPX_index();
            maxPutDistance = 100;
            maxCallDistance = 100;
            orderDiscount = 0.05;
            nearATM_Tolerance = 0.05;
        }

        if(tc.getUnderlying().equals("XSP")){
            tradingClass = "XSP";
            exchange = "CBOE";
            indexContract = contractHelper.get_XSP_index();
            maxPutDistance = 15;
            maxCallDistance = 10;
            orderDiscount = 0.02;
            nearATM_Tolerance = 0.1;
        }

        String human_account_name = prefs.get("nickname_human","");

        errHandler.printLogAndUI(tc.getName() + " in Ausführung.");
        logger.info(tc.toString());


        // The panel is reset at the start so states from an earlier run do not carry over.
        OrderStatusPanel status_panel = errHandler.getStatusPanel();
        status_panel.resetAll();
        status_panel.clearAllTexts();
        status_panel.setEntryOk();


        String accountId = prefs.get("account_id", "");
        boolean debug = prefs.getBoolean("debug", false);  // global debug flag


        // User needs "." and not "," for decimal separator
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat dfpr = new DecimalFormat("#0.00", symbols);

        Helpers help = new Helpers();
        OrderHelper order = new OrderHelper();

        boolean connected = client.isConnected();
        if(!connected) {
            client = reconnectTWSifNotConnected(logger, client, prefs);
        }
        // The reconnect may return another client instance, so the connection is checked again on
        // the returned one. If it is still disconnected, the run aborts.
        connected = client.isConnected();
        if(!connected) {
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        ContractDetails index_details = help.validateContractWithRetry(client,  logger, indexContract);

        // Retry starts at 1 and the exception is rethrown when it reaches 3. So the indicator
        // block runs at most twice, with a 20 second pause after each failure, including the last
        // one.
        int retry = nonIndicatorRetry;
        int maxRetry = 3;
        double pr;


        logger.info("check indicator");

        while (true) {
            try {
                status_panel.setPriceWarning();
                pr = getAndPrintUnderlyingPrice(logger,client, indexContract, index_details);
                status_panel.setPriceText(indexContract.symbol() + ": " + dfpr.format(pr));
                status_panel.setPriceOk();
                status_panel.setIndicatorWarning();


                TechnIndicators technIndicators = new TechnIndicators();

                boolean vix_ok = technIndicators.vix_below_value(logger, client, tc.getMaxVix());

                boolean sma_ok = true;

                // An SMA condition of 0 disables the SMA check.
                if (tc.getSmaCondition() != 0){
                    sma_ok = technIndicators.above_SMA(logger, client, index_details, tc.getSmaCondition());
                }

                // The force_signal preference overrides a negative indicator.
                if ((vix_ok && sma_ok) || prefs.getBoolean("force_signal",false)) {
                    status_panel.setIndicatorOk();
                    logger.info("overall indicator positive");
                    break; // success → leave loop
                } else {
                    logger.info("overall indicator negative");
                    status_panel.setIndicatorError();
                    errHandler.printLogAndUI("Der Indikator ist negativ, kein Einstieg.");
                    // A negative indicator ends the run normally, before any option search or
                    // order.
                    return;
                }

            }  catch (Exception ex) {
                errHandler.printLogAndUI("Fehler während der Indikator Berechnung " + retry);
                try {
                    TimeUnit.SECONDS.sleep(20);
                } catch (InterruptedException e) {
                    // An interrupt during the pause aborts the run instead of retrying.
                    throw new RuntimeException("Error with market Data, please restart the TWS.");
                }
                retry++;
                if (retry == maxRetry) {
                    throw ex;
                }
            }
        }

        status_panel.setSearchWarning();

        OptionChainDetails d = client.reqOptChainGenericFilteredByClassAndExchange(index_details,tradingClass,exchange);

        String expiration = help.getDTEString(0);
        logger.fine("filter for expiry date: " + expiration);

        // The run goes on only if the chain lists the expiration for offset 0. Otherwise the
        // search is marked failed and a RuntimeException is thrown.
        if (d.expirations.contains(expiration)){
            logger.info(lang_strings.lookup("con_found"));
            double underlyingPrice = pr;
            List<Double> putStrikes = new ArrayList<>();
            List<Double> callStrikes = new ArrayList<>();
            Set<Double> allStrikes = d.strikes;

            // filter only whole number strikes
            List<Double> wholeStrikes = allStrikes.stream().toList().stream()
                    .filter(x -> x % 1 == 0)
                    .collect(Collectors.toList());
            // This clears and refills d.strikes itself, so the chain object keeps only whole
            // strikes from here on. The later check_margin_and_buy_longs calls receive this
            // filtered set. For example, 4950.0 stays and 4952.5 is dropped.
            allStrikes.clear();
            allStrikes.addAll(wholeStrikes);

            // the put distance bounds both the put and the call strike range
            final int strikeDistance = maxPutDistance;

            // With longCall at 0, the put window is the open interval (price - distance, price)
            // and the call window below is (price, price + distance). For SPX at 5000.0 that gives
            // whole puts 4901 to 4999 and calls 5001 to 5099. A strike equal to the price lands in
            // neither list.
            Predicate<Double> belowUpper = x -> (x < underlyingPrice + longCall);
            Predicate<Double> aboveLower = x -> (x > underlyingPrice - strikeDistance);

            putStrikes = allStrikes.stream()
                    .filter(belowUpper.and(aboveLower))
                    .sorted()
                    .collect(Collectors.toList());

            logger.fine("put strikes: "+ putStrikes.toString());

            Predicate<Double> belowUpper2 = x -> (x < underlyingPrice + strikeDistance);
            Predicate<Double> aboveLower2 = x -> (x > underlyingPrice - longCall);

            callStrikes = allStrikes.stream()
                    .filter(belowUpper2.and(aboveLower2))
                    .sorted()
                    .collect(Collectors.toList());

            logger.fine("call strikes: "+ callStrikes.toString());

            // Only NoSuchElementException is retried here; other exceptions leave the method at
            // once. There are ten attempts at most, with 10 seconds between them. The tenth
            // failure rethrows without a pause.
            int error_retry = 0;
            int max_error_retry = 10;
            OptionQuote shortPutOption;
            OptionQuote shortCallOption;
            while(true){
                try {
                    logger.info("");
                    logger.info("Run Nr.: " + (error_retry+1));
                    double tolerance = nearATM_Tolerance;
                    // Only quotes whose absolute delta lies within the tolerance of the target are
                    // kept, and then the closest one wins. With a target of 0.30 and the SPX
                    // tolerance of 0.05, deltas from 0.25 to 0.35 qualify.
                    OptionQuote test_put = help.validateStrikesAndGetBidAskAndDelta(putStrikes, "P", expiration, tc.getUnderlying(), logger, client, debug)
                            .stream()
                            .filter(sp -> sp.getAbsDelta() >= shortPut - tolerance)
                            .filter(sp -> sp.getAbsDelta() <= shortPut + tolerance)
                            .min(Comparator.comparingDouble(sp -> Math.abs(sp.getAbsDelta() - shortPut)))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put"));

                    about:
                    {
                        // The selected quote's details are replaced with freshly validated details
                        // before its contract is used for orders.
                        test_put.details = help.validateContractWithRetry(client,logger,test_put.details.contract());
                        logger.info("SP: "+test_put.getShortDescription());
                    }
                    // Both legs are searched again on every run, so a failed call search also
                    // discards the put found in that run.
                    shortPutOption = test_put;

                    OptionQuote test_call = help.validateStrikesAndGetBidAskAndDelta(callStrikes, "C", expiration, tc.getUnderlying(), logger, client, debug)
                            .stream()
                            .filter(sc -> sc.getAbsDelta() >= shortCall - tolerance)
                            .filter(sc -> sc.getAbsDelta() <= shortCall + tolerance)
                            .min(Comparator.comparingDouble(sc -> Math.abs(sc.getAbsDelta() - shortCall)))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Call"));

                    about:
                    {
                        test_call.details = help.validateContractWithRetry(client,logger,test_call.details.contract());
                        logger.info("SC: "+test_call.getShortDescription());
                    }
                    shortCallOption = test_call;

                    break; // success → leave loop
                } catch (NoSuchElementException ex) {
                    error_retry++;
                    if (error_retry == max_error_retry) {
                        throw ex;
                    }
                    logger.info(lang_strings.lookup("no_con_found_retry"));
                    logger.info(ex.getMessage());
                    try {
                        TimeUnit.SECONDS.sleep(10);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }

            status_panel.setOrderWarning();
            status_panel.setSearchOk();

            logger.info("SP: " + shortPutOption.getShortDescription());

            // There are two rounds, each with a freshly fetched account summary, so the second
            // round works from balances read after the first. The 1 second pause follows only the
            // first round.
            int buy_longs_retry = 2;
            for(int i = 0; i< buy_longs_retry; i++){
                ArrayList<AccountSummary> acc = help.getAccSummeryWithRetry(client,logger);
                double NLV = help.getNLVFromAS(logger, prefs.get("account_id", ""), acc);
                double MAINT_MARGIN = help.getMaintMarginFromAS(logger, prefs.get("account_id", ""), acc);

                check_margin_and_buy_longs(logger, client, prefs.get("account_id", ""), number_of_contracts, maxCallDistance, expiration, allStrikes, NLV,MAINT_MARGIN,shortPutOption, human_account_name);
                check_margin_and_buy_longs(logger, client, prefs.get("account_id", ""), number_of_contracts, maxCallDistance, expiration, allStrikes, NLV,MAINT_MARGIN,shortCallOption, human_account_name);
                // pause only after the first round
                if (i == 0) {
                    try {
                        TimeUnit.SECONDS.sleep(1);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                logger.info("round " + (i + 1) + " buy longs finished");
            }



            ArrayList<AccountSummary> acc = help.getAccSummeryWithRetry(client,logger);
            double NLV = help.getNLVFromAS(logger, prefs.get("account_id", ""), acc);
            double MAINT_MARGIN = help.getMaintMarginFromAS(logger, prefs.get("account_id", ""), acc);

            logger.info("Build and Place buy Order");

            // Any order already working on the same contract is cancelled before the new entry is
            // sent.
            order.cancelOrderForContract(logger,client,shortPutOption);
            int sp_order_id = order.entry_CTT(logger, client,accountId, human_account_name, number_of_contracts,shortPutOption, orderDiscount);

            order.cancelOrderForContract(logger,client,shortCallOption);
            int sc_order_id = order.entry_CTT(logger, client,accountId, human_account_name, number_of_contracts,shortCallOption, orderDiscount);

            // Both entry orders are placed before waiting on either, so the two legs work at the
            // same time. The exit size comes from the open short position rather than
            // number_of_contracts, so a partial fill gets a matching exit. Math.abs keeps the
            // quantity positive.
            OpenOrderDetails sp_order_info = order.waitForOrderToBeFilledOrCancel(sp_order_id,1, client, logger, lang_strings);
            int buy_to_close_puts = Math.abs(order.getQuantityOfOpenShortPositions(logger,client, shortPutOption));

            order.exit_CTT(logger, client,accountId, human_account_name,buy_to_close_puts,0, shortPutOption, tc.getUnderlying());


            OpenOrderDetails sc_order_info = order.waitForOrderToBeFilledOrCancel(sc_order_id,1, client, logger, lang_strings);
            int buy_to_close = Math.abs(order.getQuantityOfOpenShortPositions(logger,client, shortCallOption));

            order.exit_CTT(logger, client,accountId, human_account_name,buy_to_close,0, shortCallOption, tc.getUnderlying());

            status_panel.setOrderOk();
            status_panel.setFillWarning();


            DecimalFormat df = new DecimalFormat("0.00", symbols); // Bsp.: 1234.50
            errHandler.printLogAndUI("Short Put Entry:");
            errHandler.printLogAndUI(shortPutOption.getStrikeText() + " Midprice: " + df.format(shortPutOption.getMidPrice()));
            errHandler.printLogAndUI(sp_order_info.getStatus() + " Price: " + df.format(sp_order_info.getAvgFillPrice()) + " Delta: " + df.format(shortPutOption.getDelta()));

            errHandler.printLogAndUI("Short Call Entry:");
            errHandler.printLogAndUI(shortCallOption.getStrikeText() + " Midprice: " + df.format(shortCallOption.getMidPrice()));
            errHandler.printLogAndUI(sc_order_info.getStatus() + " Price: " + df.format(sc_order_info.getAvgFillPrice()) + " Delta: " + df.format(shortCallOption.getDelta()));

            status_panel.setFillOk();
            status_panel.setExitOk();

            return;
        }
        else {
            status_panel.setSearchError();
            status_panel.setSearchText(lang_strings.lookup("no_con_found") + " " + expiration);
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + expiration);
        }

    };



    public void execute_RIC(Logger logger, EWrapperImpl client, Preferences prefs, ErrorHandler errHandler, DefaultSession session, String underlying) {
        ContractHelper contractHelper = new ContractHelper();

        String tradingClass = "MS";
        String exchange = "CME";

        String human_account_name = prefs.get("nickname_human","");

        errHandler.printLogAndUI(session.getName() + " in Ausführung.");

        OrderStatusPanel status_panel = errHandler.getStatusPanel();
        status_panel.resetAll();
        status_panel.clearAllTexts();
        status_panel.setEntryOk();

        String accountId = prefs.get("account_id", "");
        boolean debug = prefs.getBoolean("debug", false);  // global debug flag


        // User needs "." and not "," for decimal separator
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat dfpr = new DecimalFormat("#0.00", symbols);

        Helpers help = new Helpers();
        OrderHelper order = new OrderHelper();

        boolean connected = client.isConnected();
        if(!connected) {
            client = reconnectTWSifNotConnected(logger, client, prefs);
        }
        connected = client.isConnected();
        if(!connected) {
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        // The details come from validateAndGetNextFutureContract, so the price and the option
        // chain below are based on that future.
        ContractDetails index_details = contractHelper.validateAndGetNextFutureContract(logger, underlying,client);

        logger.info("selected:  " + index_details.contract().getSecType() + " " + index_details.contract().symbol() + " " + index_details.contract().lastTradeDateOrContractMonth());


        // As in execute_CTT, the indicator block runs at most twice.
        int retry = 1;
        int maxRetry = 3;
        double pr;


        logger.info("check indicator");

        while (true) {
            try {
                status_panel.setPriceWarning();
                pr = getAndPrintUnderlyingPrice(logger,client, index_details.contract(), index_details);
                status_panel.setPriceText(index_details.contract().symbol() + ": " + dfpr.format(pr));
                status_panel.setPriceOk();
                status_panel.setIndicatorWarning();

                TechnIndicators technIndicators = new TechnIndicators();

                // The VIX limit is fixed at 40 here instead of coming from a TradeConfig.
                boolean vix_ok = technIndicators.vix_below_value(logger, client, 40);

                if (vix_ok || prefs.getBoolean("force_signal",false)) {
                    status_panel.setIndicatorOk();
                    logger.info("overall indicator positive");
                    break; // success → leave loop
                } else {
                    logger.info("overall indicator negative");
                    status_panel.setIndicatorError();
                    errHandler.printLogAndUI("Der Indikator ist negativ, kein Einstieg.");
                    return;
                }

            }  catch (Exception ex) {
                errHandler.printLogAndUI("Fehler während der Indikator Berechnung " + retry);
                try {
                    TimeUnit.SECONDS.sleep(20);
                } catch (InterruptedException e) {
                    throw new RuntimeException("Error with market Data, please restart the TWS.");
                }
                retry++;
                if (retry == maxRetry) {
                    throw ex;
                }
            }
        }

        status_panel.setSearchWarning();

        // The expiration offset for getDTEString is 2. The chain request below is already narrowed
        // to this date.
        int dte = 2;
        String expiration = help.getDTEString(dte);

        OptionChainDetails d = client.reqOptChainGenericFilteredByClassStrtsWithAndExchangeAndDate(index_details,tradingClass,exchange,expiration );
        double underlyingPrice = pr;
        List<Double> putStrikes = new ArrayList<>();
        List<Double> callStrikes = new ArrayList<>();
        Set<Double> allStrikes = d.strikes;

        // filter only whole number strikes
        List<Double> wholeStrikes = allStrikes.stream().toList().stream()
                .filter(x -> x % 1 == 0)
                .collect(Collectors.toList());
        allStrikes.clear();
        allStrikes.addAll(wholeStrikes);


        // Strikes are kept strictly within 50 points of the price. At 5000.0 that is whole strikes
        // 4951 to 5049.
        Predicate<Double> belowUpper = x -> (x < underlyingPrice + 50);
        Predicate<Double> aboveLower = x -> (x > underlyingPrice - 50);

        putStrikes = allStrikes.stream()
                .filter(belowUpper.and(aboveLower))
                .sorted()
                .collect(Collectors.toList());

        logger.fine("put strikes: "+ putStrikes.toString());

        Predicate<Double> belowUpper2 = x -> (x < underlyingPrice + 50);
        Predicate<Double> aboveLower2 = x -> (x > underlyingPrice - 50);

        callStrikes = allStrikes.stream()
                .filter(belowUpper2.and(aboveLower2))
                .sorted()
                .collect(Collectors.toList());

        logger.fine("call strikes: "+ callStrikes.toString());

        int error_retry = 0;
        int max_error_retry = 10;
        OptionQuote shortCallOption;
        OptionQuote longCallUpper;
        OptionQuote longCallLower;
        while(true){
            try {
                logger.info("");
                logger.info("Run Nr.: " + (error_retry+1));

                List<OptionQuote> putQuotes = help.validateStrikesAndGetBidAskAndDelta(putStrikes, "P", expiration, underlying, logger, client, debug);
                help.validateStrikesAndGetBidAskAndDelta(putStrikes, "P", expiration, underlying, logger, client, debug);
                // The middle strike is the quote whose strike is nearest to the underlying price
                // plus 25.
                shortCallOption = putQuotes
                        .stream()
                         // we need a short call that is the middle of our spread
                        .min(Comparator.comparingDouble(sc -> Math.abs(sc.details.contract().strike() - (underlyingPrice + 25))))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Call"));

                about:
                {
                    logger.info("Short Call: " + shortCallOption.getShortDescription());
                }


                double upperDistance = 30;
                double lowerDistance = 30;
                double upperStrike = shortCallOption.details.contract().strike() + upperDistance;
                // Each wing needs a quote whose strike equals the middle strike plus or minus 30
                // exactly. A missing one throws NoSuchElementException and triggers another run.
                longCallUpper = putQuotes
                        .stream()
                        .filter(q -> Double.valueOf(q.details.contract().strike()).equals(upperStrike))
                        .findFirst()
                        .orElse(null);

                if (longCallUpper == null) {
                    throw new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Upper Long Call");
                }

                about:
                {
                    logger.info("Upper Long Call: " + longCallUpper.getShortDescription());
                }

                double lowerStrike = shortCallOption.details.contract().strike() - lowerDistance;
                longCallLower = putQuotes
                        .stream()
                        .filter(q -> Double.valueOf(q.details.contract().strike()).equals(lowerStrike))
                        .findFirst()
                        .orElse(null);

                if (longCallLower == null) {
                    throw new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Lower Long Call");
                }

                about:
                {
                    logger.info("Lower Long Call: " + longCallLower.getShortDescription());
                }

                break; // success → leave loop
            } catch (NoSuchElementException ex) {
                // The same rule applies as in the other search loop: up to ten attempts, here with
                // 30 seconds between them, and only NoSuchElementException is retried.
                error_retry++;
                if (error_retry == max_error_retry) {
                    throw ex;
                }
                errHandler.printLogAndUI(lang_strings.lookup("no_con_found_retry"));
                try {
                    TimeUnit.SECONDS.sleep(30);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        // Each leg's contract is replaced with the first match of a synchronous details lookup.
        // getFirst throws NoSuchElementException on an empty result. This is outside the retry
        // loop, so it ends the run.
        longCallUpper.details.contract(client.fetchContractDetailsSynchronously(longCallUpper.details.contract()).getFirst().contract());
        longCallLower.details.contract(client.fetchContractDetailsSynchronously(longCallLower.details.contract()).getFirst().contract());
        shortCallOption.details.contract(client.fetchContractDetailsSynchronously(shortCallOption.details.contract()).getFirst().contract());


        status_panel.setOrderWarning();
        status_panel.setSearchOk();

        logger.info("Build and Place buy Order");



        return;


    }


/**
 * Places a diagonal ratio spread on SPXW index puts through TWS: it selects legs by delta and
 * strike distance, checks a premium ratio, then enters the vertical before the short puts.
 */


    /**
     * Any abort either throws a RuntimeException or returns early; orders are placed only after
     * all four legs are found and the entry condition passes.
     */
    public void execute_Diag_Ratiospread(Logger logger, EWrapperImpl twsInterface, PropertiesConfiguration twsOrderBotProperties, OrderFrame orderFrame, SessionSnapshot sessionSnapshot) {
        String exchange = "CBOE";
        String symbol = "SPXW";

        ContractHelper contractHelper = new ContractHelper();
        Contract contract = contractHelper.get_SPX_index();
        logger.info(sessionSnapshot.toString());

        // The shared panel is reset at the start so no status from an earlier run stays visible.
        OrderStatusPanel orderStatusPanel = orderFrame.getOrder();
        orderStatusPanel.resetAll();
        orderStatusPanel.setEntryOk();
        orderStatusPanel.clearAllTexts();

        // Config/Properties
        String account_id = twsOrderBotProperties.getString("account_id");
        boolean debug = twsOrderBotProperties.getBoolean("debug", false);
        int qty_multiplier = twsOrderBotProperties.getInt("contracts_multiplier");

        // general variables and helpers
        // fix the issue with locales and the decimal separator
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        // Locale.US forces '.' as the decimal separator whatever the system locale is; two
        // decimals are always printed, e.g. 3.2 becomes "3.20".
        DecimalFormat df = new DecimalFormat("#0.00", otherSymbols);
        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        // Connect to TWS
        if (!twsInterface.isConnected()) {
            // Reconnecting can return a different interface instance, so the local reference is
            // replaced.
            twsInterface = reconnectTWSifNotConnected(logger, twsInterface, twsOrderBotProperties);
        }
        // Checked again after the reconnect attempt; without a connection the panel shows the
        // error and the run aborts.
        if (!twsInterface.isConnected()) {
            orderStatusPanel.setConnectionError();
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, twsInterface, twsOrderBotProperties);
        printNLVandMarginUsage(logger, twsInterface, twsOrderBotProperties);

        orderStatusPanel.setConnectionOk();
        orderStatusPanel.setPriceWarning();

        // validate the contract
        logger.info("Validate: " + contract.symbol());
        ContractDetails contractDetails = helpers.validateContractWithRetry(twsInterface, logger, contract);
        logger.info("Validated: " + contractDetails.longName());

        // get the underlying price
        double underlyingPrice = getAndPrintUnderlyingPrice(logger, twsInterface, contract, contractDetails);
        orderStatusPanel.setPriceText(contract.symbol() + ": " + underlyingPrice);
        orderStatusPanel.setPriceOk();

        orderStatusPanel.setIndicatorOk();

        orderStatusPanel.setSearchWarning();
        orderFrame.verifyLogger();

        ArrayList<OptionChainDetails> chains = twsInterface.reqOptChainGeneric(contractDetails);

        Predicate<OptionChainDetails> filter_by_symbol = chain -> Objects.equals(chain.tradingClass, symbol);
        Predicate<OptionChainDetails> filter_by_exchange = chain -> Objects.equals(chain.exchange, exchange);

        // getFirst throws NoSuchElementException when no chain has trading class SPXW on CBOE;
        // this is before the retry loop, so the run ends with that exception.
        OptionChainDetails defineddetails = chains.stream()
                .filter(filter_by_symbol)
                .filter(filter_by_exchange)
                .toList()
                .getFirst();

        // The short legs need an expiry exactly 7 days out and the long legs one 14 days out; if
        // either is missing from the chain, the run aborts with a search error.
        String expiry_short = helpers.getDTEString(7);
        logger.fine("filter for expiry date: " + expiry_short);


        if (!(defineddetails.expirations.contains(expiry_short))) {
            orderStatusPanel.setSearchError();
            orderStatusPanel.setSearchText(lang_strings.lookup("no_con_found") + " " + expiry_short);
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + expiry_short);
        } else {
            logger.info(lang_strings.lookup("con_found"));
        }

        String expiry_long = helpers.getDTEString(14);
        logger.fine("filter for expiry date: " + expiry_long);

        if (!(defineddetails.expirations.contains(expiry_long))) {
            orderStatusPanel.setSearchError();
            orderStatusPanel.setSearchText(lang_strings.lookup("no_con_found") + " " + expiry_long);
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + expiry_long);
        } else {
            logger.info(lang_strings.lookup("con_found"));
        }

        // creating an initial buffer for searching strikes
        double spx_price = underlyingPrice;
        // An offset of 0 limits the search to strikes below the current price; the buffer reaches
        // 2000 points down.
        double sp_offset = 0;
        double buffer = 2000;

        // Distance in index points from the helper put strike to each leg of the vertical.
        int strike_width = 30;

        List<Double> puts_sp = new ArrayList<>();
        List<Double> puts_vertical = new ArrayList<>();

        Set<Double> strikes = defineddetails.strikes;


        Predicate<Double> isStrikeLowerThanSPXPriceForSP = strike -> {
            if (strike < spx_price + sp_offset) {
                return true;
            } else {
                return false;
            }
        };
        Predicate<Double> isStrikeHigherThanSPXPriceMinusBuffer = strike -> {
            if (strike > spx_price - buffer) {
                return true;
            } else {
                return false;
            }
        };
        // Keeps strikes strictly between price minus buffer and price plus offset, sorted
        // ascending. Example: price 5000 keeps strikes above 3000 and below 5000.
        List<Double> putStrikesSP = strikes.stream()
                .filter(isStrikeLowerThanSPXPriceForSP.and(isStrikeHigherThanSPXPriceMinusBuffer))
                .sorted()
                .collect(Collectors.toList());
        logger.fine("put strikes sp: " + putStrikesSP.toString());

        // remove the strikes where already an open position exists or a trade is in progress
        logger.info("removing open positions and orders from the strikes.");
        // Open positions and orders are matched against the 7-day expiry here, although this list
        // is later quoted at the 14-day expiry.
        helpers.removeOpenPositionAndOrderStrike(logger, twsInterface, putStrikesSP, expiry_short, contract.symbol(), "P");
        logger.info("removing open positions and orders from the strikes done");
        logger.fine("puts after filter" + putStrikesSP.toString());

        Predicate<Double> isStrikeLowerThanSPXPriceForVertical = strike -> {
            if (strike < spx_price + sp_offset) {
                return true;
            } else {
                return false;
            }
        };
        Predicate<Double> isStrikeHigherThanSPXPrice = strike -> {
            if (strike > spx_price - buffer) {
                return true;
            } else {
                return false;
            }
        };

        List<Double> putStrikesVertical = strikes.stream()
                .filter(isStrikeLowerThanSPXPriceForVertical.and(isStrikeHigherThanSPXPrice))
                .sorted()
                .collect(Collectors.toList());
        logger.fine("put strikes vertical: " + putStrikesVertical.toString());

        logger.info("removing open positions and orders from the strikes.");
        helpers.removeOpenPositionAndOrderStrike(logger, twsInterface, putStrikesVertical, expiry_short, contract.symbol(), "P");
        logger.info("removing open positions and orders from the strikes done");
        logger.fine("puts after filter" + putStrikesVertical.toString());
        orderStatusPanel.setSearchText(lang_strings.lookup("open_trades_removed"));


        int retry_count = 0;
        logger.info("Search for Contracts matching the specified criteria.");
        List<OptionQuote> puts_strikes_all_sp = List.of();
        List<OptionQuote> puts_strikes_all_v = List.of();
        OptionQuote shortPutOption;
        OptionQuote longPutOption;
        OptionQuote longPutOptionV;
        OptionQuote shortPutOptionV;
        while (true) {

            try {
                logger.info("");
                logger.info("Run Nr.: " + (retry_count + 1));

                puts_strikes_all_sp = List.of();
                puts_strikes_all_v = List.of();
                // The naked short put and the helper put are quoted at the 14-day expiry, while
                // the vertical legs use the 7-day expiry.
                puts_strikes_all_sp = helpers.validateStrikesAndGetGreeksSPXWGenericSlowAndOutsideRTH(putStrikesSP, "P", expiry_long, logger, twsInterface, debug);
                puts_strikes_all_v = helpers.validateStrikesAndGetGreeksSPXWGenericSlowAndOutsideRTH(putStrikesVertical, "P", expiry_short, logger, twsInterface, debug);

                // The short put needs a delta between -0.06 and -0.04, inclusive. The one closest
                // to -0.05 wins, and on a tie the first in ascending strike order is kept.
                shortPutOption = puts_strikes_all_sp.stream()
                        .filter(strikecandidate -> {
                            if (strikecandidate.getDelta() <= -0.04) {
                                return true;
                            } else {
                                return false;
                            }
                        })
                        .filter(strikecandidate -> {
                            if (strikecandidate.getDelta() >= -0.06) {
                                return true;
                            } else {
                                return false;
                            }
                        })
                        .min(Comparator.comparingDouble(strikecandidate -> Math.abs(strikecandidate.getDelta() - (-0.05))))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put Naked"));
                logger.info("SP: " + shortPutOption.getShortDescription());

                // The helper put needs a delta between -0.15 and -0.13, inclusive, closest to
                // -0.14; only its strike is used to place the vertical.
                longPutOption = puts_strikes_all_sp.stream()
                        .filter(strikecandidate -> {
                            if (strikecandidate.getDelta() <= -0.13) {
                                return true;
                            } else {
                                return false;
                            }
                        })
                        .filter(strikecandidate -> {
                            if (strikecandidate.getDelta() >= -0.15) {
                                return true;
                            } else {
                                return false;
                            }
                        })
                        .min(Comparator.comparingDouble(strikecandidate -> Math.abs(strikecandidate.getDelta() - (-0.14))))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + "Helper put"));

                logger.info("Helper Put : " + longPutOption.getShortDescription());

                // The vertical's long strike is the helper put strike plus 30, cast to int and
                // compared with == against double strikes, so only whole-number strikes can match.
                // Example: helper put 4850 gives a long V of 4880 and a short V of 4820, both
                // looked up in the 7-day chain.
                int long_strike = (int) (longPutOption.details.contract().strike() + strike_width);
                // The vertical list holds only strikes below the underlying price, so a helper
                // strike within 30 points of the price finds no long V and forces a retry.
                longPutOptionV = puts_strikes_all_v.stream().filter(strikecandidate -> {
                    if (strikecandidate.details.contract().strike() == long_strike) {
                        return true;
                    } else {
                        return false;
                    }
                }).findFirst().orElseThrow(() -> new NoSuchElementException("No contract with found with the given criteria. Long Put V"));
                logger.info("LP V: " + longPutOptionV.getShortDescription());


                int short_strike = (int) (longPutOption.details.contract().strike() - strike_width);
                shortPutOptionV = puts_strikes_all_v.stream().filter(strikecandidate -> {
                    if (strikecandidate.details.contract().strike() == short_strike) {
                        return true;
                    } else {
                        return false;
                    }
                }).findFirst().orElseThrow(() -> new NoSuchElementException("No contract with found with the given criteria. Short Put V"));
                logger.info("SP V: " + shortPutOptionV.getShortDescription());

                break;
            } catch (NoSuchElementException e) {
                lang_strings.lookup("no_con_found_retry");
                orderFrame.verifyLogger();

                logger.info(e.getMessage());
                retry_count++;
                // At most 5 runs with 30 seconds between them, so about 2 minutes of waiting.
                // After the fifth miss the method returns without setting a search error on the
                // panel.
                if (retry_count == 5) {
                    return;
                }

                try {
                    TimeUnit.SECONDS.sleep(30);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
                continue;
            }
        }
        logger.info("Contracts Selected.");

        // Each selected contract is replaced by the first full contract returned by TWS before
        // fresh quotes are requested for the order.
        ContractDetails cd1 = twsInterface.fetchContractDetailsSynchronously(shortPutOption.details.contract()).getFirst();
        shortPutOption.details.contract(cd1.contract());
        ContractDetails cd2 = twsInterface.fetchContractDetailsSynchronously(longPutOption.details.contract()).getFirst();
        longPutOption.details.contract(cd2.contract());
        ContractDetails cd3 = twsInterface.fetchContractDetailsSynchronously(shortPutOptionV.details.contract()).getFirst();
        shortPutOptionV.details.contract(cd3.contract());
        ContractDetails cd4 = twsInterface.fetchContractDetailsSynchronously(longPutOptionV.details.contract()).getFirst();
        longPutOptionV.details.contract(cd4.contract());
        logger.info("Details received.");

        OptionQuote shortPutDetails = orderHelper.getOptionDetails(shortPutOption.details, twsInterface);
        OptionQuote shortPutVDetails = orderHelper.getOptionDetails(shortPutOptionV.details, twsInterface);
        OptionQuote longPutVDetails = orderHelper.getOptionDetails(longPutOptionV.details, twsInterface);

        orderFrame.verifyLogger();
        shortPutDetails.getShortDescription();
        orderFrame.verifyLogger();
        orderFrame.verifyLogger();
        longPutOption.getShortDescription();
        orderFrame.verifyLogger();
        orderFrame.verifyLogger();
        longPutVDetails.getShortDescription();
        orderFrame.verifyLogger();
        orderFrame.verifyLogger();
        shortPutVDetails.getShortDescription();
        orderFrame.verifyLogger();

        orderStatusPanel.setSearchOk();
        orderStatusPanel.setOrderWarning();

        // check the entry condition
        double short_premium = shortPutDetails.getMidPrice() * 2 + shortPutVDetails.getMidPrice();
        double long_premium = longPutVDetails.getMidPrice();
        double ratio_s_l = short_premium / long_premium;
        String str_short_premium = "Short Premium: " + df.format(short_premium);
        orderFrame.verifyLogger();
        String str_long_premium = "Long Premium: " + df.format(long_premium);
        orderFrame.verifyLogger();
        String str_ratio = "Short/Long Premium Ratio: " + df.format(ratio_s_l);
        orderFrame.verifyLogger();

        if (twsOrderBotProperties.getBoolean("check_entry_condition")) {
            // With the check enabled, a ratio below 1.8 ends the run before any order is placed.
            if (ratio_s_l < 1.8) {
                orderFrame.verifyLogger();
                return;
            } else {
                orderFrame.verifyLogger();
            }
        } else {
            orderFrame.verifyLogger();
        }


        // build the buy order
        logger.info("Build and Place buy Order");
        // The vertical's limit is long mid minus short mid plus 0.10. Example: 1.60 - 0.80 + 0.10
        // = 0.90.
        int entry_order_orderid = orderHelper.EntryDSNoExit(shortPutVDetails, longPutVDetails, logger, twsInterface, account_id, qty_multiplier, 0, true, (longPutVDetails.getMidPrice() - shortPutVDetails.getMidPrice()) + 0.1);

        orderStatusPanel.setOrderOk();
        orderStatusPanel.setFillWarning();

        // wait for the buy order
        logger.info("Wait for Fill.");
        OpenOrderDetails buyOrderDetails = orderHelper.waitForOrderToBeFilledOrCancel(entry_order_orderid, 5, twsInterface, logger, lang_strings);
        logger.info("entry order hedge: ");
        logger.info(buyOrderDetails.toString());

        String orderString = "Hedge: " + buyOrderDetails.getStatus() + ", " + buyOrderDetails.getFilled() + ", " + buyOrderDetails.getAvgFillPrice() + "$";
        orderFrame.verifyLogger();

        // The short puts are ordered at twice the multiplier whatever the vertical's fill status
        // was.
        int entry_order_orderid2 = orderHelper.entry_order_diag_ratio_sp(logger, twsInterface, account_id, qty_multiplier * 2, shortPutDetails, longPutVDetails);

        // wait for the sell order
        logger.info("Wait for Fill.");
        OpenOrderDetails sellOrderDetails = orderHelper.waitForOrderToBeFilledOrCancel(entry_order_orderid2, 5, twsInterface, logger, lang_strings);
        logger.info("short put order: ");
        logger.info(sellOrderDetails.toString());

        String orderString2 = "Short Put: " + sellOrderDetails.getStatus() + ", " + sellOrderDetails.getFilled() + ", " + sellOrderDetails.getAvgFillPrice() + "$";
        orderFrame.verifyLogger();

        // Success is judged only by the short put order's filled quantity, and the notification
        // carries only that order's status.
        if ((int) sellOrderDetails.getFilled().longValue() > 0) {
            orderStatusPanel.setFillOk();
            orderStatusPanel.setExitOk();
            if (twsOrderBotProperties.getBoolean("send_telegram_notification", false)) {
                new TelegramNotifier();
                TelegramNotifier.sendMessage(twsOrderBotProperties.getString("telegram_chat_id"), lang_strings.lookup("entry") + " " + twsOrderBotProperties.getString("name") + System.lineSeparator() + orderString2, logger);
            }
        } else {
            orderStatusPanel.setFillError();
            orderStatusPanel.setFillText(lang_strings.lookup("entry_not_filled"));
        }
    }



/**
 * Each method runs one complete entry: connect, validate the underlying, check indicators, choose
 * strikes, select quotes, place the order, wait for the fill and notify.
 */

    /**
     * Waits until the Eastern run time for an EMA crossing signal with VIX below 30, then sells
     * one same-day SPY option near a target mid: a put on an upward cross, a call on a downward
     * one. Throws on a missing connection, underlying or expiry, and after five failed quote
     * searches.
     */
    public void execute_SPY_TA(Logger logger, EWrapperImpl m_client, PropertiesConfiguration configuration,
                               PrimarySnapshotHolder primarySnapshotHolder,
                               int run_time_hour, int run_time_minute) {
        ContractHelper contractHelper = new ContractHelper();
        new DateTimeUtils();

        String tradingClass = "SPY";
        String exchange = "SMART";
        Contract contract = contractHelper.get_SPY_etf();

        // These keep their defaults until a signal sets them; the strike filters and quote search
        // below branch on optionRight.
        String optionRight = "";
        double targetMidPrice = 0.0;
        int premiumTarget = 0;


        OrderStatusPanel orderStatusPanel = primarySnapshotHolder.getSnapshot();

        // set ides ui to default
        orderStatusPanel.resetAll();
        orderStatusPanel.setEntryOk();
        orderStatusPanel.clearAllTexts();

        String accountCode = configuration.getString("account_id");
        boolean debug = configuration.getBoolean("debug", false);
        int contractsMultiplier = configuration.getInt("contracts_multiplier");

        // we want english locale
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", symbols);

        // instantiate helpers
        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();


        // Only one reconnect is attempted. The second check stops the run if it did not succeed,
        // before any market data is requested.
        if (!m_client.isConnected()) {
            m_client = reconnectTWSifNotConnected(logger, m_client, configuration);
        }
        if (!m_client.isConnected()) {
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        // connection to Multiple Clients and Request Market Data Type for non live data
        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, m_client, configuration);

        orderStatusPanel.setConnectionOk();

        // validate  Underlying contract, get contract id
        orderStatusPanel.setPriceWarning();
        logger.info("Validate: " + contract.symbol());
        ContractDetails contractDetails = m_client.fetchContractDetailsSynchronously(contract).getFirst();
        if (contractDetails == null) {
            throw new RuntimeException(lang_strings.lookup("ul_not_found"));
        }
        else {
            logger.info("Validated: " + contractDetails.longName());
        }

        orderStatusPanel.setPriceOk();

        
        TechnIndicators technIndicators = new TechnIndicators();
        // CONDITION BASED TIMER - waits until conditions are met
        orderStatusPanel.setIndicatorWarning();
        // Polls once per minute until the Eastern run time, and only a signal breaks out early.
        // The sleep comes first, so the first evaluation happens at the next minute boundary.
        while (helpers.isBeforeTimeEastern(run_time_hour, run_time_minute, logger)) {

            orderStatusPanel.setIndicatorText(helpers.nowReadable());
            DateTimeUtils.sleepUntilNextMinute(); // wait for next minute

            boolean vix_below_value = false;
            boolean ema10_ema40_signal_above_pos = false;
            boolean ema10_ema40_signal_below_neg = false;
            // retry_count restarts at zero each minute. A failing calculation is tried at most
            // twice, with a 10-second sleep after each failure, and then the second exception is
            // rethrown and ends the run.
            int retry_count = 0;
            while (true) {
                try {
                    vix_below_value = technIndicators.vix_below_value(logger, m_client, 30);
                    ema10_ema40_signal_above_pos = technIndicators.check_ema10_just_crossed_above_ema40_with_dist(logger, m_client, contractDetails, 0.02);
                    ema10_ema40_signal_below_neg = technIndicators.check_ema10_just_crossed_below_ema40_with_dist(logger, m_client, contractDetails, -0.02);
                    break;
                } catch (Exception e) {
                    primarySnapshotHolder.printLogAndUI("error during condition calc, sleep 10 sec, retry nr: " + retry_count);
                    try {
                        TimeUnit.SECONDS.sleep(10);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                    retry_count++;
                    if (retry_count == 2) {
                        throw e;
                    }
                }
            }

            // exactly one of the two crossing signals must hold
            if (vix_below_value && (ema10_ema40_signal_above_pos ^ ema10_ema40_signal_below_neg)) {
                // An upward cross with the 0.02 distance sells a put aimed at a 0.40 mid with
                // premium target 150. A downward cross sells a call aimed at 0.30 with target 100.
                // The XOR above ensures only one of these two branches runs.
                if (ema10_ema40_signal_above_pos) {
                    optionRight = "P";
                    targetMidPrice = 0.4;
                    premiumTarget = 150;
                }
                if (ema10_ema40_signal_below_neg) {
                    optionRight = "C";
                    targetMidPrice = 0.3;
                    premiumTarget = 100;
                }
                primarySnapshotHolder.printLogAndUI("signal");
                break;
            }
            logger.info("no signal");
        }
        // This is reached when the loop ran out of time without a signal, and also when a signal
        // arrived but the Eastern run time has passed by now. Either way nothing is ordered and
        // the thread sleeps until midnight.
        if (helpers.isAfterTimeEastern(run_time_hour, run_time_minute, logger)) {

            primarySnapshotHolder.printLogAndUI("after start time, sleep until midnight");
            DateTimeUtils.sleepUntilTomorrow();
            return;
        }
        orderStatusPanel.setIndicatorText("signal");
        orderStatusPanel.setIndicatorOk();

        // Get and print current price of underlying security
        double currentSpyPrice = getAndPrintUnderlyingPrice(logger, m_client, contract, contractDetails);
        orderStatusPanel.setPriceText(contract.symbol() + ": " + currentSpyPrice);

        orderStatusPanel.setSearchWarning();
        // get the contract option chains from the exchange
        ArrayList optionChains = m_client.reqOptChainGeneric(contractDetails);

        // Filter: option chains by trading class and exchange
        Predicate<OptionChainDetails> filterByTradingClass = chain -> Objects.equals(chain.tradingClass, tradingClass);
        Predicate<OptionChainDetails> filterByExchange = chain -> Objects.equals(chain.exchange, exchange);
        // Takes the first chain whose trading class and exchange both match. If none matches,
        // getFirst on the empty list throws NoSuchElementException before the expiry check. The
        // cast is needed because optionChains is a raw ArrayList.
        OptionChainDetails optionChain = (OptionChainDetails) optionChains.stream()
                .filter(filterByTradingClass)
                .filter(filterByExchange)
                .toList().getFirst();


        // get dte date as string
        String expDate = helpers.getDTEString(0);
        logger.fine("filter for expiry date: " + expDate);

        // is 0dte date in option chain valid expiration dates?
        if(optionChain.expirations.contains(expDate)) {
            logger.info(lang_strings.lookup("con_found"));
        } else {
            orderStatusPanel.setSearchError();
            orderStatusPanel.setSearchText(lang_strings.lookup("no_con_found") + " " + expDate);
            throw new RuntimeException(lang_strings.lookup("no_con_found")  + " " + expDate);
        }

        double currentPrice = currentSpyPrice;

        // filter Strikes
        List<Double> putStrikes = new ArrayList<Double>();
        List<Double> callStrikes = new ArrayList<Double>();

        // read all scraped strikes from optionChain for call and put
        Set<Double> strikes = optionChain.strikes;


        if(optionRight.equals("P")) {
            // Put strikes are kept strictly between price − 50 and price, in ascending order. At
            // 500.3 that is 451 to 500 for whole-number strikes; a strike equal to the price is
            // excluded.
            Predicate<Double> lt = currentPriceAnchored -> {
                if (currentPriceAnchored < currentPrice + 0) {
                    return true;
                } else {
                    return false;
                }
            };

            Predicate<Double> gt = currentPriceAnchored -> {
                if (currentPriceAnchored > currentPrice - 50) {
                    return true;
                } else {
                    return false;
                }
            };
            putStrikes = strikes.stream()
                    .filter(lt.and(gt))
                    .sorted()
                    .collect(Collectors.toList());

            logger.fine("put strikes: " + putStrikes.toString());

            // filter currently open Positions and open orders for Strikes
            logger.info("removing open positions and orders from the strikes.");
            // putStrikes is not reassigned after this call, so the quote search sees whatever this
            // call leaves in the list.
            helpers.removeOpenPositionAndOrderStrike(logger, m_client, putStrikes, expDate, contract.symbol(), "P");
            logger.info("removing open positions and orders from the strikes done");

            logger.fine("puts after filter" + putStrikes.toString());
        }
        if(optionRight.equals("C")) {
            // Call strikes are kept strictly between price and price + 50, in ascending order; at
            // 500.3 that is 501 to 550.
            Predicate<Double> lt = currentPriceAnchored -> {
                if (currentPriceAnchored < currentPrice + 50) {
                    return true;
                } else {
                    return false;
                }
            };

            Predicate<Double> gt = currentPriceAnchored -> {
                if (currentPriceAnchored > currentPrice - 0) {
                    return true;
                } else {
                    return false;
                }
            };
            callStrikes = strikes.stream()
                    .filter(lt.and(gt))
                    .sorted()
                    .collect(Collectors.toList());
            logger.fine("call strikes: " + callStrikes.toString());

            // filter currently open Positions and open orders for Strikes
            logger.info("removing open positions and orders from the strikes.");
            helpers.removeOpenPositionAndOrderStrike(logger, m_client, callStrikes, expDate,contract.symbol(), "C");
            logger.info("removing open positions and orders from the strikes done");

            logger.fine("call after filter" + callStrikes.toString());
        }

        // update status UI
        orderStatusPanel.setSearchText(lang_strings.lookup("open_trades_removed"));

        // Up to five attempts are made, each with fresh quotes. The 5-second sleep below is
        // reached only after a failure, since success breaks out first. The fifth
        // NoSuchElementException is rethrown.
        int count_contracts_retry = 0;
        logger.info("Search for Contracts matching the specified criteria.");
        OptionQuote short_spy_put;
        while (true) {
            try {
                logger.info("");
                logger.info("Run Nr.: " + (count_contracts_retry + 1));
                List<OptionQuote> optionPositions = List.of();
                if (optionRight.equals("P")) {
                    optionPositions = helpers.validateStrikesAndGetGreeksSPYOnlyAsk(putStrikes, "P", expDate, logger, m_client, debug);
                }
                if (optionRight.equals("C")) {
                    optionPositions = helpers.validateStrikesAndGetGreeksSPYOnlyAsk(callStrikes, "C", expDate, logger, m_client, debug);
                }

                // The lambdas below can only capture effectively final locals, and targetMidPrice
                // is assigned inside the loop above, so this copy is what they use.
                double targetMidPrice_private = targetMidPrice;

                // select the option within 0.1 of the target mid price that is closest to it
                short_spy_put = optionPositions.stream()
                        .filter(optionQuote -> {
                            if (optionQuote.getMidPrice() >= (targetMidPrice_private - 0.1)) {
                                return true;
                            } else {
                                return false;
                            }
                        })
                        .filter(optionQuote -> {
                            if (optionQuote.getMidPrice() <= (targetMidPrice_private + 0.1)) {
                                return true;
                            } else {
                                return false;
                            }
                        })
                        .min(Comparator.comparingDouble(optionQuote -> Math.abs(optionQuote.getMidPrice() - targetMidPrice_private)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short"));

                logger.info("Short: " + short_spy_put.getShortDescription());
                break;
            } catch (NoSuchElementException ex) {
                count_contracts_retry += 1;
                if (count_contracts_retry == 5) {
                    throw ex;
                }
                logger.info(lang_strings.lookup("no_con_found_retry"));
                logger.info(ex.getMessage());
            }
            try {
                TimeUnit.SECONDS.sleep(5);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
        logger.info("Contracts Selected.");

        // Get missing details from already validated contracts
        // those details are necessary for placing orders later
        short_spy_put.details.contract(m_client.fetchContractDetailsSynchronously(short_spy_put.details.contract()).getFirst().contract());

        logger.info("Details received.");

        orderStatusPanel.setSearchOk();
        orderStatusPanel.setOrderWarning();
        logger.info("Build and Place buy Order");

        int spyPutEntryOrderId = orderHelper.entry_order_complete_leg_by_leg_Short_only_SPY(logger,
                                   m_client, accountCode, configuration.getString("nickname_human"),
                                   contractsMultiplier, premiumTarget, false, true,
                                    false, 4, short_spy_put, 0.01, false, 3);
        orderStatusPanel.setOrderOk();
        orderStatusPanel.setFillWarning();
        logger.info("Wait for Fill.");
        OpenOrderDetails spyPutEntryOrderDetails = orderHelper.waitForOrderToBeFilledOrCancel(spyPutEntryOrderId, 5, m_client, logger, lang_strings);

        primarySnapshotHolder.printLogAndUI("sp entry order: ");
        primarySnapshotHolder.printLogAndUI(spyPutEntryOrderDetails.toString());

        // The fill quantity is truncated to int, and any partial fill counts as filled below.
        int spyPutFilledContracts =  (int) spyPutEntryOrderDetails.getFilled().longValue();
        double spyPutAvgEntryPrice = spyPutEntryOrderDetails.getAvgFillPrice();

        // The Telegram message goes out only when something filled and the setting is on; the
        // setting defaults to off.
        if (spyPutFilledContracts > 0) {
            orderStatusPanel.setFillOk();
            orderStatusPanel.setExitOk();

            // SEND MESSAGE TO TELEGRAM
            if (configuration.getBoolean("send_telegram_notification", false)) {
                TelegramNotifier telegramNotifier = new TelegramNotifier();
                StringBuilder sb = new StringBuilder();
                sb.append(lang_strings.lookup("entry") + " " + configuration.getString("name"));
                sb.append(System.lineSeparator());
                sb.append("Puts: " + spyPutEntryOrderDetails.getStatus() + ", " + spyPutEntryOrderDetails.getFilled() + ", " + spyPutAvgEntryPrice + "$");
                TelegramNotifier.sendMessage(configuration.getString("telegram_chat_id"), sb.toString(), logger);

            }
        }
    }

    /**
     * Opens a same-day XSP four-leg position: a short put and a short call at the truncated
     * current price, a long put 4 below and a long call 4 above. The gates run in order: VIX below
     * 21, intraday up and down moves within 0.9, and a worst-case credit of at least 0.85. A
     * failed gate or five failed searches return without an exception; a missing connection,
     * underlying or today's expiry throws.
     */
    public void execute_MEFW_XSP(Logger logger, EWrapperImpl m_client, PropertiesConfiguration configuration,
                                 TimestampLogFrame timestampLogFrame,
                            SessionSnapshot snapshot) {

        ContractHelper contractHelper = new ContractHelper();

        // define what kind of option spread we want to search for
        String tradingClass = "XSP";
        String exchange = "SMART";
        Contract contract = contractHelper.get_XSP_index();
        

        logger.info(snapshot.toString());

        OrderStatusPanel orderStatusPanel =  timestampLogFrame.getOrder();

     // set ides ui to default
        orderStatusPanel.resetAll();

        orderStatusPanel.setEntryOk();
        orderStatusPanel.clearAllTexts();

        String accountCode = configuration.getString("account_id");
        boolean debug = configuration.getBoolean("debug", false);
        int contractsMultiplier = configuration.getInt("contracts_multiplier");

        // we want english locale
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", symbols);

     // instantiate helpers
        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        // Only one reconnect is attempted; if it fails, the panel shows the connection error
        // before the exception.
        if (!m_client.isConnected()) {
            m_client = reconnectTWSifNotConnected(logger, m_client, configuration);
        }
        if (!m_client.isConnected()) {
            orderStatusPanel.setConnectionError();
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        // connection to Multiple Clients and Request Market Data Type for non live data
        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, m_client, configuration);
        printNLVandMarginUsage(logger, m_client, configuration);
        orderStatusPanel.setConnectionOk();

        // validate  Underlying contract, get contract id
        orderStatusPanel.setPriceWarning();
        logger.info("Validate: " + contract.symbol());
        ContractDetails contractDetails = m_client.fetchContractDetailsSynchronously(contract).getFirst();
        if (contractDetails == null) {
            throw new RuntimeException(lang_strings.lookup("ul_not_found"));
        }
        else {
            logger.info("Validated: " + contractDetails.longName());
        }

     // Get and print current price of underlying security
        double currentPrice = getAndPrintUnderlyingPrice(logger, m_client, contract, contractDetails);
        orderStatusPanel.setPriceText(contract.symbol() + ": " + currentPrice);
        orderStatusPanel.setPriceOk();

        TechnIndicators technIndicators = new TechnIndicators();
        // The VIX limit here is 21, stricter than the 30 used in execute_SPY_TA.
        boolean vix_below_value = technIndicators.vix_below_value(logger, m_client, 21);
        if(!vix_below_value) {
            String msg = "VIX above 21";
            timestampLogFrame.printLogAndUI(msg);
            orderStatusPanel.setIndicatorError();
            return;
        }

        // check max move up
        boolean max_move_up_below_value = technIndicators.intraday_max_move_up_percent(logger, m_client, contractDetails, 0.9);
        if(!max_move_up_below_value) {
            String msg = "above intraday max move up.";
            timestampLogFrame.printLogAndUI(msg);
            orderStatusPanel.setIndicatorError();
            return;
        }

        // check max move down
        boolean max_move_down_below_value = technIndicators.intraday_max_move_down_percent(logger, m_client, contractDetails, 0.9);
        if(!max_move_down_below_value) {
            String msg = "above intraday max move down.";
            timestampLogFrame.printLogAndUI(msg);
            orderStatusPanel.setIndicatorError();
            return;
        }

        
        String msg = "Indikator Positiv - Open Trade";
        timestampLogFrame.printLogAndUI(msg);
        orderStatusPanel.setIndicatorText("Signal");
        orderStatusPanel.setIndicatorOk();

        orderStatusPanel.setSearchWarning();
        // get the contract option chains from the exchange
        ArrayList optionChains = m_client.reqOptChainGeneric(contractDetails);


        // Filter: option chains by trading class and exchange
        Predicate<OptionChainDetails> filterByTradingClass = chain -> Objects.equals(chain.tradingClass, tradingClass);
        Predicate<OptionChainDetails> filterByExchange = chain -> Objects.equals(chain.exchange, exchange);
        // Same selection as in execute_SPY_TA; an empty match throws NoSuchElementException here.
        OptionChainDetails firstChainwithSPXW = (OptionChainDetails) optionChains.stream()
                .filter(filterByTradingClass)
                .filter(filterByExchange)
                .toList().getFirst();


        // get dte date as string
        String expDate = helpers.getDTEString(0);
        logger.fine("filter for expiry date: " + expDate);

        // is 0dte today in option chain valid expiration dates?
        if(firstChainwithSPXW.expirations.contains(expDate)) {
            logger.info(lang_strings.lookup("con_found"));
        } else {
            orderStatusPanel.setSearchError();
            orderStatusPanel.setSearchText(lang_strings.lookup("no_con_found") + " " + expDate);

            throw new RuntimeException(lang_strings.lookup("no_con_found")  + " " + expDate);
        }

        // Despite its name, this holds the current price read above, not a previous close.
        double spyClosePreviousDayPrice = currentPrice;




        // filter Strikes
        List<Double> putStrikes = new ArrayList<Double>();
        List<Double> callStrikes = new ArrayList<Double>();
        // read all scraped strikes from fistChainWithSPXW for call and put
        Set<Double> strikes = firstChainwithSPXW.strikes;
        // Put strikes are kept strictly between price − 10 and price + 5, and call strikes
        // strictly between price − 5 and price + 10. At 583.7 that gives puts 574 to 588 and calls
        // 579 to 593, so both windows hold the short strike and the long strike 4 points away.
        // Narrowing either side to 4 points or less removes a long leg.
        Predicate<Double> lt = currentPrice3 -> {
            if (currentPrice3 < spyClosePreviousDayPrice+5) {
                return true;
            } else {
                return false;
            }
        };

        Predicate<Double> gt = currentPrice3 -> {
            if (currentPrice3 > spyClosePreviousDayPrice-10) {
                return true;
            } else {
                return false;
            }
        };

        //put strikes are the lowest values first
        putStrikes = strikes.stream()
                .filter(lt.and(gt))
                .sorted()
                .collect(Collectors.toList());

        logger.fine("put strikes: " + putStrikes.toString());

        // filter currently open Positions and open orders for Strikes
        logger.info("removing open positions and orders from the strikes.");
        helpers.removeOpenPositionAndOrderStrike(logger, m_client, putStrikes, expDate,contract.symbol(), "P");
        logger.info("removing open positions and orders from the strikes done");

        logger.fine("puts after filter" + putStrikes.toString());


        // Reassigning the predicates does not affect putStrikes, which was already collected with
        // the earlier pair.
        lt = currentPrice3 -> {
            if (currentPrice3 < spyClosePreviousDayPrice+10) {
                return true;
            } else {
                return false;
            }
        };

        gt = currentPrice3 -> {
            if (currentPrice3 > spyClosePreviousDayPrice-5) {
                return true;
            } else {
                return false;
            }
        };

        callStrikes = strikes.stream()
                .filter(lt.and(gt))
                .sorted()
                .collect(Collectors.toList());
        logger.fine("call strikes: " + callStrikes.toString());

        // filter currently open Positions and open orders for Strikes
        logger.info("removing open positions and orders from the strikes.");
        helpers.removeOpenPositionAndOrderStrike(logger, m_client, callStrikes, expDate,contract.symbol(), "C");
        logger.info("removing open positions and orders from the strikes done");

        logger.fine("call after filter" + callStrikes.toString());



        // update status UI
        orderStatusPanel.setSearchText(lang_strings.lookup("open_trades_removed"));

        // Greek retrieval can contain timeouts. We want to retry then.
        // In these cases we need to get new Contract ids and start the process again.
        int count_contracts_retry = 0;
        logger.info("Search for Contracts matching the specified criteria.");

        OptionQuote short_xsp_put;
        OptionQuote long_xsp_put;
        OptionQuote short_xsp_call;
        OptionQuote long_xsp_call;

        // Each attempt fetches fresh quotes for the same strike lists. Neither the strikes nor
        // currentPrice are recomputed, so a price move during retries does not move the chosen
        // strikes.
        while (true) {

            try {
                logger.info("");
                logger.info("Run Nr.: " + (count_contracts_retry+1));
                List<OptionQuote> xsp_puts = List.of();
                List<OptionQuote> xsp_calls = List.of();

                xsp_puts = helpers.validateStrikesAndGetGreeksXSPBidAsk(putStrikes, "P", expDate, logger, m_client, debug);
                xsp_calls = helpers.validateStrikesAndGetGreeksXSPBidAsk(callStrikes, "C", expDate, logger, m_client, debug);

                // only works when exactly one Contract is found per selection parameters (right, strike, expdate)
                int currentPriceInt = (int) currentPrice;
                logger.info("current price integer " + currentPriceInt);
                // findFirst takes whichever matching quote comes first, so with two quotes at one
                // strike the choice depends on list order.
                short_xsp_put = xsp_puts.stream()
                        .filter(optionQuote -> {
                            if (optionQuote.details.contract().strike() == currentPriceInt) {
                                return true;
                            } else {
                                return false;
                            }
                        }).findFirst()
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put"));
                logger.info("SP: " + short_xsp_put.getShortDescription());

                short_xsp_call = xsp_calls.stream()
                        .filter(optionQuote -> {
                            if (optionQuote.details.contract().strike() == currentPriceInt) {
                                return true;
                            } else {
                                return false;
                            }
                        }).findFirst()
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Call"));
                logger.info("SC: " + short_xsp_call.getShortDescription());

                long_xsp_put = xsp_puts.stream()
                        .filter(optionQuote -> {
                            if (optionQuote.details.contract().strike() == currentPriceInt - 4) {
                                return true;
                            } else {
                                return false;
                            }
                        }).findFirst()
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Put"));
                logger.info("LP: " + long_xsp_put.getShortDescription());

                long_xsp_call = xsp_calls.stream()
                        .filter(optionQuote -> {
                            if (optionQuote.details.contract().strike() == currentPriceInt + 4) {
                                return true;
                            } else {
                                return false;
                            }
                        }).findFirst()
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Call"));
                logger.info("LC: " + long_xsp_call.getShortDescription());

                logger.info("Contracts Selected.");
                break;
            } catch (NoSuchElementException ex) {
                timestampLogFrame.printLogAndUI(lang_strings.lookup("no_con_found_retry"));
                logger.info(ex.getMessage());
                count_contracts_retry += 1;
                // After five failed attempts the method returns without an exception, unlike
                // execute_SPY_TA, which rethrows.
                if(count_contracts_retry == 5) {
                    return;
                }
                try {
                    TimeUnit.SECONDS.sleep(5);
                } catch (InterruptedException ex2) {
                    throw new RuntimeException(ex2);
                }
            }
        }


        // Get missing details from already validated contracts
        // those details are necessary for placing orders later
        short_xsp_put.details.contract(m_client.fetchContractDetailsSynchronously(short_xsp_put.details.contract()).getFirst().contract());
        short_xsp_call.details.contract(m_client.fetchContractDetailsSynchronously(short_xsp_call.details.contract()).getFirst().contract());
        long_xsp_put.details.contract(m_client.fetchContractDetailsSynchronously(long_xsp_put.details.contract()).getFirst().contract());
        long_xsp_call.details.contract(m_client.fetchContractDetailsSynchronously(long_xsp_call.details.contract()).getFirst().contract());
        logger.info("Details received.");


        // Fresh quotes for all four legs; their bid and ask feed the premium check and the order.
        OptionQuote short_xsp_put_details = orderHelper.getOptionDetails(short_xsp_put.details, m_client);
        OptionQuote short_xsp_call_details = orderHelper.getOptionDetails(short_xsp_call.details, m_client);
        OptionQuote long_xsp_put_details = orderHelper.getOptionDetails(long_xsp_put.details, m_client);
        OptionQuote long_xsp_call_details = orderHelper.getOptionDetails(long_xsp_call.details, m_client);

        // check that premium is at least 0.85$
        double totalCollectedPremiumPrivate = short_xsp_put_details.bidPrice +
                                              short_xsp_call_details.bidPrice -
                                              long_xsp_put_details.askPrice -
                                              long_xsp_call_details.askPrice;
        logger.info("bid/ask premium (worst case): " + df.format(totalCollectedPremiumPrivate));
        if (totalCollectedPremiumPrivate < 0.85) {
            String msg2 = "below minimum premium (0.85$)";
            timestampLogFrame.printLogAndUI(msg2);
            orderStatusPanel.setIndicatorError();
            return;
        } else {

            timestampLogFrame.printLogAndUI("SP: ");
            timestampLogFrame.printLogAndUI(short_xsp_put_details.getShortDescription());
            timestampLogFrame.printLogAndUI("LP: ");
            timestampLogFrame.printLogAndUI(long_xsp_put_details.getShortDescription());
            timestampLogFrame.printLogAndUI("SC: ");
            timestampLogFrame.printLogAndUI(short_xsp_call_details.getShortDescription());
            timestampLogFrame.printLogAndUI("LC: ");
            timestampLogFrame.printLogAndUI(long_xsp_call_details.getShortDescription());
        }

        orderStatusPanel.setSearchOk();
        orderStatusPanel.setOrderWarning();
        logger.info("Build and Place buy Order");

        // The worst-case credit computed above is passed as the last argument.
        int entryOrderId = orderHelper.EntryCSNoExit(short_xsp_put_details, short_xsp_call_details,
                                         long_xsp_put_details, long_xsp_call_details, logger, m_client,
                                         accountCode, configuration.getString("nickname_human"),
                                         contractsMultiplier, 0, true, totalCollectedPremiumPrivate);

        orderStatusPanel.setOrderOk();
        orderStatusPanel.setFillWarning();

        logger.info("Wait for Fill.");
        OpenOrderDetails entryOrderDetails = orderHelper.waitForOrderToBeFilledOrCancel(entryOrderId, 5, m_client, logger, lang_strings);

        logger.info("entry order: ");
        logger.info(entryOrderDetails.toString());

        String msg2 = "Short: " + entryOrderDetails.getStatus() + ", " + entryOrderDetails.getFilled();
        timestampLogFrame.printLogAndUI(msg2);
        // Truncated to int as well; any partial fill takes the success branch.
        int filledContracts =  (int) entryOrderDetails.getFilled().longValue();

        if (filledContracts > 0) {
            orderStatusPanel.setFillOk();
            orderStatusPanel.setExitOk();

            // SEND MESSAGE TO TELEGRAM ---
            if (configuration.getBoolean("send_telegram_notification", false)) {
                TelegramNotifier telegramNotifier = new TelegramNotifier();
                StringBuilder sb = new StringBuilder();
                sb.append(lang_strings.lookup("entry") + " " + configuration.getString("name"));
                sb.append(System.lineSeparator());
                sb.append(msg2);
                TelegramNotifier.sendMessage(configuration.getString("telegram_chat_id"), sb.toString(), logger);

            }
        } else {
            // there are no filled orders
            orderStatusPanel.setFillError();
            String msg3 = lang_strings.lookup("entry_not_filled");
            orderStatusPanel.setFillText(msg3);
        }

    }



/**
 * lang_strings is dereferenced for every user message in both methods, so it must be assigned
 * before either method runs.
 */


    /**
     * Runs the trading module for SPY (S&P 500 ETF).
     * It uses the Relative Strength Index (RSI) indicator to generate trading signals.
     *
     * @param logger            The logger instance for logging messages.
     * @param c                 The EWrapperImpl instance for interacting with the TWS CLient.
     * @param configuration The Configurationfile from the loaded trade-definition
     * @param snapshotHolder    The snapshot holder containing the order status panel.
     * @param targetPrice       The target price for the option contract.
     * @param right             The option right (Call or Put) for the option contract.
     * @param quantity          The quantity of the option contract.
     * @param hour              The hour (US Eastern) until which the signal is checked.
     * @param minute            The minute of that hour until which the signal is checked.
     * @throws RuntimeException if there is no connection to TWS, if the underlying contract is not found
     *                          or if no contract is found for the expiry date.
     */
    public void execute_SPY_RSI(Logger logger, EWrapperImpl c, PropertiesConfiguration configuration, PrimarySnapshotHolder snapshotHolder, double targetPrice, String right, int quantity, int hour, int minute) {

        ContractHelper cf = new ContractHelper();
        String symbol = "SPY";
        String exchange = "SMART";
        Contract s_und = cf.get_SPY_etf();



        OrderStatusPanel order = snapshotHolder.getSnapshot();
        DateTimeUtils dateTimeUtils = new DateTimeUtils();
        // The status panel is reset first. Each stage is then set to warning while it runs and to
        // ok once it passes, so an exception leaves the failing stage showing its warning.
        order.resetAll();
        order.setEntryOk();
        order.clearAllTexts();
        String accountId = configuration.getString("account_id");
        boolean debug_verbose = configuration.getBoolean("debug", false);
        int multiplier = configuration.getInt("contracts_multiplier");
        DecimalFormatSymbols symbols_us = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decimalFormat_us = new DecimalFormat("#0.00", symbols_us);
        Helpers helper_functions = new Helpers();
        OrderHelper orderHelper = new OrderHelper();




        // reconnect to TWS if the connection was lost and throw if there is still no connection
        if (!c.isConnected()) {
            // Only the local reference is replaced, so the caller keeps its own EWrapperImpl
            // object.
            c = reconnectTWSifNotConnected(logger, c, configuration);
        }
        if (!c.isConnected()) {
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, c, configuration);

        order.setConnectionOk();
        order.setPriceWarning();


        logger.info("Validate: " + s_und.symbol());
        ContractDetails delta_und;
        // The null branch covers a null first element. An empty result makes getFirst() throw
        // NoSuchElementException instead.
        if ((delta_und = c.fetchContractDetailsSynchronously(s_und).getFirst()) == null) {
            throw new RuntimeException(lang_strings.lookup("ul_not_found"));
        }
        logger.info("Validated: " + delta_und.longName());
        order.setPriceOk();




        order.setIndicatorWarning();


        TechnIndicators technIndicators = new TechnIndicators();

        boolean signal = false;


        // The loop polls once a minute until the Eastern cutoff. The VIX and EMA gates return
        // straight away with no order and without the sleep until tomorrow.
        while (helper_functions.isBeforeTimeEastern(hour, minute, logger)) {

            order.setIndicatorText(helper_functions.nowReadable());

            if (!technIndicators.vix_below_value(logger, c, 30)) {
                return;
            }
            if (!technIndicators.above_EMA(logger, c, delta_und, 20)) {
                return;
            }


            // An exception here leaves signal false, so that minute counts as no signal and
            // polling continues.
            try {
                signal = technIndicators.check_rsi_indicator(logger, c, delta_und);

            } catch (Exception e) {
                logger.info(e.getMessage());
                logger.info("error during indicator");
            }


            if (signal) {
                snapshotHolder.printLogAndUI("signal");
                break;
            } else {
                dateTimeUtils.sleepUntilNextMinute();
            }

        }



        // ---  open contract selection ---


        if (helper_functions.isAfterTimeEastern(hour, minute, logger)) {
            snapshotHolder.printLogAndUI("after start time, sleep until midnight");
            dateTimeUtils.sleepUntilTomorrow();
            return;
        }

        order.setIndicatorText("signal");
        order.setIndicatorOk();
        // ---  Entry Order ---
        double price_underlying = getAndPrintUnderlyingPrice(logger, c, s_und, delta_und);
        order.setPriceText(s_und.symbol() + ": " + price_underlying);


        order.setSearchWarning();


        ArrayList<OptionChainDetails> opts_und_t = c.reqOptChainGeneric(delta_und);


        //filter the option parameters for the correct one
        Predicate<OptionChainDetails> tradingFilter = o -> Objects.equals(o.tradingClass, symbol);
        Predicate<OptionChainDetails> exchangeFilter = o -> Objects.equals(o.exchange, exchange);

        // getFirst() throws NoSuchElementException when no chain entry matches both the trading
        // class and the exchange.
        OptionChainDetails thirdFridayMonth = opts_und_t
                .stream()
                .filter(tradingFilter)
                .filter(exchangeFilter)
                .toList().getFirst();


        String expiryStringFilter = helper_functions.getDTEString(0);
        logger.fine( "filter for expiry date: " + expiryStringFilter);



        // examine expirations
        if ( thirdFridayMonth.expirations.contains(expiryStringFilter) ) {
            logger.info(lang_strings.lookup("con_found"));
            List<Double> putStrikes = new ArrayList<>();
            List<Double> callStrikes = new ArrayList<>();
            ;
            Set<Double> tmpStrikes = thirdFridayMonth.strikes;

            if (right.equals("P")) {

                // filter strikes around the underlying price
                double price = price_underlying;
                // The put window is price - 50 < k < price, strict on both ends. Example: 500.30
                // gives 450.30 < k < 500.30.
                Predicate<Double> strikeFilterAfter = k -> {
                    if (k < price + 0) return true;
                    else return false;
                };
                Predicate<Double> strikeFilterBefore = k -> {
                    if (k > price - 50) return true;
                    else return false;
                };

                putStrikes = tmpStrikes
                        .stream()
                        .filter(strikeFilterAfter.and(strikeFilterBefore))
                        .sorted()
                        .collect(Collectors.toList());

                logger.fine("put strikes: " + putStrikes.toString());


                // remove open trades
                logger.info("removing open positions and orders from the strikes.");
                helper_functions.removeOpenPositionAndOrderStrike(logger, c, putStrikes, expiryStringFilter, s_und.symbol(), "P");
                logger.info("removing open positions and orders from the strikes done");

                logger.fine("puts after filter" + putStrikes.toString());

            }

            if (right.equals("C")) {

                // filter strikes around the underlying price
                double price = price_underlying;
                // The call window is price < k < price + 50. Example: 500.30 gives 500.30 < k <
                // 550.30.
                Predicate<Double> strikeFilterAfter = k -> {
                    if (k < price + 50) return true;
                    else return false;
                };
                Predicate<Double> strikeFilterBefore = k -> {
                    if (k > price - 0) return true;
                    else return false;
                };

                callStrikes = tmpStrikes
                        .stream()
                        .filter(strikeFilterAfter.and(strikeFilterBefore))
                        .sorted()
                        .collect(Collectors.toList());

                logger.fine("call strikes: " + callStrikes.toString());


                // remove open trades
                logger.info("removing open positions and orders from the strikes.");
                helper_functions.removeOpenPositionAndOrderStrike(logger, c, callStrikes, expiryStringFilter, s_und.symbol(), "C");
                logger.info("removing open positions and orders from the strikes done");


                logger.fine("call after filter" + callStrikes.toString());

            }


            order.setSearchText(lang_strings.lookup("open_trades_removed"));

            // Only NoSuchElementException is retried: up to 5 attempts with 5 s between them,
            // after which the last exception is rethrown. Any other exception ends the method at
            // once.
            int i = 0;
            OptionQuote entry_short;
            while (true) {
                try {

                    logger.info("");
                    logger.info("Run Nr.: " + (i + 1));

                    // When right is neither "P" nor "C", the candidate list stays empty, so every
                    // attempt fails and the retries run out.
                    List<OptionQuote> candidates_new_tmp = List.of();
                    if (right.equals("P")) {
                        candidates_new_tmp = helper_functions.validateStrikesAndGetGreeksSPYOnlyAsk(putStrikes, "P", expiryStringFilter, logger, c, debug_verbose);
                    }
                    if (right.equals("C")) {
                        candidates_new_tmp = helper_functions.validateStrikesAndGetGreeksSPYOnlyAsk(callStrikes, "C", expiryStringFilter, logger, c, debug_verbose);
                    }

                    // get short entry leg
                    double delta_und_value = targetPrice;

                    // Only candidates whose mid is within ±0.10 of targetPrice, both ends
                    // inclusive, qualify, and the one nearest the target wins. Example: a target
                    // of 1.50 accepts mids from 1.40 to 1.60.
                    entry_short = candidates_new_tmp
                            .stream()
                            .filter(a -> { if (a.getMidPrice() >= (delta_und_value - 0.10)) return true; return false; })
                            .filter(a -> { if (a.getMidPrice() <= (delta_und_value + 0.10)) return true; return false; })
                            .min(Comparator.comparingDouble(a -> Math.abs(a.getMidPrice() - delta_und_value)))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short"));


                    logger.info("Short: " + entry_short.getShortDescription());


                    break;

                } catch (NoSuchElementException e) {
                    i++;
                    if (i == 5) {
                        throw e;
                    }
                    logger.info(lang_strings.lookup("no_con_found_retry"));
                    logger.info(e.getMessage());
                    try {
                        TimeUnit.SECONDS.sleep(5);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }

            logger.info("Contracts Selected.");


            // The chosen contract is replaced by a freshly fetched one before the order is built.
            // An empty result throws here.
            Contract optionContract = c.fetchContractDetailsSynchronously(entry_short.details.contract()).getFirst().contract();
            entry_short.details.contract(optionContract);
            logger.info("Details received.");

            snapshotHolder.printLogAndUI("Short: ");
            snapshotHolder.printLogAndUI(entry_short.getShortDescription());


            order.setSearchOk();
            order.setOrderWarning();



            logger.info("Build and Place buy Order");
            // create order and place
            int entry_order_id = orderHelper.entry_order_complete_leg_by_leg_Short_only_SPY(logger, c, accountId, configuration.getString("nickname_human"), multiplier, quantity, false, true, false, 4, entry_short, 0.01, false, 3);


            order.setOrderOk();
            order.setFillWarning();



            logger.info("Wait for Fill.");
            // sleep and wait for fill
            OpenOrderDetails openOrder = orderHelper.waitForOrderToBeFilledOrCancel(entry_order_id, 5, c, logger, lang_strings);
            snapshotHolder.printLogAndUI("sp entry order: ");
            snapshotHolder.printLogAndUI(openOrder.toString());



            order.setFillOk();
            order.setExitOk();


            if (configuration.getBoolean("send_telegram_notification", false)) {
                TelegramNotifier telegramNotifier = new TelegramNotifier();
                StringBuilder email_build = new StringBuilder();
                email_build.append(lang_strings.lookup("entry") + " " +configuration.getString("name"));
                email_build.append(System.lineSeparator());
                email_build.append("Puts: " + openOrder.getStatus() + ", " + openOrder.getFilled() + ", " + openOrder.getAvgFillPrice() + "$");

                TelegramNotifier.sendMessage(configuration.getString("telegram_chat_id"), email_build.toString(), logger);
            }



        } else {
            order.setSearchError();
            order.setSearchText(lang_strings.lookup("no_con_found") + " " + expiryStringFilter);
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + expiryStringFilter);
        }

    }


    /**
     * Executes the algorithm for SPX (S&P 500 Index) options trading using the Relative Strength Index (RSI) indicator.
     * The algorithm checks for trading signals and places an order accordingly.
     *
     * @param logger          The logger instance.
     * @param c               TWS connection implementation instance.
     * @param configuration   The properties configuration.
     * @param reportFrame     The report frame instance.
     * @param entryTimeHour   The hour for entry time.
     * @param entryTimeMinute The minute for entry time.
     * @throws RuntimeException Thrown when there is no connection to TWS.
     */
    public void execute_SPX_RSI(Logger logger, EWrapperImpl c, PropertiesConfiguration configuration, ReportFrame reportFrame, int entryTimeHour, int entryTimeMinute) {

        // Only puts are traded here, and every branch below that depends on the right follows this
        // value.
        String right = "P";

        ContractHelper cf = new ContractHelper();
        String symbol = "SPXW";
        String exchange = "CBOE";
        Contract s_und = cf.get_SPX_index();


        OrderStatusPanel order = reportFrame.getOrder();
        DateTimeUtils dateTimeUtils = new DateTimeUtils();
        order.resetAll();
        order.clearAllTexts();
        String accountId = configuration.getString("account_id");
        boolean debug_verbose = configuration.getBoolean("debug", false);
        int multiplier = configuration.getInt("contracts_multiplier");
        // Locale.US fixes the decimal separator as a dot whatever the default locale is. Example:
        // 1234.5 prints as 1234.50.
        DecimalFormatSymbols symbols_us = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decimalFormat_us = new DecimalFormat("#0.00", symbols_us);
        Helpers helper_functions = new Helpers();
        OrderHelper orderHelper = new OrderHelper();




        // reconnect to TWS if the connection was lost and throw if there is still no connection
        if (!c.isConnected()) {
            c = reconnectTWSifNotConnected(logger, c, configuration);
        }
        if (!c.isConnected()) {
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }


        logger.info("Validate: " + s_und.symbol());
        ContractDetails delta_und = helper_functions.validateContractWithRetry(c, logger, s_und);
        logger.info("Validated: " + delta_und.longName());




        TechnIndicators technIndicators = new TechnIndicators();
        boolean signal;

        // Each pass waits for the next minute, except in debug mode. It then re-evaluates the
        // indicators and repeats until a signal arrives or the entry time has passed.
        while (helper_functions.isBeforeTimeEastern(entryTimeHour, entryTimeMinute, logger)) {

            order.resetAll();
            order.clearAllTexts();
            order.setEntryWarning();

            if(!debug_verbose) {
                dateTimeUtils.sleepUntilNextMinute();
            }



            order.setEntryOk();
            order.setPriceOk();


            order.setIndicatorWarning();
            int i = 1;
            while (true) {
                try {
                    // both indicators are always evaluated
                    boolean intradayChangePositive = technIndicators.intraday_change_positive_percent(logger, c, delta_und, 0.0);
                    boolean rsiCrossedAbove = technIndicators.check_rsi_crossed_above_minut_chart(logger, c, delta_und, 9, 30);
                    signal = intradayChangePositive && rsiCrossedAbove;
                } catch (Exception e) {
                    String message = "error during condition calc, sleep 10 sec, retry nr: " + i;
                    reportFrame.verifyLogger();
                    try {
                        TimeUnit.SECONDS.sleep(20);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException("Error with market Data, please restart the TWS.");
                    }
                    i += 1;
                    if (i == 4) {
                        throw e;
                    }
                    continue;
                }
                break;
            }

            if (!signal) {
                // With force_signal set, the first minute without a signal is treated as a signal
                // and the loop ends.
                boolean forceSignal = configuration.getBoolean("force_signal", false);
                if (forceSignal){
                    reportFrame.verifyLogger();
                    break;
                }
                logger.info("no signal");
            } else {
                break;
            }
        }



        // check if time is still before trade end time
        if (helper_functions.isAfterTimeEastern(entryTimeHour, entryTimeMinute, logger)) {
            reportFrame.verifyLogger();
            dateTimeUtils.sleepUntilTomorrow();
            return;
        }

        // check if max number of parallel trades is reached
        String uniqueOrderRefName = configuration.getString("nickname_human");
        // This counts existing single-leg orders whose orderRef contains nickname_human. When the
        // count reaches max_parallel_open_positions, no new trade is opened. Example: a limit of 2
        // with 2 open means return.
        ArrayList singleLegOrders = helper_functions.getSingleLegOrdersWithOrderRefContaining(logger, c, uniqueOrderRefName, accountId);
        int numberOfSingleLegOrders = singleLegOrders.size();
        int maxParallelTrades = configuration.getInt("max_parallel_open_positions");
        if ( numberOfSingleLegOrders >= maxParallelTrades) {
            reportFrame.verifyLogger();
            logger.info(singleLegOrders.toString());
            return;
        }

        reportFrame.verifyLogger();

        order.setIndicatorText("signal");
        order.setIndicatorOk();
        // ---  Entry Order ---
        double price_underlying = getAndPrintUnderlyingPrice(logger, c, s_und, delta_und);
        order.setPriceText(s_und.symbol() + ": " + price_underlying);


        order.setSearchWarning();


        ArrayList<OptionChainDetails> opts_und_t = c.reqOptChainGeneric(delta_und);


        //filter the option parameters for the correct one
        Predicate<OptionChainDetails> tradingFilter = o -> Objects.equals(o.tradingClass, symbol);
        Predicate<OptionChainDetails> exchangeFilter = o -> Objects.equals(o.exchange, exchange);

        OptionChainDetails thirdFridayMonth = opts_und_t
                .stream()
                .filter(tradingFilter)
                .filter(exchangeFilter)
                .toList().getFirst();


        String expiryStringFilter = helper_functions.getDTEString(0);
        logger.fine( "filter for expiry date: " + expiryStringFilter);



        // examine expirations
        if ( thirdFridayMonth.expirations.contains(expiryStringFilter) ) {
            logger.info(lang_strings.lookup("con_found"));
            List<Double> putStrikes = new ArrayList<>();
            List<Double> callStrikes = new ArrayList<>();
            ;
            Set<Double> tmpStrikes = thirdFridayMonth.strikes;

            if (right.equals("P")) {

                // filter strikes around the underlying price

                double price = price_underlying;
                // The put window is price - 20 < k < price + 10, strict on both ends, so strikes
                // up to 10 points in the money are included. Example: 5000.40 gives 4980.40 < k <
                // 5010.40.
                Predicate<Double> strikeFilterAfter = k -> {
                    if (k < price + 10) return true;
                    else return false;
                };
                Predicate<Double> strikeFilterBefore = k -> {
                    if (k > price - 20) return true;
                    else return false;
                };

                putStrikes = tmpStrikes
                        .stream()
                        .filter(strikeFilterAfter.and(strikeFilterBefore))
                        .sorted()
                        .collect(Collectors.toList());

                logger.fine("put strikes: " + putStrikes.toString());


                // remove open trades
                logger.info("removing open positions and orders from the strikes.");
                helper_functions.removeOpenPositionAndOrderStrike(logger, c, putStrikes, expiryStringFilter, s_und.symbol(), "P");
                logger.info("removing open positions and orders from the strikes done");

                logger.fine("puts after filter" + putStrikes.toString());

            }

            if (right.equals("C")) {

                // filter strikes around the underlying price
                double price = price_underlying;
                // The call window is price - 10 < k < price + 20. The predicates are and-combined,
                // so their order does not change the result.
                Predicate<Double> strikeFilterBefore = k -> {
                    if (k < price + 20) return true;
                    else return false;
                };
                Predicate<Double> strikeFilterAfter = k -> {
                    if (k > price - 10) return true;
                    else return false;
                };


                callStrikes = tmpStrikes
                        .stream()
                        .filter(strikeFilterBefore.and(strikeFilterAfter))
                        .sorted()
                        .collect(Collectors.toList());

                logger.fine("call strikes: " + callStrikes.toString());


                // remove open trades
                logger.info("removing open positions and orders from the strikes.");
                helper_functions.removeOpenPositionAndOrderStrike(logger, c, callStrikes, expiryStringFilter, s_und.symbol(), "C");
                logger.info("removing open positions and orders from the strikes done");


                logger.fine("call after filter" + callStrikes.toString());

            }


            order.setSearchText(lang_strings.lookup("open_trades_removed"));

            int i = 0;
            OptionQuote entry_short;
            while (true) {
                try {

                    logger.info("");
                    logger.info("Run Nr.: " + (i + 1));

                    List<OptionQuote> candidates_new_tmp = List.of();
                    if (right.equals("P")) {
                        candidates_new_tmp = helper_functions.validateStrikesAndGetGreeksSPXWOnlyBidAsk(putStrikes, "P", expiryStringFilter, logger, c, debug_verbose);
                    }
                    if (right.equals("C")) {
                        candidates_new_tmp = helper_functions.validateStrikesAndGetGreeksSPXWOnlyBidAsk(callStrikes, "C", expiryStringFilter, logger, c, debug_verbose);
                    }

                    // get short entry leg
                    // select the contract closest to the underlying price
                    entry_short = candidates_new_tmp
                            .stream()
                            .min(Comparator.comparingDouble(a -> Math.abs(a.details.contract().strike() - price_underlying)))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short"));


                    logger.info("Short: " + entry_short.getShortDescription());


                    break;

                } catch (NoSuchElementException e) {
                    i++;
                    if (i == 5) {
                        throw e;
                    }
                    logger.info(lang_strings.lookup("no_con_found_retry"));
                    logger.info(e.getMessage());
                    try {
                        TimeUnit.SECONDS.sleep(5);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }


            // When the selected short's mid is above 12, the run ends with no order. The panel
            // stays in its search state.
            if (entry_short.getMidPrice() > 12) {
                reportFrame.verifyLogger();
                return;
            }

            logger.info("Contracts Selected.");


            // The chosen contract is replaced by a freshly fetched one before the order is built.
            // An empty result throws here.
            Contract optionContract = c.fetchContractDetailsSynchronously(entry_short.details.contract()).getFirst().contract();
            entry_short.details.contract(optionContract);
            logger.info("Details received.");





            order.setSearchOk();
            order.setOrderWarning();


            // The account summary is fetched once, so net liquidation and maintenance margin come
            // from the same snapshot.
            ArrayList accountSummery_1 = helper_functions.getAccSummeryWithRetry(c, logger);

            double netLiq = helper_functions.getNLVFromAS(logger, configuration, accountSummery_1, c);
            double maintenanceMargin = helper_functions.getMaintMarginFromAS(logger, configuration, accountSummery_1, c);


            if (configuration.getBoolean("buy_longs_if_needed", false)) {
                double initial_margin_short = orderHelper.check_margin_for_entry(logger, c, accountId, multiplier, entry_short);
                logger.info("required initial margin for the trade in base currency: " + decimalFormat_us.format(initial_margin_short));
                // This adds a 20% safety markup. Example: 8,000 becomes 9,600.
                initial_margin_short = initial_margin_short * 1.2;
                logger.info("required initial margin for the trade in base currency with 20% markup: " + decimalFormat_us.format(initial_margin_short));

                // check if sufficient for the short leg
                if (initial_margin_short == 0) {
                    logger.info("error during calc of initial margin");

                } else if (initial_margin_short > 0) {

                    // Example: net liquidation 100,000, maintenance 60,000 and marked-up initial
                    // margin 45,000 give -5,000. A negative result triggers buying a protective
                    // long.
                    double excessLiquidity = netLiq - maintenanceMargin - initial_margin_short;
                    logger.info("excess liquidity after trade: " + decimalFormat_us.format(excessLiquidity));

                    // check if enough excess liquidity for naked put
                    if (excessLiquidity < 0) {

                        logger.info("excess liquidity insufficient");
                        List<OptionQuote> long_puts = List.of();
                        if (right.equals("P")) {
                            double short_strike = entry_short.details.contract().strike();
                            // Long put strikes lie strictly between short strike - 160 and the
                            // short strike. Example: a short at 5000 gives 4840 < k < 5000, so the
                            // 150-point target of 4850 is inside the window.
                            Predicate<Double> strikeFilterOTM = k -> {
                                if (k < short_strike) return true;
                                else return false;
                            };
                            double short_strike2 = short_strike;
                            Predicate<Double> strikeFilterMaxDist = k -> {
                                if (k > short_strike2 - 160) return true;
                                else return false;
                            };


                            List<Double> longputStrikes = tmpStrikes
                                    .stream()
                                    .filter(strikeFilterOTM.and(strikeFilterMaxDist))
                                    .sorted()
                                    .collect(Collectors.toList());

                            long_puts = helper_functions.validateStrikesAndGetGreeksOnlyAsk(longputStrikes, "P", expiryStringFilter, "SPX", logger, c, debug_verbose);
                        }


                        if (right.equals("C")) {
                            double short_strike = entry_short.details.contract().strike();
                            // For calls the window mirrors the put case. A short at 5000 gives
                            // 5000 < k < 5160.
                            Predicate<Double> strikeFilterOTM = k -> {
                                if (k < short_strike + 160) return true;
                                else return false;
                            };
                            double short_strike2 = short_strike;
                            Predicate<Double> strikeFilterMaxDist = k -> {
                                if (k > short_strike2) return true;
                                else return false;
                            };


                            List<Double> longputStrikes = tmpStrikes
                                    .stream()
                                    .filter(strikeFilterOTM.and(strikeFilterMaxDist))
                                    .sorted()
                                    .collect(Collectors.toList());

                            long_puts = helper_functions.validateStrikesAndGetGreeksOnlyAsk(longputStrikes, "C", expiryStringFilter, "SPX", logger, c, debug_verbose);
                        }

                        // get long leg: first the leg closest to 150 points from the short strike, then the leg closest to the short strike that is not more expensive than it
                        double target_price;
                        double short_strike = entry_short.details.contract().strike();

                        if (entry_short.details.contract().right().getApiString().equals("P")) {
                            target_price = short_strike - 150;

                        } else {
                            target_price = short_strike + 150;
                        }

                        OptionQuote entry_long_max_dist = long_puts
                                .stream()
                                .min(Comparator.comparingDouble(a -> Math.abs(a.details.contract().strike() - target_price)))
                                .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Max Dist"));
                        logger.info("Long Max Dist: " + entry_long_max_dist.getShortDescription());

                        // The max-distance leg passes this filter itself whenever its ask is not
                        // NaN. So this orElseThrow is reached only when long_puts is empty, and
                        // the search above has already thrown in that case.
                        OptionQuote entry_long_same_price = long_puts
                                .stream()
                                .filter( a -> {
                                    if (a.askPrice <= entry_long_max_dist.askPrice) return true;
                                    return false;})
                                .min(Comparator.comparingDouble(a -> Math.abs(a.details.contract().strike() - short_strike)))
                                .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Same Price"));
                        logger.info("Long Same Price: " + entry_long_same_price.getShortDescription());


                        // compare the distances of both long legs to the short strike
                        OptionQuote long_choice = entry_long_max_dist;
                        double entry_long_same_price_dist = Math.abs(short_strike - entry_long_same_price.details.contract().strike());
                        double entry_long_max_dist_dist = Math.abs(short_strike - entry_long_max_dist.details.contract().strike());
                        // The same-price leg wins only when it is strictly nearer to the short
                        // strike; a tie keeps the max-distance leg. Example: short 5000,
                        // max-distance leg 4850 (distance 150), same-price leg 4900 (distance
                        // 100), so 4900 is bought.
                        if (entry_long_same_price_dist < entry_long_max_dist_dist) {
                            logger.info("long same price is cheaper, use this one");
                            // if so, use this one
                            long_choice = entry_long_same_price;
                        }


                        reportFrame.verifyLogger();
                        // The long leg is bought before the short order is placed, so the margin
                        // relief is in place when the short is submitted.
                        orderHelper.buy_long_for_margin_mkt_order(logger, c, accountId, configuration.getString("nickname_human"), multiplier, long_choice);

                    } else {
                        logger.info("excess liquidity sufficient");
                    }
                }
            }

            logger.info("Build and Place buy Order");
            // create order and place buy order for short option

            int tickSpring = 50;
            int ibOrderId =  orderHelper.entry_order_complete_leg_by_leg_Short_only_SPXW(logger, c, accountId, configuration.getString("nickname_human"), multiplier, 0.00, 3, 15, price_underlying, tickSpring, 20, entry_short);

            order.setOrderOk();
            order.setFillWarning();


            logger.info("Wait for Fill.");
            // sleep and wait for fill
            OpenOrderDetails openOrder = orderHelper.waitForOrderToBeFilledOrCancel(ibOrderId, 1, c, logger, lang_strings);
            reportFrame.verifyLogger();
            reportFrame.verifyLogger();


            // longValue() drops any fractional fill, and the int cast assumes the fill count fits
            // in an int.
            int currentFilledNumberShort = (int)openOrder.getFilled().longValue();
            double avg_fill_price_short_leg = openOrder.getAvgFillPrice();


            order.setFillOk();
            order.setExitOk();


            if (configuration.getBoolean("send_telegram_notification", false)) {
                TelegramNotifier telegramNotifier = new TelegramNotifier();
                StringBuilder email_build = new StringBuilder();
                email_build.append(lang_strings.lookup("entry") + " " + configuration.getString("name"));
                email_build.append(System.lineSeparator());
                email_build.append("Puts: " + openOrder.getStatus() + ", " + currentFilledNumberShort + ", " + avg_fill_price_short_leg + "$");

                TelegramNotifier.sendMessage(configuration.getString("telegram_chat_id"), email_build.toString(), logger);
            }




        } else {
            order.setSearchError();
            order.setSearchText(lang_strings.lookup("no_con_found") + " " + expiryStringFilter);
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + expiryStringFilter);
        }


    }






/**
 * SPX 0DTE short option entries on SPXW/CBOE for puts, calls or both. The two public methods share
 * one flow and differ in entry filter, selection criterion and order parameters.
 */

    /**
     * Must be assigned before either execute method runs, because every user-facing error and
     * status text is fetched through lookup.
     */

    /**
     * Entry gated by a VIX indicator, with short strikes chosen by absolute delta. It returns
     * without trading when the indicator is negative. Failures of connection, chain, expiry or
     * search are thrown as exceptions.
     */
    public void execute_SPX_MEIC_Delta_TouchExit(Logger log, EWrapperImpl client, Preferences preferences, ReportLogFrame reportOutputFrame, DefaultSession session) {
        ContractHelper contractHelper = new ContractHelper();
        String tradingClass_MEIC = "SPXW";
        String exchange_MEIC = "CBOE";
        Contract SPX_Index = contractHelper.get_SPX_index();
        String accountNickName = preferences.get("nickname_human","");
        int MAX_SEARCH_ATTEMPT = 10;

        reportOutputFrame.printLogAndUI(session.getName()+" in Ausführung.");
        OrderStatusPanel orderProgess = reportOutputFrame.getOrder();
        // The status panel is reset first so indicators from a previous run are not shown for this
        // one.
        orderProgess.resetAll();
        orderProgess.clearAllTexts();
        orderProgess.setEntryOk();

        String account_id = preferences.get("account_id","");
        boolean debug =preferences.getBoolean("debug",false);
        int multiplier = preferences.getInt("contracts_multiplier",0);

        DecimalFormat CurrencyFormat = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));

        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        //-----------------------------------------------------------------------------------
        //  Connect and Check TWS
        //-----------------------------------------------------------------------------------

        if(!client.isConnected()){
            // Replaces only this local reference, so every later call in the method uses the
            // reconnected client.
            client = reconnectTWSifNotConnected(log,client,preferences);
        }
        // Checked again because the reconnect attempt may itself fail to connect.
        if(!client.isConnected()){
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }
        ContractDetails details = helpers.validateContractWithRetry(client,log, SPX_Index);

        //-----------------------------------------------------------------------------------
        //  Indicators
        //-----------------------------------------------------------------------------------
        log.info("check indicator");

        int numberOfAttempts = 1;
        int maxRetries = 3;
        double myUnderlyingPrice;
        boolean signal;

        // Only an exception is retried here. A negative indicator returns at once without placing
        // anything. numberOfAttempts is raised after each 20 s sleep and the exception is rethrown
        // when it reaches 3, so there are two tries and about 40 s of waiting before giving up.
        while (true) {
            try {
                orderProgess.setPriceWarning();
                myUnderlyingPrice = getAndPrintUnderlyingPrice(log, client, SPX_Index, details);
                orderProgess.setPriceText(SPX_Index.symbol() + ": " + myUnderlyingPrice);
                orderProgess.setPriceOk();
                orderProgess.setIndicatorWarning();

                // Indicator is positive when vix_below_value reports true for the threshold 30.
                signal = new TechnIndicators().vix_below_value(log, client, 30);

                // The force_signal preference overrides a negative indicator and lets the entry
                // proceed.
                if (signal || preferences.getBoolean("force_signal",false)) {
                    orderProgess.setIndicatorOk();
                    log.info("overall indicator positive");
                    break;
                } else {
                    log.info("overall indicator negative");
                    orderProgess.setIndicatorError();
                    reportOutputFrame.printLogAndUI("Der Indikator ist negativ, kein Einstieg.");
                    return;
                }
            } catch (Exception e) {
                reportOutputFrame.printLogAndUI("Fehler während der Indikator Berechnung " +numberOfAttempts);
                try {
                    // An interrupt during the pause aborts the run with a message asking for a TWS
                    // restart.
                    TimeUnit.SECONDS.sleep(20);
                } catch (InterruptedException ex) {
                    throw new RuntimeException("Error with market Data, please restart the TWS.");
                }
                numberOfAttempts++;
                // Rethrows the original exception so the caller sees the market-data cause, not a
                // wrapper.
                if (numberOfAttempts == maxRetries) throw e;
            }
        }

        //-----------------------------------------------------------------------------------
        //  Search Strike Prices
        //-----------------------------------------------------------------------------------
        orderProgess.setSearchWarning();
        ArrayList<OptionChainDetails> details_list = client.reqOptChainGeneric(details);
        Predicate<OptionChainDetails> filterTradingClass = o -> Objects.equals(o.tradingClass, tradingClass_MEIC);
        Predicate<OptionChainDetails> filterExchange = o -> Objects.equals(o.exchange, exchange_MEIC);
        // toList().getFirst() throws NoSuchElementException when no chain has this trading class
        // and exchange. That happens outside the search retry loop, so it ends the method. If
        // several chains match, only the first is used.
        OptionChainDetails optPLO = details_list.stream()
                .filter(filterTradingClass)
                .filter(filterExchange)
                .toList()
                .getFirst();


        String DTEString = helpers.getDTEString(0);
        log.fine("filter for expiry date: "+DTEString);
        // The expiry from getDTEString(0) must be listed in the chosen chain; otherwise the search
        // is marked failed and the run aborts before any order.
        if(!optPLO.expirations.contains(DTEString)) {
            orderProgess.setSearchError();
            orderProgess.setSearchText( lang_strings.lookup("no_con_found")+ " " +  DTEString);
            throw new RuntimeException( lang_strings.lookup("no_con_found")+ " " +  DTEString);
        }
        log.info(lang_strings.lookup("con_found"));

        // Create a list with candidate strikes
        double underlyingPrice = myUnderlyingPrice;
        List<OptionQuote> bullPutSpreads = new ArrayList<>();
        List<OptionQuote> bearCallSpreads = new ArrayList<>();

        Set<Double> strikes_PLO = optPLO.strikes;

        // Put candidates lie strictly below the underlying and strictly above it minus 150. At a
        // price of 5003.2 that means strikes greater than 4853.2 and less than 5003.2. A strike
        // exactly at the price is excluded from both puts and calls.
        Predicate<Double> upperPutShortRange = strike ->  strike <  (underlyingPrice + 0  );
        Predicate<Double> lowerPutShortRange = strike ->  strike >  (underlyingPrice - 150 );

        List<Double> PS_strikes = strikes_PLO.stream()
                .filter(upperPutShortRange.and(lowerPutShortRange))
                .sorted()
                .collect(Collectors.toList());

        log.fine("put strikes: "+PS_strikes.toString());

        // remove strikes that are already in the account as long or short positions or open orders
        log.info("removing open positions and orders from the strikes.");
        // Drops strikes that this account already holds long or short, or has open orders on, for
        // this expiry and right. This keeps a new entry off an existing strike.
        List<Double> PS_strikes_filtered = helpers.removeOpenPositionAndOrderStrikeWithAccountCheck(log, client,PS_strikes, DTEString, SPX_Index.symbol(),"P", account_id);
        log.info("removing open positions and orders from the strikes done");

        log.fine("puts after filter"+PS_strikes_filtered.toString());

        // Call candidates lie strictly above the underlying and strictly below it plus 150. At
        // 5003.2 that is greater than 5003.2 and less than 5153.2.
        Predicate<Double> upperCallShortRange = strike -> strike <  (underlyingPrice +150);
        Predicate<Double> lowerCallShortRange = strike -> strike >  (underlyingPrice -0);

        List<Double> CS_strikes = strikes_PLO.stream()
                .filter(upperCallShortRange.and(lowerCallShortRange))
                .sorted()
                .collect(Collectors.toList());

        log.fine("call strikes: "+CS_strikes.toString());

        // remove strikes that are allready in the account as long or short positons or open orders
        log.info("removing open positions and orders from the strikes.");
        List<Double> CS_strikes_filtered = helpers.removeOpenPositionAndOrderStrikeWithAccountCheck(log, client, CS_strikes, DTEString, SPX_Index.symbol(),"C", account_id);
        log.info("removing open positions and orders from the strikes done");

        log.fine("call after filter"+CS_strikes_filtered.toString());

        int retry_search = 0;
        orderProgess.setSearchText(lang_strings.lookup("open_trades_removed"));
        OptionQuote bestMatchSP = null;
        OptionQuote bestMatchSC = null;

        // Only NoSuchElementException is caught. A failure in either side repeats the whole run,
        // including a side that already matched. retry_search is raised before the check, so there
        // are at most 10 runs with 9 sleeps of 10 s, and the tenth failure is rethrown without
        // sleeping.
        while(true){
            try {

                log.info("");
                log.info("Run Nr.: "+(retry_search + 1));

                // The "rights" preference is matched by substring, so one value can enable puts,
                // calls or both. With neither, no side is searched or ordered and both matches
                // stay null.
                if (preferences.get("rights","").contains("Puts")){
                    // Keeps quotes with absolute delta between 0.15 and 0.30 inclusive and takes
                    // the one nearest 0.25. For deltas 0.12, 0.18, 0.27 and 0.33, only 0.18 and
                    // 0.27 pass, at distances 0.07 and 0.02, so 0.27 wins. An empty result throws
                    // and triggers another run.
                    bestMatchSP = helpers.validateStrikesAndGetSPXWAskAndDelta(PS_strikes_filtered, "P", DTEString, log, client, debug)
                            .stream()

                            .filter(o -> o.getAbsDelta() >= ( 15.0 / 100.0 ))
                            .filter(o -> o.getAbsDelta() <= ( 30.0 / 100.0 ))

                            .min(Comparator.comparingDouble(o -> Math.abs(o.getAbsDelta()-( 25.0 / 100.0))))

                            .orElseThrow(() -> new NoSuchElementException( lang_strings.lookup("no_con_found_with_criteria") +" Short Put"));

                    // Reloads contract details for the chosen strike so the order is built from
                    // validated details.
                    bestMatchSP.details = helpers.validateContractWithRetry(client, log, bestMatchSP.details.contract());

                    log.info("SP: "+bestMatchSP.getShortDescription());
                }

                if (preferences.get("rights","").contains("Calls")){
                    bestMatchSC =helpers.validateStrikesAndGetSPXWAskAndDelta(CS_strikes_filtered,"C", DTEString, log, client, debug)
                            .stream()

                            .filter(o -> o.getAbsDelta() >= ( 15.0 / 100.0 ))
                            .filter(o -> o.getAbsDelta() <= ( 30.0 / 100.0 ))

                            .min(Comparator.comparingDouble(o -> Math.abs(o.getAbsDelta()-( 25.0 / 100.0 ))))

                            .orElseThrow(() -> new NoSuchElementException( lang_strings.lookup("no_con_found_with_criteria") +" Short Call"));

                    bestMatchSC.details=helpers.validateContractWithRetry(client, log,bestMatchSC.details.contract());

                    log.info("SC: "+bestMatchSC.getShortDescription());
                }

                break;
            } catch (NoSuchElementException e){
                retry_search++;
                // Ten consecutive failures rethrow the last NoSuchElementException to the caller.
                if (retry_search == MAX_SEARCH_ATTEMPT) throw e;
                log.info( lang_strings.lookup("no_con_found_retry"));
                log.info(e.getMessage());
                try {
                    Thread.sleep(10*1000);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
        orderProgess.setSearchOk();
        orderProgess.setOrderWarning();
        //-----------------------------------------------------------------------------------
        //  Order
        //-----------------------------------------------------------------------------------

        if (preferences.get("rights","").contains("Puts")) {
            log.info("SP: " + bestMatchSP.getShortDescription());
        }

        // Account summary is fetched once. NLV and the second value are then read from it for the
        // configured account id.
        ArrayList accSum = helpers.getAccSummeryWithRetry(client, log);
        double NLV = helpers.getNLVFromAS(log, preferences.get("account_id", ""), accSum);
        // Holds the value returned by getMaintMarginFromAS.
        double ACCT_TYPE = helpers.getMaintMarginFromAS(log, preferences.get("account_id", ""), accSum);

        if (preferences.get("rights","").contains("Puts")) {
            // Runs for each enabled side before any short entry order is sent. The third numeric
            // argument is 100 here and 150 in execute_SPX_MEIC.
            check_margin_and_buy_longs(log,client,preferences.get("account_id",""),
                    preferences.getInt("contracts_multiplier",0),
                    100, DTEString, strikes_PLO,
                    NLV, ACCT_TYPE, bestMatchSP, accountNickName);
        }
        if (preferences.get("rights","").contains("Calls")) {
            check_margin_and_buy_longs(log,client,preferences.get("account_id",""),
                    preferences.getInt("contracts_multiplier",0),
                    100, DTEString, strikes_PLO,
                    NLV, ACCT_TYPE, bestMatchSC, accountNickName);
        }

        log.info("Build and Place buy Order");
        int SP_orderID = 0;
        int SC_orderID = 0;

        if (preferences.get("rights","").contains("Puts")) {
            // Quote details are fetched again right before the entry, since the search result may
            // be up to several retries old.
            bestMatchSP = orderHelper.getOptionDetails(bestMatchSP.details, client);

            // Called with 0 and true here, against 95 and false in execute_SPX_MEIC.
            SP_orderID = orderHelper.entry_order_MEIC_special_spx(log, client, account_id, accountNickName,
                    multiplier, 0, true,preferences.get("sl_order_type","rel"), bestMatchSP);
        }
        if (preferences.get("rights","").contains("Calls")) {
            bestMatchSC = orderHelper.getOptionDetails(bestMatchSC.details, client);

            SC_orderID = orderHelper.entry_order_MEIC_special_spx(log, client, account_id, accountNickName,
                    multiplier, 0, true,preferences.get("sl_order_type","rel"), bestMatchSC);
        }

        orderProgess.setOrderOk();
        orderProgess.setFillWarning();

        log.info("Wait for Fill.");
        OpenOrderDetails SC_fill = null;
        OpenOrderDetails SP_fill = null;

        if (preferences.get("rights","").contains("Puts")) {
            // Waits are sequential: the call fill is only awaited after the put order has finished
            // waiting.
            SP_fill = orderHelper.waitForOrderToBeFilledOrCancel(SP_orderID,1, client,log, lang_strings);
        }
        if (preferences.get("rights","").contains("Calls")) {
            SC_fill = orderHelper.waitForOrderToBeFilledOrCancel(SC_orderID,1, client,log,lang_strings);
        }

        // Locale.US keeps the dot as decimal separator in the report, whatever the default locale
        // is.
        DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));

        if (preferences.get("rights","").contains("Puts")) {
            reportOutputFrame.printLogAndUI("Short Put Entry:");
            reportOutputFrame.printLogAndUI(bestMatchSP.getStrikeText() + " Midprice: " + df.format(bestMatchSP.getMidPrice()));
            // Also reports the delta, because delta is the selection criterion in this variant.
            reportOutputFrame.printLogAndUI(SP_fill.getStatus() + " Price: " + df.format(SP_fill.getAvgFillPrice()) + " Delta: " + df.format(bestMatchSP.getDelta()));
        }
        if (preferences.get("rights","").contains("Calls")) {
            reportOutputFrame.printLogAndUI("Short Call Entry:");
            reportOutputFrame.printLogAndUI(bestMatchSC.getStrikeText() + " Midprice: " + df.format(bestMatchSC.getMidPrice()));
            reportOutputFrame.printLogAndUI(SC_fill.getStatus() + " Price: " + df.format(SC_fill.getAvgFillPrice()) + " Delta: " + df.format(bestMatchSC.getDelta()));
        }
        orderProgess.setFillOk();
        orderProgess.setExitOk();
    }

    /**
     * Same flow as execute_SPX_MEIC_Delta_TouchExit but without an indicator gate. Short strikes
     * are chosen by mid price.
     */
    public void execute_SPX_MEIC(Logger log, EWrapperImpl client, Preferences preferences, ReportLogFrame reportOutputFrame, DefaultSession session) {
        ContractHelper contractHelper = new ContractHelper();
        String tradingClass_MEIC = "SPXW";
        String exchange_MEIC = "CBOE";
        Contract SPX_Index = contractHelper.get_SPX_index();
        String accountNickName = preferences.get("nickname_human","");
        int MAX_SEARCH_ATTEMPT = 10;

        reportOutputFrame.printLogAndUI(session.getName()+" in Ausführung.");
        OrderStatusPanel orderProgess = reportOutputFrame.getOrder();
        orderProgess.resetAll();
        orderProgess.clearAllTexts();
        orderProgess.setEntryOk();

        String account_id = preferences.get("account_id","");
        boolean debug =preferences.getBoolean("debug",false);
        int multiplier = preferences.getInt("contracts_multiplier",0);

        DecimalFormat CurrencyFormat = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));

        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        //-----------------------------------------------------------------------------------
        //  Connect and Check TWS
        //-----------------------------------------------------------------------------------

        if(!client.isConnected()){
            client = reconnectTWSifNotConnected(log,client,preferences);
        }
        if(!client.isConnected()){
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        //-----------------------------------------------------------------------------------
        //  Verify Contract and get Underlying Price
        //-----------------------------------------------------------------------------------
        log.info("Validate: " + SPX_Index.symbol());
        ContractDetails details = helpers.validateContractWithRetry(client,log, SPX_Index);
        log.info("Validated: " + details.longName());

        orderProgess.setPriceWarning();

        // Unlike the delta variant, fetching the price has no retry here, so any exception ends
        // the run.
        double myUnderlyingPrice = getAndPrintUnderlyingPrice(log, client, SPX_Index, details);
        orderProgess.setPriceText( SPX_Index.symbol() + ": " + myUnderlyingPrice);
        orderProgess.setPriceOk();
        // No indicator is evaluated in this variant; the step is marked OK so the panel shows
        // every stage passed.
        orderProgess.setIndicatorOk();

        //-----------------------------------------------------------------------------------
        //  Search Strike Prices
        //-----------------------------------------------------------------------------------
        orderProgess.setSearchWarning();
        ArrayList<OptionChainDetails> details_list = client.reqOptChainGeneric(details);
        Predicate<OptionChainDetails> filterTradingClass = o -> Objects.equals(o.tradingClass, tradingClass_MEIC);
        Predicate<OptionChainDetails> filterExchange = o -> Objects.equals(o.exchange, exchange_MEIC);
        OptionChainDetails optPLO = details_list.stream()
                .filter(filterTradingClass)
                .filter(filterExchange)
                .toList()
                .getFirst();


        String DTEString = helpers.getDTEString(0);
        log.fine("filter for expiry date: "+DTEString);
        if(!optPLO.expirations.contains(DTEString)) {
            orderProgess.setSearchError();
            orderProgess.setSearchText( lang_strings.lookup("no_con_found")+ " " +  DTEString);
            throw new RuntimeException( lang_strings.lookup("no_con_found")+ " " +  DTEString);
        }
        log.info(lang_strings.lookup("con_found"));

        // Create a list with candidate strikes
        double underlyingPrice = myUnderlyingPrice;
        List<OptionQuote> bullPutSpreads = new ArrayList<>();
        List<OptionQuote> bearCallSpreads = new ArrayList<>();

        Set<Double> strikes_PLO = optPLO.strikes;

        Predicate<Double> upperPutShortRange = strike ->  strike <  (underlyingPrice + 0  );
        Predicate<Double> lowerPutShortRange = strike ->  strike >  (underlyingPrice - 150 );

        List<Double> PS_strikes = strikes_PLO.stream()
                .filter(upperPutShortRange.and(lowerPutShortRange))
                .sorted()
                .collect(Collectors.toList());

        log.fine("put strikes: "+PS_strikes.toString());

        // remove strikes that are already in the account as long or short positions or open orders
        log.info("removing open positions and orders from the strikes.");
        List<Double> PS_strikes_filtered = helpers.removeOpenPositionAndOrderStrikeWithAccountCheck(log, client,PS_strikes, DTEString, SPX_Index.symbol(),"P", account_id);
        log.info("removing open positions and orders from the strikes done");

        log.fine("puts after filter"+PS_strikes_filtered.toString());

        Predicate<Double> upperCallShortRange = strike -> strike <  (underlyingPrice +150);
        Predicate<Double> lowerCallShortRange = strike -> strike >  (underlyingPrice -0);

        List<Double> CS_strikes = strikes_PLO.stream()
                .filter(upperCallShortRange.and(lowerCallShortRange))
                .sorted()
                .collect(Collectors.toList());

        log.fine("call strikes: "+CS_strikes.toString());

        // remove strikes that are allready in the account as long or short positons or open orders
        log.info("removing open positions and orders from the strikes.");
        List<Double> CS_strikes_filtered = helpers.removeOpenPositionAndOrderStrikeWithAccountCheck(log, client, CS_strikes, DTEString, SPX_Index.symbol(),"C", account_id);
        log.info("removing open positions and orders from the strikes done");

        log.fine("call after filter"+CS_strikes_filtered.toString());

        int retry_search = 0;
        orderProgess.setSearchText(lang_strings.lookup("open_trades_removed"));
        OptionQuote bestMatchSP = null;
        OptionQuote bestMatchSC = null;

        while(true){
            try {

                log.info("");
                log.info("Run Nr.: "+(retry_search + 1));

                if (preferences.get("rights","").contains("Puts")){
                    // Keeps quotes with a mid price between 1.20 and 1.90 inclusive and takes the
                    // one nearest 1.60. For mids 1.15, 1.50, 1.80 and 1.95, only 1.50 and 1.80
                    // pass, at distances 0.10 and 0.20, so 1.50 wins.
                    bestMatchSP = helpers.validateStrikesAndGetGreeksSPXWOnlyBidAsk(PS_strikes_filtered, "P", DTEString, log, client, debug)
                            .stream()

                            .filter(o -> o.getMidPrice() >= ( 1.20 ))
                            .filter(o -> o.getMidPrice() <= ( 1.9 ))

                            .min(Comparator.comparingDouble(o -> Math.abs(o.getMidPrice()-( 1.6 ))))

                            .orElseThrow(() -> new NoSuchElementException( lang_strings.lookup("no_con_found_with_criteria") +" Short Put"));

                    bestMatchSP.details = helpers.validateContractWithRetry(client, log, bestMatchSP.details.contract());

                    log.info("SP: "+bestMatchSP.getShortDescription());
                }

                if (preferences.get("rights","").contains("Calls")){
                    bestMatchSC =helpers.validateStrikesAndGetGreeksSPXWOnlyBidAsk(CS_strikes_filtered,"C", DTEString, log, client, debug)
                            .stream()

                            .filter(o -> o.getMidPrice() >= ( 1.20 ))
                            .filter(o -> o.getMidPrice() <= ( 1.9 ))

                            .min(Comparator.comparingDouble(o -> Math.abs(o.getMidPrice()-( 1.6 ))))

                            .orElseThrow(() -> new NoSuchElementException( lang_strings.lookup("no_con_found_with_criteria") +" Short Call"));

                    bestMatchSC.details=helpers.validateContractWithRetry(client, log,bestMatchSC.details.contract());

                    log.info("SC: "+bestMatchSC.getShortDescription());
                }

                break;
            } catch (NoSuchElementException e){
                retry_search++;
                if (retry_search == MAX_SEARCH_ATTEMPT) throw e;
                log.info( lang_strings.lookup("no_con_found_retry"));
                log.info(e.getMessage());
                try {
                    Thread.sleep(10*1000);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
        orderProgess.setSearchOk();
        orderProgess.setOrderWarning();
        //-----------------------------------------------------------------------------------
        //  Order
        //-----------------------------------------------------------------------------------


        ArrayList accSum = helpers.getAccSummeryWithRetry(client, log);
        double NLV = helpers.getNLVFromAS(log, preferences.get("account_id", ""), accSum);
        double ACCT_TYPE = helpers.getMaintMarginFromAS(log, preferences.get("account_id", ""), accSum);

        if (preferences.get("rights","").contains("Puts")) {
            check_margin_and_buy_longs(log,client,preferences.get("account_id",""),
                    preferences.getInt("contracts_multiplier",0),
                    150, DTEString, strikes_PLO,
                    NLV, ACCT_TYPE, bestMatchSP, accountNickName);
        }
        if (preferences.get("rights","").contains("Calls")) {
            check_margin_and_buy_longs(log,client,preferences.get("account_id",""),
                    preferences.getInt("contracts_multiplier",0),
                    150, DTEString, strikes_PLO,
                    NLV, ACCT_TYPE, bestMatchSC, accountNickName);
        }

        log.info("Build and Place buy Order");
        int SP_orderID = 0;
        int SC_orderID = 0;

        if (preferences.get("rights","").contains("Puts")) {
            bestMatchSP = orderHelper.getOptionDetails(bestMatchSP.details, client);

            SP_orderID = orderHelper.entry_order_MEIC_special_spx(log, client, account_id, accountNickName,
                    multiplier, 95, false,preferences.get("sl_order_type","rel"), bestMatchSP);
        }
        if (preferences.get("rights","").contains("Calls")) {
            bestMatchSC = orderHelper.getOptionDetails(bestMatchSC.details, client);

            SC_orderID = orderHelper.entry_order_MEIC_special_spx(log, client, account_id, accountNickName,
                    multiplier, 95, false,preferences.get("sl_order_type","rel"), bestMatchSC);

        }

        orderProgess.setOrderOk();
        orderProgess.setFillWarning();

        log.info("Wait for Fill.");
        OpenOrderDetails SC_fill = null;
        OpenOrderDetails SP_fill = null;

        if (preferences.get("rights","").contains("Puts")) {
            SP_fill = orderHelper.waitForOrderToBeFilledOrCancel(SP_orderID,1, client,log, lang_strings);
        }
        if (preferences.get("rights","").contains("Calls")) {
            SC_fill = orderHelper.waitForOrderToBeFilledOrCancel(SC_orderID,1, client,log,lang_strings);
        }

        DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));

        if (preferences.get("rights","").contains("Puts")) {
            reportOutputFrame.printLogAndUI("Short Put Entry:");
            reportOutputFrame.printLogAndUI(bestMatchSP.getStrikeText() + " Midprice: " + df.format(bestMatchSP.getMidPrice()));
            reportOutputFrame.printLogAndUI(SP_fill.getStatus() + " Price: " + df.format(SP_fill.getAvgFillPrice()));
        }
        if (preferences.get("rights","").contains("Calls")) {
            reportOutputFrame.printLogAndUI("Short Call Entry:");
            reportOutputFrame.printLogAndUI(bestMatchSC.getStrikeText() + " Midprice: " + df.format(bestMatchSC.getMidPrice()));
            reportOutputFrame.printLogAndUI(SC_fill.getStatus() + " Price: " + df.format(SC_fill.getAvgFillPrice()));
        }
        orderProgess.setFillOk();
        orderProgess.setExitOk();
    }

/**
 * Trading routines run against a TWS connection through EWrapperImpl. Each public method takes one
 * strategy from connection check through fill to an optional Telegram message.
 */

    // fields
    // ---------------


    // methods
    // ---------------

    private void check_margin_and_buy_longs(Logger logger_arg, EWrapperImpl ib_wrapper_arg,
                                            String account_id_input, int contracts_count_input,
                                            int alternative_strike_options_distance_input, String exchangeInput,
                                            Set<Double> strikes_after_filter_with_open_positions_input,
                                            double total_excessLiquidity_input, double total_initMarginReq_input,
                                            OptionQuote short_option_obj_to_get_code, String orderRef) {
        // Estimates the initial margin of the new short with a 10% markup. If excess liquidity
        // minus current initial margin minus that estimate falls below zero, it buys a long option
        // of the same right by market order, within alternative_strike_options_distance_input of
        // the short strike.
        logger_arg.info("margin check for: " + short_option_obj_to_get_code.getShortDescription());

        OrderHelper order_helper_obj = new OrderHelper();
        Helpers general_helpers_obj = new Helpers();
        List<OptionQuote> all_call_obj_with_data = new ArrayList<>();
        List<OptionQuote> all_call_obj_with_data_with_price_smaller_excess_liquidity = new ArrayList<>();
        DecimalFormatSymbols us = new DecimalFormatSymbols(Locale.US);
        // US symbols fix the decimal separator to "." whatever the system locale, e.g. 1234.5 is
        // logged as "1234.50".
        DecimalFormat df = new DecimalFormat("#0.00", us);

        // The right (call or put) of the short option decides which long strikes are searched
        String buy_short = short_option_obj_to_get_code.details.contract().right().getApiString();
        String symbol_to_trade = short_option_obj_to_get_code.details.contract().symbol();

        Set<Double> available_strikes = strikes_after_filter_with_open_positions_input;
        // - Filter out strikes where we already have an open short position
        List<Position> open_short_positions_in_current_symbol_and_right = general_helpers_obj.getOpenShortPositions(logger_arg, ib_wrapper_arg, symbol_to_trade);
        for (Position current_open_position : open_short_positions_in_current_symbol_and_right) {
            double current_strike_of_open_position = current_open_position.getContract().strike();
            // available_strikes is the caller's set itself, not a copy, so these removals also
            // change the input set and the long-strike filters further down. If every strike is
            // removed, the closest-strike search below throws NoSuchElementException.
            available_strikes.remove(current_strike_of_open_position);
        }
        // - Remaining strike closest to the strike of the short option
        Double alternative_strike = available_strikes.stream()
                .min(Comparator.comparingDouble(strike -> Math.abs(strike - short_option_obj_to_get_code.details.contract().strike())))
                .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " short_alternative_strike"));
        // - Build contract object for margin check
        Contract margin_contract_short_option_identical = new Contract();
        margin_contract_short_option_identical.symbol(short_option_obj_to_get_code.details.contract().symbol());
        margin_contract_short_option_identical.tradingClass(short_option_obj_to_get_code.details.contract().tradingClass());
        margin_contract_short_option_identical.secType(short_option_obj_to_get_code.details.contract().secType());
        margin_contract_short_option_identical.currency(short_option_obj_to_get_code.details.contract().currency());
        margin_contract_short_option_identical.exchange(short_option_obj_to_get_code.details.contract().exchange());
        margin_contract_short_option_identical.lastTradeDateOrContractMonth(short_option_obj_to_get_code.details.contract().lastTradeDateOrContractMonth());
        margin_contract_short_option_identical.right(short_option_obj_to_get_code.details.contract().right());
        // Only the strike differs from the short option: it is the closest strike without an open
        // short position, so the margin check is not run on a strike already held short.
        margin_contract_short_option_identical.strike(alternative_strike);
        margin_contract_short_option_identical.multiplier(short_option_obj_to_get_code.details.contract().multiplier());
        OptionQuote option_contract_obj_to_check = new OptionQuote(margin_contract_short_option_identical);
        // The margin check below uses the validated details, not the contract built by hand above.
        option_contract_obj_to_check.details = general_helpers_obj.validateContractWithRetry(ib_wrapper_arg, logger_arg, option_contract_obj_to_check.details.contract());
        logger_arg.info("use for margin check, to prevent open order issue: " + option_contract_obj_to_check.details.contract().textDescription());
        // - Get the init margin requirement
        double entry_margin_requirement_aka_init_margin_requirement_of_the_new_spread_in_base_currency = order_helper_obj.check_margin_for_entry(logger_arg, ib_wrapper_arg, account_id_input, contracts_count_input, option_contract_obj_to_check);
        logger_arg.info("required initial margin for the trade in base currency: " + df.format(entry_margin_requirement_aka_init_margin_requirement_of_the_new_spread_in_base_currency));
        entry_margin_requirement_aka_init_margin_requirement_of_the_new_spread_in_base_currency = entry_margin_requirement_aka_init_margin_requirement_of_the_new_spread_in_base_currency * 1.1; // 10% safety markup
        logger_arg.info("required initial margin for the trade in base currency with 20% markup: " + df.format(entry_margin_requirement_aka_init_margin_requirement_of_the_new_spread_in_base_currency));
        // This test still works after the markup because 0 * 1.1 is 0. A negative result passes
        // neither this test nor the one below, so the method then returns without checking
        // liquidity or logging anything.
        if (entry_margin_requirement_aka_init_margin_requirement_of_the_new_spread_in_base_currency == 0) {
            logger_arg.info("error during calc of initial margin");
            return;
        }
        if (entry_margin_requirement_aka_init_margin_requirement_of_the_new_spread_in_base_currency > 0) {
            // Worked example: excess liquidity 10000, current initial margin 6000, new margin 4000
            // * 1.1 = 4400 gives 10000 - 6000 - 4400 = -400. That is below zero, so a long is
            // bought.
            double remaining_excess_liquidity = total_excessLiquidity_input - total_initMarginReq_input - entry_margin_requirement_aka_init_margin_requirement_of_the_new_spread_in_base_currency;
            logger_arg.info("excess liquidity after trade: " + df.format(remaining_excess_liquidity));
            if (remaining_excess_liquidity < 0) {
                logger_arg.info("excess liquidity insufficient");
                // -- Strategy: Buy long for Margin
                logger_arg.info("buy longs");
                // --- A: Get a long option with a similar price to the short option to be opened
                List<OptionQuote> all_obj_with_data_for_long_call_purchase = List.of();
                // --- 1: Depending on the option right, collect the strikes beyond the short strike within the alternative distance
                if (buy_short.equals("C")) {
                    double strike_short_call = short_option_obj_to_get_code.details.contract().strike();
                    // For calls, the window lies above the short strike: short 5000 with distance
                    // 20 accepts strikes 5000 < s <= 5020.
                    Predicate<Double> is_call_and_in_range = (s) -> s > strike_short_call && s <= strike_short_call + alternative_strike_options_distance_input;
                    List<Double> call_longs_that_are_suitible_and_sorted = strikes_after_filter_with_open_positions_input.stream().filter(is_call_and_in_range).sorted().collect(Collectors.toList());
                    all_obj_with_data_for_long_call_purchase = general_helpers_obj.validateStrikesAndGetGreeksOnlyAsk(call_longs_that_are_suitible_and_sorted, "C", exchangeInput, symbol_to_trade, logger_arg, ib_wrapper_arg,false);
                }
                if (buy_short.equals("P")) {
                    double strike_short_put = short_option_obj_to_get_code.details.contract().strike();
                    // For puts, the window mirrors the call case below the short strike: short
                    // 5000 with distance 20 accepts 4980 <= s < 5000.
                    Predicate<Double> is_put_and_in_range = (s) -> s < strike_short_put && s >= strike_short_put - alternative_strike_options_distance_input;
                    List<Double> put_longs_that_are_suitible_and_sorted = strikes_after_filter_with_open_positions_input.stream().filter(is_put_and_in_range).sorted().collect(Collectors.toList());
                    all_obj_with_data_for_long_call_purchase = general_helpers_obj.validateStrikesAndGetGreeksOnlyAsk(put_longs_that_are_suitible_and_sorted, "P", exchangeInput, symbol_to_trade, logger_arg, ib_wrapper_arg,false);
                }
                // --- 2: Long option with the strike closest to the maximum distance from the short strike
                double target_long_strike;
                double short_option_strike = short_option_obj_to_get_code.details.contract().strike();
                if (short_option_obj_to_get_code.details.contract().right().getApiString().equals("P")) {
                    // Target for a put is short strike minus distance, e.g. 5000 - 20 = 4980. For
                    // a call it is short strike plus distance.
                    target_long_strike = short_option_strike - alternative_strike_options_distance_input;
                } else {
                    target_long_strike = short_option_strike + alternative_strike_options_distance_input;
                }
                // If the right was neither "C" nor "P", the list is still empty and this throws
                // NoSuchElementException.
                OptionQuote long_option_max_distance_volatility = all_obj_with_data_for_long_call_purchase.stream()
                        .min(Comparator.comparingDouble(call -> Math.abs(call.details.contract().strike() - target_long_strike)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Max Dist"));
                logger_arg.info("Long Max Dist: " + long_option_max_distance_volatility.getShortDescription());
                // --- 3: Among the long options not more expensive than the max distance one, take the one closest to the short strike
                double short_option_strike_value = short_option_obj_to_get_code.details.contract().strike();
                // Only options whose ask is not above the max-distance ask are considered. This
                // keeps the chosen long no dearer than the max-distance candidate.
                OptionQuote long_option_middle_volatility = all_obj_with_data_for_long_call_purchase.stream()
                        .filter((long_option) -> long_option.askPrice <= long_option_max_distance_volatility.askPrice)
                        .min(Comparator.comparingDouble(obj -> Math.abs(obj.details.contract().strike() - short_option_strike_value)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Same Price"));
                logger_arg.info("Long Same Price: " + long_option_middle_volatility.getShortDescription());
                // --- use whichever of both long options is closer to the short strike
                OptionQuote long_option_obj_to_buy = long_option_max_distance_volatility;
                // The comparison is strict, so when both candidates lie at the same distance from
                // the short strike, the max-distance option is kept.
                boolean mid_closer_than_max = Math.abs(short_option_strike_value - long_option_middle_volatility.details.contract().strike())
                        < Math.abs(short_option_strike_value - long_option_max_distance_volatility.details.contract().strike());
                if (mid_closer_than_max) {
                    logger_arg.info("long same price is closer, use this one");
                    long_option_obj_to_buy = long_option_middle_volatility;
                }
                // --- B: Buy the long option
                order_helper_obj.buy_long_for_margin_mkt_order(logger_arg, ib_wrapper_arg, account_id_input, orderRef, contracts_count_input, long_option_obj_to_buy);
            } else {
                logger_arg.info("excess liquidity sufficient");
            }
        }
    }


    /**
     * Waits minute by minute until before_hour:before_minute Eastern for price above the 80-period
     * minute SMA plus a bullish 1-minute ADX. It then skips if a US500 position is already open,
     * otherwise places an entry with trailing stop and waits for the fill.
     */
    public void execute_CFD_ADX(Logger logger, EWrapperImpl ib_wrapper, PropertiesConfiguration props, PrimarySnapshotHolder status, int before_hour, int before_minute) {

        // --> Initialisierung
        String optionRight= "long";
        ContractHelper contract_helper_obj = new ContractHelper();
        Contract contract = contract_helper_obj.get_us500_cfd();
        OrderStatusPanel order_panel = status.getSnapshot();
        DateTimeUtils time_helper = new DateTimeUtils();
        order_panel.resetAll();
        order_panel.clearAllTexts();


        String accountId = props.getString("account_id");
        int contractsCount = props.getInt("contracts_multiplier");
        // set up decimal format for to round margin values
        DecimalFormatSymbols us = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", us);
        // build instances for helper classes
        Helpers general_helpers_obj = new Helpers();
        OrderHelper order_helper_obj = new OrderHelper();

        // --> Connection handling
        if (!ib_wrapper.isConnected()) {
            // The reconnected wrapper replaces only this method's local reference; the caller
            // keeps its own reference.
            ib_wrapper = this.reconnectTWSifNotConnected(logger, ib_wrapper, props);
        }
        if(!ib_wrapper.isConnected()){
            throw new RuntimeException(this.lang_strings.lookup("no_connection_to_tws"));
        }

        // -----------------
        // - Validate the symbol/contract
        // -----------------
        logger.info("Validate: " + contract.symbol());
        ContractDetails symbol_details = general_helpers_obj.validateContractWithRetry(ib_wrapper, logger, contract);
        logger.info("Validated: " + symbol_details.longName());

        TechnIndicators technical_indicator_obj = new TechnIndicators();

            boolean found_signal = false;

            condition_loop:
            while (general_helpers_obj.isBeforeTimeEastern(before_hour, before_minute, logger)) {
                order_panel.resetAll();
                order_panel.clearAllTexts();
                order_panel.setEntryWarning();

                time_helper.sleepUntilNextMinute();
                order_panel.setEntryOk();
                order_panel.setPriceOk();
                order_panel.setIndicatorWarning();

                int fail_counter = 1;
                // retry the condition calculation up to three times on errors
                while (true) {
                    try {
                        if (technical_indicator_obj.check_above_sma_minute_chart(logger, ib_wrapper, symbol_details,80) && technical_indicator_obj.checkADX1MinChartBull(logger, ib_wrapper, symbol_details)) {
                            found_signal= true;
                            // optionRight is only ever "long" in this method.
                            optionRight="long";
                        }

                    } catch (Exception e) {
                        status.printLogAndUI("error during condition calc, sleep 10 sec, retry nr: " + fail_counter);
                        try {
                            TimeUnit.SECONDS.sleep(20);
                        } catch (InterruptedException ex) {
                            throw new RuntimeException("Error with market Data, please restart the TWS.");
                        }
                        fail_counter = fail_counter + 1;
                        // fail_counter starts at 1 and the exception is rethrown once it reaches
                        // 4. That happens on the third consecutive failure, so only two retries
                        // follow the first failed attempt.
                        if (fail_counter == 4) {
                            throw e;
                        }
                        continue;
                    }
                    // force_signal in the config mocks a signal
                    if (!found_signal) {
                        if (props.getBoolean("force_signal", false)) {
                            status.printLogAndUI("forced signal");
                            break;
                        } else {
                            logger.info("no signal");
                            // No signal: the outer loop re-checks the cutoff time and waits for
                            // the next minute before evaluating again.
                            continue condition_loop;
                        }
                    }

                    break;
                }
                // The inner loop is left only with a signal or a forced signal, so the outer loop
                // ends as well.
                break;
            }
            // -- Get around last time mismatch
            if (general_helpers_obj.isAfterTimeEastern(before_hour, before_minute, logger)) {
                // Covers both the loop running out of time and a signal found right at the cutoff.
                // In either case no trade is placed today.
                status.printLogAndUI("after start time, sleep until midnight");
                // sleep until midnight
                time_helper.sleepUntilTomorrow();
                return;
            }

        // -----------------
        // - Before placing a trade, check if the given account already holds position in the given contract
        // -----------------
        if (general_helpers_obj.hasOpenPositionInIBUS500(logger,ib_wrapper,accountId)) {
            status.printLogAndUI("Active Trade found, do not open a new one.");
            return;

        }
        // -----------------
        // - Evaluate condition
        // -----------------
        status.printLogAndUI("signal");
        order_panel.setIndicatorText("signal");
        order_panel.setIndicatorOk();

        double price_underlying = getAndPrintUnderlyingPrice(logger,ib_wrapper,contract,symbol_details);
        order_panel.setPriceText(contract.symbol() + ": " + price_underlying);
        logger.info("Contracts Selected.");
        order_panel.setSearchOk();
        order_panel.setOrderWarning();
        logger.info("Build and Place buy Order");
        CFDOrderHelper cfd_order_helper = new CFDOrderHelper();
        int contract_id= cfd_order_helper.EntryAndTrailingSL(ib_wrapper, accountId, symbol_details.contract(), 3.0, contractsCount, optionRight,price_underlying, logger);

        order_panel.setOrderOk();
        order_panel.setFillWarning();
        // -----------------
        // - Now wait until the order have been filled
        // -----------------
        logger.info("Wait for Fill.");
        OpenOrderDetails entry_order_obj = order_helper_obj.waitForOrderToBeFilledOrCancel(contract_id, 2, ib_wrapper, logger, lang_strings);

        status.printLogAndUI("entry order: ");
        status.printLogAndUI(entry_order_obj.toString());
        // The filled quantity is narrowed to int via its long value.
        int quantity_sp = (int) entry_order_obj.getFilled().longValue();
        double entry_avg_fill_price = entry_order_obj.getAvgFillPrice();

        order_panel.setFillOk();
        order_panel.setExitOk();
        // -----------------
        // - Log Trade
        // -----------------
        // According to a parameter in the config, we send a Telegram notification.
        if (props.getBoolean("send_telegram_notification", false)) {
            TelegramNotifier telegramNotifier = new TelegramNotifier();
            StringBuilder message = new StringBuilder();
            message.append(lang_strings.lookup("entry") + " " + props.getString("name"));
            message.append(System.lineSeparator());
            message.append("Puts: " + entry_order_obj.getStatus() + ", " + quantity_sp + ", " + entry_avg_fill_price + "$");
            TelegramNotifier.sendMessage(props.getString("telegram_chat_id"), message.toString(), logger);
        }
    }



    /**
     * Opening-range routine on the SPX index: records the 9:30–10:30 high, then checks each minute
     * before 13:00 Eastern for a new high above SMA3. On a signal it buys the 0 DTE SPXW call
     * closest to the price and sells the call 25 points above it.
     */
    public void executeORBV1Trade(Logger logger, EWrapperImpl ib_wrapper, PropertiesConfiguration props, SummaryLogFrame statusPanel,DefaultSession session) {

        statusPanel.printLogAndUI("Start Ausführung ORB");
        ContractHelper contract_helper_obj = new ContractHelper();
        String symbol = "SPXW";
        String exchange = "CBOE";
        Contract contract = contract_helper_obj.get_SPX_index();
        OpenOrderDetails entry_order_obj;
        OrderStatusPanel order_panel = statusPanel.getOrder();
        DateTimeUtils time_helper = new DateTimeUtils();
        order_panel.resetAll();
        order_panel.setEntryOk();
        order_panel.clearAllTexts();

        String accountId = props.getString("account_id");
        boolean is_debug = props.getBoolean("debug", false);
        int contractsCount = props.getInt("contracts_multiplier");
        String accountName = session.getAccountName();
        // set up decimal format for to round margin values
        DecimalFormatSymbols us = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", us);
        // build instances for helper classes
        Helpers general_helpers_obj = new Helpers();
        OrderHelper order_helper_obj = new OrderHelper();

        // --> Connection handling
        if (!ib_wrapper.isConnected()) {
            ib_wrapper = this.reconnectTWSifNotConnected(logger, ib_wrapper, props);
        }
        if(!ib_wrapper.isConnected()){
            throw new RuntimeException(this.lang_strings.lookup("no_connection_to_tws"));
        }
        // -----------------
        // Validate the symbol/contract
        // -----------------
        // -> Market Data Type
        this.setMarketDataPrintTimeAndCheckMultipleAccounts(logger, ib_wrapper, props);

        logger.info("Validate: " + contract.symbol());
        ContractDetails symbol_details = general_helpers_obj.validateContractWithRetry(ib_wrapper, logger, contract);
        logger.info("Validated: " + symbol_details.longName());

        // -----------------
        // - Evaluate indicator
        // -----------------
        logger.info("check indicator");
        order_panel.setEntryOk();
        order_panel.setPriceOk();
        order_panel.setIndicatorWarning();
        TechnIndicators technical_indicator_obj = new TechnIndicators();
        int fail_counter = 1;
        double first_price  = 0;
        while(true) {
            try {
                first_price=technical_indicator_obj.high_price_of_timerange(logger,ib_wrapper, symbol_details , statusPanel, 9, 30, 10, 30, false,true);
                break;
            } catch (Exception e) {
                statusPanel.printLogAndUI("Fehler während der Indikator Berechnung " + fail_counter);
                try {
                    TimeUnit.SECONDS.sleep(20);
                } catch (InterruptedException ex) {
                    throw new RuntimeException("Error with market Data, please restart the TWS.");
                }
                fail_counter = fail_counter + 1;
                // fail_counter starts at 1 and the exception is rethrown once it reaches 3. The
                // second failure of the opening-range high is therefore fatal, and the loop leaves
                // only on success.
                if (fail_counter == 3) {
                    throw e;
                }

            }
        }
        // -----------------
        // - Start OPENING ROUTINE
        // -----------------

        statusPanel.printLogAndUI("Einstiegsbedigung prüfen.");
        condition_loop:
        while (general_helpers_obj.isBeforeTimeEastern(13, 0, logger)) {
            // In debug mode there is no wait for the next minute, so the condition is re-evaluated
            // back to back until 13:00 Eastern.
            if(!is_debug){
                time_helper.sleepUntilNextMinute();
            }

            int condition_fail_counter = 1;
            // retry the condition calculation up to three times on errors
            while (true) {
                double second_price;
                boolean found_signal;
                try {
                    boolean above_sma = technical_indicator_obj.above_SMA(logger, ib_wrapper, symbol_details, 3);
                    second_price = technical_indicator_obj.high_price_of_timerange(logger, ib_wrapper, symbol_details, statusPanel, 11, 0, 13, 0, false, false);
                    // Signal: price above the 3-period SMA and the 11:00–13:00 high exceeds the
                    // 9:30–10:30 high captured before the loop.
                    found_signal = above_sma && second_price > first_price;

                } catch (Exception e) {
                    statusPanel.printLogAndUI("error during condition calc, sleep 10 sec, retry nr: " + condition_fail_counter);
                    try {
                        TimeUnit.SECONDS.sleep(20);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException("Error with market Data, please restart the TWS.");
                    }
                    condition_fail_counter = condition_fail_counter + 1;
                    // This counter works like the CFD routine: it starts at 1 and is rethrown at
                    // 4, i.e. on the third failed condition check within the same minute.
                    if (condition_fail_counter == 4) {
                        throw e;
                    }
                    continue;
                }
                if (found_signal) {
                    statusPanel.printLogAndUI("Neues Hoch: "+df.format(second_price)+" und Über SMA3");
                    break;
                }
                // force_signal in the config mocks a signal
                if (props.getBoolean("force_signal", false)) {
                    statusPanel.printLogAndUI("forced signal");
                    break;
                } else {
                    logger.info("no signal");
                    // When the last line already ends in "erfüllt.", it is deleted first, so
                    // repeated minutes without a signal keep a single "nicht erfüllt." line
                    // instead of stacking them.
                    if(statusPanel.lastWordOfTextarea().equals("erfüllt.")){
                        statusPanel.deleteLastRowOfTextArea();
                    }
                    statusPanel.printLogAndUI("Einstiegsbedigung nicht erfüllt.");
                    continue condition_loop;
                }
            }
            break;

        }
        // Get around last time mismatch
        if (general_helpers_obj.isAfterTimeEastern(13, 0, logger)) {
            return;
        }

        order_panel.setIndicatorOk();
        statusPanel.printLogAndUI("Einstiegsbedigung erfüllt - Trade eröffnen");

        double price_underlying = this.getAndPrintUnderlyingPrice (logger, ib_wrapper, contract, symbol_details);
        order_panel.setPriceText(contract.symbol() + ": " + price_underlying);
        order_panel.setSearchWarning();
        ArrayList<OptionChainDetails> optionChains = ib_wrapper.reqOptChainGeneric(symbol_details);
        Predicate<OptionChainDetails> chainSymbolMatcher = details -> Objects.equals(details.tradingClass, symbol);
        Predicate<OptionChainDetails> chainExchangeMatcher = details -> Objects.equals(details.exchange, exchange);
        // getFirst throws NoSuchElementException when no chain has trading class SPXW on CBOE.
        OptionChainDetails chosen_symbol_option_chain_details_obj =optionChains.stream().filter(chainSymbolMatcher).filter(chainExchangeMatcher).toList().getFirst();

        String exp_date = general_helpers_obj.getDTEString(0); // expiry date for 0 DTE
        logger.fine("filter for expiry date: " + exp_date);
        // Without an expiry for today in the chosen chain, the search is marked as failed and a
        // RuntimeException is thrown.
        if (chosen_symbol_option_chain_details_obj.expirations.contains(exp_date)) {
            logger.info(lang_strings.lookup("con_found"));
            List<OptionQuote> all_call_obj_with_data = new ArrayList<>();


            // -----------------
            // - Filter available strikes to a range around the underlying price
            // -----------------
            Set<Double> market_chain_strike_id_list = chosen_symbol_option_chain_details_obj.strikes;
            // Keeps strikes strictly between price - 10 and price + 40. For example, price 5000
            // keeps 4990 < s < 5040. The wider upper side leaves room for the strike 25 above the
            // long one.
            List<Double> put_strikes = market_chain_strike_id_list.stream().filter(s -> s < (price_underlying + 40) && (s > price_underlying-10)).sorted().collect(Collectors.toList());
            logger.fine("put strikes: "+put_strikes.toString());
            // -----------------
            // - Remove strikes if we have open trades for them
            // -----------------
            logger.info("removing open positions and orders from the strikes.");
            general_helpers_obj.removeOpenPositionAndOrderStrike(logger, ib_wrapper, put_strikes, exp_date, contract.symbol(), "C");
            logger.info("removing open positions and orders from the strikes done");


            logger.fine("puts after filter" + put_strikes.toString());
            order_panel.setSearchText(lang_strings.lookup("open_trades_removed"));
            int trade_search_fail_counter = 0;
            List<OptionQuote> put_obj_with_data;
            OptionQuote long_obj;
            OptionQuote short_obj;

            while (true) {
                try {
                    logger.info("");
                    logger.info("Run Nr.: " + (trade_search_fail_counter + 1));
                    // - Get objects and greeks
                    // -> Use validate function to validate strikes
                    put_obj_with_data = general_helpers_obj.validateStrikesAndGetGreeksSPXW(put_strikes, "C", exp_date,logger, ib_wrapper, is_debug);
                    // -----------------
                    // - Choose strikes
                    // -----------------
                    // -> Long call closest to the underlying price, short call 25 points above it
                    long_obj = put_obj_with_data.stream().min(Comparator.comparingDouble(opt -> Math.abs(opt.details.contract().strike() - price_underlying))).orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Call"));
                    logger.info("Long Call: " + long_obj.getShortDescription());
                    double short_strike = long_obj.details.contract().strike()+25;
                    // The match is on exact double equality with long strike + 25. For example,
                    // long 5005 needs a validated strike of exactly 5030, otherwise this throws
                    // and the search is retried.
                    short_obj = put_obj_with_data.stream().filter((option_obj) -> option_obj.details.contract().strike() == short_strike).findFirst().orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Call"));
                    logger.info("Short Call: " + short_obj.getShortDescription());
                } catch (NoSuchElementException error_message) {
                    trade_search_fail_counter += 1;
                    // The counter starts at 0, so five search attempts are made with a 5 s pause
                    // between them. Only NoSuchElementException is retried here; any other
                    // exception propagates at once.
                    if (trade_search_fail_counter == 5) {
                        throw error_message;
                    }
                    logger.info(lang_strings.lookup("no_con_found_retry"));
                    logger.info(error_message.getMessage());
                    try {
                        TimeUnit.SECONDS.sleep(5);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    continue;
                }
                break;

            }
            logger.info("Contracts Selected.");

            // Replace the contracts of the selected options with the fully fetched ones
            long_obj.details.contract((ib_wrapper.fetchContractDetailsSynchronously(long_obj.details.contract()).getFirst()).contract());
            short_obj.details.contract((ib_wrapper.fetchContractDetailsSynchronously(short_obj.details.contract()).getFirst()).contract());

            logger.info("Details received.");
            order_panel.setSearchOk();
            order_panel.setOrderWarning();
            logger.info("Build and Place buy Order");
            int contract_id = order_helper_obj.EntryDSwithLimitOrderGenericAndExit(short_obj, long_obj, "SPX", contractsCount, logger, ib_wrapper, accountId, 0.1, 0, accountName,true,"5cent",75);
            order_panel.setOrderOk();
            order_panel.setFillWarning();

            // -----------------
            // - Now wait until the order have been filled
            // -----------------

            logger.info("Wait for Fill.");
            entry_order_obj = order_helper_obj.waitForOrderToBeFilledOrCancel(contract_id, 2, ib_wrapper, logger, lang_strings);
            logger.info("sp entry order: ");
            logger.info(entry_order_obj.toString());

            // - Log Trade
            int quantity_ds = (int) entry_order_obj.getFilled().longValue();
            // A zero fill marks fill and exit as errors and sends no notification.
            if(quantity_ds>0){
                order_panel.setFillOk();
                order_panel.setExitOk();
                statusPanel.printLogAndUI(lang_strings.lookup("trade_succ_opend"));
                if (props.getBoolean("send_telegram_notification", false)) {
                    TelegramNotifier telegramNotifier = new TelegramNotifier();
                    StringBuilder message = new StringBuilder();
                    message.append(lang_strings.lookup("entry") + " " + props.getString("name"));
                    message.append(System.lineSeparator());
                    message.append("Status: " + entry_order_obj.getStatus() + ", Quantity: " + quantity_ds);
                    message.append(System.lineSeparator());
                    TelegramNotifier.sendMessage(props.getString("telegram_chat_id"), message.toString(), logger);
                }
            } else {
                statusPanel.getOrder().setFillError();
                statusPanel.getOrder().setExitError();
                statusPanel.printLogAndUI(lang_strings.lookup("entry_not_filled") );
            }
        } else {

            order_panel.setSearchError();
            order_panel.setSearchText(lang_strings.lookup("no_con_found") + " " + exp_date);
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + exp_date);
        }
    }


/**
 * Holds the trade modules that run a whole session in one blocking call: connect, wait for a
 * signal, choose strikes, place the entry and report the fill.
 */

    /**
     * Every user-facing lookup goes through this field, so it must be set before either module
     * runs.
     */



    /////// BEGIN OF OPENING RANGE BREAKOUT -V2- Module
    public void executeORBV2Trade(Logger logger, EWrapperImpl clientSocket, PropertiesConfiguration base_config, SummaryLogFrame mainframe, DefaultSession session) {
        // Opening range breakout on SPY 0DTE puts. It sells one put leg once price makes a new
        // high above the 9:30–9:45 Eastern range, checking no later than 13:30 Eastern.
        DateTimeUtils timeUtils = new DateTimeUtils();
        ContractHelper contractHelper = new ContractHelper();
        String symbol = "SPY";
        String exchange = "SMART";

        Contract contract = contractHelper.get_SPY_etf();
        logger.info(session.toString());
        String sessName = session.getName(); // User facing name for trades
        String right = "P";
        OrderStatusPanel sess = mainframe.getOrder(); // The ui position of the session

        //reset the ui
        sess.resetAll();
        sess.setEntryOk();
        sess.clearAllTexts();

        // Get config vals
        String account_id = base_config.getString("account_id");
        boolean debug = base_config.getBoolean("debug", false);
        int contracts_multiplier = base_config.getInt("contracts_multiplier");


        // Locale.US keeps the dot as the decimal separator whatever the default locale is, so 0.7
        // always prints as "0.70".
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decimalFormat = new DecimalFormat("#0.00", decimalFormatSymbols);

        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();


        if (!clientSocket.isConnected()) {
            // The reconnect is tried only once. The second check below aborts the run and marks
            // the connection as failed in the panel.
            clientSocket = reconnectTWSifNotConnected(logger, clientSocket, base_config);
        }

        if (!clientSocket.isConnected()) {
            sess.setConnectionError();
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        // Ensure that we are not in a multiple account mode.
        // Check the market data type.
        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, clientSocket, base_config);

        // only trade on full trading days
        boolean is_todya_a_trading_day = helpers.isTodayAFullTradingDaySPY(clientSocket, logger);

        if (!is_todya_a_trading_day) {
            String msg = "Kein Handel, heute ist kein normaler Handelstag.";
            mainframe.printLogAndUI(msg);
            sess.setEntryWarning();
            sess.setEntryText(msg);
            // Blocks the calling thread until the next day before returning, so nothing else
            // happens in this call on a non-trading day.
            DateTimeUtils.sleepUntilTomorrow();
            return;
        }

        sess.setConnectionOk();
        sess.setPriceWarning();

        // validate the contract
        logger.info("Validate: " + contract.symbol());
        ContractDetails details = helpers.validateContractWithRetry(clientSocket, logger, contract);
        logger.info("Validated: " + details.longName());

        //check indicator if trade entry condition is true
        logger.info("check indicator");
        sess.setEntryOk();
        sess.setPriceOk();
        sess.setIndicatorWarning();
        TechnIndicators indicators = new TechnIndicators();
        double high_price;
        int attempts = 1;
        /// get the maximum price of the opening range, retry on errors
        while (true) {
            try {
                // A failure waits 20 s and is retried. Because attempts starts at 1 and the check
                // is ++attempts == 3, the second failure rethrows.
                high_price = indicators.high_price_of_timerange(logger, clientSocket, details, mainframe, 9, 30, 9, 45, false, true);
                break;
            } catch (Exception e) {
                mainframe.printLogAndUI("Fehler w\u00E4hrend der Indikator Berechnung " + attempts);
                try {
                    TimeUnit.SECONDS.sleep(20);
                } catch (InterruptedException ex) {
                    throw new RuntimeException("Error with market Data, please restart the TWS.");
                }
                if (++attempts == 3) {
                    throw e;
                }
            }
        }
        mainframe.printLogAndUI("Einstiegsbedigung pr\u00FCfen.");
        boolean entryCondFulfilled;

        entryCondFulfilled = false;

        // check every minute until 13:30 Eastern whether a new high was made
        while (helpers.isBeforeTimeEastern(13, 30, logger)) {

            // In debug mode the minute wait is skipped, so checks run back to back.
            if (!debug) {
                DateTimeUtils.sleepUntilNextMinute();
            }

            // attempts is reset on every minute pass, so the failure count never carries over
            // between minutes.
            attempts = 1;
            double lhigh_price;
            boolean currentOver = true;
            // This loop runs one evaluation per minute. It repeats only after an exception (via
            // continue), and the third failure rethrows.
            while (currentOver) {
                try {
                    // Compares the high from 9:50 to 13:30 Eastern against the opening-range high
                    // taken above. It has to be strictly greater to count as a signal.
                    lhigh_price = indicators.high_price_of_timerange(logger, clientSocket, details, mainframe, 9, 50, 13, 30, true, false);
                    // if we get an error, retry up to 3 times
                } catch (Exception e) {
                    mainframe.printLogAndUI("error during condition calc, sleep 10 sec, retry nr: " + attempts);
                    try {
                        TimeUnit.SECONDS.sleep(20);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException("Error with market Data, please restart the TWS.");
                    }
                    if (++attempts == 4) {
                        throw e;
                    }
                    continue;
                }
                if (lhigh_price > high_price) {
                    // if this, then break
                    mainframe.printLogAndUI("Neues Hoch: " + decimalFormat.format(lhigh_price));
                    entryCondFulfilled = true;
                    currentOver = false;
                    break;
                    // if not, go to outer while with false
                } else {
                    // force_signal is read on every pass and treats a missing key as false.
                    if (base_config.getBoolean("force_signal", false)) {
                        mainframe.printLogAndUI("forced signal");
                        entryCondFulfilled = true;
                        currentOver = false;
                        break;
                    }
                    logger.info("no signal");
                    // Removes the previous status line when it ends in "erfüllt.", so repeated
                    // misses show as one line instead of one line per minute.
                    if (mainframe.lastWordOfTextarea().equals("erf\u00FCllt.")) {
                        mainframe.deleteLastRowOfTextArea();
                    }
                    mainframe.printLogAndUI("Einstiegsbedigung nicht erf\u00FCllt.");
                    currentOver = false;
                }
            }

            if (entryCondFulfilled) {
                break;
            }

        }

        // Reached either by a signal or by time running out. After 13:30 Eastern the module
        // returns without placing any order.
        if (helpers.isAfterTimeEastern(13, 30, logger)) {
            return;
        }
        sess.setIndicatorOk();
        mainframe.printLogAndUI("Einstiegsbedigung erf\u00FCllt - Trade er\u00F6ffnen");


        // get the current price to caluclate X points away from it
        double und_price = getAndPrintUnderlyingPrice(logger, clientSocket, contract, details);
        sess.setPriceText(contract.symbol() + ": " + und_price);

        // Parameters finished, start the search

        sess.setSearchWarning();

        ArrayList<OptionChainDetails> available_options_con_details_list = clientSocket.reqOptChainGeneric(details);

        // filter the chain for the trading class and the exchange.
        Predicate<OptionChainDetails> filterText = (OptionChainDetails s) -> Objects.equals(s.tradingClass, symbol);
        Predicate<OptionChainDetails> filterText2 = (OptionChainDetails s) -> Objects.equals(s.exchange, exchange);

        // Only the first chain entry that matches both filters is used below. An empty result
        // makes getFirst throw NoSuchElementException.
        List<OptionChainDetails> available_spx_contracts_list = available_options_con_details_list.stream()
                .filter(filterText)
                .filter(filterText2)
                .toList();

        // expiry of today (0 DTE)
        String exp_date;
        exp_date = helpers.getDTEString(0);

        logger.fine("filter for expiry date: " + exp_date);

        //print the error
        if (!available_spx_contracts_list.getFirst().expirations.contains(exp_date)) {
            sess.setSearchError();
            sess.setSearchText(lang_strings.lookup("no_con_found") + " " + exp_date);
            String err_msg = lang_strings.lookup("no_con_found") + " " + exp_date;
            throw new RuntimeException(err_msg);
        }
        logger.info(lang_strings.lookup("con_found"));

        // keep only the strikes close to the underlying price
        double underlying_price = und_price;
        List<Double> filtered_strikes_puts = new ArrayList<>();
        List<Double> filtered_strikes_calls = new ArrayList<>();
        Set<Double> all_strikes = available_spx_contracts_list.getFirst().strikes;

        if (right.equals("P")) {
            // Keeps strikes strictly between und-20 and und+10, sorted ascending. For example,
            // with und = 500.0 this keeps 481..509 and excludes 480 and 510.
            Predicate<Double> put_side_below_und_plus_10 = (Double v) -> v < underlying_price + 10;
            Predicate<Double> put_side_over_und_20 = (Double v) -> v > underlying_price - 20;
            filtered_strikes_puts = all_strikes.stream()
                    .filter(put_side_below_und_plus_10.and(put_side_over_und_20))
                    .sorted()
                    .collect(Collectors.toList());
            logger.fine("put strikes: " + filtered_strikes_puts.toString());
            logger.info("removing open positions and orders from the strikes.");
            // Strikes that already carry an open position or order for this expiry and right are
            // taken out here. The list is logged again afterwards to show what remains.
            helpers.removeOpenPositionAndOrderStrike(logger, clientSocket, filtered_strikes_puts, exp_date, contract.symbol(), "P");
            logger.info("removing open positions and orders from the strikes done");
            logger.fine("puts after filter" + filtered_strikes_puts.toString());
        }
        if (right.equals("C")) {
            Predicate<Double> call_side_below_und_plus_20 = (Double v) -> v < underlying_price + 20;
            Predicate<Double> call_side_over_und_10 = (Double v) -> v > underlying_price - 10;
            filtered_strikes_calls = all_strikes.stream()
                    .filter(call_side_below_und_plus_20.and(call_side_over_und_10))
                    .sorted()
                    .collect(Collectors.toList());
            logger.fine("call strikes: " + filtered_strikes_calls.toString());
            logger.info("removing open positions and orders from the strikes.");
            helpers.removeOpenPositionAndOrderStrike(logger, clientSocket, filtered_strikes_calls, exp_date, contract.symbol(), "C");
            logger.info("removing open positions and orders from the strikes done");
            logger.fine("call after filter" + filtered_strikes_calls.toString());
        }

        sess.setSearchText(lang_strings.lookup("open_trades_removed"));




        // find an option matching the given criteria now
        logger.info("Search for Contracts matching the specified criteria.");
        OptionQuote best_call_opt_row = null;

        // trials for emergency loop
        int trial = 0;
        //here we have the outer search loop, retry if needed.
        List<OptionQuote> list_with_option_details = List.of();
        // Each run refetches quotes for the same strike list. Only a NoSuchElementException leads
        // to a retry; any other exception leaves the method.
        while (true) {
            try {
                logger.info("");
                logger.info("Run Nr.: " + (trial + 1));

                if (right.equals("P")) {
                    list_with_option_details = helpers.validateStrikesAndGetGreeksSPYBidAsk(filtered_strikes_puts, "P", exp_date, logger, clientSocket, debug);
                }

                if (right.equals("C")) {
                    list_with_option_details = helpers.validateStrikesAndGetGreeksSPYBidAsk(filtered_strikes_calls, "C", exp_date, logger, clientSocket, debug);
                }

                // pick the option with the mid price closest to 0.70, within 0.15 of it
                best_call_opt_row = list_with_option_details.stream()
                        .filter(quote -> quote.getMidPrice() >= 0.7 - (double) 0.15)
                        .filter(quote -> quote.getMidPrice() <= 0.7 + (double) 0.15)
                        .min(Comparator.comparingDouble(quote -> Math.abs(quote.getMidPrice() - 0.7)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " " + "Short"));


                logger.info("Short: " + best_call_opt_row.getShortDescription());

            } catch (NoSuchElementException e) {
                mainframe.printLogAndUI(lang_strings.lookup("no_con_found_retry"));
                logger.info(e.getMessage());
                // Five runs are made, 5 s apart. After the fifth miss the module returns without
                // an order and without an error.
                if (++trial == 5) {
                    return; //not enough contracts found
                }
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

        ContractDetails short_details;

        // The selected contract is replaced with the one TWS returns for it, so the order is built
        // from the full contract. An empty reply throws here.
        short_details = clientSocket.fetchContractDetailsSynchronously(best_call_opt_row.details.contract()).getFirst();

        best_call_opt_row.details.contract(short_details.contract());



        logger.info("Details received.");

        OptionQuote o_sp_p = orderHelper.getOptionDetails(best_call_opt_row.details, clientSocket);
        mainframe.printLogAndUI("Short Leg: ");
        mainframe.printLogAndUI(o_sp_p.getShortDescription());


        sess.setSearchOk();
        sess.setOrderWarning();

        /// SEARCH ENDS HERE ///////////////////

        /////// ORDER: BUILD AND PLACE THE SPY SHORT ENTRY ORDER
        logger.info("Build and Place buy Order");

        int sp_entry_id = orderHelper.entry_order_complete_leg_by_leg_Short_only_SPY(
                logger,
                clientSocket,
                account_id,
                sessName,
                contracts_multiplier,
                140.00,
                true,
                false,
                false,
                4,
                o_sp_p,
                0.01,
                true,
                4);

        sess.setOrderOk();
        sess.setFillWarning();

        /// ORDER: ENTRY SHORT ORDER PLACED
        logger.info("Wait for Fill.");
        OpenOrderDetails ooDetails;

        ooDetails = orderHelper.waitForOrderToBeFilledOrCancel(sp_entry_id, 5, clientSocket, logger, lang_strings);
        logger.info("entry order: ");
        logger.info(ooDetails.toString());

        int quantity;
        String order_info_line;
        order_info_line = "Short: " + ooDetails.getStatus() + ", " + ooDetails.getFilled() + ", " + right + ", " + o_sp_p.details.contract().strike() + ", " + decimalFormat.format(ooDetails.getAvgFillPrice()) + "$";
        mainframe.printLogAndUI(order_info_line);

        // Zero filled is treated as no trade: the fill is marked as an error and no notification
        // is sent.
        quantity = (int) ooDetails.getFilled().longValue();

        if (quantity <= 0) {
            sess.setFillError();
            sess.setFillText(lang_strings.lookup("entry_not_filled"));
        } else {
            sess.setFillOk();
            sess.setExitOk();

            // A notification goes out only when something was filled and the flag is set. A
            // missing flag means none is sent.
            if (base_config.getBoolean("send_telegram_notification", false)) {
                TelegramNotifier telegramNotifier = new TelegramNotifier();
                StringBuilder sb = new StringBuilder();
                sb.append(lang_strings.lookup("entry") + " " + base_config.getString("name"));
                sb.append(System.lineSeparator());
                sb.append(order_info_line);
                telegramNotifier.sendMessage(base_config.getString("telegram_chat_id"), sb.toString(), logger);
            }
        }

    }
    /////////////////// END OF OPENING RANGE BREAKOUT -V2- Module



    //////// BEGIN OF TAGESSCHAU MODULE
    public void execute_TagesschauTrade(Logger logger, EWrapperImpl clientSocket, PropertiesConfiguration base_config, SecondarySnapshotHolder snapshotHolder, BaseTradeConfig session_uncast) {
        // Put credit spread on SPXW 0DTE, entered when the minute-chart EMA check turns positive
        // before 14:35 Eastern. The cast throws ClassCastException for any config that is not a
        // DefaultSession.
        DefaultSession session_struct = (DefaultSession) session_uncast;

        ContractHelper contractHelper = new ContractHelper();
        // SPX but the trading class is SPXW
        String symbol = "SPXW";
        String exchange = "CBOE";

        Contract contract = contractHelper.get_SPX_index();
        OrderStatusPanel sess = snapshotHolder.getSnapshot();

        //reset the ui
        sess.resetAll();
        sess.setEntryOk();
        sess.clearAllTexts();

        // Get config vals
        String account_id = base_config.getString("account_id");
        boolean debug = base_config.getBoolean("debug", false);
        int contracts_multiplier = base_config.getInt("contracts_multiplier");


        snapshotHolder.printLogAndUI(session_struct.getName() + " in Ausführung.");

        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decimalFormat = new DecimalFormat("#0.00", decimalFormatSymbols);

        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();


        if (!clientSocket.isConnected()) {
            clientSocket = reconnectTWSifNotConnected(logger, clientSocket, base_config);
        }

        if (!clientSocket.isConnected()) {
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, clientSocket, base_config);

        ArrayList with_retry_list_accsum = helpers.getAccSummeryWithRetry(clientSocket, logger);

        double NLV = helpers.getNLVFromAS(logger, base_config, with_retry_list_accsum, clientSocket);
        double MaintMargin = helpers.getMaintMarginFromAS(logger, base_config, with_retry_list_accsum, clientSocket);
        logger.info("NLV: " + NLV);
        logger.info("MaintMargin: " + MaintMargin);

        sess.setConnectionOk();
        sess.setPriceWarning();

        ContractDetails details = helpers.validateContractWithRetry(clientSocket, logger, contract);

        sess.setPriceOk();
        sess.setIndicatorWarning();

        // Check the entry indicator, wait while it gives false
        TechnIndicators indicators = new TechnIndicators();
        DateTimeUtils timeUtils = new DateTimeUtils();

        // wait for the indicator to be true or timeout
        boolean fastemakingreen = false;

        // Checks once a minute. Indicator exceptions are only logged and the loop keeps going, so
        // a data error counts as "no signal" for that minute.
        while (helpers.isBeforeTimeEastern(14, 35, logger)) {
            try {
                fastemakingreen = indicators.check_emas_minut_chart_fast_over_slow(logger, clientSocket, details, 5, 10, false);
            } catch (Exception e) {
                logger.info("error during indicator");
                logger.info(e.getMessage());
            }
            if (fastemakingreen || base_config.getBoolean("force_signal", false)) {
                break;
            }
            DateTimeUtils.sleepUntilNextMinute();
        }

        // With force_signal set the trade opens even without a positive indicator. Otherwise the
        // module returns once 14:35 Eastern has passed.
        if (!fastemakingreen) {
            if (!base_config.getBoolean("force_signal", false)) {
                sess.setIndicatorError();
                snapshotHolder.printLogAndUI("Indikator Negativ");
                return;
            }
        }

        snapshotHolder.printLogAndUI("Indikator Positiv - Open Trade");
        sess.setIndicatorOk();

        // get the current price to caluclate X points away from it
        double und_price = getAndPrintUnderlyingPrice(logger, clientSocket, contract, details);
        sess.setPriceText(contract.symbol() + ": " + und_price);
        sess.setPriceOk();
        sess.setSearchWarning();
        // Parameters finished, start the search

        ArrayList<OptionChainDetails> available_options_con_details_list = clientSocket.reqOptChainGeneric(details);

        // filter the chain for the trading class and the exchange.
        Predicate<OptionChainDetails> filterText = (OptionChainDetails s) -> Objects.equals(s.tradingClass, symbol);
        Predicate<OptionChainDetails> filterText2 = (OptionChainDetails s) -> Objects.equals(s.exchange, exchange);

        List<OptionChainDetails> available_spx_contracts_list = available_options_con_details_list.stream()
                .filter(filterText)
                .filter(filterText2)
                .toList();

        // expiry of today (0 DTE)
        String exp_date;
        exp_date = helpers.getDTEString(0);
        logger.fine("filter for expiry date: " + exp_date);

        //print the error
        if (!available_spx_contracts_list.getFirst().expirations.contains(exp_date)) {
            sess.setSearchError();
            sess.setSearchText(lang_strings.lookup("no_con_found") + " " + exp_date);
            String err_msg = lang_strings.lookup("no_con_found") + " " + exp_date;
            throw new RuntimeException(err_msg);
        }
        logger.info(lang_strings.lookup("con_found"));

        double underlying_price = und_price;
        List<Double> filtered_strikes = new ArrayList<>();
        Set<Double> all_strikes = available_spx_contracts_list.getFirst().strikes;

        // put strikes from 300 points below up to the underlying price
        Predicate<Double> put_side_below_und_plus_10 = (Double v) -> v < underlying_price + 0;
        Predicate<Double> put_side_over_und_20 = (Double v) -> v > underlying_price - 300;
        filtered_strikes = all_strikes.stream()
                .filter(put_side_below_und_plus_10.and(put_side_over_und_20))
                .sorted()
                .collect(Collectors.toList());
        logger.fine("put strikes: " + filtered_strikes.toString());
        logger.info("removing open positions and orders from the strikes.");
        // This variant also gets the account id, unlike the call used for the long strikes below.
        helpers.removeOpenPositionAndOrderStrikeWithAccountCheck(logger, clientSocket, filtered_strikes, exp_date, contract.symbol(), "P", account_id);
        logger.info("removing open positions and orders from the strikes done");
        logger.fine("puts after filter" + filtered_strikes.toString());

        sess.setSearchText(lang_strings.lookup("open_trades_removed"));


        // find the long by looking at the short - removing the open trades before.


        OptionQuote best_put_opt_row_short = null;
        OptionQuote long_put_strike = null;


        // trials for emergency loop
        int trial = 0;
        //here we have the outer search loop, retry if needed.
        List<OptionQuote> list_with_option_details = List.of();
        while (true) {
            try {
                logger.info("");
                logger.info("Run Nr.: " + (trial + 1));

                list_with_option_details = helpers.validateStrikesAndGetGreeksSPXWOnlyBidAsk(filtered_strikes, "P", exp_date, logger, clientSocket, debug);

                // pick the short with the mid price closest to 2.10, within 0.50 of it
                best_put_opt_row_short = list_with_option_details.stream()
                        .filter(quote -> quote.getMidPrice() >= 2.1 - (double) 0.5)
                        .filter(quote -> quote.getMidPrice() <= 2.1 + (double) 0.5)
                        .min(Comparator.comparingDouble(quote -> Math.abs(quote.getMidPrice() - 2.1)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " " + "Short"));

                logger.info("Short: " + best_put_opt_row_short.getShortDescription());

                // long candidates from 150 to 10 points below the short strike, in steps of 5
                List<Double> filtered_strikes_long = new ArrayList<>();
                // Long strikes are generated arithmetically, not taken from the chain. For
                // example, a short at 5000 gives 4850, 4855, …, 4985, which is 28 strikes, with
                // 4985 the last below 4990.
                double target_strike = best_put_opt_row_short.details.contract().strike() - 150;
                while (target_strike < best_put_opt_row_short.details.contract().strike() - 10) {
                    filtered_strikes_long.add(target_strike);
                    target_strike += 5;
                }
                logger.info("long strikes to check:" + filtered_strikes_long.toString());

                logger.fine("put strikes: " + filtered_strikes_long.toString());
                logger.info("removing open positions and orders from the strikes.");
                helpers.removeOpenPositionAndOrderStrike(logger, clientSocket, filtered_strikes_long, exp_date, contract.symbol(), "P");
                logger.info("removing open positions and orders from the strikes done");
                logger.fine("puts after filter" + filtered_strikes_long.toString());

                // take the long with the lowest ask, preferring the higher strike
                List<OptionQuote> all_spx_options_list = helpers.validateStrikesAndGetGreeksOnlyAsk(filtered_strikes_long, "P", exp_date, "SPX", logger, clientSocket, debug);
                // Sorted ascending by strike and then reversed, so the highest strike comes first.
                // min keeps the first of equal asks, which means the higher strike wins a tie.
                List<OptionQuote> sorted_valid_options_list = all_spx_options_list.stream().sorted(Comparator.comparing(quote -> quote.details.contract().strike())).toList();
                long_put_strike = sorted_valid_options_list.reversed().stream()
                        .min(Comparator.comparingDouble(quote -> Math.abs(quote.askPrice)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " " + "Long"));

                logger.info("Long: " + long_put_strike.getShortDescription());

            } catch (NoSuchElementException e) {
                // Three runs are made here, and the third miss rethrows instead of returning
                // quietly as the breakout module does.
                if (++trial == 3) {
                    throw e; //not enough contracts found
                }
                logger.info(lang_strings.lookup("no_con_found_retry"));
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


        ContractDetails long_details;
        ContractDetails short_details;

        // Both legs are replaced with the contracts TWS returns before the order is built. An
        // empty reply for either leg throws.
        short_details = clientSocket.fetchContractDetailsSynchronously(best_put_opt_row_short.details.contract()).getFirst();
        best_put_opt_row_short.details.contract(short_details.contract());

        long_details = clientSocket.fetchContractDetailsSynchronously(long_put_strike.details.contract()).getFirst();
        long_put_strike.details.contract(long_details.contract());


        logger.info("Details received.");


        /// ORDER BUY ORDER BUILD AND PLACE TRADE
        sess.setSearchOk();
        sess.setOrderWarning();

        /////// ORDER: BUILD AND PLACE THE ENTRY ORDER
        logger.info("Build and Place buy Order");

        int sp_entry_id = orderHelper.entry_order_complete_leg_by_leg_expert(
                logger,
                clientSocket,
                account_id,
                base_config.getString("nickname_human"),
                contracts_multiplier,
                125.00,
                0.00,
                false,
                true,
                4,
                long_put_strike,
                best_put_opt_row_short,
                0.15,
                1,
                3
        );

        sess.setOrderOk();
        sess.setFillWarning();

        /// ORDER: ENTRY ORDER PLACED
        logger.info("Wait for Fill.");
        OpenOrderDetails ooDetails;

        ooDetails = orderHelper.waitForOrderToBeFilledOrCancel(sp_entry_id, 5, clientSocket, logger, lang_strings);
        logger.info("sp entry order: ");
        logger.info(ooDetails.toString());

        int quantity;


        quantity = (int) ooDetails.getFilled().longValue();

        if (quantity <= 0) {
            snapshotHolder.getSnapshot().setFillError();
            snapshotHolder.getSnapshot().setExitError();
            snapshotHolder.printLogAndUI(lang_strings.lookup("entry_not_filled"));
        } else {
            sess.setFillOk();
            sess.setExitOk();
            snapshotHolder.printLogAndUI(lang_strings.lookup("trade_succ_opend"));

            try {
                // Short pause between seeing the fill and reading the positions below.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            // average fill prices per share, rounded to cents
            double short_price_double = Math.round(orderHelper.getAvgPriceOfPosition(best_put_opt_row_short.details.contract().conid(), logger, clientSocket.getPositionsSync(logger)).doubleValue() / Double.valueOf(best_put_opt_row_short.details.contract().multiplier()) * 100.0) / 100.0;

            // Positions are fetched again for the long leg rather than reusing the list from the
            // short leg.
            double long_price_double = Math.round(orderHelper.getAvgPriceOfPosition(long_put_strike.details.contract().conid(), logger, clientSocket.getPositionsSync(logger)).doubleValue() / Double.valueOf(long_put_strike.details.contract().multiplier()) * 100.0) / 100.0;

            String short_optionstrat_url = helpers.buildBPSOptionStratURL(long_price_double, long_put_strike, short_price_double, best_put_opt_row_short);

            snapshotHolder.printLogAndUI(lang_strings.lookup("quantity") + ": " + quantity);
            snapshotHolder.printLogAndUI("OptionStrat: " + short_optionstrat_url);


            if (base_config.getBoolean("send_telegram_notification", false)) {
                TelegramNotifier telegramNotifier = new TelegramNotifier();
                StringBuilder sb = new StringBuilder();
                sb.append(lang_strings.lookup("entry") + " " + base_config.getString("name"));
                sb.append(System.lineSeparator());
                sb.append("Status: " + ooDetails.getStatus() + ", Quantity: " + quantity);
                sb.append(System.lineSeparator());
                sb.append(short_optionstrat_url);
                sb.append(System.lineSeparator());
                telegramNotifier.sendMessage(base_config.getString("telegram_chat_id"), sb.toString(), logger);
            }

        }

        return;
    }




/**
 * Entry routines for the trading bot. Each one checks the connection, prices the underlying, picks
 * same-day options from the chain, places the entry orders and reports progress to the status
 * panel.
 */

    /**
     * Must be set before either execute method runs. Every error text, retry log and exception
     * message is looked up through it.
     */

    // spx no sl trade
    public void execute_NoSLTrade(Logger logger, EWrapperImpl wrapper, PropertiesConfiguration cfg, ChartFrame cf) {

        // Opens a put credit spread on SPXW. It only trades when the indicator signal holds or
        // force_signal is set, and it does nothing after verifyLogger when neither is true.
        ContractHelper ch = new ContractHelper();

        String entry_trading_class = "SPXW";
        String exchange = "CBOE";
        Contract contract = ch.get_SPX_index();

        OrderStatusPanel op = cf.getOrder();
        // The panel is reset first so that states left over from an earlier run do not mix with
        // this run's progress.
        op.resetAll();
        op.setEntryOk();
        op.clearAllTexts();

        String account_number = cfg.getString("account_id");
        boolean debug = cfg.getBoolean("debug", false);
        int contracts_multiplier = cfg.getInt("contracts_multiplier");

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", otherSymbols);

        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        // Reassigning the parameter only changes the local reference, so the caller keeps whatever
        // wrapper it passed in. The second check turns a failed reconnect into a hard stop before
        // any request is sent.
        if(!wrapper.isConnected()){
            wrapper = reconnectTWSifNotConnected(logger, wrapper, cfg);
        }
        if (!wrapper.isConnected()) {
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }
        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, wrapper, cfg);

        op.setConnectionOk();
        op.setPriceWarning();

        // get contract and contract details
        logger.info("Validate: " + contract.symbol());
        ContractDetails conDetails = helpers.validateContractWithRetry(wrapper, logger, contract);

        logger.info("Validated: "+ conDetails.longName());

        // check trade signal
        logger.info("check indicator");
        double underlying_price = getAndPrintUnderlyingPrice(logger, wrapper, contract, conDetails);
        op.setPriceText(contract.symbol() + ": " + underlying_price);
        op.setPriceOk();
        TechnIndicators ti = new TechnIndicators();

        // force_signal bypasses both indicator checks. Without a signal, no chain is requested and
        // no order is placed.
        if ((ti.above_SMA(logger, wrapper, conDetails, 5)
                && ti.intraday_min_move_up_percent(logger, wrapper, conDetails, 0.3))
                || cfg.getBoolean("force_signal", false)) {

            op.setIndicatorOk();
            cf.verifyLogger();

            op.setSearchWarning();

            ArrayList<OptionChainDetails> optChain = wrapper.reqOptChainGeneric(conDetails);

            // filter options chain
            Predicate<OptionChainDetails> filter_tradingClass = opt -> Objects.equals(opt.tradingClass, entry_trading_class);
            Predicate<OptionChainDetails> filter_exchange = opt -> Objects.equals(opt.exchange, exchange);
            // getFirst throws NoSuchElementException when no chain entry has this exact trading
            // class and exchange. This happens outside the retry loop, so the exception is not
            // retried.
            OptionChainDetails filteredOptChain = optChain.stream().filter(filter_tradingClass).filter(filter_exchange).toList().getFirst();
            // get date
            String expirationToTrade = helpers.getDTEString(0);
            logger.fine("filter for expiry date: " + expirationToTrade);

            // verify if target expiry date is available
            if (filteredOptChain.expirations.contains(expirationToTrade)) {
                logger.info(lang_strings.lookup("con_found"));

                ArrayList<String> liabilityLegs = new ArrayList();

                String liabilityLeg = "P";
                // get all strikes
                Set<Double> allOptionsSet = filteredOptChain.strikes;
                // filter for strikes
                Predicate<Double> filterStrikesIC = strike -> {
                    if(strike < underlying_price +5) {
                        return true;
                    }
                    return false;
                };
                Predicate<Double> filterStrikesIC2 = strike -> {
                    if(strike > underlying_price -20) {
                        return true;
                    }
                    return false;
                };
                List<Double> strikes_target = allOptionsSet.stream().filter(filterStrikesIC.and(filterStrikesIC2)).sorted().collect(Collectors.toList());

                // The getBoolean overload without a default throws when remove_used_strikes is
                // missing from the config. When the flag is true, strikes already used by open
                // positions or orders on the put side are taken out of strikes_target before any
                // quote is requested.
                if(cfg.getBoolean("remove_used_strikes")) {
                    logger.fine("put strikes: " + strikes_target.toString());
                    logger.info("removing open positions and orders from the strikes.");
                    helpers.removeOpenPositionAndOrderStrike(logger, wrapper, strikes_target, expirationToTrade, contract.symbol(), liabilityLeg);
                    logger.info("removing open positions and orders from the strikes done");
                    logger.fine("puts after filter" + strikes_target.toString());

                    op.setSearchText(lang_strings.lookup("open_trades_removed"));
                }


                // get details of all options matching the filter
                OptionQuote firstlegFull;
                OptionQuote secondLegFull;
                int runNr = 0;
                // Up to 5 attempts, 5 seconds apart. Quotes are fetched again on every run. Only
                // NoSuchElementException is retried, and it is rethrown on the fifth failure. An
                // interrupt during the wait becomes a RuntimeException.
                while(true)
                {
                    try {
                        // find nearest strike; based on that select 2 strikes (wings)
                        // across all strikes in the chain
                        logger.info("");
                        logger.info("Run Nr.: " + (runNr + 1));
                        List<OptionQuote> strikeList = helpers.validateStrikesAndGetGreeksSPXW(strikes_target, liabilityLeg,
                                expirationToTrade, logger, wrapper, debug);

                        double atm_strike = orderHelper.getNearestStrikeWith5(underlying_price);
                        logger.info("ATM Strike: " + atm_strike);

                        // short leg
                        firstlegFull = strikeList.stream().filter(quote-> {

                            // Exact double equality only works if atm_strike carries the same
                            // value as the strike in the quote. If that strike was filtered out or
                            // removed above, the run fails and retries.
                            if(quote.details.contract().strike() == atm_strike){
                                return true;
                            }
                            return false;
                        }).findFirst().orElseThrow(()-> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short"));
                        logger.info("Short: "+ firstlegFull.getShortDescription());

                        // long leg
                        double long_strike = firstlegFull.details.contract().strike();
                        // The long leg sits 10 points below the short, for example short 5005 and
                        // long 4995. It must still be inside the strike window, above
                        // underlying-20, or no quote matches.
                        long_strike = long_strike-10;
                        final double long_strike_final = long_strike;
                        secondLegFull = strikeList.stream().filter(quote-> {

                            if(quote.details.contract().strike() == long_strike_final){
                                return true;
                            }
                            return false;
                        }).findFirst().orElseThrow(()-> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long"));
                        logger.info("Long: "+ secondLegFull.getShortDescription());
                    }catch (NoSuchElementException nse){
                        runNr = runNr +1;
                        if(runNr == 5){// run for some time
                            throw nse;
                        }else{
                            logger.info(lang_strings.lookup("no_con_found_retry"));
                            logger.info(nse.getMessage());
                            try {
                                TimeUnit.SECONDS.sleep(5);
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            }
                        }
                        continue;
                    }
                    break;
                }

                logger.info("Contracts Selected.");

                // get contract
                firstlegFull.details.contract(wrapper.fetchContractDetailsSynchronously(firstlegFull.details.contract()).getFirst().contract());
                secondLegFull.details.contract(wrapper.fetchContractDetailsSynchronously(secondLegFull.details.contract()).getFirst().contract());
                logger.info("Details received.");

                op.setSearchOk();
                op.setOrderWarning();

                logger.info("Build and Place buy Order");
                double factor = 0.1;
                int trailStopPrice = 0;
                int entryOrderId = orderHelper.EntryCSwithLimitOrderGeneric(firstlegFull, secondLegFull, "SPX", contracts_multiplier, logger, wrapper, account_number, factor, trailStopPrice, cfg.getString("nickname_human"), true, "5cent");

                op.setOrderOk();
                op.setFillWarning();

                logger.info("Wait for Fill.");

                // get entry combo
                int waitfortime = 2;
                OpenOrderDetails parentEntryDetails = orderHelper.waitForOrderToBeFilledOrCancel(entryOrderId, waitfortime, wrapper, logger, lang_strings);

                logger.info("sp entry order: ");
                logger.info(parentEntryDetails.toString());

                // The filled amount is truncated to an int. Zero means the entry is treated as not
                // filled, and both fill and exit are marked as errors.
                int int_final_quantity = (int) parentEntryDetails.getFilled().longValue();
                if (int_final_quantity > 0) {

                    op.setFillOk();
                    op.setExitOk();

                    lang_strings.lookup("trade_succ_opend");

                    cf.verifyLogger();

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }

                    // The position's average price is divided by the contract multiplier and
                    // rounded to cents. For example, 215.0 with a multiplier of "100" gives 2.15.
                    // Positions are requested separately for each leg.
                    double fill_price = Math.round((orderHelper.getAvgPriceOfPosition(firstlegFull.details.contract().conid(), logger, wrapper.getPositionsSync(logger))/Double.valueOf(firstlegFull.details.contract().multiplier()))*100.0)/100.0;


                    double fill_price_long = Math.round((orderHelper.getAvgPriceOfPosition(secondLegFull.details.contract().conid(), logger, wrapper.getPositionsSync(logger))/Double.valueOf(secondLegFull.details.contract().multiplier()))*100.0)/100.0;

                    String strip_url = helpers.buildBPSOptionStratURL(fill_price_long, secondLegFull, fill_price  ,firstlegFull)  ;

                    String quantity = lang_strings.lookup("quantity")+": "+int_final_quantity;
                    cf.verifyLogger();;
                    String optionStrat_url = "OptionStrat: "+strip_url;
                    cf.verifyLogger();;

                    // The notification is only sent when the flag is true. The message names the
                    // strategy by the "name" key.
                    if(cfg.getBoolean("send_telegram_notification", false)){
                        TelegramNotifier tn = new TelegramNotifier();
                        StringBuilder msg = new StringBuilder();
                        msg.append(lang_strings.lookup("entry")+" "+cfg.getString("name"));
                        msg.append( System.lineSeparator());
                        msg.append("Status: "+parentEntryDetails.getStatus()+", Quantity: "+int_final_quantity);
                        msg.append( System.lineSeparator());
                        msg.append(strip_url);
                        msg.append( System.lineSeparator());
                        tn.sendMessage(cfg.getString("telegram_chat_id"), msg.toString(), logger);
                    }
                } else {

                    cf.getOrder().setFillError();
                    cf.getOrder().setExitError();

                    lang_strings.lookup("entry_not_filled");
                    cf.verifyLogger();
                }
            }else{
                // No same-day expiry in the chain. The panel shows the error before the exception
                // ends the method.
                op.setSearchError();
                op.setSearchText(lang_strings.lookup("no_con_found")+" "+expirationToTrade);
                throw new RuntimeException(lang_strings.lookup("no_con_found")+" "+expirationToTrade);
            }
        }else{
            cf.verifyLogger();
        }
    }

    /**
     * Places two separate short legs, a put and a call, on XSP or SPX expiring today, without
     * trade-signal checks. The contract parameters are only set for "XSP" or "SPX". For any other
     * value the trading class and exchange stay empty, so the chain lookup at getFirst throws.
     */
    public void executeRMEIC(Logger logger, EWrapperImpl wrapper, PropertiesConfiguration cfg, ScanFrame sf) {

        ContractHelper ch = new ContractHelper();

        String entry_trading_class = "";
        String exchange = "";
        Contract contract = ch.get_XSP_index();

        // different config for contract based parameters
        String underlying_con = cfg.getString("underlying");
        int range = 0;
        double incement = 0.0;
        double entryminprice = 0.0;
        double shortcall_price = 0;
        double shortput_price = 0;
        double deviation_max = 0.0;
        if(underlying_con.equals("XSP")){
            entry_trading_class = "XSP";
            exchange = "CBOE";
            contract = ch.get_XSP_index();
            range = 80;
            incement = 0.01;
            entryminprice = 0.06;
            shortcall_price = 0.3;
            shortput_price = 0.5;
            deviation_max = 0.1;
        }

        if(underlying_con.equals("SPX")){
            entry_trading_class = "SPXW";
            exchange = "CBOE";
            contract = ch.get_SPX_index();
            // The SPX price targets, deviation and increment are ten times the XSP ones, matching
            // the index's tenfold scale. The strike range is 500 against 80.
            range = 500;
            incement = 0.1;
            entryminprice = 0.6;
            shortcall_price = 3.0;
            shortput_price = 5.0;
            deviation_max = 1.0;
        }

        OrderStatusPanel op = sf.getOrder();
        op.resetAll();

        op.setEntryOk();

        String account_number = cfg.getString("account_id");
        boolean debug = cfg.getBoolean("debug", false);
        int contracts_multiplier = cfg.getInt("contracts_multiplier");

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", otherSymbols);

        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        // try to reconnect
        if(!wrapper.isConnected()){
            wrapper = reconnectTWSifNotConnected(logger, wrapper, cfg);
        }
        if (!wrapper.isConnected()){
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }
        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, wrapper, cfg);

        op.setConnectionOk();
        op.setPriceWarning();

        // get contract and contract details
        logger.info("Validate: "+ contract.symbol());
        List<ContractDetails> conDetailsList = wrapper.fetchContractDetailsSynchronously(contract);
        // getFirst throws NoSuchElementException on an empty result before the null check is
        // reached. The check only catches a null first element.
        ContractDetails conDetails = conDetailsList.getFirst();
        if(conDetails == null){
            throw new RuntimeException(lang_strings.lookup("ul_not_found"));
        }
        logger.info( "Validated: "+ conDetails.longName() );

        op.setPriceText("");
        double underlyingPrice = getAndPrintUnderlyingPrice(logger, wrapper, contract, conDetails);
        op.setPriceText(contract.symbol() + ": " + underlyingPrice);
        op.setPriceOk();
        // indicator deactivated
        logger.info("indicator ignored");
        op.setIndicatorText("ignored");
        op.setIndicatorOk();

        op.setSearchWarning();

        ArrayList<OptionChainDetails> optChain = wrapper.reqOptChainGeneric(conDetails);

        // filter for trading class / exchange
        final String final_trading_class = entry_trading_class;
        Predicate<OptionChainDetails> filter_tradingClass = opt -> Objects.equals(opt.tradingClass, final_trading_class);
        final String final_exchange = exchange;
        Predicate<OptionChainDetails> filter_exchange = opt -> Objects.equals(opt.exchange, final_exchange);
        OptionChainDetails filteredOptChain = optChain.stream().filter(filter_tradingClass).filter(filter_exchange).toList().getFirst();
        // get date
        String expirationToTrade = helpers.getDTEString(0);
        logger.fine("filter for expiry date: "+expirationToTrade);

        // verify if target expiry date is available
        if(filteredOptChain.expirations.contains(expirationToTrade)){
            logger.info(lang_strings.lookup("con_found"));

            // get all strikes
            Set<Double> allStrikesSet_raw = filteredOptChain.strikes;
            double finalUnderlyingPrice2 = underlyingPrice;
            // Puts are kept strictly between price-range and price, and calls strictly between
            // price and price+range. For example, XSP at 500.3 with range 80 keeps puts 420.3 < s
            // < 500.3 and calls 500.3 < s < 580.3. A strike exactly at the price belongs to
            // neither list.
            Predicate<Double> PutFilterStrikesIron = strike -> {
                if(strike < finalUnderlyingPrice2 + 0)
                {
                    return true;
                }
                return false;
            };
            final int final_range2 = range;
            Predicate<Double> PutFilterStrikesIron2 = strike -> {
                if(strike > finalUnderlyingPrice2 -final_range2)
                {
                    return true;
                }
                return false;
            };
            Predicate<Double> CallFilterStrikesIron = strike -> {
                if(strike < finalUnderlyingPrice2 + final_range2)
                {
                    return true;
                }
                return false;
            };
            Predicate<Double> CallFilterStrikesIron2 = strike -> {
                if(strike > finalUnderlyingPrice2 - 0)
                {
                    return true;
                }
                return false;
            };
            List<Double> allStrikesPutFiltered_raw = allStrikesSet_raw.stream().filter(PutFilterStrikesIron.and(PutFilterStrikesIron2)).sorted().collect(Collectors.toList());
            List<Double> allStrikesCallFiltered_raw = allStrikesSet_raw.stream().filter(CallFilterStrikesIron.and(CallFilterStrikesIron2)).sorted().collect(Collectors.toList());

            logger.fine("put strikes: "+allStrikesPutFiltered_raw.toString());
            logger.info("removing open positions and orders from the strikes.");

            // Put and call strikes are cleaned separately, each with its own right, so a used
            // strike is only dropped from the matching side.
            helpers.removeOpenPositionAndOrderStrike( logger,  wrapper,  allStrikesPutFiltered_raw,  expirationToTrade,  contract.symbol(),"P");

            logger.info("removing open positions and orders from the strikes done");
            logger.fine("puts after filter"+allStrikesPutFiltered_raw.toString());

            logger.fine("call strikes: "+allStrikesCallFiltered_raw.toString());
            logger.info("removing open positions and orders from the strikes.");
            helpers.removeOpenPositionAndOrderStrike( logger,  wrapper,  allStrikesCallFiltered_raw,  expirationToTrade,  contract.symbol(),"C");
            logger.info("removing open positions and orders from the strikes done");
            logger.fine("call after filter"+allStrikesCallFiltered_raw.toString());

            op.setSearchText(lang_strings.lookup("open_trades_removed"));
            logger.info("Search for Contracts matching the specified criteria.");

            // get details of all options matching the filter
            OptionQuote sp_ic;
            OptionQuote sc_ic;
            int runNr = 0;
            // Up to 3 attempts, 5 seconds apart. The NoSuchElementException is rethrown on the
            // third failure. If the underlying matches neither branch below, both lists stay empty
            // and every run fails.
            while(true)
            {
                final double shortputprice3 = shortput_price;
                final double deviation_max3 = deviation_max;
                try {
                    logger.info("");
                    logger.info("Run Nr.: "+(runNr+1));
                    // depending on call / put; get greeks for puts / calls
                    List<OptionQuote> strikeListRaw_put = List.of();
                    List<OptionQuote> strikeListRaw_call = List.of();

                    if(underlying_con.equals("XSP")) {
                        strikeListRaw_put = helpers.validateStrikesAndGetGreeksXSPFastAskOnly(allStrikesPutFiltered_raw, "P", expirationToTrade, logger, wrapper, debug);
                        strikeListRaw_call = helpers.validateStrikesAndGetGreeksXSPFastAskOnly(allStrikesCallFiltered_raw, "C", expirationToTrade, logger, wrapper, debug);
                    }
                    if(underlying_con.equals("SPX")) {
                        strikeListRaw_put = helpers.validateStrikesAndGetGreeksSPXWFast(allStrikesPutFiltered_raw, "P", expirationToTrade, logger, wrapper, debug);
                        strikeListRaw_call = helpers.validateStrikesAndGetGreeksSPXWFast(allStrikesCallFiltered_raw, "C", expirationToTrade, logger, wrapper, debug);
                    }

                    // short put: mid price closest to the target price within the allowed deviation
                    sp_ic = strikeListRaw_put.stream().filter(put-> ((((put.bidPrice+put.askPrice)/2)>=shortputprice3-deviation_max3) )).filter(put->(((put.bidPrice+put.askPrice)/2)<=shortputprice3+deviation_max3)).min(Comparator.comparingDouble( put_ -> Math.abs((((put_.bidPrice+put_.askPrice)/2))-shortputprice3))).orElseThrow(()-> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria")+" Short Put"));
                    logger.info("SP: "+sp_ic.getShortDescription());

                    final double shortcallprice3 = shortcall_price;
                    // short call: mid price closest to the target price within the allowed deviation
                    sc_ic = strikeListRaw_call.stream().filter(call-> ((((call.bidPrice+call.askPrice)/2)>=shortcallprice3-deviation_max3) )).filter(call->(((call.bidPrice+call.askPrice)/2)<=shortcallprice3+deviation_max3)).min(Comparator.comparingDouble( call_ -> Math.abs((((call_.bidPrice+call_.askPrice)/2))-shortcallprice3))).orElseThrow(()-> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria")+" Short Call"));
                    logger.info("SC: "+sc_ic.getShortDescription());
                }catch (NoSuchElementException nse){
                    runNr = runNr +1;
                    if(runNr ==3){// run for some time
                        throw nse;
                    }else{
                        logger.info(lang_strings.lookup("no_con_found_retry"));
                        logger.info(nse.getMessage());
                        try {
                            TimeUnit.SECONDS.sleep(5);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    continue;
                }
                break;
            }
            logger.info("Contracts Selected.");

            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            sp_ic.details.contract(wrapper.fetchContractDetailsSynchronously(sp_ic.details.contract()).getFirst().contract());
            sc_ic.details.contract(wrapper.fetchContractDetailsSynchronously(sc_ic.details.contract()).getFirst().contract());
            logger.info("Details received.");

            // The legs are requoted after the contract refresh, and these fresh quotes, not the
            // selection quotes, are what get ordered.
            OptionQuote optdet_sp_ic = orderHelper.getOptionDetails(sp_ic.details, wrapper);
            OptionQuote optdet_sc_ic = orderHelper.getOptionDetails(sc_ic.details, wrapper);
            logger.info("Short Put:");
            logger.info(optdet_sp_ic.getShortDescription());

            logger.info("Short Call:");
            logger.info(optdet_sc_ic.getShortDescription());

            op.setSearchOk();
            op.setOrderWarning();

            logger.info("Build and Place buy Order");
            // The put leg is sized at twice contracts_multiplier and the call leg at three times.
            // For example, a multiplier of 1 gives 2 puts and 3 calls.
            int entryOrderId_sp_ic = orderHelper.entry_order_complete_leg_naked_short_with_sl_generic( logger, wrapper,account_number,cfg.getString("nickname_human"), contracts_multiplier<<1,  optdet_sp_ic,incement, entryminprice, 80.0);
            int entryOrderId_sc_ic = orderHelper.entry_order_complete_leg_naked_short_with_sl_generic( logger, wrapper,account_number,cfg.getString("nickname_human"), contracts_multiplier*3,  optdet_sc_ic,incement, entryminprice, 80.0);

            op.setOrderOk();
            op.setFillWarning();

            logger.info("Wait for Fill.");

            // get entry orders
            int waitfortime = 5;
            // The waits run one after the other, so waiting on the call order only starts once the
            // put wait has returned.
            OpenOrderDetails parentEntryDetails = orderHelper.waitForOrderToBeFilledOrCancel(entryOrderId_sp_ic, waitfortime, wrapper, logger, lang_strings);
            OpenOrderDetails parentEntryDetailsCall = orderHelper.waitForOrderToBeFilledOrCancel(entryOrderId_sc_ic, waitfortime, wrapper, logger, lang_strings);

            logger.info("calls entry order: ");
            logger.info(parentEntryDetails.toString());
            logger.info("puts entry order: ");
            logger.info(parentEntryDetailsCall.toString());

            // The filled quantity is not checked on this path. Fill and exit are set to OK as soon
            // as both waits return.
            op.setFillOk();
            op.setExitOk();

            if(cfg.getBoolean("send_telegram_notification", false)){
                TelegramNotifier tn = new TelegramNotifier();
                StringBuilder msg = new StringBuilder();
                msg.append(lang_strings.lookup("entry")+" "+cfg.getString("nickname_human")+" Trade");
                msg.append( System.lineSeparator());
                tn.sendMessage(cfg.getString("telegram_chat_id"), msg.toString(), logger);
            }
        }else{
            op.setSearchError();
            op.setSearchText(lang_strings.lookup("no_con_found")+" "+expirationToTrade);
            throw new RuntimeException(lang_strings.lookup("no_con_found")+" "+expirationToTrade);
        }
    }

/**
 * Entry routines for short option trades. Each method steps through connection, price, search,
 * order and fill, and updates the scan frame's order panel after every step.
 */

    /**
     * Supplies every log and error text. It must be set before either method runs, since both
     * dereference it on their error paths.
     */

    /**
     * Sells a put and a call on the next ES future's option chain. Any step that finds no
     * connection, contract, chain or quotes ends the run with an exception rather than a partial
     * trade, except once orders are placed.
     */
    public void executeRMEICFuture(Logger ultimate_strategy_logger, EWrapperImpl impl, PropertiesConfiguration configuration, ScanFrame scanFrame) {
        Contract es_fop;
        ContractHelper contractHelper = new ContractHelper();
        ContractDetails es_fop_details = contractHelper.validateAndGetNextFutureContract(ultimate_strategy_logger, "ES", impl);

        String multiplier = "50";
        double target_credit_sp = 5.0;
        double target_credit_sc = 3.0;
        int strike_range = 800;
        double tolerance = 1;
        double sl_percent = 120.0;

        es_fop = es_fop_details.contract();

        // The panel is reset first, so status lights from an earlier run never mix with this one.
        OrderStatusPanel orderStatusPanel = scanFrame.getOrder();
        orderStatusPanel.resetAll();
        orderStatusPanel.setEntryOk();

        // Determine Account Nr.
        String accountId = configuration.getString("account_id");
        boolean debug_ = configuration.getBoolean("debug", false);
        int contracts_multiplier = configuration.getInt("contracts_multiplier");

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", otherSymbols);

        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        if (!impl.isConnected()) {
            // The reconnect may hand back a new client. It is used for the rest of this call only,
            // because reassigning the parameter does not change the caller's reference.
            impl = reconnectTWSifNotConnected(ultimate_strategy_logger, impl, configuration);
        }

        // Checked again because the reconnect attempt may still leave the client disconnected.
        if (!impl.isConnected()) {
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        setMarketDataPrintTimeAndCheckMultipleAccounts(ultimate_strategy_logger, impl, configuration);

        orderStatusPanel.setConnectionOk();
        orderStatusPanel.setPriceWarning();

        ultimate_strategy_logger.info("Validate: " + es_fop.symbol());

        ContractDetails uc_cd;

        uc_cd = impl.fetchContractDetailsSynchronously(es_fop).getFirst();
        if (uc_cd == null) {
            throw new RuntimeException(lang_strings.lookup("ul_not_found"));
        }
        ultimate_strategy_logger.info("Validated: " + uc_cd.longName());

        orderStatusPanel.setPriceText("");

        double uc_price = getAndPrintUnderlyingPrice(ultimate_strategy_logger, impl, es_fop, uc_cd);
        orderStatusPanel.setPriceText(es_fop.symbol() + ": " + uc_price);

        orderStatusPanel.setPriceOk();

        ultimate_strategy_logger.info("indicator ignored");
        String mode = "ignored";

        orderStatusPanel.setIndicatorText(mode);
        orderStatusPanel.setIndicatorOk();

        // First: find opt chain for ES:
        orderStatusPanel.setSearchWarning();


        // Only chains that list the expiry for offset 0 and report a multiplier equal to the
        // string "50" are kept below.
        ArrayList<OptionChainDetails> ocds = impl.reqOptChainGeneric(uc_cd);
        int offset = 0;
        String expiry_short = helpers.getDTEString(offset);
        ultimate_strategy_logger.fine("filter for expiry date: " + expiry_short);

        Predicate<OptionChainDetails> date_filtering = contract_details -> contract_details.expirations.contains(expiry_short);
        Predicate<OptionChainDetails> multiplier_filtering = contract_details -> Objects.equals(contract_details.multiplier, multiplier);

        List<OptionChainDetails> filtered_contract_details = ocds.stream()
                .filter(date_filtering)
                .filter(multiplier_filtering)
                .toList();

        if (!filtered_contract_details.isEmpty()) {

            ultimate_strategy_logger.info(lang_strings.lookup("con_found"));
            // If several chains match the expiry and multiplier, only the first is used.
            OptionChainDetails ocd = filtered_contract_details.getFirst();
            ultimate_strategy_logger.info(ocd.toString());
            Set<Double> put_strikes_set = ocd.strikes;
            double ul_price_put = uc_price;

            // put strikes lie below the underlying price, call strikes above it
            Predicate<Double> startingAt_ul_put = strike -> strike < uc_price+0;
            Predicate<Double> endingAt_ul_put = strike -> strike > ul_price_put-strike_range;

            List<Double> put_strikes_short = put_strikes_set.stream()
                    .filter(startingAt_ul_put.and(endingAt_ul_put))
                    .sorted()
                    .collect(Collectors.toList());

            Set<Double> call_strikes_set = ocd.strikes;
            double ul_price_call = uc_price;

            Predicate<Double> endingAt_ul_call = strike -> strike < ul_price_call+strike_range;
            Predicate<Double> startingAt_ul_call = strike -> strike > ul_price_call-0;

            List<Double> call_strikes_short = call_strikes_set.stream()
                    .filter(endingAt_ul_call.and(startingAt_ul_call))
                    .sorted()
                    .collect(Collectors.toList());

            // remove strikes with open trades:
            List<Double> sp_strikes = put_strikes_short;
            List<Double> sc_strikes = call_strikes_short;
            // sp_strikes and sc_strikes are the same list objects as put_strikes_short and
            // call_strikes_short, not copies, so any strike the helper removes in place is also
            // gone from the lists priced in the search loop below.
            helpers.removeOpenPositionAndOrderStrikeFOP(ultimate_strategy_logger, impl, sp_strikes, expiry_short, es_fop.symbol(), "P");
            helpers.removeOpenPositionAndOrderStrikeFOP(ultimate_strategy_logger, impl, sc_strikes, expiry_short, es_fop.symbol(), "C");

            orderStatusPanel.setSearchText(lang_strings.lookup("open_trades_removed"));

            // search for suitable short_put and short_call in a loop:
            OptionQuote short_put;
            OptionQuote short_call;
            int run_nr = 0;

            ultimate_strategy_logger.info("Search for Contracts matching the specified criteria.");

            // Each run reprices both sides from scratch. A missing put throws before the call is
            // searched. The loop exits by the break below only when both legs were found.
            while (true) {
                try {
                    ultimate_strategy_logger.info("");
                    ultimate_strategy_logger.info("Run Nr.: " + (run_nr + 1));

                    List<OptionQuote> loquotes_put_short = List.of();
                    List<OptionQuote> loquotes_call_short = List.of();

                    loquotes_put_short = helpers.validateStrikesAndGetGreeksGenericFutureOptionsFast(uc_cd, put_strikes_short, "P",  expiry_short, ultimate_strategy_logger, impl, debug_);
                    loquotes_call_short = helpers.validateStrikesAndGetGreeksGenericFutureOptionsFast(uc_cd, call_strikes_short, "C", expiry_short, ultimate_strategy_logger, impl, debug_);

                    // take the quote whose mid price is nearest to the target credit
                    short_put = loquotes_put_short.stream()
                            .filter(i -> ( i.bidPrice + i.askPrice ) / 2 >= target_credit_sp - tolerance)
                            .filter(i -> ( i.bidPrice + i.askPrice ) / 2 <= target_credit_sp + tolerance)
                            .min(Comparator.comparingDouble(i -> Math.abs(((i.bidPrice + i.askPrice) / 2) - target_credit_sp) ))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put"));
                    ultimate_strategy_logger.info("SP: " + short_put.getShortDescription());

                    short_call = loquotes_call_short.stream()
                            .filter(i -> ( i.bidPrice + i.askPrice ) / 2 >= target_credit_sc - tolerance)
                            .filter(i -> ( i.bidPrice + i.askPrice ) / 2 <= target_credit_sc + tolerance)
                            .min(Comparator.comparingDouble(i -> Math.abs((( i.bidPrice + i.askPrice ) / 2 ) - target_credit_sc) ))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Call"));
                    ultimate_strategy_logger.info("SC: " + short_call.getShortDescription());

                } catch (NoSuchElementException e) {
                    // At most three runs with a 5 second pause between them. The third
                    // NoSuchElementException is rethrown to the caller.
                    run_nr++;
                    if (run_nr == 3) {
                        throw e;
                    } else {
                        ultimate_strategy_logger.info(lang_strings.lookup("no_con_found_retry"));
                        ultimate_strategy_logger.info(e.getMessage());
                        try {
                            TimeUnit.SECONDS.sleep(5);
                            continue;
                        } catch (InterruptedException ie) {
                            throw new RuntimeException(ie);
                        }
                    }
                }
                break;
            }

            ultimate_strategy_logger.info("Contracts Selected.");

            // validate Options
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            // The validated contract replaces the one inside the quote before order details are
            // built. An empty result makes getFirst throw, and this step is not retried.
            List<ContractDetails> cds1 = impl.fetchContractDetailsSynchronously(short_put.details.contract());
            ContractDetails cd1 = cds1.getFirst();
            short_put.details.contract(cd1.contract());

            List<ContractDetails> cds2 = impl.fetchContractDetailsSynchronously(short_call.details.contract());
            ContractDetails cd2 = cds2.getFirst();
            short_call.details.contract(cd2.contract());

            ultimate_strategy_logger.info("Details received.");

            // call, assign and log the result:

            OptionQuote bo1 = orderHelper.getOptionDetails(short_put.details, impl);
            OptionQuote bo2 = orderHelper.getOptionDetails(short_call.details, impl);
            ultimate_strategy_logger.info("Short Put:");
            ultimate_strategy_logger.info(bo1.getShortDescription());
            ultimate_strategy_logger.info("Short Call:");
            ultimate_strategy_logger.info(bo2.getShortDescription());
            orderStatusPanel.setSearchOk();

            orderStatusPanel.setOrderWarning();

            // place short trade:
            ultimate_strategy_logger.info("Build and Place buy Order");
            // Quantities are 2 × contracts_multiplier puts and 3 × contracts_multiplier calls,
            // both with the 120 percent stop-loss value; a multiplier of 1 gives 2 puts and 3
            // calls.
            int orderId_sp =  orderHelper.entry_order_complete_leg_naked_short_with_sl_future_options(ultimate_strategy_logger, impl, accountId, configuration.getString("nickname_human"), 2*contracts_multiplier, bo1, sl_percent);
            int orderId_sc =  orderHelper.entry_order_complete_leg_naked_short_with_sl_future_options(ultimate_strategy_logger, impl, accountId, configuration.getString("nickname_human"), 3*contracts_multiplier, bo2, sl_percent);

            orderStatusPanel.setOrderOk();

            orderStatusPanel.setFillWarning();

            ultimate_strategy_logger.info("Wait for Fill.");

            // Both orders are already placed before either wait starts, so the call order is live
            // while the put fill is awaited.
            OpenOrderDetails oodSP_buy = orderHelper.waitForOrderToBeFilledOrCancel(orderId_sp, 5, impl, ultimate_strategy_logger, lang_strings);
            OpenOrderDetails oodSC_buy = orderHelper.waitForOrderToBeFilledOrCancel(orderId_sc, 5, impl, ultimate_strategy_logger, lang_strings);

            ultimate_strategy_logger.info("calls entry order: ");
            ultimate_strategy_logger.info(oodSP_buy.toString());

            ultimate_strategy_logger.info("puts entry order: ");
            ultimate_strategy_logger.info(oodSC_buy.toString());
            orderStatusPanel.setFillOk();

            orderStatusPanel.setExitOk();
            // run after opening the trade:

            boolean sendNotification = configuration.getBoolean("send_telegram_notification", false);
            // Sent only when send_telegram_notification is set, because it defaults to false. The
            // message is sent only after both fills were awaited.
            if (sendNotification) {
                new TelegramNotifier();
                StringBuilder telegramMessage = new StringBuilder();
                telegramMessage.append(lang_strings.lookup("entry") + " " + configuration.getString("name") + " Trade");
                telegramMessage.append(System.lineSeparator());

                TelegramNotifier.sendMessage(configuration.getString("telegram_chat_id"), telegramMessage.toString(), ultimate_strategy_logger);

            }

        } else {

            // No chain matched the expiry and multiplier. The panel shows the error before the
            // exception ends the run.
            orderStatusPanel.setSearchError();
            orderStatusPanel.setSearchText(lang_strings.lookup("no_con_found") + " " + expiry_short);
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " +  expiry_short);

        }
    }



    /**
     * Reads the underlying ("XSP" or "SPX") from the configuration and sells a single put or call,
     * depending on whether EMA5 is above EMA40.
     */
    public void executeRMEICbyTrendOneSide(Logger ultimate_strategy_logger, EWrapperImpl impl, PropertiesConfiguration configuration, ScanFrame scanFrame) {
        ContractHelper contractHelper = new ContractHelper();

        String tradingClass = "";
        String exchange = "";
        // Defaults to XSP until the checks below pick the contract from the configured underlying.
        Contract underlyingContract = contractHelper.get_XSP_index();
        int strikeDeltaFromUnderlying = 0;
        double targetCreditSC = 0;
        double targetCreditSP = 0;
        double targetCreditOFFSET = 0;
        double minCredit = 0;

        double tolerance = 0;


        String underlying;
        underlying = configuration.getString("underlying");


        // For any other underlying the parameters keep their empty or zero defaults. With a strike
        // delta of 0 both strike ranges come out empty, since no strike can lie strictly between
        // price - 0 and price.
        if (underlying.equals("XSP")) {
            underlyingContract = contractHelper.get_XSP_index();
            tradingClass = "XSP";
            exchange = "CBOE";
            strikeDeltaFromUnderlying = 80;
            targetCreditOFFSET = 0.01;
            minCredit = 0.06;
            targetCreditSC = 0.3;
            targetCreditSP = 0.5;
            tolerance = 0.1;


        }

        // Every SPX credit figure here is ten times the XSP one (offset, minimum credit, both
        // targets and tolerance); the strike delta is 500 against 80.
        if (underlying.equals("SPX")) {
            underlyingContract = contractHelper.get_SPX_index();
            tradingClass = "SPXW";
            exchange = "CBOE";
            strikeDeltaFromUnderlying = 500;
            targetCreditOFFSET = 0.1;
            minCredit = 0.6;
            targetCreditSC = 3.0;
            targetCreditSP = 5.0;
            tolerance = 1.0;
        }

        OrderStatusPanel orderStatusPanel = scanFrame.getOrder();
        orderStatusPanel.resetAll();
        orderStatusPanel.setEntryOk();
        // Determine Account Nr.
        String accountId = configuration.getString("account_id");
        boolean debug_ = configuration.getBoolean("debug", false);
        int contracts_multiplier = configuration.getInt("contracts_multiplier");

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", otherSymbols);

        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        if (!impl.isConnected()) {
            impl = reconnectTWSifNotConnected(ultimate_strategy_logger, impl, configuration);
        }

        if (!impl.isConnected()) {
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        setMarketDataPrintTimeAndCheckMultipleAccounts(ultimate_strategy_logger, impl, configuration);

        orderStatusPanel.setConnectionOk();
        orderStatusPanel.setPriceWarning();

        ultimate_strategy_logger.info("Validate: " + underlyingContract.symbol());

        ContractDetails uc_cd;

        uc_cd = impl.fetchContractDetailsSynchronously(underlyingContract).getFirst();
        if (uc_cd == null) {
            throw new RuntimeException(lang_strings.lookup("ul_not_found"));
        }
        ultimate_strategy_logger.info("Validated: " + uc_cd.longName());

        orderStatusPanel.setPriceText("");

        double uc_price = getAndPrintUnderlyingPrice(ultimate_strategy_logger, impl, underlyingContract, uc_cd);
        orderStatusPanel.setPriceText(underlyingContract.symbol() + ": " + uc_price);

        orderStatusPanel.setPriceOk();

        TechnIndicators technIndicators = new TechnIndicators();
        int attepmts2 = 0;

        while (true) {

            // only fetching the trend indicator is retried
            boolean trend_is_up;
            try {
                // Only this indicator call is retried. The counter is never reset, so the third
                // exception is rethrown, and the continue below reruns only this fetch.
                trend_is_up = technIndicators.ema5_above_ema40(ultimate_strategy_logger, impl, uc_cd);
            } catch (Exception e) {
                if (++attepmts2 == 3) {
                    throw e;
                }
                ultimate_strategy_logger.warning("error fetching data from the tws, retry in 5 sec");


                try {
                    TimeUnit.SECONDS.sleep(5);
                    continue;
                } catch (InterruptedException ie) {
                    throw new RuntimeException(ie);
                }
            }

            char side;
            // Only one side is traded: an up trend sells a put, otherwise a call.
            if (trend_is_up) {
                side = 'P';
            } else {
                side = 'C';
            }

            orderStatusPanel.setIndicatorOk();

            // First: find opt chain -> specific per index (XSP or SPXW)
            orderStatusPanel.setSearchWarning();


            ArrayList<OptionChainDetails> ocds = impl.reqOptChainGeneric(uc_cd);

            final String finalTradingClass = tradingClass;
            Predicate<OptionChainDetails> tradingClass_filtering = contract_details -> Objects.equals(contract_details.tradingClass, finalTradingClass);
            final String finalExchange = exchange;
            Predicate<OptionChainDetails> exchange_filtering = contract_details -> Objects.equals(contract_details.exchange, finalExchange);

            List<OptionChainDetails> filtered_contract_details = ocds.stream()
                    .filter(tradingClass_filtering)
                    .filter(exchange_filtering)
                    .toList();


            // getFirst throws NoSuchElementException when no chain matches the trading class and
            // exchange. Nothing in this method catches it.
            OptionChainDetails filtered_contract_detail = filtered_contract_details.getFirst();

            int offset = 0;
            String expiry_short = helpers.getDTEString(offset);
            ultimate_strategy_logger.fine("filter for expiry date: " + expiry_short);

            // The expiry is checked on that first matching chain only. Another chain with the same
            // class and exchange is not considered.
            if (filtered_contract_detail.expirations.contains(expiry_short)) {
                ultimate_strategy_logger.info(lang_strings.lookup("con_found"));
                Set<Double> strikes_set = filtered_contract_detail.strikes;
                double ul_price_put = uc_price;

                final int finalStrikeDelta = strikeDeltaFromUnderlying;
                // XSP example: price 500 and delta 80 give puts with 420 < strike < 500 and calls
                // with 500 < strike < 580.
                Predicate<Double> startingAt_ul_put = strike -> strike < uc_price+0;
                Predicate<Double> endingAt_ul_put = strike -> strike > ul_price_put - finalStrikeDelta;

                List<Double> put_strikes_short = strikes_set.stream()
                        .filter(startingAt_ul_put.and(endingAt_ul_put))
                        .sorted()
                        .collect(Collectors.toList());


                double ul_price_call = uc_price;

                Predicate<Double> endingAt_ul_call = strike -> strike < uc_price + finalStrikeDelta;
                Predicate<Double> startingAt_ul_call = strike -> strike > ul_price_call - 0;

                List<Double> call_strikes_short = strikes_set.stream()
                        .filter(endingAt_ul_call.and(startingAt_ul_call))
                        .sorted()
                        .collect(Collectors.toList());

                // remove strikes with open trades:
                List<Double> sp_strikes = put_strikes_short;
                List<Double> sc_strikes = call_strikes_short;
                String expiry = expiry_short;
                if (side == 'P') {
                    ultimate_strategy_logger.fine("put strikes: " + sp_strikes.toString());
                    ultimate_strategy_logger.info("removing open positions and orders from the strikes.");
                    helpers.removeOpenPositionAndOrderStrike(ultimate_strategy_logger, impl, sp_strikes, expiry, underlyingContract.symbol(), "P");
                    ultimate_strategy_logger.info("removing open positions and orders from the strikes done");
                    ultimate_strategy_logger.fine("puts after filter" + put_strikes_short.toString());
                }

                if (side == 'C') {
                    ultimate_strategy_logger.fine("call strikes: " + sc_strikes.toString());
                    ultimate_strategy_logger.info("removing open positions and orders from the strikes.");
                    helpers.removeOpenPositionAndOrderStrike(ultimate_strategy_logger, impl, sc_strikes, expiry, underlyingContract.symbol(), "C");
                    ultimate_strategy_logger.info("removing open positions and orders from the strikes done");
                    ultimate_strategy_logger.fine("call after filter" + call_strikes_short.toString());
                }

                orderStatusPanel.setSearchText(lang_strings.lookup("open_trades_removed"));


                // search for suitable short_put and short_call in a loop:
                OptionQuote short_put = null;
                OptionQuote short_call = null;
                int run_nr = 0;

                ultimate_strategy_logger.info("Search for Contracts matching the specified criteria.");

                while (true) {
                    try {
                        ultimate_strategy_logger.info("");
                        ultimate_strategy_logger.info("Run Nr.: " + (run_nr + 1));


                        List<OptionQuote> loquotes_put_short = List.of();
                        List<OptionQuote> loquotes_call_short = List.of();

                        // The lists for the side not traded stay empty and are never searched.
                        if (underlying.equals("XSP")) {
                            if (side == 'P') {
                                loquotes_put_short = helpers.validateStrikesAndGetGreeksXSPFastAskOnly(put_strikes_short, "P", expiry_short, ultimate_strategy_logger, impl, debug_);
                            }
                            if (side == 'C') {
                                loquotes_call_short = helpers.validateStrikesAndGetGreeksXSPFastAskOnly(call_strikes_short, "C", expiry_short, ultimate_strategy_logger, impl, debug_);
                            }


                        }

                        if (underlying.equals("SPX")) {
                            if (side == 'P') {
                                loquotes_put_short = helpers.validateStrikesAndGetGreeksSPXWFast(put_strikes_short, "P", expiry_short, ultimate_strategy_logger, impl, debug_);
                            }
                            if (side == 'C') {
                                loquotes_call_short = helpers.validateStrikesAndGetGreeksSPXWFast(call_strikes_short, "C", expiry_short, ultimate_strategy_logger, impl, debug_);
                            }
                        }

                        // get quote nearest to the target

                        double finalTargetCreditSP = targetCreditSP;
                        double finalTolerance = tolerance;
                        // XSP put window: target 0.5 ± 0.1 keeps mids from 0.4 to 0.6. For SPX the
                        // window is 5.0 ± 1.0.
                        if (side == 'P') {


                            short_put = loquotes_put_short.stream()
                                    .filter(i -> (i.bidPrice + i.askPrice) / 2 >= finalTargetCreditSP - finalTolerance)
                                    .filter(i -> (i.bidPrice + i.askPrice) / 2 <= finalTargetCreditSP + finalTolerance)
                                    .min(Comparator.comparingDouble(i -> Math.abs(((i.bidPrice + i.askPrice) / 2) - finalTargetCreditSP)))
                                    .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put"));
                            ultimate_strategy_logger.info("SP: " + short_put.getShortDescription());
                        }


                        if (side == 'C') {
                            double finalTargetCreditSC = targetCreditSC;
                            short_call = loquotes_call_short.stream()
                                    .filter(i -> (i.bidPrice + i.askPrice) / 2 >= finalTargetCreditSC - finalTolerance)
                                    .filter(i -> (i.bidPrice + i.askPrice) / 2 <= finalTargetCreditSC + finalTolerance)
                                    .min(Comparator.comparingDouble(i -> Math.abs((((i.bidPrice + i.askPrice) / 2) - finalTargetCreditSC))))
                                    .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Call"));
                            ultimate_strategy_logger.info("SC: " + short_call.getShortDescription());
                        }

                    } catch (NoSuchElementException e) {
                        run_nr++;
                        if (run_nr == 3) {
                            throw e;
                        } else {
                            ultimate_strategy_logger.info(lang_strings.lookup("no_con_found_retry"));
                            ultimate_strategy_logger.info(e.getMessage());
                            try {
                                TimeUnit.SECONDS.sleep(5);
                                continue;
                            } catch (InterruptedException ie) {
                                throw new RuntimeException(ie);
                            }
                        }
                    }
                    break;
                }

                ultimate_strategy_logger.info("Contracts Selected.");

                // validate
                try {
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

                // call, assign and log the result:
                OptionQuote bo1 = null;
                OptionQuote bo2 = null;


                // short_put and short_call are non-null only for the side chosen above. This block
                // and the call block test the same side, so the null leg is never read.
                if (side == 'P') {
                    List<ContractDetails> cds1 = impl.fetchContractDetailsSynchronously(short_put.details.contract());
                    ContractDetails cd1 = cds1.getFirst();
                    short_put.details.contract(cd1.contract());
                    bo1 = orderHelper.getOptionDetails(short_put.details, impl);
                    ultimate_strategy_logger.info("Details received.");
                    ultimate_strategy_logger.info("Short Put:");
                    ultimate_strategy_logger.info(bo1.getShortDescription());
                    orderStatusPanel.setSearchOk();

                    orderStatusPanel.setOrderWarning();

                    // place short trade:
                    ultimate_strategy_logger.info("Build and Place buy Order");
                    // Puts are sized 2 × contracts_multiplier and calls 3 × contracts_multiplier.
                    // The credit offset, minimum credit and 150 percent stop-loss value are passed
                    // through.
                    int orderId_sp = orderHelper.entry_order_complete_leg_naked_short_with_sl_generic(ultimate_strategy_logger, impl, accountId, configuration.getString("nickname_human"), 2 * contracts_multiplier, bo1, targetCreditOFFSET, minCredit, 150.0);

                    ultimate_strategy_logger.info("Wait for Fill.");

                    OpenOrderDetails oodSP_buy = orderHelper.waitForOrderToBeFilledOrCancel(orderId_sp, 5, impl, ultimate_strategy_logger, lang_strings);

                    ultimate_strategy_logger.info("puts entry order: ");
                    ultimate_strategy_logger.info(oodSP_buy.toString());
                }

                if (side == 'C') {
                    List<ContractDetails> cds2 = null;
                    cds2 = impl.fetchContractDetailsSynchronously(short_call.details.contract());
                    ContractDetails cd2 = cds2.getFirst();
                    short_call.details.contract(cd2.contract());

                    ultimate_strategy_logger.info("Details received.");
                    bo2 = orderHelper.getOptionDetails(short_call.details, impl);

                    ultimate_strategy_logger.info("Short Call:");
                    ultimate_strategy_logger.info(bo2.getShortDescription());
                    orderStatusPanel.setSearchOk();

                    orderStatusPanel.setOrderWarning();

                    // place short trade:
                    ultimate_strategy_logger.info("Build and Place buy Order");
                    int orderId_sc = orderHelper.entry_order_complete_leg_naked_short_with_sl_generic(ultimate_strategy_logger, impl, accountId, configuration.getString("nickname_human"), 3 * contracts_multiplier, bo2, targetCreditOFFSET, minCredit, 150.0);
                    ultimate_strategy_logger.info("Wait for Fill.");

                    OpenOrderDetails oodSC_buy = orderHelper.waitForOrderToBeFilledOrCancel(orderId_sc, 5, impl, ultimate_strategy_logger, lang_strings);

                    ultimate_strategy_logger.info("calls entry order: ");
                    ultimate_strategy_logger.info(oodSC_buy.toString());
                }

                orderStatusPanel.setOrderOk();
                orderStatusPanel.setFillOk();
                orderStatusPanel.setExitOk();

                // run after opening the trade:

                boolean sendNotification = configuration.getBoolean("send_telegram_notification", false);
                // The message names the traded side, P or C.
                if (sendNotification) {
                    new TelegramNotifier();
                    StringBuilder telegramMessage = new StringBuilder();
                    telegramMessage.append(lang_strings.lookup("entry") +" " + configuration.getString("name") + " Trade, Type: " + side);
                    telegramMessage.append(System.lineSeparator());

                    TelegramNotifier.sendMessage(configuration.getString("telegram_chat_id"), telegramMessage.toString(), ultimate_strategy_logger);

                }

            } else {

                // The first matching chain does not list the wanted expiry, so the run ends with
                // an error and no order.
                orderStatusPanel.setSearchError();
                orderStatusPanel.setSearchText(lang_strings.lookup("no_con_found") + " " + expiry_short);
                throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + expiry_short);

            }
            // The outer loop is left after one full pass; it repeats only through the indicator
            // retry above.
            break;
        }
    }



	//Buy long for margin if required
	private void checkAndBuyIfLongNeeded(
			Helpers helpers,
			String symbol,
			EWrapperImpl client,
			int quantity,
			String right,	//Put or Call?
			OptionQuote current_trade_con,
			String todaysDate,
			List<Double> allsorted_put_strikes,
			List<Double> allsorted_call_strikes,
			Logger logger,
			PropertiesConfiguration config,
			boolean isLiveMode
	) {
		OrderHelper orderHelper = new OrderHelper();

		// Locale.US keeps "." as the decimal separator whatever the default locale is.
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);	//"." als seperator
		DecimalFormat rounded2 = new DecimalFormat("#0.00", otherSymbols);

		ArrayList accountContainer = helpers.getAccSummeryWithRetry(client, logger);
		double nlv = helpers.getNLVFromAS(logger, config,accountContainer, client);
		double ex_liquidity = helpers.getMaintMarginFromAS(logger, config, accountContainer, client);

		if (config.getBoolean("buy_longs_if_needed", false)) {
			//Long is wanted for margin relief
			double required_init_margin = orderHelper.check_margin_for_entry(logger, client, symbol, quantity, current_trade_con);
			logger.info("required initial margin for the trade in base currency: " + rounded2.format(required_init_margin));
			// The 30% markup is applied before the zero test, so a zero result still means the
			// margin check failed. For example, 1000 becomes 1300.
			required_init_margin = required_init_margin * 1.3;
			logger.info("required initial margin for the trade in base currency with 30% markup: " + rounded2.format(required_init_margin));

			if (required_init_margin == 0) {
				logger.info("error during calc of initial margin");
				return;
			}
			// A negative margin falls through both tests and buys nothing. For example, nlv
			// 100000, the value from getMaintMarginFromAS 20000 and a margin of 90000 leave
			// -10000, which triggers the long purchase.
			if (required_init_margin > 0) {

				//Check Excess Liquidity Constraint
				double liq_after_trade = nlv - ex_liquidity - required_init_margin;
				logger.info("excess liquidity after trade: " + rounded2.format(liq_after_trade));

				if (liq_after_trade < 0) {
					logger.info("excess liquidity insufficient");
					//Buy Long, now

					//Get all the Long Options
					List <OptionQuote> opts_long_all = List.of();
					// If right is neither "P" nor "C", the list stays empty and the max-distance
					// search below throws NoSuchElementException.
					if (right.equals("P")) {
						opts_long_all = helpers.validateStrikesAndGetGreeksSPYOnlyAsk(
								allsorted_put_strikes,
								"P",
								todaysDate,
								logger,
								client,
								isLiveMode);
					}
					if (right.equals("C")) {
						opts_long_all = helpers.validateStrikesAndGetGreeksSPYOnlyAsk(
								allsorted_call_strikes,
								"C",
								todaysDate,
								logger,
								client,
								isLiveMode);
					}

					double current_strike = current_trade_con.details.contract().strike();

					//Long max Distance
					double target;
					// The direction comes from the contract's own right, not the right parameter.
					// For a put at strike 500 the target is 485; for a call it is 515.
					if (current_trade_con.details.contract().right().getApiString().equals("P")) {
						target = current_strike - 15; //Trade further OTM
					} else {
						target = current_strike + 15;
					}

					OptionQuote opts_long_max_dist = opts_long_all.stream()
							.min(Comparator.comparingDouble(oc -> Math.abs(oc.details.contract().strike() - target)))
							.orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Max Dist"));
					logger.info("Long Max Dist: " + opts_long_max_dist.getShortDescription());

					//Long same Price
					//first keep only longs that are not more expensive than the max distance long
					OptionQuote opts_long_same_price = opts_long_all.stream().filter(oc -> {
								if( oc.askPrice <= opts_long_max_dist.askPrice) {
									return true;
								} else {
									return false;
								}
							}
					)
							.min(Comparator.comparingDouble(oc -> Math.abs(oc.details.contract().strike() - current_strike)))
							.orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Same Price"));
					logger.info("Long Same Price: " + opts_long_same_price.getShortDescription());

					OptionQuote long_con_to_use = opts_long_max_dist;

					// The same-price long is used only when it is strictly closer to the current
					// strike; on a tie the max-distance long is kept.
					if (Math.abs(current_strike - opts_long_same_price.details.contract().strike())
							< Math.abs(current_strike - opts_long_max_dist.details.contract().strike())) {
						logger.info("long same price is cheaper, use this one");
						long_con_to_use = opts_long_same_price;
					}

					//immediately buy this long
					orderHelper.buy_long_for_margin(
							logger,
							client,
							symbol,
							config.getString("nickname_human"),
							quantity,
							long_con_to_use);

				} else {
					logger.info("excess liquidity sufficient");
				}
			}
		}
	}

	public void executeFutureIBUS500(
			Logger logger,
			EWrapperImpl client,
			PropertiesConfiguration config,
			PrimarySnapshotHolder global_os_snap,
			DefaultSession session
	) {

		OrderStatusPanel opStatus;

		opStatus = global_os_snap.getSnapshot();
		// Clears the previous run's indicators before this run sets its own.
		opStatus.resetAll();
		opStatus.setEntryOk();

		ContractHelper conHelper = new ContractHelper();
		Helpers helpers = new Helpers();
		//Underlying
		Contract start_contract = conHelper.get_us500_cfd();
		//Final trade details containers
		String account_id = config.getString("account_id");
		// getDouble throws NoSuchElementException if max_risk is missing.
		double max_risk = config.getDouble("max_risk");

		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);	//dezimalseparater = "."
		DecimalFormat rounded2 = new DecimalFormat("#0.00", otherSymbols);
		OrderHelper orderHelper = new OrderHelper();

		//-->IB-connection-->
		if (!client.isConnected()) {
			// Only the local client reference is replaced; the caller keeps its old object.
			client = reconnectTWSifNotConnected(logger, client, config);
		}

		// Checked again because a reconnect attempt may still leave the client disconnected.
		if (!client.isConnected()) {
			throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
		}

		setMarketDataPrintTimeAndCheckMultipleAccounts(logger, client, config);

		opStatus.setConnectionOk();

		logger.info("Validate: " + start_contract.symbol());
		ContractDetails details = helpers.validateContractWithRetry(client, logger, start_contract);
		logger.info("Validated: " + details.longName());
		opStatus.setPriceOk();

		// helper class with indicator logic
		TechnIndicators indic_helper = new TechnIndicators();

		// Signal Long or Short
		String signal = "No_Signal";

		// rest for a bit or check signals
		while (helpers.isBeforeTimeEastern(15,45,logger)) {
			opStatus.setIndicatorWarning();
			opStatus.setIndicatorText(helpers.nowReadable());

			// If the indicator throws, signal keeps its previous value, which is still
			// "No_Signal", so the loop sleeps and polls again.
			try {
				signal = indic_helper.check_scalp_macd(logger, client, details);
			} catch (Exception e) {
				logger.info(e.getMessage());
				logger.info("error during indicator");
			}

			logger.info(signal);

			// This forces a long on the first pass, so the loop exits without waiting for a
			// signal.
			if (config.getBoolean("ignore_indicator", false)) {
				logger.info("ignore indicator, force long signal");
				signal = "Signal_Long";
			}

			if (signal.equals("No_Signal")) {
				try {
					// Polls the indicator every 30 seconds until 15:45 Eastern.
					TimeUnit.SECONDS.sleep(30);

				} catch (InterruptedException e){
					throw new RuntimeException(e);
				}

			} else {
				global_os_snap.printLogAndUI(signal);
				opStatus.setIndicatorText(signal);
				opStatus.setIndicatorOk();
				//do a trade
				break;
			}
		}

		// Checked again after the loop, so a signal that arrives as the clock passes 15:45 Eastern
		// is discarded and the run sleeps until the next day.
		if (helpers.isAfterTimeEastern(15,45,logger)) {
			global_os_snap.printLogAndUI("after end time, sleep until midnight");
			new DateTimeUtils();
			DateTimeUtils.sleepUntilTomorrow();
			return;
		}

		// ATR for the SL
		double atr = indic_helper.get_ATR(logger, client, details, false);
		// find and print current underlying price
		double underlyingPrice = getAndPrintUnderlyingPrice(logger, client, start_contract, details);
		opStatus.setPriceText(start_contract.symbol() + ": " + underlyingPrice);
		//check for an already open position
		boolean activeTrade;
		activeTrade = helpers.hasOpenPositionInIBUS500(logger, client, account_id);
		if (activeTrade) {
			global_os_snap.printLogAndUI("Active Trade found, do not open a new one.");
			//abort
			return;
		}

		//Made it, No open trade found
		opStatus.setSearchOk();

		opStatus.setOrderWarning();
		global_os_snap.printLogAndUI("Build and Place buy Order");

		//Place the entry order with a trailing SL
		int orderId;
		// Stop is 1.5 ATRs before rounding; an ATR of 4.0 gives 6.0.
		double sl_distance = atr *  1.5;	//atr distance sl

		sl_distance = orderHelper.roundToTenCentAndTwoDigits(sl_distance);

		global_os_snap.printLogAndUI("ATR: " + rounded2.format(atr));
		global_os_snap.printLogAndUI("SL Distance: " + rounded2.format(sl_distance));

		CFDOrderHelper cfdOrderHelper = new CFDOrderHelper();
		int quantity = helpers.calculate_contracts_by_max_risk(sl_distance, max_risk, 1);

		global_os_snap.printLogAndUI("Max Risk: " + max_risk + " $" + " translates into " + quantity + " contracts, with the SL Distance: " + sl_distance);

		String signal_long_short = "";

		if (signal.equals("Signal_Long")) {
			signal_long_short = "long";
		}

		if (signal.equals("Signal_Short")) {
			signal_long_short = "short";
		}

		// This tests the raw signal string, not signal_long_short.
		if (signal.isBlank()) {
			return;
		}

		orderId = cfdOrderHelper.EntryAndTrailingSL(client, account_id, details.contract(), sl_distance, quantity, signal_long_short, underlyingPrice, logger);
		opStatus.setOrderOk();
		opStatus.setFillWarning();

		global_os_snap.printLogAndUI("Wait for Fill");
		//wait for the entry to be filled
		OpenOrderDetails entry_oc = orderHelper.waitForOrderToBeFilledOrCancel(orderId,1, client, logger, lang_strings);
		global_os_snap.printLogAndUI("entry order: ");
		global_os_snap.printLogAndUI(entry_oc.toString());

		opStatus.setFillOk();
		opStatus.setExitOk();

		//prepare informations for telegram message
		int fillQte = (int) entry_oc.getFilled().longValue();
		double avgFillPrice = entry_oc.getAvgFillPrice();

		//telegram
		if (fillQte > 0) {
			opStatus.setFillOk();
			opStatus.setExitOk();

			global_os_snap.printLogAndUI("Filled, quantity: " + fillQte + ", price: " + avgFillPrice);
			if (config.getBoolean("send_telegram_notification",false)) {
				new TelegramNotifier();
				StringBuilder telegramStringBuilder = new StringBuilder();
				//make string to send to telegram channel
				telegramStringBuilder.append(lang_strings.lookup("entry") + " " + signal_long_short + " " + config.getString("nickname_human") + " Trade");
				telegramStringBuilder.append(System.lineSeparator());
				telegramStringBuilder.append(lang_strings.lookup("price") + ": " + rounded2.format(avgFillPrice));
				telegramStringBuilder.append(System.lineSeparator());
				telegramStringBuilder.append(lang_strings.lookup("quantity") + ": " + fillQte);
				telegramStringBuilder.append(System.lineSeparator());

				TelegramNotifier.sendMessage(config.getString("telegram_chat_id"), telegramStringBuilder.toString(),logger);
			}
			//-->Telegram-->
			try {
				// Pause of one minute after a filled entry before returning.
				long time_between_trades = 1;
				TimeUnit.MINUTES.sleep(time_between_trades);

			} catch (InterruptedException e){
				throw new RuntimeException(e);
			}
		}
	}

	public void executeFuture(
			Logger logger,
			EWrapperImpl client,
			PropertiesConfiguration config,
			PrimarySnapshotHolder global_os_snap,
			int productiveStartTimeHour,
			int productiveStartTimeMinute,
			String symbol,
			DefaultSession session
	) {

		OrderStatusPanel opStatus;

		opStatus = global_os_snap.getSnapshot();

		FutureOrderHelper futureOrderHelper = new FutureOrderHelper();

		opStatus.resetAll();
		opStatus.setEntryOk();

		ContractHelper conHelper = new ContractHelper();
		//Final trade details containers
		String account_id = config.getString("account_id");

		// PropertiesConfiguration.getInt throws NoSuchElementException if the key is missing.
		int contracts_multiplier = config.getInt("contracts_multiplier");

		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);	//dezimalseparater = "."
		DecimalFormat rounded2 = new DecimalFormat("#0.00", otherSymbols);
		OrderHelper orderHelper = new OrderHelper();

		ContractDetails details;

		//-->IB-connection-->
		if (!client.isConnected()) {
			client = reconnectTWSifNotConnected(logger, client, config);
		}

		if (!client.isConnected()) {
			throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
		}

		setMarketDataPrintTimeAndCheckMultipleAccounts(logger, client, config);

		opStatus.setConnectionOk();

		opStatus.setPriceWarning();

		ContractDetails selectedFrontMonthContract = conHelper.validateAndGetNextFutureContract(logger, symbol, client);

		logger.info("selected:  " + selectedFrontMonthContract.contract().getSecType() + " " + selectedFrontMonthContract.contract().symbol() + " " + selectedFrontMonthContract.contract().lastTradeDateOrContractMonth());

		details = selectedFrontMonthContract;
		double underlyingPrice = 0;

		TechnIndicators indic_helper = new TechnIndicators();
		Helpers helpers = new Helpers();

		// Signal found
		boolean signal = false;

		double atr = 0;

		while (helpers.isBeforeTimeEastern(productiveStartTimeHour,productiveStartTimeMinute,logger)) {
			opStatus.setIndicatorText(helpers.nowReadable());
			opStatus.setPriceText("");
			// find and print current underlying price
			underlyingPrice = getAndPrintUnderlyingPrice(logger, client, details.contract(), details);
			opStatus.setPriceText(details.contract().symbol() + ": " + underlyingPrice);
			opStatus.setPriceOk();

			//check if vix < 30 for future
			if (!indic_helper.vix_below_value(logger, client, 30)) {
				throw new RuntimeException("VIX above 30");
			}

			// If the indicator throws, signal stays false, because a true would already have left
			// the loop.
			try {
				signal = indic_helper.check_ema10_just_crossed_above_ema40_with_dist(logger, client, details, 0.2);
			} catch (Exception e) {
				logger.info(e.getMessage());
				logger.info("error during indicator");
			}

			if (config.getBoolean("ignore_indicator", false)) {
				logger.info("ignore indicator");
				signal = true;
			}

			if (!signal) {
				try {
					// Polls every 50 seconds until the configured start time.
					TimeUnit.SECONDS.sleep(50);

				} catch (InterruptedException e){
					throw new RuntimeException(e);
				}

			} else {
				global_os_snap.printLogAndUI("signal");

				// ATR is fetched only once a signal is found; on any other exit it stays 0.
				atr = indic_helper.get_ATR(logger, client, details, false);
				break;
			}
		}

		// A run that reaches the start time without a signal sleeps until the next day instead of
		// trading.
		if (helpers.isAfterTimeEastern(productiveStartTimeHour,productiveStartTimeMinute,logger)) {
			global_os_snap.printLogAndUI("after start time, sleep until midnight");
			new DateTimeUtils();
			DateTimeUtils.sleepUntilTomorrow();
			return;
		}

		opStatus.setIndicatorText("signal");
		opStatus.setIndicatorOk();

		List<Position> positions;

		positions = client.getPositionsSync(logger);

		// With a blank account_id the positions of every account are checked.
		if (!config.getString("account_id").isBlank()) {
			positions = positions.stream().filter(pos -> pos.account.equals(config.getString("account_id"))).toList();
		}

		logger.info("open positions");
		// Matches on secType and symbol only, so any open nonzero position in the same symbol
		// blocks the entry, whatever its contract month.
		for (Position pos : positions) {
			// search in positions of IB for one with same Symbol and SecType
			if (!pos.position.isZero() &&
					Objects.equals(pos.getContract().getSecType(), details.contract().getSecType()) &&
					Objects.equals(pos.getContract().symbol(), details.contract().symbol())) { //only for this symbol
				global_os_snap.printLogAndUI("open positions found, abort entry");
				//abort
				return;
			}
		}

		//Made it, No open trade found
		opStatus.setSearchWarning();
		opStatus.setSearchOk();

		opStatus.setOrderWarning();

		int orderId;
		global_os_snap.printLogAndUI("Build and Place buy Order");

		//place order calls
		double sl_distance = -1;
		int fillQte = -1;
		double avgFillPrice = 0;

		global_os_snap.printLogAndUI("ATR: " + rounded2.format(atr));

		// Stop distance is two ATRs, clamped to the range 4 to 10. An ATR of 1.5 gives 3, raised
		// to 4; an ATR of 3 gives 6; an ATR of 7 gives 14, capped at 10.
		sl_distance = atr * 2;
		if (sl_distance < 4) {
			sl_distance = 4;
		}
		if (sl_distance > 10) {
			sl_distance = 10;
		}

		global_os_snap.printLogAndUI("SL Distance: " + rounded2.format(sl_distance));

		// live_trading defaults to true when the key is absent. When it is false no order is sent,
		// fillQte stays at -1 and avgFillPrice at 0, so the demo notification below still fires.
		if (config.getBoolean("live_trading", true)){
			orderId = futureOrderHelper.EntryAndTrailingSL(
					client,
					account_id,
					details.contract(),
					sl_distance,
					contracts_multiplier,
					"long",
					underlyingPrice,
					logger);

			opStatus.setOrderOk();
			opStatus.setFillWarning();
			global_os_snap.printLogAndUI("Wait for Fill");

			OpenOrderDetails entry_oc = orderHelper.waitForOrderToBeFilledOrCancel(orderId,5, client, logger, lang_strings);

			// Fill and exit
			opStatus.setFillOk();
			opStatus.setExitOk();

			fillQte = (int) entry_oc.getFilled().longValue();
			avgFillPrice = entry_oc.getAvgFillPrice();
		}

		// Any nonzero quantity passes, including the -1 left by the demo path. A real order with
		// nothing filled (0) sends no message.
		if (fillQte > 0 || fillQte < 0) {
			opStatus.setFillOk();
			opStatus.setExitOk();

			global_os_snap.printLogAndUI("Filled, quantity: " + fillQte + ", price: " + avgFillPrice);
			if (config.getBoolean("send_telegram_notification",false)) {
				new TelegramNotifier();
				StringBuilder telegramStringBuilder = new StringBuilder();
				//make string to send to telegram channel
				if (!config.getBoolean("live_trading", true)) {
					telegramStringBuilder.append("DEMO, signal only");
					telegramStringBuilder.append(System.lineSeparator());
				}
				telegramStringBuilder.append(lang_strings.lookup("entry") + " " + config.getString("nickname_human") + " Trade");
				telegramStringBuilder.append(System.lineSeparator());
				telegramStringBuilder.append(lang_strings.lookup("price") + ": " + rounded2.format(avgFillPrice));
				telegramStringBuilder.append(System.lineSeparator());
				telegramStringBuilder.append(lang_strings.lookup("quantity") + ": " + fillQte);
				telegramStringBuilder.append(System.lineSeparator());

				TelegramNotifier.sendMessage(config.getString("telegram_chat_id"), telegramStringBuilder.toString(),logger);
			}
		}

	}

/**
 * lang_strings must be assigned before execute70DTETrade is called, since every status and error
 * text goes through it.
 */

  // localized texts

   /**
   * <p>
   * Open the 70 DTE put trade.
   * </p>
   *
   * Checks the connection and the entry indicator, selects the short and the long put,
   * places the entry order and reports the fill.
   *
   * @param logger
   *       contains all application logs
   * @param impl
   *       EWrapper implementation to register the callbacks within the trading bot
   * @param configuration
   *       configuration properties loaded from the configuration file
   * @param statusPanel
   *       object to communicate with the order status panel
   * @param jLoggerWindow
   *       logging window of the application
   */
  public void execute70DTETrade(final Logger logger, EWrapperImpl impl, PropertiesConfiguration configuration, OrderStatusPanel statusPanel, LoggingFrame jLoggerWindow) {

      // Days to expiry for the short leg; the long leg uses a separate, shorter count.
      int short_dte = 7;
      int long_dte = 1; // per default the long leg expires after 1 day
      DateTimeUtils nDate = new DateTimeUtils();
      // if it is a friday, set long_dte to 3
      if (nDate.nowEastern().getDayOfWeek().equals(DayOfWeek.FRIDAY)) {
          long_dte = 3;
      }

      // init variables
      final String exchange = "CBOE";
      final String symbol = "SPX";
      final String tradingClass = "SPXW";
      String nickname_human = configuration.getString("nickname_human");
      statusPanel.resetAll();
      statusPanel.setEntryOk();

      ContractHelper c = new ContractHelper();
      Contract contract_index = c.get_SPX_index();

      String account_id = configuration.getString("account_id");
      boolean debugging = configuration.getBoolean("debug", false);

      int contracts_multiplier = configuration.getInt("contracts_multiplier");

      // set decimal format to have 2 decimal places and no thousands separator and dot as decimal separator
      DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
      // US symbols and no grouping, e.g. 1234.5 formats as "1234.50".
      DecimalFormat decimalFormat = new DecimalFormat("#0.00", otherSymbols);

      Helpers h = new Helpers();
      OrderHelper o = new OrderHelper();

      // check if we are connected and connect if not
      if (!impl.isConnected()) {
          // The returned instance replaces impl, so all later calls use the reconnected client.
          impl = reconnectTWSifNotConnected(logger, impl, configuration);
      }
      // Checked again because the reconnect attempt may fail; without a connection the trade stops
      // here.
      if (!impl.isConnected()) {
          statusPanel.setConnectionError();
          throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
      }

      setMarketDataPrintTimeAndCheckMultipleAccounts(logger, impl, configuration);
      printNLVandMarginUsage(logger, impl, configuration);
      statusPanel.setConnectionOk();

      statusPanel.setPriceWarning();

      // get contract details
      logger.info("Validate: " + contract_index.symbol());
      ContractDetails cd = h.validateContractWithRetry(impl, logger, contract_index);
      logger.info("Validated: " + cd.longName());

      // to retry get underlying price and check indicator
      int retryIndicator = 0;
      // With 13 runs and a 60 second pause after each failed one except the last, the check gives
      // up after roughly 12 minutes plus fetch time and rethrows the last failure.
      int retryStatusIndicator = 13; // check indicator 13 times, every minute.
      // loop to fetch the underlying price and check the indicator, but max retryStatusIndicator times
      logger.info("check indicator " + retryStatusIndicator + " times, every minute.");
      // declare underlyingContractPrice outside of loop for later usage
      double underlyingContractPrice;
      // This loop exits only by break after a successful check or by rethrowing, so
      // underlyingContractPrice is always assigned once it ends.
      do {
          try {
              logger.info("");
              logger.info("Run Nr.: " + (retryIndicator + 1));
              // get underlying price
              statusPanel.setPriceText("");
              underlyingContractPrice = getAndPrintUnderlyingPrice(logger, impl, contract_index, cd);
              statusPanel.setPriceText(contract_index.symbol() + ": " + underlyingContractPrice);
              statusPanel.setPriceOk();

              // check if we need to check the entry conditions from configuration file
              if (!(configuration.getBoolean("check_entry_condition_sma7") || configuration.getBoolean("check_entry_condition_vix30"))) {
                  statusPanel.setIndicatorNeutral();
                  statusPanel.setIndicatorText(lang_strings.lookup("indicator_ignored"));
                  logger.info(lang_strings.lookup("indicator_ignored"));
              } else {
                  // if check entry conditions is true, then check for market condition
                  statusPanel.setIndicatorWarning();
              }

              checkMarketCondition70DTETrade(logger, impl, configuration, cd);

              // if successful, break out of the loop
              statusPanel.setIndicatorOk();
              break;
          } catch (RuntimeException e) {
              retryIndicator++;
              if (retryIndicator == retryStatusIndicator) {
                  throw e;
              }
              // if it fails, sleep for 1 minute and then retry
              logger.info(lang_strings.lookup("indicator_negative_retry_in_minute"));
              statusPanel.setIndicatorText(lang_strings.lookup("indicator_negative_retry_in_minute") + " " + (retryIndicator + 1) + "/" + retryStatusIndicator);
              try {
                  TimeUnit.SECONDS.sleep(60);
              } catch (InterruptedException ee) {
                  throw new RuntimeException(ee);
              }
          }
      } while (true);
      // underlyingContractPrice is now initialized with the last value from the loop

      /////////// set market data type for option chain
      impl.setMarketdatatype(1);
      /* MarketDataType values descriptions
       * 1 for live
       * 2 for frozen
       * 3 for delayed
       * 4 for delayed frozen
       */
      try {
          // Short pause after switching to live market data, before the option chain request.
          Thread.sleep(500); // short pause before requesting again
      } catch (InterruptedException e) {
          throw new RuntimeException(e);
      }

      statusPanel.setSearchWarning();
      ArrayList<OptionChainDetails> option_chain = null;
      option_chain = impl.reqOptChainGeneric(cd);
      // get the option chain details for the specified exchange and trading class
      Predicate<OptionChainDetails> hasTradingClass = h1 -> Objects.equals(h1.tradingClass, tradingClass);
      Predicate<OptionChainDetails> hasExchange = h1 -> Objects.equals(h1.exchange, exchange);
      // getFirst throws NoSuchElementException when no chain entry matches both trading class and
      // exchange. This sits outside any retry loop, so the whole trade aborts.
      OptionChainDetails filtered_oc = option_chain.stream()
              .filter(hasTradingClass)
              .filter(hasExchange)
              .toList().getFirst();

      // get expiry dates
      String short_expiry = h.getDTEString(short_dte);
      // At most three expiries are tried, each one day later, e.g. 7, 8, 9 DTE. On the third miss
      // the exception is rethrown. Any RuntimeException in the try block also moves the expiry
      // forward.
      int shortExpRetry = 0;
      do {
          try {
              logger.fine("filter for expiry date: " + short_expiry);
              if (!filtered_oc.expirations.contains(short_expiry)) {
                  statusPanel.setSearchError();
                  statusPanel.setSearchText(lang_strings.lookup("no_con_found") + " " + short_expiry);
                  throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + short_expiry);
              } else {
                  String shortText = lang_strings.lookup("con_found") + " SP " + short_expiry;
                  jLoggerWindow.verifyLogger();
                  break;
              }
          } catch (RuntimeException e) {
              shortExpRetry++;
              if (shortExpRetry > 2) {
                  throw e;
              }
              logger.info("expiration not available, try next day");
              short_dte++;
              short_expiry = h.getDTEString(short_dte);
          }
      } while (true);

      String long_expiry = h.getDTEString(long_dte);
      // Same three-attempt rule as the short expiry, e.g. 1, 2, 3 DTE, or 3, 4, 5 on a Friday.
      int longExpRetry = 0;
      do {
          try {
              logger.fine("filter for expiry date: " + long_expiry);
              if (!filtered_oc.expirations.contains(long_expiry)) {
                  statusPanel.setSearchError();
                  statusPanel.setSearchText(lang_strings.lookup("no_con_found") + " " + long_expiry);
                  throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + long_expiry);
              } else {
                  String longText = lang_strings.lookup("con_found") + " LP " + long_expiry;
                  logger.info(longText);
                  break;
              }
          } catch (RuntimeException e) {
              longExpRetry++;
              if (longExpRetry > 2) {
                  throw e;
              }
              logger.info("expiration not available, try next day");
              long_dte++;
              long_expiry = h.getDTEString(long_dte);
          }
      } while (true);

      // put strikes below the underlying price and less than 500 points below it
      Set<Double> strikes = filtered_oc.strikes;
      // Copied into an effectively final local because the lambdas below cannot capture
      // underlyingContractPrice, which is assigned inside a loop.
      double underlyingPrice = underlyingContractPrice;
      Predicate<Double> fpriced = put -> (put < underlyingPrice);
      // Strikes are kept strictly between price minus 500 and price, e.g. at 5000 only strikes
      // above 4500 and below 5000 remain.
      Predicate<Double> twentyfivepercentiotm = put -> (put > (underlyingPrice-500));
      List<Double> short_puts = strikes.stream()
              .filter(fpriced.and(twentyfivepercentiotm))
              .sorted()
              .collect(Collectors.toList());
      logger.fine("put strikes: " + short_puts.toString());

      // filter out strikes that we already have open positions or orders for
      logger.info("removing open positions and orders from the strikes.");
      String symbol_index = symbol;
      h.removeOpenPositionAndOrderStrike(logger, impl, short_puts, short_expiry, symbol_index, "P");
      logger.info("removing open positions and orders from the strikes done");
      logger.fine("puts after filter" + short_puts.toString());
      statusPanel.setSearchText(lang_strings.lookup("open_trades_removed"));

      // validate the strikes and obtain their Greeks
      logger.info("Search for Contracts matching the specified criteria.");
      int findConRetry = 0;
      OptionQuote short_put = null;
      OptionQuote long_option = null;
      List<OptionQuote> shortPutOptionQuotes;
      List<OptionQuote> longOptionQuotes;
      do {
          try {
              logger.info("");
              logger.info("Run Nr.: " + (findConRetry+1));
              shortPutOptionQuotes = h.validateStrikesAndGetGreeksSPXWOnlyBidAsk(short_puts, "P", short_expiry, logger, impl, debugging);
              // Only puts with delta between -0.09 and -0.05 inclusive qualify; among them the one
              // closest to -0.07 is chosen.
              short_put = shortPutOptionQuotes.stream()
                      .filter(op -> op.getDelta() <= -0.05)
                      .filter(op -> op.getDelta() >= -0.09)
                      // take the one with the delta closest to -0.07
                      .min(Comparator.comparingDouble(op -> Math.abs(op.getDelta() - (-0.07))))
                      // orElseThrow is used to throw an exception if the optional is empty
                      .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put"));

              logger.info("SP      : " + short_put.getShortDescription());

                  // create long puts strikes to validate: from 100 to 55 points below the short strike, in steps of 5
                  List<Double> puts_long = new ArrayList<>();
                  // Candidate long strikes run from 100 down to 55 points below the short strike
                  // in steps of 5, e.g. a short strike of 4800 gives 4700, 4705, ... 4745, ten
                  // strikes, because 4750 fails the strict less-than check.
                  double long_strike = short_put.details.contract().strike() - 100;
                  double long_spread_max = long_strike + 50;
                  while (long_strike < long_spread_max) {
                      puts_long.add(long_strike);
                      long_strike = long_strike + 5;
                  }
                  logger.info("long strikes to check: " + puts_long.toString());

              logger.fine("put strikes: " + puts_long.toString());

              // filter strikes that we already have open positions or orders for
              logger.info("removing open positions and orders from the strikes.");
              String symbol_long = symbol;
              h.removeOpenPositionAndOrderStrike(logger, impl, puts_long, long_expiry, symbol_long, "P");
              logger.info("removing open positions and orders from the strikes done");
              logger.fine("puts after filter" + puts_long.toString());

              longOptionQuotes = h.validateStrikesAndGetGreeksOnlyAsk(puts_long, "P", long_expiry, "SPX", logger, impl, debugging);
              // highest strike first, then take the option with the lowest absolute ask price
              List<OptionQuote> longOptionQuotes_reversed = longOptionQuotes.stream()
                      .sorted(Comparator.comparing(op -> op.details.contract().strike())).toList().reversed();
              long_option = longOptionQuotes_reversed.stream()
                      .min(Comparator.comparingDouble(op -> Math.abs(op.askPrice)))
                      // orElseThrow is used to throw an exception if the optional is empty
                      .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long"));

              logger.info("Long: " + long_option.getShortDescription());

              break;
          } catch (NoSuchElementException e) {
              findConRetry++;
              if (findConRetry == 3) {
                  throw e;
              }
              logger.info(lang_strings.lookup("no_con_found_retry"));
              logger.info(e.getMessage());
              try {
                  TimeUnit.SECONDS.sleep(30);
              } catch (InterruptedException ee) {
                  throw new RuntimeException(ee);
              }
          }
      } while (true);
      logger.info("Contracts Selected.");

      // replace the contracts with the fully detailed ones from TWS
      long_option.details.contract(impl.fetchContractDetailsSynchronously(long_option.details.contract()).getFirst().contract());
      short_put.details.contract(impl.fetchContractDetailsSynchronously((short_put.details.contract())).getFirst().contract());
      logger.info("Details received.");

      // fetch data once again, to update tick data
      short_put = o.getOptionDetails(short_put.details, impl);

      logger.info("Short Put:");
      logger.info(short_put.getShortDescription());
      logger.info("Long Put:");
      logger.info(long_option.getShortDescription());

      statusPanel.setSearchOk();
      statusPanel.setOrderWarning();

      // Order entry begins
      int maxTickerRetry = 5;
      logger.info("Build and Place buy Order");
      int buy_order_id;
      buy_order_id = o.entry_order_complete_leg_by_leg_expert(logger, impl, account_id, nickname_human, contracts_multiplier, 70, 0, true, false, 4, long_option, short_put, 0.15, 3, 3);
      statusPanel.setOrderOk();
      statusPanel.setFillWarning();
      logger.info("Wait for Fill.");
      OpenOrderDetails fillOrder = o.waitForOrderToBeFilledOrCancel(buy_order_id, maxTickerRetry, impl, logger, lang_strings);
      // Any partial fill above zero counts as a successful entry; the fill is cast to int.
      int buy_execShares = (int) fillOrder.getFilled().longValue();  //.longValue gets the filled value as a long
      double t_buy_fillPrice = fillOrder.getAvgFillPrice();
      // A zero fill marks the panel and aborts; nothing here closes or cancels the legs
      // afterwards.
      if (buy_execShares > 0) {
          String buyString = lang_strings.lookup("quantity") + ": " + buy_execShares + " " + lang_strings.lookup("filled");
          statusPanel.setFillOk();
          statusPanel.setOrderText(buyString);
          statusPanel.setExitOk();
      } else {
          statusPanel.setFillError();
          statusPanel.setFillText(lang_strings.lookup("entry_not_filled"));
          throw new RuntimeException(lang_strings.lookup("entry_not_filled"));
      }

      /////////// fetch data with get positions and extract avgCost to compute order price
      // divide by the multiplier to get the fillprice in human readable format, rounded to 2 decimals
      Double short_fill_price = Math.round(o.getAvgPriceOfPosition(short_put.details.contract().conid(), logger, impl.getPositionsSync(logger)).doubleValue() / Double.valueOf(short_put.details.contract().multiplier()).doubleValue() * 100.0) / 100.0;

      // fillprice of the spread
      double fillPrice = t_buy_fillPrice;

      logger.info("fill price of the short leg: " + short_fill_price);
      logger.info("fill price of the combo: " + fillPrice);

      /////////// build OptionStrat URL
      try {
          Thread.sleep(500); // short pause before requesting again
      } catch (InterruptedException e) {
          throw new RuntimeException(e);
      }
      // get avgCost from get positions for the long option, then once more for the short put
      Double long_fill_price = Math.round(o.getAvgPriceOfPosition(long_option.details.contract().conid(), logger, impl.getPositionsSync(logger)).doubleValue() / Double.valueOf(long_option.details.contract().multiplier()).doubleValue() * 100.0) / 100.0;
      // Recomputed from a fresh positions snapshot after the long leg; the value from the first
      // lookup is only used for the log line above.
      short_fill_price = Math.round(o.getAvgPriceOfPosition(short_put.details.contract().conid(), logger, impl.getPositionsSync(logger)).doubleValue() / Double.valueOf(short_put.details.contract().multiplier()).doubleValue() * 100.0) / 100.0;
      String buy_optionStratLink = h.buildRCPSOptionStratURL(long_fill_price, long_option, short_fill_price, short_put);
      logger.info(buy_optionStratLink);

      /////////// make a nice print: end of entry
      lang_strings.lookup("trade_succ_opend");
      jLoggerWindow.verifyLogger();
      String quantityString = lang_strings.lookup("quantity") + ": " + buy_execShares;
      jLoggerWindow.verifyLogger();
      String urlString = "OptionStrat: " + buy_optionStratLink;
      jLoggerWindow.verifyLogger();

      // send a telegram message, if the user wants to be notified
      if (configuration.getBoolean("send_telegram_notification", false)) {
          TelegramNotifier t_bot = new TelegramNotifier();
          StringBuilder sb = new StringBuilder();
          sb.append(lang_strings.lookup("entry") + " " + configuration.getString("nickname_human") + " Trade");
          sb.append(System.lineSeparator());
          sb.append(lang_strings.lookup("price") + ": " + decimalFormat.format(fillPrice));
          sb.append(System.lineSeparator());
          sb.append(lang_strings.lookup("quantity") + ": " + buy_execShares);
          sb.append(System.lineSeparator());
          sb.append(buy_optionStratLink);
          TelegramNotifier.sendMessage(configuration.getString("telegram_chat_id"), sb.toString(), logger);
        }

        // we are done, wait for 5 seconds and return
        try {
            // Waits 5 seconds before returning to the caller.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

/**
 * Entry routines for two strategies. Each one checks the connection, market hours and underlying,
 * selects contracts, places entry orders and reports the result.
 */
    /**
     * Localized texts used by executeBMEPTrade for log messages, panel text and exceptions.
     */

    /**
     * BMEP: opens a short SPY put with an expiry close to 310 days out and a delta near -0.12,
     * then places the exit order for the filled quantity.
     */
    public void executeBMEPTrade(Logger logger, EWrapperImpl impl, PropertiesConfiguration conf, OrderStatusPanel statusPanel, JTextArea extrabotlogarea) {
        final ContractHelper contractHelper = new ContractHelper();
        final String strEX = "SMART";
        final String strSYM = "SPY";
        final String strTC = "SPY";
        final String PRICE_INCREMENT_TAG = "1cent";

        String strategy_tag = conf.getString("nickname");

        Contract ul = contractHelper.get_SPY_etf();
        String account = conf.getString("account_id");
        boolean debug = conf.getBoolean("debug", false);
        int qty_multiplikator = conf.getInt("contracts_multiplier");
        double buy_offset = conf.getDouble("buy_price_offset");

        statusPanel.resetAll();
        statusPanel.setEntryOk();

        // US symbols force a dot as decimal separator whatever the default locale, so 512.3 prints
        // as "512.30".
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decimalFormat = new DecimalFormat("#0.00", symbols);

        ContractDetails cd_ul = null;
        final Helpers helpers = new Helpers();
        final OrderHelper orderHelper = new OrderHelper();

        if (!impl.isConnected()) {
            // Reconnecting may yield a different instance, and every later call here uses it. The
            // caller's reference is unchanged.
            impl = reconnectTWSifNotConnected(logger, impl, conf);
        }

        //exit if reconnect failed
        if (!impl.isConnected()) {
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, impl, conf);
        statusPanel.setConnectionOk();
        statusPanel.setPriceWarning();

        logger.info("Validate: " + ul.symbol());
        cd_ul = impl.fetchContractDetailsSynchronously(ul).getFirst();

        if (cd_ul == null) {
            throw new RuntimeException(lang_strings.lookup("ul_not_found"));
        } else {
            logger.info("Validated: " + cd_ul.longName());
        }
        //check if after 16:00 Eastern, stop trading
        if (helpers.isAfterTimeEastern(16,00, logger)){
            throw new RuntimeException(lang_strings.lookup("ul_not_trading"));
        }

        double ul_price = getAndPrintUnderlyingPrice(logger, impl, ul, cd_ul);

        statusPanel.setPriceText(ul.symbol() + ": " + decimalFormat.format(ul_price));
        statusPanel.setPriceOk();
        statusPanel.setIndicatorWarning();

        if(conf.getBoolean("check_entry_condition")) {
            logger.info("Check Indicator.");
            checkMarketConditionBMEP(logger, impl, conf, cd_ul);
            statusPanel.setIndicatorOk();
        }else{
            statusPanel.setIndicatorNeutral();
            statusPanel.setIndicatorText(lang_strings.lookup("indicator_ignored"));
            logger.info("Entry condition ignored.");
        }
        impl.setMarketdatatype(1);

        //wait for the price to be loaded
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        statusPanel.setSearchWarning();
        ArrayList<OptionChainDetails> cd_options_list = impl.reqOptChainGeneric(cd_ul);

        Predicate<OptionChainDetails> byTradingClassAttr = x -> Objects.equals(x.tradingClass, strTC);
        Predicate<OptionChainDetails> bySMARTAttr = x -> Objects.equals(x.exchange, strEX);
        // If no SPY chain is listed on SMART, getFirst throws NoSuchElementException here, outside
        // the retry loop.
        OptionChainDetails oc = cd_options_list.stream().filter(byTradingClassAttr).filter(bySMARTAttr).toList().getFirst();
        String targetExpiry = helpers.getDateFromDTE( 310 );
        logger.info("Target expiry date: " + targetExpiry);
        // Picks the listed expiry nearest to the date 310 days ahead. Its distance is checked
        // below.
        String selectedExpiry = helpers.getClosestDate(targetExpiry, oc.expirations);
        logger.info("Selected expiry date: " + selectedExpiry);
        long deviation = helpers.getDeviation(targetExpiry, selectedExpiry);
        logger.info("Deviation in days: " + deviation);

        final long target_dte_max_dev = 50;
        // A nearest expiry up to 50 days away from the target is accepted, and 51 or more aborts.
        if (deviation > target_dte_max_dev) {
            //deviation too high abort
            logger.info("Deviation allowed: " + target_dte_max_dev);
            throw new RuntimeException(lang_strings.lookup("day_dev_lt_allowed") + target_dte_max_dev);
        }

        final Set<Double> strikes = oc.strikes;

        Predicate<Double> predicate_strike_less_than = strk -> {
            // Only strikes more than 20 below the underlying are kept. With SPY at 500, those are
            // strikes below 480.
            if(strk < (ul_price - 20)) {
                return true;
            }
            return false;
        };

        List<Double> put_strikes = strikes.stream().filter(predicate_strike_less_than).sorted().collect(Collectors.toList());
        logger.fine("put strikes: " + put_strikes.toString());

        //remove open position strikes
        //remove open order strikes for the same expiry date
        logger.info("removing open positions and orders from the strikes.");
        helpers.removeOpenPositionAndOrderStrike(logger,impl, put_strikes, selectedExpiry, strSYM, "P");
        logger.info("removing open positions and orders from the strikes done");

        logger.fine("puts after filter" + put_strikes.toString());
        statusPanel.setSearchText(lang_strings.lookup("open_trades_removed"));

        //retry the search up to three times
        logger.info("Search for Contracts matching the specified criteria.");

        int retryCount = 0;
        int totalExecutions = 3;
        OptionQuote sp_option_details = null;
        List<OptionQuote> opt_list = null;

        while (true) {
            try {
                logger.info("");
                logger.info("Run Nr.: " + (retryCount + 1));

                final double t_delta = -0.12;
                final double d_delta_min = -0.14;
                final double d_delta_max = -0.10;

                opt_list = helpers.validateStrikesAndGetGreeksGeneric(cd_ul, put_strikes, "P", selectedExpiry, logger, impl, debug);

                //get the option closest to target delta
                sp_option_details = opt_list.stream()
                        .min(Comparator.comparingDouble(qq -> Math.abs(qq.getDelta() - t_delta)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put")
                        );

                // deltaMin holds when the magnitude is at most 0.14 and deltaMax when it is at
                // least 0.10, so together they accept deltas from -0.14 to -0.10. For example,
                // -0.13 passes, and so does -0.10, but -0.15 fails.
                boolean deltaMin = Math.abs(sp_option_details.getDelta()) <= Math.abs(d_delta_min);
                boolean deltaMax = Math.abs(sp_option_details.getDelta()) >= Math.abs(d_delta_max);

                //Break the loop if the conditions are met
                if (deltaMin && deltaMax) {
                    logger.info("SP: " + sp_option_details.getShortDescription());
                    break;
                }
                // An option that is closest to -0.12 but outside the band is treated like finding
                // none, so it lands in the catch below and uses up one retry.
                throw new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put");
            } catch (NoSuchElementException e) {
                retryCount++;
                // Three attempts in total, with two 30-second pauses between them. After the third
                // failure the exception leaves the method.
                if (retryCount == totalExecutions) {
                    // Last retry, rethrow the exception
                    throw e;
                }

                logger.info(lang_strings.lookup("no_con_found_retry"));

                try {
                    // Wait for 30 seconds
                    TimeUnit.SECONDS.sleep(30);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }

        ContractDetails details = impl.fetchContractDetailsSynchronously(sp_option_details.details.contract()).getFirst();

        // The contract returned by the details request replaces the one from the chain before
        // quoting and ordering.
        sp_option_details.details.contract(details.contract());

        sp_option_details = orderHelper.getOptionDetails(sp_option_details.details, impl);

        logger.info("Short Put:");
        logger.info(sp_option_details.getShortDescription());
        statusPanel.setSearchOk();
        statusPanel.setOrderWarning();

        logger.info("Build and Place entry Order");
        int orderId = orderHelper.EntryShortwithLimitOrderGeneric(sp_option_details, strSYM,
                qty_multiplikator, logger,
                impl, account, buy_offset, 0, conf.getString("nickname_human"), true, PRICE_INCREMENT_TAG);

        statusPanel.setOrderOk();
        statusPanel.setFillWarning();

        OpenOrderDetails orderDetails = null;

        //wait until order fulfilled
        int count = 0;
        // Polls once per second for at most 800 iterations, roughly 13 minutes 20 seconds plus the
        // time each status lookup takes.
        while (count < 800) {
            //Thread.sleep waits for 1 second
            count++;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            orderDetails = orderHelper.getOrderByOrderId(logger, orderId, impl.getOpenOrderdetails());
            // The counter still advances while the order is not yet visible. If it never appears,
            // orderDetails stays null after the loop.
            if(orderDetails == null) {
                continue;
            }
            // Logs on the first poll and every fifth one after it.
            if(count % 5 == 0 || count == 1){
                logger.info("Order status: " + orderDetails.getStatus() + ", filled: " + orderDetails.getFilled() + ", remaining: " + orderDetails.getRemaining());
            }

            // Every 200 polls (about every 200 seconds) the option is re-quoted and the working
            // order is re-placed at the current price.
            if (count % 200 == 0) {
                //update order with current price
                logger.info("Update order with current price");

                sp_option_details = orderHelper.getOptionDetails(sp_option_details.details, impl);
                orderDetails = orderHelper.getOrderByOrderId(logger, orderId, impl.getOpenOrderdetails());

                // Only the remaining quantity is re-sent, so contracts already filled are not sold
                // again. The returned id replaces orderId, and later polls track the new order.
                orderId = orderHelper.EntryShortwithLimitOrderGeneric(sp_option_details, strSYM,
                        (int) orderDetails.getRemaining().longValue(), logger,
                        impl, account, buy_offset, orderId, strategy_tag, true, PRICE_INCREMENT_TAG);
            }

            // Filled, Inactive and Cancelled end polling. Any other status keeps waiting.
            if(orderDetails.getStatus().equals("Filled")) {
                break;
            } else if (orderDetails.getStatus().equals("Inactive") || orderDetails.getStatus().equals("Cancelled")) {
                logger.warning("order canceled by the system");
                break;
            }

            // The same 16:00 Eastern cutoff stops waiting for the fill.
            if (helpers.isAfterTimeEastern(16,00, logger)){
                //Stock Exchange closed, cancel order
                logger.warning("Stock Exchange Closed.");
                break;
            }
        }

        // Cancellation is requested only when the loop ended without a fill, whether from timeout,
        // market close, or rejection.
        if(!orderDetails.getStatus().equals("Filled")) {
            logger.info("request cancel order");
            impl.cancelOrderbyId(orderId);

            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        //get order status
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        logger.info("price: " + orderDetails.getAvgFillPrice() + ", qty: " + orderDetails.getFilled());
        logger.fine("order status: " + orderDetails.getStatus());

        if (orderDetails.getFilled().longValue() == 0) {
            logger.info("order not filled");
        }
        // Partial means at least one contract filled and at least one still open.
        if (orderDetails.getFilled().longValue() > 0 && orderDetails.getRemaining().longValue() > 0) {
            logger.info("order partial filled");
        }
        if (orderDetails.getStatus().equals("Filled")) {
            logger.info("order completely filled");
        }

        // Only the filled quantity goes to the exit order, so a partial fill gets an exit for just
        // that part.
        final int entry_qty = (int) orderDetails.getFilled().longValue();
        final double entry_fillprice = orderDetails.getAvgFillPrice();

        // With nothing filled, the panel shows the error and the method throws, so no exit order
        // is placed.
        if (entry_qty > 0) {
            statusPanel.setFillOk();
            statusPanel.setOrderText(lang_strings.lookup("quantity") + ": " + entry_qty + " " + lang_strings.lookup("filled"));
            statusPanel.setExitWarning();

            logger.info("fill price of the short leg: " + entry_fillprice);

            // The exit is based on the entry's average fill price and the filled quantity.
            orderHelper.ExitShortOptionWithREL(sp_option_details, entry_fillprice, entry_qty, logger, impl, account, conf);

            statusPanel.setExitOk();

            double orderPrice = orderHelper.getAvgPriceOfPosition(sp_option_details.details.contract().conid(),
                    logger, impl.getPositionsSync(logger));

            // The position's average price is divided by the contract multiplier and rounded to
            // cents. For example, 185.0 with multiplier "100" gives round(1.85 * 100) = 185, then
            // 1.85 after the next line.
            double entryOrderPrice = Math.round((orderPrice/Double.valueOf(sp_option_details.details.contract().multiplier()))*100f);
            entryOrderPrice = entryOrderPrice / 100;

            //build the OptionStrat URL from the entry price and the contract
            String opchallenge = helpers.buildSPOptionStratURL(entryOrderPrice, sp_option_details.details.contract());
            logger.info(opchallenge);

            extrabotlogarea.append(helpers.nowReadable() + ": " + lang_strings.lookup("trade_succ_opend") + "\n");
            extrabotlogarea.append(helpers.nowReadable() + ": " + lang_strings.lookup("quantity") + ": " + entry_qty + "\n");
            extrabotlogarea.append(helpers.nowReadable() + ": OptionStrat: " + opchallenge + "\n");
            extrabotlogarea.append("\n");

            //send TG Message
            if(conf.getBoolean("send_telegram_notification", false)) {
                final TelegramNotifier tgn = new TelegramNotifier();
                StringBuilder sb = new StringBuilder();
                sb.append(lang_strings.lookup("entry") + " " + conf.getString("nickname_human") + " Trade");
                sb.append(System.lineSeparator());
                sb.append(lang_strings.lookup("price") + ": " + decimalFormat.format(entry_fillprice));
                sb.append(System.lineSeparator());
                sb.append(lang_strings.lookup("quantity") + ": " + entry_qty);
                sb.append(System.lineSeparator());
                sb.append(opchallenge);
                TelegramNotifier.sendMessage(conf.getString("telegram_chat_id"), sb.toString(), logger);
            }

            try{
                //sleep 5 seconds
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }else{
            statusPanel.setOrderError();
            statusPanel.setOrderText(lang_strings.lookup("entry_not_filled"));
            throw new RuntimeException(lang_strings.lookup("entry_not_filled"));
        }
    }

    /**
     * Opens a same-day SPXW position on CBOE with a short and long put below the price and a short
     * and long call above it, each pair placed as one order.
     */
    public void execute0DTEv3Trade(Logger logger, EWrapperImpl impl, PropertiesConfiguration conf) {
        final String strEX = "CBOE";
        final String strSYM = "SPX";
        final String strTC = "SPXW";
        final String strategy_tag = "ICy";

        final ContractHelper contractHelper = new ContractHelper();

        Contract ul = contractHelper.get_SPX_index();

        final String account = conf.getString("account_id");
        final boolean debug = conf.getBoolean("debug", false);
        final int qty_multiplier = conf.getInt("contracts_multiplier");
        ContractDetails cd_ul = null;
        final TradeBotModules tbm = new TradeBotModules();
        final Helpers helpers = new Helpers();
        final OrderHelper orderHelper = new OrderHelper();

        if (!impl.isConnected()) {
            impl = tbm.reconnectTWSifNotConnected(logger, impl, conf);
        }
        //exit if reconnect failed
        if (!impl.isConnected()) {
            throw new RuntimeException("Could not Connect to TWS.");
        }
        logger.info("Validate: " + ul.symbol());
        cd_ul = impl.fetchContractDetailsSynchronously(ul).getFirst();

        if (cd_ul == null) {
            throw new RuntimeException("could not find the underlying");
        } else {
            logger.info("Validated: " + cd_ul.longName());
        }
        //check if after 16:00 Eastern, stop trading
        if (helpers.isAfterTimeEastern(16,00, logger)){
            throw new RuntimeException("Underlying is not trading/ Exchange Closed.");
        }

        double ul_price = tbm.getAndPrintUnderlyingPrice(logger, impl, ul, cd_ul);

        // The VIX gate runs only when configured. A reading of exactly 15 still proceeds.
        if(conf.getBoolean("vix_below_15")) {
            logger.info("Validate: " + contractHelper.get_VIX_index().symbol());
            ContractDetails cd_vix = impl.fetchContractDetailsSynchronously(contractHelper.get_VIX_index()).getFirst();

            if (cd_vix == null) {
                throw new RuntimeException("could not find the VIX");
            } else {
                logger.info("Validated: " + cd_vix.longName());
            }

            double vix_price = tbm.getAndPrintUnderlyingPrice(logger, impl, contractHelper.get_VIX_index(), cd_vix);

            //Condition: only open if the VIX price is at least 15
            if (vix_price < 15) {
                throw new RuntimeException("Abort, VIX below 15.");
            }
        }

        impl.setMarketdatatype(1);

        //wait for the price to be loaded
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        ArrayList<OptionChainDetails> cd_options_list = impl.reqOptChainGeneric(cd_ul);

        Predicate<OptionChainDetails> byTradingClassAttr = x -> Objects.equals(x.tradingClass, strTC);
        Predicate<OptionChainDetails> bySMARTAttr = x -> Objects.equals(x.exchange, strEX);

        OptionChainDetails oc = cd_options_list.stream().filter(byTradingClassAttr).filter(bySMARTAttr).toList().getFirst();

        String target_expiry = helpers.getDTEString( 0 );
        logger.fine("filter for expiry date: " + target_expiry);

        //only 0dte contracts allowed
        boolean contract_found = oc.expirations.contains(target_expiry);

        if (contract_found) {
            logger.info("Contracts for the expiry date found. " + target_expiry);
        } else {
            throw new RuntimeException("No Contracts found for the expiry date. " + target_expiry);
        }

        Set<Double> strikes = oc.strikes;
        // Copy of the price captured by the strike predicates.
        double final_ul_price = ul_price;

        Predicate<Double> predicate_strike_less_than = strk -> {
            if(strk < ul_price) {
                return true;
            }
            return false;
        };

        Predicate<Double> predicate_diff200_less_than = strk -> {
            if((strk) > (final_ul_price - 200)) {
                return true;
            }
            return false;
        };

        // Put strikes lie strictly between price - 200 and the price. With SPX at 5000, that means
        // 4800 < strike < 5000.
        List<Double> put_strikes = strikes.stream().filter(predicate_strike_less_than.and(predicate_diff200_less_than)).sorted().collect(Collectors.toList());
        logger.fine("Put Strikes:" + put_strikes.toString());

        Predicate<Double> predicate_strike_higher_than = strk -> {
            if(strk > final_ul_price) {
                return true;
            }
            return false;
        };

        Predicate<Double> predicate_diff200_higher_than = strk -> {
            if((strk) < (final_ul_price + 200)) {
                return true;
            }
            return false;
        };

        // Call strikes lie strictly between the price and price + 200. With SPX at 5000, that
        // means 5000 < strike < 5200.
        List<Double> call_strikes = strikes.stream().filter(predicate_strike_higher_than.and(predicate_diff200_higher_than)).sorted().collect(Collectors.toList());
        logger.fine("Call Strikes:" + call_strikes.toString());

        //remove open position strikes
        //remove open order strikes for the same expiry date
        logger.info("removing open positions and orders from the strikes.");

        helpers.removeOpenPositionAndOrderStrike(logger,impl, put_strikes, target_expiry, strSYM, "P");
        helpers.removeOpenPositionAndOrderStrike(logger,impl, call_strikes, target_expiry, strSYM, "C");

        logger.info("removing open positions and orders from the strikes done");

        //retry the search up to three times
        logger.info("Search for Contracts matching the specified criteria.");

        int retryCount = 0;
        int totalExecutions = 3;

        OptionQuote sp_option_details;
        OptionQuote lp_option_details;
        OptionQuote sc_option_details;
        OptionQuote lc_option_details;

        // Any of the four legs missing restarts the search for all four. The break below is
        // reached only after every leg was found.
        while (true) {
            try {
                logger.info("");
                logger.info("Run Nr.: " + (retryCount + 1));

                List<OptionQuote> opt_list_put = helpers.validateStrikesAndGetGreeksOnlyAsk(put_strikes, "P", target_expiry, "SPX", logger, impl, debug);
                // The put quotes are reversed here and reversed back for the short put search.
                // Since min picks by distance, the order only matters when two quotes are equally
                // close to the target.
                opt_list_put = opt_list_put.reversed();
                List<OptionQuote> opt_list_call = helpers.validateStrikesAndGetGreeksOnlyAsk(call_strikes, "C", target_expiry, "SPX", logger, impl, debug);

                //get the long put close to 0.05
                lp_option_details = opt_list_put.stream()
                        .filter(option -> option.askPrice <= 0.1)
                        .filter(option -> option.askPrice >= 0.05)
                        .min(Comparator.comparingDouble(qq -> Math.abs( qq.askPrice - 0.05)))
                        .orElseThrow(() -> new NoSuchElementException("No contract found with the given criteria. Long Put")
                        );

                logger.info("LP: " + lp_option_details.getShortDescription());

                //get the short put close to 2.5
                sp_option_details = opt_list_put.reversed().stream()
                        .filter(option -> (option.bidPrice+option.askPrice) / 2 <= 3.1)
                        .filter(option -> (option.bidPrice+option.askPrice) / 2 >= 1.8)
                        .min(Comparator.comparingDouble(qq -> Math.abs(((qq.bidPrice+qq.askPrice) / 2) - 2.5)))
                        .orElseThrow(() -> new NoSuchElementException("No contract found with the given criteria. Short Put")
                        );
                logger.info("SP: " + sp_option_details.getShortDescription());

                // For the long call, the same ask window of 0.05 to 0.10 applies, nearest 0.05.
                lc_option_details = opt_list_call.stream()
                        .filter(option -> option.askPrice <= 0.1)
                        .filter(option -> option.askPrice >= 0.05)
                        .min(Comparator.comparingDouble(qq -> Math.abs(qq.askPrice - 0.05)))
                        .orElseThrow(() -> new NoSuchElementException("No contract found with the given criteria. Long Call")
                        );

                logger.info("LC: " + lc_option_details.getShortDescription());

                //get the short call close to 1.75
                sc_option_details = opt_list_call.reversed().stream()
                        .filter(option -> (option.bidPrice+option.askPrice) / 2 <= 2.25)
                        .filter(option -> (option.bidPrice+option.askPrice) / 2 >= 1.25)
                        .min(Comparator.comparingDouble(qq -> Math.abs(((qq.bidPrice+qq.askPrice) / 2) - 1.75)))
                        .orElseThrow(() -> new NoSuchElementException("No contract with found with the given criteria. Short Call")
                        );

                logger.info("SC: " + sc_option_details.getShortDescription());
            } catch (NoSuchElementException e) {
                retryCount++;
                // Three attempts in total, with two 30-second pauses between them, before the last
                // NoSuchElementException propagates.
                if (retryCount == totalExecutions) {
                    // Last retry, rethrow the exception
                    throw e;
                }

                logger.info("No Contracts matching the specified criteria found, retry in 30 Seconds.");

                try {
                    // Wait for 30 seconds
                    TimeUnit.SECONDS.sleep(30);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
                continue;
            }
            break;
        }

        logger.info("Contracts Selected.");

        // Each leg's contract is replaced by the one from its details request before orders are
        // built.
        ContractDetails details = impl.fetchContractDetailsSynchronously(lp_option_details.details.contract()).getFirst();
        lp_option_details.details.contract(details.contract());

        details = impl.fetchContractDetailsSynchronously(sp_option_details.details.contract()).getFirst();
        sp_option_details.details.contract(details.contract());

        details = impl.fetchContractDetailsSynchronously(lc_option_details.details.contract()).getFirst();
        lc_option_details.details.contract(details.contract());

        details = impl.fetchContractDetailsSynchronously(sc_option_details.details.contract()).getFirst();
        sc_option_details.details.contract(details.contract());

        logger.info("Details received.");

        //additional details for the outputs
        sp_option_details = orderHelper.getOptionDetails(sp_option_details.details, impl);
        sc_option_details = orderHelper.getOptionDetails(sc_option_details.details, impl);

        logger.info("Short Put:");
        logger.info(sp_option_details.getShortDescription());

        logger.info("Long Put:");
        logger.info(lp_option_details.getShortDescription());

        logger.info("Short Call:");
        logger.info(sc_option_details.getShortDescription());

        logger.info("Long Call:");
        logger.info(lc_option_details.getShortDescription());

        //placing the orders
        int entry_put_order_id = orderHelper.entry_order_complete_0dte_v3(logger, impl, account, strategy_tag, qty_multiplier, lp_option_details, sp_option_details);

        int entry_call_order_id = orderHelper.entry_order_complete_0dte_v3(logger, impl, account, strategy_tag, qty_multiplier, lc_option_details, sc_option_details);

        int maxWaitingTimeInMinutes = 5; //wait up to 5 minutes for each order

        // The two waits run one after the other, each limited to maxWaitingTimeInMinutes.
        orderHelper.waitForOrderToBeFilledOrCancel(entry_put_order_id, maxWaitingTimeInMinutes, impl, logger, lang_strings);
        orderHelper.waitForOrderToBeFilledOrCancel(entry_call_order_id, maxWaitingTimeInMinutes, impl, logger, lang_strings);

        if(conf.getBoolean("send_telegram_notification", false)) {
            final TelegramNotifier tgn = new TelegramNotifier();
            //TG notifier
            StringBuilder sb = new StringBuilder();
            sb.append("Entry " + conf.getString("nickname") + " Trade");
            sb.append(System.lineSeparator());
            sb.append("Entry and Exit orders created");
            sb.append(System.lineSeparator());
            TelegramNotifier.sendMessage(conf.getString("telegram_chat_id"), sb.toString(), logger);
        }

        try{
            //sleep 5 seconds
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }


    // Runs the DS2 trade: checks the connection and underlying, picks the option legs,
    // places entry orders, waits for fills and optionally sends a notification.
    public void executeDS2Trade(Logger logger, EWrapperImpl impl, PropertiesConfiguration config) {
        final String exchange = "CBOE";
        final String symbol = "SPX";
        final String tradingClass = "SPXW";

        final String strategy = "DS2";
        final Contract underlyingContract = new ContractHelper().get_SPX_index();

        String accountId = config.getString("account_id");
        boolean debug = config.getBoolean("debug", false);
        int contractsQuantity = config.getInt("contracts_multiplier");

        TradeBotModules modules = new TradeBotModules();
        Helpers htool = new Helpers();
        OrderHelper otool = new OrderHelper();

        ContractDetails underlyingDetails;
        // The reconnect may return a different client. From here on only the returned impl is
        // used.
        if (!impl.isConnected()) {
            impl = modules.reconnectTWSifNotConnected(logger, impl, config);
        }

        // if still not connected, stop the execution
        if (!impl.isConnected()) {
            throw new RuntimeException("Could not Connect to TWS.");
        }

        logger.info("Validate: " + underlyingContract.symbol());
        if ((underlyingDetails = impl.fetchContractDetailsSynchronously(underlyingContract).getFirst()) == null) {
            throw new RuntimeException("could not find the underlying");
        } else {
            logger.info("Validated: " + underlyingDetails.longName());
        }

        // The trade is refused from 16:00 Eastern onwards. This check runs only after the
        // underlying has been validated.
        if (htool.isAfterTimeEastern(16, 0, logger)) {
            throw new RuntimeException("Underlying is not trading/ Exchange Closed.");
        }

        // get underlying price
        double underlyingPrice = modules.getAndPrintUnderlyingPrice(logger, impl, underlyingContract, underlyingDetails);

        // market data type 1
        impl.setMarketdatatype(1);

        // short wait after switching the market data type
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // fetch option chain for underlying contract
        ArrayList<OptionChainDetails> opt_chain = impl.reqOptChainGeneric(underlyingDetails);

        List<OptionChainDetails> opt_chain_valid_tradingclass_exchange;
        Predicate<OptionChainDetails> isValidTradingClass = optionChainDetails ->
                Objects.equals(optionChainDetails.tradingClass, tradingClass);
        Predicate<OptionChainDetails> isValidExchange = optionChainDetails ->
                Objects.equals(optionChainDetails.exchange, exchange);
        opt_chain_valid_tradingclass_exchange = opt_chain.stream()
                .filter(isValidTradingClass.and(isValidExchange))
                .toList();

        // List.getFirst throws NoSuchElementException when no SPXW chain on CBOE exists. This
        // happens outside the retry loop, so it ends the run at once.
        OptionChainDetails oc_details = opt_chain_valid_tradingclass_exchange.getFirst();
        String expiry_date = htool.getDTEString(0);

        logger.fine("filter for expiry date: " + expiry_date);
        // Without today's expiry in the chain, nothing is searched or ordered, and the else branch
        // throws.
        if (oc_details.expirations.contains(expiry_date)) {
            // SPXW (SPX Weekly Options) for today
            logger.info("Contracts for the expiry date found. " + expiry_date);
            // get Strikes
            List<Double> strikes = new ArrayList<>(oc_details.strikes);

            // Puts must lie strictly between price minus 800 and price. At a price of 5000 this
            // keeps strikes from 4200 to 5000, exclusive at both ends. A strike exactly at the
            // price goes to neither side.
            Predicate<Double> isPutStrikeBelowUnderlyingPrice = x -> x < underlyingPrice;
            Predicate<Double> isPutStrikeWithin800PointsOfUnderlyingPrice = x -> x > underlyingPrice - 800;
            List<Double> putStrikes = strikes.stream()
                    .filter(isPutStrikeBelowUnderlyingPrice
                            .and(isPutStrikeWithin800PointsOfUnderlyingPrice))
                    .sorted()
                    .collect(Collectors.toList());

            logger.fine("Put Strikes:" + putStrikes.toString());

            // calls are above the underlying price
            Predicate<Double> isCallStrikeAboveUnderlyingPrice = x -> x > underlyingPrice;
            Predicate<Double> isCallStrikeWithin800PointsOfUnderlyingPrice = x -> x < underlyingPrice + 800;
            List<Double> callStrikes = strikes.stream()
                    .filter(isCallStrikeAboveUnderlyingPrice
                            .and(isCallStrikeWithin800PointsOfUnderlyingPrice))
                    .sorted()
                    .collect(Collectors.toList());

            logger.fine("Call Strikes:" + callStrikes.toString());

            /* ==================================================================================
               ========  REMOVE STRIKES THAT I ALREADY HAVE A POSITION ON THE PORTFOLIO  ========
               ================================================================================== */
            logger.info("removing open positions and orders from the strikes.");
            // The return values are ignored, so the strike lists passed in are the only way the
            // exclusion can reach the quote requests below.
            htool.removeOpenPositionAndOrderStrike(logger, impl, putStrikes, expiry_date, symbol, "P");
            htool.removeOpenPositionAndOrderStrike(logger, impl, callStrikes, expiry_date, symbol, "C");
            logger.info("removing open positions and orders from the strikes done");

            /*
             * REQUEST option chain prices and greeks
             */
            logger.info("Search for Contracts matching the specified criteria.");

            // The loop ends only at the break after both entries, or through an exception.
            int run_counter = 0;
            while (true) {
                OptionQuote longPut;
                OptionQuote shortPut;
                OptionQuote longCall;
                OptionQuote shortCall;
                try {
                    logger.info("");
                    logger.info("Run Nr.: "+ (run_counter + 1));

                    // reversed() flips the returned order. Stream.min keeps the first element
                    // among equal distances, so this order decides ties for the long put, and the
                    // reversed order decides ties for the short put.
                    List<OptionQuote> put_side = htool.validateStrikesAndGetGreeksOnlyAsk(
                            putStrikes, "P", expiry_date, "SPX", logger, impl, debug
                    ).reversed();

                    List<OptionQuote> call_side = htool.validateStrikesAndGetGreeksOnlyAsk(
                            callStrikes, "C", expiry_date, "SPX", logger, impl, debug
                    );

                    // The long-leg target equals the lower bound of the 0.05 to 0.10 ask band, so
                    // the lowest ask inside the band always wins. For example, asks of 0.05 and
                    // 0.10 give distances of 0 and 0.05.
                    final double out_price = 0.05; // Far OTM option - supposed to be the long leg
                    // The short-leg target equals the upper bound of the 2 to 4 mid band, so the
                    // highest mid inside the band wins. For example, a bid of 3.8 and an ask of
                    // 4.2 give a mid of 4.0 and a distance of 0.
                    final double delta_price = 4;   // Otm short leg

                    /* ==========================================================================
                     ==  PUT SIDE SEARCH
                    ========================================================================== */
                    // Selected put long leg
                    longPut = put_side.stream()
                            .filter(optionQuote -> optionQuote.askPrice <= 0.1)
                            .filter(optionQuote -> optionQuote.askPrice >= 0.05)
                            .min(Comparator.comparingDouble(optionQuote -> Math.abs(optionQuote.askPrice - out_price)))
                            .orElseThrow(() -> new NoSuchElementException("No contract found with the given criteria. Long Put"));

                    logger.info("LP: " + longPut.getShortDescription());

                    // Selected put short leg
                    shortPut = put_side.reversed().stream()
                            .filter(optionQuote -> (optionQuote.bidPrice + optionQuote.askPrice) / 2.0 <= 4) // mid price
                            .filter(optionQuote -> (optionQuote.bidPrice + optionQuote.askPrice) / 2.0 >= 2) // mid price
                            .min(Comparator.comparingDouble(optionQuote -> Math.abs((optionQuote.bidPrice + optionQuote.askPrice) / 2.0 - delta_price)))
                            .orElseThrow(() -> new NoSuchElementException("No contract found with the given criteria. Short Put"));

                    logger.info("SP: " + shortPut.getShortDescription());

                    /* ==========================================================================
                     ==  CALL SIDE SEARCH
                    ========================================================================== */
                    // LONG CALL
                    longCall = call_side.stream()
                            .filter(optionQuote -> optionQuote.askPrice <= 0.10)
                            .filter(optionQuote -> optionQuote.askPrice >= 0.05)
                            .min(Comparator.comparingDouble(optionQuote -> Math.abs(optionQuote.askPrice - out_price)))
                            .orElseThrow(() -> new NoSuchElementException("No contract found with the given criteria. Long Call"));

                    logger.info("LC: " + longCall.getShortDescription());

                    // Selected call short leg
                    shortCall = call_side.reversed().stream()
                            .filter(optionQuote -> (optionQuote.bidPrice + optionQuote.askPrice) / 2.0 <= 4) // mid price
                            .filter(optionQuote -> (optionQuote.bidPrice + optionQuote.askPrice) / 2.0 >= 2) // mid price
                            .min(Comparator.comparingDouble(optionQuote -> Math.abs((optionQuote.bidPrice + optionQuote.askPrice) / 2.0 - delta_price)))
                            .orElseThrow(() -> new NoSuchElementException("No contract with found with the given criteria. Short Call"));

                    logger.info("SC: " + shortCall.getShortDescription());
                } catch (NoSuchElementException noSuchElementException) {
                    // Each failed search counts one run. The third failure rethrows, so there are
                    // at most three attempts and 60 seconds of waiting between them. Every retry
                    // requests fresh quotes.
                    if (++run_counter == 3) {
                        throw noSuchElementException;
                    } else {
                        logger.info("No Contracts matching the specified criteria found, retry in 30 Seconds.");
                        try {
                            TimeUnit.SECONDS.sleep(30);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    continue;
                }

                logger.info("Contracts Selected.");
                // receive full contract details for the selected contracts
                longPut.details.contract(
                        impl.fetchContractDetailsSynchronously(longPut.details.contract()).getFirst().contract()
                );
                shortPut.details.contract(
                        impl.fetchContractDetailsSynchronously(shortPut.details.contract()).getFirst().contract()
                );
                longCall.details.contract(
                        impl.fetchContractDetailsSynchronously(longCall.details.contract()).getFirst().contract()
                );
                shortCall.details.contract(
                        impl.fetchContractDetailsSynchronously(shortCall.details.contract()).getFirst().contract()
                );
                logger.info("Details received.");

                // fetch the option details for the short legs
                OptionQuote short_put_opt = otool.getOptionDetails(shortPut.details, impl);
                OptionQuote short_call_opt = otool.getOptionDetails(shortCall.details, impl);

                logger.info("Short Put:");
                logger.info(short_put_opt.getShortDescription());
                logger.info("Long Put:");
                logger.info(longPut.getShortDescription());

                logger.info("Short Call:");
                logger.info(short_call_opt.getShortDescription());
                logger.info("Long Call:");
                logger.info(longCall.getShortDescription());

                logger.info("Entry Put Side:");
                // The put side is entered before the call side. Each call returns the order id
                // that the fill wait below needs.
                int put_order_id = otool.entry_order_complete_leg_by_leg(logger, impl,
                        accountId, strategy, contractsQuantity, 105.0, false,
                        false, 4, longPut, short_put_opt);
                logger.info("Entry Call Side:");
                int call_order_id = otool.entry_order_complete_leg_by_leg(logger, impl,
                        accountId, strategy, contractsQuantity, 105.0, false,
                        false, 4, longCall, short_call_opt);

                logger.info("Wait for Fill.");
                // The waits run one after the other, so the call order is only checked after the
                // put wait has returned.
                otool.waitForOrderToBeFilledOrCancel(put_order_id, 5,
                        impl, logger, lang_strings);
                otool.waitForOrderToBeFilledOrCancel(call_order_id, 5,
                        impl, logger, lang_strings);

                // The notification is sent only after both entries have been placed and both fill
                // waits have returned.
                if (config.getBoolean("send_telegram_notification", false)) {
                    // send entry notification
                    new TelegramNotifier();
                    StringBuilder notification_msg = new StringBuilder();
                    notification_msg.append("Entry " + config.getString("nickname") + " Trade");
                    notification_msg.append(System.lineSeparator());
                    notification_msg.append("Entry and Exit orders created");
                    notification_msg.append(System.lineSeparator());
                    TelegramNotifier.sendMessage(config.getString("telegram_chat_id"), notification_msg.toString(), logger);
                }

                // This is the only normal exit from the retry loop.
                break;
            }            // tries to create a trade

            // wait 5 seconds so all orders are created
            try {
                // This pause runs once, after the loop and before the method returns.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } else {
            throw new RuntimeException("No Contracts found for the expiry date. " + expiry_date);
        }
    }



    /**
     * Runs one BMDS1 entry: connect, price check, BMDS2 market check, leg search, two leg-by-leg
     * credit spread entries, then a fill wait. It returns normally only when both sides report a
     * fill; every other outcome ends in an exception.
     */
    public void executeBMDS1Trade(Logger logger_bmds1, EWrapperImpl client_bmds1, PropertiesConfiguration argv, OrderStatusPanel os, JTextArea jTextArea) {

        String symbol = "SPX";
        String tradingClass = "SPXW";
        String exchange = "CBOE";
        String account = argv.getString("account_id");
        boolean paper_trade = argv.getBoolean("debug", false);
        int multiplier = argv.getInt("contracts_multiplier");
        //reset panel
        os.resetAll();
        os.setEntryOk();
        //handles to utilities
        Contract spx_index = new ContractHelper().get_SPX_index();
        //other "handles"
        TradeBotModules tbm = new TradeBotModules();
        // lang_strings is read for messages throughout, so it must be set on this object before
        // the method runs. The helper instance receives the same strings.
        tbm.setLanguagFile(lang_strings);
        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        // connect to TWS again if needed.
        if (!client_bmds1.isConnected()) {

            // The parameter is replaced by the returned client, and every later call uses that
            // one.
            client_bmds1 = tbm.reconnectTWSifNotConnected(logger_bmds1, client_bmds1, argv);

        }
        if (!client_bmds1.isConnected()) {
            //give up
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        setMarketDataPrintTimeAndCheckMultipleAccounts(logger_bmds1, client_bmds1, argv);
        os.setConnectionOk();
        // Each status step is set to Warning while it runs and to Ok once it passes. The price
        // step starts here.
        os.setPriceWarning();

        logger_bmds1.info("Validate: " + spx_index.symbol());
        // An empty result throws from getFirst before the null check below is reached.
        ContractDetails spx_daily_contract = client_bmds1.fetchContractDetailsSynchronously(spx_index).getFirst();

        if (spx_daily_contract != null) {
            logger_bmds1.info("Validated: " + spx_daily_contract.longName());
        } else {
            throw new RuntimeException("could not find the underlying");
        }

        double underlying_price = tbm.getAndPrintUnderlyingPrice(logger_bmds1, client_bmds1, spx_index, spx_daily_contract);
        os.setPriceText(spx_index.symbol() + ": " + underlying_price);
        os.setPriceOk();
        //-------------------------------------------------------------------------------------
        // BMDS2
        // Check the market condition before the trade.
        //-------------------------------------------------------------------------------------
        // request live market data
        client_bmds1.setMarketdatatype(1);
        //give TWS a moment after the market data switch:
        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        os.setIndicatorWarning();

        checkMarketConditionBMDS2(
                logger_bmds1,
                client_bmds1,
                argv,
                spx_daily_contract
        );

        os.setIndicatorOk();
        //-------------------------------------------------------------------------------------
        // BMDS1
        // Find short contracts with a mid price close to 2,2 expiring today (0 DTE).
        // After that find Long Contracts at the following conditions:
        //      90 to 100 Points away from the short leg.
        //      Cheapest options with a price of 5 Cent closest to the underlying.
        //      Of both, the strike closer to the short leg is used.
        //-------------------------------------------------------------------------------------
        os.setSearchWarning();

        ArrayList<OptionChainDetails> chains = client_bmds1.reqOptChainGeneric(spx_daily_contract);
        //find the SPXW chain on CBOE
        Predicate<OptionChainDetails> filter_by_td_symbol = h -> Objects.equals(h.tradingClass, tradingClass);
        Predicate<OptionChainDetails> filter_by_exchange = h -> Objects.equals(h.exchange, exchange);

        // getFirst throws NoSuchElementException when no SPXW chain on CBOE is returned. This
        // happens outside the retry loop, so it is not retried.
        OptionChainDetails chain = chains.stream()
                .filter(filter_by_td_symbol)
                .filter(filter_by_exchange)
                .toList()
                .getFirst();
        // find the right expiry
        String expiry = helpers.getDTEString(0);
        logger_bmds1.fine("filter for expiry date: " + expiry);
        //check if there is an option for this expiration available, if not abort
        if (!chain.expirations.contains(expiry)) {
            os.setSearchError();
            os.setSearchText(lang_strings.lookup("no_con_found") + " " + expiry);
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + expiry);
        }
        logger_bmds1.info(lang_strings.lookup("con_found"));

        // sort options by type C and P
        // sort complete strike_list for puts and calls
        Set<Double> tt = chain.strikes;

        //for puts and calls: underlying_price is used.

        //build the put strike list of price below the underlying (up to 800 points)
        Predicate<Double> check_under_put = d -> d < underlying_price;
        // A put strike must lie strictly between underlying - 800 and the underlying. With the
        // underlying at 5900.3, that means 5100.3 < strike < 5900.3. A strike equal to the
        // underlying price lands in neither list.
        Predicate<Double> check_above_put = d -> d > (underlying_price - 800);

        List<Double> put_strikes = tt.stream().filter(check_under_put.and(check_above_put)).sorted().collect(Collectors.toList());
        logger_bmds1.fine("Put Strikes:" + put_strikes.toString());

        //build the call strike list of price above the underlying (up to 800 points)
        Predicate<Double> check_above_call = d -> d > underlying_price;
        Predicate<Double> check_under_call = d -> d < underlying_price + 800;

        List<Double> call_strikes = tt.stream().filter(check_above_call.and(check_under_call)).sorted().collect(Collectors.toList());
        logger_bmds1.fine("Call Strikes:" + call_strikes.toString());

        //remove open positions and open orders
        logger_bmds1.info("removing open positions and orders from the strikes.");
        //helper for removing strikes already in orders or positions
        helpers.removeOpenPositionAndOrderStrike(logger_bmds1, client_bmds1, put_strikes, expiry, symbol, "P");
        // Both calls work on put_strikes and call_strikes themselves. They run once, before the
        // retries, so strikes are not checked against positions and orders again between attempts.
        helpers.removeOpenPositionAndOrderStrike(logger_bmds1, client_bmds1, call_strikes, expiry, symbol, "C");
        logger_bmds1.info("removing open positions and orders from the strikes done");
        os.setSearchText(lang_strings.lookup("open_trades_removed"));

        //*********************************************************************************************************
        // find the short positions (mid price of 2,2 $ each) and their long wings
        //*********************************************************************************************************
        logger_bmds1.info("Search for Contracts matching the specified criteria.");

        OptionQuote short_put = null, long_put = null, short_call = null, long_call = null;
        // Up to three attempts are made. A NoSuchElementException from any of the six picks
        // abandons the attempt, and all four legs are searched again.
        int re_tries = 0;
        do {

            try {
                OptionQuote long_put_cheap = null, long_call_cheap = null, long_call_distance = null, long_put_distance = null;

                logger_bmds1.info("");
                logger_bmds1.info("Run Nr.: " + (re_tries + 1));
                //*********************************************************************************************************
                // Get Side's Contracts by Looking for the price
                //*********************************************************************************************************

                List<OptionQuote> all_puts = helpers.validateStrikesAndGetGreeksOnlyAsk(put_strikes, "P", expiry, "SPX", logger_bmds1, client_bmds1, paper_trade).reversed();
                // Quotes are requested again on every attempt, so a retry after the 30 second
                // pause works with fresh prices.
                List<OptionQuote> all_calls = helpers.validateStrikesAndGetGreeksOnlyAsk(call_strikes, "C", expiry, "SPX", logger_bmds1, client_bmds1, paper_trade);

                //-------------------------------------------------------------------------------------
                // find each wing of the iron condor
                //-------------------------------------------------------------------------------------
                short_put = all_puts.stream()
                        .filter(p -> ((p.bidPrice + p.askPrice) / 2) <= 3.05) // max price filter
                        .filter(p -> ((p.bidPrice + p.askPrice) / 2) >= 1.35) // min price filter
                        .min(Comparator.comparingDouble(e -> Math.abs(((e.bidPrice + e.askPrice) / 2) - 2.20))) // best match for a mid price of 2.20
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put"));
                // The pick above admits mids from 1.35 to 3.05, inclusive, and keeps the one
                // nearest 2.20. A bid of 2.10 and an ask of 2.40 give a mid of 2.25, which is 0.05
                // away.
                logger_bmds1.info("SP      : " + short_put.getShortDescription());

                // cheap
                all_puts = all_puts.reversed();
                // The two ask filters together keep only quotes whose ask is exactly 0.05.
                // all_puts is first turned back to the order the helper returned, and that order
                // matters only when several candidates tie in min().
                long_put_cheap = all_puts.stream()
                        .filter(p -> p.askPrice <= 0.05) // max price filter
                        .filter(p -> p.askPrice >= 0.05) // min price filter
                        .min(Comparator.comparingDouble(e -> Math.abs(e.details.contract().strike() - underlying_price))) // closest to the underlying
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Put Cheap"));
                logger_bmds1.info("LP Cheap: " + long_put_cheap.getShortDescription());

                // distance
                double ll = short_put.details.contract().strike();
                // The band is 90 to 100 points below the short strike, both ends included, and the
                // strike nearest 100 away wins. A short put at 5800 admits 5700 to 5710 and
                // prefers 5700; an empty band fails the whole attempt.
                long_put_distance = all_puts.stream()
                        .filter(p -> p.details.contract().strike() <= ll - 90.0) // min distance filter
                        .filter(p -> p.details.contract().strike() >= ll - 100.0) // max distance filter
                        .min(Comparator.comparingDouble(e -> Math.abs(e.details.contract().strike() - (ll - 100)))) // closest to 100 points away
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Put Dist"));
                logger_bmds1.info("LP Dist : " + long_put_distance.getShortDescription());

                //which option to use? for puts choose the strike closer to the short put
                long_put = long_put_distance;
                // Puts lie below the short strike, so the higher strike is the closer one. With a
                // short put at 5800, a distance pick of 5700 and a cheap pick of 5720, 5720 is
                // used; a cheap pick at 5650 leaves 5700.
                if (long_put_cheap.details.contract().strike() > long_put_distance.details.contract().strike()) {
                    long_put = long_put_cheap;
                }

                logger_bmds1.info("LP      : " + long_put.getShortDescription());

                //call side
                short_call = all_calls.stream()
                        .filter(p -> ((p.bidPrice + p.askPrice) / 2) <= 3.05) // max price filter
                        .filter(p -> ((p.bidPrice + p.askPrice) / 2) >= 1.35) // min price filter
                        .min(Comparator.comparingDouble(e -> Math.abs(((e.bidPrice + e.askPrice) / 2) - 2.20))) // best match for a mid price of 2.20
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Call"));
                logger_bmds1.info("SC      : " + short_call.getShortDescription());

                // cheap
                long_call_cheap = all_calls.stream()
                        .filter(p -> p.askPrice <= 0.05) // max price filter
                        .filter(p -> p.askPrice >= 0.05) // min price filter
                        .min(Comparator.comparingDouble(e -> Math.abs(e.details.contract().strike() - underlying_price))) // closest to the underlying
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Call Cheap"));
                logger_bmds1.info("LC Cheap: " + long_call_cheap.getShortDescription());

                // distance
                double ll_call = short_call.details.contract().strike();
                // This mirrors the put side: a short call at 6000 admits 6090 to 6100 and prefers
                // 6100.
                long_call_distance = all_calls.stream()
                        .filter(p -> p.details.contract().strike() <= ll_call + 100.0) // max distance filter
                        .filter(p -> p.details.contract().strike() >= ll_call + 90.0) // min distance filter
                        .min(Comparator.comparingDouble(e -> Math.abs(e.details.contract().strike() - (ll_call + 100)))) // closest to 100 points away
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Call Dist"));
                logger_bmds1.info("LC Dist : " + long_call_distance.getShortDescription());

                // which option to use? for calls choose the strike closer to the short call
                long_call = long_call_distance;
                // Calls lie above the short strike, so the lower strike is the closer one. With a
                // short call at 6000, a distance pick of 6100 and a cheap pick of 6080, 6080 is
                // used.
                if (long_call_cheap.details.contract().strike() < long_call_distance.details.contract().strike()) {
                    long_call = long_call_cheap;
                }

                logger_bmds1.info("LC      : " + long_call.getShortDescription());

                all_calls.reversed();
                // Only this break ends a successful search; the while condition never becomes
                // false on its own.
                break;


            } catch (NoSuchElementException e) {
                //sleep and try again.
                re_tries++;
                // The first two failures sleep 30 seconds each. The third rethrows the last
                // NoSuchElementException, so no order is placed.
                if (re_tries == 3) {

                    //no contracts found 3 times
                    throw e;

                } else {
                    logger_bmds1.info(lang_strings.lookup("no_con_found_retry"));
                    logger_bmds1.info(e.getMessage());

                    try {
                        TimeUnit.SECONDS.sleep(30);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }
        } while (re_tries < 3);

        //*********************************************************************************************************
        // create contracts
        //*********************************************************************************************************
        logger_bmds1.info("Contracts Selected.");

        //get the full contract details with contractID
        long_put.details.contract(client_bmds1.fetchContractDetailsSynchronously(long_put.details.contract()).getFirst().contract());
        // An empty lookup for any leg throws here, before any order is sent.
        short_put.details.contract(client_bmds1.fetchContractDetailsSynchronously(short_put.details.contract()).getFirst().contract());
        long_call.details.contract(client_bmds1.fetchContractDetailsSynchronously(long_call.details.contract()).getFirst().contract());
        short_call.details.contract(client_bmds1.fetchContractDetailsSynchronously(short_call.details.contract()).getFirst().contract());

        logger_bmds1.info("Details received.");
        //*********************************************************************************************************
        // fetch current option details of the short legs
        //*********************************************************************************************************

        short_put = orderHelper.getOptionDetails(short_put.details, client_bmds1);
        // Only the short legs are quoted again here; the long legs keep the quotes from the
        // search.
        short_call = orderHelper.getOptionDetails(short_call.details, client_bmds1);

        logger_bmds1.info("Short Put:");
        logger_bmds1.info(short_put.getShortDescription());
        logger_bmds1.info("Long Put:");
        logger_bmds1.info(long_put.getShortDescription());

        logger_bmds1.info("Short Call:");
        logger_bmds1.info(short_call.getShortDescription());
        logger_bmds1.info("Long Call:");
        logger_bmds1.info(long_call.getShortDescription());

        logger_bmds1.info("Entry Put Side:");
        //*********************************************************************************************************
        //Place Order with entry and exit orders
        // 1. Entry Credit Spread Order
        // 2. Wait for fill
        //*********************************************************************************************************
        os.setOrderOk();
        os.setFillWarning();

        int ret_entry_put, ret_entry_call;
        //-------------------------------------------------------------------------------------
        //BMDS1
        // Define the limit that we will use for the entry credit spreads
        //	On Monday you will use a limit of $0.7
        //	On Tuesday you will use a limit of $1.0
        //	On Wednesday You will use a limit of $0.85
        //	On Thursday You will use a limit of $0.75
        //	On Friday You will use a limit of $0.80
        //-------------------------------------------------------------------------------------
        double entry_limit = 100; //cent
        //day of week for entry limit choice
        DayOfWeek day_of_week = helpers.nowZonedDateTime().getDayOfWeek();
        // Values are in cents. Saturday and Sunday keep the default of 100.
        if (day_of_week.equals(DayOfWeek.MONDAY)) {
            entry_limit = 70; //cent
        } else if (day_of_week.equals(DayOfWeek.TUESDAY)) {
            entry_limit = 100; //cent
        } else if (day_of_week.equals(DayOfWeek.WEDNESDAY)) {
            entry_limit = 85; //cent
        } else if (day_of_week.equals(DayOfWeek.THURSDAY)) {
            entry_limit = 75; //cent
        } else if (day_of_week.equals(DayOfWeek.FRIDAY)) {
            entry_limit = 80; //cent
        }

        //left wing
        ret_entry_put = orderHelper.entry_order_complete_leg_by_leg(

                //connection and account info
                logger_bmds1, client_bmds1, account,
                //name of the run
                argv.getString("nickname"),
                //multiplier
                multiplier,
                //entry limit
                entry_limit,
                false, false,
                4,
                //long option, short option
                long_put, short_put
        );
        // The call side order is placed before any fill wait, so both entries are working at the
        // same time.
        logger_bmds1.info("Entry Call Side:");
        // right wing
        ret_entry_call = orderHelper.entry_order_complete_leg_by_leg(

                //connection and account info
                logger_bmds1, client_bmds1, account,
                //name of the run
                argv.getString("nickname"),
                //multiplier
                multiplier,
                //entry limit
                entry_limit,
                false, false,
                4,
                //long option, short option
                long_call, short_call
        );
        //*********************************************************************************************************
        // wait for fill
        //*********************************************************************************************************
        logger_bmds1.info("Wait for Fill.");
        os.setFillOk();
        os.setExitOk();
        OpenOrderDetails orders_filled_put, orders_filled_call;

        // The waits run one after the other, so the call side's wait starts only after the put
        // side's wait returns.
        orders_filled_put = orderHelper.waitForOrderToBeFilledOrCancel(
                //order id
                ret_entry_put,
                //time to wait before cancelling the order
                5,
                //client
                client_bmds1,
                //logging
                logger_bmds1, lang_strings);


        orders_filled_call = orderHelper.waitForOrderToBeFilledOrCancel(
                //order id
                ret_entry_call,
                //time to wait before cancelling the order
                5,
                //client
                client_bmds1,
                //logging
                logger_bmds1, lang_strings);

        logger_bmds1.info("puts entry order: ");
        logger_bmds1.info(orders_filled_put.toString());
        logger_bmds1.info("calls entry order: ");
        logger_bmds1.info(orders_filled_call.toString());

        // Success needs a fill greater than zero on both sides. If either side is zero, the run
        // ends with entry_not_filled, even when the other side did fill.
        os.setFillOk();
        os.setExitWarning();
        // check if both entries were filled
        if (orders_filled_call.getFilled().longValue() > 0 && orders_filled_put.getFilled().longValue() > 0) {
            //@todo check if the amount filled is equal.

            if (argv.getBoolean("send_telegram_notification", false)) {
                TelegramNotifier telegramNotification = new TelegramNotifier();

                StringBuilder st = new StringBuilder();
                st.append("Entry " + argv.getString("nickname_human") + " Trade");
                st.append(System.lineSeparator());
                st.append(lang_strings.lookup("entry_and_exit_orders_created"));
                st.append(System.lineSeparator());

                TelegramNotifier.sendMessage(argv.getString("telegram_chat_id"), st.toString(), logger_bmds1);
            }

            //wait for 5 seconds
            try {
                // An interrupt during this pause is rethrown as a RuntimeException after the
                // orders have already filled.
                Thread.sleep(5000L);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

        } else {
            os.setOrderError();
            os.setOrderText(lang_strings.lookup("entry_not_filled"));
            throw new RuntimeException(lang_strings.lookup("entry_not_filled"));
        }
    }



	/**
	 * Opens a three-leg SPXW entry: a short put near delta -0.5, a long put 25 points below it,
	 * and a long call near delta 0.4 on a later expiry. It then works the combo order and places
	 * the exit for whatever quantity filled. Throws RuntimeException or NoSuchElementException
	 * whenever a precondition fails, before any order is sent.
	 */
	public void executeHKRTrade(Logger sessionLog,EWrapperImpl currentClientImpl,PropertiesConfiguration config) {

        //Contract
        final String exchange = "CBOE";
        final String symbol = "SPX";
        final String tradingClass = "SPXW";
        final String priceTick = "5cent";
        final String pricingTrigger = "HKR";
        Contract underlying =  new ContractHelper().get_SPX_index();

        //getConfig
        String accountid=config.getString("account_id");
        boolean debug=config.getBoolean("debug",false);
        // getInt, getDouble and getString without a default throw if the key is absent, so
        // account_id, contracts_multiplier and buy_price_offset must be configured.
        int contractsMultiplier=config.getInt("contracts_multiplier");
        double buyPriceOffset=config.getDouble("buy_price_offset");

        //Money formatting
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        // Locale.US forces a dot separator. "##.00" prints no leading zero: 3.5 becomes "3.50",
        // 0.25 becomes ".25".
        DecimalFormat decimalFormat = new DecimalFormat("##.00",symbols);

        TradeBotModules tradeBotModules = new TradeBotModules();
        Helpers hp = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        //Check Connection
        if (!currentClientImpl.isConnected()) currentClientImpl = tradeBotModules.reconnectTWSifNotConnected(sessionLog, currentClientImpl, config);
        if (!currentClientImpl.isConnected()) throw new RuntimeException("Could not connect to TWS.");

        //get Underlying ContractDetails
        sessionLog.info("Validate: "+underlying.symbol());
        // getFirst() throws NoSuchElementException on an empty result list.
        ContractDetails underlying_contractdetails = currentClientImpl.fetchContractDetailsSynchronously(underlying).getFirst();
        if (underlying_contractdetails == null) throw new RuntimeException("could not find the underlying");
        sessionLog.info("Validated: "+underlying_contractdetails.longName());

        //Check Market Open
        if (hp.isAfterTimeEastern(16, 00, sessionLog)) throw new RuntimeException("Underlying is not trading/ Exchange Closed.");

        //Get Underlying Price
        double underlying_price = tradeBotModules.getAndPrintUnderlyingPrice(sessionLog, currentClientImpl, underlying, underlying_contractdetails);
        //Market Condition Checks
        tradeBotModules.checkMarketCondition50SMA(sessionLog, currentClientImpl, config, underlying_contractdetails);

        //Switch Market Data to real time
        currentClientImpl.setMarketdatatype(1);

        
        //wait some time till data is written
        try {
            TimeUnit.MILLISECONDS.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        //Get Options from Underlying
        ArrayList<OptionChainDetails> chain_detailsList = currentClientImpl.reqOptChainGeneric(underlying_contractdetails);

        //SPXW & CBOE Chain
        Predicate<OptionChainDetails> spxwOptChain = h -> Objects.equals(h.tradingClass, tradingClass);
        Predicate<OptionChainDetails> cboeOptChain = h -> Objects.equals(h.exchange, exchange);
        // getFirst() throws if the chain list holds no SPXW class on CBOE.
        OptionChainDetails spx_optionDetails = chain_detailsList.stream().filter(spxwOptChain).filter(cboeOptChain).toList().getFirst();

        //Expiry for the put legs: 3 days on Friday, 1 day on other weekdays
        String filterExpiryDate21 = "";
        // The weekday is taken in US/Eastern, so near midnight it can differ from the local day.
        if (ZonedDateTime.now(ZoneId.of("US/Eastern")).getDayOfWeek().getValue() == DayOfWeek.FRIDAY.getValue()){
            filterExpiryDate21 = hp.getDTEString(3);
        } else {
            filterExpiryDate21 = hp.getDTEString(1);
        }
        sessionLog.fine("filter for expiry date: "+ filterExpiryDate21);
        if (spx_optionDetails.expirations.contains(filterExpiryDate21)) {
            sessionLog.info("Contracts for the expiry date found. "+filterExpiryDate21);
        } else {
            throw new RuntimeException("No Contracts found for the expiry date. " + filterExpiryDate21);
        }

        //Expiry for the call leg
        //that is DTE 7
        String filterExpiryDate7 = hp.getDTEString(7);
        sessionLog.fine("filter for expiry date: "+ filterExpiryDate7);
        if (spx_optionDetails.expirations.contains(filterExpiryDate7)) {
            sessionLog.info("Contracts for the expiry date found. "+filterExpiryDate7);
        } else {
            throw new RuntimeException("No Contracts found for the expiry date. " + filterExpiryDate7);
        }

        //Prepare Put strikes
        Predicate<Double> STRIKES100Below = strike -> { if (strike > (underlying_price-100)) {return true;} else return false;};
        Predicate<Double> STRIKES50Above = strike -> { if (strike < (underlying_price+50)) {return true;} else return false;};

        List<Double> strikesPut = spx_optionDetails.strikes
                .stream()
                .filter(STRIKES50Above.and(STRIKES100Below))
                .sorted()
                .collect(Collectors.toList());
        sessionLog.fine("put strikes: "+strikesPut.toString());

        //Prepare Call strikes
        Predicate<Double> STRIKES20Below = strike -> { if (strike > (underlying_price-20)) {return true;} else return false;};
        Predicate<Double> STRIKES150Above = strike -> { if (strike < (underlying_price+150)) {return true;} else return false;};


        //filter Call strikes
        List<Double> strikesCall = spx_optionDetails.strikes
                .stream()
                .filter(STRIKES20Below.and(STRIKES150Above))
                .sorted()
                .collect(Collectors.toList());
        sessionLog.fine("call strikes: "+strikesCall.toString());

        //remove strikes with open pos and order
        sessionLog.info("removing open positions and orders from the strikes. Puts");
        // Puts are checked against the short-dated expiry, calls against the 7-day one, matching
        // the legs they will be picked for.
        hp.removeOpenPositionAndOrderStrike(sessionLog, currentClientImpl, strikesPut, filterExpiryDate21, "SPX", "P");
        sessionLog.info("removing open positions and orders from the strikes done. Puts");
        
        
        sessionLog.fine("puts after filter"+strikesPut.toString());

        //remove strikes with open pos and order
        sessionLog.info("removing open positions and orders from the strikes. Calls");
        hp.removeOpenPositionAndOrderStrike(sessionLog, currentClientImpl, strikesCall, filterExpiryDate7, "SPX", "C");
        sessionLog.info("removing open positions and orders from the strikes done. Calls");
        
        sessionLog.fine("calls after filter"+strikesCall.toString());
        sessionLog.info("Search for Contracts matching the specified criteria.");


        OptionQuote targetShortPutGreeks;
        OptionQuote targetLongPutGreeks;
        OptionQuote targetLongCallGreeks;

        //search
        final boolean loop = true;
        // At most three attempts with 30 s between them, about 60 s of waiting, before the last
        // NoSuchElementException propagates.
        int imax = 3;
        int i= 0;

        // The condition is constant; the loop ends only through the break after all three legs are
        // found or through a throw.
        while (loop) {

            try {

                sessionLog.info("");
                sessionLog.info("Run Nr.: " + (i+1));

                //sort out wrong strikes
                List<OptionQuote> finnal_targetOptions_puts = hp.validateStrikesAndGetGreeksSPXW(strikesPut, "P", filterExpiryDate21, sessionLog, currentClientImpl, debug);
                List<OptionQuote> finnal_targetOptions_calls = hp.validateStrikesAndGetGreeksSPXW(strikesCall, "C", filterExpiryDate7, sessionLog, currentClientImpl, debug);

                    //Ziel Strike Short Put
                    targetShortPutGreeks = finnal_targetOptions_puts.stream()
                            .filter(h -> {if (h.getDelta() <= -0.45) {return true;} else return false;})
                            .filter(h -> {if (h.getDelta() >= -0.55) {return true;} else return false;})
                            .min(Comparator.comparingDouble(h -> Math.abs((h.getDelta()) - (-0.5))))
                            .orElseThrow(() -> new NoSuchElementException("No contract with found with the given criteria. Short Put"));
                    sessionLog.info("SP: " + targetShortPutGreeks.getShortDescription());
                    //Zielstrike Long Put
                    double targetLongPutStrike = targetShortPutGreeks.details.contract().strike() - 25;
                    targetLongPutGreeks = finnal_targetOptions_puts.stream()
                            .filter(h ->   Objects.equals(h.details.contract().strike(), targetLongPutStrike)        )
                            .findFirst()
                            .orElseThrow(() -> new NoSuchElementException("No contract with found with the given criteria. Long Put"));
                    sessionLog.info("LP: " + targetLongPutGreeks.getShortDescription());
                    //Ziel Strike Long Call
                    targetLongCallGreeks = finnal_targetOptions_calls.stream()
                            .filter(h -> {if (h.getDelta() >= 0.35) {return true;} else return false;})
                            .filter(h -> {if (h.getDelta() <= 0.45) {return true;} else return false;})
                            .min(Comparator.comparingDouble(h -> Math.abs((h.getDelta()) - (0.4))))
                            .orElseThrow(() -> new NoSuchElementException("No contract with found with the given criteria. Long Call"));
                    sessionLog.info("LC: " + targetLongCallGreeks.getShortDescription());

                break;

            } catch (NoSuchElementException e) {
                    // Pre-increment counts this failure before comparing, so the third failure
                    // rethrows.
                    if (++i == imax) {
                        throw e;
                    }
                    sessionLog.info("No Contracts matching the specified criteria found, retry in 30 Seconds.");
                try {
                    TimeUnit.SECONDS.sleep(30);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }

        }

        //build contract put
        ContractDetails long_put_contractdetails = currentClientImpl.fetchContractDetailsSynchronously(targetLongPutGreeks.details.contract()).getFirst();
        targetLongPutGreeks.details.contract(long_put_contractdetails.contract());
        //build contract put
        ContractDetails short_put_contractdetails = currentClientImpl.fetchContractDetailsSynchronously(targetShortPutGreeks.details.contract()).getFirst();
        targetShortPutGreeks.details.contract(short_put_contractdetails.contract());
        //build contract call
        ContractDetails long_call_contractdetails = currentClientImpl.fetchContractDetailsSynchronously(targetLongCallGreeks.details.contract()).getFirst();
        targetLongCallGreeks.details.contract(long_call_contractdetails.contract());

        //Requesting Data to get current prices
        OptionQuote longPutQuote=  orderHelper.getOptionDetails(targetLongPutGreeks.details,currentClientImpl);
        OptionQuote shortPutQuote = orderHelper.getOptionDetails(targetShortPutGreeks.details,currentClientImpl);
        OptionQuote longCallQuote = orderHelper.getOptionDetails(targetLongCallGreeks.details,currentClientImpl);

        //Print Quotes 
        sessionLog.info("Short Put:");
        sessionLog.info(shortPutQuote.getShortDescription());
        sessionLog.info("Long Put:");
        sessionLog.info(longPutQuote.getShortDescription());
        sessionLog.info("Long Call:");
        sessionLog.info(longCallQuote.getShortDescription());



        // Build and Place buy Order
        sessionLog.info("Build and Place buy Order");
        // The first order uses the configured contract count. Whatever this returns becomes the ID
        // that polling, repricing and cancellation follow.
        int orderID = orderHelper.EntryHockerwithLimitOrderGeneric(shortPutQuote,longPutQuote,longCallQuote,symbol,contractsMultiplier,sessionLog,currentClientImpl,accountid,buyPriceOffset, 0,pricingTrigger,true,priceTick);

        //get the initiated order
        OpenOrderDetails fetchOrder = null;

        //writing loop for ticks
        int k = 0;
        // About one poll per second, so at most roughly 800 s, a little over 13 minutes, of
        // working the order.
        int kmax = 800;
        while (k < kmax) {
            k++;

            // wait until order is filles / canceld
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            //now our local order map is filled
            //search for the current order
            //check filled quantity and status

            fetchOrder = orderHelper.getOrderByOrderId(sessionLog,orderID, currentClientImpl.getOpenOrderdetails());
            // Until the order appears in the open-order map, the rest of the iteration is skipped,
            // the close-time check included.
            if (fetchOrder == null){
                continue;
            }

            // Status is logged on the first poll and then every fifth.
            if (k % 5 == 0 || k == 1) {
                sessionLog.info("Order status: "+fetchOrder.getStatus() +
                        ", filled: "+fetchOrder.getFilled() +
                        ", remaining: "+fetchOrder.getRemaining());
            }

            //aka 200 seconds aka ~ 3 min
            if (k % 200 == 0) {
                sessionLog.info("Update order with current price");
                longPutQuote = orderHelper.getOptionDetails(longPutQuote.details,currentClientImpl);
                shortPutQuote = orderHelper.getOptionDetails(shortPutQuote.details,currentClientImpl);
                longCallQuote = orderHelper.getOptionDetails(longCallQuote.details,currentClientImpl);

                fetchOrder = orderHelper.getOrderByOrderId(sessionLog,orderID, currentClientImpl.getOpenOrderdetails());
                // The size is the remaining quantity from the order just fetched, and the current
                // ID is passed in the same position where the first entry passed 0. The returned
                // ID replaces orderID for the rest of the loop.
                orderID = orderHelper.EntryHockerwithLimitOrderGeneric(shortPutQuote,longPutQuote,longCallQuote,symbol,(int)fetchOrder.getRemaining().longValue(),sessionLog,currentClientImpl,accountid,buyPriceOffset,orderID,pricingTrigger,true,priceTick);
            }

            // Status strings are compared exactly and case-sensitively.
            if (fetchOrder.getStatus().equals("Filled")) break;

            if (fetchOrder.getStatus().equals("Inactive") || fetchOrder.getStatus().equals("Cancelled")){
                sessionLog.warning("order canceled by the system");
                break;
            }

            if (hp.isAfterTimeEastern(16, 00, sessionLog)) {
                sessionLog.warning("Stock Exchange Closed.");
                break;
            }

        }
        //end writing loop for ticks

        //Check results and report on console
        if (!fetchOrder.getStatus().equals("Filled")) {
            sessionLog.info("request cancel order");
            currentClientImpl.cancelOrderbyId(orderID);
            try {
                // Gives the cancellation time to take effect before the final status is read.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        //sleep x s to give time to postions to be synced
        try {
            // Lets positions sync before their average prices are read for the notification.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        //order status
        sessionLog.info("price: "+fetchOrder.getAvgFillPrice()+ ", qty: "+fetchOrder.getFilled());
        sessionLog.fine("order status: "+fetchOrder.getStatus());

        if (fetchOrder.getFilled().longValue() == 0) sessionLog.info("order not filled");
        if (fetchOrder.getFilled().longValue() > 0 && fetchOrder.getRemaining().longValue() > 0) sessionLog.info("order partial filled");
        if (fetchOrder.getStatus().equals("Filled")) sessionLog.info("order completely filled");

        // The exit is sized to the filled quantity, not to the configured contract count.
        int filledQTY_Put = (int) fetchOrder.getFilled().longValue();
        double optionsComboPositionEntry = fetchOrder.getAvgFillPrice();

        if (filledQTY_Put > 0) {
            //short put, long put, long call
            sessionLog.info("fill price of the combo: " + optionsComboPositionEntry);
            orderHelper.ExitHockerTrade(shortPutQuote,longPutQuote,longCallQuote,filledQTY_Put,sessionLog,currentClientImpl,accountid, pricingTrigger);

            //getting the open pos avg fill prices.
            Double avgPricePositionShortPut = orderHelper.getAvgPriceOfPosition(shortPutQuote.details.contract().conid(),sessionLog,currentClientImpl.getPositionsSync(sessionLog));
            // The position's average cost is divided by the contract multiplier and rounded to
            // cents. A cost of 1234.5 with multiplier "100" gives 12.345, and Math.round(1234.5) /
            // 100 gives 12.35.
            avgPricePositionShortPut = (double) Math.round((avgPricePositionShortPut/(Double.valueOf(shortPutQuote.details.contract().multiplier())))*100)/100;

            Double avgPricePositionLongPut = orderHelper.getAvgPriceOfPosition(longPutQuote.details.contract().conid(),sessionLog,currentClientImpl.getPositionsSync(sessionLog));
            avgPricePositionLongPut = (double) Math.round((avgPricePositionLongPut/(Double.valueOf(longPutQuote.details.contract().multiplier())))*100)/100;

            Double avgPricePositionShortCall = orderHelper.getAvgPriceOfPosition(longCallQuote.details.contract().conid(),sessionLog,currentClientImpl.getPositionsSync(sessionLog));
            avgPricePositionShortCall = (double) Math.round((avgPricePositionShortCall/(Double.valueOf(longCallQuote.details.contract().multiplier())))*100)/100;

            //telegram
            //send notification to telegram
            if (config.getBoolean("send_telegram_notification",false)) {
                TelegramNotifier tg = new TelegramNotifier();
                StringBuilder sb = new StringBuilder();
                sb.append("Entry " + config.getString("nickname") + " Trade");
                sb.append(System.lineSeparator());
                sb.append("Price: "+decimalFormat.format(optionsComboPositionEntry));
                sb.append(System.lineSeparator());
                sb.append("Quantity: "+filledQTY_Put);
                sb.append(System.lineSeparator());
                sb.append(hp.buildHockerOptionStratURL(avgPricePositionLongPut,longPutQuote,avgPricePositionShortPut,shortPutQuote,avgPricePositionShortCall,longCallQuote));
                sb.append(System.lineSeparator());
                TelegramNotifier.sendMessage(config.getString("telegram_chat_id"),sb.toString(),sessionLog);
            }
        } else {
            // With no fill, the notification only reports that there was no entry.
            if (config.getBoolean("send_telegram_notification",false)) {
                TelegramNotifier tg = new TelegramNotifier();
                StringBuilder sb = new StringBuilder();
                sb.append("Entry " + config.getString("nickname") + " Trade");
                sb.append(System.lineSeparator());
                sb.append("No entry.");
                sb.append(System.lineSeparator());
                TelegramNotifier.sendMessage(config.getString("telegram_chat_id"), sb.toString(), sessionLog);
            }
        }

        sessionLog.info("Done.");
        try {
            // Waits 5 s before returning to the caller.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

    }

	 public double getAndPrintUnderlyingPrice(Logger logger, EWrapperImpl impl, Contract underlying, ContractDetails under_details) {
		 return getAndPrintUnderlyingPrice(logger, impl, underlying, true);
	 }

	 public double getUnderlyingPrice(Logger logger, EWrapperImpl impl, Contract underlying, ContractDetails under_details) {
		 return getAndPrintUnderlyingPrice(logger, impl, underlying, false);
	 }

	 /**
	  * For SPX outside 9:30–16:00 Eastern, both ends inclusive, the price comes from the US500 CFD
	  * instead of the index. Other symbols are always quoted directly.
	  */
	 public double getAndPrintUnderlyingPrice(Logger logger, EWrapperImpl impl, Contract underlying, boolean printPrice) {
    	DateTimeUtils tu = new DateTimeUtils();
		Helpers hp = new Helpers();
		double underlyingPrice;
		if (underlying.symbol().equals("SPX")) {
			ZonedDateTime now = DateTimeUtils.nowEastern();
			// Only hour, minute and second are set; nanoseconds carry over from now.
			ZonedDateTime marketOpen = now.withHour(9).withMinute(30).withSecond(0);
			ZonedDateTime marketClose = now.withHour(16).withMinute(0).withSecond(0);
            boolean withinAmericanHours = !now.isBefore(marketOpen) && !now.isAfter(marketClose);
			if (!withinAmericanHours) {
				logger.info("Using IBUS500 CFD");
				Contract tmp = new ContractHelper().get_us500_cfd();
    			ContractDetails cd1 = hp.validateContractWithRetry(impl, logger, tmp);
				underlying = cd1.contract();
			}
		}
		OptionQuote undData;
		OrderHelper orderHelper = new OrderHelper();
		undData = impl.requestSTKDataSyncFast(underlying);
    	underlyingPrice = orderHelper.get_most_accurate_price(undData);

    	// A zero or negative price aborts the caller with a localized message, so lang_strings
    	// must be set before this runs.
    	if (underlyingPrice <= 0.0) {
			logger.severe("Invalid Price: " + underlyingPrice);
			throw new RuntimeException(lang_strings.lookup("ul_no_price") + " " + underlying.symbol());
		}
		if (printPrice) {
	    	DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
	        DecimalFormat decimalFormat = new DecimalFormat("#0.00",symbols);
	        //Underlying Price
	      	logger.info(undData.details.contract().symbol() + " Price: " + decimalFormat.format(underlyingPrice) + " " + undData.details.contract().currency());
		}
		return underlyingPrice;
	}
	
	public double getAndPrintUnderlyingSpread(Logger logger, EWrapperImpl impl, ContractDetails under_details) {
		double spread;
		OptionQuote od = impl.requestSTKDataSyncFast(under_details.contract());
		// abs makes the result independent of which side is larger.
		spread = Math.abs(od.askPrice - od.bidPrice);
    	DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decimalFormat = new DecimalFormat("#0.00",symbols);
        logger.info(od.details.contract().symbol() + ", Bid/Ask-Spread: " + decimalFormat.format(spread) + ", Bid: " + decimalFormat.format(od.bidPrice) + ", Ask: " + decimalFormat.format(od.askPrice));
		return spread;
	}
	
	public double getAndPrintUnderlyingSpreadPercent(Logger logger, EWrapperImpl impl, ContractDetails under_details) {
		double spread;
		double spreadp;
		OptionQuote od = impl.requestSTKDataSyncFast(under_details.contract());
		spread = Math.abs(od.askPrice - od.bidPrice);
		double midQuote = (od.askPrice + od.bidPrice) / 2.0d;
		// Spread as a percentage of the mid: bid 99 and ask 101 give a spread of 2 and a mid of
		// 100, so 2%. With bid and ask both 0, the division yields NaN, which is logged and
		// returned.
		spreadp = (spread / midQuote) * 100.0d;
    	DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decimalFormat = new DecimalFormat("#0.00",symbols);
        //Underlying Price
        logger.info(od.details.contract().symbol() + ", Bid/Ask-Spread in Percent: " + decimalFormat.format(spreadp) + "%, Bid: " + decimalFormat.format(od.bidPrice) + ", Ask: " + decimalFormat.format(od.askPrice));
		return spreadp;
	}
	
	public double getAndPrintUnderlyingPriceBid(Logger logger, EWrapperImpl currentClientImpl, Contract underlying, ContractDetails under_details) {
		
		double underlyingPrice;
		OrderHelper orderHelper = new OrderHelper();
		OptionQuote undData = currentClientImpl.requestSTKDataSyncFast(under_details.contract());
		// Uses the bid only. As with the other price getters, a value of 0 or below throws.
		underlyingPrice = undData.bidPrice;
		
    	if (underlyingPrice <= 0.0) {
			logger.severe("Invalid Price: " + underlyingPrice);
			throw new RuntimeException(lang_strings.lookup("ul_no_price") + " " + underlying.symbol());
		}
    	DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decimalFormat = new DecimalFormat("#0.00",symbols);
        //Underlying Price
        logger.info(undData.details.contract().symbol() + " Bid Price: " + decimalFormat.format(underlyingPrice) + " " + undData.details.contract().currency());
		return underlyingPrice;
	}
	
	public double getAndPrintUnderlyingPriceAsk(Logger logger, EWrapperImpl currentClientImpl, Contract underlying, ContractDetails under_details) {
		
		double underlyingPrice;
		OrderHelper orderHelper = new OrderHelper();
		OptionQuote undData = currentClientImpl.requestSTKDataSyncFast(under_details.contract());
		underlyingPrice = undData.askPrice;
		
    	if (underlyingPrice <= 0.0) {
			logger.severe("Invalid Price: " + underlyingPrice);
			throw new RuntimeException(lang_strings.lookup("ul_no_price") + " " + underlying.symbol());
		}
    	DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decimalFormat = new DecimalFormat("#0.00",symbols);
        //Underlying Price
        logger.info(undData.details.contract().symbol() + " Ask Price: " + decimalFormat.format(underlyingPrice) + " " + undData.details.contract().currency());
		return underlyingPrice;
	}

	public void checkMarketCondition(Logger sessionLog, EWrapperImpl currentClientImpl, PropertiesConfiguration substratConfig, ContractDetails under_details) {
		TechnIndicators techIndicators = new TechnIndicators();
        // getBoolean without a default throws if check_entry_condition is missing. When it is
        // false, the trend check is skipped entirely.
        if (substratConfig.getBoolean("check_entry_condition")) {
            boolean trendPositive = techIndicators.check_7DTE_long_entry_fast(sessionLog, currentClientImpl, under_details);
            sessionLog.info("Market Trend Positive? " + trendPositive);
            if (!trendPositive) {
                throw new RuntimeException(lang_strings.lookup("market_trend_negative"));
            }
        } else {
        	sessionLog.info("Market trend entry condition ignored.");
		}
	}

	public void checkMarketConditionBMDS2(Logger sessionLog, EWrapperImpl currentClientImpl, PropertiesConfiguration substratConfig, ContractDetails under_details) {
		TechnIndicators techIndicators = new TechnIndicators();
        if (substratConfig.getBoolean("check_entry_condition")) {
            boolean vix_below_40 = techIndicators.vix_below_40(sessionLog, currentClientImpl);
            sessionLog.info("Market Trend Positive? " + vix_below_40);
            if (!vix_below_40) {
                throw new RuntimeException(lang_strings.lookup("market_trend_negative"));
            }
        } else {
        	sessionLog.info("Market trend entry condition ignored.");
		}
	}

    public boolean checkMarketConditionOC(Logger sessionLog, EWrapperImpl currentClientImpl, Preferences rule_params, ContractDetails under_details) {
		TechnIndicators techIndicators = new TechnIndicators();

		// Each indicator is evaluated only when its flag is true. Flags missing from the
		// preferences count as false, so with none set the result is true.
		if (rule_params.getBoolean("macd_con", false) && !techIndicators.check_macd_default(sessionLog, currentClientImpl, under_details))
			return false;
		if (rule_params.getBoolean("o4w_con", false) && !techIndicators.checkO4W(sessionLog, currentClientImpl, under_details))
			return false;

		return true;
	}

	public void checkMarketCondition70DTETrade(Logger sessionLog, EWrapperImpl currentClientImpl, PropertiesConfiguration substratConfig, ContractDetails under_details) {
		TechnIndicators techIndicators = new TechnIndicators();
        // The VIX and SMA7 checks are independent; either one failing throws. With both keys
        // false, nothing is checked.
        if (substratConfig.getBoolean("check_entry_condition_vix30")) {
            boolean trendPositive = techIndicators.vix_below_value(sessionLog, currentClientImpl, 30);
            sessionLog.info("VIX below 30? " + trendPositive);
            if (!trendPositive) {
                throw new RuntimeException(lang_strings.lookup("market_trend_negative"));
            }
        } 
        if (substratConfig.getBoolean("check_entry_condition_sma7")) {
			boolean trendPositive = techIndicators.above_7SMA(sessionLog, currentClientImpl, under_details);
			sessionLog.info("SPX Price above Daily SMA 7? " + trendPositive);
			if (!trendPositive) {
				throw new RuntimeException(lang_strings.lookup("market_trend_negative"));
			}
		}
	}

	public void checkMarketConditionLCBFTrade(Logger sessionLog, EWrapperImpl currentClientImpl, PropertiesConfiguration substratConfig, ContractDetails under_details) {

		TechnIndicators techIndicators = new TechnIndicators();

		// Both indicators are computed before the test so both values are always logged. The
		// intraday threshold is 0.2 percent.
		boolean above_sma5 = techIndicators.above_5SMA(sessionLog, currentClientImpl, under_details);
		sessionLog.info("Above SMA5: " + above_sma5);

		boolean pos_change = techIndicators.intraday_change_positive_percent(sessionLog, currentClientImpl, under_details, 0.2d);
		sessionLog.info("+0.2% intraday: " + pos_change);

		if (!above_sma5 || !pos_change) {
			throw new RuntimeException("entry indicator negative.");
		}

	}



    /**
     * Check if the market is bullish.
     */
    public boolean checkMarketConditionBull4rade(Logger log, EWrapperImpl wrapperImpl, PropertiesConfiguration conf, ContractDetails c) {

        // Returns true only when all five checks pass. Every indicator is requested and logged
        // before the combined test, so the log always shows each result.
        TechnIndicators technIndicators = new TechnIndicators();

        // VIX check
        ContractDetails vix_contract = new Helpers().validateContractWithRetry(wrapperImpl, log, new ContractHelper().get_VIX_index());
        boolean vix_above_15 = technIndicators.vix_above_15(log,wrapperImpl);
        log.info("VIX above 15: " + vix_above_15);
        // The 1 is the largest allowed intraday rise of the VIX, in percent.
        boolean vix_not_pumping = technIndicators.intraday_change_max_move_up_percent(log, wrapperImpl, vix_contract, 1);
        log.info("VIX max move up 1%: "+ vix_not_pumping);

        boolean ema5_above_ema11 = technIndicators.ema5_above_ema11(log, wrapperImpl, c);
        log.info("EMA5 above EMA11: "+ ema5_above_ema11);

        // Check 1
        boolean check1 = technIndicators.above_5SMA(log,wrapperImpl,c);
        log.info("Above SMA5: "+ check1);

        // Check 2: check for a degree of strength
        boolean check2 = technIndicators.intraday_change_positive_percent(log,wrapperImpl,c, 0.2);
        log.info("+0.2% intraday: "+ check2);

        // are all checks positive?
        if (


                check1 &&
                check2 &&
                vix_above_15 &&
                vix_not_pumping &&
                ema5_above_ema11

        ) {
            return true; // everything bullish!
        }

        return false;
    }

    /**
     * Returns normally only when the VIX is below yesterday's close. Otherwise it throws, and
     * callers treat the exception as "no entry".
     */
    public void checkMarketConditionIIBFTrade(Logger log, EWrapperImpl wrapperImpl, PropertiesConfiguration conf) {

        TechnIndicators technIndicators = new TechnIndicators();

        // VIX check
        ContractHelper c = new ContractHelper();
        Contract vixcontract = c.get_VIX_index();
        ContractDetails vix = wrapperImpl.fetchContractDetailsSynchronously(vixcontract).getFirst();
        if (vix == null) { throw new RuntimeException("could not find the VIX"); }
        log.info("Validated: "+vix.longName());
        boolean vix_below_close = technIndicators.below_yesterday_close(log, wrapperImpl, vix);
        log.info("VIX below yesterday close: " + vix_below_close);
        if (!vix_below_close) {
            throw new RuntimeException("entry indicator negative.");
        }
    }

    /**
     * Reports a negative trend by throwing, not by returning a value.
     */
    public void checkMarketConditionZeroDTETA(Logger log, EWrapperImpl wrapperImpl, PropertiesConfiguration conf, ContractDetails c) {

        TechnIndicators technIndicators = new TechnIndicators();
        boolean check_market_conditions = technIndicators.zeroDTETA_Price_over_EMA20(log,wrapperImpl, c);
        log.info("Indicator Positive? " + check_market_conditions);

        if (check_market_conditions) {
        } else {
            throw new RuntimeException(lang_strings.lookup("market_trend_negative"));
        }
    }

    public void checkMarketConditionVIX_15to40(Logger log, EWrapperImpl wrapperImpl, PropertiesConfiguration conf, ContractDetails c) {
        TechnIndicators technIndicators = new TechnIndicators();
        // getBoolean without a default throws if check_entry_condition is missing from the
        // configuration.
        if (conf.getBoolean("check_entry_condition")) {
            // The && short-circuits, so the upper bound is never requested when the VIX is not
            // above 15.
            boolean check_vix15to40 = technIndicators.vix_above_15(log, wrapperImpl) && technIndicators.vix_below_40(log, wrapperImpl);
            log.info("Market Trend Positive? " + check_vix15to40);
            if (check_vix15to40) {
            } else {
                throw new RuntimeException(lang_strings.lookup("market_trend_negative"));
            }
        } else {
            log.info("Market trend entry condition ignored.");
        }
    }

    public void checkMarketConditionBMEP(Logger log, EWrapperImpl wrapperImpl, PropertiesConfiguration conf, ContractDetails Ec) {
        TechnIndicators technIndicators = new TechnIndicators();
        if (conf.getBoolean("check_entry_condition")) {
            boolean check_vix15to40 = technIndicators.check_BM_EP(log, wrapperImpl,Ec);
            log.info("Market Trend Positive? " + check_vix15to40);
            if (check_vix15to40) {
            } else {
                throw new RuntimeException(lang_strings.lookup("market_trend_negative"));
            }
        } else {
            log.info("Market trend entry condition ignored.");
        }
    }

    public void checkMarketCondition50SMA(Logger log, EWrapperImpl wrapperImpl, PropertiesConfiguration conf, ContractDetails Ec) {
        TechnIndicators technIndicators = new TechnIndicators();
        if (conf.getBoolean("check_entry_condition")) {
            boolean check_MC = technIndicators.above_50SMA(log, wrapperImpl, Ec);
            log.info("Market Trend Positive? " + check_MC);
            if (check_MC) {
            } else {
                log.info("Market Trend not Positive.");
                // Defaults to false, so a missing key means no notification. The message is sent
                // before the exception so the user learns why no entry was made.
                if (conf.getBoolean("send_telegram_notification", false)) {
                    TelegramNotifier notifier = new TelegramNotifier();
                    StringBuilder telegramMessage = new StringBuilder();
                    telegramMessage.append("Entry " + conf.getString("nickname") +" Trade");
                    telegramMessage.append(System.lineSeparator());
                    telegramMessage.append("Indicator not bullish, no entry.");
                    telegramMessage.append(System.lineSeparator());
                    TelegramNotifier.sendMessage(conf.getString("telegram_chat_id"), telegramMessage.toString(), log);
                }
                throw new RuntimeException("Market Trend not Positive.");
            }} else {
            log.info("Market trend entry condition ignored.");
        }
    }

    /**
     * Checks for a newer release and shows a dialog if there is one. Only the digits of the
     * version are kept, so "1.2.3" becomes 123, and that number is compared with an integer from
     * the server. Any failure, including a bad response or missing key, is only logged, so startup
     * is never blocked.
     */
    public void checkIfNewVersion(String version, String app_name_in_version_json, Logger log, JFrame f){

        // get a number out of the current version
        int version_id = Integer.parseInt(version.replaceAll("\\D", ""));
        log.info("check if new version available, current version id: "+version_id);

        // request version info on server.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url("https://download.tradebot-updates.example/app_versions.json")
                .get()
                .build();

        // try-with-resources closes the response body on every path, including parse errors.
        try (Response response = client.newCall(request).execute()) {
            String resp_body = response.body().string();
            log.fine("Response Code get versions: " + response.code());

            JSONObject versions_json = new JSONObject(resp_body);
            // The key is the app name plus "_version", and its value must be an integer comparable
            // with the digits-only current version.
            int newest_version_id = versions_json.getInt(app_name_in_version_json+"_version");
            log.fine("newest version: "+newest_version_id);

            // compare versions
            if (newest_version_id >  version_id) {
                // if there is a new version available, show this to the user
                String html_message = lang_strings.lookup("new_version_text").replace("---","=");

                // create swing hyperlink
                JEditorPane ep = new JEditorPane("text/html",html_message);
                ep.addHyperlinkListener(new HyperlinkListener()
                {
                    @Override
                    public void hyperlinkUpdate(HyperlinkEvent e)
                    {
                        // Only a click opens the browser. Hover events (ENTERED and EXITED) are
                        // ignored.
                        if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED))
                        {
                            try {
                                Desktop.getDesktop().browse(new URI("https://tradebot-updates.example/downloads"));
                            } catch (IOException | URISyntaxException ex) {
                                throw new RuntimeException(ex);
                            }
                        }
                    }
                });
                // A JEditorPane fires hyperlink events only when it is not editable, so without
                // this the link in the dialog cannot be clicked.
                ep.setEditable(false);

                JOptionPane.showMessageDialog(f,
                        ep,
                        "App",
                        JOptionPane.INFORMATION_MESSAGE);
            } else {
                log.info("you are using the current version.");
            }

        } catch (Exception e) {
            log.info("new version check failed");
            log.info(e.getMessage());
        }
    }

    /**
     * Failures are only logged. If getNLV throws, getMaintMargin is skipped.
     */
    public void printNLVandMarginUsage(Logger log, EWrapperImpl wrapperInstance, PropertiesConfiguration conf){
        Helpers h = new Helpers();
        try {
            h.getNLV(log, conf, wrapperInstance);
            h.getMaintMargin(log, conf, wrapperInstance);
        } catch (Exception e) {
            log.info("nlv request failed");
            log.info(e.getMessage());
        }
    }

}
