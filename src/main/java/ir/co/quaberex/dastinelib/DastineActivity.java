package ir.co.quaberex.dastinelib;

import com.scdroid.util.SCActivity;

/**
 * Base of the library's screens that talk to a card reader: each gives SCActivity its callback
 * (createCallback) and takes the reader's messages (onReaderMessage).
 */
public abstract class DastineActivity extends SCActivity {
}
