// Replacement of the broker API type OrderCancel (com.ib.client), written from this project's callers; see stubs/README.md.
package com.ib.client;

import java.io.Serializable;

/** Sent with the request; the code uses only the empty form. */
public class OrderCancel implements Serializable {
}
