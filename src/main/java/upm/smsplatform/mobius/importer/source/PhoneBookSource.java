/*
 * Exposes the phone book id, filter text and random value that an import reads.
 */
package upm.smsplatform.mobius.importer.source;

/**
 * Phone book source interface
 */
public interface PhoneBookSource extends Source {
    Integer getPhoneBookId();
    String getPhoneBookFilter();
    Integer getRandom();
}
