package de.ralteno.twsorderbot.utils;

import com.ib.client.ContractDetails;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class IndexReturn {

	/** Index. */
	private int index;
	
	/** Return expressed as a percent value. */
	private double percentReturn;

	/** Details for the option Quote. */
	private OptionQuote optionDetails;

	/** Reference option quote. */
	private OptionQuote referenceDetails;
	
	/** Contract Details. */
	private ContractDetails contractDetails;
	
	/** Price of the option. */
	private double price;
	
	/**
	 * The instance formats use Locale.US, so the separator is always "." whatever the machine
	 * locale.
	 */
	private DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols(Locale.US);
	/**
	 * "#0.00" keeps two decimals: 3.14159 gives "3.14" and 0.5 gives "0.50".
	 */
	private DecimalFormat formatter = new DecimalFormat("#0.00", formatSymbols);

	/**
	 * String representation of the details.
	 *
	 * @return string
	 */
	@Override
	public String toString() {
		// percentReturn is already a percent and is printed unscaled: 2.5 gives "2.50%".
		// optionDetails must be set first or this throws NullPointerException.
		String rString = "index: " + index + ", percent_return=" + formatter.format(percentReturn) + "% , symbol: "
        + optionDetails.details.contract().symbol() + ", price: " + formatter.format(price);
		return rString;
	}

	/**
	 * Getter for the index.
	 *
	 * @return int
	 */
	public final int getIndex() {
		return index;
	}

	/**
	 * Setter for the index.
	 *
	 * @param index - index value
	 */
	public final void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Getter for the percent return.
	 *
	 * @return double
	 */
	public double getPercentReturn() {
		return percentReturn;
	}

	/**
	 * Setter for the percent return.
	 *
	 * @param percentReturn - return expressed as a percent value
	 */
	public final void setPercentReturn(double percentReturn) {
		this.percentReturn = percentReturn;
	}

	/**
	 * Getter for option details.
	 *
	 * @return OptionQuote
	 */
	public final OptionQuote getOptionDetails() {
		return optionDetails;
	}

	/**
	 * Setter for the option details.
	 *
	 * @param optionDetails for the option
	 */
	public final void setOptionDetails(OptionQuote optionDetails) {
		this.optionDetails = optionDetails;
	}

	/**
	 * Getter for reference details.
	 *
	 * @return OptionQuote
	 */
	public final OptionQuote getReferenceDetails() {
		return referenceDetails;
	}

	/**
	 * Setter for reference details.
	 *
	 * @param referenceDetails reference option quote
	 */
	public final void setReferenceDetails(OptionQuote referenceDetails) {
		this.referenceDetails = referenceDetails;
	}
	
	/**
	 * Getter for contract details
	 *
	 * @return contractDetails
	 */
	public final ContractDetails getContractDetails() {
		return contractDetails;
	}
	
	/**
	 * Setter for contract details
	 *
	 * @param contractDetails
	 */
	public final void setContractDetails(ContractDetails contractDetails) {
		this.contractDetails = contractDetails;
	}
	
	/**
	 * Getter for price of the option.
	 *
	 * @return double
	 */
	public final double getPrice() {
		return price;
	}

	/**
	 * Setter for price of the option.
	 *
	 * @param price - price of the option
	 */
	public final void setPrice(double price) {
		this.price = price;
	}
}
