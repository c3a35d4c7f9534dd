/*
 * Serves GET requests by treating the request URI as an order instruction. handle rejects every
 * other method with 405, strips the leading slash, passes the rest to handleOSUrl and then answers
 * 200 with no body. handleOSUrl checks that four numeric settings parse and logs the whole
 * configuration. It then has the parser validate the URL, refuses to go on outside the time window
 * unless debug is set, and hands the URL to the parser to transfer the orders. Progress and errors
 * go to the logger, the frame's text area and TL panel, and modal dialogs, so the HTTP caller
 * waits until all of this has finished.
 */
package de.ralteno.twsorderbot.utils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.DayOfWeek;
import java.util.Iterator;
import java.util.Objects;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class OrderConnectHandler implements HttpHandler {

    Logger logger;
    /**
     * Starts as the caller's wrapper but may be replaced in the constructor by a reconnected one;
     * only this handler holds the replacement.
     */
    EWrapperImpl ib;
    OrderConnectOSParser parser;
    LogFrameOrderConnect frame;
    PropertiesConfiguration prop;
    LanguageLoader lang_strings;


    /**
     * The parser gets the same logger, and the connection check runs once here, not on each
     * request.
     */
    public OrderConnectHandler(Logger logger, EWrapperImpl ib, LogFrameOrderConnect frame, PropertiesConfiguration prop, LanguageLoader lang_strings) {
        this.logger = logger;
        this.ib = ib;
        parser = new OrderConnectOSParser(logger);
        this.frame = frame;
        this.prop = prop;
        this.lang_strings = lang_strings;

        TradeBotModules tbm = new TradeBotModules();

        if (!this.ib.isConnected()) {
            this.ib =  tbm.reconnectTWSifNotConnected(logger, ib, prop);
        }

    }

    @Override
    public void handle(HttpExchange exchange) {
        String path = exchange.getRequestURI().toString();

        // Method names are compared exactly, so only "GET" passes; any other method gets 405 and
        // the exchange is closed before any processing.
        if(!Objects.equals(exchange.getRequestMethod(), "GET")){
            logger.info("Request not Supported.");
            respond(exchange, 405);
            return;
        }

        // if path starts with '/' remove it:
        if (path.startsWith("/")) {
            // The request URI's string form includes any query part, so the parser receives
            // everything after the first slash.
            path = path.substring(1);
        }

        try {
            // The 200 response is sent in finally, so the exchange is answered and closed even if
            // handleOSUrl throws.
            handleOSUrl(path);
        }
        finally {
            respond(exchange, 200);
        }
    }

    private void respond(HttpExchange exchange, int code) {
        try {
            // A length of -1 tells the server no body follows; a failure to send is logged only at
            // fine level, and close still runs.
            exchange.sendResponseHeaders(code, -1);
        }
        catch (IOException e) {
            logger.fine(ExceptionUtils.getStackTrace(e));
        }
        finally {
            exchange.close();
        }
    }

    public void handleOSUrl(String path){
        logger.info("");
        logger.info("Start with URL: " + path);
        this.frame.printLogAndUI("URL: " + path);

        Helpers helpers = new Helpers();

        // make sure the numeric settings can be read before processing
        try {
          double tp_target = prop.getDouble("tp_target");
          double sl_target = prop.getDouble("sl_target");
          double naked_rel_offset_percent = prop.getDouble("naked_rel_offset_percent");
          double spread_rel_offset_percent = prop.getDouble("spread_rel_offset_percent");
        }
        catch (Exception e){
            logger.info(e.getMessage());
            logger.fine(ExceptionUtils.getStackTrace(e));

            // A short-lived always-on-top frame parents the dialog so it shows above other
            // windows, and it is disposed once the user dismisses it.
            JFrame popupFrame = new JFrame();
            popupFrame.setAlwaysOnTop(true);
            JOptionPane.showMessageDialog(popupFrame,lang_strings.getStringById("oc_provided_numbers_invalid"), "Error", JOptionPane.ERROR_MESSAGE);
            popupFrame.dispose();
            return;
        }

        logger.info("Configuration: ");
        // Every configuration key and its value is logged at info level before each run.
        for (Iterator<String> it = prop.getKeys(); it.hasNext(); ) {
            String key = it.next();
            logger.info(key+ ": " + prop.getString(key));
        }
        logger.info("");



        // validate Request
        try {
            if (!parser.validateURL(path, lang_strings)) return;

            TimeCalc tc = new TimeCalc();
            // Unless the boolean debug property is true (a missing key counts as false), the
            // request is refused when any one of four checks holds: the two Eastern-time helper
            // checks against 16:00 and 9:30, or tc's Eastern date falling on a Saturday or Sunday.
            if((!prop.getBoolean("debug", false)) && (helpers.isAfterTimeEastern(16, 0, logger) || helpers.isBeforeTimeEastern(9, 30, logger) || tc.USEasternDateTime().getDayOfWeek() == DayOfWeek.SATURDAY || tc.USEasternDateTime().getDayOfWeek() == DayOfWeek.SUNDAY)){
                frame.printLogAndUI(lang_strings.getStringById("oc_ourside_rth"));
                String outside_rth = lang_strings.getStringById("oc_ourside_rth");
                JOptionPane.showMessageDialog(frame,
                        outside_rth,
                        "OrderConnect",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }


            frame.getTLPanel().rest_all_subtitles();
            frame.getTLPanel().all_gray();

            // process OS Request: send orders, post them to logframe
            parser.parseAndTransferOrder(path, logger, ib, prop, lang_strings, frame);
        }
        catch (Exception e){
            logger.info("interrupted");
            // A message containing "sleep interrupted" is handled as a forced stop: the panel is
            // only reset and no dialog appears; the null check keeps a message-less exception out
            // of this branch.
            if(e.getMessage() != null && e.getMessage().contains("sleep interrupted")){
                logger.info("thread interrupted by force exiting threadpool ");

                this.frame.getTLPanel().rest_all_subtitles();
                this.frame.getTLPanel().all_gray();
            }
            else {
                logger.info(e.getMessage());
                logger.fine(ExceptionUtils.getStackTrace(e));
                logger.info("Run Aborted.");
                logger.info("error during validate or parseAndTransferOrder");

                // Any other failure turns the panel red, appends a timestamped abort line to the
                // text area and shows the message in a dialog.
                frame.getTLPanel().red_all();
                this.frame.textArea.append(helpers.nowReadable() + ": " + lang_strings.getStringById("run_aborted") + " " + e.getMessage() + "\n");
                JOptionPane.showMessageDialog(frame,
                e.getMessage(),
                "OrderConnect",
                JOptionPane.ERROR_MESSAGE);

            }
        }
        finally {
            // Runs on every exit from this try, including the returns for a rejected URL or
            // outside hours.
            frame.actStartBtnOS();
        }
        // Moves the caret to the end so the text area shows the newest line; the early returns
        // inside the try skip this step.
        frame.getTextArea().setCaretPosition(frame.getTextArea().getDocument().getLength());
    }

}
