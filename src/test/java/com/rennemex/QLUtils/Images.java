package com.rennemex.QLUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds test images in memory, as ../shared/image-formats.md describes them.
 */
final class Images
{
    /**
     * Little-endian; bits above the low 16 of v are dropped.
     */
    static void put16(byte[] d, int off, int v)
    {
        d[off] = (byte) v;
        d[off + 1] = (byte) (v >> 8);
    }

    /**
     * Little-endian, low half first; v may be negative, as seal needs.
     */
    static void put32(byte[] d, int off, int v)
    {
        put16(d, off, v);
        put16(d, off + 2, v >> 16);
    }

    /** One PCI option ROM image: header, PCIR at 0x1C, length in 512-byte blocks. */
    static byte[] rom(int codeType, int blocks, int deviceId, boolean last)
    {
        // One option ROM of blocks × 512 bytes with 55 AA at 0. Byte 2 keeps only the low 8 bits
        // of blocks, so callers stay at 255 blocks or fewer.
        byte[] d = new byte[blocks * 512];
        d[0] = 0x55;
        d[1] = (byte) 0xAA;
        d[2] = (byte) blocks;
        // The word at 24 points to the PCIR structure. Inside it, +4 is the vendor, +6 the device,
        // +16 the length in blocks, +20 the code type, and bit 7 of +21 marks the last image.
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
        // Bytes 9 to 12 take the four ISP characters, e.g. "2532"; isp needs at least four
        // characters.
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
        // Byte off + 1 stays zero from the allocation.
        d[off] = (byte) type;
        d[off + 2] = 0x40;
        d[off + 3] = 0x40;
    }

    /** Sets the 32-bit word at off so that all little-endian words of d sum to zero. */
    static byte[] seal(byte[] d, int off)
    {
        // The slot is zeroed first so its old value is not summed. d.length must be a multiple of
        // 4, or the loop reads past the end.
        put32(d, off, 0);
        int sum = 0;
        for (int i = 0; i < d.length; i += 4)
            sum += (d[i] & 0xFF) | (d[i + 1] & 0xFF) << 8 | (d[i + 2] & 0xFF) << 16 | (d[i + 3] & 0xFF) << 24;
        // Sums wrap at 32 bits, so writing the negation makes the total zero: other words summing
        // to 0x10 give 0xFFFFFFF0.
        put32(d, off, -sum);
        return d;
    }

    /** Firmware of the given size whose words sum to zero, optionally with a P3P header at 0. */
    static byte[] firmware(int size, int p3pType)
    {
        byte[] d = new byte[size];
        // Writes a byte every 97 positions so regions differ in content; (byte) i keeps the low 8
        // bits.
        for (int i = 0; i < size; i += 97)
            d[i] = (byte) i;
        // A negative p3pType means no P3P header.
        if (p3pType >= 0)
            p3pHeader(d, 0, p3pType);
        // The header is written before sealing so the checksum covers it.
        return seal(d, size - 4);
    }

    /** A P3P image with its header in the last 32 bytes, as boot loader and CRB init have it. */
    static byte[] trailer(int size, int p3pType)
    {
        byte[] d = new byte[size];
        d[3] = 0x5A;
        // The header goes in the last 32 bytes; the seal word at size - 4 lies inside them and is
        // set last.
        p3pHeader(d, size - 32, p3pType);
        return seal(d, size - 4);
    }

    /** An image layout table: header, region entries, tracker, card type lists, then regions. */
    static final class Ilt
    {
        /**
         * ILTImage reads version 1; p3p() sets 2 and hildaCna() sets 4.
         */
        int tableVersion = 1;
        final List<int[]> entries = new ArrayList<int[]>();    // type, card type, chip revision
        final List<byte[]> regions = new ArrayList<byte[]>();
        final List<int[]> lists = new ArrayList<int[]>();      // card type, then ids four by four

        Ilt region(int type, int cardType, int chipRevision, byte[] data)
        {
            entries.add(new int[] {type, cardType, chipRevision});
            regions.add(data);
            return this;
        }

        Ilt region(int type, byte[] data)
        {
            return region(type, 0, 0, data);
        }

        /** A card type list of (vendor, device, subsystem vendor, subsystem device) entries. */
        Ilt list(int cardType, int... ids)
        {
            int[] list = new int[ids.length + 1];
            list[0] = cardType;
            System.arraycopy(ids, 0, list, 1, ids.length);
            lists.add(list);
            return this;
        }

        byte[] build()
        {
            // Table length is header 32, 32 per entry, tracker 32 and list count 8, plus 8 and 2
            // per ID for each list; schultz() gives 280.
            int tableLength = 32 + 32 * entries.size() + 32 + 8;
            for (int[] list : lists)
                tableLength += 8 + 2 * (list.length - 1);
            // The table is rounded up to 4 KB, so regions start on 4 KB boundaries: 280 becomes
            // 0x1000.
            int size = (tableLength + 0xFFF) & ~0xFFF;
            int[] offsets = new int[regions.size()];
            for (int i = 0; i < offsets.length; i++)
            {
                offsets[i] = size;
                // Each region also takes a 4 KB multiple. 0x1000 stays 0x1000, while 512 bytes
                // take 0x1000.
                size += (regions.get(i).length + 0xFFF) & ~0xFFF;
            }
            byte[] d = new byte[size];
            d[0] = 'Q'; d[1] = 'I'; d[2] = 'L'; d[3] = 'T';
            put16(d, 4, tableVersion);
            put16(d, 6, tableLength);
            put16(d, 10, entries.size() + 1);
            d[12] = 1;
            d[13] = 4; d[14] = 5; d[15] = 6;        // image version 4.5.6
            int at = 32;
            for (int i = 0; i < offsets.length; i++, at += 32)
            {
                int[] e = entries.get(i);
                put16(d, at, e[0]);
                // Entry fields, as ParsingTest reads them: type at 0, offset at 6, size at 10,
                // card type at 14, chip revision at 16.
                put32(d, at + 6, offsets[i]);
                put32(d, at + 10, regions.get(i).length);
                put16(d, at + 14, e[1]);
                d[at + 16] = (byte) e[2];
                System.arraycopy(regions.get(i), 0, d, offsets[i], regions.get(i).length);
            }
            at += 32;                                // tracker
            // The tracker is left zeroed; the list count takes the first 16 bits of the next 8
            // bytes.
            put16(d, at, lists.size());
            at += 8;
            for (int[] list : lists)
            {
                put16(d, at, list[0]);
                // The card count is the number of IDs over four, so ids must come in groups of
                // four.
                put16(d, at + 2, (list.length - 1) / 4);
                at += 8;
                for (int i = 1; i < list.length; i++, at += 2)
                    put16(d, at, list[i]);
            }
            return d;
        }
    }

    /** A PXE (code type 0) image whose checksum follows the BIOS rule. */
    static byte[] pxe(int deviceId, int blocks, boolean last)
    {
        byte[] d = rom(PCIData.CODE_PXE, blocks, deviceId, last);
        // The checksum is computed after every header field is written, so it covers them all.
        BIOS.computeChecksum(true, d);
        return d;
    }

    /** A chain of first, an EFI image and a last, longer FCode image, all for the device. */
    static byte[] efiBeforeFCode(byte[] first, int deviceId)
    {
        return concat(first, rom(PCIData.CODE_EFI, 2, deviceId, false), rom(PCIData.CODE_FCODE, 8, deviceId, true));
    }

    /** The FC boot code of a chip: an old-layout BIOS, an FCode and a last EFI image. */
    static byte[] fcBootCode(String isp)
    {
        // The ISP digits read as hex give the PCI device ID: "2532" becomes 0x2532.
        int device = Integer.parseInt(isp, 16);
        byte[] fcode = rom(PCIData.CODE_FCODE, 2, device, false);
        byte[] efi = rom(PCIData.CODE_EFI, 4, device, true);
        fcode[0x1C + 18] = 4;       // FCode 3.4
        fcode[0x1C + 19] = 3;
        efi[0x1C + 18] = 6;         // EFI 5.6
        efi[0x1C + 19] = 5;
        return concat(bios(isp, 2, false), fcode, efi);
    }

    /** 4G/8G 1 MB image: option ROM chain at 0, firmware in the second 512 KB. */
    static byte[] fcImage(String isp)
    {
        byte[] d = new byte[OptionROMFile.FULL_1MB_IMAGE_SIZE];
        byte[] chain = fcBootCode(isp);
        System.arraycopy(chain, 0, d, 0, chain.length);
        // The firmware is FW_START_OFFSET bytes long and placed at FW_START_OFFSET, so the 1 MB
        // image must be at least twice that offset.
        System.arraycopy(firmware(OptionROMFile.FW_START_OFFSET, -1), 0, d, OptionROMFile.FW_START_OFFSET,
                         OptionROMFile.FW_START_OFFSET);
        return d;
    }

    static int[] card(int device, int subsystemVendorId, int subsystemDeviceId)
    {
        return new int[] {0x1077, device, subsystemVendorId, subsystemDeviceId};
    }

    static Ilt schultz()
    {
        byte[] fw = firmware(0x10000, -1);
        // The version bytes change the word sum, so the firmware is sealed again after they are
        // set.
        fw[19] = 7; fw[23] = 8; fw[27] = 9;            // firmware version 7.8.9
        seal(fw, fw.length - 4);
        return new Ilt().region(7, fcBootCode("8001")).region(1, fw)
            .region(46, concat(pxe(0x8000, 2, false), rom(PCIData.CODE_EFI, 2, 0x8000, true)))
            .region(64, new byte[512]).region(65, new byte[512]).region(69, new byte[512])
            .list(0, card(0x8001, 0x1014, 0x03AF));
    }

    static Ilt p3p()
    {
        Ilt ilt = new Ilt().region(0x74, firmware(0x1000, 3)).region(0x72, trailer(0x1000, 2))
            .region(0x73, trailer(0x20000, 1)).region(0x70, trailer(0x4000, 0))
            .region(0x07, fcBootCode("8021")).region(0x2E, pxe(0x8020, 2, true))
            .list(0, card(0x8021, 0x1077, 0x0211));
        ilt.tableVersion = 2;
        return ilt;
    }

    static Ilt hildaCna()
    {
        Ilt ilt = new Ilt().region(151, firmware(0x1000, 3)).region(1, firmware(0x1000, -1))
            .region(114, trailer(0x20000, 2)).region(115, trailer(0x70000, 1)).region(112, trailer(0x4000, 0))
            .region(162, rom(PCIData.CODE_EFI, 2, 0x8031, true)).region(164, firmware(0x1000, -1))
            .region(7, fcBootCode("8031")).region(46, pxe(0x8030, 2, true))
            .list(0, card(0x8031, 0x1077, 0x0246));
        ilt.tableVersion = 4;
        return ilt;
    }

    /** A 16G, 32G or 64G FC board: FC firmware, FC boot code and the regions its family checks. */
    static Ilt hildaFc(String isp, int subsystemDeviceId, int... regions)
    {
        Ilt ilt = new Ilt().region(1, firmware(0x1000, -1)).region(7, fcBootCode(isp));
        for (int region : regions)
            ilt.region(region, firmware(0x1000, -1));
        return ilt.list(0, card(Integer.parseInt(isp, 16), 0x1077, subsystemDeviceId));
    }

    /** The bytes of region entry k of the image layout table at the start of d. */
    static byte[] region(byte[] d, int k)
    {
        // Entry k sits at 32 + 32k, which holds only for a table at the start of d.
        ILTEntry e = new ILTEntry(d, 32 + 32 * k);
        return Arrays.copyOfRange(d, e.getRegionOffset(), e.getRegionOffset() + e.getRegionSize());
    }

    static boolean startsWith(byte[] data, byte[] head)
    {
        // Only the prefix is compared, because built regions are padded; null data gives false.
        return data != null && data.length >= head.length && Arrays.equals(Arrays.copyOf(data, head.length), head);
    }

    static byte[] concat(byte[]... parts)
    {
        int n = 0;
        for (byte[] p : parts)
            n += p.length;
        byte[] d = new byte[n];
        // n is reused as the write position.
        n = 0;
        for (byte[] p : parts)
        {
            System.arraycopy(p, 0, d, n, p.length);
            n += p.length;
        }
        return d;
    }
}
