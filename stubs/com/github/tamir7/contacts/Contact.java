// Stand-in for the Contacts library (com.github.tamir7.contacts), which no registry here serves: one
// contact as Query.find() reads it.
package com.github.tamir7.contacts;

import java.util.ArrayList;
import java.util.List;

/**
 * One contact as Query.find() fills it; a null display name becomes an empty string.
 */
public final class Contact {

    public enum Field {
        ContactId,
        DisplayName,
        PhoneNumber,
        PhoneNormalizedNumber,
        Email
    }

    private final Long id;
    private final String displayName;
    private final List<PhoneNumber> phoneNumbers = new ArrayList<>();
    private final List<Email> emails = new ArrayList<>();

    Contact(Long id, String displayName) {
        this.id = id;
        this.displayName = displayName == null ? "" : displayName;
    }

    public Long getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    public List<Email> getEmails() {
        return emails;
    }
}
