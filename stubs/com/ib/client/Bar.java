// Replacement of the broker API type Bar (com.ib.client), written from this project's callers; see stubs/README.md.
package com.ib.client;

import java.io.Serializable;

/** One bar of historical data. */
public class Bar implements Serializable {

    private final String time;
    private final double open;
    private final double high;
    private final double low;
    private final double close;
    private final Decimal volume;

    public Bar(String time, double open, double high, double low, double close, Decimal volume) {
        this.time = time;
        this.open = open;
        this.high = high;
        this.low = low;
        this.close = close;
        this.volume = volume;
    }

    public String time() { return time; }
    public double open() { return open; }
    public double high() { return high; }
    public double low() { return low; }
    public double close() { return close; }
    public Decimal volume() { return volume; }
}
