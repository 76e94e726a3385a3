/*
 * Mutable holder of a campaign's id, name, customer id and phoneBookId, with a constructor in
 * field order.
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
public class CampaignInfo {
    private int customerId;
    private int id;
    private String name;
    private int phoneBookId;
}
