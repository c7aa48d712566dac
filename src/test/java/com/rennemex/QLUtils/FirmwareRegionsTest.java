package com.rennemex.QLUtils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FirmwareRegionsTest
{
    static final Adapter P3P = Images.adapter(0x1077, 0x0211);
    static final Adapter CNA16 = Images.adapter(0x1077, 0x0246);

    @Test
    void pegTuneChecksChecksumThenSignature()
    {
        byte[] p3p = new byte[131072];
        Images.p3pHeader(p3p, 131040, 1);
        Images.seal(p3p, 131040 + 28);
        assertEquals(0, new P3PPEGTune(P3P, p3p).validate());
        p3p[5] ^= 1;
        assertEquals(OptionRom.MISMATCH_CHECKSUM, new P3PPEGTune(P3P, p3p).validate());
        Images.p3pHeader(p3p, 131040, 2);
        Images.seal(p3p, 131040 + 28);
        assertEquals(OptionRom.MISMATCH_SIGNATURE, new P3PPEGTune(P3P, p3p).validate());

        byte[] hilda = new byte[4096];
        hilda[7] = 0x11;
        Images.p3pHeader(hilda, 4096 - 32, 1);
        Images.seal(hilda, 4096 - 4);
        assertEquals(0, new HildaPEGTune(CNA16, hilda).validate());
        hilda[7] = 0x12;
        assertEquals(OptionRom.MISMATCH_CHECKSUM, new HildaPEGTune(CNA16, hilda).validate());
        Images.p3pHeader(hilda, 4096 - 32, 0);
        Images.seal(hilda, 4096 - 4);
        assertEquals(OptionRom.MISMATCH_SIGNATURE, new HildaPEGTune(CNA16, hilda).validate());
    }
}
