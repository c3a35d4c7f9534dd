/*
 * Receives order URLs through an embedded HTTP server and hands them, with the connection wrapper,
 * settings and log frame, to the parser's parseAndTransferOrder. handle accepts only GET requests,
 * answers before any work starts, and passes the path without its leading slash to handleOSUrl.
 * handleOSUrl checks four numeric settings, the URL and US regular trading hours before the
 * transfer, and only then disables the frame's start button. Both the success path and the
 * exception path re-enable that button.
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
    EWrapperImpl ib;
    OrderConnectOSParser parser;
    LogFrameOrderConnect frame;
    PropertiesConfiguration prop;
    LanguageLoader langStrings;

    /**
     * The wrapper is replaced by whatever reconnectTWSifNotConnected returns when it is not
     * connected at construction time, so later calls use that instance.
     */
    public OrderConnectHandler(Logger logger, EWrapperImpl ib, LogFrameOrderConnect frame, PropertiesConfiguration properties, LanguageLoader langloader){
        this.logger = logger;
        this.ib = ib;
        this.parser = new OrderConnectOSParser(this.logger);
        this.frame = frame;
        this.prop = properties;
        this.langStrings = langloader;

        TradeBotModules modules = new TradeBotModules();
        if (!this.ib.isConnected()) {
            this.ib = modules.reconnectTWSifNotConnected(this.logger, this.ib, prop);
        }
    }

    @Override
    public void handle(HttpExchange exchange) {
        String s = exchange.getRequestURI().toString();

        // Any other method gets 405 with no body, and no order processing runs.
        if (!Objects.equals(exchange.getRequestMethod(), "GET")) {
            logger.info("Request not Supported.");
            sendEmptyResponse(exchange, 405);
            return;
        }

        if (s.startsWith("/")) s = s.substring(1);

        // The client gets its 200 before parsing starts, so failures in handleOSUrl never reach
        // the HTTP response. They show only in the log and UI.
        sendEmptyResponse(exchange, 200);
        handleOSUrl(s);
    }

    /**
     * A length of -1 tells the server there is no response body. The close in finally releases the
     * exchange even when sending headers throws.
     */
    private void sendEmptyResponse(HttpExchange exchange, int code) {
        try {
            exchange.sendResponseHeaders(code, -1);
        } catch (IOException e) {
            logger.fine(ExceptionUtils.getStackTrace(e));
        } finally {
            exchange.close();
        }
    }

    public void handleOSUrl(String s) {
        logger.info("");
        logger.info("Start with URL: "+s);
        frame.printLogAndUI("URL: "+s, logger, frame.getTextArea());

        Helpers helpers = new Helpers();

        // make sure the numeric settings can be read before placing anything
        try {
            prop.getDouble("tp_target");
            prop.getDouble("sl_target");

            prop.getDouble("naked_rel_offset_percent");
            prop.getDouble("spread_rel_offset_percent");

        } catch (Exception e) {
            logger.info(e.getMessage());
            logger.fine(ExceptionUtils.getStackTrace(e));

            // This local frame shadows the field. It is a throwaway always-on-top parent that
            // keeps the dialog visible, and it is disposed right after the dialog.
            JFrame frame = new JFrame();
            frame.setAlwaysOnTop(true);
            JOptionPane.showMessageDialog(frame, langStrings.getStringById("oc_provided_numbers_invalid"), "Error", JOptionPane.ERROR_MESSAGE);
            frame.dispose();

            return;
        }

        logger.info("Configuration: ");
        Iterator<String> iter = prop.getKeys();
        while(iter.hasNext()) {
            String key = iter.next();
            logger.info(key+": "+prop.getString(key));
        }
        logger.info("");
        try {
            // An invalid URL returns before the start button is disabled, so nothing needs
            // re-enabling.
            if (!parser.validateURL(s, langStrings)) {
                return;
            }

            // refuse orders outside regular trading hours (Eastern time) unless debug is set
            TimeCalc calc = new TimeCalc();

            // Blocked unless debug is true: Eastern time after 16:00, before 9:30, or on Saturday
            // or Sunday. For example, Monday at 09:15 is blocked, and 10:00 passes.
            if (!prop.getBoolean("debug", false) &&
                    (helpers.isAfterTimeEastern(16, 0, logger) ||
                            helpers.isBeforeTimeEastern(9, 30, logger) ||
                            calc.USEasternDateTime().getDayOfWeek() == DayOfWeek.SATURDAY ||
                            calc.USEasternDateTime().getDayOfWeek() == DayOfWeek.SUNDAY)) {
                frame.printLogAndUI(langStrings.getStringById("oc_ourside_rth"), logger, frame.getTextArea());
                JOptionPane.showMessageDialog(frame, langStrings.getStringById("oc_ourside_rth"), "OrderConnect", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // The start button stays disabled for the whole transfer. Both exits below call
            // actStartBtnOS to restore it.
            frame.deactStartBtn();

            frame.getTLPanel().rest_all_subtitles();
            frame.getTLPanel().all_gray();
            parser.parseAndTransferOrder(s, logger, ib, prop, langStrings, frame);

            frame.actStartBtnOS();
        } catch (Exception e) {
            logger.info(e.getMessage());
            logger.fine(ExceptionUtils.getStackTrace(e));
            logger.info("Run Aborted.");
            logger.info("error during validate or parseAndTransferOrder");
            // Turns the traffic-light panel red and appends the exception message to the text
            // area.
            frame.getTLPanel().red_all();
            frame.textArea.append(helpers.nowReadable()+": "+langStrings.getStringById("run_aborted")+" "+e.getMessage() + "\n");
            frame.actStartBtnOS();
        }

        // Scrolls the log area to its last character so the newest lines are visible.
        frame.getTextArea().setCaretPosition(frame.getTextArea().getDocument().getLength());
    }
}
