/*
 * Loads the device contacts through the Contacts library and sorts them into three kinds of
 * duplicate groups: by first phone number, by display name and by an exact match on name, phones
 * and emails. It then merges or deletes those duplicates through the contacts provider.
 * findDuplicates must run before any getter or mergeAll call, because it builds the three maps and
 * the unique list that those methods read; once its worker thread ends, the maps hold only groups
 * of two or more. Progress and completion reach a DuplicatDelegate through runOnUiThread. getVCF
 * exports every contact's vCard into one file on external storage.
 */
package galvevio.duplicat;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.util.Log;

import com.github.tamir7.contacts.Contact;
import com.github.tamir7.contacts.Contacts;
import com.github.tamir7.contacts.Email;
import com.github.tamir7.contacts.PhoneNumber;
import com.github.tamir7.contacts.Query;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Instances come only from getSingleton, because the constructor is private; all results are kept
 * as fields of that one shared object.
 */
public class Duplicat extends Activity {

    private static Duplicat singleton = null;

    private List<Contact> contacts;          //all contacts
    private List<Contact> uniqueContacts;    //no duplicat contacts
    /**
     * Each key is the first contact of its group, and the same contact is also index 0 of its
     * list, so index 0 is the copy that the delete and merge methods keep.
     */
    private Map<Contact, List<Contact>> fullDupMap;   //all full duplicates key=Contact value=list of duplicats
    private Map<String, List<Contact>> nameDupMap;    //all name duplicates key=contact display name value=List of duplicates
    /**
     * Keyed by the raw text of each contact's first phone number only, not by the normalized
     * number.
     */
    private Map<String, List<Contact>> phoneDupMap;   //all phone duplicates key=contact phone value=List of duplicates

    private Duplicat () {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static Duplicat getSingleton() {
        if (singleton == null)
            singleton = new Duplicat();
        return singleton;
    }

    /**
     * Calls Contacts.initialize with the context before any query is built, then loads the contact
     * list.
     */
    public void fetchContact (Context ctx) {
        Contacts.initialize(ctx);
        fetchContactsArray();
    }

    /**
     * Only ID, display name, phone number, normalized phone and email are requested. Other fields
     * of the returned contacts are not filled.
     */
    private void fetchContactsArray () {
        contacts = new ArrayList<>();
        Query contactQuery = Contacts.getQuery();
        contactQuery.include(
                Contact.Field.ContactId,
                Contact.Field.DisplayName,
                Contact.Field.PhoneNumber,
                Contact.Field.PhoneNormalizedNumber,
                Contact.Field.Email);
        contacts = contactQuery.find();
    }

    /**
     * Runs a query for all fields and keeps no result; no field of this class changes.
     */
    public void fetchContactsForVcf()
    {
        Contacts.getQuery().find();
    }

    /**
     * Reloads the contacts on the calling thread and replaces the result collections with empty
     * ones before the worker starts. Until finishedAnalyzing arrives, the getters see collections
     * that the worker is still filling.
     */
    public void findDuplicates ( final DuplicatDelegate delegate ) {
        fetchContactsArray();
        uniqueContacts = new ArrayList<>();
        fullDupMap = new HashMap<>();
        phoneDupMap = new HashMap<>();
        nameDupMap = new HashMap<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                findAllDuplicates(delegate);
            }
        }).start();
    }

    /**
     * Makes four passes in order: phone, name, full match and unique. Each of the first three
     * passes covers one third of the 0 to 100 progress range. With conSize 0, no loop body runs,
     * so the divisions in the progress posts never execute.
     */
    private void findAllDuplicates( final DuplicatDelegate delegate ) {
        // Snapshot that every pass indexes; conSize is taken from it once, for the progress
        // formula.
        List<Contact> allDup = new ArrayList<Contact>(contacts);
        final int conSize = allDup.size();
        for (int i = 0; i < allDup.size(); i++) {
            // A contact with no phone number never enters phoneDupMap.
            if (allDup.get(i).getPhoneNumbers().size() <= 0) {
                continue;
            }
            // Only the first number counts, compared as exact text. "+1 555" and "555" form
            // separate keys, and two contacts that share only their second numbers are not
            // grouped.
            String phoneNum = allDup.get(i).getPhoneNumbers().get(0).getNumber();
            if (phoneDupMap.containsKey(phoneNum))
                phoneDupMap.get(phoneNum).add(allDup.get(i));
            else {
                phoneDupMap.put(phoneNum, new ArrayList<Contact>());
                phoneDupMap.get(phoneNum).add(allDup.get(i));
            }
            final int finalI = i;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // First third of the range. With conSize 10 and i 4 this gives 100*4/30 = 13.
                    delegate.updateCurrentCount((int) (100.0 * finalI / (conSize * 3)));
                }
            });
        }
        // Loops over a copy of the key set, because removing from a HashMap while iterating its
        // own key set throws ConcurrentModificationException.
        for (String key : new HashSet<>(phoneDupMap.keySet()))
            if (phoneDupMap.get(key).size() < 2)
                phoneDupMap.remove(key);

        for (int i = 0; i < conSize; i++) {
            // HashMap accepts a null key, so contacts whose display name is null are grouped
            // together under null.
            String name = allDup.get(i).getDisplayName();


            if (nameDupMap.containsKey(name))
                nameDupMap.get(name).add(allDup.get(i));
            else {
                nameDupMap.put(name, new ArrayList<Contact>());
                nameDupMap.get(name).add(allDup.get(i));
            }
            final int finalI = i;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Second third of the range. With conSize 10 and i 4 this gives 100*14/30 =
                    // 46.
                    delegate.updateCurrentCount((int) (100.0 * (conSize + finalI) / (conSize * 3)));
                }
            });
        }
        for (String key : new HashSet<>(nameDupMap.keySet()))
            if (nameDupMap.get(key).size() < 2)
                nameDupMap.remove(key);

        // Compares each contact with the first member of every group found so far. The cost grows
        // with the number of contacts times the number of groups.
        for (int i = 0; i < allDup.size(); i++) {

            boolean isDup = false;
            for (Contact cur : fullDupMap.keySet()) {
                if( fullDupCompare(allDup.get(i) , cur) ) {
                    fullDupMap.get(cur).add(allDup.get(i));
                    isDup = true;
                    break;
                }
            }
            if (!isDup) {
                // No group matched, so this contact starts a new group as both its key and its
                // first element.
                fullDupMap.put(allDup.get(i), new ArrayList<Contact>());
                fullDupMap.get(allDup.get(i)).add(allDup.get(i));
            }

            final int finalI = i;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Last third of the range. With conSize 10 and i 9 this gives 100*29/30 = 96.
                    delegate.updateCurrentCount((int) (100.0 * (2 * conSize + finalI) / (conSize * 3)));
                }
            });

        }
        for (Contact key : new HashSet<Contact>(fullDupMap.keySet()))
            if (fullDupMap.get(key).size() < 2)
                fullDupMap.remove(key);

        // A contact is unique only if it appears in no group. containsKey on fullDupMap matches
        // only a group's key contact. The other members share that contact's display name, so the
        // name check already excludes them.
        for (int i = 0; i < allDup.size(); i++) {
            boolean phoneDup = false, nameDup = false, fullDup = false;

            try {
                // For a contact with no phones, get(0) throws. The exception is caught and
                // phoneDup stays false.
                phoneDup = phoneDupMap.containsKey(allDup.get(i).getPhoneNumbers().get(0).getNumber());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            nameDup = nameDupMap.containsKey(allDup.get(i).getDisplayName());


            fullDup = fullDupMap.containsKey(allDup.get(i));

            if (!phoneDup && !nameDup && !fullDup) {
                uniqueContacts.add(allDup.get(i));
            }

        }

        // Posted after every progress update from this thread. The UI thread runs these posts in
        // order, so finishedAnalyzing comes last.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.finishedAnalyzing();
            }
        });
    }

    /**
     * List.equals depends on order, so the same numbers stored in a different order do not match.
     * Element matching relies on the library's equals for PhoneNumber and Email.
     */
    private boolean fullDupCompare ( Contact c1, Contact c2) {
        return c1.getDisplayName().equals(c2.getDisplayName()) &&
                c1.getPhoneNumbers().equals(c2.getPhoneNumbers()) &&
                c1.getEmails().equals(c2.getEmails());
    }

    /**
     * Returns the first number of c2, in c2's order, that c1 also holds, or null when they share
     * none.
     */
    private String phoneDupCompare ( Contact c1, Contact c2 ) {
        for (PhoneNumber cur : c2.getPhoneNumbers())
            if (c1.getPhoneNumbers().contains(cur)) {
                return cur.getNumber();
            }
        return null;
    }

    /**
     * Exact, case-sensitive match: "Ann" and "ann" are different names.
     */
    private boolean nameDupCompare ( Contact c1, Contact c2 ) {
        return c1.getDisplayName().equals(c2.getDisplayName());
    }

    /**
     * Null until fetchContact or findDuplicates has run. The live list is returned, not a copy.
     */
    public List<Contact> getContacts () {
        return contacts;
    }

    /**
     * Null until findDuplicates runs; filled only in the worker's final pass.
     */
    public List<Contact> getUniqueContacts() {
        return uniqueContacts;
    }

    public Map<Contact, List<Contact>> getFullDupMap () {
        return fullDupMap;
    }

    public Map<String, List<Contact>> getPhoneDupMap () {
        return phoneDupMap;
    }

    public Map<String, List<Contact>> getNameDupMap () {
        return nameDupMap;
    }

    /**
     * Needs a prior fetch, since contacts starts as null.
     */
    public int getContactsCount () {
        return contacts.size();
    }

    public int getUniqueCount () {
        return uniqueContacts.size();
    }

    /**
     * Counts every member, including the copy that is kept: groups of 3 and 2 give 5.
     */
    public int getFullDupCount () {
        int ans = 0;
        for (List<Contact> cur : fullDupMap.values())
            ans += cur.size();
        return ans;
    }

    public int getPhoneDupCount () {
        int ans = 0;
        for (List<Contact> cur : phoneDupMap.values())
            ans += cur.size();
        return ans;
    }

    public int getNameDupCount () {
        int ans = 0;
        for (List<Contact> cur : nameDupMap.values())
            ans += cur.size();
        return ans;
    }

    /**
     * Deletes the aggregate contact row whose id is the contact's id. The number of rows removed
     * is logged at error level.
     */
    public void deleteSpecificContact (Context ctx, Contact c) {
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Long.toString(c.getId()));
        int contactsDeleted = ctx.getContentResolver().delete(uri, null, null);

        Log.e("DELETE: ",Integer.toString(contactsDeleted));
    }

    /**
     * Keeps index 0, the group's key contact, and deletes the rest. A list of one or zero entries
     * deletes nothing.
     */
    public void deleteSpecificFullDup (Context ctx, List<Contact> conList) {

        for (int i = 1; i < conList.size(); i++)
            deleteSpecificContact(ctx, conList.get(i));

    }

    /**
     * Keeps the first contact and folds each other contact into it, then deletes that other
     * contact. first is the in-memory object, so its name does not change between iterations.
     * Names A, B and C therefore insert "A OR B" and then "A OR C".
     */
    public void mergeSpecificPhoneDup (Context ctx, List<Contact> conList) {

        Contact first = conList.get(0);

        for (int i = 1; i < conList.size(); i++) {
            String newname = "";

            // Substring test: merging "Bob" into "Bobby" adds no name row.
            if (!first.getDisplayName().contains(conList.get(i).getDisplayName())) {
                newname = first.getDisplayName() + " OR " + conList.get(i).getDisplayName();
                updateContact(ctx, newname, "", "", first.getId());
            }

            // Each email that first lacks is added as its own new data row.
            for (Email e : conList.get(i).getEmails()) {
                if (!first.getEmails().contains(e)) {
                    updateContact(ctx, "", "", e.getAddress(), first.getId());
                }
            }
            deleteSpecificContact(ctx, conList.get(i));
        }
    }

    /**
     * Keeps the first contact. It copies over every phone number and email that first lacks, then
     * deletes the other contact. Each copied phone is stored with the home type.
     */
    public void mergeSpecificNameDup(Context ctx, List<Contact> conList) {
        Contact first = conList.get(0);
        for (int i = 1; i < conList.size(); i++) {

            for (PhoneNumber phone : conList.get(i).getPhoneNumbers()) {
                if (!first.getPhoneNumbers().contains(phone)) {
                    updateContact(ctx, "", phone.getNumber(), "", first.getId());
                }
            }

            for (Email e : conList.get(i).getEmails()) {
                if (!first.getEmails().contains(e)) {
                    updateContact(ctx, "", "", e.getAddress(), first.getId());
                }
            }
            deleteSpecificContact(ctx, conList.get(i));
        }
    }

    /**
     * An empty string skips that field. Each non-empty field inserts a new data row into the
     * contact's first raw contact and does not change existing ones. A null id fails on unboxing
     * inside the try and is only printed.
     */
    public static void updateContact(Context ctx, String name, String number, String email, Long id) {
        try {
            ContentResolver cr = ctx.getContentResolver();

            long contactId = id;

            ContentValues values;
            Log.i("contact id", "" + contactId);

            // Data rows belong to a raw contact, whose id is not the contact's id.
            Cursor rawContacts = cr.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID},
                    ContactsContract.RawContacts.CONTACT_ID + "=?", new String[]{Long.toString(contactId)}, null);
            // With no raw contact for this id, moveToFirst returns false and getLong throws. The
            // exception is caught below and nothing is inserted.
            rawContacts.moveToFirst();
            long rawContactId = rawContacts.getLong(0);
            rawContacts.close();


            // A null argument here throws inside the try and is only printed.
            if (!name.equals("")) {
                values = new ContentValues();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);

                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
                cr.insert(ContactsContract.Data.CONTENT_URI, values);
            }

            if (!number.equals("")) {
                values = new ContentValues();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);

                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
                cr.insert(ContactsContract.Data.CONTENT_URI, values);
            }

            if (!email.equals("")) {
                values = new ContentValues();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);

                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.Email.DATA, email);
                values.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM);
                cr.insert(ContactsContract.Data.CONTENT_URI, values);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * max is the number of contacts to delete, the sum of size - 1 over all groups. It is taken
     * before the thread starts, so the last progress post reaches 100. Groups of 3 and 2 give max
     * 3 and progress 33, 66, 100.
     */
    public void mergeAllFull(final Context ctx, final DuplicatDelegate delegate) {
        int totalDup = 0;
        for (Contact cur : fullDupMap.keySet())
            totalDup += fullDupMap.get(cur).size() - 1;
        final int finalMax = totalDup;
        new Thread(new Runnable() {
            @Override
            public void run() {
                mergeAllFullDup(ctx, delegate, finalMax);
            }
        }).start();
    }

    /**
     * Same max rule as mergeAllFull, over the phone groups.
     */
    public void mergeAllPhone(final Context ctx, final DuplicatDelegate delegate) {
        int totalDup = 0;
        for (String cur : phoneDupMap.keySet())
            totalDup += phoneDupMap.get(cur).size() - 1;
        final int finalMax = totalDup;
        new Thread(new Runnable() {
            @Override
            public void run() {
                mergeAllPhoneDup(ctx, delegate, finalMax);
            }
        }).start();
    }

    /**
     * Same max rule as mergeAllFull, over the name groups.
     */
    public void mergeAllName(final Context ctx, final DuplicatDelegate delegate) {
        int totalDup = 0;
        for (String cur : nameDupMap.keySet())
            totalDup += nameDupMap.get(cur).size() - 1;
        final int finalMax = totalDup;
        new Thread(new Runnable() {
            @Override
            public void run() {
                mergeAllNameDup(ctx, delegate, finalMax);
            }
        }).start();
    }

    /**
     * Deletes all but index 0 of each group and reports progress after each deletion. The maps are
     * left unchanged, so findDuplicates must run again before they reflect the deletions.
     */
    private void mergeAllFullDup( Context ctx, final DuplicatDelegate delegate, final int max) {
        int mergeCount = 0;
        for (List<Contact> cur : fullDupMap.values())
            for (int i = 1; i < cur.size(); i++) {
                deleteSpecificContact(ctx, cur.get(i));
                mergeCount++;
                final int finalMergeCnt = mergeCount;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        delegate.updateCurrentCount((int) (100.0 * finalMergeCnt / max));
                    }
                });
            }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.finishedMerge("full");
            }
        });
    }

    /**
     * Progress moves once per group, by that group's size - 1. Groups of 3 and 2 with max 3 post
     * 66 and then 100, or 33 and then 100, depending on HashMap order.
     */
    private void mergeAllPhoneDup( Context ctx, final DuplicatDelegate delegate, final int max) {

        int mergeCount = 0;
        for (List<Contact> cur : phoneDupMap.values()) {
            mergeCount += cur.size() - 1;
            mergeSpecificPhoneDup(ctx, cur );
            final int finalMergeCnt = mergeCount;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    delegate.updateCurrentCount((int) (100.0 * finalMergeCnt / max));
                }
            });
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.finishedMerge("phone");
            }
        });
    }

    /**
     * Same progress rule as mergeAllPhoneDup, with each group merged by mergeSpecificNameDup.
     */
    private void mergeAllNameDup( Context ctx, final DuplicatDelegate delegate, final int max) {


        int mergeCount = 0;
        for (List<Contact> cur : nameDupMap.values()) {
            mergeCount += cur.size() - 1;
            mergeSpecificNameDup(ctx, cur);
            final int finalMergeCnt = mergeCount;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    delegate.updateCurrentCount((int) (100.0 * finalMergeCnt / max));
                }
            });
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.finishedMerge("name");
            }
        });

    }

    /**
     * Reads one cursor row per contact, with or without a phone number. The first vCard of a run
     * replaces an earlier Contacts.vcf and the others are appended to it.
     */
    public void getVCF( Context context ) {

        String vfile = "";

        // Runs on the calling thread; only the final callback is posted to the UI thread.
        Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        cursor.moveToFirst();

        for (int i = 0; i < cursor.getCount(); i++) {
            String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
            // The lookup key selects one contact's vCard from the provider.
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
            AssetFileDescriptor fd;
            try {
                fd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
                FileInputStream fis = fd.createInputStream();
                // The declared length is usually unknown, so the vCard is read to the end.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] b = new byte[1024];
                for (int n; (n = fis.read(b)) != -1; )
                    bytes.write(b, 0, n);
                String vcard = bytes.toString();
                fis.close(); // closes fd too

                // The path is set only after a successful read. With no contacts, the delegate
                // gets an empty string.
                boolean append = !vfile.equals("");
                vfile = Environment.getExternalStorageDirectory().toString() + File.separator + "Contacts.vcf";
                FileOutputStream mFileOutputStream =
                        new FileOutputStream(vfile, append);
                mFileOutputStream.write(vcard.getBytes());
                mFileOutputStream.close();
                Log.d("Vcard", vcard);
            } catch (Exception e1) {
                // A failed contact is skipped. moveToNext sits outside the try, so the loop still
                // advances to the next row.
                e1.printStackTrace();
            }
            cursor.moveToNext();
        }
        cursor.close();
        final String finalVfile = vfile;
        // The context must implement DuplicatDelegate; any other context throws ClassCastException
        // here.
        final DuplicatDelegate delegate = (DuplicatDelegate)context;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.finishedBackupBuild(finalVfile);
            }
        });
    }


}
