// Stand-in for the phone's contacts provider (authority com.android.contacts), a device part that is not
// rebuilt here. The start and the tests register it with Robolectric. It keeps the contacts in memory and
// answers only what the app and the start call: inserts of raw contacts and of name, phone and e-mail rows,
// queries of the contacts, of the data rows and of a contact's raw contacts, the deletion of a
// contact and a contact's vCard.
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;

public class ContactsProvider extends ContentProvider {

    // Raw contact id to contact id. Each raw contact is a contact of its own, whose ids are counted apart
    // from the raw contacts' as on a phone; a contact's id is also its lookup key.
    private final Map<Long, Long> contacts = new LinkedHashMap<>();
    private final List<ContentValues> rows = new ArrayList<>();
    private long nextId = 1;
    private long nextContactId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        if (uri.equals(RawContacts.CONTENT_URI)) {
            contacts.put(id, nextContactId++);
            return ContentUris.withAppendedId(RawContacts.CONTENT_URI, id);
        }
        if (!uri.equals(Data.CONTENT_URI)) {
            throw new UnsupportedOperationException(uri.toString());
        }
        if (!contacts.containsKey(values.getAsLong(Data.RAW_CONTACT_ID))) {
            throw new IllegalArgumentException("no raw contact " + values.get(Data.RAW_CONTACT_ID));
        }
        ContentValues row = new ContentValues(values);
        row.put(Data._ID, id);
        rows.add(row);
        return ContentUris.withAppendedId(Data.CONTENT_URI, id);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        if (uri.equals(RawContacts.CONTENT_URI)) {
            // The one selection made of raw contacts: RawContacts.CONTACT_ID = selectionArgs[0].
            MatrixCursor cursor = new MatrixCursor(new String[]{RawContacts._ID});
            Long rawContactId = rawContactId(Long.parseLong(selectionArgs[0]));
            if (rawContactId != null) {
                cursor.addRow(new Object[]{rawContactId});
            }
            return cursor;
        }
        if (uri.equals(Contacts.CONTENT_URI)) {
            MatrixCursor cursor = new MatrixCursor(new String[]{Contacts._ID, Contacts.LOOKUP_KEY});
            for (long contactId : contacts.values()) {
                cursor.addRow(new Object[]{contactId, contactId});
            }
            return cursor;
        }
        if (!uri.equals(Data.CONTENT_URI)) {
            throw new UnsupportedOperationException(uri.toString());
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : rows) {
            long rawContactId = row.getAsLong(Data.RAW_CONTACT_ID);
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case Data.CONTACT_ID:
                        values[i] = contacts.get(rawContactId);
                        break;
                    case Data.DISPLAY_NAME:
                        values[i] = displayName(rawContactId);
                        break;
                    default:
                        values[i] = row.get(projection[i]);
                }
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!Contacts.CONTENT_URI.equals(ContentUris.removeId(uri))) {
            throw new UnsupportedOperationException(uri.toString());
        }
        Long rawContactId = rawContactId(ContentUris.parseId(uri));
        if (rawContactId == null) {
            return 0;
        }
        contacts.remove(rawContactId);
        rows.removeIf(row -> row.getAsLong(Data.RAW_CONTACT_ID).equals(rawContactId));
        return 1;
    }

    /**
     * Contacts.CONTENT_VCARD_URI/lookup key gives that contact's vCard. Its length is not declared, as a
     * phone's provider, which streams it, does not declare it.
     */
    @Override
    public synchronized AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        Long rawContactId = rawContactId(Long.parseLong(uri.getLastPathSegment()));
        if (rawContactId == null) {
            throw new FileNotFoundException(uri.toString());
        }
        VCard vcard = new VCard();
        vcard.setFormattedName(displayName(rawContactId));
        for (ContentValues row : rows) {
            if (!row.getAsLong(Data.RAW_CONTACT_ID).equals(rawContactId)) {
                continue;
            }
            if (Phone.CONTENT_ITEM_TYPE.equals(row.getAsString(Data.MIMETYPE))) {
                vcard.addTelephoneNumber(row.getAsString(Phone.NUMBER));
            } else if (Email.CONTENT_ITEM_TYPE.equals(row.getAsString(Data.MIMETYPE))) {
                vcard.addEmail(row.getAsString(Email.ADDRESS));
            }
        }
        byte[] bytes = Ezvcard.write(vcard).version(VCardVersion.V3_0).prodId(false).go()
                .getBytes(StandardCharsets.UTF_8);
        try {
            File file = File.createTempFile("vcard", ".vcf", getContext().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            return new AssetFileDescriptor(
                    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException(uri.toString());
    }

    /**
     * The raw contact of the contact, or null when there is no such contact.
     */
    private Long rawContactId(long contactId) {
        for (Map.Entry<Long, Long> contact : contacts.entrySet()) {
            if (contact.getValue() == contactId) {
                return contact.getKey();
            }
        }
        return null;
    }

    /**
     * The display name of the raw contact's latest name row, or null when it has none.
     */
    private String displayName(long rawContactId) {
        String name = null;
        for (ContentValues row : rows) {
            if (row.getAsLong(Data.RAW_CONTACT_ID) == rawContactId
                    && StructuredName.CONTENT_ITEM_TYPE.equals(row.getAsString(Data.MIMETYPE))) {
                name = row.getAsString(StructuredName.DISPLAY_NAME);
            }
        }
        return name;
    }
}
