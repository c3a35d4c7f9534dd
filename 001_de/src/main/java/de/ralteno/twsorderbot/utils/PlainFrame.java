/*
 * A final Swing frame subclass declaring no members of its own.
 */
package de.ralteno.twsorderbot.utils;

import javax.swing.JFrame;

public final class PlainFrame extends JFrame {
}
