/*
 * Immutable country whose id, ISO2 code and name serialise under capitalised JSON keys. The codes
 * list starts empty and is left out of JSON. It has no setter, so it changes only through the list
 * the getter returns.
 */
package upm.smsplatform.mobius.importer.dao.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@Getter
@ToString
@RequiredArgsConstructor
public class Country {
    @JsonProperty("CountryId")
    final int countryId;

    @JsonProperty("CountryIso2")
    final String countryIso2;

    @JsonProperty("CountryName")
    final String countryName;

    @JsonIgnore
    final List<CountryCode> codes = new ArrayList<>();
}
