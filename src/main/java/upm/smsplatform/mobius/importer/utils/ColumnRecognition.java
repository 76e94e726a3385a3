/*
 * Classifies single import values by column type and infers file-wide settings from sample rows.
 * Each is* predicate tests one string, and name, country and state lookups come from data the
 * caller passes in. detectDelimiter and detectDateFormat share one voting scheme: count hits per
 * candidate in a preset map, pick the highest, and fall back when nothing scores.
 */
package upm.smsplatform.mobius.importer.utils;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ColumnRecognition {
    private ColumnRecognition() {}

    // Regex form, used both for String.split and as counter keys
    private static final String[] delimiters = new String[]{" ", "\t", ",", ";", "\\|"};
    private static final Set<String> gender = Set.of("male", "female", "f", "m");
    public static final String PhoneNumber = "phone_number";
    public static final String FirstName = "first_name";
    public static final String LastName = "last_name";
    public static final String Gender = "gender";
    public static final String Country = "country";
    public static final String State = "state";
    public static final String TimeZone = "tz";
    public static final String Birthday = "birthday";

    /**
     * Any letter rejects the value at once, while other characters such as spaces, dashes,
     * parentheses and plus are ignored, and 7 to 15 digits must remain. Example: "+1 (555)
     * 123-4567" has 11 digits and passes, while "123-45" and the empty string fail.
     */
    public static boolean isPhoneNumber(String s) {
        StringBuilder phoneNumberBuilder = new StringBuilder();
        for (char r: s.toCharArray()) {
            if (Character.isLetter(r)) {
                return false;
            }
            if (Character.isDigit(r)) {
                phoneNumberBuilder.append(r);
            }
        }
        String phoneNumber = phoneNumberBuilder.toString();
        if (phoneNumber.length() < 7 || phoneNumber.length() > 15) {
            return false;
        }

        return true;
    }

    public static boolean isFirstName(GenderDetector  genderDetector, String s) {
        // Any non-null result from the detector for the lowercased value counts as a first name.
        Character g = genderDetector.detect(s.toLowerCase());
        if (g != null) {
            return true;
        }
        return false;
    }

    public static boolean isCountry(Set<String> countries, String s) {
        // The set must hold lowercase entries, because only the lowercased input is looked up;
        // isState relies on the same rule.
        boolean found = countries.contains(s.toLowerCase());
        if (!found) {
            return false;
        }
        return true;
    }

    public static boolean isState(Set<String> states, String s) {
        return states.contains(s.toLowerCase());
    }

    public static boolean isGender(String s) {
        // Periods are stripped from both ends first, so "M." matches as well as "Female".
        var normalStr = StringUtils.strip(s.toLowerCase(), ".");
        var ok = gender.contains(normalStr);
        if (ok) {
            return true;
        }
        return false;
    }

    public static String detectDelimiter(String[] lines) {
        String result = ",";
        var counter = new HashMap<String, Integer>() {{
            put(",", 0);
            put(";", 0);
            put("\t", 0);
            put("\\|", 0);
            put(" ", 0);
        }};

        for (String line : lines) {
            for(String delimiter: delimiters) {
                // Each candidate scores one point per split column that passes isPhoneNumber; the
                // pipe is escaped because a bare "|" regex would split between every character.
                for (String col : line.split(delimiter)) {
                    if (ColumnRecognition.isPhoneNumber(col)) {
                        counter.computeIfPresent(delimiter, (k, v) -> v + 1);
                    }
                }
            }
        }

        // Ties go to whichever key the HashMap iterates first, and if all counts are zero the
        // comma default stays.
        var entry = counter.entrySet().stream().max(Comparator.comparingInt(Map.Entry::getValue)).stream().findFirst();
        if (entry.isPresent()) {
            var pair = entry.get();
            if (pair.getValue() > 0){
                result = pair.getKey();
            }
        }

        return result;
    }

    public static Boolean isTimeZone(String tz) {
        try {
            // SHORT_IDS also accepts abbreviations such as "EST"; surrounding whitespace is
            // removed, and a DateTimeException means the value is not a zone.
            ZoneId.of(tz.strip(), ZoneId.SHORT_IDS);
        } catch (DateTimeException ex) {
            return false;
        }
        return true;
    }

    public static String detectDateFormat(LinkedList<String[]> lines) {
        var counter = new HashMap<String, Integer>();
        String result = null;

        for (var formatter: DateDetector.getFormatters().entrySet()) {
            String format = formatter.getKey();
            // Only DateDetector's known formats get counters, so any other name returned is
            // ignored below; null cells are skipped, and a cell matching several formats votes for
            // each.
            counter.put(format, 0);
        }

        for (var line: lines) {
            for(var col: line) {
                if (null == col) {
                    continue;
                }
                var formats = DateDetector.detectDateFormat(col);
                if (formats.isEmpty()) {
                    continue;
                }
                for(var format: formats) {
                    counter.computeIfPresent(format, (k, v) -> v + 1);
                }
            }
        }

        var entry = counter.entrySet().stream().max(Comparator.comparingInt(Map.Entry::getValue)).stream().findFirst();
        if (entry.isPresent()) {
            var pair = entry.get();
            // With no positive count the result stays null rather than falling back to a default.
            if (pair.getValue() > 0){
                result = pair.getKey();
            }
        }

        return result;
    }

    public static boolean isBirthday(String s) {
        return !DateDetector.detectDateFormat(s).isEmpty();
    }

}
