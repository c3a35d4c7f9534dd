/*
 * Describes one seasonal trade with an id, symbol, currency, entry and exit, filled through
 * setters and checked by validate. The setters pin both times to 10:30 in the given zone, and the
 * formatters render them for display or in the yyyyMMdd HH:mm:ss zone-ID form.
 */
package de.ralteno.twsorderbot.utils;

import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

public class SeasonalityTrade {
    private int id = 0;
    private String Symbol = "";
    private String Currency = "";
    private ZonedDateTime Entry;
    private ZonedDateTime Exit;

    // VALIDATE
    public boolean validate(EWrapperImpl ib) {
        // validate id
        if (id <= 0) {
            return false;
        }
        // validate currency
        if(!(Currency.equals("EUR") || Currency.equals("USD"))) return false;
        // validate symbol
        if(Symbol.isEmpty()) return false;
        // validate dates
        if(Exit.isBefore(Entry)) return false;

        // validate symbol
        Contract con_basis = new ContractHelperETF().get_con_stk_generic(Symbol.strip(), Currency.strip());
        List<ContractDetails> tmp = ib.fetchContractDetailsSynchronously(con_basis);
        // An unknown symbol throws instead of returning false, so callers must handle both
        // outcomes.
        if(tmp.isEmpty()) throw new RuntimeException("Basiswert nicht gefunden");

        return true;
    }

    // TO String
    @Override
    public String toString() {
        return "SeasonalityTrade{" +
                "id=" + id +
                ", Symbol='" + Symbol + '\'' +
                ", Currency='" + Currency + '\'' +
                ", Entry=" + Entry.toString() +
                ", Exit=" + Exit.toString() +
                '}';
    }

    DateTimeFormatter date_formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    DateTimeFormatter formatter_tws = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss VV");

    public String toStringHuman() {
        return id + ", "+ Symbol + ", " + Currency + ", " + date_formatter.format(Entry) + ", " + date_formatter.format(Exit);
    }

    // GETTERS AND SETTERS
    public int getId() {
        return id;
    }

    public void setId(int id) {

        this.id = id;
    }

    public String getSymbol() {
        return Symbol;
    }

    public void setSymbol(String symbol) {

        Symbol = symbol;
    }

    public String getCurrency() {
        return Currency;
    }

    public void setCurrency(String currency) {
        this.Currency = currency;
    }

    public ZonedDateTime getEntry() {
        return Entry;
    }

    /**
     * The trailing VV prints the zone ID, such as America/New_York.
     */
    public String getEntryasStringforTWS() {
        return formatter_tws.format(Entry);
    }

    public void setEntry(ZonedDateTime entry) {
        // Only hour and minute change, so 15:45:20 becomes 10:30:20 with the date, seconds and
        // zone kept.
        ZonedDateTime tmp = entry;
        tmp = tmp.withHour(10);
        tmp = tmp.withMinute(30);
        this.Entry = tmp;
    }

    public ZonedDateTime getExit() {
        return Exit;
    }

    public String getExitasStringforTWS() {
        return formatter_tws.format(Exit);
    }

    public void setExit(ZonedDateTime exit) {
        ZonedDateTime tmp = exit;
        tmp = tmp.withHour(10);
        tmp = tmp.withMinute(30);
        this.Exit = tmp;
    }
}
