package com.rennemex.QLUtils;

/**
 * A firmware region. It is valid for an adapter of the table when its little-endian 32-bit words,
 * added with wrap-around, sum to zero; subclasses add the check of their own header.
 */
public class FW extends OptionRom
{
	protected AdapterSubSystemIDs m_AdapterSubSystemIDs = AdapterSubSystemIDs.instance();

	public FW(Adapter adapter, byte[] data)
	{
		super(adapter, data);
	}

	public FW(String hardwareType, int subsystemVendorId, int subsystemDeviceId, byte[] data)
	{
		super(hardwareType, subsystemVendorId, subsystemDeviceId, data);
	}

	/**
	 * Returns 0 when valid, 100 for an adapter not in the table and 102 for a bad checksum.
	 */
	public int validate()
	{
		int iChecked = STATUS_GOOD;
		AdapterSubSystemID adapterSubSystemID = m_AdapterSubSystemIDs.
			findAdapterSubSystemID(m_subsystemDeviceId, m_subsystemVendorId);

		// The table lookup comes first. An unknown adapter gives 100 even when its words sum
		// correctly.
		if (adapterSubSystemID == null)
			iChecked = INVALID_SUB_SYSTEM_ID;
		else if (!validateChecksum4(m_Data, m_Data.length))
			iChecked = MISMATCH_CHECKSUM;

		return iChecked;
	}

	/**
	 * Passes when the little-endian 32-bit words of the first byteBufLen bytes sum to zero; a
	 * length that is not whole words fails.
	 */
	public boolean validateChecksum4(byte[] data, int byteBufLen)
	{
		// A length that is not whole words fails before any byte is read. A zero length passes,
		// since an empty sum is 0.
		if (byteBufLen % 4 != 0)
			return false;
		int checksum = 0;
		for (int i = 0; i < byteBufLen; i += 4)
		{
			// Bytes are masked to 0..255 so that sign extension cannot spill into higher bits. The
			// int sum wraps mod 2^32, so 0x00000001 + 0xFFFFFFFF gives 0.
			checksum += (data[i] & 0xFF) | (data[i + 1] & 0xFF) << 8 |
						(data[i + 2] & 0xFF) << 16 | (data[i + 3] & 0xFF) << 24;
		}
		return checksum == 0;
	}
}
