/*
 * Computes MD5 digests of strings as 32-character hex in two ways. The first is a hand-written MD5
 * over static arrays: resetState, then update with the string's bytes, then finalizeHash, which
 * pads, appends the bit length and writes digestBytes, which are then turned to hex. The second,
 * md5Digest, hands the work to the platform MessageDigest and shares no static state. Every 32-bit
 * word is kept in a long, and only its low 32 bits are ever read back.
 */
package finance.yimi.com.finance.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 written by hand over static arrays. Every instance and every call share state, count, buffer
 * and digestBytes, so each md5* method starts with resetState to drop what the previous call left
 * behind, and holds the class lock until its digest is read, so that two threads never hash over
 * the shared arrays at once.
 */
public class Md5 {
    /**
     * finalizeHash feeds only the first padLen bytes of this table, between 1 and 64, to update.
     */
    final static byte[] PADDING = { -128, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * These are the left-rotation amounts for ff, gg, hh and ii in rounds 1 to 4; each round
     * cycles through its four values for a, d, c and b.
     */
    final static int SHIFT_R1_A = 7;
    final static int SHIFT_R1_B = 12;
    final static int SHIFT_R1_C = 17;
    final static int SHIFT_R1_D = 22;

    final static int SHIFT_R2_A = 5;
    final static int SHIFT_R2_B = 9;
    final static int SHIFT_R2_C = 14;
    final static int SHIFT_R2_D = 20;

    final static int SHIFT_R3_A = 4;
    final static int SHIFT_R3_B = 11;
    final static int SHIFT_R3_C = 16;
    final static int SHIFT_R3_D = 23;

    final static int SHIFT_R4_A = 6;
    final static int SHIFT_R4_B = 10;
    final static int SHIFT_R4_C = 15;
    final static int SHIFT_R4_D = 21;
    /**
     * Holds the four chaining words. The sums in transformBlock can carry past bit 31, but
     * longsToBytes reads only the low 32 bits of each.
     */
    private static long[] state = new long[4]; // state (ABCD)

    /**
     * Counts the message bits so far: count[0] is the low word and count[1] takes the carries;
     * finalizeHash also derives the buffer fill level from count[0].
     */
    private static long[] count = new long[2];

    /**
     * Holds the bytes of a block not yet full. Its fill level is (count[0] >>> 3) & 0x3F bytes.
     */
    private static byte[] buffer = new byte[64]; // input buffer

    /**
     * Public and overwritten by each md5Upper, md5Lower and md5Hex call; it keeps the upper-case
     * hex of the last digest.
     */
    public static String hexResult ;
    private static byte[] digestBytes = new byte[16];

    /**
     * Only resets the shared static state. The md5* methods reset it again themselves, so no
     * instance is needed to hash.
     */
    public Md5() {
        resetState();
    }

    /**
     * The buffer is not cleared. With count at 0 the next update writes from offset 0, and padding
     * fills the rest before any transform reads it.
     */
    private static synchronized void resetState() {

        count[0] = 0;
        count[1] = 0;

        state[0] = 0x67452301L;
        state[1] = 0xefcdab89L;
        state[2] = 0x98badcfeL;
        state[3] = 0x10325476L;
    }

    /**
     * The 64-bit complement also sets high bits, but ff and its siblings cast to int before
     * rotating, so only the low 32 bits affect the result.
     */
    private static long f(long x, long y, long z) {
        return (x & y) | ((x ^ 0xffffffffffffffffL) & z);
    }

    private static long g(long x, long y, long z) {
        return (x & z) | (y & (z ^ 0xffffffffffffffffL));
    }

    private static long h(long x, long y, long z) {
        return (x ^ y) ^ z;
    }

    private static long i(long x, long y, long z) {
        return y ^ (x | (z ^ 0xffffffffffffffffL));
    }

    /**
     * The left rotate happens on the int cast of a, for example s = 7 moves the top 7 bits to the
     * bottom. The int result is sign-extended back to long before b is added, so the returned long
     * may carry extra high bits that later casts drop.
     */
    private static long ff(long a, long b, long c, long d, long x, long s,
                           long ac) {

        a += f(b, c, d) + x + ac;
        a = ((int) a << s) | ((int) a >>> (32 - s));
        a += b;
        return a;
    }

    private static long gg(long a, long b, long c, long d, long x, long s,
                           long ac) {
        a += g(b, c, d) + x + ac;
        a = ((int) a << s) | ((int) a >>> (32 - s));
        a += b;
        return a;
    }

    private static long hh(long a, long b, long c, long d, long x, long s,
                           long ac) {
        a += h(b, c, d) + x + ac;
        a = ((int) a << s) | ((int) a >>> (32 - s));
        a += b;
        return a;
    }

    private static long ii(long a, long b, long c, long d, long x, long s,
                           long ac) {
        a += i(b, c, d) + x + ac;
        a = ((int) a << s) | ((int) a >>> (32 - s));
        a += b;
        return a;
    }

    /**
     * Appends inputLen bytes to the running message. It fills the pending block, transforms every
     * complete 64-byte block and leaves the tail in buffer.
     */
    private static void update(byte input[], int inputLen) {

        int i, index, partLen;
        byte[] block = new byte[64];
        index = (int) (count[0] >>> 3) & 0x3F; // 字节位的位数，最小值为0
        // 更新总的比特长度
        if ((count[0] += (inputLen << 3)) < (inputLen << 3))
            count[1]++;
        count[1] += (inputLen >>> 29);

        partLen = 64 - index; // count低位剩下的空位的
        // 如果要输出的数据超出空位，则把数据填满空位
        if (inputLen >= partLen) {
            copyBytes(buffer, input, index, 0, partLen);
            transformBlock(buffer);
            for (i = partLen; i + 63 < inputLen; i += 64) {
                copyBytes(block, input, 0, i, 64);
                transformBlock(block);
            }
            index = 0;
        } else
            i = 0;
        // 消耗数据
        copyBytes(buffer, input, index, i, inputLen - i);
    }


    /**
     * Pads the message until it is 56 bytes past a block boundary, then appends the 8 length
     * bytes, so the final update ends on a complete block.
     */
    private static void finalizeHash() {
        byte[] bits = new byte[8];
        int index, padLen;

        // The length is taken before padding, because each padding update raises count.
        longsToBytes(bits, count, 8);
        index = (int) (count[0] >>> 3) & 0x3F;
        // For 3 pending bytes padLen is 53, giving 56 + 8 = 64. For 60 pending it is 60, giving
        // 120 + 8 = 128, which is two blocks.
        padLen = (index < 56) ? (56 - index) : (120 - index);

        // Pad
        update(PADDING, padLen);
        // Append length
        update(bits, 8);
        // Store state in digest
        longsToBytes(digestBytes, state, 16);

    }

    private static void copyBytes(byte dest[], byte src[], int destOffset,
                                  int srcOffset, int length) {
        for (int i = 0; i < length; i++)
            dest[i + destOffset] = src[i + srcOffset];
    }

    /**
     * Mixes one 64-byte block into state: it works on local copies of the four words through 64
     * steps, then adds them back.
     */
    private static void transformBlock(byte block[]) {
        long a = state[0];
        long b = state[1];
        long c = state[2];
        long d = state[3];
        long[] x = new long[16];

        // Each 4 bytes become one word from 0 to 2^32 - 1, so x holds 16 words.
        bytesToLongs(x, block, 64);

        // Round 1
        a = ff(a, b, c, d, x[0], SHIFT_R1_A, 0xd76aa478); /* 1 */
        d = ff(d, a, b, c, x[1], SHIFT_R1_B, 0xe8c7b756); /* 2 */
        c = ff(c, d, a, b, x[2], SHIFT_R1_C, 0x242070db); /* 3 */
        b = ff(b, c, d, a, x[3], SHIFT_R1_D, 0xc1bdceee); /* 4 */
        a = ff(a, b, c, d, x[4], SHIFT_R1_A, 0xf57c0faf); /* 5 */
        d = ff(d, a, b, c, x[5], SHIFT_R1_B, 0x4787c62a); /* 6 */
        c = ff(c, d, a, b, x[6], SHIFT_R1_C, 0xa8304613); /* 7 */
        b = ff(b, c, d, a, x[7], SHIFT_R1_D, 0xfd469501); /* 8 */
        a = ff(a, b, c, d, x[8], SHIFT_R1_A, 0x698098d8); /* 9 */
        d = ff(d, a, b, c, x[9], SHIFT_R1_B, 0x8b44f7af); /* 10 */
        c = ff(c, d, a, b, x[10], SHIFT_R1_C, 0xffff5bb1); /* 11 */
        b = ff(b, c, d, a, x[11], SHIFT_R1_D, 0x895cd7be); /* 12 */
        a = ff(a, b, c, d, x[12], SHIFT_R1_A, 0x6b901122); /* 13 */
        d = ff(d, a, b, c, x[13], SHIFT_R1_B, 0xfd987193); /* 14 */
        c = ff(c, d, a, b, x[14], SHIFT_R1_C, 0xa679438e); /* 15 */
        b = ff(b, c, d, a, x[15], SHIFT_R1_D, 0x49b40821); /* 16 */

        // Round 2
        a = gg(a, b, c, d, x[1], SHIFT_R2_A, 0xf61e2562); /* 17 */
        d = gg(d, a, b, c, x[6], SHIFT_R2_B, 0xc040b340); /* 18 */
        c = gg(c, d, a, b, x[11], SHIFT_R2_C, 0x265e5a51); /* 19 */
        b = gg(b, c, d, a, x[0], SHIFT_R2_D, 0xe9b6c7aa); /* 20 */
        a = gg(a, b, c, d, x[5], SHIFT_R2_A, 0xd62f105d); /* 21 */
        d = gg(d, a, b, c, x[10], SHIFT_R2_B, 0x02441453); /* 22 */
        c = gg(c, d, a, b, x[15], SHIFT_R2_C, 0xd8a1e681); /* 23 */
        b = gg(b, c, d, a, x[4], SHIFT_R2_D, 0xe7d3fbc8); /* 24 */
        a = gg(a, b, c, d, x[9], SHIFT_R2_A, 0x21e1cde6); /* 25 */
        d = gg(d, a, b, c, x[14], SHIFT_R2_B, 0xc33707d6); /* 26 */
        c = gg(c, d, a, b, x[3], SHIFT_R2_C, 0xf4d50d87); /* 27 */
        b = gg(b, c, d, a, x[8], SHIFT_R2_D, 0x455a14ed); /* 28 */
        a = gg(a, b, c, d, x[13], SHIFT_R2_A, 0xa9e3e905); /* 29 */
        d = gg(d, a, b, c, x[2], SHIFT_R2_B, 0xfcefa3f8); /* 30 */
        c = gg(c, d, a, b, x[7], SHIFT_R2_C, 0x676f02d9); /* 31 */
        b = gg(b, c, d, a, x[12], SHIFT_R2_D, 0x8d2a4c8a); /* 32 */

        // Round 3
        a = hh(a, b, c, d, x[5], SHIFT_R3_A, 0xfffa3942); /* 33 */
        d = hh(d, a, b, c, x[8], SHIFT_R3_B, 0x8771f681); /* 34 */
        c = hh(c, d, a, b, x[11], SHIFT_R3_C, 0x6d9d6122); /* 35 */
        b = hh(b, c, d, a, x[14], SHIFT_R3_D, 0xfde5380c); /* 36 */
        a = hh(a, b, c, d, x[1], SHIFT_R3_A, 0xa4beea44); /* 37 */
        d = hh(d, a, b, c, x[4], SHIFT_R3_B, 0x4bdecfa9); /* 38 */
        c = hh(c, d, a, b, x[7], SHIFT_R3_C, 0xf6bb4b60); /* 39 */
        b = hh(b, c, d, a, x[10], SHIFT_R3_D, 0xbebfbc70); /* 40 */
        a = hh(a, b, c, d, x[13], SHIFT_R3_A, 0x289b7ec6); /* 41 */
        d = hh(d, a, b, c, x[0], SHIFT_R3_B, 0xeaa127fa); /* 42 */
        c = hh(c, d, a, b, x[3], SHIFT_R3_C, 0xd4ef3085); /* 43 */
        b = hh(b, c, d, a, x[6], SHIFT_R3_D, 0x04881d05); /* 44 */
        a = hh(a, b, c, d, x[9], SHIFT_R3_A, 0xd9d4d039); /* 45 */
        d = hh(d, a, b, c, x[12], SHIFT_R3_B, 0xe6db99e5); /* 46 */
        c = hh(c, d, a, b, x[15], SHIFT_R3_C, 0x1fa27cf8); /* 47 */
        b = hh(b, c, d, a, x[2], SHIFT_R3_D, 0xc4ac5665); /* 48 */

        // Round 4
        a = ii(a, b, c, d, x[0], SHIFT_R4_A, 0xf4292244); /* 49 */
        d = ii(d, a, b, c, x[7], SHIFT_R4_B, 0x432aff97); /* 50 */
        c = ii(c, d, a, b, x[14], SHIFT_R4_C, 0xab9423a7); /* 51 */
        b = ii(b, c, d, a, x[5], SHIFT_R4_D, 0xfc93a039); /* 52 */
        a = ii(a, b, c, d, x[12], SHIFT_R4_A, 0x655b59c3); /* 53 */
        d = ii(d, a, b, c, x[3], SHIFT_R4_B, 0x8f0ccc92); /* 54 */
        c = ii(c, d, a, b, x[10], SHIFT_R4_C, 0xffeff47d); /* 55 */
        b = ii(b, c, d, a, x[1], SHIFT_R4_D, 0x85845dd1); /* 56 */
        a = ii(a, b, c, d, x[8], SHIFT_R4_A, 0x6fa87e4f); /* 57 */
        d = ii(d, a, b, c, x[15], SHIFT_R4_B, 0xfe2ce6e0); /* 58 */
        c = ii(c, d, a, b, x[6], SHIFT_R4_C, 0xa3014314); /* 59 */
        b = ii(b, c, d, a, x[13], SHIFT_R4_D, 0x4e0811a1); /* 60 */
        a = ii(a, b, c, d, x[4], SHIFT_R4_A, 0xf7537e82); /* 61 */
        d = ii(d, a, b, c, x[11], SHIFT_R4_B, 0xbd3af235); /* 62 */
        c = ii(c, d, a, b, x[2], SHIFT_R4_C, 0x2ad7d2bb); /* 63 */
        b = ii(b, c, d, a, x[9], SHIFT_R4_D, 0xeb86d391); /* 64 */

        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;

    }

    /**
     * Encodes the longs in <code>source</code> as little-endian 32-bit words
     * into the first <code>len</code> bytes of <code>dest</code>.
     */
    private static void longsToBytes(byte dest[], long source[], int len) {
        // Writes len / 4 words, the low 4 bytes of each long, lowest byte first; len must be a
        // multiple of 4 within both arrays.
        int i = 0;
        int j = 0;
        while (j < len) {
            dest[j] = (byte) (source[i] & 0xff);
            dest[j + 1] = (byte) ((source[i] >>> 8) & 0xff);
            dest[j + 2] = (byte) ((source[i] >>> 16) & 0xff);
            dest[j + 3] = (byte) ((source[i] >>> 24) & 0xff);
            j += 4;
            i++;
        }
        return;
    }

    /**
     * Decodes the first <code>len</code> bytes of <code>source</code> as
     * little-endian 32-bit words into the longs of <code>dest</code>.
     */
    private static void bytesToLongs(long dest[], byte source[], int len) {
        int i = 0;
        int j = 0;
        while (j < len) {
            dest[i] = (unsignedByte(source[j])
                    | (unsignedByte(source[j + 1]) << 8)
                    | (unsignedByte(source[j + 2]) << 16) | (unsignedByte(source[j + 3]) << 24));
            j += 4;
            i++;
        }
        return;
    }

    /**
     * Maps a signed byte to 0..255, for example -1 gives 255.
     */
    public static long unsignedByte(byte b) {
        if (b < 0) {
            return ((long) (b & 0xff));
        } else {
            return b;
        }
    }

    /**
     * Upper-case, two characters per byte: -1 gives "FF", 10 gives "0A". The >>> works on the
     * sign-extended int, and & 0xf keeps only the wanted nibble.
     */
    public static String byteToHex(byte b) {
        char digit[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A',
                'B', 'C', 'D', 'E', 'F' };
        char chars[] = new char[2];
        chars[0] = digit[(b >>> 4) & 0xf];
        chars[1] = digit[b & 0xf];

        return new String(chars);
    }

    public static synchronized String md5Upper(String s) {
        resetState();
        // getBytes uses the platform default charset, so the digest of non-ASCII text depends on
        // that charset.
        byte [] bytes = s.getBytes();
        update(bytes,bytes.length);
        finalizeHash();
        hexResult ="";
        for (int i = 0; i < 16; i++) {
            hexResult =hexResult+byteToHex(digestBytes[i]);
        }
        return hexResult;
    }

    /**
     * 32位小写
     */
    public static synchronized String md5Lower(String s) {
        // The same steps and charset as md5Upper; only the final hex is lower-cased.
        resetState();
        byte [] bytes = s.getBytes();
        update(bytes,bytes.length);
        finalizeHash();
        hexResult ="";
        for (int i = 0; i < 16; i++) {
            hexResult =hexResult+byteToHex(digestBytes[i]);
        }
        return hexResult.toLowerCase();
    }

    /**
     * The same steps and the same upper-case result as md5Upper.
     */
    public static synchronized String md5Hex(String s) {
        resetState();
        byte [] bytes = s.getBytes();
        update(bytes,bytes.length);
        finalizeHash();
        hexResult ="";
        for (int i = 0; i < 16; i++) {
            hexResult =hexResult+byteToHex(digestBytes[i]);
        }
        return hexResult;
    }

    /**
     * 32位小写
     */
    public static String md5Digest(String sourceStr) {
        // Returns lower-case hex, or the empty string if the platform has no MD5 provider.
        String s = new String();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(sourceStr.getBytes());
            byte tmp[] = md.digest();
            StringBuffer stringBuffer = new StringBuffer("");

            for (int i = 0; i < tmp.length; i++) {
                int byte0 = tmp[i];
                // Bytes become 0..255 with a leading zero below 16, so -16 gives "f0" and 5 gives
                // "05", keeping 32 characters.
                if (byte0 < 0) {
                    byte0 += 256;
                }
                if( byte0<16) {
                    stringBuffer.append("0");
                }
                stringBuffer.append(Integer.toHexString(byte0));
            }
            s = stringBuffer.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return s;
    }

}
