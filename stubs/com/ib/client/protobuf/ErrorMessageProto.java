// Replacement of the broker API type ErrorMessageProto (com.ib.client.protobuf), written from this project's callers; see stubs/README.md.
package com.ib.client.protobuf;

/** Outer class of the message ErrorMessage; it appears only as a parameter type of empty EWrapper callbacks. */
public final class ErrorMessageProto {

    private ErrorMessageProto() {
    }

    public static final class ErrorMessage {
    }
}
