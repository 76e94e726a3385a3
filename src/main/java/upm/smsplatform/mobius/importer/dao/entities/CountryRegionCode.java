/*
 * Maps a country_region_code row whose countryRegionId matches a CountryRegion. The countryRegion
 * reference is transient and left out of JSON.
 */
package upm.smsplatform.mobius.importer.dao.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import upm.commons.jdbc.annotation.Column;
import upm.commons.jdbc.annotation.Table;
import upm.commons.jdbc.annotation.Transient;

@Getter
@Setter
@ToString
@Table(name = "country_region_code")
public class CountryRegionCode {
    @Column(name = "country_region_id")
    int countryRegionId;

    @Column(name = "code")
    String code;

    @Column(name = "tz")
    String tz;

    /**
     * Starts null and stays null until a caller links the owning region.
     */
    @JsonIgnore
    @Transient
    CountryRegion countryRegion = null;
}
