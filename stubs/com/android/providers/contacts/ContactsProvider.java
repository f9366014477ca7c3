// Stand-in for the phone's contacts provider (authority com.android.contacts), a device part that is not
// rebuilt here. The start and the tests register it with Robolectric. It keeps the contacts in memory and
// answers only what the app and the start call: inserts of raw contacts and of name, phone and e-mail rows,
// queries of the data and phone rows, the deletion of a contact and a contact's vCard.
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
import android.telephony.PhoneNumberUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;

public class ContactsProvider extends ContentProvider {

    private static final String[] COLUMNS = {Data._ID, Data.CONTACT_ID, Data.RAW_CONTACT_ID, Data.LOOKUP_KEY,
            Data.DISPLAY_NAME, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA4};

    // A raw contact's id is also its contact's id and its lookup key.
    private final Set<Long> contacts = new LinkedHashSet<>();
    private final List<ContentValues> rows = new ArrayList<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        if (uri.equals(RawContacts.CONTENT_URI)) {
            contacts.add(id);
            return ContentUris.withAppendedId(RawContacts.CONTENT_URI, id);
        }
        if (!uri.equals(Data.CONTENT_URI)) {
            throw new UnsupportedOperationException(uri.toString());
        }
        ContentValues row = new ContentValues(values);
        row.put(Data._ID, id);
        if (Phone.CONTENT_ITEM_TYPE.equals(row.getAsString(Data.MIMETYPE))) {
            row.put(Phone.NORMALIZED_NUMBER, PhoneNumberUtils.normalizeNumber(row.getAsString(Phone.NUMBER)));
        }
        rows.add(row);
        return ContentUris.withAppendedId(Data.CONTENT_URI, id);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        String mimeType;
        if (uri.equals(Phone.CONTENT_URI)) {
            mimeType = Phone.CONTENT_ITEM_TYPE;
        } else if (uri.equals(Data.CONTENT_URI)) {
            mimeType = null;
        } else {
            throw new UnsupportedOperationException(uri.toString());
        }
        String[] columns = projection == null ? COLUMNS : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : rows) {
            if (mimeType != null && !mimeType.equals(row.getAsString(Data.MIMETYPE))) {
                continue;
            }
            long contactId = row.getAsLong(Data.RAW_CONTACT_ID);
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                switch (columns[i]) {
                    case Data.CONTACT_ID:
                    case Data.LOOKUP_KEY:
                        values[i] = contactId;
                        break;
                    case Data.DISPLAY_NAME:
                        values[i] = displayName(contactId);
                        break;
                    default:
                        values[i] = row.get(columns[i]);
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
        long contactId = ContentUris.parseId(uri);
        if (!contacts.remove(contactId)) {
            return 0;
        }
        rows.removeIf(row -> row.getAsLong(Data.RAW_CONTACT_ID) == contactId);
        return 1;
    }

    /**
     * Contacts.CONTENT_VCARD_URI/lookup key gives that contact's vCard, with its length declared.
     */
    @Override
    public synchronized AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        long contactId = Long.parseLong(uri.getLastPathSegment());
        if (!contacts.contains(contactId)) {
            throw new FileNotFoundException(uri.toString());
        }
        VCard vcard = new VCard();
        vcard.setFormattedName(displayName(contactId));
        for (ContentValues row : rows) {
            if (row.getAsLong(Data.RAW_CONTACT_ID) != contactId) {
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
                    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, bytes.length);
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
     * The display name of the contact's latest name row, or null when it has none.
     */
    private String displayName(long contactId) {
        String name = null;
        for (ContentValues row : rows) {
            if (row.getAsLong(Data.RAW_CONTACT_ID) == contactId
                    && StructuredName.CONTENT_ITEM_TYPE.equals(row.getAsString(Data.MIMETYPE))) {
                name = row.getAsString(StructuredName.DISPLAY_NAME);
            }
        }
        return name;
    }
}
