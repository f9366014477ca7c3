/*
 * Splash screen that makes sure the app holds four permissions before going on. If any is missing
 * it requests all four and waits for the result; otherwise, or once granted, moveFromSplash
 * fetches contacts into the shared Duplicat and, after a two-second delay, starts MainActivity
 * marked as coming from the splash and closes itself.
 */
package galvevio.duplicat;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

// Splash screen.
// Asks for the permissions the application needs before moving on:
// * Reading the phone's contacts
// * Writing contacts
// * SDCard reading - for the backup file
// * SDCard writing - for the backup file

public class SplashActivity extends AppCompatActivity {

    Duplicat duplicat;
    private final int SPLASH_DELAY = 2000;

    private static final int REQUEST_PERMISSIONS = 1;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        duplicat = Duplicat.getSingleton();

        // One missing permission is enough to request all four together.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }
                    ,REQUEST_PERMISSIONS);
        }
        else {
            moveFromSplash();
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS:
                // Only the first two results, read and write contacts in the order requested
                // above, decide whether to continue; a denial leaves the user on the splash screen
                // with a toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    moveFromSplash();
                }
                else {
                    Toast.makeText(this,"Permission DENIED", Toast.LENGTH_SHORT).show();
                }
            break;
        }
    }


    /**
     * The first fetch happens at once, and the delayed runnable fetches again just before
     * launching, so MainActivity, which skips its own fetch when "fromSplash" is set, starts with
     * contacts already loaded.
     */
    private void moveFromSplash() {
        duplicat.fetchContact(this);

        // Start a preload of the contacts
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Duplicat.getSingleton().fetchContact(SplashActivity.this);
                    }
                }).run();

                // after the delay we launch the main activity
                Intent intent = new Intent(SplashActivity.this,MainActivity.class);
                intent.putExtra("fromSplash",true);
                startActivity(intent);
                // Finishing removes the splash from the back stack, so Back from MainActivity
                // doesn't return here.
                finish();
            }
        }, SPLASH_DELAY);
    }
}
