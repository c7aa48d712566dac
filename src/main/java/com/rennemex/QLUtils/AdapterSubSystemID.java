/*
 * Holds one row of the adapter table: the subsystem vendor and device IDs, a chip string and an
 * int of family flags, all in final fields set by the constructor. Each flag constant is a single
 * distinct bit, so a row combines its families with | when it is built. Every is... query tests
 * one bit through has(). A row built with flags 0 answers false to every query.
 */
package com.rennemex.QLUtils;

/**
 * One board of the adapter table: its subsystem IDs, its chip ("ISP" and the hex digits of the
 * chip) and the families it belongs to, as flags.
 */
public class AdapterSubSystemID
{
	/**
	 * Each constant is one bit from 0x00000001 up to 0x01000000, so flags can be combined with |
	 * without clashing. A new family needs a bit that no constant here already uses.
	 */
	static final int HBA_4G					= 0x00000001;
	static final int HBA_8G					= 0x00000002;
	static final int HBA_16G					= 0x00000004;
	static final int HBA_32G					= 0x00000008;
	static final int HBA_64G					= 0x00000010;
	static final int FLASH_1MB				= 0x00000020;
	static final int FLASH_2G_1MB			= 0x00000040;
	static final int EDC_UPDATE				= 0x00000080;
	static final int FCOE					= 0x00000100;
	static final int SCHULTZ_FCOE			= 0x00000200;
	static final int P3P_FCOE				= 0x00000400;
	static final int HILDA_FCOE				= 0x00000800;
	static final int HELGA_FCOE				= 0x00001000;
	static final int CNA_16G_ONLY			= 0x00002000;
	static final int FC_16G_ONLY				= 0x00004000;
	static final int FC_32G_ONLY				= 0x00008000;
	static final int FC_64G_ONLY				= 0x00010000;
	static final int ONLY_16G_ON_32G			= 0x00020000;
	static final int ONLY_32G_ON_64G			= 0x00040000;
	static final int P2P_16G_ONLY			= 0x00080000;
	static final int N4_16G_FC_ONLY			= 0x00100000;
	static final int N8_32G_FC_ONLY			= 0x00200000;
	static final int DR_16G_FC_ONLY			= 0x00400000;
	static final int FIBRELITE				= 0x00800000;
	static final int DELL_QEM_4G				= 0x01000000;

	/**
	 * Package-visible so that AdapterSubSystemIDs can compare both IDs directly while it scans its
	 * table.
	 */
	final int m_iSubSystemVendorID;
	final int m_iSubSystemDeviceID;
	/**
	 * Chip string such as "ISP2532". PXE parses the characters after the first three as hex, so
	 * that part must stay hex digits.
	 */
	private final String m_ISP;
	private final int m_iFlags;

	AdapterSubSystemID(int iSubSystemVendorID, int iSubSystemDeviceID, String ISP, int iFlags)
	{
		m_iSubSystemVendorID = iSubSystemVendorID;
		m_iSubSystemDeviceID = iSubSystemDeviceID;
		m_ISP = ISP;
		m_iFlags = iFlags;
	}

	public String getISP()
	{
		return m_ISP;
	}

	/**
	 * True when any bit of iFlag is set in the row's flags. For example, flags HBA_8G | FLASH_1MB
	 * = 0x22 give 0x22 & 0x02 = 2 for HBA_8G, which is true, and 0x22 & 0x01 = 0 for HBA_4G, which
	 * is false.
	 */
	private boolean has(int iFlag)
	{
		return (m_iFlags & iFlag) != 0;
	}

	/**
	 * No row of AdapterSubSystemIDs.contents sets EDC_UPDATE, FCOE, HELGA_FCOE, FLASH_2G_1MB,
	 * P2P_16G_ONLY, N4_16G_FC_ONLY, N8_32G_FC_ONLY, DR_16G_FC_ONLY, FIBRELITE or DELL_QEM_4G, so
	 * the matching queries return false for every table row.
	 */
	public boolean is4GHBA() { return has(HBA_4G); }
	public boolean is8GHBA() { return has(HBA_8G); }
	public boolean is16GHBA() { return has(HBA_16G); }
	public boolean is32GHBA() { return has(HBA_32G); }
	public boolean is64GHBA() { return has(HBA_64G); }
	public boolean is1MBFlashSupported() { return has(FLASH_1MB); }
	public boolean is2G1MBSupported() { return has(FLASH_2G_1MB); }
	public boolean isEDCUpdateSupported() { return has(EDC_UPDATE); }
	public boolean isFcOEHBA() { return has(FCOE); }
	public boolean isSchultzFcOEHBA() { return has(SCHULTZ_FCOE); }
	public boolean isP3PFcOEHBA() { return has(P3P_FCOE); }
	public boolean isHildaFcOEHBA() { return has(HILDA_FCOE); }
	public boolean isHelgaFCoEHBA() { return has(HELGA_FCOE); }
	public boolean is16GCNAOnlyHBA() { return has(CNA_16G_ONLY); }
	public boolean is16GFCOnlyHBA() { return has(FC_16G_ONLY); }
	public boolean is32GFCOnlyHBA() { return has(FC_32G_ONLY); }
	public boolean is64GFCOnlyHBA() { return has(FC_64G_ONLY); }
	public boolean isOnly16Gon32GFCOnlyHBA() { return has(ONLY_16G_ON_32G); }
	public boolean isOnly32Gon64GFCOnlyHBA() { return has(ONLY_32G_ON_64G); }
	public boolean is16GP2POnlyHBA() { return has(P2P_16G_ONLY); }
	public boolean is16GN4FCOnlyHBA() { return has(N4_16G_FC_ONLY); }
	public boolean is32GN8FCOnlyHBA() { return has(N8_32G_FC_ONLY); }
	public boolean is16GFCDROnlyHBA() { return has(DR_16G_FC_ONLY); }
	public boolean isFibreLiteSelectableDataRateAdapter() { return has(FIBRELITE); }
	public boolean isDellQEM4G() { return has(DELL_QEM_4G); }
}
