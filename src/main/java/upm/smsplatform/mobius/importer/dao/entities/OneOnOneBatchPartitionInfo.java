/*
 * Immutable pair of a batch request id and a partition id, with Lombok constructor, getters and
 * toString.
 */
package upm.smsplatform.mobius.importer.dao.entities;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@ToString
@AllArgsConstructor
@Getter
public class OneOnOneBatchPartitionInfo {
    final int batchRequestId;
    final int partitionId;
}
