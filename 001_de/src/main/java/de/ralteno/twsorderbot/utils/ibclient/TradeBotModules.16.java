package de.ralteno.twsorderbot.utils.ibclient;

import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import de.ralteno.twsorderbot.utils.FillStatus;
import de.ralteno.twsorderbot.utils.LanguageStrings;
import de.ralteno.twsorderbot.utils.OptionChain;
import de.ralteno.twsorderbot.utils.OptionQuote;
import de.ralteno.twsorderbot.utils.OrderStatus;
import de.ralteno.twsorderbot.utils.ScanFrame;
import de.ralteno.twsorderbot.utils.TelegramNotifier;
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
import java.util.stream.Collectors;

import org.apache.commons.configuration2.PropertiesConfiguration;

/**
 * Strategy routines that connect to TWS, pick same-chain SPXW/CBOE option legs around the SPX
 * index and report progress to the GUI order status. lang_strings must be set before any method
 * runs, because every error path and several log lines look up their text through it.
 */
public class TradeBotModules {

  LanguageStrings lang_strings;

  public void execute_MeanReversion(Logger logger, EWrapperImpl impl, PropertiesConfiguration config, ScanFrame scanFrame) {
    ContractHelper ch = new ContractHelper();
    String desiredTradingClass = "SPXW";
    String desiredExchange = "CBOE";
    int desiredExpiryDays = 0;
    Contract underlying = ch.get_SPX_index();

    // Order status, shown later in the GUI.
    OrderStatus orderstatus = scanFrame.getOrder();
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


    System.exit(0);




    orderstatus.setSearchWarning();

    // get the current underlying options chain, contract id, etc. to prepare ourselves for search.
    ArrayList<OptionChain> chain = impl.reqOptChainGeneric(underlyingDetails.getFirst());

    // reduce the chain to just get what we want (class, exchange) then just get the 1st one.
    Predicate<OptionChain> tradingClassMatch =
        tc -> Objects.equals(tc.tradingClass, desiredTradingClass);
    Predicate<OptionChain> exchangeMatch = oc -> Objects.equals(oc.exchange, desiredExchange);
    // getFirst throws NoSuchElementException if no chain matches both SPXW and CBOE.
    OptionChain matchchain = chain.stream().filter(tradingClassMatch).filter(exchangeMatch).toList().getFirst();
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
    OrderStatus orderstatus = scanFrame.getOrder();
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
    ArrayList<OptionChain> chain = impl.reqOptChainGeneric(underlyingDetails.getFirst());

    // reduce the chain to just get what we want (class, exchange) then just get the 1st one.
    Predicate<OptionChain> tradingClassMatch =
        tc -> Objects.equals(tc.tradingClass, desiredTradingClass);
    Predicate<OptionChain> exchangeMatch = oc -> Objects.equals(oc.exchange, desiredExchange);
    // getFirst throws NoSuchElementException when no chain matches both SPXW and CBOE. This is
    // outside the retry loop, so it ends the run.
    OptionChain matchchain = chain.stream().filter(tradingClassMatch).filter(exchangeMatch).toList().getFirst();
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
      FillStatus currFillPut = oh.waitForOrderToBeFilledOrCancel(long_au_atr3_whole_num, 5, impl, logger, lang_strings);
      FillStatus currFillCall = oh.waitForOrderToBeFilledOrCancel(longCall_au_atr3_whole_num, 5, impl, logger, lang_strings);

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

}
