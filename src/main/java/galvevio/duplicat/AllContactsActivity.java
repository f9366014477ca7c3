/*
 * Shows a list of contacts picked by the integer "selected" intent extra: 0 takes Duplicat's
 * unique contacts and 1 takes all of its contacts. arrayHandler turns the chosen list into title
 * and description rows in listData, which AllContactsAdapter then draws in the ListView.
 */
package galvevio.duplicat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;

import com.github.tamir7.contacts.Contact;
import com.github.tamir7.contacts.Email;
import com.github.tamir7.contacts.PhoneNumber;

import java.util.ArrayList;
import java.util.List;

public class AllContactsActivity extends AppCompatActivity {

    Duplicat duplicat;
    List<Contact> contacts;
    List<AllContactsDataItem> listData;


    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_contacts);

        duplicat = Duplicat.getSingleton();
        // fetchContact is called on the Duplicat instance before either contact getter below is
        // read.
        duplicat.fetchContact(this);

        listData = new ArrayList<>();

        Intent intent = getIntent();
        // -1 is the fallback for a missing extra; DetailsActivity sends the tapped row position
        // and only ever sends 0 to this screen.
        int selected = intent.getIntExtra("selected", -1);

        TextView title = findViewById(R.id.tvAllContactsTitle);

        switch(selected) {
            case -1:
                Log.e("intent to allContacts","WENT WRONG (-1)");
                break;
            case 0:
                contacts = duplicat.getUniqueContacts();
                arrayHandler(contacts);
                title.setText("Unique contacts");
                break;
            case 1:
                contacts = duplicat.getContacts();
                arrayHandler(contacts);
                title.setText("All contacts");
                break;
            // Any other value, like -1, adds no rows, so the list is empty and the title keeps its
            // layout text.
            default:
                break;
        }
        ListView listView = findViewById(R.id.allContactsListView);
        AllContactsAdapter adapter = new AllContactsAdapter(this, R.layout.listview_allcontacts, listData);
        listView.setAdapter(adapter);
    }

    // Builds list rows: name (or first detail if unnamed) and first phone number or e-mail
    private void arrayHandler(List<Contact> list) {
        for (Contact c : list) {
            // Example: a contact with no name, no phones and one e-mail gets that address as both
            // title and description.
            String title = "";
            String description;

            if (!c.getDisplayName().isEmpty()) {
                title = c.getDisplayName();
            }

            // A phone number takes priority over an e-mail, and only index 0 of each list is used.
            if (c.getPhoneNumbers().size() != 0) {
                description = c.getPhoneNumbers().get(0).getNumber();
            } else if (c.getEmails().size() != 0) {
                description = c.getEmails().get(0).getAddress();
            } else {
                description = "No Details";
            }

            if (title.equals("")) {
                title = description;
            }

            listData.add(new AllContactsDataItem(title, description));
        }
    }



}
