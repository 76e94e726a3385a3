/*
 * Holds the JSON-mapped parameters of a campaign import source: a campaign id, a current campaign
 * id, a filter string and a participants flag, plus the inherited random and limit. Jackson fills
 * the fields through the setters, and the CampaignSource interface reads them back, with
 * getSourceType tagging the object as a campaign source.
 */
package upm.smsplatform.mobius.importer.model.source;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import upm.smsplatform.mobius.importer.source.CampaignSource;
import upm.smsplatform.mobius.importer.source.SourceType;

@ToString
public class CampaignSourceImportParams extends DatabaseSourceImportParams implements CampaignSource {

    @Getter
    @JsonProperty("campaign_id")
    private Integer campaignId;

    @Getter
    @JsonProperty("current_campaign_id")
    private Integer currentCampaignId;

    @Getter
    @JsonProperty("campaign_filter")
    private String campaignFilter;

    /**
     * A primitive boolean, so a payload without useParticipants leaves it false.
     */
    @Setter
    @JsonProperty("useParticipants")
    private boolean useParticipants;

    /**
     * Written by hand because Lombok would name a boolean getter isUseParticipants, not the
     * getUseParticipants this override needs.
     */
    @Override
    public boolean getUseParticipants() {
        return useParticipants;
    }

    @Override
    public SourceType getSourceType() {
        return SourceType.SourceTypeCampaign;
    }

    public void setCampaignId(Integer campaignId) {
        this.campaignId = campaignId;
    }

    public void setCurrentCampaignId(Integer currentCampaignId) {
        this.currentCampaignId = currentCampaignId;
    }

    public void setCampaignFilter(String campaignFilter) {
        this.campaignFilter = campaignFilter;
    }
}
