// Stand-in for TWS, used to run and test the bots; it is not a rebuild of the broker's server.
// The paper account's book: placed orders, fills, executions, positions, account values and PnL.
package de.ralteno.standin;

import com.ib.client.CommissionAndFeesReport;
import com.ib.client.ComboLeg;
import com.ib.client.Contract;
import com.ib.client.ContractDetails;
import com.ib.client.Decimal;
import com.ib.client.Execution;
import com.ib.client.Order;
import com.ib.client.OrderCondition;
import com.ib.client.OrderState;
import com.ib.client.Types;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The one paper account of the stand-in; every method runs under the book's lock. */
final class OrderBook {

    static final String ACCOUNT = "DU1234567";

    /** One placed order; legs and signed ratios (+ buy, - sell) per leg, one leg of +1 for a single contract. */
    static final class Placed {
        final int id;
        final int permId;
        final int clientId;
        StandInTws.Session owner;
        Contract contract;
        Order order;
        List<ContractDetails> legs;
        List<Integer> ratios;
        String status = "";
        boolean held;
        long filled;
        double avgFill;

        Placed(int id, int permId, StandInTws.Session owner) {
            this.id = id;
            this.permId = permId;
            this.owner = owner;
            this.clientId = owner.clientId;
        }

        boolean working() {
            return !status.equals("Filled") && !status.equals("Cancelled");
        }
    }

    /** A position: contract, signed quantity, average cost per unit (price x multiplier). */
    static final class Pos {
        final Contract contract;
        long qty;
        double avgCost;

        Pos(Contract contract) {
            this.contract = contract;
        }
    }

    /** Every order placed, in the order it arrived (modifications update their entry). */
    final List<Placed> orders = new ArrayList<>();
    private final Map<Integer, Pos> positions = new LinkedHashMap<>();
    /** {Contract, Execution, CommissionAndFeesReport} per execution. */
    private final List<Object[]> executions = new ArrayList<>();
    private int maxOrderId;
    private int nextPermId = 100_000_001;
    private int execCount;
    private double cash = 1_000_000;
    private double realized;

    synchronized int nextValidId() {
        return maxOrderId + 1;
    }

    /** Order ids belong to a client id, as in TWS. */
    private Placed find(int clientId, int id) {
        return orders.stream().filter(p -> p.id == id && p.clientId == clientId).findFirst().orElse(null);
    }

    private static double mult(Contract c) {
        try {
            return Double.parseDouble(c.multiplier());
        } catch (RuntimeException e) {
            return 1;
        }
    }

    /** placeOrder: a new id is added, a known id is a modification. */
    synchronized void place(StandInTws.Session s, int id, Contract c, Order o) {
        maxOrderId = Math.max(maxOrderId, id);
        Placed p = find(s.clientId, id);
        if (p != null && !p.working()) {
            s.error(id, 104, "Cannot modify a filled or cancelled order (state " + p.status + ").");
            return;
        }
        List<ContractDetails> legs = new ArrayList<>();
        List<Integer> ratios = new ArrayList<>();
        if (c.getSecType().equals("BAG")) {
            for (ComboLeg leg : c.comboLegs()) {
                ContractDetails d = Market.byConid(leg.conid(), "");
                if (d == null) {
                    s.error(id, 200, "No security definition has been found for the request (combo leg " + leg.conid() + ").");
                    return;
                }
                legs.add(d);
                ratios.add(("SELL".equalsIgnoreCase(leg.action()) ? -1 : 1) * Math.max(1, leg.ratio()));
            }
        } else {
            List<ContractDetails> found = Market.resolve(c);
            if (found.isEmpty()) {
                s.error(id, 200, "No security definition has been found for the request.");
                return;
            }
            legs.add(found.getFirst());
            ratios.add(1);
            c = found.getFirst().contract();
        }
        if (legs.isEmpty()) {
            s.error(id, 321, "Error validating request: a combo needs legs.");
            return;
        }
        o.orderId(id);
        Placed hedged = o.hedgeType() == Types.HedgeType.Pair ? find(s.clientId, o.parentId()) : null;
        if (hedged != null && o.totalQuantity().longValue() == 0) { // a pair hedge gets its parent's quantity times the ratio
            o.totalQuantity(Decimal.get(Math.round(hedged.order.totalQuantity().longValue() * Double.parseDouble(o.hedgeParam()))));
        }
        // The what-if answer fills only initMarginChange, from the scenario margin below; TWS also
        // reports margins before and after, equity with loan and commission estimates.
        if (o.whatIf()) { // answered with the margin change only; nothing is placed
            Map<Integer, Long> after = holdings();
            for (int i = 0; i < legs.size(); i++) {
                after.merge(legs.get(i).conid(), o.totalQuantity().longValue() * ratios.get(i) * (o.action() == Types.Action.SELL ? -1 : 1), Long::sum);
            }
            OrderState st = new OrderState();
            st.initMarginChange(String.format(Locale.ROOT, "%.2f", margin(after) - margin(holdings())));
            s.send("openOrder", id, c, o, st);
            return;
        }
        boolean modified = p != null;
        if (p == null) {
            p = new Placed(id, nextPermId++, s);
            orders.add(p);
        }
        p.owner = s;
        p.contract = c;
        p.order = o;
        p.legs = legs;
        p.ratios = ratios;
        StandInTws.log(s, "ORDER " + (modified ? "modify " : "") + describe(p));
        if (!o.transmit()) {
            p.held = true;
            status(p, "PreSubmitted");
            return;
        }
        // A transmitted order transmits the held orders of its group (parent/children, OCA group), oldest first.
        int root = root(p);
        for (Placed q : new ArrayList<>(orders)) {
            if (q != p && q.held && q.working() && q.clientId == p.clientId && (root(q) == root
                    || (!o.ocaGroup().isEmpty() && o.ocaGroup().equals(q.order.ocaGroup())))) {
                q.held = false;
                work(q);
            }
        }
        p.held = false;
        work(p);
    }

    private int root(Placed p) { // the top of the parent chain: a chain of children is one group
        Placed parent = p.order.parentId() != 0 ? find(p.clientId, p.order.parentId()) : null;
        return parent != null ? root(parent) : p.order.parentId() != 0 ? p.order.parentId() : p.id;
    }

    private static String describe(Placed p) {
        Order o = p.order;
        StringBuilder b = new StringBuilder("id=" + p.id + " perm=" + p.permId + " client=" + p.clientId + " "
                + o.action() + " " + o.totalQuantity() + " " + o.orderType());
        b.append(o.lmtPrice() != Double.MAX_VALUE ? " lmt=" + o.lmtPrice() : "").append(o.auxPrice() != Double.MAX_VALUE ? " aux=" + o.auxPrice() : "");
        b.append(" ").append(p.contract.getSecType()).append(" ").append(p.contract.symbol());
        for (int i = 0; i < p.legs.size(); i++) {
            Contract c = p.legs.get(i).contract();
            b.append(i == 0 ? " [" : ", ").append(p.ratios.get(i) > 0 ? "+" : "").append(p.ratios.get(i)).append(" ")
                    .append(c.conid()).append(" ").append(text(c));
        }
        return b.append("] tif=").append(o.tif()).append(" transmit=").append(o.transmit()).append(" parent=").append(o.parentId())
                .append(o.ocaGroup().isEmpty() ? "" : " oca=" + o.ocaGroup()).append(o.conditions().isEmpty() ? "" : " conditions=" + conditions(o))
                .append(" account=").append(o.account()).append(" ref='").append(o.orderRef()).append("'").toString();
    }

    /** The conditions with the link of each to the next: "[A or B and C]". */
    private static String conditions(Order o) {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < o.conditions().size(); i++) {
            OrderCondition c = o.conditions().get(i);
            b.append(c).append(i == o.conditions().size() - 1 ? "]" : c.conjunctionConnection() ? " and " : " or ");
        }
        return b.toString();
    }

    private static String text(Contract c) {
        return c.symbol() + " " + c.getSecType() + (c.lastTradeDateOrContractMonth().isEmpty() ? ""
                : " " + c.lastTradeDateOrContractMonth() + " " + c.getRight() + " " + c.strike());
    }

    /** A transmitted order: rests (conditions, stops, trails, parent not filled), fills when marketable, else works. */
    private void work(Placed p) {
        String type = p.order.orderType().getApiString();
        Placed parent = p.order.parentId() != 0 ? find(p.clientId, p.order.parentId()) : null;
        if (!p.order.conditions().isEmpty() || type.startsWith("STP") || type.startsWith("TRAIL")
                || (parent != null && !parent.status.equals("Filled"))) {
            status(p, "PreSubmitted");
            return;
        }
        double price = fillPrice(p);
        if (Double.isNaN(price)) {
            status(p, "Submitted");
        } else {
            fill(p, price);
        }
    }

    /** The price a marketable order fills at: net of the legs; limits at or through the mid price are marketable. */
    private double fillPrice(Placed p) {
        double bid = 0, ask = 0, mid = 0;
        for (int i = 0; i < p.legs.size(); i++) {
            double[] q = Market.quote(p.legs.get(i).conid());
            int r = p.ratios.get(i);
            bid += r * (r > 0 ? q[0] : q[1]);
            ask += r * (r > 0 ? q[1] : q[0]);
            mid += r * (q[0] + q[1]) / 2;
        }
        boolean buy = p.order.action() != Types.Action.SELL;
        double lmt = p.order.lmtPrice();
        String type = p.order.orderType().getApiString();
        if (type.equals("MKT")) {
            return buy ? ask : bid;
        }
        if (type.equals("REL") && (lmt == Double.MAX_VALUE || lmt == 0)) {
            return Market.round(mid, 0.01);
        }
        if (lmt == Double.MAX_VALUE) {
            return Double.NaN;
        }
        if (type.equals("REL")) {
            return (buy ? lmt >= mid - 1e-9 : lmt <= mid + 1e-9) ? Market.round(mid, 0.01) : Double.NaN;
        }
        // A limit fills once it reaches the mid price, more readily than in TWS, where a buy limit
        // below the ask (or a sell above the bid) is not marketable.
        return buy ? (lmt >= mid - 1e-9 ? Math.min(lmt, ask) : Double.NaN) : (lmt <= mid + 1e-9 ? Math.max(lmt, bid) : Double.NaN);
    }

    private void fill(Placed p, double price) {
        // The whole remaining quantity always fills at once at one price; unlike TWS, there are no
        // partial fills.
        long qty = p.order.totalQuantity().longValue() - p.filled;
        boolean buy = p.order.action() != Types.Action.SELL;
        String time = Market.YMD_HMS.format(Market.now()) + " US/Eastern";
        // Leg prices: their mids, with the difference to the net price put on the leg with the highest mid.
        int n = p.legs.size(), top = 0;
        double[] px = new double[n];
        double net = 0;
        for (int i = 0; i < n; i++) {
            double[] q = Market.quote(p.legs.get(i).conid());
            px[i] = (q[0] + q[1]) / 2;
            net += p.ratios.get(i) * px[i];
            top = px[i] > px[top] ? i : top;
        }
        px[top] += (price - net) / p.ratios.get(top);
        for (int i = 0; i < n; i++) {
            ContractDetails d = p.legs.get(i);
            long lq = qty * Math.abs(p.ratios.get(i));
            boolean legBuy = buy == (p.ratios.get(i) > 0);
            double legPrice = Market.round(px[i], 0.0001);
            String st = d.contract().getSecType();
            double comm = Market.round(st.equals("OPT") ? Math.max(1, 0.65 * lq) : st.equals("STK") ? Math.max(1, 0.005 * lq) : 2, 0.01);
            execute(p, d.contract(), legBuy, lq, legPrice, comm, book(d.contract(), legBuy ? lq : -lq, legPrice * mult(d.contract()), comm), time);
        }
        if (p.contract.getSecType().equals("BAG")) {
            execute(p, p.contract, buy, qty, price, 0, Double.MAX_VALUE, time);
        }
        p.filled += qty;
        p.avgFill = price;
        status(p, "Filled");
        for (Placed c : new ArrayList<>(orders)) {
            if (c.clientId == p.clientId && c.order.parentId() == p.id && !c.held && c.status.equals("PreSubmitted")) {
                work(c);
            }
            // OCA siblings are always cancelled on a fill; the order's ocaType is not read, so the
            // TWS types that reduce the siblings' size instead are not modelled.
            if (c != p && c.working() && !p.order.ocaGroup().isEmpty() && p.order.ocaGroup().equals(c.order.ocaGroup())) {
                status(c, "Cancelled");
            }
        }
    }

    private void execute(Placed p, Contract c, boolean buy, long qty, double price, double comm, double pnl, String time) {
        Execution e = new Execution();
        e.execId(String.format("0000e0d5.%08x.01.01", ++execCount));
        e.orderId(p.id);
        e.permId(p.permId);
        e.time(time);
        e.acctNumber(ACCOUNT);
        e.side(buy ? "BOT" : "SLD");
        e.avgPrice(price);
        e.cumQty(Decimal.get(qty));
        e.orderRef(p.order.orderRef());
        CommissionAndFeesReport r = new CommissionAndFeesReport();
        r.execId(e.execId());
        r.commissionAndFees(comm);
        r.realizedPNL(pnl);
        executions.add(new Object[] {c, e, r});
        p.owner.send("execDetails", -1, c, e);
        p.owner.send("commissionAndFeesReport", r);
    }

    /** Books a fill into position and cash; the realized PnL of a closing fill, else Double.MAX_VALUE (unset). */
    private double book(Contract c, long q, double unitCost, double comm) {
        cash -= q * unitCost + comm;
        Pos pos = positions.computeIfAbsent(c.conid(), k -> new Pos(c));
        double pnl = Double.MAX_VALUE;
        if (pos.qty != 0 && Long.signum(pos.qty) != Long.signum(q)) {
            long closed = Math.min(Math.abs(pos.qty), Math.abs(q));
            pnl = Market.round(closed * (unitCost - pos.avgCost) * Long.signum(pos.qty) - comm, 0.01);
            realized += pnl;
            pos.qty += q;
            pos.avgCost = pos.qty == 0 ? 0 : Long.signum(pos.qty) == Long.signum(q) ? unitCost : pos.avgCost;
        } else {
            pos.avgCost = (Math.abs(pos.qty) * pos.avgCost + Math.abs(q) * unitCost) / (Math.abs(pos.qty) + Math.abs(q));
            pos.qty += q;
        }
        return pnl;
    }

    private void status(Placed p, String status) {
        p.status = status;
        OrderState st = new OrderState();
        st.status(status);
        p.owner.send("openOrder", p.id, p.contract, p.order, st);
        sendStatus(p.owner, p);
        StandInTws.log(p.owner, "  order " + p.id + " -> " + status + (status.equals("Filled") ? " @" + p.avgFill : ""));
    }

    private static void sendStatus(StandInTws.Session to, Placed p) {
        long total = p.order.totalQuantity().longValue();
        to.send("orderStatus", p.id, p.status, Decimal.get(p.filled), Decimal.get(p.status.equals("Cancelled") ? 0 : total - p.filled),
                p.avgFill, (long) p.permId, p.order.parentId(), p.avgFill, p.clientId, "", 0.0);
    }

    /** cancelOrder: working orders and their working children end "Cancelled". */
    synchronized void cancel(StandInTws.Session s, int id) {
        maxOrderId = Math.max(maxOrderId, id);
        Placed p = find(s.clientId, id);
        if (p == null) {
            s.error(id, 10147, "OrderId " + id + " that needs to be cancelled is not found.");
        } else if (!p.working()) {
            s.error(id, 10148, "OrderId " + id + " that needs to be cancelled cannot be cancelled, state: " + p.status + ".");
        } else {
            for (Placed c : new ArrayList<>(orders)) {
                if (c == p || (c.clientId == p.clientId && c.order.parentId() == id && c.working())) {
                    c.owner = s;
                    c.held = false;
                    status(c, "Cancelled");
                }
            }
        }
    }

    /**
     * Working orders of every client id go to the requester here, while TWS's reqOpenOrders
     * returns only the calling client's orders.
     */
    synchronized int openOrders(StandInTws.Session s) {
        int n = 0;
        for (Placed p : orders) {
            if (p.working()) {
                OrderState st = new OrderState();
                st.status(p.status);
                s.send("openOrder", p.id, p.contract, p.order, st);
                sendStatus(s, p);
                n++;
            }
        }
        s.send("openOrderEnd");
        return n;
    }

    synchronized int positions(StandInTws.Session s) {
        int n = 0;
        for (Pos p : positions.values()) {
            if (p.qty != 0) {
                s.send("position", ACCOUNT, p.contract, Decimal.get(p.qty), Market.round(p.avgCost, 0.0001));
                n++;
            }
        }
        s.send("positionEnd");
        return n;
    }

    /**
     * Every execution is sent, with no ExecutionFilter applied, unlike TWS's reqExecutions, which
     * filters by client, account, time, symbol and side.
     */
    synchronized int executions(StandInTws.Session s, int reqId) {
        for (Object[] x : executions) {
            s.send("execDetails", reqId, x[0], x[1]);
            s.send("commissionAndFeesReport", x[2]);
        }
        s.send("execDetailsEnd", reqId);
        return executions.size();
    }

    private Map<Integer, Long> holdings() {
        Map<Integer, Long> m = new HashMap<>();
        positions.forEach((conid, p) -> m.merge(conid, p.qty, Long::sum));
        return m;
    }

    /** Maintenance margin: per underlying, the largest loss over moves of -15%..+15% (options at intrinsic value). */
    private static double margin(Map<Integer, Long> holdings) {
        double[] moves = {-0.15, -0.10, -0.05, 0, 0.05, 0.10, 0.15};
        Map<Integer, double[]> loss = new HashMap<>();
        holdings.forEach((conid, qty) -> {
            ContractDetails d = Market.byConid(conid, "");
            double[] q = Market.quote(conid);
            if (qty == 0 || d == null || q == null) {
                return;
            }
            Contract c = d.contract();
            boolean opt = q.length > 4;
            double m = mult(c) * qty;
            double[] l = loss.computeIfAbsent(opt ? d.underConid() : conid, k -> new double[moves.length]);
            for (int i = 0; i < moves.length; i++) {
                if (opt) {
                    double s = q[10] * (1 + moves[i]), k = c.strike(), put = c.getRight().equals("P") ? 1 : -1;
                    l[i] += m * (Math.max(0, put * (k - q[10])) - Math.max(0, put * (k - s)));
                } else {
                    l[i] -= m * (q[2] + q[3]) / 2 * moves[i];
                }
            }
        });
        double sum = 0;
        for (double[] l : loss.values()) {
            double worst = 0;
            for (double x : l) {
                worst = Math.max(worst, x);
            }
            sum += worst;
        }
        return sum;
    }

    /** {NetLiquidation, TotalCashValue, MaintMarginReq, unrealized PnL, realized PnL}. */
    private double[] values() {
        double value = 0, unrealized = 0;
        for (Pos p : positions.values()) {
            double[] q = Market.quote(p.contract.conid());
            if (p.qty != 0 && q != null) {
                double v = p.qty * (q[0] + q[1]) / 2 * mult(p.contract);
                value += v;
                unrealized += v - p.qty * p.avgCost;
            }
        }
        return new double[] {cash + value, cash, margin(holdings()), unrealized, realized};
    }

    synchronized List<String[]> accountSummary(String tags) {
        double[] v = values();
        double excess = v[0] - v[2];
        Map<String, String> all = new LinkedHashMap<>();
        all.put("AccountType", "INDIVIDUAL");
        all.put("NetLiquidation", String.format(Locale.ROOT, "%.2f", v[0]));
        all.put("TotalCashValue", String.format(Locale.ROOT, "%.2f", v[1]));
        all.put("MaintMarginReq", String.format(Locale.ROOT, "%.2f", v[2]));
        all.put("ExcessLiquidity", String.format(Locale.ROOT, "%.2f", excess));
        // AvailableFunds equals ExcessLiquidity here because no initial margin is computed; TWS
        // derives AvailableFunds from initial margin, so it is usually lower.
        all.put("AvailableFunds", String.format(Locale.ROOT, "%.2f", excess));
        all.put("Cushion", String.format(Locale.ROOT, "%.4f", excess / v[0]));
        List<String[]> out = new ArrayList<>();
        for (String t : tags.split(",")) {
            String tag = t.trim();
            if (all.containsKey(tag)) {
                out.add(new String[] {tag, all.get(tag), tag.equals("AccountType") || tag.equals("Cushion") ? "" : "USD"});
            }
        }
        return out;
    }

    /** {daily, unrealized, realized}. */
    synchronized double[] pnl() {
        double[] v = values();
        // The daily figure is unrealized plus realized PnL since the book was created, not since
        // the start of the trading day as in TWS.
        return new double[] {Market.round(v[3] + v[4], 0.01), Market.round(v[3], 0.01), Market.round(v[4], 0.01)};
    }
}
