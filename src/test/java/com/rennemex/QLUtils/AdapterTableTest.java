package com.rennemex.QLUtils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AdapterTableTest
{
    @Test
    void classifiesBoardsOfTheTableByFamily()
    {
        Adapter fc8 = Images.adapter(0x1077, 0x015D);
        assertTrue(AdapterSubSystemIDUtils.is8GAdapter(fc8));
        assertFalse(AdapterSubSystemIDUtils.is4GAdapter(fc8));
        assertFalse(AdapterSubSystemIDUtils.isFCoEAdapter(fc8));

        Adapter mach = Images.adapter(0x1077, 0x02E2);
        assertTrue(AdapterSubSystemIDUtils.isMachFCAdapter(mach));
        assertTrue(AdapterSubSystemIDUtils.is64GAdapter(mach));
        assertFalse(AdapterSubSystemIDUtils.is32GOnlyMachFCAdapter(mach));

        Adapter mach32 = Images.adapter(0x1077, 0x02F0);
        assertTrue(AdapterSubSystemIDUtils.is32GOnlyMachFCAdapter(mach32));
        assertTrue(AdapterSubSystemIDUtils.isAtleastMachFCAdapter(mach32));
        assertTrue(AdapterSubSystemIDUtils.is32GAdapter(mach32));

        Adapter baker16 = Images.adapter(0x1077, 0x029B);
        assertTrue(AdapterSubSystemIDUtils.isBakerFCAdapter(baker16));
        assertTrue(AdapterSubSystemIDUtils.is16GOnlyBakerFCAdapter(baker16));

        Adapter hildaFC = Images.adapter(0x1077, 0x0249);
        assertTrue(AdapterSubSystemIDUtils.isHildaFCAdapter(hildaFC));
        assertTrue(AdapterSubSystemIDUtils.is16GAdapter(hildaFC));
        assertFalse(AdapterSubSystemIDUtils.isHildaCNAAdapter(hildaFC));

        assertTrue(AdapterSubSystemIDUtils.isHildaCNAAdapter(Images.adapter(0x1077, 0x0246)));
        assertTrue(AdapterSubSystemIDUtils.isFCoEAdapter(Images.adapter(0x1077, 0x0211)));
        assertTrue(AdapterSubSystemIDUtils.isSchultzCNAAdapter(Images.adapter(0x1014, 0x03AF)));
        assertFalse(AdapterSubSystemIDUtils.isHelgaCNAAdapter(Images.adapter(0x1077, 0x0246)));
    }

    @Test
    void idsOutsideTheTableBelongToNoFamily()
    {
        // both IDs must match: 0x015D exists only under vendor 0x1077
        Adapter unknown = Images.adapter(0x103C, 0x015D);
        assertNull(AdapterSubSystemIDs.instance().findAdapterSubSystemID(0x015D, 0x103C));
        assertFalse(AdapterSubSystemIDUtils.is8GAdapter(unknown));
        assertFalse(AdapterSubSystemIDUtils.isFCoEAdapter(unknown));
        assertFalse(AdapterSubSystemIDUtils.isAtleastMachFCAdapter(unknown));
        assertFalse(AdapterSubSystemIDUtils.is16GP2POnlyHBA(unknown));
        assertFalse(AdapterSubSystemIDUtils.isFibreLiteSelectableDataRateAdapter(unknown));
        assertEquals("ISP2532", AdapterSubSystemIDs.instance().findAdapterSubSystemID(0x015D, 0x1077).getISP());
    }

    @Test
    void everyOptionRomTypeIsPermitted()
    {
        assertArrayEquals(new int[] {OptionRom.OPTION_ROM_TYPE_FLASH, OptionRom.OPTION_ROM_TYPE_FCODE,
                                     OptionRom.OPTION_ROM_TYPE_EFI, OptionRom.OPTION_ROM_TYPE_FW},
                          OptionRom.getPermittedOptionROMTypes(Images.adapter(0x1077, 0x015D), "Linux"));
    }

    @Test
    void adapterReadsItsProtocolAndCleansItsName()
    {
        Adapter cna = new Adapter(1, "QLE\u00018242 ", Adapter.PROTOCOL_TYPE_ETHERNET | Adapter.PROTOCOL_TYPE_ISCSI,
                                  1, Adapter.CHIP_B0, 0x0211, 0x1077);
        assertEquals("QLE 8242", cna.getHardwareType());
        assertTrue(cna.isEthernetAdapter() && cna.isiSCSIAdapter() && cna.isSBus());
        assertFalse(cna.isFibreAdapter());
        assertEquals(0x54, cna.getChipVersion());
    }
}
