/*
 * Lets a test talk to the app's sockets while the app keeps running. Every wait uses 5 ms socket
 * timeouts and calls host.pump() on each timeout, so the app advances while the test blocks. The
 * constructor binds UDP first, then connects TCP; close() releases both.
 */
package pl.dranotra.dranotra;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;

import pl.dranotra.host.AndroidHost;

/** The Unity front end's side of the sockets: JSON lines over TCP 10200, datagrams on UDP 10201. */
public class FrontEnd implements AutoCloseable {

    private final AndroidHost host;
    private final Socket tcp;
    private final BufferedReader in;
    private final PrintWriter out;
    private final DatagramSocket udp;
    public final List<JSONObject> received = new ArrayList<>();

    public FrontEnd(AndroidHost host) throws IOException {
        this.host = host;
        // Created unbound so address reuse can be set before the bind to the fixed port.
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress("127.0.0.1", 10201));
        udp.setSoTimeout(5);
        Socket socket = null;
        // Retries the connect, pumping the host between attempts. Once the attempt with i = 251
        // fails, its IOException is thrown.
        for (int i = 0; socket == null; i++) {
            try {
                socket = new Socket("127.0.0.1", 10200);
            } catch (IOException e) {
                if (i > 250) throw e;
                host.pump();
            }
        }
        tcp = socket;
        tcp.setSoTimeout(5);
        in = new BufferedReader(new InputStreamReader(tcp.getInputStream(), StandardCharsets.UTF_8));
        out = new PrintWriter(tcp.getOutputStream(), true);
        // The app runs for 300 ms after the connect, before any line is sent.
        host.runFor(300);
    }

    public void send(String json) {
        sendPart(json + "\n");
    }

    /** Text as it is, without a line end: part of a line, as it may arrive over TCP. */
    public void sendPart(String text) {
        out.print(text);
        out.flush();
    }

    /** The first TCP line that matches, waiting while the app runs; null when none came. */
    public JSONObject expectTcp(Predicate<JSONObject> match, long timeoutMillis) throws Exception {
        // The deadline is wall-clock time, not the host clock. Every parsed line, matching or not,
        // is consumed and appended to received, so a later call never sees a line skipped here.
        // End of stream returns null at once.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            try {
                String line = in.readLine();
                if (line == null) return null;
                JSONObject json = new JSONObject(line);
                received.add(json);
                if (match.test(json)) return json;
            } catch (SocketTimeoutException e) {
                host.pump();
            }
        }
        return null;
    }

    public JSONObject expectTcp(String ev, long timeoutMillis) throws Exception {
        return expectTcp(j -> ev.equals(j.optString("ev")), timeoutMillis);
    }

    /** The first datagram that matches, waiting while the app runs; null when none came. */
    public JSONObject expectUdp(Predicate<JSONObject> match, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        byte[] buf = new byte[2048];
        while (System.currentTimeMillis() < end) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                udp.receive(packet);
                // Each datagram holds one JSON text. Non-matching ones are dropped and not added
                // to received.
                JSONObject json = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim());
                if (match.test(json)) return json;
            } catch (SocketTimeoutException e) {
                host.pump();
            }
        }
        return null;
    }

    /** Drops the connection abruptly: the app's side sees a reset, not an orderly close. */
    public void abort() throws IOException {
        // A zero linger time makes close() send a reset.
        tcp.setSoLinger(true, 0);
        close();
    }

    @Override
    public void close() throws IOException {
        tcp.close();
        udp.close();
    }
}
