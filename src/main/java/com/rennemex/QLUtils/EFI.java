/*
 * Subclass of OptionRom that finds two ISP identifier bytes inside an option ROM image. It either
 * stamps them to match the adapter's ISP type or checks them against that type. On construction,
 * preinit reads a little-endian 16-bit value at bytes 24–25 of the image and places the two ISP
 * bytes at that value plus 6 and plus 7. updateImage and validate both look the adapter up in the
 * shared AdapterSubSystemIDs table and return INVALID_SUB_SYSTEM_ID when it is not found. The
 * network, iSCSI and FCoE flags, fixed at construction, choose which ISP byte variant is written
 * or expected.
 */
package com.rennemex.QLUtils;

/**
 * Class Override the Option ROM
 */
public class EFI extends OptionRom  {
	
	/**
	 * Image index of the ISP high byte; preinit replaces this starting value whenever image data
	 * is present, so both offsets belong to the instance rather than being constants.
	 */
	public int ISP_FCODE_PCI_MOST_SIG_OFFSET = 35;
	public int ISP_FCODE_PCI_LEAST_SIG_OFFSET = 34;
	private Adapter m_Adapter = null;
	public static final int ISP_DEFAULT_VALUE = 0x0030;
	public static final int ISP_LENGTH = 4;
	public static final int ISP_STARTING_OFFSET = 9;
	/**
	 * Shared singleton table used to map subsystem device and vendor IDs to an ISP name and HBA
	 * class.
	 */
	private AdapterSubSystemIDs m_AdapterSubSystemIDs = AdapterSubSystemIDs.instance();
	
	/**
	 * Protocol flags set only by the constructors; any flag left out of a constructor stays false,
	 * and together they pick the NIC, iSCSI, FCoE or plain variant of the ISP bytes.
	 */
	private boolean m_bNetwork = false;
	private boolean m_biSCSI = false;
	private boolean m_bFCoE = false;
	
    /**
     * bNetwork selects the NIC variant of the ISP bytes.
     */
    public EFI(Adapter adapter, byte[] data,boolean bNetwork) {
    	super(adapter,data);
    	m_bNetwork = bNetwork;
    	preinit(adapter);
    }
    
    public EFI(Adapter adapter, byte[] data,boolean bNetwork, boolean biSCSI, boolean bFCoE) {
    	super(adapter,data);
    	m_bNetwork = bNetwork;
    	m_biSCSI = biSCSI;
    	m_bFCoE = bFCoE;
    	preinit(adapter);
    }
    
    public EFI(Adapter adapter, byte[] data,boolean bNetwork,
    		boolean biSCSI) {
    	super(adapter,data);
    	m_bNetwork = bNetwork;
    	m_biSCSI = biSCSI;
    	preinit(adapter);
    }
    
    public EFI(Adapter adapter, byte[] data) {
    	super(adapter,data);
    	preinit(adapter);
    }
    
    
    private void jbInit() throws Exception{
    	
    }
    
    
    private void preinit(Adapter currentAdapter) {
    	m_Adapter = currentAdapter;
    	if(m_Data != null) {
    		// Bytes 24 (low) and 25 (high) form a little-endian offset; e.g. 0x1C at 24 and 0x00
    		// at 25 give 28, which puts the ISP bytes at 34 and 35, the same as the field
    		// defaults.
    		int iLength = m_Data[25] & 0xFF;
    		iLength = iLength << 8;
    		iLength = m_Data[24]&0xFF | iLength ;
    		ISP_FCODE_PCI_LEAST_SIG_OFFSET = iLength + 6;
    		ISP_FCODE_PCI_MOST_SIG_OFFSET = iLength + 7;
    	}
    	m_Adapter = currentAdapter;
    	try {
    		jbInit();
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    
  @Override
  protected void finalize()
      throws Throwable
  {
      super.finalize();
      
  }
    
  /**
   * update the image
   * @return int iErrorCode
   */
  public int updateImage(){
	  int iChecked = 0;
	  AdapterSubSystemID adapterSubSystemID = null;  
	  // Looks up by the inherited subsystem IDs read from the image, not by the adapter object's
	  // IDs.
	  adapterSubSystemID = m_AdapterSubSystemIDs.findAdapterSubSystemID(m_subsystemDeviceId,
			  m_subsystemVendorId);
	  if(adapterSubSystemID != null){
		  String ispString = adapterSubSystemID.getISP();
		   // Each known ISP name writes a high byte and a low byte; a name not listed here leaves
		   // the image unchanged and the method still returns 0.
		   if(ispString.equalsIgnoreCase("ISP2422")) {
			   m_Data[ISP_FCODE_PCI_MOST_SIG_OFFSET] = 0x24;
			   m_Data[ISP_FCODE_PCI_LEAST_SIG_OFFSET] = 0x22;
		   }
		   else if(ispString.equalsIgnoreCase("ISP2432")) {
			   m_Data[ISP_FCODE_PCI_MOST_SIG_OFFSET] = 0x24;
			   m_Data[ISP_FCODE_PCI_LEAST_SIG_OFFSET] = 0x32;
		   }
		   else if(ispString.equalsIgnoreCase("ISP2322")) {
			   m_Data[ISP_FCODE_PCI_MOST_SIG_OFFSET] = 0x23;
			   m_Data[ISP_FCODE_PCI_LEAST_SIG_OFFSET] = 0x22;
		   }
		   else if(ispString.equalsIgnoreCase("ISP5432")) {
			   m_Data[ISP_FCODE_PCI_MOST_SIG_OFFSET] = 0x54;
			   m_Data[ISP_FCODE_PCI_LEAST_SIG_OFFSET] = 0x32;
		   }
		   else if(ispString.equalsIgnoreCase("ISP2532")) {
			   m_Data[ISP_FCODE_PCI_MOST_SIG_OFFSET] = 0x25;
			   m_Data[ISP_FCODE_PCI_LEAST_SIG_OFFSET] = 0x32;
		   }
		   else if(ispString.equalsIgnoreCase("ISP8432")) {
			   m_Data[ISP_FCODE_PCI_MOST_SIG_OFFSET] = (byte)0x84;
			   m_Data[ISP_FCODE_PCI_LEAST_SIG_OFFSET] = 0x32;
		   }
		   else if(ispString.equalsIgnoreCase("ISP8001")) {
			   m_Data[ISP_FCODE_PCI_MOST_SIG_OFFSET] = (byte)0x80;
			   // ISP8001 gets low byte 0x00 for a NIC image and 0x01 otherwise.
			   if (!m_bNetwork)
				   m_Data[ISP_FCODE_PCI_LEAST_SIG_OFFSET] = 0x01;
			   else
				   m_Data[ISP_FCODE_PCI_LEAST_SIG_OFFSET] = 0x00;
		   }
		   else if(ispString.equalsIgnoreCase("ISP8021")) {
			   m_Data[ISP_FCODE_PCI_MOST_SIG_OFFSET] = (byte)0x80;
			   // High byte stays 0x80, and type 1 picks the low byte 0x20 for network, 0x22 for
			   // iSCSI or 0x21 otherwise.
			   setPciLeastSigOffset(1);
		   }
		   else if(ispString.equalsIgnoreCase("ISP8020")) {
			   m_Data[ISP_FCODE_PCI_MOST_SIG_OFFSET] = (byte)0x80;
			   setPciLeastSigOffset(1);
		   }
		   else if(ispString.equalsIgnoreCase("ISP2031")) {
				// Type 2 writes high byte 0x80 for any protocol image, else 0x20, and low byte
				// 0x30, 0x32 or 0x31; e.g. ISP2031 with no flags set becomes 0x20 0x31.
				setPciMostSigOffset(2);
				setPciLeastSigOffset(2);
			}
		   else if(ispString.equalsIgnoreCase("ISP8031")) {
				setPciMostSigOffset(2);
				setPciLeastSigOffset(2);
			}
		   else if(ispString.equalsIgnoreCase("ISP8040")) {
				// Type 3 writes high byte 0x80 for any protocol image, else 0x40, and low byte
				// 0x40, 0x42 or 0x41.
				setPciMostSigOffset(3);
				setPciLeastSigOffset(3);
			}
		   else if(ispString.equalsIgnoreCase("ISP8041")) {
				setPciMostSigOffset(3);
				setPciLeastSigOffset(3);
			}
		   else if(ispString.equalsIgnoreCase("ISP8044")) {
				setPciMostSigOffset(3);
				setPciLeastSigOffset(3);
			}
		   else if(ispString.equalsIgnoreCase("ISP8042")) {
				setPciMostSigOffset(3);
				setPciLeastSigOffset(3);
			}
		   else if(ispString.equalsIgnoreCase("ISP8030")) {
				setPciMostSigOffset(2);
				setPciLeastSigOffset(2);
			}
	  }
	  else {
		  //invalid hardware
		  iChecked = INVALID_SUB_SYSTEM_ID;
	  }
	  return iChecked;
  }
  
  
  /**
   * Check if the image just selected has common EFI Image.
   * 
   * @return bool 
   *         
   */

  public boolean isCommonEFIImage(){		  
	  boolean bNewFormat = false;
	  AdapterSubSystemID adapterSubSystemID = null;   
	      // Unlike updateImage and validate, this looks up the adapter object's own subsystem IDs,
	      // so m_Adapter must be non-null.
	      adapterSubSystemID = m_AdapterSubSystemIDs.findAdapterSubSystemID(m_Adapter
					.getSubSystemDeviceID(), m_Adapter.getSubSystemVendorID());

              
	 
	  // True only for 4G, 8G, 16G, 32G or 64G HBAs or the 2G1MB kind; an unknown adapter gives
	  // false.
	  if (adapterSubSystemID != null && (adapterSubSystemID.is8GHBA() || adapterSubSystemID.is4GHBA() || adapterSubSystemID.is16GHBA() || adapterSubSystemID.is32GHBA() 
 		  || adapterSubSystemID.is64GHBA() || adapterSubSystemID.is2G1MBSupported())) {
		  bNewFormat = true;
	  }
	  return bNewFormat;
  }
  
  	/**
	 * This function convert an string to byte  format
	 * @param inpString
	 * @return array of bytes: byte[]
	 */
  	public byte[] getBytes(String inpString) {

		// Each char is cast to a byte, which keeps only its low 8 bits, so single-byte characters
		// such as hex digits keep their value; an empty string yields an empty array.
		byte[] retValue = new byte[inpString.length()];
		char[] c = inpString.toCharArray();
        for (int i = 0; i < c.length; i++) {
        	retValue[i] = (byte)c[i];
        }
        return retValue;
	}
  	
  	/**
	 * This function validates the bin file with the selected hardware
	 * @return int iCheck
	 */
  @Override
  public int validate() {
	  int iChecked = 0;
	  byte[] currentISP = new byte[ISP_LENGTH];
	  byte[] biosISP = new byte[ISP_LENGTH];
	  AdapterSubSystemID adapterSubSystemID = null;  
	  adapterSubSystemID = m_AdapterSubSystemIDs.findAdapterSubSystemID(m_subsystemDeviceId,
			  m_subsystemVendorId);
	  if (adapterSubSystemID != null) {
//		CONVERT THE CURRENT ISP TO STRING 
		String hwTypeString = adapterSubSystemID.getISP(); 
		// Drops the first three characters of the ISP name and keeps the digits, e.g. ISP2532
		// becomes 2532, and their ASCII codes fill currentISP.
		if (hwTypeString != null && hwTypeString.length() >= 3)
			hwTypeString = hwTypeString.substring(3, hwTypeString.length());
		if (hwTypeString != null) {
			for (int i = 0; i < ISP_LENGTH; i++) {
				currentISP[i] = (byte) hwTypeString.charAt(i);
				if(adapterSubSystemID != null && (adapterSubSystemID.is16GHBA() 
					|| adapterSubSystemID.is32GHBA() || adapterSubSystemID.is64GHBA())) {
					// For 16G, 32G and 64G HBAs, the first digit is forced to '2' for a plain
					// image and to '8' when any protocol flag is set.
					if(i == 0 && !m_bFCoE && !m_biSCSI && !m_bNetwork)
						currentISP[i] = 0x32;//update accordingly based on the option selected. 
					else if(i == 0)
						currentISP[i] = 0x38;//update accordingly based on the option selected. 
				}
				// The last digit is then set by protocol, in order: '0' for NIC, '2' for iSCSI,
				// and '1' for an Ethernet adapter with neither flag.
				if(i == 3 && m_bNetwork)
					currentISP[i] = 0x30;//update with 0 in case of nic hba.
				if(i == 3 && m_biSCSI)
					currentISP[i] = 0x32;//update with 2 in case of iscsi hba.
				if(i == 3 && m_Adapter.isEthernetAdapter() && !m_bNetwork && !m_biSCSI)
					currentISP[i] = 0x31;//update with 1 in case of eth-hba.
			}
		}
//		  Check if the currentISP is valid for the Adapter Selected.	  
	  byte biosMByte = m_Data[ISP_FCODE_PCI_MOST_SIG_OFFSET];
	  byte biosLByte = m_Data[ISP_FCODE_PCI_LEAST_SIG_OFFSET];
	  
	  // The image bytes become lowercase hex text so they can be compared digit by digit with
	  // currentISP; a byte below 0x10 gives one digit, which is padded with a leading '0' (0x30).
	  String mString = Integer.toHexString(biosMByte & 0xff);
	  String lString = Integer.toHexString(biosLByte & 0xff);
	  
	  byte[] biosMByteArray = getBytes(mString);
	  byte[] biosLByteArray = getBytes(lString);
	  
	  try {
		  if(biosMByteArray.length == 2) {
			  biosISP[0] = biosMByteArray[0];
			  biosISP[1] = biosMByteArray[1];
		  }
		  else {
			  	biosISP[0] = 0x30;
			  	biosISP[1] = biosMByteArray[0];
			}
	  }catch(Exception exc) {
		  biosISP[0] = 0x30;
		  biosISP[1] = 0x30;
	  }

	  try {
		  if(biosLByteArray.length == 2) {
			  biosISP[2] = biosLByteArray[0];
			  biosISP[3] = biosLByteArray[1];
		  }
		  else {
			  	biosISP[2] = 0x30;
			  	biosISP[3] = biosLByteArray[0];
			}
	  }catch(Exception exc) {
		  biosISP[2] = 0x30;
		  biosISP[3] = 0x30;
	  }
	  
	  // Only the second digit is compared; e.g. image high byte 0x25 gives '2','5', and an ISP2532
	  // adapter gives '2','5', so it passes; a '5' in the image passes for any adapter.
	  if(biosISP[1] != currentISP[1]  &&  biosISP[1] != 0x35)
		  iChecked = MISMATCH_SUB_SYSTEM_ID;
      
	  
	  char[] cBios = new char[ISP_LENGTH];
      char[] cCurrent = new char[ISP_LENGTH];

	  for(int i = 0; i < ISP_LENGTH; i++) {
		 cBios[i] = Byte.toString(biosISP[i]).toCharArray()[0];
         cCurrent[i] = Byte.toString(currentISP[i]).toCharArray()[0];
	  }
     }
	  else {
		  //something changed in the backend which needs code change.
		  iChecked = INVALID_SUB_SYSTEM_ID;
	  }
	  return iChecked;
  }
  
	/**
	 * set Pci Most Sig Offset
	 * @param int type
	 */
  
	private void setPciMostSigOffset(int type) {
		// Only types 2 and 3 write anything; any other value leaves the image untouched.
		switch (type) {
		case 2:
		case 3:
			if (m_bFCoE || m_biSCSI || m_bNetwork)
				m_Data[ISP_FCODE_PCI_MOST_SIG_OFFSET] = (byte) 0x80;
			else if (type == 2)
				m_Data[ISP_FCODE_PCI_MOST_SIG_OFFSET] = 0x20;
			else if (type == 3)
				m_Data[ISP_FCODE_PCI_MOST_SIG_OFFSET] = 0x40;
			break;
		}
	}
	
	/**
	 * set Pci Least Sig Offset
	 * @param int type
	 */
	private void setPciLeastSigOffset(int type) {
		// The type picks the upper hex digit of the low byte (2, 3 or 4) and the protocol picks
		// the lower one: 0 for network, 2 for iSCSI, 1 otherwise; network wins when both flags are
		// set.
		switch (type) {
		case 1:
			if (m_bNetwork)
				m_Data[ISP_FCODE_PCI_LEAST_SIG_OFFSET] = 0x20;
			else if (m_biSCSI)
				m_Data[ISP_FCODE_PCI_LEAST_SIG_OFFSET] = 0x22;
			else
				m_Data[ISP_FCODE_PCI_LEAST_SIG_OFFSET] = 0x21;
			break;
		case 2:
			if (m_bNetwork)
				m_Data[ISP_FCODE_PCI_LEAST_SIG_OFFSET] = 0x30;
			else if (m_biSCSI)
				m_Data[ISP_FCODE_PCI_LEAST_SIG_OFFSET] = 0x32;
			else
				m_Data[ISP_FCODE_PCI_LEAST_SIG_OFFSET] = 0x31;
			break;
		case 3:
			if (m_bNetwork)
				m_Data[ISP_FCODE_PCI_LEAST_SIG_OFFSET] = 0x40;
			else if (m_biSCSI)
				m_Data[ISP_FCODE_PCI_LEAST_SIG_OFFSET] = 0x42;
			else
				m_Data[ISP_FCODE_PCI_LEAST_SIG_OFFSET] = 0x41;
			break;
		}
  
	}
  
}
