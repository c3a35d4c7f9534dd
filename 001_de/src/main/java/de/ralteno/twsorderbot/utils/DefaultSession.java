package de.ralteno.twsorderbot.utils;

/**
 * Adds no state or behaviour of its own; everything comes from BaseTradeConfig.
 */
public class DefaultSession extends BaseTradeConfig {

}
