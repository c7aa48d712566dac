/*
 * Keeps the fixed table of known boards as a static array and answers lookups with a linear scan
 * through one eagerly created instance. Callers such as FW and PXE fetch the instance and pass the
 * subsystem device ID first and the vendor ID second. This is the reverse of the
 * AdapterSubSystemID constructor's order. A null result means the board is unknown, and those
 * callers turn it into INVALID_SUB_SYSTEM_ID.
 */
package com.rennemex.QLUtils;

import static com.rennemex.QLUtils.AdapterSubSystemID.*;

/**
 * The table of known adapters, looked up by subsystem device and vendor ID.
 */
public class AdapterSubSystemIDs
{
	/**
	 * Created when the class loads. The private constructor leaves this as the only instance,
	 * though the table itself is static and shared in either case.
	 */
	private static final AdapterSubSystemIDs m_instance = new AdapterSubSystemIDs();

	/**
	 * Subsystem vendor, subsystem device, chip and families of each board.
	 */
	static final AdapterSubSystemID[] contents = {
		new AdapterSubSystemID(0x103C, 0x0131, "ISP2312", 0),
		new AdapterSubSystemID(0x103C, 0x12BA, "ISP2312", 0),
		new AdapterSubSystemID(0x103C, 0x12D7, "ISP2422", HBA_4G | FLASH_1MB),
		new AdapterSubSystemID(0x103C, 0x12DD, "ISP2422", HBA_4G | FLASH_1MB),
		new AdapterSubSystemID(0x103C, 0x7040, "ISP2432", HBA_4G | FLASH_1MB),
		new AdapterSubSystemID(0x1077, 0x0137, "ISP2432", HBA_4G | FLASH_1MB),
		new AdapterSubSystemID(0x1077, 0x0138, "ISP2432", HBA_4G | FLASH_1MB),
		new AdapterSubSystemID(0x103C, 0x3262, "ISP2532", HBA_8G | FLASH_1MB),
		new AdapterSubSystemID(0x103C, 0x3263, "ISP2532", HBA_8G | FLASH_1MB),
		new AdapterSubSystemID(0x1077, 0x015C, "ISP2532", HBA_8G | FLASH_1MB),
		new AdapterSubSystemID(0x1077, 0x015D, "ISP2532", HBA_8G | FLASH_1MB),
		new AdapterSubSystemID(0x1077, 0x015E, "ISP2532", HBA_8G | FLASH_1MB),
		new AdapterSubSystemID(0x1014, 0x03AF, "ISP8001", SCHULTZ_FCOE | FLASH_1MB),
		new AdapterSubSystemID(0x1077, 0x0211, "ISP8021", P3P_FCOE | FLASH_1MB),
		new AdapterSubSystemID(0x103C, 0x3348, "ISP8021", P3P_FCOE | FLASH_1MB),
		new AdapterSubSystemID(0x103C, 0x17E7, "ISP2031", HBA_16G | FC_16G_ONLY | FLASH_1MB),
		new AdapterSubSystemID(0x103C, 0x17E8, "ISP2031", HBA_16G | FC_16G_ONLY | FLASH_1MB),
		new AdapterSubSystemID(0x1077, 0x0241, "ISP2031", HBA_16G | FC_16G_ONLY | FLASH_1MB),
		new AdapterSubSystemID(0x1077, 0x0249, "ISP2031", HBA_16G | FC_16G_ONLY | FLASH_1MB),
		new AdapterSubSystemID(0x1077, 0x0243, "ISP8031", HBA_16G | CNA_16G_ONLY | HILDA_FCOE | FLASH_1MB),
		new AdapterSubSystemID(0x1077, 0x0246, "ISP8031", HBA_16G | CNA_16G_ONLY | HILDA_FCOE | FLASH_1MB),
		new AdapterSubSystemID(0x1077, 0x0283, "ISP2071", HBA_32G | FC_32G_ONLY | FLASH_1MB),
		new AdapterSubSystemID(0x1077, 0x029E, "ISP2071", HBA_16G | FC_32G_ONLY | ONLY_16G_ON_32G | FLASH_1MB),
		new AdapterSubSystemID(0x1077, 0x0299, "ISP2261", HBA_32G | FC_32G_ONLY | FLASH_1MB),
		new AdapterSubSystemID(0x1077, 0x029A, "ISP2261", HBA_32G | FC_32G_ONLY | FLASH_1MB),
		new AdapterSubSystemID(0x1077, 0x029B, "ISP2261", HBA_16G | FC_32G_ONLY | ONLY_16G_ON_32G | FLASH_1MB),
		new AdapterSubSystemID(0x1077, 0x029C, "ISP2261", HBA_16G | FC_32G_ONLY | ONLY_16G_ON_32G | FLASH_1MB),
		new AdapterSubSystemID(0x1077, 0x02EE, "ISP2281", HBA_64G | FC_64G_ONLY | FLASH_1MB),
		new AdapterSubSystemID(0x1077, 0x02E2, "ISP2281", HBA_64G | FC_64G_ONLY | FLASH_1MB),
		new AdapterSubSystemID(0x1077, 0x02F0, "ISP2281", HBA_32G | FC_64G_ONLY | ONLY_32G_ON_64G | FLASH_1MB),
		new AdapterSubSystemID(0x1077, 0x02E4, "ISP2281", HBA_32G | FC_64G_ONLY | ONLY_32G_ON_64G | FLASH_1MB),
		new AdapterSubSystemID(0x1077, 0x02E9, "ISP2289", HBA_64G | FC_64G_ONLY | FLASH_1MB),
		new AdapterSubSystemID(0x1077, 0x02EB, "ISP2289", HBA_32G | FC_64G_ONLY | ONLY_32G_ON_64G | FLASH_1MB),
	};

	/**
	 * Private, so the only instance is the one that instance() returns.
	 */
	private AdapterSubSystemIDs()
	{
	}

	/**
	 * Returns the shared instance; every caller scans the same static table through it.
	 */
	public static AdapterSubSystemIDs instance()
	{
		return m_instance;
	}

	/**
	 * Returns the board whose subsystem device and vendor IDs both match, or null.
	 */
	public AdapterSubSystemID findAdapterSubSystemID(int iSubSystemDeviceID, int iSubSystemVendorID)
	{
		// Walks the rows in array order and returns the first row where both IDs match. The shown
		// table has no repeated vendor/device pair, but if a pair were added twice, the later row
		// would never be found. For example, device 0x015D with vendor 0x1077 returns the ISP2532
		// row. The same device with vendor 0x103C matches no row.
		for (int i = 0; i < contents.length; i++)
		{
			// Both IDs must match. A device ID alone is not unique across vendors, and swapped
			// arguments also miss.
			if (contents[i].m_iSubSystemDeviceID == iSubSystemDeviceID &&
				contents[i].m_iSubSystemVendorID == iSubSystemVendorID)
			{
				return contents[i];
			}
		}
		// Unknown pair; callers must check for null before reading the chip or the flags.
		return null;
	}
}
