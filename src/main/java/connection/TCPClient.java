package connection;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

import prirobex.ApduCommand;
import prirobex.CryptoUtils;
import prirobex.EventCode;
import prirobex.GidsApplet;

/**
 * The link to the PC: the phone listens on the port (51362 over Wi-Fi, 51361 through USB), the
 * PC's driver connects and sends one command APDU a line, in hex; each goes to
 * GidsApplet.processCommand and its response APDU goes back as one hex line. "FE" either way
 * ends the session. The screen's Handler gets the EventCode of each step.
 */
public class TCPClient {

    /**
     * Port of the UDP broadcast that tells PCs on the network where the phone listens
     */
    public static final int BROADCAST_PORT = 51360;

    private final Context context;
    private final Handler handler;
    /**
     * A daemon thread, so an open link never keeps the process alive.
     */
    private final Timer timer = new Timer("TCPClient", true);

    private volatile boolean running = true;
    private ServerSocket serverSocket;
    private Socket socket;
    private OutputStream out;

    /**
     * Whether the command being processed has had its response
     */
    private boolean replied;

    /**
     * Starts listening. key and nonce: both screens pass none (null), and the link carries plain hex.
     */
    public TCPClient(Context context, int port, Handler handler, byte[] key, byte[] nonce) throws IOException {
        this.context = context;
        this.handler = handler;
        // Binds now: a port in use fails the constructor with IOException before anything is
        // served.
        this.serverSocket = new ServerSocket(port);
        // Runs serve once, at once, on the timer's thread, so accept blocks there and not on the
        // caller.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                serve();
            }
        }, 0);
    }

    private void post(EventCode event) {
        if (handler != null) {
            handler.obtainMessage(event.getCode()).sendToTarget();
        }
    }

    private void serve() {
        try {
            // Serves one PC only: once this session ends, the server socket is closed.
            socket = serverSocket.accept();
            out = socket.getOutputStream();
            post(EventCode.SUCCESS);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            String line;
            while (running && (line = in.readLine()) != null) {
                line = line.trim();
                // Ends the session like a closed stream; the handler then gets FAILD as well.
                if (line.equalsIgnoreCase("FE")) {
                    break;
                }
                if (line.isEmpty()) {
                    continue;
                }
                post(EventCode.APDU_SENT);
                // Under the lock because the applet may reply from another thread through
                // sendMessage.
                synchronized (this) {
                    replied = false;
                }
                GidsApplet.getInstanceWithClient(this, context).processCommand(new ApduCommand(CryptoUtils.fromHex(line)), this);
                synchronized (this) {
                    // No reply from the applet: 6F00 is sent so the PC never waits without an
                    // answer.
                    if (!replied) {
                        sendMessage("6F00", true);
                    }
                }
                post(EventCode.APDU_RECIEVED);
            }
        } catch (IOException e) {
            // the link is gone
        }
        // Reached alike on FE, end of stream or an I/O error.
        stopClient();
        post(EventCode.FAILD);
    }

    /**
     * Sends one hex line. A response (isReply) goes only once for each command: the first answer
     * of the applet stands.
     */
    public synchronized void sendMessage(String hex, boolean isReply) {
        if (isReply && replied) {
            return;
        }
        replied |= isReply;
        try {
            // Before a PC connects, lines are dropped, yet a reply still counts as sent.
            if (out != null) {
                out.write((hex + "\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        } catch (IOException e) {
            // A failed write closes the link; the reading loop then ends with an IOException.
            stopClient();
        }
    }

    public boolean socketIsConnected() {
        // isConnected stays true after close, hence the isClosed check.
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    /**
     * Sends text to every host of the Wi-Fi network (UDP broadcast on BROADCAST_PORT to the
     * network's broadcast address, from ctx's WifiManager), off the calling thread.
     */
    public void sendBroadcast(final String text, Context ctx) {
        final DhcpInfo dhcp = ((WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getDhcpInfo();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (DatagramSocket udp = new DatagramSocket()) {
                    udp.setBroadcast(true);
                    int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
                    // The low byte holds the first octet, so the bytes are taken lowest first.
                    byte[] address = {(byte) broadcast, (byte) (broadcast >> 8), (byte) (broadcast >> 16), (byte) (broadcast >> 24)};
                    byte[] data = text.getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(data, data.length, InetAddress.getByAddress(address), BROADCAST_PORT));
                } catch (IOException e) {
                    // nobody hears it
                }
            }
        }).start();
    }

    /**
     * Stops the task that serves the link, leaving the socket as it is.
     */
    public void stopTimerTask() {
        // Timer.cancel does not stop a serve already running; stopClient does.
        timer.cancel();
    }

    /**
     * Closes the link and stops listening.
     */
    public void stopClient() {
        // Stops the loop after the current line; closing the sockets unblocks accept and readLine.
        running = false;
        timer.cancel();
        try {
            if (socket != null) {
                socket.close();
            }
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
