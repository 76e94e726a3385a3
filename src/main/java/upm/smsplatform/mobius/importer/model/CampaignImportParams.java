/*
 * Mutable campaign import parameters that Jackson binds from snake_case JSON keys. Four nested
 * objects, one per source kind, sit beside a plain source_type string. Phone add and cut settings
 * and a birthday format string travel with them.
 */
package upm.smsplatform.mobius.importer.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import upm.smsplatform.mobius.importer.model.source.CampaignSourceImportParams;
import upm.smsplatform.mobius.importer.model.source.FileSourceImportParams;
import upm.smsplatform.mobius.importer.model.source.HashTagSourceImportParams;
import upm.smsplatform.mobius.importer.model.source.NumberLookupSourceImportParams;

@Setter
@Getter
@ToString
public class CampaignImportParams {
   /**
    * Explicit no-argument constructor that Jackson can use to create the instance before setting
    * fields.
    */
   public CampaignImportParams() {
   }

   @JsonProperty("source_type")
   private String sourceType;

   /**
    * A primitive boolean, so a missing is_draft key leaves it false; the Integer fields stay null
    * instead.
    */
   @JsonProperty("is_draft")
   private boolean isDraftCampaign;

   @JsonProperty("current_campaign_id")
   private Integer currentCampaignId;

   @JsonProperty("user_id")
   Integer userId;

   @JsonProperty("phone_add")
   String phoneAdd;

   @JsonProperty("phone_cut")
   Integer phoneCut;

   @JsonProperty("birthday_format")
   String birthdayFormat;

   @JsonProperty("file")
   FileSourceImportParams fileSourceImportParams;

   /**
    * The phone_book key binds to a HashTagSourceImportParams object.
    */
   @JsonProperty("phone_book")
   HashTagSourceImportParams phoneBookSourceImportParams;

   @JsonProperty("number_lookup")
   NumberLookupSourceImportParams numberLookupSourceImportParams;

   @JsonProperty("campaign")
   CampaignSourceImportParams campaignSourceImportParams;


}
