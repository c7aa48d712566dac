package com.rennemex.QLUtils;

/**
 * P3PCRBInit.
 */
public class P3PCRBInit extends FW {

	P3PImageHeader header = null;

	public P3PCRBInit(final Adapter adapter, final byte[] data) {
		super(adapter, data);

		// The image header is read from the last 32 bytes of the data. This needs data of at least
		// 32 bytes.
		header = new P3PImageHeader(data, data.length - 32);
	}

	public P3PCRBInit(String hardwareType, final int subsystemVendorId, final int subsystemDeviceId, final byte[] data) {
		// Initialize our superclass
		super(hardwareType, subsystemVendorId, subsystemDeviceId, data);

		header = new P3PImageHeader(data, data.length - 32);

		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void jbInit() throws Exception {
	}

	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Returns 0 when the image is valid. It returns 100 when the subsystem ID pair is not found,
	 * 102 when the checksum fails, and 103 when the CRB init signature does not match.
	 */
	public int validate() {
		int iChecked = 0;
		AdapterSubSystemID adapterSubSystemID = m_AdapterSubSystemIDs.findAdapterSubSystemID(m_subsystemDeviceId, m_subsystemVendorId);

		if (adapterSubSystemID != null) {
			if (!validateChecksum4(m_Data, m_Data.length)) {
				iChecked = MISMATCH_CHECKSUM;
			} else if (!header.CompareCRBInitSignature()) {
				iChecked = MISMATCH_SIGNATURE;
			}
		} else {
			iChecked = INVALID_SUB_SYSTEM_ID;
		}

		return iChecked;
	}

	/**
	 * Adds the buffer as little-endian 32-bit words and lets the int sum wrap. A valid image sums
	 * to 0. The loop reads 4 bytes per step, so a length that is not a multiple of 4 fails.
	 */
	public boolean validateChecksum4(byte data[], int byteBufLen) {
		if (byteBufLen % 4 != 0)
			return false;
		int Value_0_7, Value_8_15, Value_16_23, Value_24_31, Value;
		int checksum = 0;
		long RealCalculatedValue;

		for (int i = 0; i < byteBufLen; i += 4) {
			// Get the value in little-endian format
			Value_0_7 = data[i] & 0xFF;
			Value_8_15 = (data[i + 1] & 0xFF) << 8;
			Value_16_23 = (data[i + 2] & 0xFF) << 16;
			Value_24_31 = (data[i + 3] & 0xFF) << 24;

			Value = Value_0_7 | Value_8_15 | Value_16_23 | Value_24_31;

			// calculate the checksum
			checksum += Value;
		}

		// Check that the checksum is 0x0 or not
		RealCalculatedValue = checksum & ~0;

		if (RealCalculatedValue != 0) {
			return false;
		}

		return true;
	}

	public static void main(String[] args) {
	}
}
