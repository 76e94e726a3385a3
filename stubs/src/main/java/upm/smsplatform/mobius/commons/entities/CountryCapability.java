// Replacement of the maker's library, written from the project's calls.
package upm.smsplatform.mobius.commons.entities;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import upm.commons.jdbc.annotation.Column;
import upm.commons.jdbc.annotation.Table;

/**
 * Maps the country_capability table. A row with connection_id null applies to the whole country.
 */
@Getter
@Setter
@ToString
@Table(name = "country_capability")
public class CountryCapability {
    @Column(name = "country_id")
    private int countryId;

    @Column(name = "connection_id")
    private Integer connectionId;

    @Column(name = "require_src")
    private boolean requireSrc;

    @Column(name = "boost_group_size")
    private int boostGroupSize;

    @Column(name = "geo_clicker_en")
    private boolean geoClickerEn;

    @Column(name = "third_party_url_shortener")
    private boolean thirdPartyUrlShortener;

    @Column(name = "message_payload")
    private boolean messagePayload;
}
