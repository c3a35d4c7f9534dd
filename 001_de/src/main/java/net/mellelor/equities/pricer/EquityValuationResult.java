/*
 * Pairs a valuation request with its numeric results keyed by calculation type; both are kept in
 * final fields, and no accessors are declared.
 */
package net.mellelor.equities.pricer;

import java.util.Map;

public class EquityValuationResult {

    private final EquityValuationRequest request;
    private final Map<EquityValuationRequest.CalculationRequestType, Double> results;

    public EquityValuationResult(EquityValuationRequest request, Map<EquityValuationRequest.CalculationRequestType, Double> results) {
        this.request = request;
        this.results = results;
    }

}
