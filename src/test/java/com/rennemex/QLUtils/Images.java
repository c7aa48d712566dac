package com.rennemex.QLUtils;

/**
 * Builds test images in memory, as ../shared/image-formats.md describes them.
 */
final class Images
{
    static void put16(byte[] d, int off, int v)
    {
        d[off] = (byte) v;
        d[off + 1] = (byte) (v >> 8);
    }

    static void put32(byte[] d, int off, int v)
    {
        put16(d, off, v);
        put16(d, off + 2, v >> 16);
    }

    /** One PCI option ROM image: header, PCIR at 0x1C, length in 512-byte blocks. */
    static byte[] rom(int codeType, int blocks, int deviceId, boolean last)
    {
        byte[] d = new byte[blocks * 512];
        d[0] = 0x55;
        d[1] = (byte) 0xAA;
        d[2] = (byte) blocks;
        put16(d, 24, 0x1C);
        d[0x1C] = 'P'; d[0x1D] = 'C'; d[0x1E] = 'I'; d[0x1F] = 'R';
        put16(d, 0x1C + 4, 0x1077);
        put16(d, 0x1C + 6, deviceId);
        put16(d, 0x1C + 16, blocks);
        d[0x1C + 18] = 0x02;    // code revision 1.2 (revisionlevel[0], [1])
        d[0x1C + 19] = 0x01;
        d[0x1C + 20] = (byte) codeType;
        d[0x1C + 21] = (byte) (last ? 0x80 : 0);
        return d;
    }

    /** Old-layout BIOS image with the ISP digits at byte 9. */
    static byte[] bios(String isp, int blocks, boolean last)
    {
        byte[] d = rom(PCIData.CODE_X86PC, blocks, 0x0001, last);
        for (int i = 0; i < 4; i++)
            d[9 + i] = (byte) isp.charAt(i);
        return d;
    }

    static Adapter adapter(int subsystemVendorId, int subsystemDeviceId)
    {
        return new Adapter(0, "QLE", Adapter.PROTOCOL_TYPE_FC, 0, 0, subsystemDeviceId, subsystemVendorId);
    }

    /** Writes a P3P image header signature (type, 0x00, 0x40, 0x40) at off. */
    static void p3pHeader(byte[] d, int off, int type)
    {
        d[off] = (byte) type;
        d[off + 2] = 0x40;
        d[off + 3] = 0x40;
    }

    /** Sets the 32-bit word at off so that all little-endian words of d sum to zero. */
    static byte[] seal(byte[] d, int off)
    {
        put32(d, off, 0);
        int sum = 0;
        for (int i = 0; i < d.length; i += 4)
            sum += (d[i] & 0xFF) | (d[i + 1] & 0xFF) << 8 | (d[i + 2] & 0xFF) << 16 | (d[i + 3] & 0xFF) << 24;
        put32(d, off, -sum);
        return d;
    }

    static byte[] concat(byte[]... parts)
    {
        int n = 0;
        for (byte[] p : parts)
            n += p.length;
        byte[] d = new byte[n];
        n = 0;
        for (byte[] p : parts)
        {
            System.arraycopy(p, 0, d, n, p.length);
            n += p.length;
        }
        return d;
    }
}
