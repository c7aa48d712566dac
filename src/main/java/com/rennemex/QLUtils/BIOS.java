/*
 * Patches and checks a boot option-ROM image held in the byte array inherited from OptionRom. Each
 * updateImage variant looks up the adapter's subsystem entry by device and vendor ID. It then
 * rewrites five fields: the model name at 0x44, the four ISP digits at 0x09, the type code at
 * 0x14, the subsystem vendor ID at 0x20 and the PCI device ID at 0x2a. It returns
 * INVALID_SUB_SYSTEM_ID, without writing, when no entry exists. validate does the same lookup and
 * checks that the image's ISP digits or type code suit that entry, verifying the checksum when a
 * type code is accepted. The update methods leave the checksum byte as it was;
 * computeChecksum(true) recomputes it over the patched bytes.
 */
package com.rennemex.QLUtils;

public class BIOS extends OptionRom {

	// The following is the set of documented fields in the Flash image.
	public static final int BIOS_IMAGE_LENGTH_OFFSET = 0x02;
	public static final int BIOS_BLOCK_SIZE = 512;

	/**
	 * The common-image marker is the four ASCII bytes M, O, D, L at 0x40 to 0x43.
	 * isCommonBIOSImage reads offsets 0x40 through 0x40 + this value, so 3 acts as the last index
	 * offset rather than as a byte count.
	 */
	public static final int NEW_BIOS_FILE_MODEL_OFFSET = 0x40;
	public static final int NEW_BIOS_FILE_MODEL_LENGTH = 0x03;

	/**
	 * The model name field spans 18 bytes, 0x44 through 0x55. Each updateImage variant blanks it
	 * and then copies in up to 18 characters of the trimmed hardware type string.
	 */
	public static final int NEW_BIOS_FILE_MODEL_VALUE_OFFET = 0x44;
	public static final int NEW_BIOS_FILE_MODEL_VALUE_LENGTH = 0x12;

	/**
	 * Four ASCII digits of the ISP name live at offset 0x09. The update methods write them through
	 * PCI_TYPE_OFFSET and validate reads them back through ISP_STARTING_OFFSET; both hold 0x09, so
	 * the two constants must change together.
	 */
	public static final int ISP_LENGTH = 0x04;

	public static final int ISP_STARTING_OFFSET = 0x09;
	public static final int ISP_DEFAULT_VALUE = 0x30;

	public static final int PCI_TYPE_OFFSET = 0x09;
	public static final int PCI_TYPE_LENGTH = 0x04;

	/**
	 * A single byte at 0x14 holds the adapter type code. The update methods set it from the
	 * ADAPTER_ISP_*_TYPE table by ISP name, and validate compares it against that table.
	 */
	public static final int ADAPTER_TYPE_CODE_OFFSET = 0x14;

	/**
	 * Both IDs are stored low byte first. A vendor ID of 0x1234 becomes 0x34 at 0x20 and 0x12 at
	 * 0x21, and device ID 0x2432 becomes 0x32 at 0x2a and 0x24 at 0x2b.
	 */
	public static final int ADAPTER_SUBSYSTEM_VENDOR_ID_OFFSET = 0x20;
	public static final int ADAPTER_PCI_DEVICE_ID_OFFSET = 0x2a;

	/**
	 * Type codes written to byte 0x14. Some names share a value, such as 0x35 for 8022 and 8020
	 * and 0x40 for every name from 8032 to 2371, so a comparison on this byte cannot tell those
	 * parts apart.
	 */
	public static final int ADAPTER_ISP_2300_TYPE = 0x15;
	public static final int ADAPTER_ISP_2312_TYPE = 0x1a;
	public static final int ADAPTER_ISP_2322_TYPE = 0x1d;
	public static final int ADAPTER_ISP_6312_TYPE = 0x1f;
	public static final int ADAPTER_ISP_6322_TYPE = 0x20;
	public static final int ADAPTER_ISP_2322S_TYPE = 0x21;
	public static final int ADAPTER_ISP_2422_TYPE = 0x22;
	public static final int ADAPTER_ISP_2432_TYPE = 0x25;
	public static final int ADAPTER_ISP_5432_TYPE = 0x28;
	public static final int ADAPTER_ISP_5422_TYPE = 0x29;
	public static final int ADAPTER_ISP_2532_TYPE = 0x2f;
	public static final int ADAPTER_ISP_8432_TYPE = 0x31;
	public static final int ADAPTER_ISP_8001_TYPE = 0x32;
	public static final int ADAPTER_ISP_8022_TYPE = 0x35;
	public static final int ADAPTER_ISP_8021_TYPE = 0x33;
	public static final int ADAPTER_ISP_8020_TYPE = 0x35;

	public static final int ADAPTER_ISP_8032_TYPE = 0x40;
		public static final int ADAPTER_ISP_8031_TYPE = 0x40;
		public static final int ADAPTER_ISP_8030_TYPE = 0x40;
		public static final int ADAPTER_ISP_8040_TYPE = 0x40;
		public static final int ADAPTER_ISP_8041_TYPE = 0x40;
		public static final int ADAPTER_ISP_8044_TYPE = 0x40;
		public static final int ADAPTER_ISP_8042_TYPE = 0x40;
	public static final int ADAPTER_ISP_2071_TYPE = 0x40;
	public static final int ADAPTER_ISP_2171_TYPE = 0x40;
	public static final int ADAPTER_ISP_2261_TYPE = 0x40;
	public static final int ADAPTER_ISP_2271_TYPE = 0x40;
	public static final int ADAPTER_ISP_2371_TYPE = 0x40;
	public static final String VERSION_TAG = "$$QLVER$$";
	public static final String FIELD_MARKER = "$$";


	/**
	 * Lookup table obtained when the object is built. Every updateImage variant and validate query
	 * it with the device ID first and the vendor ID second. A null answer makes them return
	 * INVALID_SUB_SYSTEM_ID without writing to m_Data.
	 */
	private AdapterSubSystemIDs m_AdapterSubSystemIDs =
		AdapterSubSystemIDs.instance();

	//~ Constructors *********************************************************

	public BIOS(Adapter adapter, byte[] data) {
		// Takes the hardware type string and both subsystem IDs from the adapter and hands them,
		// with the image bytes, to the four-argument constructor.
		this(adapter.getHardwareType(), adapter.getSubSystemVendorID(),
			 adapter.getSubSystemDeviceID(), data);
	}

	/**
	 * The hardware type string becomes the model name written by the update methods, and the two
	 * IDs select the subsystem entry. Any exception from jbInit is printed and swallowed, so
	 * construction completes once the superclass constructor returns.
	 */
	public BIOS(String hardwareType, int subsystemVendorId,
				int subsystemDeviceId, byte[] data) {
		super(hardwareType, subsystemVendorId, subsystemDeviceId, data);
		try {
			jbInit();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void jbInit() {
	}
	
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Works on this object's own image. Calling it with true after an updateImage variant
	 * refreshes the checksum over the patched bytes.
	 */
	public boolean computeChecksum(boolean bUpdate) {
		return computeChecksum(bUpdate, m_Data);
	}

	/**
	 * Returns whether the byte at iSize - 1 equals the two's complement of the sum of all bytes
	 * before it, writing that value first when bUpdate is true. The array must hold at least iSize
	 * bytes and byte 0x02 must be nonzero.
	 */
	public static boolean computeChecksum(boolean bUpdate, byte[] data) {
		boolean bMatch = false;
		// Kept as a byte so the running sum wraps modulo 256 on each addition instead of growing
		// past eight bits.
		byte iCheckSum = 0;

		// Byte 0x02 holds the image length in 512-byte blocks, so a value of 0x40 gives 64 * 512 =
		// 32768 bytes. The byte is read unsigned, so a length of 0x80 blocks or more still works.
		int iSize = (data[BIOS_IMAGE_LENGTH_OFFSET]&0xff) * BIOS_BLOCK_SIZE;

		// The sum covers every byte before the checksum byte at iSize - 1, so the stored checksum
		// does not feed into its own value.
		for (int i = 0; i < (iSize - 1); i++) {
			iCheckSum += data[i];
		}

		// Negating the byte sum makes the whole image, checksum included, add up to zero modulo
		// 256. A prefix summing to 0x37 gives ~0x37 + 1 = 0xC9, and 0x37 + 0xC9 = 0x100, which
		// wraps to 0.
		iCheckSum = (byte) ( ~iCheckSum + 1);
		if (bUpdate == true) {
			// set the new check sum value
			data[iSize - 1] = iCheckSum;
		}
		// After an update the stored byte was just set to iCheckSum, so this comparison succeeds
		// and the method returns true. Without the update it reports whether the existing checksum
		// is correct.
		if (data[iSize - 1] == iCheckSum) {
			bMatch = true;
		}
		return bMatch;
	}

	/**
	 * Reports true only when the four bytes at 0x40 spell MODL. The length test first guarantees
	 * that index 0x43 exists, so a short image returns false rather than throwing.
	 */
	public boolean isCommonBIOSImage() {
		boolean bNewFormat = false;

		if ( (m_Data.length > (NEW_BIOS_FILE_MODEL_OFFSET + NEW_BIOS_FILE_MODEL_LENGTH)) &&
			( (m_Data[NEW_BIOS_FILE_MODEL_OFFSET] == 'M') &&
			 (m_Data[NEW_BIOS_FILE_MODEL_OFFSET + 1] == 'O') &&
			 (m_Data[NEW_BIOS_FILE_MODEL_OFFSET + 2] == 'D') &&
			 (m_Data[NEW_BIOS_FILE_MODEL_OFFSET + 3] == 'L'))) {
			bNewFormat = true;
		}
		return bNewFormat;
	}
	
	/**
	 * Patches the image for the looked-up subsystem in this order: the name field padded with
	 * spaces, the ISP digits, the type code, the vendor ID and the PCI device ID. Returns 0 on
	 * success or INVALID_SUB_SYSTEM_ID.
	 */
	public int updateImage() {
		// Stays 0 unless the subsystem lookup fails.
		int iChecked = 0;

		AdapterSubSystemID adapterSubSystemID = m_AdapterSubSystemIDs.
			findAdapterSubSystemID(m_subsystemDeviceId, m_subsystemVendorId);

		if (adapterSubSystemID != null) {
			// Reset the hardware type field to white spaces
			for (int i = ( NEW_BIOS_FILE_MODEL_VALUE_OFFET);
				 i < ( NEW_BIOS_FILE_MODEL_VALUE_OFFET +
					   NEW_BIOS_FILE_MODEL_VALUE_LENGTH); i++) {
				// 0x20 is the ASCII space, so a name shorter than 18 characters leaves the rest of
				// the field space-padded. For example, a 7-character name fills 0x44 to 0x4A and
				// spaces remain at 0x4B to 0x55.
				m_Data[i] = 0x20;
			}

			// Update the Hardware type name from the adapter specification.
			char[] acHWType = m_hwTypeString.trim().toCharArray();

			// Names longer than the field are cut to its 18 bytes, so this copy never writes
			// beyond 0x55.
			int iSize = Math.min(acHWType.length,
								 NEW_BIOS_FILE_MODEL_VALUE_LENGTH);

			for (int i = ( NEW_BIOS_FILE_MODEL_VALUE_OFFET);
				 i < ( NEW_BIOS_FILE_MODEL_VALUE_OFFET + iSize); i++) {
				// Each char is narrowed to its low byte, which keeps ASCII names intact.
				m_Data[i] = (byte) acHWType[i -
					( NEW_BIOS_FILE_MODEL_VALUE_OFFET)];
			}

			// update the ISP Type field and PCI Fields from
			// the adapter subsystem ID.
			String ispString = adapterSubSystemID.getISP();
			// Dropping the first three characters keeps the ISP digits, so ISP2432 gives 2432. The
			// copy below reads four of them, so the ISP string needs at least seven characters;
			// for ISP2322S only 2322 is written.
			char[] acISP = ispString.substring(3, ispString.length())
				.toCharArray();

			// Writes bytes 0x09 to 0x0C, the same four bytes validate later compares for images
			// without the MODL marker.
			for (int i = PCI_TYPE_OFFSET;
				 i < PCI_TYPE_OFFSET + ISP_LENGTH; i++) {
				m_Data[i] = (byte) acISP[i - PCI_TYPE_OFFSET];
			}

			// Only the first matching name in this chain runs. Names missing from it leave byte
			// 0x14 as it was in the image.
			if (ispString.equalsIgnoreCase("ISP2300")) {
				m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_2300_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP2312")) {
				m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_2312_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP2322")) {
				m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_2322_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP2322S")) {
				m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_2322S_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP2422")) {
				m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_2422_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP2432")) {
				m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_2432_TYPE;
	    	}else if (ispString.equalsIgnoreCase("ISP6312")) {
				m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_6312_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP6322")) {
				m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_6322_TYPE;
	    	}else if (ispString.equalsIgnoreCase("ISP5432")) {
				m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_5432_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP5422")) {
				m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_5422_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP2532")) {
				m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_2532_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP8432")) {
				m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_8432_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP8001")) {
				m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_8001_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP8021")) {
				m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_8021_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP8020")) {
				m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_8021_TYPE;
			}
			

			// set the subsystem vendor ID
			int iVendorID = m_subsystemVendorId;
			// The (byte) cast keeps only the low eight bits for the first byte, and the shifted
			// and masked value gives the high byte.
			m_Data[ADAPTER_SUBSYSTEM_VENDOR_ID_OFFSET] =
								(byte) iVendorID;
			m_Data[ADAPTER_SUBSYSTEM_VENDOR_ID_OFFSET + 1] =
								(byte) ( (iVendorID >>> 8) & 0xFF);


			// Each branch writes the part's PCI device ID low byte first, so ISP2300 yields 0x00
			// then 0x23 for device 0x2300. A name with no branch leaves bytes 0x2a and 0x2b
			// unchanged.
			if (ispString.equalsIgnoreCase("ISP2300")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x00;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x23;
			}else if (ispString.equalsIgnoreCase("ISP2312")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x12;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x23;
			}else if (ispString.equalsIgnoreCase("ISP2322")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x22;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x23;
			}else if (ispString.equalsIgnoreCase("ISP2422")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x22;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x24;
			}else if (ispString.equalsIgnoreCase("ISP2432")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x32;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x24;
			}else if (ispString.equalsIgnoreCase("ISP6312")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x12;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x63;
			}else if (ispString.equalsIgnoreCase("ISP6322")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x22;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x63;
			}else if (ispString.equalsIgnoreCase("ISP5432")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x32;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x54;
			}else if (ispString.equalsIgnoreCase("ISP5422")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x22;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x54;
			}else if (ispString.equalsIgnoreCase("ISP2532")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x32;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x25;
			}else if (ispString.equalsIgnoreCase("ISP8432")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x32;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x84;
			}else if (ispString.equalsIgnoreCase("ISP8001")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x01;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x80;
			}else if (ispString.equalsIgnoreCase("ISP8021")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x21;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x80;
			}else if (ispString.equalsIgnoreCase("ISP8020")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x21;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x80;
			}else if (ispString.equalsIgnoreCase("ISP2031")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x31;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x20;
			}else if (ispString.equalsIgnoreCase("ISP2071")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x71;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x20;
			}else if (ispString.equalsIgnoreCase("ISP2171")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x71;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x21;
			}else if (ispString.equalsIgnoreCase("ISP2261")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x61;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x22;
			}else if (ispString.equalsIgnoreCase("ISP2271")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x71;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x22;
			}else if (ispString.equalsIgnoreCase("ISP2371")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x71;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x23;
			}else if (ispString.equalsIgnoreCase("ISP8031")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x31;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x80;
			}else if (ispString.equalsIgnoreCase("ISP8040")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x44;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x80;
			}else if (ispString.equalsIgnoreCase("ISP8041")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x41;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x80;
			}else if (ispString.equalsIgnoreCase("ISP8044")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x44;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x80;
			}else if (ispString.equalsIgnoreCase("ISP8042")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x44;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x80;
			}else if (ispString.equalsIgnoreCase("ISP8030")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x31;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x80;
			}else if (ispString.equalsIgnoreCase("ISP2071")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x71;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x20;
			}else if (ispString.equalsIgnoreCase("ISP2171")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x71;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x21;
			}else if (ispString.equalsIgnoreCase("ISP2261")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x61;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x22;
			}else if (ispString.equalsIgnoreCase("ISP2271")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x71;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x22;
			}else if (ispString.equalsIgnoreCase("ISP2371")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x71;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x23;
			}
		}else {
			// Nothing in m_Data is written when the lookup fails.
			iChecked = INVALID_SUB_SYSTEM_ID;
		}

		return(iChecked);
	}

	/**
	 * Follows the same sequence as updateImage(), with two differences. The name field is cleared
	 * with zeros and followed by one space. When biSCSI is true, the parts in the 802x, 803x/2031
	 * and 804x groups get iSCSI ISP digits, type codes and device IDs instead of their own.
	 */
	public int updateImage(boolean biSCSI) {
		int iChecked = 0;

		AdapterSubSystemID adapterSubSystemID = m_AdapterSubSystemIDs.
			findAdapterSubSystemID(m_subsystemDeviceId, m_subsystemVendorId);

		if (adapterSubSystemID != null) {
			// Clear the hardware type field
			for (int i = ( NEW_BIOS_FILE_MODEL_VALUE_OFFET);
				 i < ( NEW_BIOS_FILE_MODEL_VALUE_OFFET +
					   NEW_BIOS_FILE_MODEL_VALUE_LENGTH); i++) {
				// Because the field is cleared with zero bytes rather than spaces, the name ends
				// up followed by one space and then zeros.
				m_Data[i] = 0x0;
			}

			// Update the Hardware type name from the adapter specification.
			char[] acHWType = m_hwTypeString.trim().toCharArray();

			int iSize = Math.min(acHWType.length,
								 NEW_BIOS_FILE_MODEL_VALUE_LENGTH);

			for (int i = ( NEW_BIOS_FILE_MODEL_VALUE_OFFET);
				 i < ( NEW_BIOS_FILE_MODEL_VALUE_OFFET + iSize); i++) {
				m_Data[i] = (byte) acHWType[i -
					( NEW_BIOS_FILE_MODEL_VALUE_OFFET)];
			}

			// Places a single space right after the copied name. A 7-character name puts it at
			// 0x4B, and zeros follow up to 0x55.
			m_Data[(NEW_BIOS_FILE_MODEL_VALUE_OFFET + iSize)] = 0x20;
      // update the ISP Type field and PCI Fields from
			// the adapter subsystem ID.
			String ispString = adapterSubSystemID.getISP();
			char[] acISP = ispString.substring(3, ispString.length())
				.toCharArray();

			// Holds the four ISP digits used in place of the subsystem's own when biSCSI is set.
			// It is filled only inside the matching branch.
			char[] acSCSIISP = new char[4];

			// With biSCSI, the 8020, 8021 and 8022 parts are written as 8022, the 2031 and 803x
			// parts as 8032, and the 804x parts as 8042. Every other case, including biSCSI false,
			// copies the subsystem's own digits.
			if ((biSCSI) && ((ispString.equalsIgnoreCase("ISP8020")) ||
					(ispString.equalsIgnoreCase("ISP8021")) ||
					(ispString.equalsIgnoreCase("ISP8022")))) {
				// iSCSI & 8022
				acSCSIISP[0] = '8'; acSCSIISP[1] = '0';
				acSCSIISP[2] = '2'; acSCSIISP[3] = '2';
				for (int i = PCI_TYPE_OFFSET;
					 i < PCI_TYPE_OFFSET + ISP_LENGTH; i++) {
					m_Data[i] = (byte) acSCSIISP[i - PCI_TYPE_OFFSET];
				}
			} else if ((biSCSI) &&
					((ispString.equalsIgnoreCase("ISP2031")) ||
					(ispString.equalsIgnoreCase("ISP8030")) ||
					(ispString.equalsIgnoreCase("ISP8031")) ||
					(ispString.equalsIgnoreCase("ISP8032")))) {
				acSCSIISP[0] = '8'; acSCSIISP[1] = '0';
				acSCSIISP[2] = '3'; acSCSIISP[3] = '2';
				for (int i = PCI_TYPE_OFFSET;
					 i < PCI_TYPE_OFFSET + ISP_LENGTH; i++) {
					m_Data[i] = (byte) acSCSIISP[i - PCI_TYPE_OFFSET];
				}
			} else if ((biSCSI) &&
					((ispString.equalsIgnoreCase("ISP8040")) ||
					(ispString.equalsIgnoreCase("ISP8041")) ||
					(ispString.equalsIgnoreCase("ISP8042")) ||
					(ispString.equalsIgnoreCase("ISP8044")))) {
				acSCSIISP[0] = '8'; acSCSIISP[1] = '0';
				acSCSIISP[2] = '4'; acSCSIISP[3] = '2';
				for (int i = PCI_TYPE_OFFSET;
					 i < PCI_TYPE_OFFSET + ISP_LENGTH; i++) {
					m_Data[i] = (byte) acSCSIISP[i - PCI_TYPE_OFFSET];
				}
			} else {
				for (int i = PCI_TYPE_OFFSET;
					 i < PCI_TYPE_OFFSET + ISP_LENGTH; i++) {
					m_Data[i] = (byte) acISP[i - PCI_TYPE_OFFSET];
				}
			}

			// Only 8020 and 8021 change their type code with biSCSI, taking the 8022 value.
			// ISP8022, ISP8032 and ISP8042 have no branch here, so byte 0x14 keeps its old value
			// for them.
			if (ispString.equalsIgnoreCase("ISP2300")) {
				m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_2300_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP2312")) {
				m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_2312_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP2322")) {
				m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_2322_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP2322S")) {
				m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_2322S_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP2422")) {
				m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_2422_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP2432")) {
				m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_2432_TYPE;
	    	}else if (ispString.equalsIgnoreCase("ISP6312")) {
				m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_6312_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP6322")) {
				m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_6322_TYPE;
	    	}else if (ispString.equalsIgnoreCase("ISP5432")) {
				m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_5432_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP5422")) {
				m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_5422_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP2532")) {
				m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_2532_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP8432")) {
				m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_8432_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP8001")) {
				m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_8001_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP8021")) {
				if (biSCSI) {
					m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_8022_TYPE;
				}
				else
					m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_8021_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP8020")) {
				if (biSCSI) {
					m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_8022_TYPE;
				}
				else
					m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_8021_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP2031")) {
					// ISP2031 has no biSCSI test here and always takes the 8031 code.
					m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_8031_TYPE;
			} else if (ispString.equalsIgnoreCase("ISP8031")) {
				// Both arms write the same value, so biSCSI does not change the type code for the
				// 803x and 804x parts.
				if (biSCSI) m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_8031_TYPE;
				else        m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_8031_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP8040")) {
				if (biSCSI) m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_8040_TYPE;
				else        m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_8040_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP8044")) {
				if (biSCSI) m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_8044_TYPE;
				else        m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_8044_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP8041")) {
				if (biSCSI) m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_8041_TYPE;
				else        m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_8041_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP8030")) {
				if (biSCSI) m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_8030_TYPE;
				else        m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_8030_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP2071")) {
					m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_2071_TYPE;
			} else if (ispString.equalsIgnoreCase("ISP2171")) {
					m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_2171_TYPE;
			} else if (ispString.equalsIgnoreCase("ISP2261")) {
					m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_2261_TYPE;
			} else if (ispString.equalsIgnoreCase("ISP2271")) {
					m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_2271_TYPE;
			} else if (ispString.equalsIgnoreCase("ISP2371")) {
					m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_2371_TYPE;
			}

			// set the subsystem vendor ID
			int iVendorID = m_subsystemVendorId;
			m_Data[ADAPTER_SUBSYSTEM_VENDOR_ID_OFFSET] =
								(byte) iVendorID;
			m_Data[ADAPTER_SUBSYSTEM_VENDOR_ID_OFFSET + 1] =
								(byte) ( (iVendorID >>> 8) & 0xFF);


			// Each branch writes the device ID low byte first, and a name with no branch leaves
			// bytes 0x2a and 0x2b as they were.
			if (ispString.equalsIgnoreCase("ISP2300")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x00;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x23;
			}else if (ispString.equalsIgnoreCase("ISP2312")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x12;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x23;
			}else if (ispString.equalsIgnoreCase("ISP2322")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x22;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x23;
			}else if (ispString.equalsIgnoreCase("ISP2422")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x22;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x24;
			}else if (ispString.equalsIgnoreCase("ISP2432")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x32;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x24;
			}else if (ispString.equalsIgnoreCase("ISP6312")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x12;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x63;
			}else if (ispString.equalsIgnoreCase("ISP6322")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x22;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x63;
			}else if (ispString.equalsIgnoreCase("ISP5432")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x32;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x54;
			}else if (ispString.equalsIgnoreCase("ISP5422")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x22;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x54;
			}else if (ispString.equalsIgnoreCase("ISP2532")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x32;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x25;
			}else if (ispString.equalsIgnoreCase("ISP8432")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x32;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x84;
			}else if (ispString.equalsIgnoreCase("ISP8001")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x01;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x80;
			}else if (ispString.equalsIgnoreCase("ISP8021")) {
				// In iSCSI mode, 8020 and 8021 become 0x8022, 2031, 8030 and 8031 become 0x8032,
				// and 8040, 8041 and 8044 become 0x8042. Without it, 8020 takes 0x8021, 2031 and
				// 8030 take 0x8031, and 8040 takes 0x8044, while 8021, 8031, 8041 and 8044 get IDs
				// matching their names.
				if (biSCSI) {
					// 8022
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
						(byte) 0x22;
				} else {
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
						(byte) 0x21;
				}
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x80;
			}else if (ispString.equalsIgnoreCase("ISP8020")) {
				if (biSCSI) {
					// 8022
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
						(byte) 0x22;
				} else {
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
						(byte) 0x21;
				}
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x80;
			}else if (ispString.equalsIgnoreCase("ISP2031")) {
				if (biSCSI) {
					// 8032
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] = (byte) 0x32;
				} else {
					// 8031
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] = (byte) 0x31;
				}
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =(byte) 0x80;
				
			}
			else if (ispString.equalsIgnoreCase("ISP8031")) {
				if (biSCSI) {
					// 8032
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] = (byte) 0x32;
				} else {
					// 8031
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] = (byte) 0x31;
				}
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =(byte) 0x80;
			}
			else if (ispString.equalsIgnoreCase("ISP8040")) {
				if (biSCSI) {
					// 8042
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] = (byte) 0x42;
				} else {
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] = (byte) 0x44;
				}
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =(byte) 0x80;
			}
			else if (ispString.equalsIgnoreCase("ISP8041")) {
				if (biSCSI) {
					// 8042
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] = (byte) 0x42;
				} else {
					// 8041
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] = (byte) 0x41;
				}
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =(byte) 0x80;
			}
			else if (ispString.equalsIgnoreCase("ISP8044")) {
				if (biSCSI) {
					// 8042
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] = (byte) 0x42;
				} else {
					// 8044
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] = (byte) 0x44;
				}
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =(byte) 0x80;
			}else if (ispString.equalsIgnoreCase("ISP8030")) {
				if (biSCSI) {
					// 8032
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] = (byte) 0x32;
				} else {
					// 8031
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] = (byte) 0x31;
				}
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =(byte) 0x80;
			}
			else if (ispString.equalsIgnoreCase("ISP2071")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x71;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x20;
			}else if (ispString.equalsIgnoreCase("ISP2171")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x71;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x21;
			}else if (ispString.equalsIgnoreCase("ISP2261")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x61;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x22;
			}else if (ispString.equalsIgnoreCase("ISP2271")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x71;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x22;
			}else if (ispString.equalsIgnoreCase("ISP2371")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x71;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x23;
			}
		} else {
			iChecked = INVALID_SUB_SYSTEM_ID;
		}

		return (iChecked);
	}

	/**
	 * Extends updateImage(boolean) with bFCoE, which affects only the PCI device ID of the 2031,
	 * 803x and 804x parts, and only when biSCSI is false. Unlike the one-flag variant, biSCSI here
	 * replaces the ISP digits for every part, not just the 80xx groups.
	 */
	public int updateImage(boolean biSCSI, boolean bFCoE) {
		int iChecked = 0;

		AdapterSubSystemID adapterSubSystemID = m_AdapterSubSystemIDs.
			findAdapterSubSystemID(m_subsystemDeviceId, m_subsystemVendorId);

		if (adapterSubSystemID != null) {
			// Clear the hardware type field
			for (int i = ( NEW_BIOS_FILE_MODEL_VALUE_OFFET);
				 i < ( NEW_BIOS_FILE_MODEL_VALUE_OFFET +
					   NEW_BIOS_FILE_MODEL_VALUE_LENGTH); i++) {
				m_Data[i] = 0x0;
			}

			// Update the Hardware type name from the adapter specification.
			char[] acHWType = m_hwTypeString.trim().toCharArray();

			int iSize = Math.min(acHWType.length,
								 NEW_BIOS_FILE_MODEL_VALUE_LENGTH);

			for (int i = ( NEW_BIOS_FILE_MODEL_VALUE_OFFET);
				 i < ( NEW_BIOS_FILE_MODEL_VALUE_OFFET + iSize); i++) {
				m_Data[i] = (byte) acHWType[i -
					( NEW_BIOS_FILE_MODEL_VALUE_OFFET)];
			}

			// As in the one-flag variant, one space follows the name and the rest of the field
			// stays zero.
			m_Data[(NEW_BIOS_FILE_MODEL_VALUE_OFFET + iSize)] = 0x20;
      // update the ISP Type field and PCI Fields from
			// the adapter subsystem ID.
			String ispString = adapterSubSystemID.getISP();
			char[] acISP = ispString.substring(3, ispString.length())
				.toCharArray();

			char[] acSCSIISP = new char[4];

			// In iSCSI mode the ISP type matches the iSCSI device ID written below: "8032" for
			// 2031 and the 803x parts, "8042" for the 804x parts and "8022" for the others.
			acSCSIISP[0] = '8'; acSCSIISP[1] = '0';
			acSCSIISP[2] = '2'; acSCSIISP[3] = '2';
			// The prefix tests upper-case the name, so isp8031 matches as well as ISP8031, giving
			// the same case freedom as equalsIgnoreCase elsewhere.
			if (ispString.equalsIgnoreCase("ISP2031") || ispString.toUpperCase().startsWith("ISP803")) {
				acSCSIISP[2] = '3';
			} else if (ispString.toUpperCase().startsWith("ISP804")) {
				acSCSIISP[2] = '4';
			}

			// With biSCSI, even parts outside the 80xx groups, such as ISP2432, get the digits
			// 8022 here. Their type code and device ID below stay their own.
			if (biSCSI) {
				// iSCSI
				for (int i = PCI_TYPE_OFFSET;
					 i < PCI_TYPE_OFFSET + ISP_LENGTH; i++) {
					m_Data[i] = (byte) acSCSIISP[i - PCI_TYPE_OFFSET];
				}
			} else {
				for (int i = PCI_TYPE_OFFSET;
					 i < PCI_TYPE_OFFSET + ISP_LENGTH; i++) {
					m_Data[i] = (byte) acISP[i - PCI_TYPE_OFFSET];
				}
			}

			// Makes the same type-code choice as updateImage(boolean); bFCoE plays no part in it.
			if (ispString.equalsIgnoreCase("ISP2300")) {
				m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_2300_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP2312")) {
				m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_2312_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP2322")) {
				m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_2322_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP2322S")) {
				m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_2322S_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP2422")) {
				m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_2422_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP2432")) {
				m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_2432_TYPE;
	    	}else if (ispString.equalsIgnoreCase("ISP6312")) {
				m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_6312_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP6322")) {
				m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_6322_TYPE;
	    	}else if (ispString.equalsIgnoreCase("ISP5432")) {
				m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_5432_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP5422")) {
				m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_5422_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP2532")) {
				m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_2532_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP8432")) {
				m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_8432_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP8001")) {
				m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_8001_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP8021")) {
				if (biSCSI) {
					m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_8022_TYPE;
				}
				else
					m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_8021_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP8020")) {
				if (biSCSI) {
					m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_8022_TYPE;
				}
				else
					m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_8021_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP2031")) {
					m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_8031_TYPE;
			} else if (ispString.equalsIgnoreCase("ISP8031")) {
				if (biSCSI) m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_8031_TYPE;
				else        m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_8031_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP8040")) {
				if (biSCSI) m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_8040_TYPE;
				else        m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_8040_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP8041")) {
				if (biSCSI) m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_8041_TYPE;
				else        m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_8041_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP8044")) {
				if (biSCSI) m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_8044_TYPE;
				else        m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_8044_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP8030")) {
				if (biSCSI) m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_8030_TYPE;
				else        m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_8030_TYPE;
			}else if (ispString.equalsIgnoreCase("ISP2071")) {
					m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_2071_TYPE;
			} else if (ispString.equalsIgnoreCase("ISP2171")) {
					m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_2171_TYPE;
			} else if (ispString.equalsIgnoreCase("ISP2261")) {
					m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_2261_TYPE;
			} else if (ispString.equalsIgnoreCase("ISP2271")) {
					m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_2271_TYPE;
			} else if (ispString.equalsIgnoreCase("ISP2371")) {
					m_Data[ADAPTER_TYPE_CODE_OFFSET] = ADAPTER_ISP_2371_TYPE;
			}

			// set the subsystem vendor ID
			int iVendorID = m_subsystemVendorId;
			m_Data[ADAPTER_SUBSYSTEM_VENDOR_ID_OFFSET] =
								(byte) iVendorID;
			m_Data[ADAPTER_SUBSYSTEM_VENDOR_ID_OFFSET + 1] =
								(byte) ( (iVendorID >>> 8) & 0xFF);


			if (ispString.equalsIgnoreCase("ISP2300")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x00;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x23;
			}else if (ispString.equalsIgnoreCase("ISP2312")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x12;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x23;
			}else if (ispString.equalsIgnoreCase("ISP2322")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x22;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x23;
			}else if (ispString.equalsIgnoreCase("ISP2422")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x22;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x24;
			}else if (ispString.equalsIgnoreCase("ISP2432")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x32;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x24;
			}else if (ispString.equalsIgnoreCase("ISP6312")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x12;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x63;
			}else if (ispString.equalsIgnoreCase("ISP6322")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x22;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x63;
			}else if (ispString.equalsIgnoreCase("ISP5432")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x32;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x54;
			}else if (ispString.equalsIgnoreCase("ISP5422")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x22;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x54;
			}else if (ispString.equalsIgnoreCase("ISP2532")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x32;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x25;
			}else if (ispString.equalsIgnoreCase("ISP8432")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x32;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x84;
			}else if (ispString.equalsIgnoreCase("ISP8001")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
					(byte) 0x01;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x80;
			}else if (ispString.equalsIgnoreCase("ISP8021")) {
				// For 8020 and 8021 the device ID depends only on biSCSI, exactly as in the
				// one-flag variant.
				if (biSCSI) {
					// 8022
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
						(byte) 0x22;
				} else {
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
						(byte) 0x21;
				}
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x80;
			}else if (ispString.equalsIgnoreCase("ISP8020")) {
				if (biSCSI) {
					// 8022
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
						(byte) 0x22;
				} else {
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] =
						(byte) 0x21;
				}
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =
					(byte) 0x80;
			}else if (ispString.equalsIgnoreCase("ISP2031")) {
				// 8031
				if (biSCSI) {
					// The 2031 and 803x branches pick among three IDs: 0x8032 for iSCSI, 0x8031
					// for FCoE, and otherwise 0x2031, written as bytes 0x31 then 0x20. biSCSI is
					// tested first, so it wins when both flags are true.
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] = (byte) 0x32;
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =(byte) 0x80;
				} else if (bFCoE) {
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] = (byte) 0x31;
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =(byte) 0x80;
				} else {
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] = (byte) 0x31;
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =(byte) 0x20;
				}
			}else if (ispString.equalsIgnoreCase("ISP8031")) {
				if (biSCSI) {
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] = (byte) 0x32;
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =(byte) 0x80;
				} else if (bFCoE) {
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] = (byte) 0x31;
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =(byte) 0x80;
				} else {
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] = (byte) 0x31;
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =(byte) 0x20;
				}
			}else if (ispString.equalsIgnoreCase("ISP8040")) {
				// The 804x branches give 0x8042 for iSCSI and 0x8040 when neither flag is set. For
				// FCoE they give 0x8044 for 8040 and 8044, and 0x8041 for 8041.
				if (biSCSI) {
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] = (byte) 0x42;
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =(byte) 0x80;
				} else if (bFCoE) {
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] = (byte) 0x44;
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =(byte) 0x80;
				} else {
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] = (byte) 0x40;
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =(byte) 0x80;
				}
			}else if (ispString.equalsIgnoreCase("ISP8041")) {
				if (biSCSI) {
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] = (byte) 0x42;
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =(byte) 0x80;
				} else if (bFCoE) {
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] = (byte) 0x41;
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =(byte) 0x80;
				} else {
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] = (byte) 0x40;
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =(byte) 0x80;
				}
			}else if (ispString.equalsIgnoreCase("ISP8044")) {
				if (biSCSI) {
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] = (byte) 0x42;
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =(byte) 0x80;
				} else if (bFCoE) {
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] = (byte) 0x44;
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =(byte) 0x80;
				} else {
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] = (byte) 0x40;
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =(byte) 0x80;
				}
			}else if (ispString.equalsIgnoreCase("ISP8030")) {
				if (biSCSI) {
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] = (byte) 0x32;
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =(byte) 0x80;
				} else if (bFCoE) {
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] = (byte) 0x31;
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =(byte) 0x80;
				} else {
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] = (byte) 0x31;
					m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] =(byte) 0x20;
				}
			}else if (ispString.equalsIgnoreCase("ISP2071")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] = (byte) 0x71;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] = (byte) 0x20;
			}else if (ispString.equalsIgnoreCase("ISP2171")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] = (byte) 0x71;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] = (byte) 0x21;
			}else if (ispString.equalsIgnoreCase("ISP2261")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] = (byte) 0x61;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] = (byte) 0x22;
			}else if (ispString.equalsIgnoreCase("ISP2271")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] = (byte) 0x71;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] = (byte) 0x22;
			}else if (ispString.equalsIgnoreCase("ISP2371")) {
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET] = (byte) 0x71;
				m_Data[ADAPTER_PCI_DEVICE_ID_OFFSET + 1] = (byte) 0x23;
			}
		} else {
			iChecked = INVALID_SUB_SYSTEM_ID;
		}

		return (iChecked);
	}

	/**
	 * Checks that the image suits the looked-up subsystem and returns 0 when it does. For an image
	 * without the MODL marker it compares the four ISP digits. For a marked image it checks the
	 * type code and, when that is accepted, the checksum. Otherwise it returns
	 * INVALID_SUB_SYSTEM_ID, MISMATCH_SUB_SYSTEM_ID, MISMATCH_CHECKSUM or 100.
	 */
	public int validate() {
		String hwTypeString = "";
		int iChecked = 0;
		byte[] currentISP = new byte[ISP_LENGTH];
		byte[] biosISP = new byte[ISP_LENGTH];

		AdapterSubSystemID adapterSubSystemID = m_AdapterSubSystemIDs.
		findAdapterSubSystemID(m_subsystemDeviceId, m_subsystemVendorId);

		if (adapterSubSystemID != null) {
			// Images without the marker are matched on ISP digits only; their checksum is not
			// checked on this path.
			if (! isCommonBIOSImage()) {
				hwTypeString = adapterSubSystemID.getISP();
				// The length guard keeps substring from throwing on names shorter than three
				// characters; such names are compared as they are.
				if (
					(
					  (hwTypeString != null) &&
					  (hwTypeString.length() >= 3)
					)
				  )
				{
					// Strips the three-character prefix so ISP2432 becomes 2432. charAt below
					// reads four characters, so the remaining text needs at least four.
					hwTypeString = hwTypeString.substring(3, hwTypeString.length());
				}

				for (int i = 0; i < ISP_LENGTH; i++) {
					if (hwTypeString != null) {
						currentISP[i] = (byte) hwTypeString.charAt(i);
					}
					// Reads the same bytes that the update methods write through PCI_TYPE_OFFSET.
					// The first differing byte ends the method with MISMATCH_SUB_SYSTEM_ID, and if
					// all four agree iChecked stays 0.
					biosISP[i] = m_Data[ISP_STARTING_OFFSET+i];
					if (biosISP[i] != currentISP[i]) {
						iChecked = MISMATCH_SUB_SYSTEM_ID;
						return (iChecked);
					}
				}
			} else {
				// The tests run from most to least specific: ISP2322S also contains 2322, so
				// checking 2322S first keeps it out of the 2322 branch. Each branch either accepts
				// the type code at 0x14 and then verifies the checksum, or returns 100.
				if (adapterSubSystemID.getISP().indexOf("2322S") != -1) {
					if (m_Data[ADAPTER_TYPE_CODE_OFFSET] == ADAPTER_ISP_2322S_TYPE) {
						if (! computeChecksum(false)) {
							iChecked = MISMATCH_CHECKSUM;
						}
					} else {
						// A 2322S subsystem accepts only the 2322S type code.
						iChecked = 100;
					}
				} else if (adapterSubSystemID.getISP().indexOf("2322") != -1) {
					// A 2322 adapter also accepts an image whose type code is 6322.
					if ((m_Data[ADAPTER_TYPE_CODE_OFFSET] == ADAPTER_ISP_6322_TYPE) ||
						(m_Data[ADAPTER_TYPE_CODE_OFFSET] == ADAPTER_ISP_2322_TYPE)) {
						if (! computeChecksum(false)) {
							iChecked = MISMATCH_CHECKSUM;
						}
					} else {
						iChecked = 100;
					} } else if (adapterSubSystemID.getISP().indexOf("63") != -1) {
						if ((m_Data[ADAPTER_TYPE_CODE_OFFSET] == ADAPTER_ISP_6312_TYPE) ||
							(m_Data[ADAPTER_TYPE_CODE_OFFSET] == ADAPTER_ISP_6322_TYPE)) {
							iChecked = getChecksum(false, iChecked);
						} else {
							iChecked = 100;
						}
						} else if (adapterSubSystemID.getISP().indexOf(HBAConstants.getString("Adapter_Hardware_Type_23xx")) != -1) {
							if ((m_Data[ADAPTER_TYPE_CODE_OFFSET] == ADAPTER_ISP_6312_TYPE) ||
							(m_Data[ADAPTER_TYPE_CODE_OFFSET] == ADAPTER_ISP_6322_TYPE)) {
							iChecked = 100;
						} else {
							iChecked = getChecksum(false, iChecked);
							}} else if (adapterSubSystemID.is1MBFlashSupported()) {
								if ((m_Data[ADAPTER_TYPE_CODE_OFFSET] == ADAPTER_ISP_6312_TYPE) ||
								(m_Data[ADAPTER_TYPE_CODE_OFFSET] == ADAPTER_ISP_6322_TYPE)) {
								iChecked = 100;
							} else {
								iChecked = getChecksum(false, iChecked);
							}
							} else {
								// A marked image whose subsystem fits none of the branches above
								// is refused with 100.
								iChecked = 100;
							}
			}
		} else {
			iChecked = INVALID_SUB_SYSTEM_ID;
		}
		return (iChecked);
	}


	/**
	 * Leaves iChecked as passed in when the checksum holds and replaces it with MISMATCH_CHECKSUM
	 * otherwise. validate passes update false, so the image is only read.
	 */
	private int getChecksum(boolean update, int iChecked) {
		if (! computeChecksum(update)) {
			        iChecked = MISMATCH_CHECKSUM;
                }
		return iChecked;
		
	}
}
