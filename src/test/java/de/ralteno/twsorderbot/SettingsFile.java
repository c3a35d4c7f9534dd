package de.ralteno.twsorderbot;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;

/** Writes a program's shipped settings file into the working folder, where the program reads it. */
public final class SettingsFile {

    private SettingsFile() {
    }

    /** Copies part/file with the stand-in's port and these key/value pairs (a null value leaves the key out). */
    public static void write(String part, String file, int port, String... keyValues) throws Exception {
        String text = Files.readString(Path.of(System.getProperty("basedir"), part, file)).replaceAll("(?m)^port =.*$", "port = " + port);
        for (int i = 0; i < keyValues.length; i += 2) {
            text = text.replaceAll("(?m)^" + keyValues[i] + " =.*$",
                    keyValues[i + 1] == null ? "" : Matcher.quoteReplacement(keyValues[i] + " = " + keyValues[i + 1]));
        }
        Files.writeString(Path.of(file), text);
    }
}
