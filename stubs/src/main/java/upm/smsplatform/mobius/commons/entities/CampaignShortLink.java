// Replacement of the maker's library, written from the project's calls.
package upm.smsplatform.mobius.commons.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A campaign short link. The placeholder is the template token without brackets ("link1"). The
 * link id is null until the link is created for the campaign.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@ToString
public class CampaignShortLink implements Cloneable {
    @JsonProperty("placeholder")
    private String placeholder;

    @JsonProperty("url_desktop")
    private String urlDesktop;

    @JsonProperty("url_mobile")
    private String urlMobile;

    @JsonProperty("link_id")
    private String linkId;

    @JsonProperty("position")
    private int position;

    @JsonProperty("message_reference")
    private long messageReference;

    @Override
    public CampaignShortLink clone() throws CloneNotSupportedException {
        return (CampaignShortLink) super.clone();
    }
}
