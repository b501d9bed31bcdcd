/*
 * Computes the MD5 of a string's UTF-8 bytes. digest passes them to update, which runs transform
 * on each full 64-byte block, and finish then pads the tail and reads out the result. The block
 * buffer, the byte count and the four chaining words all live in the Md5Digest this instance
 * holds, so each digest uses a fresh instance.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * The MD5 message digest (RFC 1321); the running state is kept in an Md5Digest.
 */
final class DigestSource {
    private static final int[] SHIFTS = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};
    private static final int[] SINES = new int[64];

    static {
        for (int i = 0; i < 64; i++) {
            // The per-step constants are the whole part of |sin(i + 1)| times 2^32. The cast
            // through long keeps values above 2^31 as their low 32 bits.
            SINES[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
        }
    }

    private Md5Digest state = new Md5Digest(this);

    /**
     * Returns the MD5 of the UTF-8 bytes of the text as 32 lower-case hex digits.
     */
    public static String digest(String text) {
        byte[] data;
        try {
            data = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            data = text.getBytes();
        }
        DigestSource md5 = new DigestSource();
        md5.update(data);
        byte[] hash = md5.finish();
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < hash.length; i++) {
            // Or-ing in 0x100 forces three hex digits, so dropping the first keeps any leading
            // zero; byte 0x0a gives "10a", then "0a".
            hex.append(Integer.toHexString((hash[i] & 0xff) | 0x100).substring(1));
        }
        return hex.toString();
    }

    private void update(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            state.buffer[(int) (state.byteCount++ & 63)] = data[i];
            if ((state.byteCount & 63) == 0) {
                transform();
            }
        }
    }

    /**
     * Pads the message to a whole block, the last 8 bytes holding its bit length, and returns
     * the 16 digest bytes.
     */
    private byte[] finish() {
        // The bit length is taken before update adds the padding to the count. The padding always
        // ends on a block boundary: after 3 bytes it is 61 long, after 56 bytes it is 72.
        long bits = state.byteCount << 3;
        byte[] padding = new byte[(int) ((55 - state.byteCount) & 63) + 9];
        padding[0] = (byte) 0x80;
        for (int i = 0; i < 8; i++) {
            padding[padding.length - 8 + i] = (byte) (bits >>> (8 * i));
        }
        update(padding);
        byte[] hash = new byte[16];
        for (int i = 0; i < 16; i++) {
            hash[i] = (byte) (state.state[i >> 2] >>> (8 * (i & 3)));
        }
        return hash;
    }

    private void transform() {
        int[] x = new int[16];
        for (int i = 0; i < 64; i++) {
            x[i >> 2] |= (state.buffer[i] & 0xff) << (8 * (i & 3));
        }
        int a = state.state[0], b = state.state[1], c = state.state[2], d = state.state[3];
        for (int i = 0; i < 64; i++) {
            int f, g;
            switch (i >> 4) {
                case 0:
                    f = (b & c) | (~b & d);
                    g = i;
                    break;
                case 1:
                    f = (d & b) | (~d & c);
                    g = 5 * i + 1;
                    break;
                case 2:
                    f = b ^ c ^ d;
                    g = 3 * i + 5;
                    break;
                default:
                    f = c ^ (b | ~d);
                    g = 7 * i;
            }
            int t = a + f + SINES[i] + x[g & 15];
            // Each round cycles through its own four shifts. Step 17 is round 1, position 1, so it
            // uses SHIFTS[5], which is 9, and g & 15 picks word 86 & 15 = 6.
            int s = SHIFTS[((i >> 4) << 2) | (i & 3)];
            a = d;
            d = c;
            c = b;
            b += (t << s) | (t >>> (32 - s));
        }
        state.state[0] += a;
        state.state[1] += b;
        state.state[2] += c;
        state.state[3] += d;
    }
}
