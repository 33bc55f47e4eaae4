/*
 * Runs a spoken check in Persian: it shows a random word or sentence, listens with
 * SpeechRecognizer, and compares what was heard. The "word" preference in the "shared" file picks
 * the mode; word mode, the default when it is unset, needs three exact first-word matches.
 * Sentence mode passes once three recognized words occur in the shown text. On success it forwards
 * this screen's extras to LiveNessSignActivity and finishes. More than three recognizer errors, or
 * too many attempts, close the screen about two seconds after a message.
 */
package net.obrevan.ekyc;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.ekyc.IdRes;
import app.ekyc.LayoutRes;

public class SpeechVerifyActivity extends AppCompatActivity {

    TextView wordsText, errorText, silenceText, progressText;
    SharedPreferences prefs;
    /**
     * Request code passed to the permission request and checked again in
     * onRequestPermissionsResult.
     */
    public static final Integer REQUEST_RECORD_AUDIO = 1;
    String[] persianWords = {"هنر", "موسیقی", "شبکه", "استان", "شهر", "بیابان", "درخت", "مادر", "پدر", "پا",
            "سلام", "دست", "چهره", "خودرو", "پول", "خانه", "قایق", "دریا",
            "کویر", "دشت", "کوه", "رود", "جنگل", "مداد", "موبایل", "سیستم",
            "عینک", "رادیو", "لیوان", "گلدان", "تلفن", "کولر", "دفتر", "کمد",
            "میز", "صندلی", "کاغذ", "کت", "تصویر", "ساعت"};

    String[] sentences = {"امروز هوا نیمه آفتابی بود", "استان تهران پایتخت ایران است", "در هنگام رانندگی کمربند ببندیم",
            "در مصرف آب دقت کنیم", "در دامان طبیعت زباله نریزیم", "برای سلامتی خودمان ماسک بزنیم"};


    /**
     * Arrays.asList is backed by the array, so shuffling wordList also reorders persianWords; the
     * same holds for sentenceList and sentences.
     */
    List wordList = Arrays.asList(persianWords);
    List sentenceList = Arrays.asList(sentences);
    private SpeechRecognizer speechRecognizer;
    /**
     * One intent is built in onCreate and reused for every startListening call.
     */
    final Intent recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    /**
     * In sentence mode this holds the whole sentence, not a single word.
     */
    String currentWord = "";
    /**
     * correctCount counts word-mode hits, attemptCount counts processed results and errorCount
     * counts recognizer errors. Only correctCount is ever reset, in startRec when it is given a
     * view.
     */
    int correctCount = 0;
    int attemptCount = 0;
    int errorCount = 0;

    private void requestRecordAudioPermission() {
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.RECORD_AUDIO},
                REQUEST_RECORD_AUDIO
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_speech_verify);

        // The screen goes on setting up whether or not the microphone permission is granted yet.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            requestRecordAudioPermission();

        prefs = this.getSharedPreferences(
                "shared", Context.MODE_PRIVATE);
        wordsText = (TextView) findViewById(IdRes.words);
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        silenceText = (TextView) findViewById(IdRes.silence);
        progressText = (TextView) findViewById(IdRes.okey);
        errorText = (TextView) findViewById(IdRes.err);
        recognizerIntent.putExtra(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, RecognizerIntent.EXTRA_PREFER_OFFLINE);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Asks for Persian recognition. The silence and minimum-length extras below ask for up to
        // 10 seconds of silence and at least 5 seconds of input, but recognizers may treat these
        // as hints only.
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fa-IR");
        recognizerIntent.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 10000);
        recognizerIntent.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 10000);
        recognizerIntent.putExtra("android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS", 5000);


        speechRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle bundle) {
            }

            @Override
            public void onBeginningOfSpeech() {
            }

            @Override
            public void onRmsChanged(float v) {
            }

            @Override
            public void onBufferReceived(byte[] bytes) {
            }

            @Override
            public void onEndOfSpeech() {
            }

            @Override
            public void onError(int i) {
                // The pre-increment means errors one to three restart listening, and the fourth
                // ends the screen.
                if (++errorCount > 3) {
                    Snackbar.make(wordsText, "تعداد تلاش بیش از حد مجاز", 0).show();
                    // close the screen shortly after the message
                    new CountDownTimer(2000L, 1000L) {
                        @Override
                        public void onFinish() {
                            SpeechVerifyActivity.this.finish();
                        }

                        @Override
                        public void onTick(long l) {
                        }
                    }.start();
                } else startRec(null);
            }

            @Override
            public void onResults(Bundle bundle) {
                ArrayList<String> data = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // Only the top hypothesis is used, split on single spaces.
                final String[] TestResult = data.get(0).split(" ");
                // Checked before this result is counted: after four counted attempts, attemptCount
                // is 4, so the fifth result shows the limit message instead of being scored.
                if (attemptCount > 3) {
                    Snackbar.make(wordsText, "تعداد تلاش بیش از حد مجاز", 0).show();
                    new CountDownTimer(2000L, 1000L) {
                        @Override
                        public void onFinish() {
                            SpeechVerifyActivity.this.finish();
                        }

                        @Override
                        public void onTick(long l) {
                        }
                    }.start();
                } else {
                    // An unset preference defaults to "word", so word mode is used unless another
                    // value was stored.
                    if (prefs.getString("word", "word").equals("word")) {
                        // Only the first recognized token is compared, with exact string equality.
                        if (TestResult[0].equals(currentWord)) {
                            ++correctCount;
                            updateProgressText();
                        }
                        ++attemptCount;
                        // Passes on the third hit; the attempt has already been counted above.
                        if (correctCount > 2) {
                            Intent intent = new Intent(SpeechVerifyActivity.this,
                                    LiveNessSignActivity.class);
                            // All extras from the incoming intent are copied to the next screen.
                            intent.putExtras(getIntent());
                            finish();
                            startActivity(intent);
                        } else
                            startRec(null);
                    } else {
                        int counter = 0;
                        // contains is a substring test against the displayed text, dashes
                        // included. A repeated token counts each time, so three hits can come from
                        // one word said three times.
                        for (int i = 0; i < TestResult.length; i++) {
                            if (wordsText.getText().toString().contains(TestResult[i])) {
                                ++counter;
                            }
                        }
                        ++attemptCount;
                        if (counter >= 3) {
                            Intent intent = new Intent(SpeechVerifyActivity.this,
                                    LiveNessSignActivity.class);
                            intent.putExtras(getIntent());
                            finish();
                            startActivity(intent);
                        } else
                            startRec(null);
                    }
                }
            }

            @Override
            public void onPartialResults(Bundle bundle) {
            }

            @Override
            public void onEvent(int i, Bundle bundle) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            speechRecognizer.destroy();
        } catch (Exception ignored) {
        }

    }

    /**
     * Word mode shows hits out of 3, and sentence mode shows attempts out of 5.
     */
    public void updateProgressText() {
        if (prefs.getString("word", "word").equals("word"))
            progressText.setText(correctCount + "/3");
        else
            progressText.setText(attemptCount + "/5");
    }

    public void pickNextWord() {
        if (prefs.getString("word", "word").equals("word")) {
            // Shuffles the whole list and takes its first element, so the same prompt can come up
            // twice in a row.
            Collections.shuffle(wordList);
            currentWord = (String) wordList.get(0);
        } else {
            Collections.shuffle(sentenceList);
            currentWord = (String) sentenceList.get(0);
        }


        // The prompt is wrapped in dashes, and sentence mode matches against this wrapped text.
        wordsText.setText("--" + currentWord + "--");
    }

    public void cancel(View v) {
        this.finish();
    }

    /**
     * A button passes its view and resets the hit count, while the listener passes null so the
     * counts carry over. The progress text is refreshed before that reset.
     */
    public void startRec(View v) {
        updateProgressText();
        if (v != null)
            correctCount = 0;
        pickNextWord();
        speechRecognizer.startListening(recognizerIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Asks again only when the permission was denied and the system says a rationale should be
        // shown; any other denial leaves it at that.
        if (requestCode == REQUEST_RECORD_AUDIO && grantResults.length > 0) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                requestRecordAudioPermission();
            }
        }
    }
}
