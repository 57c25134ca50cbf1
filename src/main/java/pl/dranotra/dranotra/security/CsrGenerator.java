/*
 * Creates a fresh EC P-256 key pair and a PKCS#10 certification request signed with it, and
 * returns both as PEM text. generate is the only entry point. It wraps every checked failure from
 * key generation, signing or encoding into GeneralSecurityCsrException. pem turns a type label and
 * DER bytes into one PEM block.
 */
package pl.dranotra.dranotra.security;

import java.io.IOException;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;

/**
 * Makes the vehicle's key pair and the PKCS#10 request that enrollment sends to the backend.
 */
public final class CsrGenerator {

    /** Any failure to make the key or the request. Deliberately not a GeneralSecurityException. */
    public static class GeneralSecurityCsrException extends Exception {
        public GeneralSecurityCsrException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Holds both PEM strings; the private key PEM is not encrypted.
     */
    public static final class Result {
        public final String csrPem;
        public final String privateKeyPem;

        Result(String csrPem, String privateKeyPem) {
            this.csrPem = csrPem;
            this.privateKeyPem = privateKeyPem;
        }
    }

    private CsrGenerator() {
    }

    /** A new P-256 key pair and its request with CN = vehicleId. */
    public static Result generate(String vehicleId) throws GeneralSecurityCsrException {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
            // secp256r1 is the standard name of the P-256 curve.
            kpg.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair keyPair = kpg.generateKeyPair();
            // The request is signed with its own new private key, which shows the CA that the
            // requester holds that key.
            ContentSigner signer = new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate());
            // X500Principal parses "CN=" + vehicleId as a distinguished name, so commas or equals
            // signs in vehicleId are read as name syntax. A parse failure is an
            // IllegalArgumentException, which is not caught below.
            PKCS10CertificationRequest csr = new JcaPKCS10CertificationRequestBuilder(
                    new X500Principal("CN=" + vehicleId), keyPair.getPublic()).build(signer);
            // The private key's getEncoded gives PKCS#8 DER, hence the "PRIVATE KEY" label;
            // MtlsHelper.readPrivateKey reads this form back as PrivateKeyInfo.
            return new Result(
                    pem(new PemObject("CERTIFICATE REQUEST", csr.getEncoded())),
                    pem(new PemObject("PRIVATE KEY", keyPair.getPrivate().getEncoded())));
        } catch (GeneralSecurityException | OperatorCreationException | IOException e) {
            throw new GeneralSecurityCsrException("Can't create the CSR for " + vehicleId, e);
        }
    }

    /**
     * Closing the writer flushes it into the StringWriter, so the text is read only after the try
     * block ends.
     */
    private static String pem(PemObject object) throws IOException {
        StringWriter out = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(object);
        }
        return out.toString();
    }
}
