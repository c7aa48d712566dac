/*
 * Tests ILTImage and its P3PILTImage and HildaILTImage variants on layout tables from Images. The
 * tests cover accepting the adapter's card, refusing other cards, bad signatures and newer table
 * versions, and cutting regions into the build images. They also cover dropping a region whose
 * words no longer sum to zero, and updateImage restamping the tracker and the table checksum.
 */
package com.rennemex.QLUtils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class IltTest
{
    /**
     * Adapters differ only in subsystem vendor and device, which is what the card type lists match
     * on.
     */
    static final Adapter SCHULTZ = Images.adapter(0x1014, 0x03AF);
    static final Adapter P3P = Images.adapter(0x1077, 0x0211);
    static final Adapter CNA16 = Images.adapter(0x1077, 0x0246);

    @Test
    void schultzTableAcceptsItsBoardAndCutsItsRegions()
    {
        byte[] d = Images.schultz().build();
        ILTImage image = new ILTImage(SCHULTZ, d, 0);
        assertTrue(image.isValid());
        // One entry per region that Images.schultz adds.
        assertEquals(6, image.getITLEntries().size());
        ILTCTEntryHeader list = (ILTCTEntryHeader) image.getITLCardTypeEntryHeaders().get(0);
        assertEquals(0x8001, ((ILTCTEntry) image.getITLCardTypeEntries(list).get(0)).getDeviceID());

        assertTrue(image.updateImage());
        // Header 32, six entries of 32, tracker 32, the 8-byte list count, then 16 for one list:
        // an 8-byte list header and four 16-bit ids. That gives 280 bytes.
        int length = 32 + 6 * 32 + 32 + 8 + 16;
        // The tracker starts at 224, right after the six entries; its byte 13 is the originator
        // field, as ParsingTest reads it.
        assertEquals(20, d[32 + 6 * 32 + 13]);          // tracker stamped by the library
        int sum = 0;
        // Adds the table's little-endian 16-bit words, leaving out its last two bytes; updateImage
        // must bring that sum to zero modulo 65536.
        for (int i = 0; i < length - 2; i += 2)
            sum += (d[i] & 0xFF) | (d[i + 1] & 0xFF) << 8;
        assertEquals(0, sum & 0xFFFF);
        assertArrayEquals(Arrays.copyOf(d, length), image.buildILTImage());

        // The FC image is 1 MB: boot code (region 0) at the start and firmware (region 1) at 512
        // KB.
        byte[] fc = image.buildFCImage();
        assertEquals(1024 * 1024, fc.length);
        assertTrue(Images.startsWith(fc, Images.region(d, 0)));
        assertTrue(Images.startsWith(Arrays.copyOfRange(fc, 512 * 1024, fc.length), Images.region(d, 1)));
        // Region 2 is type 46, region 3 type 64 and region 5 type 69; region 4 (type 65) is not
        // checked here.
        assertTrue(Images.startsWith(image.buildNICBootImage(), Images.region(d, 2)));
        assertTrue(Images.startsWith(image.buildNICMPIImage(), Images.region(d, 3)));
        assertTrue(Images.startsWith(image.buildNICEDCImage(), Images.region(d, 5)));
        // The schultz table has no type 211 region.
        assertNull(image.buildFCMPIFWImage());

        Images.Ilt mach = Images.schultz();
        // A different chip and board in the only list makes the table valid for that board
        // instead.
        mach.lists.set(0, new int[] {0, 0x1077, 0x2281, 0x1077, 0x02EE});
        assertTrue(new ILTImage(Images.adapter(0x1077, 0x02EE), mach.build(), 0).isValid());
    }

    @Test
    void tableRefusesOtherBoardsAndNewerVersions()
    {
        Images.Ilt other = Images.schultz();
        other.lists.set(0, new int[] {0, 0x1077, 0x8021, 0x1014, 0x03AF});
        // Wrong chip device with the right subsystem ids is refused, and so is the right chip with
        // another subsystem device.
        assertFalse(new ILTImage(SCHULTZ, other.build(), 0).isValid());
        Images.Ilt otherBoard = Images.schultz();
        otherBoard.lists.set(0, new int[] {0, 0x1077, 0x8001, 0x1014, 0x03B0});
        assertFalse(new ILTImage(SCHULTZ, otherBoard.build(), 0).isValid());
        Images.Ilt wildcard = Images.schultz();
        // 0xFFFF in both subsystem fields matches the Schultz board.
        wildcard.lists.set(0, new int[] {0, 0x1077, 0x8001, 0xFFFF, 0xFFFF});
        assertTrue(new ILTImage(SCHULTZ, wildcard.build(), 0).isValid());

        // Each family refuses the version just above the one Images builds for it: schultz 1, P3P
        // 2, Hilda 4.
        Images.Ilt v2 = Images.schultz();
        v2.tableVersion = 2;
        assertFalse(new ILTImage(SCHULTZ, v2.build(), 0).isValid());
        Images.Ilt v3 = Images.p3p();
        v3.tableVersion = 3;
        assertFalse(new P3PILTImage(P3P, v3.build(), 0).isValid());
        Images.Ilt v5 = Images.hildaCna();
        v5.tableVersion = 5;
        assertFalse(new HildaILTImage(CNA16, v5.build(), 0).isValid());

        byte[] notATable = Images.schultz().build();
        // Overwrites the first byte of the Q I L T signature.
        notATable[0] = 'X';
        assertFalse(new ILTImage(SCHULTZ, notATable, 0).isValid());
    }

    @Test
    void firmwareCheckDropsABadRegion()
    {
        byte[] bad = Images.firmware(0x1000, -1);
        bad[9] ^= 1;
        // Type 211 is region index 6 and type 103 is index 7, after the six schultz regions; only
        // the sealed one survives.
        byte[] d = Images.schultz().region(211, bad).region(103, Images.firmware(0x1000, -1)).build();
        ILTImage image = new ILTImage(SCHULTZ, d, 0);
        assertNull(image.buildFCMPIFWImage());
        assertTrue(Images.startsWith(image.buildFCTrunkingPEPFWImage(), Images.region(d, 7)));
    }

    @Test
    void p3pTableCutsItsRegionsByChipRevision()
    {
        byte[] d = Images.p3p().build();
        P3PILTImage image = new P3PILTImage(P3P, d, 0);
        assertTrue(image.isValid());
        // The firmware image is padded to 0x200000 whatever the region's length.
        assertEquals(0x200000, image.buildFWImage().length);
        assertTrue(Images.startsWith(image.buildFWImage(), Images.region(d, 0)));
        assertArrayEquals(Images.region(d, 1), image.buildBootLoaderImage());
        assertArrayEquals(Images.region(d, 2), image.buildPEGTuneImage());
        assertArrayEquals(Images.region(d, 3), image.buildCRBInitImage());
        assertTrue(Images.startsWith(image.buildFCBootCodeImage(), Images.region(d, 4)));
        assertTrue(Images.startsWith(image.buildNicBootCodeImage(), Images.region(d, 5)));
        // Neither an iSCSI boot region nor a boot code 0 region is in the P3P table, so both
        // builders return null.
        assertNull(image.buildiSCSIBootCodeImage());
        assertNull(image.buildBootCode0Image());

        // a chip above B0 takes region 0x97 in place of 0x74
        Adapter c0 = new Adapter(0, "QLE8242", Adapter.PROTOCOL_TYPE_FC, 0, Adapter.CHIP_C0, 0x0211, 0x1077);
        // Carries a P3P header of type 3, as region 0x74 does.
        byte[] later = Images.firmware(0x800, 3);
        byte[] d2 = Images.p3p().region(0x97, 0, Adapter.CHIP_C0, later).build();
        P3PILTImage image2 = new P3PILTImage(c0, d2, 0);
        assertTrue(image2.isValid());
        assertTrue(Images.startsWith(image2.buildFWImage(), later));

        byte[] badLoader = Images.p3p().build();
        // The entry of region 1, the boot loader, starts at 32 + 32 × 1 = 64; flipping byte 5 of
        // its data breaks its word sum.
        badLoader[new ILTEntry(badLoader, 64).getRegionOffset() + 5] ^= 1;
        assertNull(new P3PILTImage(P3P, badLoader, 0).buildBootLoaderImage());
    }

    @Test
    void hildaTableCutsAndChecksItsRegions()
    {
        byte[] d = Images.hildaCna().build();
        HildaILTImage image = new HildaILTImage(CNA16, d, 0);
        assertTrue(image.isValid());
        // 2097152 is 2 MB, the padded size of the firmware image.
        assertEquals(2097152, image.buildFWImage().length);
        assertTrue(Images.startsWith(image.buildFWImage(), Images.region(d, 0)));
        assertTrue(Images.startsWith(image.buildFCFWImage(), Images.region(d, 1)));
        assertArrayEquals(Images.region(d, 2), image.buildBootLoaderImage());
        assertArrayEquals(Images.region(d, 3), image.buildPEGTuneImage());
        assertArrayEquals(Images.region(d, 4), image.buildCRBInitImage());
        assertTrue(Images.startsWith(image.buildFCoEBootCodeImage(), Images.region(d, 5)));
        assertTrue(Images.startsWith(image.buildFCoEFWImage(), Images.region(d, 6)));
        assertTrue(Images.startsWith(image.buildFCBootCodeImage(), Images.region(d, 7)));
        assertTrue(Images.startsWith(image.buildNicBootCodeImage(), Images.region(d, 8)));
        // The default Hilda table has no type 158 region and no iSCSI region.
        assertNull(image.buildSignatureImage());
        assertNull(image.buildiSCSIBootCodeImage());

        byte[] signature = Images.firmware(0x100, -1);
        byte[] d2 = Images.hildaCna().region(158, signature).build();
        assertTrue(Images.startsWith(new HildaILTImage(CNA16, d2, 0).buildSignatureImage(), signature));
        // Breaks the zero word sum, so the same region is now dropped.
        signature[0] ^= 1;
        byte[] d3 = Images.hildaCna().region(158, signature).build();
        assertNull(new HildaILTImage(CNA16, d3, 0).buildSignatureImage());

        // a 16G CNA table must hold the Ethernet regions
        Images.Ilt noFCoEFirmware = Images.hildaCna();
        // Entry 6 is type 164, the source of buildFCoEFWImage; retyping it to 165 leaves the table
        // without it.
        noFCoEFirmware.entries.get(6)[0] = 165;
        assertFalse(new HildaILTImage(CNA16, noFCoEFirmware.build(), 0).isValid());
    }
}
