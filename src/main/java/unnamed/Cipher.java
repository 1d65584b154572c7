package unnamed;

/**
 * XTEA in CBC mode with a zero IV and PKCS#5 padding. The 128-bit key is folded from the key
 * string's bytes. The output is deterministic for a key; a non-empty input gives a non-empty
 * multiple of 8 bytes, an empty input gives an empty output.
 */
public final class Cipher
{
    private static final int DELTA = 0x9E3779B9;
    private final int[] key = new int[4];

    public Cipher(String keyText)
    {
        byte[] keyBytes = keyText.getBytes();
        for (int i = 0; i < keyBytes.length; i++)
            key[i & 3] = key[i & 3] * 31 + (keyBytes[i] & 0xff) + i;
    }

    public byte[] encrypt(byte[] in) throws CipherException
    {
        if (in.length == 0)
            return in;
        int n = (in.length / 8 + 1) * 8, prev0 = 0, prev1 = 0;
        byte[] out = new byte[n];
        System.arraycopy(in, 0, out, 0, in.length);
        for (int i = in.length; i < n; i++)
            out[i] = (byte)(n - in.length);
        for (int i = 0; i < n; i += 8) {
            int v0 = get(out, i) ^ prev0, v1 = get(out, i + 4) ^ prev1, sum = 0;
            for (int r = 0; r < 32; r++) {
                v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key[sum & 3]);
                sum += DELTA;
                v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + key[(sum >>> 11) & 3]);
            }
            put(out, i, prev0 = v0);
            put(out, i + 4, prev1 = v1);
        }
        return out;
    }

    /** A length that is not a multiple of 8 or bad padding (such as from a wrong key) throws. */
    public byte[] decrypt(byte[] in) throws CipherException
    {
        if (in.length == 0)
            return in;
        if (in.length % 8 != 0)
            throw new CipherException("Invalid length");
        byte[] out = new byte[in.length];
        int prev0 = 0, prev1 = 0;
        for (int i = 0; i < in.length; i += 8) {
            int c0 = get(in, i), c1 = get(in, i + 4), v0 = c0, v1 = c1, sum = DELTA * 32;
            for (int r = 0; r < 32; r++) {
                v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + key[(sum >>> 11) & 3]);
                sum -= DELTA;
                v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key[sum & 3]);
            }
            put(out, i, v0 ^ prev0);
            put(out, i + 4, v1 ^ prev1);
            prev0 = c0;
            prev1 = c1;
        }
        int pad = out[out.length - 1];
        if (pad < 1 || pad > 8)
            throw new CipherException("Invalid padding");
        for (int i = out.length - pad; i < out.length; i++)
            if (out[i] != pad)
                throw new CipherException("Invalid padding");
        byte[] res = new byte[out.length - pad];
        System.arraycopy(out, 0, res, 0, res.length);
        return res;
    }

    private static int get(byte[] b, int i)
    {
        return (b[i] << 24) | ((b[i + 1] & 0xff) << 16) | ((b[i + 2] & 0xff) << 8) | (b[i + 3] & 0xff);
    }

    private static void put(byte[] b, int i, int v)
    {
        b[i] = (byte)(v >>> 24);
        b[i + 1] = (byte)(v >>> 16);
        b[i + 2] = (byte)(v >>> 8);
        b[i + 3] = (byte)v;
    }
}
