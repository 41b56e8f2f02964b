package unnamed;

public final class ByteReader
{
    private byte[] data;
    int offset;

    public ByteReader(byte[] paramArrayOfByte)
    {
        this.offset = 0;

        this.data = null;
        this.data = paramArrayOfByte;
    }

    public final byte[] readBytes(int paramInt)
    {
        byte[] arrayOfByte = new byte[paramInt];
        for (int i = 0; i < paramInt; i++)
            arrayOfByte[i] = ((byte)readLittleEndian(1));
        return arrayOfByte;
    }

    /**
     * Combines paramInt bytes low byte first, e.g. 0x34 then 0x12 with width 2 gives 0x1234. With
     * too few bytes left it returns 0 and leaves offset unchanged.
     */
    public final int readLittleEndian(int paramInt)
    {
        if (this.offset + paramInt > this.data.length)
            return 0;
        int value = 0;
        for (int i = 0; i < paramInt; i++)
            value |= (0xFF & this.data[(this.offset + i)]) << (i << 3);
        this.offset += paramInt;
        return value;
    }

    public final String getText()
    {
        // The 2-byte prefix is a byte count, not a character count.
        return getString(readLittleEndian(2));
    }

    // Reads paramInt bytes as little-endian UTF-16 characters.
    private String getString(int paramInt)
    {
        // A length past the end returns null without advancing; a length of 0 also yields null.
        if (this.offset + paramInt > this.data.length)
            return null;
        try
        {
            int i = 0;
            // Only whole byte pairs are decoded. An odd length drops its last byte but offset
            // still moves by the full length, e.g. 5 gives 2 characters and +5.
            for (int j = 0; j + 1 < paramInt; j += 2)
            {
                if (this.offset + j + 1 > this.data.length)
                    break;
                i += 2;
            }
            if (i == 0)
            {
                this.offset += paramInt;
                return null;
            }
            byte[] arrayOfByte = this.data;
            int integer = this.offset;
            int end = i;
            int start = integer;
            byte[] localObject = arrayOfByte;

            StringBuffer localStringBuffer = new StringBuffer();

            for (int idx = 0; idx < end; idx++)
            {
                // At each odd idx, byte idx-1 is the low half and byte idx the high half.
                if (idx % 2 != 0)
                {
                    int k = idx + start;
                    localStringBuffer.append((char)((localObject[(k - 1)] & 0xFF) | (localObject[k] & 0xFF) << 8));
                }
            }
            String str = localStringBuffer.toString();

            this.offset += paramInt;
            return str;
        }
        catch (Exception localException)
        {
            localException.printStackTrace();
        }
        return null;
    }
}
