package de.ralteno.twsorderbot.utils;

/**
 * Adds only the account name; everything else comes from BaseTradeConfig.
 */
public class DefaultSession extends BaseTradeConfig {

    /** Name of the account the session trades for; nothing assigns it, so it stays null. */
    private String accountName;

    public final String getAccountName() {
        return accountName;
    }
}
