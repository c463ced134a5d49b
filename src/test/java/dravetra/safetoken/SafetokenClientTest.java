package dravetra.safetoken;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SafetokenClientTest {

    private SafetokenClient client;

    @Before
    public void setUp() {
        TokenIssuer.installKeyStore();
        client = SafetokenClient.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void storesATokenAndFindsIt() throws Exception {
        TokenIssuer issued = new TokenIssuer("alice", "bank", "device-1", "issued data");
        client.storeToken(issued.token, "1234");

        assertTrue(client.getOrganizationList().contains("bank"));
        assertEquals(java.util.List.of("alice"), client.getUidList("bank"));
        assertTrue(client.isExistToken("alice", "bank"));
        SafetokenRef ref = client.getToken("alice", "bank");
        assertEquals(issued.identifier, ref.identifier());
        assertEquals("device-1", ref.duid());
        assertEquals("issued data", ref.data());
        assertEquals(1, ref.version());
        assertEquals(issued.n, ref.n());
        assertTrue(ref.veryfyData());

        SafetokenProof proof = client.sign("alice", "bank", "challenge", "1234");
        issued.assertSigned(proof, "challenge".getBytes());

        try {
            client.storeToken("not a token", "1234");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        client.removeToken("alice", "bank");
    }
}
