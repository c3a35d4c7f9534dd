// Replacement of the broker API type WshEventData (com.ib.client), written from this project's callers; see stubs/README.md.
package com.ib.client;

import java.io.Serializable;

/** The filter of a calendar-event request. */
public class WshEventData implements Serializable {

    private final int conId;
    private final boolean fillWatchlist;
    private final boolean fillPortfolio;
    private final boolean fillCompetitors;
    private final String startDate;
    private final String endDate;
    private final int totalLimit;

    public WshEventData(int conId, boolean fillWatchlist, boolean fillPortfolio, boolean fillCompetitors,
            String startDate, String endDate, int totalLimit) {
        this.conId = conId;
        this.fillWatchlist = fillWatchlist;
        this.fillPortfolio = fillPortfolio;
        this.fillCompetitors = fillCompetitors;
        this.startDate = startDate;
        this.endDate = endDate;
        this.totalLimit = totalLimit;
    }
}
