/*
 * Maps a country_region row through the Column annotations and serialises the same fields under
 * capitalised JSON keys. The codes list is marked both Transient and JsonIgnore, so neither the
 * table mapping nor JSON includes it.
 */
package upm.smsplatform.mobius.importer.dao.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import upm.commons.jdbc.annotation.Column;
import upm.commons.jdbc.annotation.Table;
import upm.commons.jdbc.annotation.Transient;

@Getter
@Setter
@ToString
@Table(name = "country_region")
public class CountryRegion {
    @Column(name = "country_id")
    @JsonProperty("CountryId")
    int countryId;

    @Column(name = "country_region_id")
    @JsonProperty("CountryRegionId")
    int countryRegionId;

    @Column(name = "country_region_name")
    @JsonProperty("CountryRegionName")
    String countryRegionName;

    @Column(name = "country_region_code")
    @JsonProperty("CountryRegionCode")
    String countryRegionCode;

    @Column(name = "country_region_tz")
    @JsonProperty("CountryRegionTz")
    String countryRegionTz;

    /**
     * The list is final and starts empty, so CountryRegionCode entries are added to it in place
     * rather than replaced.
     */
    @JsonIgnore
    @Transient
    final List<CountryRegionCode> codes = new ArrayList<>();
}
