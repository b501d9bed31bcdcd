/*
 * Holds the chaining state, 64-byte block buffer and byte count of an MD5 digest. reset restores
 * the initial state, copyFrom overwrites these fields with another instance's, and toString prints
 * the four state words as signed decimals.
 */
package unnamed;

final class Md5Digest {


    public final void reset() {

        // Standard MD5 initial words; the two above 0x7fffffff are stored as negative ints.
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;

        byteCount = 0;
    }

    public boolean ready;
    public int state[];
    public byte buffer[];
    public long byteCount;
    private DigestSource source;

    public Md5Digest(DigestSource src) {
        state = new int[4];
        buffer = new byte[64];
        ready = true;

        reset();

    }

    /**
     * Copies the argument's state into this digest.
     */
    public final void copyFrom(Md5Digest other) {
        System.arraycopy(other.buffer, 0, buffer, 0, buffer.length);
        System.arraycopy(other.state, 0, state, 0, state.length);
        ready = other.ready;
        byteCount = other.byteCount;
    }

    public final String toString() {
        return (new StringBuffer()).append(state[0]).append(" ").append(state[1]).append(" ").append(state[2]).append(" ").append(state[3]).toString();
    }
}
