/*
 * Shows an incoming signing request and lets the user accept or decline it. onCreate and
 * onNewIntent both read owner, subject, url, dbId and an image address from the intent, fill the
 * two text views, and start a BitmapDownloadTask for the picture. The url field links intent
 * handling to the confirm path, so the latest intent decides where ISGActivity is sent. Confirm
 * starts the foreground server service, clears the app's notifications, opens ISGActivity and
 * closes this screen; cancel only closes it.
 */
package ir.co.quaberex.dastine;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import ir.co.quaberex.dastine.util.DeviceUtils;
import ir.co.quaberex.dastinemodule.service.DastineServerService;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import app.transport.FontHelper;

import encoding.Base64Util;

public class SignReqActivity extends AppCompatActivity {

    Button confirmButton;
    Button cancelButton;
    String owner;
    String title;
    int dbId;

    ImageView signImage;

    String url;

    /**
     * ContextCompat picks startForegroundService on API 26 and later and plain startService below
     * that, so one call covers every supported version.
     */
    private void startServerService() {
        Intent intent = new Intent(getApplicationContext(), DastineServerService.class);
        ContextCompat.startForegroundService(getApplicationContext(), intent);
    }

    /**
     * Confirm path. The service is started before ISGActivity opens. cancelAll removes every
     * notification this app has posted, not only the one for this request.
     */
    public void decideLocation(View v) {
        DeviceUtils.disableViewFor500ms(v);
        startServerService();
        NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        openIsgActivity();
    }

    public void dismiss(View v) {
        this.finish();
    }

    /**
     * Passes whatever url the last intent carried; if that intent had no "url" extra, ISGActivity
     * receives null under that key. finish() removes this screen, so going back from ISGActivity
     * skips it.
     */
    public void openIsgActivity(){
        Intent isgIntent=new Intent(getApplicationContext(), ISGActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("url",url);
        isgIntent.putExtras(bundle);
        startActivity(isgIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_req);

        CalligraphyConfig config = new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/desired_font.ttf")
                .setFontAttrId(R.attr.fontPath).build();

        CalligraphyInterceptor interceptor = new CalligraphyInterceptor(config);
        FontHelper.init(FontHelper.builder().addInterceptor(interceptor).build());


        Intent intent = getIntent();

        confirmButton = findViewById(R.id.btn_ok);
        cancelButton = findViewById(R.id.btn_cancel);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                decideLocation(view);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss(view);
            }
        });

        owner = intent.getStringExtra("owner");
        url=intent.getStringExtra("url");
        title=intent.getStringExtra("subject");
        // A missing "dbId" extra yields 0.
        dbId = intent.getIntExtra("dbId", 0);

        String imgUrl=intent.getStringExtra("imgUrl");
        signImage=findViewById(R.id.imgSignImage);
        // The download is started here and again in onNewIntent for each new request.
        new BitmapDownloadTask(imgUrl,signImage).execute();


        TextView textOwner=findViewById(R.id.txtSignOwner);
        TextView textTitle=findViewById(R.id.txtSignTitle);

        textOwner.setText(owner);
        textTitle.setText(title);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        owner=intent.getStringExtra("owner");
        url=intent.getStringExtra("url");
        title=intent.getStringExtra("subject");
        dbId = intent.getIntExtra("dbId", 0);

        signImage.setImageDrawable(null);
        new BitmapDownloadTask(intent.getStringExtra("imgUrl"),signImage).execute();

        TextView textOwner=findViewById(R.id.txtSignOwner);
        TextView textTitle=findViewById(R.id.txtSignTitle);

        textOwner.setText(owner);
        textTitle.setText(title);
    }

    /**
     * Background image fetch bound to one address and one ImageView. Work runs in doInBackground
     * and the result is applied in onPostExecute, which both delegate to the named helpers below.
     */
    public class BitmapDownloadTask extends AsyncTask<Void, Void, Bitmap> {
        private final String url;

        private final ImageView imageView;

        public BitmapDownloadTask(String url, ImageView imageView) {
            this.url = url;
            this.imageView = imageView;
        }

        protected Bitmap decodeImage(Void... voids) {
            try {

                URL imageUrl = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(input);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuffer stringBuffer = new StringBuffer();
                String s;
                // readLine strips line breaks, so a base64 body wrapped over several lines is
                // joined into one continuous string before decoding.
                while ((s = bufferedReader.readLine()) != null) {
                    stringBuffer.append(s);
                }

                String imgString=stringBuffer.toString();
                // Keeps only the text after the last "base64," marker, whose length is 7. For
                // "data:image/png;base64,AAAA" the index is 15, so the substring starts at 22 and
                // yields "AAAA". If the marker is absent, lastIndexOf gives -1 and the first six
                // characters are dropped instead.
                String base64=imgString.substring(imgString.lastIndexOf("base64,")+7);

                byte[] decodedString;
                // API 26 and later use the platform decoder; older versions go through Base64Util
                // on the raw bytes.
                if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) {
                    decodedString = Base64.decode(base64, Base64.DEFAULT);
                }else {
                    decodedString = Base64Util.decode(base64.getBytes());
                }
                // decodeByteArray returns null for bytes that are not an image. That null, or one
                // from the catch below after a network or decoding error, reaches showImage, which
                // then leaves the view unchanged.
                Bitmap bmp = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                // the view is updated on the main thread in onPostExecute
                return bmp;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        protected void showImage(Bitmap result) {
            super.onPostExecute(result);
            if (result != null) {
                imageView.setImageBitmap(result);
            }
        }

        @Override
        protected Bitmap doInBackground(Void[] objects) {
            return decodeImage(objects);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showImage(bitmap);
        }
    }
}
