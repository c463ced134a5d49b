/*
 * Checks that SafetokenOtpClient files tokens under qualified names, lists and finds them by uid,
 * organization and qualified name, signs through the stored refs, and removes one token while the
 * other stays.
 */
package dravetra.safetoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SafetokenOtpClientTest {

    @Test
    public void keepsOtpTokensPerQualifiedName() throws Exception {
        TokenIssuer.installKeyStore();
        SafetokenOtpClient client = SafetokenOtpClient.getInstance(RuntimeEnvironment.getApplication());
        TokenIssuer first = new TokenIssuer("kate", "bank", "device-10", "data");
        TokenIssuer second = new TokenIssuer("liam", "shop", "device-11", "data");
        // Each token is stored under its own qualified name; both listings then report each name,
        // and each ref carries its qualified name with its identifier.
        client.storeTokenWithQualifiedName(first.token, "first");
        client.storeTokenWithQualifiedName(second.token, "second");

        assertEquals(Set.of("first", "second"), Set.copyOf(client.getQualifiedNameList()));
        assertEquals(Set.of("first:" + first.identifier, "second:" + second.identifier), client.getOtpTokenList()
                .stream().map(ref -> ref.getQualifiedName() + ":" + ref.identifier()).collect(Collectors.toSet()));
        List<SafetokenOtpRef> firsts = client.getOtpTokenList("first");
        assertEquals(1, firsts.size());
        assertEquals(first.identifier, firsts.get(0).identifier());
        // Filtering by organization and qualified name must match both: "shop" with "second" finds
        // the token, "bank" with "second" finds nothing.
        assertEquals(second.identifier, client.getOtpTokenList("shop", "second").get(0).identifier());
        assertEquals(List.of(), client.getOtpTokenList("bank", "second"));

        SafetokenOtpRef ref = client.getOtpToken("kate", "bank", "first");
        assertEquals(first.identifier, ref.identifier());
        // Signing through the OTP ref's token ref with data covers the data and yields a six-digit
        // number.
        SafetokenProof proof = client.sign(ref.getTokenRef(), "challenge", "payload".getBytes(), "first");
        first.assertSigned(proof, "payload".getBytes());
        assertTrue(proof.getOtpNumber(6).matches("[0-9]{6}"));
        SafetokenRef secondRef = client.getOtpToken("liam", "shop", "second").getTokenRef();
        second.assertSigned(client.sign(secondRef, "challenge", "second"), "challenge".getBytes());

        assertTrue(client.removeToken("kate", "bank", "first"));
        assertFalse(client.isExistToken("kate", "bank", "first"));
        assertTrue(client.isExistToken("liam", "shop", "second"));
        // isExistToken given a plain SafetokenRef reports false here, though the token is still
        // present under its qualified name.
        assertFalse(client.isExistToken(secondRef));
        try {
            // Storing the second token again through storeToken must throw SafetokenException.
            client.storeToken(second.token, "second");
            fail();
        } catch (SafetokenException expected) {
        }
    }
}
