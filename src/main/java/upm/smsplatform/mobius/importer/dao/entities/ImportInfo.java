/*
 * Immutable result of createImport: the import id and its customer id.
 */
package upm.smsplatform.mobius.importer.dao.entities;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@Getter
@ToString
@RequiredArgsConstructor
public class ImportInfo {
    final int importId;
    final int customerId;
}
