/*
 * Mutable holder for one phone number: its id, text, search request id, start and end timestamps,
 * status and an array of request ids.
 */
package upm.smsplatform.mobius.importer.dao.entities;

import java.sql.Timestamp;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
public class OneOnOnePhoneNumber {

    private Long phoneNumberId;
    private String phoneNumber;
    private Integer searchRequestId;
    private Timestamp startTs;
    private Timestamp endTs;
    private Integer status;
    private Long[] requestId;

}
