// Stand-in for com.scdroid.util.SCActivity, the activity base of the scdroid smart-card reader
// library, which no registry serves. Only the members that DastineActivity's users call.
package com.scdroid.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;

public abstract class SCActivity extends AppCompatActivity {

    /** Told of reader events while the activity is up. */
    public abstract static class Callback {
        protected abstract void onEvent();
    }

    protected Callback callback;

    /** Reader messages (1 permitted, 2 card removed, 3 not permitted) go to onReaderMessage. */
    protected final Handler readerHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onReaderMessage(msg);
            if (callback != null) {
                callback.onEvent();
            }
        }
    };

    protected abstract Callback createCallback();

    protected abstract void onReaderMessage(Message msg);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callback = createCallback();
    }
}
