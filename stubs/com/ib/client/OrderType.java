// Replacement of the broker API type OrderType (com.ib.client), written from this project's callers; see stubs/README.md.
package com.ib.client;

/** Order types; getApiString() and toString() give the string the API uses. */
public enum OrderType {
    None(""), LMT("LMT"), MKT("MKT"), REL("REL"), STP("STP"), STP_LMT("STP LMT"), TRAIL("TRAIL");

    private final String apiString;

    OrderType(String apiString) {
        this.apiString = apiString;
    }

    public String getApiString() {
        return apiString;
    }

    @Override
    public String toString() {
        return apiString;
    }

    public static OrderType get(String apiString) {
        return Types.lookup(values(), apiString, None);
    }
}
