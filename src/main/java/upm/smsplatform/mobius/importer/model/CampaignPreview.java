/*
 * Mutable preview holder: a campaign as a string-keyed map, rows as string arrays, and an SMS
 * heartbeat preview flag.
 */
package upm.smsplatform.mobius.importer.model;

import java.util.ArrayList;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CampaignPreview {
    Map<String, Object> campaign;
    ArrayList<String[]> rows;
    boolean smsHeartbeatPreview;
}
