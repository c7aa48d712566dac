package com.rennemex.QLUtils;

/**
 * A PXE image. It belongs to the adapter's network function, whose PCI device ID is the adapter's
 * ISP number with its last hex digit 0 (ISP8001 gives 0x8000).
 */
public class PXE extends OptionRom
{
	private AdapterSubSystemIDs m_AdapterSubSystemIDs = AdapterSubSystemIDs.instance();

	// offset of the PCI data structure, whose device ID sits at +6 (low) and +7 (high)
	private int m_iPcirOffset = 0;

	public PXE(Adapter adapter, byte[] image, int pcirOffset)
	{
		super(adapter, image);
		m_iPcirOffset = pcirOffset;
	}

	/**
	 * Returns the network function's device ID, or -1 for an adapter not in the table.
	 */
	private int getNetworkDeviceID()
	{
		AdapterSubSystemID adapterSubSystemID = m_AdapterSubSystemIDs.
			findAdapterSubSystemID(m_subsystemDeviceId, m_subsystemVendorId);
		if (adapterSubSystemID == null)
			return -1;
		// For example, "ISP8021" yields "8021", read as hex 0x8021, and 0x8021 & 0xFFF0 = 0x8020.
		// A non-hex tail throws NumberFormatException.
		return Integer.parseInt(adapterSubSystemID.getISP().substring(3), 16) & 0xFFF0;
	}

	/**
	 * Writes the network function's device ID and recomputes the checksum; 100 for an adapter not
	 * in the table.
	 */
	public int updateImage()
	{
		int iDeviceID = getNetworkDeviceID();
		// For an adapter not in the table, the image is left untouched.
		if (iDeviceID < 0)
			return INVALID_SUB_SYSTEM_ID;

		// The ID is stored little-endian: 0x8020 is written as 0x20 at +6 and 0x80 at +7.
		m_Data[m_iPcirOffset + 6] = (byte) iDeviceID;
		m_Data[m_iPcirOffset + 7] = (byte) (iDeviceID >> 8);
		// This runs after both ID bytes are written, so the checksum covers the new ID.
		BIOS.computeChecksum(true, m_Data);
		return STATUS_GOOD;
	}

	/**
	 * Returns 0 when valid, 100 for an adapter not in the table, 101 when the image's device ID is
	 * not the network function's and 102 for a bad checksum.
	 */
	public int validate()
	{
		int iDeviceID = getNetworkDeviceID();
		if (iDeviceID < 0)
			return INVALID_SUB_SYSTEM_ID;

		int iImageID = (m_Data[m_iPcirOffset + 6] & 0xFF) | (m_Data[m_iPcirOffset + 7] & 0xFF) << 8;
		// The ID is compared before the checksum. An image wrong in both gives 101, not 102.
		if (iImageID != iDeviceID)
			return MISMATCH_SUB_SYSTEM_ID;
		if (!BIOS.computeChecksum(false, m_Data))
			return MISMATCH_CHECKSUM;
		return STATUS_GOOD;
	}
}
