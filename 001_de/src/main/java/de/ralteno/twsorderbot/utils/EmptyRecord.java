/*
 * Class with no fields or methods beyond its implicit default constructor.
 */
package de.ralteno.twsorderbot.utils;

public class EmptyRecord {
}
