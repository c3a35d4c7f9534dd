// Replacement of the broker API type ExecutionDetailsProto (com.ib.client.protobuf), written from this project's callers; see stubs/README.md.
package com.ib.client.protobuf;

/** Outer class of the message ExecutionDetails; it appears only as a parameter type of empty EWrapper callbacks. */
public final class ExecutionDetailsProto {

    private ExecutionDetailsProto() {
    }

    public static final class ExecutionDetails {
    }
}
