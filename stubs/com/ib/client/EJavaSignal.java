// Replacement of the broker API type EJavaSignal (com.ib.client), written from this project's callers; see stubs/README.md.
package com.ib.client;

/** An EReaderSignal built on a monitor; signals that come while nobody waits are kept until the next wait. */
public class EJavaSignal implements EReaderSignal {

    private boolean signalled;

    @Override
    public synchronized void issueSignal() {
        signalled = true;
        notifyAll();
    }

    @Override
    public synchronized void waitForSignal() {
        try {
            while (!signalled) {
                wait();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        signalled = false;
    }
}
