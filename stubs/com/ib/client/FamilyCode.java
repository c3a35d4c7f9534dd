// Replacement of the broker API type FamilyCode (com.ib.client), written from this project's callers; see stubs/README.md.
package com.ib.client;

/** Appears only as a parameter type of EWrapper callbacks that the code leaves empty. */
public class FamilyCode {
}
