/*
 * Exposes the campaign id, filter text, random value and participant flag that an import reads.
 */
package upm.smsplatform.mobius.importer.source;

/**
 * Campaign source interface
 */
public interface CampaignSource extends Source {
    Integer getCampaignId();
    String getCampaignFilter();
    Integer getRandom();
    boolean getUseParticipants();
}
