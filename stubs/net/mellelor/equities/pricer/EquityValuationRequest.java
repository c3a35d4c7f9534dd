package net.mellelor.equities.pricer;

/**
 * Stand-in for the valuation request that EquityValuationResult names. finmath-lib has this class
 * in net.finmath.equities.pricer, but its CalculationRequestType is package-private there and so
 * cannot be named from this package. Only the two type names are used.
 */
public class EquityValuationRequest {

    /** Kind of figure a request asks for. */
    enum CalculationRequestType {
    }
}
