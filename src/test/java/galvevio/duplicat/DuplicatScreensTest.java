package galvevio.duplicat;

import static galvevio.duplicat.Start.addContact;
import static galvevio.duplicat.Start.describe;
import static galvevio.duplicat.Start.idleUntil;
import static galvevio.duplicat.Start.launch;
import static galvevio.duplicat.Start.open;
import static galvevio.duplicat.Start.phoneContacts;
import static galvevio.duplicat.Start.rowText;
import static galvevio.duplicat.Start.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.tamir7.contacts.Contact;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What a user does with the app, each driven from the launcher through its own screens, with the stand-in
 * contacts provider filled as the example contacts file fills it.
 */
@RunWith(RobolectricTestRunner.class)
public class DuplicatScreensTest {

    @Before
    public void fillPhone() {
        // A fresh provider per test. The contacts below give 2 full, 4 name, 4 phone and 2 unique
        // contacts, as analyzeOpensDetailsWithTheCounts expects.
        Start.setUpPhone();
        addContact("Ann Lee", "+1 555 0101", "ann@example.com");
        addContact("Ann Lee", "+1 555 0101", "ann@example.com");
        addContact("Bob Stone", "+1 555 0202");
        addContact("Bob Stone", "+1 555 0303", "bob@example.com");
        addContact("Carol", "+1 555 0404");
        addContact("Caroline", "+1 555 0404", "caroline@example.com");
        addContact("Dan Wu", "dan@example.com");
        // No name row is added. The app's lists show this contact under its number, while names()
        // reads its name as "".
        addContact("", "+1 555 0505");
    }

    @Test
    public void launchOpensMainWhenAllowedAndStaysWhenDenied() {
        // When denied, the splash shows a toast, starts nothing and stays open.
        Activity splash = launch(false);
        assertEquals("Permission DENIED", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        // When allowed, the splash starts MainActivity with fromSplash set to true and finishes
        // itself.
        splash = launch(true);
        assertTrue(open(splash, MainActivity.class).getIntent().getBooleanExtra("fromSplash", false));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void mainScreenShowsItsRowsAndTheContactsCount() {
        MainActivity main = open(launch(true), MainActivity.class);
        ListView list = main.findViewById(R.id.mainListView);
        // The count 8 is the number of contacts fillPhone adds.
        assertEquals(Arrays.asList("Analyze: find duplicates", "Contacts: all 8 contacts", "Backup: coming soon"),
                rows(list, R.id.titleTextView, R.id.descriptionTextView));
        assertTrue(main.findViewById(R.id.bannerView) instanceof AdView);
    }

    @Test
    public void contactsListsEveryContactWithItsFirstDetail() {
        // A ninth contact with no details shows "No Details" as its description.
        addContact("Fay");
        AllContactsActivity all = open(click(main(), 1), AllContactsActivity.class);
        assertEquals("All contacts", ((TextView) all.findViewById(R.id.tvAllContactsTitle)).getText().toString());
        // A phone number is shown in preference to an e-mail; Dan Wu, who has only an e-mail,
        // shows that.
        assertEquals(Arrays.asList("Ann Lee: +1 555 0101", "Ann Lee: +1 555 0101", "Bob Stone: +1 555 0202",
                        "Bob Stone: +1 555 0303", "Carol: +1 555 0404", "Caroline: +1 555 0404", "Dan Wu: dan@example.com",
                        "+1 555 0505: +1 555 0505", "Fay: No Details"),
                rows(all.findViewById(R.id.allContactsListView), R.id.tvTitleAllContacts, R.id.tvDescriptionAllContacts));
    }

    @Test
    public void analyzeOpensDetailsWithTheCounts() {
        // Full: the two Ann Lees. Name: Ann Lee ×2 plus Bob Stone ×2. Phone: +1 555 0101 ×2 plus
        // +1 555 0404 ×2. Unique: Dan Wu and the nameless contact.
        assertEquals(Arrays.asList("Unique contacts: there are 2 contacts", "Full duplicate: there are 2 contacts",
                        "Name duplicate: there are 4 contacts", "Phone duplicate: there are 4 contacts"),
                rows(analyze().findViewById(R.id.detailsListView), R.id.titleTextView, R.id.descriptionTextView));
    }

    @Test
    public void uniqueContactsListsOnlyThoseInNoGroup() {
        AllContactsActivity unique = open(click(analyze(), 0), AllContactsActivity.class);
        assertEquals("Unique contacts", ((TextView) unique.findViewById(R.id.tvAllContactsTitle)).getText().toString());
        assertEquals(Arrays.asList("Dan Wu", "+1 555 0505"),
                rows(unique.findViewById(R.id.allContactsListView), R.id.tvTitleAllContacts));

        // With only two Eves who share a name, every contact is in a group. The Unique row then
        // shows a dialog instead of opening a screen.
        Start.setUpPhone();
        addContact("Eve", "+1 555 0606");
        addContact("Eve", "+1 555 0707");
        Activity details = click(analyze(), 0);
        assertEquals("There are none unique duplicate contacts", dialogText(R.id.tvDialog));
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    @Test
    public void duplicateGroupsAreListedByKindAndAnEmptyKindShowsItsDialog() {
        DetailsActivity details = analyze();
        // Each row reads "title: description amount". A full group shows its name and number. Name
        // groups show an empty description, hence the two spaces. Phone groups are titled by the
        // shared number.
        assertEquals(Arrays.asList("Full duplicate", "Ann Lee: +1 555 0101 x2"), groups(details, 1));
        assertEquals(Arrays.asList("Name duplicate", "Ann Lee:  x2", "Bob Stone:  x2"), groups(details, 2));
        assertEquals(Arrays.asList("Phone duplicate", "+1 555 0101:  x2", "+1 555 0404:  x2"), groups(details, 3));

        // Two Eves with different numbers are name duplicates only, so the Full row has nothing to
        // open.
        Start.setUpPhone();
        addContact("Eve", "+1 555 0606");
        addContact("Eve", "+1 555 0707");
        click(analyze(), 1);
        assertEquals("There are none full duplicate contacts", dialogText(R.id.tvDialog));
    }

    @Test
    public void mergeAllChangesThePhonesContactsByKind() {
        List<String> all = names();
        // remove drops only the first "Ann Lee", so after the full merge one Ann Lee is expected
        // to remain and everything else is kept in order.
        all.remove("Ann Lee");
        assertEquals(all, mergeAll(1, "full"));

        // fillPhone is called directly to start each merge from a new provider holding the same
        // eight contacts.
        fillPhone();
        mergeAll(2, "name");
        // Only the name groups change: the two Ann Lees become one, and the first Bob Stone gains
        // the second's number and e-mail. Carol and Caroline are untouched.
        assertEquals(Arrays.asList("Ann Lee [+1 555 0101, ann@example.com]",
                "Bob Stone [+1 555 0202, +1 555 0303, bob@example.com]", "Carol [+1 555 0404]",
                "Caroline [+1 555 0404, caroline@example.com]", "Dan Wu [dan@example.com]", " [+1 555 0505]"),
                describe(phoneContacts()));

        fillPhone();
        // Merging by phone keeps one Ann Lee, since her name already holds the other's. Carol and
        // Caroline become "Carol OR Caroline". The Bob Stones, who share no number, stay apart.
        assertEquals(Arrays.asList("Ann Lee", "Bob Stone", "Bob Stone", "Carol OR Caroline", "Dan Wu", ""),
                mergeAll(3, "phone"));
        assertTrue(describe(phoneContacts()).contains("Carol OR Caroline [+1 555 0404, caroline@example.com]"));

        fillPhone();
        // Cancelling the Merge all dialog closes it and leaves all eight contacts.
        DuplicatesViewActivity view = open(click(analyze(), 2), DuplicatesViewActivity.class);
        view.findViewById(R.id.MergeAllButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelbtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, names().size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void swipingARowLeftMergesOnlyItsGroup() {
        DuplicatesViewActivity view = open(click(analyze(), 2), DuplicatesViewActivity.class);
        ListView list = view.findViewById(R.id.DuplicatesListView);
        // The row is found by its title, because the order of the groups comes from the app.
        // getChildAt assumes every row is on screen.
        int bob = rows(list, R.id.tvDuplicatesListviewTitle).indexOf("Bob Stone");
        View row = list.getChildAt(bob);
        // The row is tapped before it is swiped.
        list.performItemClick(row, bob, bob);
        swipeLeft(row);
        assertEquals("Merge Specific contact", dialogText(R.id.tvDialog2btns));
        ShadowDialog.getLatestDialog().findViewById(R.id.okbtn).performClick();
        // Only the Bob Stone group is merged; the two Ann Lees remain.
        assertEquals(Arrays.asList("Ann Lee", "Ann Lee", "Bob Stone", "Carol", "Caroline", "Dan Wu", ""), names());

        // A tapped row scrolled out of sight is reused for another group; a swipe on it merges that group.
        Start.setUpPhone();
        // Six name groups of two, enough for the list to scroll.
        for (char name = 'A'; name <= 'F'; name++) {
            addContact("Name " + name);
            addContact("Name " + name);
        }
        view = open(click(analyze(), 2), DuplicatesViewActivity.class);
        list = view.findViewById(R.id.DuplicatesListView);
        row = list.getChildAt(0);
        list.performItemClick(row, 0, 0);
        // After scrolling by two rows, the first child view is rebound to a later group.
        list.scrollListBy(2 * row.getHeight());
        String shown = ((TextView) row.findViewById(R.id.tvDuplicatesListviewTitle)).getText().toString();
        // The view must still be in the list and show a group other than the one at position 0
        // when it was tapped.
        assertTrue(shown, list.indexOfChild(row) >= 0 && !shown.equals(rowText(list, 0, R.id.tvDuplicatesListviewTitle)));
        swipeLeft(row);
        ShadowDialog.getLatestDialog().findViewById(R.id.okbtn).performClick();
        // 12 contacts less one merged pair leaves 11, and the group the row showed now has a
        // single contact.
        assertEquals(11, names().size());
        assertTrue(names().contains(shown) && names().indexOf(shown) == names().lastIndexOf(shown));
    }

    @Test
    public void backupWritesTheVcardsAndOffersThem() throws Exception {
        MainActivity main = main();
        // Row 2 is Backup. The chooser is started only after the export finishes, hence the wait.
        click(main, 2);
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File file = new File(Environment.getExternalStorageDirectory(), "Contacts.vcf");
        String vcf = new String(Files.readAllBytes(file.toPath()));
        assertTrue(vcf, vcf.contains("FN:Caroline") && vcf.contains("TEL:+1 555 0404") && vcf.contains("EMAIL:caroline@example.com"));
        assertTrue(vcf, vcf.contains("FN:Dan Wu"));
        // Splitting on each "BEGIN:VCARD" gives one more piece than there are cards, so 8 cards,
        // one per contact.
        assertEquals(8, vcf.split("BEGIN:VCARD").length - 1);

        // A second backup replaces the first.
        click(main, 2);
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        // The second export gives the same content, so the file is rewritten, not appended to.
        assertEquals(vcf, new String(Files.readAllBytes(file.toPath())));

        // With an empty provider the export shows the error dialog and starts no chooser.
        Start.setUpPhone();
        MainActivity empty = main();
        click(empty, 2);
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Something went wrong in exporting the backup file", dialogText(R.id.tvDialog));
        assertNull(shadowOf(empty).getNextStartedActivity());
    }

    @Test
    public void backOnDetailsOpensMain() {
        DetailsActivity details = analyze();
        details.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back on Details must start MainActivity; open asserts that.
        open(details, MainActivity.class);
    }

    @Test
    public void animatedMergeDialogMergesItsKindAndEndsInClean() {
        DetailsActivity details = analyze();
        // Kind 3 is phone. The dialog merges on its own and then shows an AlertDialog, which the
        // wait looks for.
        new AnimatedMergeDialog(details, 3).show();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog clean = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("All phone duplicate contacts merged!",
                ((TextView) clean.findViewById(android.R.id.message)).getText().toString());
        // The same names are left as after merging all phone duplicates from the Phone duplicate
        // screen.
        assertEquals(Arrays.asList("Ann Lee", "Bob Stone", "Bob Stone", "Carol OR Caroline", "Dan Wu", ""), names());
        clean.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        open(details, MainActivity.class);
    }

    private static void swipeLeft(View row) {
        // Down at x 400, a move to 250, then up at 100, all at y 50 within 100 ms: a 300 px drag
        // to the left dispatched to the row itself.
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400, 50, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 250, 50, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 50, 0));
    }

    private static MainActivity main() {
        return open(launch(true), MainActivity.class);
    }

    private static DetailsActivity analyze() {
        return open(open(click(main(), 0), AnalyzeActivity.class), DetailsActivity.class);
    }

    /**
     * Taps the row at position of the activity's list, as a user would.
     */
    private static <T extends Activity> T click(T activity, int position) {
        // Main's list and Details' list have different ids. Any activity other than MainActivity
        // is taken to be Details.
        ListView list = activity.findViewById(activity instanceof MainActivity ? R.id.mainListView : R.id.detailsListView);
        // getChildAt requires the row at that position to be on screen.
        list.performItemClick(list.getChildAt(position), position, position);
        return activity;
    }

    /**
     * Opens the duplicates view of a kind from Details and returns its title and rows.
     */
    private static List<String> groups(DetailsActivity details, int kind) {
        DuplicatesViewActivity view = open(click(details, kind), DuplicatesViewActivity.class);
        List<String> shown = new ArrayList<>();
        shown.add(((TextView) view.findViewById(R.id.tvDuplicatesLayoutTitle)).getText().toString());
        ListView list = view.findViewById(R.id.DuplicatesListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // rowText builds each row afresh from the adapter, so this reads every position,
            // including rows off screen.
            shown.add(rowText(list, i, R.id.tvDuplicatesListviewTitle) + ": " + rowText(list, i, R.id.tvDuplicatesListviewDescription)
                    + " " + rowText(list, i, R.id.tvDuplicatesListviewAmount));
        }
        // Only the rows after the title are sorted, in natural order, because the group order
        // comes from the app. The sort writes through subList into shown.
        shown.subList(1, shown.size()).sort(null);
        return shown;
    }

    /**
     * Analyzes, opens the duplicates view of a kind, taps Merge all and, once its ad has failed to load, OK,
     * waits for the "merged!" dialog, taps its OK and checks that MainActivity starts. Returns the names left
     * in the phone.
     */
    private static List<String> mergeAll(int kind, String name) {
        DuplicatesViewActivity view = open(click(analyze(), kind), DuplicatesViewActivity.class);
        view.findViewById(R.id.MergeAllButton).performClick();
        assertEquals("Merge all will start now", dialogText(R.id.tvDialog2btns));
        // Runs the tasks the dialog has posted before OK is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.okbtn).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tvDialog) != null);
        assertEquals("All " + name + " duplicate contacts merged!", dialogText(R.id.tvDialog));
        // The "merged!" dialog's button has the id okbutton, not okbtn as in the two-button
        // dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.okbutton).performClick();
        open(view, MainActivity.class);
        return names();
    }

    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if the latest dialog has been dismissed.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * The display names of the phone's contacts, in the order they were added.
     */
    private static List<String> names() {
        List<String> names = new ArrayList<>();
        // The contacts are read from the provider, so the result reflects every merge and delete
        // made so far.
        for (Contact contact : phoneContacts()) {
            names.add(contact.getDisplayName());
        }
        return names;
    }
}
