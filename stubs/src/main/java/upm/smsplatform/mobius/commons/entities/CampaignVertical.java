// Replacement of the maker's library, written from the project's calls.
package upm.smsplatform.mobius.commons.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import upm.commons.jdbc.annotation.Table;

/**
 * A vertical of the customer schema's vertical table. It is read from rows labelled id (the
 * vertical_id column selected "as id") and vertical.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@ToString
@Table(name = "vertical")
public class CampaignVertical {
    private int id;
    private String vertical;
}
