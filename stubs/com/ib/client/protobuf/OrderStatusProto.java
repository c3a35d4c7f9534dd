// Replacement of the broker API type OrderStatusProto (com.ib.client.protobuf), written from this project's callers; see stubs/README.md.
package com.ib.client.protobuf;

/** Outer class of the message OrderStatus; it appears only as a parameter type of empty EWrapper callbacks. */
public final class OrderStatusProto {

    private OrderStatusProto() {
    }

    public static final class OrderStatus {
    }
}
