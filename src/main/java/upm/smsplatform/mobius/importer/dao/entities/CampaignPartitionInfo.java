/*
 * Pairs a campaign id with a partition id and derives the message partition name.
 */
package upm.smsplatform.mobius.importer.dao.entities;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class CampaignPartitionInfo {
    final int campaignId;
    final int partitionId;

    public String getPartitionName() {
        // Buckets by thousands and left-pads to six digits. For example, 12345 / 1000 = 12, "%6s"
        // gives "    12", and the result is "message_000012".
        return "message_" + String.format("%6s", campaignId/1000).replace(' ', '0');
    }
}
