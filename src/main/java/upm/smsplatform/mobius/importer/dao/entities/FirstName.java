/*
 * Maps a first_names row with first_name_id as its Id column. gender carries no Column annotation,
 * unlike the other two fields.
 */
package upm.smsplatform.mobius.importer.dao.entities;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import upm.commons.jdbc.annotation.Column;
import upm.commons.jdbc.annotation.Id;
import upm.commons.jdbc.annotation.Table;

@Getter
@Setter
@ToString
@Table(name = "first_names")
public class FirstName {
    @Id @Column(name = "first_name_id")
    int id;

    @Column(name = "first_name")
    String firstName;

    String gender;
}
