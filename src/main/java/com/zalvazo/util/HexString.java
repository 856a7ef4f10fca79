/*
 * Converts byte arrays to uppercase hex text broken into lines of 60 characters, and parses hex
 * text back into bytes while skipping spaces, tabs, carriage returns and newlines, so the output
 * of toHexString parses back to the same bytes.
 */
package com.zalvazo.util;

public  class HexString
{
    /**
     * Parses a string of hex digits back into bytes.
     *
     * Input may have lines & white space breaks.
     */
     public static  byte[] fromHexString(String s)
        throws Exception
    {
        // Sized for the case with no whitespace, at two characters per byte; for example "0a 1B"
        // has 5 characters, so 2 bytes are allocated and both are filled.
        byte[] ret = new byte[s.length() / 2];
        char[] chars = s.toCharArray();
        int outNdx = 0;

        int inNdx = 0;
        boolean haveFirst = false;
        byte first = 0;

        while (inNdx < s.length()) {
            // Consume a character: ignore whitespace.
            char c = chars[inNdx++];

            if (c == ' ' ||
                c == '\r' ||
                c == '\n' ||
                c == '\t')
            {
                continue;
            }

            // Parse a character: add to a given byte.
            int dig = 0;

            if (c >= '0' && c <= '9') {
                dig = c - '0';
            }
            else if (c >= 'a' && c <= 'f') {
                dig = c - 'a' + 10;
            }
            else if (c >= 'A' && c <= 'F') {
                dig = c - 'A' + 10;
            }
            else {
                throw new IllegalArgumentException("Invalid character parsing blob: '" + c + "'");
            }

            assert(0 <= dig && dig <= 16);
            dig &= 0x0F;

             // The first digit of each pair becomes the high nibble: 'a' followed by '1' gives (10
             // << 4) | 1 = 0xA1.
             if (haveFirst) {
                byte b = (byte) ((first << 4) | dig);
                haveFirst = false;
                first = 0;

                ret[outNdx++] = b;
            }
             else {
                first = (byte) dig;
                haveFirst = true;
             }
        }

        // A leftover half byte means the input held an odd number of hex digits.
        if (haveFirst) {
            throw new IllegalArgumentException("Odd number of characters encounterd parsing blob");
        }

        // Skipped whitespace leaves the result shorter than the allocation, so the filled part is
        // copied into an exact-size array.
        if (outNdx == ret.length) {
            return ret;
        }

        byte[] ret2 = new byte[outNdx];
        System.arraycopy(ret, 0, ret2, 0, ret2.length);
        return ret2;
    }
    
    public static  String toHexString(byte[] ary)
    {
        StringBuffer sb = new StringBuffer();
        int charCnt = 0;

        for (int i = 0; i < ary.length; i++) {
            // Masking with 0xF0 before the shift drops the sign extension of negative bytes, so
            // byte -1 yields 'F' then 'F'.
            sb.append(toHexNibble((ary[i] & 0xF0) >> 4));
            sb.append(toHexNibble(ary[i] & 0x0F));

            charCnt += 2;

            // A line break follows every 30th byte, including after the last byte when the length
            // is a multiple of 30.
            if (charCnt == 60) {   // produce lines which are 30 bytes long
                sb.append("\r\n");
                charCnt = 0;
            }
        }

        return sb.toString();
    }
    
    public static  char toHexNibble(int b)
    {
        assert(b >= 0);
        assert(b <= 16);
        
        if (b < 0 || b > 16)
            throw new IllegalArgumentException("Hex digit out of range");
        // Values of 10 and up map to uppercase letters, so 11 yields 'B'.
        if (b < 10) {
            return (char) ((int) '0' + b);
        }
        else {
            return (char) ((int) 'A' + (b - 10));
        }
    }
}
