/*
 * Gathers the shared helpers of a TWS-connected options trading bot. It covers logger and Swing
 * look-and-feel setup, US/Eastern and US/Central date arithmetic, condition-time strings,
 * configuration-file and Preferences access, strategy-builder links for option combos,
 * option-chain quote validation, position and order filtering, and account-value lookups. The only
 * state is the LanguageStrings field, which setLanguagFile must set before any method that looks
 * up messages. The validate* methods build one Contract per strike, request quotes through
 * EWrapperImpl and drop quotes lacking a bid, ask or delta, and the remove* methods then strip
 * strikes that are already held or ordered. The send_*, check_* and exit_* methods each start a
 * background thread that either waits for a US/Eastern time of day or polls every minute. These
 * threads then read positions, orders, executions or prices and report through LogFrame2 and, when
 * Preferences allow, a TelegramNotifier.
 */
package de.ralteno.twsorderbot.utils.ibclient;

import com.formdev.flatlaf.FlatIntelliJLaf;
import com.formdev.flatlaf.FlatLaf;
import com.ib.client.Bar;
import com.ib.client.ComboLeg;
import com.ib.client.CommissionAndFeesReport;
import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import de.ralteno.twsorderbot.utils.BotFrame;
import de.ralteno.twsorderbot.utils.LogFrame;
import de.ralteno.twsorderbot.utils.TertiarySnapshotHolder;
import de.ralteno.twsorderbot.utils.OptionQuote;
import de.ralteno.twsorderbot.utils.OrderDetails;
import de.ralteno.twsorderbot.utils.Position;
import de.ralteno.twsorderbot.utils.TelegramNotifier;
import de.ralteno.twsorderbot.utils.DateTimeUtils;
import de.ralteno.twsorderbot.utils.BaseTradeConfig;
import de.ralteno.twsorderbot.utils.TextAreaLogHandler;
import de.ralteno.twsorderbot.utils.DefaultSession;
import de.ralteno.twsorderbot.utils.VerySimpleLogFormatter;
import de.ralteno.twsorderbot.utils.TradeHistory;
import de.ralteno.twsorderbot.utils.AccountSummary;
import de.ralteno.twsorderbot.utils.ComboContracts;
import de.ralteno.twsorderbot.utils.ExecutionDetails;
import de.ralteno.twsorderbot.utils.LanguageStrings;
import de.ralteno.twsorderbot.utils.LogFrame2;
import de.ralteno.twsorderbot.utils.ErrorHandler;
import de.ralteno.twsorderbot.utils.ReportLogFrame;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.chrono.ChronoLocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.TextStyle;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import net.finmath.functions.AnalyticFormulas;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.builder.fluent.PropertiesBuilderParameters;
import org.apache.commons.configuration2.convert.DefaultListDelimiterHandler;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * The class holds no connection of its own, and the class itself creates fresh instances inside
 * several methods. Any instance that will show localized messages needs setLanguagFile called on
 * it first.
 */
public class Helpers {
    /**
     * The message catalogue is set by setLanguagFile and read by checkDisclaimer, readConfigFile,
     * the two account checks and getMaintMarginFromASinUSD. It starts null, so those methods fail
     * with NullPointerException on an instance where it was never set. The Helpers instances
     * created inside this class's own methods leave it unset, and the methods called on them never
     * read it.
     */
    LanguageStrings lang_strings;
    /**
     * Convenience overload that passes an empty indicator, so the log file name gets an empty
     * segment between its two underscores.
     */
    public void initLogger(Logger logger, JTextArea ta) {
        initLogger(logger, ta, "");
    }

    /**
     * Must run before any method that looks up messages. The value is stored as given, and passing
     * null leaves those methods without a catalogue.
     */
    public void setLanguagFile(LanguageStrings l_s) {
        lang_strings = l_s;
    }

    /**
     * Formats the current US/Eastern time for display. The VV pattern prints the zone id itself,
     * so the text ends in US/Eastern rather than a numeric offset.
     */
    public  String nowReadable() {
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("US/Eastern"));
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm:ss VV");
        return now.format(formatter);
    }

    /**
     * isTodayTheLastWorkingDayOfTheMonth and isTodayAFullTradingDaySPY take their calendar date
     * from this value, so "today" follows the Eastern calendar rather than the machine's.
     */
    public ZonedDateTime nowZonedDateTime() {
        return ZonedDateTime.now(ZoneId.of("US/Eastern"));
    }

    /**
     * Central-time counterpart, used by getDateforConditionUSCentralInMinutes to build condition
     * strings relative to the current Central wall-clock time.
     */
    public ZonedDateTime nowZonedDateTimeCT() {
        return ZonedDateTime.now(ZoneId.of("US/Central"));
    }

    /**
     * Initializes the Logging.
     * Logs to Console, Textarea and a File.
     * @param logger
     * @param ta
     * @param indicator the appendix for the log file
     */
    public void initLogger(Logger logger, JTextArea ta, String indicator) {
        //region Logging into Console
        logger.setUseParentHandlers(false);
        // With parent handlers switched off just above, records stop going to the root logger's
        // handlers as well, so each message is printed once by the handlers added here. FINEST on
        // the logger passes every record on and leaves filtering to each handler's own level.
        logger.setLevel(Level.FINEST);

        // add logger to CLI
        ConsoleHandler consoleHandler = new ConsoleHandler();
        consoleHandler.setLevel(Level.FINEST);
        // Console and file use the same formatter class, so both show the same text for a record.
        consoleHandler.setFormatter(new VerySimpleLogFormatter());
        logger.addHandler(consoleHandler);
        //endregion

        //region Logging into Screen
        // link logger to Screen
        TextAreaLogHandler textAreaLogHandler = new TextAreaLogHandler(ta);

        // The text area shows only INFO and above. FINE and FINEST detail therefore reaches only
        // the console and the file.
        textAreaLogHandler.setLevel(Level.INFO);
        logger.addHandler(textAreaLogHandler);
        //endregion


        //region Logging into File
        // link logger to Log-File
        FileHandler fileHandler = null;
        //adding custom handler
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");

        try {
            // The file name is LogFile_, then the indicator, an underscore and the start time as
            // yyyyMMdd_HHmmss, placed in the working directory. For example, indicator bps started
            // at 09:30:05 gives LogFile_bps_<yyyyMMdd>_093005.txt. The time comes from the JVM
            // default zone.
            fileHandler = new FileHandler("LogFile_"+indicator+"_" + sdf.format(Calendar.getInstance().getTime()) + ".txt");
        }catch (Exception ex) {
            logger.severe(ex.getMessage());
            // If the file can't be opened, the console and text-area handlers stay attached and
            // only file logging is lost for this run.
            return;
        }

        fileHandler.setFormatter(new VerySimpleLogFormatter());
        fileHandler.setLevel(Level.FINEST);
        // Every call adds new handlers. Calling any initLogger variant twice on the same Logger
        // makes each record print twice on each channel.
        logger.addHandler(fileHandler);
        //endregion
    }

    /**
     * Initializes the Logging.
     * Logs to Console, Textarea and a File.
     * @param logger
     * @param indicator the appendix for the log file
     */
    public void initLogger(Logger logger, String indicator, LogFrame2 lf) {
        //region Logging into Console
        logger.setUseParentHandlers(false);
        // Same level scheme as the JTextArea overload: the logger, console and file are at FINEST
        // and the window is at INFO.
        logger.setLevel(Level.FINEST);

        // add logger to CLI
        ConsoleHandler consoleHandler = new ConsoleHandler();
        consoleHandler.setLevel(Level.FINEST);
        consoleHandler.setFormatter(new VerySimpleLogFormatter());
        logger.addHandler(consoleHandler);
        //endregion

        //region Logging into Screen
        // link logger to Screen
        TextAreaLogHandler textAreaLogHandler = new TextAreaLogHandler(lf.textArea);

        // The handler is built from the frame's textArea field as it is at this moment, so the
        // LogFrame2 must have that area in place before this call.
        textAreaLogHandler.setLevel(Level.INFO);
        logger.addHandler(textAreaLogHandler);
        //endregion
        
        //region Logging into File
        FileHandler fileHandler = null;
        //logging to directory
        //adding custom handler
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");

        try {
            // Creates the logs directory under the working directory when it is absent, and does
            // nothing when it already exists.
            Files.createDirectories(Paths.get("logs"));
            // The path is logs/LogFile_<indicator>_<yyyyMMdd_HHmmss>.txt with the platform
            // separator. The timestamp uses the JVM default zone, which setLocaleEnglish sets to
            // US/Eastern.
            fileHandler = new FileHandler("logs"+ File.separator +"LogFile_"+indicator+"_" + sdf.format(Calendar.getInstance().getTime()) + ".txt");
        }catch (Exception ex) {
            // Failures are printed on the frame as well as logged, so they appear in the window,
            // with the full stack trace after the message.
            lf.printLogAndUI(ex.getMessage());
            lf.printLogAndUI(ExceptionUtils.getStackTrace(ex));
            logger.severe(ex.getMessage());
            logger.severe(ExceptionUtils.getStackTrace(ex));
            // Returning here keeps the console and window handlers but adds no file handler.
            return;
        }

        fileHandler.setFormatter(new VerySimpleLogFormatter());
        fileHandler.setLevel(Level.FINEST);
        logger.addHandler(fileHandler);
        //endregion
    }

    /**
     * Initializes the Logging.
     * Logs to Console and a File.
     * @param logger
     * @param indicator the appendix for the log file
     */
    public void initLoggerNoTextGUILogging(Logger logger, String indicator) {
        //region Logging into Console
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.FINEST);

        // add logger to CLI
        ConsoleHandler consoleHandler = new ConsoleHandler();
        consoleHandler.setLevel(Level.FINEST);
        consoleHandler.setFormatter(new VerySimpleLogFormatter());
        logger.addHandler(consoleHandler);
        //endregion

        //region Logging into File
        FileHandler fileHandler = null;
        //logging to directory
        //adding custom handler
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");

        try {
            // This variant writes under logs, like the LogFrame2 overload, but attaches no window
            // handler at all.
            Files.createDirectories(Paths.get("logs"));
            fileHandler = new FileHandler("logs"+ File.separator +"LogFile_"+indicator+"_" + sdf.format(Calendar.getInstance().getTime()) + ".txt");
        }catch (Exception ex) {
            logger.severe(ex.getMessage());
            logger.severe(ExceptionUtils.getStackTrace(ex));
            // Errors go only to the logger, which at this point still has its console handler.
            return;
        }

        fileHandler.setFormatter(new VerySimpleLogFormatter());
        fileHandler.setLevel(Level.FINEST);
        logger.addHandler(fileHandler);
        //endregion
    }


    /**
     * Initializes the Logging.
     * Logs to Console and a File, errors also to the frame.
     * @param logger
     * @param indicator the appendix for the log file
     */
    public void initLoggerNoTextGUILogging(Logger logger, String indicator, LogFrame2 lf) {
        //region Logging into Console
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.FINEST);

        // add logger to CLI
        ConsoleHandler consoleHandler = new ConsoleHandler();
        consoleHandler.setLevel(Level.FINEST);
        consoleHandler.setFormatter(new VerySimpleLogFormatter());
        logger.addHandler(consoleHandler);
        //endregion

        //region Logging into File
        FileHandler fileHandler = null;
        //logging to directory
        //adding custom handler
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");

        try {
            Files.createDirectories(Paths.get("logs"));
            fileHandler = new FileHandler("logs"+ File.separator +"LogFile_"+indicator+"_" + sdf.format(Calendar.getInstance().getTime()) + ".txt");
        }catch (Exception ex) {
            // The LogFrame2 receives only this failure report. Regular records never reach it,
            // because this variant attaches no window handler.
            lf.printLogAndUI(ex.getMessage());
            lf.printLogAndUI(ExceptionUtils.getStackTrace(ex));
            logger.severe(ex.getMessage());
            logger.severe(ExceptionUtils.getStackTrace(ex));
            return;
        }

        fileHandler.setFormatter(new VerySimpleLogFormatter());
        fileHandler.setLevel(Level.FINEST);
        logger.addHandler(fileHandler);
        //endregion
    }

    /**
     * Initializes the Logging.
     * Logs to Console and a File.
     * @param logger
     * @param indicator the appendix for the log file
     */
    public void initLoggerFileOnly(Logger logger, String indicator) {
        //region Logging into Console
        logger.setUseParentHandlers(false);
        // Despite the method name, a console handler is attached as well; only window logging is
        // left out.
        logger.setLevel(Level.FINEST);

        // add logger to CLI
        ConsoleHandler consoleHandler = new ConsoleHandler();
        consoleHandler.setLevel(Level.FINEST);
        consoleHandler.setFormatter(new VerySimpleLogFormatter());
        logger.addHandler(consoleHandler);
        //endregion

        //region Logging into File
        FileHandler fileHandler = null;
        //adding custom handler
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");

        try {
            // Unlike the NoTextGUILogging variants, the file lands in the working directory
            // itself, not under logs.
            fileHandler = new FileHandler("LogFile_"+indicator+"_" + sdf.format(Calendar.getInstance().getTime()) + ".txt");
        }catch (Exception ex) {
            logger.severe(ex.getMessage());
            return;
        }

        fileHandler.setFormatter(new VerySimpleLogFormatter());
        fileHandler.setLevel(Level.FINEST);
        logger.addHandler(fileHandler);
        //endregion
    }

    /**
     * initialize the flatlaf Look and Feel.
     */
    public void initflatlaf(Logger logger) {
        // A failed look-and-feel switch is only logged as a warning. The UIManager keys below are
        // still set and startup continues.
        try {
            // Set FlatLaf as the Look and Feel
            UIManager.setLookAndFeel( new FlatIntelliJLaf() );
        } catch( Exception ex ) {
            logger.warning("failed to load flatlaf");
        }

        // Asks for window decorations drawn by the look and feel on JFrames created after this
        // call. Frames that already exist are not affected.
        JFrame.setDefaultLookAndFeelDecorated(true);

        // set some custom defaults
        UIManager.put( "Component.innerFocusWidth", 0 );
        // Zero focus widths remove the extra focus ring FlatLaf draws around focused components.
        UIManager.put( "Component.focusWidth", 0 );

        // An arc of 300 is far above any control's height, so buttons, components, progress bars
        // and text fields get fully rounded ends.
        UIManager.put( "Button.arc", 300 );
        UIManager.put( "Component.arc", 300 );
        UIManager.put( "ProgressBar.arc", 300 );
        UIManager.put( "TextComponent.arc", 300 );
        UIManager.put( "ScrollBar.width", 16 );

        // Reveal-Button
        UIManager.put("PasswordField.showRevealButton", true);

        // register the bundled font
        InputStream sourceStream = this.getClass().getResourceAsStream("/OpenSans-Regular.ttf");
        // The font is read from the root of the classpath. A format or read error is logged at
        // INFO and FINE and the method goes on, so setUIFont below may ask for a family that was
        // never registered.
        try {
            Font font = Font.createFont(Font.TRUETYPE_FONT, sourceStream);
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            // Registering makes the family name Open Sans resolvable by Font objects created
            // afterwards in this JVM.
            ge.registerFont(font);
        } catch (FontFormatException e) {
            logger.info("error FontFormatException");
            logger.info(e.getMessage());
            logger.fine(ExceptionUtils.getStackTrace(e));
        } catch (IOException e) {
            logger.info("error IOException");
            logger.info(e.getMessage());
            logger.fine(ExceptionUtils.getStackTrace(e));
        }

        // Applies the family at size 12, plain, to every font default. It runs after the
        // registration above so that the name can resolve.
        setUIFont (new FontUIResource("Open Sans",Font.PLAIN,12));
    }

    /**
     * this function will set the default font for all Elements of the UI
     * @param f
     */
    public void setUIFont (FontUIResource f){
        // Walks every UI default key and replaces only the values that are FontUIResource
        // instances. Colours, borders and keys holding a plain Font keep their values.
        Enumeration keys = UIManager.getDefaults().keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Object value = UIManager.get (key);
            if (value != null && value instanceof javax.swing.plaf.FontUIResource)
                UIManager.put (key, f);
        }

        // The extra global default sets the @background variable before setup runs, so the look
        // and feel installed next picks it up.
        FlatLaf.setGlobalExtraDefaults( Collections.singletonMap( "@background", "#F5F5F5" ) );

        // Installs FlatIntelliJLaf again after the key changes above. initflatlaf reaches this
        // point even when its own setLookAndFeel attempt failed.
        FlatIntelliJLaf.setup();
    }

    /**
     * check the time bomb with a given time.
     * @param expiry
     */
    public boolean checkTimeBombTWSTime(String expiry, LocalDateTime twsTime, Logger logger) {
        // Starts true and flips only when the TWS time is strictly after the expiry, so equal
        // times still count as valid. The logger parameter is not used.
        boolean valid = true;
        ZoneId timeZoneId =  ZoneId.of("Europe/Berlin");

        // The expiry must be ISO date-time text such as yyyy-MM-ddTHH:mm:ss. A malformed string
        // throws DateTimeParseException to the caller.
        LocalDateTime localDateTime = LocalDateTime.parse(expiry, DateTimeFormatter.ISO_DATE_TIME );
        ZonedDateTime expiryTime = LocalDateTime.from(localDateTime).atZone(timeZoneId);

        // ChronoLocalDateTime.from takes back the local date and time of the Berlin-labelled
        // expiry, so the comparison is wall clock against wall clock. twsTime is read as if it
        // were Berlin time, with no zone conversion. A TWS time one minute past the expiry's clock
        // reading returns false.
        if (twsTime.isAfter(ChronoLocalDateTime.from(expiryTime))) {
            valid = false;
        }

        return valid;
    }

    /**
     * check the time bomb with the present day.
     * @param expiry
     */
    public void checkTimeBomb(String expiry, Logger logger) {
        // Unlike checkTimeBombTWSTime, both sides here are real Berlin instants, so the machine's
        // own zone setting doesn't matter; only its clock does.
        ZoneId timeZoneId =  ZoneId.of("Europe/Berlin");
        ZonedDateTime now = ZonedDateTime.now(timeZoneId);

        LocalDateTime localDateTime = LocalDateTime.parse(expiry, DateTimeFormatter.ISO_DATE_TIME );
        ZonedDateTime expiryTime = LocalDateTime.from(localDateTime).atZone(timeZoneId);

        // The test is strictly after, so at the exact expiry instant the check still passes.
        if (now.isAfter(expiryTime)) {
            JOptionPane.showMessageDialog(null, "Application expired, after " + expiryTime.format(DateTimeFormatter.ISO_ZONED_DATE_TIME), "App", JOptionPane.ERROR_MESSAGE);
            logger.severe("application expired");
            // The dialog blocks until it is dismissed. Then the unchecked exception, which has no
            // message, propagates and aborts whatever startup code called this.
            throw new RuntimeException();
        }else {
            logger.info("license valid");
        }
    }

    /**
     * return the Date as String from an expiration date provided as DTE
     * with the format: yyyyMMdd.
     *
     * @param DTE days till expiration
     * @return The string with a corresponding date time profile is returned
     * the time zone US-Eastern is applied.
     */
    public String getDTEString(int DTE) {
        // Adds DTE calendar days to today in US/Eastern, with no weekend or holiday skipping. DTE
        // 3 on a Friday gives Monday's yyyyMMdd, and negative values count backwards.
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("US/Eastern"));
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        return now.plusDays(DTE).format(formatter);
    }

    /**
     * return the Date as String from an expiration date provided as DTE
     * with the format: yyyyMMdd.
     *
     * @param DTE days till expiration
     * @return The string with a corresponding date time profile is returned
     * the time zone US-Eastern is applied.
     */
    public String getDateFromDTE(int DTE) {
        // Same computation as getDTEString, so the two return identical text for the same DTE at
        // the same moment.
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("US/Eastern"));
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        return now.plusDays(DTE).format(formatter);
    }

    /**
     * create a ZonedDateTime from a given String in the format yyyyMMdd HH:mm:ss VV.
     * @param dte
     * @return
     */
    public ZonedDateTime getDateFromString(String dte) {
        // The pattern matches the strings built by the getDateforCondition helpers: eight digits,
        // a space, HH:mm:ss and a zone id such as US/Central. Their output therefore parses back
        // into a ZonedDateTime in that zone. Text without the zone id fails with
        // DateTimeParseException.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss VV");
        return ZonedDateTime.parse(dte, formatter);
    }


    /**
     * this will return a LocalDate from the string provided in format yyyyMMdd
     * @param dte
     * @return
     */
    public LocalDate getDateFromStringYYYYMMdd(String dte) {
        // Parses a plain eight-digit expiry, the form TWS contracts use, into a LocalDate with no
        // zone attached.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        return LocalDate.parse(dte, formatter);
    }

    /**
     * create a Date in the Time Zone >US/Eastern< from a given String.
     * @param dte
     * @return
     */
    public ZonedDateTime getDateFromStringYYYYMMddZonedUSEastern(String dte) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        LocalDate ld =  LocalDate.parse(dte, formatter);
        // Returns Eastern midnight at the start of that day, the same anchor that getDTEfromString
        // and getClosestDate use.
        return ld.atStartOfDay(ZoneId.of("US/Eastern"));
    }

    /**
     * convert a given duration to a readable string.
     * @param duration
     * @return
     */
    public String humanReadableFormat(Duration duration) {
        // Duration.toString gives ISO text such as PT1H2M3S. Dropping the PT prefix leaves 1H2M3S,
        // the regex adds a space after each unit letter that isn't last, and lowercasing yields 1h
        // 2m 3s. Truncation to seconds drops fractions first, so PT1M30.5S becomes 1m 30s.
        // Durations over a day show as hours, such as 26h, and negative parts keep their minus
        // signs.
        return duration.truncatedTo( ChronoUnit.SECONDS )
                .toString()
                .substring( 2 )
                .replaceAll( "(\\d[HMS])(?!$)", "$1 " )
                .toLowerCase();
    }

    /**
     * wait until the given time (US/Eastern) is reached.
     */
    public void waitUntilTimeEastern(int hour, int minute, Logger logger){

        // Blocks the calling thread until hour:minute today in US/Eastern. It logs the current
        // time, the target and the wait before sleeping.
        ZoneId zoneId = ZoneId.of("US/Eastern");
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm:ss zzzz (Z)");

        // Both the current time and the target are truncated to whole seconds, so the logged wait
        // has no fractional part.
        ZonedDateTime now = ZonedDateTime.now( zoneId ).truncatedTo( ChronoUnit.SECONDS );

        logger.info("Now: " + now.format(formatter));

        // The target is today's Eastern date at hour:minute:00. It is never moved to the next day.
        ZonedDateTime targetTime = ZonedDateTime.now( zoneId )
                .withHour(hour)
                .withMinute(minute)
                .withSecond(0)
                .truncatedTo( ChronoUnit.SECONDS ) ;

        logger.info("Wait until: " + targetTime.format(formatter));

        // If the target has already passed, this Duration is negative; for example, at 10:30 a
        // 10:00 target gives minus 30 minutes.
        Duration timeUntilTarget = Duration.between( now , targetTime );

        logger.info("Waiting time: " + humanReadableFormat(timeUntilTarget)  ) ;

        try {
            // TimeUnit.sleep does not sleep for zero or negative values, so a past target returns
            // at once instead of waiting.
            TimeUnit.MILLISECONDS.sleep(timeUntilTarget.toMillis());
        } catch (InterruptedException e) {
            logger.severe(e.getMessage());
            // An interrupt is logged and rethrown unchecked, so the caller stops instead of
            // continuing early.
            throw new RuntimeException(e);
        }
    }

    public boolean isAfterTimeEastern(int hour, int minute, Logger logger) {
        // This is exactly the negation of isBeforeTimeEastern, so at the target second itself it
        // returns true. When it does, isBeforeTimeEastern has already logged the current and
        // target times.
        if (isBeforeTimeEastern(hour, minute, logger)) {
            return false;
        }else {
            return true;
        }
    }

    /**
     * Check if now is before the given time (US/Eastern).
     *
     */
    public boolean isBeforeTimeEastern(int hour, int minute, Logger logger){

        ZoneId zoneId = ZoneId.of("US/Eastern");

        // Uses the same seconds truncation and same-day target as waitUntilTimeEastern, so the two
        // methods agree on when the time is reached.
        ZonedDateTime now = ZonedDateTime.now( zoneId ).truncatedTo( ChronoUnit.SECONDS );

        ZonedDateTime targetTime = ZonedDateTime.now( zoneId )
                .withHour(hour)
                .withMinute(minute)
                .withSecond(0)
                .truncatedTo( ChronoUnit.SECONDS ) ;

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm:ss zzzz (Z)");

        // The test is strictly before, so at hour:minute:00 exactly the condition counts as no
        // longer fulfilled.
        if (now.isBefore( targetTime ) ) {
            return true;
        } else {
            // Only the false outcome is logged, so callers that poll this method produce log lines
            // only once the time has passed.
            logger.info("Now: " + formatter.format(now));
            logger.info("valid until: " + formatter.format(targetTime));
            logger.info("Time condition for the entry no more fulfilled.");
            return false;
        }
    }

    /**
     * Builds a condition time string: day plus daysToAdd as yyyyMMdd, followed by a fixed 09:00:00
     * US/Central. For day D and daysToAdd 1, the result is D+1 with that suffix, which
     * getDateFromString parses back.
     */
    public String getDateforConditionUSCentral(LocalDate day, int daysToAdd) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        String relevantDate = formatter.format(day.plusDays(daysToAdd));
        return relevantDate + " 09:00:00 US/Central";
    }

    /**
     * Same shape as the fixed-time variants but for any time. atTime followed by the HH:mm:ss
     * pattern zero-pads both parts, so 9 and 5 become 09:05:00. An out-of-range value such as hour
     * 24 throws DateTimeException from atTime.
     */
    public String getDateforConditionUSCentralGeneric(LocalDate day, int daysToAdd, int hour, int minute) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss");
        String relevantDate = formatter.format(day.plusDays(daysToAdd).atTime(hour,minute));
        return relevantDate + " US/Central";
    }


    /**
     * Fixed 14:45:00 US/Central variant of getDateforConditionUSCentral.
     */
    public String getDateforConditionUSCentralLate(LocalDate day, int daysToAdd) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        String relevantDate = formatter.format(day.plusDays(daysToAdd));
        return relevantDate + " 14:45:00 US/Central";
    }

    /**
     * Fixed 13:45:00 US/Central variant of getDateforConditionUSCentral.
     */
    public String getDateforConditionUSCentral1345(LocalDate day, int daysToAdd) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        String relevantDate = formatter.format(day.plusDays(daysToAdd));
        return relevantDate + " 13:45:00 US/Central";
    }

    /**
     * Formats only the date here and appends the time as text afterwards. Unlike atTime in the
     * Generic variant, String.format does not check that hour and minute are in range.
     */
    public String getDateforConditionUSCentralFlexible(LocalDate day, int daysToAdd, int hour, int minute) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        String relevantDate = formatter.format(day.plusDays(daysToAdd));
        // Hour and minute are zero-padded, e.g. 9 and 5 give 09:05:00, as in the Generic variant.
        return relevantDate + " " + String.format("%02d:%02d:00", hour, minute) + " US/Central";
    }

    /**
     * The base is the current US/Central wall-clock time. minutesToAdd 30 at 10:15:42 Central
     * gives that day's date with 10:45:42 US/Central, and crossing midnight advances the date.
     */
    public String getDateforConditionUSCentralInMinutes(int minutesToAdd) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss");
        LocalDateTime now = nowZonedDateTimeCT().toLocalDateTime();
        String relevantDate = formatter.format(now.plusMinutes(minutesToAdd));
        return relevantDate + " US/Central";
    }

    /**
     * Fixed 10:00:00 US/Eastern variant of the condition string.
     */
    public String getDateforConditionUSEaster(LocalDate day, int daysToAdd) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        String relevantDate = formatter.format(day.plusDays(daysToAdd));
        return relevantDate + " 10:00:00 US/Eastern";
    }

    /**
     * hour and minute are inserted as given, without padding. Callers must pass two-digit text
     * such as 09 and 05 to keep the HH:mm form that getDateFromString expects.
     */
    public String getDateforConditionUSEasternFlexible(LocalDate day, int daysToAdd, String hour, String minute) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        String relevantDate = formatter.format(day.plusDays(daysToAdd));
        return relevantDate + " " + hour + ":" + minute + ":00 US/Eastern";
    }


    /**
     * make sure to read and accept the legal disclaimer.
     */
    public void checkDisclaimer(Logger logger, Component frame, PropertiesConfiguration prop) {
        // When prop comes from readConfigFile, missing keys throw, so a file without
        // accept_legal_disclaimer fails here instead of defaulting to false.
        if (prop.getBoolean("accept_legal_disclaimer")) {
            logger.info(lang_strings.lookup("disc_accep_by_file"));
        }else {
            // The dialog is modal over frame, and its text comes from the catalogue.
            int result = JOptionPane.showConfirmDialog(frame, lang_strings.lookup("accept_disc_dialog"), "App", JOptionPane.YES_NO_OPTION);
            // Only Yes is acknowledged. No, or closing the dialog (CLOSED_OPTION), aborts.
            if (result != JOptionPane.YES_OPTION) {
                // Aborts with an unchecked exception carrying the localized message, so startup
                // stops unless a caller catches it.
                throw new RuntimeException(lang_strings.lookup("disc_not_accepted"));
            } else {
                logger.info(lang_strings.lookup("disc_acknow"));
            }
        }
    }

    /**
     * make sure to read and accept the legal disclaimer.
     */
    public void checkDisclaimer(Logger logger, Component frame, Preferences prop) {
        Helpers helpers = new Helpers();
        // In the Preferences variant a missing key defaults to false, so a fresh installation
        // always shows the dialog.
        if (prop.getBoolean("accept_legal_disclaimer", false)) {
            logger.info(lang_strings.lookup("disc_accep_by_file"));
        }else {
            // Acceptance is not written back to the Preferences here, so the dialog reappears on
            // the next start unless the key is set elsewhere.
            int result = JOptionPane.showConfirmDialog(frame, lang_strings.lookup("accept_disc_dialog"), "App", JOptionPane.YES_NO_OPTION);
            // Same rule as the configuration variant: only Yes is acknowledged.
            if (result != JOptionPane.YES_OPTION) {
                throw new RuntimeException(lang_strings.lookup("disc_not_accepted"));
            } else {
                logger.info(lang_strings.lookup("disc_acknow"));
            }
        }
    }

    /**
     * Update the Account ID from a file if provided there.
     * support multi account through this file.
     * @param logger
     */
    public boolean updateAccountFileIfAvailable(Logger logger, Preferences prop, LogFrame2 lf) {
        // The flag never changes, so the method returns true whether or not the file exists or
        // could be read.
        boolean update_account_file = true;
        Path accID_file = Paths.get("AccountID.txt");
        File f = new File(accID_file.toUri());
        // AccountID.txt is looked up in the working directory. When there is no file, the stored
        // account_id stays as it is.
        if (f.exists()) {
            logger.info("accountid file exists, update");
            try {
                List<String> lines = Files.readAllLines(accID_file, StandardCharsets.UTF_8);
                // Only the first line is used, taken as-is without trimming. The file must contain
                // at least one line, because getFirst on an empty list throws
                // NoSuchElementException, which the IOException handler does not catch.
                String account_from_file = lines.getFirst();
                // The value overwrites account_id in the Preferences node. Every later read of
                // that key then uses the file's account, including the NetLiquidation filter in
                // getNLVFromASinUSD.
                prop.put("account_id", account_from_file);
                lf.printLogAndUI("Folgender Account wird verwendet: " + account_from_file);
            } catch (IOException io_e) {
                logger.info("error reading account config file");
                logger.info(io_e.getMessage());
            }
        }
        return update_account_file;
    }

    /**
     * Return the distinguisher from a file if provided there.
     * @param logger
     */
    public String getDistinguisherIfAvailable(Logger logger, LogFrame2 lf) {
        // An empty string means Distinguisher.txt is missing or couldn't be read, and callers
        // can't tell these two cases apart.
        String distinguisher = "";
        Path accID_file = Paths.get("Distinguisher.txt");
        File f = new File(accID_file.toUri());
        if (f.exists()) {
            logger.info("Distinguisher file exists, get");
            try {
                List<String> lines = Files.readAllLines(accID_file, StandardCharsets.UTF_8);
                distinguisher = lines.getFirst();
                // Lowercases the value and strips leading and trailing whitespace, so " Foo "
                // becomes "foo".
                distinguisher = distinguisher.toLowerCase().strip();
                logger.info("Folgender Distinguisher wird verwendet: " + distinguisher);
            } catch (IOException io_e) {
                logger.info("error reading Distinguisher file");
                logger.info(io_e.getMessage());
            }
        }
        return distinguisher;
    }

    /**
     * read the config file.
     * @param path
     */
    public PropertiesConfiguration readConfigFile(String path, Logger logger) {
        // The path is relative to the working directory unless it is absolute.
        File f = new File(path);

        // A missing file is fatal: the dialog shows the conf_file_missing message, then the JVM
        // exits with status 0.
        if (!f.exists()) {
            JFrame frame = new JFrame();
            frame.setAlwaysOnTop(true);
            JOptionPane.showMessageDialog(frame, lang_strings.lookup("conf_file_missing"), "Error", JOptionPane.ERROR_MESSAGE);
            // System.exit doesn't return normally, so nothing below runs for a missing file.
            System.exit(0);
        }

        // Allow multi value config property parsing.
        DefaultListDelimiterHandler listDelimiterHandler = new DefaultListDelimiterHandler(',');
        // The comma list delimiter turns a value such as a,b,c into three list elements, and
        // getString on such a key yields the first one. With throw-on-missing set, typed getters
        // raise NoSuchElementException for absent keys instead of returning null.
        PropertiesBuilderParameters params_generator = new Parameters()
                .properties()
                .setFile(f)
                .setThrowExceptionOnMissing(true)
                .setListDelimiterHandler(listDelimiterHandler);
        FileBasedConfigurationBuilder<PropertiesConfiguration> builder = new FileBasedConfigurationBuilder<PropertiesConfiguration>(PropertiesConfiguration.class)
                .configure(params_generator);

        try {
            // The file is actually loaded here, and a read or syntax problem surfaces as
            // ConfigurationException.
            return builder.getConfiguration();
        } catch (ConfigurationException e) {
            logger.warning("error loading configuration file.");
            // Rethrown unchecked after a warning, so a broken configuration file stops the caller.
            throw new RuntimeException(e);
        }
    }

    /**
     * return the user preferences node.
     * @param nodeName
     */
    public Preferences getPreferences(Logger logger, String nodeName) {
        // The node path is relative to the user root, so "bot" gives /bot, and the node is created
        // on demand. The logger is not used.
        return Preferences.userRoot().node(nodeName);
    }


    /**
     * update a property in the config file.
     * @param path
     */
    public void updateProperty(String path, String property, String value, Logger logger) {
        // Unlike readConfigFile, this method does not check beforehand that the file exists.
        File f = new File(path);

        // Allow multi value config property parsing.
        DefaultListDelimiterHandler listDelimiterHandler = new DefaultListDelimiterHandler(',');
        // Same builder settings as readConfigFile, so list values are parsed the same way before
        // one of them is replaced.
        PropertiesBuilderParameters params_generator = new Parameters()
                .properties()
                .setFile(f)
                .setThrowExceptionOnMissing(true)
                .setListDelimiterHandler(listDelimiterHandler);
        FileBasedConfigurationBuilder<PropertiesConfiguration> builder = new FileBasedConfigurationBuilder<PropertiesConfiguration>(PropertiesConfiguration.class)
                .configure(params_generator);

        // set configuration property
        PropertiesConfiguration config = null;
        try {
            config = builder.getConfiguration();
            // setProperty replaces every existing value of the key. Because of the comma
            // delimiter, a value such as a,b is stored as two list elements.
            config.setProperty(property, value);
            // Writes the whole configuration back to the same file through the builder.
            builder.save();
        } catch (ConfigurationException e) {
            logger.warning("error saving configuration file.");
            throw new RuntimeException(e);
        }
    }


    /**
     * if multiple account ids are returned by the TWS API
     * all config files have to contain an account id.
     * @param account
     * @param logger
     * @param accIdsFromConnection
     * @return
     */
    public boolean checkIfOnlyOneAccountManaged(String account, Logger logger, String accIdsFromConnection) {
        boolean valid = true;
        // check if handling only one account, otherwise verify account id is set to avoid trading on wrong account.
        if (accIdsFromConnection.contains(",")) {
            // The five-character threshold rejects an empty or short placeholder id, such as "" or
            // "abc", whenever TWS reports several comma-separated accounts. With a single managed
            // account, the id is not inspected at all.
            if (account.length()<5) {
                logger.warning(lang_strings.lookup("multiple_accs"));
                logger.warning(lang_strings.lookup("mult_accs_provice_id"));
                return false;
            }
        }
        return valid;
    }

    /**
     * if there are multiple account IDs manages by the user and one is provided.
     * ensure it is a valid one.
     * @param account
     * @param logger
     * @param accIdsFromConnection
     * @return
     */
    public boolean checkIfSpecifiedAccIsAvailable(String account, Logger logger, String accIdsFromConnection) {
        boolean valid = true;
        // Uses substring containment on the comma-separated list, so any part of an id, and an
        // empty string, also passes.
        if (!accIdsFromConnection.contains(account)) {
            logger.warning(lang_strings.lookup("acc_not_available"));
            return false;
        }
        return valid;
    }

    /**
     * returns the days till expiration from a given date string (yyyyMMdd) plus one extra day.
     * @param expiration_date
     * @return
     */
    public long getDTEfromString(String expiration_date) {
        ZoneId eastern_us_id = ZoneId.of("US/Eastern");
        ZonedDateTime now = ZonedDateTime.now(eastern_us_id);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        LocalDate exp_local = LocalDate.parse(expiration_date, formatter);
        // The expiry is anchored at Eastern midnight at the start of its day.
        ZonedDateTime expiry = exp_local.atStartOfDay(eastern_us_id);
        // toDays truncates toward zero, then one day is added. At 10:00 Eastern two days before
        // expiry the gap is 1 day 14 hours, giving 1 + 1 = 2. On the expiry day itself the gap is
        // minus 10 hours, which truncates to 0, giving 1. On the day after, minus 34 hours gives
        // 0.
        return Duration.between(now, expiry).toDays() + 1;
    }

    public long getDeviation(String math_date, String true_date) {
        LocalDate per_math = getDateFromStringYYYYMMdd(math_date);
        LocalDate per_true = getDateFromStringYYYYMMdd(true_date);
        // Absolute calendar-day distance between two yyyyMMdd strings, so the argument order
        // doesn't matter: dates three days apart give 3 either way.
        return Math.abs(ChronoUnit.DAYS.between(per_math, per_true));
    }

    /**
     * return the corresponding closest date to the given day
     * from the given dates.
     * @param givenDate
     * @return
     */
    public Date getNearestDate(List<Date> dates, Date givenDate) {
        // -1 marks "nothing seen yet", since real distances are never negative. An empty list
        // leaves nearestDate null, and null is returned.
        long distance = -1;
        long distGivenDate = givenDate.getTime();
        Date nearestDate = null;

        // Loop each date and find out the nearest date
        // with given date
        for (Date d: dates) {
            // Distance in milliseconds from givenDate, ignoring direction.
            long absDistance = Math.abs(distGivenDate - d.getTime());

            // The strictly smaller distance wins, so on a tie the element met first in iteration
            // order is kept. With candidates one day before and one day after, the one listed
            // first is returned.
            if (distance == -1 || absDistance < distance) {
                distance = absDistance;
                nearestDate = d;
            }
        }

        return nearestDate;
    }

    public double RoundToTwoDecimals(double value) {
        // Scales to hundredths, rounds half up with Math.round and scales back: 1.2345 becomes
        // 123.45, rounds to 123, and 1.23 is returned.
        value *= 100;
        return Math.round(value) / 100.0;
    }

    /**
     * Builds a strategy-builder link for a three-leg put combo with leg ratios 1, -2 and 1, taken
     * from the first three quotes in list order. The list needs at least three entries, and every
     * leg uses the first quote's expiry.
     */
    public String buildBWB484OptionStratURL(List<OptionQuote> validatedPuts) {
        String OSURL_BWB484 = "https://optionstrat.com/build/put-broken-wing/SPX/";
        // substring(2) drops the first two digits of the yyyyMMdd expiry, leaving the six yyMMdd
        // digits, which are read as an int.
        String exp_date = validatedPuts.getFirst().details.contract().lastTradeDateOrContractMonth().substring(2);
        int dte = Integer.valueOf(exp_date);
        // Adds one to that yyMMdd number before it is printed for every leg.
        dte = dte+1;
        // The (int) cast truncates the strike, so a half strike such as 4502.5 prints as 4502.
        OSURL_BWB484 += ".SPX" + dte + "P" + (int) validatedPuts.get(0).details.contract().strike() + "x1,";
        OSURL_BWB484 += ".SPX" + dte + "P" + (int) validatedPuts.get(1).details.contract().strike() + "x-2,";
        OSURL_BWB484 += ".SPX" + dte + "P" + (int) validatedPuts.get(2).details.contract().strike() + "x1";
        return OSURL_BWB484;
    }

    /**
     * Four-leg link. The put from longLeg and the call from shortLeg1 use longLeg's expiry and
     * carry the leading minus, the same marker the short-put and short-call builders use for sold
     * legs. The put from closerLeg and the call from shortLeg use closerLeg's expiry and have no
     * minus. Prices after @ come from the Double arguments in parameter order.
     */
    public String buildDCOptionStratURL(Double bid, OptionQuote closerLeg, Double ask, OptionQuote longLeg, Double credit, OptionQuote shortLeg, Double iv, OptionQuote shortLeg1) {
        String OSURL_BWB484 = "https://optionstrat.com/build/double-calendar/SPX/";
        String exp_date_long = longLeg.details.contract().lastTradeDateOrContractMonth().substring(2);
        String exp_date_close = closerLeg.details.contract().lastTradeDateOrContractMonth().substring(2);

        int dte_long = Integer.valueOf(exp_date_long);
        int dte_close = Integer.valueOf(exp_date_close);

        // Doubles are concatenated through their toString, so 3.5 prints as 3.5, 3.0 as 3.0, and a
        // null argument as the text null.
        OSURL_BWB484 += "-.SPXW" + dte_long + "P" + (int) longLeg.details.contract().strike() + "@" + ask  + ",";
        OSURL_BWB484 += "-.SPXW" + dte_long + "C" + (int) shortLeg1.details.contract().strike() + "@" + iv  + ",";
        OSURL_BWB484 += ".SPXW" + dte_close + "P" + (int) closerLeg.details.contract().strike() + "@" + bid  + ",";
        OSURL_BWB484 += ".SPXW" + dte_close + "C" + (int) shortLeg.details.contract().strike() + "@" + credit ;
        return OSURL_BWB484;
    }

    /**
     * Two-leg calendar with the SPXW class hard-coded. The put at longLeg's expiry is marked with
     * the minus and the ask argument; the put at closerLeg's expiry has no minus and the bid
     * argument.
     */
    public String buildPutCalOptionStratURL(Double bid, OptionQuote closerLeg, Double ask, OptionQuote longLeg) {
        String OSURL_BWB484 = "https://optionstrat.com/build/calendar-put-spread/SPX/";
        String exp_date_long = longLeg.details.contract().lastTradeDateOrContractMonth().substring(2);
        String exp_date_close = closerLeg.details.contract().lastTradeDateOrContractMonth().substring(2);

        int dte_long = Integer.valueOf(exp_date_long);
        int dte_close = Integer.valueOf(exp_date_close);

        OSURL_BWB484 += "-.SPXW" + dte_long + "P" + (int) longLeg.details.contract().strike() + "@" + ask  + ",";
        OSURL_BWB484 += ".SPXW" + dte_close + "P" + (int) closerLeg.details.contract().strike() + "@" + bid  ;
        return OSURL_BWB484;
    }

    /**
     * Trading class, expiry and strike come from each quote, but both legs take their right, P or
     * C, from farOQ. The path segment stays calendar-put-spread whichever right that is.
     */
    public String buildCalOptionStratURL(Double sellCredit, OptionQuote closeopt, Double buyDebit, OptionQuote farOQ) {

        String OSURL_BWB484 = "https://optionstrat.com/build/calendar-put-spread/SPX/";
        String exp_date_long = farOQ.details.contract().lastTradeDateOrContractMonth().substring(2);
        String exp_date_close = closeopt.details.contract().lastTradeDateOrContractMonth().substring(2);

        int dte_long = Integer.valueOf(exp_date_long);
        int dte_close = Integer.valueOf(exp_date_close);

        OSURL_BWB484 += "-." + farOQ.details.contract().tradingClass() + dte_long + farOQ.details.contract().right().getApiString() + (int) farOQ.details.contract().strike() + "@" + buyDebit  + ",";
        OSURL_BWB484 += "." + closeopt.details.contract().tradingClass() + dte_close + farOQ.details.contract().right().getApiString() + (int) closeopt.details.contract().strike() + "@" + sellCredit  ;
        return OSURL_BWB484;

    }

    /**
     * Same legs as buildCalOptionStratURL without prices. The underlying symbol in the path comes
     * from closeopt.
     */
    public String buildCalOptionStratURLNoPrice(OptionQuote closeopt, OptionQuote farOQ) {

        String OSURL_BWB484 = "https://optionstrat.com/build/calendar-put-spread/" + closeopt.details.contract().symbol() + "/";
        String exp_date_long = farOQ.details.contract().lastTradeDateOrContractMonth().substring(2);
        String exp_date_close = closeopt.details.contract().lastTradeDateOrContractMonth().substring(2);

        int dte_long = Integer.valueOf(exp_date_long);
        int dte_close = Integer.valueOf(exp_date_close);

        OSURL_BWB484 += "-." + farOQ.details.contract().tradingClass() + dte_long + farOQ.details.contract().right().getApiString() + (int) farOQ.details.contract().strike()  + ",";
        OSURL_BWB484 += "." + closeopt.details.contract().tradingClass() + dte_close + farOQ.details.contract().right().getApiString() + (int) closeopt.details.contract().strike()  ;
        return OSURL_BWB484;

    }



    /**
     * Three legs: an unmarked put and a minus-marked put, both at shortLeg's expiry, plus an
     * unmarked call at longLeg1's expiry. Every leg uses longLeg's trading class, and the path
     * uses longLeg's symbol.
     */
    public String buildHockerOptionStratURL(Double bid, OptionQuote longLeg, Double ask, OptionQuote shortLeg, Double credit, OptionQuote longLeg1) {
        String OSURL_Hocker = "https://optionstrat.com/build/custom/" + longLeg.details.contract().symbol() + "/";
        String exp_date_short = shortLeg.details.contract().lastTradeDateOrContractMonth().substring(2);
        String exp_date_long = longLeg1.details.contract().lastTradeDateOrContractMonth().substring(2);

        int dte_short = Integer.valueOf(exp_date_short);
        int dte_long = Integer.valueOf(exp_date_long);

        OSURL_Hocker += "." + longLeg.details.contract().tradingClass() + dte_short + "P" + (int) longLeg.details.contract().strike() + "@" + bid  + ",";
        OSURL_Hocker += "-." + longLeg.details.contract().tradingClass() + dte_short + "P" + (int) shortLeg.details.contract().strike() + "@" + ask  + ",";
        OSURL_Hocker += "." + longLeg.details.contract().tradingClass()  + dte_long + "C" + (int) longLeg1.details.contract().strike() + "@" + credit ;
        return OSURL_Hocker;
    }

    /**
     * Two puts sharing longLeg's expiry and shortLeg's trading class. shortLeg is written without
     * the minus and with the bid price; longLeg is written with the minus and the ask price.
     */
    public String buildBPSOptionStratURL(Double bid, OptionQuote shortLeg, Double ask, OptionQuote longLeg) {
        String OSURL_Hocker = "https://optionstrat.com/build/bull-put-spread/" + shortLeg.details.contract().symbol() + "/";
        String exp_date_low = longLeg.details.contract().lastTradeDateOrContractMonth().substring(2);
        int dte_low = Integer.valueOf(exp_date_low);

        OSURL_Hocker += "." + shortLeg.details.contract().tradingClass() + dte_low + "P" + (int) shortLeg.details.contract().strike() + "@" + bid  + ",";
        OSURL_Hocker += "-." + shortLeg.details.contract().tradingClass() + dte_low + "P" + (int) longLeg.details.contract().strike() + "@" + ask  ;
        return OSURL_Hocker;
    }

    /**
     * Call vertical at shortCall's expiry using longCall's trading class. longCall is written
     * unmarked with the ask price, and shortCall with the minus and the bid price.
     */
    public String buildBullCallOptionStratURL(Double ask, OptionQuote longCall, Double bid, OptionQuote shortCall) {
        String OSURL_Hocker = "https://optionstrat.com/build/bull-call-spread/" + longCall.details.contract().symbol() + "/";
        String exp_date_low = shortCall.details.contract().lastTradeDateOrContractMonth().substring(2);
        int dte_low = Integer.valueOf(exp_date_low);

        OSURL_Hocker += "." + longCall.details.contract().tradingClass()+ dte_low + "C" + (int) longCall.details.contract().strike() + "@" + ask  + ",";
        OSURL_Hocker += "-." + longCall.details.contract().tradingClass()+ dte_low + "C" + (int) shortCall.details.contract().strike() + "@" + bid  ;
        return OSURL_Hocker;
    }

    /**
     * Same leg layout as buildBPSOptionStratURL under the bear-put path: shortLeg unmarked at bid,
     * longLeg minus-marked at ask.
     */
    public String buildBearPutOptionStratURL(Double bid, OptionQuote shortLeg, Double ask, OptionQuote longLeg) {
        String OSURL_Hocker = "https://optionstrat.com/build/bear-put-spread/" + shortLeg.details.contract().symbol() + "/";
        String exp_date_low = longLeg.details.contract().lastTradeDateOrContractMonth().substring(2);
        int dte_low = Integer.valueOf(exp_date_low);

        OSURL_Hocker += "." + shortLeg.details.contract().tradingClass() + dte_low + "P" + (int) shortLeg.details.contract().strike() + "@" + bid  + ",";
        OSURL_Hocker += "-." + shortLeg.details.contract().tradingClass() + dte_low + "P" + (int) longLeg.details.contract().strike() + "@" + ask  ;
        return OSURL_Hocker;
    }

    /**
     * Diagonal link. longLeg's call at its own expiry carries the minus and the bid price;
     * closerLeg's call at its expiry is unmarked with the ask price.
     */
    public String buildCallSpreadOptionStratURL(Double ask, OptionQuote closerLeg, Double bid, OptionQuote longLeg) {
        String OSURL_Hocker = "https://optionstrat.com/build/diagonal-call-spread/"+ closerLeg.details.contract().symbol() + "/";
        String exp_date_long = longLeg.details.contract().lastTradeDateOrContractMonth().substring(2);
        String exp_date_close = closerLeg.details.contract().lastTradeDateOrContractMonth().substring(2);

        int dte_long = Integer.valueOf(exp_date_long);
        int dte_close = Integer.valueOf(exp_date_close);


        OSURL_Hocker += "-." + longLeg.details.contract().tradingClass() + dte_long + "C" + (int) longLeg.details.contract().strike() + "@" + bid  + ",";
        OSURL_Hocker += "." + closerLeg.details.contract().tradingClass() + dte_close + "C" + (int) closerLeg.details.contract().strike() + "@" + ask  ;
        return OSURL_Hocker;
    }

    /**
     * Call counterpart of buildBPSOptionStratURL: both calls use longLeg's expiry and shortLeg's
     * trading class.
     */
    public String buildBCSOptionStratURL(Double bid, OptionQuote shortLeg, Double ask, OptionQuote longLeg) {
        String OSURL_Hocker = "https://optionstrat.com/build/bear-call-spread/" + shortLeg.details.contract().symbol() + "/";
        String exp_date_low = longLeg.details.contract().lastTradeDateOrContractMonth().substring(2);
        int dte_low = Integer.valueOf(exp_date_low);

        OSURL_Hocker += "." + shortLeg.details.contract().tradingClass() + dte_low + "C" + (int) shortLeg.details.contract().strike() + "@" + bid  + ",";
        OSURL_Hocker += "-." + shortLeg.details.contract().tradingClass() + dte_low + "C" + (int) longLeg.details.contract().strike() + "@" + ask  ;
        return OSURL_Hocker;
    }

    /**
     * shortLeg's put at its own expiry is unmarked at bid, and longLeg's put at its own expiry is
     * minus-marked at ask; each leg keeps its own trading class.
     */
    public String buildRCPSOptionStratURL(Double bid, OptionQuote shortLeg, Double ask, OptionQuote longLeg) {
        String OSURL_Hocker = "https://optionstrat.com/build/reverse-calendar-put-spread/" + shortLeg.details.contract().symbol() + "/";
        String exp_date_low = shortLeg.details.contract().lastTradeDateOrContractMonth().substring(2);
        int dte_low = Integer.valueOf(exp_date_low);
        String exp_date_high = longLeg.details.contract().lastTradeDateOrContractMonth().substring(2);
        int dte_high = Integer.valueOf(exp_date_high);

        OSURL_Hocker += "." + shortLeg.details.contract().tradingClass() + dte_low + "P" + (int) shortLeg.details.contract().strike() + "@" + bid  + ",";
        OSURL_Hocker += "-." + longLeg.details.contract().tradingClass() + dte_high + "P" + (int) longLeg.details.contract().strike() + "@" + ask  ;
        return OSURL_Hocker;
    }

    /**
     * Single minus-marked put. The #0.# pattern with US symbols keeps half strikes and drops a
     * trailing .0, so 4500.0 prints as 4500 and 4502.5 as 4502.5, always with a dot whatever the
     * default locale.
     */
    public String buildSPOptionStratURL(Double credit, Contract option) {
        String OSURL_868 = "https://optionstrat.com/build/short-put/" + option.symbol() + "/";
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat similarDecimalFormatter = new DecimalFormat("#0.#", otherSymbols);

        String exp_date = option.lastTradeDateOrContractMonth().substring(2);
        int dte = Integer.valueOf(exp_date);
        OSURL_868 += "-." + option.tradingClass() + dte + "P" + similarDecimalFormatter.format(option.strike()) + "@" + credit  ;
        return OSURL_868;
    }

    /**
     * Single minus-marked call, with the strike formatted as in buildSPOptionStratURL.
     */
    public String buildSCOptionStratURL(Double credit, Contract option) {
        String OSURL_868 = "https://optionstrat.com/build/short-call/" + option.symbol() + "/";
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat similarDecimalFormatter = new DecimalFormat("#0.#", otherSymbols);
        String exp_date = option.lastTradeDateOrContractMonth().substring(2);

        int dte = Integer.valueOf(exp_date);
        OSURL_868 += "-." + option.tradingClass() + dte + "C" + similarDecimalFormatter.format(option.strike()) + "@" + credit  ;
        return OSURL_868;
    }

    /**
     * Single put written without the minus and priced with the debit.
     */
    public String buildLPOptionStratURL(Double debit, Contract option) {
        String OSURL_868 = "https://optionstrat.com/build/long-put/" + option.symbol() + "/";
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat similarDecimalFormatter = new DecimalFormat("#0.#", otherSymbols);

        String exp_date = option.lastTradeDateOrContractMonth().substring(2);
        int dte = Integer.valueOf(exp_date);
        OSURL_868 += "." + option.tradingClass() + dte + "P" + similarDecimalFormatter.format(option.strike()) + "@" + debit  ;
        return OSURL_868;
    }

    /**
     * Single call written without the minus and priced with the debit.
     */
    public String buildLCOptionStratURL(Double debit, Contract option) {
        String OSURL_868 = "https://optionstrat.com/build/long-call/" + option.symbol() + "/";
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat similarDecimalFormatter = new DecimalFormat("#0.#", otherSymbols);

        String exp_date = option.lastTradeDateOrContractMonth().substring(2);
        int dte = Integer.valueOf(exp_date);
        OSURL_868 += "." + option.tradingClass() + dte + "C" + similarDecimalFormatter.format(option.strike()) + "@" + debit  ;
        return OSURL_868;
    }

    /**
     * Both legs are minus-marked and use the put's expiry: the put at bid and the call at ask,
     * each with its own trading class. Strikes are truncated by the int cast.
     */
    public String buildShortStrangleOptionStratURL(Double bid, OptionQuote shortput, Double ask, OptionQuote shortCall) {
        String OSURL_Hocker = "https://optionstrat.com/build/short-strangle/" + shortput.details.contract().symbol() + "/";
        String exp_date_low = shortput.details.contract().lastTradeDateOrContractMonth().substring(2);
        int dte_low = Integer.valueOf(exp_date_low);

        OSURL_Hocker += "-." + shortput.details.contract().tradingClass() + dte_low + "P" + (int) shortput.details.contract().strike() + "@" + bid  + ",";
        OSURL_Hocker += "-." +  shortCall.details.contract().tradingClass() + dte_low + "C" + (int) shortCall.details.contract().strike() + "@" + ask  ;
        return OSURL_Hocker;
    }

    /**
     * All four legs use shortLeg's expiry: the shortLeg1 put is unmarked at credit, the shortLeg
     * put minus-marked at bid, the longLeg call minus-marked at ask, and the longLeg1 call
     * unmarked at iv. Strikes keep half points through #0.#.
     */
    public String buildICOptionStratURL(Double bid, OptionQuote shortLeg, Double ask, OptionQuote longLeg, Double credit, OptionQuote shortLeg1, Double iv, OptionQuote longLeg1) {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat similarDecimalFormatter = new DecimalFormat("#0.#", otherSymbols);

        String OSURL_BWB484 = "https://optionstrat.com/build/iron-condor/" + shortLeg.details.contract().symbol() + "/";
        String exp_date_shortLeg = shortLeg.details.contract().lastTradeDateOrContractMonth().substring(2);

        int dte_shortLeg = Integer.valueOf(exp_date_shortLeg);

        OSURL_BWB484 += "." + shortLeg1.details.contract().tradingClass() + dte_shortLeg + "P" + similarDecimalFormatter.format(shortLeg1.details.contract().strike()) + "@" + credit  + ",";
        OSURL_BWB484 += "-." + shortLeg.details.contract().tradingClass() + dte_shortLeg + "P" + similarDecimalFormatter.format(shortLeg.details.contract().strike()) + "@" + bid  + ",";
        OSURL_BWB484 += "-." +  longLeg.details.contract().tradingClass() + dte_shortLeg + "C" + similarDecimalFormatter.format(longLeg.details.contract().strike()) + "@" + ask  +",";
        OSURL_BWB484 += "." + longLeg1.details.contract().tradingClass() + dte_shortLeg + "C" + similarDecimalFormatter.format(longLeg1.details.contract().strike()) + "@" + iv  ;
        return OSURL_BWB484;
    }

    /**
     * The minus-marked shortLeg put and longLeg call use shortLeg's expiry. The unmarked shortLeg1
     * put and longLeg1 call use shortLeg1's expiry. The local names dte_longLeg and dte_shortLeg
     * follow those sources.
     */
    public String buildDoubleDiagOptionStratURL(Double bid, OptionQuote shortLeg, Double ask, OptionQuote longLeg, Double credit, OptionQuote shortLeg1, Double iv, OptionQuote longLeg1) {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat similarDecimalFormatter = new DecimalFormat("#0.#", otherSymbols);

        String OSURL_BWB484 = "https://optionstrat.com/build/double-diagonal/" + shortLeg.details.contract().symbol() + "/";
        String exp_date_longLeg = shortLeg.details.contract().lastTradeDateOrContractMonth().substring(2);
        String exp_date_shortLeg = shortLeg1.details.contract().lastTradeDateOrContractMonth().substring(2);

        int dte_longLeg = Integer.valueOf(exp_date_longLeg);
        int dte_shortLeg = Integer.valueOf(exp_date_shortLeg);

        OSURL_BWB484 += "-." + shortLeg.details.contract().tradingClass() + dte_longLeg + "P" + similarDecimalFormatter.format(shortLeg.details.contract().strike()) + "@" + bid  + ",";
        OSURL_BWB484 += "-." +  longLeg.details.contract().tradingClass() + dte_longLeg + "C" + similarDecimalFormatter.format(longLeg.details.contract().strike()) + "@" + ask  +",";
        OSURL_BWB484 += "." + shortLeg1.details.contract().tradingClass() + dte_shortLeg + "P" + similarDecimalFormatter.format(shortLeg1.details.contract().strike()) + "@" + credit  + ",";
        OSURL_BWB484 += "." + longLeg1.details.contract().tradingClass() + dte_shortLeg + "C" + similarDecimalFormatter.format(longLeg1.details.contract().strike()) + "@" + iv  ;
        return OSURL_BWB484;
    }

    /**
     * Same 1, -2, 1 put ratios as buildBWB484OptionStratURL, but with the SPXW class and the
     * yyMMdd number used unchanged.
     */
    public String buildBWBSPXWOptionStratURL(List<OptionQuote> validatedPuts) {
        String OSURL_BWB484 = "https://optionstrat.com/build/put-broken-wing/SPX/";
        String exp_date = validatedPuts.getFirst().details.contract().lastTradeDateOrContractMonth().substring(2);
        int dte = Integer.valueOf(exp_date);
        OSURL_BWB484 += ".SPXW" + dte + "P" + (int) validatedPuts.get(0).details.contract().strike() + "x1,";
        OSURL_BWB484 += ".SPXW" + dte + "P" + (int) validatedPuts.get(1).details.contract().strike() + "x-2,";
        OSURL_BWB484 += ".SPXW" + dte + "P" + (int) validatedPuts.get(2).details.contract().strike() + "x1";
        return OSURL_BWB484;
    }

    /**
     * Five-leg custom link from list positions 0 to 4: puts with ratios 9, -9 and 3, then an
     * unmarked call and a minus-marked call. The list needs at least five quotes, and every leg
     * uses the first quote's yyMMdd number plus one.
     */
    public String buildOrcaptionStratURL(List<OptionQuote> validatedPuts) {
        String OSURL_BWB484 = "https://optionstrat.com/build/custom/SPX/";
        String exp_date = validatedPuts.getFirst().details.contract().lastTradeDateOrContractMonth().substring(2);
        int dte = Integer.valueOf(exp_date);
        dte = dte+1;
        OSURL_BWB484 += ".SPX" + dte + "P" + (int) validatedPuts.get(0).details.contract().strike() + "x9,";
        OSURL_BWB484 += ".SPX" + dte + "P" + (int) validatedPuts.get(1).details.contract().strike() + "x-9,";
        OSURL_BWB484 += ".SPX" + dte + "P" + (int) validatedPuts.get(2).details.contract().strike() + "x3,";
        OSURL_BWB484 += ".SPX" + dte + "C" + (int) validatedPuts.get(3).details.contract().strike() + ",";
        OSURL_BWB484 += "-.SPX" + dte + "C" + (int) validatedPuts.get(4).details.contract().strike() ;
        return OSURL_BWB484;
    }

    /**
     * Put combo with ratios 8, -8 and 4 from the first three quotes, using the same plus-one
     * expiry number as buildBWB484OptionStratURL.
     */
    public String buildBWB488OptionStratURL(List<OptionQuote> validatedPuts) {
        String OSURL_BWB484 = "https://optionstrat.com/build/put-broken-wing/SPX/";
        String exp_date = validatedPuts.getFirst().details.contract().lastTradeDateOrContractMonth().substring(2);
        int dte = Integer.valueOf(exp_date);
        dte = dte+1;
        OSURL_BWB484 += ".SPX" + dte + "P" + (int) validatedPuts.get(0).details.contract().strike() + "x8,";
        OSURL_BWB484 += ".SPX" + dte + "P" + (int) validatedPuts.get(1).details.contract().strike() + "x-8,";
        OSURL_BWB484 += ".SPX" + dte + "P" + (int) validatedPuts.get(2).details.contract().strike() + "x4";
        return OSURL_BWB484;
    }

    /**
     * Returns, as yyyyMMdd, the candidate nearest to given. With given on a Wednesday and
     * candidates on the Tuesday before and the Friday after, Tuesday wins at one day away.
     */
    public String getClosestDate(String given, Set<String> deviation_options) {
        // create zone object
        ZoneId zoneid = ZoneId.of("US/Eastern");
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        // given and each candidate are converted to the instant of Eastern midnight, so distances
        // are whole days, except across DST changes, where a day is 23 or 25 hours.
        LocalDate expDate_local = LocalDate.parse(given, formatter);

        // create a Date object using toInstant() method
        Date givenDate = Date.from(expDate_local.atStartOfDay(zoneid).toInstant());

        List<Date> date_list_zones = new ArrayList<>();
        // The Set's iteration order decides ties through getNearestDate's keep-the-first rule, so
        // with a HashSet, two equally near candidates may resolve either way.
        for (String option: deviation_options) {
            LocalDate expDate_local_elem = LocalDate.parse(option, formatter);
            Date expDate_local_elem_date = Date.from(expDate_local_elem.atStartOfDay(zoneid).toInstant());
            date_list_zones.add(expDate_local_elem_date);
        }

        String result_string = "";

        Date dateResult = getNearestDate(date_list_zones, givenDate);

        // SimpleDateFormat prints in the JVM default zone. When that zone is US/Eastern, as
        // setLocaleEnglish makes it, Eastern midnight prints as the same day. In a zone behind
        // Eastern, it prints as the previous day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        result_string = sdf.format(dateResult);

        return result_string;
    }

    /**
     * ask the user to enter the expiration date of the short option legs through a pop up window.
     * @param logger
     * @return
     */
    public String getExpirationDate(Logger logger, LogFrame lf, PropertiesConfiguration prop) {

        String expDate;

        // ask the user for the needed expiration date
        expDate = JOptionPane.showInputDialog(lf, "Expiration Date (example format: 26.04.2024):");
        // The entered text is logged exactly as typed.
        logger.info("date provided: " + expDate);

        // create zone object
        ZoneId zoneid = ZoneId.of("US/Eastern");
        // Input is day.month.year with a four-digit year, as in the prompt's example.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");

        LocalDate expDate_Local = null;

        // verify date input
        try {
            // A string that doesn't match the pattern ends the program after a warning dialog, so
            // expDate_Local is never used while it is null.
            expDate_Local = LocalDate.parse(expDate, formatter);
        }catch (DateTimeParseException e) {
            logger.warning("Provided date invalid.");
            JOptionPane.showMessageDialog(lf, "Provided date is invalid, please provide in the following format e.g.: 26.04.2024.", "Date Error", JOptionPane.WARNING_MESSAGE);
            System.exit(0);
        }
        // create a Date object using toInstant() method
        Date expDate_Date = Date.from(expDate_Local.atStartOfDay(zoneid).toInstant());

        // The date goes through an Eastern-midnight Date and is printed as yyyyMMdd in the default
        // zone, with the same zone dependence as getClosestDate.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        return sdf.format(expDate_Date);
    }


    /**
     * ask the user to enter the bull put spread details through a pop up window.
     * @param logger
     * @return
     */
    public ComboContracts getBPSFromUser(Logger logger, BotFrame bf, PropertiesConfiguration prop) {

        String expDateString, underlyingSymbol, shortPutStrikeString, longPutStrikeString;

        // create new contracts
        Contract longContract = new Contract();

        Contract shortContract = new Contract();


        // ask the user for the needed details
        JTextField symbolField = new JTextField("SPY", 5);
        // The symbol field starts filled with SPY; the other fields start empty and are five
        // columns wide.
        JTextField expiryField = new JTextField(5);
        JTextField shortStrikeField = new JTextField(5);
        JTextField longStrikeField = new JTextField(5);

        JPanel myPanel = new JPanel();
        // With rows fixed at 4, GridLayout ignores the column count and derives it from the number
        // of components. Eight components over four rows give two columns, so each label sits
        // beside its field.
        GridLayout layout = new GridLayout(4, 1); // rows, columns
        layout.setVgap(10); // Adjust the vertical gap between components
        myPanel.setLayout(layout);

        myPanel.add(new JLabel("Underlying (e.g. SPX or SPY): "));
        myPanel.add(symbolField);
        myPanel.add(new JLabel("Expiration Date (e.g. 26.04.2024): "));
        myPanel.add(expiryField);
        myPanel.add(new JLabel("Short Put Strike: "));
        myPanel.add(shortStrikeField);
        myPanel.add(new JLabel("Long Put Strike: "));
        myPanel.add(longStrikeField);

        // Modal OK/Cancel dialog over the BotFrame. Any answer other than OK, including closing
        // the dialog, exits the JVM.
        int result = JOptionPane.showConfirmDialog(bf, myPanel,
                "Please provide the Bull Put Spread details:", JOptionPane.OK_CANCEL_OPTION);
        if (result != JOptionPane.OK_OPTION) {
            System.exit(0);
        }

        // create zone object
        ZoneId zoneid = ZoneId.of("US/Eastern");
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");

        LocalDate expDate_Local = null;

        // verify date input
        try {
            // The expiry is entered as dd.MM.yyyy; a parse failure shows a warning and exits.
            expDate_Local = LocalDate.parse(expiryField.getText(), formatter);
        }catch (DateTimeParseException e) {
            logger.warning("Provided date invalid.");
            JOptionPane.showMessageDialog(bf, "Provided date is invalid, please provide in the following format e.g.: 26.04.2024.", "Date Error", JOptionPane.WARNING_MESSAGE);
            System.exit(0);
        }

        // Any symbol starting with SP is accepted, so both SPX and SPY pass this check.
        if (!symbolField.getText().startsWith("SP")) {
            logger.warning("Provided underlying invalid. " + symbolField.getText());
            JOptionPane.showMessageDialog(bf, "Provided underlying is invalid, only SPY and SPX are supported.", "Error", JOptionPane.WARNING_MESSAGE);
            System.exit(0);
        }

        // create a Date object using toInstant() method
        Date expDate_Date = Date.from(expDate_Local.atStartOfDay(zoneid).toInstant());

        // Same Eastern-midnight round trip as getExpirationDate to produce yyyyMMdd.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        expDateString = sdf.format(expDate_Date);
        underlyingSymbol = symbolField.getText();
        longPutStrikeString = longStrikeField.getText();
        shortPutStrikeString = shortStrikeField.getText();

        // Both legs are identical USD put contracts routed SMART with multiplier 100, and they
        // differ only in strike.
        longContract.lastTradeDateOrContractMonth(expDateString);
        longContract.symbol(underlyingSymbol);
        longContract.secType("OPT");
        longContract.currency("USD");
        longContract.exchange("SMART");
        longContract.multiplier("100");
        longContract.right("P");
        // The strike text must parse as a double. A NumberFormatException from an empty or
        // non-numeric field propagates to the caller.
        longContract.strike(Double.parseDouble(longPutStrikeString)); // set strike filter

        shortContract.lastTradeDateOrContractMonth(expDateString);
        shortContract.symbol(underlyingSymbol);
        shortContract.secType("OPT");
        shortContract.currency("USD");
        shortContract.exchange("SMART");
        shortContract.multiplier("100");
        shortContract.right("P");
        shortContract.strike(Double.parseDouble(shortPutStrikeString)); // set strike filter

        // Only an exact SPX symbol sets the SPXW trading class on both legs; for SPY the trading
        // class is left untouched.
        if (Objects.equals(symbolField.getText(), "SPX")) {
            longContract.tradingClass("SPXW");
            shortContract.tradingClass("SPXW");
        }

        // The result carries just the two leg contracts; no conids are resolved here.
        ComboContracts cc = new ComboContracts();
        cc.setLongContract(longContract);
        cc.setShortContract(shortContract);

        return cc;
    }

    public void setLocaleEnglish() {
        // Override Default Locale
        Locale slt = new Locale.Builder().setLanguage("en").setRegion("US").build();
        // This setting is process-wide and affects every later default-locale formatting.
        // getLocalization reads its language from here, so calling this first makes it return en.
        Locale.setDefault(slt);
        // Also sets the JVM default zone to US/Eastern, which this class's SimpleDateFormat and
        // Calendar uses rely on for log file names and yyyyMMdd conversion.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneId.of("US/Eastern")));
    }

    /**
     * returns an arraylist with all single leg SPX option orders containing the orderRef.
     * no bag orders are in the list.
     * @param logger
     */
    public ArrayList<OrderDetails> getSingleLegOrdersWithOrderRefContaining(Logger logger, EWrapperImpl ibWrapper, String orderRefPrefix, String account) {

        ArrayList<OrderDetails> order_list = new ArrayList<>();
        // Open orders are fetched on each call. The result keeps only orders whose contract is an
        // SPX option, whose order account matches exactly, and whose orderRef contains the prefix.
        ArrayList<OrderDetails> openOrds = ibWrapper.getOpenOrdersSync(logger);
        for (OrderDetails od: openOrds) {
            if (od.getContract().getSecType().equals("OPT") && Objects.equals(od.getContract().symbol(), "SPX")) {
                // contains matches anywhere in the text, so prefix BPS also matches myBPS_1.
                if (od.order.orderRef().contains(orderRefPrefix)) {
                    if (od.order.account().equals(account)) {
                        order_list.add(od);
                    }
                }
            }
        }

        return order_list;
    }

    /**
     * returns if there is an open IBUS500 CFD position.
     * @param logger
     * @param ibWrapper
     * @return
     */
    public boolean hasOpenPositionInIBUS500(Logger logger, EWrapperImpl ibWrapper, String account) {
        boolean has_open_position = false;

        // The account argument is not consulted, so a non-zero IBUS500 CFD position in any managed
        // account returns true.
        ArrayList<Position> pos_list_tws = ibWrapper.getPositionsSync(logger);

        // Iterates a CopyOnWriteArrayList built from the fetched list, which is a copy, so later
        // changes to the wrapper's list don't affect this loop.
        List<Position> pos_list = new CopyOnWriteArrayList<>(pos_list_tws);
        for (Position po: pos_list) {
            // Position rows with zero quantity are skipped.
            if (!po.position.isZero()) {
                if (Objects.equals(po.getContract().getSecType(), "CFD")) {
                    if (Objects.equals(po.getContract().symbol(), "IBUS500")) {
                        return true;
                    }
                }
            }
        }
        return has_open_position;
    }

    /**
     * return the number of open option positions.
     * if account is blank, positions of all accounts are counted.
     * @param logger
     * @param ibWrapper
     * @param account
     * @param expiration
     * @param symbol
     * @param right
     * @param type
     * @return
     */
    public int numberOfOpenOptions(Logger logger, EWrapperImpl ibWrapper, String account, String expiration, String symbol, String right, String type) {
        logger.info("check number of open positions");

        // Each filter below narrows the fetched list; a blank account, empty or only whitespace,
        // skips just the account filter.
        List<Position> pos_list_tws = ibWrapper.getPositionsSync(logger);

        if (!account.isBlank()) {
            // filter by account
            pos_list_tws = pos_list_tws.stream()
                    .filter(p -> p.account
                            .equals(account))
                    .toList();
        }

        // filter by symbol
        pos_list_tws = pos_list_tws.stream()
                .filter(p -> p.getContract().symbol().equals(symbol)).toList();
        // security type
        pos_list_tws = pos_list_tws.stream()
                .filter(p -> p.getContract().secType().getApiString().equals(type))
                .toList();
        // option right
        pos_list_tws = pos_list_tws.stream()
                .filter(p -> p.getContract().right().getApiString().equals(right))
                .toList();

        // filter by expiration
        pos_list_tws = pos_list_tws.stream()
                .filter(p -> p.getContract().lastTradeDateOrContractMonth().equals(expiration))
                .toList();

        logger.info("open positions");
        logger.info(pos_list_tws.toString());

        // Counts matching position rows, not contracts, so one row holding -5 counts as 1, and
        // zero-quantity rows are not excluded. Symbol, type, right and expiry must match exactly
        // as API strings, for example OPT and P.
        return pos_list_tws.size();
    }

    /**
     * Removes from puts, in place, every strike already used by a non-zero position, an open
     * single-leg order, or a leg of an open BAG order with the same symbol, expiry and right;
     * nothing is returned. For candidates 4490, 4500 and 4510, with an open 4500 position and a
     * 4510 BAG leg, only 4490 remains.
     */
    public void removeOpenPositionAndOrderStrike(Logger logger, EWrapperImpl ibWrapper, List<Double> puts, String expDate, String symbol, String right) {

        // create an instance of our number formater including our desired decimal points
        String pattern = "0.#";
        // Pattern 0.# with the default locale prints 4500.0 as 4500 and keeps one decimal for half
        // strikes; it is used only for the log lines.
        DecimalFormat myFormatter = new DecimalFormat(pattern);

        ArrayList<Position> pos_list_tws = ibWrapper.getPositionsSync(logger);

        // Iterates a copy of the positions, as elsewhere in this class.
        List<Position> pos_list = new CopyOnWriteArrayList<>(pos_list_tws);
        for (Position po: pos_list) {
            if (!po.position.isZero()) {
                if (Objects.equals(po.getContract().getSecType(), "OPT")) {
                    if (Objects.equals(po.getContract().symbol(), symbol)) {
                        if (Objects.equals(po.getContract().lastTradeDateOrContractMonth(), expDate)) {
                            if (po.getContract().right().getApiString().equals(right)) {
                                // A double argument boxes to Double and selects remove(Object)
                                // rather than remove(int index). It removes the first equal entry,
                                // compared with exact Double equality, and returns whether one was
                                // found, so the log line appears only for strikes actually in the
                                // list.
                                if (puts.remove(po.getContract().strike())) {
                                    logger.info("Remove option from scope due to open position: " + right + " " + myFormatter.format(po.getContract().strike()));
                                }
                            }
                        }
                    }
                }
            }
        }

        // Open orders are checked after positions, and the same strike list keeps shrinking across
        // both loops.
        ArrayList<OrderDetails> order_list_tws = ibWrapper.getOpenOrdersSync(logger);
        List<OrderDetails> order_list = new CopyOnWriteArrayList<>(order_list_tws);
        for (OrderDetails od: order_list) {
            // Single-leg option orders count whatever their account or side.
            if (od.getContract().getSecType().equals("OPT")) {
                if (Objects.equals(od.getContract().symbol(), symbol)) {
                    if (Objects.equals(od.getContract().lastTradeDateOrContractMonth(), expDate)) {
                        if (od.getContract().right().getApiString().equals(right)) {
                            if (puts.remove(od.getContract().strike())) {
                                logger.info("Remove option from scope due to active SL orders: " + right + " " + myFormatter.format(od.getContract().strike()));
                            }
                        }
                    }
                }
            }

            // A combo order carries only a conid per leg, so each leg's contract is looked up to
            // learn its symbol, expiry, right and strike.
            if (od.getContract().getSecType().equals("BAG")) {
                for (ComboLeg leg: od.getContract().comboLegs()) {
                    try {
                        Contract cds = new Contract();
                        cds.conid(leg.conid());
                        // Makes one synchronous request per leg, so many BAG orders mean that many
                        // round trips.
                        ArrayList<ContractDetails> leg_details = ibWrapper.fetchContractDetailsSynchronously(cds);
                        // getFirst on an empty result throws NoSuchElementException, which the
                        // catch below logs, skipping only that leg.
                        ContractDetails curDetails = leg_details.getFirst();
                        if (curDetails.contract().getSecType().equals("OPT")) {
                            if (Objects.equals(curDetails.contract().symbol(), symbol)) {
                                if (Objects.equals(curDetails.contract().lastTradeDateOrContractMonth(), expDate)) {
                                    if (curDetails.contract().right().getApiString().equals(right)) {
                                        if (puts.remove(curDetails.contract().strike())) {
                                            logger.info("Remove option from scope due to active BAG orders: " + right + " " + myFormatter.format(curDetails.contract().strike()));
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A failure for one leg doesn't stop the remaining legs or orders.
                        logger.info("bag leg not found");
                        logger.info(e.getMessage());
                    }
                }
            }
        }

    }

    /**
     * Same filtering as removeOpenPositionAndOrderStrike, restricted to positions and orders of
     * account_id. It changes puts in place and also returns that same list, so the caller's
     * reference and the return value are one object.
     */
    public List<Double> removeOpenPositionAndOrderStrikeWithAccountCheck(Logger logger, EWrapperImpl ibWrapper, List<Double> puts, String expDate, String symbol, String right, String account_id) {

        // create an instance of our number formater including our desired decimal points
        String pattern = "0.#";
        DecimalFormat myFormatter = new DecimalFormat(pattern);

        ArrayList<Position> pos_list_tws = ibWrapper.getPositionsSync(logger);

        List<Position> pos_list = new CopyOnWriteArrayList<>(pos_list_tws);
        for (Position po: pos_list) {
            if (!po.position.isZero()) {
                if (Objects.equals(po.getContract().getSecType(), "OPT")) {
                    // The position's account must equal account_id exactly; positions in other
                    // accounts leave their strikes available.
                    if (po.account.equals(account_id)) {
                        if (Objects.equals(po.getContract().symbol(), symbol)) {
                            if (Objects.equals(po.getContract().lastTradeDateOrContractMonth(), expDate)) {
                                if (po.getContract().right().getApiString().equals(right)) {
                                    if (puts.remove(po.getContract().strike())) {
                                        logger.info("Remove option from scope due to open position: " + right + " " + myFormatter.format(po.getContract().strike()));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        ArrayList<OrderDetails> order_list_tws = ibWrapper.getOpenOrdersSync(logger);
        List<OrderDetails> order_list = new CopyOnWriteArrayList<>(order_list_tws);
        for (OrderDetails od: order_list) {
            if (od.getContract().getSecType().equals("OPT")) {
                // Single-leg orders are matched on their order account in the same way.
                if (od.order.account().equals(account_id)) {
                    if (Objects.equals(od.getContract().symbol(), symbol)) {
                        if (Objects.equals(od.getContract().lastTradeDateOrContractMonth(), expDate)) {
                            if (od.getContract().right().getApiString().equals(right)) {
                                if (puts.remove(od.getContract().strike())) {
                                    logger.info("Remove option from scope due to active orders: " + right + " " + myFormatter.format(od.getContract().strike()));
                                }
                            }
                        }
                    }
                }
            }

            if (od.getContract().getSecType().equals("BAG")) {
                // For combos the account test is made once per order before any leg lookups, so
                // BAG orders of other accounts cost no requests.
                if (od.order.account().equals(account_id)) {
                    for (ComboLeg leg : od.getContract().comboLegs()) {
                        try {
                            Contract cds = new Contract();
                            cds.conid(leg.conid());
                            ArrayList<ContractDetails> leg_details = ibWrapper.fetchContractDetailsSynchronously(cds);
                            ContractDetails curDetails = leg_details.getFirst();
                            if (curDetails.contract().getSecType().equals("OPT")) {
                                if (Objects.equals(curDetails.contract().symbol(), symbol)) {
                                    if (Objects.equals(curDetails.contract().lastTradeDateOrContractMonth(), expDate)) {
                                        if (curDetails.contract().right().getApiString().equals(right)) {
                                            if (puts.remove(curDetails.contract().strike())) {
                                                logger.info("Remove option from scope due to active BAG orders: " + right + " " + myFormatter.format(curDetails.contract().strike()));
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            logger.info("bag leg not found");
                            logger.info(e.getMessage());
                        }
                    }
                }
            }
        }

        return  puts;
    }

    /**
     * Futures-option variant: matches secType FOP instead of OPT, applies no account filter, and
     * logs the strike list before and after at FINE.
     */
    public void removeOpenPositionAndOrderStrikeFOP(Logger logger, EWrapperImpl ibWrapper, List<Double> puts, String expDate, String symbol, String right) {

        logger.info("strike types: " + right);
        logger.fine("strikes: " + puts.toString());

        logger.info("removing open positions and orders from the strikes.");

        // create an instance of our number formater including our desired decimal points
        String pattern = "0.#";
        DecimalFormat myFormatter = new DecimalFormat(pattern);

        ArrayList<Position> pos_list_tws = ibWrapper.getPositionsSync(logger);

        List<Position> pos_list = new CopyOnWriteArrayList<>(pos_list_tws);
        for (Position po: pos_list) {
            if (!po.position.isZero()) {
                if (Objects.equals(po.getContract().getSecType(), "FOP")) {
                    if (Objects.equals(po.getContract().symbol(), symbol)) {
                        if (Objects.equals(po.getContract().lastTradeDateOrContractMonth(), expDate)) {
                            if (po.getContract().right().getApiString().equals(right)) {
                                if (puts.remove(po.getContract().strike())) {
                                    logger.info("Remove option from scope due to open position: " + right + " " + myFormatter.format(po.getContract().strike()));
                                }
                            }
                        }
                    }
                }
            }
        }

        ArrayList<OrderDetails> order_list_tws = ibWrapper.getOpenOrdersSync(logger);
        List<OrderDetails> order_list = new CopyOnWriteArrayList<>(order_list_tws);
        for (OrderDetails od: order_list) {
            if (od.getContract().getSecType().equals("FOP")) {
                if (Objects.equals(od.getContract().symbol(), symbol)) {
                    if (Objects.equals(od.getContract().lastTradeDateOrContractMonth(), expDate)) {
                        if (od.getContract().right().getApiString().equals(right)) {
                            if (puts.remove(od.getContract().strike())) {
                                logger.info("Remove option from scope due to active orders: " + right + " " + myFormatter.format(od.getContract().strike()));
                            }
                        }
                    }
                }
            }

            // BAG legs are resolved as in the OPT variants but without a try/catch. A failed
            // lookup or an empty result propagates out of this method and leaves puts only partly
            // filtered.
            if (od.getContract().getSecType().equals("BAG")) {
                for (ComboLeg leg: od.getContract().comboLegs()) {
                        Contract cds = new Contract();
                        cds.conid(leg.conid());
                        ArrayList<ContractDetails> leg_details = ibWrapper.fetchContractDetailsSynchronously(cds);
                        ContractDetails curDetails = leg_details.getFirst();
                        if (curDetails.contract().getSecType().equals("FOP")) {
                            if (Objects.equals(curDetails.contract().symbol(), symbol)) {
                                if (Objects.equals(curDetails.contract().lastTradeDateOrContractMonth(), expDate)) {
                                    if (curDetails.contract().right().getApiString().equals(right)) {
                                        if (puts.remove(curDetails.contract().strike())) {
                                            logger.info("Remove option from scope due to active orders: " + right + " " + myFormatter.format(curDetails.contract().strike()));
                                        }
                                    }
                                }
                            }
                    }
                }
            }
        }
        logger.info("removing open positions and orders from the strikes done");
        logger.fine("puts after filter" + puts.toString());

    }

    /**
     * Validates the option chain and takes all full quoted Strikes.
     *
     * @param strikes
     * @param rights
     * @param expiration
     * @param logger
     * @param ibWrapper
     * @return
     */
    public List<OptionQuote> validateStrikesAndGetGreeksSPXW(List<Double> strikes, String rights, String expiration, Logger logger, EWrapperImpl ibWrapper, boolean debug) {

        // Builds one OptionQuote per strike, in strike-list order. The returned list keeps that
        // order, minus the rejected entries.
        ArrayList<OptionQuote> contracts = new ArrayList<>();

        //create Contracts
        for (Double strike: strikes) {
            Contract cntr = new Contract();

            cntr.symbol("SPX");

            // Symbol SPX together with class SPXW selects the SPXW series for each strike.
            cntr.tradingClass("SPXW");

            cntr.secType("OPT");
            cntr.currency("USD");
            cntr.exchange("SMART");
            cntr.lastTradeDateOrContractMonth(expiration);
            cntr.right(rights);
            cntr.strike(strike); // set strike filter
            cntr.multiplier("100");
            // The wrapper's current ticker id is read once for each contract as its quote is
            // created.
            contracts.add(new OptionQuote(cntr, ibWrapper.getCurrentTickerId()));
        }

        logger.info("Number of contracts in scope found: " + contracts.size());

        // The list returned by the request, not the contracts list built above, is what gets
        // filtered below.
        List<OptionQuote> result = ibWrapper.requestOptionTickDataForManyOptionsSyncBidAskDelta(contracts);

        logger.fine("contracts before bid ask delta filter:");
        logger.fine(result.toString());

        // Three filters in sequence keep a quote only if delta is non-zero, bid is above zero and
        // ask is above zero; a quote with delta 0.12, bid 0 and ask 0.05 is dropped at the second.
        // The debug argument is not consulted, so filtering always applies.
        List<OptionQuote> validated_puts = result.stream()
                .filter(k -> {
                    if (k.getDelta() != 0) {
                        return true;
                    }
                    return false;
                }).collect(Collectors.toList());

        validated_puts = validated_puts.stream()
                .filter(k -> {
                    if (k.bidPrice > 0) {
                        return true;
                    }
                    return false;
                }).collect(Collectors.toList());

        validated_puts = validated_puts.stream()
                .filter(k -> {
                    if (k.askPrice > 0) {
                        return true;
                    }
                    return false;
                }).collect(Collectors.toList());

        logger.fine("contracts after bid ask delta filter:");
        logger.fine(validated_puts.toString());

        logger.info("Number of valid contracts: " + validated_puts.size());
        logger.info("");

        // The result may be empty when nothing is fully quoted, but Collectors.toList never yields
        // null.
        return validated_puts;
    }

    /**
     * XSP variant with fewer checks. When debug is false, it keeps quotes with a non-zero delta
     * and a positive ask and ignores bid. When debug is true, it returns the raw request result
     * unfiltered.
     */
    public List<OptionQuote> validateStrikesAndGetGreeksXSPFastAskOnly(List<Double> strikes, String rights, String expiration, Logger logger, EWrapperImpl ibWrapper, boolean debug) {

        ArrayList<OptionQuote> contracts = new ArrayList<>();

        //create Contracts
        for (Double strike: strikes) {
            Contract cntr = new Contract();

            cntr.symbol("XSP");

            cntr.tradingClass("XSP");

            cntr.secType("OPT");
            cntr.currency("USD");
            cntr.exchange("SMART");
            cntr.lastTradeDateOrContractMonth(expiration);
            cntr.right(rights);
            cntr.strike(strike); // set strike filter
            cntr.multiplier("100");
            contracts.add(new OptionQuote(cntr, ibWrapper.getCurrentTickerId()));
        }

        logger.info("Number of contracts in scope found: " + contracts.size());

        List<OptionQuote> result = ibWrapper.requestOptionTickDataForManyOptionsSyncBasicUltraFastAsk(contracts);

        logger.fine("contracts before bid ask delta filter:");
        logger.fine(result.toString());

        List<OptionQuote> validated_puts = result;

        if (!debug) {
            validated_puts = validated_puts.stream()
                    .filter(k -> {
                        if (k.getDelta() != 0) {
                            return true;
                        }
                        return false;
                    }).collect(Collectors.toList());

            validated_puts = validated_puts.stream()
                    .filter(k -> {
                        if (k.askPrice > 0) {
                            return true;
                        }
                        return false;
                    }).collect(Collectors.toList());
        }


        logger.fine("contracts after bid ask delta filter:");
        logger.fine(validated_puts.toString());

        logger.info("Number of valid contracts: " + validated_puts.size());
        logger.info("");

        return validated_puts;
    }

    /**
     * Same contracts as validateStrikesAndGetGreeksSPXW, but requested through the ask-focused
     * call, and the filters apply only when debug is false.
     */
    public List<OptionQuote> validateStrikesAndGetGreeksSPXWFast(List<Double> strikes, String rights, String expiration, Logger logger, EWrapperImpl ibWrapper, boolean debug) {

        ArrayList<OptionQuote> contracts = new ArrayList<>();

        //create Contracts
        for (Double strike: strikes) {
            Contract cntr = new Contract();

            cntr.symbol("SPX");

            cntr.tradingClass("SPXW");

            cntr.secType("OPT");
            cntr.currency("USD");
            cntr.exchange("SMART");
            cntr.lastTradeDateOrContractMonth(expiration);
            cntr.right(rights);
            cntr.strike(strike); // set strike filter
            cntr.multiplier("100");
            contracts.add(new OptionQuote(cntr, ibWrapper.getCurrentTickerId()));
        }

        logger.info("Number of contracts in scope found: " + contracts.size());

        List<OptionQuote> result = ibWrapper.requestOptionTickDataForManyOptionsSyncBasicUltraFastAsk(contracts);

        logger.fine("contracts before bid ask delta filter:");
        logger.fine(result.toString());

        List<OptionQuote> validated_puts = result;

        // With debug true, the unfiltered list comes back, including quotes with zero bid, ask or
        // delta.
        if (!debug) {
            validated_puts = validated_puts.stream()
                    .filter(k -> {
                        if (k.getDelta() != 0) {
                            return true;
                        }
                        return false;
                    }).collect(Collectors.toList());

            validated_puts = validated_puts.stream()
                    .filter(k -> {
                        if (k.bidPrice > 0) {
                            return true;
                        }
                        return false;
                    }).collect(Collectors.toList());

            validated_puts = validated_puts.stream()
                    .filter(k -> {
                        if (k.askPrice > 0) {
                            return true;
                        }
                        return false;
                    }).collect(Collectors.toList());
        }



        logger.fine("contracts after bid ask delta filter:");
        logger.fine(validated_puts.toString());

        logger.info("Number of valid contracts: " + validated_puts.size());
        logger.info("");

        return validated_puts;
    }
    /**
     * Validates the option chain and takes all full quoted Strikes.
     *
     * @param strikes
     * @param rights
     * @param expiration
     * @param logger
     * @param ibWrapper
     * @return
     */
    public List<OptionQuote> validateStrikesAndGetGreeksGeneric(ContractDetails cd, List<Double> strikes, String rights, String expiration, Logger logger, EWrapperImpl ibWrapper, boolean debug) {

        ArrayList<OptionQuote> contracts = new ArrayList<>();

        //create Contracts
        for (Double strike: strikes) {
            Contract cntr = new Contract();

            // Symbol, trading class and exchange are copied from cd's contract, so the options
            // inherit the underlying's class and exchange. Currency is always USD and the
            // multiplier is always 100.
            cntr.symbol(cd.contract().symbol());

            cntr.tradingClass(cd.contract().tradingClass());

            cntr.secType("OPT");
            cntr.currency("USD");
            cntr.exchange(cd.contract().exchange());
            cntr.lastTradeDateOrContractMonth(expiration);
            cntr.right(rights);
            cntr.strike(strike); // set strike filter
            cntr.multiplier("100");
            contracts.add(new OptionQuote(cntr, ibWrapper.getCurrentTickerId()));
        }

        logger.info("Number of contracts in scope found: " + contracts.size());

        List<OptionQuote> result = ibWrapper.requestOptionTickDataForManyOptionsSyncBasicFast(contracts);

        logger.fine("contracts before bid ask delta filter:");
        logger.fine(result.toString());

        List<OptionQuote> validated_puts = result;

        // just return all when debug.
        if (!debug) {
            // The comparisons against 0.0 behave the same as the integer-literal checks in the
            // other variants; they run only when debug is false.
            validated_puts = validated_puts.stream()
                    .filter(k -> {
                        return k.getDelta() != 0.0;
                    }).collect(Collectors.toList());

            validated_puts = validated_puts.stream()
                    .filter(k -> {
                        return k.bidPrice > 0.0;
                    }).collect(Collectors.toList());

            validated_puts = validated_puts.stream()
                    .filter(k -> {
                        return k.askPrice > 0.0;
                    }).collect(Collectors.toList());
        }



        logger.fine("contracts after bid ask delta filter:");
        logger.fine(validated_puts.toString());

        logger.info("Number of valid contracts: " + validated_puts.size());
        logger.info("");

        return validated_puts;
    }
    
    /**
     * Validates the option chain and takes all full quoted Strikes.
     *
     * @param strikes
     * @param rights
     * @param expiration
     * @param logger
     * @param ibWrapper
     * @return
     */
    public List<OptionQuote> validateStrikesAndGetGreeksGenericScreener(ContractDetails cd, String exchange, List<Double> strikes, String rights, String expiration, Logger logger, EWrapperImpl ibWrapper, String currency, boolean debug) {

        ArrayList<OptionQuote> contracts = new ArrayList<>();

        //create Contracts
        for (Double strike: strikes) {
            Contract cntr = new Contract();

            cntr.symbol(cd.contract().symbol());

            // The trading class is set to the symbol itself rather than read from cd. Exchange and
            // currency come from the arguments, so non-USD markets can be screened.
            cntr.tradingClass(cd.contract().symbol());

            cntr.secType("OPT");
            cntr.currency(currency);
            cntr.exchange(exchange);
            cntr.lastTradeDateOrContractMonth(expiration);
            cntr.right(rights);
            cntr.strike(strike); // set strike filter
            cntr.multiplier("100");
            contracts.add(new OptionQuote(cntr, ibWrapper.getCurrentTickerId()));
        }

        logger.info("Number of contracts in scope found: " + contracts.size());

        // The screener request is followed only by bid and ask checks; there is no delta filter.
        List<OptionQuote> result = ibWrapper.requestOptionTickDataForManyOptionsSyncBasicFastScreener(contracts);

        logger.fine("contracts before bid ask delta filter:");
        logger.fine(result.toString());

        List<OptionQuote> validated_puts = result;

        // just return all when debug.
        if (!debug) {
            validated_puts = validated_puts.stream()
                    .filter(k -> {
                        return k.bidPrice > 0.0;
                    }).collect(Collectors.toList());

            validated_puts = validated_puts.stream()
                    .filter(k -> {
                        return k.askPrice > 0.0;
                    }).collect(Collectors.toList());
        }



        logger.fine("contracts after bid ask delta filter:");
        logger.fine(validated_puts.toString());

        logger.info("Number of valid contracts: " + validated_puts.size());
        logger.info("");

        return validated_puts;
    }

    /**
     * Validates the future option chain and takes all full quoted Strikes.
     *
     * @param strikes
     * @param rights
     * @param expiration
     * @param logger
     * @param ibWrapper
     * @return
     */
    public List<OptionQuote> validateStrikesAndGetGreeksGenericFutureOptionsFast(ContractDetails cd, List<Double> strikes, String rights, String expiration, Logger logger, EWrapperImpl ibWrapper, boolean debug) {

        ArrayList<OptionQuote> contracts = new ArrayList<>();

        //create Contracts
        for (Double strike: strikes) {
            Contract cntr = new Contract();

            cntr.symbol(cd.contract().symbol());

            // FOP contracts take symbol and exchange from cd; no trading class is set.
            cntr.secType("FOP");
            cntr.currency("USD");
            cntr.exchange(cd.contract().exchange());
            cntr.lastTradeDateOrContractMonth(expiration);
            cntr.right(rights);
            cntr.strike(strike); // set strike filter
            // The multiplier is copied as a string from the underlying's contract, instead of the
            // fixed 100 used for the index options.
            cntr.multiplier(cd.contract().multiplier());
            contracts.add(new OptionQuote(cntr, ibWrapper.getCurrentTickerId()));
        }

        logger.info("Number of contracts in scope found: " + contracts.size());

        List<OptionQuote> result = ibWrapper.requestOptionTickDataForManyOptionsSyncBasicUltraFastAsk(contracts);

        logger.fine("contracts before bid ask delta filter:");
        logger.fine(result.toString());

        List<OptionQuote> validated_puts = result;

        // just return all when debug.
        if (!debug) {
            validated_puts = validated_puts.stream()
                    .filter(k -> {
                        if (k.getDelta() != 0) {
                            return true;
                        }
                        return false;
                    }).collect(Collectors.toList());

            validated_puts = validated_puts.stream()
                    .filter(k -> {
                        if (k.bidPrice > 0) {
                            return true;
                        }
                        return false;
                    }).collect(Collectors.toList());

            validated_puts = validated_puts.stream()
                    .filter(k -> {
                        if (k.askPrice > 0) {
                            return true;
                        }
                        return false;
                    }).collect(Collectors.toList());
        }



        logger.fine("contracts after bid ask delta filter:");
        logger.fine(validated_puts.toString());

        logger.info("Number of valid contracts: " + validated_puts.size());
        logger.info("");

        return validated_puts;
    }

    /**
     *
     * @param strikes
     * @param rights
     * @param expiration
     * @param underlying
     * @param logger
     * @param ibWrapper
     * @param debug
     * @return
     */
    public List<OptionQuote> validateStrikesAndGetGreeksOnlyAsk(List<Double> strikes, String rights, String expiration, String underlying, Logger logger, EWrapperImpl ibWrapper, boolean debug) {

        ArrayList<OptionQuote> contracts = new ArrayList<>();

        //create Contracts
        for (Double strike: strikes) {
            Contract cntr = new Contract();

            // underlying selects symbol and class among SPX/SPXW, XSP/XSP and SPY/SPY; any other
            // text leaves both unset on the contract.
            if (underlying.equals("SPX")) {
                cntr.symbol("SPX");
                cntr.tradingClass("SPXW");
            }
            if (underlying.equals("XSP")) {
                cntr.symbol("XSP");
                cntr.tradingClass("XSP");
            }
            if (underlying.equals("SPY")) {
                cntr.symbol("SPY");
                cntr.tradingClass("SPY");
            }

            cntr.secType("OPT");
            cntr.currency("USD");
            cntr.exchange("SMART");
            cntr.lastTradeDateOrContractMonth(expiration);
            cntr.right(rights);
            cntr.strike(strike); // set strike filter
            cntr.multiplier("100");
            contracts.add(new OptionQuote(cntr, ibWrapper.getCurrentTickerId()));
        }

        logger.info("Number of contracts in scope found: " + contracts.size());

        List<OptionQuote> result = ibWrapper.requestOptionTickDataForManyOptionsSyncBasicUltraFastAsk(contracts);

        logger.fine("contracts before ask filter:");
        logger.fine(result.toString());

        // Only a positive ask is required, and debug is not consulted.
        List<OptionQuote> validated_puts = result;

        // filter by ask
        validated_puts = validated_puts.stream()
                .filter(k -> {
                    if (k.askPrice > 0) {
                        return true;
                    }
                    return false;
                }).collect(Collectors.toList());

        logger.fine("contracts after ask filter:");
        logger.fine(validated_puts.toString());

        logger.info("Number of valid contracts: " + validated_puts.size());
        logger.info("");

        return validated_puts;
    }

    /**
     *
     * @param strikes
     * @param rights
     * @param expiration
     * @param logger
     * @param ibWrapper
     * @param debug
     * @return
     */
    public List<OptionQuote> validateStrikesAndGetGreeksSPXWOnlyBidAsk(List<Double> strikes, String rights, String expiration, Logger logger, EWrapperImpl ibWrapper, boolean debug) {

        ArrayList<OptionQuote> contracts = new ArrayList<>();

        //create Contracts
        for (Double strike: strikes) {
            Contract cntr = new Contract();

                cntr.symbol("SPX");
                cntr.tradingClass("SPXW");

            cntr.secType("OPT");
            cntr.currency("USD");
            cntr.exchange("SMART");
            cntr.lastTradeDateOrContractMonth(expiration);
            cntr.right(rights);
            cntr.strike(strike); // set strike filter
            cntr.multiplier("100");
            contracts.add(new OptionQuote(cntr, ibWrapper.getCurrentTickerId()));
        }

        logger.info("Number of contracts in scope found: " + contracts.size());

        // Bid/ask request. Both sides must be positive, debug is ignored, and there is no delta
        // check.
        List<OptionQuote> result = ibWrapper.requestOptionTickDataForManyOptionsSyncBasicUltraFastBidAsk(contracts);

        logger.fine("contracts before bid ask filter:");
        logger.fine(result.toString());

        List<OptionQuote> validated_puts = result;

        // filter by ask and bid
        validated_puts = validated_puts.stream()
                .filter(k -> {
                    if (k.askPrice > 0) {
                        return true;
                    }
                    return false;
                }).collect(Collectors.toList());

        validated_puts = validated_puts.stream()
                .filter(k -> {
                    if (k.bidPrice > 0) {
                        return true;
                    }
                    return false;
                }).collect(Collectors.toList());

        logger.fine("contracts after bid ask filter:");
        logger.fine(validated_puts.toString());

        logger.info("Number of valid contracts: " + validated_puts.size());
        logger.info("");

        return validated_puts;
    }

    public List<OptionQuote> validateStrikesAndGetSPXWAskAndDelta(List<Double> strikes, String rights, String expiration, Logger logger, EWrapperImpl ibWrapper, boolean debug) {

        ArrayList<OptionQuote> contracts = new ArrayList<>();

        //create Contracts
        for (Double strike: strikes) {
            Contract cntr = new Contract();

            cntr.symbol("SPX");
            cntr.tradingClass("SPXW");

            cntr.secType("OPT");
            cntr.currency("USD");
            cntr.exchange("SMART");
            cntr.lastTradeDateOrContractMonth(expiration);
            cntr.right(rights);
            cntr.strike(strike); // set strike filter
            cntr.multiplier("100");
            contracts.add(new OptionQuote(cntr, ibWrapper.getCurrentTickerId()));
        }

        logger.info("Number of contracts in scope found: " + contracts.size());

        // Ask-and-delta request. Keeps quotes with a positive ask and a non-zero delta, leaves bid
        // unchecked and ignores debug.
        List<OptionQuote> result = ibWrapper.requestOptionTickDataForManyOptionsSyncBasicUltraFastAskDelta(contracts);

        logger.fine("contracts before ask delta filter:");
        logger.fine(result.toString());

        List<OptionQuote> validated_puts = result;

        // filter by ask and delta
        validated_puts = validated_puts.stream()
                .filter(k -> {
                    if (k.askPrice > 0) {
                        return true;
                    }
                    return false;
                }).collect(Collectors.toList());

        validated_puts = validated_puts.stream()
                .filter(k -> {
                    if (k.getDelta() != 0) {
                        return true;
                    }
                    return false;
                }).collect(Collectors.toList());

        logger.fine("contracts after ask delta filter:");
        logger.fine(validated_puts.toString());

        logger.info("Number of valid contracts: " + validated_puts.size());
        logger.info("");

        return validated_puts;
    }

    /**
     *
     * @param strikes
     * @param rights
     * @param expiration
     * @param underlying
     * @param logger
     * @param ibWrapper
     * @param debug
     * @return
     */
    public List<OptionQuote> validateStrikesAndGetBidAskAndDelta(List<Double> strikes, String rights, String expiration, String underlying, Logger logger, EWrapperImpl ibWrapper, boolean debug) {

        ArrayList<OptionQuote> contracts = new ArrayList<>();

        //create Contracts
        for (Double strike: strikes) {
            Contract cntr = new Contract();

            // Same underlying mapping as validateStrikesAndGetGreeksOnlyAsk; other text leaves
            // symbol and class unset.
            if (underlying.equals("SPX")) {
                cntr.symbol("SPX");
                cntr.tradingClass("SPXW");
            }
            if (underlying.equals("XSP")) {
                cntr.symbol("XSP");
                cntr.tradingClass("XSP");
            }
            if (underlying.equals("SPY")) {
                cntr.symbol("SPY");
                cntr.tradingClass("SPY");
            }

            cntr.secType("OPT");
            cntr.currency("USD");
            cntr.exchange("SMART");
            cntr.lastTradeDateOrContractMonth(expiration);
            cntr.right(rights);
            cntr.strike(strike); // set strike filter
            cntr.multiplier("100");
            contracts.add(new OptionQuote(cntr, ibWrapper.getCurrentTickerId()));
        }

        logger.info("Number of contracts in scope found: " + contracts.size());

        // Keeps only quotes with a positive bid, a positive ask and a non-zero delta, whatever
        // debug is.
        List<OptionQuote> result = ibWrapper.requestOptionTickDataForManyOptionsSyncBasicUltraFastBidAskDelta(contracts);

        logger.fine("contracts before bid ask delta filter:");
        logger.fine(result.toString());

        List<OptionQuote> validated_puts = result;

        // filter by bid, ask and delta
        validated_puts = validated_puts.stream()
                .filter(k -> {
                    if (k.bidPrice > 0) {
                        return true;
                    }
                    return false;
                }).collect(Collectors.toList());

        validated_puts = validated_puts.stream()
                .filter(k -> {
                    if (k.askPrice > 0) {
                        return true;
                    }
                    return false;
                }).collect(Collectors.toList());

        validated_puts = validated_puts.stream()
                .filter(k -> {
                    if (k.getDelta() != 0) {
                        return true;
                    }
                    return false;
                }).collect(Collectors.toList());

        logger.fine("contracts after bid ask delta filter:");
        logger.fine(validated_puts.toString());

        logger.info("Number of valid contracts: " + validated_puts.size());
        logger.info("");

        return validated_puts;
    }

    /**
     *
     * @param strikes
     * @param rights
     * @param expiration
     * @param logger
     * @param ibWrapper
     * @param debug
     * @return
     */
    public List<OptionQuote> validateStrikesAndGetGreeksSPYOnlyAsk(List<Double> strikes, String rights, String expiration, Logger logger, EWrapperImpl ibWrapper, boolean debug) {

        ArrayList<OptionQuote> contracts = new ArrayList<>();

        //create Contracts
        for (Double strike: strikes) {
            Contract cntr = new Contract();

            cntr.symbol("SPY");
            cntr.tradingClass("SPY");

            cntr.secType("OPT");
            cntr.currency("USD");
            cntr.exchange("SMART");
            cntr.lastTradeDateOrContractMonth(expiration);
            cntr.right(rights);
            cntr.strike(strike); // set strike filter
            cntr.multiplier("100");
            contracts.add(new OptionQuote(cntr, ibWrapper.getCurrentTickerId()));
        }

        logger.info("Number of contracts in scope found: " + contracts.size());


        // SPY variant: a positive ask is required unless debug is true.
        List<OptionQuote> result = ibWrapper.requestOptionTickDataForManyOptionsSyncBasicUltraFastAsk(contracts);

        logger.fine("contracts before ask filter:");
        logger.fine(result.toString());

        List<OptionQuote> validated_puts = result;

        if (!debug) {
            validated_puts = validated_puts.stream()
                    .filter(k -> {
                        if (k.askPrice > 0) {
                            return true;
                        }
                        return false;
                    }).collect(Collectors.toList());
        }

        logger.fine("contracts after ask filter:");
        logger.fine(validated_puts.toString());

        logger.info("Number of valid contracts: " + validated_puts.size());
        logger.info("");

        return validated_puts;
    }


    /**
     *
     * @param strikes
     * @param rights
     * @param expiration
     * @param logger
     * @param ibWrapper
     * @param debug
     * @return
     */
    public List<OptionQuote> validateStrikesAndGetGreeksSPYBidAsk(List<Double> strikes, String rights, String expiration, Logger logger, EWrapperImpl ibWrapper, boolean debug) {

        ArrayList<OptionQuote> contracts = new ArrayList<>();

        //create Contracts
        for (Double strike: strikes) {
            Contract cntr = new Contract();

            cntr.symbol("SPY");
            cntr.tradingClass("SPY");

            cntr.secType("OPT");
            cntr.currency("USD");
            cntr.exchange("SMART");
            cntr.lastTradeDateOrContractMonth(expiration);
            cntr.right(rights);
            cntr.strike(strike); // set strike filter
            cntr.multiplier("100");
            contracts.add(new OptionQuote(cntr, ibWrapper.getCurrentTickerId()));
        }

        logger.info("Number of contracts in scope found: " + contracts.size());


        // SPY bid/ask variant; both sides must be positive and debug is ignored.
        List<OptionQuote> result = ibWrapper.requestOptionTickDataForManyOptionsSyncBasicUltraFastBidAsk(contracts);

        logger.fine("contracts before bid ask  filter:");
        logger.fine(result.toString());

        List<OptionQuote> validated_puts = result;

        // filter by ask and bid
        validated_puts = validated_puts.stream()
                .filter(k -> {
                    if (k.askPrice > 0) {
                        return true;
                    }
                    return false;
                }).collect(Collectors.toList());

        validated_puts = validated_puts.stream()
                .filter(k -> {
                    if (k.bidPrice > 0) {
                        return true;
                    }
                    return false;
                }).collect(Collectors.toList());

        logger.fine("contracts after bid ask filter:");
        logger.fine(validated_puts.toString());

        logger.info("Number of valid contracts: " + validated_puts.size());
        logger.info("");

        return validated_puts;
    }


    /**
     *
     * @param strikes
     * @param rights
     * @param expiration
     * @param logger
     * @param ibWrapper
     * @param debug
     * @return
     */
    public List<OptionQuote> validateStrikesAndGetGreeksXSPBidAsk(List<Double> strikes, String rights, String expiration, Logger logger, EWrapperImpl ibWrapper, boolean debug) {

        ArrayList<OptionQuote> contracts = new ArrayList<>();

        //create Contracts
        for (Double strike: strikes) {
            Contract cntr = new Contract();

            cntr.symbol("XSP");
            cntr.tradingClass("XSP");

            cntr.secType("OPT");
            cntr.currency("USD");
            cntr.exchange("SMART");
            cntr.lastTradeDateOrContractMonth(expiration);
            cntr.right(rights);
            cntr.strike(strike); // set strike filter
            cntr.multiplier("100");
            contracts.add(new OptionQuote(cntr, ibWrapper.getCurrentTickerId()));
        }

        logger.info("Number of contracts in scope found: " + contracts.size());

        // XSP bid/ask variant, with the same rules as the SPY one.
        List<OptionQuote> result = ibWrapper.requestOptionTickDataForManyOptionsSyncBasicUltraFastBidAsk(contracts);

        logger.fine("contracts before bid ask filter:");
        logger.fine(result.toString());

        List<OptionQuote> validated_puts = result;

        // filter by ask and bid
        validated_puts = validated_puts.stream()
                .filter(k -> {
                    if (k.askPrice > 0) {
                        return true;
                    }
                    return false;
                }).collect(Collectors.toList());

        validated_puts = validated_puts.stream()
                .filter(k -> {
                    if (k.bidPrice > 0) {
                        return true;
                    }
                    return false;
                }).collect(Collectors.toList());

        logger.fine("contracts after bid ask filter:");
        logger.fine(validated_puts.toString());

        logger.info("Number of valid contracts: " + validated_puts.size());
        logger.info("");

        return validated_puts;
    }

    /**
     * Validates the option chain and takes all Strikes with a delta.
     *
     * @param strikes
     * @param rights
     * @param expiration
     * @param logger
     * @param ibWrapper
     * @return
     */
    public List<OptionQuote> validateStrikesAndGetGreeksSPXWGenericSlowAndOutsideRTH(List<Double> strikes, String rights, String expiration, Logger logger, EWrapperImpl ibWrapper, boolean verbose) {

        ArrayList<OptionQuote> contracts = new ArrayList<>();

        //create Contracts
        for (Double strike: strikes) {
            Contract cntr = new Contract();

            cntr.symbol("SPX");

            cntr.tradingClass("SPXW");

            cntr.secType("OPT");
            cntr.currency("USD");
            cntr.exchange("SMART");
            cntr.lastTradeDateOrContractMonth(expiration);
            cntr.right(rights);
            cntr.strike(strike); // set strike filter
            cntr.multiplier("100");
            contracts.add(new OptionQuote(cntr, ibWrapper.getCurrentTickerId()));
        }

        logger.info("Number of contracts in scope found: " + contracts.size());

        // Slow request variant; only a non-zero delta is required afterwards, so quotes with zero
        // bid or ask pass.
        List<OptionQuote> result = ibWrapper.requestOptionTickDataForManyOptionsSyncSlow(contracts);

        // verbose logs the raw request result at INFO and doesn't change the filtering here.
        if (verbose) { logger.info(result.toString()); }

        List<OptionQuote> validated_puts = result;

        validated_puts = validated_puts.stream()
                .filter(k -> {
                    if (k.getDelta() != 0) {
                        return true;
                    }
                    return false;
                }).collect(Collectors.toList());

        logger.fine("Contracts: " + validated_puts.toString());
        logger.info("Number of valid contracts: " + validated_puts.size());
        logger.info("");

        return validated_puts;
    }

    /**
     * Validates the option chain and takes all full quoted Strikes.
     *
     * @param strikes
     * @param rights
     * @param expiration
     * @param logger
     * @param ibWrapper
     * @return
     */
    public List<OptionQuote> validateStrikesAndGetGreeksRUTW(List<Double> strikes, String rights, String expiration, Logger logger, EWrapperImpl ibWrapper, boolean verbose) {

        ArrayList<OptionQuote> contracts = new ArrayList<>();

        //create Contracts
        for (Double strike: strikes) {
            Contract cntr = new Contract();

            cntr.symbol("RUT");

            cntr.tradingClass("RUTW");

            cntr.secType("OPT");
            cntr.currency("USD");
            cntr.exchange("SMART");
            cntr.lastTradeDateOrContractMonth(expiration);
            cntr.right(rights);
            cntr.strike(strike); // set strike filter
            cntr.multiplier("100");
            contracts.add(new OptionQuote(cntr, ibWrapper.getCurrentTickerId()));
        }

        logger.info("Number of contracts in scope found: " + contracts.size());

        // RUT options in the RUTW class, fetched through the fast request.
        List<OptionQuote> result = ibWrapper.requestOptionTickDataForManyOptionsSyncBasicFast(contracts);

        if (verbose) { logger.info(result.toString()); }

        List<OptionQuote> validated_puts = result;

        // Here verbose both logs the raw list and switches filtering off, so verbose true returns
        // every requested quote.
        if (!verbose) {
            validated_puts = validated_puts.stream()
                    .filter(k -> {
                        if (k.getDelta() != 0) {
                            return true;
                        }
                        return false;
                    }).collect(Collectors.toList());

            validated_puts = validated_puts.stream()
                    .filter(k -> {
                        if (k.bidPrice > 0) {
                            return true;
                        }
                        return false;
                    }).collect(Collectors.toList());

            validated_puts = validated_puts.stream()
                    .filter(k -> {
                        if (k.askPrice > 0) {
                            return true;
                        }
                        return false;
                    }).collect(Collectors.toList());
        }



        logger.fine("Contracts: " + validated_puts.toString());
        logger.info("Number of valid contracts: " + validated_puts.size());

        return validated_puts;
    }

    /**
     * This function will stop the code execution and will
     * disconnect from the TWS and then finish/kill the application.
     * @param logger
     * @param ibWrapper
     */
    public void disconnectAndClose(Logger logger, EWrapperImpl ibWrapper, boolean closeGUI, JFrame frame) {
        logger.info("Finished, ready to close.");
        // disconnect from TWS
        ibWrapper.disconnect();
        // With closeGUI true, the frame is hidden and disposed and the JVM exits with status 0, so
        // frame must be non-null in that case.
        if (closeGUI) {
            // hide window
            frame.setVisible(false);
            // dispose
            frame.dispose();
            // kill never ending background process to close the program
            System.exit(0);
        }else {
            // stop the execution of the program until forced close.
            try {
                // With closeGUI false, the calling thread sleeps for Long.MAX_VALUE milliseconds,
                // about 292 million years, so in practice until it is interrupted or the process
                // is killed. An interrupt is rethrown unchecked.
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Hides and disposes the frame without disconnecting or exiting.
     */
    public void closeGUI(JFrame frame) {
        // hide window
        frame.setVisible(false);
        // dispose
        frame.dispose();
    }

    /**
     * print the TWS time to the log.
     * @param ibWrapper
     * @param logger
     */
    public void printTWSTime(EWrapperImpl ibWrapper, Logger logger){
        ZoneId timeZoneId =  ZoneId.of("Europe/Berlin");
        // getCurrentTimeSync supplies epoch seconds, shown here as Berlin wall-clock time at FINE.
        LocalDateTime now = LocalDateTime.ofInstant(Instant.ofEpochSecond(ibWrapper.getCurrentTimeSync()), timeZoneId);
        logger.fine("TWS Time: " + now);
    }

    /**
     * Check if the underlying is generally trading today. Switch for holidays and other trading halts.
     * @param cd
     * @param logger
     * @return
     */
    public boolean checkIfUnderlyingIsTrading(ContractDetails cd, Logger logger) {
        logger.info("Check if underlying is Trading.");

        DateTimeFormatter date_formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        DateTimeFormatter dt_formatter = DateTimeFormatter.ofPattern("yyyyMMdd:HHmm");
        // The current time is taken in the contract's own zone id, so the date string and the
        // session times below compare in that zone.
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of(cd.timeZoneId()));
        String now_date = date_formatter.format(now);
        String now_datetime = dt_formatter.format(now);
        logger.fine("now date: " + now_date);
        logger.fine("now datetime: " + now_datetime);

        String[] hour_parts = null;
        // liquidHours is a semicolon-separated list of sessions, each either
        // yyyyMMdd:HHmm-yyyyMMdd:HHmm or yyyyMMdd:CLOSED. They are checked in turn, and the first
        // session that decides returns.
        String[] hour_parts_sessions = cd.liquidHours().split(";");
        for (String session: hour_parts_sessions) {
            // A CLOSED entry for today's date ends the check with false.
            if (session.contains("CLOSED") && session.contains(now_date)) {
                logger.fine("market closed today.");
                logger.fine(session);
                return false;
            }
            if (session.contains("-")){
                hour_parts = session.split("-");
                logger.info(Arrays.toString(hour_parts));
                // Session start and end are parsed with the same yyyyMMdd:HHmm pattern and placed
                // in the contract's zone.
                ZonedDateTime market_begin = LocalDateTime.parse(hour_parts[0], dt_formatter).atZone(ZoneId.of(cd.timeZoneId()));
                ZonedDateTime market_end = LocalDateTime.parse(hour_parts[1], dt_formatter).atZone(ZoneId.of(cd.timeZoneId()));
                // A time strictly inside the session returns true; with a 0930-1600 session today,
                // 10:00 returns true.
                if (now.isAfter(market_begin) && now.isBefore(market_end)) {
                    logger.info("underlying is trading.");
                    return true;
                }else if (!now.isAfter(market_end) && (now.isBefore(market_begin) || now.isAfter(market_end))) {
                    // Reached when the current time is not after this session's end and not
                    // strictly inside it, meaning before or at its start, or exactly at its end;
                    // at 08:00 this returns false. Past the end, for example at 17:00, the loop
                    // moves on to the next session. There the time is before its start, so false
                    // is returned.
                    logger.fine("not in liquid trading hours.");
                    logger.fine(session);
                    return false;
                }
            }
        }
        // Reached only when no session decides, for example with an empty liquidHours string or
        // only past sessions.
        logger.warning("Error occurded during Check if underlying is Trading.");
        return false;
    }

    /**
     * return the language strings for the language of the default locale.
     * @param logger
     * @return
     */
    public LanguageStrings getLocalization(Logger logger) {
        // Only the language part of the default locale is used, such as en after setLocaleEnglish.
        String localization = Locale.getDefault().getLanguage();
        logger.info(localization);
        return new LanguageStrings(localization, (byte) 0);
    }

    /**
     * get a specific position from the account.
     * @param logger
     * @param account
     * @param und
     * @return
     */
    public Position getPosition(Logger logger, String account, String und, ArrayList<Position> pos_list_tws) {
        // Returns the first non-zero stock position of account whose symbol equals und, or null if
        // there is none; options and other types are ignored.
        Position relevantPos = null;
        for (Position au: pos_list_tws) {
            if (!au.position.isZero()) {
                if (au.getContract().getSecType().equals("STK")) {
                    if (au.account.equals(account)) {
                        if (au.getContract().symbol().equals(und)) {
                            relevantPos = au;
                            break;
                        }
                    }
                }
            }
        }
        return  relevantPos;
    }

    /**
     * prevent the PC from going to sleep
     * by moving the mouse to its current position every minute.
     */
    public void preventSleep() {
        // Starts a thread that loops with no stop condition; each call starts one more such
        // thread.
        new Thread(() -> {
            Robot robot = null;
            try {
                robot = new Robot();
            } catch (AWTException e) {
                throw new RuntimeException(e);
            }
            while (true) {
                // Moves the pointer to where it already is, so the synthetic move produces
                // activity without visible motion.
                Point pointerLocationBegin = MouseInfo.getPointerInfo().getLocation();
                robot.mouseMove(pointerLocationBegin.x, pointerLocationBegin.y);
                // robot.delay pauses this thread for 60000 ms, so there is one move per minute.
                robot.delay(60000);
            }
        }).start();
    }


    /**
     * Returns the Net Liquidation Value in USD.
     * Some Accounts are in a different currency. This method will convert it to USD.
     * @param logger
     * @param configuration
     * @param ibWrapper
     */
    public Double getNLVFromASinUSD(Logger logger, Preferences configuration, ArrayList<AccountSummary> as, EWrapperImpl ibWrapper) {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat similarDecimalFormatter = new DecimalFormat("###,##0.00", otherSymbols);
        // Picks the NetLiquidation row for the account_id stored in Preferences, which is an empty
        // string when unset. No match throws NoSuchElementException from orElseThrow.
        AccountSummary relevantList = as.stream()
                .filter(elem -> elem.getTag().equals("NetLiquidation"))
                .filter(elem -> elem.getAccount().equals(configuration.get("account_id", "")))
                .findAny()
                .orElseThrow();
        Double nlv = relevantList.getValue();

        if (!relevantList.getCurrency().equals("USD")) {
            logger.info("Net Liquidation Value (NLV) in der Kontow\u00e4hrung: " + similarDecimalFormatter.format(nlv) + " " + relevantList.getCurrency());
            // usd conversion
            ContractHelper ch = new ContractHelper();
            // ContractHelper builds a conversion contract for the account currency. The price that
            // getAndPrintUnderlyingPrice returns for it is used as the factor to USD.
            Contract check_cur = ch.get_Currency_in_USD(relevantList.getCurrency());
            Helpers hp = new Helpers();
            // validate Contract
            ContractDetails relevant_contract_cur = hp.validateContractWithRetry(ibWrapper, logger, check_cur);
            // sync call
            TradeBotModules tbm = new TradeBotModules();
            double USDtoacccurrency = tbm.getAndPrintUnderlyingPrice(logger, ibWrapper, check_cur, relevant_contract_cur);
            // Multiplies by that price, so 100,000 in the account currency at a price of 1.08
            // gives 108,000 USD. A USD account skips the lookup and returns the value unchanged.
            nlv = nlv * USDtoacccurrency;
            logger.info("Net Liquidation Value (NLV) in USD: " + similarDecimalFormatter.format(nlv) + " USD");
        }
        return nlv;
    }

    /**
     * Return the Net Liquidation Value.
     * @param logger
     * @param configuration
     * @param as
     * @param ibWrapper
     * @return
     */
    public Double getNLVFromAS(Logger logger, PropertiesConfiguration configuration, ArrayList<AccountSummary> as, EWrapperImpl ibWrapper) {

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat similarDecimalFormatter = new DecimalFormat("#0.00", otherSymbols);

        // Same lookup as the Preferences version, but keyed by
        // configuration.getString("account_id") and with no currency conversion; the currency is
        // only printed.
        AccountSummary relevantList = as.stream()
                .filter(elem -> elem.getTag().equals("NetLiquidation"))
                .filter(elem -> elem.getAccount().equals(configuration.getString("account_id")))
                .findAny()
                .orElseThrow();

        Double nlv = relevantList.getValue();

        logger.info("Net Liquidation Value (NLV): " + similarDecimalFormatter.format(nlv) + " " + relevantList.getCurrency());

        return nlv;
    }

    public Double getNLVFromAS(Logger logger, String account_id, ArrayList<AccountSummary> as) {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat similarDecimalFormatter = new DecimalFormat("###,##0.00", otherSymbols);
        // Null input returns 0.0 without logging. A missing NetLiquidation row is caught below and
        // also yields 0.0, so 0.0 can mean either unknown or a real zero.
        if (as == null) {
            return 0.0;
        }
        try {
            AccountSummary relevantList = as.stream()
                    .filter(elem -> elem.getTag().equals("NetLiquidation"))
                    .filter(elem -> elem.getAccount().equals(account_id))
                    .findAny()
                    .orElseThrow();

            Double nlv = relevantList.getValue();

            logger.info("Net Liquidation Value (NLV): " + similarDecimalFormatter.format(nlv) + " " + relevantList.getCurrency());



            return nlv;
        }catch (Exception e) {
            logger.info("error retriving getNLV");
            return 0.0;
        }
    }


    /**
     * Returns the Margin Requirement in USD.
     * Some Accounts are in a different currency. This method will convert it to USD.
     * @param logger
     * @param configuration
     * @param as
     * @param ibWrapper
     */
    public Double getMaintMarginFromASinUSD(Logger logger, PropertiesConfiguration configuration, ArrayList<AccountSummary> as, EWrapperImpl ibWrapper) {

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat similarDecimalFormatter = new DecimalFormat("#0.00", otherSymbols);

        // Takes the MaintMarginReq row for the configured account; if it is absent, orElseThrow
        // ends the call.
        AccountSummary relevantList = as.stream()
                .filter(elem -> elem.getTag().equals("MaintMarginReq"))
                .filter(elem -> elem.getAccount().equals(configuration.getString("account_id")))
                .findAny()
                .orElseThrow();

        Double mmr = relevantList.getValue();
        logger.info("MaintMarginReq: " + similarDecimalFormatter.format(mmr) + " " + relevantList.getCurrency());

        if (!relevantList.getCurrency().equals("USD")) {
            // usd conversion
            ContractHelper ch = new ContractHelper();
            Contract check_cur = ch.get_Currency_in_USD(relevantList.getCurrency());
            logger.info("Validate: " + check_cur.symbol());
            ArrayList<ContractDetails> cd_list = ibWrapper.fetchContractDetailsSynchronously(check_cur);
            // getFirst throws on an empty result before the null check below is reached, so that
            // check only handles a null first element.
            ContractDetails relevant_contract_cur = cd_list.getFirst();
            if (relevant_contract_cur == null) {
                throw new RuntimeException(lang_strings.lookup("ul_not_found"));
            }else {
                logger.info("Validated: " + relevant_contract_cur.longName());

                // sync call
                TradeBotModules tbm = new TradeBotModules();
                double USDtoacccurrency = tbm.getAndPrintUnderlyingPrice(logger, ibWrapper, check_cur, relevant_contract_cur);
                // Converted the same way as in getNLVFromASinUSD: the margin times the conversion
                // price.
                mmr = mmr * USDtoacccurrency;
                logger.info("MaintMarginReq in USD: " + similarDecimalFormatter.format(mmr) );
            }
        }

        return mmr;
    }

    /**
     * Returns the Margin Requirement.
     * @param logger
     * @param configuration
     * @param as
     * @param ibWrapper
     * @return
     */
    public Double getMaintMarginFromAS(Logger logger, PropertiesConfiguration configuration, ArrayList<AccountSummary> as, EWrapperImpl ibWrapper) {

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat similarDecimalFormatter = new DecimalFormat("#0.00", otherSymbols);

        // Unconverted counterpart, so the value stays in the account currency.
        AccountSummary relevantList = as.stream()
                .filter(elem -> elem.getTag().equals("MaintMarginReq"))
                .filter(elem -> elem.getAccount().equals(configuration.getString("account_id")))
                .findAny()
                .orElseThrow();

        Double mmr = relevantList.getValue();
        logger.info("MaintMarginReq: " + similarDecimalFormatter.format(mmr) + " " + relevantList.getCurrency());

        return mmr;
    }

    public Double getMaintMarginFromAS(Logger logger, String account_id, ArrayList<AccountSummary> as) {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat similarDecimalFormatter = new DecimalFormat("###,##0.00", otherSymbols);
        // Same null and not-found handling as getNLVFromAS with an account id: both cases return
        // 0.0.
        if (as == null) {
            return 0.0;
        }
        try {
            AccountSummary relevantList = as.stream()
                    .filter(elem -> elem.getTag().equals("MaintMarginReq"))
                    .filter(elem -> elem.getAccount().equals(account_id))
                    .findAny()
                    .orElseThrow();

            Double nlv = relevantList.getValue();

            logger.info("MaintMarginReq: " + similarDecimalFormatter.format(nlv) + " " + relevantList.getCurrency());



            return nlv;
        }catch (Exception e) {
            logger.info("error retriving maintMargin");
            return 0.0;
        }
    }

    /**
     * Return the Net Liquidation Value.
     * @param logger
     * @param configuration
     * @param ibWrapper
     * @return
     */
    public Double getNLV(Logger logger, PropertiesConfiguration configuration, EWrapperImpl ibWrapper) {

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat similarDecimalFormatter = new DecimalFormat("#0.00", otherSymbols);

        // Requests a fresh account summary for all accounts on every call, then keeps the
        // configured one.
        ArrayList<AccountSummary> as = ibWrapper.reqAccountSummary("All");

        AccountSummary relevantList = as.stream()
                .filter(elem -> elem.getTag().equals("NetLiquidation"))
                .filter(elem -> elem.getAccount().equals(configuration.getString("account_id")))
                .findAny()
                .orElseThrow();

        Double nlv = relevantList.getValue();

        logger.info("Net Liquidation Value (NLV): " + similarDecimalFormatter.format(nlv) + " " + relevantList.getCurrency());

        return nlv;
    }

    public Double getMaintMargin(Logger logger, PropertiesConfiguration configuration, EWrapperImpl ibWrapper) {

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat similarDecimalFormatter = new DecimalFormat("#0.00", otherSymbols);

        // Same fresh request as getNLV; here the value is logged without formatting.
        ArrayList<AccountSummary> as = ibWrapper.reqAccountSummary("All");

        AccountSummary relevantList = as.stream()
                .filter(elem -> elem.getTag().equals("MaintMarginReq"))
                .filter(elem -> elem.getAccount().equals(configuration.getString("account_id")))
                .findAny()
                .orElseThrow();

        Double mainMargin = relevantList.getValue();

        logger.info("MaintMargin: " + mainMargin + " " + relevantList.getCurrency());

        return mainMargin;
    }

    public ContractDetails validateContractWithRetry(EWrapperImpl ibWrapper, Logger logger, Contract underlying) {
        int tries = 0;
        ContractDetails relevant_contract = null;
        boolean done = false;
        // tries++ < 3 allows at most three attempts, with tries 0, 1 and 2. done ends the loop on
        // the first success.
        while (!done && tries++ < 3) {
            try {
                ArrayList<ContractDetails> cd_list = ibWrapper.fetchContractDetailsSynchronously(underlying);
                // An empty detail list throws from getFirst and a null first element is turned
                // into an exception, so both lead to the retry path.
                relevant_contract = cd_list.getFirst();
                if (relevant_contract == null) {
                    throw new Exception();
                }
                done = true;
            } catch (Exception e) {
                logger.info("error during contract validation");
                logger.info(underlying.symbol());
                try {
                    // Waits 2 to 4 whole seconds between attempts, since getRandomNumber excludes
                    // its upper bound. It also sleeps after the third failure before giving up.
                    TimeUnit.SECONDS.sleep(getRandomNumber(2, 5));
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
        // After three failures the unchecked exception stops the caller.
        if (!done) {
            throw new RuntimeException("Error with market data, please restart the TWS.");
        }else {
            logger.info("validated: " + relevant_contract.longName());
        }
        return relevant_contract;
    }


    public ArrayList<AccountSummary> getAccSummeryWithRetry(EWrapperImpl ibWrapper, Logger logger) {
        int tries = 0;
        ArrayList<AccountSummary> as = null;
        boolean done = false;
        // Same three-attempt loop and random 2 to 4 second pause as validateContractWithRetry.
        while (!done && tries++ < 3) {
            try {
                as = ibWrapper.reqAccountSummary("All");
                done = true;
                logger.info("reqAccountSummary successful");
            } catch (Exception e) {
                logger.info("error during request account summary e.g. Margin");
                try {
                    TimeUnit.SECONDS.sleep(getRandomNumber(2, 5));
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
        if (!done) {
            logger.info("could not get account summary for NLV and Margin calculation");
        }
        // Returns null after three failures; getNLVFromAS and getMaintMarginFromAS with an account
        // id turn that into 0.0.
        return as;
    }


    /**
     * returns if the current day is the last Working day of the Month.
     * @return
     */
    public boolean isTodayTheLastWorkingDayOfTheMonth(Logger logger) {
        boolean is_last_working_day = false;
        // The month's last calendar day in US/Eastern is moved back to Friday when it falls on a
        // weekend, then compared to today. If a month ends on a Sunday, the Friday before is the
        // last working day. Holidays are not considered.
        if (nowZonedDateTime().toLocalDate().isEqual(getLastWorkingDayOfMonth(nowZonedDateTime().toLocalDate().with(TemporalAdjusters.lastDayOfMonth())))) {
            is_last_working_day = true;
        }
        return is_last_working_day;
    }

    /**
     * Moves the given date back to the Friday before if it falls on a weekend.
     * Holidays are not considered.
     * @param todayDate
     * @return
     */
    public LocalDate getLastWorkingDayOfMonth(LocalDate todayDate) {
        // Saturday goes back one day and Sunday two, both landing on Friday; weekdays are returned
        // unchanged.
        switch (DayOfWeek.of(todayDate.get(ChronoField.DAY_OF_WEEK))) {
            case SATURDAY :
                todayDate = todayDate.minusDays(1);
                break;
            case SUNDAY :
                todayDate = todayDate.minusDays(2);
                break;
            default:
                break;
        }
        return todayDate;
    }

    /**
     * This checks if the current date is in the BlackoutDays.txt,
     * where the user can provide dates on which the trades should not take place.
     * If the file is missing or can not be read, the session is closed.
     */
    public boolean isTodayInBlackoutFile(Logger logger, ErrorHandler eh) {
        // BlackoutDays.txt is read from the working directory. Each line that doesn't start with #
        // may list several dates separated by commas.
        Path blackoutdates = Paths.get("BlackoutDays.txt");
        //load now date
        DateTimeUtils dtu = new DateTimeUtils();
        ZonedDateTime now = dtu.nowEastern();
        DateTimeFormatter std_date_frmt = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        // Dates are compared as yyyy-MM-dd text for the Eastern date, so the file must use that
        // exact zero-padded form.
        String currentDateStr = std_date_frmt.format(now);

        logger.info("today: " + currentDateStr);
        boolean is_blackout = false;


        File f = new File(blackoutdates.toUri());
        if (f.exists()) {
            try {
                List<String> bd_cat = new ArrayList<>();
                List<String> lines = Files.readAllLines(blackoutdates, StandardCharsets.UTF_8);
                for (String line: lines) {
                    // Only a # in the first column marks a comment; an indented # line goes
                    // through the cleanup below like any other.
                    if (!line.startsWith("#")) {
                        // Every character other than digits, hyphens and commas is removed before
                        // splitting, so spaces and words vanish. A line such as "<date>, <date>
                        // holiday" yields two entries, but digits inside trailing text would be
                        // joined to the last entry.
                        bd_cat.addAll(List.of(line.replaceAll("[^\\d-,]", "").split(",")));
                    }
                }
                // Removes empty strings left by blank lines or trailing commas; a lone space can't
                // survive the cleanup anyway.
                bd_cat.removeAll(Arrays.asList(new String[]{"", " "}));
                logger.info("blackout dates: " + bd_cat.toString());
                // Today's date must match one entry exactly as a string.
                if (bd_cat.contains(currentDateStr)) {
                    return true;
                }else {
                    return false;
                }

            } catch (IOException io_e) {
                // An unreadable file, such as one with invalid UTF-8, closes the ErrorHandler's
                // session. This thread then sleeps seven days before returning false.
                eh.printLogAndUI("BlackoutDays.txt file incompatible.");
                eh.printLogAndUI(io_e.getMessage());
                eh.getSession().close();
                try {
                    TimeUnit.DAYS.sleep(7);
                    return is_blackout;
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }

        // A missing file is handled like an unreadable one: the session is closed, the thread
        // sleeps seven days, then false is returned.
        eh.printLogAndUI("BlackoutDays.txt file missing.");
        eh.getSession().close();
        try {
            TimeUnit.DAYS.sleep(7);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }

        return is_blackout;
    }


    /**
     * Checks if Today is a full Trading day based on the Liquid Hours of the SPY ETF.
     * @param ibWrapper
     * @param logger
     * @return
     */
    public boolean isTodayAFullTradingDaySPY(EWrapperImpl ibWrapper, Logger logger) {
        ContractHelper co_helper = new ContractHelper();
        //load now date
        ZonedDateTime currentZonedDT = nowZonedDateTime();
        String liquidHours;
        LocalDate currentDate = currentZonedDT.toLocalDate();

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");

        Contract ul = co_helper.get_SPY_etf();
        // SPY's liquid hours decide for the whole day, and the contract is resolved with up to
        // three attempts.
        liquidHours = validateContractWithRetry(ibWrapper, logger, ul).liquidHours();

        boolean is_full_day = false;

        for (String session: liquidHours.split(";")) {
            // Only real sessions of the form yyyyMMdd:HHmm-yyyyMMdd:HHmm are examined; CLOSED
            // entries are skipped.
            if (!session.contains("CLOSED") && session.contains("-") && session.contains(":")) {
                String from = session.split("-")[0];
                String to = session.split("-")[1];
                // The end part is split at the colon into its yyyyMMdd date and HHmm time.
                String hp_closing_date = to.split(":")[0];
                String hp_closing_time = to.split(":")[1];
                LocalDate dateOfClosing = LocalDate.from(formatter.parse(hp_closing_date));
                if (currentDate.isEqual(dateOfClosing)) {
                    // Only a session ending today at exactly 1600 counts as a full day. An earlier
                    // close such as 1300 keeps the loop going, and the method finally returns
                    // false.
                    if (hp_closing_time.equals("1600")) {
                        logger.info("normal trading day by liquid hours." );
                        return true;
                    }
                }
            }
        }

        // Also false when TWS lists no session ending today.
        return is_full_day;
    }

    public void check_tws_and_market_data(Logger logger, long waitingTime, String underlying, Preferences prop, LogFrame2 lf) {
        // Runs the whole check on a background thread so the caller continues at once; the outcome
        // is reported, not returned.
        Thread background = new Thread() {
            @Override
            public void run() {
                logger.info("check tws con and market data");
                // initiate
                ContractHelper co_helper = new ContractHelper();
                Contract ul = null;
                // underlying selects the SPX index, the IBUS500 CFD, the SPY ETF or the XSP index;
                // any other text leaves ul null.
                if (underlying.equals("SPX")) {
                    ul = co_helper.get_SPX_index();
                }
                if (underlying.equals("IBUS500")) {
                    ul = co_helper.get_us500_cfd();
                }
                if (underlying.equals("SPY")) {
                    ul = co_helper.get_SPY_etf();
                }
                if (underlying.equals("XSP")) {
                    ul = co_helper.get_XSP_index();
                }

                //load now date
                DateTimeUtils dtu = new DateTimeUtils();
                ZonedDateTime nowEastern = dtu.nowEastern();

                // waitingTime is a number of seconds from now, and one more second is added.
                ZonedDateTime inFewMinutes = nowEastern.plusSeconds(waitingTime + 1);

                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm:ss VV");

                // do not check before 9:31 am es
                ZonedDateTime new_time = inFewMinutes.minusMinutes(15).plusSeconds(getRandomNumber(1,30));
               // The check is scheduled 15 minutes before that moment plus 1 to 29 random seconds,
               // but not before 9:31 Eastern on the same day. waitingTime 3600 at 9:00 gives
               // 9:45:01 plus the random part. waitingTime 600 at 9:00 gives about 8:55, which
               // becomes 9:31 with its seconds kept.
               if (new_time.getHour() < 9 || (new_time.getHour() == 9 && new_time.getMinute() < 31)) {
                   new_time = new_time.withHour(9).withMinute(31);
               }

                logger.info("check_tws_con wait until: " + new_time.format(formatter));
                // Seconds until the chosen time; a time already past gives zero or less, and the
                // sleep returns immediately.
                long seconds = Duration.between(nowEastern, new_time).getSeconds();
                try {
                    TimeUnit.SECONDS.sleep(seconds);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

                TradeBotModules tbm = new TradeBotModules();

                // Client id and port come from Preferences, defaulting to 0 when unset. A
                // reconnect is attempted when the wrapper reports that it is disconnected.
                EWrapperImpl ibWrapper = EWrapperImpl.getInstance(prop.getInt("client_id", 0), prop.getInt("port", 0), logger);

                if (!ibWrapper.isConnected()) {
                    ibWrapper = tbm.reconnectTWSifNotConnected(logger, ibWrapper, prop);
                }

                // verify if was successful
                if (!ibWrapper.isConnected()) {
                    // A failed reconnect is shown on the frame and sent through TelegramNotifier
                    // to telegram_chat_id, whatever send_telegram_notification says, and then the
                    // thread ends.
                    StringBuilder msg = new StringBuilder();
                    msg.append("Es kann keine Verbindung zur TWS hergestellt werden, bitte pr\u00fcfen.");
                    lf.printLogAndUI(msg.toString());
                    // telegram
                    TelegramNotifier telegramBot = new TelegramNotifier();
                    telegramBot.sendMessage(prop.get("telegram_chat_id", ""), msg.toString(), logger);

                    return;
                }

                Helpers hp = new Helpers();

                // validate Contract
                ContractDetails relevant_contract = hp.validateContractWithRetry(ibWrapper, logger, ul);

                double price = 0;
                // Any exception from the price request is swallowed and leaves price at 0, which
                // the check below reports as invalid.
                try {
                    price = tbm.getAndPrintUnderlyingPrice(logger, ibWrapper, ul, relevant_contract);
                } catch (Exception e) {

                }

                // Prices below 1 are treated as missing market data.
                if (price < 1) {
                    StringBuilder msg = new StringBuilder();
                    msg.append("Der Preis des Basiswerts " + underlying + " ist nicht valide, bitte pr\u00fcfen.");
                    lf.printLogAndUI(msg.toString());
                    // telegram
                    TelegramNotifier telegramBot = new TelegramNotifier();
                    telegramBot.sendMessage(prop.get("telegram_chat_id", ""), msg.toString(), logger);
                    return;
                }
                logger.info("tws connection and market data: all good");
            }
        };

        background.start();
    }

    public void check_tws_and_market_data(Logger logger, long waitingTime, String underlying, PropertiesConfiguration prop, LogFrame2 lf) {
        // Configuration-file counterpart: the same schedule without the random seconds, no XSP
        // choice, and the price read through OrderHelper from a fast stock-data request.
        Thread background = new Thread() {
            @Override
            public void run() {
                logger.info("check tws con and market data");
                // initiate
                ContractHelper co_helper = new ContractHelper();
                Contract ul = null;
                if (underlying.equals("SPX")) {
                    ul = co_helper.get_SPX_index();
                }
                if (underlying.equals("IBUS500")) {
                    ul = co_helper.get_us500_cfd();
                }
                if (underlying.equals("SPY")) {
                    ul = co_helper.get_SPY_etf();
                }

                //load now date
                DateTimeUtils dtu = new DateTimeUtils();
                ZonedDateTime nowEastern = dtu.nowEastern();

                ZonedDateTime inFewMinutes = nowEastern.plusSeconds(waitingTime + 1);

                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm:ss VV");

                // do not check before 9:31 am es
                ZonedDateTime new_time = inFewMinutes.minusMinutes(15);
                // Same 9:31 Eastern clamp as the Preferences version.
                if (new_time.getHour() < 9 || (new_time.getHour() == 9 && new_time.getMinute() < 31)) {
                    new_time = new_time.withHour(9).withMinute(31);
                }

                logger.info("check_tws_con wait until: " + new_time.format(formatter));
                long seconds = Duration.between(nowEastern, new_time).getSeconds();
                try {
                    TimeUnit.SECONDS.sleep(seconds);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

                TradeBotModules tbm = new TradeBotModules();

                // When prop comes from readConfigFile, a missing client_id or port throws here and
                // ends this thread.
                EWrapperImpl ibWrapper = EWrapperImpl.getInstance(prop.getInt("client_id"), prop.getInt("port"), logger);

                if (!ibWrapper.isConnected()) {
                    ibWrapper = tbm.reconnectTWSifNotConnected(logger, ibWrapper, prop);
                }

                // verify if was successful
                if (!ibWrapper.isConnected()) {
                    StringBuilder msg = new StringBuilder();
                    msg.append("Es kann keine Verbindung zur TWS hergestellt werden, bitte pr\u00fcfen.");
                    lf.printLogAndUI(msg.toString());
                    // telegram
                    TelegramNotifier telegramBot = new TelegramNotifier();
                    telegramBot.sendMessage(prop.getString("telegram_chat_id"), msg.toString(), logger);

                    return;
                }

                OrderHelper oh = new OrderHelper();
                double price = 0;
                // Unlike the Preferences version, there is no try/catch around the price request,
                // so an exception here ends the thread without a report.
                price = oh.get_most_accurate_price(ibWrapper.requestSTKDataSyncFast(ul));


                if (price < 1) {
                    StringBuilder msg = new StringBuilder();
                    msg.append("Der Preis des Basiswerts ist nicht valide, bitte pr\u00fcfen.");
                    lf.printLogAndUI(msg.toString());
                    // telegram
                    TelegramNotifier telegramBot = new TelegramNotifier();
                    telegramBot.sendMessage(prop.getString("telegram_chat_id"), msg.toString(), logger);
                    return;
                }
                logger.info("tws connection and market data: all good");
            }
        };

        background.start();
    }

    public String getMainClassAndArgs(Logger logger) {
        // Finds the live thread named main; orElseThrow raises NoSuchElementException when no
        // thread has that name.
        StackTraceElement[] mainThreadStack =
                Thread.getAllStackTraces()
                        .keySet()
                        .stream()
                        .filter(thread -> "main".equals(thread.getName()))
                        .findFirst()
                        .orElseThrow()
                        .getStackTrace();

        // The last stack element is the bottom of the main thread's stack, the frame where that
        // thread started.
        StackTraceElement mainStackTraceElement = mainThreadStack[mainThreadStack.length - 1];

        String className = mainStackTraceElement.getClassName();

        // Only the class name is returned; a StackTraceElement carries no arguments, and the
        // logger is not used.
        return className;
    }

    /**
     * send the user the result BPS performance at the end of the day.
     * at 16:10 pm to the telegram bot chat.
     */
    public void send_daily_trade_result_BPS_SPX(Logger logger, EWrapperImpl ibWrapper, Preferences prop, int width, double entry_price, double short_strike, LogFrame2 lf, String nickname, int quantity) {
        // Runs on its own thread so the caller returns immediately. The thread sleeps until
        // 16:10:10 Eastern today, then reports once.
        Thread background = new Thread(new Runnable() {
            @Override
            public void run() {
                DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
                DecimalFormat similarDecimalFormatter = new DecimalFormat("#0.00", otherSymbols);
                logger.info("send daily trade result");

                //load now date
                DateTimeUtils dtu = new DateTimeUtils();
                ZonedDateTime nowEastern = dtu.nowEastern();

                // The target is today's date at 16:10:10. When this runs later than that, the
                // sleep is skipped and the report follows at once.
                ZonedDateTime newTime_60sInTheFuture = nowEastern.withHour(16).withMinute(10).withSecond(10);
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm:ss VV");


                logger.info("trade result wait until: " + newTime_60sInTheFuture.format(formatter));
                long seconds = Duration.between(nowEastern, newTime_60sInTheFuture).getSeconds();
                try {
                    TimeUnit.SECONDS.sleep(seconds);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

                ContractHelper co_helper = new ContractHelper();
                Contract ul = co_helper.get_SPX_index();

                // The last element of the list from getHistoricalData is taken as the latest bar,
                // and its close stands in for the underlying's final price.
                Bar currentBar  = (Bar) ibWrapper.getHistoricalData(ibWrapper.getCurrentTickerId(), ul).getLast();
                double current_price = currentBar.close();

                logger.info("close price: " + current_price);
                logger.info("credit: " + similarDecimalFormatter.format(entry_price * 100) + " $");


                // calculate shortlegs
                double shortleg = -(AnalyticFormulas.blackScholesOptionValue(current_price, 0.00, 0.0, 0.0, short_strike, false) * 100);
                // With rate, volatility and maturity all zero, blackScholesOptionValue reduces to
                // intrinsic value, which for a put is max(strike minus price, 0). The short leg is
                // negated and scaled by 100.
                logger.info("shortleg: " + shortleg);
                // The long put sits width points below the short strike and counts as positive.
                // For close 4480, short strike 4500, width 10, entry 3.50 and quantity 1: shortleg
                // is -2000, longleg is 1000, the credit is 350, and the result is -650.
                double longleg = AnalyticFormulas.blackScholesOptionValue(current_price, 0.00, 0.0, 0.0, short_strike - width, false) * 100;
                logger.info("longleg: " + longleg);

                // get total result
                double result = (shortleg + longleg + (entry_price * 100)) * quantity;
                // The result is the per-spread value times quantity, in dollars, formatted with
                // two decimals.
                StringBuilder msg = new StringBuilder();
                msg.append(nickname + ": Ergebnis: " + similarDecimalFormatter.format(result) + " $");

                lf.printLogAndUI(msg.toString());

                // The frame always gets the line; the TelegramNotifier message is sent only when
                // send_telegram_notification is true in Preferences.
                if (prop.getBoolean("send_telegram_notification", false)) {
                    // telegram
                    TelegramNotifier telegramBot = new TelegramNotifier();
                    telegramBot.sendMessage(prop.get("telegram_chat_id", ""), msg.toString(), logger);
                }

            }
        });


        background.start();
    }

    /**
     * send the user an info about current account performance at the end of the day.
     * at 16:00 pm to the telegram bot chat.
     */
    public void send_daily_account_result(Logger logger, EWrapperImpl ibWrapper, Preferences prop, LogFrame2 lf, ZonedDateTime startDate) {
        Thread background;
        background = new Thread(new Runnable() {
            @Override
            public void run() {

                DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
                DecimalFormat similarDecimalFormatter = new DecimalFormat("###,##0.00", otherSymbols);

                //load now date
                DateTimeUtils dtu = new DateTimeUtils();
                ZonedDateTime nowEastern = dtu.nowEastern();

                // The target uses startDate's date, not today's, at 16:00 plus 5 to 29 random
                // seconds; a startDate on a later day makes the thread wait until then.
                ZonedDateTime newTime_60sInTheFuture = startDate.withHour(16).withMinute(0).withSecond(getRandomNumber(5,30));
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm:ss VV");


                logger.info("send daily trade result wait until: " + newTime_60sInTheFuture.format(formatter));
                // Negative when the target has passed, in which case the sleep returns at once.
                long seconds = Duration.between(nowEastern, newTime_60sInTheFuture).getSeconds();
                try {
                    TimeUnit.SECONDS.sleep(seconds);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

                // check PnL
                int tries = 0;
                double current_PnL = -1;
                boolean done = false;
                // Allows up to 10 attempts. A reconnect attempt also uses one, because tries++
                // runs in the loop test before continue.
                while (!done && tries++ < 10) {

                    if (!ibWrapper.isConnected()) {
                        logger.info("reconnect tws from send daily result");
                        // try to reconnect and continue where left off
                        TradeBotModules tbm = new TradeBotModules();
                        tbm.reconnectTWSifNotConnected(logger, ibWrapper, prop);
                        continue;
                    }

                    try {
                        current_PnL = ibWrapper.getPnLSync(prop.get("account_id", "")).getDailyPnL();
                        // -1 is treated as "no value" from the PnL request and retried like an
                        // exception after 5 to 29 seconds.
                        if (current_PnL == -1) {
                            throw new Exception();
                        }
                        done = true;
                    } catch (Exception e) {
                        logger.info("error during get acc pnl");
                        logger.info(ExceptionUtils.getStackTrace(e));
                        try {
                            TimeUnit.SECONDS.sleep(getRandomNumber(5, 30));
                        } catch (InterruptedException ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                }

                // If every attempt fails, the message still goes out and shows -1.00 as the PnL.
                StringBuilder msg = new StringBuilder();
                msg.append(prop.get("nickname_human", ""));
                msg.append(System.lineSeparator());
                msg.append("daily account PnL: " + similarDecimalFormatter.format(current_PnL));
                lf.printLogAndUI(msg.toString());

                if (prop.getBoolean("send_telegram_notification", false)) {
                    // telegram
                    TelegramNotifier telegramBot = new TelegramNotifier();
                    telegramBot.sendMessage(prop.get("telegram_chat_id", ""), msg.toString(), logger);
                }

            }
        });

        background.start();
    }

    /**
     * send a warning if the short position is ITM. each min checked.
     * at 9:31 am to 16:00 pm to the telegram bot chat.
     */
    public void send_alert_if_itm(Logger logger, EWrapperImpl ibWrapper, Preferences prop, LogFrame2 lf, ZonedDateTime startDate, String XSP_or_SPX, int buffer) {
        Thread background;
        background = new Thread(new Runnable() {
            @Override
            public void run() {

                DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
                DecimalFormat similarDecimalFormatter = new DecimalFormat("###,##0.00", otherSymbols);

                //load now date
                DateTimeUtils dtu = new DateTimeUtils();
                ZonedDateTime nowEastern = dtu.nowEastern();

                // Starts at 9:31 Eastern on startDate's date, plus 2 to 29 random seconds.
                ZonedDateTime newTime_60sInTheFuture = startDate.withHour(9).withMinute(31).withSecond(getRandomNumber(2,30));
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm:ss VV");


                logger.info("itm alert wait until: " + newTime_60sInTheFuture.format(formatter));
                long seconds = Duration.between(nowEastern, newTime_60sInTheFuture).getSeconds();
                try {
                    TimeUnit.SECONDS.sleep(seconds);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

                Helpers hp = new Helpers();
                ContractHelper co_helper = new ContractHelper();
                TradeBotModules tbm = new TradeBotModules();

                Contract ul = null;
                // Only XSP and SPX select an index; any other text leaves ul null for the
                // validation below.
                if (XSP_or_SPX.equals("XSP")) {
                    ul = co_helper.get_XSP_index();
                }
                if (XSP_or_SPX.equals("SPX")) {
                    ul = co_helper.get_SPX_index();
                }

                // One reconnect attempt is made before the contract is validated.
                if (!ibWrapper.isConnected()) {
                    logger.info("reconnect tws from itm alert");
                    // try to reconnect and continue where left off
                    tbm.reconnectTWSifNotConnected(logger, ibWrapper, prop);
                }

                // validate Contract
                ContractDetails relevant_contract = hp.validateContractWithRetry(ibWrapper, logger, ul);

                // check price iteration
                // until 16:00
                while (dtu.nowEastern().isBefore(dtu.nowEastern().withHour(16).withMinute(0))) {

                    // The loop runs while Eastern time is before 16:00 today. When disconnected,
                    // it tries to reconnect and re-tests at once, without a pause of its own.
                    if (!ibWrapper.isConnected()) {
                        logger.info("reconnect tws from itm alert");
                        // try to reconnect and continue where left off
                        tbm.reconnectTWSifNotConnected(logger, ibWrapper, prop);
                        continue;
                    }

                    try {
                        //price from underlying
                        double underlyingprice = tbm.getUnderlyingPrice(logger, ibWrapper, ul, relevant_contract);

                        //open positions
                        ArrayList <Position> pos_list_tws = ibWrapper.getPositionsSync(logger);

                        List<Position> pos_list = new CopyOnWriteArrayList<>(pos_list_tws);

                        for (Position oPos: pos_list) {
                            if (oPos.getContract().getSecType().equals("OPT")) {
                                // Only short option positions, with negative quantity, on the
                                // chosen symbol are watched.
                                if (oPos.position.longValue() < 0) {
                                    if (oPos.getContract().symbol().equals(XSP_or_SPX)) {
                                        // compare with strike

                                        if (oPos.getContract().right().getApiString().equals("P")) {
                                            // A short put alerts when the underlying is more than
                                            // buffer points below the strike; strike 4500 with
                                            // buffer 5 alerts below 4495. The alert repeats on
                                            // every pass while this holds.
                                            if (underlyingprice < (oPos.getContract().strike() - buffer)) {

                                                logger.info("price: " + similarDecimalFormatter.format(underlyingprice));
                                                logger.info(oPos.getContract().toString());

                                                StringBuilder msg = new StringBuilder();
                                                msg.append("Achtung: Option ist ITM");
                                                msg.append(System.lineSeparator());
                                                msg.append("SPX: " + similarDecimalFormatter.format(underlyingprice));
                                                msg.append(System.lineSeparator());
                                                msg.append("Option: " + oPos.getContract().right().getApiString() + " " + oPos.getContract().strike());
                                                msg.append(System.lineSeparator());
                                                msg.append("In der TWS Pr\u00fcfen.");

                                                lf.printLogAndUI(msg.toString());
                                                if (prop.getBoolean("send_telegram_notification", false)) {
                                                    // telegram
                                                    TelegramNotifier telegramBot = new TelegramNotifier();
                                                    telegramBot.sendMessage(prop.get("telegram_chat_id", ""), msg.toString(), logger);
                                                }

                                            }
                                        }
                                        if (oPos.getContract().right().getApiString().equals("C")) {
                                            // A short call alerts above strike plus buffer, for
                                            // example above 4605 for strike 4600 and buffer 5.
                                            if (underlyingprice > (oPos.getContract().strike() + buffer)) {

                                                logger.info("price: " + similarDecimalFormatter.format(underlyingprice));
                                                logger.info(oPos.getContract().toString());

                                                StringBuilder msg = new StringBuilder();
                                                msg.append("Achtung: Option ist ITM");
                                                msg.append(System.lineSeparator());
                                                msg.append("SPX: " + similarDecimalFormatter.format(underlyingprice));
                                                msg.append(System.lineSeparator());
                                                msg.append("Option: " + oPos.getContract().right().getApiString() + " " + oPos.getContract().strike());
                                                msg.append(System.lineSeparator());
                                                msg.append("In der TWS Pr\u00fcfen.");

                                                lf.printLogAndUI(msg.toString());
                                                if (prop.getBoolean("send_telegram_notification", false)) {
                                                    // telegram
                                                    TelegramNotifier telegramBot = new TelegramNotifier();
                                                    telegramBot.sendMessage(prop.get("telegram_chat_id", ""), msg.toString(), logger);
                                                }

                                            }
                                        }
                                    }
                                }
                            }
                        }

                        //sleep
                        try {
                            // Passes are about a minute apart: 58 to 61 seconds, chosen at random.
                            TimeUnit.SECONDS.sleep(getRandomNumber(58, 62));
                        } catch (InterruptedException ex) {
                            throw new RuntimeException(ex);
                        }

                    } catch (Exception e) {
                        // An error in a pass is logged with its stack trace, and the pass is
                        // retried after 5 to 29 seconds.
                        logger.info("error alert if itm");
                        logger.info(ExceptionUtils.getStackTrace(e));
                        try {
                            TimeUnit.SECONDS.sleep(getRandomNumber(5, 30));
                        } catch (InterruptedException ex) {
                            throw new RuntimeException(ex);
                        }
                    }


                }

            }
        });

        background.start();
    }

    /**
     * send a warning if a short SPX or XSP option has no exit order in two consecutive checks.
     * checked each min from 9:31 am to 16:00 pm, sent to the telegram bot chat.
     */
    public void send_alert_if_missing_exit_order(Logger logger, EWrapperImpl ibWrapper, Preferences prop, LogFrame2 lf, ZonedDateTime startDate) {
        Thread background;
        background = new Thread(new Runnable() {
            @Override
            public void run() {

                DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
                DecimalFormat similarDecimalFormatter = new DecimalFormat("###,##0.00", otherSymbols);

                //load now date
                DateTimeUtils dtu = new DateTimeUtils();
                ZonedDateTime nowEastern = dtu.nowEastern();

                // Starts at 9:31 Eastern on startDate's date, plus 2 to 49 random seconds.
                ZonedDateTime newTime_60sInTheFuture = startDate.withHour(9).withMinute(31).withSecond(getRandomNumber(2,50));
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm:ss VV");


                logger.info("alert missinge exit order wait until: " + newTime_60sInTheFuture.format(formatter));
                long seconds = Duration.between(nowEastern, newTime_60sInTheFuture).getSeconds();
                try {
                    TimeUnit.SECONDS.sleep(seconds);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

                TradeBotModules tbm = new TradeBotModules();

                if (!ibWrapper.isConnected()) {
                    logger.info("reconnect tws from alert missinge exit order");
                    // try to reconnect and continue where left off
                    tbm.reconnectTWSifNotConnected(logger, ibWrapper, prop);
                }

                // Despite its name, this list holds the conids found without an exit order in the
                // previous pass. A conid alerts on its second consecutive miss and stays in the
                // list, so the alert repeats each minute until an order appears.
                List<Integer> has_exit_order = new ArrayList<>();

                //check
                // until 16:00
                while (dtu.nowEastern().isBefore(dtu.nowEastern().withHour(16).withMinute(0))) {

                    //sleep
                    try {
                        // The sleep comes first, so the first check happens about a minute after
                        // the start time.
                        TimeUnit.SECONDS.sleep(getRandomNumber(58, 62));
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }

                    if (!ibWrapper.isConnected()) {
                        logger.info("reconnect tws from alert missinge exit order");
                        // try to reconnect and continue where left off
                        tbm.reconnectTWSifNotConnected(logger, ibWrapper, prop);
                        continue;
                    }

                    try {
                        //open positions
                        ArrayList <Position> pos_list_tws = ibWrapper.getPositionsSync(logger);

                        //open orders
                        ArrayList <OrderDetails> ord_list_tws = ibWrapper.getOpenOrdersSync(logger);

                        // Unlike the ITM monitors, this loop iterates the fetched list directly
                        // rather than a copy.
                        for (Position oPos: pos_list_tws) {
                            if (oPos.getContract().getSecType().equals("OPT")) {
                                if (oPos.position.longValue() < 0) {
                                    // Covers short options on SPX or XSP only.
                                    if (oPos.getContract().symbol().equals("SPX") || oPos.getContract().symbol().equals("XSP")) {
                                        //compare if there is an exit order in place
                                        if (isBuyOrderForConIdInList(logger, ord_list_tws, oPos.getContract().conid())) {
                                            // An order now exists, so the conid leaves the pending
                                            // list. The lambda compares an Integer element with an
                                            // int, which unboxes and compares the values.
                                            has_exit_order = has_exit_order.stream().filter(elem -> (elem != oPos.getContract().conid())).collect(Collectors.toList());
                                        }else {
                                            logger.info("missing exit order for: " + oPos.getContract().conid());
                                            // alert only if the exit order was already missing in the previous check
                                            if (has_exit_order.contains(oPos.getContract().conid())) {

                                                StringBuilder msg = new StringBuilder();
                                                msg.append("Achtung: Option ohne Exit Order.");
                                                msg.append(System.lineSeparator());
                                                msg.append("In der TWS Pr\u00fcfen.");
                                                msg.append(System.lineSeparator());
                                                msg.append(oPos.position + " " +oPos.getContract().textDescription());

                                                lf.printLogAndUI(msg.toString());
                                                if (prop.getBoolean("send_telegram_notification", false)) {
                                                    // telegram
                                                    TelegramNotifier telegramBot = new TelegramNotifier();
                                                    telegramBot.sendMessage(prop.get("telegram_chat_id", ""), msg.toString(), logger);
                                                }
                                            }else {
                                                // On the first miss the conid is remembered, and no
                                                // alert is sent yet.
                                                has_exit_order.add(oPos.getContract().conid());
                                            }
                                        }

                                    }
                                }
                            }
                        }

                    } catch (Exception e) {
                        logger.info("error alert missinge exit order");
                        logger.info(ExceptionUtils.getStackTrace(e));
                        try {
                            TimeUnit.SECONDS.sleep(getRandomNumber(5, 30));
                        } catch (InterruptedException ex) {
                            throw new RuntimeException(ex);
                        }
                    }


                }

            }
        });

        background.start();
    }

    private boolean isBuyOrderForConIdInList(Logger logger, ArrayList <OrderDetails> order_list, int conid) {
        boolean isContained = false;
        // Any open order whose contract has the same conid counts, whatever its side or account.
        long count = order_list.stream().filter(elem -> elem.getContract().conid() == conid).count();
        if (count > 0) {
            isContained = true;
        }
        return isContained;
    }

    /**
     * close short options with a market order when ITM. each min checked.
     * at 9:31 am to 16:00 pm, notified to the telegram bot chat.
     */
    public void exit_with_mkt_if_itm(Logger logger, EWrapperImpl ibWrapper, Preferences prop, LogFrame2 lf, ZonedDateTime startDate, String nickname, String XSP_or_SPX, int buffer) {
        Thread background;
        background = new Thread(new Runnable() {
            @Override
            public void run() {

                DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
                DecimalFormat similarDecimalFormatter = new DecimalFormat("###,##0.00", otherSymbols);

                //load now date
                DateTimeUtils dtu = new DateTimeUtils();
                ZonedDateTime nowEastern = dtu.nowEastern();

                // Same 9:31 start, reconnect and price loop as send_alert_if_itm, but an
                // in-the-money short is bought back at market.
                ZonedDateTime newTime_60sInTheFuture = startDate.withHour(9).withMinute(31).withSecond(getRandomNumber(2,30));
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm:ss VV");


                logger.info("itm mkt close wait until: " + newTime_60sInTheFuture.format(formatter));
                long seconds = Duration.between(nowEastern, newTime_60sInTheFuture).getSeconds();
                try {
                    TimeUnit.SECONDS.sleep(seconds);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

                Helpers hp = new Helpers();
                ContractHelper co_helper = new ContractHelper();
                TradeBotModules tbm = new TradeBotModules();
                OrderHelper oh = new OrderHelper();

                Contract ul = null;
                if (XSP_or_SPX.equals("XSP")) {
                    ul = co_helper.get_XSP_index();
                }
                if (XSP_or_SPX.equals("SPX")) {
                    ul = co_helper.get_SPX_index();
                }

                if (!ibWrapper.isConnected()) {
                    logger.info("reconnect tws from exit mkt");
                    // try to reconnect and continue where left off
                    tbm.reconnectTWSifNotConnected(logger, ibWrapper, prop);
                }

                // validate Contract
                ContractDetails relevant_contract = hp.validateContractWithRetry(ibWrapper, logger, ul);

                // check price iteration
                // until 16:00
                while (dtu.nowEastern().isBefore(dtu.nowEastern().withHour(16).withMinute(0))) {

                    if (!ibWrapper.isConnected()) {
                        logger.info("reconnect tws from exit mkt");
                        // try to reconnect and continue where left off
                        tbm.reconnectTWSifNotConnected(logger, ibWrapper, prop);
                        continue;
                    }

                    try {
                        //price from underlying
                        double underlyingprice = tbm.getUnderlyingPrice(logger, ibWrapper, ul, relevant_contract);

                        //open positions
                        ArrayList <Position> pos_list_tws = ibWrapper.getPositionsSync(logger);

                        List<Position> pos_list = new CopyOnWriteArrayList<>(pos_list_tws);
                        for (Position oPos: pos_list) {
                            if (oPos.getContract().getSecType().equals("OPT")) {
                                if (oPos.position.longValue() < 0) {
                                    if (oPos.getContract().symbol().equals(XSP_or_SPX)) {
                                        // compare with strike

                                        if (oPos.getContract().right().getApiString().equals("P")) {
                                            if (underlyingprice < (oPos.getContract().strike() - buffer)) {

                                                logger.info("price: " + similarDecimalFormatter.format(underlyingprice));
                                                logger.info(oPos.getContract().toString());

                                                // close quantity
                                                OptionQuote oq_to_sell = new OptionQuote(oPos.getContract());
                                                // cancel remaining orders
                                                oh.cancelOrderForContract(logger, ibWrapper, oq_to_sell);
                                                //seconds
                                                try {
                                                    // The contract's working orders are cancelled first,
                                                    // then the thread pauses one second before sending
                                                    // the market order.
                                                    TimeUnit.SECONDS.sleep(1);
                                                } catch (InterruptedException ex) {
                                                    throw new RuntimeException(ex);
                                                }
                                                // The quantity is the absolute open short quantity,
                                                // looked up again through OrderHelper, so -3 becomes
                                                // 3; the int cast drops any fraction.
                                                oh.buy_option_with_mkt_order(logger, ibWrapper, prop.get("account_id", ""), nickname, (int) Math.abs(oh.getQuantityOfOpenShortPositions(logger, ibWrapper, oq_to_sell)), oq_to_sell);


                                                StringBuilder msg = new StringBuilder();
                                                msg.append("Achtung: Option ist ITM");
                                                msg.append(System.lineSeparator());
                                                msg.append("SPX: " + similarDecimalFormatter.format(underlyingprice));
                                                msg.append(System.lineSeparator());
                                                msg.append("Option: " + oPos.getContract().right().getApiString() + " " + oPos.getContract().strike());
                                                msg.append(System.lineSeparator());
                                                msg.append("Option wird geschlossen."); //status

                                                lf.printLogAndUI(msg.toString());
                                                if (prop.getBoolean("send_telegram_notification", false)) {
                                                    // telegram
                                                    TelegramNotifier telegramBot = new TelegramNotifier();
                                                    telegramBot.sendMessage(prop.get("telegram_chat_id", ""), msg.toString(), logger);
                                                }

                                            }
                                        }
                                        if (oPos.getContract().right().getApiString().equals("C")) {
                                            // The call side mirrors the put side and triggers
                                            // above strike plus buffer.
                                            if (underlyingprice > (oPos.getContract().strike() + buffer)) {

                                                logger.info("price: " + similarDecimalFormatter.format(underlyingprice));
                                                logger.info(oPos.getContract().toString());

                                                // close quantity
                                                OptionQuote oq_to_sell = new OptionQuote(oPos.getContract());
                                                // cancel remaining orders
                                                oh.cancelOrderForContract(logger, ibWrapper, oq_to_sell);
                                                //seconds
                                                try {
                                                    TimeUnit.SECONDS.sleep(1);
                                                } catch (InterruptedException ex) {
                                                    throw new RuntimeException(ex);
                                                }
                                                oh.buy_option_with_mkt_order(logger, ibWrapper, prop.get("account_id", ""), nickname, (int) Math.abs(oh.getQuantityOfOpenShortPositions(logger, ibWrapper, oq_to_sell)), oq_to_sell);

                                                StringBuilder msg = new StringBuilder();
                                                msg.append("Achtung: Option ist ITM");
                                                msg.append(System.lineSeparator());
                                                msg.append("SPX: " + similarDecimalFormatter.format(underlyingprice));
                                                msg.append(System.lineSeparator());
                                                msg.append("Option: " + oPos.getContract().right().getApiString() + " " + oPos.getContract().strike());
                                                msg.append(System.lineSeparator());
                                                msg.append("Option wird geschlossen."); //status

                                                lf.printLogAndUI(msg.toString());
                                                if (prop.getBoolean("send_telegram_notification", false)) {
                                                    // telegram
                                                    TelegramNotifier telegramBot = new TelegramNotifier();
                                                    telegramBot.sendMessage(prop.get("telegram_chat_id", ""), msg.toString(), logger);
                                                }


                                            }
                                        }
                                    }
                                }
                            }
                        }

                        //sleep
                        try {
                            // Passes are about a minute apart: 58 to 61 random seconds.
                            TimeUnit.SECONDS.sleep(getRandomNumber(58, 62));
                        } catch (InterruptedException ex) {
                            throw new RuntimeException(ex);
                        }

                    } catch (Exception e) {
                        logger.info("error exit with mkt if itm");
                        logger.info(ExceptionUtils.getStackTrace(e));
                        try {
                            // After an error this monitor pauses 10 to 29 seconds.
                            TimeUnit.SECONDS.sleep(getRandomNumber(10, 30));
                        } catch (InterruptedException ex) {
                            throw new RuntimeException(ex);
                        }
                    }


                }

            }
        });

        background.start();
    }

    /**
     * Get open short option positions for the given underlying.
     * @param logger
     * @param ibWrapper
     * @param tradingUnderlying
     * @return open positions
     */
    public ArrayList<Position> getOpenShortPositions(Logger logger, EWrapperImpl ibWrapper, String tradingUnderlying) {
        ArrayList<Position> open_positions = new ArrayList<>();
        ArrayList <Position> pos_list_tws = ibWrapper.getPositionsSync(logger);

        List<Position> pos_list = new CopyOnWriteArrayList<>(pos_list_tws);
        for (Position oPos: pos_list) {
            if (oPos.getContract().getSecType().equals("OPT")) {
                // Keeps negative quantities only, so zero and long rows are left out.
                if (oPos.position.longValue() < 0) {
                    if (oPos.getContract().symbol().equals(tradingUnderlying)) {
                        open_positions.add(oPos);
                    }
                }
            }
        }
        return open_positions;
    }

    public void check_if_beyond_stop(Logger logger, EWrapperImpl ibWrapper, Preferences prop, LogFrame2 lf, String account_id) {
        Thread background;
        // Starts a background thread that wakes once a minute.
        background = new Thread(new Runnable() {
            @Override
            public void run() {
                DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
                DecimalFormat similarDecimalFormatter = new DecimalFormat("#0.00", otherSymbols);
                logger.info("check if beyond stop detection");

                //load now date
                DateTimeUtils dtu = new DateTimeUtils();

                while (true) {
                    ZonedDateTime nowEastern = dtu.nowEastern();
                    //sleep
                    try {
                        // The time is read before the one-minute sleep, so each pass acts on the
                        // time from a minute earlier.
                        TimeUnit.MINUTES.sleep(1);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }

                    //market hours yet?
                    if (nowEastern.getHour() < 9 && nowEastern.getMinute() < 30) {
                        continue;
                    }
                    //after close?
                    if (nowEastern.getHour() > 16 && nowEastern.getDayOfWeek() == DayOfWeek.FRIDAY) {
                        StringBuilder msg = new StringBuilder();
                        msg.append("asdasdasdasdas");

                        lf.printLogAndUI(msg.toString());
                        if (prop.getBoolean("send_telegram_notification", false)) {
                            // telegram
                            TelegramNotifier telegramBot = new TelegramNotifier();
                            telegramBot.sendMessage(prop.get("telegram_chat_id", ""), msg.toString(), logger);
                        }

                        // The branch for Fridays after 16:00 Eastern reports and then ends the
                        // thread.
                        return;
                    }

                    if (nowEastern.getHour() <= 16) {
                        ArrayList<OrderDetails> order_list_tws = ibWrapper.getOpenOrdersSync(logger);
                        List<OrderDetails> order_list = new CopyOnWriteArrayList<>(order_list_tws);
                        for (OrderDetails od: order_list) {
                            if (od.getContract().getSecType().equals("OPT")) {
                                od.order.account().equals(account_id);
                            }
                        }
                    }
                }
            }
        });

        background.start();
    }


    /**
     * send the user the realized result of executions whose orderRef contains one of the given refs.
     * each ref is reported once, then removed from the queue.
     */
    public void send_detached_result_orderref_contains(Logger logger, EWrapperImpl ibWrapper, Preferences prop, LogFrame2 lf, String account_id, String orderRef) {
        Thread background = new Thread(new Runnable() {
            @Override
            public void run() {
                DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
                DecimalFormat similarDecimalFormatter = new DecimalFormat("#0.00", otherSymbols);
                logger.info("start send detached result");

                // orderRef holds comma-separated keys. Each key is stripped before matching, but
                // the raw key is the one removed from the queue.
                String[] or_list = orderRef.split(",");
                logger.info(Arrays.toString(or_list));

                //load now date
                DateTimeUtils dtu = new DateTimeUtils();

                TradeBotModules tbm = new TradeBotModules();

                //check
                while (!Arrays.stream(or_list).toList().isEmpty()) {
                    // The loop ends once every key has been reported or at the Friday after-close
                    // break. An exception in a pass is logged and the loop continues.
                    try {

                        //load current date
                        ZonedDateTime nowEastern = dtu.nowEastern();

                        //sleep
                        try {
                            // As in check_if_beyond_stop, the time is read before the one-minute
                            // sleep.
                            TimeUnit.MINUTES.sleep(1);
                        } catch (InterruptedException ex) {
                            throw new RuntimeException(ex);
                        }

                        //market hours yet?
                        if (nowEastern.getHour() <= 9 && nowEastern.getMinute() < 30) {
                            continue;
                        }
                        //after close?
                        if (nowEastern.getHour() > 16 && nowEastern.getDayOfWeek() == DayOfWeek.FRIDAY) {
                            logger.info("stop send detached result");
                            break;
                        }

                        // Executions are scanned only up to hour 16. Later on days other than
                        // Friday, the loop keeps sleeping a minute at a time.
                        if (nowEastern.getHour() <= 16) {

                            // When disconnected, a reconnect is attempted and the rest of the pass
                            // is skipped.
                            if (!ibWrapper.isConnected()) {
                                logger.info("reconnect tws from send detached result");
                                // try to reconnect and continue where left off
                                tbm.reconnectTWSifNotConnected(logger, ibWrapper, prop);
                                continue;
                            }

                            // All executions are fetched on every pass, so each remaining key is
                            // matched against the full list again.
                            TradeHistory th = ibWrapper.getAllExecutionsSync();

                            // Sorts the returned trade list in place by execution time string, so
                            // the earliest matching execution is reported first.
                            Collections.sort(th.getTrades(), (l, r) -> l.getExecution().time().compareTo(r.getExecution().time()));

                            for (ExecutionDetails ed: th.getTrades()) {
                                //todays date
                                if (nowEastern.getDayOfMonth() != dtu.parseZonedDateTime(ed.getExecution().time()).getDayOfMonth()) {
                                    // Executions are kept only if their day of month in Eastern
                                    // time equals today's.
                                    continue;
                                }
                                // ignore BAG executions
                                if (ed.getContract().secType().getApiString().equals("BAG")) {
                                    // Executions whose contract is a BAG are skipped.
                                    continue;
                                }
                                //check orderref
                                for (String refKey: or_list) {
                                    //strip refkey
                                    String strippedKey = refKey.strip().trim();
                                    // An execution without an orderRef can't match any key.
                                    if (ed.getExecution().orderRef() == null) {
                                        continue;
                                    }
                                    //not entry only
                                    if (ed.getExecution().orderRef() != null && ed.getExecution().orderRef().strip().contains(strippedKey) && !ed.getExecution().orderRef().strip().contains("Entry")) {
                                        //relevant
                                        if (ed.getExecution().acctNumber().equals(account_id)) {
                                            // Sums all executions that share this one's permId, so
                                            // an order filled in several parts reports its
                                            // combined realized PnL.
                                            CommissionAndFeesReport caf = th.sumCommissions(ExecutionDetails.filterByPermId(th.getTrades(), ed.getExecution().permId()));
                                            double pnl = caf.realizedPNL();

                                            StringBuilder msg = new StringBuilder();
                                            msg.append(strippedKey + ": Ergebnis: " + similarDecimalFormatter.format(pnl) + " $");

                                            lf.printLogAndUI(msg.toString());
                                            if (prop.getBoolean("send_telegram_notification", false)) {
                                                // telegram
                                                TelegramNotifier telegramBot = new TelegramNotifier();
                                                telegramBot.sendMessage(prop.get("telegram_chat_id", ""), msg.toString(), logger);
                                            }
                                            logger.info("finished " + refKey + ", and remove it from queue");
                                            //remove the refkey that was processed.
                                            or_list = ArrayUtils.removeElement(or_list, refKey);
                                            // The inner loop keeps iterating the array it started
                                            // with, so reassigning or_list doesn't disturb it.
                                            // After the break, the next execution is matched
                                            // against the shortened array.
                                            logger.info(Arrays.toString(or_list));
                                            logger.info("refs size: " + or_list.length);
                                            //break out of the loop to not go through remaining relevant executions
                                            break;
                                        }
                                    }
                                }
                            }

                        }

                    } catch (Exception e){
                        // Only the message is logged, not the stack trace.
                        logger.info("error during send detached");
                        logger.info(e.getMessage());
                    }
                }

                logger.info("send result by order ref finished");
            }
        });


        background.start();
    }


    /**
     * send the user the result IC performance at the end of the day.
     * at 16:10 pm to the telegram bot chat.
     */
    public void send_daily_trade_result_IC_SPX(Logger logger, EWrapperImpl ibWrapper, Preferences prop, int width, double entry_price, double short_put_strike, double short_call_strike, LogFrame2 lf, String nickname, int quantity) {
        Thread background = new Thread(new Runnable() {
            @Override
            public void run() {
                DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
                DecimalFormat similarDecimalFormatter = new DecimalFormat("#0.00", otherSymbols);
                logger.info("send daily trade result");

                //load now date
                DateTimeUtils dtu = new DateTimeUtils();
                ZonedDateTime nowEastern = dtu.nowEastern();

                // Waits until 16:10:30 Eastern today, 20 seconds after the BPS report's target.
                ZonedDateTime newTime_60sInTheFuture = nowEastern.withHour(16).withMinute(10).withSecond(30);
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm:ss VV");


                logger.info("trade result wait until: " + newTime_60sInTheFuture.format(formatter));
                long seconds = Duration.between(nowEastern, newTime_60sInTheFuture).getSeconds();
                try {
                    TimeUnit.SECONDS.sleep(seconds);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

                ContractHelper co_helper = new ContractHelper();
                Contract ul = co_helper.get_SPX_index();

                // The last bar's close is used the same way as in send_daily_trade_result_BPS_SPX.
                Bar currentBar  = (Bar) ibWrapper.getHistoricalData(ibWrapper.getCurrentTickerId(), ul).getLast();
                double current_price = currentBar.close();

                logger.info("close price: " + current_price);
                logger.info("credit: " + similarDecimalFormatter.format(entry_price * 100) + " $");

                // calculate CallLegs and PutLegs
                double shortcall = -(AnalyticFormulas.blackScholesOptionValue(current_price, 0.00, 0.0, 0.0, short_call_strike, true) * 100);
                // The legs are intrinsic values as in the BPS report: calls are worth max(price
                // minus strike, 0) and puts max(strike minus price, 0).
                logger.info("shortcall: " + shortcall);
                double longcall =   AnalyticFormulas.blackScholesOptionValue(current_price, 0.00, 0.0, 0.0, short_call_strike + width, true) * 100;
                logger.info("longcall: " + longcall);

                double shortput = -(AnalyticFormulas.blackScholesOptionValue(current_price, 0.00, 0.0, 0.0, short_put_strike, false) * 100);
                logger.info("shortput: " + shortput);
                double longput =   AnalyticFormulas.blackScholesOptionValue(current_price, 0.00, 0.0, 0.0, short_put_strike - width, false) * 100;
                // For close 4520, short put 4500, short call 4550, width 10, entry 2.00 and
                // quantity 2, all four legs are worth 0, and the result is 200 times 2, or 400.
                logger.info("longput: " + longput);

                // get total result
                double result = (shortcall + longcall + shortput + longput  + (entry_price * 100)) * quantity;
                StringBuilder msg = new StringBuilder();
                msg.append(nickname + ": Ergebnis: " + similarDecimalFormatter.format(result) + " $");

                lf.printLogAndUI(msg.toString());

                if (prop.getBoolean("send_telegram_notification", false)) {
                    // telegram
                    TelegramNotifier telegramBot = new TelegramNotifier();
                    telegramBot.sendMessage(prop.get("telegram_chat_id", ""), msg.toString(), logger);
                }

            }
        });


        background.start();
    }

    public int calculate_contracts_by_max_risk(double whole_spread_risk, double max_risk_per_trade, int multiplier) {
        // Floors the risk budget divided by the risk of one contract, which is whole_spread_risk
        // times multiplier. 1000 / (2.5 × 100) gives 4, and 999 gives 3. A risk of zero makes the
        // quotient infinite, and the int cast turns that into Integer.MAX_VALUE.
        return (int) Math.floor(max_risk_per_trade / (whole_spread_risk*multiplier));
    }

    /**
     * Prints all the preferences to the logger for debugging or traceability.
     * @param logger
     * @param prop
     */
    public void printPreferences(Logger logger, Preferences prop) {
        String[] keys = null;
        try {
            // keys() lists only this node's own keys, not those of child nodes; a backing-store
            // error is rethrown unchecked.
            keys = prop.keys();
        } catch (BackingStoreException e) {
            throw new RuntimeException(e);
        }
        if (keys != null) {
            for (String k: keys) {
                // Logs every key and value at INFO, including account and chat ids if they are
                // stored.
                logger.info(k + "="+ prop.get(k, "") + ";");
            }
        }
    }

    /**
     * set default values when UI was not used or a reset occurred.
     * @param logger
     * @param prop
     */
    public void setOCDefaults(Logger logger, Preferences prop) {
        String[] keys = null;
        try {
            keys = prop.keys();
        } catch (BackingStoreException e) {
            throw new RuntimeException(e);
        }
        if (keys != null) {
            // Each default is written only when its key is absent, so values the user saved
            // survive. A BackingStoreException while listing keys stops the method before any
            // write.
            if (!Arrays.stream(keys).filter(o -> o.equals("auto_transmit")).findFirst().isPresent()) {
                prop.putBoolean("auto_transmit", false);
            }
            if (!Arrays.stream(keys).filter(o -> o.equals("attach_tp_order")).findFirst().isPresent()) {
                prop.putBoolean("attach_tp_order", true);
            }
            if (!Arrays.stream(keys).filter(o -> o.equals("attach_sl_order")).findFirst().isPresent()) {
                prop.putBoolean("attach_sl_order", true);
            }
            if (!Arrays.stream(keys).filter(o -> o.equals("port")).findFirst().isPresent()) {
                // Port and client id are stored as strings. Preferences.getInt parses them, so
                // "7497" reads back as 7497 in check_tws_and_market_data.
                prop.put("port", "7497");
            }
            if (!Arrays.stream(keys).filter(o -> o.equals("client_id")).findFirst().isPresent()) {
                prop.put("client_id", "21");
            }
            if (!Arrays.stream(keys).filter(o -> o.equals("spread_order_type")).findFirst().isPresent()) {
                prop.put("spread_order_type", "mkt");
            }
            if (!Arrays.stream(keys).filter(o -> o.equals("naked_order_type")).findFirst().isPresent()) {
                prop.put("naked_order_type", "mkt");
            }
        }
    }

    /**
     * List the days of the week planned to trade by the User.
     * and prints this list to the logger.
     * @param logger
     * @param logFrame
     */
    public void printPlannedWeekdays(Logger logger, ReportLogFrame logFrame, ArrayList<DefaultSession> all_sessions) {

        // Groups sessions by the weekday of their date-time. groupingBy builds a HashMap, so
        // weekdays print in its iteration order, not necessarily starting with Monday.
        Map<DayOfWeek, List<DefaultSession>> DefaultEventsbyWeekday =
                all_sessions.stream()
                        .collect(Collectors.groupingBy(v -> v.getDateTime().getDayOfWeek()));

        String daysList = "Geplante Tage: ";
        for (List<DefaultSession> DefaultEvents: DefaultEventsbyWeekday.values()) {
            // Only the first session of each weekday group, in list order, is examined.
            BaseTradeConfig elem = (DefaultSession) DefaultEvents.stream().findFirst().orElseThrow();
            DateTimeUtils du = new DateTimeUtils();
            ZonedDateTime now = du.nowEastern();
            // A weekday is listed only if that first session is now or later in Eastern time. If
            // the first is past but a later session on the same weekday isn't, the day is still
            // left out.
            if (!elem.getDateTime().isBefore(now)) {
                // Weekday names are always in German, whatever the default locale.
                daysList += elem.getDateTime().getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.GERMAN);
                daysList += " ";
            }
        }

        logFrame.printLogAndUI(daysList);
    }


    /**
     * get random number in the range [min, max).
     * @param min
     * @param max
     * @return
     */
    public int getRandomNumber(int min, int max) {
        // Math.random lies in [0, 1), so after the int cast the result runs from min to max minus
        // 1: (58, 62) gives 58, 59, 60 or 61. When max equals min, the result is always min.
        return (int) ((Math.random() * (max - min)) + min);
    }

    /**
     * return the contract number that will be traded depending on the trade variant.
     * Either the number is fixed or determined by the max percentage of the NLV.
     * @param prop
     * @param logger
     * @param lf
     * @param ibWrapper
     * @param wsr
     * @param trade_variant
     * @param fixedNumber
     * @param percentage
     * @return
     */
    public int calculateContractNumber(Preferences prop, Logger logger, TertiarySnapshotHolder lf, EWrapperImpl ibWrapper, double wsr, String trade_variant, int fixedNumber, Double percentage) {
        Helpers hp = new Helpers();
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat similarDecimalFormatter = new DecimalFormat("###,##0.00", otherSymbols);
        int quantity = 0;
        // The variant text is compared after strip and must be exactly one of the two labels;
        // anything else throws.
        if (trade_variant.strip().equals("Feste Kontraktzahl")) {
            lf.printLogAndUI("Feste Kontraktzahl");
            quantity = fixedNumber;
        }else if (trade_variant.strip().equals("Variable Kontraktzahl")) {
            lf.printLogAndUI("Variable Kontraktzahl");
            //check Margin and NLV relativ trade size.
            ArrayList<AccountSummary> as = hp.getAccSummeryWithRetry(ibWrapper, logger);
            double nlv = (double) hp.getNLVFromAS(logger, prop.get("account_id", ""), as);
            double maintmargin = hp.getMaintMarginFromAS(logger, prop.get("account_id", ""), as);
            double nlv_usd = hp.getNLVFromASinUSD(logger, prop, as, ibWrapper);

            lf.printLogAndUI("Net Liquidation Value (NLV): " + similarDecimalFormatter.format(nlv_usd) + " USD");
            // take provided percent
            double maxRisk_percent = percentage;
            lf.printLogAndUI("Maximale Positionsgr\u00f6\u00dfe in Prozent von dem NLV: " + similarDecimalFormatter.format(maxRisk_percent) + " %");
            // percentage is given in percent, so a USD NLV of 50,000 at 2 gives a budget of 1,000.
            double maxRisk = nlv_usd * (maxRisk_percent / 100);
            logger.info("max risk: " + similarDecimalFormatter.format(maxRisk));
            double risk_Factor = wsr;
            logger.info("risk per contract: " + similarDecimalFormatter.format(risk_Factor));

            // calc numbers of contracts
            int number_of_contracts = (int) Math.floor(maxRisk / risk_Factor);
            quantity = number_of_contracts;
        }else {
            // An unknown variant stops the caller with an unchecked exception before any quantity
            // is printed.
            throw new RuntimeException("Trade Variant invalid");
        }
        lf.printLogAndUI("Anzahl der Kontrakte: " + (int) quantity);
        return quantity;
    }

}
