/*
 * Dialog that starts one of Duplicat's three merge methods when first created, chosen by the
 * selected code, and passes itself as the delegate. Progress callbacks move a determinate loading
 * circle; finishedMerge then shows an alert whose OK button closes this dialog and opens
 * MainActivity. The analyze and backup callbacks are empty.
 */
package galvevio.duplicat;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.github.jlmd.animatedcircleloadingview.AnimatedCircleLoadingView;

// Animated dialog shown while merging, implements DuplicatDelegate.
// finishedMerge reports the result to the user
public class AnimatedMergeDialog extends Dialog implements DuplicatDelegate {
    private AnimatedCircleLoadingView animatedCircleLoadingView;
    /**
     * Kept as an Activity because it is given to the merge calls, builds the alert and starts
     * MainActivity.
     */
    private Activity ctx;
    private Duplicat duplicat;
    /**
     * Read only in onCreate, so changing it after the dialog is first shown starts no new merge.
     */
    private int selected;

    /*
    * 1 = full merge
    * 2 = name merge
    * 3 = phone merge */

    public AnimatedMergeDialog(Activity ctx, int selected) {
        super(ctx);
        this.ctx = ctx;
        this.duplicat = Duplicat.getSingleton();
        this.selected = selected;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.merge_animation);
        animatedCircleLoadingView = findViewById(R.id.merge_circle_loading_view);
        // Started before the merge call so progress updates reach a running circle.
        animatedCircleLoadingView.startDeterminate();

        // call corresponding merge method from duplicat class
        switch (selected) {
            case 1:
                duplicat.mergeAllFull(ctx, this);
                break;
            case 2:
                duplicat.mergeAllName(ctx, this);
                break;
            case 3:
                duplicat.mergeAllPhone(ctx, this);
                break;
            // Any other code starts no merge, so the circle stays at its start and no merge
            // callback is requested from here.
            default:
                break;
        }
    }

    @Override
    public void updateCurrentCount(int currentCount) {
        animatedCircleLoadingView.setPercent(currentCount);
        Log.i("current merge count:", Integer.toString(currentCount));
    }

    @Override
    public void finishedMerge(String dupType) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(ctx);
        // Once merge finished, convey finish to user and continue to main activity
        Log.e("finishedMergeAll", "FINISHED!");
        // dupType is placed in the message as given; for example "name" yields "All name duplicate
        // contacts merged!".
        mBuilder.setTitle("Clean")
                .setMessage("All " + dupType + " duplicate contacts merged!")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK closes this dialog and opens MainActivity.
                        dismiss();
                        Intent intent = new Intent();
                        intent.setClass(ctx, MainActivity.class);
                        ctx.startActivity(intent);
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    @Override
    public void finishedAnalyzing() {
    }

    @Override
    public void finishedBackupBuild(String filePath){
    }
}
