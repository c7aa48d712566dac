/*
 * Tests the per-kind option ROM handlers BIOS, EFI, FCode, PXE, HildaPXE, MPI and EDC against
 * small images built in place. validate returns 0 (STATUS_GOOD) for a match. It returns
 * MISMATCH_SUB_SYSTEM_ID when the image is for another chip, INVALID_SUB_SYSTEM_ID when the
 * adapter's board is unknown, and MISMATCH_CHECKSUM after a byte changes. updateImage writes the
 * adapter's ids into the caller's array, so later validate calls on the same handler see the
 * change.
 */
package com.rennemex.QLUtils;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class OptionRomImagesTest
{
    /**
     * The 0x015D board resolves to chip 2532 and the 0x0137 board to chip 2432, as the asserts
     * below show; 0x9999 resolves to nothing.
     */
    static final Adapter FC8 = new Adapter(0, "QLE2562", Adapter.PROTOCOL_TYPE_FC, 0, 0, 0x015D, 0x1077);
    static final Adapter FC4 = Images.adapter(0x1077, 0x0137);
    static final Adapter UNKNOWN = Images.adapter(0x1077, 0x9999);

    @Test
    void oldBiosImageIsCheckedByItsIspDigits()
    {
        // No MODL marker, so this old layout is checked by the ISP digits written at byte 9.
        byte[] old = Images.bios("2532", 2, true);
        assertFalse(new BIOS(FC8, old).isCommonBIOSImage());
        assertEquals(OptionRom.STATUS_GOOD, new BIOS(FC8, old).validate());
        assertEquals(OptionRom.MISMATCH_SUB_SYSTEM_ID, new BIOS(FC4, old).validate());
        assertEquals(OptionRom.INVALID_SUB_SYSTEM_ID, new BIOS(UNKNOWN, old).validate());
    }

    @Test
    void commonBiosImageIsRewrittenForTheAdapter()
    {
        // Eight 512-byte blocks, with the length byte at BIOS_IMAGE_LENGTH_OFFSET matching.
        byte[] common = new byte[8 * 512];
        common[BIOS.BIOS_IMAGE_LENGTH_OFFSET] = 8;
        // With MODL at 0x40 the image is treated as common, unlike the old layout above.
        System.arraycopy("MODL".getBytes(StandardCharsets.US_ASCII), 0, common, 0x40, 4);
        BIOS bios = new BIOS(FC8, common);
        assertTrue(bios.isCommonBIOSImage());

        assertEquals(0, bios.updateImage());
        // The adapter name is padded with spaces to 18 bytes from 0x44, covering the MODL marker.
        assertEquals("QLE2562           ", new String(common, 0x44, 18, StandardCharsets.US_ASCII));
        assertEquals("2532", new String(common, 9, 4, StandardCharsets.US_ASCII));
        assertEquals(BIOS.ADAPTER_ISP_2532_TYPE, common[0x14]);
        // Vendor 0x1077 and device 0x2532 are stored little-endian at 0x20 and 0x2A.
        assertArrayEquals(new byte[] {0x77, 0x10}, new byte[] {common[0x20], common[0x21]});
        assertArrayEquals(new byte[] {0x32, 0x25}, new byte[] {common[0x2a], common[0x2b]});

        // Even with a stray nonzero byte near the end, computeChecksum(true) brings the signed
        // byte sum of the whole image to zero modulo 256.
        common[common.length - 2] = 0x11;
        assertTrue(bios.computeChecksum(true));
        assertEquals(0, bios.validate());
        int sum = 0;
        for (int i = 0; i < common.length; i++)
            sum += common[i];
        assertEquals(0, (byte) sum);

        // One flipped bit breaks that byte sum.
        common[100] ^= 1;
        assertEquals(OptionRom.MISMATCH_CHECKSUM, bios.validate());
        // A 6312 ISP type no longer fits the 0x015D board, which is reported as an invalid
        // subsystem id rather than a checksum error.
        common[0x14] = BIOS.ADAPTER_ISP_6312_TYPE;
        assertEquals(OptionRom.INVALID_SUB_SYSTEM_ID, bios.validate());
        assertEquals(OptionRom.INVALID_SUB_SYSTEM_ID, new BIOS(UNKNOWN, common).updateImage());

        byte[] iscsi = common.clone();
        // On the 0x0243 board with the first flag set, the ISP digits become 8032 and the device
        // id 0x8032.
        assertEquals(0, new BIOS(Images.adapter(0x1077, 0x0243), iscsi).updateImage(true, false));
        assertEquals("8032", new String(iscsi, 9, 4, StandardCharsets.US_ASCII));
        assertArrayEquals(new byte[] {0x32, (byte) 0x80}, new byte[] {iscsi[0x2a], iscsi[0x2b]});
    }

    @Test
    void commonBiosImageOf64KilobytesOrMoreIsChecked()
    {
        // 0x80 blocks is 64 KB, so the length byte alone reads 128 and the checksum must cover all
        // 65536 bytes.
        byte[] common = new byte[0x80 * 512];
        common[BIOS.BIOS_IMAGE_LENGTH_OFFSET] = (byte) 0x80;
        System.arraycopy("MODL".getBytes(StandardCharsets.US_ASCII), 0, common, 0x40, 4);
        BIOS bios = new BIOS(FC8, common);
        assertEquals(0, bios.updateImage());
        assertTrue(bios.computeChecksum(true));
        assertEquals(0, bios.validate());
        common[1000] ^= 1;
        assertEquals(OptionRom.MISMATCH_CHECKSUM, bios.validate());
    }

    /**
     * Only the PCIR pointer at bytes 24 and 25 is set; everything else, even the signatures, stays
     * zero.
     */
    static byte[] efiImage(int pcirOffset)
    {
        byte[] d = new byte[1024];
        Images.put16(d, 24, pcirOffset);
        return d;
    }

    @Test
    void efiWritesTheChipsDeviceIdAtThePcirItPointsTo()
    {
        byte[] d = efiImage(0x40);
        EFI efi = new EFI(FC8, d);
        assertTrue(efi.isCommonEFIImage());
        assertEquals(0, efi.updateImage());
        // The device id goes at PCIR offset + 6, here 0x40 + 6 = 0x46.
        assertArrayEquals(new byte[] {0x32, 0x25}, new byte[] {d[0x46], d[0x47]});
        assertEquals(0, efi.validate());

        byte[] other = efiImage(0x40);
        // Device 0x2432 written little-endian: the 4G chip, not this board's 2532.
        other[0x46] = 0x32;
        other[0x47] = 0x24;
        assertEquals(OptionRom.MISMATCH_SUB_SYSTEM_ID, new EFI(FC8, other).validate());
        assertEquals(OptionRom.INVALID_SUB_SYSTEM_ID, new EFI(UNKNOWN, other).validate());
        assertEquals(OptionRom.INVALID_SUB_SYSTEM_ID, new EFI(UNKNOWN, other).updateImage());
    }

    @Test
    void efiVariantsWriteTheirFunctionsDeviceId()
    {
        byte[] nic = efiImage(0x1C);
        // With the extra flag the Schultz board's function id 0x8000 is written at 0x1C + 6 =
        // 0x22, and the image no longer counts as common.
        EFI schultzNic = new EFI(Images.adapter(0x1014, 0x03AF), nic, true);
        assertFalse(schultzNic.isCommonEFIImage());
        schultzNic.updateImage();
        assertArrayEquals(new byte[] {0x00, (byte) 0x80}, new byte[] {nic[0x22], nic[0x23]});
        assertEquals(0, schultzNic.validate());

        byte[] iscsi = efiImage(0x1C);
        // The fourth-argument variant on the 0x0211 board writes 0x8022.
        new EFI(Images.adapter(0x1077, 0x0211), iscsi, false, true).updateImage();
        assertArrayEquals(new byte[] {0x22, (byte) 0x80}, new byte[] {iscsi[0x22], iscsi[0x23]});

        byte[] fcoe = efiImage(0x1C);
        // The fifth-argument variant on the 0x0246 board writes 0x8031.
        EFI cnaFCoE = new EFI(Images.adapter(0x1077, 0x0246), fcoe, false, false, true);
        cnaFCoE.updateImage();
        assertArrayEquals(new byte[] {0x31, (byte) 0x80}, new byte[] {fcoe[0x22], fcoe[0x23]});
        assertEquals(0, cnaFCoE.validate());

        byte[] fc = efiImage(0x1C);
        // The plain handler on the 0x0249 board writes chip id 0x2031.
        EFI hildaFC = new EFI(Images.adapter(0x1077, 0x0249), fc);
        hildaFC.updateImage();
        assertArrayEquals(new byte[] {0x31, 0x20}, new byte[] {fc[0x22], fc[0x23]});
        assertEquals(0, hildaFC.validate());
    }

    @Test
    void fcodeIsCheckedAndPatchedLikeEfi()
    {
        byte[] nic = efiImage(0x1C);
        FCode fcode = new FCode(Images.adapter(0x1014, 0x03AF), nic, true);
        assertEquals(0, fcode.updateImage());
        assertArrayEquals(new byte[] {0x00, (byte) 0x80}, new byte[] {nic[0x22], nic[0x23]});
        assertEquals(0, fcode.validate());

        // A real ROM for chip 2432: refused on the 2532 board, accepted on the 4G one.
        byte[] fc = Images.rom(PCIData.CODE_FCODE, 2, 0x2432, true);
        assertTrue(new FCode(FC8, fc).isCommonFcodeImage());
        assertEquals(OptionRom.MISMATCH_SUB_SYSTEM_ID, new FCode(FC8, fc).validate());
        assertEquals(0, new FCode(FC4, fc).validate());
    }

    @Test
    void pxeCarriesTheNetworkFunctionsIdAndChecksum()
    {
        Adapter schultz = Images.adapter(0x1014, 0x03AF);
        // Built for 0x8001, while the Schultz board expects 0x8000, so the first validate fails on
        // the id.
        byte[] d = Images.pxe(0x8001, 2, true);
        PXE pxe = new PXE(schultz, d, 0x1C);
        assertEquals(OptionRom.MISMATCH_SUB_SYSTEM_ID, pxe.validate());
        assertEquals(0, pxe.updateImage());
        // updateImage also leaves the checksum right, since the next validate returns 0.
        assertArrayEquals(new byte[] {0x00, (byte) 0x80}, new byte[] {d[0x22], d[0x23]});
        assertEquals(0, pxe.validate());
        assertTrue(BIOS.computeChecksum(false, d));
        // Any byte change after that is caught as a checksum mismatch.
        d[300]++;
        assertEquals(OptionRom.MISMATCH_CHECKSUM, pxe.validate());
        assertEquals(OptionRom.INVALID_SUB_SYSTEM_ID, new PXE(UNKNOWN, d, 0x1C).validate());
        assertEquals(OptionRom.INVALID_SUB_SYSTEM_ID, new PXE(UNKNOWN, d, 0x1C).updateImage());

        Adapter cna16 = Images.adapter(0x1077, 0x0246);
        // Built for 0x8031; HildaPXE on the 0x0246 board expects 0x8030.
        byte[] h = Images.pxe(0x8031, 2, true);
        HildaPXE hilda = new HildaPXE(cna16, h, 0x1C);
        assertEquals(OptionRom.MISMATCH_SUB_SYSTEM_ID, hilda.validate());
        assertEquals(0, hilda.updateImage());
        assertArrayEquals(new byte[] {0x30, (byte) 0x80}, new byte[] {h[0x22], h[0x23]});
        assertEquals(0, hilda.validate());
        // The byte before last and a byte in the body are both covered by the checksum; the first
        // change is undone before the second is made.
        h[h.length - 2]++;
        assertEquals(OptionRom.MISMATCH_CHECKSUM, hilda.validate());
        h[h.length - 2]--;
        h[300]++;
        assertEquals(OptionRom.MISMATCH_CHECKSUM, hilda.validate());
        assertEquals(OptionRom.INVALID_SUB_SYSTEM_ID, new HildaPXE(UNKNOWN, h, 0x1C).validate());
    }

    @Test
    void mpiAndEdcAcceptTheirRegions()
    {
        // A 64-byte zero region is enough for both MPI and EDC to report 0 on validate and update.
        byte[] d = new byte[64];
        assertEquals(0, new MPI(FC8, d).validate());
        assertEquals(0, new MPI(FC8, d).updateImage());
        assertEquals(0, new EDC(FC8, d).validate());
        assertEquals(0, new EDC(FC8, d).updateImage());
    }
}
