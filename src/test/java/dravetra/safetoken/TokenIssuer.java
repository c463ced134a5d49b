package dravetra.safetoken;

import static org.junit.Assert.assertEquals;

import dravetra.crypto.Oaep;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.HexFormat;

import keystore.AndroidKeyStoreProvider;

/** Issues a token as a server would, and checks what the library signs with it. */
class TokenIssuer {
    final BigInteger n, e, p, phi, e2, r;
    final String identifier, token;

    /** Installs the key store as the device's platform does. */
    static void installKeyStore() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    TokenIssuer(String uid, String organization, String duid, String data) throws Exception {
        this(uid, organization, duid, data, null);
    }

    /** With hash null, the identifier's hash is SHA-1 of "uid/organization", duid and data. */
    TokenIssuer(String uid, String organization, String duid, String data, String hash) throws Exception {
        String name = uid + "/" + organization;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
        n = key.getModulus();
        e = key.getPublicExponent();
        p = key.getPrivateExponent();
        phi = key.getPrimeP().subtract(BigInteger.ONE).multiply(key.getPrimeQ().subtract(BigInteger.ONE));
        BigInteger second = BigInteger.valueOf(3);
        while (!second.gcd(phi).equals(BigInteger.ONE)) {
            second = second.add(BigInteger.TWO);
        }
        e2 = second;
        r = e2.modInverse(phi);
        if (hash == null) {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(name.getBytes());
            sha1.update(duid.getBytes());
            hash = hex(sha1.digest(data.getBytes()));
        }
        identifier = name + ":" + hash;
        token = new Safetoken(identifier, n, r, p, (short) 1, duid, data).toString();
    }

    /**
     * Signs data as the server does for getSignedData: H = hex SHA-256 of the data, x = 2 H + 1,
     * signature = OAEP(H + more, H)^(x^-1 mod phi) mod n. The data is varied until x is coprime to
     * phi. Returns hex(data) + "|" + hex(signature).
     */
    String signAsServer(String data) throws Exception {
        for (int i = 0; ; i++) {
            byte[] bytes = (data + i).getBytes();
            byte[] h = sha256Hex(bytes).getBytes();
            BigInteger x = new BigInteger(1, h).shiftLeft(1).add(BigInteger.ONE);
            if (!x.gcd(phi).equals(BigInteger.ONE)) {
                continue;
            }
            byte[] em;
            do {
                em = new Oaep().encode((new String(h) + "server").getBytes(), h, (n.bitLength() + 7) / 8 - 1);
            } while (em[0] == 0);
            return hex(bytes) + "|" + hex(new BigInteger(1, em).modPow(x.modInverse(phi), n).toByteArray());
        }
    }

    /** The signature sign2 gives: the proof's signature^(2 x SHA-256(exp)) mod n. */
    BigInteger raised(SafetokenProof proof, byte[] exp) throws Exception {
        BigInteger power = new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(exp)).shiftLeft(1);
        return new BigInteger(1, proof.signature()).modPow(power, n);
    }

    static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    static String sha256Hex(byte[] data) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /** signature^e mod n is the message, whose OAEP decoding is the identifier and the data's hash. */
    void assertSigned(SafetokenProof proof, byte[] data) throws Exception {
        assertSigned(proof, e, data);
    }

    void assertSigned(SafetokenProof proof, BigInteger exponent, byte[] data) throws Exception {
        assertEquals(new BigInteger(1, proof.message()), new BigInteger(1, proof.signature()).modPow(exponent, n));
        byte[] decoded = new Oaep().decode(proof.message(), proof.random());
        assertEquals(identifier + sha256Hex(data), new String(decoded));
    }
}
