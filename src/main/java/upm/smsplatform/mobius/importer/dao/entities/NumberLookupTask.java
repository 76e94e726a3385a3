/*
 * Immutable record of one row of the task table, with each field annotated with the column it maps
 * to. One constructor takes every column value and leaves the transient product name null and
 * phone book id -1. The other takes a short set that includes the transient values and fills the
 * remaining numbers with -1 and the mapping with null. Lombok generates the getters and toString.
 */
package upm.smsplatform.mobius.importer.dao.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import lombok.Getter;
import lombok.ToString;

import upm.commons.jdbc.annotation.Column;
import upm.commons.jdbc.annotation.Json;
import upm.commons.jdbc.annotation.Table;
import upm.commons.jdbc.annotation.Transient;

@Table(name = "task")
@Getter
@ToString
public class NumberLookupTask {
   @Column(name="task_id")
   private final int taskId;

   @Column(name="customer_id")
   private final int customerId;

   @Column(name="country_id")
   private final int countryId;

   @Column(name="user_id")
   private final int userId;

   @Column(name="task_name")
   private final String taskName;

   @Column(name="task_status")
   private final int taskStatus;

   @Column(name="num_rows")
   private final int numRows;

   @Column(name="num_columns")
   private final int numColumns;

   @Column(name="phone_number_column_id")
   private final int phoneNumberColumnId;

   @Column(name="total_items")
   private final int totalItems;

   @Column(name="nl_product_id")
   private final int nlProductId;

   @Column(name="mapping")
   @JsonProperty("params")
   @Json
   private final Map<String, Integer> mapping;

   @Transient
   private final String productName;

   @Transient
   private final int phoneBookId;


   /**
    * Takes every column value but none of the transient ones.
    */
   public NumberLookupTask(int taskId, int customerId, int countryId,
                           int userId, String taskName, int taskStatus,
                           int numRows, int numColumns, int phoneNumberColumnId,
                           int totalItems, int nlProductId, Map<String, Integer> mapping) {
      this.taskId = taskId;
      this.customerId = customerId;
      this.countryId = countryId;
      this.userId = userId;
      this.taskName = taskName;
      this.taskStatus = taskStatus;
      this.numRows = numRows;
      this.numColumns = numColumns;
      this.phoneNumberColumnId = phoneNumberColumnId;
      this.totalItems = totalItems;
      this.nlProductId = nlProductId;
      // With no product name or phone book given, these take null and -1, the same placeholders
      // the other constructor uses for fields it is not given.
      this.productName = null;
      this.phoneBookId = -1;

      this.mapping = mapping;
   }

   // Fields not given here are set to -1 or null
   public NumberLookupTask(int taskId, int numColumns, int phoneNumberColumnId,
                           String productName, String taskName, int phoneBookId) {
      this.taskId = taskId;
      this.numColumns = numColumns;
      this.phoneNumberColumnId = phoneNumberColumnId;
      this.productName = productName;
      this.taskName = taskName;
      this.phoneBookId = phoneBookId;

      // A value of -1 here cannot be told apart from a real -1 read from the table, so check which
      // constructor built the object.
      this.customerId = -1;
      this.countryId = -1;
      this.userId = -1;
      this.taskStatus = -1;
      this.numRows = -1;
      this.totalItems = -1;
      this.nlProductId = -1;
      this.mapping = null;
   }


}
