package upm.smsplatform.mobius.importer.dao.entities;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * Returned by createNumberLookupPartition. Its taskId is passed to tempNumberLookupMove.
 */
@Getter
@ToString
@RequiredArgsConstructor
public class NumberLookupPartitionInfo {
    final int taskId;
    final int partitionId;
}
