// Replacement of the broker API type OpenOrderProto (com.ib.client.protobuf), written from this project's callers; see stubs/README.md.
package com.ib.client.protobuf;

/** Outer class of the message OpenOrder; it appears only as a parameter type of empty EWrapper callbacks. */
public final class OpenOrderProto {

    private OpenOrderProto() {
    }

    public static final class OpenOrder {
    }
}
