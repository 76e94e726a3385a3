// Replacement of the maker's library, written from the project's calls.
package upm.commons.validation;

import java.util.Map;
import java.util.Optional;

/**
 * Checks one field (or a combination of fields) of a data map. validate returns empty when the
 * data is valid; it has no side effects and does not throw for missing or mistyped values.
 */
public interface Validator {
    String getFieldName();

    Optional<ValidationError> validate(Map<String, Object> dataMap);
}
