/*
 * Exercises SafetokenSimpleClient with PIN "1234", from an empty state through storing, signing,
 * export and import, then sign2, sign3 and getSignedData. Each result is checked against values
 * TokenIssuer computes from the same RSA key.
 */
package dravetra.safetoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.HexFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SafetokenSimpleClientTest {

    @Test
    public void keepsOneToken() throws Exception {
        TokenIssuer.installKeyStore();
        SafetokenSimpleClient client = new SafetokenSimpleClient(RuntimeEnvironment.getApplication());
        assertNull(client.getToken());
        // With no token stored, sign gives null rather than throwing.
        assertNull(client.sign("challenge", "1234"));
        assertFalse(client.isExistToken());

        client.storeToken(new TokenIssuer("henry", "bank", "device-7", "data").token, "1234");
        TokenIssuer issued = new TokenIssuer("iris", "shop", "device-8", "data");
        client.storeToken(issued.token, "1234");
        // Two tokens were stored and getToken reports the second, so the latest store is the one
        // kept.
        assertEquals(issued.identifier, client.getToken().identifier());
        assertTrue(client.isExistToken());

        SafetokenProof proof = client.sign("challenge", "1234");
        issued.assertSigned(proof, "challenge".getBytes());

        String exported = client.exportToken("1234");
        assertTrue(client.removeToken());
        assertFalse(client.isExistToken());
        client.storeToken(new TokenIssuer("jack", "shop", "device-9", "data").token, "1234");
        SafetokenRef other = client.getToken();
        assertEquals(issued.identifier, client.importToken(exported, "1234"));
        // After the import the jack token's ref is gone, so import replaces the stored token
        // rather than adding one.
        assertFalse(client.isExistToken(other));
        issued.assertSigned(client.sign("challenge", "1234", "payload".getBytes()), "payload".getBytes());

        byte[] exp = "second factor".getBytes();
        client.setTnpForSign2(proof);
        // sign2 must equal the proof's signature raised to 2 × SHA-256(exp) mod n, with the proof
        // supplied beforehand by setTnpForSign2.
        assertEquals(issued.raised(proof, exp), new BigInteger(1, client.sign2(exp).signature()));
        client.setTnpForSign3(proof);
        // Checked with exponent e2 rather than e, so the message must equal signature^e2 mod n.
        issued.assertSigned(client.sign3("order".getBytes()), issued.e2, "order".getBytes());

        String signed = issued.signAsServer("transfer 100");
        // signAsServer returns hex(data)|hex(signature), and getSignedData must give back the data
        // bytes, compared here as hex against the part before "|".
        assertEquals(signed.split("\\|")[0], HexFormat.of().formatHex(client.getSignedData(signed).getData()));
    }
}
