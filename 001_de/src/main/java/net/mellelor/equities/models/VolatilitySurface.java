/*
 * Declares a volatility surface that gives implied and local volatility for a strike, with
 * maturity given either as a date or as a number, together with an equity forward structure. It
 * can be calibrated to option market quotes and can produce a shifted surface. The interface
 * extends Cloneable but declares no clone method.
 */
package net.mellelor.equities.models;

import java.time.LocalDate;
import java.util.List;

import net.finmath.equities.marketdata.VolatilityPoint;
import net.finmath.equities.models.EquityForwardStructure;
import net.finmath.equities.models.ShiftedVolatilitySurface;

/**
 * A volatility surface parameterized by
 * strike and maturity.
 *
 */
public interface VolatilitySurface extends Cloneable {

	double getVolatility(double strike, LocalDate maturity, EquityForwardStructure forwardCurve);
	double getVolatility(double strike, double maturity, EquityForwardStructure forwardCurve);

	/**
	 * Unlike getVolatility, local volatility also needs the spot and the valuation time.
	 */
	double getLocalVolatility(double strike, LocalDate maturity, EquityForwardStructure forwardCurve, double spot, double valuationTime);
	double getLocalVolatility(double strike, double maturity, EquityForwardStructure forwardCurve, double spot, double valuationTime);

	/**
	 * Returns nothing, so the calibrated parameters must be kept in the implementing object's
	 * state.
	 */
	void calibrate(EquityForwardStructure forwardCurve, List<VolatilityPoint> optionMarketQuotes);

	ShiftedVolatilitySurface getShiftedSurface(double shift);

}
