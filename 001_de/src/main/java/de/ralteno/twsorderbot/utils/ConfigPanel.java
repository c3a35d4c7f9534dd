/*
 * A TertiarySnapshotHolder subclass that adds no members of its own.
 */
package de.ralteno.twsorderbot.utils;

public class ConfigPanel extends TertiarySnapshotHolder {
}
