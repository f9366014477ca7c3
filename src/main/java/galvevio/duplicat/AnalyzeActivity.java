/*
 * Shows a determinate loading circle while Duplicat.findDuplicates runs with this activity as
 * delegate; progress callbacks set the circle's percent and finishedAnalyzing opens
 * DetailsActivity, while the merge and backup callbacks do nothing.
 */
package galvevio.duplicat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.github.jlmd.animatedcircleloadingview.AnimatedCircleLoadingView;

public class AnalyzeActivity extends AppCompatActivity implements DuplicatDelegate {
    Duplicat duplicat;
    AnimatedCircleLoadingView animatedCircleLoadingView;

    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analyze);

        duplicat = Duplicat.getSingleton();

        animatedCircleLoadingView = findViewById(R.id.circle_loading_view);

        // The circle is started before findDuplicates so progress callbacks update a running view.
        animatedCircleLoadingView.startDeterminate();

        duplicat.findDuplicates(this);
    }

    @Override
    public void updateCurrentCount(int currentCount) {
        // The count is used as the percentage as-is.
        animatedCircleLoadingView.setPercent(currentCount);
    }

    @Override
    public void finishedAnalyzing() {
        try {
            // Waits one second on the calling thread before leaving for DetailsActivity.
            Thread.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent = new Intent();
        intent.setClass(this, DetailsActivity.class);
        startActivity(intent);
    }

    @Override
    public void finishedMerge(String dupType) {
    }

    @Override
    public void finishedBackupBuild(String path) {
    }
}
