/*
 * Robolectric tests of SafetokenClient, using TokenIssuer to issue tokens and to check proofs
 * against its own key. Each test stores a freshly issued token under a PIN and exercises one area:
 * lookup lists, removal, signing with right and wrong PINs, the sign2 and sign3 steps that follow
 * a first proof, server-signed data, export and import, credentials, and the temporary ATM PIN.
 */
package dravetra.safetoken;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import dravetra.util.SignedData;

import java.math.BigInteger;
import java.util.HexFormat;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SafetokenClientTest {

    private Context context;
    private SafetokenClient client;
    private TokenIssuer issued;

    @Before
    public void setUp() throws Exception {
        // The key store is installed before any client is built, as in every test class here.
        TokenIssuer.installKeyStore();
        context = RuntimeEnvironment.getApplication();
        // built as getInstance builds it, with a store of this test's own
        client = new SafetokenClient(context, new FileSafetokenStore(context, SafetokenClient.SAFETOKEN_ROOT),
                new String(SafetokenClient.SAFETOKEN_KEY_ALIAS));
        // Issued but not stored; each test stores it itself under PIN 1234.
        issued = new TokenIssuer("bob", "shop", "device-2", "data");
    }

    @Test
    public void storesATokenAndFindsIt() throws Exception {
        // Uses the shared instance from getInstance rather than setUp's client, and removes its
        // token at the end.
        SafetokenClient shared = SafetokenClient.getInstance(context);
        TokenIssuer alice = new TokenIssuer("alice", "bank", "device-1", "issued data");
        shared.storeToken(alice.token, "1234");

        assertTrue(shared.getOrganizationList().contains("bank"));
        assertEquals(List.of("alice"), shared.getUidList("bank"));
        assertTrue(shared.isExistToken("alice", "bank"));
        SafetokenRef ref = shared.getToken("alice", "bank");
        assertEquals(alice.identifier, ref.identifier());
        assertEquals("device-1", ref.duid());
        assertEquals("issued data", ref.data());
        assertEquals(1, ref.version());
        assertEquals(alice.n, ref.n());
        // veryfyData must report true for a freshly issued token.
        assertTrue(ref.veryfyData());
        assertTrue(shared.getTokenList().stream().anyMatch(t -> t.identifier().equals(alice.identifier)));

        // A proof from sign with the right PIN must verify against the issuer's key over the
        // challenge bytes.
        alice.assertSigned(shared.sign("alice", "bank", "challenge", "1234"), "challenge".getBytes());

        try {
            // A string that isn't a token is refused with IllegalArgumentException rather than
            // SafetokenException.
            shared.storeToken("not a token", "1234");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        shared.removeToken("alice", "bank");
    }

    @Test
    public void removesATokenByNameAndByRef() throws Exception {
        // Two tokens under one organization: the organization stays listed until both are removed.
        client.storeToken(issued.token, "1234");
        client.storeToken(new TokenIssuer("carol", "shop", "device-3", "data").token, "1234");

        assertTrue(client.removeToken("bob", "shop"));
        assertFalse(client.isExistToken("bob", "shop"));
        assertEquals(List.of("shop"), client.getOrganizationList());

        // Removal also works by ref, and the organization list empties once its last token is
        // gone.
        assertTrue(client.removeToken(client.getToken("carol", "shop")));
        assertFalse(client.isExistToken("carol", "shop"));
        assertEquals(List.of(), client.getOrganizationList());
        // Removing a null ref returns false instead of throwing.
        assertFalse(client.removeToken((SafetokenRef) null));
    }

    @Test
    public void signsAChallenge() throws Exception {
        TokenIssuer dave = new TokenIssuer("dave", "default", "device-4", "data");
        client.storeToken(dave.token, "1234");
        // The one-argument getToken finds this token, which was issued for organization "default".
        SafetokenRef ref = client.getToken("dave");

        // Without data the proof covers the challenge; with data it covers the data, for both the
        // name and the ref overloads.
        dave.assertSigned(client.sign("dave", "challenge", "1234"), "challenge".getBytes());
        dave.assertSigned(client.sign("dave", "challenge", "1234", "payload".getBytes()), "payload".getBytes());
        dave.assertSigned(client.sign(ref, "challenge", "1234"), "challenge".getBytes());
        dave.assertSigned(client.sign(ref, "challenge", "1234", "payload".getBytes()), "payload".getBytes());

        // A wrong PIN still yields a proof rather than an exception, but its signature raised to e
        // mod n doesn't give back the message.
        SafetokenProof wrong = client.sign("dave", "default", "challenge", "9999");
        assertNotEquals(new BigInteger(1, wrong.message()), new BigInteger(1, wrong.signature()).modPow(dave.e, dave.n));

        // A null uid, challenge or PIN, or an unknown uid, must each throw SafetokenException.
        String[][] refused = {{null, "challenge", "1234"}, {"dave", null, "1234"}, {"dave", "challenge", null},
                {"nobody", "challenge", "1234"}};
        for (String[] args : refused) {
            try {
                client.sign(args[0], args[1], args[2]);
                fail();
            } catch (SafetokenException expected) {
            }
        }
    }

    @Test
    public void raisesAProofForASecondFactor() throws Exception {
        client.storeToken(issued.token, "1234");
        SafetokenProof proof = client.sign("bob", "shop", "challenge", "1234");
        byte[] exp = "second factor".getBytes();
        // TokenIssuer computes the value sign2 should produce for this proof and these exponent
        // bytes.
        BigInteger expected = issued.raised(proof, exp);

        // sign2 takes either the proof or its string form and gives the same value.
        assertEquals(expected, new BigInteger(1, client.sign2(proof, exp).signature()));
        assertEquals(expected, new BigInteger(1, client.sign2(proof.toString(), exp).signature()));

        // Before setTnpForSign2 or setTnpForSign3 is called, the one-argument sign2 and sign3 have
        // no proof to work from and throw.
        try {
            client.sign2(exp);
            fail();
        } catch (SafetokenException expectedError) {
        }
        try {
            client.sign3("data".getBytes());
            fail();
        } catch (SafetokenException expectedError) {
        }
        // Once the proof is set, sign2(exp) gives the same value as passing the proof explicitly.
        client.setTnpForSign2(proof);
        assertEquals(expected, new BigInteger(1, client.sign2(exp).signature()));
    }

    @Test
    public void signsWithTheRemainder() throws Exception {
        client.storeToken(issued.token, "1234");
        SafetokenProof proof = client.sign("bob", "shop", "challenge", "1234");

        // sign3's output verifies against the issuer's exponent e2 rather than e, whether the
        // proof is passed in or set beforehand.
        issued.assertSigned(client.sign3(proof, "order".getBytes()), issued.e2, "order".getBytes());
        client.setTnpForSign3(proof);
        issued.assertSigned(client.sign3("order".getBytes()), issued.e2, "order".getBytes());
    }

    @Test
    public void checksDataSignedByTheServer() throws Exception {
        client.storeToken(issued.token, "1234");
        // signAsServer returns the two hex fields joined by '|', so splitting recovers the data
        // and the signature.
        String signed = issued.signAsServer("transfer 100");
        String[] parts = signed.split("\\|");

        SignedData data = client.getSignedData("bob", "shop", signed);
        assertEquals(parts[0], HexFormat.of().formatHex(data.getData()));

        // The same signature over other data: getSignedData may return null or throw
        // SafetokenException, and any other result fails the assertion.
        String forged = HexFormat.of().formatHex("transfer 999".getBytes()) + "|" + parts[1];
        try {
            assertEquals(null, client.getSignedData("bob", "shop", forged));
        } catch (SafetokenException expected) {
        }
    }

    @Test
    public void exportsAndImportsATokenUnderATransportPassword() throws Exception {
        client.storeToken(issued.token, "1234");

        // exportToken returns hex of a JSON object; its _identifier, _n (as hex) and _duid fields
        // are checked against the issued token.
        String exported = client.exportToken("bob", "shop", "1234");
        JSONObject json = new JSONObject(new String(HexFormat.of().parseHex(exported)));
        assertEquals(issued.identifier, json.getString("_identifier"));
        assertEquals(issued.n, new BigInteger(json.getString("_n"), 16));
        assertEquals("device-2", json.getString("_duid"));

        client.removeToken("bob", "shop");
        // importToken returns the identifier, and the token then signs under the password it was
        // exported with.
        assertEquals(issued.identifier, client.importToken(exported, "1234"));
        issued.assertSigned(client.sign("bob", "shop", "challenge", "1234"), "challenge".getBytes());

        client.removeToken("bob", "shop");
        // A Safetoken's own JSON under password "pw", hex-encoded, imports the same way, and
        // signing then takes "pw" as the PIN.
        String fromToken = HexFormat.of().formatHex(new Safetoken(issued.token).toJSONString("pw".getBytes()).getBytes());
        assertEquals(issued.identifier, client.importToken(fromToken, "pw"));
        issued.assertSigned(client.sign("bob", "shop", "challenge", "pw"), "challenge".getBytes());

        try {
            // An empty password is refused with SafetokenException.
            client.importToken(exported, "");
            fail();
        } catch (SafetokenException expected) {
        }
    }

    @Test
    public void keepsCredentialsBesideAToken() throws Exception {
        client.storeToken(issued.token, "1234");
        SafetokenRef ref = client.getToken("bob", "shop");

        // Storing credentials sets the bind flags, which are read from a ref fetched again after
        // each change rather than from ref.
        assertTrue(client.storeBiometricCredential(ref, new byte[] {1, 2}));
        assertTrue(client.storePatternCredential(ref, new byte[] {3, 4}));
        assertArrayEquals(new byte[] {1, 2}, client.loadBiometricCredential(ref));
        assertArrayEquals(new byte[] {3, 4}, client.loadPatternCredential(ref));
        assertTrue(client.getToken("bob", "shop").bindBiometric());
        assertTrue(client.getToken("bob", "shop").bindPattern());

        assertTrue(client.removeBiometricCredential(ref));
        assertTrue(client.removePatternCredential(ref));
        assertFalse(client.getToken("bob", "shop").bindBiometric());
        assertFalse(client.getToken("bob", "shop").bindPattern());
        // Loading a removed credential throws, and storing one for a null ref is refused.
        try {
            client.loadPatternCredential(ref);
            fail();
        } catch (SafetokenException expected) {
        }
        try {
            client.storeBiometricCredential(null, new byte[] {1});
            fail();
        } catch (SafetokenException expected) {
        }
    }

    @Test
    public void holdsATemporaryAtmPinUntilItExpires() throws Exception {
        client.storeToken(issued.token, "1234");

        // setAtmPIN takes the PIN and a lifetime; clearAtmPIN makes getAtmPIN return an empty
        // string.
        assertTrue(client.setAtmPIN("4321", 60_000L));
        assertEquals("4321", client.getAtmPIN());
        client.clearAtmPIN();
        assertEquals("", client.getAtmPIN());

        // With lifetime 0 the PIN has expired by the next read: the first getAtmPIN after expiry
        // throws, and the next returns an empty string.
        assertTrue(client.setAtmPIN("4321", 0L));
        Thread.sleep(5);
        try {
            client.getAtmPIN();
            fail();
        } catch (SafetokenException expected) {
        }
        assertEquals("", client.getAtmPIN());

        // An empty PIN or a negative lifetime is refused with false.
        assertFalse(client.setAtmPIN("", 60_000L));
        assertFalse(client.setAtmPIN("4321", -1L));
    }
}
