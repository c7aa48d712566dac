/*
 * Tests FlashValidation on whole flash images built in memory by Images, each checked against one
 * subsystem vendor and device pair. Each case shows that validateImage accepts a matching image,
 * then refuses a copy with one flipped bit, another card, an empty buffer or an unknown board.
 * getImageVersion and getLastError are read only after validateImage has run.
 */
package com.rennemex.QLUtils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FlashValidationTest
{
    /**
     * The constructor takes the subsystem device id before the vendor id, the reverse of this
     * helper's parameters. The index, name, protocol and the two zero fields are the same for
     * every case.
     */
    static FlashValidation validation(int subsystemVendorId, int subsystemDeviceId, byte[] image)
    {
        return new FlashValidation(0, "QLE", Adapter.PROTOCOL_TYPE_FC, 0, 0, subsystemDeviceId,
                                   subsystemVendorId, image);
    }

    @Test
    void fc8OneMegabyteImage()
    {
        byte[] image = Images.fcImage("2532");
        assertTrue(validation(0x1077, 0x015D, image).validateImage());
        // The firmware from FW_START_OFFSET is sealed so its little-endian words sum to zero, so
        // one flipped bit there is enough to fail validation.
        image[OptionROMFile.FW_START_OFFSET + 5] ^= 1;
        assertFalse(validation(0x1077, 0x015D, image).validateImage());
    }

    @Test
    void schultzCna()
    {
        FlashValidation v = validation(0x1014, 0x03AF, Images.schultz().build());
        assertTrue(v.validateImage());
        // The version is the 4, 5, 6 that Ilt.build writes into header bytes 13 to 15 of every
        // table.
        assertEquals("4.5.6", v.getImageVersion());

        Images.Ilt other = Images.schultz();
        // Same subsystem ids but chip device 0x8021 in place of 0x8001, so the table no longer
        // names this card.
        other.lists.set(0, Images.card(0x8021, 0x1014, 0x03AF));
        assertFalse(validation(0x1014, 0x03AF, other.build()).validateImage());
    }

    @Test
    void p3pCna()
    {
        FlashValidation v = validation(0x1077, 0x0211, Images.p3p().build());
        assertTrue(v.validateImage());
        assertEquals("4.5.6", v.getImageVersion());

        Images.Ilt broken = Images.p3p();
        broken.regions.get(1)[8] ^= 1;                 // boot loader
        assertFalse(validation(0x1077, 0x0211, broken.build()).validateImage());
    }

    @Test
    void hildaCna()
    {
        assertTrue(validation(0x1077, 0x0246, Images.hildaCna().build()).validateImage());
        Images.Ilt broken = Images.hildaCna();
        broken.regions.get(0)[8] ^= 1;                 // firmware 151
        assertFalse(validation(0x1077, 0x0246, broken.build()).validateImage());
    }

    @Test
    void fcBoardsOf16G32GAnd64G()
    {
        // Each larger board passes only with the extra region types listed for it; 0x0249 needs
        // none beyond FC firmware and boot code.
        assertTrue(validation(0x1077, 0x0249, Images.hildaFc("2031", 0x0249).build()).validateImage());
        assertTrue(validation(0x1077, 0x029A, Images.hildaFc("2261", 0x029A, 209).build()).validateImage());
        assertTrue(validation(0x1077, 0x02E2,
                              Images.hildaFc("2281", 0x02E2, 209, 186, 259, 19, 258, 207).build()).validateImage());
    }

    @Test
    void emptyImageAndUnknownAdapterAreRefused()
    {
        FlashValidation empty = validation(0x1077, 0x015D, new byte[0]);
        assertFalse(empty.validateImage());
        // An empty buffer fails before any region is read, so no version is known.
        assertTrue(empty.getLastError().contains("Invalid Data length"));
        assertNull(empty.getImageVersion());

        // The image itself is a good 8G one; only the subsystem device 0x9999 matches no known
        // board.
        FlashValidation unknown = validation(0x1077, 0x9999, Images.fcImage("2532"));
        assertFalse(unknown.validateImage());
        assertTrue(unknown.getLastError().contains("Invalid Sub System IDs"));
    }
}
