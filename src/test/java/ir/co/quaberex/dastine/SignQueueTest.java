package ir.co.quaberex.dastine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.integration.android.IntentIntegrator;

import ir.co.quaberex.dastine.model.webservice.Body;
import ir.co.quaberex.dastine.util.SignerProfile;
import ir.co.quaberex.dastine.util.StorageHelper;
import ir.co.quaberex.dastinemodule.service.DastineServerService;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import services.ReplacementServices;
import services.SignQueueService;

/**
 * The signing queue: the list that the queue service keeps for this customer, its polling, a swipe
 * that removes one on the server, a tap that opens the request and its confirm that opens the
 * signing page; a push message's notification and a scanned QR code lead to the same screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SignQueueTest {

    private Application app;

    @Before
    public void activated() throws Exception {
        app = AndroidHost.install();
        ReplacementServices.start();
        Robolectric.buildActivity(MainActivity.class).setup();   // the start screen makes the device key RSA_MASTER
        Body license = new Body();
        license.setNationalid("0012345679");
        license.setLicense("LIC-1");
        StorageHelper.saveLicense(license, app);   // as a finished activation stores it
    }

    @After
    public void stop() {
        ReplacementServices.stop();
    }

    @Test
    public void queueListsRefreshesRemovesAndOpensTheSigningPage() throws Exception {
        String customer = SignerProfile.Companion.getSignerIdNumber() + "-LIC-1";
        SignQueueService.put(customer, "Bank", "Loan contract", "https://vendor.example/sign/1");
        SignQueueService.put(customer, "Insurer", "Policy", "https://vendor.example/sign/2");
        SignQueueService.put("someone-else", "Bank", "Not mine", "https://vendor.example/sign/9");

        ActivityController<SignQueueListActivity> controller = Robolectric.buildActivity(SignQueueListActivity.class).setup();
        SignQueueListActivity screen = controller.get();
        RecyclerView list = screen.findViewById(IdRes.recycleView);
        assertEquals(2, itemsAfterPoll(list, 0));

        SignQueueService.put(customer, "Registry", "Deed", "https://vendor.example/sign/3");
        assertEquals(3, itemsAfterPoll(list, 7000));

        swipe(screen, row(list, 1));
        assertEquals(2, itemsAfterPoll(list, 0));
        assertEquals(2, itemsAfterPoll(list, 7000));   // gone on the server too

        row(list, 0).itemView.performClick();
        Intent request = shadowOf(screen).getNextStartedActivity();
        assertEquals("https://vendor.example/sign/1", request.getStringExtra("url"));
        assertEquals("https://vendor.example/sign/1", confirm(request));

        controller.pause().resume();   // the user leaves the list and comes back: it is polled again
        SignQueueService.put(customer, "Registry", "Lease", "https://vendor.example/sign/4");
        assertEquals(3, itemsAfterPoll(list, 7000));
        controller.pause().stop().destroy();
    }

    @Test
    public void pushMessageAndScannedCodeOpenTheRequest() throws Exception {
        Bundle data = new Bundle();
        data.putString("owner", "Bank");
        data.putString("url", "https://vendor.example/sign/7");
        data.putString("subject", "Loan contract");
        MyFirebaseMessagingService messages = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        messages.onMessageReceived(new RemoteMessage(data));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("https://vendor.example/sign/7", confirm(shadowOf(shown.contentIntent).getSavedIntent()));
        // a message without its url, and one with another url, go to the same channel
        data.remove("url");
        messages.onMessageReceived(new RemoteMessage(data));
        data.putString("url", "https://vendor.example/sign/9");
        messages.onMessageReceived(new RemoteMessage(data));
        assertEquals(1, shadowOf(notifications).getNotificationChannels().size());

        DrawerActivity hub = Robolectric.buildActivity(ComputerActivity.class).setup().get();
        hub.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "https://vendor.example/sign/8"));
        Intent page = shadowOf(hub).getNextStartedActivity();
        assertEquals(ISGActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://vendor.example/sign/8", page.getStringExtra("url"));
    }

    /** Waits for the queue's answer after the given poll delay; returns what the list shows. */
    private static int itemsAfterPoll(RecyclerView list, long delayMillis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delayMillis));
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.getAdapter().getItemCount();
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** The user's swipe: the list's own swipe callback gets the swiped row. */
    private static void swipe(SignQueueListActivity screen, RecyclerView.ViewHolder row) throws Exception {
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(screen.itemTouchHelper)).onSwiped(row, ItemTouchHelper.LEFT);
    }

    /** Opens the request screen, confirms it and returns the address that the signing page loads. */
    private String confirm(Intent request) {
        SignReqActivity screen = Robolectric.buildActivity(SignReqActivity.class, request).setup().get();
        assertEquals(request.getStringExtra("owner"), ((TextView) screen.findViewById(R.id.txtSignOwner)).getText().toString());
        screen.findViewById(R.id.btn_ok).performClick();
        assertEquals(DastineServerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent page = shadowOf(screen).getNextStartedActivity();
        ISGActivity signing = Robolectric.buildActivity(ISGActivity.class, page).setup().get();
        return shadowOf(signing.webView).getLastLoadedUrl();
    }
}
