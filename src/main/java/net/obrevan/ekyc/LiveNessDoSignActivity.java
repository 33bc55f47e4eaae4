/*
 * Hosts a full-size CaptureSignatureView in its frame container and returns the drawn signature to
 * the caller. Both buttons copy the incoming extras into the result. next adds JPEG bytes under
 * "SCAN_RESULT" with RESULT_OK; cancel returns RESULT_CANCELED.
 */
package net.obrevan.ekyc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.ekyc.BitmapUtils;
import app.ekyc.DatabaseHelper;
import app.ekyc.IdRes;
import app.ekyc.LayoutRes;

public class LiveNessDoSignActivity extends AppCompatActivity {
    DatabaseHelper livenessHelper;
    LinearLayout frameContainer;
    CaptureSignatureView signatureView;

    public void cancel(View view) {
        Intent intent = new Intent();
        intent.putExtras(getIntent());
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    public void next(View view) {
        Intent intent = new Intent();
        intent.putExtras(getIntent());
        // getBitmap renders the signature view's parent, here frameContainer, so the image covers
        // the whole container.
        intent.putExtra("SCAN_RESULT", BitmapUtils.toJpegBytes(signatureView.getBitmap()));
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_live_ness_do_sign);

        frameContainer = (LinearLayout) findViewById(IdRes.frameForFragment);

        signatureView = new CaptureSignatureView(this, null);
        // FILL_PARENT equals MATCH_PARENT, so the view fills the container in both directions.
        frameContainer.addView(signatureView, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        livenessHelper = new DatabaseHelper(this);
    }
}
