/*
 * Packs a chip's two identifiers into a 24-byte record and unpacks them again, with a 16-bit check
 * value stored between them. encode() turns up to 25 text characters into base-42 digits held as a
 * 17-byte big-endian number. It turns 12 decimal digits, with a space counting as 10, into a
 * base-11 number in the last 6 bytes. The check value goes into byte 17 and the top six bits of
 * byte 18, which the number leaves free. decode() verifies that check value, then splits both
 * numbers back into digits by repeated division and maps the digits to characters; both directions
 * compute the check with those bits zeroed.
 */
package com.bellavex.petscan.chipreader;

import java.util.Arrays;

class ChipData
{
    /**
     * Lookup table that computeCrc() indexes one byte at a time.
     */
    private static final int[] crcTable = {
            0x9a,0x46,0x4f,0xca,0xb1,0xdb,0x54,0x3f,0x95,0xee,0x28,0xdc,0x25,0xf9,0xb2,0x22,
            0x7f,0xaf,0x6e,0xf3,0x75,0xa2,0x56,0x70,0x5b,0xf3,0x39,0x0e,0x12,0x75,0xa6,0xfa,
            0xdf,0x97,0xea,0x76,0x9a,0x24,0xc8,0x88,0x6a,0x54,0x11,0x93,0x7b,0x92,0x60,0xb5,
            0xd2,0x90,0x50,0xa2,0x5d,0x2c,0x6b,0xed,0xa5,0xa9,0x02,0x1f,0xe0,0x5b,0x35,0x61,
            0x1c,0x50,0x53,0xb3,0xa3,0x2b,0x1d,0x96,0x62,0x8f,0x7e,0x08,0x98,0xd2,0x96,0x44,
            0x3d,0xa9,0xb8,0x37,0x35,0xa7,0xe9,0xcf,0xfe,0x92,0xa7,0x82,0x67,0x49,0x16,0x6a,
            0xf0,0x3d,0x05,0xa7,0x4b,0x8f,0x5b,0xca,0xce,0xc1,0x69,0xcf,0x59,0x5d,0xc5,0xe3,
            0x27,0x3d,0x3d,0xb9,0xe9,0x92,0x94,0xc3,0xf6,0x1a,0x21,0x88,0x4c,0x37,0xca,0x6e,
            0xa2,0xff,0x72,0xbc,0xf0,0xb2,0x19,0xdd,0x09,0x2c,0xf2,0x00,0x3f,0xf3,0x19,0x39,
            0x1b,0x26,0x47,0x35,0xb5,0x62,0x44,0x4e,0x45,0x68,0x42,0xf2,0xa0,0xa9,0xcc,0xbe,
            0xb2,0x11,0xc0,0x09,0x6f,0x16,0x5c,0x1d,0x84,0x0e,0xc8,0x03,0xd5,0xed,0x6b,0x9a,
            0x42,0xac,0xf6,0xa6,0x90,0xc9,0xf7,0x6b,0x17,0xff,0x3f,0x21,0xe0,0xba,0xaf,0x12,
            0x94,0x39,0x8c,0x15,0xaf,0x76,0xeb,0xaa,0x41,0xe6,0x18,0xe0,0x40,0x83,0x29,0xc9,
            0xb1,0xf0,0x4b,0x94,0x86,0xcc,0x84,0xf2,0xcf,0x36,0x23,0xd2,0x6a,0x9d,0xbf,0x8c,
            0xd6,0xe1,0x46,0xf8,0x55,0xd2,0xf1,0xcd,0xc9,0x76,0xd9,0x23,0x4b,0x10,0xb4,0xd4,
            0x1a,0x89,0x2c,0x33,0x4f,0xc2,0xd5,0xf0,0xb5,0xba,0xa0,0x66,0xaf,0x65,0x6b,0xea
    };

    /**
     * Set to empty when the decoded value is the fixed pattern that decode() compares against.
     */
    String numericId = "";
    String textId = "";

    /**
     * Input beyond 13 numeric and 25 text characters is ignored, and shorter input is padded with
     * spaces. The sizes fit: 42^25 needs just under 135 bits, leaving the top bit of the 17 text
     * bytes for the '+' flag. 11^12 needs under 42 bits, leaving the six high bits of byte 18 for
     * the check value. Lowercase letters encode like uppercase, so decoding gives uppercase.
     */
    static byte[] encode(String numericId, String textId) {

        byte[] data = new byte[24];
        byte[] num = new byte[13];
        byte[] name = new byte[25];

        for ( int i=0; i<13; i++ ) {
            num[i] = (byte) ( i < numericId.length() ? numericId.charAt(i) : ' ' );
        }

        for ( int i=0; i<25; i++ ) {
            name[i] = (byte) ( i < textId.length() ? textId.charAt(i) : ' ' );
        }

        // With a leading '+', the twelve digits are read from positions 1 to 12 instead of 0 to
        // 11.
        int numOffset = num[0] == '+' ? 1 : 0;

        int txtSize = 17;
        int numSize = 6;
        byte[] txtPart = new byte[txtSize];
        byte[] numPart = new byte[numSize];

        Arrays.fill(data, (byte) 0);
        Arrays.fill( txtPart, (byte) 0 );

        // pack the text characters into txtPart, base 42
        for ( int i=0; i<25; i++ ) {
            // Each step shifts the accumulated value one base-42 place and then adds the next
            // character's code, so the first character ends up most significant.
            multiplyBy(txtPart, txtSize, 42);

            int code = toSixBitCode(name[i]);
            addCarry(txtPart, txtSize, code);
        }

        // copy the result into 17 bytes of data
        System.arraycopy(txtPart, 0, data, 0, txtSize );

        // flag a leading '+' in the top bit
        if ( num[0] == '+' ) {
            data[0] |= 0x80;
        }

        Arrays.fill( numPart, (byte) 0 );
        for ( int i=0; i<12; i++ ) {
            multiplyBy(numPart, numSize, 11);

            // Any non-digit, including the padding space, counts as the value 10.
            int code = digitValue(num[numOffset+i]);
            addCarry(numPart, numSize, code);
        }

        // copy result in 6 bytes of data
        System.arraycopy(numPart, 0, data, 18, 6);

        // compute CRC
        int crc = checksum(data);

        // place crc bytes in array
        data[17] = (byte) ( crc >> 8 );
        // The number's top byte uses only its low two bits, so OR-ing in the check value's low
        // byte masked to 0xFC leaves the digits intact.
        data[18] = (byte) ((crc & 0xFC) | data[18] );

        return data;
    }

    /**
     * Adds code to a big-endian unsigned number of size bytes, passing the carry from the last
     * byte toward the first; a carry out of the first byte is dropped. Example: {0x00,0xFF} plus 1
     * gives {0x01,0x00}.
     */
    private static void addCarry(byte[] arr, int size, int code) {
        int carry = code;
        for ( int i = 0; i<size; i++ ) {
            int idx = size-1-i;
            int val = (arr[idx] & 0xFF) + carry;
            arr[idx] = (byte) (val & 0xFF);
            carry = val >> 8;
        }
    }

    /**
     * Multiplies the same kind of big-endian number in place by mult, carrying from the last byte
     * toward the first. Example: {0x00,0x80} times 42 is 5376, giving {0x15,0x00}.
     */
    private static void multiplyBy(byte[] arr, int size, int mult ) {
        int carry = 0;
        for ( int i = 0; i<size; i++ ) {
            int idx = size-1-i;
            int val = carry + (arr[idx] & 0xFF) * mult;

            arr[idx] = (byte) (val & 0xFF);
            carry = val >> 8;
        }
    }

    /**
     * rawInput must hold at least 24 bytes, and it is changed: byte 17 and the top six bits of
     * byte 18 are cleared before the check is recomputed. Returns null when the check does not
     * match.
     */
    static ChipData decode( byte[] rawInput )
    {
        int chipCrc = (rawInput[17] & 0xFF) << 8;
        chipCrc |= rawInput[18] & 0xFC;

        rawInput[17] = 0;
        rawInput[18] = (byte) (rawInput[18] & 0x03);

        int crc = checksum(rawInput);

        // check checksum first
        if (( crc & 0xFFFC ) != chipCrc ) {
            return null;
        }

        // The top bit of byte 0 is the leading '+' flag; it is masked out before the text digits
        // are read.
        boolean signed = (rawInput[0] & (byte) 0x80) != 0;

        byte[] buffer = new byte[17];
        System.arraycopy(rawInput, 0, buffer, 0, 17 );
        buffer[0] = (byte) (buffer[0] & 0x7f);

        // read name to ints and convert to characters
        int numChars = 25;
        byte[] bigRadixName = new byte[numChars];
        int bufferLength = 17;
        int radix = 42;
        toRadixDigits(buffer, bufferLength, bigRadixName, numChars, radix);

        // read number to ints and convert to character
        numChars = 12;
        bufferLength = 6;
        radix = 11;
        // Reuses the 17-byte buffer, of which only the first 6 bytes are read here; the low two
        // bits of byte 18 are the number's top bits.
        System.arraycopy( rawInput, 18, buffer, 0, bufferLength );
        buffer[0] = (byte) ( buffer[0] & 0x03 );

        byte[] bigRadixNumber = new byte[numChars];
        toRadixDigits(buffer, bufferLength, bigRadixNumber, numChars, radix);

        // format name and number
        ChipData chip = new ChipData();
        chip.numericId = formatNumeric(signed, bigRadixNumber);
        // A number that decodes to exactly this string is reported as empty; the text is treated
        // the same way below.
        if ( chip.numericId.equals("0           ")) chip.numericId = "";

        toAsciiText(bigRadixName);
        chip.textId = new String(bigRadixName);
        if ( chip.textId.equals("0                        ")) chip.textId = "";

        return chip;
    }

    /**
     * Runs each of the 24 bytes through the table, with the running value XOR-ed with the byte
     * selecting the next entry. The result is one byte, widened to int when returned.
     */
    private static int computeCrc(byte[] rawInput ) {
        byte crc = 0;

        // compute crc
        for ( int i = 0; i < 24; i++ ) {
            int index = ( rawInput[i] ^ crc ) & 0xFF;
            int tableVal = crcTable[index];
            crc = (byte) (tableVal & 0xFF);
        }

        return crc;
    }

    /**
     * Builds a 16-bit value from two passes: the high byte from the record as given, the low byte
     * with byte 0 incremented by one, so 0xFF wraps to 0x00. Byte 0 is restored afterwards, so the
     * caller's array ends unchanged.
     */
    private static int checksum(byte[] rawInput) {
        int crc = (computeCrc(rawInput));
        crc = crc << 8;

        int first = rawInput[0];
        first = (first+1) & 0xFF;

        rawInput[0] = (byte) first;

        crc = crc | (computeCrc(rawInput) & 0xFF);

        rawInput[0] = (byte) ((first-1) & 0xFF);
        return crc;
    }

    private static byte digitValue(byte value) {
        char c = (char) value;
        if ( c >= '0' && c <= '9' ) return (byte) ( c - '0' );
        else return 10;
    }

    /**
     * Maps a character to a value from 0 to 41: letters 0–25, digits 26–35, space 36, then @ . _ -
     * + as 37–41; any other character becomes 36, a space.
     */
    private static byte toSixBitCode( byte value ) {

        char c = (char) value;

        if ( c >= 'a' && c <= 'z' ) {
            return (byte) ( value - 'a' );
        }
        else if ( c >= 'A' && c <= 'Z' ) {
            return (byte) ( value - 'A' );
        }
        else if ( c >= '0' && c <= '9' ) {
            return (byte) ( value - '0' + 26 );
        }
        else if ( c == ' ' ) return 36;
        else if ( c == '@' ) return 37;
        else if ( c == '.' ) return 38;
        else if ( c == '_' ) return 39;
        else if ( c == '-' ) return 40;
        else if ( c == '+' ) return 41;
        else return 36;
    }

    /**
     * Reverses toSixBitCode in place; 36 and any value not listed become a space.
     */
    private static void toAsciiText(byte[] bigRadixName ) {

        for ( int i=0; i<25; i++ ) {
            bigRadixName[i] = (byte)
                    ( bigRadixName[i] < 0 ? ' ' :
                      ( bigRadixName[i] >= 0 && bigRadixName[i] < 26 ) ? 'A' + bigRadixName[i] :
                      ( bigRadixName[i] >= 26 && bigRadixName[i] < 36 ) ? '0' + bigRadixName[i]-26 :
                      ( bigRadixName[i] == 37 ) ? '@' :
                      ( bigRadixName[i] == 38 ) ? '.' :
                      ( bigRadixName[i] == 39 ) ? '_' :
                      ( bigRadixName[i] == 40 ) ? '-' :
                      ( bigRadixName[i] == 41 ) ? '+' : ' ' );
        }
    }

    /**
     * Produces an optional '+' followed by exactly 12 characters: digit values 0–9 become digits
     * and 10 becomes a space.
     */
    private static String formatNumeric(boolean signed, byte[] num) {

        StringBuilder result = new StringBuilder();

        if ( signed ) result.append( '+' );

        for (int i=0; i<12; i++) {
            byte val = (byte) (
                    ( num[i] < 0 ) ? ' ' :
                            ( num[i] >= 0 && num[i] < 10 ) ? '0' + num[i] : ' ');

            result.append((char) val);
        }

        return result.toString();
    }

    /**
     * Divides the big-endian inputBuffer by radix numCharacters times, overwriting it with each
     * quotient. Each remainder is one digit, filled in from the last output slot backwards.
     * Example with radix 11 and value 13: the first remainder, 2, goes last, the next pass puts 1
     * before it, and the remaining slots get 0.
     */
    private static void toRadixDigits(byte[] inputBuffer, int numSize, byte[] output, int numCharacters, int radix) {

        int index = 0;

        // repeated division by radix, the remainders give the digits from the last one
        while ( index < numCharacters ) {

            int remain = 0;

            for ( int i=0; i<numSize; i++ ) {
                int value = (remain << 8) + (inputBuffer[i] & 0xff);
                inputBuffer[i] = (byte) ( (value / radix) & 0xFF );
                remain = value % radix;
            }

            output[numCharacters-index-1] = (byte) (remain & 0xFF);
            index++;
        }
    }
}
