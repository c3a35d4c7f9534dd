/*
 * Turns an optionstrat.com strategy-builder link into TWS API option Contract objects and hands
 * them to the order helper's entry methods. validateURL screens the raw link first. It shows an
 * error dialog and returns false on the first check that fails. parseAndTransferOrder then splits
 * the link into strategy name, underlying and comma-separated legs, and decodes each leg's sign,
 * quantity, trading class, expiry and strike into one Contract. For each leg or spread it first
 * asks OrderHelperOrderConnect to clear positions and orders on the same strikes, then calls the
 * entry method matching the strategy.
 */
package de.ralteno.twsorderbot.utils;

import com.ib.client.Contract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.commons.configuration2.PropertiesConfiguration;

/**
 * Holds no state besides a logger, so one instance can serve any number of links. Each
 * parseAndTransferOrder call creates its own OrderHelperOrderConnect, and nothing carries over
 * from one call to the next.
 */
public class OrderConnectOSParser {
	/**
	 * Used only by validateURL. parseAndTransferOrder has a parameter with the same name that
	 * shadows this field, so its log lines go to whatever logger the caller passes there.
	 */
	Logger logger;

	/**
	 * Stores the logger without checking it. validateURL logs only on its rejection paths, so a
	 * null logger would show up only when a link is rejected.
	 */
	public OrderConnectOSParser(Logger logger) {
		this.logger = logger;
	}

	public boolean validateURL(String userInputPlaceToCapture, LanguageLoader languageLoader) {
		// contains matches the domain anywhere in the text, so on its own it would accept a link
		// from another site that merely mentions the domain; the prefix test below pins the
		// position.
		if (!userInputPlaceToCapture.contains("optionstrat.com")) {
			this.logger.info("You are not using optionstrat.com ");
			// A throwaway frame set always-on-top serves as the dialog's parent, so the error box
			// appears above other windows. showMessageDialog is modal and blocks until the user
			// closes it, so the dispose afterwards releases the frame only once it is no longer
			// shown.
			JFrame jFrame = new JFrame();
			jFrame.setAlwaysOnTop(true);
			JOptionPane.showMessageDialog(jFrame, languageLoader.getStringById("oc_not_os_link"), "Error", JOptionPane.ERROR_MESSAGE);
			jFrame.dispose();
			return false;
		}
		// Any "@" anywhere in the link rejects it; the log text ties this character to a price
		// carried in the link.
		if (userInputPlaceToCapture.contains("@")) {
			this.logger.info("url contains price");
			JFrame jFrame = new JFrame();
			jFrame.setAlwaysOnTop(true);
			JOptionPane.showMessageDialog(jFrame, languageLoader.getStringById("oc_url_contains_price"), "Error", JOptionPane.ERROR_MESSAGE);
			jFrame.dispose();
			return false;
		}
		// The exact scheme and path are required because parseAndTransferOrder splits on this same
		// prefix. A link that passes here is sure to give that split a second part.
		if (!userInputPlaceToCapture.startsWith("https://optionstrat.com/build/")) {
			this.logger.info("Please use the \"Build\" button, saved Trades are not supported until now.");
			JFrame jFrame = new JFrame();
			jFrame.setAlwaysOnTop(true);
			JOptionPane.showMessageDialog(jFrame, languageLoader.getStringById("oc_not_os_build_link"), "Error", JOptionPane.ERROR_MESSAGE);
			jFrame.dispose();
			return false;
		}
		// Reached only when all three checks pass; no dialog is shown on success.
		return true;
	}

	/**
	 * Returns nothing and reports rejection only through a dialog plus an early return, for an
	 * unsupported strategy or a futures underlying. Malformed leg text is not caught:
	 * Integer.parseInt, Double.parseDouble and array indexing throw out of the method, possibly
	 * after earlier legs of the same strategy already triggered removal calls. The branches are
	 * separate if statements, but the strategy names are distinct, so at most one runs, and the
	 * check at the top ensures one does.
	 */
	public void parseAndTransferOrder(
		String userInputPlaceToCapture,
		Logger logger,
		EWrapperImpl ibClient,
		PropertiesConfiguration propertiesConfiguration,
		LanguageLoader languageLoader,
		LogFrameOrderConnect logFrame
	) {
		// values of the leg currently being parsed
		int quantity = 1;
		// For well-formed legs this holds "20" followed by the six-digit yymmdd taken from the
		// leg, giving eight characters such as "20240119", which go straight into
		// lastTradeDateOrContractMonth.
		String expiryDateOrConId = "";
		// Letters of the leg before its first digit, such as "SPY" or "SPXW". It can differ from
		// the underlying segment of the link, and both are sent to the Contract.
		String trading_class = "";
		// Set from the second path segment at the start of every branch and re-set for each later
		// leg, although the value does not change between legs.
		String underlying = "";
		// The short-put branch never assigns right, so it depends on this initial "P". Every other
		// branch sets right itself before parsing.
		String right = "P";
		// The first leg of every branch relies on this initial "long": only later legs reset it. A
		// "-" in front of the leg or of its quantity switches it to "short".
		String direction = "long";
		// In every branch only a strike is stored here, parsed with Double.parseDouble, so both
		// "470" and "4700.5" are accepted.
		double strike_or_ratio = 0;

		String[] parts = userInputPlaceToCapture.split("https://optionstrat.com/build/");

		// Every one of these sixteen names has a branch below. A name added here without a
		// matching branch would pass the check and then place no order at all.
		String[] strategiesSupportedByProgram = new String[] {
				"short-put",
				"short-call",
				"long-put",
				"long-call",
				"bull-put-spread",
				"bear-call-spread",
				"short-strangle",
				"short-straddle",
				"calendar-call-spread",
				"diagonal-call-spread",
				"iron-butterfly",
				"iron-condor",
				"calendar-put-spread",
				"diagonal-put-spread",
				"double-calendar",
				"double-diagonal"
		};


		// Exact, case-sensitive match of the first path segment against the list; anyMatch stops
		// at the first equal entry.
		if (!Arrays.stream(strategiesSupportedByProgram).anyMatch(parts[1].split("/")[0]::equals)) {
			logger.info("Strategy: " + parts[1].split("/")[0] + " not supportet for now.");
			JFrame jFrame = new JFrame();
			jFrame.setAlwaysOnTop(true);
			JOptionPane.showMessageDialog(jFrame, languageLoader.getStringById("oc_strat_not_supported"), "Error",
					JOptionPane.ERROR_MESSAGE);
			jFrame.dispose();
			return;
		}

		// The second segment is the underlying. One that begins with "%2F", the percent-encoded
		// slash, is treated as a futures symbol and rejected before any leg is parsed or any
		// removal call is made.
		if (parts[1].split("/")[1].startsWith("%2F")) {
			logger.info("Futures not supported at the moment.");
			JFrame jFrame = new JFrame();
			jFrame.setAlwaysOnTop(true);
			JOptionPane.showMessageDialog(jFrame, languageLoader.getStringById("oc_futures_not_supported"), "Error",
					JOptionPane.ERROR_MESSAGE);
			jFrame.dispose();
			return;
		}
		// Single-leg branch. For the sample link above: the segment array is ["short-put", "SPY",
		// "-.SPY240119P470"], the leg is short, its trading class is "SPY", its expiry is
		// "20240119" and its strike is 470.0.
		if (parts[1].split("/")[0].equals("short-put")) {

			// Index 2 is the whole leg text. A link with fewer than three segments throws here.
			String userInput = parts[1].split("/")[2];
			underlying = parts[1].split("/")[1];
			// The sign must come before the dot: "-.SPY…" is handled, while ".-SPY…" would keep
			// the minus inside the text passed on to the trading-class split.
			if (userInput.startsWith("-")) {
				// shorting
				direction = "short";
				userInput = userInput.substring(1);
			}

			// After the optional minus, a leading dot is dropped without any further meaning;
			// afterwards the text starts with the trading class.
			if (userInput.startsWith(".")) {
				// long
				userInput = userInput.substring(1);
			}

			// Everything after "x" is the quantity, possibly signed. Example: "SPY240119P470x-3"
			// sets direction to "short", quantity to 3 and leaves "SPY240119P470" for the rest of
			// the parsing.
			if (userInput.contains("x")) {
				// quantity
				String quantityText = userInput.split("x")[1];
				// Checks the same piece that quantityText already holds, so a minus on the
				// quantity marks the leg short just as a leading minus does.
				if ((userInput.split("x"))[1].startsWith("-")) {
					// shorting
					direction = "short";
					quantityText = quantityText.substring(1);
				}
				// parseInt throws on anything but an optional sign and digits, so text after the
				// number would abort the whole method.
				quantity = Integer.parseInt(quantityText);
				// Keeps only the part before "x", so the later splits on the right letter never
				// see the quantity.
				userInput = userInput.split("x")[0];
			}

			// get the trading class
			trading_class = userInput.split("[0-9]")[0];
			// Splitting on the trading class leaves "240119P470" at index 1, and splitting that on
			// "P" gives "240119". Prefixing "20" yields "20240119".
			expiryDateOrConId = "20" + userInput.split(trading_class)[1].split("P")[0];
			// am-settled index options: the expiry is one day earlier
			if (underlying.strip().equals("SPX") && trading_class.strip().equals("SPX")) {
				// This is integer arithmetic on the eight-digit yyyymmdd number, so it lowers the
				// last two digits by one. It applies only when the trading class equals the
				// underlying. A leg whose class differs from the underlying keeps its parsed date.
				// NDX and RUT are adjusted the same way, as in every other branch.
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				// Worked case: underlying "SPX" with leg "SPX240119P4700" turns "20240119" into
				// "20240118", while the same underlying with class "SPXW" keeps "20240119".
				logger.fine("adjusted for am expiry");
			}
			if (underlying.strip().equals("NDX") && trading_class.strip().equals("NDX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			if (underlying.strip().equals("RUT") && trading_class.strip().equals("RUT")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}

			// Index 1 of the split on "P" is the strike text: "240119P470" gives "470", parsed as
			// 470.0.
			strike_or_ratio = Double.parseDouble(userInput.split(trading_class)[1].split("P")[1]);

			// Direction is only logged in this branch; nothing below reads it.
			logger.info("direction: " + direction);
			logger.info("right: put");
			logger.info("quantity: " + quantity);
			logger.info("underlying: " + underlying);
			logger.info("trading class: " + trading_class);
			logger.info("strike: " + String.valueOf(strike_or_ratio));
			logger.info("expiry date: " + expiryDateOrConId);

			// Handle the order in a Naked Short
			OrderHelperOrderConnect orderHelper = new OrderHelperOrderConnect();
			// symbol takes the underlying from the path while tradingClass takes the letters from
			// the leg, so the Contract carries both names, such as underlying "SPX" with class
			// "SPXW".
			Contract contract = new Contract();
			contract.symbol(underlying);
			contract.tradingClass(trading_class);
			contract.secType("OPT");
			contract.currency("USD");
			// SMART and USD are fixed for every leg this method builds; the link carries neither
			// exchange nor currency.
			contract.exchange("SMART");
			contract.lastTradeDateOrContractMonth(expiryDateOrConId);
			contract.right(right);
			contract.strike(strike_or_ratio);

			// remove open positions and orders on the strike
			List<Double> strikes = new ArrayList<>();
			// A one-element list, because the removal helper takes a list of strikes even for a
			// single leg.
			strikes.add(strike_or_ratio);
			logger.fine("strikes: " + strikes.toString());
			logger.info("removing open positions and orders from the strikes.");
			// Runs before the entry order, with the same expiry, underlying and right as the new
			// Contract, so the removal targets exactly the series about to be traded.
			orderHelper.removeOpenPositionAndOrderStrikeOC(logger, ibClient, strikes, expiryDateOrConId, underlying,
					right, languageLoader);
			logger.info("removing open positions and orders from the strikes done");

			// Quantity is passed but direction is not. This branch uses NakedShortOrder whatever
			// the leg's sign was.
			orderHelper.NakedShortOrder(
					contract,
					quantity,
					logger,
					ibClient,
					propertiesConfiguration,
					logFrame,
					languageLoader
			);
		}
		// Same steps as the short-put branch, except that right becomes "C" and the expiry and
		// strike splits use "C".
		if (parts[1].split("/")[0].equals("short-call")) {

			String userInput = parts[1].split("/")[2];
			underlying = parts[1].split("/")[1];
			if (userInput.startsWith("-")) {
				// shorting
				direction = "short";
				userInput = userInput.substring(1);
			}

			if (userInput.startsWith(".")) {
				// long
				userInput = userInput.substring(1);
			}

			if (userInput.contains("x")) {
				// quantity
				String quantityText = userInput.split("x")[1];
				if (userInput.split("x")[1].startsWith("-")) {
					// shorting
					direction = "short";
					quantityText = quantityText.substring(1);
				}
				quantity = Integer.parseInt(quantityText);
				userInput = userInput.split("x")[0];
			}
			// Set after the quantity step but before the splits. Without it the initial "P" would
			// remain in the Contract and in the removal call.
			right = "C";
			// get the trading class
			trading_class = userInput.split("[0-9]")[0];
			// The trading class has already been cut off, so the "C" split acts only on the
			// date-and-strike text: "240119C480" gives "240119".
			expiryDateOrConId = "20" + userInput.split(trading_class)[1].split("C")[0];

			// am-settled index options: the expiry is one day earlier
			if (underlying.strip().equals("SPX") && trading_class.strip().equals("SPX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			// for ndx, the same
			if (underlying.strip().equals("NDX") && trading_class.strip().equals("NDX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			// for rut, the same
			if (underlying.strip().equals("RUT") && trading_class.strip().equals("RUT")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}

			// Index 1 of the same split is the strike: "480" becomes 480.0.
			strike_or_ratio = Double.parseDouble(userInput.split(trading_class)[1].split("C")[1]);

			logger.info("direction: " + direction);
			logger.info("right: call");
			logger.info("quantity: " + quantity);
			logger.info("underlying: " + underlying);
			logger.info("trading class: " + trading_class);
			logger.info("strike: " + String.valueOf(strike_or_ratio));
			logger.info("expiry date: " + expiryDateOrConId);

			// Handle the order in a Naked Short
			OrderHelperOrderConnect orderHelper = new OrderHelperOrderConnect();
			// Built the same way as the put Contract above, but with right "C".
			Contract contract = new Contract();
			contract.symbol(underlying);
			contract.tradingClass(trading_class);
			contract.secType("OPT");
			contract.currency("USD");
			contract.exchange("SMART");
			contract.lastTradeDateOrContractMonth(expiryDateOrConId);
			contract.right(right);
			contract.strike(strike_or_ratio);

			// remove open positions and orders on the strike
			List<Double> strikes = new ArrayList<>();
			strikes.add(strike_or_ratio);
			logger.fine("strikes: " + strikes.toString());
			logger.info("removing open positions and orders from the strikes.");
			// As in the put branch, the removal is scoped to this one strike, expiry and right.
			orderHelper.removeOpenPositionAndOrderStrikeOC(logger, ibClient, strikes, expiryDateOrConId, underlying,
					right, languageLoader);
			logger.info("removing open positions and orders from the strikes done");

			// As in the short-put branch, the helper call alone decides how the order is placed;
			// direction is not passed.
			orderHelper.NakedShortOrder(
					contract,
					quantity,
					logger,
					ibClient,
					propertiesConfiguration,
					logFrame,
					languageLoader
			);
		}
		// Long single-leg branch. Unlike the short branches, it has no minus handling, so
		// direction stays at its initial "long".
		if (parts[1].split("/")[0].equals("long-put")) {

			String userInput = parts[1].split("/")[2];
			underlying = parts[1].split("/")[1];

			// A leading "-" is not stripped in this branch, so "-.SPY…" keeps its minus and the
			// dot check here does not match.
			if (userInput.startsWith(".")) {
				// long
				userInput = userInput.substring(1);
			}

			if (userInput.contains("x")) {
				// quantity
				quantity = Integer.parseInt(userInput.split("x")[1]);
				userInput = userInput.split("x")[0];
			}
			// Set explicitly even though it equals the initial value, so this branch does not
			// depend on that default.
			right = "P";
			// get the trading class
			trading_class = userInput.split("[0-9]")[0];
			// Same split as the short put: "SPY240119P470" gives "20240119".
			expiryDateOrConId = "20" + userInput.split(trading_class)[1].split("P")[0];

			// am-settled index options: the expiry is one day earlier
			if (underlying.strip().equals("SPX") && trading_class.strip().equals("SPX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			if (underlying.strip().equals("NDX") && trading_class.strip().equals("NDX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			if (underlying.strip().equals("RUT") && trading_class.strip().equals("RUT")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}

			// Strike from the text after "P", for example 470.0.
			strike_or_ratio = Double.parseDouble(userInput.split(trading_class)[1].split("P")[1]);

			logger.info("direction: " + direction);
			logger.info("right: put");
			logger.info("quantity: " + quantity);
			logger.info("underlying: " + underlying);
			logger.info("trading class: " + trading_class);
			logger.info("strike: " + String.valueOf(strike_or_ratio));
			logger.info("expiry date: " + expiryDateOrConId);

			// Handle the order as a long option
			OrderHelperOrderConnect orderHelper = new OrderHelperOrderConnect();
			// Same Contract fields as in the short branches; only the order call that follows
			// differs.
			Contract contract = new Contract();
			contract.symbol(underlying);
			contract.tradingClass(trading_class);
			contract.secType("OPT");
			contract.currency("USD");
			contract.exchange("SMART");
			contract.lastTradeDateOrContractMonth(expiryDateOrConId);
			contract.right(right);
			contract.strike(strike_or_ratio);

			// remove open positions and orders on the strike
			List<Double> strikes = new ArrayList<>();
			strikes.add(strike_or_ratio);
			logger.fine("strikes: " + strikes.toString());
			logger.info("removing open positions and orders from the strikes.");
			// Clears the target strike first, just as the short branches do.
			orderHelper.removeOpenPositionAndOrderStrikeOC(logger, ibClient, strikes, expiryDateOrConId, underlying,
					right, languageLoader);
			logger.info("removing open positions and orders from the strikes done");

			// Long single legs go to LongOptionOrder instead of NakedShortOrder; the quantity
			// comes from the "x" suffix, or stays 1 without one.
			orderHelper.LongOptionOrder(
					contract,
					quantity,
					logger,
					ibClient,
					propertiesConfiguration,
					logFrame,
					languageLoader
			);
		}
		// Mirrors the long-put branch with right "C".
		if (parts[1].split("/")[0].equals("long-call")) {
			String userInput = parts[1].split("/")[2];
			underlying = parts[1].split("/")[1];

			if (userInput.startsWith(".")) {
				// long
				userInput = userInput.substring(1);
			}

			// As in long-put, no sign handling is done on the quantity text.
			if (userInput.contains("x")) {
				// quantity
				quantity = Integer.parseInt(userInput.split("x")[1]);
				userInput = userInput.split("x")[0];
			}
			// Needed before the splits, because the initial right is "P".
			right = "C";
			// get the trading class
			trading_class = userInput.split("[0-9]")[0];
			// Splits on "C": "SPY240119C480" gives "240119", and then "20240119".
			expiryDateOrConId = "20" + userInput.split(trading_class)[1].split("C")[0];
			if (underlying.strip().equals("SPX") && trading_class.strip().equals("SPX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			if (underlying.strip().equals("NDX") && trading_class.strip().equals("NDX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			if (underlying.strip().equals("RUT") && trading_class.strip().equals("RUT")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}

			// Strike text after "C", for example 480.0.
			strike_or_ratio = Double.parseDouble(userInput.split(trading_class)[1].split("C")[1]);

			logger.info("direction: " + direction);
			logger.info("right: call");
			logger.info("quantity: " + quantity);
			logger.info("underlying: " + underlying);
			logger.info("trading class: " + trading_class);
			logger.info("strike: " + String.valueOf(strike_or_ratio));
			logger.info("expiry date: " + expiryDateOrConId);

			// Handle the order as a long option
			OrderHelperOrderConnect orderHelper = new OrderHelperOrderConnect();
			// Call Contract with the same fixed OPT, USD and SMART fields.
			Contract contract = new Contract();
			contract.symbol(underlying);
			contract.tradingClass(trading_class);
			contract.secType("OPT");
			contract.currency("USD");
			contract.exchange("SMART");
			contract.lastTradeDateOrContractMonth(expiryDateOrConId);
			contract.right(right);
			contract.strike(strike_or_ratio);

			// remove open positions and orders on the strike
			List<Double> strikes = new ArrayList<>();
			strikes.add(strike_or_ratio);
			logger.fine("strikes: " + strikes.toString());
			logger.info("removing open positions and orders from the strikes.");
			// Removal scoped to the call series at this strike.
			orderHelper.removeOpenPositionAndOrderStrikeOC(logger, ibClient, strikes, expiryDateOrConId, underlying,
					right, languageLoader);
			logger.info("removing open positions and orders from the strikes done");

			// Same helper method as long-put; only the Contract's right differs.
			orderHelper.LongOptionOrder(
					contract,
					quantity,
					logger,
					ibClient,
					propertiesConfiguration,
					logFrame,
					languageLoader
			);
		}
		// Straddle and strangle share this branch: leg 0 is the put and leg 1 is the call. Each
		// Contract is filled only when its leg is short. A long leg leaves its Contract unset, and
		// it is still wrapped in OptionQuote and passed on.
		if (parts[1].split("/")[0].equals("short-strangle") || parts[1].split("/")[0].equals("short-straddle")) {

			// One helper serves both legs and the final entry call.
			OrderHelperOrderConnect orderHelper = new OrderHelperOrderConnect();
			// Handle the orders in a Short Strangle
			Contract contractCall = new Contract();
			Contract contractPut = new Contract();
			logger.info("Short Strangle");
			// Reused for both legs. It starts empty for the put and is cleared before the call, so
			// each removal call sees only its own leg's strike.
			List<Double> strikes = new ArrayList<>();

			String userInput = parts[1].split("/")[2];
			// Comma-separated legs: index 0 is read as the put and index 1 as the call. Extra legs
			// are ignored, and a link with a single leg throws at putCall[1].
			String[] putCall = userInput.split(",");

			underlying = parts[1].split("/")[1];
			userInput = putCall[0];
			// The expiry and strike splits below use the right variable, so it must be "P" before
			// parsing this leg.
			right = "P";
			if (userInput.startsWith("-")) {
				// shorting
				direction = "short";
				userInput = userInput.substring(1);
			}
			if (userInput.startsWith(".")) {
				// long
				userInput = userInput.substring(1);
			}
			// Same quantity rule as the single legs: "x-1" marks the leg short and keeps 1.
			if (userInput.contains("x")) {
				// quantity
				String quantityText = userInput.split("x")[1];
				if (userInput.split("x")[1].startsWith("-")) {
					// shorting
					direction = "short";
					quantityText = quantityText.substring(1);
				}
				quantity = Integer.parseInt(quantityText);
				userInput = userInput.split("x")[0];
			}
			// get the trading class
			trading_class = userInput.split("[0-9]")[0];
			// Split on the right letter: "SPY240119P460" gives "240119", and then "20240119".
			expiryDateOrConId = "20" + userInput.split(trading_class)[1].split(right)[0];
			// am-settled index options: the expiry is one day earlier
			if (underlying.strip().equals("SPX") && trading_class.strip().equals("SPX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			if (underlying.strip().equals("NDX") && trading_class.strip().equals("NDX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			if (underlying.strip().equals("RUT") && trading_class.strip().equals("RUT")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}

			// Put strike, for example 460.0.
			strike_or_ratio = Double.parseDouble(userInput.split(trading_class)[1].split(right)[1]);

			logger.info("short put:");
			logger.info("direction: " + direction);
			logger.info("right: put");
			logger.info("quantity: " + quantity);
			logger.info("underlying: " + underlying);
			logger.info("trading class: " + trading_class);
			logger.info("strike: " + String.valueOf(strike_or_ratio));
			logger.info("expiry date: " + expiryDateOrConId);

			// A put leg without any minus leaves contractPut empty, and it is still wrapped and
			// passed on below.
			if (direction.equals("short")) {
				contractPut.symbol(underlying);
				contractPut.tradingClass(trading_class);
				contractPut.secType("OPT");
				contractPut.currency("USD");
				contractPut.exchange("SMART");
				contractPut.lastTradeDateOrContractMonth(expiryDateOrConId);
				contractPut.right(right);
				contractPut.strike(strike_or_ratio);
			}
			strikes.add(strike_or_ratio);
			logger.fine("Put strikes: " + strikes.toString());
			logger.info("removing open positions and orders from the strikes.");
			// The put strike is cleared with the put's own expiry and right before the call leg is
			// parsed.
			orderHelper.removeOpenPositionAndOrderStrikeOC(logger, ibClient, strikes, expiryDateOrConId, underlying,
					right, languageLoader);
			logger.info("removing open positions and orders from the strikes done");

			// The call leg overwrites every shared variable, so the put's quantity and expiry
			// survive only in contractPut and in the removal call already made.
			userInput = putCall[1];
			underlying = parts[1].split("/")[1];
			// Switches the splits below to "C".
			right = "C";
			// every leg starts as long with quantity 1
			direction = "long";
			quantity = 1;
			if (userInput.startsWith("-")) {
				// shorting
				direction = "short";
				userInput = userInput.substring(1);
			}
			if (userInput.startsWith(".")) {
				// long
				userInput = userInput.substring(1);
			}
			if (userInput.contains("x")) {
				// quantity
				String quantityText = userInput.split("x")[1];
				if (userInput.split("x")[1].startsWith("-")) {
					// shorting
					direction = "short";
					quantityText = quantityText.substring(1);
				}
				quantity = Integer.parseInt(quantityText);
				userInput = userInput.split("x")[0];
			}
			// get the trading class
			trading_class = userInput.split("[0-9]")[0];
			// Same date extraction, on the call leg: "SPY240119C480" gives "20240119".
			expiryDateOrConId = "20" + userInput.split(trading_class)[1].split(right)[0];
			// am-settled index options: the expiry is one day earlier
			if (underlying.strip().equals("SPX") && trading_class.strip().equals("SPX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			if (underlying.strip().equals("NDX") && trading_class.strip().equals("NDX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			if (underlying.strip().equals("RUT") && trading_class.strip().equals("RUT")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}

			// Call strike, for example 480.0.
			strike_or_ratio = Double.parseDouble(userInput.split(trading_class)[1].split(right)[1]);

			logger.info("short call:");
			logger.info("direction: " + direction);
			logger.info("right: call");
			logger.info("quantity: " + quantity);
			logger.info("underlying: " + underlying);
			logger.info("trading class: " + trading_class);
			logger.info("strike: " + String.valueOf(strike_or_ratio));
			logger.info("expiry date: " + expiryDateOrConId);

			// Mirrors the put check: only a short call fills contractCall.
			if (direction.equals("short")) {
				contractCall.symbol(underlying);
				contractCall.tradingClass(trading_class);
				contractCall.secType("OPT");
				contractCall.currency("USD");
				contractCall.exchange("SMART");
				contractCall.lastTradeDateOrContractMonth(expiryDateOrConId);
				contractCall.right(right);
				contractCall.strike(strike_or_ratio);
			}
			// Removes the put strike so this removal call covers only the call strike.
			strikes.clear();
			strikes.add(strike_or_ratio);
			logger.fine("Call strikes: " + strikes.toString());
			logger.info("removing open positions and orders from the strikes.");
			orderHelper.removeOpenPositionAndOrderStrikeOC(logger, ibClient, strikes, expiryDateOrConId, underlying,
					right, languageLoader);
			logger.info("removing open positions and orders from the strikes done");

			// Each Contract is wrapped as it is, filled or empty.
			OptionQuote shortputDetails = new OptionQuote(contractPut);
			OptionQuote shortCallDetails = new OptionQuote(contractCall);
			// Receives only the call leg's quantity, since the put's value was overwritten. The
			// account and nickname come from the "account_id" and "nickname_human" settings, and 0
			// is passed as a literal.
			orderHelper.EntryShortStrangleStraddlewithLimitOrderGeneric(
					shortputDetails,
					shortCallDetails,
					quantity,
					logger,
					ibClient,
					propertiesConfiguration.getString("account_id"),
					0,
					propertiesConfiguration.getString("nickname_human"),
					logFrame,
					languageLoader,
					propertiesConfiguration
			);
		}
		// Four legs read by position: 0 long put, 1 short put, 2 short call, 3 long call. Each leg
		// fills its Contract only if its parsed direction matches that expectation, and each leg
		// gets its own removal call with its own expiry and right.
		if (parts[1].split("/")[0].equals("iron-butterfly") || parts[1].split("/")[0].equals("iron-condor")) {

			OrderHelperOrderConnect orderHelper = new OrderHelperOrderConnect();
			logger.info("iron fly or iron condor");
			// All four Contracts start empty; a leg whose direction does not match its position
			// leaves its Contract unset.
			Contract contractShortCall = new Contract();
			Contract contractShortPut = new Contract();
			Contract contractLongPut = new Contract();
			Contract contractLongCall = new Contract();
			// Reused by all four legs; each removal is preceded by clear, so the list never holds
			// more than one strike.
			List<Double> strikes = new ArrayList<>();

			String userInput = parts[1].split("/")[2];
			// Fewer than four comma-separated legs make one of the putCall[1] to putCall[3] reads
			// throw after earlier legs already ran their removal calls.
			String[] putCall = userInput.split(",");

			underlying = parts[1].split("/")[1];
			userInput = putCall[0];
			// Leg 0 is parsed as a put, with splits on "P".
			right = "P";
			if (userInput.startsWith("-")) {
				// shorting
				direction = "short";
				userInput = userInput.substring(1);
			}
			if (userInput.startsWith(".")) {
				// long
				userInput = userInput.substring(1);
			}
			if (userInput.contains("x")) {
				// quantity
				String quantityText = userInput.split("x")[1];
				if (userInput.split("x")[1].startsWith("-")) {
					// shorting
					direction = "short";
					quantityText = quantityText.substring(1);
				}
				quantity = Integer.parseInt(quantityText);
				userInput = userInput.split("x")[0];
			}
			// get the trading class
			trading_class = userInput.split("[0-9]")[0];
			// Expiry of leg 0, for example "20240119" from "SPX240119P4600", before any AM
			// adjustment.
			expiryDateOrConId = "20" + userInput.split(trading_class)[1].split(right)[0];
			// am-settled index options: the expiry is one day earlier

			if (underlying.strip().equals("SPX") && trading_class.strip().equals("SPX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			if (underlying.strip().equals("NDX") && trading_class.strip().equals("NDX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			if (underlying.strip().equals("RUT") && trading_class.strip().equals("RUT")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}

			// Strike of leg 0, for example 4600.0.
			strike_or_ratio = Double.parseDouble(userInput.split(trading_class)[1].split(right)[1]);

			logger.info("long put:");
			logger.info("direction: " + direction);
			logger.info("right: put");
			logger.info("quantity: " + quantity);
			logger.info("underlying: " + underlying);
			logger.info("trading class: " + trading_class);
			logger.info("strike: " + String.valueOf(strike_or_ratio));
			logger.info("expiry date: " + expiryDateOrConId);

			// Only a leg without a minus fills contractLongPut.
			if (direction.equals("long")) {
				contractLongPut.symbol(underlying);
				contractLongPut.tradingClass(trading_class);
				contractLongPut.secType("OPT");
				contractLongPut.currency("USD");
				contractLongPut.exchange("SMART");
				contractLongPut.lastTradeDateOrContractMonth(expiryDateOrConId);
				contractLongPut.right(right);
				contractLongPut.strike(strike_or_ratio);
			}
			// Clearing the freshly created list does nothing here, but it keeps the same pattern
			// as the later legs.
			strikes.clear();
			strikes.add(strike_or_ratio);
			logger.fine("Put strikes: " + strikes.toString());
			logger.info("removing open positions and orders from the strikes.");
			// Clears positions and orders on the long-put strike before the next leg is parsed.
			orderHelper.removeOpenPositionAndOrderStrikeOC(logger, ibClient, strikes, expiryDateOrConId, underlying,
					right, languageLoader);
			logger.info("removing open positions and orders from the strikes done");

			// Second leg, again a put. direction and quantity are reset just below so leg 0's
			// values do not leak into it.
			userInput = putCall[1];
			underlying = parts[1].split("/")[1];
			right = "P";
			// every leg starts as long with quantity 1
			direction = "long";
			quantity = 1;
			if (userInput.startsWith("-")) {
				// shorting
				direction = "short";
				userInput = userInput.substring(1);
			}
			if (userInput.startsWith(".")) {
				// long
				userInput = userInput.substring(1);
			}
			if (userInput.contains("x")) {
				// quantity
				String quantityText = userInput.split("x")[1];
				if (userInput.split("x")[1].startsWith("-")) {
					// shorting
					direction = "short";
					quantityText = quantityText.substring(1);
				}
				quantity = Integer.parseInt(quantityText);
				userInput = userInput.split("x")[0];
			}
			// get the trading class
			trading_class = userInput.split("[0-9]")[0];
			// Same extraction on leg 1, so each leg may carry its own expiry.
			expiryDateOrConId = "20" + userInput.split(trading_class)[1].split(right)[0];
			// am-settled index options: the expiry is one day earlier

			if (underlying.strip().equals("SPX") && trading_class.strip().equals("SPX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			if (underlying.strip().equals("NDX") && trading_class.strip().equals("NDX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			if (underlying.strip().equals("RUT") && trading_class.strip().equals("RUT")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}

			// Strike of the short put, for example 4700.0.
			strike_or_ratio = Double.parseDouble(userInput.split(trading_class)[1].split(right)[1]);

			logger.info("short put:");
			logger.info("direction: " + direction);
			logger.info("right: put");
			logger.info("quantity: " + quantity);
			logger.info("underlying: " + underlying);
			logger.info("trading class: " + trading_class);
			logger.info("strike: " + String.valueOf(strike_or_ratio));
			logger.info("expiry date: " + expiryDateOrConId);

			// Only a leg with a minus, in front of it or of its quantity, fills contractShortPut.
			if (direction.equals("short")) {
				contractShortPut.symbol(underlying);
				contractShortPut.tradingClass(trading_class);
				contractShortPut.secType("OPT");
				contractShortPut.currency("USD");
				contractShortPut.exchange("SMART");
				contractShortPut.lastTradeDateOrContractMonth(expiryDateOrConId);
				contractShortPut.right(right);
				contractShortPut.strike(strike_or_ratio);
			}
			strikes.clear();
			strikes.add(strike_or_ratio);
			logger.fine("Put strikes: " + strikes.toString());
			logger.info("removing open positions and orders from the strikes.");
			// Removal for the short-put strike using this leg's expiry.
			orderHelper.removeOpenPositionAndOrderStrikeOC(logger, ibClient, strikes, expiryDateOrConId, underlying,
					right, languageLoader);
			logger.info("removing open positions and orders from the strikes done");

			// Third leg, parsed as a call with splits on "C"; direction and quantity start again
			// at "long" and 1.
			userInput = putCall[2];
			underlying = parts[1].split("/")[1];
			right = "C";
			direction = "long";
			quantity = 1;
			if (userInput.startsWith("-")) {
				// shorting
				direction = "short";
				userInput = userInput.substring(1);
			}
			if (userInput.startsWith(".")) {
				// long
				userInput = userInput.substring(1);
			}
			if (userInput.contains("x")) {
				// quantity
				String quantityText = userInput.split("x")[1];
				if (userInput.split("x")[1].startsWith("-")) {
					// shorting
					direction = "short";
					quantityText = quantityText.substring(1);
				}
				quantity = Integer.parseInt(quantityText);
				userInput = userInput.split("x")[0];
			}
			// get the trading class
			trading_class = userInput.split("[0-9]")[0];
			// Call-leg expiry, for example "20240119" from "SPX240119C4800".
			expiryDateOrConId = "20" + userInput.split(trading_class)[1].split(right)[0];
			// am-settled index options: the expiry is one day earlier
			if (underlying.strip().equals("SPX") && trading_class.strip().equals("SPX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			if (underlying.strip().equals("NDX") && trading_class.strip().equals("NDX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			if (underlying.strip().equals("RUT") && trading_class.strip().equals("RUT")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}

			// Strike of the short call, for example 4800.0.
			strike_or_ratio = Double.parseDouble(userInput.split(trading_class)[1].split(right)[1]);

			logger.info("short call:");
			logger.info("direction: " + direction);
			logger.info("right: call");
			logger.info("quantity: " + quantity);
			logger.info("underlying: " + underlying);
			logger.info("trading class: " + trading_class);
			logger.info("strike: " + String.valueOf(strike_or_ratio));
			logger.info("expiry date: " + expiryDateOrConId);

			// Only a short leg fills contractShortCall.
			if (direction.equals("short")) {
				contractShortCall.symbol(underlying);
				contractShortCall.tradingClass(trading_class);
				contractShortCall.secType("OPT");
				contractShortCall.currency("USD");
				contractShortCall.exchange("SMART");
				contractShortCall.lastTradeDateOrContractMonth(expiryDateOrConId);
				contractShortCall.right(right);
				contractShortCall.strike(strike_or_ratio);
			}


			strikes.clear();
			strikes.add(strike_or_ratio);
			logger.fine("Put strikes: " + strikes.toString());
			logger.info("removing open positions and orders from the strikes.");
			// Removal scoped to the short-call strike with right "C".
			orderHelper.removeOpenPositionAndOrderStrikeOC(logger, ibClient, strikes, expiryDateOrConId, underlying,
					right, languageLoader);
			logger.info("removing open positions and orders from the strikes done");

			// Fourth leg, a call again, with the same resets as the previous leg.
			userInput = putCall[3];
			underlying = parts[1].split("/")[1];
			right = "C";
			direction = "long";
			quantity = 1;
			if (userInput.startsWith("-")) {
				// shorting
				direction = "short";
				userInput = userInput.substring(1);
			}
			if (userInput.startsWith(".")) {
				// long
				userInput = userInput.substring(1);
			}
			if (userInput.contains("x")) {
				// quantity
				String quantityText = userInput.split("x")[1];
				if (userInput.split("x")[1].startsWith("-")) {
					// shorting
					direction = "short";
					quantityText = quantityText.substring(1);
				}
				quantity = Integer.parseInt(quantityText);
				userInput = userInput.split("x")[0];
			}
			// get the trading class
			trading_class = userInput.split("[0-9]")[0];
			// Expiry of the last leg, extracted the same way.
			expiryDateOrConId = "20" + userInput.split(trading_class)[1].split(right)[0];
			// am-settled index options: the expiry is one day earlier

			if (underlying.strip().equals("SPX") && trading_class.strip().equals("SPX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			if (underlying.strip().equals("NDX") && trading_class.strip().equals("NDX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			if (underlying.strip().equals("RUT") && trading_class.strip().equals("RUT")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}

			// Strike of the long call, for example 4900.0.
			strike_or_ratio = Double.parseDouble(userInput.split(trading_class)[1].split(right)[1]);

			logger.info("long call:");
			logger.info("direction: " + direction);
			logger.info("right: call");
			logger.info("quantity: " + quantity);
			logger.info("underlying: " + underlying);
			logger.info("trading class: " + trading_class);
			logger.info("strike: " + String.valueOf(strike_or_ratio));
			logger.info("expiry date: " + expiryDateOrConId);

			// Only a leg without a minus fills contractLongCall.
			if (direction.equals("long")) {
				contractLongCall.symbol(underlying);
				contractLongCall.tradingClass(trading_class);
				contractLongCall.secType("OPT");
				contractLongCall.currency("USD");
				contractLongCall.exchange("SMART");
				contractLongCall.lastTradeDateOrContractMonth(expiryDateOrConId);
				contractLongCall.right(right);
				contractLongCall.strike(strike_or_ratio);
			}

			strikes.clear();
			strikes.add(strike_or_ratio);
			logger.fine("Put strikes: " + strikes.toString());
			logger.info("removing open positions and orders from the strikes.");
			// Last removal call; after it, all four strikes have been handled one at a time.
			orderHelper.removeOpenPositionAndOrderStrikeOC(logger, ibClient, strikes, expiryDateOrConId, underlying,
					right, languageLoader);
			logger.info("removing open positions and orders from the strikes done");

			// Wraps all four Contracts, including any left empty because a leg's direction did not
			// match its position.
			OptionQuote shortPutDetails = new OptionQuote(contractShortPut);
			OptionQuote shortCallDetails = new OptionQuote(contractShortCall);
			OptionQuote longCallDetails = new OptionQuote(contractLongCall);
			OptionQuote longPutDetails = new OptionQuote(contractLongPut);
			// The quantity passed is that of leg 3, since each later leg resets it to 1 before
			// parsing its own.
			orderHelper.EntryShortICIFwithLimitOrderGeneric(
					shortPutDetails,
					shortCallDetails,
					longPutDetails,
					longCallDetails,
					quantity,
					logger,
					ibClient,
					propertiesConfiguration.getString("account_id"),
					0,
					propertiesConfiguration.getString("nickname_human"),
					logFrame,
					languageLoader,
					propertiesConfiguration
			);
		}
		// Four legs read by position: 0 short put, 1 short call, 2 long put, 3 long call. Each leg
		// keeps its own expiry, so the removal calls can target different dates for the short and
		// the long legs.
		if (parts[1].split("/")[0].equals("double-calendar") || parts[1].split("/")[0].equals("double-diagonal")) {

			OrderHelperOrderConnect orderHelper = new OrderHelperOrderConnect();
			logger.info("double-calendar or double diagonal");
			// Same four-Contract layout as the iron branch, but the expected directions go short,
			// short, long, long.
			Contract contractShortPut = new Contract();
			Contract contractShortCall = new Contract();
			Contract contractLongPut = new Contract();
			Contract contractLongCall = new Contract();
			List<Double> strikes = new ArrayList<>();

			String userInput = parts[1].split("/")[2];
			// Legs in link order; a missing leg throws at its index after the earlier legs ran
			// their removal calls.
			String[] putCall = userInput.split(",");

			underlying = parts[1].split("/")[1];
			userInput = putCall[0];
			// Leg 0 is parsed as a put.
			right = "P";
			if (userInput.startsWith("-")) {
				// shorting
				direction = "short";
				userInput = userInput.substring(1);
			}
			if (userInput.startsWith(".")) {
				// long
				userInput = userInput.substring(1);
			}
			if (userInput.contains("x")) {
				// quantity
				String quantityText = userInput.split("x")[1];
				if (userInput.split("x")[1].startsWith("-")) {
					// shorting
					direction = "short";
					quantityText = quantityText.substring(1);
				}
				quantity = Integer.parseInt(quantityText);
				userInput = userInput.split("x")[0];
			}
			// get the trading class
			trading_class = userInput.split("[0-9]")[0];
			// Short-put expiry, for example "20240119"; the long legs below may give a later date.
			expiryDateOrConId = "20" + userInput.split(trading_class)[1].split(right)[0];
			// am-settled index options: the expiry is one day earlier

			if (underlying.strip().equals("SPX") && trading_class.strip().equals("SPX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			if (underlying.strip().equals("NDX") && trading_class.strip().equals("NDX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			if (underlying.strip().equals("RUT") && trading_class.strip().equals("RUT")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}

			// Short-put strike, for example 4600.0.
			strike_or_ratio = Double.parseDouble(userInput.split(trading_class)[1].split(right)[1]);

			logger.info("short put:");
			logger.info("direction: " + direction);
			logger.info("right: put");
			logger.info("quantity: " + quantity);
			logger.info("underlying: " + underlying);
			logger.info("trading class: " + trading_class);
			logger.info("strike: " + String.valueOf(strike_or_ratio));
			logger.info("expiry date: " + expiryDateOrConId);

			// Only a short leg fills contractShortPut.
			if (direction.equals("short")) {
				contractShortPut.symbol(underlying);
				contractShortPut.tradingClass(trading_class);
				contractShortPut.secType("OPT");
				contractShortPut.currency("USD");
				contractShortPut.exchange("SMART");
				contractShortPut.lastTradeDateOrContractMonth(expiryDateOrConId);
				contractShortPut.right(right);
				contractShortPut.strike(strike_or_ratio);
			}
			strikes.clear();
			strikes.add(strike_or_ratio);
			logger.fine("Put strikes: " + strikes.toString());
			logger.info("removing open positions and orders from the strikes.");
			// Removal with leg 0's expiry, before any other leg is parsed.
			orderHelper.removeOpenPositionAndOrderStrikeOC(logger, ibClient, strikes, expiryDateOrConId, underlying,
					right, languageLoader);
			logger.info("removing open positions and orders from the strikes done");

			// Leg 1 is parsed as a call.
			userInput = putCall[1];
			underlying = parts[1].split("/")[1];
			right = "C";
			// every leg starts as long with quantity 1
			direction = "long";
			quantity = 1;
			if (userInput.startsWith("-")) {
				// shorting
				direction = "short";
				userInput = userInput.substring(1);
			}
			if (userInput.startsWith(".")) {
				// long
				userInput = userInput.substring(1);
			}
			if (userInput.contains("x")) {
				// quantity
				String quantityText = userInput.split("x")[1];
				if (userInput.split("x")[1].startsWith("-")) {
					// shorting
					direction = "short";
					quantityText = quantityText.substring(1);
				}
				quantity = Integer.parseInt(quantityText);
				userInput = userInput.split("x")[0];
			}
			// get the trading class
			trading_class = userInput.split("[0-9]")[0];
			// Short-call expiry, taken from this leg alone.
			expiryDateOrConId = "20" + userInput.split(trading_class)[1].split(right)[0];
			// am-settled index options: the expiry is one day earlier
			if (underlying.strip().equals("SPX") && trading_class.strip().equals("SPX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			if (underlying.strip().equals("NDX") && trading_class.strip().equals("NDX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			if (underlying.strip().equals("RUT") && trading_class.strip().equals("RUT")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}

			strike_or_ratio = Double.parseDouble(userInput.split(trading_class)[1].split(right)[1]);

			logger.info("short call:");
			logger.info("direction: " + direction);
			logger.info("right: call");
			logger.info("quantity: " + quantity);
			logger.info("underlying: " + underlying);
			logger.info("trading class: " + trading_class);
			logger.info("strike: " + String.valueOf(strike_or_ratio));
			logger.info("expiry date: " + expiryDateOrConId);

			// Only a short leg fills contractShortCall.
			if (direction.equals("short")) {
				contractShortCall.symbol(underlying);
				contractShortCall.tradingClass(trading_class);
				contractShortCall.secType("OPT");
				contractShortCall.currency("USD");
				contractShortCall.exchange("SMART");
				contractShortCall.lastTradeDateOrContractMonth(expiryDateOrConId);
				contractShortCall.right(right);
				contractShortCall.strike(strike_or_ratio);
			}


			strikes.clear();
			strikes.add(strike_or_ratio);
			logger.fine("Put strikes: " + strikes.toString());
			logger.info("removing open positions and orders from the strikes.");
			// Removal for the short-call strike with right "C" and this leg's expiry.
			orderHelper.removeOpenPositionAndOrderStrikeOC(logger, ibClient, strikes, expiryDateOrConId, underlying,
					right, languageLoader);
			logger.info("removing open positions and orders from the strikes done");

			// Leg 2 is parsed as a put again, expected to be long.
			userInput = putCall[2];
			underlying = parts[1].split("/")[1];
			right = "P";
			direction = "long";
			quantity = 1;
			if (userInput.startsWith("-")) {
				// shorting
				direction = "short";
				userInput = userInput.substring(1);
			}
			if (userInput.startsWith(".")) {
				// long
				userInput = userInput.substring(1);
			}
			if (userInput.contains("x")) {
				// quantity
				String quantityText = userInput.split("x")[1];
				if (userInput.split("x")[1].startsWith("-")) {
					// shorting
					direction = "short";
					quantityText = quantityText.substring(1);
				}
				quantity = Integer.parseInt(quantityText);
				userInput = userInput.split("x")[0];
			}
			// get the trading class
			trading_class = userInput.split("[0-9]")[0];
			// Long-put expiry. In a calendar this can differ from leg 0's date, and the removal
			// below uses this value.
			expiryDateOrConId = "20" + userInput.split(trading_class)[1].split(right)[0];
			// am-settled index options: the expiry is one day earlier

			if (underlying.strip().equals("SPX") && trading_class.strip().equals("SPX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			if (underlying.strip().equals("NDX") && trading_class.strip().equals("NDX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			if (underlying.strip().equals("RUT") && trading_class.strip().equals("RUT")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}

			// Long-put strike, which can equal the short-put strike when the legs differ only in
			// date.
			strike_or_ratio = Double.parseDouble(userInput.split(trading_class)[1].split(right)[1]);

			logger.info("long put:");
			logger.info("direction: " + direction);
			logger.info("right: put");
			logger.info("quantity: " + quantity);
			logger.info("underlying: " + underlying);
			logger.info("trading class: " + trading_class);
			logger.info("strike: " + String.valueOf(strike_or_ratio));
			logger.info("expiry date: " + expiryDateOrConId);

			// Only a leg without a minus fills contractLongPut.
			if (direction.equals("long")) {
				contractLongPut.symbol(underlying);
				contractLongPut.tradingClass(trading_class);
				contractLongPut.secType("OPT");
				contractLongPut.currency("USD");
				contractLongPut.exchange("SMART");
				contractLongPut.lastTradeDateOrContractMonth(expiryDateOrConId);
				contractLongPut.right(right);
				contractLongPut.strike(strike_or_ratio);
			}
			strikes.clear();
			strikes.add(strike_or_ratio);
			logger.fine("Put strikes: " + strikes.toString());
			logger.info("removing open positions and orders from the strikes.");
			// Removal for the long-put series, separate from the short-put call because the expiry
			// can differ.
			orderHelper.removeOpenPositionAndOrderStrikeOC(logger, ibClient, strikes, expiryDateOrConId, underlying,
					right, languageLoader);
			logger.info("removing open positions and orders from the strikes done");

			// Leg 3 is parsed as a call, expected to be long.
			userInput = putCall[3];
			underlying = parts[1].split("/")[1];
			right="C";
			direction = "long";
			quantity = 1;
			if (userInput.startsWith("-")) {
				//shorting
				direction = "short";
				userInput = userInput.substring(1);
			}
			if (userInput.startsWith(".")) {
				// long
				userInput = userInput.substring(1);
			}
			if (userInput.contains("x")) {
				//quantity
				String quantityText = userInput.split("x")[1];
				if ( (userInput.split("x")[1]).startsWith("-") ) {
					//shorting
					direction = "short";
					quantityText = quantityText.substring(1);
				}
				quantity = Integer.parseInt(quantityText);
				userInput = userInput.split("x")[0];
			}
			//get the trading class
			trading_class = userInput.split("[0-9]")[0];
			// Long-call expiry from the last leg.
			expiryDateOrConId = "20" + userInput.split(trading_class)[1].split(right)[0];
			// am-settled index options: the expiry is one day earlier
			if (underlying.strip().equals("SPX") && trading_class.strip().equals("SPX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			if (underlying.strip().equals("NDX") && trading_class.strip().equals("NDX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			if (underlying.strip().equals("RUT") && trading_class.strip().equals("RUT")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}

			// Long-call strike, for example 4800.0.
			strike_or_ratio = Double.parseDouble(userInput.split(trading_class)[1].split(right)[1]);

			logger.info("long call:");
			logger.info("direction: " + direction);
			logger.info("right: call");
			logger.info("quantity: " + quantity);
			logger.info("underlying: " + underlying);
			logger.info("trading class: " + trading_class);
			logger.info("strike: " + String.valueOf(strike_or_ratio));
			logger.info("expiry date: " + expiryDateOrConId);

			// Only a leg without a minus fills contractLongCall.
			if (direction.equals("long")) {
				contractLongCall.symbol(underlying);
				contractLongCall.tradingClass(trading_class);
				contractLongCall.secType("OPT");
				contractLongCall.currency("USD");
				contractLongCall.exchange("SMART");
				contractLongCall.lastTradeDateOrContractMonth(expiryDateOrConId);
				contractLongCall.right(right);
				contractLongCall.strike(strike_or_ratio);
			}

			strikes.clear();
			strikes.add(strike_or_ratio);
			logger.fine("call strikes: " + strikes.toString());
			logger.info("removing open positions and orders from the strikes.");
			// Final removal, for the long-call series.
			orderHelper.removeOpenPositionAndOrderStrikeOC(logger, ibClient, strikes, expiryDateOrConId, underlying, right, languageLoader);
			logger.info("removing open positions and orders from the strikes done");

			// Each wrapper takes its Contract as built above, filled or not.
			OptionQuote shortPutDetails = new OptionQuote(contractShortPut);
			OptionQuote shortCallDetails = new OptionQuote(contractShortCall);
			OptionQuote longPutDetails = new OptionQuote(contractLongPut);
			OptionQuote longCallDetails = new OptionQuote(contractLongCall);
			// Takes leg 3's quantity, like the iron branch; the same settings keys and literal 0
			// are passed.
			orderHelper.EntryDoubleCalDoubleDiagwithLimitOrderGeneric(
					shortPutDetails,
					shortCallDetails,
					longPutDetails,
					longCallDetails,
					quantity,
					logger,
					ibClient,
					propertiesConfiguration.getString("account_id"),
					0,
					propertiesConfiguration.getString("nickname_human"),
					logFrame,
					languageLoader,
					propertiesConfiguration
			);
		}
		// Two put legs. Whichever leg is short fills the Upper Contract and whichever is long
		// fills the Lower one, whatever their order in the link. Unlike the other multi-leg
		// branches, the strikes are collected and cleared in a single removal call after both legs
		// are parsed.
		if (parts[1].split("/")[0].equals("bull-put-spread")) {

			// Handle the orders in a Bullput Spread
			Contract contractCreditSpreadLowerPart = new Contract();
			Contract contractCreditSpreadUpperPart = new Contract();
			logger.info("Bull Put Spread");
			// Collects both strikes across the two legs, so it is not cleared in between.
			List<Double> credit_spread_stikes_to_check = new ArrayList<>();

			String userInput = parts[1].split("/")[2];
			// Two comma-separated legs are expected; a missing second leg throws at putCall[1]
			// before any removal call, since that call comes last in this branch.
			String[] putCall = userInput.split(",");

			underlying = parts[1].split("/")[1];
			userInput = putCall[0];
			// Both legs are puts, so right is set once here and again for the second leg.
			right = "P";
			if (userInput.startsWith("-")) {
				// shorting
				direction = "short";
				userInput = userInput.substring(1);
			}
			if (userInput.startsWith(".")) {
				// long
				userInput = userInput.substring(1);
			}
			if (userInput.contains("x")) {
				// quantity
				String quantityText = userInput.split("x")[1];
				if (userInput.split("x")[1].startsWith("-")) {
					// shorting
					direction = "short";
					quantityText = quantityText.substring(1);
				}
				quantity = Integer.parseInt(quantityText);
				userInput = userInput.split("x")[0];
			}
			// get the trading class
			trading_class = userInput.split("[0-9]")[0];
			// First leg's expiry, for example "20240119" from "SPY240119P470".
			expiryDateOrConId = "20" + userInput.split(trading_class)[1].split(right)[0];
			// am-settled index options: the expiry is one day earlier
			if (underlying.strip().equals("SPX") && trading_class.strip().equals("SPX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			if (underlying.strip().equals("NDX") && trading_class.strip().equals("NDX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			if (underlying.strip().equals("RUT") && trading_class.strip().equals("RUT")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}

			// First leg's strike, for example 470.0.
			strike_or_ratio = Double.parseDouble(userInput.split(trading_class)[1].split(right)[1]);

			logger.info("Put 1:");
			logger.info("direction: " + direction);
			logger.info("right: put");
			logger.info("quantity: " + quantity);
			logger.info("underlying: " + underlying);
			logger.info("trading class: " + trading_class);
			logger.info("strike: " + String.valueOf(strike_or_ratio));
			logger.info("expiry date: " + expiryDateOrConId);

			// direction can only be "short" or "long" here, so exactly one of the two Contracts is
			// filled by this leg.
			if (direction.equals("short")) {
				contractCreditSpreadUpperPart.symbol(underlying);
				contractCreditSpreadUpperPart.tradingClass(trading_class);
				contractCreditSpreadUpperPart.secType("OPT");
				contractCreditSpreadUpperPart.currency("USD");
				contractCreditSpreadUpperPart.exchange("SMART");
				contractCreditSpreadUpperPart.lastTradeDateOrContractMonth(expiryDateOrConId);
				contractCreditSpreadUpperPart.right(right);
				contractCreditSpreadUpperPart.strike(strike_or_ratio);
			}
			if (direction.equals("long")) {
				contractCreditSpreadLowerPart.symbol(underlying);
				contractCreditSpreadLowerPart.tradingClass(trading_class);
				contractCreditSpreadLowerPart.secType("OPT");
				contractCreditSpreadLowerPart.currency("USD");
				contractCreditSpreadLowerPart.exchange("SMART");
				contractCreditSpreadLowerPart.lastTradeDateOrContractMonth(expiryDateOrConId);
				contractCreditSpreadLowerPart.right(right);
				contractCreditSpreadLowerPart.strike(strike_or_ratio);
			}
			// Only recorded here; the removal waits until the second strike is known.
			credit_spread_stikes_to_check.add(strike_or_ratio);

			// Second put leg; direction and quantity start again at "long" and 1.
			userInput = putCall[1];
			underlying = parts[1].split("/")[1];
			right = "P";
			// every leg starts as long with quantity 1
			direction = "long";
			quantity = 1;
			if (userInput.startsWith("-")) {
				// shorting
				direction = "short";
				userInput = userInput.substring(1);
			}
			if (userInput.startsWith(".")) {
				// long
				userInput = userInput.substring(1);
			}
			if (userInput.contains("x")) {
				// quantity
				String quantityText = userInput.split("x")[1];
				if (userInput.split("x")[1].startsWith("-")) {
					// shorting
					direction = "short";
					quantityText = quantityText.substring(1);
				}
				quantity = Integer.parseInt(quantityText);
				userInput = userInput.split("x")[0];
			}
			// get the trading class
			trading_class = userInput.split("[0-9]")[0];
			// Second leg's expiry, which is the one the single removal call below uses for both
			// strikes.
			expiryDateOrConId = "20" + userInput.split(trading_class)[1].split(right)[0];
			// am-settled index options: the expiry is one day earlier
			if (underlying.strip().equals("SPX") && trading_class.strip().equals("SPX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			if (underlying.strip().equals("NDX") && trading_class.strip().equals("NDX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			if (underlying.strip().equals("RUT") && trading_class.strip().equals("RUT")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}

			// Second leg's strike, for example 465.0.
			strike_or_ratio = Double.parseDouble(userInput.split(trading_class)[1].split(right)[1]);

			logger.info("Put 2:");
			logger.info("direction: " + direction);
			logger.info("right: put");
			logger.info("quantity: " + quantity);
			logger.info("underlying: " + underlying);
			logger.info("trading class: " + trading_class);
			logger.info("strike: " + String.valueOf(strike_or_ratio));
			logger.info("expiry date: " + expiryDateOrConId);

			OrderHelperOrderConnect orderHelper = new OrderHelperOrderConnect();
			// Same dispatch as for the first leg. Two legs with the same sign fill the same
			// Contract twice, the second overwriting the first, and leave the other empty.
			if (direction.equals("short")) {
				contractCreditSpreadUpperPart.symbol(underlying);
				contractCreditSpreadUpperPart.tradingClass(trading_class);
				contractCreditSpreadUpperPart.secType("OPT");
				contractCreditSpreadUpperPart.currency("USD");
				contractCreditSpreadUpperPart.exchange("SMART");
				contractCreditSpreadUpperPart.lastTradeDateOrContractMonth(expiryDateOrConId);
				contractCreditSpreadUpperPart.right(right);
				contractCreditSpreadUpperPart.strike(strike_or_ratio);
			}
			if (direction.equals("long")) {
				contractCreditSpreadLowerPart.symbol(underlying);
				contractCreditSpreadLowerPart.tradingClass(trading_class);
				contractCreditSpreadLowerPart.secType("OPT");
				contractCreditSpreadLowerPart.currency("USD");
				contractCreditSpreadLowerPart.exchange("SMART");
				contractCreditSpreadLowerPart.lastTradeDateOrContractMonth(expiryDateOrConId);
				contractCreditSpreadLowerPart.right(right);
				contractCreditSpreadLowerPart.strike(strike_or_ratio);
			}

			// The list now holds both strikes, for example [470.0, 465.0].
			credit_spread_stikes_to_check.add(strike_or_ratio);
			logger.fine("strikes: " + credit_spread_stikes_to_check.toString());
			logger.info("removing open positions and orders from the strikes.");
			// One call clears both strikes, using the second leg's expiry and right.
			orderHelper.removeOpenPositionAndOrderStrikeOC(logger, ibClient, credit_spread_stikes_to_check, expiryDateOrConId, underlying, right, languageLoader);
			logger.info("removing open positions and orders from the strikes done");

			// Wraps the short-leg Contract. Its symbol is read back through getDetails for the
			// symbol argument below, so that argument is the short leg's underlying.
			OptionQuote highputDetails = new OptionQuote(contractCreditSpreadUpperPart);

			// The quantity is the second leg's value, since the first leg's was overwritten.
			orderHelper.EntryCSwithLimitOrderGeneric(
					highputDetails,
					new OptionQuote(contractCreditSpreadLowerPart),
					highputDetails.getDetails().contract().symbol(),
					quantity,
					logger,
					ibClient,
					propertiesConfiguration.getString("account_id"),
					0,
					propertiesConfiguration.getString("nickname_human"),
					logFrame,
					languageLoader,
					propertiesConfiguration
			);
		}
		// Mirrors the bull-put branch with two call legs: short to Upper, long to Lower, and one
		// removal call for both strikes after parsing.
		if (parts[1].split("/")[0].equals("bear-call-spread")) {

			// Handle the orders in a Bearcall Spread
			logger.info("Bear Call Spread");
			Contract contractCreditSpreadLowerPart = new Contract();
			Contract contractCreditSpreadUpperPart = new Contract();
			// Holds both call strikes until the single removal call.
			List<Double> credit_spread_stikes_to_check = new ArrayList<>();

			String userInput = parts[1].split("/")[2];
			String[] putCall = userInput.split(",");

			underlying = parts[1].split("/")[1];
			userInput = putCall[0];
			// Both legs are calls, so the splits use "C".
			right = "C";
			if (userInput.startsWith("-")) {
				// shorting
				direction = "short";
				userInput = userInput.substring(1);
			}
			if (userInput.startsWith(".")) {
				// long
				userInput = userInput.substring(1);
			}
			if (userInput.contains("x")) {
				// quantity
				String quantityText = userInput.split("x")[1];
				if (userInput.split("x")[1].startsWith("-")) {
					// shorting
					direction = "short";
					quantityText = quantityText.substring(1);
				}
				quantity = Integer.parseInt(quantityText);
				userInput = userInput.split("x")[0];
			}
			//get the trading class
			trading_class = userInput.split("[0-9]")[0];
			// First call leg's expiry, for example "20240119" from "SPY240119C480".
			expiryDateOrConId = "20" + userInput.split(trading_class)[1].split(right)[0];
			// am-settled index options: the expiry is one day earlier
			if (underlying.strip().equals("SPX") && trading_class.strip().equals("SPX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			if (underlying.strip().equals("NDX") && trading_class.strip().equals("NDX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			if (underlying.strip().equals("RUT") && trading_class.strip().equals("RUT")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}

			// First call strike, for example 480.0.
			strike_or_ratio = Double.parseDouble(userInput.split(trading_class)[1].split(right)[1]);

			logger.info("Call 1:");
			logger.info("direction: " + direction);
			logger.info("right: call");
			logger.info("quantity: " + quantity);
			logger.info("underlying: " + underlying);
			logger.info("trading class: " + trading_class);
			logger.info("strike: " + String.valueOf(strike_or_ratio));
			logger.info("expiry date: " + expiryDateOrConId);

			// A short first leg fills the Upper Contract, a long one the Lower.
			if (direction.equals("short")) {
				contractCreditSpreadUpperPart.symbol(underlying);
				contractCreditSpreadUpperPart.tradingClass(trading_class);
				contractCreditSpreadUpperPart.secType("OPT");
				contractCreditSpreadUpperPart.currency("USD");
				contractCreditSpreadUpperPart.exchange("SMART");
				contractCreditSpreadUpperPart.lastTradeDateOrContractMonth(expiryDateOrConId);
				contractCreditSpreadUpperPart.right(right);
				contractCreditSpreadUpperPart.strike(strike_or_ratio);
			}
			if (direction.equals("long")) {
				contractCreditSpreadLowerPart.symbol(underlying);
				contractCreditSpreadLowerPart.tradingClass(trading_class);
				contractCreditSpreadLowerPart.secType("OPT");
				contractCreditSpreadLowerPart.currency("USD");
				contractCreditSpreadLowerPart.exchange("SMART");
				contractCreditSpreadLowerPart.lastTradeDateOrContractMonth(expiryDateOrConId);
				contractCreditSpreadLowerPart.right(right);
				contractCreditSpreadLowerPart.strike(strike_or_ratio);
			}
			// Recorded for the removal after the second leg.
			credit_spread_stikes_to_check.add(strike_or_ratio);

			// Second call leg; direction and quantity start again at "long" and 1.
			userInput = putCall[1];
			underlying = parts[1].split("/")[1];
			right = "C";
			// every leg starts as long with quantity 1
			direction = "long";
			quantity = 1;
			if (userInput.startsWith("-")) {
				// shorting
				direction = "short";
				userInput = userInput.substring(1);
			}
			if (userInput.startsWith(".")) {
				// long
				userInput = userInput.substring(1);
			}
			if (userInput.contains("x")) {
				// quantity
				String quantityText = userInput.split("x")[1];
				if (userInput.split("x")[1].startsWith("-")) {
					// shorting
					direction = "short";
					quantityText = quantityText.substring(1);
				}
				quantity = Integer.parseInt(quantityText);
				userInput = userInput.split("x")[0];
			}
			//get the trading class
			trading_class = userInput.split("[0-9]")[0];
			// Second leg's expiry, used for both strikes in the removal call.
			expiryDateOrConId = "20" + userInput.split(trading_class)[1].split(right)[0];
			// am-settled index options: the expiry is one day earlier
			if (underlying.strip().equals("SPX") && trading_class.strip().equals("SPX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			if (underlying.strip().equals("NDX") && trading_class.strip().equals("NDX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			if (underlying.strip().equals("RUT") && trading_class.strip().equals("RUT")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}

			// Second call strike, for example 485.0.
			strike_or_ratio = Double.parseDouble(userInput.split(trading_class)[1].split(right)[1]);

			logger.info("Call 2:");
			logger.info("direction: " + direction);
			logger.info("right: call");
			logger.info("quantity: " + quantity);
			logger.info("underlying: " + underlying);
			logger.info("trading class: " + trading_class);
			logger.info("strike: " + String.valueOf(strike_or_ratio));
			logger.info("expiry date: " + expiryDateOrConId);

			OrderHelperOrderConnect orderHelper = new OrderHelperOrderConnect();
			// The same short-to-Upper, long-to-Lower dispatch applies to the second leg.
			if (direction.equals("short")) {
				contractCreditSpreadUpperPart.symbol(underlying);
				contractCreditSpreadUpperPart.tradingClass(trading_class);
				contractCreditSpreadUpperPart.secType("OPT");
				contractCreditSpreadUpperPart.currency("USD");
				contractCreditSpreadUpperPart.exchange("SMART");
				contractCreditSpreadUpperPart.lastTradeDateOrContractMonth(expiryDateOrConId);
				contractCreditSpreadUpperPart.right(right);
				contractCreditSpreadUpperPart.strike(strike_or_ratio);
			}
			if (direction.equals("long")) {
				contractCreditSpreadLowerPart.symbol(underlying);
				contractCreditSpreadLowerPart.tradingClass(trading_class);
				contractCreditSpreadLowerPart.secType("OPT");
				contractCreditSpreadLowerPart.currency("USD");
				contractCreditSpreadLowerPart.exchange("SMART");
				contractCreditSpreadLowerPart.lastTradeDateOrContractMonth(expiryDateOrConId);
				contractCreditSpreadLowerPart.right(right);
				contractCreditSpreadLowerPart.strike(strike_or_ratio);
			}

			// Both strikes are now in the list, for example [480.0, 485.0].
			credit_spread_stikes_to_check.add(strike_or_ratio);
			logger.fine("strikes: " + credit_spread_stikes_to_check.toString());
			logger.info("removing open positions and orders from the strikes.");
			// A single removal call for both call strikes, with the second leg's expiry and right
			// "C".
			orderHelper.removeOpenPositionAndOrderStrikeOC(logger, ibClient, credit_spread_stikes_to_check, expiryDateOrConId, underlying, right, languageLoader);
			logger.info("removing open positions and orders from the strikes done");

			// Despite its name, this wraps the short call Contract; its symbol is read back for
			// the symbol argument.
			OptionQuote highputDetails = new OptionQuote(contractCreditSpreadUpperPart);

			// Same entry method as the bull-put branch; only the Contracts' right differs.
			orderHelper.EntryCSwithLimitOrderGeneric(
					highputDetails,
					new OptionQuote(contractCreditSpreadLowerPart),
					highputDetails.getDetails().contract().symbol(),
					quantity,
					logger,
					ibClient,
					propertiesConfiguration.getString("account_id"),
					0,
					propertiesConfiguration.getString("nickname_human"),
					logFrame,
					languageLoader,
					propertiesConfiguration
			);
		}

		// Two call legs read by position: leg 0 is expected short and fills Upper, leg 1 is
		// expected long and fills Lower. Each leg gets its own removal call, so differing expiries
		// are each targeted.
		if (parts[1].split("/")[0].equals("calendar-call-spread") || parts[1].split("/")[0].equals("diagonal-call-spread")) {

			logger.info("calendar-call-spread or diagonal-call-spread");
			OrderHelperOrderConnect orderHelper = new OrderHelperOrderConnect();

			Contract contractCreditSpreadLowerPart = new Contract();
			Contract contractCreditSpreadUpperPart = new Contract();
			// Despite its name, it holds the long leg's strike too, after the clear further down.
			List<Double> shortCallStrike = new ArrayList<>();

			String userInput = parts[1].split("/")[2];
			// Two legs are expected; leg 0 is removed before leg 1 is read, so a missing second
			// leg throws after the first removal call.
			String[] shortLongCall = userInput.split(",");

			underlying = parts[1].split("/")[1];
			userInput = shortLongCall[0];
			// Both legs are calls.
			right = "C";
			if (userInput.startsWith("-")) {
				// shorting
				direction = "short";
				userInput = userInput.substring(1);
			}
			if (userInput.startsWith(".")) {
				// long
				userInput = userInput.substring(1);
			}
			if (userInput.contains("x")) {
				// quantity
				String quantityText = userInput.split("x")[1];
				if (userInput.split("x")[1].startsWith("-")) {
					// shorting
					direction = "short";
					quantityText = quantityText.substring(1);
				}
				quantity = Integer.parseInt(quantityText);
				userInput = userInput.split("x")[0];
			}
			//get the trading class
			trading_class = userInput.split("[0-9]")[0];
			// Near-leg expiry, for example "20240119" from "SPY240119C480".
			expiryDateOrConId = "20" + userInput.split(trading_class)[1].split(right)[0];
			// am-settled index options: the expiry is one day earlier
			if (underlying.strip().equals("SPX") && trading_class.strip().equals("SPX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			if (underlying.strip().equals("NDX") && trading_class.strip().equals("NDX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			if (underlying.strip().equals("RUT") && trading_class.strip().equals("RUT")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}


			// Short-call strike, for example 480.0.
			strike_or_ratio = Double.parseDouble(userInput.split(trading_class)[1].split(right)[1]);

			logger.info("Short Call:");
			logger.info("direction: " + direction);
			logger.info("right: call");
			logger.info("quantity: " + quantity);
			logger.info("underlying: " + underlying);
			logger.info("trading class: " + trading_class);
			logger.info("strike: " + String.valueOf(strike_or_ratio));
			logger.info("expiry date: " + expiryDateOrConId);

			// Filled only when leg 0 is short; a long first leg leaves Upper empty.
			if (direction.equals("short")) {
				contractCreditSpreadUpperPart.symbol(underlying);
				contractCreditSpreadUpperPart.tradingClass(trading_class);
				contractCreditSpreadUpperPart.secType("OPT");
				contractCreditSpreadUpperPart.currency("USD");
				contractCreditSpreadUpperPart.exchange("SMART");
				contractCreditSpreadUpperPart.lastTradeDateOrContractMonth(expiryDateOrConId);
				contractCreditSpreadUpperPart.right(right);
				contractCreditSpreadUpperPart.strike(strike_or_ratio);
			}
			shortCallStrike.add(strike_or_ratio);
			logger.fine("short call strikes: " + shortCallStrike.toString());
			logger.info("removing open positions and orders from the strikes.");
			// Removal for the short-call series right away, with leg 0's expiry.
			orderHelper.removeOpenPositionAndOrderStrikeOC(logger, ibClient, shortCallStrike, expiryDateOrConId, underlying, right, languageLoader);
			logger.info("removing open positions and orders from the strikes done");

			// Leg 1 is reset to "long" and 1 before parsing, so leg 0's sign does not carry over.
			userInput = shortLongCall[1];
			underlying = parts[1].split("/")[1];
			right = "C";
			// every leg starts as long with quantity 1
			direction = "long";
			quantity = 1;
			if (userInput.startsWith("-")) {
				// shorting
				direction = "short";
				userInput = userInput.substring(1);
			}
			if (userInput.startsWith(".")) {
				// long
				userInput = userInput.substring(1);
			}
			if (userInput.contains("x")) {
				// quantity
				String quantityText = userInput.split("x")[1];
				if (userInput.split("x")[1].startsWith("-")) {
					// shorting
					direction = "short";
					quantityText = quantityText.substring(1);
				}
				quantity = Integer.parseInt(quantityText);
				userInput = userInput.split("x")[0];
			}
			//get the trading class
			trading_class = userInput.split("[0-9]")[0];
			// Far-leg expiry, for example "20240216" from "SPY240216C480", distinct from leg 0's
			// date.
			expiryDateOrConId = "20" + userInput.split(trading_class)[1].split(right)[0];
			// am-settled index options: the expiry is one day earlier
			if (underlying.strip().equals("SPX") && trading_class.strip().equals("SPX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			if (underlying.strip().equals("NDX") && trading_class.strip().equals("NDX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			if (underlying.strip().equals("RUT") && trading_class.strip().equals("RUT")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}

			// Long-call strike. It equals the short strike in a calendar and differs in a
			// diagonal; the parsing is the same.
			strike_or_ratio = Double.parseDouble(userInput.split(trading_class)[1].split(right)[1]);

			logger.info("long call:");
			logger.info("direction: " + direction);
			logger.info("right: call");
			logger.info("quantity: " + quantity);
			logger.info("underlying: " + underlying);
			logger.info("trading class: " + trading_class);
			logger.info("strike: " + String.valueOf(strike_or_ratio));
			logger.info("expiry date: " + expiryDateOrConId);

			// Filled only when leg 1 is long.
			if (direction.equals("long")) {
				contractCreditSpreadLowerPart.symbol(underlying);
				contractCreditSpreadLowerPart.tradingClass(trading_class);
				contractCreditSpreadLowerPart.secType("OPT");
				contractCreditSpreadLowerPart.currency("USD");
				contractCreditSpreadLowerPart.exchange("SMART");
				contractCreditSpreadLowerPart.lastTradeDateOrContractMonth(expiryDateOrConId);
				contractCreditSpreadLowerPart.right(right);
				contractCreditSpreadLowerPart.strike(strike_or_ratio);
			}
			// Drops the short strike so this removal covers only the long-call series with its own
			// expiry.
			shortCallStrike.clear();
			shortCallStrike.add(strike_or_ratio);
			logger.fine("long call strikes: " + shortCallStrike.toString());
			logger.info("removing open positions and orders from the strikes.");
			orderHelper.removeOpenPositionAndOrderStrikeOC(logger, ibClient, shortCallStrike, expiryDateOrConId, underlying, right, languageLoader);
			logger.info("removing open positions and orders from the strikes done");




			// Wraps the short-call Contract, filled only if leg 0 was short.
			OptionQuote shortCallDetails = new OptionQuote(contractCreditSpreadUpperPart);

			// Unlike EntryCSwithLimitOrderGeneric, this method takes no separate symbol argument.
			// The quantity is leg 1's.
			orderHelper.EntryCallSpreadwithLimitOrderGeneric(
					shortCallDetails,
					new OptionQuote(contractCreditSpreadLowerPart),
					quantity,
					logger,
					ibClient,
					propertiesConfiguration.getString("account_id"),
					0,
					propertiesConfiguration.getString("nickname_human"),
					logFrame,
					languageLoader,
					propertiesConfiguration
			);

		}

		// Put mirror of the calendar-call branch: leg 0 is expected short and fills Upper, leg 1
		// is expected long and fills Lower, and each leg gets its own removal call.
		if (parts[1].split("/")[0].equals("calendar-put-spread") || parts[1].split("/")[0].equals("diagonal-put-spread")) {

			logger.info("calendar-put-spread or diagonal-put-spread");
			OrderHelperOrderConnect orderHelper = new OrderHelperOrderConnect();

			Contract contractCreditSpreadLowerPart = new Contract();
			Contract contractCreditSpreadUpperPart = new Contract();
			// Reused for the long put after a clear, like the list in the call version.
			List<Double> shortPutStrike = new ArrayList<>();

			String userInput = parts[1].split("/")[2];
			String[] shortLongPut = userInput.split(",");

			underlying = parts[1].split("/")[1];
			userInput = shortLongPut[0];
			// Both legs are puts, so the splits use "P".
			right = "P";
			if (userInput.startsWith("-")) {
				// shorting
				direction = "short";
				userInput = userInput.substring(1);
			}
			if (userInput.startsWith(".")) {
				// long
				userInput = userInput.substring(1);
			}
			if (userInput.contains("x")) {
				// quantity
				String quantityText = userInput.split("x")[1];
				if (userInput.split("x")[1].startsWith("-")) {
					// shorting
					direction = "short";
					quantityText = quantityText.substring(1);
				}
				quantity = Integer.parseInt(quantityText);
				userInput = userInput.split("x")[0];
			}
			//get the trading class
			trading_class = userInput.split("[0-9]")[0];
			// Near-leg expiry, for example "20240119" from "SPY240119P460".
			expiryDateOrConId = "20" + userInput.split(trading_class)[1].split(right)[0];
			// am-settled index options: the expiry is one day earlier
			if (underlying.strip().equals("SPX") && trading_class.strip().equals("SPX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			if (underlying.strip().equals("NDX") && trading_class.strip().equals("NDX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			if (underlying.strip().equals("RUT") && trading_class.strip().equals("RUT")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}


			// Short-put strike, for example 460.0.
			strike_or_ratio = Double.parseDouble(userInput.split(trading_class)[1].split(right)[1]);

			logger.info("Short Put:");
			logger.info("direction: " + direction);
			logger.info("right: put");
			logger.info("quantity: " + quantity);
			logger.info("underlying: " + underlying);
			logger.info("trading class: " + trading_class);
			logger.info("strike: " + String.valueOf(strike_or_ratio));
			logger.info("expiry date: " + expiryDateOrConId);

			// Only a short leg 0 fills Upper.
			if (direction.equals("short")) {
				contractCreditSpreadUpperPart.symbol(underlying);
				contractCreditSpreadUpperPart.tradingClass(trading_class);
				contractCreditSpreadUpperPart.secType("OPT");
				contractCreditSpreadUpperPart.currency("USD");
				contractCreditSpreadUpperPart.exchange("SMART");
				contractCreditSpreadUpperPart.lastTradeDateOrContractMonth(expiryDateOrConId);
				contractCreditSpreadUpperPart.right(right);
				contractCreditSpreadUpperPart.strike(strike_or_ratio);
			}
			shortPutStrike.add(strike_or_ratio);
			logger.fine("short put strikes: " + shortPutStrike.toString());
			logger.info("removing open positions and orders from the strikes.");
			// Removal for the short-put series using leg 0's expiry and right "P".
			orderHelper.removeOpenPositionAndOrderStrikeOC(logger, ibClient, shortPutStrike, expiryDateOrConId, underlying, right, languageLoader);
			logger.info("removing open positions and orders from the strikes done");

			// Leg 1, reset to "long" and 1 before parsing.
			userInput = shortLongPut[1];
			underlying = parts[1].split("/")[1];
			right = "P";
			// every leg starts as long with quantity 1
			direction = "long";
			quantity = 1;
			if (userInput.startsWith("-")) {
				// shorting
				direction = "short";
				userInput = userInput.substring(1);
			}
			if (userInput.startsWith(".")) {
				// long
				userInput = userInput.substring(1);
			}
			if (userInput.contains("x")) {
				// quantity
				String quantityText = userInput.split("x")[1];
				if (userInput.split("x")[1].startsWith("-")) {
					// shorting
					direction = "short";
					quantityText = quantityText.substring(1);
				}
				quantity = Integer.parseInt(quantityText);
				userInput = userInput.split("x")[0];
			}
			//get the trading class
			trading_class = userInput.split("[0-9]")[0];
			// Far-leg expiry taken from leg 1, for example "20240216".
			expiryDateOrConId = "20" + userInput.split(trading_class)[1].split(right)[0];
			// am-settled index options: the expiry is one day earlier
			if (underlying.strip().equals("SPX") && trading_class.strip().equals("SPX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			if (underlying.strip().equals("NDX") && trading_class.strip().equals("NDX")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}
			if (underlying.strip().equals("RUT") && trading_class.strip().equals("RUT")) {
				expiryDateOrConId = String.valueOf(Integer.parseInt(expiryDateOrConId) - 1);
				logger.fine("adjusted for am expiry");
			}

			// Long-put strike, which may match or differ from leg 0's.
			strike_or_ratio = Double.parseDouble(userInput.split(trading_class)[1].split(right)[1]);

			logger.info("long put:");
			logger.info("direction: " + direction);
			logger.info("right: put");
			logger.info("quantity: " + quantity);
			logger.info("underlying: " + underlying);
			logger.info("trading class: " + trading_class);
			logger.info("strike: " + String.valueOf(strike_or_ratio));
			logger.info("expiry date: " + expiryDateOrConId);

			// Only a long leg 1 fills Lower.
			if (direction.equals("long")) {
				contractCreditSpreadLowerPart.symbol(underlying);
				contractCreditSpreadLowerPart.tradingClass(trading_class);
				contractCreditSpreadLowerPart.secType("OPT");
				contractCreditSpreadLowerPart.currency("USD");
				contractCreditSpreadLowerPart.exchange("SMART");
				contractCreditSpreadLowerPart.lastTradeDateOrContractMonth(expiryDateOrConId);
				contractCreditSpreadLowerPart.right(right);
				contractCreditSpreadLowerPart.strike(strike_or_ratio);
			}
			// Leaves only the long-put strike for this removal.
			shortPutStrike.clear();
			shortPutStrike.add(strike_or_ratio);
			logger.fine("long put strikes: " + shortPutStrike.toString());
			logger.info("removing open positions and orders from the strikes.");
			orderHelper.removeOpenPositionAndOrderStrikeOC(logger, ibClient, shortPutStrike, expiryDateOrConId, underlying, right, languageLoader);
			logger.info("removing open positions and orders from the strikes done");

			// Wraps the short-put Contract as the first argument.
			OptionQuote shortPutDetails = new OptionQuote(contractCreditSpreadUpperPart);

			// Passes the put Contracts to the same entry method as the calendar-call branch, with
			// leg 1's quantity and the same settings keys.
			orderHelper.EntryCallSpreadwithLimitOrderGeneric(
					shortPutDetails,
					new OptionQuote(contractCreditSpreadLowerPart),
					quantity,
					logger,
					ibClient,
					propertiesConfiguration.getString("account_id"),
					0,
					propertiesConfiguration.getString("nickname_human"),
					logFrame,
					languageLoader,
					propertiesConfiguration
			);

		}
	}
}
