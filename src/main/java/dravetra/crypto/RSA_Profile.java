/*
 * Holds an RSA key's identifier, n, r, optional p and version, and converts it to and from a hex
 * string. The string constructor walks the unhexed bytes with one cursor through the reading field
 * helper, a length-prefixed field at a time. toString writes the same fields in the same order
 * through the writing helper, so a profile read back from its own toString gives the same values.
 */
package dravetra.crypto;

import dravetra.util.Arrays;
import dravetra.util.Convert;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * An RSA key as issued: identifier, modulus n, remainder r and private exponent p.
 * String form: hex of version(2) | len(2) identifier | len(2) n | len(2) r | len(2) p,
 * p of length 0 when there is none.
 */
public class RSA_Profile {

    protected String identifier;
    protected BigInteger n;
    protected BigInteger r;
    protected BigInteger p;
    protected short version;

    public RSA_Profile(String identifier, BigInteger n, BigInteger r, short version) {
        this(identifier, n, r, null, version);
    }

    public RSA_Profile(String identifier, BigInteger n, BigInteger r, BigInteger p, short version) {
        this.identifier = identifier;
        this.n = n;
        this.r = r;
        this.p = p;
        this.version = version;
    }

    public RSA_Profile(String profile) {
        byte[] bytes = Convert.unhexify(profile);
        // A one-element array lets the field reader advance the cursor across calls; it starts at
        // 2, after the version.
        int[] pos = new int[] {2};
        try {
            version = Convert.bytes2Short(bytes, 0);
            identifier = new String(field(bytes, pos));
            n = Convert.bytes2BigInteger(field(bytes, pos));
            r = Convert.bytes2BigInteger(field(bytes, pos));
            byte[] pBytes = field(bytes, pos);
            // An empty p field stands for no private exponent, matching the empty field toString
            // writes for a null p.
            p = pBytes.length == 0 ? null : Convert.bytes2BigInteger(pBytes);
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("not an RSA profile", e);
        }
        // Bytes left over after the p field also reject the string.
        if (pos[0] != bytes.length) {
            throw new IllegalArgumentException("not an RSA profile");
        }
    }

    private static byte[] field(byte[] bytes, int[] pos) {
        // The 2-byte big-endian length is read unsigned, so a field can be up to 65535 bytes long.
        int length = Convert.bytes2Short(bytes, pos[0]) & 0xffff;
        byte[] value = Arrays.copyOfRange(bytes, pos[0] + 2, pos[0] + 2 + length);
        pos[0] += 2 + length;
        return value;
    }

    private static void field(ByteArrayOutputStream out, byte[] value) {
        byte[] length = new byte[2];
        // The length goes out as two big-endian bytes before the value, the layout the reading
        // helper expects.
        Convert.short2Bytes((short) value.length, length, 0);
        out.write(length, 0, 2);
        out.write(value, 0, value.length);
    }

    public String identifier() {
        return identifier;
    }

    public BigInteger n() {
        return n;
    }

    protected BigInteger r() {
        return r;
    }

    protected BigInteger p() {
        return p;
    }

    public short version() {
        return version;
    }

    @Override
    public String toString() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] versionBytes = new byte[2];
        Convert.short2Bytes(version, versionBytes, 0);
        out.write(versionBytes, 0, 2);
        // Fields go out in the order the string constructor reads them; the identifier uses the
        // platform default charset both here and when read back.
        field(out, identifier.getBytes());
        field(out, Convert.bigInteger2Bytes(n));
        field(out, Convert.bigInteger2Bytes(r));
        field(out, p == null ? new byte[0] : Convert.bigInteger2Bytes(p));
        return Convert.hexify(out.toByteArray());
    }
}
