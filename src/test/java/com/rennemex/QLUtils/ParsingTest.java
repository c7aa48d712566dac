/*
 * Tests the readers of raw structures: PCIHeader and PCIData walking a two-image option ROM chain,
 * ILTEntry, ILTCTEntryHeader and ILTCTEntry decoding little-endian fields at a given offset, and
 * ILTTracker stamping a buffer. Each reader is given the caller's array and an absolute offset,
 * and populateData can be called again on the same object to read another spot.
 */
package com.rennemex.QLUtils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ParsingTest
{
    @Test
    void pciHeaderAndDataReadAnOptionRomChain()
    {
        // The first ROM is 2 blocks, so the second header starts at 1024.
        byte[] chain = Images.concat(Images.rom(PCIData.CODE_X86PC, 2, 0x2532, false),
                                     Images.rom(PCIData.CODE_EFI, 3, 0x2532, true));
        PCIHeader header = new PCIHeader();
        PCIData data = new PCIData();
        header.populateData(chain, 1024);
        assertTrue(header.CompareSignature());
        // The data offset is relative to its header, so PCIData gets 1024 + 0x1C.
        assertEquals(0x1C, header.GetDataOffset());
        data.populateData(chain, 1024 + header.GetDataOffset());
        assertTrue(data.CompareSignature());
        // The length field counts 512-byte blocks: 3 × 512.
        assertEquals(3 * 512, data.GetImageLength());
        assertTrue(data.IsEfiImage());
        assertFalse(data.IsBiosImage());
        assertTrue(data.IsLastImage());
        assertTrue(data.IsVendorImage());

        PCIHeader first = new PCIHeader();
        first.populateData(chain, 0);
        PCIData firstData = new PCIData();
        firstData.populateData(chain, 0x1C);
        // The first image, code type x86, passes both IsBiosImage and IsPXEImage.
        assertTrue(firstData.IsBiosImage() && firstData.IsPXEImage());
        assertFalse(firstData.IsLastImage());

        // a header without 55 AA and a structure without "PCIR" are refused
        first.populateData(chain, 2);
        // Offset 2 holds the block count and zeros, not 55 AA.
        assertFalse(first.CompareSignature());
        // One byte past the P of PCIR.
        firstData.populateData(chain, 0x1D);
        assertFalse(firstData.CompareSignature());
    }

    @Test
    void layoutTablePartsReadTheirFields()
    {
        byte[] d = new byte[64];
        Images.put16(d, 0, 151);            // region type
        d[2] = 3;                            // version length
        d[3] = 1; d[4] = 2; d[5] = 5;        // version
        // Offset and size are 32-bit values kept as a low and a high 16-bit half.
        Images.put32(d, 6, 0x12345678);      // offset lo/hi
        Images.put32(d, 10, 0x00011000);     // size lo/hi
        Images.put16(d, 14, 0x0102);         // swap and card type
        d[16] = 0x54;                        // chip revision
        ILTEntry entry = new ILTEntry(d, 0);
        assertEquals(151, entry.getRegionType());
        // The version is built from the length byte 3 and the three digits that follow, joined
        // with dots.
        assertEquals("1.2.5", entry.getRegionVersion());
        assertEquals(0x12345678, entry.getRegionOffset());
        // 0x00011000 is 69632.
        assertEquals(69632, entry.getRegionSize());
        assertEquals(0x0102, entry.getSwapAndCardType());
        assertEquals(0x54, entry.getChipRevision());
        // Each entry is a fixed 32 bytes, whatever its version length.
        assertEquals(32, entry.getSize());

        Images.put16(d, 32, 4);              // list for card type
        Images.put16(d, 34, 3);              // entries in list
        // A list header gives the card type the list is for and how many cards follow.
        ILTCTEntryHeader listHeader = new ILTCTEntryHeader(d, 32);
        assertEquals(4, listHeader.getListForCardType());
        assertEquals(3, listHeader.getNumberOfEntries());

        Images.put16(d, 40, 0x1077);
        Images.put16(d, 42, 0x8021);
        Images.put16(d, 44, 0x103C);
        Images.put16(d, 46, 0xFFFF);
        // Each card is four 16-bit ids; 0xFFFF is the value IltTest uses to match any subsystem
        // device.
        ILTCTEntry card = new ILTCTEntry(d, 40);
        assertEquals(0x1077, card.getVendorID());
        assertEquals(0x8021, card.getDeviceID());
        assertEquals(0x103C, card.getSubSystemVendorID());
        assertEquals(0xFFFF, card.getSubSystemDeviceID());
    }

    @Test
    void trackerStampsTheCallersBufferAndReportsIt()
    {
        byte[] d = new byte[40];
        // The tracker at 8 writes into d itself, so its fields are read back from d at tracker
        // offset + 8.
        ILTTracker tracker = new ILTTracker(d, 8);
        tracker.updateTimeStamp(new Adapter(17, "QLE2562", 1, 0, 0, 0x015D, 0x1077));

        java.util.Date now = new java.util.Date();
        // The year is the value Date.getYear returns (years since 1900), stored little-endian at
        // tracker offset 6.
        assertEquals(now.getYear(), (d[14] & 0xFF) | (d[15] & 0xFF) << 8);
        assertEquals(1, d[20]);              // function: port 17, low four bits
        assertEquals(20, d[21]);             // originator
        assertEquals(0, d[13]);              // region version left alone

        String text = tracker.printTracker().toString();
        // printTracker reports the same fields as text; originator 20 reads as FC QL App.
        assertTrue(text.contains("Function:    1."));
        assertTrue(text.contains("Originator:  FC QL App"));
        // The tracker is 32 bytes, as in the table length in IltTest.
        assertEquals(32, tracker.getSize());
    }
}
