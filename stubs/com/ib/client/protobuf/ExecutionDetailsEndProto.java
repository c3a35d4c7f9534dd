// Replacement of the broker API type ExecutionDetailsEndProto (com.ib.client.protobuf), written from this project's callers; see stubs/README.md.
package com.ib.client.protobuf;

/** Outer class of the message ExecutionDetailsEnd; it appears only as a parameter type of empty EWrapper callbacks. */
public final class ExecutionDetailsEndProto {

    private ExecutionDetailsEndProto() {
    }

    public static final class ExecutionDetailsEnd {
    }
}
