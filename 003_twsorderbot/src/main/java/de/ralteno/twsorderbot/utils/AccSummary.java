/*
 * Holds one account summary entry (account, tag, value and currency) and parses the value text
 * into a Double once, at construction.
 */
package de.ralteno.twsorderbot.utils;

public class AccSummary {
    String account, tag, currency;
    Double value;

    public AccSummary(String account, String tag, String value, String currency) {
        this.account = account;
        this.tag = tag;
        // Double.valueOf throws NumberFormatException for non-numeric text and
        // NullPointerException for null, so no instance is built with an unparsed value.
        this.value = Double.valueOf(value);
        this.currency = currency;
    }

    public String getAccount() {
        return account;
    }

    public String getTag() {
        return tag;
    }

    public Double getValue() {
        return value;
    }

    public String getCurrency() {
        return currency;
    }

    @Override
    public String toString() {
        return "AccSummary{" +
                "account='" + account + '\'' +
                ", tag='" + tag + '\'' +
                ", value='" + value + '\'' +
                ", currency='" + currency + '\'' +
                '}';
    }
}
