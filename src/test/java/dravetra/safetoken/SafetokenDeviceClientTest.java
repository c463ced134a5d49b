/*
 * Checks that SafetokenDeviceClient reports a device hash of 40 lowercase hex digits, the same on
 * every call, and accepts a token issued for that hash. A token issued for another hash is
 * refused. The accepted token then signs challenges and data, and removing it leaves no token.
 */
package dravetra.safetoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SafetokenDeviceClientTest {

    @Test
    public void keepsATokenBoundToThisDevice() throws Exception {
        TokenIssuer.installKeyStore();
        SafetokenDeviceClient client = SafetokenDeviceClient.getInstance(RuntimeEnvironment.getApplication());
        String hash = client.getDeviceHash();
        assertTrue(hash.matches("[0-9a-f]{40}"));
        assertEquals(hash, client.getDeviceHash());
        client.checkAvailable();

        TokenIssuer issued = new TokenIssuer("jack", "bank", "device-9", "data", hash);
        client.storeToken(issued.token);
        assertEquals(issued.identifier, client.getToken().identifier());
        issued.assertSigned(client.sign("challenge"), "challenge".getBytes());
        issued.assertSigned(client.sign("challenge", "payload".getBytes()), "payload".getBytes());

        try {
            // The same uid and organization issued for a different hash must be refused by
            // storeToken.
            client.storeToken(new TokenIssuer("jack", "bank", "device-9", "data", "0".repeat(40)).token);
            fail();
        } catch (SafetokenException expected) {
        }
        // removeToken reports true, after which isExistToken is false.
        assertTrue(client.removeToken());
        assertFalse(client.isExistToken());
    }
}
