/*
 * Runs str2str as an NTRIP caster and checks the app's NTRIP client. Credentials from the front
 * end are answered OK or ERR. Bytes written to the caster's source reach the Bluetooth thread as
 * FEED_RTK_TO_GNSS_RECEIVER messages. A GPGGA line fed to the client comes out of the source
 * socket. The credentials outlast a backend restart. stop() kills the caster and waits for it to
 * exit.
 */
package pl.dranotra.dranotra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import pl.dranotra.dranotra.core.Constants;
import pl.dranotra.dranotra.core.UnityBridge;
import pl.dranotra.dranotra.core.UnityBridgeActivity;
import pl.dranotra.host.AndroidHost;
import pl.dranotra.host.AppRunner;

@RunWith(AppRunner.class)
public class NtripTest {

    int sourcePort;
    int casterPort;
    Process caster;
    AndroidHost host;

    @Before
    public void startCaster() throws Exception {
        sourcePort = Broker.freePort("127.0.0.1");
        casterPort = Broker.freePort("127.0.0.1");
        // Debian's rtklib as the caster: what is written to the source port goes to the clients of
        // mountpoint MNT, and what the clients send comes back to the source (-b 1).
        caster = new ProcessBuilder("str2str", "-in", "tcpsvr://:" + sourcePort,
                "-out", "ntripc://rover:secret@:" + casterPort + "/MNT", "-b", "1")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        host = new AndroidHost().grantLocation();
    }

    @After
    public void stop() throws Exception {
        host.close();
        caster.destroy();
        caster.waitFor();
    }

    Socket source() throws Exception {
        // The caster may not be listening yet, so the connect is tried up to 102 times, with a
        // pump between attempts. The 50 ms read timeout lets readLine pump while waiting.
        for (int i = 0; ; i++) {
            try {
                Socket socket = new Socket("127.0.0.1", sourcePort);
                socket.setSoTimeout(50);
                return socket;
            } catch (IOException e) {
                if (i > 100) throw e;
                host.pump();
            }
        }
    }

    String credentials(String password) {
        // Port goes out as a JSON string, not a number.
        return "{\"ev\":\"NtripCasterCredentials\",\"Address\":\"127.0.0.1\",\"Port\":\"" + casterPort
                + "\",\"User\":\"rover\",\"Password\":\"" + password + "\",\"Mountpoint\":\"MNT\"}";
    }

    /** Writes corrections to the caster's source until the Bluetooth thread has them all. */
    byte[] relay(Socket source, List<Message> toBluetooth, byte[] rtcm) throws Exception {
        source.getOutputStream().write(rtcm);
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // Each check rebuilds the bytes from the whole tapped list, since messages arrive across
        // several runs. Waiting stops at the written length or after 10 s, and the caller's
        // comparison catches a short or wrong result.
        host.runUntil(() -> {
            got.reset();
            for (Message m : toBluetooth) if (m.what == Constants.BT_THREAD.FEED_RTK_TO_GNSS_RECEIVER) got.writeBytes((byte[]) m.obj);
            return got.size() >= rtcm.length;
        }, 10_000);
        return got.toByteArray();
    }

    @Test
    public void credentialsConnectCorrectionsReachTheReceiverAndGpggaReachesTheCaster() throws Exception {
        UnityBridgeActivity activity = TestApp.startBackend(host);
        List<Message> toBluetooth = TestApp.tap(host, Constants.BT_THREAD.ID);
        try (Socket source = source(); FrontEnd frontEnd = new FrontEnd(host)) {
            frontEnd.send(credentials("secret"));
            JSONObject answer = frontEnd.expectTcp("NtripCasterCredentials", 10_000);
            assertNotNull(answer);
            assertEquals("OK", answer.getString("result"));

            byte[] rtcm = new byte[3000];
            // Each byte is i × 7 cut to a byte; for example, i = 37 gives 259, stored as 3.
            for (int i = 0; i < rtcm.length; i++) rtcm[i] = (byte) (i * 7);
            assertArrayEquals(rtcm, relay(source, toBluetooth, rtcm));

            // The u-blox thread's GPGGA feed, through the dispatcher.
            String gpgga = "$GPGGA,120000.00,5213.0000,N,02100.0000,E,4,12,0.8,110.0,M,0.0,M,,*4A";
            TestApp.dispatcher(host).obtainMessage(Constants.NTRIP_CLIENT_THREAD.FEED_NTRIPCASTER_GPGGA, gpgga).sendToTarget();
            // The client must end the GPGGA text with CRLF on its way to the caster, which passes
            // it back to the source.
            assertEquals(gpgga + "\r\n", readLine(source));
        }

        // The credentials are kept: the next backend start connects with them.
        UnityBridge.stopBackendService(activity);
        host.pump();
        UnityBridge.startBackendService(activity);
        host.pump();
        // The earlier tap is not reused after the restart.
        List<Message> afterRestart = TestApp.tap(host, Constants.BT_THREAD.ID);
        try (Socket source = source()) {
            byte[] rtcm = "after restart".getBytes(StandardCharsets.US_ASCII);
            // No credentials are sent again. The restarted client gets 1000 ms before the bytes
            // are written.
            host.runFor(1000);
            assertArrayEquals(rtcm, relay(source, afterRestart, rtcm));
        }
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        TestApp.startBackend(host);
        try (FrontEnd frontEnd = new FrontEnd(host)) {
            frontEnd.send(credentials("wrong"));
            JSONObject answer = frontEnd.expectTcp("NtripCasterCredentials", 10_000);
            assertNotNull(answer);
            // The caster refuses the wrong password, and the app answers ERR.
            assertEquals("ERR", answer.getString("result"));
        }
    }

    String readLine(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + 10_000;
        // Reads one byte at a time until CRLF, end of stream or 10 s.
        while (System.currentTimeMillis() < end && !line.toString(StandardCharsets.US_ASCII).endsWith("\r\n")) {
            try {
                int b = in.read();
                if (b < 0) break;
                line.write(b);
            } catch (java.net.SocketTimeoutException e) {
                host.pump();
            }
        }
        return line.toString(StandardCharsets.US_ASCII);
    }
}
