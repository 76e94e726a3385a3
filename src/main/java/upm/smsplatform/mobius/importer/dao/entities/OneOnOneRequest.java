/*
 * Mutable holder for a request: id, name, status, timeframe text, requested and found values,
 * customer and web user ids, and creation time, with Lombok accessors.
 */
package upm.smsplatform.mobius.importer.dao.entities;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter

@ToString
public class OneOnOneRequest {

    private Long id;
    private String name;
    private Integer status;
    private String timeframe;
    private Integer requested;
    private Integer found;
    private Long customerId;
    private Long webUserId;
    private LocalDateTime createTs;

}
