// Replacement of the broker API type OrderConditionType (com.ib.client), written from this project's callers; see stubs/README.md.
package com.ib.client;

/** The kinds of order condition the code creates. */
public enum OrderConditionType {
    Price, Time
}
