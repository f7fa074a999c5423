package unnamed;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The tunnel cipher: AES-128-GCM under the channel key. A sealed frame is
 * [12-byte random nonce][ciphertext][16-byte tag]. The channel key is the first 16 bytes of
 * SHA-256(user key || client token), so node and app derive it from the handshake.
 */
public class PacketCipher {

    public static final int NONCE_SIZE = 12;

    public static final int TAG_BITS = 128;

    public static volatile PacketCipher instance;

    public final ThreadLocal<Cipher> ciphers = new ThreadLocal<>();

    public final SecureRandom random = new SecureRandom();

    public static void init() {
        getInstance();
    }

    public static PacketCipher getInstance() {
        if (instance == null) {
            synchronized (PacketCipher.class) {
                if (instance == null) {
                    instance = new PacketCipher();
                }
            }
        }
        return instance;
    }

    public static byte[] deriveKey(byte[] secret, byte[] clientToken) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            if (secret != null) {
                digest.update(secret);
            }
            digest.update(clientToken);
            return Arrays.copyOf(digest.digest(), 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public Cipher cipher() throws GeneralSecurityException {
        Cipher cipher = ciphers.get();
        if (cipher == null) {
            cipher = Cipher.getInstance("AES/GCM/NoPadding");
            ciphers.set(cipher);
        }
        return cipher;
    }

    // Seals plain (position..limit) into out at its position.
    public void encrypt(ByteBuffer plain, ByteBuffer out, byte[] key) throws GeneralSecurityException {
        byte[] nonce = RandomBytesSource.threadBuffer();
        random.nextBytes(nonce);
        Cipher cipher = cipher();
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, nonce));
        out.put(nonce);
        cipher.doFinal(plain, out);
    }

    // Opens a sealed frame (in, position..limit, consumed) into out, which is left ready to read.
    public void decrypt(ByteBuffer in, ByteBuffer out, byte[] key) throws GeneralSecurityException {
        if (key == null || in.remaining() < NONCE_SIZE + TAG_BITS / 8) {
            throw new GeneralSecurityException("bad frame");
        }
        byte[] nonce = new byte[NONCE_SIZE];
        in.get(nonce);
        Cipher cipher = cipher();
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, nonce));
        cipher.doFinal(in, out);
        out.flip();
    }
}
