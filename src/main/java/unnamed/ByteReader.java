/*
 * Reads values in sequence from a byte array, keeping one cursor in offset that every read moves
 * forward. readLittleEndian builds an integer from up to four bytes, low byte first. readBytes
 * gets each byte through readLittleEndian, and getText reads a two-byte length prefix followed by
 * that many bytes of UTF-16LE text. Because the cursor is shared, reads must be called in the same
 * order the data was laid out.
 */
package unnamed;

public final class ByteReader
{
    private byte[] data;
    /**
     * Index of the next unread byte; package-visible, so other classes in the package can move it
     * too.
     */
    int offset;

    public ByteReader(byte[] data)
    {
        this.offset = 0;

        this.data = data;
    }

    public final byte[] readBytes(int count)
    {
        // Past the end of the data, readLittleEndian returns 0 without advancing, so any missing
        // bytes come back as zeros.
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++)
            bytes[i] = ((byte)readLittleEndian(1));
        return bytes;
    }

    /**
     * Combines byteCount bytes low byte first, e.g. 0x34 then 0x12 with width 2 gives 0x1234. With
     * too few bytes left it returns 0 and leaves offset unchanged.
     */
    public final int readLittleEndian(int byteCount)
    {
        if (this.offset + byteCount > this.data.length)
            return 0;
        int value = 0;
        for (int i = 0; i < byteCount; i++)
            value |= (0xFF & this.data[(this.offset + i)]) << (i << 3);
        this.offset += byteCount;
        return value;
    }

    public final String getText()
    {
        // The prefix counts bytes, not characters: a prefix of 6 gives three characters.
        return getString(readLittleEndian(2));
    }

    // Reads byteLength bytes as little-endian UTF-16 characters.
    private String getString(int byteLength)
    {
        // When the declared length runs past the data, the result is null and offset is not moved.
        if (this.offset + byteLength > this.data.length)
            return null;
        try
        {
            int decodedLength = 0;
            // decodedLength ends as byteLength rounded down to an even number, so an odd trailing
            // byte is skipped. For byteLength 5, decodedLength is 4, two characters are decoded,
            // and offset still moves by 5.
            for (int j = 0; j + 1 < byteLength; j += 2)
            {
                if (this.offset + j + 1 > this.data.length)
                    break;
                decodedLength += 2;
            }
            // A length of 0 or 1 decodes nothing; those bytes are skipped and null is returned.
            if (decodedLength == 0)
            {
                this.offset += byteLength;
                return null;
            }
            int start = this.offset;

            StringBuffer buffer = new StringBuffer();

            for (int idx = 0; idx < decodedLength; idx++)
            {
                // Each odd idx pairs with the byte before it, low byte first: 0x41, 0x00 gives
                // 'A'.
                if (idx % 2 != 0)
                {
                    int k = idx + start;
                    buffer.append((char)((this.data[(k - 1)] & 0xFF) | (this.data[k] & 0xFF) << 8));
                }
            }
            String text = buffer.toString();

            this.offset += byteLength;
            return text;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
}
