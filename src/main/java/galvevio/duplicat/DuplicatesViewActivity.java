/*
 * Lists the duplicate groups that the shared Duplicat singleton found, for one kind chosen by the
 * "selected" intent extra (1 full, 2 name, 3 phone), and lets the user merge them all or one group
 * at a time. onCreate fetches contacts and fills listData from the matching map, one row per map
 * key in the map's iteration order. A tap arms the row for a left swipe that acts on that group
 * only. Merge all goes through a confirm dialog and an optional interstitial ad to startMergeAll,
 * which opens a progress dialog and hands this activity to Duplicat, which then reports through
 * updateCurrentCount and finishedMerge.
 */
package galvevio.duplicat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.jlmd.animatedcircleloadingview.AnimatedCircleLoadingView;
import com.github.tamir7.contacts.Contact;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DuplicatesViewActivity extends AppCompatActivity implements DuplicatDelegate {

    /**
     * Shared singleton that holds the contacts and the duplicate maps; every list row and merge
     * call reads from it.
     */
    Duplicat duplicat;
    /**
     * Rows shown by DuplicatesAdapter; row i matches the i-th key of the selected map as iterated
     * when onCreate ran.
     */
    List<AllContactsDataItem> listData;
    List<Contact> contacts;
    InterstitialAd interstitialAd;
    View dialogView;
    /**
     * Set only in startMergeAll, so updateCurrentCount relies on a merge-all having started first.
     */
    AnimatedCircleLoadingView animatedCircleLoadingView;

    /**
     * Kind of duplicates shown: 1, 2 or 3, or -1 when the intent has no extra, in which case no
     * switch case matches, the list stays empty and merge-all calls nothing on Duplicat.
     */
    int selected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duplicates_view);

        // Initialize all elements
        duplicat = Duplicat.getSingleton();
        // The fetch comes before the switch below reads any duplicate map.
        duplicat.fetchContact(this);
        listData = new ArrayList<>();

        Button MergeAllButton = findViewById(R.id.MergeAllButton);
        MergeAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mergeAllAlert();
            }
        });

        selected = getIntent().getIntExtra("selected",-1);

        TextView tvDuplicatesLayoutTitle = findViewById(R.id.tvDuplicatesLayoutTitle);
        // 1 = Full
        // 2 = Name
        // 3 = Phone
        switch (selected) {
            case 1 :
                fullDupHandler();
                tvDuplicatesLayoutTitle.setText("Full duplicate");
                break;
            case 2 :
                nonDescriptionHandler(duplicat.getNameDupMap());
                tvDuplicatesLayoutTitle.setText("Name duplicate");
                break;
            case 3 :
                nonDescriptionHandler(duplicat.getPhoneDupMap());
                tvDuplicatesLayoutTitle.setText("Phone duplicate");
                break;
        }

        final ListView LV = findViewById(R.id.DuplicatesListView);
        // The adapter gets the same listData instance, already filled by the switch above; rows
        // added after this line would need the adapter to be notified.
        LV.setAdapter(new DuplicatesAdapter(this, R.layout.listview_duplicates, listData));

        LV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // The swipe listener is attached only when a row is tapped, so a row reacts to a
                // left swipe only after one tap, and each tap replaces that row's previous touch
                // listener.
                view.setOnTouchListener(new OnSwipeTouchListener(DuplicatesViewActivity.this) {
                    public void onSwipeLeft() {
                        super.onSwipeLeft();
                        // The row may since have been reused for another group, so its position
                        // is read at the swipe.
                        mergeSpecificHandler(LV.getPositionForView(view));
                    }
                });
            }
        });
    }

    /**
     * Name and phone maps are keyed by a string, which becomes the row title; the description
     * stays empty and the count reads "x" plus the group size, so a key with three contacts shows
     * "x3".
     */
    private void nonDescriptionHandler(Map<String, List<Contact>> map) {
        for (String key : map.keySet()) {
            listData.add(new AllContactsDataItem(key, "", "x" + map.get(key).size()));
        }
    }

    /**
     * Each key contact becomes one row. The description is the first phone number, else the first
     * email, else "No Details", and an empty display name makes the title equal to the
     * description. For example a nameless contact with no phones and one email shows that email
     * twice, and a group of two shows "x2".
     */
    private void fullDupHandler() {
        Map<Contact, List<Contact>> map = duplicat.getFullDupMap();

        for (Contact contact : map.keySet()) {
            String title = "", description;

            if (!contact.getDisplayName().isEmpty())
                title = contact.getDisplayName();

            if (contact.getPhoneNumbers().size() != 0)
                description = contact.getPhoneNumbers().get(0).getNumber();
            else if (contact.getEmails().size() != 0)
                description = contact.getEmails().get(0).getAddress();
            else
                description = "No Details";

            if (title.equals(""))
                title = description;

            listData.add(new AllContactsDataItem(title, description, "x" + map.get(contact).size()));
        }

    }

    /**
     * A new interstitial is built and starts loading on each merge-all press; loading runs
     * asynchronously, so whether it is ready is checked only when OK is pressed.
     */
    private void mergeAllAlert() {

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);

        View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog_2btns, null);
        TextView tvDialog2btns = dialogView.findViewById(R.id.tvDialog2btns);
        final Button okbtn = dialogView.findViewById(R.id.okbtn);
        Button cancelbtn = dialogView.findViewById(R.id.cancelbtn);
        tvDialog2btns.setText("Merge all will start now");
        final MaterialDialog mDialog = new MaterialDialog.Builder(this)
                .customView(dialogView, false)
                .show();

        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the confirm dialog before the ad or the progress dialog appears.
                mDialog.cancel();

                if(interstitialAd.isLoaded()) {
                    Log.e("MergeAll", "Interstitial LOADED!");
                    interstitialAd.show();
                }
                else {
                    startMergeAll(); // no ad to wait for
                    return;
                }

                Log.e("MergeAll", "TRY Interstitial ad");
                // With an ad shown, the merge starts from this listener when the ad is closed.
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                        Log.d("MergeAll", "InterstitialAd wasn't loaded");
                        startMergeAll(); // start the merge anyway
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        Log.d("MergeAll", "InterstitialAd has showed");
                        startMergeAll();// if the interstitial ad closes then merge
                    }
                });

            }
        });

        cancelbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.cancel();
            }
        });

        // Taps outside the dialog don't dismiss it; only the two buttons close it.
        mDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Runs once per confirmed merge-all, after the ad closes or at once when no ad was ready. The
     * progress dialog's view is kept in fields so updateCurrentCount can move the circle, and this
     * activity is passed to Duplicat both as context and as the delegate for progress and
     * completion callbacks.
     */
    private void startMergeAll() {

        MaterialDialog mDialog = new MaterialDialog.Builder(this)
                .title("Mergin...")
                .customView(R.layout.merge_animation,false)
                .show();

        dialogView = mDialog.getView();

        animatedCircleLoadingView = dialogView.findViewById(R.id.merge_circle_loading_view);
        animatedCircleLoadingView.startDeterminate();

        // Same codes as in onCreate: 1 full, 2 name, 3 phone.
        switch (selected) {
            case 1 :
                duplicat.mergeAllFull(this,this);
                break;
            case 2 :
                duplicat.mergeAllName(this,this);
                break;
            case 3 :
                duplicat.mergeAllPhone(this,this);
                break;
        }

        mDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * position is the list row; it becomes a map key by copying the selected map's key set into a
     * list and indexing it, which points at the same group only while the map iterates its keys in
     * the order used when listData was built. Full groups go to deleteSpecificFullDup, name and
     * phone groups to the matching mergeSpecific method.
     */
    private void mergeSpecificHandler(final int position) {

        View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog_2btns, null);
        TextView tvDialog2btns = dialogView.findViewById(R.id.tvDialog2btns);
        final Button okbtn = dialogView.findViewById(R.id.okbtn);
        Button cancelbtn = dialogView.findViewById(R.id.cancelbtn);
        tvDialog2btns.setText("Merge Specific contact");
        final MaterialDialog mDialog = new MaterialDialog.Builder(this)
                .customView(dialogView, false)
                .show();

        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.cancel();

                List<Contact> list;
                List<String> keys;

                // 1 = Full
                // 2 = Name
                // 3 = Phone
                switch (selected) {
                    case 1:
                        list = new ArrayList<Contact>(duplicat.getFullDupMap().keySet());
                        // The key contact selects its group list, and that list, not the key, is
                        // passed on.
                        duplicat.deleteSpecificFullDup(DuplicatesViewActivity.this, duplicat.getFullDupMap().get(list.get(position)));

                        break;
                    case 2:
                        keys = new ArrayList<String>(duplicat.getNameDupMap().keySet());
                        duplicat.mergeSpecificNameDup(DuplicatesViewActivity.this, duplicat.getNameDupMap().get(keys.get(position)));
                        break;
                    case 3:
                        keys = new ArrayList<String>(duplicat.getPhoneDupMap().keySet());
                        duplicat.mergeSpecificPhoneDup(DuplicatesViewActivity.this, duplicat.getPhoneDupMap().get(keys.get(position)));
                        break;
                }

            }
        });

        cancelbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.cancel();
            }
        });

        mDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void finishedMerge(String typeOfMerge) {
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog, null);
        TextView tvDialog = dialogView.findViewById(R.id.tvDialog);
        Button okbutton = dialogView.findViewById(R.id.okbutton);
        tvDialog.setText("All " + typeOfMerge + " duplicate contacts merged!");
        final MaterialDialog mDialog = new MaterialDialog.Builder(this)
                .customView(dialogView, false)
                .show();

        okbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new MainActivity gets no "fromSplash" extra, so it fetches contacts again
                // and shows a fresh count; the result dialog itself is not dismissed here.
                startActivity(new Intent().setClass(DuplicatesViewActivity.this, MainActivity.class));
            }
        });

        mDialog.setCanceledOnTouchOutside(false);

    }

    @Override
    public void updateCurrentCount(int count) {
        // count goes straight to the circle as its percentage.
        animatedCircleLoadingView.setPercent(count);
        Log.i("current merge count:", Integer.toString(count));
    }

    @Override
    public void finishedAnalyzing() {

    }

    @Override
    public void finishedBackupBuild(String filepath) {

    }
}
