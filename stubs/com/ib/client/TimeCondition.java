// Replacement of the broker API type TimeCondition (com.ib.client), written from this project's callers; see stubs/README.md.
package com.ib.client;

/** True after (isMore) or before the given time, "yyyyMMdd HH:mm:ss <zone>". */
public class TimeCondition extends OperatorCondition {

    private String time = "";

    public String time() { return time; }
    public void time(String time) { this.time = time; }

    @Override
    public String toString() {
        return "TimeCondition[" + (isMore() ? "after " : "before ") + time + "]";
    }
}
