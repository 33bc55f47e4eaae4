/*
 * Collects two pictures, ro and posht, by launching LiveNessScanImageActivity for each with a
 * "from" extra and its own request code. When a scan returns RESULT_OK, onActivityResult decodes
 * the SCAN_RESULT bytes into the matching ImageView and sets that side's flag. next checks the
 * flags and shows a snackbar for the first missing side; when both are present it returns without
 * further action.
 */
package net.obrevan.ekyc;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import app.ekyc.ColorRes;
import app.ekyc.DatabaseHelper;
import app.ekyc.IdRes;
import app.ekyc.LayoutRes;
import app.ekyc.StringRes;

public class LiveNessScanMeliCardActivity extends AppCompatActivity {

    ImageView roImageView;
    ImageView poshtImageView;

    DatabaseHelper imageStore;

    /**
     * Start false and are set only by a successful result in onActivityResult; nothing in this
     * class clears them.
     */
    boolean hasRo = false;
    boolean hasPosht = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();
        setContentView(LayoutRes.activity_live_ness_scan_meli_card);

        roImageView = findViewById(IdRes.ro);
        poshtImageView = findViewById(IdRes.posht);
        imageStore = new DatabaseHelper(this);

    }

    /**
     * Finishes with no result set, so the caller sees RESULT_CANCELED.
     */
    public void cancel(View view) {
        finish();
    }

    /**
     * ro is checked first, so with both sides missing only the ro message appears.
     */
    public void next(View view) {
        if (!hasRo) {
            Snackbar.make(
                    this,
                    view,
                    getResources().getString(StringRes.checkRoValidaty),
                    Snackbar.LENGTH_LONG)
                    .setBackgroundTint(Color.DKGRAY)
                    .setTextColor(getResources().getColor(ColorRes.alert_danger))
                    .show();
            return;
        }

        if (!hasPosht) {
            Snackbar.make(
                    this,
                    view,
                    getResources().getString(StringRes.checkPoshtValidaty),
                    Snackbar.LENGTH_LONG)
                    .setBackgroundTint(Color.DKGRAY)
                    .setTextColor(getResources().getColor(ColorRes.alert_danger))
                    .show();
            return;
        }
    }

    public void ro(View view) {
        Intent intent = new Intent(this, LiveNessScanImageActivity.class);
        intent.putExtras(getIntent());
        intent.putExtra("from", "ro");
        // Request code 501 routes the returned picture to the ro view and flag in
        // onActivityResult.
        startActivityForResult(intent, 501);
    }

    public void posht(View view) {
        Intent intent = new Intent(this, LiveNessScanImageActivity.class);
        intent.putExtras(getIntent());
        intent.putExtra("from", "posht");
        // "from" tells the scan activity which side is being captured; the picture comes back in
        // the result intent's SCAN_RESULT.
        startActivityForResult(intent, 502);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan leaves the current image and flag untouched, so an earlier capture
        // stays valid.
        if (resultCode == RESULT_OK) {
            byte[] image;
            Bitmap bitmap;
            // Codes other than 501 and 502 are ignored.
            switch (requestCode) {
                case 501:
                    // The scan activity returns the picture as JPEG bytes in SCAN_RESULT.
                    image = data.getByteArrayExtra("SCAN_RESULT");
                    bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                    roImageView.setImageBitmap(bitmap);
                    hasRo = true;
                    break;
                case 502:
                    image = data.getByteArrayExtra("SCAN_RESULT");
                    bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                    poshtImageView.setImageBitmap(bitmap);
                    hasPosht = true;
                    break;
            }
        }
    }
}
