// Replacement of the maker's library, written from the project's calls.
package upm.commons.validation;

/**
 * The value must be an Integer, within min..max inclusive when bounds are given.
 */
public class IntegerFieldValidator extends FieldValidator {
    private final int min;
    private final int max;

    public IntegerFieldValidator(String fieldName, boolean required) {
        this(fieldName, required, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public IntegerFieldValidator(String fieldName, boolean required, int min, int max) {
        super(fieldName, required);
        this.min = min;
        this.max = max;
    }

    @Override
    String check(Object value, boolean required) {
        if (!(value instanceof Integer i)) {
            return "Must be an integer";
        }
        if (i < min || i > max) {
            return max == Integer.MAX_VALUE ? "Must be at least " + min
                    : min == Integer.MIN_VALUE ? "Must be at most " + max
                    : String.format("Must be between %d and %d", min, max);
        }
        return null;
    }
}
