package galvevio.duplicat;

import static galvevio.duplicat.Start.addContact;
import static galvevio.duplicat.Start.context;
import static galvevio.duplicat.Start.describe;
import static galvevio.duplicat.Start.idleUntil;
import static galvevio.duplicat.Start.phoneContacts;
import static org.junit.Assert.assertEquals;

import com.github.tamir7.contacts.Contact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The rules that Analyze and the merges rest on, run on Duplicat with contacts in the stand-in provider.
 */
@RunWith(RobolectricTestRunner.class)
public class DuplicatRulesTest {

    @Before
    public void setUpPhone() {
        // Robolectric builds a new in-memory provider here, so each test starts with no contacts.
        Start.setUpPhone();
    }

    @Test
    public void groupsFollowTheirKeysAndUniqueMeansInNoGroup() {
        addContact("Ann", "111", "222", "a@x.org");
        addContact("Ann", "222");              // shares a number with the first Ann, but not her first one
        addContact("Cy", "c@x.org");           // no phone: left out of the phone groups
        addContact("Eve", "333", "e@x.org");
        addContact("Eve", "333", "e@x.org");   // a full duplicate of the first Eve
        addContact("Eve", "333");              // same name and phone, other e-mails: not a full duplicate
        addContact("Hal", "444", "555");
        addContact("Hal", "555", "444");       // same numbers in another order: not a full duplicate
        addContact("Jo", "666");
        addContact("Kay", "666");              // in a phone group only
        Duplicat duplicat = analyze();

        // Each Ann is keyed by her first number, 111 and 222, and each Hal by 444 and 555, so
        // neither pair meets in a phone group. The three Eves share 333.
        assertEquals("{333=[Eve, Eve, Eve], 666=[Jo, Kay]}", groups(duplicat.getPhoneDupMap()));
        assertEquals("{Ann=[Ann, Ann], Eve=[Eve, Eve, Eve], Hal=[Hal, Hal]}", groups(duplicat.getNameDupMap()));
        assertEquals(1, duplicat.getFullDupMap().size());
        List<Contact> full = duplicat.getFullDupMap().values().iterator().next();
        assertEquals(Arrays.asList("Eve [333, e@x.org]", "Eve [333, e@x.org]"), describe(full));
        assertEquals(Arrays.asList("Cy [c@x.org]"), describe(duplicat.getUniqueContacts()));
        // The counts are group members summed by kind: full 2 (the two matching Eves), name 2+3+2
        // = 7, phone 3+2 = 5, and unique 1 (Cy, who is in no group).
        assertEquals(Arrays.asList(2, 7, 5, 1), Arrays.asList(duplicat.getFullDupCount(), duplicat.getNameDupCount(),
                duplicat.getPhoneDupCount(), duplicat.getUniqueCount()));
    }

    @Test
    public void phoneMergeJoinsNamesUnlessTheFirstHoldsTheOtherAndMovesMissingEmails() {
        addContact("Ann", "111", "a@x.org");
        addContact("Anna", "111", "a@x.org", "b@x.org");
        addContact("Bobby", "222");
        addContact("Bob", "222", "b@x.org");
        Duplicat duplicat = analyze();
        duplicat.mergeSpecificPhoneDup(context(), duplicat.getPhoneDupMap().get("111"));
        duplicat.mergeSpecificPhoneDup(context(), duplicat.getPhoneDupMap().get("222"));
        assertEquals(Arrays.asList("Ann OR Anna [111, a@x.org, b@x.org]", "Bobby [222, b@x.org]"), describe(phoneContacts()));
    }

    @Test
    public void nameMergeAddsOnlyThePhonesAndEmailsTheFirstLacks() {
        addContact("Bob", "111", "222", "b@x.org");
        addContact("Bob", "222", "333", "b@x.org", "c@x.org");
        Duplicat duplicat = analyze();
        duplicat.mergeSpecificNameDup(context(), duplicat.getNameDupMap().get("Bob"));
        assertEquals(Arrays.asList("Bob [111, 222, 333, b@x.org, c@x.org]"), describe(phoneContacts()));
    }

    /**
     * Runs Analyze's scan and waits for its finishedAnalyzing on the main looper.
     */
    private static Duplicat analyze() {
        // The flag is a one-element array so the anonymous delegate can set it.
        final boolean[] finished = {false};
        Duplicat duplicat = Duplicat.getSingleton();
        // The contacts are fetched before the scan starts, so the scan sees those the test has
        // just added.
        duplicat.fetchContact(context());
        duplicat.findDuplicates(new DuplicatDelegate() {
            public void updateCurrentCount(int count) {
            }

            public void finishedAnalyzing() {
                finished[0] = true;
            }

            public void finishedMerge(String dupType) {
            }

            public void finishedBackupBuild(String filePath) {
            }
        });
        // The test fails if finishedAnalyzing has not run within idleUntil's 10 s.
        idleUntil(() -> finished[0]);
        return duplicat;
    }

    private static String groups(Map<String, List<Contact>> map) {
        // The TreeMap orders the groups by key, so the string compared does not depend on the
        // map's own order. Members keep their list order.
        Map<String, List<String>> names = new TreeMap<>();
        for (Map.Entry<String, List<Contact>> group : map.entrySet()) {
            List<String> members = new ArrayList<>();
            group.getValue().forEach(contact -> members.add(contact.getDisplayName()));
            names.put(group.getKey(), members);
        }
        return names.toString();
    }
}
