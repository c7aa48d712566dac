package com.rennemex.QLUtils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FlashFileTest
{
    static final Adapter FC8 = Images.adapter(0x1077, 0x015D);

    @Test
    void optionRomFileSplitsAOneMegabyteImage()
    {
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

        image[OptionROMFile.FW_START_OFFSET + 77] ^= 4;
        OptionROMFile broken = new OptionROMFile(FC8, image);
        assertFalse(broken.validateImages());
    }
}
