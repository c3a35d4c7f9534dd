/*
 * Finds swing pivots in a ta4j bar series and groups their prices into price zones. pivots checks
 * each bar that has left bars before it and right bars after it in the series. It keeps the bar's
 * high if no bar in that window is higher, and its low if no bar is lower. clusterZones sorts
 * these prices and groups them into zones. The zones are returned strongest first, where strength
 * is the number of pivots in the zone.
 */
package de.ralteno.twsorderbot.utils.ibclient;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.ta4j.core.BarSeries;
import org.ta4j.core.indicators.helpers.HighPriceIndicator;
import org.ta4j.core.indicators.helpers.LowPriceIndicator;
import org.ta4j.core.num.Num;

public class PivotFinder {

    /**
     * Only a strictly greater neighbour disqualifies, so equal highs in one window all count as
     * pivots; the caller must keep i-left and i+right inside the series.
     */
    static boolean isPivotHigh(HighPriceIndicator high, int i, int left, int right) {
        Num center = high.getValue(i);
        for (int j = i - left; j <= i + right; j++) {
            if (j != i && high.getValue(j).isGreaterThan(center)) return false;
        }
        return true;
    }

    static boolean isPivotLow(LowPriceIndicator low, int i, int left, int right) {
        Num center = low.getValue(i);
        for (int j = i - left; j <= i + right; j++) {
            if (j != i && low.getValue(j).isLessThan(center)) return false;
        }
        return true;
    }

    static List<Num> pivots(BarSeries series, int left, int right) {
        HighPriceIndicator high = new HighPriceIndicator(series);
        LowPriceIndicator low = new LowPriceIndicator(series);
        List<Num> out = new ArrayList<>();
        // Limiting the range keeps every window inside the series; with fewer than left+right+1
        // bars the loop does not run and the list is empty.
        int start = series.getBeginIndex() + left;
        int end = series.getEndIndex() - right;
        for (int i = start; i <= end; i++) {
            if (isPivotHigh(high, i, left, right)) out.add(high.getValue(i));
            // One bar can add both its high and its low, for example in a flat window.
            if (isPivotLow(low, i, left, right)) out.add(low.getValue(i));
        }
        return out;
    }

    // ====== Zonen clustern ======
    record Zone(double low, double high, double center, int strength) {}

    static List<Zone> clusterZones(List<Num> pivots, double tolFrac) {
        // An empty pivot list yields an empty zone list.
        List<Double> sorted = pivots.stream().map(Num::doubleValue).sorted().toList();
        List<Zone> zones = new ArrayList<>();
        int i = 0;
        while (i < sorted.size()) {
            double base = sorted.get(i), sum = base, low = base, high = base;
            int cnt = 1; i++;
            // The tolerance is measured from the zone's first price, not chained: with tolFrac
            // 0.01 and base 100, prices 100, 100.5 and 101 join (limit 101), giving low 100, high
            // 101, center 100.5, strength 3, while 101.2 starts a new zone.
            while (i < sorted.size() && sorted.get(i) <= base * (1.0 + tolFrac)) {
                high = sorted.get(i); sum += sorted.get(i); cnt++; i++;
            }
            // Zones are created in ascending price order, and the later sort by strength is
            // stable, so zones of equal strength keep that price order.
            zones.add(new Zone(low, high, sum / cnt, cnt));
        }
        // Stärke absteigend sortieren
        zones.sort((Comparator<Zone>) (a, b) -> Integer.compare(b.strength(), a.strength()));
        return zones;
    }
}
