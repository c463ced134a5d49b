/*
 * Checks SafetokenSSClient in two ways. A token stored under a PIN signs with or without the PIN,
 * feeds sign2, and after removal sign returns null. A token left in the V2 file layout is
 * detected, imported with its password, and removed. The V2 test writes that layout by hand,
 * encrypting p and r with Seed.
 */
package dravetra.safetoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import dravetra.crypto.Seed;
import dravetra.util.Convert;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SafetokenSSClientTest {

    private Context context;
    private SafetokenSSClient client;

    @Before
    public void setUp() {
        TokenIssuer.installKeyStore();
        context = RuntimeEnvironment.getApplication();
        // Built directly from the context rather than through a getInstance.
        client = new SafetokenSSClient(context);
    }

    @Test
    public void keepsATokenInTwoStores() throws Exception {
        TokenIssuer issued = new TokenIssuer("noah", "bank", "device-13", "data");
        client.storeToken(issued.token, "1234");

        SafetokenProof proof = client.sign("challenge", "1234");
        issued.assertSigned(proof, "challenge".getBytes());
        // Once stored, sign also works without the PIN.
        issued.assertSigned(client.sign("challenge"), "challenge".getBytes());
        issued.assertSigned(client.sign("challenge", "payload".getBytes()), "payload".getBytes());

        byte[] exp = "second factor".getBytes();
        // sign2 needs the proof and its challenge set first; its result matches TokenIssuer's
        // expected value.
        client.setSafetokenProofForSign2(proof, "challenge");
        assertEquals(issued.raised(proof, exp), new BigInteger(1, client.sign2(exp).signature()));

        assertTrue(client.removeToken());
        assertFalse(client.isExistToken());
        // With no token stored, sign returns null instead of throwing.
        assertNull(client.sign("challenge"));
    }

    @Test
    public void movesATokenFromTheV2Files() throws Exception {
        TokenIssuer issued = new TokenIssuer("olga", "bank", "device-14", "data");
        // the V2 layout: 1 identifier, 2 and 4 p and r under the password's key, 3 version and n
        SafetokenStorage storage = new SafetokenStorage(context, "v2");
        storage.keyWrapper.createKey();
        // The Seed key comes from the storage key's UUID as uppercase hex without dashes, hashed
        // with the password by sBox; Seed hashes that 32-byte result again and keeps 16 bytes.
        String uuid = storage.keyWrapper.loadUuid().toString().toUpperCase().replace("-", "");
        Seed seed = new Seed(new Seed().sBox(uuid, "1234"));
        byte[] n = Convert.bigInteger2Bytes(issued.n);
        byte[] versionAndN = new byte[2 + n.length];
        // Version 1 as two big-endian bytes ahead of n's unsigned bytes.
        versionAndN[1] = 1;
        System.arraycopy(n, 0, versionAndN, 2, n.length);
        byte[] p = Convert.bigInteger2Bytes(issued.p);
        byte[] r = Convert.bigInteger2Bytes(issued.r);
        write("1", issued.identifier.getBytes());
        write("2", seed.encrypt_s(p, 0, p.length));
        write("3", versionAndN);
        write("4", seed.encrypt_s(r, 0, r.length));

        assertTrue(client.isExistV2Token("v2"));
        // An empty password makes the import return false, and the correct one imports the token.
        assertFalse(client.importFromV2Token("v2", ""));
        assertTrue(client.importFromV2Token("v2", "1234"));
        issued.assertSigned(client.sign("challenge", "1234"), "challenge".getBytes());
        issued.assertSigned(client.sign("challenge"), "challenge".getBytes());

        // a V2 token whose p or r file can't be read is refused, not read with "null" in its place
        for (String missing : new String[] {"2", "4"}) {
            // Files 2 and 4 are removed in turn, getToken must throw, and the saved bytes are
            // written back before the next round.
            File file = new File(context.getFilesDir(), "v2/" + missing);
            byte[] kept = Files.readAllBytes(file.toPath());
            file.delete();
            try {
                storage.getToken("1234", "base64");
                fail();
            } catch (SafetokenException expected) {
            }
            write(missing, kept);
        }

        // removeV2Token reports true, after which the V2 files are no longer detected.
        assertTrue(client.removeV2Token("v2"));
        assertFalse(client.isExistV2Token("v2"));
    }

    /**
     * Writes one file in the v2 folder under the app's files directory, closed by
     * try-with-resources.
     */
    private void write(String name, byte[] bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "v2/" + name))) {
            out.write(bytes);
        }
    }
}
