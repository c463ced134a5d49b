/*
 * Checks SafetokenRelay's round trip. createImportKeyPair returns a hex X.509 RSA public key, and
 * exportToken packs an identifier, a token string and optional data for that key. The getters read
 * the three back while the key pair exists.
 */
package dravetra.safetoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.HexFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SafetokenRelayTest {

    @Test
    public void relaysATokenEncryptedForTheApp() throws Exception {
        TokenIssuer.installKeyStore();
        String pkey = SafetokenRelay.createImportKeyPair(RuntimeEnvironment.getApplication());
        assertEquals("RSA", KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(HexFormat.of().parseHex(pkey))).getAlgorithm());

        String em = SafetokenRelay.exportToken(pkey, "grace/bank:00", "token string", "extra data");
        assertEquals("grace/bank:00", SafetokenRelay.getIdentifier(em));
        assertEquals("token string", SafetokenRelay.getImportToken(em));
        assertEquals("extra data", SafetokenRelay.getData(em));
        // Without the data argument, getData returns null.
        assertNull(SafetokenRelay.getData(SafetokenRelay.exportToken(pkey, "grace/bank:00", "token string")));

        SafetokenRelay.deleteImportKeyPair();
        // After deleteImportKeyPair the package can no longer be opened, and exporting to an empty
        // public key is refused.
        try {
            SafetokenRelay.getImportToken(em);
            fail();
        } catch (SafetokenException expected) {
        }
        try {
            SafetokenRelay.exportToken("", "grace/bank:00", "token string");
            fail();
        } catch (SafetokenException expected) {
        }
    }
}
