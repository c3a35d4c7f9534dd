// Replacement of the broker API type Types (com.ib.client), written from this project's callers; see stubs/README.md.
package com.ib.client;

/** Holds the enums of the API; toString() (and getApiString(), where it is called) gives the string the API uses. */
public class Types {

    public enum SecType {
        None(""), STK("STK"), OPT("OPT"), FUT("FUT"), CONTFUT("CONTFUT"), CASH("CASH"), CFD("CFD"), FOP("FOP"), IND("IND"), BAG("BAG");

        private final String apiString;

        SecType(String apiString) {
            this.apiString = apiString;
        }

        public String getApiString() {
            return apiString;
        }

        @Override
        public String toString() {
            return apiString;
        }

        public static SecType get(String apiString) {
            return lookup(values(), apiString, None);
        }
    }

    public enum Right {
        None(""), Call("C"), Put("P");

        private final String apiString;

        Right(String apiString) {
            this.apiString = apiString;
        }

        public String getApiString() {
            return apiString;
        }

        @Override
        public String toString() {
            return apiString;
        }

        /** Accepts "C"/"P" as well as "CALL"/"PUT" in any case. */
        public static Right get(String apiString) {
            if (apiString == null) {
                return None;
            }
            String s = apiString.trim().toUpperCase();
            if (s.equals("C") || s.equals("CALL")) {
                return Call;
            }
            if (s.equals("P") || s.equals("PUT")) {
                return Put;
            }
            return None;
        }
    }

    public enum Action {
        BUY, SELL;

        public static Action get(String apiString) {
            return lookup(values(), apiString, null);
        }
    }

    public enum TimeInForce {
        DAY, GTC, GTD;

        public static TimeInForce get(String apiString) {
            return lookup(values(), apiString, null);
        }
    }

    public enum HedgeType {
        None(""), Pair("P");

        private final String apiString;

        HedgeType(String apiString) {
            this.apiString = apiString;
        }

        @Override
        public String toString() {
            return apiString;
        }

        public static HedgeType get(String apiString) {
            return lookup(values(), apiString, None);
        }
    }

    /** Finds the constant whose toString() equals the given API string, ignoring case and blanks. */
    static <T extends Enum<T>> T lookup(T[] values, String apiString, T fallback) {
        if (apiString != null) {
            for (T v : values) {
                if (v.toString().equalsIgnoreCase(apiString.trim())) {
                    return v;
                }
            }
        }
        return fallback;
    }
}
