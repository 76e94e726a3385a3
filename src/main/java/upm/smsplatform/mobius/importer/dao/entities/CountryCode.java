/*
 * Immutable code tied to a countryId. minLen and maxLen are boxed, so either may be null.
 */
package upm.smsplatform.mobius.importer.dao.entities;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@Getter
@ToString
@RequiredArgsConstructor
public class CountryCode {
    final int countryId;
    final Integer minLen;
    final Integer maxLen;
    final String code;
}
