package de.ralteno.twsorderbot.utils.ibclient;
import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import de.ralteno.twsorderbot.utils.TertiarySnapshotHolder;
import de.ralteno.twsorderbot.utils.OpenOrderDetails;
import de.ralteno.twsorderbot.utils.OptionChainDetails;
import de.ralteno.twsorderbot.utils.OptionQuote;
import de.ralteno.twsorderbot.utils.TelegramNotifier;
import de.ralteno.twsorderbot.utils.BaseTradeConfig;
import de.ralteno.twsorderbot.utils.OrderStatusPanel;
import de.ralteno.twsorderbot.utils.LanguageStrings;
import de.ralteno.twsorderbot.utils.ConfigPanel;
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
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

/**
 * Entry routines for 0DTE SPX put credit spreads. Each one reconnects, checks the indicators,
 * picks strikes by delta, then places a limit spread order and reprices until it fills.
 */
public class TradeBotModules {

  /**
   * Must be set before either trade method runs, because every translated user message and several
   * exception texts are looked up through it.
   */
  LanguageStrings lang_strings;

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
    OrderStatusPanel statusPanel = ConfigPanel.getStatusPanel();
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
        ConfigPanel.getStatusPanel().setFillError();
        ConfigPanel.getStatusPanel().setExitError();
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

}
