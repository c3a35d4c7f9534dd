package de.ralteno.twsorderbot.utils.ibclient;
import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import de.ralteno.twsorderbot.utils.OpenOrderDetails;
import de.ralteno.twsorderbot.utils.OptionChainDetails;
import de.ralteno.twsorderbot.utils.OptionQuote;
import de.ralteno.twsorderbot.utils.TelegramNotifier;
import de.ralteno.twsorderbot.utils.OrderStatusPanel;
import de.ralteno.twsorderbot.utils.LanguageStrings;
import de.ralteno.twsorderbot.utils.ScanFrame;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.PropertiesConfiguration;

/**
 * Entry routines that look up a same-day option chain, pick strikes by price rules, place the
 * orders and update the order status panel step by step. Both methods signal failure by throwing.
 */
public class TradeBotModules {

    /**
     * Must be set before either method runs. Every status text, error and retry message is looked
     * up through it.
     */
    LanguageStrings lang_strings;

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
                    selectedContractSP = quotesPutSorted.stream().filter(quote -> (quote.bid + quote.ask) / 2.0 >= 2.5 - 1)
                            .filter(quote -> (quote.bid + quote.ask) / 2.0 <= 2.5 + 1)
                            .min(Comparator.comparingDouble(quote -> Math.abs((quote.bid + quote.ask) / 2.0 - 2.5))).orElseThrow(
                                    () -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put"));
                    win.info("SP: " + selectedContractSP.getShortDescription());

                    // The cheap long put needs an ask between 0 and 0.05 inclusive. Among those,
                    // the strike closest to the underlying price wins.
                    selectedContractLP = quotesPutSorted.stream().filter(quote -> quote.ask <= 0.05)
                            .filter(quote -> quote.ask >= 0).min(Comparator.comparingDouble(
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
                    selectedContractSC = quotesCallSorted.stream().filter(quote -> (quote.bid + quote.ask) / 2.0 >= 2.5 - 1)
                            .filter(quote -> (quote.bid + quote.ask) / 2.0 <= 2.5 + 1).min(Comparator
                                    .comparingDouble(quote -> Math.abs(((quote.bid + quote.ask) / 2.0 - 2.5))))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Call"));
                    win.info("SC: " + selectedContractSC.getShortDescription());

                    // The cheap long call uses a higher ask band than the put side, 0.05 to 0.10
                    // inclusive. Among those, the strike closest to the underlying price is
                    // picked.
                    selectedContractLC = quotesCallSorted.stream().filter(quote -> quote.ask <= 0.10)
                            .filter(quote -> quote.ask >= 0.05).min(Comparator.comparingDouble(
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
}
