/*
 * Each test opens a link screen through ComputerActivity, lets a PcDriver connect over loopback,
 * and sends two APDUs that GidsApplet answers. It then checks the connection image and the
 * transmit LED while stepping the main looper by hand. The Wi-Fi test also catches the UDP pairing
 * broadcast and ends the session from the Back dialog, which must send FE; the USB test ends it by
 * closing the PC side. Both must return to ComputerActivity and finish the link screen.
 */
package ir.co.quaberex.dastine;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.dialogs.SuccessTwoButtonDialog;

import connection.TCPClient;

import ir.co.quaberex.dastine.util.StorageHelper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import pcdriver.PcDriver;

import prirobex.ApduCommand;
import prirobex.CryptoUtils;
import prirobex.EventCode;
import prirobex.GidsApplet;

/**
 * The phone's token served to a PC: ComputerActivity opens the Wi-Fi or USB screen, the PC's driver
 * (stand-in) connects, its APDUs reach GidsApplet, the screen shows the link and each command in
 * flight, and "FE" ends the session.
 */
@RunWith(RobolectricTestRunner.class)
public class ComputerLinkTest {

    /** The PC meets an empty token (the applet outlives a test). */
    @Before
    public void emptyToken() {
        GidsApplet.getInstance(AndroidHost.install()).processCommand(new ApduCommand(CryptoUtils.fromHex("00DE000000")), null);
    }

    @Test
    public void wifiScreenBroadcastsThePairingCodeServesTheTokenAndSendsFeOnExit() throws Exception {
        Application app = AndroidHost.install();
        // the phone's Wi-Fi network: this machine's loopback, 127.0.0.1/8
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        dhcp.netmask = 0x000000ff;
        shadowOf(wifi).setDhcpInfo(dhcp);

        WifiActivity screen = open(R.id.btnWifi, WifiActivity.class);
        assertEquals("IP Address: 127.0.0.1", ((TextView) screen.findViewById(R.id.txtIpAd)).getText().toString());
        PcDriver pc = new PcDriver("127.0.0.1", 51362);
        exchange(screen, screen.messageHandler, pc, R.drawable.wifi_connected);

        // The socket is bound before the Pair click so the datagram is not missed; after five
        // seconds receive throws rather than hanging.
        try (DatagramSocket pcListens = new DatagramSocket(TCPClient.BROADCAST_PORT)) {
            pcListens.setSoTimeout(5000);
            ((EditText) screen.findViewById(R.id.edPairingCode)).setText("۱۲۳۴");
            // The code is typed in Persian digits, yet the broadcast and the stored code both
            // carry ASCII 1234.
            screen.findViewById(R.id.btnPair).performClick();
            DatagramPacket heard = new DatagramPacket(new byte[100], 100);
            pcListens.receive(heard);
            // Semicolons split the fields: mKeyOne, then ip: with the host and the port the PC
            // reaches, then the pairing code. Only the received length is decoded, not the whole
            // buffer.
            assertEquals("mKeyOne;ip:127.0.0.1:51362;1234;", new String(heard.getData(), 0, heard.getLength(), UTF_8));
        }
        assertEquals("1234", StorageHelper.getLastPairCode(screen));

        screen.onBackPressed();
        ((SuccessTwoButtonDialog) ShadowDialog.getLatestDialog()).getOkButton().performClick();
        // OK sends FE and then closes the link, so the next read returns null at end of stream.
        assertEquals("FE", pc.readLine());
        assertNull(pc.readLine());
        pc.close();
        assertEquals(ComputerActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void usbScreenServesTheTokenUntilThePcSendsFe() throws Exception {
        AndroidHost.install();
        UsbActivity screen = open(R.id.btnCable, UsbActivity.class);
        PcDriver pc = new PcDriver("127.0.0.1", 51361);
        exchange(screen, screen.messageHandler, pc, R.drawable.usb_connected);

        // When the PC side hangs up, the screen posts FAILD; idle then runs it, which starts
        // ComputerActivity.
        pc.close();
        await(screen.messageHandler, EventCode.FAILD);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ComputerActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** ComputerActivity as the hub opens it; its button starts the link screen. */
    private static <T extends Activity> T open(int button, Class<T> screen) {
        ComputerActivity computer = Robolectric.buildActivity(ComputerActivity.class).setup().get();
        computer.findViewById(button).performClick();
        // This intent, with whatever extras ComputerActivity set, is used to build the link
        // screen.
        Intent next = shadowOf(computer).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertTrue(computer.isFinishing());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** SELECT and a VERIFY with a wrong PIN; the screen shows the link, and the LED each command in flight. */
    private static void exchange(Activity screen, Handler events, PcDriver pc, int connected) throws Exception {
        // Wait for the link thread's SUCCESS, then idle so the handler swaps in the connected
        // image, which differs per screen.
        await(events, EventCode.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(connected, shown(screen, R.id.imgConnectionStatus));

        assertEquals("9000", pc.transmit("00A4040009A00000039742544659"));
        await(events, EventCode.APDU_RECIEVED);
        // runOneTask handles only APDU_RECIEVED, catching the LED yellow mid-command; the
        // following idle runs what was queued after it and leaves the LED off.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(R.drawable.led_yellow, shown(screen, R.id.imLedTransmit));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.led_off, shown(screen, R.id.imLedTransmit));

        assertEquals("6985", pc.transmit("0020008004 30303030".replace(" ", "")));
    }

    private static void await(Handler events, EventCode event) throws InterruptedException {
        // Up to 500 polls of 10 ms, about 5 s; hasMessages sees the event only until the main
        // looper runs it. On timeout the loop returns quietly and the next assertion fails
        // instead.
        for (int i = 0; i < 500 && !events.hasMessages(event.getCode()); i++) {
            Thread.sleep(10);
        }
    }

    private static int shown(Activity screen, int image) {
        // getCreatedFromResId gives the resource id the drawable came from, so callers compare the
        // result with R.drawable ids.
        return shadowOf(((ImageView) screen.findViewById(image)).getDrawable()).getCreatedFromResId();
    }
}
