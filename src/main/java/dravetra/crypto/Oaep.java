/*
 * Pads a message into an emLen-byte block and recovers it, using SHA-1 for the label hash and MGF1
 * for the masks. encode masks DB with MGF1 of a fresh random seed, then masks the seed with MGF1
 * of the masked DB. decode removes the two masks in the reverse order, then checks the hash of P
 * and the 0x01 separator.
 */
package dravetra.crypto;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * EME-OAEP of PKCS #1 v2.0 (RFC 2437) with SHA-1 and MGF1 with SHA-1:
 * EM = maskedSeed | maskedDB, DB = hash(P) | zeros | 0x01 | M.
 */
public class Oaep {

    private static final int H_LEN = 20;

    public byte[] encode(byte[] M, byte[] P, int emLen) throws NoSuchAlgorithmException {
        // M fits only if emLen leaves room for the 20-byte seed, the 20-byte hash of P and the
        // 0x01 byte: with emLen 128, M may hold at most 128 - 41 = 87 bytes.
        if (M.length > emLen - 2 * H_LEN - 1) {
            throw new IllegalArgumentException("message too long");
        }
        byte[] db = new byte[emLen - H_LEN];
        System.arraycopy(hash(P), 0, db, 0, H_LEN);
        // db is zero-filled on allocation, so the bytes between the hash and this 0x01 form the
        // padding; with M at its maximum length the separator lands at index 20, right after the
        // hash.
        db[db.length - M.length - 1] = 0x01;
        System.arraycopy(M, 0, db, db.length - M.length, M.length);

        byte[] seed = new byte[H_LEN];
        new SecureRandom().nextBytes(seed);
        // DB is masked from the raw seed before the seed is masked from the already-masked DB;
        // decode depends on this order and undoes it backwards.
        xor(db, mgf1(seed, db.length));
        xor(seed, mgf1(db, H_LEN));

        byte[] em = new byte[emLen];
        System.arraycopy(seed, 0, em, 0, H_LEN);
        System.arraycopy(db, 0, em, H_LEN, db.length);
        return em;
    }

    public byte[] decode(byte[] EM, byte[] P) throws NoSuchAlgorithmException {
        if (EM.length < 2 * H_LEN + 1) {
            throw new IllegalArgumentException("decoding error");
        }
        byte[] seed = new byte[H_LEN];
        byte[] db = new byte[EM.length - H_LEN];
        System.arraycopy(EM, 0, seed, 0, H_LEN);
        System.arraycopy(EM, H_LEN, db, 0, db.length);
        // The seed is recovered first from the still-masked DB, and only then can it unmask DB.
        xor(seed, mgf1(db, H_LEN));
        xor(db, mgf1(seed, db.length));

        byte[] pHash = hash(P);
        // The first 20 bytes of DB must equal SHA-1 of P, so a block encoded with a different P
        // fails here.
        for (int i = 0; i < H_LEN; i++) {
            if (db[i] != pHash[i]) {
                throw new IllegalArgumentException("decoding error");
            }
        }
        // Skips the zero padding; the first non-zero byte must be 0x01, and everything after it,
        // possibly nothing, is M.
        int i = H_LEN;
        while (i < db.length && db[i] == 0) {
            i++;
        }
        if (i == db.length || db[i] != 0x01) {
            throw new IllegalArgumentException("decoding error");
        }
        byte[] M = new byte[db.length - i - 1];
        System.arraycopy(db, i + 1, M, 0, M.length);
        return M;
    }

    private static byte[] hash(byte[] data) throws NoSuchAlgorithmException {
        Sha1 sh = new Sha1();
        sh.update(data);
        return sh.digest();
    }

    private static byte[] mgf1(byte[] seed, int length) throws NoSuchAlgorithmException {
        byte[] mask = new byte[length];
        // Each block is SHA-1 over the seed followed by a 4-byte big-endian counter; the last
        // block is cut short, e.g. length 108 uses counters 0 to 5 and only 8 bytes of the sixth
        // block.
        for (int counter = 0, pos = 0; pos < length; counter++, pos += H_LEN) {
            Sha1 sh = new Sha1();
            sh.update(seed);
            sh.update(new byte[] {(byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8), (byte) counter});
            byte[] block = sh.digest();
            System.arraycopy(block, 0, mask, pos, Math.min(H_LEN, length - pos));
        }
        return mask;
    }

    /**
     * XORs mask into target in place over target's whole length, so mask must be at least as long
     * as target.
     */
    private static void xor(byte[] target, byte[] mask) {
        for (int i = 0; i < target.length; i++) {
            target[i] ^= mask[i];
        }
    }
}
