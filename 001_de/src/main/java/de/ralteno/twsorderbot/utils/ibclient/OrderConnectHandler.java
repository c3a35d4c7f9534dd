/*
 * Handles HTTP GET requests whose path carries an order, answers at once with status 200 and no
 * body, and then checks and passes the path on for order parsing and transfer. The constructor
 * stores the logger, IB wrapper, log frame, preferences and language strings, and swaps in a
 * reconnected wrapper if the one given is not connected. handleOSUrl first checks four numeric
 * trade preferences and then has the parser validate the URL. It then resets the frame's panel and
 * calls parseAndTransferOrder. Failures are logged and shown in dialogs, and the frame's
 * start-button action runs at the end.
 */
package de.ralteno.twsorderbot.utils.ibclient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import de.ralteno.twsorderbot.utils.LanguageStrings;

import java.io.IOException;
import java.util.Objects;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class OrderConnectHandler implements HttpHandler {
        Logger logger;                  // set in Constructor
        EWrapperImpl ib;                // set in Constructor / reconnected if not connected
        OrderConnectOSParser parser;
        LogFrameOrderConnect frame;     // set in constructor
        Preferences prop;
        LanguageStrings langS;

        public OrderConnectHandler(Logger l, EWrapperImpl iBWrapperImpl, LogFrameOrderConnect f, Preferences p,
                                   LanguageStrings ls) {
            this.logger = l;                                    // local Logger
            this.ib = iBWrapperImpl;                            // the local working IBWrapper instance
            this.parser = new OrderConnectOSParser(logger);     // object for parsing and validation
            this.frame = f;
            this.prop = p;
            this.langS = ls;
            TradeBotModules tradeBotModules = new TradeBotModules();

            // The connection is checked only here, at construction; if it is lost, the wrapper
            // returned by reconnectTWSifNotConnected replaces the one passed in and is used for
            // every later request.
            if (!ib.isConnected()){                                       // Try to reconnect if client connection lost
                ib = tradeBotModules.reconnectTWSifNotConnected(logger, ib, prop);
            }
        }

        @Override
        public void handle(HttpExchange exc) {
            String url = exc.getRequestURI().toString();            //get the url from the request
            String method = exc.getRequestMethod();
            // Any method other than GET gets 405 with no body and is not processed further.
            if (!Objects.equals(method, "GET")) {                   // header check, maybe not needed
                logger.info("Request not Supported.");
                sendStatus(exc, 405);
                return;
            }
            // getRequestURI().toString() keeps the leading slash and any query string, and only
            // one slash is removed, so "/abc?x=1" becomes "abc?x=1".
            if(url.startsWith("/")){                                // stripping of the leading "/"
                url = url.substring(1);
            }

                // The 200 is sent and the exchange closed before the order is handled, so the HTTP
                // caller learns nothing about whether validation or transfer succeeded.
                sendStatus(exc, 200);
                handleOSUrl(url);                                       // Handling the valid url
        }

        /**
         * A length of -1 tells HttpExchange there is no response body; an IOException is logged
         * only at fine level, and the exchange is closed either way.
         */
        private void sendStatus(HttpExchange exc, int code) {
            try {
                exc.sendResponseHeaders(code, -1);
            } catch (IOException e) {
                logger.fine(ExceptionUtils.getStackTrace(e));
            }
            exc.close();
        }

    public void handleOSUrl(String url) {   // handles the URL from the user
        logger.info("");
        logger.info("Start with URL: " + url);
        frame.printLogAndUI("URL: " + url);
        Helpers helper = new Helpers();
        // validate trade variables
        try {
            // The parsed values are thrown away; this only checks that each stored value, or its
            // default when the key is missing, parses as a double. A failure returns before the
            // try/finally below, so actStartBtnOS is not called on this path.
            Double.parseDouble(prop.get("tp_target", "50.0"));
            Double.parseDouble(prop.get("sl_target", "200.0"));
            Double.parseDouble(prop.get("naked_rel_offset_percent", "75.0"));
            Double.parseDouble(prop.get("spread_rel_offset_percent", "75.0"));
        } catch(Exception ex) {
            logger.info(ex.getMessage());
            logger.fine(ExceptionUtils.getStackTrace(ex));
            // A temporary always-on-top frame is the dialog's parent so the message shows above
            // other windows; it is disposed once the dialog closes.
            JFrame f = new JFrame();
            f.setAlwaysOnTop(true);
            JOptionPane.showMessageDialog(f, langS.lookup("oc_provided_numbers_invalid"), "Error", JOptionPane.ERROR_MESSAGE);
            f.dispose();
            return;
        }
        helper.printPreferences(logger, prop);
        try {
            var valid = parser.validateURL(url, langS);  // validate the url before further processing
            // Returning here still runs the finally block, so the start button is handled after an
            // invalid URL too.
            if(!valid) {return;}            // invalid url / parameters call return
            frame.getTLPanel().clearAllTexts();
            frame.getTLPanel().resetAll();
            parser.parseAndTransferOrder(url, logger, ib, prop, langS, frame);   // valid url, parsing order
        } catch (Exception e) {
            logger.info("interrupted");
            // An exception whose message contains "sleep interrupted" is treated as a
            // cancellation: the panel is reset instead of being marked as an error, and no dialog
            // is shown.
            if(e.getMessage() != null && e.getMessage().contains("sleep interrupted")) {
                logger.info("thread interrupted by force exiting threadpool ");
                frame.getTLPanel().clearAllTexts();
                frame.getTLPanel().resetAll();
            } else {
                logger.info(e.getMessage());
                logger.fine(ExceptionUtils.getStackTrace(e));
                logger.info("Run Aborted.");
                logger.info("error during validate or parseAndTransferOrder");
                frame.getTLPanel().setAllError();
                frame.printLogAndUI(langS.lookup("run_aborted")+" "+e.getMessage());
                JOptionPane.showMessageDialog(frame, e.getMessage(), "OrderConnect", JOptionPane.ERROR_MESSAGE);
            }
        }
        finally {
            frame.actStartBtnOS();
        }
    }
}
