/*
 * Validates user-supplied filter parameters and normalizes them into canonical short strings. The
 * unit helpers share parseTime, which turns text such as "10 min" into a number plus a one-letter
 * unit, and parseTimeLast and parseSpeed then accept only fixed whitelists of those results.
 * parseGender and parseGlobalStopListTs map synonyms directly. Every rejected value raises
 * ImportServiceException carrying a message, the filter field name and the original, unnormalized
 * input.
 */
package upm.smsplatform.mobius.importer.utils;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import upm.smsplatform.mobius.importer.services.ImportService;

public class FilterParameterParser {

    public static String parseGender(String gender) throws ImportService.ImportServiceException {
        // Input is stripped and uppercased before matching, so " female " yields "F"; anything
        // other than the four accepted spellings throws with the raw value.
        String value = gender.strip().toUpperCase();
        switch (value) {
            case "MALE":
            case "M":
                value = "M";
                break;
            case "FEMALE":
            case "F":
                value = "F";
                break;
            default:
                throw new ImportService.ImportServiceException("Invalid value.", "filter_gender", gender);
        }
        return value;
    }

    private static Optional<String> parseTime(Pattern pattern, String value, String unit) {
        // The value is stripped and lowercased, and then the whole string must match; group 1 (the
        // digits) is kept verbatim and the unit letter is appended. Example: " 10 Min " becomes
        // "10 min", matches the minutes pattern and returns "10m"; "05s" returns "05s", which the
        // whitelists below then reject.
        value = value.strip().toLowerCase();
        Matcher matcher = pattern.matcher(value);
        boolean matches = matcher.matches();
        if (matches) {
            String number = matcher.group(1);
            return Optional.of(number + unit);
        }
        return Optional.empty();
    }

    /**
     * Whitespace between number and unit is optional, so "30s" and "30 seconds" both give "30s",
     * and the unit alternatives must cover the entire remainder.
     */
    private static final Pattern SECONDS_PARSING_PATTERN = Pattern.compile("(\\d+)(\\s*)(s|sec|second|seconds)");
    public static Optional<String> parseSeconds(String value) {
        return parseTime(SECONDS_PARSING_PATTERN, value, "s");
    }

    private static final Pattern MINUTES_PARSING_PATTERN = Pattern.compile("(\\d+)(\\s*)(m|min|mins|minute|minutes)");
    public static Optional<String> parseMinutes(String value) {
        return parseTime(MINUTES_PARSING_PATTERN, value, "m");
    }

    private static final Pattern HOURS_PARSING_PATTERN = Pattern.compile("(\\d+)(\\s*)(h|hrs|hour|hours)");
    public static Optional<String> parseHours(String value) {
        return parseTime(HOURS_PARSING_PATTERN, value, "h");
    }

    private static final Pattern DAYS_PARSING_PATTERN = Pattern.compile("(\\d+)(\\s*)(d|day|days)");
    public static Optional<String> parseDays(String value) {
        return parseTime(DAYS_PARSING_PATTERN, value, "d");
    }

    public static String parseTimeLast(String value, String field) throws ImportService.ImportServiceException {
        // Hours are tried before days, and a value parsed as hours but outside the whitelist
        // throws at once instead of falling through to days. Examples: "4 hours" returns "4h",
        // "3h" throws, "7 days" returns "7d", and text matching neither unit throws.
        Optional<String> hoursOpt = parseHours(value);
        if (hoursOpt.isPresent()) {
            String hours = hoursOpt.get();
            switch (hours) {
                case "2h":
                case "4h":
                case "8h":
                case "12h":
                    return hours;
                default:
                    throw new ImportService.ImportServiceException("Invalid value.", field, value);
            }
        }
        Optional<String> daysOpt = parseDays(value);
        if (daysOpt.isPresent()) {
            String days = daysOpt.get();
            switch (days) {
                case "1d":
                case "2d":
                case "3d":
                case "5d":
                case "7d":
                case "10d":
                case "15d":
                case "30d":
                case "180d":
                case "360d":
                    return days;
                default:
                    throw new ImportService.ImportServiceException("Invalid value.", field, value);
            }
        }
        throw new ImportService.ImportServiceException("Invalid value.", field, value);
    }

    public static String parseSpeed(String value) throws ImportService.ImportServiceException {
        // Units are checked in the order seconds, minutes, hours, each with its own whitelist, and
        // the first unit that parses decides the outcome, so "45 sec" throws without trying the
        // others. Here "m" means minutes, e.g. "2 mins" gives "2m".
        Optional<String> secondsOpt = parseSeconds(value);
        if (secondsOpt.isPresent()) {
            String seconds = secondsOpt.get();
            switch (seconds) {
                case "5s":
                case "10s":
                case "20s":
                case "30s":
                    return seconds;
                default:
                    throw new ImportService.ImportServiceException("Invalid value.", "filter_speed", value);
            }
        }
        Optional<String> minutesOpt = parseMinutes(value);
        if (minutesOpt.isPresent()) {
            String minutes = minutesOpt.get();
            switch (minutes) {
                case "1m":
                case "2m":
                case "5m":
                case "30m":
                    return minutes;
                default:
                    throw new ImportService.ImportServiceException("Invalid value.", "filter_speed", value);
            }
        }
        Optional<String> hoursOpt = parseHours(value);
        if (hoursOpt.isPresent()) {
            String hours = hoursOpt.get();
            switch (hours) {
                case "2h":
                case "12h":
                    return hours;
                default:
                    throw new ImportService.ImportServiceException("Invalid value.", "filter_speed", value);
            }
        }
        throw new ImportService.ImportServiceException("Invalid value.", "filter_speed", value);
    }

    public static String parseGlobalStopListTs(String ts) throws ImportService.ImportServiceException {
        // Maps a relative look-back period to the calendar date that lies that far before now,
        // formatted yyyy-MM-dd. Matching uses the stripped, lowercased input against a few fixed
        // spellings per period; unlike parseSpeed, "1m" here means one month.
        String value = ts.strip().toLowerCase();
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        ZoneOffset defaultZoneOffset = ZoneOffset.UTC;
        switch (value) {
            case "1 day":
            case "1 days":
            case "1day":
            case "1days":
            case "1d":
                // Subtraction happens on the UTC date-time before toLocalDate, so near midnight
                // the result follows the UTC calendar rather than the server's zone.
                value = Instant.now().atZone(defaultZoneOffset).minusDays(1).toLocalDate().format(dateFormatter);
                break;
            case "1 week":
            case "1 weeks":
            case "1week":
            case "1weeks":
            case "1w":
                value = Instant.now().atZone(defaultZoneOffset).minusWeeks(1).toLocalDate().format(dateFormatter);
                break;
            case "2 week":
            case "2 weeks":
            case "2week":
            case "2weeks":
            case "2w":
                value = Instant.now().atZone(defaultZoneOffset).minusWeeks(2).toLocalDate().format(dateFormatter);
                break;
            case "1 month":
            case "1 months":
            case "1month":
            case "1months":
            case "1m":
                // minusMonths clamps to the last valid day, so from the 31st, going back into a
                // 30-day month yields the 30th.
                value = Instant.now().atZone(defaultZoneOffset).minusMonths(1).toLocalDate().format(dateFormatter);
                break;
            case "2 month":
            case "2 months":
            case "2month":
            case "2months":
            case "2m":
                value = Instant.now().atZone(defaultZoneOffset).minusMonths(2).toLocalDate().format(dateFormatter);
                break;
            case "3 month":
            case "3 months":
            case "3month":
            case "3months":
            case "3m":
                value = Instant.now().atZone(defaultZoneOffset).minusMonths(3).toLocalDate().format(dateFormatter);
                break;
            case "6 month":
            case "6 months":
            case "6month":
            case "6months":
            case "6m":
                value = Instant.now().atZone(defaultZoneOffset).minusMonths(6).toLocalDate().format(dateFormatter);
                break;
            case "1 year":
            case "1 years":
            case "1year":
            case "1years":
            case "1y":
                value = Instant.now().atZone(defaultZoneOffset).minusYears(1).toLocalDate().format(dateFormatter);
                break;
            case "all time":
            case "all_time":
            case "alltime":
            case "all":
                // The "all" spellings skip date arithmetic and return a fixed earliest date.
                value = "1999-01-01";
                break;
            default:
                // The exception reports the original ts, not the normalized value.
                throw new ImportService.ImportServiceException(
                        "Invalid value.",
                        "filter_global_stop_list_ts",
                        ts);
        }
        return value;
    }
}
