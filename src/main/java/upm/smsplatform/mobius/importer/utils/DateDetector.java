/*
 * Finds which of a fixed set of date patterns can parse a string, and returns the pattern key of
 * every match.
 */
package upm.smsplatform.mobius.importer.utils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.LinkedList;

import lombok.Getter;

public class DateDetector {
    /**
     * Each key is the pattern text of its formatter. The month-name patterns read month
     * abbreviations in the JVM's default locale.
     */
    @Getter
    private static final HashMap<String, DateTimeFormatter> formatters = new HashMap<>() {
        {
            put("yyyy-MM-dd", DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            put("MM-dd-yyyy", DateTimeFormatter.ofPattern("MM-dd-yyyy"));
            put("dd-MM-yyyy", DateTimeFormatter.ofPattern("dd-MM-yyyy"));
            put("MM/dd/yyyy", DateTimeFormatter.ofPattern("MM/dd/yyyy"));
            put("dd/MM/yyyy", DateTimeFormatter.ofPattern("dd/MM/yyyy"));
            put("yyyy/MM/dd", DateTimeFormatter.ofPattern("yyyy/MM/dd"));
            put("MMM dd, yyyy", DateTimeFormatter.ofPattern("MMM dd, yyyy"));
            put("MMM d, yyyy", DateTimeFormatter.ofPattern("MMM d, yyyy"));
            put("dd MMM yyyy", DateTimeFormatter.ofPattern("dd MMM yyyy"));
            put("d MMM yyyy", DateTimeFormatter.ofPattern("d MMM yyyy"));
            put("dd.MM.yyyy", DateTimeFormatter.ofPattern("dd.MM.yyyy"));
            put("yyyy.MM.dd", DateTimeFormatter.ofPattern("yyyy.MM.dd"));
        }
    };


    /**
     * Every pattern is tried, so an ambiguous string yields several keys: "03/04/2021" matches
     * both MM/dd/yyyy and dd/MM/yyyy, while "13/04/2021" matches only dd/MM/yyyy. No match gives
     * an empty list, and because a HashMap is iterated, the order of keys is not fixed.
     */
    public static LinkedList<String> detectDateFormat(String s) {
        var results = new LinkedList<String>();
        for (var entry : formatters.entrySet()) {
            DateTimeFormatter formatter = entry.getValue();
            var format = entry.getKey();
            try {
                LocalDate.parse(s, formatter);
                results.add(format);
            } catch (DateTimeParseException ignored) {
            }
        }
        return results;
    }
}
