/*
 * Counts returned by tempCampaignMove: inserted, skippedMsg and skippedSms.
 */
package upm.smsplatform.mobius.importer.dao.entities;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@ToString
public class CampaignMoveInfo {
    int inserted;
    int skippedMsg;
    int skippedSms;
}
