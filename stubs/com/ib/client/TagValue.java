// Replacement of the broker API type TagValue (com.ib.client), written from this project's callers; see stubs/README.md.
package com.ib.client;

import java.io.Serializable;

/** A tag/value pair, as used for algo parameters. */
public class TagValue implements Serializable {

    private final String tag;
    private final String value;

    public TagValue(String tag, String value) {
        this.tag = tag;
        this.value = value;
    }
}
