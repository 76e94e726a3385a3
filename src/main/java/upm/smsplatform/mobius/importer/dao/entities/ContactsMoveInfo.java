/*
 * Result of tempContactsMove: the inserted count plus the lowest and highest contact id, as longs.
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
public class ContactsMoveInfo {
    int inserted;
    long minContactId;
    long maxContactId;
}
