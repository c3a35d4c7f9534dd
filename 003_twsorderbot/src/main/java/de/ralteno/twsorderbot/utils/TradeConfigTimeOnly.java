/*
 * Holds a trade setting that is only an id and a wait duration, and picks the soonest one from a
 * list. Entries with no positive wait are dropped and the rest are sorted by wait. The first entry
 * is logged and then returned, unless its US Eastern start day falls after the coming Sunday.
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

public class TradeConfigTimeOnly {


    int id;

    Duration dur;

    @Override
    public String toString() {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm:ss zzzz (Z)");
        // The shown date is recomputed from the current time on each call, plus the delay and one
        // second.
        ZonedDateTime dt_now = new TimeCalc().USEasternDateTime();

        return "\n TradeConfigNakedShort{" +
                "id=" + id +
                ", date=" + dt_now.plusSeconds(this.getDelaySeconds() + 1).format(formatter) +
                '\'' +
                '}';
    }

    /**
     * Returns null when the list has no positive delays. It also returns null when the soonest
     * delay lands in the next week, except when today is Sunday. The caller's list is left
     * unsorted.
     */
    public static TradeConfigTimeOnly getNextTrade(Logger logger, ArrayList<TradeConfigTimeOnly> list){
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm:ss zzzz (Z)");
        TimeCalc tc = new TimeCalc();
        ZonedDateTime dt_now = tc.USEasternDateTime();

        // filter items with 0 delay
        ArrayList<TradeConfigTimeOnly> list_filtered = (ArrayList<TradeConfigTimeOnly>) list.stream()
                .filter(tcns -> {
                    if(tcns.getDelaySeconds() > 0){
                        return true;
                    }
                    return false;
                }).collect(Collectors.toList());

        //sort
        Collections.sort(list_filtered, Comparator.comparing(TradeConfigTimeOnly::getDelaySeconds));

        if(list_filtered.isEmpty()) return null;

        TradeConfigTimeOnly next_trade = list_filtered.getFirst();

        // The logging runs before the weekday check, so a trade that is then rejected still shows
        // up in the log.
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


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
