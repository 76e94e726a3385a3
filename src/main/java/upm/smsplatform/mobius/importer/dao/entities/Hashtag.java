/*
 * Maps one src_hashtag row onto a Lombok bean through the commons JDBC annotations, with
 * hashtag_id as the key column held in a field named id.
 */
package upm.smsplatform.mobius.importer.dao.entities;

import java.sql.Timestamp;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import upm.commons.jdbc.annotation.Column;
import upm.commons.jdbc.annotation.Id;
import upm.commons.jdbc.annotation.Table;

/**
 * One hashtag of a customer, a row of src_hashtag in the customer's schema.
 */
@Getter
@Setter
@ToString
@Table(name = "src_hashtag")
public class Hashtag {
    @Id @Column(name = "hashtag_id")
    private int id;

    @Column(name = "hashtag")
    private String hashtag;

    @Column(name = "country_id")
    private int countryId;

    @Column(name = "active")
    private boolean active;

    @Column(name = "create_ts")
    private Timestamp createTs;
}
