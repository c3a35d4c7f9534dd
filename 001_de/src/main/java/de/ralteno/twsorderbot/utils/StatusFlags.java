/*
 * Holds three private boolean flags, each of which starts false.
 */
package de.ralteno.twsorderbot.utils;

public class StatusFlags {
  
  private boolean ready = false;
  private boolean active = false;
  private boolean connected = false;
	
}
