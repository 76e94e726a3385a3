// Replacement of the maker's library, written from the project's calls.
package upm.commons.validation;

import java.util.regex.Pattern;

/**
 * The value must be a String matching the regular expression as a whole.
 */
public class StringFieldRegexValidator extends FieldValidator {
    private final Pattern pattern;

    public StringFieldRegexValidator(String fieldName, String regex, boolean required) {
        super(fieldName, required);
        this.pattern = Pattern.compile(regex);
    }

    @Override
    String check(Object value, boolean required) {
        if (!(value instanceof String s)) {
            return "Must be a string";
        }
        return pattern.matcher(s).matches() ? null : "Must match " + pattern.pattern();
    }
}
