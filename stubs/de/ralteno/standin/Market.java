// Stand-in for TWS, used to run and test the bots; it is not a rebuild of the broker's server.
// Instruments, contract details, option chains, quotes (Black-Scholes) and bars, computed from each request and the clock.
package de.ralteno.standin;

import com.ib.client.Bar;
import com.ib.client.Contract;
import com.ib.client.ContractDetails;
import com.ib.client.Decimal;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** The stand-in's market: a table of instruments with fixed spot prices, and everything derived from it. */
final class Market {

    static final ZoneId ET = ZoneId.of("US/Eastern");
    static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyyMMdd");
    static final DateTimeFormatter YMD_HMS = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss");
    static final LocalDate EPOCH = LocalDate.of(2020, 1, 1);
    static final double RATE = 0.04;
    /** Flag of generated (option) conids; table conids stay below it. */
    static final int OPT = 0x40000000;

    /** A trading session: time zone and the liquid hours of a weekday. */
    record Sess(String tz, LocalTime open, LocalTime close) {}

    static final Sess US = new Sess("US/Eastern", LocalTime.of(9, 30), LocalTime.of(16, 0));
    static final Sess ALL_DAY = new Sess("US/Eastern", LocalTime.of(0, 0), LocalTime.of(23, 59));

    /** One row of the instrument table: an index, ETF or CFD with its spot price and yearly volatility. */
    record Row(String symbol, String secType, String exchange, String primaryExch, String currency, int conid,
               double spot, double vol, String longName, Sess sess) {}

    /**
     * Spot prices are fixed constants here, unlike TWS, which quotes the live market; every quote,
     * chain and bar below comes from these rows and the clock.
     */
    static final List<Row> TABLE = List.of(
            new Row("SPX", "IND", "CBOE", "", "USD", 416904, 6000, 0.16, "S&P 500 Stock Index", US),
            new Row("XSP", "IND", "CBOE", "", "USD", 1000011, 600, 0.16, "Mini-SPX Index", US),
            new Row("VIX", "IND", "CBOE", "", "USD", 1000012, 16.5, 0.80, "CBOE Volatility Index", US),
            new Row("SPY", "STK", "SMART", "ARCA", "USD", 756733, 600, 0.16, "SPDR S&P 500 ETF Trust", US),
            new Row("IWM", "STK", "SMART", "ARCA", "USD", 1000021, 225, 0.22, "iShares Russell 2000 ETF", US),
            new Row("QQQ", "STK", "SMART", "NASDAQ", "USD", 1000022, 520, 0.20, "Invesco QQQ Trust", US),
            new Row("IBUS500", "CFD", "SMART", "", "USD", 1000041, 6000, 0.16, "US 500 CFD", ALL_DAY));

    /** An option class. The position in the list is part of its conids: append only. */
    record OptClass(String und, String tradingClass, List<String> exchanges, String multiplier, double step, double minTick) {}

    /**
     * SPX options exist here only in the weekly class SPXW, whereas TWS also lists the monthly
     * class SPX on the same underlying.
     */
    static final List<OptClass> CLASSES = List.of(
            new OptClass("SPX", "SPXW", List.of("CBOE", "SMART"), "100", 5, 0.05),
            new OptClass("XSP", "XSP", List.of("CBOE", "SMART"), "100", 1, 0.01),
            new OptClass("SPY", "SPY", List.of("SMART", "CBOE"), "100", 1, 0.01),
            new OptClass("QQQ", "QQQ", List.of("SMART"), "100", 1, 0.01),
            new OptClass("IWM", "IWM", List.of("SMART"), "100", 1, 0.01));

    static ZonedDateTime now() {
        return ZonedDateTime.now(ET);
    }

    static LocalDate today() {
        return now().toLocalDate();
    }

    /**
     * Every Monday to Friday counts as a trading day here, with no exchange holidays, so
     * liquidHours, expirations and bars never skip a holiday as TWS does.
     */
    static boolean weekday(LocalDate d) {
        return d.getDayOfWeek() != DayOfWeek.SATURDAY && d.getDayOfWeek() != DayOfWeek.SUNDAY;
    }

    static LocalDate thirdFriday(YearMonth ym) {
        return ym.atDay(1).with(TemporalAdjusters.dayOfWeekInMonth(3, DayOfWeek.FRIDAY));
    }

    static double round(double x, double tick) {
        return Math.round(Math.round(x / tick) * tick * 1e6) / 1e6;
    }

    static Row row(String symbol) {
        return TABLE.stream().filter(r -> r.symbol.equals(symbol)).findFirst().orElse(null);
    }

    static Row row(int conid) {
        return TABLE.stream().filter(r -> r.conid == conid).findFirst().orElse(null);
    }

    // ---------------------------------------------------------------- contract details

    /** All details matching the request: by conid when it is set, else by its fields. */
    static List<ContractDetails> resolve(Contract q) {
        String exch = q.exchange() == null ? "" : q.exchange().trim();
        List<ContractDetails> out = new ArrayList<>();
        if (q.conid() != 0) {
            ContractDetails d = byConid(q.conid(), exch);
            return d == null ? out : List.of(d);
        }
        String st = q.getSecType();
        String sym = q.symbol() == null ? "" : q.symbol().trim().toUpperCase();
        String ccy = q.currency() == null ? "" : q.currency().trim();
        if (st.equals("OPT")) {
            options(q, sym, exch, ccy, out);
            return out;
        }
        for (Row r : TABLE) {
            if (r.symbol.equals(sym) && (st.isEmpty() || st.equals(r.secType)) && (ccy.isEmpty() || ccy.equals(r.currency))
                    && exchOk(exch, r.exchange, r.primaryExch)) {
                out.add(rowDetails(r, exch.isEmpty() ? r.exchange : exch));
            }
        }
        return out;
    }

    static boolean exchOk(String asked, String own, String primary) {
        return asked.isEmpty() || asked.equals("SMART") || asked.equals(own) || asked.equals(primary);
    }

    static boolean fits(String asked, String own) {
        return asked == null || asked.isBlank() || asked.trim().equals(own);
    }

    static boolean sameNumber(String asked, String own) {
        try {
            return asked == null || asked.isBlank() || Double.parseDouble(asked.trim()) == Double.parseDouble(own);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static void options(Contract q, String sym, String exch, String ccy, List<ContractDetails> out) {
        String want = q.lastTradeDateOrContractMonth() == null ? "" : q.lastTradeDateOrContractMonth().trim();
        String right = q.getRight();
        for (int i = 0; i < CLASSES.size(); i++) {
            OptClass oc = CLASSES.get(i);
            // A request without lastTradeDateOrContractMonth matches nothing here, while TWS
            // answers such an option request with the whole chain of the underlying.
            if (!oc.und.equals(sym) || !fits(q.tradingClass(), oc.tradingClass) || want.isEmpty()
                    || !sameNumber(q.multiplier(), oc.multiplier) || !(ccy.isEmpty() || ccy.equals("USD"))
                    || !(exch.isEmpty() || exch.equals("SMART") || oc.exchanges.contains(exch))) {
                continue;
            }
            List<Double> strikes = strikes(oc);
            for (LocalDate exp : expirations()) {
                if (!YMD.format(exp).startsWith(want)) {
                    continue;
                }
                for (String r : right.isEmpty() ? List.of("C", "P") : List.of(right)) {
                    for (double k : strikes) {
                        if (q.strike() == 0 || Math.abs(q.strike() - k) < 1e-6) {
                            out.add(optionDetails(i, exp, r.equals("P"), k, exch.isEmpty() ? oc.exchanges.getFirst() : exch));
                        }
                    }
                }
            }
        }
    }

    /** Details for a conid alone; null when the conid is not one of the stand-in's. */
    static ContractDetails byConid(int conid, String exch) {
        // Option conids are decoded field by field here (class index, days since EPOCH, put bit,
        // strike steps), unlike TWS, whose conids are opaque numbers that carry no contract
        // fields.
        if ((conid & OPT) != 0) {
            int ci = (conid >> 26) & 0xf;
            if (ci >= CLASSES.size()) {
                return null;
            }
            OptClass oc = CLASSES.get(ci);
            return optionDetails(ci, EPOCH.plusDays((conid >> 13) & 0x1fff), ((conid >> 12) & 1) == 1, (conid & 0xfff) * oc.step,
                    exch.isEmpty() ? oc.exchanges.getFirst() : exch);
        }
        Row r = row(conid);
        return r == null ? null : rowDetails(r, exch.isEmpty() ? r.exchange : exch);
    }

    private static ContractDetails details(Contract c, String longName, Sess s, double minTick) {
        ContractDetails d = new ContractDetails();
        d.contract(c);
        d.longName(longName);
        d.timeZoneId(s.tz);
        d.liquidHours(liquidHours(s));
        d.minTick(minTick);
        return d;
    }

    private static Contract contract(int conid, String symbol, String secType, String exch, String ccy, String tradingClass, String mult) {
        Contract c = new Contract();
        c.conid(conid);
        c.symbol(symbol);
        c.secType(secType);
        c.exchange(exch);
        c.currency(ccy);
        c.tradingClass(tradingClass);
        c.multiplier(mult);
        return c;
    }

    static ContractDetails rowDetails(Row r, String exch) {
        Contract c = contract(r.conid, r.symbol, r.secType, exch, r.currency, r.symbol, "1");
        c.primaryExch(r.primaryExch);
        return details(c, r.longName, r.sess, 0.01);
    }

    static ContractDetails optionDetails(int ci, LocalDate exp, boolean put, double strike, String exch) {
        OptClass oc = CLASSES.get(ci);
        int k = (int) Math.round(strike / oc.step);
        int conid = OPT | ci << 26 | (int) ChronoUnit.DAYS.between(EPOCH, exp) << 13 | (put ? 1 : 0) << 12 | k;
        Contract c = contract(conid, oc.und, "OPT", exch, "USD", oc.tradingClass, oc.multiplier);
        c.lastTradeDateOrContractMonth(YMD.format(exp));
        c.strike(k * oc.step);
        c.right(put ? "P" : "C");
        Row u = row(oc.und);
        ContractDetails d = details(c, u.longName, u.sess, oc.minTick);
        d.underConid(u.conid);
        d.underSecType(u.secType);
        d.underSymbol(oc.und);
        return d;
    }

    /** Liquid hours of today and the next six days in the session's zone, "yyyyMMdd:HHmm-yyyyMMdd:HHmm" or "yyyyMMdd:CLOSED". */
    static String liquidHours(Sess s) {
        DateTimeFormatter hm = DateTimeFormatter.ofPattern("HHmm");
        LocalDate d = ZonedDateTime.now(ZoneId.of(s.tz)).toLocalDate();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 7; i++, d = d.plusDays(1)) {
            String day = YMD.format(d);
            b.append(i == 0 ? "" : ";").append(weekday(d)
                    ? day + ":" + hm.format(s.open) + "-" + day + ":" + hm.format(s.close) : day + ":CLOSED");
        }
        return b.toString();
    }

    static Sess session(ContractDetails d) {
        return row((d.conid() & OPT) != 0 ? d.underConid() : d.conid()).sess;
    }

    // ---------------------------------------------------------------- option chains

    /** Every weekday of the next 200 days, and beyond them the monthly expirations of the coming year. */
    static List<LocalDate> expirations() {
        LocalDate t = today();
        List<LocalDate> out = new ArrayList<>();
        for (LocalDate d = t; !d.isAfter(t.plusDays(200)); d = d.plusDays(1)) {
            if (weekday(d)) {
                out.add(d);
            }
        }
        for (int i = 0; i < 13; i++) {
            LocalDate d = thirdFriday(YearMonth.from(t).plusMonths(i));
            if (d.isAfter(t.plusDays(200))) {
                out.add(d);
            }
        }
        return out;
    }

    /** The strike grid: every step from 75% to 125% of the underlying's price. */
    static List<Double> strikes(OptClass oc) {
        double spot = row(oc.und).spot;
        List<Double> out = new ArrayList<>();
        for (long k = (long) Math.ceil(spot * 0.75 / oc.step); k * oc.step <= spot * 1.25; k++) {
            out.add(k * oc.step);
        }
        return out;
    }

    /** The option classes of an underlying (given by its details). */
    static List<OptClass> classesOf(ContractDetails und) {
        return CLASSES.stream().filter(oc -> oc.und.equals(und.contract().symbol())).toList();
    }

    // ---------------------------------------------------------------- quotes

    /** Years from now to the close (16:00 US/Eastern) of a day, at least ten minutes. */
    static double years(LocalDate day) {
        long s = Duration.between(now(), day.atTime(16, 0).atZone(ET)).getSeconds();
        return Math.max(s, 600) / (365.0 * 24 * 3600);
    }

    /**
     * Quote of a conid: {bid, ask, last, mark}, and for options also
     * {impliedVol, delta, optPrice, gamma, vega, theta, undPrice}; null for an unknown conid.
     */
    static double[] quote(int conid) {
        double mid, tick;
        if ((conid & OPT) != 0) {
            OptClass oc = CLASSES.get((conid >> 26) & 0xf);
            LocalDate exp = EPOCH.plusDays((conid >> 13) & 0x1fff);
            boolean put = ((conid >> 12) & 1) == 1;
            double k = (conid & 0xfff) * oc.step, und = row(oc.und).spot, vol = row(oc.und).vol;
            double[] g = blackScholes(!put, und, k, years(exp), vol, RATE);
            tick = oc.minTick;
            if (tick == 0.05 && g[0] >= 3) {
                tick = 0.10;
            }
            double half = Math.max(tick, round(g[0] * 0.02, tick));
            double m = round(g[0], tick), bid = Math.max(tick, m - half), ask = Math.max(bid + tick, m + half);
            // The implied volatility reported is the underlying's flat table volatility for every
            // strike and expiry, with no skew or term structure as in market data from TWS.
            return new double[] {round(bid, tick), round(ask, tick), Math.min(Math.max(m, round(bid, tick)), round(ask, tick)),
                round(g[0], 0.0001), vol, g[1], g[0], g[2], g[3], g[4], und};
        } else {
            Row r = row(conid);
            if (r == null) {
                return null;
            }
            tick = 0.01;
            mid = r.spot;
        }
        return new double[] {round(mid - tick, tick), round(mid + tick, tick), mid, mid};
    }

    /** Black-Scholes: {price, delta (puts negative), gamma, vega per vol point, theta per day (never 0)}. */
    static double[] blackScholes(boolean call, double s, double k, double t, double vol, double r) {
        double sq = vol * Math.sqrt(t), d1 = (Math.log(s / k) + (r + vol * vol / 2) * t) / sq, d2 = d1 - sq;
        double disc = Math.exp(-r * t), pdf = Math.exp(-d1 * d1 / 2) / Math.sqrt(2 * Math.PI);
        double price = call ? s * cnd(d1) - k * disc * cnd(d2) : k * disc * cnd(-d2) - s * cnd(-d1);
        double delta = call ? Math.max(cnd(d1), 1e-4) : Math.min(cnd(d1) - 1, -1e-4);
        double theta = (-s * pdf * vol / (2 * Math.sqrt(t)) - (call ? 1 : -1) * r * k * disc * cnd(call ? d2 : -d2)) / 365;
        // Within the last day an option cannot lose more than its time value.
        theta = Math.max(theta, -Math.max(0, price - Math.max(0, call ? s - k * disc : k * disc - s)));
        return new double[] {Math.max(price, 0), delta, pdf / (s * sq), s * pdf * Math.sqrt(t) / 100, Math.abs(theta) < 1e-4 ? -1e-4 : theta};
    }

    /** Cumulative standard normal distribution (Abramowitz and Stegun 26.2.17). */
    static double cnd(double x) {
        double t = 1 / (1 + 0.2316419 * Math.abs(x));
        double y = t * (0.319381530 + t * (-0.356563782 + t * (1.781477937 + t * (-1.821255978 + t * 1.330274429))));
        double n = 1 - Math.exp(-x * x / 2) / Math.sqrt(2 * Math.PI) * y;
        return x >= 0 ? n : 1 - n;
    }

    // ---------------------------------------------------------------- historical bars

    /**
     * Bars oldest first, ending at endDateTime (blank = now) and ending on the instrument's current mark.
     * Daily bars are "yyyyMMdd" (at least 250 of them, for 200-bar indicators), others "yyyyMMdd HH:mm:ss zone".
     */
    static List<Bar> bars(ContractDetails d, String end, String duration, String barSize, boolean rth) {
        Sess s = session(d);
        ZoneId z = ZoneId.of(s.tz);
        ZonedDateTime endT = parseEnd(end).withZoneSameInstant(z);
        String[] du = duration.trim().split("\\s+");
        long n = Long.parseLong(du[0]);
        char unit = du.length > 1 ? du[1].toUpperCase().charAt(0) : 'S';
        long tradingDays = switch (unit) {
            case 'D' -> n;
            case 'W' -> 5 * n;
            case 'M' -> 21 * n;
            case 'Y' -> 252 * n;
            default -> Math.max(1, n / 86400);
        };
        int barSec = barSeconds(barSize);
        List<String> times = new ArrayList<>();
        if (barSec >= 86400) {
            LocalDate day = endT.toLocalDate();
            if (endT.toLocalTime().isBefore(s.open)) {
                day = day.minusDays(1);
            }
            // At least 250 daily bars are returned whatever the requested duration, whereas TWS
            // returns only the span the duration asks for.
            for (; times.size() < Math.max(tradingDays, 250); day = day.minusDays(1)) {
                if (weekday(day)) {
                    times.add(YMD.format(day));
                }
            }
        } else {
            ZonedDateTime t = endT.truncatedTo(ChronoUnit.DAYS).plusSeconds(endT.toLocalTime().toSecondOfDay() / barSec * barSec);
            ZonedDateTime from = endT.minusSeconds(n);
            List<LocalDate> days = new ArrayList<>();
            while (times.size() < 100_000 && !(unit == 'S' && t.isBefore(from))) {
                LocalDate day = t.toLocalDate();
                boolean inSession = weekday(day) && (!rth || (!t.toLocalTime().isBefore(s.open)
                        && !t.toLocalTime().plusSeconds(barSec).isAfter(s.close) && t.toLocalTime().plusSeconds(barSec).isAfter(t.toLocalTime())));
                if (inSession) {
                    if (!days.contains(day)) {
                        if (unit != 'S' && days.size() == tradingDays) {
                            break;
                        }
                        days.add(day);
                    }
                    times.add(YMD_HMS.format(t) + " " + s.tz);
                }
                t = t.minusSeconds(barSec);
            }
        }
        double[] q = quote(d.conid());
        double vol = (d.conid() & OPT) != 0 ? 1.0 : row(d.conid()).vol;
        double sigma = vol * Math.sqrt(Math.min(barSec, 23400) / (252 * 23400.0));
        double tick = q[3] < 5 ? 0.0001 : 0.01;
        // Bars are a seeded random walk backwards from the current mark, not recorded history, so
        // the same conid and bar size always give the same shapes, and the last close always
        // equals the live mark.
        Random rnd = new Random(d.conid() * 1_000_003L + barSec);
        List<Bar> out = new ArrayList<>();
        double close = q[3];
        for (String time : times) {
            double open = close * Math.exp(-sigma * rnd.nextGaussian());
            double high = Math.max(open, close) * (1 + Math.abs(rnd.nextGaussian()) * sigma / 2);
            double low = Math.min(open, close) * (1 - Math.abs(rnd.nextGaussian()) * sigma / 2);
            out.add(new Bar(time, round(open, tick), round(high, tick), round(low, tick), round(close, tick),
                    Decimal.get(1000 + rnd.nextInt(9000))));
            close = open;
        }
        Collections.reverse(out);
        return out;
    }

    static int barSeconds(String barSize) {
        String[] p = barSize.trim().split("\\s+");
        int n = Integer.parseInt(p[0]);
        String u = p.length > 1 ? p[1].toLowerCase() : "min";
        return n * (u.startsWith("sec") ? 1 : u.startsWith("min") ? 60 : u.startsWith("hour") ? 3600
                : u.startsWith("day") ? 86400 : u.startsWith("week") ? 7 * 86400 : 30 * 86400);
    }

    /** "yyyyMMdd HH:mm:ss [zone]", "yyyyMMdd-HH:mm:ss" (UTC) or blank (now). */
    static ZonedDateTime parseEnd(String end) {
        if (end == null || end.isBlank()) {
            return now();
        }
        String e = end.trim();
        if (e.length() > 8 && e.charAt(8) == '-') {
            return LocalDateTime.parse(e, DateTimeFormatter.ofPattern("yyyyMMdd-HH:mm:ss")).atZone(ZoneId.of("UTC"));
        }
        String[] p = e.split("\\s+");
        return LocalDateTime.parse(p[0] + " " + p[1], YMD_HMS).atZone(p.length > 2 ? ZoneId.of(p[2]) : ET);
    }
}
