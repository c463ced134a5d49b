/*
 * Walks through SafetokenSimpleClient printing each step: issue a token, store it under a PIN,
 * read its uid, organization and duid, sign a server challenge, print the proof and a one-time
 * number from it, and remove the token.
 */
package dravetra.safetoken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What an app does with a token: run with mvn -B test -Dtest=SafetokenExample */
@RunWith(RobolectricTestRunner.class)
public class SafetokenExample {

    @Test
    public void run() throws Exception {
        TokenIssuer.installKeyStore();
        TokenIssuer issued = new TokenIssuer("user", "bank", "device", "issued data");
        System.out.println("issued token for " + issued.identifier);

        SafetokenSimpleClient client = SafetokenSimpleClient.getInstance(RuntimeEnvironment.getApplication());
        client.storeToken(issued.token, "123456");
        System.out.println("stored: " + client.isExistToken());

        SafetokenRef ref = client.getToken();
        System.out.println("token: uid " + ref.uid() + ", organization " + ref.organization() + ", duid " + ref.duid());

        SafetokenProof proof = client.sign("server challenge", "123456");
        System.out.println("proof: " + proof);
        // getOtpNumber takes the digit count; the OTP test checks that 6 gives six decimal digits.
        System.out.println("OTP: " + proof.getOtpNumber(6));

        System.out.println("removed: " + client.removeToken());
    }
}
