// Replacement of the broker API type OpenOrdersEndProto (com.ib.client.protobuf), written from this project's callers; see stubs/README.md.
package com.ib.client.protobuf;

/** Outer class of the message OpenOrdersEnd; it appears only as a parameter type of empty EWrapper callbacks. */
public final class OpenOrdersEndProto {

    private OpenOrdersEndProto() {
    }

    public static final class OpenOrdersEnd {
    }
}
