/*
 * Start screen with three rows, Analyze, Contacts and Backup, under a banner ad. Tapping Analyze
 * or Contacts opens the matching activity; tapping Backup starts a looping rotation of that row's
 * icon and builds a VCF file of the contacts on a background thread through the shared Duplicat.
 * Duplicat reports the file path back through finishedBackupBuild, which stops the rotation and
 * offers the file to a share chooser, or shows an error dialog when the file is missing.
 */
package galvevio.duplicat;

import android.animation.Animator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// User can select here between: Analyze, AllContacts, Backup

public class MainActivity extends AppCompatActivity implements DuplicatDelegate {

    Duplicat duplicate;
    AdView bannerView;
    List<MainDataItem> lstData;
    ImageView backupImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        MobileAds.initialize(this,"ca-app-pub-0000000000000000~0000000000"); // Initialize ADS

        bannerView = findViewById(R.id.bannerView);

        AdRequest adRequest = new AdRequest.Builder().build();

        bannerView.loadAd(adRequest);

        duplicate = Duplicat.getSingleton();

        // The splash screen fetches contacts before starting this activity and sets this extra, so
        // the fetch is skipped only when coming from there.
        if (!getIntent().getBooleanExtra("fromSplash",false)) {
            duplicate.fetchContact(this);
        }

    lstData = new ArrayList<>();
        lstData.add(new MainDataItem(R.drawable.analyze_icon,"Analyze","find duplicates"));
        // The count is read once here and is not refreshed while this screen stays open.
        lstData.add(new MainDataItem(R.drawable.contacts_icon,"Contacts","all " + duplicate.getContactsCount() + " contacts"));
        lstData.add(new MainDataItem(R.drawable.backup_icon,"Backup","coming soon"));

        ListView LV = findViewById(R.id.mainListView);
        LV.setAdapter(new MainAdapter(this, R.layout.listview_main, lstData));
        LV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent();

                // Positions follow the order rows were added to lstData above, so reordering those
                // adds changes what each tap opens.
                switch (position) {
                    case 0: // Analyze
                        i.setClass(MainActivity.this, AnalyzeActivity.class);
                        startActivity(i);
                        break;
                    case 1 : // Contacts
                        i.setClass(MainActivity.this, AllContactsActivity.class);
                        i.putExtra("selected",1); // 1 = All contacts
                        startActivity(i);
                        break;
                    case 2 : // Backup
                        // Keep rotating the backup icon until the animation is cancelled when the backup is built
                        backupImageView = view.findViewById(R.id.ivIcon);
                        Log.i("Backup","Start rotate");
                        // Each 700 ms turn ends in onAnimationEnd, which starts another turn while
                        // finished is false. Cancelling sets finished and animates back to 0
                        // degrees; when that reset turn ends, onAnimationEnd sees finished and the
                        // loop stops.
                        Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
                            boolean finished = false;
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (!finished) {
                                    backupImageView.animate().rotationBy(360).setListener(this).setDuration(700).setInterpolator(new LinearInterpolator()).start();
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                finished = true;
                                backupImageView.clearAnimation();
                                backupImageView.animate().rotation(0).setListener(this).setDuration(700).setInterpolator(new LinearInterpolator()).start();
                                Log.e("onAnimationCancel", "STOP!!! SEMEK");

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        };

                        backupImageView.animate().rotationBy(360).setListener(animatorListener).setDuration(700).setInterpolator(new LinearInterpolator()).start();

                        ShareIt(); // Builds the VCF backup in the background; finishedBackupBuild stops the rotation

                        break;
                }

            }
        });

    }

    /**
     * getVCF runs on a new thread so the rotation keeps going while the file is built; this
     * activity is passed so Duplicat can call finishedBackupBuild on it.
     */
    private void ShareIt() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                duplicate.getVCF(MainActivity.this);
            }
        }).start();
    }

    @Override
    public void finishedMerge(String typeOfMerge) { // Unused

    }

    @Override
    public void updateCurrentCount(int count) { // Unused

    }

    @Override
    public void finishedAnalyzing() { // Unused

    }

    @Override
    public void finishedBackupBuild(String filepath) {

        boolean error = false; // flag to prompt the alert

        // Cancelling fires onAnimationCancel in the Backup listener, which ends the rotation loop.
        backupImageView.animate().cancel();

        File file = new File(filepath);

        // Whether the file exists on disk decides between sharing it and showing the error dialog.
        if (file.exists()) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/x-vcard");
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+filepath));
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Contacts backup file");
            startActivity(Intent.createChooser(sendIntent, "Share your contacts"));
        }
        else {
            error = true;
        }

        if (error) {
            View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog, null);
            TextView tvDialog = dialogView.findViewById(R.id.tvDialog);
            Button okbtn = dialogView.findViewById(R.id.okbutton);
            tvDialog.setText("Something went wrong in exporting the backup file");
            final MaterialDialog mDialog = new MaterialDialog.Builder(this)
                    .customView(dialogView, false)
                    .show();

            okbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.cancel();
                }
            });

            mDialog.setCanceledOnTouchOutside(false);

            Log.e("ShareIt", "Error getting path for backup contacts file");
        }


    }
}
