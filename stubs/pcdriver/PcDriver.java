// Stand-in for the PC's smart-card driver, the PC side of the phone's token link
// (connection.TCPClient): it connects to the port where the phone listens (51362 over Wi-Fi,
// 51361 through USB), sends each command APDU as one line of hex, reads one response line for
// each and ends the session with "FE". Run by hand it connects to the host and port of its
// arguments (127.0.0.1 51361 when none), sends each line of standard input and prints the replies.
package pcdriver;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class PcDriver implements Closeable {
    private final Socket socket;
    private final BufferedReader in;
    private final OutputStream out;

    /** Connects, trying again for up to 60 s while the phone's screen is not yet listening. */
    public PcDriver(String host, int port) throws IOException, InterruptedException {
        Socket connected = null;
        for (int tries = 1; connected == null; tries++) {
            try {
                connected = new Socket(host, port);
            } catch (ConnectException e) {
                if (tries == 600)
                    throw e;
                Thread.sleep(100);
            }
        }
        socket = connected;
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
        out = socket.getOutputStream();
    }

    /** Sends one command APDU (hex) and returns the response APDU (hex). */
    public String transmit(String apdu) throws IOException {
        out.write((apdu + "\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        return in.readLine();
    }

    /** The next line from the phone: "FE" when the phone ends the session, null once it closed. */
    public String readLine() throws IOException {
        return in.readLine();
    }

    /** Ends the session with "FE" (unless the link is gone already) and closes. */
    @Override
    public void close() throws IOException {
        try {
            out.write("FE\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
        } catch (IOException e) {
            // the phone has closed the link
        }
        socket.close();
    }

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 51361;
        try (PcDriver driver = new PcDriver(host, port)) {
            System.out.println("open " + host + ":" + port);
            BufferedReader lines = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = lines.readLine()) != null; ) {
                if (line.trim().isEmpty())
                    continue;
                System.out.println("> " + line);
                System.out.println("< " + driver.transmit(line.replace(" ", "")));
            }
        }
    }
}
