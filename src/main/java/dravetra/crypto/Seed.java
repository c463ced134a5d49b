package dravetra.crypto;

import java.security.NoSuchAlgorithmException;

import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * The SEED block cipher in CFB mode with a zero IV, so the ciphertext keeps the length of the
 * plaintext. The 128-bit key is the first 16 bytes of SHA-256 of the given key.
 */
public class Seed {

    private static final int BLOCK_SIZE = 16;

    private byte[] key = null;

    public Seed() {
    }

    public Seed(byte[] key) {
        if (key == null) {
            throw new NullPointerException("key is null");
        }
        if (key.length == 0) {
            throw new IllegalArgumentException("key is empty");
        }
        try {
            this.key = new byte[BLOCK_SIZE];
            System.arraycopy(new Sha2().digest(key), 0, this.key, 0, BLOCK_SIZE);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** @brief the key for a password on this device: SHA-256 over id, then the password */
    public byte[] sBox(String id, String password) throws NoSuchAlgorithmException {
        Sha2 sh = new Sha2();
        sh.update(id.getBytes());
        sh.update(password.getBytes());
        return sh.digest();
    }

    public byte[] encrypt_s(byte[] in, int offset, int length) {
        byte[] out = new byte[length];
        cipher(true).processBytes(in, offset, length, out, 0);
        return out;
    }

    public void decrypt_s(byte[] in, int offset, int length, byte[] out, int outOffset) {
        cipher(false).processBytes(in, offset, length, out, outOffset);
    }

    private StreamCipher cipher(boolean encrypt) {
        StreamCipher cipher = CFBBlockCipher.newInstance(new SEEDEngine(), BLOCK_SIZE * 8);
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), new byte[BLOCK_SIZE]));
        return cipher;
    }
}
