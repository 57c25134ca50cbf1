/*
 * Builds an SSLSocketFactory for mutual TLS out of PEM text. The client key and its certificate
 * chain go into an in-memory key store behind the key manager, and every certificate in the CA PEM
 * goes into a separate trust store. Both feed one SSLContext, so the result trusts only the given
 * CAs, not the system ones. readPrivateKey accepts either a traditional key pair PEM or a PKCS#8
 * key.
 */
package pl.dranotra.dranotra.security;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * Socket factory for mutual TLS: presents the vehicle's key and certificate and trusts one CA.
 */
public final class MtlsHelper {

    /**
     * Empty password for the in-memory key store; setKeyEntry and the key manager's init must use
     * the same one.
     */
    private static final char[] KEYSTORE_PASSWORD = new char[0];

    private MtlsHelper() {
    }

    public static SSLSocketFactory buildSocketFactory(String privateKeyPem, String certificatePem, String caPem)
            throws GeneralSecurityException, IOException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) initialises an empty store; entries can't be set on a store that was
        // never loaded.
        keyStore.load(null, null);
        // generateCertificates reads every PEM block in order, so the certificate PEM must start
        // with the certificate that matches the private key, followed by any intermediates.
        Certificate[] chain = cf.generateCertificates(
                new ByteArrayInputStream(certificatePem.getBytes(StandardCharsets.US_ASCII))).toArray(new Certificate[0]);
        keyStore.setKeyEntry("client", readPrivateKey(privateKeyPem), KEYSTORE_PASSWORD, chain);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD);

        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, null);
        int i = 0;
        for (Certificate ca : cf.generateCertificates(
                new ByteArrayInputStream(caPem.getBytes(StandardCharsets.US_ASCII)))) {
            // The aliases ca0, ca1 and so on are all distinct, so each CA is kept rather than
            // replacing the one before it.
            trustStore.setCertificateEntry("ca" + i++, ca);
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);

        SSLContext context = SSLContext.getInstance("TLS");
        // A null SecureRandom makes the context use its default source of randomness.
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    private static PrivateKey readPrivateKey(String pem) throws IOException {
        try (PEMParser parser = new PEMParser(new StringReader(pem))) {
            Object object = parser.readObject();
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            // PEMParser yields a PEMKeyPair for a traditional key block and a PrivateKeyInfo for a
            // PKCS#8 "PRIVATE KEY" block, such as the one CsrGenerator writes. Anything else,
            // including null from empty text, is rejected with an IOException.
            if (object instanceof PEMKeyPair) return converter.getKeyPair((PEMKeyPair) object).getPrivate();
            if (object instanceof PrivateKeyInfo) return converter.getPrivateKey((PrivateKeyInfo) object);
            throw new IOException("No private key in the PEM text");
        }
    }
}
