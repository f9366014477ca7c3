// Stand-in for the Contacts library (com.github.tamir7.contacts), which no registry here serves: reads the
// phone's contacts through the ContentResolver, one Contact per contact id, filling the included fields.
package com.github.tamir7.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Query {

    private final Context context;
    private final Set<Contact.Field> include = EnumSet.noneOf(Contact.Field.class);

    Query(Context context) {
        this.context = context;
    }

    /**
     * With no field included, find() fills them all. A phone's number is filled by Field.PhoneNumber;
     * with only Field.PhoneNormalizedNumber, the phones are listed but their numbers stay null.
     */
    public Query include(Contact.Field... fields) {
        include.addAll(Arrays.asList(fields));
        return this;
    }

    public List<Contact> find() {
        Set<Contact.Field> fields = include.isEmpty() ? EnumSet.allOf(Contact.Field.class) : include;
        String[] projection = {Data.CONTACT_ID, Data.DISPLAY_NAME, Data.MIMETYPE,
                CommonDataKinds.Email.ADDRESS, CommonDataKinds.Phone.NUMBER};
        Map<Long, Contact> contacts = new LinkedHashMap<>();
        try (Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI, projection, null, null, null)) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                Contact contact = contacts.get(id);
                if (contact == null) {
                    contact = new Contact(fields.contains(Contact.Field.ContactId) ? id : null,
                            fields.contains(Contact.Field.DisplayName) ? cursor.getString(1) : null);
                    contacts.put(id, contact);
                }
                String mimeType = cursor.getString(2);
                if (CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)
                        && (fields.contains(Contact.Field.PhoneNumber) || fields.contains(Contact.Field.PhoneNormalizedNumber))) {
                    contact.getPhoneNumbers().add(new PhoneNumber(
                            fields.contains(Contact.Field.PhoneNumber) ? cursor.getString(4) : null));
                } else if (CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType)
                        && fields.contains(Contact.Field.Email)) {
                    contact.getEmails().add(new Email(cursor.getString(3)));
                }
            }
        }
        return new ArrayList<>(contacts.values());
    }
}
