package de.ralteno.twsorderbot.utils;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * General settings for trading.
 */
public class BaseTradeConfig {
  /** ID of the Trading session. */
  int id;

  /** Name of the Trading session. */
  String name;

  /** Date and Time. */
  ZonedDateTime dateTime;

  /** Duration until the session. */
  private Duration timeUntil;

  @Override
  public String toString() {
    DateTimeFormatter fullFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm:ss zzzz (Z)");

    return "\n TradeConfig{id=" + id + ", name=" + name + ", date=" + dateTime.format(fullFormatter) + "'}";
  }

  /**
   * Get BaseTradeCofnig with next upcoming trade time.
   *
   * @param logger Logger of the App
   * @param config Collection of TradeConfigs
   * @return either the BaseTradeConfig or null if there is no next trade possible
   */
  public static BaseTradeConfig findNextTrade(Logger logger, ArrayList<BaseTradeConfig> config) {
    DateTimeFormatter fullFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm:ss zzzz (Z)");

    // Sort the inputs
    DateTimeUtils timeUtils = new DateTimeUtils();
    ZonedDateTime now = DateTimeUtils.nowEastern();
    // timeUntil is measured when setDateTime was called, not now. Only configs strictly in the
    // future at that moment are kept; exactly 0 s is dropped.
    ArrayList<BaseTradeConfig> triggeringConfig = (ArrayList<BaseTradeConfig>) config.stream()
        .filter(s -> (s.getSecondsUntil() > 0L))
        .collect(Collectors.toList());
    // Ascending order puts the soonest trade first.
    Collections.sort(triggeringConfig, Comparator.comparing(BaseTradeConfig::getSecondsUntil));

    // No future config means the result is null, and callers must handle that.
    if (triggeringConfig.isEmpty()) {
      return null;
    }

    BaseTradeConfig nextTrade = triggeringConfig.getFirst();
    logger.info("Now: " + now.format(fullFormatter));
    logger.info("Wait until: " + now.plusSeconds(nextTrade.getSecondsUntil() + 1).format(fullFormatter));
    logger.info("Waiting time: " + DateTimeUtils.formatDuration(nextTrade.timeUntil));
                
    // ISO weekday numbers run from Mon=1 to Sun=7. Today Friday (5) and a trade on Monday (1)
    // gives null. Sunday is exempt because 7 exceeds every weekday, so Monday trades are still
    // returned. Only the weekday is compared, so a trade eight days out on a later weekday passes.
    if (now.getDayOfWeek().getValue() > now.plusSeconds(nextTrade.getSecondsUntil()).getDayOfWeek().getValue()
        && now.getDayOfWeek() != DayOfWeek.SUNDAY) {
      return null;
    } else {
      return nextTrade;
    }
  }

  /**
   * Get BaseTradeCofnig with next upcoming trade time for this day.
   *
   * @param logger Logger of the App
   * @param config Collection of TradeConfigs
   * @return either the BaseTradeConfig or null if there is no next trade possible
   */
  public static BaseTradeConfig findNextTradeToday(Logger logger, ArrayList<BaseTradeConfig> config) {
    DateTimeFormatter fullFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm:ss zzzz (Z)");

    // Sort the inputs
    DateTimeUtils timeUtils = new DateTimeUtils();
    ZonedDateTime now = DateTimeUtils.nowEastern();
    // This counts seconds since local midnight: 10:00:00 gives 36000.
    int nowInSeconds = now.toLocalTime().toSecondOfDay();
    ArrayList<BaseTradeConfig> triggeringConfig = (ArrayList<BaseTradeConfig>) config.stream()
        .filter(s -> (s.getSecondsUntil() > -nowInSeconds))
        .collect(Collectors.toList());
    // Ascending order puts today's already-passed times first, so the earliest one after midnight
    // is returned ahead of any future trade.
    Collections.sort(triggeringConfig, Comparator.comparing(BaseTradeConfig::getSecondsUntil));

    if (triggeringConfig.isEmpty()) {
      return null;
    }

    BaseTradeConfig nextTrade = triggeringConfig.getFirst();
    logger.info("Now: " + now.format(fullFormatter));
    logger.info("Wait until: " + now.plusSeconds(nextTrade.getSecondsUntil() + 1).format(fullFormatter));
    logger.info("Waiting time: " + DateTimeUtils.formatDuration(nextTrade.timeUntil));
                
    if (now.getDayOfWeek().getValue() > now.plusSeconds(nextTrade.getSecondsUntil()).getDayOfWeek().getValue()
        && now.getDayOfWeek() != DayOfWeek.SUNDAY) {
      return null;
    } else {
      return nextTrade;
    }
  }
  
  /**
   * Calulate time until the trade.
   * @return seconds
   */
  public long getSecondsUntil() {
    // The value is fixed when setDateTime runs and does not count down. Before setDateTime has
    // been called this throws NullPointerException.
    return this.timeUntil.getSeconds();
  }
  
  // -----------------------------------------------------------------------------------------
  // Getter and Setter Methods
  //
  public final void setId(int id) {
    this.id = id;
  }

  public final String getName() {
    return name;
  }

  public final void setName(String name) {
    this.name = name;
  }

  public final ZonedDateTime getDateTime() {
    return dateTime;
  }

  public final void setDateTime(ZonedDateTime dateTime) {
    this.dateTime = dateTime;

    DateTimeUtils timeUtils = new DateTimeUtils();
    // A negative duration results when dateTime is already past; findNextTrade filters that out.
    this.timeUntil = Duration.between(DateTimeUtils.nowEastern(), dateTime);
  }
}
