/*
 * Holds one account summary entry as account, tag, numeric value and currency. The value text is
 * parsed once in the constructor so getValue returns a Double, and nothing changes the fields
 * after construction.
 */
package de.ralteno.twsorderbot.utils;

public class AccountSummary {
    private String account;
    private String tag;
    private Double value;
    private String currency;

    public AccountSummary(String account, String tag, String value, String currency) {
        this.account = account;
        this.tag = tag;
        // Double.valueOf trims surrounding whitespace, throws NumberFormatException for
        // non-numeric text and throws NullPointerException for null, so such input fails
        // construction.
        this.value = Double.valueOf(value);
        this.currency = currency;
    }

    public final String getAccount() {
        return account;
    }

    public final String getTag() {
        return tag;
    }

    public final Double getValue() {
        return value;
    }

    public final String getCurrency() {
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
