/*
 * Holds the fixed description of one adapter port: its port number, protocol bitmask, bus flag,
 * chip version and subsystem device and vendor IDs, all set once by the public constructor. The
 * protocol checks test single bits of the protocol mask, so one adapter can report more than one
 * protocol. The hardware type goes through GeneralUtils.stripChars when stored and is filtered to
 * printable ASCII again on every read. The constant groups are bit flags meant to be combined in
 * an int and tested with a bitwise AND.
 */
package com.rennemex.QLUtils;

public class Adapter
{
	static final long serialVersionUID = 1148094938962700100L;
	public static final int MAX_RETRY_COUNT 		=    480;
	public static final int MAX_SLEEP_VALUE 		=    512;

	/**
	 * Each INDICATOR value after GOOD is a distinct single bit, so several can be set in one
	 * status word; GOOD is zero and means no bit is set.
	 */
	public static final int INDICATOR_GOOD			=	0x00000000;//0
	public static final int INDICATOR_SCSI_BUS_RESET			=	0x00000001;//1
	public static final int INDICATOR_SYSTEM_ERROR			=	0x00000002;//2
	public static final int INDICATOR_REQUEST_TRANSFER_ERROR			=	0x00000004;//4
	public static final int INDICATOR_RESPONSE_TRANSFER_ERROR			=	0x00000008;//8
	public static final int INDICATOR_REQUEST_QUEUE_WAKEUP			=	0x00000010;//16
	public static final int INDICATOR_TIMEOUT_RESET			=	0x00000020;//32
	public static final int INDICATOR_DATA_OVERRUN_BUS_HANG			=	0x00000040;//64
	public static final int INDICATOR_DATA_OVERRUN_BUS_RESET			=	0x00000080;//128
	public static final int INDICATOR_GENERATED_SCSI_RESET			= 	0x00000100;//256	
	public static final int INDICATOR_CHIP_RESET_DETECTED			= 	0x00000200; //512
	public static final int INDICATOR_ADAPTER_KAPUT					= 	0x00000400; //1024
	public static final int INDICATOR_ADAPTER_OFFLINE				= 	0x00000800; //2048


	public static final int ERROR_FLAG_LOOP_DOWN	=	0x00000001;
	public static final int ERROR_FLAG_SYSTEM_ERROR	=	0x00000002;
	public static final int ERROR_FLAG_LIP_OCCURRED	=	0x00000004;
	public static final int ERROR_FLAG_LOOP_UP	=	0x00000008;
	public static final int ERROR_FLAG_PORT_UPDATE	=	0x00000010;
	
	
	/**
	 * These continue the ERROR_FLAG bit series from 0x20 upward without overlapping it, so both
	 * groups can share one status word.
	 */
	public static final int SFP_NOT_ATTACHED			= 0x00000020;
	public static final int SFP_INVALID_4_ATTACHED		= 0x00000040;
	public static final int SFP_INVALID_8_ATTACHED		= 0x00000080;
	public static final int SFP_INVALID_ATTACHED		= 0x00000100;
	public static final int LOOP_CURRENTLY_UP			= 0x00008000;
	public static final int ADAPTER_DISABLED			= 0x00004000;
	public static final int ALT_WWN_ACTIVE				= 0x00002000;
	public static final int SEND_LOOP_DOWN_UPDATE			= 0x00001000;

	/**
	 * Tested bit by bit by the isXxxAdapter methods; a mask of 3 makes both isFibreAdapter and
	 * isEthernetAdapter return true.
	 */
	public static final int PROTOCOL_TYPE_FC			= 0x00000001;
	public static final int PROTOCOL_TYPE_ETHERNET		= 0x00000002;
	public static final int PROTOCOL_TYPE_ISCSI			= 0x00000004;

	//Chip Revisions starts
	public static final int CHIP_A0						= 0x50;
	public static final int CHIP_B0						= 0x54;
	public static final int CHIP_C0						= 0x58;
	public static final int CHIP_B1						= 0x55;
	//Chip Revisions ends


	int m_iPortNumber;
	int m_iChipVersion;
	int m_iProtocolType;
	int m_iSBus;
	String m_HardwareType=null;
	/**
	 * The -1 defaults are overwritten by the public constructor.
	 */
	protected int m_iSubSystemDeviceID = -1;
	protected int m_iSubSystemVendorID = -1;

	/**
	 * Being private, it keeps outside code from creating an Adapter without its identifying
	 * fields.
	 */
	private Adapter()
	{

	}


	public Adapter(int iPortNumber, String HardwareType, int iProtocolType, int iSBus, int iChipVersion, int iSubSystemDeviceID, int iSubSystemVendorID)
	{
		m_iPortNumber = iPortNumber;
		m_iSubSystemDeviceID = iSubSystemDeviceID;
		m_iSubSystemVendorID = iSubSystemVendorID;
		m_iProtocolType = iProtocolType;
		m_HardwareType = GeneralUtils.stripChars( HardwareType);
		m_iChipVersion=iChipVersion;
		m_iSBus=iSBus;
	}



	/**
	 * Builds a new string that keeps only characters from 0x20 to 0x7E; for example, "QLE\t2562"
	 * comes back as "QLE2562". A null stored value makes toCharArray throw NullPointerException.
	 */
	public String getHardwareType()
	{
		StringBuffer tempHardwareType = new StringBuffer();
		char[] tempHardwareTypeArray = m_HardwareType.toCharArray();
		for (int i = 0; i < tempHardwareTypeArray.length; i++)
		{
			if ((tempHardwareTypeArray[i] >= 0x20) && (tempHardwareTypeArray[i] <= 0x7e))
			{
				tempHardwareType.append(tempHardwareTypeArray[i]);
			}

		}
		return tempHardwareType.toString();
	}

	/**
	 * Drops the string reference before the superclass finalizer runs.
	 */
	protected void finalize()
		throws Throwable
	{
		m_HardwareType = null;
		super.finalize();
	}
	public int getPortNumber()
	{
		return m_iPortNumber;
	}


	public int getSubSystemDeviceID()
	{
		return m_iSubSystemDeviceID;
	}


	public int getSubSystemVendorID()
	{
		return m_iSubSystemVendorID;
	}















	/**
	 * For a protocol mask of 6 (Ethernet and iSCSI bits), this and isiSCSIAdapter return true, and
	 * isFibreAdapter returns false.
	 */
	public boolean isEthernetAdapter()
	{
		if((m_iProtocolType & PROTOCOL_TYPE_ETHERNET) == PROTOCOL_TYPE_ETHERNET)
       return true;
		return false;
	}


	public boolean isFibreAdapter()
	{
		if((m_iProtocolType & PROTOCOL_TYPE_FC) == PROTOCOL_TYPE_FC)
       		return true;
		return false;
	}

	public boolean isiSCSIAdapter()
	{
		if((m_iProtocolType & PROTOCOL_TYPE_ISCSI) == PROTOCOL_TYPE_ISCSI)
       return true;
		return false;
	}

	/**
	 * Only the exact value 1 counts, so 2 or -1 gives false.
	 */
	public boolean isSBus()
	{
		if(m_iSBus == 1){
			return true;
		}
		return false;
	}

	public int getChipVersion()
	{
		return m_iChipVersion;
	}
}
