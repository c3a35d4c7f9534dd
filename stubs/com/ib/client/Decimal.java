// Replacement of the broker API type Decimal (com.ib.client), written from this project's callers; see stubs/README.md.
package com.ib.client;

import java.io.Serializable;
import java.math.BigDecimal;

/** An exact quantity (shares, contracts, volume). */
public class Decimal implements Serializable {

    public static final Decimal ZERO = new Decimal(BigDecimal.ZERO);

    private final BigDecimal value;

    private Decimal(BigDecimal value) {
        this.value = value;
    }

    public static Decimal get(long value) {
        return new Decimal(BigDecimal.valueOf(value));
    }

    public BigDecimal value() {
        return value;
    }

    public long longValue() {
        return value.longValue();
    }

    public boolean isZero() {
        return value.signum() == 0;
    }

    @Override
    public String toString() {
        return value.stripTrailingZeros().toPlainString();
    }
}
