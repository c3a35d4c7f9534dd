/*
 * Loads key=value pairs from the classpath resource "language_<mylang>_strings.conf" as UTF-8 into
 * a map. lookup then serves them by key. Both constructors parse the file the same way and differ
 * only when the resource is absent.
 */
package de.ralteno.twsorderbot.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * This class loads internationalization strings.
 */
public class LanguageStrings {
    private HashMap<String, String> strings = new HashMap<>();
    /**
     * Reads the resource with no null check on the stream, unlike the one-argument constructor.
     */
    public LanguageStrings(String mylang, byte c){

        InputStream f = this.getClass().getClassLoader().getResourceAsStream("language_" + mylang + "_strings.conf");
        try (InputStreamReader isr = new InputStreamReader(f, StandardCharsets.UTF_8);
             BufferedReader br = new BufferedReader(isr)) {


            String line;
            while ((line = br.readLine()) != null) {
                // A line "greeting=Hello" maps key "greeting" to "Hello"; a repeated key is
                // overwritten, so its last line wins.
                String[] arr = line.split("=");
                strings.put(arr[0], arr[1]);
            }
        } catch (IOException e) {
            // On a read error the stack trace is printed and the entries loaded so far stay in the
            // map.
            e.printStackTrace();
        }


    }

    public LanguageStrings(String mylang){
        
        // Same loading rules as the two-argument constructor, except that a missing resource leaves the strings empty.
        InputStream f = this.getClass().getClassLoader().getResourceAsStream("language_" + mylang + "_strings.conf");
        // A missing resource returns early, so every lookup on this instance yields null.
        if (f == null) {
            return;
        }
        try (
                InputStreamReader isr = new InputStreamReader(f, StandardCharsets.UTF_8);
                BufferedReader br = new BufferedReader(isr)
        ) {
            
            String line;
            while ((line = br.readLine()) != null) {
                String[] arr = line.split("=");
                strings.put(arr[0], arr[1]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    
    /**
     * Returns null for any key not loaded, as HashMap.get does.
     */
    public final String lookup(String s){
        return strings.get(s);
    }
}
