// Replacement of the maker's library, written from the project's calls.
package upm.commons.validation;

/**
 * The value must be a Boolean.
 */
public class BooleanFieldValidator extends FieldValidator {
    public BooleanFieldValidator(String fieldName, boolean required) {
        super(fieldName, required);
    }

    @Override
    String check(Object value, boolean required) {
        return value instanceof Boolean ? null : "Must be true or false";
    }
}
