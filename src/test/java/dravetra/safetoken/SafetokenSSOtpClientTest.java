/*
 * Drives the shared SafetokenSSOtpClient for the test application through store, sign, export,
 * remove and import, and checks each signature against the RSA key that TokenIssuer generated.
 * installKeyStore runs first so that the provider registered as AndroidKeyStore is the in-memory
 * test one.
 */
package dravetra.safetoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SafetokenSSOtpClientTest {

    @Test
    public void keepsATokenKeyedByADeviceUuid() throws Exception {
        TokenIssuer.installKeyStore();
        SafetokenSSOtpClient client = SafetokenSSOtpClient.getInstance(RuntimeEnvironment.getApplication());
        TokenIssuer issued = new TokenIssuer("mia", "bank", "device-12", "data");
        client.storeToken(issued.token);
        // The one-argument sign signs the challenge's own bytes, while the two-argument form signs
        // the payload instead, as the expected data shows.
        issued.assertSigned(client.sign("challenge"), "challenge".getBytes());
        issued.assertSigned(client.sign("challenge", "payload".getBytes()), "payload".getBytes());

        String exported = client.exportToken();
        // The export is Base64 of a JSON object whose _p and _r fields hold the issuer's private
        // exponent and r (the inverse of e2 mod phi) in hex.
        JSONObject json = new JSONObject(new String(Base64.getDecoder().decode(exported)));
        assertEquals(issued.p, new BigInteger(json.getString("_p"), 16));
        assertEquals(issued.r, new BigInteger(json.getString("_r"), 16));

        client.removeToken();
        assertFalse(client.isExistToken());
        assertNull(client.exportToken());
        // A different token is stored before the import, and signatures then verify against the
        // first issuer's key, so importToken replaces the stored token.
        client.storeToken(new TokenIssuer("nora", "bank", "device-15", "data").token);
        assertEquals(issued.identifier, client.importToken(exported));
        issued.assertSigned(client.sign("challenge"), "challenge".getBytes());
        try {
            // An empty export string must raise SafetokenException.
            client.importToken("");
            fail();
        } catch (SafetokenException expected) {
        }
        client.removeToken();
        assertFalse(client.isExistToken());
    }
}
