/*
 * Holds the settings for an import whose source is a phone book, filled from JSON whose snake_case
 * keys Jackson maps onto the three fields. It adds a phone book id, folder id and filter text to
 * the inherited database import settings.
 */
package upm.smsplatform.mobius.importer.model.source;

import com.fasterxml.jackson.annotation.JsonProperty;

import upm.smsplatform.mobius.importer.source.PhoneBookSource;
import upm.smsplatform.mobius.importer.source.SourceType;

@SuppressWarnings("WeakerAccess")
public class PhoneBookSourceImportParams extends DatabaseSourceImportParams implements PhoneBookSource {
    /**
     * Boxed types let an absent JSON key stay null instead of becoming zero.
     */
    @JsonProperty("phone_book_id")
    private Integer phoneBookId;
    @JsonProperty("folder_id")
    private Integer folderId;
    @JsonProperty("phone_book_filter")
    private String phoneBookFilter;

    public Integer getPhoneBookId() {
        return phoneBookId;
    }

    public void setPhoneBookId(Integer phoneBookId) {
        this.phoneBookId = phoneBookId;
    }

    public Integer getFolderId() {
        return folderId;
    }

    public void setFolderId(Integer folderId) {
        this.folderId = folderId;
    }

    public String getPhoneBookFilter() {
        return phoneBookFilter;
    }

    public void setPhoneBookFilter(String phoneBookFilter) {
        this.phoneBookFilter = phoneBookFilter;
    }

    @Override
    public SourceType getSourceType() {
        // Fixed whatever the field values are, so callers can choose phone-book handling from the
        // type alone.
        return SourceType.SourceTypePhoneBook;
    }

    @Override
    public String toString() {
        // Includes the inherited random field beside this class's own fields.
        return "PhoneBookSourceImportParams [random=" + random + ", phoneBookId=" + phoneBookId + ", folderId="
                + folderId + ", phoneBookFilter=" + phoneBookFilter + "]";
    }

}
