// Replacement of the broker API type EReaderSignal (com.ib.client), written from this project's callers; see stubs/README.md.
package com.ib.client;

/** Lets the reader thread wake the thread that processes messages. */
public interface EReaderSignal {

    /** Called by the reader when a message is queued or the connection closed. */
    void issueSignal();

    /** Blocks until the next signal. */
    void waitForSignal();
}
