/*
 * Adds nothing to TertiarySnapshotHolder and inherits its snapshot getter unchanged.
 */
package de.ralteno.twsorderbot.utils;

public class ExtendedSnapshotHolder extends TertiarySnapshotHolder {
}
