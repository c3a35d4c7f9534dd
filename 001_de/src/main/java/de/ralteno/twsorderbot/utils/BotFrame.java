/*
 * Swing JFrame subclass whose empty constructor adds no components or settings.
 */
package de.ralteno.twsorderbot.utils;

import javax.swing.JFrame;

@SuppressWarnings("serial")
public class BotFrame extends JFrame {
  /**
   * Default constructor.
   */
  public BotFrame() {
  }
}
