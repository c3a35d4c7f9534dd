/*
 * Holds one trade setting and picks the next one to run from a list. The setting has a wait
 * duration counted from now, a USD premium, a stop-loss percentage and a right string.
 * getNextTrade keeps entries with a positive wait, takes the shortest, logs its US Eastern start
 * time, and rejects it if that time falls in the next week.
 */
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

public class TradeConfigNakedShort {


    int id;

    /**
     * Wait counted from the current US Eastern time. It must be set before getDelaySeconds,
     * toString or getNextTrade run.
     */
    Duration dur;

    double premium_usd;

    double stop_loss_percent;

    String right;

    @Override
    public String toString() {

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm:ss zzzz (Z)");
        // The date is measured from the moment toString runs, so two calls a minute apart print
        // dates a minute apart.
        ZonedDateTime dt_now = new TimeCalc().USEasternDateTime();

        return "\n TradeConfigNakedShort{" +
                "id=" + id +
                ", date=" + dt_now.plusSeconds(this.getDelaySeconds() + 1).format(formatter) +
                ", premium_usd=" + premium_usd +
                ", stop_loss_percent=" + stop_loss_percent +
                ", right='" + right + '\'' +
                '}';
    }

    /**
     * Returns null if no entry has a positive delay or if the earliest one falls in the next week.
     * Filtering and sorting work on a new list, so the caller's list keeps its order.
     */
    public static TradeConfigNakedShort getNextTrade(Logger logger, ArrayList<TradeConfigNakedShort> list){
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm:ss zzzz (Z)");
        TimeCalc tc = new TimeCalc();
        ZonedDateTime dt_now = tc.USEasternDateTime();

        // filter items with 0 delay
        ArrayList<TradeConfigNakedShort> list_filtered = (ArrayList<TradeConfigNakedShort>) list.stream()
                .filter(tcns -> {
                    if(tcns.getDelaySeconds() > 0){
                        return true;
                    }
                    return false;
                }).collect(Collectors.toList());

        //sort
        Collections.sort(list_filtered, Comparator.comparing(TradeConfigNakedShort::getDelaySeconds));

        if(list_filtered.isEmpty()) return null;

        TradeConfigNakedShort next_trade = list_filtered.getFirst();

        logger.info("Now: " + dt_now.format(formatter));
        logger.info("Wait until: " + dt_now.plusSeconds(next_trade.getDelaySeconds() + 1).format(formatter));
        logger.info("Waiting time: " + tc.humanReadableFormat(next_trade.getDur()) );

        // skip trades that fall into the next week, unless today is Sunday
        if(dt_now.getDayOfWeek().getValue() > dt_now.plusSeconds(next_trade.getDelaySeconds()).getDayOfWeek().getValue()
            &&  dt_now.getDayOfWeek().getValue() != DayOfWeek.SUNDAY.getValue()){
            return null;
        }
        else{
            return next_trade;
        }

    }

    public long getDelaySeconds() {
        return dur.getSeconds();
    }


    public Duration getDur() {
        return dur;
    }

    public void setDur(Duration dur) {
        this.dur = dur;
    }

    public double getStop_loss_percent() {
        return stop_loss_percent;
    }

    public void setStop_loss_percent(double stop_loss_percent) {
        this.stop_loss_percent = stop_loss_percent;
    }

    public double getPremium_usd() {
        return premium_usd;
    }

    public void setPremium_usd(double premium_usd) {
        this.premium_usd = premium_usd;
    }

    public String getRight() {
        return right;
    }

    public void setRight(String right) {
        this.right = right;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
