/*
 * Maps one row of oneonone.batch_request and offers two ways to fill it: a full constructor for
 * file imports, and a shorter one for campaign batches that delegates to it and then sets
 * campaignId. The Lombok no-argument constructor lets the row also be built field by field.
 * mapping is stored as JSON text in its column.
 */
package upm.smsplatform.mobius.importer.dao.entities;

import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import upm.commons.jdbc.annotation.Column;
import upm.commons.jdbc.annotation.Id;
import upm.commons.jdbc.annotation.Json;
import upm.commons.jdbc.annotation.Table;

/**
 * A one-on-one batch request, made either from an imported file or from a campaign's messages.
 * Its id comes from oneonone.get_batch_partition, so it is inserted as given.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@Table(name = "oneonone.batch_request")
public class OneOnOneBatchRequest {
    @Id @Column(name = "batch_request_id")
    private int batchRequestId;

    @Column(name = "customer_id")
    private int customerId;

    @Column(name = "user_id")
    private int userId;

    @Column(name = "name")
    private String name;

    @Column(name = "num_rows")
    private int numRows;

    @Column(name = "num_columns")
    private int numColumns;

    @Column(name = "phone_number_column_id")
    private int phoneNumberColumnId;

    @Column(name = "total_items")
    private int totalItems;

    @Json
    @Column(name = "mapping")
    private Map<String, Integer> mapping;

    @Column(name = "file_name")
    private String fileName;

    /**
     * Boxed, so it can stay null; only the campaign constructor sets it.
     */
    @Column(name = "campaign_id")
    private Integer campaignId;

    /**
     * Leaves campaignId null, since this constructor takes no campaign.
     */
    public OneOnOneBatchRequest(int batchRequestId, int customerId, int userId, String name, int numRows, int numColumns,
                                int phoneNumberColumnId, int totalItems, Map<String, Integer> mapping, String fileName) {
        this.batchRequestId = batchRequestId;
        this.customerId = customerId;
        this.userId = userId;
        this.name = name;
        this.numRows = numRows;
        this.numColumns = numColumns;
        this.phoneNumberColumnId = phoneNumberColumnId;
        this.totalItems = totalItems;
        this.mapping = mapping;
        this.fileName = fileName;
    }

    /**
     * A batch over the messages of a campaign: one row per message.
     */
    public OneOnOneBatchRequest(int batchRequestId, int customerId, int userId, String name, int totalItems, int campaignId) {
        // Passes totalItems as both numRows and totalItems, 0 for numColumns and
        // phoneNumberColumnId, and null for mapping and fileName: a batch over 250 messages gets
        // numRows 250, totalItems 250 and numColumns 0.
        this(batchRequestId, customerId, userId, name, totalItems, 0, 0, totalItems, null, null);
        // Set after this(...), which must be the first statement and does not take a campaign id.
        this.campaignId = campaignId;
    }
}
