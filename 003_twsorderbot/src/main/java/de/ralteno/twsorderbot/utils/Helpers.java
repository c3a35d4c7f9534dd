/*
 * Collects the stateless helpers that the trading bot's entry points share: logger and
 * look-and-feel setup, Eastern, Central and Berlin clock and date-string conversions,
 * configuration file loading and saving, and Swing dialogs that ask for the disclaimer, an expiry
 * or a spread. The other large group builds option Contracts for lists of strikes, has the
 * EWrapperImpl fetch quotes and greeks for them, and drops quotes whose delta, bid or ask fails
 * the variant's checks. It also strips strikes already held or ordered, and assembles
 * strategy-builder URLs from OptionQuote or Contract legs. The only shared state is the
 * LanguageLoader, which must be set through setLanguagFile before any method that shows or logs
 * localized text. Several methods end the process with System.exit(0) or throw RuntimeException
 * instead of returning an error value.
 */
package de.ralteno.twsorderbot.utils;

import com.formdev.flatlaf.FlatLightLaf;
import com.ib.client.ComboLeg;
import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.chrono.ChronoLocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.builder.fluent.PropertiesBuilderParameters;
import org.apache.commons.configuration2.convert.DefaultListDelimiterHandler;
import org.apache.commons.configuration2.ex.ConfigurationException;

/**
 * Plain instance class with one mutable field; callers create it, hand it a LanguageLoader, and
 * then call the helpers in any order, since no other method keeps state between calls.
 */
public class Helpers {

    /**
     * Source of localized messages for checkDisclaimer, readConfigFile, the two account checks and
     * getNLVinUSD; it stays null until setLanguagFile runs, so those methods fail with a
     * NullPointerException if they are called first.
     */
    LanguageLoader lang_strings;

    /**
     * Delegates with an empty name, so the log file becomes "LogFile__<stamp>.txt" with two
     * underscores in a row.
     */
    public void initLogger(Logger logger, JTextArea text_output) {
        initLogger(logger, text_output, "");
    }

    /**
     * Stores the loader by reference; getLocalization builds a LanguageLoader of this type from
     * the default locale.
     */
    public void setLanguagFile(LanguageLoader input){
        this.lang_strings = input;
    }

    /**
     * The "VV" pattern letter prints the zone id itself, so the text ends in "US/Eastern" rather
     * than an offset or abbreviation.
     */
    public String nowReadable(){
        return ZonedDateTime.now(ZoneId.of("US/Eastern")).format(DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm:ss VV"));
    }

    public ZonedDateTime nowZonedDateTime(){
        return ZonedDateTime.now(ZoneId.of("US/Eastern"));
    }

    /**
     * Central counterpart of nowZonedDateTime; getDateforConditionUSCentralin2Minutes reads its
     * local time from here.
     */
    public ZonedDateTime nowZonedDateTimeCT(){
        return ZonedDateTime.now(ZoneId.of("US/Central"));
    }

    /**
     * Attaches three handlers to the given logger: console and file at FINEST, and the Swing text
     * area at INFO, so FINE and FINER messages reach the console and file but not the window. Each
     * call adds new handlers, so calling it twice on one logger prints every record twice.
     */
    public void initLogger(Logger logger, JTextArea text_output, String logfile_name_complete) {

        // Without this, records would also pass to the root logger's default console handler and
        // appear twice on the console.
        logger.setUseParentHandlers(false);
        // The logger level is the first gate, so it has to be FINEST for each handler's own level
        // to decide what gets through.
        logger.setLevel(Level.FINEST);

        ConsoleHandler consoleHandler = new ConsoleHandler();
        consoleHandler.setLevel(Level.FINEST);
        consoleHandler.setFormatter(new VerySimpleLogFormatter());
        logger.addHandler(consoleHandler);

        TextAreaLogHandler textAreaLogHandler = new TextAreaLogHandler(text_output);
        textAreaLogHandler.setLevel(Level.INFO);
        logger.addHandler(textAreaLogHandler);

        FileHandler fh = null;
        // The timestamp goes into the file name, so a second start in a later second writes a new
        // file instead of reusing the old one.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Calendar cal = Calendar.getInstance();

        // Text File
        try{
            // FileHandler opens the file relative to the working directory; with name "bot" the
            // file is "LogFile_bot_<yyyyMMdd_HHmmss>.txt".
            fh = new FileHandler("LogFile_" + logfile_name_complete + "_" + dateFormat.format(cal.getTime()) + ".txt");
        }
        catch (Exception e){
            // When the file cannot be opened, the error goes to the console and text area handlers
            // that are already attached and the method returns without a file handler, so logging
            // goes on without a file.
            logger.severe(e.getMessage());
            return;
        }
        fh.setFormatter(new VerySimpleLogFormatter());
        fh.setLevel(Level.FINEST);
        logger.addHandler(fh);
    }

    /**
     * Same setup as initLogger without the text area handler: console and file at FINEST, and on a
     * file error only the console remains.
     */
    public void initLoggerNoTextGUILogging(Logger logger, String logfile_name_complete) {

        logger.setUseParentHandlers(false);
        logger.setLevel(Level.FINEST);

        ConsoleHandler consoleHandler = new ConsoleHandler();
        consoleHandler.setLevel(Level.FINEST);
        consoleHandler.setFormatter(new VerySimpleLogFormatter());
        logger.addHandler(consoleHandler);


        FileHandler fh = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Calendar cal = Calendar.getInstance();

        // Text File
        try{
            fh = new FileHandler("LogFile_" + logfile_name_complete + "_" + dateFormat.format(cal.getTime()) + ".txt");
        }
        catch (Exception e){
            logger.severe(e.getMessage());
            return;
        }
        fh.setFormatter(new VerySimpleLogFormatter());
        fh.setLevel(Level.FINEST);
        logger.addHandler(fh);
    }

    /**
     * Despite the name, the console handler is attached as well; the handler set and failure path
     * are the same as in initLoggerNoTextGUILogging.
     */
    public void initLoggerFileOnly(Logger logger, String logfile_name_complete) {

        logger.setUseParentHandlers(false);
        logger.setLevel(Level.FINEST);

        ConsoleHandler consoleHandler = new ConsoleHandler();
        consoleHandler.setLevel(Level.FINEST);
        consoleHandler.setFormatter(new VerySimpleLogFormatter());
        logger.addHandler(consoleHandler);


        FileHandler fh = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Calendar cal = Calendar.getInstance();

        // Text File
        try{
            fh = new FileHandler("LogFile_" + logfile_name_complete + "_" + dateFormat.format(cal.getTime()) + ".txt");
        }
        catch (Exception e){
            logger.severe(e.getMessage());
            return;
        }
        fh.setFormatter(new VerySimpleLogFormatter());
        fh.setLevel(Level.FINEST);
        logger.addHandler(fh);
    }

    /**
     * Installs the FlatLaf light theme globally; a failure only logs a warning and leaves the
     * previous look and feel active. Components created earlier keep their old UI, so this belongs
     * before any frame is built.
     */
    public void initflatlaf(Logger logger){
        try {
            UIManager.setLookAndFeel( new FlatLightLaf() );
        } catch( Exception ex ) {
            logger.warning("faild to load flat laf");
        }
        // Runs even when the theme failed to load, so the green focused-button colour is always
        // written into the UIManager defaults.
        UIManager.getDefaults().put("Button.focusedBackground", Color.GREEN);
    }

    /**
     * Returns true while the given clock time has not passed the expiry and false afterwards;
     * time_bomb must be an ISO date-time such as "yyyy-MM-ddTHH:mm:ss", otherwise parse throws
     * DateTimeParseException.
     */
    public boolean checkTimeBombTWSTime(String time_bomb, LocalDateTime twsTime, Logger logger){

        ZoneId zoneId = ZoneId.of("Europe/Berlin");

        LocalDateTime nowLocalDateTime = twsTime;
        LocalDateTime expiryLocalDateTime = LocalDateTime.parse(time_bomb, DateTimeFormatter.ISO_DATE_TIME);

        // The expiry is given the Berlin zone and then turned back into a local date-time, so the
        // zone has no effect and two plain local date-times are compared; twsTime equal to the
        // expiry still counts as valid.
        if (nowLocalDateTime.isAfter(ChronoLocalDateTime.from(expiryLocalDateTime.atZone(zoneId)))){
            return false;
        }
        return true;
    }

    /**
     * Same expiry rule as checkTimeBombTWSTime but against the machine clock in Berlin, and it
     * does not return a flag: it either logs that the licence is valid or shows a dialog and
     * throws.
     */
    public void checkTimeBomb(String time_bomb, Logger logger){

        ZoneId zoneId = ZoneId.of("Europe/Berlin");

        ZonedDateTime nowLocalDateTime = ZonedDateTime.now(zoneId);
        ZonedDateTime expiryLocalDateTime = LocalDateTime.parse(time_bomb, DateTimeFormatter.ISO_DATE_TIME).atZone(zoneId);

        // Both sides are zoned in Berlin, so the comparison uses real instants; a clock exactly at
        // the expiry is not after it and passes.
        if (nowLocalDateTime.isAfter(expiryLocalDateTime)){

            JOptionPane.showMessageDialog(null, "Application expired, after " + expiryLocalDateTime.format(DateTimeFormatter.ISO_ZONED_DATE_TIME), "App", JOptionPane.ERROR_MESSAGE);

            logger.severe("application expired");
            // The unchecked exception carries no message; the dialog and the severe log are the
            // only explanation the user sees.
            throw new RuntimeException();
        }
        else{
            logger.info("license valid");
        }
    }

    /**
     * Adds a day count to today's Eastern date and formats it as yyyyMMdd; in = 0 gives today,
     * negative values give past days, and crossing a month or year end is handled by plusDays.
     */
    public String getDTEString(int in){
        return ZonedDateTime.now(ZoneId.of("US/Eastern")).plusDays(in).format(DateTimeFormatter.ofPattern("yyyyMMdd"));
    }

    /**
     * Gives exactly the same result as getDTEString for the same argument.
     */
    public String getDateFromDTE(int in){
        return ZonedDateTime.now(ZoneId.of("US/Eastern")).plusDays(in).format(DateTimeFormatter.ofPattern("yyyyMMdd"));
    }

    /**
     * Parses the format that the getDateforCondition methods produce, for example "yyyyMMdd
     * 09:00:00 US/Central", where the last part must be a region id that ZoneId knows.
     */
    public ZonedDateTime getDateFromString(String in){
        return ZonedDateTime.parse(in, DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss VV"));
    }

    /**
     * Accepts exactly eight digits in year-month-day order; any other shape throws
     * DateTimeParseException.
     */
    public LocalDate getDateFromStringYYYYMMdd(String in){
        return LocalDate.parse(in, DateTimeFormatter.ofPattern("yyyyMMdd"));
    }

    /**
     * Gives midnight in Eastern time for the given day, the same anchor that getDTEfromString and
     * getClosestDate use.
     */
    public ZonedDateTime getDateFromStringYYYYMMddZonedUSEastern(String in){
        return LocalDate.parse(in, DateTimeFormatter.ofPattern("yyyyMMdd")).atStartOfDay(ZoneId.of("US/Eastern"));
    }

    /**
     * Turns the ISO text of a Duration into short form: 1 h 2 min 3.7 s truncates to "PT1H2M3S",
     * the prefix is cut to "1H2M3S", the regex puts a space after each unit that is not last, "1H
     * 2M 3S", and lower-casing gives "1h 2m 3s". A negative 62 minutes gives "-1h -2m".
     */
    public String humanReadableFormat(Duration duration) {
        return duration.truncatedTo(ChronoUnit.SECONDS).toString()
                .substring(2)
                .replaceAll("(\\d[HMS])(?!$)", "$1 ")
                .toLowerCase();
    }

    /**
     * Blocks the calling thread until today's hour:minute in Eastern time; it never moves to the
     * next day, so a target already passed returns at once.
     */
    public void waitUntilTimeEastern(int hour, int minute, Logger logger){
        ZoneId zoneId = ZoneId.of("US/Eastern");
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm:ss zzzz (Z)");

        ZonedDateTime now = ZonedDateTime.now(zoneId).truncatedTo(ChronoUnit.SECONDS);

        logger.info("Now: " + now.format(formatter));

        // Only the time of day is replaced, so the target is always on today's Eastern date; an
        // hour outside 0–23 or a minute outside 0–59 throws DateTimeException.
        ZonedDateTime finish = ZonedDateTime.now(zoneId).withHour(hour).withMinute(minute).withSecond(00).truncatedTo(ChronoUnit.SECONDS);

        logger.info("Wait until: " + finish.format(formatter));

        Duration duration = Duration.between(now, finish);

        logger.info("Waiting time: " + humanReadableFormat(duration));

        try {
            // TimeUnit.sleep does nothing for zero or negative values, so a target in the past
            // ends the wait immediately while the logged waiting time shows as negative.
            TimeUnit.MILLISECONDS.sleep(duration.toMillis());
        } catch (InterruptedException e) {
            // An interrupt is logged and rethrown as an unchecked exception, so callers cannot
            // tell it from other failures without unwrapping the cause.
            logger.severe(e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Plain negation of isBeforeTimeEastern, so at exactly hour:minute:00 this is already true,
     * and its log lines are printed whenever this returns true.
     */
    public boolean isAfterTimeEastern(int hour, int minute, Logger logger){

        return !isBeforeTimeEastern(hour, minute, logger);
    }

    /**
     * Compares the current Eastern time, cut to whole seconds, with today's hour:minute:00; it
     * logs only when the deadline has been reached.
     */
    public boolean isBeforeTimeEastern(int hour, int minute, Logger logger){
        ZoneId zoneId = ZoneId.of("US/Eastern");

        ZonedDateTime now = ZonedDateTime.now(zoneId).truncatedTo(ChronoUnit.SECONDS);

        ZonedDateTime finish = ZonedDateTime.now(zoneId).withHour(hour).withMinute(minute).withSecond(00).truncatedTo(ChronoUnit.SECONDS);

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm:ss zzzz (Z)");

        // The check is strict: at 15:30:00 with a 15:30 deadline the result is false, while
        // 15:29:59 is still true.
        if (now.isBefore(finish)){

            return true;
        }
        else{
            logger.info("Now: " + formatter.format(now));
            logger.info("valid until: " + formatter.format(finish));
            logger.info("Time condition for the entry no more fulfilled.");
            return false;
        }
    }

    /**
     * Builds a date condition string for a day count after the given date at a fixed 09:00
     * Central; for days = 1 the date part is the next calendar day and the suffix is " 09:00:00
     * US/Central".
     */
    public String getDateforConditionUSCentral(LocalDate date, int days){

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        String formattedString = formatter.format(date.plusDays(days));

        return formattedString + " 09:00:00 US/Central";
    }

    /**
     * Formats the whole LocalDateTime, so hour and minute are zero-padded and checked; hour 25
     * throws DateTimeException from atTime.
     */
    public String getDateforConditionUSCentralGeneric(LocalDate date, int days, int hour, int minute){

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss");
        String formattedString = formatter.format(date.plusDays(days).atTime(hour, minute));

        return formattedString + " US/Central";
    }

    /**
     * Same shape as getDateforConditionUSCentral with the fixed time 14:45 Central.
     */
    public String getDateforConditionUSCentralLate(LocalDate date, int days){

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        String formattedString = formatter.format(date.plusDays(days));

        return formattedString + " 14:45:00 US/Central";
    }

    /**
     * Same shape with the fixed time 13:45 Central.
     */
    public String getDateforConditionUSCentral1345(LocalDate date, int days){

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        String formattedString = formatter.format(date.plusDays(days));

        return formattedString + " 13:45:00 US/Central";
    }

    /**
     * Pads with String.format instead of a time formatter, so hour 9 and minute 5 give "09:05:00";
     * the numbers are not range-checked, so hour 25 gives "25:00:00" with no error here.
     */
    public String getDateforConditionUSCentralFlexible(LocalDate date, int days, int hour, int minute){

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        String formattedString = formatter.format(date.plusDays(days));

        return formattedString + " " + String.format("%02d:%02d:00", hour, minute) + " US/Central";
    }

    /**
     * Takes Central wall-clock time plus two minutes and keeps the current seconds, so at 10:58:41
     * the string holds 11:00:41 with the " US/Central" suffix.
     */
    public String getDateforConditionUSCentralin2Minutes(){

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss");
        String formattedString = formatter.format(nowZonedDateTimeCT().toLocalDateTime().plusMinutes(2));

        return formattedString + " US/Central";
    }

    /**
     * Same pattern as the Central helpers with the fixed time 10:00 Eastern.
     */
    public String getDateforConditionUSEaster(LocalDate date, int days){

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        String formattedString = formatter.format(date.plusDays(days));

        return formattedString + " 10:00:00 US/Eastern";
    }

    /**
     * Joins hour and minute exactly as given; "09" and "30" give "09:30:00", while "9" and "5"
     * give "9:5:00", which does not match the "HH:mm:ss" pattern of getDateFromString.
     */
    public String getDateforConditionUSEasternFlexible(LocalDate date, int days, String hour, String minute){

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        String formattedString = formatter.format(date.plusDays(days));

        return formattedString + " "+ hour + ":" + minute + ":" + "00 US/Eastern";
    }

    /**
     * Lets a config flag skip the prompt; otherwise the user must click Yes to go on. Needs
     * lang_strings, and with a configuration from readConfigFile a missing accept_legal_disclaimer
     * key throws instead of counting as false.
     */
    public void checkDisclaimer(Logger logger, Component panel, PropertiesConfiguration config){

        if (config.getBoolean("accept_legal_disclaimer")) {

            logger.info(lang_strings.getStringById("disc_accep_by_file"));
        }
        else{

            int disc_result = JOptionPane.showConfirmDialog(panel,
                    lang_strings.getStringById("accept_disc_dialog"),
                    "App",
                    JOptionPane.YES_NO_OPTION);

            if (disc_result != JOptionPane.YES_OPTION) {

                // Answering No or closing the dialog aborts with the localized message as an unchecked exception.
                throw new RuntimeException(lang_strings.getStringById("disc_not_accepted"));
            }

            logger.info(lang_strings.getStringById("disc_acknow"));

        }
    }

    /**
     * Loads a comma-delimited properties file into a configuration that throws on missing keys; a
     * file that does not exist ends the process after an error dialog instead of returning.
     */
    public PropertiesConfiguration readConfigFile(String input, Logger logger){

        File file = new File(input);

        if (!file.exists()){

            JFrame ourFrame = new JFrame();
            // A fresh invisible frame is used only as the dialog owner, so the message is not
            // hidden behind other windows before any UI exists.
            ourFrame.setAlwaysOnTop(true); // to show top of all other application

            JOptionPane.showMessageDialog(ourFrame, lang_strings.getStringById("conf_file_missing"), "Error", JOptionPane.ERROR_MESSAGE);

            // Exits with status 0 even though this is an error path, so scripts watching the exit
            // code see a normal end.
            System.exit(0);

        }

        // Define a delimiter.

        DefaultListDelimiterHandler delimiterHandler = new DefaultListDelimiterHandler(',');

        // Define the parameters.

        PropertiesBuilderParameters propertiesBuilderParameters =
                new Parameters().properties();

        propertiesBuilderParameters.setFile(file);

        // With this set, getters such as getString or getBoolean throw for absent keys instead of
        // returning null or false.
        propertiesBuilderParameters.setThrowExceptionOnMissing(true);

        // Values with commas are split into lists, so "a,b" under one key is read back as two
        // elements by list getters.
        propertiesBuilderParameters.setListDelimiterHandler(delimiterHandler);

        // Create the builder.

        FileBasedConfigurationBuilder<PropertiesConfiguration> builder =
                new FileBasedConfigurationBuilder<>(PropertiesConfiguration.class);

        builder.configure(propertiesBuilderParameters);

        // Finally, load the config file.

        PropertiesConfiguration config = null;

        try {
            // A file that exists but cannot be read or parsed ends here, wrapped in an unchecked
            // exception after a warning.
            config = builder.getConfiguration();
        } catch (ConfigurationException e) {
            logger.warning("error loading configuration file.");
            throw new RuntimeException(e);
        }

        return config;
    }

    /**
     * Rewrites a single key in a properties file: it loads with the same builder settings as
     * readConfigFile, changes the key in memory and writes the whole file back. Unlike
     * readConfigFile, it does not check first that the file exists.
     */
    public void updateProperty(String path, String key, String value, Logger logger){
        File file = new File(path);

        // Define a delimiter.

        DefaultListDelimiterHandler delimiterHandler = new DefaultListDelimiterHandler(',');

        // Define the parameters.

        PropertiesBuilderParameters propertiesBuilderParameters =
                new Parameters().properties();

        propertiesBuilderParameters.setFile(file);

        propertiesBuilderParameters.setThrowExceptionOnMissing(true);

        propertiesBuilderParameters.setListDelimiterHandler(delimiterHandler);

        // Create the builder.

        FileBasedConfigurationBuilder<PropertiesConfiguration> builder =
                new FileBasedConfigurationBuilder<>(PropertiesConfiguration.class);

        builder.configure(propertiesBuilderParameters);

        // Try to modify the property.

        try {
            PropertiesConfiguration config = builder.getConfiguration();
            config.setProperty(key, value);
            // The builder keeps the loaded configuration, so save writes the value set just before
            // to the same file path.
            builder.save();
        } catch (ConfigurationException e) {
            logger.warning("error saving configuration file.");
            throw new RuntimeException(e);
        }
    }

    /**
     * Accepts a single managed account in all cases; when the list holds a comma, meaning several
     * accounts, a sub-account id of at least five characters must be given. With "A1,A2" and an
     * empty id the result is false.
     */
    public boolean checkIfOnlyOneAccountManaged(String sub_id, Logger logger, String accountList){

        if (accountList.contains(",")){
            // Only the length is checked here; whether the id is really in the list is left to
            // checkIfSpecifiedAccIsAvailable.
            if (sub_id.length() < 5) {

                logger.warning(lang_strings.getStringById("multiple_accs"));
                logger.warning(lang_strings.getStringById("mult_accs_provice_id"));
                return false;
            }
        }
        return true;
    }

    /**
     * Uses substring matching, so an id that is part of a longer account name matches, and an
     * empty id always counts as available.
     */
    public boolean checkIfSpecifiedAccIsAvailable(String sub_id, Logger logger, String accountList){

        if (accountList.contains(sub_id)){
            return true;
        }
        else {
            logger.warning(lang_strings.getStringById("acc_not_available"));
            return false;
        }
    }

    /**
     * Counts calendar days to a yyyyMMdd expiry, with today counting as day 1. At 10:00 Eastern,
     * an expiry two days ahead is 38 hours away, toDays gives 1 and the result is 2; an expiry of
     * today is −10 hours, which truncates toward zero to 0 and gives 1.
     */
    public long getDTEfromString(String date){
        ZonedDateTime nowTime = ZonedDateTime.now(ZoneId.of("US/Eastern"));
        ZonedDateTime expirationTime = LocalDate.parse(date, DateTimeFormatter.ofPattern("yyyyMMdd")).atStartOfDay(ZoneId.of("US/Eastern"));

        // Duration.toDays drops the partial day toward zero, and the +1 turns "less than one full
        // day left" into 1 instead of 0.
        return Duration.between(nowTime, expirationTime).toDays() + 1;
    }

    /**
     * Absolute number of days between two yyyyMMdd dates, so two dates five days apart give 5 in
     * either order, and equal dates give 0.
     */
    public long getDeviation(String string1, String string2){
        LocalDate date1 = getDateFromStringYYYYMMdd(string1);
        LocalDate date2 = getDateFromStringYYYYMMdd(string2);

        return Math.abs( ChronoUnit.DAYS.between( date1 , date2 ) );
    }

    /**
     * Linear search for the date with the smallest absolute millisecond distance; −1 marks
     * "nothing seen yet", an empty list returns null, and on a tie the first date met is kept
     * because the test is strict.
     */
    public Date getNearestDate(List<Date> dates, Date nearestDay)
    {
        long minDiff = -1, currentTimeInMs = nearestDay.getTime();

        Date result = null;

        for (Date date : dates)
        {
            long diff = Math.abs(currentTimeInMs - date.getTime());
            if(minDiff == -1 || diff < minDiff)
            {
                minDiff = diff;
                result = date;
            }
        }
        return result;
    }

    /**
     * Rounds to cents with Math.round, which rounds halves up toward positive infinity: 3.14159
     * becomes 3.14 and −0.125 becomes −0.12.
     */
    public double RoundToTwoDecimals(double input){
        return Math.round(input * 100.0) / 100.0;
    }

    /**
     * Builds the strategy-builder link for a three-leg put butterfly from the first three quotes,
     * in the quantities 1, −2 and 1. The list must hold at least three quotes, and every leg uses
     * the first quote's expiry.
     */
    public String buildBWB484OptionStratURL(List<OptionQuote> strategy){

        String url = "https://optionstrat.com/build/put-broken-wing/SPX/";
        // Dropping the first two characters of the yyyyMMdd expiry leaves a six-digit YYMMDD
        // value.
        String date = strategy.getFirst().getDetails().contract().lastTradeDateOrContractMonth().substring(2); // substring for YY
        int expiration = Integer.valueOf(date);
        // The expiry is handled as an integer and raised by one, so the URL's date is one unit
        // above the contract's YYMMDD value.
        expiration++;

        // The cast to int drops any fractional part of the strike, so 5012.5 is written as 5012.
        url += ".SPX" + expiration + "P" + (int) strategy.get(0).getDetails().contract().strike() + "x1,";
        url += ".SPX" + expiration + "P" + (int) strategy.get(1).getDetails().contract().strike() + "x-2,";
        url += ".SPX" + expiration + "P" + (int) strategy.get(2).getDetails().contract().strike() + "x1";

        return url;
    }

    /**
     * Builds a four-leg calendar link with the fixed SPXW class: lpOrder and lcOrder give the
     * short near legs, spOrder and scOrder the long far legs. Legs are joined with commas, a
     * leading "-." marks a short leg and "@" adds the price.
     */
    public String buildDCOptionStratURL(Double priceShortPut, OptionQuote spOrder,
                                        Double priceLongPut, OptionQuote lpOrder,
                                        Double priceShortCall, OptionQuote scOrder,
                                        Double priceLongCall, OptionQuote lcOrder){

        String url = "https://optionstrat.com/build/double-calendar/SPX/";
        // The far expiry is taken from spOrder and the near one from lpOrder, and the call legs
        // reuse these two expiries rather than their own contracts' dates.
        String far_exp_date = spOrder.getDetails().contract().lastTradeDateOrContractMonth().substring(2); // substring for 'YY'
        String near_exp_date = lpOrder.getDetails().contract().lastTradeDateOrContractMonth().substring(2); // substring for 'YY'
        // Integer.valueOf removes any leading zeros, so the six-digit YYMMDD form only holds for
        // years with a non-zero first digit.
        int near_exp = Integer.valueOf(near_exp_date);
        int far_exp = Integer.valueOf(far_exp_date);

        // sell put near
        url += "-." + "SPXW" + near_exp + "P" + (int) lpOrder.getDetails().contract().strike() + "@" + priceLongPut + ",";
        // sell call near
        url += "-." + "SPXW" + near_exp + "C" + (int) lcOrder.getDetails().contract().strike() + "@" + priceLongCall + ",";
        // buy put far
        url += "." + "SPXW" + far_exp + "P" + (int) spOrder.getDetails().contract().strike() + "@" + priceShortPut + ",";
        // buy call far
        url += "." + "SPXW" + far_exp + "C" + (int) scOrder.getDetails().contract().strike() + "@" + priceShortCall;


        // Prices are joined through Double.toString, so 1.5 appears as "1.5", and a null price
        // appears as the text "null".
        return url;
    }

    /**
     * Two-leg put version of buildDCOptionStratURL, with lpOrder as the short near leg and spOrder
     * as the long far leg, both in the SPXW class.
     */
    public String buildPutCalOptionStratURL(Double priceShortPut, OptionQuote spOrder,
                                        Double priceLongPut, OptionQuote lpOrder){

        String url = "https://optionstrat.com/build/calendar-put-spread/SPX/";
        String far_exp_date = spOrder.getDetails().contract().lastTradeDateOrContractMonth().substring(2); // substring for 'YY'
        String near_exp_date = lpOrder.getDetails().contract().lastTradeDateOrContractMonth().substring(2); // substring for 'YY'
        int near_exp = Integer.valueOf(near_exp_date);
        int far_exp = Integer.valueOf(far_exp_date);

        // sell put near
        url += "-." + "SPXW" + near_exp + "P" + (int) lpOrder.getDetails().contract().strike() + "@" + priceLongPut + ",";
        // buy put far
        url += "." + "SPXW" + far_exp + "P" + (int) spOrder.getDetails().contract().strike() + "@" + priceShortPut;


        return url;
    }

    /**
     * Same legs as buildPutCalOptionStratURL, but each leg's class comes from its own contract,
     * and the option letter for both legs is taken from lpOrder's right.
     */
    public String buildCalOptionStratURL(Double priceShortPut, OptionQuote spOrder,
                                            Double priceLongPut, OptionQuote lpOrder){

        String url = "https://optionstrat.com/build/calendar-put-spread/SPX/";
        String far_exp_date = spOrder.getDetails().contract().lastTradeDateOrContractMonth().substring(2); // substring for 'YY'
        String near_exp_date = lpOrder.getDetails().contract().lastTradeDateOrContractMonth().substring(2); // substring for 'YY'
        int near_exp = Integer.valueOf(near_exp_date);
        int far_exp = Integer.valueOf(far_exp_date);

        // sell near
        url += "-." + lpOrder.getDetails().contract().tradingClass() + near_exp + lpOrder.getDetails().contract().right().getApiString() + (int) lpOrder.getDetails().contract().strike() + "@" + priceLongPut + ",";
        // buy far
        url += "." + spOrder.getDetails().contract().tradingClass() + far_exp + lpOrder.getDetails().contract().right().getApiString() + (int) spOrder.getDetails().contract().strike() + "@" + priceShortPut;


        return url;
    }

    // URL creation without price
    public String buildCalOptionStratURLNoPrice(OptionQuote spOrder,
                                                OptionQuote lpOrder){

        // Price-free version of buildCalOptionStratURL; the path uses spOrder's symbol instead of
        // a fixed underlying, and the leg strings end without "@price".
        String url = "https://optionstrat.com/build/calendar-put-spread/" + spOrder.getDetails().contract().symbol() +"/";
        String far_exp_date = spOrder.getDetails().contract().lastTradeDateOrContractMonth().substring(2); // substring for 'YY'
        String near_exp_date = lpOrder.getDetails().contract().lastTradeDateOrContractMonth().substring(2); // substring for 'YY'
        int near_exp = Integer.valueOf(near_exp_date);
        int far_exp = Integer.valueOf(far_exp_date);

        // sell near
        url += "-." + lpOrder.getDetails().contract().tradingClass() + near_exp + lpOrder.getDetails().contract().right().getApiString() + (int) lpOrder.getDetails().contract().strike() + ",";
        // buy far
        url += "." + spOrder.getDetails().contract().tradingClass() + far_exp + lpOrder.getDetails().contract().right().getApiString() + (int) spOrder.getDetails().contract().strike();


        return url;
    }

    /**
     * Three-leg custom link in which all legs carry lp2Order's trading class: lp2Order and spOrder
     * at spOrder's expiry, as long and short puts, and a third leg with the "C" letter at
     * lpOrder's strike and expiry.
     */
    public String buildHockerOptionStratURL(Double priceLongPut2, OptionQuote lp2Order,
                                        Double priceShortPut, OptionQuote spOrder,
                                        Double priceLongPut, OptionQuote lpOrder){

        String url = "https://optionstrat.com/build/custom/" + lp2Order.getDetails().contract().symbol() +"/";
        String far_exp_date = lpOrder.getDetails().contract().lastTradeDateOrContractMonth().substring(2); // substring for 'YY'
        String near_exp_date = spOrder.getDetails().contract().lastTradeDateOrContractMonth().substring(2); // substring for 'YY'
        int near_exp = Integer.valueOf(near_exp_date);
        int far_exp = Integer.valueOf(far_exp_date);


        url += "." + lp2Order.getDetails().contract().tradingClass() + near_exp + "P" + (int) lp2Order.getDetails().contract().strike() + "@" + priceLongPut2 + ",";
        url += "-." + lp2Order.getDetails().contract().tradingClass() + near_exp + "P" + (int) spOrder.getDetails().contract().strike() + "@" + priceShortPut + ",";
        url += "." + lp2Order.getDetails().contract().tradingClass() + far_exp + "C" + (int) lpOrder.getDetails().contract().strike() + "@" + priceLongPut;

        return url;
    }


    /**
     * Bull put spread link with both legs at spOrder's expiry and lpOrder's trading class; the
     * long leg comes first, then the short leg.
     */
    public String buildBPSOptionStratURL(Double priceLongPut, OptionQuote lpOrder,
                                                Double priceShortPut, OptionQuote spOrder){

        String url = "https://optionstrat.com/build/bull-put-spread/" + lpOrder.getDetails().contract().symbol() +"/";
        String far_exp_date = spOrder.getDetails().contract().lastTradeDateOrContractMonth().substring(2); // substring for 'YY'
        int far_exp = Integer.valueOf(far_exp_date);

        // buy put
        url += "." + lpOrder.getDetails().contract().tradingClass() + far_exp + "P" + (int) lpOrder.getDetails().contract().strike() + "@" + priceLongPut + ",";
        // sell put
        url += "-." + lpOrder.getDetails().contract().tradingClass() + far_exp + "P" + (int) spOrder.getDetails().contract().strike() + "@" + priceShortPut;

        return url;
    }

    /**
     * Two-leg call diagonal in which spOrder gives the short near leg and lpOrder the long far
     * leg, each with its own class and expiry, despite the put-style parameter names.
     */
    public String buildCallSpreadOptionStratURL(Double priceLongPut, OptionQuote lpOrder,
                                     Double priceShortPut, OptionQuote spOrder){

        String url = "https://optionstrat.com/build/diagonal-call-spread/" + lpOrder.getDetails().contract().symbol() +"/";
        String near_exp_date = spOrder.getDetails().contract().lastTradeDateOrContractMonth().substring(2); // substring for 'YY'
        String far_exp_date = lpOrder.getDetails().contract().lastTradeDateOrContractMonth().substring(2); // substring for 'YY'
        int near_exp = Integer.valueOf(near_exp_date);
        int far_exp = Integer.valueOf(far_exp_date);

        // sell call near
        url += "-." + spOrder.getDetails().contract().tradingClass() + near_exp + "C" + (int) spOrder.getDetails().contract().strike() + "@" + priceShortPut + ",";
        // buy call far
        url += "." + lpOrder.getDetails().contract().tradingClass() + far_exp + "C" + (int) lpOrder.getDetails().contract().strike() + "@" + priceLongPut;

        return url;
    }

    /**
     * Bear call spread link written like buildBPSOptionStratURL but with calls: both legs use
     * scOrder's expiry and lcOrder's trading class.
     */
    public String buildBCSOptionStratURL(Double priceLongCall, OptionQuote lcOrder,
                                            Double priceShortCall, OptionQuote scOrder){

        String url = "https://optionstrat.com/build/bear-call-spread/" + lcOrder.getDetails().contract().symbol() +"/";
        String far_exp_date = scOrder.getDetails().contract().lastTradeDateOrContractMonth().substring(2); // substring for 'YY'
        int far_exp = Integer.valueOf(far_exp_date);

        // buy call
        url += "." + lcOrder.getDetails().contract().tradingClass() + far_exp + "C" + (int) lcOrder.getDetails().contract().strike() + "@" + priceLongCall + ",";
        // sell call
        url += "-." + lcOrder.getDetails().contract().tradingClass() + far_exp + "C" + (int) scOrder.getDetails().contract().strike() + "@" + priceShortCall;

        return url;
    }

    /**
     * Reverse put calendar: the long leg at lpOrder's far expiry comes first, then the short leg
     * at spOrder's near expiry.
     */
    public String buildRCPSOptionStratURL(Double priceLongPut, OptionQuote lpOrder,
                                         Double priceShortPut, OptionQuote spOrder){

        String url = "https://optionstrat.com/build/reverse-calendar-put-spread/" + lpOrder.getDetails().contract().symbol() +"/";
        String far_exp_date = lpOrder.getDetails().contract().lastTradeDateOrContractMonth().substring(2); // substring for 'YY'
        String near_exp_date = spOrder.getDetails().contract().lastTradeDateOrContractMonth().substring(2); // substring for 'YY'
        int near_exp = Integer.valueOf(near_exp_date);
        int far_exp = Integer.valueOf(far_exp_date);

        // buy put far
        url += "." + lpOrder.getDetails().contract().tradingClass() + far_exp + "P" + (int) lpOrder.getDetails().contract().strike() + "@" + priceLongPut + ",";
        // sell put near
        url += "-." + spOrder.getDetails().contract().tradingClass() + near_exp + "P" + (int) spOrder.getDetails().contract().strike() + "@" + priceShortPut;

        return url;
    }

    /**
     * Single short-put link from a plain Contract instead of an OptionQuote; the strike keeps at
     * most one decimal.
     */
    public String buildSPOptionStratURL(Double priceShortPut, Contract spOrder){


        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        // Fixed US symbols keep the decimal separator a dot whatever the default locale; "#0.#"
        // prints 5010.0 as "5010" and 5012.5 as "5012.5", and extra digits are rounded half-even,
        // so 5012.25 becomes "5012.2".
        DecimalFormat df = new DecimalFormat("#0.#",symbols);

        String url = "https://optionstrat.com/build/short-put/" + spOrder.symbol() +"/";
        String far_exp_date = spOrder.lastTradeDateOrContractMonth().substring(2); // substring for 'YY'
        int far_exp = Integer.valueOf(far_exp_date);

        // sell put
        url += "-." + spOrder.tradingClass() + far_exp + "P" + df.format(spOrder.strike()) + "@" + priceShortPut;

        return url;
    }

    /**
     * Short-call twin of buildSPOptionStratURL with the "C" letter.
     */
    public String buildSCOptionStratURL(Double priceShortCall, Contract scOrder){


        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.#",symbols);

        String url = "https://optionstrat.com/build/short-call/" + scOrder.symbol() +"/";
        String far_exp_date = scOrder.lastTradeDateOrContractMonth().substring(2); // substring for 'YY'
        int far_exp = Integer.valueOf(far_exp_date);

        // sell call
        url += "-." + scOrder.tradingClass() + far_exp + "C" + df.format(scOrder.strike()) + "@" + priceShortCall;

        return url;
    }

    /**
     * Long-put version: the leg has no "-" prefix, so the site reads it as bought.
     */
    public String buildLPOptionStratURL(Double priceLongPut, Contract lpOrder){


        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.#",symbols);

        String url = "https://optionstrat.com/build/long-put/" + lpOrder.symbol() +"/";
        String far_exp_date = lpOrder.lastTradeDateOrContractMonth().substring(2); // substring for 'YY'
        int far_exp = Integer.valueOf(far_exp_date);

        // buy put
        url += "." + lpOrder.tradingClass() + far_exp + "P" + df.format(lpOrder.strike()) + "@" + priceLongPut;

        return url;
    }

    /**
     * Long-call version, written the same way as buildLPOptionStratURL.
     */
    public String buildLCOptionStratURL(Double priceLongCall, Contract lcOrder){


        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.#",symbols);

        String url = "https://optionstrat.com/build/long-call/" + lcOrder.symbol() +"/";
        String far_exp_date = lcOrder.lastTradeDateOrContractMonth().substring(2); // substring for 'YY'
        int far_exp = Integer.valueOf(far_exp_date);

        // buy call
        url += "." + lcOrder.tradingClass() + far_exp + "C" + df.format(lcOrder.strike()) + "@" + priceLongCall;

        return url;
    }

    /**
     * Two short legs, put then call, both at spOrder's expiry; each leg uses its own trading class
     * and a whole-number strike.
     */
    public String buildShortStrangleOptionStratURL(Double priceShortPut, OptionQuote spOrder,
                                              Double priceShortCall, OptionQuote scOrder){

        String url = "https://optionstrat.com/build/short-strangle/" + spOrder.getDetails().contract().symbol() +"/";
        String far_exp_date = spOrder.getDetails().contract().lastTradeDateOrContractMonth().substring(2); // substring for 'YY'
        int far_exp = Integer.valueOf(far_exp_date);

        // sell put
        url += "-." + spOrder.getDetails().contract().tradingClass() + far_exp + "P" + (int) spOrder.getDetails().contract().strike() + "@" + priceShortPut + ",";
        // sell call
        url += "-." + scOrder.getDetails().contract().tradingClass() + far_exp + "C" + (int) scOrder.getDetails().contract().strike() + "@" + priceShortCall;

        return url;
    }

    /**
     * Iron condor link in the order long put, short put, short call, long call, all at spOrder's
     * expiry; strikes use the one-decimal format instead of an int cast.
     */
    public String buildICOptionStratURL(Double priceShortPut, OptionQuote spOrder,
                                              Double priceShortCall, OptionQuote scOrder,
                                              Double priceLongPut, OptionQuote lpOrder,
                                              Double priceLongCall, OptionQuote lcOrder){


        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.#",symbols);

        String url = "https://optionstrat.com/build/iron-condor/" + spOrder.getDetails().contract().symbol() +"/";
        String far_exp_date = spOrder.getDetails().contract().lastTradeDateOrContractMonth().substring(2); // substring for 'YY'
        int far_exp = Integer.valueOf(far_exp_date);

        // buy put
        url += "." + lpOrder.getDetails().contract().tradingClass() + far_exp + "P" + df.format(lpOrder.getDetails().contract().strike()) + "@" + priceLongPut + ",";
        // sell put
        url += "-." + spOrder.getDetails().contract().tradingClass() + far_exp + "P" + df.format(spOrder.getDetails().contract().strike()) + "@" + priceShortPut + ",";
        // sell call
        url += "-." + scOrder.getDetails().contract().tradingClass() + far_exp + "C" + df.format(scOrder.getDetails().contract().strike()) + "@" + priceShortCall + ",";
        // buy call
        url += "." + lcOrder.getDetails().contract().tradingClass() + far_exp + "C" + df.format(lcOrder.getDetails().contract().strike()) + "@" + priceLongCall;

        return url;
    }

    /**
     * Double diagonal: lpOrder sets the near expiry used by the two short legs and spOrder the far
     * expiry used by the two long legs; the order is short put, short call, long put, long call.
     */
    public String buildDoubleDiagOptionStratURL(Double priceLongPut, OptionQuote lpOrder,
                                              Double priceShortCall, OptionQuote scOrder,
                                              Double priceShortPut, OptionQuote spOrder,
                                              Double priceLongCall, OptionQuote lcOrder){

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.#",symbols);

        String url = "https://optionstrat.com/build/double-diagonal/" + lpOrder.getDetails().contract().symbol() +"/";
        String near_exp_date = lpOrder.getDetails().contract().lastTradeDateOrContractMonth().substring(2); // substring for 'YY'
        String far_exp_date = spOrder.getDetails().contract().lastTradeDateOrContractMonth().substring(2); // substring for 'YY'
        int near_exp = Integer.valueOf(near_exp_date);
        int far_exp = Integer.valueOf(far_exp_date);

        // sell put near
        url += "-." + lpOrder.getDetails().contract().tradingClass() + near_exp + "P" + df.format(lpOrder.getDetails().contract().strike()) + "@" + priceLongPut + ",";
        // sell call near
        url += "-." + scOrder.getDetails().contract().tradingClass() + near_exp + "C" + df.format(scOrder.getDetails().contract().strike()) + "@" + priceShortCall + ",";
        // buy put far
        url += "." + spOrder.getDetails().contract().tradingClass() + far_exp + "P" + df.format(spOrder.getDetails().contract().strike()) + "@" + priceShortPut + ",";
        // buy call far
        url += "." + lcOrder.getDetails().contract().tradingClass() + far_exp + "C" + df.format(lcOrder.getDetails().contract().strike()) + "@" + priceLongCall;

        return url;
    }


    /**
     * Same three legs and quantities as buildBWB484OptionStratURL, but with the SPXW class and the
     * contract's own YYMMDD, without the increment.
     */
    public String buildBWBSPXWOptionStratURL(List<OptionQuote> strategy){

        String url = "https://optionstrat.com/build/put-broken-wing/SPX/";
        String date = strategy.getFirst().getDetails().contract().lastTradeDateOrContractMonth().substring(2); // substring for YY
        int expiration = Integer.valueOf(date);

        url += ".SPXW" + expiration + "P" + (int) strategy.get(0).getDetails().contract().strike() + "x1,";
        url += ".SPXW" + expiration + "P" + (int) strategy.get(1).getDetails().contract().strike() + "x-2,";
        url += ".SPXW" + expiration + "P" + (int) strategy.get(2).getDetails().contract().strike() + "x1";

        return url;
    }

    /**
     * Five-leg custom link from the first five quotes: puts in the quantities 9, −9 and 3, then a
     * long call and a short call without a quantity suffix, all at the first quote's expiry plus
     * one.
     */
    public String buildOrcaptionStratURL(List<OptionQuote> strategy){

        String url = "https://optionstrat.com/build/custom/SPX/";
        String date = strategy.getFirst().getDetails().contract().lastTradeDateOrContractMonth().substring(2); // substring for YY
        int expiration = Integer.valueOf(date);
        expiration++;

        url += ".SPX" + expiration + "P" + (int) strategy.get(0).getDetails().contract().strike() + "x9,";
        url += ".SPX" + expiration + "P" + (int) strategy.get(1).getDetails().contract().strike() + "x-9,";
        url += ".SPX" + expiration + "P" + (int) strategy.get(2).getDetails().contract().strike() + "x3,";
        url += ".SPX" + expiration + "C" + (int) strategy.get(3).getDetails().contract().strike() + ",";
        url += "-.SPX" + expiration + "C" + (int) strategy.get(4).getDetails().contract().strike();

        return url;
    }

    /**
     * Put butterfly with the quantities 8, −8 and 4 and the same expiry increment as
     * buildBWB484OptionStratURL; the list needs at least three quotes.
     */
    public String buildBWB488OptionStratURL(List<OptionQuote> strategy){

        String url = "https://optionstrat.com/build/put-broken-wing/SPX/";
        String date = strategy.getFirst().getDetails().contract().lastTradeDateOrContractMonth().substring(2); // substring for YY
        int expiration = Integer.valueOf(date);
        expiration++;

        url += ".SPX" + expiration + "P" + (int) strategy.get(0).getDetails().contract().strike() + "x8,";
        url += ".SPX" + expiration + "P" + (int) strategy.get(1).getDetails().contract().strike() + "x-8,";
        url += ".SPX" + expiration + "P" + (int) strategy.get(2).getDetails().contract().strike() + "x4";

        return url;
    }

    /**
     * Finds the date in the set nearest to from_date; all strings are yyyyMMdd and are set to
     * Eastern midnight so distances are whole days. For an equal distance before and after, the
     * winner depends on the set's iteration order, and an empty set gives getNearestDate a null
     * result.
     */
    public String getClosestDate(String from_date, Set<String> available_dates){

        ZoneId zoneId = ZoneId.of("US/Eastern");
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        // A malformed from_date or set entry throws DateTimeParseException before any comparison
        // is made.
        Date midDate = Date.from(LocalDate.parse(from_date, formatter).atStartOfDay(zoneId).toInstant());

        List<Date> daysList = new ArrayList<>();
        for(String day : available_dates){
            daysList.add(Date.from(LocalDate.parse(day, formatter).atStartOfDay(zoneId).toInstant()));
        }

        Date nearestDate = getNearestDate(daysList, midDate);

        // Formatted in US Eastern, so midnight Eastern maps back to the same calendar day.
        SimpleDateFormat DatFor = new SimpleDateFormat("yyyyMMdd");
        DatFor.setTimeZone(TimeZone.getTimeZone(zoneId));

        return DatFor.format(nearestDate);
    }

    /**
     * Asks for a dd.MM.yyyy expiry and returns it as yyyyMMdd; an invalid entry or Cancel shows a
     * warning and exits the process, so the method only returns a parsed date.
     */
    public String getExpirationDate(Logger logger, LogFrameTradeBotGeneric ui, PropertiesConfiguration config){

        String expiration_user_input = JOptionPane.showInputDialog(ui, "Expiration Date (example format: 26.04.2024):");

        logger.info("date provided: " + expiration_user_input);

        ZoneId zoneId = ZoneId.of("US/Eastern");
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");
        LocalDate expirationLocalDate = null;
        try {

            // Cancel makes the dialog return null, which parse rejects with the
            // NullPointerException caught below.
            expirationLocalDate = LocalDate.parse(expiration_user_input, formatter);
        } catch (DateTimeParseException | NullPointerException e) {

            logger.warning("Provided date invalid.");

            JOptionPane.showMessageDialog(ui, "Provided date is invalid, please provide in the following format e.g.: 26.04.2024.", "Date Error", JOptionPane.WARNING_MESSAGE);

            System.exit(0);
        }
        // The date is fixed at Eastern midnight before it is formatted in the JVM zone below, so
        // the two zones meet only at this instant.
        Date expiry = Date.from(expirationLocalDate.atStartOfDay(zoneId).toInstant());
        // SimpleDateFormat formats in the JVM default zone.
        SimpleDateFormat DatFor = new SimpleDateFormat("yyyyMMdd");

        return DatFor.format(expiry);
    }

    /**
     * Shows one dialog for underlying, expiry and two put strikes, and turns the answers into two
     * option Contracts in a BPSDef. Cancel, a bad date or an underlying that does not start with
     * "SP" ends the process; a strike that is not a number throws NumberFormatException from
     * parseDouble.
     */
    public BPSDef getBPSFromUser(Logger logger, LogFrameTradeBotEOStrike ui, PropertiesConfiguration config){

        Contract shortPut = new Contract();
        Contract longPut = new Contract();

        Date expirationDate = null;
        String expiration_user_input, underlying_user_input, shortPutStrike, longPutStrike;

        JTextField tf1 = new JTextField("SPY", 5);

        JTextField tf2 = new JTextField(5);

        JTextField tf3 = new JTextField(5);

        JTextField tf4 = new JTextField(5);

        JPanel myPanel = new JPanel();

        // With a fixed row count of 4, GridLayout works out the column count from the eight
        // components as 2, so each label sits in the same row as its field.
        GridLayout gl = new GridLayout(4, 1);

        gl.setVgap(10);

        myPanel.setLayout(gl);

        myPanel.add(new JLabel("Underlying (e.g. SPX or SPY): "));

        myPanel.add(tf1);

        myPanel.add(new JLabel("Expiration Date (e.g. 26.04.2024): "));

        myPanel.add(tf2);

        myPanel.add(new JLabel("Short Put Strike: "));

        myPanel.add(tf3);

        myPanel.add(new JLabel("Long Put Strike: "));

        myPanel.add(tf4);

        int result = JOptionPane.showConfirmDialog(ui, myPanel, "Please provide the Bull Put Spread details:", JOptionPane.OK_CANCEL_OPTION);

        // Closing the dialog also counts as not OK and ends the process.
        if (result != JOptionPane.OK_OPTION) {

            System.exit(0);
        }

        expiration_user_input = tf2.getText();

        underlying_user_input = tf1.getText();


        shortPutStrike = tf3.getText();

        longPutStrike = tf4.getText();

        ZoneId zoneId = ZoneId.of("US/Eastern");

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");

        LocalDate expirationLocalDate = null;

        try {

            expirationLocalDate = LocalDate.parse(expiration_user_input, formatter);
        } catch (DateTimeParseException e) {

            logger.warning("Provided date invalid.");

            JOptionPane.showMessageDialog(ui, "Provided date is invalid, please provide in the following format e.g.: 26.04.2024.", "Date Error", JOptionPane.WARNING_MESSAGE);

            System.exit(0);
        }

        // Only the prefix is checked, so "SPX" and "SPY" pass, and so would any other text that
        // starts with "SP".
        if (!underlying_user_input.startsWith("SP")){

            logger.warning("Provided underlying invalid. " + underlying_user_input);

            JOptionPane.showMessageDialog(ui, "Provided underlying is invalid, only SPY and SPX are supported.", "Error", JOptionPane.WARNING_MESSAGE);

            System.exit(0);
        }

        // The expiry is formatted from Eastern midnight, the same conversion that
        // getExpirationDate uses.
        expirationDate = Date.from(expirationLocalDate.atStartOfDay(zoneId).toInstant());

        // Formatted in the JVM default zone; both legs share this expiry string.
        SimpleDateFormat DatFor = new SimpleDateFormat("yyyyMMdd");
        shortPut.lastTradeDateOrContractMonth(DatFor.format(expirationDate));
        shortPut.symbol(underlying_user_input);
        shortPut.secType("OPT");
        shortPut.currency("USD");
        shortPut.exchange("SMART");
        shortPut.multiplier("100");
        shortPut.right("P");
        shortPut.strike(Double.parseDouble(longPutStrike));

        longPut.lastTradeDateOrContractMonth(DatFor.format(expirationDate));
        longPut.symbol(underlying_user_input);
        longPut.secType("OPT");
        longPut.currency("USD");
        longPut.exchange("SMART");
        longPut.multiplier("100");
        longPut.right("P");
        longPut.strike(Double.parseDouble(shortPutStrike));

        // The exact text "SPX" also gets the SPXW trading class; "SPY" keeps the empty class.
        if (Objects.equals(underlying_user_input, "SPX")){

            shortPut.tradingClass("SPXW");
            longPut.tradingClass("SPXW");
        }

        // Both legs share the expiry string and contract fields set above; they differ only in
        // strike.
        BPSDef bps = new BPSDef();

        bps.setLP(shortPut);

        bps.setSP(longPut);

        return bps;
    }

    /**
     * Changes the JVM-wide default locale, which affects getLocalization and DecimalFormat
     * instances built without explicit symbols, for example in the strike-removal methods.
     */
    public void setLocaleEnglish(){
        Locale locale = new Locale.Builder().setLanguage("en").setRegion("US").build();
        Locale.setDefault(locale);
    }

    /**
     * Removes from the caller's strikes list every strike of the given symbol, expiry and right
     * that is already held as a non-zero OPT position, ordered as a single OPT contract, or used
     * as an OPT leg of a BAG order. The list is changed in place.
     */
    public void removeOpenPositionAndOrderStrike(Logger logger, EWrapperImpl wrapper, List<Double> strikes, String lastTradeDateOrContractMonth, String symbol, String strike_type){

        DecimalFormat df = new DecimalFormat("0.#");

        // Positions and orders are fetched synchronously through the wrapper, so the call blocks
        // until the lists arrive.
        ArrayList<Position> positions = wrapper.getPositionsSync(logger);

        Position pos;

        // The loop runs over a copy of the wrapper's list, so later changes to that list cannot
        // disturb the iteration.
        for (Position temp_pos : new CopyOnWriteArrayList<>(positions)) {

            pos = temp_pos;

            // Closed positions with size zero are skipped, so a strike stays available after its
            // position is closed.
            if (!pos.getPos().isZero()
                    && Objects.equals(pos.getContract().getSecType(), "OPT")
                    && Objects.equals(pos.getContract().symbol(), symbol)
                    && Objects.equals(pos.getContract().lastTradeDateOrContractMonth(), lastTradeDateOrContractMonth)
                    && pos.getContract().right().getApiString().equals(strike_type)){

                // The primitive strike is boxed to Double, so the remove(Object) overload removes
                // the first equal value and returns whether one was found; a strike such as 5010.0
                // is matched only by the exact same double.
                if (strikes.remove(pos.getContract().strike())){

                    logger.info("Remove option from scope due to open position: " + strike_type + " " + df.format(pos.getContract().strike()));
                }
            }
        }

        ArrayList<OrderDetails> orders = wrapper.getOpenOrdersSync(logger);

        OrderDetails order;

        for (OrderDetails temp_order : new CopyOnWriteArrayList<>(orders)) {

            order = temp_order;

            // Open orders are matched without a size check, so any open single-leg order removes
            // its strike.
            if (order.getContract().getSecType().equals("OPT")
                    && Objects.equals(order.getContract().symbol(), symbol)
                    && Objects.equals(order.getContract().lastTradeDateOrContractMonth(), lastTradeDateOrContractMonth)
                    && order.getContract().right().getApiString().equals(strike_type)){

                if (strikes.remove(order.getContract().strike())){

                    logger.info("Remove option from scope due to active SL orders: " + strike_type + " " + df.format(order.getContract().strike()));
                }
            }
            // For a combo order, each leg is looked up by conid alone to learn its symbol, expiry
            // and right, at the cost of one synchronous details request per leg.
            if (order.getContract().getSecType().equals("BAG")){

                for(ComboLeg leg : order.getContract().comboLegs()){

                    try{

                        Contract bag_order_leg = new Contract();

                        bag_order_leg.conid(leg.conid());

                        // getFirst throws on an empty result, and the catch below turns that into
                        // a logged "bag leg not found" while the remaining legs are still checked.
                        ContractDetails temp = wrapper.fetchContractDetailsSynchronously(bag_order_leg).getFirst();

                        if (temp.contract().getSecType().equals("OPT")
                                && temp.contract().symbol().equals(symbol)
                                && temp.contract().lastTradeDateOrContractMonth().equals(lastTradeDateOrContractMonth)
                                && temp.contract().right().getApiString().equals(strike_type)) {

                            if (strikes.remove(temp.contract().strike())) {

                                logger.info("Remove option from scope due to active BAG orders: " + strike_type + " " + df.format(temp.contract().strike()));
                            }
                        }
                    }
                    catch(Exception e){
                        logger.info("bag leg not found");
                        logger.info(e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * FOP version of removeOpenPositionAndOrderStrike with the same three sources and in-place
     * changes, plus progress logging before and after.
     */
    public void removeOpenPositionAndOrderStrikeFOP(Logger logger, EWrapperImpl wrapper, List<Double> strikes, String lastTradeDateOrContractMonth, String symbol, String strike_type){

        logger.info("strike types: " + strike_type);

        logger.fine("strikes: " + strikes.toString());

        logger.info("removing open positions and orders from the strikes.");

        DecimalFormat df = new DecimalFormat("0.#");

        ArrayList<Position> positions = wrapper.getPositionsSync(logger);

        Position pos;

        for (Position temp_pos : new CopyOnWriteArrayList<>(positions)) {

            pos = temp_pos;

            if (!pos.getPos().isZero()
                    && Objects.equals(pos.getContract().getSecType(), "FOP")
                    && Objects.equals(pos.getContract().symbol(), symbol)
                    && Objects.equals(pos.getContract().lastTradeDateOrContractMonth(), lastTradeDateOrContractMonth)
                    && pos.getContract().right().getApiString().equals(strike_type)){

                if (strikes.remove(pos.getContract().strike())){

                    logger.info("Remove option from scope due to open position: " + strike_type + " " + df.format(pos.getContract().strike()));
                }
            }
        }

        ArrayList<OrderDetails> orders = wrapper.getOpenOrdersSync(logger);

        OrderDetails order;

        for (OrderDetails temp_order : new CopyOnWriteArrayList<>(orders)) {

            order = temp_order;

            if (order.getContract().getSecType().equals("FOP")
                    && Objects.equals(order.getContract().symbol(), symbol)
                    && Objects.equals(order.getContract().lastTradeDateOrContractMonth(), lastTradeDateOrContractMonth)
                    && order.getContract().right().getApiString().equals(strike_type)){

                if (strikes.remove(order.getContract().strike())){

                    logger.info("Remove option from scope due to active orders: " + strike_type + " " + df.format(order.getContract().strike()));
                }
            }
            if (order.getContract().getSecType().equals("BAG")){

                for(ComboLeg leg : order.getContract().comboLegs()){

                    Contract bag_order_leg = new Contract();

                    bag_order_leg.conid(leg.conid());

                    // This leg lookup has no try/catch, so a failed or empty result ends the whole
                    // method with an exception instead of skipping the leg.
                    ContractDetails temp = wrapper.fetchContractDetailsSynchronously(bag_order_leg).getFirst();

                    if (temp.contract().getSecType().equals("FOP")
                            && temp.contract().symbol().equals(symbol)
                            && temp.contract().lastTradeDateOrContractMonth().equals(lastTradeDateOrContractMonth)
                            && temp.contract().right().getApiString().equals(strike_type)){

                        if (strikes.remove(temp.contract().strike())){

                            logger.info("Remove option from scope due to active orders: " + strike_type + " " + df.format(temp.contract().strike()));
                        }
                    }
                }
            }
        }

        logger.info("removing open positions and orders from the strikes done");

        logger.fine("puts after filter" + strikes.toString());
    }



    // function creates a contract for the provided strike and expiration date for SPXW and returns greeks

    public OptionQuote validateStrikesAndGetGreeksSPXWSingle(int strike, String right, String expiration, Logger logger, EWrapperImpl wrapper){

        // Builds an SPXW contract for one whole-number strike and returns the quote object that
        // the wrapper fills, with no delta, bid or ask check.
        Contract contract = new Contract();

        contract.symbol("SPX");
        contract.tradingClass("SPXW");
        contract.secType("OPT");
        contract.currency("USD");
        contract.exchange("SMART");
        contract.lastTradeDateOrContractMonth(expiration);
        contract.right(right);
        contract.strike(strike);
        contract.multiplier("100");

        logger.info(contract.toString());

        OptionQuote contract_greek = wrapper.requestOptionTickDataForSingleOptionsSyncFast(contract);

        logger.fine("contacts: " + contract.toString());

        return contract_greek;
    }


    // function creates a contract for the provided strike and checkes if they are valid, includes greek check

    public List<OptionQuote> validateStrikesAndGetGreeksSPXW(List<Double> strikes, String right, String expiration, Logger logger, EWrapperImpl wrapper, boolean skip_checks){

        // Builds one SPX/SPXW contract per strike, requests quotes for all of them in one wrapper
        // call, and unless skip_checks is set keeps only quotes with delta ≠ 0, bid > 0 and ask >
        // 0.
        List<OptionQuote> option_details_potential_contracts = new ArrayList<>();

        for(Double strike : strikes){

            Contract contract = new Contract();

            contract.symbol("SPX");
            contract.tradingClass("SPXW");
            contract.secType("OPT");
            contract.currency("USD");
            contract.exchange("SMART");
            contract.lastTradeDateOrContractMonth(expiration);
            contract.right(right);
            contract.strike(strike);
            contract.multiplier("100");

            // Each quote is created with the wrapper's current ticker id at the time it is built.
            option_details_potential_contracts.add(new OptionQuote(contract, wrapper.getCurrentTickerId()));
        }

        logger.info("Number of contracts in scope found: " + option_details_potential_contracts.size());

        // The cast is valid only because the list above was created as an ArrayList; changing that
        // type would make it throw ClassCastException.
        List<OptionQuote> contracts_with_greeks = wrapper.requestOptionTickDataForManyOptionsSyncBasicFast((ArrayList<OptionQuote>) option_details_potential_contracts);

        logger.fine("contracts before bid ask delta filter:");

        logger.fine(contracts_with_greeks.toString());

        if (!skip_checks) {

            // The three filters run one after another and together equal one predicate; a quote
            // with delta 0.12, bid 0 and ask 0.05 is dropped by the bid filter.
            contracts_with_greeks = contracts_with_greeks.stream().filter(c -> {
                if (c.getDelta() != 0) {
                    return true;
                }
                return false;
            }).collect(Collectors.toList());

            contracts_with_greeks = contracts_with_greeks.stream().filter(c -> {
                if (c.getBidprice() > 0) {
                    return true;
                }
                return false;
            }).collect(Collectors.toList());

            contracts_with_greeks = contracts_with_greeks.stream().filter(c -> {
                if (c.getAskprice() > 0) {
                    return true;
                }
                return false;
            }).collect(Collectors.toList());
        }

        logger.fine("contracts after bid ask delta filter:");

        logger.fine(contracts_with_greeks.toString());

        logger.info("Number of valid contracts: " + contracts_with_greeks.size());

        logger.info("");

        return contracts_with_greeks;
    }

    /**
     * XSP version that uses the ask-oriented quote request and keeps quotes with delta ≠ 0 and ask
     * > 0 only, so quotes with no bid survive.
     */
    public List<OptionQuote> validateStrikesAndGetGreeksXSPFastAskOnly(List<Double> strikes, String right, String expiration, Logger logger, EWrapperImpl wrapper, boolean skip_checks){

        List<OptionQuote> option_details_potential_contracts = new ArrayList<>();

        for(Double strike : strikes){

            Contract contract = new Contract();

            contract.symbol("XSP");
            contract.tradingClass("XSP");
            contract.secType("OPT");
            contract.currency("USD");
            contract.exchange("SMART");
            contract.lastTradeDateOrContractMonth(expiration);
            contract.right(right);
            contract.strike(strike);
            contract.multiplier("100");

            option_details_potential_contracts.add(new OptionQuote(contract, wrapper.getCurrentTickerId()));
        }

        logger.info("Number of contracts in scope found: " + option_details_potential_contracts.size());

        // gets fetched contracst with their senstivitates in the "contract_with_greeks" array

        List<OptionQuote> contracts_with_greeks = wrapper.requestOptionTickDataForManyOptionsSyncBasicUltraFastAsk((ArrayList<OptionQuote>) option_details_potential_contracts);

        logger.fine("contracts before bid ask delta filter:");

        logger.fine(contracts_with_greeks.toString());

        if (!skip_checks) {

            contracts_with_greeks = contracts_with_greeks.stream().filter(c -> {
                if (c.getDelta() != 0) {
                    return true;
                }
                return false;
            }).collect(Collectors.toList());

            contracts_with_greeks = contracts_with_greeks.stream().filter(c -> {
                if (c.getAskprice() > 0) {
                    return true;
                }
                return false;
            }).collect(Collectors.toList());
        }

        logger.fine("contracts after bid ask delta filter:");

        logger.fine(contracts_with_greeks.toString());

        logger.info("Number of valid contracts: " + contracts_with_greeks.size());

        logger.info("");

        return contracts_with_greeks;
    }

    /**
     * Same contracts as validateStrikesAndGetGreeksSPXW but fetched with the ask-oriented request,
     * while still checking delta, bid and ask.
     */
    public List<OptionQuote> validateStrikesAndGetGreeksSPXWFast(List<Double> strikes, String right, String expiration, Logger logger, EWrapperImpl wrapper, boolean skip_checks){

        List<OptionQuote> option_details_potential_contracts = new ArrayList<>();

        for(Double strike : strikes){

            Contract contract = new Contract();

            contract.symbol("SPX");
            contract.tradingClass("SPXW");
            contract.secType("OPT");
            contract.currency("USD");
            contract.exchange("SMART");
            contract.lastTradeDateOrContractMonth(expiration);
            contract.right(right);
            contract.strike(strike);
            contract.multiplier("100");

            option_details_potential_contracts.add(new OptionQuote(contract, wrapper.getCurrentTickerId()));
        }

        logger.info("Number of contracts in scope found: " + option_details_potential_contracts.size());

        // gets fetched contracst with their senstivitates in the "contract_with_greeks" array

        List<OptionQuote> contracts_with_greeks = wrapper.requestOptionTickDataForManyOptionsSyncBasicUltraFastAsk((ArrayList<OptionQuote>) option_details_potential_contracts);

        logger.fine("contracts before bid ask delta filter:");

        logger.fine(contracts_with_greeks.toString());

        if (!skip_checks) {

            contracts_with_greeks = contracts_with_greeks.stream().filter(c -> {
                if (c.getDelta() != 0) {
                    return true;
                }
                return false;
            }).collect(Collectors.toList());

            contracts_with_greeks = contracts_with_greeks.stream().filter(c -> {
                if (c.getBidprice() > 0) {
                    return true;
                }
                return false;
            }).collect(Collectors.toList());

            contracts_with_greeks = contracts_with_greeks.stream().filter(c -> {
                if (c.getAskprice() > 0) {
                    return true;
                }
                return false;
            }).collect(Collectors.toList());
        }

        logger.fine("contracts after bid ask delta filter:");

        logger.fine(contracts_with_greeks.toString());

        logger.info("Number of valid contracts: " + contracts_with_greeks.size());

        logger.info("");

        return contracts_with_greeks;
    }

    /**
     * Copies symbol, trading class and exchange from the given contract details into every
     * strike's contract; currency and multiplier are fixed at USD and 100, and the checks are
     * delta, bid and ask.
     */
    public List<OptionQuote> validateStrikesAndGetGreeksGeneric(ContractDetails cd, List<Double> strikes, String right, String expiration, Logger logger, EWrapperImpl wrapper, boolean skip_checks){

        List<OptionQuote> option_details_potential_contracts = new ArrayList<>();

        for(Double strike : strikes){

            Contract contract = new Contract();

            contract.symbol(cd.contract().symbol());
            contract.tradingClass(cd.contract().tradingClass());
            contract.secType("OPT");
            contract.currency("USD");
            contract.exchange(cd.contract().exchange());
            contract.lastTradeDateOrContractMonth(expiration);
            contract.right(right);
            contract.strike(strike);
            contract.multiplier("100");

            option_details_potential_contracts.add(new OptionQuote(contract, wrapper.getCurrentTickerId()));
        }

        logger.info("Number of contracts in scope found: " + option_details_potential_contracts.size());

        // gets fetched contracst with their senstivitates in the "contract_with_greeks" array

        List<OptionQuote> contracts_with_greeks = wrapper.requestOptionTickDataForManyOptionsSyncBasicFast((ArrayList<OptionQuote>) option_details_potential_contracts);

        logger.fine("contracts before bid ask delta filter:");

        logger.fine(contracts_with_greeks.toString());

        if (!skip_checks) {

            contracts_with_greeks = contracts_with_greeks.stream().filter(c -> {
                if (c.getDelta() != 0) {
                    return true;
                }
                return false;
            }).collect(Collectors.toList());

            contracts_with_greeks = contracts_with_greeks.stream().filter(c -> {
                if (c.getBidprice() > 0) {
                    return true;
                }
                return false;
            }).collect(Collectors.toList());

            contracts_with_greeks = contracts_with_greeks.stream().filter(c -> {
                if (c.getAskprice() > 0) {
                    return true;
                }
                return false;
            }).collect(Collectors.toList());
        }

        logger.fine("contracts after bid ask delta filter:");

        logger.fine(contracts_with_greeks.toString());

        logger.info("Number of valid contracts: " + contracts_with_greeks.size());

        logger.info("");

        return contracts_with_greeks;
    }

    /**
     * Takes the exchange and currency from the caller, and uses the underlying's symbol as the
     * trading class instead of its own trading class.
     */
    public List<OptionQuote> validateStrikesAndGetGreeksGenericV2(ContractDetails cd, String exchange, List<Double> strikes, String right, String expiration, Logger logger, EWrapperImpl wrapper, String currency, boolean skip_checks){

        List<OptionQuote> option_details_potential_contracts = new ArrayList<>();

        for(Double strike : strikes){

            Contract contract = new Contract();

            contract.symbol(cd.contract().symbol());
            // For an underlying whose option class differs from its symbol, the contract carries
            // the symbol as its class.
            contract.tradingClass(cd.contract().symbol());
            contract.secType("OPT");
            contract.currency(currency);
            contract.exchange(exchange);
            contract.lastTradeDateOrContractMonth(expiration);
            contract.right(right);
            contract.strike(strike);
            contract.multiplier("100");

            option_details_potential_contracts.add(new OptionQuote(contract, wrapper.getCurrentTickerId()));
        }

        logger.info("Number of contracts in scope found: " + option_details_potential_contracts.size());

        // gets fetched contracst with their senstivitates in the "contract_with_greeks" array

        List<OptionQuote> contracts_with_greeks = wrapper.requestOptionTickDataForManyOptionsSyncBasicFast((ArrayList<OptionQuote>) option_details_potential_contracts);

        logger.fine("contracts before bid ask delta filter:");

        logger.fine(contracts_with_greeks.toString());

        if (!skip_checks) {

            contracts_with_greeks = contracts_with_greeks.stream().filter(c -> {
                if (c.getDelta() != 0) {
                    return true;
                }
                return false;
            }).collect(Collectors.toList());

            contracts_with_greeks = contracts_with_greeks.stream().filter(c -> {
                if (c.getBidprice() > 0) {
                    return true;
                }
                return false;
            }).collect(Collectors.toList());

            contracts_with_greeks = contracts_with_greeks.stream().filter(c -> {
                if (c.getAskprice() > 0) {
                    return true;
                }
                return false;
            }).collect(Collectors.toList());
        }

        logger.fine("contracts after bid ask delta filter:");

        logger.fine(contracts_with_greeks.toString());

        logger.info("Number of valid contracts: " + contracts_with_greeks.size());

        logger.info("");

        return contracts_with_greeks;
    }

    /**
     * Same contracts as validateStrikesAndGetGreeksGenericV2 but fetched with the screener
     * request, and the delta check is left out, so quotes with delta 0 but a positive bid and ask
     * are kept.
     */
    public List<OptionQuote> validateStrikesAndGetGreeksGenericScreener(ContractDetails cd, String exchange, List<Double> strikes, String right, String expiration, Logger logger, EWrapperImpl wrapper, String currency, boolean skip_checks){

        List<OptionQuote> option_details_potential_contracts = new ArrayList<>();

        for(Double strike : strikes){

            Contract contract = new Contract();

            contract.symbol(cd.contract().symbol());
            contract.tradingClass(cd.contract().symbol());
            contract.secType("OPT");
            contract.currency(currency);
            contract.exchange(exchange);
            contract.lastTradeDateOrContractMonth(expiration);
            contract.right(right);
            contract.strike(strike);
            contract.multiplier("100");

            option_details_potential_contracts.add(new OptionQuote(contract, wrapper.getCurrentTickerId()));
        }

        logger.info("Number of contracts in scope found: " + option_details_potential_contracts.size());

        // gets fetched contracst with their senstivitates in the "contract_with_greeks" array

        List<OptionQuote> contracts_with_greeks = wrapper.requestOptionTickDataForManyOptionsSyncBasicFastScreener((ArrayList<OptionQuote>) option_details_potential_contracts);

        logger.fine("contracts before bid ask delta filter:");

        logger.fine(contracts_with_greeks.toString());

        if (!skip_checks) {

            // Without skip_checks, only the bid and ask tests apply here.
            contracts_with_greeks = contracts_with_greeks.stream().filter(c -> {
                if (c.getBidprice() > 0) {
                    return true;
                }
                return false;
            }).collect(Collectors.toList());

            contracts_with_greeks = contracts_with_greeks.stream().filter(c -> {
                if (c.getAskprice() > 0) {
                    return true;
                }
                return false;
            }).collect(Collectors.toList());
        }

        logger.fine("contracts after bid ask delta filter:");

        logger.fine(contracts_with_greeks.toString());

        logger.info("Number of valid contracts: " + contracts_with_greeks.size());

        logger.info("");

        return contracts_with_greeks;
    }

    /**
     * Futures-option version: secType FOP, no trading class set, and the multiplier copied from
     * the given details instead of a fixed 100; the checks are delta, bid and ask.
     */
    public List<OptionQuote> validateStrikesAndGetGreeksGenericFutureOptionsFast(ContractDetails cd, List<Double> strikes, String right, String expiration, Logger logger, EWrapperImpl wrapper, boolean skip_checks){

        List<OptionQuote> option_details_potential_contracts = new ArrayList<>();

        for(Double strike : strikes){

            Contract contract = new Contract();

            contract.symbol(cd.contract().symbol());
            contract.secType("FOP");
            contract.currency("USD");
            contract.exchange(cd.contract().exchange());
            contract.lastTradeDateOrContractMonth(expiration);
            contract.right(right);
            contract.strike(strike);
            // The multiplier is copied as it comes from the contract details.
            contract.multiplier(cd.contract().multiplier());

            option_details_potential_contracts.add(new OptionQuote(contract, wrapper.getCurrentTickerId()));
        }

        logger.info("Number of contracts in scope found: " + option_details_potential_contracts.size());

        List<OptionQuote> contracts_with_greeks = wrapper.requestOptionTickDataForManyOptionsSyncBasicUltraFastAsk((ArrayList<OptionQuote>) option_details_potential_contracts);

        logger.fine("contracts before bid ask delta filter:");

        logger.fine(contracts_with_greeks.toString());

        if (!skip_checks) {

            contracts_with_greeks = contracts_with_greeks.stream().filter(c -> {
                if (c.getDelta() != 0) {
                    return true;
                }
                return false;
            }).collect(Collectors.toList());

            contracts_with_greeks = contracts_with_greeks.stream().filter(c -> {
                if (c.getBidprice() > 0) {
                    return true;
                }
                return false;
            }).collect(Collectors.toList());

            contracts_with_greeks = contracts_with_greeks.stream().filter(c -> {
                if (c.getAskprice() > 0) {
                    return true;
                }
                return false;
            }).collect(Collectors.toList());
        }

        logger.fine("contracts after bid ask delta filter:");

        logger.fine(contracts_with_greeks.toString());

        logger.info("Number of valid contracts: " + contracts_with_greeks.size());

        logger.info("");

        return contracts_with_greeks;
    }



    /**
     * SPXW contracts fetched with the ask-oriented request and checked only for ask > 0, so delta
     * 0 and bid 0 do not remove a quote.
     */
    public List<OptionQuote> validateStrikesAndGetGreeksSPXWOnlyAsk(List<Double> strikes, String right, String expiration, Logger logger, EWrapperImpl wrapper, boolean skip_checks){

        // function creates a contract for the provided strike and checkes if they are valid but checks only for ask

        List<OptionQuote> option_details_potential_contracts = new ArrayList<>();

        for(Double strike : strikes){

            Contract contract = new Contract();

            contract.symbol("SPX");
            contract.tradingClass("SPXW");
            contract.secType("OPT");
            contract.currency("USD");
            contract.exchange("SMART");
            contract.lastTradeDateOrContractMonth(expiration);
            contract.right(right);
            contract.strike(strike);
            contract.multiplier("100");

            option_details_potential_contracts.add(new OptionQuote(contract, wrapper.getCurrentTickerId()));
        }

        logger.info("Number of contracts in scope found: " + option_details_potential_contracts.size());

        List<OptionQuote> contracts_with_greeks = wrapper.requestOptionTickDataForManyOptionsSyncBasicUltraFastAsk((ArrayList<OptionQuote>) option_details_potential_contracts);

        logger.fine("contracts before ask delta filter:");

        logger.fine(contracts_with_greeks.toString());

        if (!skip_checks) {

            contracts_with_greeks = contracts_with_greeks.stream().filter(c -> {
                if (c.getAskprice() > 0) {
                    return true;
                }
                return false;
            }).collect(Collectors.toList());
        }

        logger.fine("contracts after bid ask delta filter:");

        logger.fine(contracts_with_greeks.toString());

        logger.info("Number of valid contracts: " + contracts_with_greeks.size());

        logger.info("");

        return contracts_with_greeks;
    }

    /**
     * SPXW contracts fetched with the bid-and-ask request; delta is not checked, only ask > 0 and
     * bid > 0.
     */
    public List<OptionQuote> validateStrikesAndGetGreeksSPXWOnlyBidAsk(List<Double> strikes, String right, String expiration, Logger logger, EWrapperImpl wrapper, boolean skip_checks){

        // function creates a contract for the provided strike and checkes if they are valid but checks only for bid and ask

        List<OptionQuote> option_details_potential_contracts = new ArrayList<>();

        for(Double strike : strikes){

            Contract contract = new Contract();

            contract.symbol("SPX");
            contract.tradingClass("SPXW");
            contract.secType("OPT");
            contract.currency("USD");
            contract.exchange("SMART");
            contract.lastTradeDateOrContractMonth(expiration);
            contract.right(right);
            contract.strike(strike);
            contract.multiplier("100");

            option_details_potential_contracts.add(new OptionQuote(contract, wrapper.getCurrentTickerId()));
        }

        logger.info("Number of contracts in scope found: " + option_details_potential_contracts.size());

        // gets fetched contracst with their senstivitates in the "contract_with_greeks" array

        List<OptionQuote> contracts_with_greeks = wrapper.requestOptionTickDataForManyOptionsSyncBasicUltraFastBidAsk((ArrayList<OptionQuote>) option_details_potential_contracts);

        logger.fine("contracts before ask delta filter:");

        logger.fine(contracts_with_greeks.toString());

        if (!skip_checks) {

            contracts_with_greeks = contracts_with_greeks.stream().filter(c -> {
                if (c.getAskprice() > 0) {
                    return true;
                }
                return false;
            }).collect(Collectors.toList());

            contracts_with_greeks = contracts_with_greeks.stream().filter(c -> {
                if (c.getBidprice() > 0) {
                    return true;
                }
                return false;
            }).collect(Collectors.toList());
        }

        logger.fine("contracts after bid ask delta filter:");

        logger.fine(contracts_with_greeks.toString());

        logger.info("Number of valid contracts: " + contracts_with_greeks.size());

        logger.info("");

        return contracts_with_greeks;
    }

    /**
     * SPY contracts with the SPY class; the checks are delta ≠ 0 and ask > 0, with no bid test.
     */
    public List<OptionQuote> validateStrikesAndGetGreeksSPYOnlyAsk(List<Double> strikes, String right, String expiration, Logger logger, EWrapperImpl wrapper, boolean skip_checks){

        // function creates a contract for the provided strike and checkes if they are valid but checks only for delta and ask

        List<OptionQuote> option_details_potential_contracts = new ArrayList<>();

        for(Double strike : strikes){

            Contract contract = new Contract();

            contract.symbol("SPY");
            contract.tradingClass("SPY");
            contract.secType("OPT");
            contract.currency("USD");
            contract.exchange("SMART");
            contract.lastTradeDateOrContractMonth(expiration);
            contract.right(right);
            contract.strike(strike);
            contract.multiplier("100");

            option_details_potential_contracts.add(new OptionQuote(contract, wrapper.getCurrentTickerId()));
        }

        logger.info("Number of contracts in scope found: " + option_details_potential_contracts.size());

        List<OptionQuote> contracts_with_greeks = wrapper.requestOptionTickDataForManyOptionsSyncBasicUltraFastAsk((ArrayList<OptionQuote>) option_details_potential_contracts);

        logger.fine("contracts before ask delta filter:");

        logger.fine(contracts_with_greeks.toString());

        if (!skip_checks) {

            contracts_with_greeks = contracts_with_greeks.stream().filter(c -> {
                if (c.getDelta() != 0) {
                    return true;
                }
                return false;
            }).collect(Collectors.toList());

            contracts_with_greeks = contracts_with_greeks.stream().filter(c -> {
                if (c.getAskprice() > 0) {
                    return true;
                }
                return false;
            }).collect(Collectors.toList());
        }

        logger.fine("contracts after bid ask delta filter:");

        logger.fine(contracts_with_greeks.toString());

        logger.info("Number of valid contracts: " + contracts_with_greeks.size());

        logger.info("");

        return contracts_with_greeks;
    }

    /**
     * Uses the slow quote request and, unlike the other variants, always drops zero-delta quotes,
     * because there is no skip flag; the boolean only decides whether the raw chain is logged at
     * INFO first.
     */
    public List<OptionQuote> validateStrikesAndGetGreeksGenericSlowAndOutsideRTH(ContractDetails cd, List<Double> strikes, String right, String expiration, Logger logger, EWrapperImpl wrapper, boolean print_option_chain){

        // function creates a contract for the provided strike and checkes if they are valid

        List<OptionQuote> option_details_potential_contracts = new ArrayList<>();

        for(Double strike : strikes){

            Contract contract = new Contract();

            contract.symbol(cd.contract().symbol());
            contract.tradingClass(cd.contract().tradingClass());
            contract.secType("OPT");
            contract.currency("USD");
            contract.exchange(cd.contract().exchange());
            contract.lastTradeDateOrContractMonth(expiration);
            contract.right(right);
            contract.strike(strike);
            contract.multiplier("100");

            option_details_potential_contracts.add(new OptionQuote(contract, wrapper.getCurrentTickerId()));
        }

        logger.info(cd.contract().tradingClass() + ", " + expiration);

        logger.info("Number of contracts in scope found: " + option_details_potential_contracts.size());

        // gets fetched contracsts with their senstives in the "contract_with_greeks" array

        List<OptionQuote> contracts_with_greeks = wrapper.requestOptionTickDataForManyOptionsSyncSlow((ArrayList<OptionQuote>) option_details_potential_contracts);

        if (print_option_chain){

            logger.info(contracts_with_greeks.toString());
        }

        // Bid and ask are not checked here, so quotes with no market still pass when they have a
        // delta.
        contracts_with_greeks = contracts_with_greeks.stream().filter(c -> {
            if (c.getDelta() != 0) {
                return true;
            }
            return false;
        }).collect(Collectors.toList());

        logger.fine("Contracts: " + contracts_with_greeks.toString());

        logger.info("Number of valid contracts: " + contracts_with_greeks.size());

        logger.info("");

        return contracts_with_greeks;
    }

    /**
     * RUT/RUTW version in which the print flag also turns off all three checks, so a printed chain
     * is returned unfiltered.
     */
    public List<OptionQuote> validateStrikesAndGetGreeksRUTW(List<Double> strikes, String right, String expiration, Logger logger, EWrapperImpl wrapper, boolean print_option_chain){

        // function creates a contract for the provided strike and checkes if they are valid

        List<OptionQuote> option_details_potential_contracts = new ArrayList<>();

        for(Double strike : strikes){

            Contract contract = new Contract();

            contract.symbol("RUT");
            contract.tradingClass("RUTW");
            contract.secType("OPT");
            contract.currency("USD");
            contract.exchange("SMART");
            contract.lastTradeDateOrContractMonth(expiration);
            contract.right(right);
            contract.strike(strike);
            contract.multiplier("100");

            option_details_potential_contracts.add(new OptionQuote(contract, wrapper.getCurrentTickerId()));
        }

        logger.info("Number of contracts in scope found: " + option_details_potential_contracts.size());

        // gets fetched contracsts with their senstives in the "contract_with_greeks" array

        List<OptionQuote> contracts_with_greeks = wrapper.requestOptionTickDataForManyOptionsSyncBasicFast((ArrayList<OptionQuote>) option_details_potential_contracts);

        if (print_option_chain){

            logger.info(contracts_with_greeks.toString());
        }

        // the filters are skipped when the option chain is printed
        if (!print_option_chain) {

            contracts_with_greeks = contracts_with_greeks.stream().filter(c -> {
                if (c.getDelta() != 0) {
                    return true;
                }
                return false;
            }).collect(Collectors.toList());

            contracts_with_greeks = contracts_with_greeks.stream().filter(c -> {
                if (c.getBidprice() > 0) {
                    return true;
                }
                return false;
            }).collect(Collectors.toList());

            contracts_with_greeks = contracts_with_greeks.stream().filter(c -> {
                if (c.getAskprice() > 0) {
                    return true;
                }
                return false;
            }).collect(Collectors.toList());
        }

        logger.fine("Contracts: " + contracts_with_greeks.toString());

        logger.info("Number of valid contracts: " + contracts_with_greeks.size());

        return contracts_with_greeks;
    }



    /**
     * Disconnects the wrapper first, then either disposes the frame and exits, or blocks the
     * calling thread so the window stays open for reading.
     */
    public void disconnectAndClose(Logger logger, EWrapperImpl wrapper, boolean close_f_window, JFrame main_frame){

        logger.info("Finished, ready to close.");

        wrapper.disconnect();

        // The frame is used only on this branch, so it may be null when close_f_window is false.
        if (close_f_window){

            main_frame.setVisible(false);

            main_frame.dispose();

            System.exit(0);
        }
        else {

            try {
                // Sleeping for Long.MAX_VALUE parks the thread for good; only an interrupt ends
                // it, and that is rethrown as an unchecked exception.
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Hides and releases the frame but, unlike disconnectAndClose, neither disconnects nor exits.
     */
    public void closeGUI(JFrame main_frame){

        main_frame.setVisible(false);

        main_frame.dispose();
    }

    /**
     * Reads the server time in epoch seconds through a blocking call and logs it as Berlin
     * wall-clock time at FINE, so it shows only on the console and in the file.
     */
    public void printTWSTime(EWrapperImpl wrapper, Logger logger){

        ZoneId zoneId = ZoneId.of("Europe/Berlin");

        long tws_time = wrapper.getCurrentTimeSync();

        LocalDateTime twsTime = LocalDateTime.ofInstant(Instant.ofEpochSecond(tws_time), zoneId);

        logger.fine("TWS Time: " + twsTime);
    }


    //function checks if an contract is currently in trading hours or not
    public boolean checkIfUnderlyingIsTrading(ContractDetails trading_class, Logger logger){

        // Reads the liquid-hours text as ';'-separated sessions, each either
        // "yyyyMMdd:HHmm-yyyyMMdd:HHmm" or a day marked CLOSED, all in the contract's own time
        // zone. The first session that decides the case gives the answer.
        logger.info("Check if underlying is Trading.");

        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyyMMdd");

        DateTimeFormatter dtf2 = DateTimeFormatter.ofPattern("yyyyMMdd:HHmm");

        // Now is taken in the exchange's zone, so a session such as 0930-1600 is compared in that
        // zone whatever the machine's zone is.
        ZonedDateTime nowTimeTimeZone = ZonedDateTime.now(ZoneId.of(trading_class.timeZoneId()));

        String nowDate = dtf.format(nowTimeTimeZone);

        String nowDateTime = dtf2.format(nowTimeTimeZone);

        logger.fine("now date: " + nowDate);

        logger.fine("now datetime: " + nowDateTime);

        // Sessions are read in order; earlier sessions that are already over are skipped, so the
        // first session that has not ended decides the result.
        for(String session : trading_class.liquidHours().split(";")){

            // A CLOSED entry counts only when it contains today's yyyyMMdd; CLOSED entries for
            // other days have no '-', so they are skipped.
            if (session.contains("CLOSED") && session.contains(nowDate)) {

                logger.fine("market closed today.");

                logger.fine(session);

                return false;
            }

            // not for CLOSED

            if (session.contains("-")){

                // The two parts must match "yyyyMMdd:HHmm" exactly, otherwise LocalDateTime.parse
                // throws and the method ends with that exception.
                String[] timestamps = session.split("-");

                logger.info(Arrays.toString(timestamps));

                ZonedDateTime start = LocalDateTime.parse(timestamps[0], dtf2).atZone(ZoneId.of(trading_class.timeZoneId()));

                ZonedDateTime end = LocalDateTime.parse(timestamps[1], dtf2).atZone(ZoneId.of(trading_class.timeZoneId()));

                // Both bounds are exclusive: at 10:00 inside 09:30–16:00 the result is true, while
                // at exactly 09:30 or 16:00 none of the three branches applies and the loop moves
                // on to the next session.
                if (nowTimeTimeZone.isAfter(start) && nowTimeTimeZone.isBefore(end)) {

                    logger.info("underlying is trading.");

                    return true;
                }
                // if time is after end, check next day in list
                else if (nowTimeTimeZone.isAfter(end)) {

                    continue;
                }
                // end and start are not correct or now is before start
                else if (nowTimeTimeZone.isBefore(start) || nowTimeTimeZone.isAfter(end)) {

                    logger.fine("not in liquid trading hours.");

                    logger.fine(session);

                    return false;
                }
            }
        }

        // Reached when every session has ended, the list is empty, or only other days' CLOSED
        // entries are present; each case returns false.
        logger.warning("Error occurded during Check if underlying is Trading.");

        return false;
    }

    /**
     * The language code comes from the current default locale, so calling setLocaleEnglish first
     * always yields the "en" loader.
     */
    public LanguageLoader getLocalization(Logger logger){

        String lang = Locale.getDefault().getLanguage();

        logger.info(lang);

        logger.info("asd");

        return new LanguageLoader(lang, logger);
    }

    /**
     * Returns the first non-zero stock position of the given symbol in the given account, or null
     * when none matches; option and closed positions are ignored.
     */
    public Position getPosition(Logger logger, String account, String symbol, ArrayList<Position> positions){

        for (Position temp_pos : positions) {

            if (!temp_pos.getPos().isZero()
                    && temp_pos.getContract().getSecType().equals("STK")
                    && temp_pos.account.equals(account)
                    && temp_pos.getContract().symbol().equals(symbol)){

                return temp_pos;
            }
        }

        return null;
    }

    /**
     * Starts a thread that every 60 seconds moves the mouse to where it already is, a synthetic
     * input event that leaves the pointer in place. The thread has no stop condition and inherits
     * the daemon status of the thread that starts it.
     */
    public void preventSleep(){
        Thread thread = new Thread(() -> {
            Robot robot = null;
            try {
                // Creating a Robot fails in a headless environment; the exception then ends only
                // this background thread, not the caller.
                robot = new Robot();
            } catch (AWTException e) {
                throw new RuntimeException(e);
            }
            while (true) {
                Point mouse_position = MouseInfo.getPointerInfo().getLocation();
                robot.mouseMove(mouse_position.x, mouse_position.y);
                robot.delay(60000); // Wait for 60 seconds
            }
        });
        thread.start();
    }

    /**
     * Looks up the NetLiquidation entry for the configured account_id; if the account is not in
     * USD, it converts the value with the current price of a currency contract. orElseThrow ends
     * the call with NoSuchElementException when no summary entry matches.
     */
    public Double getNLVinUSD(LogFrameFOMCDC ui, Logger logger, PropertiesConfiguration config, EWrapperImpl wrapper){

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00",symbols);

        // The "All" request returns entries for every account, so both the tag and the account
        // filter are needed to find one value.
        AccSummary acc = wrapper.reqAccountSummary("All").stream().filter(s -> s.getTag().equals("NetLiquidation")).filter(s -> s.getAccount().equals(config.getString("account_id"))).findAny().orElseThrow();

        double nlv_acc = acc.getValue();

        ui.printLogAndUI("Net Liquidation Value (NLV): " + df.format(nlv_acc) + " " + acc.getCurrency());

        // if not USD, convert

        if (!acc.getCurrency().equals("USD")){

            // ContractHelper supplies the currency contract for the account currency, and its
            // price is then used as the factor to USD.
            Contract forex_contract = new ContractHelper().get_Currency_in_USD(acc.getCurrency());

            logger.info("Validate: " + forex_contract.symbol());

            ContractDetails contractDetails = wrapper.fetchContractDetailsSynchronously(forex_contract).getFirst();

            if (contractDetails == null ){

                throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
            }

            ui.printLogAndUI("Validated: " + contractDetails.longName());

            double currency_to_usd = new TradeBotModules().getAndPrintUnderlyingPrice(logger, wrapper,  forex_contract, contractDetails);

            // The conversion is a plain product: a NLV of 10000 with a price of 1.08 gives 10800.
            nlv_acc = nlv_acc * currency_to_usd;

            ui.printLogAndUI("NLV in USD: " + df.format(nlv_acc));
        }

        return nlv_acc;
    }


    /**
     * Resolves a contract into its details with at most three attempts and a random pause of 2 to
     * 4 whole seconds after each failed one. It returns the first match or throws a
     * RuntimeException after the third failure.
     */
    public ContractDetails validateContractWithRetry(EWrapperImpl ibWrapper, Logger logger, Contract underlying) {
        int tries = 0;
        ContractDetails relevant_contract = null;
        boolean done = false;
        // The counter is tested before it is raised, so attempts 0, 1 and 2 run; after a success,
        // done stops the loop before the count is checked again.
        while (!done && tries++ < 3) {
            try {
                ArrayList<ContractDetails> cd_list = ibWrapper.fetchContractDetailsSynchronously(underlying);
                // An empty result makes getFirst throw, which the catch below counts as a failed
                // attempt like any other exception.
                relevant_contract = cd_list.getFirst();
                if (relevant_contract == null) {
                    throw new Exception();
                }
                done = true;
            } catch (Exception e) {
                logger.info("error during contract validation");
                logger.info(underlying.symbol());
                try {
                    // The pause also runs after the last failed attempt, so a total failure costs
                    // three pauses before the final exception.
                    TimeUnit.SECONDS.sleep(getRandomNumber(2, 5));
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
        if (!done) {
            throw new RuntimeException("Error with market data, please restart the TWS.");
        }else {
            logger.info("validated: " + relevant_contract.longName());
        }
        return relevant_contract;
    }

    /**
     * get random number in the range [min, max).
     * @param min
     * @param max
     * @return
     */
    public int getRandomNumber(int min, int max) {
        // Math.random gives a value in [0, 1); for min = 2 and max = 5 it is scaled to [2, 5), and
        // the int cast drops the fraction, so the result is 2, 3 or 4.
        return (int) ((Math.random() * (max - min)) + min);
    }

}
