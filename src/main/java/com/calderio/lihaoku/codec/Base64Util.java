/*
 * Converts between byte arrays and standard Base64 text (A–Z, a–z, 0–9, '+', '/', with '='
 * padding), using two lookup tables built once in the static initializer. encode takes the input
 * three bytes at a time, splits each 24-bit group into four 6-bit table indexes, and pads a
 * trailing one- or two-byte group. decode strips spaces, tabs, CR and LF in place, requires the
 * remaining length to be a multiple of four, and decodes every quad but the last. It then handles
 * the last quad as full, one-pad or two-pad, and reports bad length or bad alphabet characters by
 * returning null.
 */
package com.calderio.lihaoku.codec;

// Base64编解码，供RSA签名使用
public final class Base64Util {
    private static char PAD = '=';
    /**
     * Indexed by character code below 128; -1 marks characters outside the alphabet, including
     * '=', which is what isBase64Char tests.
     */
    private static byte[] DECODE_TABLE = new byte[128];
    /**
     * Maps a 6-bit value 0..63 to its output character.
     */
    private static char[] ENCODE_TABLE = new char[64];

    static {
        int i;
        for (i = 0; i < 128; ++i) {
            // Filling every slot with -1 first leaves any character not assigned below marked
            // invalid.
            DECODE_TABLE[i] = (byte) -1;
        }

        // Each letter maps to its offset, e.g. 'C' becomes 2; the loops run downward, but their
        // order does not matter.
        for (i = 'Z'; i >= 'A'; --i) {
            DECODE_TABLE[i] = (byte) (i - 'A');
        }

        for (i = 'z'; i >= 'a'; --i) {
            DECODE_TABLE[i] = (byte) (i - 'a' + 26);
        }

        for (i = '9'; i >= '0'; --i) {
            DECODE_TABLE[i] = (byte) (i - '0' + 52);
        }

        DECODE_TABLE['+'] = 62;
        DECODE_TABLE['/'] = 63;

        for (i = 0; i <= 25; ++i) {
            ENCODE_TABLE[i] = (char) ('A' + i);
        }

        i = 26;

        int j;
        // j is the offset within 'a'..'z' while i walks slots 26..51, so slot 26 gets 'a' and slot
        // 51 gets 'z'.
        for (j = 0; i <= 51; ++j) {
            ENCODE_TABLE[i] = (char) ('a' + j);
            ++i;
        }

        i = 52;

        for (j = 0; i <= 61; ++j) {
            ENCODE_TABLE[i] = (char) ('0' + j);
            ++i;
        }

        ENCODE_TABLE[62] = '+';
        ENCODE_TABLE[63] = '/';
    }

    // 去掉空白字符，返回剩余字符数
    private static int stripWhitespace(char[] chars) {
        // Compacts the kept characters to the front of the same array and returns how many there
        // are; slots past that count keep stale data, so callers must use the count, not the array
        // length. E.g. "ab c\n" gives 3, with "abc" at the front.
        int count = 0;
        if (null == chars) {
            return count;
        } else {
            for (int index = 0; index < chars.length; ++index) {
                char ch = chars[index];
                if (!isWhitespace(ch)) {
                    chars[count++] = ch;
                }
            }

            return count;
        }
    }

    private static boolean isWhitespace(char ch) {
        return ch == ' ' || ch == '\r' || ch == '\n' || ch == '\t';
    }

    private static boolean isPad(char ch) {
        return ch == PAD;
    }

    public static String encode(byte[] raw) {
        if (raw == null) {
            return null;
        } else {
            // E.g. 4 bytes give 32 bits: one full 24-bit group with remainder 8, so quadCount is 2
            // and the output is 8 characters.
            int bitLength = raw.length * 8;
            if (bitLength == 0) {
                return "";
            } else {
                int remainder = bitLength % 24;
                int fullGroups = bitLength / 24;
                int quadCount = fullGroups;
                if (remainder != 0) {
                    ++quadCount;
                }

                char[] result = new char[quadCount * 4];
                int i = 0;
                int j = 0;

                for (int group = 0; group < fullGroups; ++group) {
                    byte byte0 = raw[i++];
                    byte byte1 = raw[i++];
                    byte byte2 = raw[i++];
                    // low1 and low0 hold the bits that spill into the next output character: the
                    // low four bits of byte1 and the low two bits of byte0.
                    byte low1 = (byte) (byte1 & 15);
                    byte low0 = (byte) (byte0 & 3);
                    // >> on a negative byte copies the sign bit in, and the XOR clears those
                    // copied bits. E.g. byte0 = 0xFF: byte0 >> 2 is -1, and ^192 leaves low byte
                    // 0x3F = 63.
                    byte high0 = (byte0 & 128) == 0 ? (byte) (byte0 >> 2) : (byte) (byte0 >> 2 ^ 192);
                    byte high1 = (byte1 & 128) == 0 ? (byte) (byte1 >> 4) : (byte) (byte1 >> 4 ^ 240);
                    byte high2 = (byte2 & 128) == 0 ? (byte) (byte2 >> 6) : (byte) (byte2 >> 6 ^ 252);
                    // E.g. bytes 0x4D 0x61 0x6E ("Man") give indexes 19, 22, 5, 46, which is
                    // "TWFu".
                    result[j++] = ENCODE_TABLE[high0];
                    result[j++] = ENCODE_TABLE[high1 | low0 << 4];
                    result[j++] = ENCODE_TABLE[high2 | low1 << 2];
                    // Masking with 63 keeps the low six bits and drops the sign extension.
                    result[j++] = ENCODE_TABLE[byte2 & 63];
                }

                // One leftover byte gives two characters plus "==", e.g. 0x4D gives indexes 19 and
                // 16, which is "TQ==".
                if (remainder == 8) {
                    byte byte0 = raw[i++];
                    byte low0 = (byte) (byte0 & 3);
                    byte high0 = (byte0 & 128) == 0 ? (byte) (byte0 >> 2) : (byte) (byte0 >> 2 ^ 192);
                    result[j++] = ENCODE_TABLE[high0];
                    result[j++] = ENCODE_TABLE[low0 << 4];
                    result[j++] = PAD;
                    result[j++] = PAD;
                } else if (remainder == 16) {
                    // Two leftover bytes give three characters plus one '=', e.g. "Ma" becomes
                    // "TWE=".
                    byte byte0 = raw[i++];
                    byte byte1 = raw[i++];
                    byte low1 = (byte) (byte1 & 15);
                    byte low0 = (byte) (byte0 & 3);
                    byte high0 = (byte0 & 128) == 0 ? (byte) (byte0 >> 2) : (byte) (byte0 >> 2 ^ 192);
                    byte high1 = (byte1 & 128) == 0 ? (byte) (byte1 >> 4) : (byte) (byte1 >> 4 ^ 240);
                    result[j++] = ENCODE_TABLE[high0];
                    result[j++] = ENCODE_TABLE[high1 | low0 << 4];
                    result[j++] = ENCODE_TABLE[low1 << 2];
                    result[j++] = PAD;
                }

                return new String(result);
            }
        }
    }

    public static byte[] decode(String encoded) {
        if (encoded == null) {
            return null;
        } else {
            char[] base64Data = encoded.toCharArray();
            // Whitespace is removed before the length check, so line-wrapped input still decodes.
            int len = stripWhitespace(base64Data);
            // E.g. "abc" (3 characters) returns null.
            if (len % 4 != 0) {
                return null;
            } else {
                int quadCount = len / 4;
                if (quadCount == 0) {
                    return new byte[0];
                } else {
                    // Sized for three bytes per quad; a padded last quad later forces a shorter
                    // copy.
                    byte[] decoded = new byte[quadCount * 3];
                    int quadIndex = 0;
                    int tripIndex = 0;
                    int index = 0;

                    char c0;
                    // Only the last quad may contain '=', because isBase64Char rejects it in these
                    // earlier quads.
                    while (quadIndex < quadCount - 1) {
                        c0 = base64Data[index++];
                        if (!isBase64Char(c0)) {
                            return null;
                        }

                        char c1 = base64Data[index++];
                        if (!isBase64Char(c1)) {
                            return null;
                        }

                        char c2 = base64Data[index++];
                        if (!isBase64Char(c2)) {
                            return null;
                        }

                        char c3 = base64Data[index++];
                        if (!isBase64Char(c3)) {
                            return null;
                        }

                        byte b0 = DECODE_TABLE[c0];
                        byte b1 = DECODE_TABLE[c1];
                        byte b2 = DECODE_TABLE[c2];
                        byte b3 = DECODE_TABLE[c3];
                        // This reverses encode: the six bits of b0 plus the top two bits of b1, so
                        // "TWFu" yields 0x4D, 0x61, 0x6E.
                        decoded[tripIndex++] = (byte) (b0 << 2 | b1 >> 4);
                        // Shift binds tighter than &, so this is (b2 >> 2) & 15: the upper four
                        // bits of b2 after b1's low four.
                        decoded[tripIndex++] = (byte) ((b1 & 15) << 4 | b2 >> 2 & 15);
                        // After the cast, only b2's low two bits survive, at the top of the byte,
                        // and b3 fills the remaining six.
                        decoded[tripIndex++] = (byte) (b2 << 6 | b3);
                        ++quadIndex;
                    }

                    // 最后一组可能带填充符
                    c0 = base64Data[index++];
                    // If either of the first two characters is not in the alphabet, control falls
                    // through to the null returns below.
                    if (isBase64Char(c0)) {
                        char c1 = base64Data[index++];
                        if (isBase64Char(c1)) {
                            byte b0 = DECODE_TABLE[c0];
                            byte b1 = DECODE_TABLE[c1];
                            char c2 = base64Data[index++];
                            char c3 = base64Data[index++];

                            if (isBase64Char(c2) && isBase64Char(c3)) {
                                byte b2 = DECODE_TABLE[c2];
                                byte b3 = DECODE_TABLE[c3];
                                decoded[tripIndex++] = (byte) (b0 << 2 | b1 >> 4);
                                decoded[tripIndex++] = (byte) ((b1 & 15) << 4 | b2 >> 2 & 15);
                                decoded[tripIndex++] = (byte) (b2 << 6 | b3);
                                return decoded;
                            }

                            if (isPad(c2) && isPad(c3)) {
                                // With "==" the quad carries only 8 bits, so b1's low four bits
                                // must be zero; "TQ==" (b1 = 16) passes, and "TR==" (b1 = 17)
                                // returns null.
                                if ((b1 & 15) != 0) {
                                    return null;
                                }

                                // tripIndex equals quadIndex * 3 here, so the single byte lands
                                // right after the copied full groups.
                                byte[] finalBytes = new byte[quadIndex * 3 + 1];
                                System.arraycopy(decoded, 0, finalBytes, 0, quadIndex * 3);
                                finalBytes[tripIndex] = (byte) (b0 << 2 | b1 >> 4);
                                return finalBytes;
                            }

                            if (!isPad(c2) && isPad(c3)) {
                                byte b2 = DECODE_TABLE[c2];
                                // With one '=', 16 bits are carried, so b2's low two bits must be
                                // zero; "TWE=" (b2 = 4) passes.
                                if ((b2 & 3) == 0) {
                                    byte[] finalBytes = new byte[quadIndex * 3 + 2];
                                    System.arraycopy(decoded, 0, finalBytes, 0, quadIndex * 3);
                                    finalBytes[tripIndex] = (byte) (b0 << 2 | b1 >> 4);
                                    finalBytes[tripIndex + 1] = (byte) ((b1 & 15) << 4 | b2 >> 2 & 15);
                                    return finalBytes;
                                }
                            }

                            // Reached for a third character of '=' with a non-pad fourth, or for
                            // leftover bits that are not zero.
                            return null;
                        }
                    }
                    return null;
                }
            }
        }
    }

    private static boolean isBase64Char(char ch) {
        // The range test comes first, so characters of 128 and above never index the table.
        return ch < 128 && DECODE_TABLE[ch] != -1;
    }
}
