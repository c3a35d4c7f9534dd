/*
 * Holds one seasonal trade: id, symbol, currency, take-profit percent, entry and exit time. The
 * entry and exit setters pin the time to 10:30 in the zone of the value given. validate checks the
 * fields and then asks the IB wrapper whether the symbol resolves to a contract. The string
 * methods render the trade for logs, for people, and in a date-time-zone form for TWS.
 */
package de.ralteno.twsorderbot.utils.ibclient;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class SeasonalityTrade {
    private int id = 0;
    private String Symbol = "";
    private String Currency = "";
    private int take_profit_percent = 0;
    private ZonedDateTime Entry;
    private ZonedDateTime Exit;

    /**
     * The cheap field checks come first, so the synchronous contract-details request goes out only
     * for otherwise valid data; currency must be exactly "EUR" or "USD", an exit equal to the
     * entry passes, and take_profit_percent is not checked.
     */
    public boolean validate(EWrapperImpl eWrapperImpl) {    // validate the given Data
        if (id <= 0) {return false;}
        if(!(Currency.equals("EUR") || Currency.equals("USD"))){return false;}
        if (Symbol.isEmpty()) {return false;}
        if (Entry == null || Exit == null) {return false;}
        if (Exit.isBefore(Entry)) {return false;}

        // check if ETF is tradeable on the IB Broker
        var details = eWrapperImpl.fetchContractDetailsSynchronously(
                new ContractHelperETF().get_con_stk_generic(Symbol.strip(), Currency.strip()));
        if(details.isEmpty()){return false;}

        return true;
    }

    @Override
    public String toString() {
        // Calls toString on Entry and Exit, so both must be set before this is used.
        return "SeasonalityTrade{" +
                "id=" + id +
                ", Symbol='" + Symbol + '\'' +
                ", Currency='" + Currency + '\'' +
                ", Entry=" + Entry.toString() +
                ", Exit=" + Exit.toString() +
                ", TP percent="+ take_profit_percent + '}';
    }

    /**
     * date_formatter gives day.month.year for toStringHuman; formatter_tws gives date, time and a
     * zone ID such as "America/New_York" for the TWS strings.
     */
    DateTimeFormatter date_formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    DateTimeFormatter formatter_tws = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss VV");

    public String toStringHuman() {
        return id +
                ", " + Symbol  +
                ", " + Currency +
                ", " + date_formatter.format(Entry)  +
                ", " + date_formatter.format(Exit) +
                ", " + take_profit_percent + "%";
    }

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
        Currency = currency;
    }

    public ZonedDateTime getEntry() {
        return Entry;
    }
    public String getEntryasStringforTWS() {
        return formatter_tws.format(Entry);
    }
    /**
     * Only hour and minute are replaced; seconds and nanoseconds from the argument are kept and
     * appear in the TWS string, and a null argument throws.
     */
    public void setEntry(ZonedDateTime entry) {
        // sets always the entry time to 10:30 in the given zone
        Entry = entry.withHour(10).withMinute(30);
    }

    public ZonedDateTime getExit() {
        return Exit;
    }
    public String getExitasStringforTWS() {
        return formatter_tws.format(Exit);
    }
    /**
     * The exit is pinned to 10:30 in the same way as the entry.
     */
    public void setExit(ZonedDateTime exit) {
        // sets always the exit time to 10:30 in the given zone
        Exit = exit.withHour(10).withMinute(30);
    }

    public int getTake_profit_percent() {
        return take_profit_percent;
    }

    public void setTake_profit_percent(int take_profit_percent) {
        this.take_profit_percent = take_profit_percent;
    }
}
