/*
 * A Swing frame subclass that declares no members of its own.
 */
package de.ralteno.twsorderbot.utils;

import javax.swing.JFrame;

public class AppFrame extends JFrame {
}
