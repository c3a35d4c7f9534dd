/*
 * Turns an optionstrat build link into TWS API option contracts and hands them to
 * OrderHelperOrderConnect for order entry. validateURL screens the raw link and shows a modal
 * error for each rejected form. parseAndTransferOrder needs a link that passed it, because it
 * indexes the text after the build prefix without checking. The path is read as strategy slug,
 * underlying and a comma-separated leg list, and each leg yields sign, quantity, trading class,
 * expiry and strike. In every strategy branch the strikes go to removeOpenPositionAndOrderStrikeOC
 * before the filled contracts go to a single entry method, with account id and nickname read from
 * Preferences.
 */
package de.ralteno.twsorderbot.utils.ibclient;

import com.ib.client.Contract;

import de.ralteno.twsorderbot.utils.OptionQuote;
import de.ralteno.twsorderbot.utils.LanguageStrings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Keeps no state besides the logger. validateURL logs through that field, while
 * parseAndTransferOrder logs only through its own logger parameter, so a caller may pass two
 * different loggers.
 */
public class OrderConnectOSParser {
    /**
     * Assigned only in the constructor. validateURL calls logger.info on it in every rejecting
     * branch, so a null here turns any rejected link into a NullPointerException before a dialog
     * appears.
     */
    Logger logger;
    public OrderConnectOSParser(Logger logger){
        this.logger = logger;
    }


    public boolean validateURL(String url, LanguageStrings lstrings){
        // A plain substring test: the domain may appear anywhere in the text, so a link that only
        // mentions it somewhere passes this step and is left to the prefix check further down.
        if (!url.contains("optionstrat.com")){
            logger.info("You are not using optionstrat.com ");


            // The frame is never made visible; it only serves as the dialog's parent, and
            // setAlwaysOnTop lets the dialog open above other windows. showMessageDialog is modal
            // and blocks this thread until the user closes it, so false is returned only after
            // that.
            JFrame frame = new JFrame();
            frame.setAlwaysOnTop(true);

            // The message text is looked up under oc_not_os_link; the title Error is a literal and
            // is not looked up.
            JOptionPane.showMessageDialog(frame,

                    lstrings.lookup("oc_not_os_link"),

                    "Error",

                    JOptionPane.ERROR_MESSAGE);
            // Releases the invisible parent frame once the modal dialog has been closed.
            frame.dispose();
            return false;
        }else if (url.contains("@")){
            // Reached only for links that name the domain. An @ anywhere in them is treated as a
            // price, per the log text, and the link is rejected with the message under
            // oc_url_contains_price.
            logger.info("url contains price");
            JFrame frame = new JFrame();
            frame.setAlwaysOnTop(true);

            JOptionPane.showMessageDialog(frame,

                    lstrings.lookup("oc_url_contains_price"),

                    "Error",

                    JOptionPane.ERROR_MESSAGE);
            return false;
        } else if (url.startsWith("https://optionstrat.com/build/") == false){
            logger.info("Please use the \"Build\" button, saved Trades are not supported until now.");
            JFrame frame = new JFrame();
            frame.setAlwaysOnTop(true);

            JOptionPane.showMessageDialog(frame,

                    lstrings.lookup("oc_not_os_build_link"),

                    "Error",

                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // Only here is true returned. parseAndTransferOrder relies on this, since its first split
        // takes element 1 after the build prefix.
        return true;
    }

    /**
     * Reads the strategy slug, underlying and legs from a build link and rejects unsupported slugs
     * and futures with a dialog; otherwise it runs exactly one strategy branch below. Nothing is
     * returned: results show only in the logs, the dialogs and the helper calls. Malformed legs
     * raise NumberFormatException or ArrayIndexOutOfBoundsException from the parsing, and this
     * method catches neither. preferences supplies account_id and nickname_human, each defaulting
     * to an empty string. wrapper, logFrame and lStrings are only passed on.
     */
    public void parseAndTransferOrder(String url, Logger logger, EWrapperImpl wrapper, Preferences preferences, LanguageStrings lStrings, LogFrameOrderConnect logFrame){

        // Splits off the build prefix, whose dots are regex wildcards but still match the literal
        // text, then splits the rest on slashes. Trace: the path
        // bull-put-spread/XYZ/-.XYZ240315P500,.XYZ240315P490 gives string[0] the slug, string[1]
        // XYZ, and string[2] both legs. Without the prefix, element 1 does not exist and this line
        // throws. With fewer than three segments, string[1] or string[2] throws later. Extra
        // segments after the legs are never read.
        String[] string = url.split("https://optionstrat.com/build/")[1].split("/");

        // Exactly 19 slugs, each matched by exactly one branch below; some branches serve two
        // slugs, such as iron-butterfly with iron-condor. A slug added here without a branch
        // passes the check and then does nothing at all.
        String[] supportedStrats = { "short-put",
                "short-call",
                "long-put",
                "long-call",
                "bull-put-spread",
                "bear-call-spread",
                "short-strangle",
                "strangle",
                "short-straddle",
                "calendar-call-spread",
                "diagonal-call-spread",
                "iron-butterfly",
                "iron-condor",
                "calendar-put-spread",
                "diagonal-put-spread",
                "double-calendar",
                "double-diagonal",
                "bull-call-spread",
                "bear-put-spread"
        };

        // Exact, case-sensitive match against the list. On a miss, the dialog under
        // oc_strat_not_supported is shown and the method returns before any leg is parsed or any
        // helper is created.
        if (!Arrays.stream(supportedStrats).anyMatch(string[0]::equals)) {
            logger.info("Strategy: " + string[0] + " not supportet for now.");
            JFrame frame = new JFrame();
            frame.setAlwaysOnTop(true);

            JOptionPane.showMessageDialog(frame,

                    lStrings.lookup("oc_strat_not_supported"),

                    "Error",

                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Checked only after the slug has passed. An underlying segment that begins with %2F is
        // treated as a futures symbol, per the log text, and rejected with the
        // oc_futures_not_supported message before any parsing.
        if(string[1].startsWith("%2F")){
            logger.info("Futures not supported at the moment.");
            JFrame frame = new JFrame();
            frame.setAlwaysOnTop(true);

            JOptionPane.showMessageDialog(frame,

                    lStrings.lookup("oc_futures_not_supported"),

                    "Error",

                    JOptionPane.ERROR_MESSAGE);
            return;
        }


        // Single-leg branch: string[2] is taken whole as one leg, without the comma split the
        // multi-leg branches use. The parsed direction is logged but decides nothing; the contract
        // is always built and always sent to NakedShortOrder.
        if (string[0].equals("short-put"))
        {
            // Leg layout as the steps below read it: an optional minus for short, an optional dot,
            // the trading class letters, yymmdd, P or C, the strike, and an optional x followed by
            // a quantity that may itself carry a minus.
            String singleleg = string[2];
            String underlying = string[1];
            String direction = "long";
            double strike;
            int quantity = 1;

            // The minus is tested before the dot, so -.XYZ240315P500 reduces to XYZ240315P500 over
            // these two steps. The removed sign survives only in direction.
            if (singleleg.startsWith("-")){
                direction = "short";
                singleleg = singleleg.substring(1);
            }
            if (singleleg.startsWith(".")){
                singleleg = singleleg.substring(1);
            }

            // Trace: XYZ240315P500x3 gives quantityString 3 and singleleg XYZ240315P500, while x-3
            // also sets direction to short and leaves 3. Without an x, the quantity stays 1. This
            // test runs after the prefix stripping, and only the text between the first and second
            // x is read as the count.
            if (singleleg.contains("x")){
                String quantityString = singleleg.split("x")[1];
                if (singleleg.split("x")[1].startsWith("-")){
                    direction = "short";

                    quantityString = quantityString.substring(1);
                }
                // parseInt accepts only an integer, so a count such as 2.5 throws
                // NumberFormatException out of this method.
                quantity = Integer.parseInt(quantityString);
                singleleg = singleleg.split("x")[0];
            }




            // The trading class is everything before the first digit. XYZ240315P500 gives XYZ, and
            // SPXW240315P5000 gives SPXW, which then differs from the SPX in string[1].
            String trading_symbol = singleleg.split("[0-9]")[0];
            // Splitting on the class, used as a regex, and taking element 1 leaves the date, right
            // and strike, for example 240315P500.
            String exp = singleleg.split(trading_symbol)[1];
            // The text before P is a two-digit-year date, and prefixing 20 makes it yyyymmdd, so
            // 240315 becomes 20240315. A call leg has no P, so element 0 is the whole remainder
            // and the strike step below throws.
            String expiry = "20"+exp.split("P")[0];
            // When both the underlying and the trading class equal SPX, NDX or RUT, the yyyymmdd value is
            // decremented as a number, e.g. 20240315 becomes 20240314; the log calls this the
            // AM-expiry adjustment. A different class on the same underlying keeps the date from
            // the link. SPX, NDX and RUT are all shifted.
            if (underlying.strip().equals("SPX") || underlying.strip().equals("NDX") || underlying.strip().equals("RUT")){
                if (trading_symbol.strip().equals(underlying.strip())){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            // The strike is the text after P, parsed as a double: 500 gives 500.0 and 4997.5 gives
            // 4997.5.
            strike = Double.parseDouble(exp.split("P")[1]);
            // direction is only logged in this branch; no later line reads it.
            logger.info("direction: "+direction);
            logger.info("right: put");
            logger.info("quantity: "+String.valueOf(quantity));
            logger.info("underlying: "+underlying);
            logger.info("trading class: "+trading_symbol);
            logger.info("strike: "+String.valueOf(strike));
            logger.info("expiry date: "+expiry);



            // A new helper is created for each branch run. Nothing from it is kept on this object
            // between calls.
            OrderHelperOrderConnect oh = new OrderHelperOrderConnect();
            Contract contract = new Contract();

            // symbol takes the underlying from the path and tradingClass takes the class from the
            // leg, so SPX with class SPXW keeps both. secType OPT, currency USD and exchange SMART
            // are fixed for every contract this file builds.
            contract.symbol(underlying);
            contract.tradingClass(trading_symbol);
            contract.secType("OPT");
            contract.currency("USD");
            contract.exchange("SMART");
            // Receives the expiry after any one-day shift, so the contract and the strike call
            // below use the same date.
            contract.lastTradeDateOrContractMonth(expiry);
            contract.right("P");
            contract.strike(strike);

            // A one-element list, since this branch has a single strike.
            List<Double> strikes = new ArrayList<Double>();
            strikes.add(strike);

            logger.fine("strikes: "+strikes.toString());
            logger.info("removing open positions and orders from the strikes.");
            // Runs before NakedShortOrder, so whatever the helper does at this strike, expiry,
            // underlying and right P (the log lines call it removing open positions and orders)
            // happens before the entry. The account id is read from preferences under account_id,
            // or is an empty string if unset.
            oh.removeOpenPositionAndOrderStrikeOC(logger, wrapper,strikes, expiry, underlying, "P", lStrings, preferences.get("account_id", ""));
            logger.info("removing open positions and orders from the strikes done");

            // The quantity passed is the parsed count with its sign removed, or 1 when there is no
            // x. The order side is left to NakedShortOrder.
            oh.NakedShortOrder(contract, quantity, logger, wrapper, preferences,logFrame, lStrings);

        }

        // Same parsing as short-put with C as the separator. The result also goes to
        // NakedShortOrder, and direction again reaches only the log.
        if (string[0].equals("short-call"))
        {
            String singleleg = string[2];
            String underlying = string[1];
            String direction = "long";
            double strike;
            int quantity = 1;

            if (singleleg.startsWith("-")){
                direction = "short";
                singleleg = singleleg.substring(1);
            }
            if (singleleg.startsWith(".")){
                singleleg = singleleg.substring(1);
            }

            // Trace: -.XYZ240315C520x2 reduces to XYZ240315C520x2 after the prefixes, then to
            // quantity 2 and XYZ240315C520 here.
            if (singleleg.contains("x")){
                String quantityString = singleleg.split("x")[1];
                if (singleleg.split("x")[1].startsWith("-")){
                    direction = "short";

                    quantityString = quantityString.substring(1);
                }
                quantity = Integer.parseInt(quantityString);
                singleleg = singleleg.split("x")[0];
            }

            // Continuing the trace, XYZ240315C520 gives class XYZ, exp 240315C520, expiry 20240315
            // and strike 520.0.
            String trading_symbol = singleleg.split("[0-9]")[0];
            String exp = singleleg.split(trading_symbol)[1];
            String expiry = "20"+exp.split("C")[0];
            // These three nested checks give the same result as adjust_for_am_expiry. The
            // underlying can equal only one of the names, so at most one decrement runs; SPX with
            // class SPXW keeps its date unchanged.
            if (underlying.strip().equals("SPX")){
                if (trading_symbol.strip().equals("SPX")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            if (underlying.strip().equals("NDX")){
                if (trading_symbol.strip().equals("NDX")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            if (underlying.strip().equals("RUT")){
                if (trading_symbol.strip().equals("RUT")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            // The strike is the text after C. A put leg here has no C, so element 1 does not exist
            // and the line throws.
            strike = Double.parseDouble(exp.split("C")[1]);
            logger.info("direction: "+direction);
            logger.info("right: call");
            logger.info("quantity: "+String.valueOf(quantity));
            logger.info("underlying: "+underlying);
            logger.info("trading class: "+trading_symbol);
            logger.info("strike: "+String.valueOf(strike));
            logger.info("expiry date: "+expiry);


            // Built only after every field has parsed, so a leg that throws above never reaches
            // the helper.
            OrderHelperOrderConnect oh = new OrderHelperOrderConnect();
            Contract contract = new Contract();

            contract.symbol(underlying);
            contract.tradingClass(trading_symbol);
            contract.secType("OPT");
            contract.currency("USD");
            contract.exchange("SMART");
            contract.lastTradeDateOrContractMonth(expiry);
            contract.right("C");
            contract.strike(strike);

            List<Double> strikes = new ArrayList<Double>();
            strikes.add(strike);

            logger.fine("strikes: "+strikes.toString());
            logger.info("removing open positions and orders from the strikes.");
            // Right C is passed, so the strike call uses the call side, with the shifted expiry.
            oh.removeOpenPositionAndOrderStrikeOC(logger, wrapper,strikes, expiry, underlying, "C",lStrings, preferences.get("account_id", ""));
            logger.info("removing open positions and orders from the strikes done");

            // Call legs also go through NakedShortOrder; only the contract's right differs from
            // the put branch.
            oh.NakedShortOrder(contract, quantity, logger, wrapper, preferences,logFrame, lStrings);

        }

        // Long single legs get no leading "-" handling: a "-" stays at the front and becomes part
        // of the class string. The quantity sign is not stripped either, so "x-2" parses to -2 and
        // is passed on as is. direction stays "long" and is only logged. SPX, NDX and RUT are shifted.
        if (string[0].equals("long-put"))
        {
            String singleleg = string[2];
            String underlying = string[1];
            String direction = "long";
            double strike;
            int quantity = 1;


            // Only the dot is stripped. The x test and the class split below then work exactly as
            // in the short branches.
            if (singleleg.startsWith(".")){
                singleleg = singleleg.substring(1);
            }

            // Trace: .XYZ240315P480x2 becomes XYZ240315P480x2, then quantity 2 and singleleg
            // XYZ240315P480.
            if (singleleg.contains("x")){
                String quantityString = singleleg.split("x")[1];

                quantity = Integer.parseInt(quantityString);
                singleleg = singleleg.split("x")[0];
            }

            String trading_symbol = singleleg.split("[0-9]")[0];
            String exp = singleleg.split(trading_symbol)[1];
            String expiry = "20"+exp.split("P")[0];
            // Combined form of the same rule: within SPX, NDX and RUT, only a class equal to the
            // stripped underlying is shifted.
            if (underlying.strip().equals("SPX") || underlying.strip().equals("NDX") || underlying.strip().equals("RUT")){
                if (trading_symbol.strip().equals(underlying.strip())){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            // Trace: exp 240315P480 gives strike 480.0 and, before the shift check, expiry
            // 20240315.
            strike = Double.parseDouble(exp.split("P")[1]);
            logger.info("direction: "+direction);
            logger.info("right: put");
            logger.info("quantity: "+String.valueOf(quantity));
            logger.info("underlying: "+underlying);
            logger.info("trading class: "+trading_symbol);
            logger.info("strike: "+String.valueOf(strike));
            logger.info("expiry date: "+expiry);



            OrderHelperOrderConnect oh = new OrderHelperOrderConnect();

            Contract contract = new Contract();

            contract.symbol(underlying);
            contract.tradingClass(trading_symbol);
            contract.secType("OPT");
            contract.currency("USD");
            contract.exchange("SMART");
            contract.lastTradeDateOrContractMonth(expiry);
            contract.right("P");
            contract.strike(strike);

            List<Double> strikes = new ArrayList<Double>();
            strikes.add(strike);

            logger.fine("strikes: "+strikes.toString());
            logger.info("removing open positions and orders from the strikes.");
            // The strike call again comes before the order, with right P and the shifted expiry.
            oh.removeOpenPositionAndOrderStrikeOC(logger, wrapper,strikes, expiry, underlying, "P",lStrings, preferences.get("account_id", ""));
            logger.info("removing open positions and orders from the strikes done");

            // LongOptionOrder receives the contract and the quantity exactly as parsed. The side
            // comes from that helper, not from direction.
            oh.LongOptionOrder(contract, quantity, logger, wrapper, preferences,logFrame, lStrings);

        }

        // Same parsing as long-put, with "C" as the separator, sent through LongOptionOrder. A "-"
        // in the quantity is not stripped here either, and SPX, NDX and RUT are shifted.
        if (string[0].equals("long-call"))
        {
            String singleleg = string[2];
            String underlying = string[1];
            String direction = "long";
            double strike;
            int quantity = 1;


            // Trace: .XYZ240315C550 becomes XYZ240315C550, which gives class XYZ, expiry 20240315
            // and strike 550.0 below.
            if (singleleg.startsWith(".")){
                singleleg = singleleg.substring(1);
            }

            if (singleleg.contains("x")){
                String quantityString = singleleg.split("x")[1];

                quantity = Integer.parseInt(quantityString);
                singleleg = singleleg.split("x")[0];
            }

            String trading_symbol = singleleg.split("[0-9]")[0];
            String exp = singleleg.split(trading_symbol)[1];
            // The text before C is the date; a put leg here has no C, so the strike step below
            // throws.
            String expiry = "20"+exp.split("C")[0];
            if (underlying.strip().equals("SPX") || underlying.strip().equals("NDX") || underlying.strip().equals("RUT")){
                if (trading_symbol.strip().equals(underlying.strip())){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            strike = Double.parseDouble(exp.split("C")[1]);
            logger.info("direction: "+direction);
            logger.info("right: call");
            logger.info("quantity: "+String.valueOf(quantity));
            logger.info("underlying: "+underlying);
            logger.info("trading class: "+trading_symbol);
            logger.info("strike: "+String.valueOf(strike));
            logger.info("expiry date: "+expiry);


            OrderHelperOrderConnect oh = new OrderHelperOrderConnect();

            Contract contract = new Contract();

            contract.symbol(underlying);
            contract.tradingClass(trading_symbol);
            contract.secType("OPT");
            contract.currency("USD");
            contract.exchange("SMART");
            contract.lastTradeDateOrContractMonth(expiry);
            contract.right("C");
            contract.strike(strike);

            List<Double> strikes = new ArrayList<Double>();
            strikes.add(strike);

            logger.fine("strikes: "+strikes.toString());
            logger.info("removing open positions and orders from the strikes.");
            // Right C and the shifted expiry go to the strike call, one strike only.
            oh.removeOpenPositionAndOrderStrikeOC(logger, wrapper,strikes, expiry, underlying, "C",lStrings, preferences.get("account_id", ""));
            logger.info("removing open positions and orders from the strikes done");

            // Long calls share LongOptionOrder with long puts; the contract's right C is the only
            // difference.
            oh.LongOptionOrder(contract, quantity, logger, wrapper, preferences,logFrame, lStrings);

        }

        // Both slugs share this branch. string[2] is split on commas: leg 0 is read as the put and
        // leg 1 as the call. A leg fills its contract only when its direction is short, so a long
        // leg leaves that contract as constructed, with none of the setters called. Each leg goes
        // to removeOpenPositionAndOrderStrikeOC on its own before the single entry call.
        if (string[0].equals("short-strangle") || string[0].equals("short-straddle"))
        {
            // One helper serves both strike calls and the entry, in that order.
            OrderHelperOrderConnect oh = new OrderHelperOrderConnect();
            Contract contract1 = new Contract();
            Contract contract2 = new Contract();
            logger.info("Short Strangle");

            // Reused for both legs, so it is cleared between them.
            List<Double> strikes = new ArrayList<Double>();
            //short put:
            String[] singleleg_str = string[2].split(",");
            // Trace: -.XYZ240315P480,-.XYZ240315C520 gives this put leg and, below, the call leg.
            // A link with only one leg makes singleleg_str[1] throw further down.
            String singleleg = singleleg_str[0];
            String underlying = string[1];
            String direction = "long";
            double strike;
            int quantity = 1;


            if (singleleg.startsWith("-")){
                direction = "short";
                singleleg = singleleg.substring(1);
            }
            if (singleleg.startsWith(".")){
                singleleg = singleleg.substring(1);
            }

            // A count like x-2 also marks the leg short, even without a leading minus.
            if (singleleg.contains("x")){
                String quantityString = singleleg.split("x")[1];
                if (singleleg.split("x")[1].startsWith("-")){
                    direction = "short";
                    quantityString = quantityString.substring(1);
                }
                quantity = Integer.parseInt(quantityString);
                singleleg = singleleg.split("x")[0];
            }

            // Trace: for the put leg above, class XYZ, expiry 20240315 and strike 480.0.
            String trading_symbol = singleleg.split("[0-9]")[0];
            String exp = singleleg.split(trading_symbol)[1];
            String expiry = "20"+exp.split("P")[0];
            if (underlying.strip().equals("SPX")){
                if (trading_symbol.strip().equals("SPX")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            if (underlying.strip().equals("NDX")){
                if (trading_symbol.strip().equals("NDX")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            if (underlying.strip().equals("RUT")){
                if (trading_symbol.strip().equals("RUT")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            strike = Double.parseDouble(exp.split("P")[1]);
            logger.info("short put:");
            logger.info("direction: "+direction);
            logger.info("right: put");
            logger.info("quantity: "+String.valueOf(quantity));
            logger.info("underlying: "+underlying);
            logger.info("trading class: "+trading_symbol);
            logger.info("strike: "+String.valueOf(strike));
            logger.info("expiry date: "+expiry);


            // Only a short leg fills contract1; the strike is still added to the list either way.
            if(direction.equals("short")){
                contract1.symbol(underlying);
                contract1.tradingClass(trading_symbol);
                contract1.secType("OPT");
                contract1.currency("USD");
                contract1.exchange("SMART");
                contract1.lastTradeDateOrContractMonth(expiry);
                contract1.right("P");
                contract1.strike(strike);
            }

            // The list holds only the put strike for the put-side call below.
            strikes.add(strike);

            logger.fine("Put strikes: "+strikes.toString());
            logger.info("removing open positions and orders from the strikes.");
            // The first of two strike calls, using the put leg's own expiry and right P.
            oh.removeOpenPositionAndOrderStrikeOC(logger, wrapper,strikes, expiry, underlying, "P",lStrings, preferences.get("account_id", ""));
            logger.info("removing open positions and orders from the strikes done");

            //short call:
            singleleg = singleleg_str[1];
            // direction and quantity are reset so the call leg is parsed from scratch; underlying
            // is reassigned the same path segment.
            underlying = string[1];
            direction = "long";
            quantity = 1;


            if (singleleg.startsWith("-")){
                direction = "short";
                singleleg = singleleg.substring(1);
            }
            if (singleleg.startsWith(".")){
                singleleg = singleleg.substring(1);
            }

            if (singleleg.contains("x")){
                String quantityString = singleleg.split("x")[1];
                if (singleleg.split("x")[1].startsWith("-")){
                    direction = "short";
                    quantityString = quantityString.substring(1);
                }
                quantity = Integer.parseInt(quantityString);
                singleleg = singleleg.split("x")[0];
            }

            // Trace: the call leg XYZ240315C520 gives class XYZ, expiry 20240315 and strike 520.0.
            trading_symbol = singleleg.split("[0-9]")[0];
            exp = singleleg.split(trading_symbol)[1];
            expiry = "20"+exp.split("C")[0];
            if (underlying.strip().equals("SPX")){
                if (trading_symbol.strip().equals("SPX")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            if (underlying.strip().equals("NDX")){
                if (trading_symbol.strip().equals("NDX")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            if (underlying.strip().equals("RUT")){
                if (trading_symbol.strip().equals("RUT")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            strike = Double.parseDouble(exp.split("C")[1]);
            logger.info("short call:");
            logger.info("direction: "+direction);
            logger.info("right: call");
            logger.info("quantity: "+String.valueOf(quantity));
            logger.info("underlying: "+underlying);
            logger.info("trading class: "+trading_symbol);
            logger.info("strike: "+String.valueOf(strike));
            logger.info("expiry date: "+expiry);


            // Only a short call leg fills contract2.
            if(direction.equals("short")){
                contract2.symbol(underlying);
                contract2.tradingClass(trading_symbol);
                contract2.secType("OPT");
                contract2.currency("USD");
                contract2.exchange("SMART");
                contract2.lastTradeDateOrContractMonth(expiry);
                contract2.right("C");
                contract2.strike(strike);
            }

            // Clearing first means the second strike call sees only the call strike, [520.0]
            // rather than [480.0, 520.0].
            strikes.clear();
            strikes.add(strike);

            logger.fine("Call strikes: "+strikes.toString());
            logger.info("removing open positions and orders from the strikes.");
            oh.removeOpenPositionAndOrderStrikeOC(logger, wrapper,strikes, expiry, underlying, "C",lStrings, preferences.get("account_id", ""));
            logger.info("removing open positions and orders from the strikes done");


            // quantity here belongs to the call leg, because it was reset and reparsed for leg 1;
            // the put leg's count is not passed. contract1 is the put and contract2 the call, each
            // wrapped in an OptionQuote. account_id and nickname_human come from preferences, with
            // empty defaults.
            oh.EntryShortStrangleStraddlewithLimitOrderGeneric(new OptionQuote(contract1), new OptionQuote(contract2), quantity, logger, wrapper,preferences.get("account_id", ""),0, preferences.get("nickname_human",""), logFrame,lStrings, preferences);

        }
        // Mirror of the short strangle branch with long legs. Leg 0 (put) and leg 1 (call) fill
        // contract1 and contract2 only when their direction is long, and the entry goes to
        // EntryLongStranglewithLimitOrderGeneric.
        if (string[0].equals("strangle"))
        {
            OrderHelperOrderConnect oh = new OrderHelperOrderConnect();
            Contract contract1 = new Contract();
            Contract contract2 = new Contract();
            logger.info("Long Strangle");

            List<Double> strikes = new ArrayList<Double>();
            //long put:
            String[] singleleg_str = string[2].split(",");
            String singleleg = singleleg_str[0];
            String underlying = string[1];
            String direction = "long";
            double strike;
            int quantity = 1;


            // A minus here makes direction short, which leaves contract1 unfilled in this branch.
            if (singleleg.startsWith("-")){
                direction = "short";
                singleleg = singleleg.substring(1);
            }
            if (singleleg.startsWith(".")){
                singleleg = singleleg.substring(1);
            }

            if (singleleg.contains("x")){
                String quantityString = singleleg.split("x")[1];
                if (singleleg.split("x")[1].startsWith("-")){
                    direction = "short";
                    quantityString = quantityString.substring(1);
                }
                quantity = Integer.parseInt(quantityString);
                singleleg = singleleg.split("x")[0];
            }

            String trading_symbol = singleleg.split("[0-9]")[0];
            String exp = singleleg.split(trading_symbol)[1];
            String expiry = "20"+exp.split("P")[0];
            if (underlying.strip().equals("SPX")){
                if (trading_symbol.strip().equals("SPX")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            if (underlying.strip().equals("NDX")){
                if (trading_symbol.strip().equals("NDX")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            if (underlying.strip().equals("RUT")){
                if (trading_symbol.strip().equals("RUT")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            strike = Double.parseDouble(exp.split("P")[1]);
            logger.info("long put:");
            logger.info("direction: "+direction);
            logger.info("right: put");
            logger.info("quantity: "+String.valueOf(quantity));
            logger.info("underlying: "+underlying);
            logger.info("trading class: "+trading_symbol);
            logger.info("strike: "+String.valueOf(strike));
            logger.info("expiry date: "+expiry);


            // Only a long leg fills contract1.
            if(direction.equals("long")){
                contract1.symbol(underlying);
                contract1.tradingClass(trading_symbol);
                contract1.secType("OPT");
                contract1.currency("USD");
                contract1.exchange("SMART");
                contract1.lastTradeDateOrContractMonth(expiry);
                contract1.right("P");
                contract1.strike(strike);
            }

            strikes.add(strike);

            logger.fine("Put strikes: "+strikes.toString());
            logger.info("removing open positions and orders from the strikes.");
            // The put-side strike call, with the put leg's expiry.
            oh.removeOpenPositionAndOrderStrikeOC(logger, wrapper,strikes, expiry, underlying, "P",lStrings, preferences.get("account_id", ""));
            logger.info("removing open positions and orders from the strikes done");

            //long call:
            singleleg = singleleg_str[1];
            // Fresh state for the call leg, as in the short strangle branch.
            underlying = string[1];
            direction = "long";
            quantity = 1;


            if (singleleg.startsWith("-")){
                direction = "short";
                singleleg = singleleg.substring(1);
            }
            if (singleleg.startsWith(".")){
                singleleg = singleleg.substring(1);
            }

            if (singleleg.contains("x")){
                String quantityString = singleleg.split("x")[1];
                if (singleleg.split("x")[1].startsWith("-")){
                    direction = "short";
                    quantityString = quantityString.substring(1);
                }
                quantity = Integer.parseInt(quantityString);
                singleleg = singleleg.split("x")[0];
            }


            trading_symbol = singleleg.split("[0-9]")[0];
            exp = singleleg.split(trading_symbol)[1];
            expiry = "20"+exp.split("C")[0];
            if (underlying.strip().equals("SPX")){
                if (trading_symbol.strip().equals("SPX")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            if (underlying.strip().equals("NDX")){
                if (trading_symbol.strip().equals("NDX")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            if (underlying.strip().equals("RUT")){
                if (trading_symbol.strip().equals("RUT")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            strike = Double.parseDouble(exp.split("C")[1]);
            logger.info("long call:");
            logger.info("direction: "+direction);
            logger.info("right: call");
            logger.info("quantity: "+String.valueOf(quantity));
            logger.info("underlying: "+underlying);
            logger.info("trading class: "+trading_symbol);
            logger.info("strike: "+String.valueOf(strike));
            logger.info("expiry date: "+expiry);


            // Only a long call leg fills contract2.
            if(direction.equals("long")){
                contract2.symbol(underlying);
                contract2.tradingClass(trading_symbol);
                contract2.secType("OPT");
                contract2.currency("USD");
                contract2.exchange("SMART");
                contract2.lastTradeDateOrContractMonth(expiry);
                contract2.right("C");
                contract2.strike(strike);
            }

            // Clearing keeps the put strike out of the call-side strike call.
            strikes.clear();
            strikes.add(strike);

            logger.fine("Call strikes: "+strikes.toString());
            logger.info("removing open positions and orders from the strikes.");
            oh.removeOpenPositionAndOrderStrikeOC(logger, wrapper,strikes, expiry, underlying, "C",lStrings, preferences.get("account_id", ""));
            logger.info("removing open positions and orders from the strikes done");

            // As in the short branch, quantity comes from the call leg, and the put quote is
            // passed before the call quote.
            oh.EntryLongStranglewithLimitOrderGeneric(new OptionQuote(contract1), new OptionQuote(contract2), quantity, logger, wrapper,preferences.get("account_id", ""),0, preferences.get("nickname_human",""), logFrame,lStrings, preferences);

        }

        // Four legs in fixed positions: 0 long put, 1 short put, 2 short call, 3 long call. Each
        // leg fills its own contract only when its parsed direction matches its position;
        // otherwise that contract stays as constructed. Each leg gets its own
        // removeOpenPositionAndOrderStrikeOC call, with its own expiry and right.
        if (string[0].equals("iron-butterfly") || string[0].equals("iron-condor"))
        {
            OrderHelperOrderConnect oh = new OrderHelperOrderConnect();
            logger.info("iron fly or iron condor");
            Contract putlong = new Contract();
            Contract putshort = new Contract();
            Contract calllong = new Contract();
            Contract callshort = new Contract();
            // Holds one strike at a time; it is cleared before each leg's strike call.
            List<Double> strikes = new ArrayList<Double>();



            // Trace: .XYZ240315P470,-.XYZ240315P480,-.XYZ240315C520,.XYZ240315C530 gives four
            // elements. With fewer than four, a later index throws.
            String[] singleleg_str = string[2].split(",");

            //long put:
            String singleleg = singleleg_str[0];
            String underlying = string[1];
            String direction = "long";
            double strike;
            int quantity = 1;


            if (singleleg.startsWith("-")){
                direction = "short";
                singleleg = singleleg.substring(1);
            }
            if (singleleg.startsWith(".")){
                singleleg = singleleg.substring(1);
            }

            if (singleleg.contains("x")){
                String quantityString = singleleg.split("x")[1];
                if (singleleg.split("x")[1].startsWith("-")){
                    direction = "short";
                    quantityString = quantityString.substring(1);
                }
                quantity = Integer.parseInt(quantityString);
                singleleg = singleleg.split("x")[0];
            }

            // Trace for leg 0: XYZ240315P470 gives class XYZ, expiry 20240315 and strike 470.0.
            String trading_symbol = singleleg.split("[0-9]")[0];
            String exp = singleleg.split(trading_symbol)[1];
            String expiry = "20"+exp.split("P")[0];
            if (underlying.strip().equals("SPX")){
                if (trading_symbol.strip().equals("SPX")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            if (underlying.strip().equals("NDX")){
                if (trading_symbol.strip().equals("NDX")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            if (underlying.strip().equals("RUT")){
                if (trading_symbol.strip().equals("RUT")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            strike = Double.parseDouble(exp.split("P")[1]);
            logger.info("long put:");
            logger.info("direction: "+direction);
            logger.info("right: put");
            logger.info("quantity: "+String.valueOf(quantity));
            logger.info("underlying: "+underlying);
            logger.info("trading class: "+trading_symbol);
            logger.info("strike: "+String.valueOf(strike));
            logger.info("expiry date: "+expiry);


            // Position 0 must be long to fill putlong.
            if(direction.equals("long")){
                putlong.symbol(underlying);
                putlong.tradingClass(trading_symbol);
                putlong.secType("OPT");
                putlong.currency("USD");
                putlong.exchange("SMART");
                putlong.lastTradeDateOrContractMonth(expiry);
                putlong.right("P");
                putlong.strike(strike);
            }

            // The list is still empty here, so this clear changes nothing; the later legs depend
            // on theirs.
            strikes.clear();
            strikes.add(strike);

            logger.fine("Put strikes: "+strikes.toString());
            logger.info("removing open positions and orders from the strikes.");
            oh.removeOpenPositionAndOrderStrikeOC(logger, wrapper,strikes, expiry, underlying, "P",lStrings, preferences.get("account_id", ""));
            logger.info("removing open positions and orders from the strikes done");

            //short put:
            singleleg = singleleg_str[1];
            // Reset for leg 1, which must be short to fill putshort.
            underlying = string[1];
            direction = "long";
            quantity = 1;


            if (singleleg.startsWith("-")){
                direction = "short";
                singleleg = singleleg.substring(1);
            }
            if (singleleg.startsWith(".")){
                singleleg = singleleg.substring(1);
            }

            if (singleleg.contains("x")){
                String quantityString = singleleg.split("x")[1];
                if (singleleg.split("x")[1].startsWith("-")){
                    direction = "short";
                    quantityString = quantityString.substring(1);
                }
                quantity = Integer.parseInt(quantityString);
                singleleg = singleleg.split("x")[0];
            }


            trading_symbol = singleleg.split("[0-9]")[0];
            exp = singleleg.split(trading_symbol)[1];
            expiry = "20"+exp.split("P")[0];
            if (underlying.strip().equals("SPX")){
                if (trading_symbol.strip().equals("SPX")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            if (underlying.strip().equals("NDX")){
                if (trading_symbol.strip().equals("NDX")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            if (underlying.strip().equals("RUT")){
                if (trading_symbol.strip().equals("RUT")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            strike = Double.parseDouble(exp.split("P")[1]);
            logger.info("short put:");
            logger.info("direction: "+direction);
            logger.info("right: put");
            logger.info("quantity: "+String.valueOf(quantity));
            logger.info("underlying: "+underlying);
            logger.info("trading class: "+trading_symbol);
            logger.info("strike: "+String.valueOf(strike));
            logger.info("expiry date: "+expiry);


            // Position 1 fills putshort only when its minus or negative count made it short.
            if(direction.equals("short")){
                putshort.symbol(underlying);
                putshort.tradingClass(trading_symbol);
                putshort.secType("OPT");
                putshort.currency("USD");
                putshort.exchange("SMART");
                putshort.lastTradeDateOrContractMonth(expiry);
                putshort.right("P");
                putshort.strike(strike);
            }

            strikes.clear();
            strikes.add(strike);

            logger.fine("Put strikes: "+strikes.toString());
            logger.info("removing open positions and orders from the strikes.");
            // Strike call for leg 1 alone, for example [480.0] with right P.
            oh.removeOpenPositionAndOrderStrikeOC(logger, wrapper,strikes, expiry, underlying, "P",lStrings, preferences.get("account_id", ""));
            logger.info("removing open positions and orders from the strikes done");

            //short call:
            singleleg = singleleg_str[2];
            // Reset for leg 2, the short call.
            underlying = string[1];
            direction = "long";
            quantity = 1;


            if (singleleg.startsWith("-")){
                direction = "short";
                singleleg = singleleg.substring(1);
            }
            if (singleleg.startsWith(".")){
                singleleg = singleleg.substring(1);
            }

            if (singleleg.contains("x")){
                String quantityString = singleleg.split("x")[1];
                if (singleleg.split("x")[1].startsWith("-")){
                    direction = "short";
                    quantityString = quantityString.substring(1);
                }
                quantity = Integer.parseInt(quantityString);
                singleleg = singleleg.split("x")[0];
            }


            trading_symbol = singleleg.split("[0-9]")[0];
            exp = singleleg.split(trading_symbol)[1];
            expiry = "20"+exp.split("C")[0];
            if (underlying.strip().equals("SPX")){
                if (trading_symbol.strip().equals("SPX")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            if (underlying.strip().equals("NDX")){
                if (trading_symbol.strip().equals("NDX")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            if (underlying.strip().equals("RUT")){
                if (trading_symbol.strip().equals("RUT")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            strike = Double.parseDouble(exp.split("C")[1]);
            logger.info("short call:");
            logger.info("direction: "+direction);
            logger.info("right: call");
            logger.info("quantity: "+String.valueOf(quantity));
            logger.info("underlying: "+underlying);
            logger.info("trading class: "+trading_symbol);
            logger.info("strike: "+String.valueOf(strike));
            logger.info("expiry date: "+expiry);


            // Position 2 fills callshort only when short.
            if(direction.equals("short")){
                callshort.symbol(underlying);
                callshort.tradingClass(trading_symbol);
                callshort.secType("OPT");
                callshort.currency("USD");
                callshort.exchange("SMART");
                callshort.lastTradeDateOrContractMonth(expiry);
                callshort.right("C");
                callshort.strike(strike);
            }

            strikes.clear();
            strikes.add(strike);

            logger.fine("Put strikes: "+strikes.toString());
            logger.info("removing open positions and orders from the strikes.");
            // Strike call for leg 2 alone, with right C.
            oh.removeOpenPositionAndOrderStrikeOC(logger, wrapper,strikes, expiry, underlying, "C",lStrings, preferences.get("account_id", ""));
            logger.info("removing open positions and orders from the strikes done");

            //long Call:
            singleleg = singleleg_str[3];
            // Reset for leg 3, the long call; its quantity is the one passed to the entry call.
            underlying = string[1];
            direction = "long";
            quantity = 1;


            if (singleleg.startsWith("-")){
                direction = "short";
                singleleg = singleleg.substring(1);
            }
            if (singleleg.startsWith(".")){
                singleleg = singleleg.substring(1);
            }

            if (singleleg.contains("x")){
                String quantityString = singleleg.split("x")[1];
                if (singleleg.split("x")[1].startsWith("-")){
                    direction = "short";
                    quantityString = quantityString.substring(1);
                }
                quantity = Integer.parseInt(quantityString);
                singleleg = singleleg.split("x")[0];
            }


            trading_symbol = singleleg.split("[0-9]")[0];
            exp = singleleg.split(trading_symbol)[1];
            expiry = "20"+exp.split("C")[0];
            if (underlying.strip().equals("SPX")){
                if (trading_symbol.strip().equals("SPX")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            if (underlying.strip().equals("NDX")){
                if (trading_symbol.strip().equals("NDX")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            if (underlying.strip().equals("RUT")){
                if (trading_symbol.strip().equals("RUT")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            strike = Double.parseDouble(exp.split("C")[1]);
            logger.info("long call:");
            logger.info("direction: "+direction);
            logger.info("right: call");
            logger.info("quantity: "+String.valueOf(quantity));
            logger.info("underlying: "+underlying);
            logger.info("trading class: "+trading_symbol);
            logger.info("strike: "+String.valueOf(strike));
            logger.info("expiry date: "+expiry);


            // Position 3 fills calllong only when long.
            if(direction.equals("long")){
                calllong.symbol(underlying);
                calllong.tradingClass(trading_symbol);
                calllong.secType("OPT");
                calllong.currency("USD");
                calllong.exchange("SMART");
                calllong.lastTradeDateOrContractMonth(expiry);
                calllong.right("C");
                calllong.strike(strike);
            }

            strikes.clear();
            strikes.add(strike);

            logger.fine("Put strikes: "+strikes.toString());
            logger.info("removing open positions and orders from the strikes.");
            oh.removeOpenPositionAndOrderStrikeOC(logger, wrapper,strikes, expiry, underlying, "C",lStrings, preferences.get("account_id", ""));
            logger.info("removing open positions and orders from the strikes done");


            // The argument order differs from the leg order: short put, short call, long put, long
            // call. quantity is leg 3's count.
            oh.EntryShortICIFwithLimitOrderGeneric(new OptionQuote(putshort), new OptionQuote(callshort), new OptionQuote(putlong), new OptionQuote(calllong), quantity, logger, wrapper, preferences.get("account_id", ""),0,preferences.get("nickname_human", ""),logFrame,lStrings, preferences);

        }
        // Same four-leg pattern with a different position order: 0 short put, 1 short call, 2 long
        // put, 3 long call. Each leg keeps its own parsed expiry, so legs may carry different
        // dates, and each strike call before the entry uses that leg's date.
        if (string[0].equals("double-calendar") || string[0].equals("double-diagonal"))
        {
            OrderHelperOrderConnect oh = new OrderHelperOrderConnect();
            logger.info("double-calendar or double diagonal");
            Contract putlong = new Contract();
            Contract putshort = new Contract();
            Contract calllong = new Contract();
            Contract callshort = new Contract();
            List<Double> strikes = new ArrayList<Double>();



            // Trace: -.XYZ240315P480,-.XYZ240315C520,.XYZ240419P480,.XYZ240419C520 gives expiry
            // 20240315 for legs 0 and 1 and 20240419 for legs 2 and 3.
            String[] singleleg_str = string[2].split(",");

            //short Put:
            String singleleg = singleleg_str[0];
            String underlying = string[1];
            String direction = "long";
            double strike;
            int quantity = 1;


            if (singleleg.startsWith("-")){
                direction = "short";
                singleleg = singleleg.substring(1);
            }
            if (singleleg.startsWith(".")){
                singleleg = singleleg.substring(1);
            }

            if (singleleg.contains("x")){
                String quantityString = singleleg.split("x")[1];
                if (singleleg.split("x")[1].startsWith("-")){
                    direction = "short";
                    quantityString = quantityString.substring(1);
                }
                quantity = Integer.parseInt(quantityString);
                singleleg = singleleg.split("x")[0];
            }

            String trading_symbol = singleleg.split("[0-9]")[0];
            String exp = singleleg.split(trading_symbol)[1];
            String expiry = "20"+exp.split("P")[0];
            if (underlying.strip().equals("SPX")){
                if (trading_symbol.strip().equals("SPX")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            if (underlying.strip().equals("NDX")){
                if (trading_symbol.strip().equals("NDX")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            if (underlying.strip().equals("RUT")){
                if (trading_symbol.strip().equals("RUT")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            strike = Double.parseDouble(exp.split("P")[1]);
            logger.info("short put:");
            logger.info("direction: "+direction);
            logger.info("right: put");
            logger.info("quantity: "+String.valueOf(quantity));
            logger.info("underlying: "+underlying);
            logger.info("trading class: "+trading_symbol);
            logger.info("strike: "+String.valueOf(strike));
            logger.info("expiry date: "+expiry);


            // Position 0 fills putshort only when short.
            if(direction.equals("short")){
                putshort.symbol(underlying);
                putshort.tradingClass(trading_symbol);
                putshort.secType("OPT");
                putshort.currency("USD");
                putshort.exchange("SMART");
                putshort.lastTradeDateOrContractMonth(expiry);
                putshort.right("P");
                putshort.strike(strike);
            }

            strikes.clear();
            strikes.add(strike);

            logger.fine("Put strikes: "+strikes.toString());
            logger.info("removing open positions and orders from the strikes.");
            // Strike call for leg 0, using its own expiry, 20240315 in the trace.
            oh.removeOpenPositionAndOrderStrikeOC(logger, wrapper,strikes, expiry, underlying, "P",lStrings, preferences.get("account_id", ""));
            logger.info("removing open positions and orders from the strikes done");

            //short call:
            singleleg = singleleg_str[1];
            // Reset for leg 1, the short call.
            underlying = string[1];
            direction = "long";
            quantity = 1;


            if (singleleg.startsWith("-")){
                direction = "short";
                singleleg = singleleg.substring(1);
            }
            if (singleleg.startsWith(".")){
                singleleg = singleleg.substring(1);
            }

            if (singleleg.contains("x")){
                String quantityString = singleleg.split("x")[1];
                if (singleleg.split("x")[1].startsWith("-")){
                    direction = "short";
                    quantityString = quantityString.substring(1);
                }
                quantity = Integer.parseInt(quantityString);
                singleleg = singleleg.split("x")[0];
            }


            trading_symbol = singleleg.split("[0-9]")[0];
            exp = singleleg.split(trading_symbol)[1];
            expiry = "20"+exp.split("C")[0];
            if (underlying.strip().equals("SPX")){
                if (trading_symbol.strip().equals("SPX")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            if (underlying.strip().equals("NDX")){
                if (trading_symbol.strip().equals("NDX")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            if (underlying.strip().equals("RUT")){
                if (trading_symbol.strip().equals("RUT")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            strike = Double.parseDouble(exp.split("C")[1]);
            logger.info("short call:");
            logger.info("direction: "+direction);
            logger.info("right: call");
            logger.info("quantity: "+String.valueOf(quantity));
            logger.info("underlying: "+underlying);
            logger.info("trading class: "+trading_symbol);
            logger.info("strike: "+String.valueOf(strike));
            logger.info("expiry date: "+expiry);


            // Position 1 fills callshort only when short.
            if(direction.equals("short")){
                callshort.symbol(underlying);
                callshort.tradingClass(trading_symbol);
                callshort.secType("OPT");
                callshort.currency("USD");
                callshort.exchange("SMART");
                callshort.lastTradeDateOrContractMonth(expiry);
                callshort.right("C");
                callshort.strike(strike);
            }

            strikes.clear();
            strikes.add(strike);

            logger.fine("Put strikes: "+strikes.toString());
            logger.info("removing open positions and orders from the strikes.");
            oh.removeOpenPositionAndOrderStrikeOC(logger, wrapper,strikes, expiry, underlying, "C",lStrings, preferences.get("account_id", ""));
            logger.info("removing open positions and orders from the strikes done");

            //long put:
            singleleg = singleleg_str[2];
            // Reset for leg 2, the long put, which in the trace carries the later date 20240419.
            underlying = string[1];
            direction = "long";
            quantity = 1;


            if (singleleg.startsWith("-")){
                direction = "short";
                singleleg = singleleg.substring(1);
            }
            if (singleleg.startsWith(".")){
                singleleg = singleleg.substring(1);
            }

            if (singleleg.contains("x")){
                String quantityString = singleleg.split("x")[1];
                if (singleleg.split("x")[1].startsWith("-")){
                    direction = "short";
                    quantityString = quantityString.substring(1);
                }
                quantity = Integer.parseInt(quantityString);
                singleleg = singleleg.split("x")[0];
            }


            trading_symbol = singleleg.split("[0-9]")[0];
            exp = singleleg.split(trading_symbol)[1];
            expiry = "20"+exp.split("P")[0];
            if (underlying.strip().equals("SPX")){
                if (trading_symbol.strip().equals("SPX")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            if (underlying.strip().equals("NDX")){
                if (trading_symbol.strip().equals("NDX")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            if (underlying.strip().equals("RUT")){
                if (trading_symbol.strip().equals("RUT")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            strike = Double.parseDouble(exp.split("P")[1]);
            logger.info("long put:");
            logger.info("direction: "+direction);
            logger.info("right: put");
            logger.info("quantity: "+String.valueOf(quantity));
            logger.info("underlying: "+underlying);
            logger.info("trading class: "+trading_symbol);
            logger.info("strike: "+String.valueOf(strike));
            logger.info("expiry date: "+expiry);


            // Position 2 fills putlong only when long.
            if(direction.equals("long")){
                putlong.symbol(underlying);
                putlong.tradingClass(trading_symbol);
                putlong.secType("OPT");
                putlong.currency("USD");
                putlong.exchange("SMART");
                putlong.lastTradeDateOrContractMonth(expiry);
                putlong.right("P");
                putlong.strike(strike);
            }

            strikes.clear();
            strikes.add(strike);

            logger.fine("Put strikes: "+strikes.toString());
            logger.info("removing open positions and orders from the strikes.");
            // Strike call for leg 2 at its own expiry, so the same strike on two dates is passed
            // twice, once per date.
            oh.removeOpenPositionAndOrderStrikeOC(logger, wrapper,strikes, expiry, underlying, "P",lStrings, preferences.get("account_id", ""));
            logger.info("removing open positions and orders from the strikes done");

            //long call:
            singleleg = singleleg_str[3];
            // Reset for leg 3, whose quantity is the one passed to the entry.
            underlying = string[1];
            direction = "long";
            quantity = 1;


            if (singleleg.startsWith("-")){
                direction = "short";
                singleleg = singleleg.substring(1);
            }
            if (singleleg.startsWith(".")){
                singleleg = singleleg.substring(1);
            }

            if (singleleg.contains("x")){
                String quantityString = singleleg.split("x")[1];
                if (singleleg.split("x")[1].startsWith("-")){
                    direction = "short";
                    quantityString = quantityString.substring(1);
                }
                quantity = Integer.parseInt(quantityString);
                singleleg = singleleg.split("x")[0];
            }


            trading_symbol = singleleg.split("[0-9]")[0];
            exp = singleleg.split(trading_symbol)[1];
            expiry = "20"+exp.split("C")[0];
            if (underlying.strip().equals("SPX")){
                if (trading_symbol.strip().equals("SPX")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            if (underlying.strip().equals("NDX")){
                if (trading_symbol.strip().equals("NDX")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            if (underlying.strip().equals("RUT")){
                if (trading_symbol.strip().equals("RUT")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            strike = Double.parseDouble(exp.split("C")[1]);
            logger.info("long call:");
            logger.info("direction: "+direction);
            logger.info("right: call");
            logger.info("quantity: "+String.valueOf(quantity));
            logger.info("underlying: "+underlying);
            logger.info("trading class: "+trading_symbol);
            logger.info("strike: "+String.valueOf(strike));
            logger.info("expiry date: "+expiry);


            // Position 3 fills calllong only when long.
            if(direction.equals("long")){
                calllong.symbol(underlying);
                calllong.tradingClass(trading_symbol);
                calllong.secType("OPT");
                calllong.currency("USD");
                calllong.exchange("SMART");
                calllong.lastTradeDateOrContractMonth(expiry);
                calllong.right("C");
                calllong.strike(strike);
            }

            strikes.clear();
            strikes.add(strike);

            logger.fine("call strikes: "+strikes.toString());
            logger.info("removing open positions and orders from the strikes.");
            oh.removeOpenPositionAndOrderStrikeOC(logger, wrapper,strikes, expiry, underlying, "C",lStrings, preferences.get("account_id", ""));
            logger.info("removing open positions and orders from the strikes done");


            // The quotes follow the leg reading order: short put, short call, long put, long call.
            // quantity is leg 3's.
            oh.EntryDoubleCalDoubleDiagwithLimitOrderGeneric(new OptionQuote(putshort), new OptionQuote(callshort), new OptionQuote(putlong), new OptionQuote(calllong), quantity, logger, wrapper, preferences.get("account_id", ""),0,preferences.get("nickname_human", ""),logFrame,lStrings, preferences);

        }

        // Two put legs handled alike: each fills shortPut or longPut according to its own
        // direction, so the link may list them in either order. Unlike the calendar and four-leg
        // branches, the strike list collects both strikes, and the helper is called once, after
        // the second leg.
        if (string[0].equals("bull-put-spread"))
        {
            Contract shortPut = new Contract();
            Contract longPut = new Contract();
            logger.info("Bull Put Spread");

            List<Double> strikes = new ArrayList<Double>();

            // Trace: -.XYZ240315P500,.XYZ240315P490 fills shortPut at 500.0 and longPut at 490.0;
            // listing them in reverse order gives the same contracts.
            String[] singleleg_str = string[2].split(",");

            //Put 1:
            String singleleg = singleleg_str[0];
            String underlying = string[1];
            String direction = "long";
            double strike;
            int quantity = 1;


            if (singleleg.startsWith("-")){
                direction = "short";
                singleleg = singleleg.substring(1);
            }
            if (singleleg.startsWith(".")){
                singleleg = singleleg.substring(1);
            }

            if (singleleg.contains("x")){
                String quantityString = singleleg.split("x")[1];
                if (singleleg.split("x")[1].startsWith("-")){
                    direction = "short";
                    quantityString = quantityString.substring(1);
                }
                quantity = Integer.parseInt(quantityString);
                singleleg = singleleg.split("x")[0];
            }

            String trading_symbol = singleleg.split("[0-9]")[0];
            String exp = singleleg.split(trading_symbol)[1];
            String expiry = "20"+exp.split("P")[0];
            if (underlying.strip().equals("SPX")){
                if (trading_symbol.strip().equals("SPX")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            if (underlying.strip().equals("NDX")){
                if (trading_symbol.strip().equals("NDX")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            if (underlying.strip().equals("RUT")){
                if (trading_symbol.strip().equals("RUT")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            strike = Double.parseDouble(exp.split("P")[1]);
            logger.info("Put 1:");
            logger.info("direction: "+direction);
            logger.info("right: put");
            logger.info("quantity: "+String.valueOf(quantity));
            logger.info("underlying: "+underlying);
            logger.info("trading class: "+trading_symbol);
            logger.info("strike: "+String.valueOf(strike));
            logger.info("expiry date: "+expiry);


            // direction is always short or long after parsing, so exactly one of these two blocks
            // runs for this leg.
            if(direction.equals("short")){
                shortPut.symbol(underlying);
                shortPut.tradingClass(trading_symbol);
                shortPut.secType("OPT");
                shortPut.currency("USD");
                shortPut.exchange("SMART");
                shortPut.lastTradeDateOrContractMonth(expiry);
                shortPut.right("P");
                shortPut.strike(strike);
            }
            if(direction.equals("long")){
                longPut.symbol(underlying);
                longPut.tradingClass(trading_symbol);
                longPut.secType("OPT");
                longPut.currency("USD");
                longPut.exchange("SMART");
                longPut.lastTradeDateOrContractMonth(expiry);
                longPut.right("P");
                longPut.strike(strike);
            }

            // No strike call yet; the first strike waits in the list for the second.
            strikes.add(strike);

            //Put 2:
            singleleg = singleleg_str[1];
            // Reset for leg 1, parsed the same way.
            underlying = string[1];
            direction = "long";
            quantity = 1;


            if (singleleg.startsWith("-")){
                direction = "short";
                singleleg = singleleg.substring(1);
            }
            if (singleleg.startsWith(".")){
                singleleg = singleleg.substring(1);
            }

            if (singleleg.contains("x")){
                String quantityString = singleleg.split("x")[1];
                if (singleleg.split("x")[1].startsWith("-")){
                    direction = "short";
                    quantityString = quantityString.substring(1);
                }
                quantity = Integer.parseInt(quantityString);
                singleleg = singleleg.split("x")[0];
            }


            trading_symbol = singleleg.split("[0-9]")[0];
            exp = singleleg.split(trading_symbol)[1];
            expiry = "20"+exp.split("P")[0];
            if (underlying.strip().equals("SPX")){
                if (trading_symbol.strip().equals("SPX")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            if (underlying.strip().equals("NDX")){
                if (trading_symbol.strip().equals("NDX")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            if (underlying.strip().equals("RUT")){
                if (trading_symbol.strip().equals("RUT")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            strike = Double.parseDouble(exp.split("P")[1]);
            logger.info("Put 2:");
            logger.info("direction: "+direction);
            logger.info("right: put");
            logger.info("quantity: "+String.valueOf(quantity));
            logger.info("underlying: "+underlying);
            logger.info("trading class: "+trading_symbol);
            logger.info("strike: "+String.valueOf(strike));
            logger.info("expiry date: "+expiry);


            // Created after both legs, since only the combined calls below need it.
            OrderHelperOrderConnect oh = new OrderHelperOrderConnect();

            if(direction.equals("short")){
                shortPut.symbol(underlying);
                shortPut.tradingClass(trading_symbol);
                shortPut.secType("OPT");
                shortPut.currency("USD");
                shortPut.exchange("SMART");
                shortPut.lastTradeDateOrContractMonth(expiry);
                shortPut.right("P");
                shortPut.strike(strike);
            }
            if(direction.equals("long")){
                longPut.symbol(underlying);
                longPut.tradingClass(trading_symbol);
                longPut.secType("OPT");
                longPut.currency("USD");
                longPut.exchange("SMART");
                longPut.lastTradeDateOrContractMonth(expiry);
                longPut.right("P");
                longPut.strike(strike);
            }

            // Both strikes are in the list now, for example [500.0, 490.0]. The expiry passed is
            // the second leg's, after its shift.
            strikes.add(strike);
            logger.fine("strikes: "+strikes.toString());
            logger.info("removing open positions and orders from the strikes.");
            oh.removeOpenPositionAndOrderStrikeOC(logger, wrapper,strikes, expiry, underlying, "P",lStrings, preferences.get("account_id", ""));
            logger.info("removing open positions and orders from the strikes done");

            // The variable named optionquoteLong wraps shortPut. Its contract symbol is passed as
            // the third argument, with the short quote first and the long quote second.
            OptionQuote optionquoteLong = new OptionQuote(shortPut);
            oh.EntryCSwithLimitOrderGeneric(optionquoteLong, new OptionQuote(longPut), optionquoteLong.getDetails().contract().symbol(), quantity,logger, wrapper,preferences.get("account_id", ""),0, preferences.get("nickname_human",""), logFrame, lStrings, preferences);

        }

        // Fixed positions here: leg 0 fills shortPut only if short, and leg 1 fills longPut only
        // if long. The expiry shift goes through adjust_for_am_expiry instead of inline checks,
        // with the same result.
        if (string[0].equals("bear-put-spread"))
        {
            Contract shortPut = new Contract();
            Contract longPut = new Contract();
            logger.info("Bear Put Spread");

            List<Double> strikes = new ArrayList<Double>();

            String[] singleleg_str = string[2].split(",");

            //Put 1:
            String singleleg = singleleg_str[0];
            String underlying = string[1];
            String direction = "long";
            double strike;
            int quantity = 1;


            if (singleleg.startsWith("-")){
                direction = "short";
                singleleg = singleleg.substring(1);
            }
            if (singleleg.startsWith(".")){
                singleleg = singleleg.substring(1);
            }

            if (singleleg.contains("x")){
                String quantityString = singleleg.split("x")[1];
                if (singleleg.split("x")[1].startsWith("-")){
                    direction = "short";
                    quantityString = quantityString.substring(1);
                }
                quantity = Integer.parseInt(quantityString);
                singleleg = singleleg.split("x")[0];
            }

            String trading_symbol = singleleg.split("[0-9]")[0];
            String exp = singleleg.split(trading_symbol)[1];
            // Trace: underlying SPX with leg -.SPX240621P5000 gives class SPX, so the helper turns
            // 20240621 into 20240620. Class SPXW would keep 20240621.
            String expiry = adjust_for_am_expiry(logger, underlying, trading_symbol, "20"+exp.split("P")[0]);
            strike = Double.parseDouble(exp.split("P")[1]);
            logger.info("Put 1:");
            logger.info("direction: "+direction);
            logger.info("right: put");
            logger.info("quantity: "+String.valueOf(quantity));
            logger.info("underlying: "+underlying);
            logger.info("trading class: "+trading_symbol);
            logger.info("strike: "+String.valueOf(strike));
            logger.info("expiry date: "+expiry);


            if(direction.equals("short")){
                shortPut.symbol(underlying);
                shortPut.tradingClass(trading_symbol);
                shortPut.secType("OPT");
                shortPut.currency("USD");
                shortPut.exchange("SMART");
                shortPut.lastTradeDateOrContractMonth(expiry);
                shortPut.right("P");
                shortPut.strike(strike);
            }

            // Held until the second leg, as in the bull put branch.
            strikes.add(strike);

            //Put 2:
            singleleg = singleleg_str[1];
            // Reset for leg 1, which fills longPut only if long.
            underlying = string[1];
            direction = "long";
            quantity = 1;


            if (singleleg.startsWith("-")){
                direction = "short";
                singleleg = singleleg.substring(1);
            }
            if (singleleg.startsWith(".")){
                singleleg = singleleg.substring(1);
            }

            if (singleleg.contains("x")){
                String quantityString = singleleg.split("x")[1];
                if (singleleg.split("x")[1].startsWith("-")){
                    direction = "short";
                    quantityString = quantityString.substring(1);
                }
                quantity = Integer.parseInt(quantityString);
                singleleg = singleleg.split("x")[0];
            }


            trading_symbol = singleleg.split("[0-9]")[0];
            exp = singleleg.split(trading_symbol)[1];
            expiry = adjust_for_am_expiry(logger, underlying, trading_symbol, "20"+exp.split("P")[0]);
            strike = Double.parseDouble(exp.split("P")[1]);
            logger.info("Put 2:");
            logger.info("direction: "+direction);
            logger.info("right: put");
            logger.info("quantity: "+String.valueOf(quantity));
            logger.info("underlying: "+underlying);
            logger.info("trading class: "+trading_symbol);
            logger.info("strike: "+String.valueOf(strike));
            logger.info("expiry date: "+expiry);


            OrderHelperOrderConnect oh = new OrderHelperOrderConnect();

            // Only position 1 can fill longPut.
            if(direction.equals("long")){
                longPut.symbol(underlying);
                longPut.tradingClass(trading_symbol);
                longPut.secType("OPT");
                longPut.currency("USD");
                longPut.exchange("SMART");
                longPut.lastTradeDateOrContractMonth(expiry);
                longPut.right("P");
                longPut.strike(strike);
            }

            // Both strikes go to one strike call, with the second leg's expiry.
            strikes.add(strike);
            logger.fine("strikes: "+strikes.toString());
            logger.info("removing open positions and orders from the strikes.");
            oh.removeOpenPositionAndOrderStrikeOC(logger, wrapper,strikes, expiry, underlying, "P",lStrings, preferences.get("account_id", ""));
            logger.info("removing open positions and orders from the strikes done");

            // Goes to EntryDSwithLimitOrderGeneric, not the CS method used for bull-put, with the
            // short quote first and its symbol as the third argument.
            OptionQuote optionquoteLong = new OptionQuote(shortPut);
            oh.EntryDSwithLimitOrderGeneric(optionquoteLong, new OptionQuote(longPut), optionquoteLong.getDetails().contract().symbol(), quantity,logger, wrapper,preferences.get("account_id", ""),0, preferences.get("nickname_human",""), logFrame, lStrings, preferences);
        }

        // Positions: leg 0 is the long call and leg 1 the short call, each filled only when its
        // direction matches. right holds C and is used both as the contract right and in the
        // strike split.
        if (string[0].equals("bull-call-spread"))
        {
            Contract shortCall = new Contract();
            Contract longCall = new Contract();
            logger.info("Bull Call Spread");

            List<Double> strikes = new ArrayList<Double>();

            // Trace: .XYZ240315C500,-.XYZ240315C510 fills longCall at 500.0 and shortCall at
            // 510.0.
            String[] singleleg_str = string[2].split(",");

            //Long Call1:
            String singleleg = singleleg_str[0];
            String underlying = string[1];
            String direction = "long";
            double strike;
            int quantity = 1;


            if (singleleg.startsWith("-")){
                direction = "short";
                singleleg = singleleg.substring(1);
            }
            if (singleleg.startsWith(".")){
                singleleg = singleleg.substring(1);
            }

            if (singleleg.contains("x")){
                String quantityString = singleleg.split("x")[1];
                if (singleleg.split("x")[1].startsWith("-")){
                    direction = "short";
                    quantityString = quantityString.substring(1);
                }
                quantity = Integer.parseInt(quantityString);
                singleleg = singleleg.split("x")[0];
            }

            String trading_symbol = singleleg.split("[0-9]")[0];
            String exp = singleleg.split(trading_symbol)[1];
            String expiry = adjust_for_am_expiry(logger, underlying, trading_symbol, "20"+exp.split("C")[0]);
            // Declared for leg 0 and reused for leg 1. The expiry split still uses the literal C,
            // which is the same value.
            String right = "C";
            strike = Double.parseDouble(exp.split(right)[1]);
            logger.info("Long Call:");
            logger.info("direction: "+direction);
            logger.info("right: "+right);
            logger.info("quantity: "+String.valueOf(quantity));
            logger.info("underlying: "+underlying);
            logger.info("trading class: "+trading_symbol);
            logger.info("strike: "+String.valueOf(strike));
            logger.info("expiry date: "+expiry);


            // Only a long leg 0 fills longCall.
            if(direction.equals("long")){
                longCall.symbol(underlying);
                longCall.tradingClass(trading_symbol);
                longCall.secType("OPT");
                longCall.currency("USD");
                longCall.exchange("SMART");
                longCall.lastTradeDateOrContractMonth(expiry);
                longCall.right(right);
                longCall.strike(strike);
            }

            // Held until leg 1, as in the other two-strike branches.
            strikes.add(strike);

            //short Call2:
            singleleg = singleleg_str[1];
            // Reset for leg 1, the short call.
            underlying = string[1];
            direction = "long";
            quantity = 1;


            if (singleleg.startsWith("-")){
                direction = "short";
                singleleg = singleleg.substring(1);
            }
            if (singleleg.startsWith(".")){
                singleleg = singleleg.substring(1);
            }

            if (singleleg.contains("x")){
                String quantityString = singleleg.split("x")[1];
                if (singleleg.split("x")[1].startsWith("-")){
                    direction = "short";
                    quantityString = quantityString.substring(1);
                }
                quantity = Integer.parseInt(quantityString);
                singleleg = singleleg.split("x")[0];
            }


            trading_symbol = singleleg.split("[0-9]")[0];
            exp = singleleg.split(trading_symbol)[1];
            expiry = adjust_for_am_expiry(logger, underlying, trading_symbol, "20"+exp.split("C")[0]);
            strike = Double.parseDouble(exp.split(right)[1]);
            logger.info("Short Call:");
            logger.info("direction: "+direction);
            logger.info("right: "+right);
            logger.info("quantity: "+String.valueOf(quantity));
            logger.info("underlying: "+underlying);
            logger.info("trading class: "+trading_symbol);
            logger.info("strike: "+String.valueOf(strike));
            logger.info("expiry date: "+expiry);


            OrderHelperOrderConnect oh = new OrderHelperOrderConnect();

            // Only a short leg 1 fills shortCall.
            if(direction.equals("short")){
                shortCall.symbol(underlying);
                shortCall.tradingClass(trading_symbol);
                shortCall.secType("OPT");
                shortCall.currency("USD");
                shortCall.exchange("SMART");
                shortCall.lastTradeDateOrContractMonth(expiry);
                shortCall.right(right);
                shortCall.strike(strike);
            }

            // Both strikes, for example [500.0, 510.0], go to a single strike call with right C.
            strikes.add(strike);
            logger.fine("strikes: "+strikes.toString());
            logger.info("removing open positions and orders from the strikes.");
            oh.removeOpenPositionAndOrderStrikeOC(logger, wrapper,strikes, expiry, underlying, "C", lStrings, preferences.get("account_id", ""));
            logger.info("removing open positions and orders from the strikes done");

            // The short call's quote goes first and supplies the symbol argument. The method is
            // EntryDSwithLimitOrderGeneric, shared with bear-put.
            OptionQuote optionquoteShort = new OptionQuote(shortCall);
            oh.EntryDSwithLimitOrderGeneric(optionquoteShort, new OptionQuote(longCall), optionquoteShort.getDetails().contract().symbol(), quantity,logger, wrapper,preferences.get("account_id", ""),0, preferences.get("nickname_human",""), logFrame, lStrings, preferences);

        }

        // Either-order handling like bull-put: each call leg fills shortCall or longCall according
        // to its own direction. The two strikes then go to a single strike call with right C
        // before EntryCSwithLimitOrderGeneric.
        if (string[0].equals("bear-call-spread"))
        {
            logger.info("Bear Call Spread");
            Contract shortCall = new Contract();
            Contract longCall = new Contract();

            List<Double> strikes = new ArrayList<Double>();

            // Trace: -.XYZ240315C520,.XYZ240315C530 fills shortCall at 520.0 and longCall at
            // 530.0.
            String[] singleleg_str = string[2].split(",");

            //Call 1:
            String singleleg = singleleg_str[0];
            String underlying = string[1];
            String direction = "long";
            double strike;
            int quantity = 1;


            if (singleleg.startsWith("-")){
                direction = "short";
                singleleg = singleleg.substring(1);
            }
            if (singleleg.startsWith(".")){
                singleleg = singleleg.substring(1);
            }

            if (singleleg.contains("x")){
                String quantityString = singleleg.split("x")[1];
                if (singleleg.split("x")[1].startsWith("-")){
                    direction = "short";
                    quantityString = quantityString.substring(1);
                }
                quantity = Integer.parseInt(quantityString);
                singleleg = singleleg.split("x")[0];
            }

            String trading_symbol = singleleg.split("[0-9]")[0];
            String exp = singleleg.split(trading_symbol)[1];
            String expiry = "20"+exp.split("C")[0];
            if (underlying.strip().equals("SPX")){
                if (trading_symbol.strip().equals("SPX")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            if (underlying.strip().equals("NDX")){
                if (trading_symbol.strip().equals("NDX")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            if (underlying.strip().equals("RUT")){
                if (trading_symbol.strip().equals("RUT")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            strike = Double.parseDouble(exp.split("C")[1]);
            logger.info("Call 1:");
            logger.info("direction: "+direction);
            logger.info("right: call");
            logger.info("quantity: "+String.valueOf(quantity));
            logger.info("underlying: "+underlying);
            logger.info("trading class: "+trading_symbol);
            logger.info("strike: "+String.valueOf(strike));
            logger.info("expiry date: "+expiry);


            // Exactly one of this block and the next runs, chosen by direction.
            if(direction.equals("short")){
                shortCall.symbol(underlying);
                shortCall.tradingClass(trading_symbol);
                shortCall.secType("OPT");
                shortCall.currency("USD");
                shortCall.exchange("SMART");
                shortCall.lastTradeDateOrContractMonth(expiry);
                shortCall.right("C");
                shortCall.strike(strike);
            }
            if(direction.equals("long")){
                longCall.symbol(underlying);
                longCall.tradingClass(trading_symbol);
                longCall.secType("OPT");
                longCall.currency("USD");
                longCall.exchange("SMART");
                longCall.lastTradeDateOrContractMonth(expiry);
                longCall.right("C");
                longCall.strike(strike);
            }

            // Held for the combined strike call after leg 1.
            strikes.add(strike);

            //Call 2:
            singleleg = singleleg_str[1];
            // Reset for leg 1, parsed the same way.
            underlying = string[1];
            direction = "long";
            quantity = 1;


            if (singleleg.startsWith("-")){
                direction = "short";
                singleleg = singleleg.substring(1);
            }
            if (singleleg.startsWith(".")){
                singleleg = singleleg.substring(1);
            }

            if (singleleg.contains("x")){
                String quantityString = singleleg.split("x")[1];
                if (singleleg.split("x")[1].startsWith("-")){
                    direction = "short";
                    quantityString = quantityString.substring(1);
                }
                quantity = Integer.parseInt(quantityString);
                singleleg = singleleg.split("x")[0];
            }


            trading_symbol = singleleg.split("[0-9]")[0];
            exp = singleleg.split(trading_symbol)[1];
            expiry = "20"+exp.split("C")[0];
            if (underlying.strip().equals("SPX")){
                if (trading_symbol.strip().equals("SPX")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            if (underlying.strip().equals("NDX")){
                if (trading_symbol.strip().equals("NDX")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            if (underlying.strip().equals("RUT")){
                if (trading_symbol.strip().equals("RUT")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            strike = Double.parseDouble(exp.split("C")[1]);
            logger.info("Call 2:");
            logger.info("direction: "+direction);
            logger.info("right: call");
            logger.info("quantity: "+String.valueOf(quantity));
            logger.info("underlying: "+underlying);
            logger.info("trading class: "+trading_symbol);
            logger.info("strike: "+String.valueOf(strike));
            logger.info("expiry date: "+expiry);


            OrderHelperOrderConnect oh = new OrderHelperOrderConnect();

            // The same either-way fill as for leg 0.
            if(direction.equals("short")){
                shortCall.symbol(underlying);
                shortCall.tradingClass(trading_symbol);
                shortCall.secType("OPT");
                shortCall.currency("USD");
                shortCall.exchange("SMART");
                shortCall.lastTradeDateOrContractMonth(expiry);
                shortCall.right("C");
                shortCall.strike(strike);
            }
            if(direction.equals("long")){
                longCall.symbol(underlying);
                longCall.tradingClass(trading_symbol);
                longCall.secType("OPT");
                longCall.currency("USD");
                longCall.exchange("SMART");
                longCall.lastTradeDateOrContractMonth(expiry);
                longCall.right("C");
                longCall.strike(strike);
            }

            // The expiry sent with both strikes is the second leg's.
            strikes.add(strike);
            logger.fine("strikes: "+strikes.toString());
            logger.info("removing open positions and orders from the strikes.");
            oh.removeOpenPositionAndOrderStrikeOC(logger, wrapper,strikes, expiry, underlying, "C", lStrings, preferences.get("account_id", ""));
            logger.info("removing open positions and orders from the strikes done");

            // Named optionquoteLong but built from shortCall, which goes first and supplies the
            // symbol.
            OptionQuote optionquoteLong = new OptionQuote(shortCall);
            oh.EntryCSwithLimitOrderGeneric(optionquoteLong, new OptionQuote(longCall), optionquoteLong.getDetails().contract().symbol(), quantity,logger, wrapper,preferences.get("account_id", ""),0, preferences.get("nickname_human",""), logFrame, lStrings, preferences);
        }
        // Leg 0 fills shortCall only if short, and leg 1 fills longCall only if long. Each leg has
        // its own expiry and its own strike call, so the two dates can differ. Both slugs end in
        // EntryCallSpreadwithLimitOrderGeneric.
        if (string[0].equals("calendar-call-spread") || string[0].equals("diagonal-call-spread"))
        {
            logger.info("calendar-call-spread or diagonal-call-spread");
            OrderHelperOrderConnect oh = new OrderHelperOrderConnect();
            Contract shortCall = new Contract();
            Contract longCall = new Contract();
            List<Double> strikes = new ArrayList<Double>();



            // Trace: -.XYZ240315C520,.XYZ240419C520 gives expiries 20240315 and 20240419 at strike
            // 520.0.
            String[] singleleg_str = string[2].split(",");

            //short Call:
            String singleleg = singleleg_str[0];
            String underlying = string[1];
            String direction = "long";
            double strike;
            int quantity = 1;


            if (singleleg.startsWith("-")){
                direction = "short";
                singleleg = singleleg.substring(1);
            }
            if (singleleg.startsWith(".")){
                singleleg = singleleg.substring(1);
            }

            if (singleleg.contains("x")){
                String quantityString = singleleg.split("x")[1];
                if (singleleg.split("x")[1].startsWith("-")){
                    direction = "short";
                    quantityString = quantityString.substring(1);
                }
                quantity = Integer.parseInt(quantityString);
                singleleg = singleleg.split("x")[0];
            }

            String trading_symbol = singleleg.split("[0-9]")[0];
            String exp = singleleg.split(trading_symbol)[1];
            String expiry = "20"+exp.split("C")[0];
            if (underlying.strip().equals("SPX")){
                if (trading_symbol.strip().equals("SPX")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            if (underlying.strip().equals("NDX")){
                if (trading_symbol.strip().equals("NDX")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            if (underlying.strip().equals("RUT")){
                if (trading_symbol.strip().equals("RUT")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            strike = Double.parseDouble(exp.split("C")[1]);
            logger.info("Short Call:");
            logger.info("direction: "+direction);
            logger.info("right: call");
            logger.info("quantity: "+String.valueOf(quantity));
            logger.info("underlying: "+underlying);
            logger.info("trading class: "+trading_symbol);
            logger.info("strike: "+String.valueOf(strike));
            logger.info("expiry date: "+expiry);


            // Position 0 fills shortCall only when short.
            if(direction.equals("short")){
                shortCall.symbol(underlying);
                shortCall.tradingClass(trading_symbol);
                shortCall.secType("OPT");
                shortCall.currency("USD");
                shortCall.exchange("SMART");
                shortCall.lastTradeDateOrContractMonth(expiry);
                shortCall.right("C");
                shortCall.strike(strike);
            }

            // The strike call here is per leg, carrying only this leg's strike and expiry.
            strikes.add(strike);

            logger.fine("short call strikes: "+strikes.toString());
            logger.info("removing open positions and orders from the strikes.");
            oh.removeOpenPositionAndOrderStrikeOC(logger, wrapper,strikes, expiry, underlying, "C",lStrings, preferences.get("account_id", ""));
            logger.info("removing open positions and orders from the strikes done");

            //long Call:
            singleleg = singleleg_str[1];
            // Reset for leg 1, the long call.
            underlying = string[1];
            direction = "long";
            quantity = 1;


            if (singleleg.startsWith("-")){
                direction = "short";
                singleleg = singleleg.substring(1);
            }
            if (singleleg.startsWith(".")){
                singleleg = singleleg.substring(1);
            }

            if (singleleg.contains("x")){
                String quantityString = singleleg.split("x")[1];
                if (singleleg.split("x")[1].startsWith("-")){
                    direction = "short";
                    quantityString = quantityString.substring(1);
                }
                quantity = Integer.parseInt(quantityString);
                singleleg = singleleg.split("x")[0];
            }


            trading_symbol = singleleg.split("[0-9]")[0];
            exp = singleleg.split(trading_symbol)[1];
            expiry = "20"+exp.split("C")[0];
            if (underlying.strip().equals("SPX")){
                if (trading_symbol.strip().equals("SPX")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            if (underlying.strip().equals("NDX")){
                if (trading_symbol.strip().equals("NDX")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            if (underlying.strip().equals("RUT")){
                if (trading_symbol.strip().equals("RUT")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            strike = Double.parseDouble(exp.split("C")[1]);
            logger.info("long call:");
            logger.info("direction: "+direction);
            logger.info("right: call");
            logger.info("quantity: "+String.valueOf(quantity));
            logger.info("underlying: "+underlying);
            logger.info("trading class: "+trading_symbol);
            logger.info("strike: "+String.valueOf(strike));
            logger.info("expiry date: "+expiry);


            // Position 1 fills longCall only when long.
            if(direction.equals("long")){
                longCall.symbol(underlying);
                longCall.tradingClass(trading_symbol);
                longCall.secType("OPT");
                longCall.currency("USD");
                longCall.exchange("SMART");
                longCall.lastTradeDateOrContractMonth(expiry);
                longCall.right("C");
                longCall.strike(strike);
            }

            // Clearing keeps leg 0's strike out of leg 1's strike call.
            strikes.clear();
            strikes.add(strike);

            logger.fine("long call strikes: "+strikes.toString());
            logger.info("removing open positions and orders from the strikes.");
            oh.removeOpenPositionAndOrderStrikeOC(logger, wrapper,strikes, expiry, underlying, "C",lStrings, preferences.get("account_id", ""));
            logger.info("removing open positions and orders from the strikes done");


            // quantity comes from leg 1, and the short quote goes first.
            oh.EntryCallSpreadwithLimitOrderGeneric(new OptionQuote(shortCall), new OptionQuote(longCall), quantity,logger, wrapper,preferences.get("account_id", ""),0, preferences.get("nickname_human",""), logFrame, lStrings, preferences);

        }

        // Put version of the branch above, with the same positions. It also ends in
        // EntryCallSpreadwithLimitOrderGeneric, here with put contracts.
        if (string[0].equals("calendar-put-spread") || string[0].equals("diagonal-put-spread"))
        {
            logger.info("calendar-put-spread or diagonal-put-spread");
            OrderHelperOrderConnect oh = new OrderHelperOrderConnect();
            Contract shortPut = new Contract();
            Contract longPut = new Contract();
            List<Double> strikes = new ArrayList<Double>();



            // Trace: -.XYZ240315P480,.XYZ240419P480 fills shortPut with 20240315 and longPut with
            // 20240419.
            String[] singleleg_str = string[2].split(",");

            //short Put:
            String singleleg = singleleg_str[0];
            String underlying = string[1];
            String direction = "long";
            double strike;
            int quantity = 1;


            if (singleleg.startsWith("-")){
                direction = "short";
                singleleg = singleleg.substring(1);
            }
            if (singleleg.startsWith(".")){
                singleleg = singleleg.substring(1);
            }

            if (singleleg.contains("x")){
                String quantityString = singleleg.split("x")[1];
                if (singleleg.split("x")[1].startsWith("-")){
                    direction = "short";
                    quantityString = quantityString.substring(1);
                }
                quantity = Integer.parseInt(quantityString);
                singleleg = singleleg.split("x")[0];
            }

            String trading_symbol = singleleg.split("[0-9]")[0];
            String exp = singleleg.split(trading_symbol)[1];
            String expiry = "20"+exp.split("P")[0];
            if (underlying.strip().equals("SPX")){
                if (trading_symbol.strip().equals("SPX")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            if (underlying.strip().equals("NDX")){
                if (trading_symbol.strip().equals("NDX")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            if (underlying.strip().equals("RUT")){
                if (trading_symbol.strip().equals("RUT")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            strike = Double.parseDouble(exp.split("P")[1]);
            logger.info("Short Put:");
            logger.info("direction: "+direction);
            logger.info("right: put");
            logger.info("quantity: "+String.valueOf(quantity));
            logger.info("underlying: "+underlying);
            logger.info("trading class: "+trading_symbol);
            logger.info("strike: "+String.valueOf(strike));
            logger.info("expiry date: "+expiry);


            // Position 0 fills shortPut only when short.
            if(direction.equals("short")){
                shortPut.symbol(underlying);
                shortPut.tradingClass(trading_symbol);
                shortPut.secType("OPT");
                shortPut.currency("USD");
                shortPut.exchange("SMART");
                shortPut.lastTradeDateOrContractMonth(expiry);
                shortPut.right("P");
                shortPut.strike(strike);
            }

            strikes.add(strike);

            logger.fine("short put strikes: "+strikes.toString());
            logger.info("removing open positions and orders from the strikes.");
            // Strike call for leg 0 with right P and its own expiry.
            oh.removeOpenPositionAndOrderStrikeOC(logger, wrapper,strikes, expiry, underlying, "P",lStrings, preferences.get("account_id", ""));
            logger.info("removing open positions and orders from the strikes done");

            //long Put:
            singleleg = singleleg_str[1];
            // Reset for leg 1, the long put.
            underlying = string[1];
            direction = "long";
            quantity = 1;


            if (singleleg.startsWith("-")){
                direction = "short";
                singleleg = singleleg.substring(1);
            }
            if (singleleg.startsWith(".")){
                singleleg = singleleg.substring(1);
            }

            if (singleleg.contains("x")){
                String quantityString = singleleg.split("x")[1];
                if (singleleg.split("x")[1].startsWith("-")){
                    direction = "short";
                    quantityString = quantityString.substring(1);
                }
                quantity = Integer.parseInt(quantityString);
                singleleg = singleleg.split("x")[0];
            }


            trading_symbol = singleleg.split("[0-9]")[0];
            exp = singleleg.split(trading_symbol)[1];
            expiry = "20"+exp.split("P")[0];
            if (underlying.strip().equals("SPX")){
                if (trading_symbol.strip().equals("SPX")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            if (underlying.strip().equals("NDX")){
                if (trading_symbol.strip().equals("NDX")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            if (underlying.strip().equals("RUT")){
                if (trading_symbol.strip().equals("RUT")){
                    expiry = String.valueOf(Integer.parseInt(expiry)-1);
                    logger.fine("adjusted for am expiry");
                }
            }
            strike = Double.parseDouble(exp.split("P")[1]);
            logger.info("long put:");
            logger.info("direction: "+direction);
            logger.info("right: put");
            logger.info("quantity: "+String.valueOf(quantity));
            logger.info("underlying: "+underlying);
            logger.info("trading class: "+trading_symbol);
            logger.info("strike: "+String.valueOf(strike));
            logger.info("expiry date: "+expiry);


            // Position 1 fills longPut only when long.
            if(direction.equals("long")){
                longPut.symbol(underlying);
                longPut.tradingClass(trading_symbol);
                longPut.secType("OPT");
                longPut.currency("USD");
                longPut.exchange("SMART");
                longPut.lastTradeDateOrContractMonth(expiry);
                longPut.right("P");
                longPut.strike(strike);
            }

            // Clearing leaves only leg 1's strike for its own strike call.
            strikes.clear();
            strikes.add(strike);

            logger.fine("long put strikes: "+strikes.toString());
            logger.info("removing open positions and orders from the strikes.");
            oh.removeOpenPositionAndOrderStrikeOC(logger, wrapper,strikes, expiry, underlying, "P",lStrings, preferences.get("account_id", ""));
            logger.info("removing open positions and orders from the strikes done");


            // The same entry method as the call calendar, given the short put first and the long
            // put second, with leg 1's quantity.
            oh.EntryCallSpreadwithLimitOrderGeneric(new OptionQuote(shortPut), new OptionQuote(longPut), quantity,logger, wrapper,preferences.get("account_id", ""),0, preferences.get("nickname_human",""), logFrame, lStrings, preferences);
        }
    }


    /**
     * Shared form of the one-day shift, used by the bear-put and bull-call branches; the other
     * branches repeat the same rule inline. Both names are compared after strip, so an underlying
     * with trailing spaces still matches. Since the underlying can equal only one of the three
     * names, at most one decrement runs. Trace: NDX with class NDX turns 20240621 into 20240620,
     * and RUT with class RUTW returns 20240621 unchanged.
     */
    private static String adjust_for_am_expiry(Logger logger, String underlying, String trading_symbol, String expiry) {
        if (underlying.strip().equals("SPX")){
            if (trading_symbol.strip().equals("SPX")){
                // parseInt needs the expiry to be digits only, otherwise it throws
                // NumberFormatException. The expiry is parsed only in the three matching cases, so
                // other underlyings never reach this call.
                expiry = String.valueOf(Integer.parseInt(expiry)-1);
                logger.fine("adjusted for am expiry");
            }
        }
        if (underlying.strip().equals("NDX")){
            if (trading_symbol.strip().equals("NDX")){
                expiry = String.valueOf(Integer.parseInt(expiry)-1);
                logger.fine("adjusted for am expiry");
            }
        }
        if (underlying.strip().equals("RUT")){
            if (trading_symbol.strip().equals("RUT")){
                expiry = String.valueOf(Integer.parseInt(expiry)-1);
                logger.fine("adjusted for am expiry");
            }
        }
        // When no rule matched, the input comes back unchanged.
        return expiry;
    }

}
