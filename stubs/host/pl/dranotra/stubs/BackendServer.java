/*
 * Stand-in for the maker's vehicle backend (enrollment): an HTTPS server on this machine that
 * answers POST /api/vehicles/enroll {enrollment_id, enrollment_secret, csr_pem}. An unknown id or
 * a wrong secret gets 401; otherwise it signs the CSR with its device CA and answers the vehicle's
 * record (certificate, CAs, broker, topics, MQTT password). It keeps two CAs of its own: the
 * device CA, which the broker checks client certificates against, and the server CA, which signs
 * its own HTTPS certificate and the broker's.
 */
package pl.dranotra.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.util.io.pem.PemObject;
import org.json.JSONObject;

public class BackendServer implements AutoCloseable {

    /** One vehicle's record, as the backend keeps it. */
    public static final class Vehicle {
        public final String enrollmentId;
        public final String enrollmentSecret;
        public final String vehicleId;
        public final String vehicleName;
        public final String mqttPassword;

        public Vehicle(String enrollmentId, String enrollmentSecret, String vehicleId, String vehicleName,
                       String mqttPassword) {
            this.enrollmentId = enrollmentId;
            this.enrollmentSecret = enrollmentSecret;
            this.vehicleId = vehicleId;
            this.vehicleName = vehicleName;
            this.mqttPassword = mqttPassword;
        }
    }

    /** A key and the certificate that this backend issued for it. */
    public static final class Issued {
        public final KeyPair keyPair;
        public final X509Certificate certificate;

        Issued(KeyPair keyPair, X509Certificate certificate) {
            this.keyPair = keyPair;
            this.certificate = certificate;
        }

        public String keyPem() {
            return pem(new PemObject("PRIVATE KEY", keyPair.getPrivate().getEncoded()));
        }

        public String certificatePem() {
            return pem(certificate);
        }
    }

    /**
     * Seeded with the current milliseconds and incremented for each certificate, so serials stay
     * unique within one instance.
     */
    private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());
    private final Issued deviceCa;
    private final Issued serverCa;
    private final String mqttBroker;
    private final int mqttPort;
    private final Map<String, Vehicle> vehicles = new ConcurrentHashMap<>();
    /** Certificates issued for enrollment requests, in order. */
    public final List<X509Certificate> issued = new CopyOnWriteArrayList<>();
    private final HttpsServer server;

    public BackendServer(String host, String mqttBroker, int mqttPort) throws Exception {
        this.mqttBroker = mqttBroker;
        this.mqttPort = mqttPort;
        // Both CAs get new self-signed keys each time an instance is built, so certificates and
        // broker files from one instance do not chain to another instance's CAs.
        deviceCa = issue("CN=Device CA", null, null, null, true);
        serverCa = issue("CN=Server CA", null, null, null, true);
        Issued https = issueServerCertificate(host);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        // The chain includes the server CA, and the key has an empty password, which kmf.init must
        // be given as well.
        keyStore.setKeyEntry("https", https.keyPair.getPrivate(), new char[0],
                new X509Certificate[]{https.certificate, serverCa.certificate});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, new char[0]);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        // Port 0 lets the system pick a free port; apiUrl reports the one chosen.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(host), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/vehicles/enroll", exchange -> {
            int code;
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                // A request that is not POST leaves answer null and gets 401, like a refused
                // enrollment; a body that is not JSON, lacks a field or holds an unreadable CSR
                // throws and gets 400, with the exception's message as a JSON string.
                JSONObject answer = "POST".equals(exchange.getRequestMethod())
                        ? enroll(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))) : null;
                code = answer == null ? 401 : 200;
                body = answer == null ? "{\"error\":\"enrollment refused\"}" : answer.toString();
            } catch (Exception e) {
                code = 400;
                body = JSONObject.quote(String.valueOf(e.getMessage()));
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public void addVehicle(Vehicle vehicle) {
        vehicles.put(vehicle.enrollmentId, vehicle);
    }

    public String apiUrl() {
        return "https://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public String telemetryTopic(String vehicleId) {
        return "vehicles/" + vehicleId + "/telemetry";
    }

    public String statusTopic(String vehicleId) {
        return "vehicles/" + vehicleId + "/status";
    }

    /** Null when the id is unknown or the secret is wrong. */
    private JSONObject enroll(JSONObject request) throws Exception {
        Vehicle vehicle = vehicles.get(request.getString("enrollment_id"));
        if (vehicle == null || !vehicle.enrollmentSecret.equals(request.getString("enrollment_secret"))) return null;
        PKCS10CertificationRequest csr;
        try (PEMParser parser = new PEMParser(new StringReader(request.getString("csr_pem")))) {
            csr = (PKCS10CertificationRequest) parser.readObject();
        }
        JcaPKCS10CertificationRequest jcaCsr = new JcaPKCS10CertificationRequest(csr);
        if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(jcaCsr.getPublicKey()))) {
            throw new GeneralSecurityException("bad CSR signature");
        }
        X509Certificate certificate = issue(csr.getSubject().toString(), jcaCsr.getPublicKey(), deviceCa, null, false).certificate;
        issued.add(certificate);
        JSONObject answer = new JSONObject();
        answer.put("certificate_pem", pem(certificate));
        answer.put("device_ca_certificate_pem", pem(deviceCa.certificate));
        answer.put("mqtt_server_ca_pem", pem(serverCa.certificate));
        answer.put("vehicle_id", vehicle.vehicleId);
        answer.put("vehicle_name", vehicle.vehicleName);
        answer.put("mqtt_broker", mqttBroker);
        answer.put("mqtt_port", mqttPort);
        answer.put("telemetry_topic", telemetryTopic(vehicle.vehicleId));
        answer.put("status_topic", statusTopic(vehicle.vehicleId));
        answer.put("mqtt_password", vehicle.mqttPassword);
        return answer;
    }

    /** A client certificate from the device CA, e.g. for a subscriber that the broker lets in. */
    public Issued issueClientCertificate(String commonName) throws Exception {
        KeyPair keyPair = newKeyPair();
        return new Issued(keyPair, issue("CN=" + commonName, keyPair.getPublic(), deviceCa, null, false).certificate);
    }

    /** Writes what the broker needs: its certificate and key for its host, and the device CA. */
    public void writeBrokerFiles(File dir) throws Exception {
        Issued broker = issueServerCertificate(mqttBroker);
        Files.writeString(new File(dir, "server.crt").toPath(), broker.certificatePem());
        Files.writeString(new File(dir, "server.key").toPath(), broker.keyPem());
        Files.writeString(new File(dir, "device-ca.crt").toPath(), pem(deviceCa.certificate));
    }

    /** An SSL context that trusts this backend's server CA alone. */
    public SSLContext trustingServerCa() throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("server-ca", serverCa.certificate);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        return context;
    }

    public String serverCaPem() {
        return pem(serverCa.certificate);
    }

    private Issued issueServerCertificate(String host) throws Exception {
        KeyPair keyPair = newKeyPair();
        boolean ip = host.matches("[0-9.]+");
        GeneralName name = new GeneralName(ip ? GeneralName.iPAddress : GeneralName.dNSName, host);
        return new Issued(keyPair, issue("CN=" + host, keyPair.getPublic(), serverCa, name, false).certificate);
    }

    private Issued issue(String subject, PublicKey publicKey, Issued issuer, GeneralName altName, boolean ca)
            throws Exception {
        // With no issuer, the certificate is self-signed with a new key pair, which Issued keeps;
        // with an issuer, publicKey is certified and signed with the issuer's key, and Issued
        // holds no key pair, so callers that need the key wrap the certificate with their own
        // pair.
        KeyPair own = issuer == null ? newKeyPair() : null;
        PublicKey key = issuer == null ? own.getPublic() : publicKey;
        PrivateKey signingKey = issuer == null ? own.getPrivate() : issuer.keyPair.getPrivate();
        X500Principal issuerName = issuer == null ? new X500Principal(subject) : issuer.certificate.getSubjectX500Principal();
        long now = System.currentTimeMillis();
        // Valid from one hour before now to 365 days after now.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerName,
                BigInteger.valueOf(serial.incrementAndGet()), new Date(now - 3_600_000L),
                new Date(now + 365L * 24 * 3_600_000L), new X500Principal(subject), key);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        if (altName != null) builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(altName));
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signingKey)));
        return new Issued(issuer == null ? own : null, certificate);
    }

    private static KeyPair newKeyPair() throws GeneralSecurityException {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(new ECGenParameterSpec("secp256r1"));
        return kpg.generateKeyPair();
    }

    static String pem(Object object) {
        StringWriter out = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(object);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toString();
    }

    public static X509Certificate parseCertificate(String pem) throws GeneralSecurityException {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
