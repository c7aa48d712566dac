package com.rennemex.QLUtils;

public class HildaPEGTune extends OptionRom
{
    P3PImageHeader header = null;
    
    /**
     * Constructs the PEG tune image.
     *
     */
    public HildaPEGTune(Adapter adapter, byte[] data)
    {
		super(adapter, data);
        
        // the header is at the end of the image
        header = new P3PImageHeader(data, data.length - 32);
    }
    
    public HildaPEGTune(String hardwareType, int subsystemVendorId, int subsystemDeviceId, byte[] data)
    {
        super(hardwareType, subsystemVendorId, subsystemDeviceId, data);
        
        // the header is at the end of the image
        header = new P3PImageHeader(data, data.length - 32);
    }	

	/**
	 * Clean up function.
	 */
	protected void finalize() throws Throwable {

		// call parent
		super.finalize();
		
	}	
	
	// Validates the checksum and then the PEG tune signature.
	public int validate()
	{
        // Returns 0 when valid, 102 on a bad checksum and 103 on a bad PEG tune signature; the
        // signature is checked only after the checksum passes.
        int iChecked = 0;
        
        // compute and compare checksum
        if (!validateChecksum4(m_Data, m_Data.length))
        {
            iChecked = MISMATCH_CHECKSUM;
        }
        else if (!header.ComparePEGTuneSignature())        
        {
            iChecked = MISMATCH_SIGNATURE;
        }
        
		return iChecked;
	}
    
    // compute and validate the checksum
    public boolean validateChecksum4(byte[] data, int byteBufLen)
    {
        // A length that is not whole words fails.
        if (byteBufLen % 4 != 0)
            return false;
        // compute the checksum
        int checksum = 0;
		// Sums little-endian 32-bit words. Overflow wraps, and the image is valid only when the
		// wrapped sum is 0.
		for (int i=0; i < byteBufLen; i+=4)
        {
			int iValue = (data[i] & 0xFF)|
		                   ((data[i + 1] & 0xFF) << 8)|
		                   ((data[i + 2] & 0xFF) << 16)|
		                   ((data[i + 3] & 0xFF) << 24);
			checksum += iValue;
        }
        
        long realchecksum = checksum & 0x000000FFFFFFFFL;

        // check if the checksum is valid
        if (realchecksum != 0)
        {
            return false;
        }
        
        return true;
    }
    
    

	/**
	 * The main method.
	 *
	 */
	public static void main( String[] args )
	{
	}	
}
