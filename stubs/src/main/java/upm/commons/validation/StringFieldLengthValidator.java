// Replacement of the maker's library, written from the project's calls.
package upm.commons.validation;

/**
 * The value must be a String; a required one must not be empty.
 */
public class StringFieldLengthValidator extends FieldValidator {
    public StringFieldLengthValidator(String fieldName, boolean required) {
        super(fieldName, required);
    }

    @Override
    String check(Object value, boolean required) {
        if (!(value instanceof String s)) {
            return "Must be a string";
        }
        return required && s.isEmpty() ? "Must not be empty" : null;
    }
}
