/*
 * Shows the signer's pending signing requests in a list, refreshes it from the web service every
 * seven seconds while visible, and lets the user swipe a row to remove that request from the
 * server queue. Both requests serialize a body with Gson, sign it through DeviceUtils, and send
 * the signature along with an identifier built from the signer id and the stored license. The
 * polling runnable re-posts itself after each run, is removed in onPause, onStop and onDestroy,
 * and is re-posted in onResume. Tapping a row opens SignReqActivity; an audio hint can be toggled
 * and auto-plays two seconds after creation when enabled.
 */
package ir.co.quaberex.dastine;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import ir.co.quaberex.dastine.model.webservice.ActivationApi;
import ir.co.quaberex.dastine.model.webservice.GetSigningListRequest;
import ir.co.quaberex.dastine.model.webservice.NotificationApi;
import ir.co.quaberex.dastine.model.webservice.NotificationItem;
import ir.co.quaberex.dastine.model.webservice.RemoveFromQueueRequest;
import ir.co.quaberex.dastine.model.webservice.RetrofitHelper;
import ir.co.quaberex.dastine.model.webservice.results.GetSigningListResponse;
import ir.co.quaberex.dastine.model.webservice.results.RemoveFromQueueResponse;
import ir.co.quaberex.dastine.util.AppPreferences;
import ir.co.quaberex.dastine.util.DeviceUtils;
import ir.co.quaberex.dastine.util.SignerProfile;
import ir.co.quaberex.dastine.util.StorageHelper;
import ir.co.quaberex.dastine.util.SwipeDeleteCallback;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import snackbar.SnackbarHelper;

import adapters.NotificationAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignQueueListActivity extends AppCompatActivity implements NotificationAdapter.OnItemClickListener {

    /**
     * Static, so it is shared by all instances and read only when onCreate builds the swipe
     * callback; changing it later does not affect a list already set up.
     */
    public static int swipeDirection = 1;

    NotificationAdapter adapter;
    RecyclerView recyclerView;
    ProgressDialog progressDialog;
    ConstraintLayout rootLayout;
    /**
     * Replaced wholesale by each successful poll; the swipe and removal handlers index into
     * whichever list is current at that moment.
     */
    List notificationItems = new ArrayList<NotificationItem>();
    /**
     * Set on swipe and cleared in both Retrofit callbacks, so a swipe made while a removal is
     * pending sends nothing.
     */
    boolean isRequestBusy = false;
    ItemTouchHelper itemTouchHelper;
    DeviceUtils encoder;
    Gson gson;
    ActivationApi activationApi;
    /**
     * Drives the seven-second refresh; pollingRunnable reschedules itself on this handler.
     */
    Handler pollingHandler;
    Runnable pollingRunnable;
    private Handler hintHandler;
    private Runnable hintRunnable;


    /**
     * Builds a removal request for the row's signing token, signs its JSON and enqueues it; the
     * row leaves the list only after the server reports success, and otherwise a snackbar shows
     * the error.
     */
    private void removeFromQueue(RecyclerView.ViewHolder viewHolder, int position) throws UnrecoverableEntryException, CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, SignatureException, InvalidKeyException {
        String remDataStr;
        final String id = ((NotificationItem) notificationItems.get(position)).getSigningToken();
        RemoveFromQueueRequest remData = new RemoveFromQueueRequest(id, 0);

        StorageHelper.getLicense(SignQueueListActivity.this);
        remDataStr = gson.toJson(remData);
        // Line breaks, carriage returns and tabs are stripped so the signature travels as a
        // single-line value.
        String jwsReqStr = encoder.signSha1Rsa(remDataStr.getBytes(StandardCharsets.UTF_8)).replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", "");
        NotificationApi api = RetrofitHelper.INSTANCE.getInstance().create(NotificationApi.class);
        // The first argument joins signer id and license with a hyphen; for example, id 123 and
        // license ABC give 123-ABC.
        Call<RemoveFromQueueResponse> call = api.deleteNotifFromQueue(SignerProfile.Companion.getSignerIdNumber() + "-" + StorageHelper.getLicense(this), jwsReqStr, remData);
        call.enqueue(new Callback<RemoveFromQueueResponse>() {
            @Override
            public void onResponse(Call<RemoveFromQueueResponse> call, Response<RemoveFromQueueResponse> response) {

                try {
                    // Cleared first so later swipes can proceed even if handling the body throws.
                    isRequestBusy = false;
                    if (progressDialog.isShowing())
                        progressDialog.cancel();

                    if (response.isSuccessful()) {
                        if (response.body().isSuccess()) {
                            ((NotificationItem) notificationItems.get(position)).getId();
                            // Reads the holder's adapter position when the response arrives;
                            // removing from the list before notifying keeps the adapter and the
                            // data in step.
                            notificationItems.remove(viewHolder.getAdapterPosition());
                            adapter.notifyItemRemoved(viewHolder.getAdapterPosition());

                        } else {
                            SnackbarHelper.showSnackbar(SignQueueListActivity.this, response.body().getErrorMessage(), rootLayout, DrawableRes.snackbar_red_bg);
                        }


                    } else {
                        SnackbarHelper.showSnackbar(SignQueueListActivity.this, "عملیات با خطا روبرو شد. لطفاً دوباره امتحان کنید", rootLayout, DrawableRes.snackbar_red_bg);
                    }


                } catch (Exception e) {

                }
            }

            @Override
            public void onFailure(Call<RemoveFromQueueResponse> call, Throwable t) {
                // On a network failure the busy flag and the dialog are released, so the user can
                // swipe again to retry.
                isRequestBusy = false;
                if (progressDialog.isShowing())
                    progressDialog.cancel();

                SnackbarHelper.showSnackbar(SignQueueListActivity.this, "عملیات با خطا روبرو شد. لطفاً دوباره امتحان کنید", rootLayout, DrawableRes.snackbar_red_bg);

            }
        });


    }

    /**
     * Sets up the list with swipe-to-remove, applies the saved auto-play state to the hint icon,
     * starts polling and schedules the hint auto-play.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_queue);
        rootLayout = findViewById(IdRes.sing_queue_root);
        encoder = new DeviceUtils();
        gson = new GsonBuilder().disableHtmlEscaping().create();

        recyclerView = (RecyclerView) findViewById(IdRes.recycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        try {

            // A swipe starts a removal request rather than removing the row locally; the row is
            // taken out only in the success callback.
            SwipeDeleteCallback swipeDeleteCallback = new SwipeDeleteCallback(getApplicationContext(), swipeDirection) {
                @Override
                public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i) {


                    // While a removal is pending, further swipes send nothing.
                    if (!isRequestBusy) {

                        isRequestBusy = true;
                        showProgress("لطفا منتظر بمانید...");
                        NotificationItem notificationItem = (NotificationItem) notificationItems.get(viewHolder.getAdapterPosition());

                        StringBuilder builder = new StringBuilder();
                        builder.append("Id: ").append(notificationItem.getId());

                        try {

                            // A checked signing or key-store exception closes the dialog and is
                            // logged; no request is sent in that case.
                            removeFromQueue(viewHolder, viewHolder.getAdapterPosition());
                        } catch (UnrecoverableEntryException e) {
                            if (progressDialog.isShowing())
                                progressDialog.cancel();
                            e.printStackTrace();
                        } catch (CertificateException e) {
                            if (progressDialog.isShowing())
                                progressDialog.cancel();

                            e.printStackTrace();
                        } catch (NoSuchAlgorithmException e) {
                            if (progressDialog.isShowing())
                                progressDialog.cancel();
                            e.printStackTrace();
                        } catch (KeyStoreException e) {
                            if (progressDialog.isShowing())
                                progressDialog.cancel();
                            e.printStackTrace();
                        } catch (IOException e) {
                            if (progressDialog.isShowing())
                                progressDialog.cancel();
                            e.printStackTrace();
                        } catch (SignatureException e) {
                            if (progressDialog.isShowing())
                                progressDialog.cancel();
                            e.printStackTrace();
                        } catch (InvalidKeyException e) {
                            if (progressDialog.isShowing())
                                progressDialog.cancel();
                            e.printStackTrace();
                        }
                    }

                }
            };
            itemTouchHelper = new ItemTouchHelper(swipeDeleteCallback);
            itemTouchHelper.attachToRecyclerView(recyclerView);
        } catch (Exception ee) {
        }

        AppCompatImageView ivPlayHint = (AppCompatImageView) findViewById(IdRes.ivPlayHint);

        // The icon reflects the stored preference before any playback happens.
        if (!AppPreferences.getAutoPlayHint(getApplicationContext()))
            ivPlayHint.setImageResource(DrawableRes.volume_off);

        // Polling begins here; onResume, which follows onCreate, removes the runnable and posts it
        // again, so only one chain runs.
        startPolling();
        hintHandler = new Handler(Looper.getMainLooper());
        hintRunnable = new Runnable() {
            @Override
            public void run() {
                // Auto-play the hint only while the list is attached and auto-play is enabled
                if (recyclerView.isAttachedToWindow() && AppPreferences.getAutoPlayHint(getApplicationContext())) {
                    // Simulating a tap fires the icon's click action exactly as a user tap would.
                    SignQueueListActivity.this
                            .findViewById(IdRes.ivPlayHint)
                            .performClick();
                }
            }
        };
        // onPause and onDestroy remove this runnable, so leaving the screen within two seconds
        // cancels the auto-play.
        hintHandler.postDelayed(hintRunnable, 2000);


    }


    /**
     * Playback starts in the prepared callback rather than here, because prepareAsync returns
     * before the player is ready.
     */
    private void prepareHintPlayer(AppCompatImageView image, MediaPlayer mediaPlayer) {

        (mediaPlayer).setOnPreparedListener(mp -> playHint(image, mp));

        try {

            // An IllegalStateException means the player cannot be prepared in its current state;
            // it is ignored and nothing plays.
            mediaPlayer.prepareAsync();

        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * Creates a new non-cancelable, indeterminate dialog on each call; the field keeps only the
     * latest one, which the removal callbacks close.
     */
    private void showProgress(String str) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(str);
        progressDialog.setIndeterminate(true);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setDimAmount(0.3F);
        }
        progressDialog.show();
    }

    /**
     * Fetches the list for the national id in the stored license body. A non-null list becomes the
     * new data behind a fresh adapter with this activity as click listener; a null list gets an
     * adapter with no data, while notificationItems keeps its previous contents.
     */
    private void loadSigningList() throws UnrecoverableEntryException, CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, SignatureException, InvalidKeyException {


        String nationalID = StorageHelper.getLicenseBody(this).getNationalid();
        GetSigningListRequest data = new GetSigningListRequest(nationalID, null);

        String dataStr = gson.toJson(data);
        String jwsReqStr = encoder.signSha1Rsa(dataStr.getBytes(StandardCharsets.UTF_8)).replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", "");
        NotificationApi api = RetrofitHelper.INSTANCE.getInstance().create(NotificationApi.class);
        Call<GetSigningListResponse> call = api.getSigningList(SignerProfile.Companion.getSignerIdNumber() + "-" + StorageHelper.getLicense(this), jwsReqStr, data);
        call.enqueue(new Callback<GetSigningListResponse>() {
            @Override
            public void onResponse(Call<GetSigningListResponse> call, Response<GetSigningListResponse> response) {

                if (response.isSuccessful()) {
                    if (response.body().isSuccess()) {

                        response.body().getNotificationList();
                        if (response.body().getNotificationList() != null) {
                            notificationItems = response.body().getNotificationList();
                            adapter = new NotificationAdapter(getApplicationContext(), notificationItems);
                            adapter.setOnItemClickListener(SignQueueListActivity.this);
                            recyclerView.setAdapter(adapter);

                        } else {
                            adapter = new NotificationAdapter(getApplicationContext(), null);
                            recyclerView.setAdapter(adapter);

                        }

                    } else {
                        SnackbarHelper.showSnackbar(SignQueueListActivity.this, response.body().getErrorMessage(), rootLayout, DrawableRes.snackbar_red_bg);

                    }

                } else {
                    SnackbarHelper.showSnackbar(SignQueueListActivity.this, "عملیات با خطا روبرو شد. لطفاً دوباره امتحان کنید", rootLayout, DrawableRes.snackbar_red_bg);

                }

            }

            @Override
            public void onFailure(Call<GetSigningListResponse> call, Throwable t) {
                SnackbarHelper.showSnackbar(SignQueueListActivity.this, "عملیات با خطا روبرو شد. لطفاً دوباره امتحان کنید", rootLayout, DrawableRes.snackbar_red_bg);

            }
        });


    }

    /**
     * Creates the handler and the self-rescheduling runnable and posts it at once, so the first
     * load runs on the next pass of the message loop.
     */
    private void startPolling() {
        try {


            activationApi = RetrofitHelper.INSTANCE.getInstance().create(ActivationApi.class);
            // The no-argument Handler binds to the calling thread's looper, which is the main
            // thread here because onCreate calls this method.
            pollingHandler = new Handler();
            pollingRunnable = new Runnable() {
                public void run() {
                    try {
                        loadSigningList();

                    } catch (UnrecoverableEntryException e) {
                        e.printStackTrace();
                    } catch (CertificateException e) {
                        e.printStackTrace();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (KeyStoreException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (SignatureException e) {
                        e.printStackTrace();
                    } catch (InvalidKeyException e) {
                        e.printStackTrace();
                    } catch (Exception ignored) {

                    } finally {
                        // In finally, so the next refresh is scheduled seven seconds later even
                        // when loading throws; only removeCallbacks stops the chain.
                        pollingHandler.postDelayed(this, 7000);
                    }
                }
            };
            pollingHandler.post(pollingRunnable);
        } catch (Exception ee) {
            SnackbarHelper.showSnackbar(SignQueueListActivity.this, "خطا در بروزرسانی لیست امضا!", rootLayout, DrawableRes.snackbar_red_bg);

        }
    }

    /**
     * Runs once the player is prepared; it also stores auto-play as enabled, so a manual play
     * turns auto-play back on for later visits.
     */
    private void playHint(AppCompatImageView ivPlayHint, MediaPlayer mM) {
        mM.start();
        ivPlayHint.setImageResource(DrawableRes.volume_high);
        AppPreferences.setAutoPlayHint(getApplicationContext(), true);
    }

    @Override
    public void onItemClick(View view, int position, NotificationItem item) {
        // Opens the request screen with CLEAR_TOP and extras copied from the tapped item; the hint
        // player is released first so the audio stops on leaving.
        Intent i = new Intent(SignQueueListActivity.this, SignReqActivity.class);
        HintPlayer.release();
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("owner", item.getOwner());
        i.putExtra("url", item.getSingURL());
        i.putExtra("subject", item.getSubject());
        i.putExtra("dbId", item.getId());
        i.putExtra("imgUrl", item.getImageURL());

        startActivity(i);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing both runnables keeps queued callbacks from reaching the views of a destroyed
        // activity.
        hintHandler.removeCallbacks(hintRunnable);
        HintPlayer.release();
        pollingHandler.removeCallbacks(pollingRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the hint and polling while the screen is not in the foreground; onResume restarts
        // only polling, not the auto-play hint.
        hintHandler.removeCallbacks(hintRunnable);
        HintPlayer.release();
        pollingHandler.removeCallbacks(pollingRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null checks cover a resume where startPolling failed before assigning them; removing
        // before posting prevents two chains from running at once.
        if (pollingHandler != null && pollingRunnable != null) {
            pollingHandler.removeCallbacks(pollingRunnable);
            pollingHandler.post(pollingRunnable);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        pollingHandler.removeCallbacks(pollingRunnable);
    }

    /**
     * Toggles the hint. When it is playing, this stops it, shows the muted icon and turns
     * auto-play off; otherwise it asks HintPlayer to play the named clip, and prepareHintPlayer
     * finishes the start. Any exception is logged.
     */
    public void playOrStopHint(View view) {
        AppCompatImageView ivPlayHint = (AppCompatImageView) view;
        try {

            if (HintPlayer.getMediaPlayer().isPlaying()) {
                HintPlayer.stopPlayback();
                ivPlayHint.setImageResource(DrawableRes.volume_off);
                AppPreferences.setAutoPlayHint(getApplicationContext(), false);

            } else {

                HintPlayer.playHint(getApplicationContext(), "m5.mpeg", mediaPlayer -> prepareHintPlayer(ivPlayHint, mediaPlayer));

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
