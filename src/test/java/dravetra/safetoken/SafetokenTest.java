/*
 * Checks that a SafetokenProof's string form carries every field back unchanged. It also checks
 * that the proof's six-digit OTP matches HMAC-SHA1 truncation keyed with its signature. Further,
 * it checks that Safetoken parses a token string into its fields and that cdata detects data that
 * no longer matches the identifier's hash.
 */
package dravetra.safetoken;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The token string and the proof string. */
@RunWith(RobolectricTestRunner.class)
public class SafetokenTest {

    @Test
    public void carriesAProofAsAStringAndMakesAnOtp() throws Exception {
        TokenIssuer.installKeyStore();
        Context context = RuntimeEnvironment.getApplication();
        // The client here gets an explicit file store, and its sign takes the uid and organization
        // of the token stored just before.
        SafetokenClient client = new SafetokenClient(context, new FileSafetokenStore(context, ".x8"), "otp test");
        TokenIssuer issued = new TokenIssuer("erin", "card", "device-5", "data");
        client.storeToken(issued.token, "1234");
        SafetokenProof proof = client.sign("erin", "card", "challenge", "1234");

        // Parsing proof.toString() must reproduce all five byte fields exactly.
        SafetokenProof copy = new SafetokenProof(proof.toString());
        assertArrayEquals(proof.identifier(), copy.identifier());
        assertArrayEquals(proof.message(), copy.message());
        assertArrayEquals(proof.random(), copy.random());
        assertArrayEquals(proof.signature(), copy.signature());
        assertArrayEquals(proof.remainder(), copy.remainder());
        assertEquals(1, copy.version());

        // RFC 4226 dynamic truncation of HMAC-SHA1 keyed by the signature over no bytes
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(proof.signature(), "HmacSHA1"));
        byte[] h = mac.doFinal();
        // The offset is the low four bits of the last of the 20 HMAC-SHA1 bytes, so it ranges over
        // 0..15 and offset + 3 is at most 18, inside the array.
        int offset = h[19] & 0xf;
        // Masking the first byte with 0x7f clears the sign bit, so the 31-bit value is never
        // negative before % 1,000,000; bytes 0x80 0x00 0x00 0x01 give 1, which becomes "000001".
        int code = ((h[offset] & 0x7f) << 24 | (h[offset + 1] & 0xff) << 16 | (h[offset + 2] & 0xff) << 8
                | (h[offset + 3] & 0xff)) % 1_000_000;
        // %06d keeps leading zeros, so code 42 becomes "000042", the six-character form
        // getOtpNumber(6) must return.
        String otp = String.format("%06d", code);
        assertEquals(otp, copy.getOtpNumber(6));
        assertTrue(copy.verifyOtpNumber(otp));
        // substring(5) leaves only the last digit, so a one-character code must not verify.
        assertFalse(copy.verifyOtpNumber(otp.substring(5)));
        // The neighbouring code, wrapping 999999 to 000000, must also fail.
        assertFalse(copy.verifyOtpNumber(String.format("%06d", (code + 1) % 1_000_000)));

        String proofString = proof.toString();
        // Both null and a string cut to half its length must raise SafetokenException.
        for (String bad : new String[] {null, proofString.substring(0, proofString.length() / 2)}) {
            try {
                new SafetokenProof(bad);
                fail();
            } catch (SafetokenException expected) {
            }
        }
    }

    @Test
    public void readsATokenStringAndChecksItsData() throws Exception {
        // No key store is installed because this test only parses and prints token strings.
        TokenIssuer issued = new TokenIssuer("frank", "bank", "device-6", "issued data");

        Safetoken token = new Safetoken(issued.token);
        assertEquals("frank", token.uid());
        assertEquals("bank", token.organization());
        assertEquals("device-6", token.duid());
        assertEquals("issued data", token.data());
        assertEquals(issued.n, token.n());
        // cdata is true for the issued token, whose identifier ends in the SHA-1 of
        // "uid/organization", duid and data.
        assertTrue(token.cdata());
        // Parsing and printing gives back the exact issued string.
        assertEquals(issued.token, token.toString());

        // The part before "?" is kept and the suffix is rebuilt as duid=hex(data) with other data,
        // so the identifier's hash no longer matches and cdata must be false.
        String otherData = issued.token.split("\\?")[0] + "?device-6=" + HexFormat.of().formatHex("other".getBytes());
        assertFalse(new Safetoken(otherData).cdata());
    }
}
