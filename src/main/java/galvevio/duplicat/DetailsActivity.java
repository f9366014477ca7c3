/*
 * Summary screen listing four contact categories with counts from Duplicat, drawn by MainAdapter.
 * Tapping a row sends its position as the "selected" extra: position 0 opens AllContactsActivity,
 * positions 1 to 3 open DuplicatesViewActivity, and a category whose count is zero shows a dialog
 * instead. The back key returns to a new MainActivity.
 */
package galvevio.duplicat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

public class DetailsActivity extends AppCompatActivity {
    Duplicat duplicat;
    List<MainDataItem> listData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);

        duplicat = Duplicat.getSingleton();

        // The order rows are added fixes their positions, which the click switch relies on: 0
        // unique, 1 full, 2 name, 3 phone; reordering these lines would send taps to the wrong
        // screen or check the wrong count.
        listData = new ArrayList<>();
        // Displaying data of duplicates
        listData.add(new MainDataItem("Unique contacts", "there are " + duplicat.getUniqueCount() + " contacts"));
        // Counts are read once here; a full duplicate count of 4, say, shows "there are 4
        // contacts".
        listData.add(new MainDataItem("Full duplicate", "there are " + duplicat.getFullDupCount() + " contacts"));
        listData.add(new MainDataItem("Name duplicate", "there are " + duplicat.getNameDupCount() + " contacts"));
        listData.add(new MainDataItem("Phone duplicate", "there are " + duplicat.getPhoneDupCount() + " contacts"));

        ListView listView = findViewById(R.id.detailsListView);
        MainAdapter adapter = new MainAdapter(this, R.layout.listview_details, listData);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // inside the onclick the input parameter position represent the index of the item clicked.

                // create an intent and add to it the position of the item
                final Intent intent = new Intent();
                intent.putExtra("selected", position);

                // Counts are read again at tap time rather than taken from the row text; a zero
                // count calls alertMessage and opens nothing, and a position outside 0 to 3
                // matches no case.
                switch (position) {
                    case 0:
                        if (duplicat.getUniqueCount() == 0) {
                            alertMessage("unique");
                        } else {
                            intent.setClass(DetailsActivity.this, AllContactsActivity.class);
                            startActivity(intent);
                        }
                        break;
                    case 1:
                        if (duplicat.getFullDupCount() == 0) {
                            alertMessage("full");
                        } else {
                            // Positions 1 to 3 all start DuplicatesViewActivity; only the selected
                            // extra differs between them.
                            intent.setClass(DetailsActivity.this, DuplicatesViewActivity.class);
                            startActivity(intent);
                        }
                        break;
                    case 2:
                        if (duplicat.getNameDupCount() == 0) {
                            alertMessage("name");
                        } else {
                            intent.setClass(DetailsActivity.this, DuplicatesViewActivity.class);
                            startActivity(intent);
                        }
                        break;
                    case 3:
                        if (duplicat.getPhoneDupCount() == 0) {
                            alertMessage("phone");
                        } else {
                            intent.setClass(DetailsActivity.this, DuplicatesViewActivity.class);
                            startActivity(intent);
                        }
                        break;
                }
            }
        });

    }

    /**
     * index is placed into the message, so "full" shows "There are none full duplicate contacts";
     * the custom layout is not wrapped in a scroll view.
     */
    private void alertMessage(String index) {
        View customLayout = getLayoutInflater().inflate(R.layout.custom_dialog, null);

        TextView customText = customLayout.findViewById(R.id.tvDialog);
        Button btnOk = customLayout.findViewById(R.id.okbutton);

        customText.setText("There are none " + index + " duplicate contacts");

        final MaterialDialog mDialog = new MaterialDialog.Builder(this)
                .customView(customLayout, false)
                .show();
        // Taps outside do not close the dialog; the OK button below is the on-screen way to
        // dismiss it.
        mDialog.setCanceledOnTouchOutside(false);

        // The listener is attached after show() and closes the dialog through the final mDialog
        // reference.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.cancel();
            }
        });
    }

    // Back button -> to main activity
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens a new MainActivity and finishes this one. Returning true skips the default
        // back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent().setClass(DetailsActivity.this, MainActivity.class));
            finish();
            return true;
        }
        // Other keys keep the default handling.
        return super.onKeyDown(keyCode, event);
    }
}
