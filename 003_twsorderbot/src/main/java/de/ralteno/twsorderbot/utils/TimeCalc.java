/*
 * Computes how many seconds to wait until the next scheduled run on the US Eastern clock, and
 * formats times and waits for logs, the UI and file names. Most schedule methods follow one path:
 * build Durations from one captured "now" to fixed weekday and time targets, drop unwanted ones,
 * sort ascending, take the first, log it, apply a week-wrap check and return whole seconds.
 * Several methods first block the calling thread with TimeUnit sleeps before computing. Error
 * texts come from the shared lang_strings, and the three formatter fields shape every logged time.
 */
package de.ralteno.twsorderbot.utils;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Holds no clock state of its own: every method reads the current Eastern time afresh, so results
 * depend on the moment of the call and two calls a second apart can differ by one.
 */
public class TimeCalc {

    /**
     * Long log format with the full zone name and the numeric offset in parentheses, used for the
     * "Now" and "Wait until" lines of the schedule methods.
     */
    DateTimeFormatter formatter_better_readable = DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm:ss zzzz (Z)");
    /**
     * Short format ending in the zone ID (VV), so Eastern times print with "US/Eastern" instead of
     * an offset; used for UI text and target dates.
     */
    DateTimeFormatter formatter_better_readable_2 = DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm:ss VV");
    /**
     * Source of the localized messages passed to the RuntimeExceptions thrown by the schedule
     * methods; keys used here are now_after_planned_time and schedule_end_of_week.
     */
    LanguageLoader lang_strings;


    /**
     * Uses the given LanguageLoader as is, so all instances sharing it share its message lookups.
     */
    public TimeCalc(LanguageLoader lang_strings) {
        this.lang_strings = lang_strings;
    }

    /**
     * Builds its own LanguageLoader from the JVM default locale's language code, e.g. "de" or
     * "en", so error texts follow the machine's locale setting.
     */
    public TimeCalc(){
        String lang = Locale.getDefault().getLanguage();
        lang_strings = new LanguageLoader(lang);

    }

    /**
     * Turns a Duration into short text such as "1h 2m 3s"; hours are not folded into days, so 49
     * hours prints as "49h".
     */
    public String humanReadableFormat(Duration duration) {
        // Truncation first removes fractions so toString never shows "3.5S"; then "PT1H2M3S" loses
        // its "PT" prefix, the regex adds a space after each number-unit pair except the last, and
        // lowercasing gives "1h 2m 3s". A zero Duration yields "0s", and a negative one keeps the
        // minus signs, e.g. "-15m".
        return duration.truncatedTo(ChronoUnit.SECONDS)
                .toString()
                .substring(2)
                .replaceAll("(\\d[HMS])(?!$)", "$1 ")
                .toLowerCase();
    }


    /**
     * Compact pattern with no spaces or colons, giving an eight-digit date, a dash and a six-digit
     * time, so the text sorts by time and fits in file names.
     */
    DateTimeFormatter formatter_better_filename = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");



    // format a datetime for use in file names
    public String filnameDatetime(ZonedDateTime zonedDateTime){
        // Formats in whatever zone the given ZonedDateTime carries; no conversion to Eastern time
        // happens here.
        return formatter_better_filename.format(zonedDateTime);
    }

    /**
     * Current Eastern time for display, ending in the zone ID through formatter_better_readable_2.
     */
    public String getNowForUI(){
        ZonedDateTime now = USEasternDateTime();
        return now.format(formatter_better_readable_2);
    }

    /**
     * Adds the seconds to now and measures back, which on the instant timeline returns exactly
     * wait_time seconds, so the output equals formatting that count directly, e.g. 90 gives "1m
     * 30s".
     */
    public String humanReadableWaitTimeFormatbySeconds(long wait_time){
        ZonedDateTime now = USEasternDateTime();
        ZonedDateTime end = now.plusSeconds(wait_time);
        return humanReadableFormat(Duration.between(now, end));
    }

    /**
     * Predicts the wall-clock moment a wait of wait_time seconds ends, shown with the Eastern zone
     * ID.
     */
    public String humanReadableTargetDateBySeconds(long wait_time){

        // The extra second matches the "+ 1" used in the "Wait until" log lines of the schedule
        // methods, so UI and log show the same target.
        ZonedDateTime target = USEasternDateTime().plusSeconds(wait_time + 1L);
        return target.format(formatter_better_readable_2);
    }

    /**
     * Blocks the thread until the next Eastern midnight; an interrupt is rethrown wrapped in a
     * RuntimeException.
     */
    public void sleepUntilMidnight() {
        ZonedDateTime now = USEasternDateTime();
        // atStartOfDay with the zone picks the first valid local time of the next day, which also
        // holds on daylight-saving change days.
        ZonedDateTime midnight = now.toLocalDate()
                .plusDays(1)
                .atStartOfDay(USEasternTimeZone());

        try {
            // Only whole seconds are slept: getSeconds drops the fractional part, so a gap of
            // 3600.7 s sleeps 3600 s.
            TimeUnit.SECONDS.sleep(Duration.between(now, midnight).getSeconds());
        } catch (InterruptedException e) {
           throw new RuntimeException(e);
        }
    }

    /**
     * Blocks until the next full Eastern minute.
     */
    public void sleepUntilnextMinuteStarts(){
        ZonedDateTime now = USEasternDateTime();
        // Adding a minute and then truncating lands on the next minute boundary: 10:15:42.3
        // becomes 10:16:42.3 and then 10:16:00, a gap of 17.7 s that sleeps 17 s.
        ZonedDateTime nextMinute = now.plusMinutes(1)
                .truncatedTo(ChronoUnit.MINUTES);

        try {
            TimeUnit.SECONDS.sleep(Duration.between(now, nextMinute).getSeconds());
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Blocks until the next full Eastern hour, using the same add-then-truncate trick.
     */
    public void sleepUntilnextHourStarts(){
        ZonedDateTime now = USEasternDateTime();
        // Example: 10:15:42 plus one hour is 11:15:42, truncated to 11:00:00, so the sleep is 44
        // min 18 s.
        ZonedDateTime nextHour = now.plusHours(1)
                .truncatedTo(ChronoUnit.HOURS);

        try {
            TimeUnit.SECONDS.sleep(Duration.between(now, nextHour).getSeconds());
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns seconds until the next occurrence of hour:minute:seconds Eastern, today if still
     * ahead, otherwise tomorrow; values outside the valid time ranges make the with calls throw
     * DateTimeException.
     */
    public long computeNextRunEasternTimeinSeconds(int hour, int minute, int seconds, Logger p_logger){
        ZonedDateTime now = USEasternDateTime();
        // Builds today's target by replacing the time fields of now; nanoseconds are cleared so
        // the target is an exact second.
        ZonedDateTime next = now.withHour(hour).withMinute(minute).withSecond(seconds).withNano(0);
        // Only a strictly later now rolls the target forward, so a call at exactly the target
        // returns 0; example: now 16:00 and target 15:45 gives tomorrow 15:45, 85500 s.
        if (now.compareTo(next) > 0) {
            next = next.plusDays(1);
        }
        Duration waiting_time = Duration.between(now, next);

        p_logger.info("Now: " + now.format(formatter_better_readable));
        p_logger.info("Wait until: " + next.format(formatter_better_readable));
        p_logger.info("Waiting time: " + humanReadableFormat(waiting_time));

        // getSeconds floors, so the fraction of a second left in the wait is dropped from the
        // returned count.
        return waiting_time.getSeconds();
    }

    /**
     * Same target as computeNextRunEasternTimeinSeconds but never rolls to the next day.
     */
    public long computeNextRunEasternTimeinSecondsRunIfAfterTime(int hour, int minute, int seconds, Logger p_logger){
        ZonedDateTime now = USEasternDateTime();
        ZonedDateTime next = now.withHour(hour).withMinute(minute).withSecond(seconds).withNano(0);
        // With no roll-over, a target already passed gives a negative Duration: now 16:00 and
        // target 15:45 returns -900.
        Duration waiting_time = Duration.between(now, next);

        p_logger.info("Now: " + now.format(formatter_better_readable));
        p_logger.info("Wait until: " + next.format(formatter_better_readable));
        p_logger.info("Waiting time: " + humanReadableFormat(waiting_time));

        return waiting_time.getSeconds();
    }

    /**
     * Like the no-roll-over variant, but a passed target ends in an exception instead of a
     * negative count.
     */
    public long computeNextRunEasternTimeinSecondsErrorIfAfterTime(int hour, int minute, int seconds, Logger p_logger){
        ZonedDateTime now = USEasternDateTime();
        ZonedDateTime next = now.withHour(hour).withMinute(minute).withSecond(seconds).withNano(0);
        Duration waiting_time = Duration.between(now, next);

        p_logger.info("Now: " + now.format(formatter_better_readable));
        p_logger.info("Wait until: " + next.format(formatter_better_readable));
        p_logger.info("Waiting time: " + humanReadableFormat(waiting_time));

        // The check runs after the three log lines, so the log shows the negative wait before the
        // exception carrying the now_after_planned_time message; a call at exactly the target
        // still returns 0.
        if (now.isAfter(next)){
            throw new RuntimeException(lang_strings.getStringById("now_after_planned_time"));
        }

        return waiting_time.getSeconds();
    }

    /**
     * weekdays_run lists the allowed ISO day numbers as digits, Monday 1 to Sunday 7, e.g. "135"
     * for Monday, Wednesday and Friday.
     */
    public long computeNextRunEasternTimeinSecondsWeekdays(int hour, int minute, int seconds, String weekdays_run, Logger p_logger){
        ZonedDateTime now = USEasternDateTime();
        ZonedDateTime next = now.withHour(hour).withMinute(minute).withSecond(seconds).withNano(0);
        if (now.compareTo(next) > 0) {
            next = next.plusDays(1);
        }
        // Steps a day at a time until the target's day digit is in weekdays_run, so the string
        // must hold at least one digit from 1 to 7 or the loop never ends; example "135" on Friday
        // 16:00 with target 15:45: Saturday 6 and Sunday 7 are skipped and Monday 15:45 is
        // returned, 71 h 45 min ahead.
        while (!weekdays_run.contains(String.valueOf(next.getDayOfWeek().getValue()))) {
            next = next.plusDays(1);
        }


        Duration waiting_time = Duration.between(now, next);

        p_logger.info("Now: " + now.format(formatter_better_readable));
        p_logger.info("Wait until: " + next.format(formatter_better_readable));
        p_logger.info("Waiting time: " + humanReadableFormat(waiting_time));

        return waiting_time.getSeconds();
    }

    /**
     * Candidates are the coming Monday, Tuesday and Wednesday at 15:45 and the coming Wednesday at
     * 14:45; the soonest wins.
     */
    public long computeNextRunCustomSchedule1(Logger p_logger){
        ZonedDateTime now = USEasternDateTime();

        ArrayList<Duration> waiting_times = new ArrayList<Duration>();

        // TemporalAdjusters.next always moves to a later date, never today, so on a Monday this
        // candidate is seven days out and all four Durations are positive, which is why no filter
        // step follows.
        waiting_times.add(Duration.between(now,
                now.withHour(15)
                        .withMinute(45)
                        .withSecond(0)
                        .withNano(0)
                        .with(TemporalAdjusters.next(DayOfWeek.MONDAY))));
        waiting_times.add(Duration.between(now,
                now.withHour(15)
                        .withMinute(45)
                        .withSecond(0)
                        .withNano(0)
                        .with(TemporalAdjusters.next(DayOfWeek.TUESDAY))));
        waiting_times.add(Duration.between(now,
                now.withHour(15)
                        .withMinute(45)
                        .withSecond(0)
                        .withNano(0)
                        .with(TemporalAdjusters.next(DayOfWeek.WEDNESDAY))));
        waiting_times.add(Duration.between(now,
                now.withHour(14)
                        .withMinute(45)
                        .withSecond(0)
                        .withNano(0)
                        .with(TemporalAdjusters.next(DayOfWeek.WEDNESDAY))));

        // Ascending seconds put the soonest candidate first; example Monday 10:00: Tuesday 15:45
        // is 29 h 45 min away and beats both Wednesday slots and next Monday.
        Collections.sort(waiting_times, Comparator.comparing(Duration::getSeconds));
        Duration waiting_time = waiting_times.getFirst();

        p_logger.info("Now: " + now.format(formatter_better_readable));
        // The logged target is one second past now plus the returned whole seconds.
        p_logger.info("Wait until: " + now.plusSeconds(waiting_time.getSeconds() + 1).format(formatter_better_readable));
        p_logger.info("Waiting time: " + humanReadableFormat(waiting_time));

        // Week-wrap rule: with ISO numbers Monday 1 to Sunday 7, a landing weekday smaller than
        // today's means the run falls after the coming Sunday; Thursday with a Monday landing
        // gives 4 > 1 and throws, while Sunday is exempt because 7 would always compare greater.
        if (now.getDayOfWeek().getValue() > now.plusSeconds(waiting_time.getSeconds()).getDayOfWeek().getValue()
                && now.getDayOfWeek() != DayOfWeek.SUNDAY) {
            throw new RuntimeException("Schedule starts next week, please restart the App after the TWS restart.");
        }

        return waiting_time.getSeconds();
    }

    /**
     * Candidates are 10:05 on each weekday Monday to Friday of the current week or, for days
     * already past, of the next week; wait_for_next_trade decides whether a slot passed earlier
     * today may still be returned.
     */
    public long computeNextRunJamesBombSchedule(boolean wait_for_next_trade, Logger p_logger){
        ZonedDateTime now = USEasternDateTime();

        ArrayList<Duration> waiting_times = new ArrayList<Duration>();


        // nextOrSame keeps today when today is Monday, so after 10:05 on a Monday this Duration is
        // negative; the same holds for each weekday's own slot.
        waiting_times.add(Duration.between(now,
                        now.withHour(10)
                                .withMinute(5)
                                .withSecond(0)
                                .withNano(0)
                                .with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY))));
        // Monday
        waiting_times.add(Duration.between(now,
                now.withHour(10)
                        .withMinute(5)
                        .withSecond(0)
                        .withNano(0)
                        .with(TemporalAdjusters.nextOrSame(DayOfWeek.TUESDAY))));
        // Tuesday Day
        waiting_times.add(Duration.between(now,
                now.withHour(10)
                        .withMinute(5)
                        .withSecond(0)
                        .withNano(0)
                        .with(TemporalAdjusters.nextOrSame(DayOfWeek.WEDNESDAY))));
        waiting_times.add(Duration.between(now,
                now.withHour(10)
                        .withMinute(5)
                        .withSecond(0)
                        .withNano(0)
                        .with(TemporalAdjusters.nextOrSame(DayOfWeek.THURSDAY))));
        waiting_times.add(Duration.between(now,
                now.withHour(10)
                        .withMinute(5)
                        .withSecond(0)
                        .withNano(0)
                        .with(TemporalAdjusters.nextOrSame(DayOfWeek.FRIDAY))));

        // Without wait_for_next_trade, non-positive waits are dropped, so a Friday call after
        // 10:05 keeps only next week's Monday to Thursday slots; with it set, today's passed slot
        // stays in the list.
        if(!wait_for_next_trade) {
            waiting_times = (ArrayList<Duration>) waiting_times.stream()
                    .filter(wait -> {
                        if (wait.getSeconds() > 0) {
                            return true;
                        } else {
                            return false;
                        }
                    })
                    .collect(Collectors.toList());
        }

        // Negative waits sort before positive ones, so when wait_for_next_trade is true and
        // today's 10:05 has passed, the returned value is the negative number of seconds since
        // 10:05.
        Collections.sort(waiting_times, Comparator.comparing(Duration::getSeconds));
        // The list can only become empty through the filter step; the exception then carries the
        // now_after_planned_time message.
        if(waiting_times.isEmpty()){
            throw new RuntimeException(lang_strings.getStringById("now_after_planned_time"));
        }
        Duration waiting_time = waiting_times.getFirst();

        p_logger.info("Now: " + now.format(formatter_better_readable));
        p_logger.info("Wait until: " + now.plusSeconds(waiting_time.getSeconds() + 1).format(formatter_better_readable));
        p_logger.info("Waiting time: " + humanReadableFormat(waiting_time));

        // Same week-wrap rule: a Saturday call lands on Monday (6 > 1) and throws with the
        // schedule_end_of_week message, while a Sunday call returns the wait to Monday 10:05.
        if (now.getDayOfWeek().getValue() > now.plusSeconds(waiting_time.getSeconds()).getDayOfWeek().getValue()
                && now.getDayOfWeek() != DayOfWeek.SUNDAY) {
            throw new RuntimeException(lang_strings.getStringById("schedule_end_of_week"));
        }

        return waiting_time.getSeconds();
    }


    /**
     * Same selection and checks as computeNextRunJamesBombSchedule, with 9:32 slots on Monday,
     * Wednesday and Friday only.
     */
    public long computeNextRun70DTESchedule(boolean wait_for_next_trade, Logger p_logger){
        ZonedDateTime now = USEasternDateTime();

        ArrayList<Duration> waiting_times = new ArrayList<Duration>();


        // Example: Tuesday 12:00 gives Wednesday 9:32 (21 h 32 min) as the soonest of the three
        // slots; a Friday call after 9:32 with wait_for_next_trade false leaves only next week's
        // slots and then fails the week-wrap check.
        waiting_times.add(Duration.between(now,
                now.withHour(9)
                        .withMinute(32)
                        .withSecond(0)
                        .withNano(0)
                        .with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY))));
        // Monday
        waiting_times.add(Duration.between(now,
                now.withHour(9)
                        .withMinute(32)
                        .withSecond(0)
                        .withNano(0)
                        .with(TemporalAdjusters.nextOrSame(DayOfWeek.WEDNESDAY))));
        waiting_times.add(Duration.between(now,
                now.withHour(9)
                        .withMinute(32)
                        .withSecond(0)
                        .withNano(0)
                        .with(TemporalAdjusters.nextOrSame(DayOfWeek.FRIDAY))));


        // Only when wait_for_next_trade is false are today's passed or exactly-now slots removed;
        // otherwise a negative wait can be returned.
        if(!wait_for_next_trade) {
            waiting_times = (ArrayList<Duration>) waiting_times.stream()
                    .filter(wait -> {
                        if (wait.getSeconds() > 0) {
                            return true;
                        } else {
                            return false;
                        }
                    })
                    .collect(Collectors.toList());
        }

        Collections.sort(waiting_times, Comparator.comparing(Duration::getSeconds));
        if(waiting_times.isEmpty()){
            throw new RuntimeException(lang_strings.getStringById("now_after_planned_time"));
        }
        Duration waiting_time = waiting_times.getFirst();

        p_logger.info("Now: " + now.format(formatter_better_readable));
        p_logger.info("Wait until: " + now.plusSeconds(waiting_time.getSeconds() + 1).format(formatter_better_readable));
        p_logger.info("Waiting time: " + humanReadableFormat(waiting_time));

        if (now.getDayOfWeek().getValue() > now.plusSeconds(waiting_time.getSeconds()).getDayOfWeek().getValue()
                && now.getDayOfWeek() != DayOfWeek.SUNDAY) {
            throw new RuntimeException(lang_strings.getStringById("schedule_end_of_week"));
        }

        return waiting_time.getSeconds();
    }



    /**
     * Mon, Wed and Fri 14:15 slots with the same filter, sort and week-wrap steps as the other
     * weekly schedules, plus a step that skips any run landing on the last day of its month.
     */
    public long computeNextRunTagesschauSchedule(boolean wait_for_next_trade, Logger p_logger){
        ZonedDateTime now = USEasternDateTime();

        ArrayList<Duration> waiting_times = new ArrayList<Duration>();


        waiting_times.add(Duration.between(now,
                now.withHour(14)
                        .withMinute(15)
                        .withSecond(0)
                        .withNano(0)
                        .with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY))));
        // Monday
        waiting_times.add(Duration.between(now,
                now.withHour(14)
                        .withMinute(15)
                        .withSecond(0)
                        .withNano(0)
                        .with(TemporalAdjusters.nextOrSame(DayOfWeek.WEDNESDAY))));
        waiting_times.add(Duration.between(now,
                now.withHour(14)
                        .withMinute(15)
                        .withSecond(0)
                        .withNano(0)
                        .with(TemporalAdjusters.nextOrSame(DayOfWeek.FRIDAY))));



        if(!wait_for_next_trade) {
            waiting_times = (ArrayList<Duration>) waiting_times.stream()
                    .filter(wait -> {
                        if (wait.getSeconds() > 0) {
                            return true;
                        } else {
                            return false;
                        }
                    })
                    .collect(Collectors.toList());
        }

        // remove month ends

        waiting_times= (ArrayList<Duration>) waiting_times.stream()
                .filter(wait -> {
                    // Compares the landing day with the last day of that same month; a Wednesday
                    // slot landing on the 31st of a 31-day month is dropped. The check also
                    // applies to negative waits kept when wait_for_next_trade is true.
                    if (now.plusSeconds(wait.getSeconds()).getDayOfMonth() !=
                            now.plusSeconds(wait.getSeconds())
                                    .with(TemporalAdjusters.lastDayOfMonth())
                                    .getDayOfMonth()) {
                        return true;
                    } else {
                        return false;
                    }
                })
                .collect(Collectors.toList());

        Collections.sort(waiting_times, Comparator.comparing(Duration::getSeconds));
        if(waiting_times.isEmpty()){
            throw new RuntimeException(lang_strings.getStringById("now_after_planned_time"));
        }
        Duration waiting_time = waiting_times.getFirst();

        p_logger.info("Now: " + now.format(formatter_better_readable));
        p_logger.info("Wait until: " + now.plusSeconds(waiting_time.getSeconds() + 1).format(formatter_better_readable));
        p_logger.info("Waiting time: " + humanReadableFormat(waiting_time));

        if (now.getDayOfWeek().getValue() > now.plusSeconds(waiting_time.getSeconds()).getDayOfWeek().getValue()
                && now.getDayOfWeek() != DayOfWeek.SUNDAY) {
            throw new RuntimeException(lang_strings.getStringById("schedule_end_of_week"));
        }

        return waiting_time.getSeconds();
    }


    /**
     * Monday to Thursday at 15:45: passed slots are always dropped, and so is any run landing on a
     * month's last day.
     */
    public long computeNextRun1DTESchedule(Logger p_logger){
        ZonedDateTime now = USEasternDateTime();

        ArrayList<Duration> waiting_times = new ArrayList<Duration>();

        waiting_times.add(Duration.between(now,
                now.withHour(15)
                        .withMinute(45)
                        .withSecond(0)
                        .withNano(0)
                        .with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY))));
        waiting_times.add(Duration.between(now,
                now.withHour(15)
                        .withMinute(45)
                        .withSecond(0)
                        .withNano(0)
                        .with(TemporalAdjusters.nextOrSame(DayOfWeek.TUESDAY))));
        waiting_times.add(Duration.between(now,
                now.withHour(15)
                        .withMinute(45)
                        .withSecond(0)
                        .withNano(0)
                        .with(TemporalAdjusters.nextOrSame(DayOfWeek.WEDNESDAY))));
        waiting_times.add(Duration.between(now,
                now
                        .withHour(15)
                        .withMinute(45)
                        .withSecond(0)
                        .withNano(0)
                        .with(TemporalAdjusters.nextOrSame(DayOfWeek.THURSDAY))));



        // Unlike the schedules taking wait_for_next_trade, this filter always runs, so a passed
        // slot is never returned.
        waiting_times = (ArrayList<Duration>) waiting_times.stream()
                .filter(wait -> {
                    if (wait.getSeconds() > 0) {
                        return true;
                    } else {
                        return false;
                    }
                })
                .collect(Collectors.toList());

        // remove month ends
        waiting_times= (ArrayList<Duration>) waiting_times.stream()
                .filter(wait -> {
                    if (now.plusSeconds(wait.getSeconds()).getDayOfMonth() !=
                            now.plusSeconds(wait.getSeconds())
                                    .with(TemporalAdjusters.lastDayOfMonth())
                                    .getDayOfMonth()) {
                        return true;
                    } else {
                        return false;
                    }
                })
                .collect(Collectors.toList());


        Collections.sort(waiting_times, Comparator.comparing(Duration::getSeconds));
        if(waiting_times.isEmpty()){
            throw new RuntimeException(lang_strings.getStringById("now_after_planned_time"));
        }
        Duration waiting_time = waiting_times.getFirst();

        p_logger.info("Now: " + now.format(formatter_better_readable));
        p_logger.info("Wait until: " + now.plusSeconds(waiting_time.getSeconds() + 1).format(formatter_better_readable));
        p_logger.info("Waiting time: " + humanReadableFormat(waiting_time));

        if (now.getDayOfWeek().getValue() > now.plusSeconds(waiting_time.getSeconds()).getDayOfWeek().getValue()
                && now.getDayOfWeek() != DayOfWeek.SUNDAY) {
            throw new RuntimeException(lang_strings.getStringById("schedule_end_of_week"));
        }

        return waiting_time.getSeconds();
    }




    /**
     * Waits for the intraday window, then returns the seconds to six seconds past the next full
     * minute. The 9:45 entry wait and the 15:30 check are done by Helpers; each of the two 9-hour
     * sleeps below can add its own delay, up to 18 hours in all.
     */
    public long computeNextRunDaily945hTo1530(Logger p_logger){
        ZonedDateTime now = USEasternDateTime();
        // wait until 9:45 before computing the next run
        p_logger.info("wait for entry time");
        Helpers helper = new Helpers();
        // Called before anything is computed; the returned wait is taken only after this call and
        // the optional sleeps.
        helper.waitUntilTimeEastern(9, 45, p_logger);
        // When the helper does not report a time before 15:30, the thread sleeps a flat 9 hours
        // rather than to a computed moment.
        if(!helper.isBeforeTimeEastern(15, 30, p_logger)) {
            p_logger.info("wait long, after 15:30");
            try {
                TimeUnit.HOURS.sleep(9);
            } catch (InterruptedException e) {
                p_logger.severe(e.getMessage());
                throw new RuntimeException(e);
            }
        }
        // The weekday test uses now as captured on entry, before the helper call and the first
        // sleep, so it reflects the day the method was called.
        if(now.getDayOfWeek() == DayOfWeek.SATURDAY  || now.getDayOfWeek() == DayOfWeek.SUNDAY){
            p_logger.info("wait long, today is sat or sun");
            try {
                TimeUnit.HOURS.sleep(9);
            } catch (InterruptedException e) {
                p_logger.severe(e.getMessage());
                throw new RuntimeException(e);
            }
        }

        // Re-reading the clock is required because the earlier now may be hours old after the
        // sleeps.
        now = USEasternDateTime();
        // Example: at 9:45:20.5 the seconds are reset to 9:45:00, then a minute and 6 s are added
        // for 9:46:06; the gap of 45.5 s returns 45.
        Duration waiting_time = Duration.between(
                now,
                now.withSecond(0)
                        .withNano(0)
                        .plusMinutes(1)
                        .plusSeconds(6)
        );
        p_logger.info("wait for start of next minute");
        return waiting_time.getSeconds();
    }



    /**
     * Same waiting steps as computeNextRunDaily945hTo1530, but the returned interval is fixed.
     */
    public long computeNextRunDaily945hTo1530Every20Secs(Logger p_logger){
        ZonedDateTime now = USEasternDateTime();
        // wait until 9:45 before computing the next run
        p_logger.info("wait for entry time");
        Helpers helper = new Helpers();
        helper.waitUntilTimeEastern(9, 45, p_logger);
        if(!helper.isBeforeTimeEastern(15, 30, p_logger)) {
            p_logger.info("wait long, after 15:30");
            try {
                TimeUnit.HOURS.sleep(9);
            } catch (InterruptedException e) {
                p_logger.severe(e.getMessage());
                throw new RuntimeException(e);
            }
        }
        if(now.getDayOfWeek() == DayOfWeek.SATURDAY  || now.getDayOfWeek() == DayOfWeek.SUNDAY){
            p_logger.info("wait long, today is sat or sun");
            try {
                TimeUnit.HOURS.sleep(9);
            } catch (InterruptedException e) {
                p_logger.severe(e.getMessage());
                throw new RuntimeException(e);
            }
        }


        // Always 20 seconds, regardless of the time reached after the waits.
        return 20;
    }


    /**
     * Picks the soonest of today's 10:15 and 14:15 Eastern; when the helper reports a time after
     * 14:15 the thread first sleeps 13 hours, and a Friday call in that case throws instead.
     */
    public long computeNextRunRMEICSchedule(Logger p_logger, LogFrameRMEIC logFrameRMEIC){
        ZonedDateTime now = USEasternDateTime();

        ArrayList<Duration> waiting_times = new ArrayList<Duration>();
        Helpers helper = new Helpers();
        // Only the helper's answer decides whether to sleep; the Friday test uses the now captured
        // on entry.
        if(helper.isAfterTimeEastern(14,15, p_logger)){
            // On a Friday afternoon the next run would fall after the weekend, so the method stops
            // with the schedule_end_of_week message instead of sleeping.
            if(now.getDayOfWeek() == DayOfWeek.FRIDAY){
                throw new RuntimeException(lang_strings.getStringById("schedule_end_of_week"));
            }
            logFrameRMEIC.printLogAndUI("wait long, after 14:15");
            try {
                TimeUnit.HOURS.sleep(13);
            } catch (InterruptedException e) {
                p_logger.severe(e.getMessage());
                throw new RuntimeException(e);
            }
        }

        // Fresh clock reading after the possible 13-hour sleep; example: Tuesday 16:00 sleeps to
        // Wednesday 05:00, where 10:15 is 5 h 15 min away.
        now = USEasternDateTime();
        // when done with waiting, compute next starts
        waiting_times.add(Duration.between(now,
                now.withHour(10)
                        .withMinute(15)
                        .withSecond(0)
                        .withNano(0)));

        waiting_times.add(Duration.between(now,
                now.withHour(14)
                        .withMinute(15)
                        .withSecond(0)
                        .withNano(0)));

        waiting_times= (ArrayList<Duration>) waiting_times.stream()
                .filter(wait -> {
                    if (wait.getSeconds() > 0) {
                        return true;
                    } else {
                        return false;
                    }
                })
                .collect(Collectors.toList());

        Collections.sort(waiting_times, Comparator.comparing(Duration::getSeconds));
        // If both of today's slots are already past, the filtered list is empty and getFirst
        // throws NoSuchElementException.
        Duration waiting_time = waiting_times.getFirst();

        p_logger.info("Now: " + now.format(formatter_better_readable));
        p_logger.info("Wait until: " + now.plusSeconds(waiting_time.getSeconds() + 1).format(formatter_better_readable));
        p_logger.info("Waiting time: " + humanReadableFormat(waiting_time));


        return waiting_time.getSeconds();
    }

    /**
     * Single daily run at hour:minute Eastern; if the helper reports that time as passed, the
     * thread sleeps until the next Eastern midnight and the wait is then measured from there. A
     * Friday call in that case throws.
     */
    public long computeDailyNextSingleRunSchedule(Logger p_logger, LogFrameRMEIC logFrameRMEIC, int hour, int minute){
        ZonedDateTime now = USEasternDateTime();
        ZonedDateTime nextDay = now.toLocalDate()
                .plusDays(1)
                .atStartOfDay(USEasternTimeZone());

        ArrayList<Duration> waiting_times = new ArrayList<Duration>();
        Helpers helper = new Helpers();
        // The helper decides whether today's slot is over; the Friday test uses the now captured
        // on entry.
        if(helper.isAfterTimeEastern(hour,minute, p_logger)){
            if(now.getDayOfWeek() == DayOfWeek.FRIDAY){
                throw new RuntimeException(lang_strings.getStringById("schedule_end_of_week"));
            }
            logFrameRMEIC.printLogAndUI("wait until next day, after start time");
            try {
                // Sleeping in nanoseconds keeps the sub-second part of the gap, so the thread
                // wakes at midnight itself rather than up to a second early.
                TimeUnit.NANOSECONDS.sleep(Duration.between(now, nextDay).toNanos());
            } catch (InterruptedException e) {
                p_logger.severe(e.getMessage());
                throw new RuntimeException(e);
            }
        }

        // Example: hour 10, minute 15, called Tuesday 11:00: the sleep ends Wednesday 00:00 and
        // the wait to 10:15 is 10 h 15 min.
        now = USEasternDateTime();
        // when done with waiting, compute next starts
        waiting_times.add(Duration.between(now,
                now.withHour(hour)
                        .withMinute(minute)
                        .withSecond(0)
                        .withNano(0)));

        waiting_times= (ArrayList<Duration>) waiting_times.stream()
                .filter(wait -> {
                    if (wait.getSeconds() > 0) {
                        return true;
                    } else {
                        return false;
                    }
                })
                .collect(Collectors.toList());

        Collections.sort(waiting_times, Comparator.comparing(Duration::getSeconds));
        // A single candidate is filtered, so a target not ahead of the fresh now leaves an empty
        // list and getFirst throws NoSuchElementException.
        Duration waiting_time = waiting_times.getFirst();

        p_logger.info("Now: " + now.format(formatter_better_readable));
        p_logger.info("Wait until: " + now.plusSeconds(waiting_time.getSeconds() + 1).format(formatter_better_readable));
        p_logger.info("Waiting time: " + humanReadableFormat(waiting_time));


        return waiting_time.getSeconds();
    }


    /**
     * start_times holds offsets from the caller's own moment to each run today; positive offsets
     * are still ahead. When none are, the thread sleeps to the next Eastern midnight and each run
     * is moved one day on.
     */
    public long computeDailyNextMultipleRunSchedule(Logger p_logger, LogFrameRMEIC logFrameRMEIC, ArrayList<Duration> start_times){
        ZonedDateTime now = USEasternDateTime();
        ZonedDateTime nextDay = now.toLocalDate()
                .plusDays(1)
                .atStartOfDay(USEasternTimeZone());

        // Saturday calls stop at once with the schedule_end_of_week message; other days, Sunday
        // included, go on.
        if(now.getDayOfWeek() == DayOfWeek.SATURDAY){
            throw new RuntimeException(lang_strings.getStringById("schedule_end_of_week"));
        }

        // Keeps the caller's list, negatives included, because the rebuild after midnight needs
        // every offset, not only the future ones.
        ArrayList<Duration> offsets = start_times;
        // The filter collects into a new list, so later additions never change the caller's list
        // held in offsets.
        start_times= (ArrayList<Duration>) start_times.stream()
                .filter(wait -> {
                    if (wait.getSeconds() > 0) {
                        return true;
                    } else {
                        return false;
                    }
                })
                .collect(Collectors.toList());

        Collections.sort(start_times, Comparator.comparing(Duration::getSeconds));

        // Empty after filtering means every run today is past; an empty input list also lands
        // here, and stays empty after the sleep, so getFirst then throws.
        if(start_times.isEmpty()){
            logFrameRMEIC.printLogAndUI("wait until next day, after start time");
            try {
                TimeUnit.SECONDS.sleep(Duration.between(now, nextDay).getSeconds());
            } catch (InterruptedException e) {
                p_logger.severe(e.getMessage());
                throw new RuntimeException(e);
            }
            // After midnight each start comes one day after its time of the day before.
            ZonedDateTime called = now;
            now = USEasternDateTime();
            for (Duration offset : offsets) {
                // Example: called Tuesday 16:00 with offsets -6 h and -1 h (10:00 and 15:00);
                // after the sleep to about 00:00 the new waits are about 10 h and 15 h to
                // Wednesday 10:00 and 15:00.
                start_times.add(Duration.between(now, called.plus(offset).plusDays(1)));
            }
            Collections.sort(start_times, Comparator.comparing(Duration::getSeconds));
        }

        // Soonest remaining run; the lists are sorted ascending, so this is the smallest positive
        // wait.
        Duration waiting_time = start_times.getFirst();

        p_logger.info("Now: " + now.format(formatter_better_readable));
        p_logger.info("Wait until: " + now.plusSeconds(waiting_time.getSeconds() + 1).format(formatter_better_readable));
        p_logger.info("Waiting time: " + humanReadableFormat(waiting_time));


        return waiting_time.getSeconds();
    }


    /**
     * Runs at 10:15 Eastern on Monday, Tuesday or Friday; after today's 10:15, as the helper
     * reports it, the thread sleeps to midnight first and a Friday call throws.
     */
    public long computeNextIC1015RunSchedule(Logger p_logger, LogFrameRMEIC logFrameRMEIC){
        ZonedDateTime now = USEasternDateTime();
        ZonedDateTime nextDay = now.toLocalDate()
                .plusDays(1)
                .atStartOfDay(USEasternTimeZone());

        ArrayList<Duration> waiting_times = new ArrayList<Duration>();
        Helpers helper = new Helpers();
        // The test uses today's 10:15 regardless of weekday, so a Wednesday call at 11:00 still
        // sleeps until midnight.
        if(helper.isAfterTimeEastern(10,15, p_logger)){
            if(now.getDayOfWeek() == DayOfWeek.FRIDAY){
                throw new RuntimeException(lang_strings.getStringById("schedule_end_of_week"));
            }
            logFrameRMEIC.printLogAndUI("wait until next day, after start time");
            try {
                TimeUnit.SECONDS.sleep(Duration.between(now, nextDay).getSeconds());
            } catch (InterruptedException e) {
                p_logger.severe(e.getMessage());
                throw new RuntimeException(e);
            }
        }

        // Fresh reading after the sleep; continuing the Wednesday 11:00 example, midnight on
        // Thursday gives Friday 10:15 as the soonest, 34 h 15 min ahead.
        now = USEasternDateTime();
        waiting_times.add(Duration.between(now,
                now.withHour(10)
                        .withMinute(15)
                        .withSecond(0)
                        .withNano(0)
                        .with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY))));
        // Monday
        waiting_times.add(Duration.between(now,
                now.withHour(10)
                        .withMinute(15)
                        .withSecond(0)
                        .withNano(0)
                        .with(TemporalAdjusters.nextOrSame(DayOfWeek.TUESDAY))));
        // Tuesday Day

        waiting_times.add(Duration.between(now,
                now
                        .withHour(10)
                        .withMinute(15)
                        .withSecond(0)
                        .withNano(0)
                        .with(TemporalAdjusters.nextOrSame(DayOfWeek.FRIDAY))));

        // Drops a slot that is today and already past or exactly now.
        waiting_times = (ArrayList<Duration>) waiting_times.stream()
                .filter(wait -> {
                    if (wait.getSeconds() > 0) {
                        return true;
                    } else {
                        return false;
                    }
                })
                .collect(Collectors.toList());

        Collections.sort(waiting_times, Comparator.comparing(Duration::getSeconds));

        // This method has no week-wrap check, so a run in the following week is returned as a
        // plain wait.
        Duration waiting_time = waiting_times.getFirst();

        p_logger.info("Now: " + now.format(formatter_better_readable));
        p_logger.info("Wait until: " + now.plusSeconds(waiting_time.getSeconds() + 1).format(formatter_better_readable));
        p_logger.info("Waiting time: " + humanReadableFormat(waiting_time));


        return waiting_time.getSeconds();
    }

    /**
     * Runs at 15:45 Eastern on the current day; after 15:45, as the helper reports it, the thread
     * sleeps 13 hours, and a Thursday or Friday call in that case throws.
     */
    public long computeNextRunDaily1545ScheduleNoFriday(Logger p_logger, LogFrameRMEIC logFrameRMEIC){
        ZonedDateTime now = USEasternDateTime();

        ArrayList<Duration> waiting_times = new ArrayList<Duration>();
        Helpers helper = new Helpers();
        // The Thursday and Friday test sits inside this branch only, so a Friday call before 15:45
        // still returns the wait to that afternoon.
        if(helper.isAfterTimeEastern(15,45, p_logger)){
            // A Thursday call after 15:45 would sleep into Friday, which this schedule does not
            // run on.
            if(now.getDayOfWeek() == DayOfWeek.FRIDAY || now.getDayOfWeek() == DayOfWeek.THURSDAY){
                throw new RuntimeException(lang_strings.getStringById("schedule_end_of_week"));
            }
            logFrameRMEIC.printLogAndUI("wait long, after 15:45");
            try {
                TimeUnit.HOURS.sleep(13);
            } catch (InterruptedException e) {
                p_logger.severe(e.getMessage());
                throw new RuntimeException(e);
            }
        }

        // Example: Monday 16:00 sleeps to Tuesday 05:00, and the wait to 15:45 is 10 h 45 min.
        now = USEasternDateTime();
        // when done with waiting, compute next starts
        waiting_times.add(Duration.between(now,
                now.withHour(15)
                        .withMinute(45)
                        .withSecond(0)
                        .withNano(0)));

        waiting_times= (ArrayList<Duration>) waiting_times.stream()
                .filter(wait -> {
                    if (wait.getSeconds() > 0) {
                        return true;
                    } else {
                        return false;
                    }
                })
                .collect(Collectors.toList());

        Collections.sort(waiting_times, Comparator.comparing(Duration::getSeconds));
        Duration waiting_time = waiting_times.getFirst();

        p_logger.info("Now: " + now.format(formatter_better_readable));
        p_logger.info("Wait until: " + now.plusSeconds(waiting_time.getSeconds() + 1).format(formatter_better_readable));
        p_logger.info("Waiting time: " + humanReadableFormat(waiting_time));


        return waiting_time.getSeconds();
    }


    /**
     * Returns the seconds to 10:30 Eastern today; after 15:30, as the helper reports it, the
     * thread sleeps 13 hours first, and a Thursday or Friday call in that case throws.
     */
    public long computeNextRunDaily1030(Logger p_logger, LogFrameRMEIC logFrameRMEIC){
        ZonedDateTime now = USEasternDateTime();

        ArrayList<Duration> waiting_times = new ArrayList<Duration>();
        Helpers helper = new Helpers();
        // The threshold is 15:30 while the target is 10:30, so calls between those two times fall
        // through without sleeping.
        if(helper.isAfterTimeEastern(15,30, p_logger)){
            if(now.getDayOfWeek() == DayOfWeek.FRIDAY || now.getDayOfWeek() == DayOfWeek.THURSDAY){
                throw new RuntimeException(lang_strings.getStringById("schedule_end_of_week"));
            }
            logFrameRMEIC.printLogAndUI("wait long, after 15:30");
            try {
                TimeUnit.HOURS.sleep(13);
            } catch (InterruptedException e) {
                p_logger.severe(e.getMessage());
                throw new RuntimeException(e);
            }
        }

        // Fresh reading after the sleep; example: Monday 16:00 sleeps to Tuesday 05:00, where
        // 10:30 is 5 h 30 min away.
        now = USEasternDateTime();
        // when done with waiting, compute next starts
        waiting_times.add(Duration.between(now,
                now.withHour(10)
                        .withMinute(30)
                        .withSecond(0)
                        .withNano(0)));

        // No positive filter runs here, so a call at Monday 12:00 returns -5400 (90 minutes past
        // 10:30).
        Collections.sort(waiting_times, Comparator.comparing(Duration::getSeconds));
        Duration waiting_time = waiting_times.getFirst();

        p_logger.info("Now: " + now.format(formatter_better_readable));
        p_logger.info("Wait until: " + now.plusSeconds(waiting_time.getSeconds() + 1).format(formatter_better_readable));
        p_logger.info("Waiting time: " + humanReadableFormat(waiting_time));


        return waiting_time.getSeconds();
    }



    /**
     * Single weekly slot, Monday 9:32 Eastern, with the same filter, empty and week-wrap steps as
     * the other weekly schedules.
     */
    public long computeNextRunPC34Schedule(boolean wait_for_next_trade, Logger p_logger){
        ZonedDateTime now = USEasternDateTime();

        ArrayList<Duration> waiting_times = new ArrayList<Duration>();


        // With only a Monday target, the week-wrap check throws for every call from Tuesday to
        // Saturday, so results come only on Sunday or Monday; a Monday call after 9:32 with
        // wait_for_next_trade true returns a negative wait.
        waiting_times.add(Duration.between(now,
                now.withHour(9)
                        .withMinute(32)
                        .withSecond(0)
                        .withNano(0)
                        .with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY))));
        // Monday



        if(!wait_for_next_trade) {
            waiting_times = (ArrayList<Duration>) waiting_times.stream()
                    .filter(wait -> {
                        if (wait.getSeconds() > 0) {
                            return true;
                        } else {
                            return false;
                        }
                    })
                    .collect(Collectors.toList());
        }

        Collections.sort(waiting_times, Comparator.comparing(Duration::getSeconds));
        if(waiting_times.isEmpty()){
            throw new RuntimeException(lang_strings.getStringById("now_after_planned_time"));
        }
        Duration waiting_time = waiting_times.getFirst();

        p_logger.info("Now: " + now.format(formatter_better_readable));
        p_logger.info("Wait until: " + now.plusSeconds(waiting_time.getSeconds() + 1).format(formatter_better_readable));
        p_logger.info("Waiting time: " + humanReadableFormat(waiting_time));

        // Same week-wrap rule as in computeNextRunJamesBombSchedule; a Tuesday call lands on next
        // Monday, 2 > 1, and throws.
        if (now.getDayOfWeek().getValue() > now.plusSeconds(waiting_time.getSeconds()).getDayOfWeek().getValue()
                && now.getDayOfWeek() != DayOfWeek.SUNDAY) {
            throw new RuntimeException(lang_strings.getStringById("schedule_end_of_week"));
        }

        return waiting_time.getSeconds();
    }




    /**
     * Single weekly slot, Friday 15:15 Eastern.
     */
    public long computeNextRunDC57Schedule(boolean wait_for_next_trade, Logger p_logger){
        ZonedDateTime now = USEasternDateTime();

        ArrayList<Duration> waiting_times = new ArrayList<Duration>();

        // nextOrSame on a Saturday reaches next Friday, which the week-wrap check rejects (6 > 5);
        // on Sunday it reaches Friday and returns about 5 days 15 h.
        waiting_times.add(Duration.between(now,
                now.withHour(15)
                        .withMinute(15)
                        .withSecond(0)
                        .withNano(0)
                        .with(TemporalAdjusters.nextOrSame(DayOfWeek.FRIDAY))));



        if(!wait_for_next_trade) {
            waiting_times = (ArrayList<Duration>) waiting_times.stream()
                    .filter(wait -> {
                        if (wait.getSeconds() > 0) {
                            return true;
                        } else {
                            return false;
                        }
                    })
                    .collect(Collectors.toList());
        }

        Collections.sort(waiting_times, Comparator.comparing(Duration::getSeconds));
        if(waiting_times.isEmpty()){
            throw new RuntimeException(lang_strings.getStringById("now_after_planned_time"));
        }
        Duration waiting_time = waiting_times.getFirst();

        p_logger.info("Now: " + now.format(formatter_better_readable));
        p_logger.info("Wait until: " + now.plusSeconds(waiting_time.getSeconds() + 1).format(formatter_better_readable));
        p_logger.info("Waiting time: " + humanReadableFormat(waiting_time));

        // A Friday call after 15:15 with wait_for_next_trade false throws earlier because the list
        // is empty; with it true, the negative wait passes this check since today and the landing
        // day are both Friday.
        if (now.getDayOfWeek().getValue() > now.plusSeconds(waiting_time.getSeconds()).getDayOfWeek().getValue()
                && now.getDayOfWeek() != DayOfWeek.SUNDAY) {
            throw new RuntimeException(lang_strings.getStringById("schedule_end_of_week"));
        }

        return waiting_time.getSeconds();
    }


    /**
     * 14:15 Eastern on each weekday Monday to Friday; passed slots are always dropped, and an
     * empty result or a run in the following week throws.
     */
    public long computeNextRunCustomScheduleICy(Logger p_logger){
        ZonedDateTime now = USEasternDateTime();

        ArrayList<Duration> waiting_times = new ArrayList<Duration>();

        waiting_times.add(Duration.between(now,
                now.withHour(14)
                        .withMinute(15)
                        .withSecond(0)
                        .withNano(0)
                        .with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY))));

        waiting_times.add(Duration.between(now,
                now.withHour(14)
                        .withMinute(15)
                        .withSecond(0)
                        .withNano(0)
                        .with(TemporalAdjusters.nextOrSame(DayOfWeek.TUESDAY))));

        waiting_times.add(Duration.between(now,
                now.withHour(14)
                        .withMinute(15)
                        .withSecond(0)
                        .withNano(0)
                        .with(TemporalAdjusters.nextOrSame(DayOfWeek.WEDNESDAY))));

        waiting_times.add(Duration.between(now,
                now.withHour(14)
                        .withMinute(15)
                        .withSecond(0)
                        .withNano(0)
                        .with(TemporalAdjusters.nextOrSame(DayOfWeek.THURSDAY))));

        waiting_times.add(Duration.between(now,
                now.withHour(14)
                        .withMinute(15)
                        .withSecond(0)
                        .withNano(0)
                        .with(TemporalAdjusters.nextOrSame(DayOfWeek.FRIDAY))));


        // At most one slot lies on today, so after a Friday call past 14:15 only next week's four
        // slots remain.
        waiting_times= (ArrayList<Duration> ) waiting_times.stream()
                .filter(wait -> {
                    if(wait.getSeconds() > 0){
                        return true;
                    } else {
                        return false;
                    }
                })
                .collect(Collectors.toList());



        Collections.sort(waiting_times, Comparator.comparing(Duration::getSeconds));
        if(waiting_times.isEmpty()){
            throw new RuntimeException(lang_strings.getStringById("now_after_planned_time"));
        }
        Duration waiting_time = waiting_times.getFirst();

        p_logger.info("Now: " + now.format(formatter_better_readable));
        p_logger.info("Wait until: " + now.plusSeconds(waiting_time.getSeconds() + 1).format(formatter_better_readable));
        p_logger.info("Waiting time: " + humanReadableFormat(waiting_time));

        // Continuing the Friday example: the soonest is next Monday, 5 > 1, so the English restart
        // message is thrown; a Saturday call fails the same way, a Sunday call returns the wait to
        // Monday 14:15.
        if (now.getDayOfWeek().getValue() > now.plusSeconds(waiting_time.getSeconds()).getDayOfWeek().getValue()
                && now.getDayOfWeek() != DayOfWeek.SUNDAY) {
            throw new RuntimeException("Schedule starts next week, please restart the App after the TWS restart.");
        }

        return waiting_time.getSeconds();
    }




    /**
     * Six weekly slots: Monday 9:33 and 13:40, Tuesday 9:45 and 10:46, Friday 10:15 and 14:40,
     * filtered, sorted and checked like the other weekly schedules.
     */
    public long computeNextRunCustomScheduleDS2(Logger p_logger){
        ZonedDateTime now = USEasternDateTime();

        ArrayList<Duration> waiting_times = new ArrayList<Duration>();

        // At most two slots share a weekday, so the positive filter leaves at least four
        // candidates and getFirst below always finds one.
        waiting_times.add(Duration.between(
                now,
                now.withHour(9)
                        .withMinute(33)
                        .withSecond(0)
                        .withNano(0)
                        .with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY))));

        waiting_times.add(Duration.between(
                now,
                now.withHour(13)
                        .withMinute(40)
                        .withSecond(0)
                        .withNano(0)
                        .with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY))));

        waiting_times.add(Duration.between(
                now,
                now.withHour(9)
                        .withMinute(45)
                        .withSecond(0)
                        .withNano(0)
                        .with(TemporalAdjusters.nextOrSame(DayOfWeek.TUESDAY))));

        waiting_times.add(Duration.between(
                now,
                now.withHour(10)
                        .withMinute(46)
                        .withSecond(0)
                        .withNano(0)
                        .with(TemporalAdjusters.nextOrSame(DayOfWeek.TUESDAY))));

        waiting_times.add(Duration.between(
                now,
                now.withHour(10)
                        .withMinute(15)
                        .withSecond(0)
                        .withNano(0)
                        .with(TemporalAdjusters.nextOrSame(DayOfWeek.FRIDAY))));

        waiting_times.add(Duration.between(
                now,
                now.withHour(14)
                        .withMinute(40)
                        .withSecond(0)
                        .withNano(0)
                        .with(TemporalAdjusters.nextOrSame(DayOfWeek.FRIDAY))));


        waiting_times= (ArrayList<Duration> ) waiting_times.stream()
                .filter(wait -> {
                    if(wait.getSeconds() > 0){
                        return true;
                    } else {
                        return false;
                    }
                })
                .collect(Collectors.toList());



        Collections.sort(waiting_times, Comparator.comparing(Duration::getSeconds));
        // Example: Tuesday 11:00 drops both Tuesday slots, and Friday 10:15 wins at 2 days 23 h 15
        // min; a Friday 15:00 call picks next Monday 9:33 and then fails the week-wrap check.
        Duration waiting_time = waiting_times.getFirst();

        p_logger.info("Now: " + now.format(formatter_better_readable));
        p_logger.info("Wait until: " + now.plusSeconds(waiting_time.getSeconds() + 1).format(formatter_better_readable));
        p_logger.info("Waiting time: " + humanReadableFormat(waiting_time));

        if (now.getDayOfWeek().getValue() > now.plusSeconds(waiting_time.getSeconds()).getDayOfWeek().getValue()
                && now.getDayOfWeek() != DayOfWeek.SUNDAY) {
            throw new RuntimeException("Schedule starts next week, please restart the App after the TWS restart.");
        }

        return waiting_time.getSeconds();
    }



    /**
     * One slot per weekday with different times: Monday 14:00, Tuesday 10:26, Wednesday 14:36,
     * Thursday 14:11, Friday 15:31.
     */
    public long computeNextRunCustomScheduleBMDS1(Logger p_logger){
        ZonedDateTime now = USEasternDateTime();

        ArrayList<Duration> waiting_times = new ArrayList<Duration>();

        // With one slot per weekday, the filter removes at most today's slot, so four or five
        // candidates always remain for the sort.
        waiting_times.add(Duration.between(now,
                now.withHour(14)
                        .withMinute(0)
                        .withSecond(0)
                        .withNano(0)
                        .with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY))));
        // Monday

        waiting_times.add(Duration.between(now,
                now.withHour(10)
                        .withMinute(26)
                        .withSecond(0)
                        .withNano(0)
                        .with(TemporalAdjusters.nextOrSame(DayOfWeek.TUESDAY))));
        // Tuesday Day

        waiting_times.add(Duration.between(now,
                now.withHour(14)
                        .withMinute(36)
                        .withSecond(0)
                        .withNano(0)
                        .with(TemporalAdjusters.nextOrSame(DayOfWeek.WEDNESDAY))));

        waiting_times.add(Duration.between(now,
                now
                        .withHour(14)
                        .withMinute(11)
                        .withSecond(0)
                        .withNano(0)
                        .with(TemporalAdjusters.nextOrSame(DayOfWeek.THURSDAY))));

        waiting_times.add(Duration.between(now,
                now
                        .withHour(15)
                        .withMinute(31)
                        .withSecond(0)
                        .withNano(0)
                        .with(TemporalAdjusters.nextOrSame(DayOfWeek.FRIDAY)))); // FRIDAY



        waiting_times= (ArrayList<Duration> ) waiting_times.stream()
                .filter(wait -> {
                    if(wait.getSeconds() > 0){
                        return true;
                    } else {
                        return false;
                    }
                })
                .collect(Collectors.toList());



        Collections.sort(waiting_times, Comparator.comparing(Duration::getSeconds));
        // Example: Wednesday 15:00 has passed 14:36, so Thursday 14:11 wins at 23 h 11 min.
        Duration waiting_time = waiting_times.getFirst();

        p_logger.info("Now: " + now.format(formatter_better_readable));
        p_logger.info("Wait until: " + now.plusSeconds(waiting_time.getSeconds() + 1).format(formatter_better_readable));
        p_logger.info("Waiting time: " + humanReadableFormat(waiting_time));

        if (now.getDayOfWeek().getValue() > now.plusSeconds(waiting_time.getSeconds()).getDayOfWeek().getValue()
                && now.getDayOfWeek() != DayOfWeek.SUNDAY) {
            throw new RuntimeException(lang_strings.getStringById("schedule_end_of_week"));
        }

        return waiting_time.getSeconds();
    }


    /**
     * Seconds to the given time on Friday of this week; on a Friday after that time the result is
     * negative because nextOrSame keeps today.
     */
    public long computeNextRunFridayEasternTimeinSeconds(int hour, int minute, int seconds, Logger p_logger){
        ZonedDateTime now = USEasternDateTime();
        // Example: Wednesday 12:00 with target 15:00:00 lands two days on at 15:00, returning
        // 183600.
        ZonedDateTime next = now.withHour(hour)
                .withMinute(minute)
                .withSecond(seconds)
                .withNano(0)
                .with(TemporalAdjusters.nextOrSame(DayOfWeek.FRIDAY));

        Duration waiting_time = Duration.between(now, next);

        p_logger.info("Now: " + now.format(formatter_better_readable));
        p_logger.info("Wait until: " + next.format(formatter_better_readable));
        p_logger.info("Waiting time: " + humanReadableFormat(waiting_time));

        return waiting_time.getSeconds();
    }
    /**
     * Seconds to the given time on the next Monday, skipping today's slot once it has passed.
     */
    public long computeNextRunMondayEasternTimeinSeconds(int hour, int minute, int seconds, Logger p_logger){
        ZonedDateTime now = USEasternDateTime();
        ZonedDateTime next = now.withHour(hour).withMinute(minute).withSecond(seconds).withNano(0);

        // Rolling to tomorrow before the Monday adjustment is what pushes a Monday call after the
        // target a full week on.
        if (now.isAfter(next)) {
            next = next.plusDays(1);
        }

        // Example: Monday 16:00 with target 9:30 rolls to Tuesday 9:30, then to next Monday 9:30,
        // 6 days 17 h 30 min away.
        ZonedDateTime nextMonday = next
                .with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY));

        Duration waiting_time = Duration.between(now, nextMonday);

        p_logger.info("Now: " + now.format(formatter_better_readable));
        p_logger.info("Wait until: " + nextMonday.format(formatter_better_readable));
        p_logger.info("Waiting time: " + humanReadableFormat(waiting_time));

        return waiting_time.getSeconds();
    }


    /**
     * Seconds to the given time on the next Wednesday, Thursday or Friday; today counts when it is
     * one of them and the time has not passed.
     */
    public long computeNextRunWedThurFriEasternTimeInSeconds(int hour, int minute, int seconds, Logger p_logger){
        ZonedDateTime now = USEasternDateTime();
        ZonedDateTime next = now.withHour(hour).withMinute(minute).withSecond(seconds).withNano(0);

        p_logger.info("Now: " + now.format(formatter_better_readable));


        // Only the local copy of now moves a day forward; it serves as the day used for the
        // weekday tests below, while next keeps today's date.
        if (now.isAfter(next)) {
            now = now.plusDays(1);
        }

        // Days up to Wednesday and the weekend all aim at Wednesday; example: a Friday call after
        // the time shifts now to Saturday, so next becomes the coming Wednesday.
        if (now.getDayOfWeek().getValue() <= DayOfWeek.WEDNESDAY.getValue() ||
        now.getDayOfWeek().getValue() > DayOfWeek.FRIDAY.getValue()){
            next = next.with(TemporalAdjusters.nextOrSame(DayOfWeek.WEDNESDAY));

        }
        // Reached on Thursday, or on Wednesday after the time has passed, in which case next moves
        // from Wednesday to tomorrow, Thursday.
        if (now.getDayOfWeek().getValue() == DayOfWeek.THURSDAY.getValue()){
            next = next.with(TemporalAdjusters.nextOrSame(DayOfWeek.THURSDAY));
        }

        // Reached on Friday, or on Thursday after the time, giving today's or tomorrow's Friday
        // slot.
        if (now.getDayOfWeek().getValue() == DayOfWeek.FRIDAY.getValue()){
            next = next.with(TemporalAdjusters.nextOrSame(DayOfWeek.FRIDAY));
        }



        // The wait is measured from a fresh clock reading because now may have been moved a day
        // forward above.
        Duration waiting_time = Duration.between(USEasternDateTime(), next);


        p_logger.info("Wait until: " + next.format(formatter_better_readable));
        p_logger.info("Waiting time: " + humanReadableFormat(waiting_time));

        return waiting_time.getSeconds();
    }


    /**
     * The caller supplies offsets from now. An empty result returns -1.
     */
    public long computeNextRunCustomSchedule(Logger p_logger, ArrayList<Duration> waiting_times){
        ZonedDateTime now = USEasternDateTime();

        // Keeps only future offsets in a new list, so the caller's list is not changed.
        waiting_times= (ArrayList<Duration> ) waiting_times.stream()
                .filter(wait -> {
                    if(wait.getSeconds() > 0){
                        return true;
                    } else {
                        return false;
                    }
                })
                .collect(Collectors.toList());



        Collections.sort(waiting_times, Comparator.comparing(Duration::getSeconds));
        if(waiting_times.isEmpty()){
            // -1 stands for "no run"; callers must check for it before using the result as a wait.
            return -1;
        }
        Duration waiting_time = waiting_times.getFirst();

        p_logger.info("Now: " + now.format(formatter_better_readable));
        p_logger.info("Wait until: " + now.plusSeconds(waiting_time.getSeconds() + 1).format(formatter_better_readable));
        p_logger.info("Waiting time: " + humanReadableFormat(waiting_time));

        // This is the same week-wrap rule; it returns -1 when the soonest
        // run falls in the following week.
        if (now.getDayOfWeek().getValue() > now.plusSeconds(waiting_time.getSeconds()).getDayOfWeek().getValue()
                && now.getDayOfWeek() != DayOfWeek.SUNDAY) {
            return -1;
        }

        return waiting_time.getSeconds();
    }


    /**
     * Like computeNextRunCustomSchedule, but runs that began at most 6.5 hours ago still count, so
     * the soonest entry can be one already under way.
     */
    public long computeNextRunCustomScheduleReentrySameDay(Logger p_logger, ArrayList<Duration> waiting_times){
        ZonedDateTime now = USEasternDateTime();

        // keep runs that started at most 6.5 hours ago
        waiting_times= (ArrayList<Duration> ) waiting_times.stream()
                .filter(wait -> {
                    // The bound is -(6*60+30)*60 = -23400 s; an entry 2 h in the past (-7200)
                    // passes, and as the most negative it sorts first, so the method then returns
                    // -7200.
                    if(wait.getSeconds() > -(6 * 60 + 30) * 60){
                        return true;
                    } else {
                        return false;
                    }
                })
                .collect(Collectors.toList());



        Collections.sort(waiting_times, Comparator.comparing(Duration::getSeconds));
        if(waiting_times.isEmpty()){
            throw new RuntimeException("No scheduled runs.");
        }
        // The smallest value, negative for a run already under way, is the one returned.
        Duration waiting_time = waiting_times.getFirst();

        p_logger.info("Now: " + now.format(formatter_better_readable));
        p_logger.info("Wait until: " + now.plusSeconds(waiting_time.getSeconds() + 1).format(formatter_better_readable));
        p_logger.info("Waiting time: " + humanReadableFormat(waiting_time));

        // For a negative wait the landing day can be yesterday: a Tuesday 01:00 call with a run
        // begun 2 h ago lands on Monday, 2 > 1, and throws.
        if (now.getDayOfWeek().getValue() > now.plusSeconds(waiting_time.getSeconds()).getDayOfWeek().getValue()
                && now.getDayOfWeek() != DayOfWeek.SUNDAY) {
            throw new RuntimeException("Schedule starts next week, please restart the App on Sunday earliest");
        }

        return waiting_time.getSeconds();
    }


    /**
     * Returns the seconds in one minute on the instant timeline, which is always 60.
     */
    public long computeNextRunInOneMinuteinSeconds(){
        ZonedDateTime now = USEasternDateTime();
        ZonedDateTime next = now.plusMinutes(1);

        if (now.compareTo(next) > 0) {
            next = next.plusDays(1);
        }
        return Duration.between(now, next).getSeconds();
    }



    /**
     * Always 5 seconds, with the usual three log lines.
     */
    public long computeNextRunInFiveSecondsinSeconds(Logger p_logger){
        ZonedDateTime now = USEasternDateTime();
        ZonedDateTime next = now.plusSeconds(5);

        if (now.compareTo(next) > 0) {
            next = next.plusDays(1);
        }
        Duration waiting_time = Duration.between(now, next);

        p_logger.info("Now: " + now.format(formatter_better_readable));
        p_logger.info("Wait until: " + next.format(formatter_better_readable));
        p_logger.info("Waiting time: " + humanReadableFormat(waiting_time));

        return waiting_time.getSeconds();
    }

    /**
     * "US/Eastern" is an alias for the New York zone, so this applies EST or EDT automatically;
     * every schedule method reads the clock through this.
     */
    public ZonedDateTime USEasternDateTime(){
        return ZonedDateTime.now(ZoneId.of("US/Eastern"));
    }
    /**
     * Current wall-clock time in the Berlin zone, with its own daylight-saving rules.
     */
    public ZonedDateTime BerlinDateTime(){
        return ZonedDateTime.now(ZoneId.of("Europe/Berlin"));
    }

    /**
     * Same zone ID as USEasternDateTime, used when building start-of-day instants so both agree.
     */
    public ZoneId USEasternTimeZone(){
        return ZoneId.of("US/Eastern");
    }


    /**
     * Expects "yyyyMMdd HH:mm", eight date digits, a space and a 24-hour time; the result has no
     * zone, and any other shape throws DateTimeParseException.
     */
    public LocalDateTime parseDatetime(String datetime_string){
        return LocalDateTime.parse(datetime_string, DateTimeFormatter.ofPattern("yyyyMMdd HH:mm"));
    }



}
