package de.ralteno.twsorderbot.utils.ibclient;

import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import de.ralteno.twsorderbot.utils.LanguageStrings;
import de.ralteno.twsorderbot.utils.LoggingFrame;
import de.ralteno.twsorderbot.utils.OpenOrderDetails;
import de.ralteno.twsorderbot.utils.OptionChainDetails;
import de.ralteno.twsorderbot.utils.OptionQuote;
import de.ralteno.twsorderbot.utils.OrderStatusPanel;
import de.ralteno.twsorderbot.utils.TelegramNotifier;
import de.ralteno.twsorderbot.utils.TimeHelper;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.DayOfWeek;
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
 * lang_strings must be assigned before execute70DTETrade is called, since every status and error
 * text goes through it.
 */
@SuppressWarnings("unchecked")
public class TradeBotModules {

  // localized texts
  LanguageStrings lang_strings;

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
      TimeHelper nDate = new TimeHelper();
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
}
