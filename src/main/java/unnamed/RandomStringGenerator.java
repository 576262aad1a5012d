/*
 * Produces 64-character strings drawn uniformly from the 62 letters and digits, using a
 * SecureRandom. That gives about 381 bits of randomness per string.
 */
package unnamed;

import java.security.SecureRandom;
import java.util.Random;

public final class RandomStringGenerator {
    private static final Random random = new SecureRandom();
    private static final char[] alphabet =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
    /**
     * A single static buffer is reused for every call. Each call overwrites all 64 characters and
     * then copies them into a new String, so returned strings do not change afterwards.
     */
    private static char[] buffer = new char[64];

    public static String generate() {
        for(int i = 0; i < buffer.length; ++i) {
            buffer[i] = alphabet[random.nextInt(alphabet.length)];
        }
        return new String(buffer);
    }
}
