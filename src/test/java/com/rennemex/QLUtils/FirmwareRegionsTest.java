/*
 * Checks the firmware-region validators against status codes from OptionRom. FW and
 * SignatureRegion use the plain rule that the 32-bit words must sum to zero. P3PFW, P3PBootLoader
 * and P3PCRBInit also check a header. The PEG tune types are built with a header 32 bytes from the
 * end and a seal written after it.
 */
package com.rennemex.QLUtils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class FirmwareRegionsTest
{
    static final Adapter P3P = Images.adapter(0x1077, 0x0211);
    static final Adapter CNA16 = Images.adapter(0x1077, 0x0246);

    @Test
    void firmwareWordsMustSumToZero()
    {
        byte[] fw = Images.firmware(0x1000, -1);
        // FW.validate looks the board up before it reads any bytes, so the unknown device 0x9999
        // gets 100 on the same data that passes for a known board.
        assertEquals(0, new FW(P3P, fw).validate());
        assertEquals(0, new SignatureRegion(CNA16, fw).validate());
        assertEquals(OptionRom.INVALID_SUB_SYSTEM_ID, new FW(Images.adapter(0x1077, 0x9999), fw).validate());
        // Byte 0x123 is the top byte of the little-endian word at 0x120. Flipping bit 4 changes
        // that word, and so the wrapped sum, by 0x10000000. SignatureRegion inherits FW.validate,
        // so both report 102.
        fw[0x123] ^= 0x10;
        assertEquals(OptionRom.MISMATCH_CHECKSUM, new FW(P3P, fw).validate());
        assertEquals(OptionRom.MISMATCH_CHECKSUM, new SignatureRegion(CNA16, fw).validate());
    }

    @Test
    void p3pImagesCheckChecksumAndTheirHeader()
    {
        assertEquals(0, new P3PFW(P3P, Images.firmware(0x1000, 3)).validate());
        assertEquals(0, new P3PBootLoader(P3P, Images.trailer(0x1000, 2)).validate());
        assertEquals(0, new P3PCRBInit(P3P, Images.trailer(0x1000, 0)).validate());

        // Each P3P type accepts only its own header variant (3, 2 and 0 above); the neighbouring
        // variant gives MISMATCH_SIGNATURE.
        assertEquals(OptionRom.MISMATCH_SIGNATURE, new P3PFW(P3P, Images.firmware(0x1000, 2)).validate());
        assertEquals(OptionRom.MISMATCH_SIGNATURE, new P3PBootLoader(P3P, Images.trailer(0x1000, 3)).validate());
        assertEquals(OptionRom.MISMATCH_SIGNATURE, new P3PCRBInit(P3P, Images.trailer(0x1000, 1)).validate());

        byte[] fw = Images.firmware(0x1000, 3);
        byte[] loader = Images.trailer(0x1000, 2);
        byte[] crb = Images.trailer(0x1000, 0);
        // Incrementing byte 40 breaks the sum while leaving the header as built, so each type
        // reports a checksum mismatch instead.
        fw[40]++;
        loader[40]++;
        crb[40]++;
        assertEquals(OptionRom.MISMATCH_CHECKSUM, new P3PFW(P3P, fw).validate());
        assertEquals(OptionRom.MISMATCH_CHECKSUM, new P3PBootLoader(P3P, loader).validate());
        assertEquals(OptionRom.MISMATCH_CHECKSUM, new P3PCRBInit(P3P, crb).validate());
        // 0xFFE bytes is not a whole number of 32-bit words (0xFFE % 4 = 2), and that too is
        // reported as MISMATCH_CHECKSUM.
        assertEquals(OptionRom.MISMATCH_CHECKSUM, new P3PFW(P3P, Arrays.copyOf(Images.firmware(0x1000, 3), 0xFFE)).validate());
        assertEquals(OptionRom.INVALID_SUB_SYSTEM_ID,
                     new P3PBootLoader(Images.adapter(0x1077, 0x9999), Images.trailer(0x1000, 2)).validate());
    }

    @Test
    void pegTuneChecksChecksumThenSignature()
    {
        // The header goes at 131040, which is 32 bytes before the end of 131072. The seal goes at
        // 131040 + 28 = 131068, the last 4 bytes. The Hilda image below uses the same layout
        // within 4096 bytes.
        byte[] p3p = new byte[131072];
        Images.p3pHeader(p3p, 131040, 1);
        Images.seal(p3p, 131040 + 28);
        assertEquals(0, new P3PPEGTune(P3P, p3p).validate());
        p3p[5] ^= 1;
        assertEquals(OptionRom.MISMATCH_CHECKSUM, new P3PPEGTune(P3P, p3p).validate());
        // Rebuilding the header with variant 2 and resealing restores the checksum, so the only
        // failure left is the signature.
        Images.p3pHeader(p3p, 131040, 2);
        Images.seal(p3p, 131040 + 28);
        assertEquals(OptionRom.MISMATCH_SIGNATURE, new P3PPEGTune(P3P, p3p).validate());

        byte[] hilda = new byte[4096];
        hilda[7] = 0x11;
        Images.p3pHeader(hilda, 4096 - 32, 1);
        Images.seal(hilda, 4096 - 4);
        assertEquals(0, new HildaPEGTune(CNA16, hilda).validate());
        // Changing byte 7 after sealing breaks only the checksum. The later reseal with header
        // variant 0 isolates the signature failure.
        hilda[7] = 0x12;
        assertEquals(OptionRom.MISMATCH_CHECKSUM, new HildaPEGTune(CNA16, hilda).validate());
        Images.p3pHeader(hilda, 4096 - 32, 0);
        Images.seal(hilda, 4096 - 4);
        assertEquals(OptionRom.MISMATCH_SIGNATURE, new HildaPEGTune(CNA16, hilda).validate());
    }
}
