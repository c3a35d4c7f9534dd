package de.ralteno.twsorderbot.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Loads key=value lines from the resource language_<lang>_strings.conf into a map. A later
 * duplicate key overwrites an earlier one.
 */
public class LanguageLoader {
    final HashMap<String, String> localizedStrings = new HashMap<>();


    public LanguageLoader(String lang, Logger logger) {
        // Load the config file lines from resources
        InputStream inputStream = getClass().getClassLoader().getResourceAsStream("language_" + lang + "_strings.conf");

        try (InputStreamReader isr = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
             BufferedReader reader = new BufferedReader(isr)) {
            String line;
            // Read each line of the file
            while ((line = reader.readLine()) != null) {

                // Split the line into key and value
                String[] parts = line.split("=");
                localizedStrings.put(parts[0], parts[1]);
            }
        } catch (IOException e) {
            // On a read error the map keeps whatever lines were loaded before it.
            e.printStackTrace();
        }
    }
    public LanguageLoader(String lang) {
        // Load the config file lines from resources
        InputStream inputStream = getClass().getClassLoader().getResourceAsStream("language_" + lang + "_strings.conf");

        try (InputStreamReader isr = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
             BufferedReader reader = new BufferedReader(isr)) {
            String line;
            // Read each line of the file
            while ((line = reader.readLine()) != null) {

                // Split the line into key and value
                String[] parts = line.split("=");
                localizedStrings.put(parts[0], parts[1]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns null for an unknown key.
     */
    public String getStringById(String s) {
        return localizedStrings.get(s);
    }
}
