package com.rennemex.QLUtils;

public class HildaPXE extends PXE {

	//
	// Super ROM values
	//
	public static final int BIOS_IMAGE_LENGTH_OFFSET = 2;
	public static final int BIOS_BLOCK_SIZE = 512;
	public static final int ISP_PXE_PCI_MOST_SIG_OFFSET = 7;
	public static final int ISP_PXE_PCI_LEAST_SIG_OFFSET = 6;
	
	// the adapter this image belongs to
	private Adapter m_Adapter = null;
	
	/**
	 * The character '0', not the number zero.
	 */
	public static final int ISP_DEFAULT_VALUE = '0';
	
	public static final int ISP_LENGTH = 4;
	public static final int ISP_STARTING_OFFSET = 9;
	
	// shared subsystem ID table
	private AdapterSubSystemIDs m_AdapterSubSystemIDs = AdapterSubSystemIDs.instance();
	
    public int m_iHeaderOffset = 0;

	//
	// Constructor(s)
	//	
	
	public HildaPXE(Adapter adapter, byte[] data, int iHeaderOffset) {
		// call parent constructor
		super(adapter, data, iHeaderOffset);
		// save some information
		m_Adapter = adapter;
        
        // Every ISP byte offset below is relative to this header offset.
        m_iHeaderOffset = iHeaderOffset;
	}
	
	//
	// Overrides
	//

	/**
	 * Clean up function.
	 */
	protected void finalize() throws Throwable {

		// call parent
		super.finalize();
	}	
	
	/**
	 * Updates the ISP number in the PXE image and recomputes the checksum.
	 */
	public int updateImage() {

		int iChecked = 0;
		
		// find the current ISP for this chipset
		AdapterSubSystemID adapterSubSystemID = m_AdapterSubSystemIDs.findAdapterSubSystemID(m_subsystemDeviceId, m_subsystemVendorId);
        if (adapterSubSystemID != null)
        {
    		String ispString = adapterSubSystemID.getISP();
    		
    		if (ispString.equalsIgnoreCase("ISP8030"))
            {
    			// All three ISP names write the same bytes 0x80 and 0x30, then recompute the
    			// checksum.
    			m_Data[ISP_PXE_PCI_MOST_SIG_OFFSET + m_iHeaderOffset] = (byte)0x80;
    			m_Data[ISP_PXE_PCI_LEAST_SIG_OFFSET + m_iHeaderOffset] = (byte)0x30;
    			this.computeChecksum(true);
    		}
            else if (ispString.equalsIgnoreCase("ISP8031"))
            {
                m_Data[ISP_PXE_PCI_MOST_SIG_OFFSET + m_iHeaderOffset] = (byte)0x80;
                m_Data[ISP_PXE_PCI_LEAST_SIG_OFFSET + m_iHeaderOffset] = (byte)0x30;
                this.computeChecksum(true);
            }
            else if (ispString.equalsIgnoreCase("ISP2031"))
            {
                m_Data[ISP_PXE_PCI_MOST_SIG_OFFSET + m_iHeaderOffset] = (byte)0x80;
                m_Data[ISP_PXE_PCI_LEAST_SIG_OFFSET + m_iHeaderOffset] = (byte)0x30;
                this.computeChecksum(true);
            }	
        }
        else
        {
            iChecked = INVALID_SUB_SYSTEM_ID;            
        }

		return iChecked;
	}	

	// verify checksum
	public boolean computeChecksum(boolean bUpdate) {
	    return computeChecksum(bUpdate,m_Data); 
	}	

    /**
     * Image size is the length byte times 512; for example a value of 0x40 gives 32768 bytes. The
     * last byte of the image holds the two's complement of the sum of the bytes before it. The data
     * must hold at least iSize bytes.
     */
    public static boolean computeChecksum(boolean bUpdate, byte data[])
    {
        // all the data is 8 bit values
        boolean bMatch = false;
        byte iCheckSum = 0;
        
        // get the size of the image
        int iSize = (data[BIOS_IMAGE_LENGTH_OFFSET]&0xff) * BIOS_BLOCK_SIZE;
        
        // now compute the actual checksum
        for (int i=0; i<iSize-1; i++) {
            iCheckSum += data[i];
        }
        
        // Negates the sum so that sum plus checksum is 0 modulo 256.
        iCheckSum = (byte)(~iCheckSum + (byte)0x01);
        
        if (bUpdate) 
        {
            data[iSize-1] = iCheckSum;
        }
        
        // check if valid
        if (data[iSize-1] == iCheckSum) 
        {
            bMatch = true;
        }   
        
        return bMatch;
    }
	
	/**
	 * Validates the ISP number and the checksum of the PXE image.
	 * 
	 */	
	public int validate(){

		int iChecked = 0;

		byte currentISP[] = new byte[ISP_LENGTH];
		byte biosISP[] = new byte[ISP_LENGTH];
		
		// find the current ISP for this chipset
		AdapterSubSystemID adapterSubSystemID = m_AdapterSubSystemIDs.findAdapterSubSystemID(m_subsystemDeviceId, m_subsystemVendorId);
        if (adapterSubSystemID != null)
        {
    		String hwTypeString = adapterSubSystemID.getISP();
    		
    		// process to get just the number
    		if (hwTypeString != null)
    		{
    		    if (hwTypeString.length() >= 3)
    		    {
    		        // Drops the first three characters; the loop below then needs at least four
    		        // left, or charAt throws.
    		        hwTypeString = hwTypeString.substring(3, hwTypeString.length());
    		    }
    		}
    		
			// store currentISP as byte[]
			if (hwTypeString != null)	{
				// copy
				for (int i=0; i<ISP_LENGTH; i++) {
					currentISP[i] = (byte)hwTypeString.charAt(i);
					// force the first digit to '8' and the last digit to '0'
					if (i == 0)
						currentISP[i] = '8';
					if (i == 3)
						currentISP[i] = '0';
				}
			}
			
			// get isp values from bios

			byte biosMByte = m_Data[ISP_PXE_PCI_MOST_SIG_OFFSET + m_iHeaderOffset];
			byte biosLByte = m_Data[ISP_PXE_PCI_LEAST_SIG_OFFSET + m_iHeaderOffset];
		
			// get the string values of the fields
			String mString = Integer.toHexString(biosMByte&0xff);
			String lString = Integer.toHexString(biosLByte&0xff);

			// get the bytes of the strings
			byte[] biosMByteArray = mString.getBytes();
			byte[] biosLByteArray = lString.getBytes();

			// put the strings in biosISP.  need some tricky error handling since the hex numbers could be one or two bytes and we need to have 4 bytes of format
			try  {
				if (biosMByteArray.length == 2)	{
					biosISP[0] = biosMByteArray[0];
					biosISP[1] = biosMByteArray[1];
				} else {
					biosISP[0] = '0';
					biosISP[1] = biosMByteArray[0];
				}
			} catch (Exception exc) {
				biosISP[0] = '0';
				biosISP[1] = '0';
			}

			try 	{
				if (biosLByteArray.length == 2) 	{
					biosISP[2] = biosLByteArray[0];
					biosISP[3] = biosLByteArray[1];
				} else {
					biosISP[2] = '0';
					biosISP[3] = biosLByteArray[0];
				}
			} catch (Exception exc) {
				biosISP[2] = '0';
				biosISP[3] = '0';
			}

			// validate.  note: index 2 is not checked.
			for (int i=0; i<ISP_LENGTH; i++) {
				// The third digit is skipped, so images differing only there still pass.
				if (i != 2) {
					if (biosISP[i] != currentISP[i]) {
						iChecked = MISMATCH_SUB_SYSTEM_ID;
						break;
					}
				}
			}

			// build names for output
			char[] cBios = new char[ISP_LENGTH];
			char[] cCurrent = new char[ISP_LENGTH];

			for (int i=0; i<ISP_LENGTH; i++) {
				// These arrays hold the first character of each byte's decimal text and are not
				// used afterwards.
				cBios[i] = Byte.toString(biosISP[i]).toCharArray()[0];
				cCurrent[i] = Byte.toString(currentISP[i]).toCharArray()[0];
			}

			boolean bChecksumOK = computeChecksum(false);

			if (!bChecksumOK) {
				iChecked = MISMATCH_CHECKSUM;
			}
        }
        else
        {
            iChecked = INVALID_SUB_SYSTEM_ID;
        }

		return iChecked;
	}	
}
