package galvevio.duplicat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.contacts.ContactsProvider;
import com.github.tamir7.contacts.Contact;
import com.github.tamir7.contacts.Contacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The start: does the host's part to run the app under Robolectric. It registers the stand-in contacts
 * provider, fills it from the file named by -Dcontacts (one contact a line: name; details, where a detail
 * with an @ is an e-mail and any other a phone number), launches the app from its launcher entry, allows
 * its permission request, lets the splash pass and prints the main screen's rows. Its helpers serve the
 * tests too. Run it with: mvn -q test -Dtest=Start -Dcontacts=src/test/java/galvevio/duplicat/contacts.txt
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        setUpPhone();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("contacts")))) {
            if (!line.trim().isEmpty()) {
                String[] fields = line.split(";");
                String[] details = Arrays.copyOfRange(fields, 1, fields.length);
                addContact(fields[0].trim(), details);
            }
        }
        Activity main = open(launch(true), MainActivity.class);
        for (String row : rows(main.findViewById(R.id.mainListView), R.id.titleTextView, R.id.descriptionTextView)) {
            System.out.println(row);
        }
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void setUpPhone() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /**
     * Adds a contact as the phone's contacts app would: a raw contact, a name row unless the name is
     * empty, and a phone or e-mail row for each detail.
     */
    static long addContact(String name, String... details) {
        long id = ContentUris.parseId(context().getContentResolver().insert(RawContacts.CONTENT_URI, new ContentValues()));
        if (!name.isEmpty()) {
            addRow(id, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name);
        }
        for (String detail : details) {
            if (detail.contains("@")) {
                addRow(id, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, detail.trim());
            } else {
                addRow(id, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, detail.trim());
            }
        }
        return id;
    }

    private static void addRow(long id, String mimeType, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, id);
        values.put(Data.MIMETYPE, mimeType);
        values.put(column, value);
        context().getContentResolver().insert(Data.CONTENT_URI, values);
    }

    /**
     * Launches the app from its launcher entry, answers its permission request, where it makes one, with
     * allow or deny as a user would, and lets the 2 s splash delay pass.
     */
    static Activity launch(boolean allow) {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        Activity splash;
        try {
            splash = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        if (request != null) {
            // The request shows the system's permission screen; the user answers it.
            shadowOf(splash).getNextStartedActivity();
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (allow) {
                shadowOf(splash.getApplication()).grantPermissions(request.requestedPermissions);
            }
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        return splash;
    }

    /**
     * Starts the activity that from has asked for, as the system would, after checking that it is cls.
     */
    static <T extends Activity> T open(Activity from, Class<T> cls) {
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(intent.toString(), intent.getComponent().getClassName().equals(cls.getName()));
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Runs the main looper's due tasks until done holds, for at most 10 s; work that the app's threads
     * post reaches the main looper in that time.
     */
    static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("waited 10 s", done.getAsBoolean());
    }

    /**
     * The phone's contacts as the app reads them.
     */
    static List<Contact> phoneContacts() {
        Contacts.initialize(context());
        return Contacts.getQuery().find();
    }

    /**
     * Each contact as its name and its phone numbers and e-mails.
     */
    static List<String> describe(List<Contact> contacts) {
        List<String> described = new ArrayList<>();
        for (Contact contact : contacts) {
            List<String> details = new ArrayList<>();
            contact.getPhoneNumbers().forEach(phone -> details.add(phone.getNumber()));
            contact.getEmails().forEach(email -> details.add(email.getAddress()));
            described.add(contact.getDisplayName() + " " + details);
        }
        return described;
    }

    /**
     * Each row of the list as the texts of its views ids, joined by ": ".
     */
    static List<String> rows(ListView list, int... ids) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (int id : ids) {
                row.append(row.length() == 0 ? "" : ": ").append(rowText(list, i, id));
            }
            shown.add(row.toString());
        }
        return shown;
    }

    static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }
}
