/*
 * Exercises the classes that split a whole flash image into parts for each board family: the FC
 * option ROM file, the CNA files, and the Schultz, P3P and Hilda Ethernet files. Each test builds
 * an image with the Images helper and creates the file object for a board from the adapter table.
 * Where the class has init(), it is called, returning 0 on success and -1 on failure. Each getter
 * must return bytes starting with, or equal to, its region. Absent regions read as null, and
 * validateImages or syncImages give the expected result.
 */
package com.rennemex.QLUtils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class FlashFileTest
{
    /**
     * Table boards: 8G FC ISP2532, Schultz ISP8001, P3P ISP8021 and 16G Hilda CNA ISP8031, one for
     * each file class under test.
     */
    static final Adapter FC8 = Images.adapter(0x1077, 0x015D);
    static final Adapter SCHULTZ = Images.adapter(0x1014, 0x03AF);
    static final Adapter P3P = Images.adapter(0x1077, 0x0211);
    static final Adapter CNA16 = Images.adapter(0x1077, 0x0246);

    @Test
    void optionRomFileSplitsAOneMegabyteImage()
    {
        // The FC file finds one BIOS image, FCode at 2 * 512 and EFI at 4 * 512 bytes, and 512 KB
        // of firmware. In the 0xC0000-byte copy the firmware shrinks to 0x40000 bytes, so its
        // length follows the end of the data.
        byte[] image = Images.fcImage("2532");
        OptionROMFile file = new OptionROMFile(FC8, image);
        assertEquals(1, file.biosVector.size());
        assertNotNull(file.fcode);
        assertNotNull(file.efi);
        assertEquals(2 * 512, file.headerFCode.getRawOffset());
        assertEquals(4 * 512, file.headerEFI.getRawOffset());
        assertEquals(512 * 1024, file.realFWData.length);
        assertTrue(file.validateImages());
        assertTrue(file.syncImages());
        assertEquals(0x40000, new OptionROMFile(FC8, Arrays.copyOf(image, 0xC0000)).realFWData.length);

        // XOR with 4 flips one bit 77 bytes into the firmware. A file built over the changed bytes
        // fails validateImages.
        image[OptionROMFile.FW_START_OFFSET + 77] ^= 4;
        OptionROMFile broken = new OptionROMFile(FC8, image);
        assertFalse(broken.validateImages());
    }

    @Test
    void cnaFileReadsTheVersionsOfItsParts()
    {
        // The CNA file reads the version bytes of firmware, BIOS, FCode and EFI from the Schultz
        // image. After clearBuffers the real data and the BIOS list are null.
        CNAOptionROMFile file = new CNAOptionROMFile(SCHULTZ, Images.schultz().build());
        assertArrayEquals(new byte[] {7, 8, 9}, file.getFWVersion());
        assertArrayEquals(new byte[] {1, 2}, file.getBIOSVersion());
        assertArrayEquals(new byte[] {3, 4}, file.getFCODEVersion());
        assertArrayEquals(new byte[] {5, 6}, file.getEFIVersion());
        assertTrue(file.validateImages());
        file.clearBuffers();
        assertNull(file.getRealData());
        assertNull(file.biosVector);
    }

    @Test
    void schultzEthernetFileHandsOutItsRegions()
    {
        byte[] d = Images.schultz().build();
        // Regions 2, 3 and 4 of the layout become boot code, MPI and MPI config. startsWith is
        // used because the returned data only has to begin with the region's bytes.
        EthernetOptionROMFile eth = new EthernetOptionROMFile(SCHULTZ, d);
        assertEquals(0, eth.init());
        assertTrue(Images.startsWith(eth.getRealBootcodeData(), Images.region(d, 2)));
        assertTrue(Images.startsWith(eth.getRealMPIData(), Images.region(d, 3)));
        assertTrue(Images.startsWith(eth.getRealMPIConfigData(), Images.region(d, 4)));
        assertNull(eth.realEDCData());               // the board takes no EDC update
        assertArrayEquals(new byte[] {4, 5, 6}, eth.getImageVersion());
        assertTrue(eth.syncImages());

        // A broken PCIR signature inside boot-code region 2 makes init return -1 for the whole
        // file.
        Images.Ilt badEfi = Images.schultz();
        badEfi.regions.get(2)[1024 + 0x1C] = 'X';    // the EFI image's PCIR signature
        assertEquals(-1, new EthernetOptionROMFile(SCHULTZ, badEfi.build()).init());

        // 0x8000 is the ISP8001 network function ID, as PXE derives it (0x8001 & 0xFFF0). Boot
        // code with EFI placed before FCode still initialises and is returned from its start.
        byte[] efiFirst = Images.efiBeforeFCode(Images.pxe(0x8000, 2, false), 0x8000);
        Images.Ilt efiFirstIlt = Images.schultz();
        efiFirstIlt.regions.set(2, Images.concat(efiFirst, new byte[4096]));
        EthernetOptionROMFile efiFirstEth = new EthernetOptionROMFile(SCHULTZ, efiFirstIlt.build());
        assertEquals(0, efiFirstEth.init());
        assertTrue(Images.startsWith(efiFirstEth.getRealBootcodeData(), efiFirst));
    }

    @Test
    void p3pEthernetFileHandsOutItsRegions()
    {
        byte[] d = Images.p3p().build();
        // The P3P file is given a P3PCNAOptionROMFile over the same data. Regions 1 to 5 become
        // boot loader, PEG tune, CRB init, FC boot code and NIC boot code, and there is no MPI
        // region.
        P3PEthernetOptionROMFile eth = new P3PEthernetOptionROMFile(P3P, d, new P3PCNAOptionROMFile(P3P, d));
        assertEquals(0, eth.init());
        assertArrayEquals(Images.region(d, 1), eth.getRealBootLoaderData());
        assertArrayEquals(Images.region(d, 2), eth.getRealPEGTuneData());
        assertArrayEquals(Images.region(d, 3), eth.getRealCRBInitData());
        assertTrue(Images.startsWith(eth.getRealFCBootCodeData(), Images.region(d, 4)));
        assertTrue(Images.startsWith(eth.getRealNicBootCodeData(), Images.region(d, 5)));
        assertNull(eth.getRealMPIData());
        assertTrue(eth.syncImages());

        // A Schultz-layout image under the P3P board fails init with -1, and syncImages after that
        // failed init returns false.
        P3PEthernetOptionROMFile other = new P3PEthernetOptionROMFile(P3P, Images.schultz().build(), null);
        assertEquals(-1, other.init());
        assertFalse(other.syncImages());

        // 0x8020 is 0x8021 & 0xFFF0, the P3P network function ID used for the EFI-first NIC boot
        // code in region 5.
        byte[] efiFirst = Images.efiBeforeFCode(Images.pxe(0x8020, 2, false), 0x8020);
        Images.Ilt efiFirstIlt = Images.p3p();
        efiFirstIlt.regions.set(5, Images.concat(efiFirst, new byte[4096]));
        P3PEthernetOptionROMFile efiFirstEth = new P3PEthernetOptionROMFile(P3P, efiFirstIlt.build(), null);
        assertEquals(0, efiFirstEth.init());
        assertTrue(Images.startsWith(efiFirstEth.getRealNicBootCodeData(), efiFirst));
    }

    @Test
    void hildaEthernetFileHandsOutItsRegions()
    {
        // Regions 1 to 4 and 6 to 8 of the Hilda CNA image map to FC firmware, boot loader, PEG
        // tune, CRB init, FCoE firmware, FC boot code and NIC boot code. There is no signature
        // region.
        byte[] d = Images.hildaCna().build();
        HildaEthernetOptionROMFile eth = new HildaEthernetOptionROMFile(CNA16, d, new HildaCNAOptionROMFile(CNA16, d));
        assertEquals(0, eth.init());
        assertTrue(Images.startsWith(eth.getRealFCFWData(), Images.region(d, 1)));
        assertArrayEquals(Images.region(d, 2), eth.getRealBootLoaderData());
        assertArrayEquals(Images.region(d, 3), eth.getRealPEGTuneData());
        assertArrayEquals(Images.region(d, 4), eth.getRealCRBInitData());
        assertTrue(Images.startsWith(eth.getRealFCoEFWData(), Images.region(d, 6)));
        assertTrue(Images.startsWith(eth.getRealFCBootCodeData(), Images.region(d, 7)));
        assertTrue(Images.startsWith(eth.getRealNicBootCodeData(), Images.region(d, 8)));
        assertNull(eth.getRealSignatureData());
        assertNull(eth.getRealFcBoardConfigData());  // Mach regions only
        assertTrue(eth.syncImages());

        // The same class serves a Mach board (ISP2281, device 0x02E2). Its regions 2 to 7 fill the
        // PEP firmware, board config, soft ROM, FWA preload, PCIe SerDes and PEP board config
        // getters, and it has no NIC boot code.
        Adapter mach = Images.adapter(0x1077, 0x02E2);
        byte[] m = Images.hildaFc("2281", 0x02E2, 209, 186, 259, 19, 258, 207).build();
        HildaEthernetOptionROMFile machEth = new HildaEthernetOptionROMFile(mach, m, new HildaCNAOptionROMFile(mach, m));
        assertEquals(0, machEth.init());
        assertTrue(Images.startsWith(machEth.getRealFCPEPFWData(), Images.region(m, 2)));
        assertTrue(Images.startsWith(machEth.getRealFcBoardConfigData(), Images.region(m, 3)));
        assertTrue(Images.startsWith(machEth.getRealFcSoftRomData(), Images.region(m, 4)));
        assertTrue(Images.startsWith(machEth.getRealFcFwaPreloadAreaData(), Images.region(m, 5)));
        assertTrue(Images.startsWith(machEth.getRealFcPcieSerdesData(), Images.region(m, 6)));
        assertTrue(Images.startsWith(machEth.getRealFcPepBoardConfigData(), Images.region(m, 7)));
        assertNull(machEth.getRealNicBootCodeData());
    }

    @Test
    void crbInitOfAnotherCardTypeIsKept()
    {
        // A second list is added for card type 1 with the P3P board's IDs. In both families the
        // CRB init region is still returned exactly, although its entry moves to that list.
        Images.Ilt p3p = Images.p3p().list(1, Images.card(0x8021, 0x1077, 0x0211));
        p3p.entries.get(3)[1] = 1;                   // CRB init in card type 1's list
        byte[] d = p3p.build();
        P3PEthernetOptionROMFile eth = new P3PEthernetOptionROMFile(P3P, d, null);
        assertEquals(0, eth.init());
        assertArrayEquals(Images.region(d, 3), eth.getRealCRBInitData());

        Images.Ilt hilda = Images.hildaCna().list(1, Images.card(0x8031, 0x1077, 0x0246));
        hilda.entries.get(4)[1] = 1;
        byte[] h = hilda.build();
        HildaEthernetOptionROMFile hildaEth = new HildaEthernetOptionROMFile(CNA16, h, null);
        assertEquals(0, hildaEth.init());
        assertArrayEquals(Images.region(h, 4), hildaEth.getRealCRBInitData());
    }

    @Test
    void ethernetFilesOwnAndSyncTheirIscsiAndFcoeParts()
    {
        // The P3P iSCSI part sits in region type 0x4F, the value the Hilda image uses as 79. Its
        // EFI image carries device ID 0x8022.
        byte[] iscsi = Images.concat(Images.bios("8021", 2, false), Images.rom(PCIData.CODE_EFI, 2, 0x8022, true));
        byte[] d = Images.p3p().region(0x4F, iscsi).build();
        P3PEthernetOptionROMFile eth = new P3PEthernetOptionROMFile(P3P, d, null);
        assertEquals(0, eth.init());
        assertTrue(Images.startsWith(eth.getRealiSCSIBootCodeData(), iscsi));
        assertTrue(eth.syncImages());
        // An iSCSI region holding a BIOS built for ISP2532 still initialises, but syncImages
        // returns false.
        byte[] bad = Images.p3p().region(0x4F, Images.bios("2532", 2, true)).build();
        P3PEthernetOptionROMFile badEth = new P3PEthernetOptionROMFile(P3P, bad, null);
        assertEquals(0, badEth.init());
        assertFalse(badEth.syncImages());
        // Without a 0x4F region, init still returns 0 and the iSCSI getter returns null.
        P3PEthernetOptionROMFile none = new P3PEthernetOptionROMFile(P3P, Images.p3p().build(), null);
        assertEquals(0, none.init());
        assertNull(none.getRealiSCSIBootCodeData());
        // An iSCSI chain with EFI before FCode is found and returned from its start, as the NIC
        // boot code was.
        byte[] efiFirst = Images.efiBeforeFCode(Images.bios("8021", 2, false), 0x8022);
        P3PEthernetOptionROMFile efiFirstEth =
            new P3PEthernetOptionROMFile(P3P, Images.p3p().region(0x4F, Images.concat(efiFirst, new byte[4096])).build(), null);
        assertEquals(0, efiFirstEth.init());
        assertTrue(Images.startsWith(efiFirstEth.getRealiSCSIBootCodeData(), efiFirst));

        byte[] hildaIscsi = Images.rom(PCIData.CODE_EFI, 2, 0x8032, true);
        byte[] h = Images.hildaCna().region(79, hildaIscsi).build();
        HildaEthernetOptionROMFile hildaEth = new HildaEthernetOptionROMFile(CNA16, h, null);
        assertEquals(0, hildaEth.init());
        assertTrue(Images.startsWith(hildaEth.getRealiSCSIBootCodeData(), hildaIscsi));
        assertTrue(Images.startsWith(hildaEth.getRealFCoEBootCodeData(), Images.region(h, 5)));
        assertTrue(hildaEth.syncImages());

        // Replacing FCoE region 5 with an EFI image of ID 0x8431 leaves init at 0 but makes
        // syncImages fail.
        Images.Ilt badFCoE = Images.hildaCna();
        badFCoE.regions.set(5, Images.rom(PCIData.CODE_EFI, 2, 0x8431, true));
        HildaEthernetOptionROMFile badHilda = new HildaEthernetOptionROMFile(CNA16, badFCoE.build(), null);
        assertEquals(0, badHilda.init());
        assertFalse(badHilda.syncImages());
    }

    @Test
    void metadataGoesRightAfterTheImageChain()
    {
        // A full-size zero image holds a BIOS, FCode and EFI chain at its start.
        // populateMetaDataImages writes the 16 bytes directly after the chain's end, and
        // extractMetaDataImages reads the same bytes back.
        byte[] image = new byte[OptionROMFile.FULL_1MB_IMAGE_SIZE];
        byte[] chain = Images.concat(Images.bios("2532", 8, false), Images.rom(PCIData.CODE_FCODE, 12, 0x2532, false),
                                     Images.rom(PCIData.CODE_EFI, 16, 0x2532, true));
        System.arraycopy(chain, 0, image, 0, chain.length);
        OptionROMFile file = new OptionROMFile(FC8, image);
        byte[] metadata = new byte[16];
        for (int i = 0; i < 16; i++)
            metadata[i] = (byte) (i + 1);
        assertTrue(file.populateMetaDataImages(metadata, 16));
        assertArrayEquals(metadata, Arrays.copyOfRange(image, chain.length, chain.length + 16));
        byte[] back = new byte[16];
        assertTrue(file.extractMetaDataImages(back, 16));
        assertArrayEquals(metadata, back);

        // In the Schultz CNA file's FC data, the FC boot-code chain is followed by the 16-byte
        // 0xFF dummy FLTDS. After that comes a copy of the first 32 + 6 * 32 + 32 + 8 + 16 = 280
        // bytes of the input image.
        byte[] d = Images.schultz().build();
        CNAOptionROMFile cna = new CNAOptionROMFile(SCHULTZ, d);
        int chainEnd = Images.fcBootCode("8001").length;
        int tableLength = 32 + 6 * 32 + 32 + 8 + 16;
        byte[] fc = cna.getRealData();
        byte[] fltds = new FLTDS().buildDummySchultzImage();
        assertArrayEquals(fltds, Arrays.copyOfRange(fc, chainEnd, chainEnd + fltds.length));
        assertArrayEquals(Arrays.copyOf(d, tableLength),
                          Arrays.copyOfRange(fc, chainEnd + fltds.length, chainEnd + fltds.length + tableLength));

        byte[] p = Images.p3p().build();
        P3PCNAOptionROMFile p3p = new P3PCNAOptionROMFile(P3P, p);
        // The P3P variant takes an FLTDS and writes the metadata past the chain and the FLTDS's 16
        // bytes, at chainEnd + 16 to chainEnd + 32 of the FC boot code. chainEnd is the same chain
        // length as for Schultz.
        assertTrue(p3p.populateMetaDataImages(metadata, 16, new FLTDS()));
        assertArrayEquals(metadata, Arrays.copyOfRange(p3p.getRealFCBootCodeData(), chainEnd + 16, chainEnd + 32));
    }
}
