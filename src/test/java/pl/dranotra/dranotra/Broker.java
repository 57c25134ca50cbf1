/*
 * Starts a local mosquitto MQTT broker for tests and lets a test subscribe to it over mutual TLS.
 * The constructor writes the backend's broker files, the password entries and a config into a
 * folder, launches mosquitto and polls its port until it accepts connections. subscribe issues a
 * client certificate from the backend and collects every arriving JSON payload into a list. close
 * disconnects the subscriber and stops the process, so tests open a Broker in try-with-resources.
 */
package pl.dranotra.dranotra;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.mqttv5.client.IMqttToken;
import org.eclipse.paho.mqttv5.client.MqttCallback;
import org.eclipse.paho.mqttv5.client.MqttClient;
import org.eclipse.paho.mqttv5.client.MqttDisconnectResponse;
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions;
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.eclipse.paho.mqttv5.common.packet.MqttProperties;
import org.json.JSONObject;

import pl.dranotra.dranotra.security.MtlsHelper;
import pl.dranotra.stubs.BackendServer;

/** Debian's mosquitto on this machine: MQTT 5 over TLS, client certificates from the backend's device CA. */
final class Broker implements AutoCloseable {

    final String host;
    final int port;
    private final BackendServer backend;
    private final Process process;
    /**
     * Only the client from the latest subscribe call is kept, and only that one is closed by
     * close.
     */
    private MqttClient subscriber;

    Broker(BackendServer backend, File dir, String host, int port, Map<String, String> users) throws Exception {
        this.backend = backend;
        this.host = host;
        this.port = port;
        // The config below points at device-ca.crt, server.crt and server.key in dir, so
        // writeBrokerFiles must put files with those names there.
        backend.writeBrokerFiles(dir);
        File passwd = new File(dir, "passwd");
        for (Map.Entry<String, String> user : users.entrySet()) {
            // With -b the password is given on the command line; each call adds or updates one
            // user in the same file.
            run("mosquitto_passwd", "-b", passwd.getPath(), user.getKey(), user.getValue());
        }
        File conf = new File(dir, "mosquitto.conf");
        // A client needs both a certificate that chains to device-ca.crt and a valid user and
        // password, because certificates are required and anonymous login is refused. The trailing
        // empty string ends the file with a newline.
        Files.writeString(conf.toPath(), String.join("\n",
                "user " + System.getProperty("user.name"),
                "persistence false",
                "listener " + port + " " + host,
                "cafile " + new File(dir, "device-ca.crt"),
                "certfile " + new File(dir, "server.crt"),
                "keyfile " + new File(dir, "server.key"),
                "require_certificate true",
                "allow_anonymous false",
                "password_file " + passwd, ""));
        // Output and errors go to mosquitto.log, which the startup error below quotes.
        process = new ProcessBuilder("mosquitto", "-c", conf.getPath()).redirectErrorStream(true)
                .redirectOutput(new File(dir, "mosquitto.log")).start();
        // Polls every 50 ms. It gives up after 101 failed tries, about 5 seconds, or as soon as
        // the process has exited, for example on a bad config or a port already in use.
        for (int i = 0; ; i++) {
            // A plain TCP connect shows the listener is up; no TLS handshake is tried here.
            try (Socket ignored = new Socket(host, port)) {
                break;
            } catch (IOException e) {
                if (i > 100 || !process.isAlive()) throw new IOException("mosquitto did not start: "
                        + Files.readString(new File(dir, "mosquitto.log").toPath()), e);
                Thread.sleep(50);
            }
        }
    }

    private static void run(String... command) throws Exception {
        // command[2] is the password file path in the mosquitto_passwd call, created empty first
        // because -b updates an existing file.
        if (!new File(command[2]).exists()) Files.createFile(new File(command[2]).toPath());
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor, so a full output pipe can't stall the child.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException(String.join(" ", command) + ": " + out);
    }

    static int freePort(String host) throws IOException {
        try (ServerSocket socket = new ServerSocket()) {
            // Binding port 0 lets the OS choose a free port, which is released again when the
            // socket closes.
            socket.bind(new InetSocketAddress(host, 0));
            return socket.getLocalPort();
        }
    }

    /** Subscribes as a client with its own certificate; the messages land in the list returned. */
    List<JSONObject> subscribe(String topic, String user, String password) throws Exception {
        // A new certificate is issued on every call, for this user name.
        BackendServer.Issued cert = backend.issueClientCertificate(user);
        subscriber = new MqttClient("ssl://" + host + ":" + port, "test-" + user, new MemoryPersistence());
        MqttConnectionOptions options = new MqttConnectionOptions();
        options.setUserName(user);
        options.setPassword(password.getBytes(StandardCharsets.UTF_8));
        // Trusts only backend.serverCaPem, so the broker's server.crt must be issued by that CA.
        options.setSocketFactory(MtlsHelper.buildSocketFactory(cert.keyPem(), cert.certificatePem(), backend.serverCaPem()));
        // A CopyOnWriteArrayList because Paho calls messageArrived on its own thread while the
        // test reads the list.
        List<JSONObject> messages = new CopyOnWriteArrayList<>();
        subscriber.setCallback(new MqttCallback() {
            @Override
            public void messageArrived(String t, MqttMessage message) throws Exception {
                // Every payload is parsed as JSON text.
                messages.add(new JSONObject(new String(message.getPayload(), StandardCharsets.UTF_8)));
            }

            @Override
            public void disconnected(MqttDisconnectResponse response) {
            }

            @Override
            public void mqttErrorOccurred(MqttException exception) {
            }

            @Override
            public void deliveryComplete(IMqttToken token) {
            }

            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
            }

            @Override
            public void authPacketArrived(int reasonCode, MqttProperties properties) {
            }
        });
        subscriber.connect(options);
        // The subscription is made at QoS 1, and only after connect has returned.
        subscriber.subscribe(topic, 1);
        return messages;
    }

    @Override
    public void close() throws Exception {
        // destroy followed by waitFor ensures the broker has exited and freed its port before
        // close returns.
        if (subscriber != null && subscriber.isConnected()) subscriber.disconnect();
        process.destroy();
        process.waitFor();
    }
}
